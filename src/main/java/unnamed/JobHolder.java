/*
 * A job whose state is swapped by compare-and-set.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class JobHolder {
    /**
     * Swaps state by compare-and-set; it finds the field by the name "state", which must stay
     * volatile and keep that name.
     */
    public static final AtomicReferenceFieldUpdater<JobHolder, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobHolder.class, Object.class, "state");

    public volatile Object state;

    public final Object state() {
        return state;
    }
}
