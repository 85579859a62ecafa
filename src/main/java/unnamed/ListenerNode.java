/*
 * A state node that may carry a node list and can take itself out of its job.
 */
package unnamed;

public interface ListenerNode {
    NodeList list();

    void complete();
}
