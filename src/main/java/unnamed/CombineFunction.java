/*
 * Each instance's kind selects its fold step for its whole life, and both steps take the
 * accumulator first and the next element second.
 */
package unnamed;

/**
 * Two fold steps: kind 0 joins elements into a comma-separated string,
 * any other kind adds an element to a context, keeping the interceptor last.
 */
public final class CombineFunction implements Function2 {
    public final int kind;

    public CombineFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object acc, Object element) {
        switch (kind) {
            case 0: {
                // The first element is printed alone and later ones follow ", ", so folding A and
                // then B from "" gives "A, B".
                if (((String) acc).length() != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append((String) acc);
                    sb.append(", ");
                    sb.append((Element) element);
                    return sb.toString();
                }
                return ((Element) element).toString();
            }
            default: {
                Element contextElement = (Element) element;
                // Removing the element's key first makes a new element replace any older one with
                // the same key; if nothing else remains, the element alone is the result.
                CoroutineContext rest = ((CoroutineContext) acc).minusKey(contextElement.getKey());
                if (rest == EmptyCoroutineContext.INSTANCE) {
                    return contextElement;
                }
                CoroutineDispatcher interceptor = (CoroutineDispatcher) rest.get(ContextKey.INTERCEPTOR);
                if (interceptor == null) {
                    return new CombinedContext(contextElement, rest);
                }
                // The dispatcher is pulled out and passed as the first argument, with the element
                // and any remainder nested in the second. For example, an acc of Job and
                // Dispatcher folded with Name gives CombinedContext(Dispatcher,
                // CombinedContext(Name, Job)).
                CoroutineContext left = rest.minusKey(ContextKey.INTERCEPTOR);
                if (left == EmptyCoroutineContext.INSTANCE) {
                    return new CombinedContext(interceptor, contextElement);
                }
                return new CombinedContext(interceptor, new CombinedContext(contextElement, left));
            }
        }
    }
}
