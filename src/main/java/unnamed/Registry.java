/*
 * Handles registered by key.
 */
package unnamed;

import android.util.SparseArray;

public final class Registry {
    public final SparseArray<Object> handles = new SparseArray<>();
    /**
     * The remover takes keys out of this same handles array.
     */
    public final KeyRemover remover = new KeyRemover(handles);
}
