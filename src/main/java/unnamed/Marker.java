/*
 * Stands in a link for a node that was removed.
 */
package unnamed;

public final class Marker {
    public final JobNode node;

    public Marker(JobNode node) {
        this.node = node;
    }
}
