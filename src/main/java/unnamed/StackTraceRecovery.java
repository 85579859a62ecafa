/*
 * Computes class-name strings for BaseContinuation and for this class once, when the class loads.
 * Each name falls back to a fixed Kotlin class name when getCanonicalName throws. The only public
 * value is debugMode, always 0.
 */
package unnamed;

public abstract class StackTraceRecovery {
    public static final int debugMode;

    static {
        debugMode = 0;
        Throwable exception = new Exception();
        String simpleName = StackFrameMarker.class.getSimpleName();
        StackTraceElement stackTraceElement = exception.getStackTrace()[0];
        new StackTraceElement("_COROUTINE.".concat(simpleName), "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
        Object baseContinuationName;
        try {
            baseContinuationName = BaseContinuation.class.getCanonicalName();
        } catch (Throwable th) {
            // The throwable is wrapped in FailureResult so that exceptionOrNull can tell a failed
            // lookup from a name and pick the fallback.
            baseContinuationName = new FailureResult(th);
        }
        String baseContinuationImplClassName = (String) (ResultUtil.exceptionOrNull(baseContinuationName) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
                : baseContinuationName);
        Object recoveryName;
        try {
            recoveryName = StackTraceRecovery.class.getCanonicalName();
        } catch (Throwable th) {
            recoveryName = new FailureResult(th);
        }
        String stackTraceRecoveryClassName = (String) (ResultUtil.exceptionOrNull(recoveryName) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
                : recoveryName);
    }
}
