/*
 * What a ResourceCleaner tears down: children, registry handles, tracked entries and a value.
 */
package unnamed;

import java.util.HashSet;

public final class CleanerState {
    public final HashSet<Releasable> children = new HashSet<>();
    public final Registry registry = new Registry();
    public final Tracker tracker = new Tracker();
    public final Holder holder = new Holder();
}
