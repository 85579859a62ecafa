/*
 * Names the artificial frame that marks a coroutine boundary in a recovered stack trace.
 */
package unnamed;

public final class StackFrameMarker {
}
