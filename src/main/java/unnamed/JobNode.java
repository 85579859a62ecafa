/*
 * A node of a job's node list: node links to the following node, and marker caches the removal
 * Marker made for this node once.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobNode {
    public static final AtomicReferenceFieldUpdater<JobNode, Object> nodeUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobNode.class, Object.class, "node");
    public static final AtomicReferenceFieldUpdater<JobNode, Object> markerUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobNode.class, Object.class, "marker");

    public volatile Object node;
    public volatile Object marker;

    /** The following node, or a Marker once it was removed. */
    public final Object head() {
        return node;
    }

    /** Called once, by the call that marked this node removed. */
    public abstract void onRemoved();
}
