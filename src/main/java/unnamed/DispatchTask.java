/*
 * Hands one typed payload of a loader to the loader's callback.
 */
package unnamed;

import java.io.Serializable;

public final class DispatchTask implements Runnable {
    public final AssetFileLoader loader;
    public final int type;
    public final Serializable payload;

    public DispatchTask(AssetFileLoader loader, int type, Serializable payload) {
        this.loader = loader;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public void run() {
        loader.callback.onResult(type, payload);
    }
}
