/*
 * A job state that is not final: active or not, with or without a node list.
 */
package unnamed;

public interface Incomplete {
    boolean isActive();

    NodeList list();
}
