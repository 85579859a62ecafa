/*
 * The empty route set of a service that has no routes yet.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class EmptyDefaults {
    public static final Set<String> EMPTY = Collections.emptySet();
}
