/*
 * A job-list node that keeps a late-set reference to its JobHolder and removes itself from the
 * job's state on complete(), retrying compare-and-set until it wins or the state moves on. The job
 * field must be assigned before getJob, complete or toString are called, or UninitializedException
 * is thrown. complete either swaps the job state from this node to ConfigLoader.EMPTY or, when the
 * state is a ListenerNode with a list, links a removal Marker for the node from head().
 */
package unnamed;

/**
 * A node in a job's node list that holds a reference to its owning job.
 */
public abstract class AbstractJobState extends JobNode implements JobState, Incomplete, ListenerNode {

    public JobHolder job;

    /**
     * Returns the owning job; throws if it has not been set yet.
     */
    public final JobHolder getJob() {
        JobHolder h = job;
        // job has no default value, so any call made before it is assigned ends in this exception.
        if (h == null) {
            UninitializedException e = new UninitializedException(
                    "lateinit property job has not been initialized");
            SafeIterable.recoverStackTrace(e, SafeIterable.class.getName());
            throw e;
        }
        return h;
    }

    @Override
    public final NodeList list() {
        // Always null, so this node never offers a NodeList of its own.
        return null;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    /**
     * Detaches this node from its job: clears the job's state if it is this
     * node alone, or unlinks the following node from this node's list.
     */
    @Override
    public final void complete() {
        JobHolder job = getJob();
        // Re-reads the job state on each pass, so a lost compare-and-set is judged again against
        // the fresh state.
        for (;;) {
            Object old = job.state();
            // When the state is not a single node, this node can only sit inside a list; a state
            // with no list leaves nothing to remove.
            if (!(old instanceof AbstractJobState)) {
                if (old instanceof ListenerNode && ((ListenerNode) old).list() != null) {
                    while (true) {
                        Object head = head();
                        if (head instanceof Marker) return;
                        if (head == this) {
                            return;
                        }
                        JobNode node = (JobNode) head;

                        // Get or create the cached removal marker of the node.
                        Marker m = (Marker) JobNode.markerUpdater.get(node);
                        if (m == null) {
                            m = new Marker(node);
                            JobNode.markerUpdater.set(node, m);
                        }

                        // Retry while the link still points at the same node.
                        do {
                            if (JobNode.nodeUpdater.compareAndSet(
                                    this, head, m)) {
                                // Runs only on the thread whose compareAndSet succeeded, so a node
                                // is notified only by the call that placed its marker.
                                node.onRemoved();
                                return;
                            }
                        } while (JobNode.nodeUpdater.get(this) == head);
                    }
                }
                return;
            }
            // Some other single node is the state, so this node has nothing to clear.
            if (old != this) return;
            // The job's state is this node alone: replace it with the empty state.
            do {
                if (JobHolder.stateUpdater.compareAndSet(job, old, ConfigLoader.EMPTY)) {
                    return;
                }
            } while (JobHolder.stateUpdater.get(job) == old);
        }
    }

    @Override
    public final String toString() {
        // Calls getJob, so it also throws while job is unset.
        return getClass().getSimpleName() + "@"
                + ConfigLoader.identityHash(this) + "[job@"
                + ConfigLoader.identityHash(getJob()) + "]";
    }
}
