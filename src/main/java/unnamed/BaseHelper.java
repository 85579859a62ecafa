/*
 * Declares an abstract subclass of Holder that adds no members.
 */
package unnamed;

public abstract class BaseHelper extends Holder {
}
