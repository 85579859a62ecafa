/*
 * Told of what an AssetFileLoader finds and dispatches.
 */
package unnamed;

import java.io.Serializable;

public interface LoadCallback {
    /** The asset is stored compressed and can't be opened as a file. */
    void onCompressed();

    void onResult(int type, Serializable payload);
}
