/*
 * A cache of looked-up classes and methods by name.
 */
package unnamed;

import java.util.HashMap;

public final class ClassCacheMap extends HashMap<String, Object> {
}
