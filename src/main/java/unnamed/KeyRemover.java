/*
 * Takes keys out of one sparse array.
 */
package unnamed;

import android.util.SparseArray;

public final class KeyRemover {
    public final SparseArray<Object> array;

    public KeyRemover(SparseArray<Object> array) {
        this.array = array;
    }

    public void remove(int key) {
        array.remove(key);
    }
}
