/*
 * The saved VPN settings: the DNS list, the entry, the link of the app's server and the route
 * names. copy builds a new config where each set bit i of mask keeps field i of the old one.
 */
package unnamed;

import java.util.List;

public final class VpnConfig {
    public final List dnsServers;
    public final String entryId;
    public final String serverUrl;
    public final String routeNames;

    public VpnConfig(List dnsServers, String entryId, String serverUrl, String routeNames) {
        this.dnsServers = dnsServers;
        this.entryId = entryId;
        this.serverUrl = serverUrl;
        this.routeNames = routeNames;
    }

    /** Example: mask 11 (bits 0, 1 and 3) keeps the DNS list, entry and routes and takes the new link. */
    public static VpnConfig copy(VpnConfig config, List dns, String entry, String link, String route, int mask) {
        return new VpnConfig(
                (mask & 1) != 0 ? config.dnsServers : dns,
                (mask & 2) != 0 ? config.entryId : entry,
                (mask & 4) != 0 ? config.serverUrl : link,
                (mask & 8) != 0 ? config.routeNames : route);
    }
}
