/*
 * Thrown when a late-set property is read before it was set.
 */
package unnamed;

public final class UninitializedException extends RuntimeException {
    public UninitializedException(String message) {
        super(message);
    }
}
