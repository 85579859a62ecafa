/*
 * The context element that decides where work runs; it stands under the interceptor key.
 */
package unnamed;

public abstract class CoroutineDispatcher implements Element {
    @Override
    public final ContextKey getKey() {
        return ContextKey.INTERCEPTOR;
    }
}
