/*
 * A caught failure kept as a value, so a result slot can hold either a value or this.
 */
package unnamed;

public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
