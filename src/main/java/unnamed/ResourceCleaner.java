/*
 * Tears down everything a CleanerState holds in a fixed order: each child is released, then the
 * registry handles and tracker entries are drained by key, and the holder value is cleared last.
 */
package unnamed;

/**
 * Releases the children and pending entries held by a {@link CleanerState}.
 */
public final class ResourceCleaner implements Releasable {

    public final CleanerState state;

    public ResourceCleaner(CleanerState state) {
        this.state = state;
    }

    /**
     * Releases every child, removes all pending keys from the registry and the
     * tracker, then clears the holder's value.
     */
    @Override
    public final void release() {
        CleanerState s = state;

        for (Releasable child : s.children) {
            child.release();
        }

        // Removing a key also drops it from the array, so keep taking the first one.
        Registry reg = s.registry;
        android.util.SparseArray<Object> handles = reg.handles;
        // The loop ends only if each remover call takes that key out of handles; a remover that
        // leaves the key in place would repeat forever on it.
        while (handles.size() > 0) {
            int key = handles.keyAt(0);
            reg.remover.remove(key);
        }

        Tracker tracker = s.tracker;
        android.util.SparseArray<Object> pending = tracker.pending;
        while (pending.size() > 0) {
            int key = pending.keyAt(0);
            tracker.remover.remove(key);
        }

        // Cleared only after every key has been removed.
        s.holder.value = null;
    }

    @Override
    public final void onReleased() {
        // intentional no-op
    }
}
