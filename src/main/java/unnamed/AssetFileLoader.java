/*
 * Holds an asset name, a destination file and a key byte array chosen by SDK level, opens assets
 * through an AssetManager and hands typed payloads to an executor. The constructor fixes the key
 * once, and it is never reassigned afterwards. openAssetOrNull returns a stream or null and
 * reports compressed entries through the callback. dispatch wraps a type and payload in a
 * DispatchTask that also receives this loader.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Opens an asset for a destination {@link File} and dispatches results on an
 * {@link Executor}. The key bytes used are picked from {@link NetUtil} by the
 * device's SDK level.
 */
public final class AssetFileLoader {

    public final String assetName;

    /** Destination file. */
    public final File outputFile;

    /**
     * Null when the SDK level matches no case; it is assigned only in the constructor.
     */
    public final byte[] sessionKey;
    public boolean loaded = false;
    public byte[] buffer;
    public Chunk[] chunks;
    public final LoadCallback callback;
    public final Executor executor;

    /**
     * @param assets source asset manager
     * @param executor executor that runs dispatched tasks
     * @param callback notified when an asset is stored compressed
     * @param assetName asset entry to open
     * @param outputFile destination file
     */
    public AssetFileLoader(
            AssetManager assets,
            Executor executor,
            LoadCallback callback,
            String assetName,
            File outputFile) {
        this.executor = executor;
        this.callback = callback;
        this.assetName = assetName;
        this.outputFile = outputFile;
        // Example: on SDK 29 the switch falls through cases 28 and 29 to case 30, so key becomes
        // NetUtil.KEY_API_28; SDK 23 or 35 leaves it null.
        int sdk = Build.VERSION.SDK_INT;
        byte[] key = null;
        // No key for SDK levels outside 24..34.
        if (sdk <= 34) {
            switch (sdk) {
                case 24:
                case 25:
                    key = NetUtil.KEY_API_24;
                    break;
                case 26:
                    key = NetUtil.KEY_API_26;
                    break;
                case 27:
                    key = NetUtil.KEY_API_27;
                    break;
                case 28:
                case 29:
                case 30:
                    key = NetUtil.KEY_API_28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    key = NetUtil.KEY_API_31;
                    break;
                default:
                    break;
            }
        }
        this.sessionKey = key;
    }

    /**
     * Opens an asset entry from the asset manager.
     *
     * <p>The catch path inspects {@code FileNotFoundException.getMessage()} for the
     * substring {@code "compressed"} and, if present, fires the
     * {@code onCompressed} callback.
     *
     * @param assets source asset manager
     * @param path asset path
     * @return opened stream, or {@code null} if the asset is compressed or missing
     */
    public final FileInputStream openAssetOrNull(AssetManager assets, String path)
            throws IOException {
        try {
            // openFd only works for entries stored uncompressed; for the others it throws
            // FileNotFoundException, which the catch tells apart from a missing entry by its
            // message.
            AssetFileDescriptor fd = assets.openFd(path);
            return fd.createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) {
                callback.onCompressed();
            }
            // Compressed and missing assets both yield null, so callers must check for it; only
            // the compressed case fires the callback, and other IOExceptions propagate.
            return null;
        }
    }

    /**
     * Runs a {@link DispatchTask} for the given type and payload on the executor.
     */
    public final void dispatch(int type, Serializable payload) {
        // The task receives this loader, so it can read the loader's fields when the executor runs
        // it.
        DispatchTask task = new DispatchTask(this, type, payload);
        executor.execute(task);
    }
}
