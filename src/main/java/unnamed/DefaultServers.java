/*
 * The public DNS servers used before a config or a network gives others, as addresses and as text.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class DefaultServers {
    public static final List<String> LIST = Collections.unmodifiableList(Arrays.asList("1.1.1.1", "8.8.8.8"));
    public static final List<InetAddress> DEFAULTS;

    static {
        List<InetAddress> addresses = new ArrayList<>();
        for (String host : LIST) {
            try {
                // A literal address is parsed, never looked up.
                addresses.add(InetAddress.getByName(host));
            } catch (UnknownHostException ignored) {
            }
        }
        DEFAULTS = Collections.unmodifiableList(addresses);
    }
}
