/*
 * The base class whose name stack trace recovery looks for.
 */
package unnamed;

public abstract class BaseContinuation {
}
