/*
 * Entries still pending, by key.
 */
package unnamed;

import android.util.SparseArray;

public final class Tracker {
    public final SparseArray<Object> pending = new SparseArray<>();
    public final KeyRemover remover = new KeyRemover(pending);
}
