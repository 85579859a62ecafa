/*
 * Error log lines of the bundled library parts.
 */
package unnamed;

import android.util.Log;

public abstract class AppLog {
    private static final String TAG = "FzLib";

    public static void logParts(String before, int value, String after) {
        Log.e(TAG, before + value + after);
    }

    public static void logMessage(String message) {
        Log.e(TAG, message);
    }
}
