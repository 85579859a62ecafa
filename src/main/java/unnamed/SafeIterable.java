/*
 * Stack trace clean-up for exceptions thrown by library helpers.
 */
package unnamed;

import java.util.Arrays;

public abstract class SafeIterable {
    /** Drops the frames up to and including the last one of the named class. */
    public static <T extends Throwable> T recoverStackTrace(T throwable, String className) {
        StackTraceElement[] trace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < trace.length; i++) {
            if (className.equals(trace[i].getClassName())) last = i;
        }
        throwable.setStackTrace(Arrays.copyOfRange(trace, last + 1, trace.length));
        return throwable;
    }
}
