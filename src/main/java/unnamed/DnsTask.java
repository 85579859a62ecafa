/*
 * Mode 0 forwards one DNS query read from the tun and writes the answer back into the tun. A
 * query for a name under one of the service's routes, or any query while there are no routes,
 * goes to the config's DNS servers from dnsIndex on, moving to the next server when one does not
 * answer; a query for another name goes to the phone network's own servers (fallbackServers).
 * Mode 1 registers this phone's IP at the app's server and answers the call with the status.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;

import ir.dorbedex.app.FzVpnService;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DnsTask implements Runnable {
    /** Milliseconds one server gets to answer. */
    private static final int TIMEOUT_MS = 2000;

    public final Context context;
    public final Object arg;
    public final int mode;

    public DnsTask(Context context, Object arg, int mode) {
        this.context = context;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            final Map<String, Object> status = ObjectsUtil.readStatus(context);
            FzVpnService service = FzVpnService.instance;
            if (service != null) service.updateNotification();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MethodResult) arg).success(status);
                }
            });
            return;
        }
        forward((FzVpnService) context, (UdpPacket) arg);
    }

    private static void forward(FzVpnService svc, UdpPacket query) {
        VpnState.queries.incrementAndGet();
        Set<String> routes = svc.routes;
        boolean routed = !routes.isEmpty() && inRoutes(routes, questionName(query.payload));
        if (routed) VpnState.routed.incrementAndGet();
        boolean own = routed || routes.isEmpty();
        List<InetAddress> servers = own ? svc.dnsServers : svc.fallbackServers;
        int n = servers.size();
        int first = own && n > 0 ? svc.dnsIndex % n : 0;
        long t0 = SystemClock.elapsedRealtime();
        byte[] answer = null;
        for (int i = 0; i < n && answer == null && svc.running; i++) {
            int index = (first + i) % n;
            answer = svc.queryDns(servers.get(index), query.payload, TIMEOUT_MS);
            if (!own) continue;
            long now = SystemClock.elapsedRealtime();
            if (answer == null) {
                svc.failureCount.incrementAndGet();
                svc.lastFailure.set(now);
            } else if (index != svc.dnsIndex) {
                // The next queries start at the server that answered.
                svc.dnsIndex = index;
                svc.rerouteTime = now;
                svc.failureCount.set(0);
            }
        }
        if (answer == null) {
            VpnState.fails.incrementAndGet();
            if (own) reportServersDown(svc);
            return;
        }
        VpnState.recordAnswer(SystemClock.elapsedRealtime() - t0);
        if (own) svc.reportServersUp();
        writeAnswer(svc, query, answer);
    }

    private static void reportServersDown(FzVpnService svc) {
        synchronized (svc.lock) {
            if (!svc.running || svc.serversDownSince != 0) return;
            svc.serversDownSince = SystemClock.elapsedRealtime();
        }
        VpnState.serversUp = false;
        VpnState.emitEvent(MapUtil.mapOf(new ValuePair("type", "servers"), new ValuePair("up", Boolean.FALSE)));
    }

    /** Sends the answer from the queried address and port back to the asking socket. */
    private static void writeAnswer(FzVpnService svc, UdpPacket query, byte[] answer) {
        int udpLen = 8 + answer.length;
        byte[] packet = new byte[20 + udpLen];
        PacketUtil.INSTANCE.writeIpv4Header(packet.length, 17, packet, query.dst, query.src);
        PacketUtil.writeU16(packet, 20, query.destPort);
        PacketUtil.writeU16(packet, 22, query.srcPort);
        PacketUtil.writeU16(packet, 24, udpLen);
        System.arraycopy(answer, 0, packet, 28, answer.length);
        int sum = ~PacketUtil.checksum(PacketUtil.pseudoHeaderSum(query.dst, query.src, 17, udpLen),
                packet, 20, udpLen) & 0xFFFF;
        // A computed 0 is sent as 0xFFFF, since 0 means no checksum.
        PacketUtil.writeU16(packet, 26, sum == 0 ? 0xFFFF : sum);
        ParcelFileDescriptor fd = svc.tunFd;
        if (fd == null) return;
        synchronized (svc.lock) {
            try {
                Os.write(fd.getFileDescriptor(), packet, 0, packet.length);
            } catch (Exception ignored) {
            }
        }
    }

    /** The first question's name in lower case, or "" when the query is too short to hold one. */
    static String questionName(byte[] dns) {
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < dns.length && dns[i] != 0) {
            int len = dns[i] & 0xFF;
            if (len > 63 || i + 1 + len > dns.length) return "";
            if (name.length() > 0) name.append('.');
            name.append(new String(dns, i + 1, len, TextCharsets.DEFAULT));
            i += 1 + len;
        }
        return name.toString().toLowerCase();
    }

    /** True when the name is a route or lies under one. */
    static boolean inRoutes(Set<String> routes, String name) {
        for (String route : routes) {
            if (name.equals(route) || name.endsWith("." + route)) return true;
        }
        return false;
    }
}
