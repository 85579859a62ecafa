/*
 * A set of elements indexed by key.
 */
package unnamed;

public interface CoroutineContext {
    Element get(ContextKey key);

    /** This context without the element of the key. */
    CoroutineContext minusKey(ContextKey key);
}
