/*
 * The key of a context element, compared by identity.
 */
package unnamed;

public final class ContextKey {
    /** The key of the dispatcher. */
    public static final ContextKey INTERCEPTOR = new ContextKey("interceptor");

    public final String name;

    public ContextKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
