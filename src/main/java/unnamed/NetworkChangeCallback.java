/*
 * Listens to ConnectivityManager events for FzVpnService and keeps a shared insertion-ordered
 * network set, the service's activeNetwork and its fallbackServers in step. onAvailable adds a
 * network and, if it is not already active, adopts it and its DNS servers and then emits a "net"
 * event. It stays silent when the service is awaiting its first network and firstNetworkWins is
 * set. onLost removes a network and, if it was active, either re-enters onAvailable with the last
 * remaining network or schedules a ServiceTask. onLinkPropertiesChanged refreshes DNS servers and
 * emits "privdns" events on mode changes.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import ir.dorbedex.app.FzVpnService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Tracks the available networks for {@link FzVpnService}, keeps its active
 * network and fallback DNS servers up to date, and reports network and
 * Private DNS changes through {@link VpnState}.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "FzVpn";

    public final FzVpnService service;

    /** Tracked set of underlying networks (insertion-ordered). */
    public final LinkedHashSet<Network> networks;

    /**
     * When true, the first network seen while service.awaitingNetwork is set is adopted without an
     * event, notification update or scheduled check.
     */
    public final boolean firstNetworkWins;

    public final ConnectivityManager connectivity;

    /**
     * When true, onLinkPropertiesChanged accepts any network's properties, and onLost always
     * schedules a ServiceTask instead of switching to a remaining network.
     */
    public final boolean bestMatchApi;

    public NetworkChangeCallback(
            FzVpnService service,
            LinkedHashSet<Network> networks,
            boolean firstNetworkWins,
            ConnectivityManager connectivity,
            boolean bestMatchApi) {
        this.service = service;
        this.networks = networks;
        this.firstNetworkWins = firstNetworkWins;
        this.connectivity = connectivity;
        this.bestMatchApi = bestMatchApi;
    }

    /**
     * Records the network and, if it is new, makes it the active network,
     * takes over its DNS servers and reports the change.
     */
    @Override
    public final void onAvailable(Network network) {
        Network prev = service.activeNetwork;
        boolean first = service.awaitingNetwork;
        android.util.Log.i(TAG, "net available " + network
                + " (was " + prev + ", first=" + first + ")");

        // Locked on the set itself, the same lock onLost holds while removing and picking a
        // fallback.
        synchronized (networks) {
            networks.add(network);
        }
        // A repeated callback for the already-active network stops here; the add before it is a
        // no-op for a network already in the set.
        if (network.equals(service.activeNetwork)) return;
        service.activeNetwork = network;

        // Use the network's non-loopback DNS servers as fallback, if it has any.
        try {
            LinkProperties props = connectivity.getLinkProperties(network);
            List<InetAddress> dns = props != null ? props.getDnsServers() : null;
            if (dns != null) {
                List<InetAddress> filtered = new ArrayList<>();
                for (InetAddress e : dns) {
                    if (!e.isLoopbackAddress()) filtered.add(e);
                }
                if (!filtered.isEmpty()) {
                    service.fallbackServers = filtered;
                }
            }
        } catch (Throwable ignored) {
            // Keep the previous fallback servers.
        }

        // wasDown is true only when VpnState.networkUp was still false before this call; every
        // call then leaves the flag true.
        boolean wasDown = !VpnState.networkUp;
        VpnState.networkUp = true;
        // The first network while awaiting one is taken silently.
        if (service.awaitingNetwork && firstNetworkWins) {
            service.awaitingNetwork = false;
            return;
        }

        service.awaitingNetwork = false;
        VpnState.pendingReport = null;
        VpnState.emitEvent(MapUtil.mapOf(
                new ValuePair("type", "net"),
                new ValuePair("up", Boolean.TRUE),
                new ValuePair("changed", Boolean.TRUE),
                new ValuePair("wasDown", wasDown)));
        service.updateNotification();
        // Requests a service check 1500 ms later with a second argument of 0.
        service.scheduleCheck(1500L, 0);
    }

    /**
     * For the active network (or any network when {@code bestMatchApi}
     * is set), takes over its non-loopback DNS servers and reports the
     * Private DNS mode when it changes.
     */
    @Override
    public final void onLinkPropertiesChanged(
            Network network, LinkProperties link) {
        if (bestMatchApi || network.equals(service.activeNetwork)) {
            List<InetAddress> filtered = new ArrayList<>();
            for (InetAddress e : link.getDnsServers()) {
                if (!e.isLoopbackAddress()) filtered.add(e);
            }
            // Unlike onAvailable, an empty filtered list still replaces the fallback servers here.
            service.fallbackServers = filtered;
            // Private DNS state is only available from API 28; older builds report "off".
            String mode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A named server means strict mode; with no name, active Private DNS means auto.
                if (link.getPrivateDnsServerName() != null) {
                    mode = "strict";
                } else if (link.isPrivateDnsActive()) {
                    mode = "auto";
                } else {
                    mode = "off";
                }
            } else {
                mode = "off";
            }
            // An event is emitted only when the mode differs from the last recorded one, so
            // repeated callbacks with the same mode stay silent.
            if (!mode.equals(VpnState.privateDnsMode)) {
                VpnState.privateDnsMode = mode;
                VpnState.emitEvent(MapUtil.mapOf(
                        new ValuePair("type", "privdns"),
                        new ValuePair("mode", mode)));
            }
        }
    }

    /**
     * Forgets the network. If it was the active one, switches to the most
     * recently added remaining network or schedules a check of the service.
     */
    @Override
    public final void onLost(Network network) {
        Network prev = service.activeNetwork;
        android.util.Log.i(TAG, "net lost " + network + " (current " + prev + ")");
        Network fallback = null;
        synchronized (networks) {
            networks.remove(network);
            // The fallback is the most recently inserted remaining network, found by walking the
            // iterator to its end; an empty set gives null.
            Iterator<Network> iterator = networks.iterator();
            while (iterator.hasNext()) {
                fallback = iterator.next();
            }
        }

        // Losing a network other than the active one changes nothing else.
        if (network.equals(service.activeNetwork)) {
            service.activeNetwork = null;
            // With no remaining network, or when bestMatchApi is set, a ServiceTask with
            // argument 3 is scheduled 1500 ms later instead of switching networks.
            if (bestMatchApi || fallback == null) {
                try {
                    service.scheduler.schedule(new ServiceTask(service, 3),
                            1500L, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Throwable ignored) {
                    // Scheduling failures are ignored.
                }
            } else {
                // activeNetwork is now null, so the equality check in onAvailable passes and the
                // fallback is adopted with fresh DNS servers and a "net" event.
                onAvailable(fallback);
            }
        }
    }
}
