/*
 * Builds an insertion-ordered map from key-value pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapUtil {
    /**
     * A repeated key keeps its first position but takes the later value; no pairs give an empty
     * map.
     */
    public static Map<Object, Object> mapOf(ValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
