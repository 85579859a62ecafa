/*
 * A suspending step: run it with a value and the continuation that resumes it.
 */
package unnamed;

public interface Stage {
    Object run(Object value, ContinuationImpl continuation);
}
