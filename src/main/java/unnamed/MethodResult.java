/*
 * The reply slot of one method call; each call is answered once.
 */
package unnamed;

public interface MethodResult {
    void success(Object value);

    void notImplemented();
}
