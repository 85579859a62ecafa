/*
 * A context of one element, found by its key.
 */
package unnamed;

public interface Element extends CoroutineContext {
    ContextKey getKey();

    @Override
    default Element get(ContextKey key) {
        return key == getKey() ? this : null;
    }

    @Override
    default CoroutineContext minusKey(ContextKey key) {
        return key == getKey() ? EmptyCoroutineContext.INSTANCE : this;
    }
}
