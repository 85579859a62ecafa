/*
 * A coroutine dispatcher that is also Closeable; it declares no members of its own.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableDispatcher extends CoroutineDispatcher implements Closeable {
}
