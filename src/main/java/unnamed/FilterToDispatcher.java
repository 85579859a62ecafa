/*
 * The shared INSTANCE is a one-argument function: an Element that is not a CoroutineDispatcher
 * maps to null, and a non-Element argument throws ClassCastException.
 */
package unnamed;

/**
 * Casts a context element to a dispatcher, or returns null.
 */
public final class FilterToDispatcher extends LambdaBase implements Function1 {
    public static final FilterToDispatcher INSTANCE = new FilterToDispatcher(1);

    public FilterToDispatcher(int arity) {
        super(arity);
    }

    @Override
    public Object invoke(Object it) {
        Element element = (Element) it;
        if (element instanceof CoroutineDispatcher) {
            return element;
        }
        return null;
    }
}
