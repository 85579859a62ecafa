/*
 * Network and stream helpers, and the ART profile version bytes of the API levels that
 * AssetFileLoader tells apart.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class NetUtil {
    public static final byte[] KEY_API_24 = {'0', '0', '1', 0};
    public static final byte[] KEY_API_26 = {'0', '0', '5', 0};
    public static final byte[] KEY_API_27 = {'0', '0', '9', 0};
    public static final byte[] KEY_API_28 = {'0', '1', '0', 0};
    public static final byte[] KEY_API_31 = {'0', '1', '5', 0};

    /** The comma-separated route names, trimmed, without blanks or repeats. */
    public static Set<String> toSet(String routes) {
        Set<String> set = new LinkedHashSet<>();
        if (routes != null) {
            for (String name : routes.split(",")) {
                if (!name.trim().isEmpty()) set.add(name.trim().toLowerCase());
            }
        }
        return set.isEmpty() ? EmptyDefaults.EMPTY : Collections.unmodifiableSet(set);
    }

    public static Network activeNetwork(ConnectivityManager cm) {
        return cm.getActiveNetwork();
    }

    public static String readText(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) >= 0; ) sb.append(buf, 0, n);
        return sb.toString();
    }

    /** Closes after a failure, keeping a failure of the close as suppressed by the first. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable th) {
            if (cause != null) cause.addSuppressed(th);
        }
    }
}
