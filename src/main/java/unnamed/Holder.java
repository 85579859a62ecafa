/*
 * Holds one value that can be cleared.
 */
package unnamed;

public class Holder {
    public Object value;
}
