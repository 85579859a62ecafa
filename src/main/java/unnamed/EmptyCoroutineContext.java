/*
 * The context with no element.
 */
package unnamed;

public final class EmptyCoroutineContext implements CoroutineContext {
    /**
     * The only instance, as the constructor is private; Element.minusKey gives it back once its
     * own key is removed.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {
    }

    @Override
    public Element get(ContextKey key) {
        return null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return this;
    }
}
