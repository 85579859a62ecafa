/*
 * An element in front of the rest of a context.
 */
package unnamed;

/**
 * Links one element in front of the rest of a context, so lookups ask the element first and only
 * then the rest. Removing a key drops the element when it answers that key. Otherwise the key is
 * removed from the rest, giving back this same object when nothing changed, and just the element
 * when the rest becomes empty.
 */
public final class CombinedContext implements CoroutineContext {
    public final Element element;
    public final CoroutineContext rest;

    public CombinedContext(Element element, CoroutineContext rest) {
        this.element = element;
        this.rest = rest;
    }

    @Override
    public Element get(ContextKey key) {
        Element found = element.get(key);
        return found != null ? found : rest.get(key);
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        if (element.get(key) != null) return rest;
        CoroutineContext newRest = rest.minusKey(key);
        if (newRest == rest) return this;
        return newRest == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(element, newRest);
    }
}
