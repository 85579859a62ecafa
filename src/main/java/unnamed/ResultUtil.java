/*
 * Reads a result slot that holds either a value or a FailureResult.
 */
package unnamed;

public abstract class ResultUtil {
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }
}
