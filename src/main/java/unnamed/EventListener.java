/*
 * The UI's listener for the events that VpnState sends, one map each.
 */
package unnamed;

import java.util.Map;

public interface EventListener {
    void onEvent(Map<?, ?> event);
}
