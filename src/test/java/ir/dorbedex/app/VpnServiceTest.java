/*
 * Exercises FzVpnService as started through the app's channel. TunStandIn.send pushes IPv4 packets
 * into the tun, TunStandIn.next reads what the service writes back, and LoopbackDns servers answer
 * or stay silent. The static builders assemble packets byte by byte with PacketUtil so each test
 * can hit one branch of handlePacket. Those branches cover DNS forwarding with failover,
 * route-based choice between config and network servers, TCP resets for the resolver address, and
 * drops for other traffic. Other tests cover start and stop reasons, rerouting, the network
 * callback, the periodic task kinds and the notification text.
 */
package ir.dorbedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;

import unnamed.PacketUtil;
import unnamed.RetryTask;
import unnamed.ServiceTask;
import unnamed.VpnState;

public class VpnServiceTest extends AppTestBase {
    /**
     * Source address of every built packet. Replies must come back addressed to it.
     */
    private static final byte[] PHONE = {10, 111, (byte) 222, 1};
    private static final byte[] RESOLVER = {10, 111, (byte) 222, 2};

    /** An IPv4 packet without options around the transport bytes; ihlWords above 5 adds zeros. */
    static byte[] ipv4(int proto, byte[] dst, int ihlWords, int flagsAndOffset, byte[] transport) {
        int ihl = ihlWords * 4;
        byte[] p = new byte[ihl + transport.length];
        PacketUtil.INSTANCE.writeIpv4Header(p.length, proto, p, PHONE, dst);
        // Overwrites the version and length byte that writeIpv4Header set, so a header longer than
        // 20 bytes can be described.
        p[0] = (byte) (0x40 | ihlWords);
        PacketUtil.writeU16(p, 6, flagsAndOffset);
        System.arraycopy(transport, 0, p, ihl, transport.length);
        return p;
    }

    static byte[] dnsQuery(int id, String name) {
        // Sized as the 12-byte header, the name's dotted length plus 2, and 4 bytes of type and
        // class. For "a.test" (6 chars) the labels take 1+1+1+4 = 7 bytes and the closing zero 1,
        // so 12 + 8 + 4 = 24.
        byte[] q = new byte[12 + name.length() + 2 + 4];
        PacketUtil.writeU16(q, 0, id);
        // ID at offset 0 and a question count of 1 at offset 4. The flags stay zero, so QR is
        // clear and the reply's QR bit shows it came back as a response.
        PacketUtil.writeU16(q, 4, 1);
        int i = 12;
        for (String label : name.split("\\.")) {
            q[i++] = (byte) label.length();
            for (char c : label.toCharArray()) q[i++] = (byte) c;
        }
        // Byte i stays zero and ends the name. Type 1 and class 1 follow at i+1 and i+3.
        PacketUtil.writeU16(q, i + 1, 1);
        PacketUtil.writeU16(q, i + 3, 1);
        return q;
    }

    static byte[] udp(int srcPort, int dstPort, byte[] payload) {
        byte[] u = new byte[8 + payload.length];
        PacketUtil.writeU16(u, 0, srcPort);
        PacketUtil.writeU16(u, 2, dstPort);
        // The UDP length field counts the 8-byte header too. The checksum field is left zero.
        PacketUtil.writeU16(u, 4, u.length);
        System.arraycopy(payload, 0, u, 8, payload.length);
        return u;
    }

    /**
     * Source port 40001 and destination 443 are fixed. seq and ack are each written as a high and
     * a low 16-bit half, which u32 reads back.
     */
    static byte[] tcp(int flags, long seq, long ack, int dataLen) {
        byte[] t = new byte[20 + dataLen];
        PacketUtil.writeU16(t, 0, 40001);
        PacketUtil.writeU16(t, 2, 443);
        PacketUtil.writeU16(t, 4, (int) (seq >>> 16));
        PacketUtil.writeU16(t, 6, (int) seq);
        PacketUtil.writeU16(t, 8, (int) (ack >>> 16));
        PacketUtil.writeU16(t, 10, (int) ack);
        // 0x50 sets a data offset of 5 words, a 20-byte header with no options. The flags byte
        // takes 1 FIN, 2 SYN, 4 RST or 0x10 ACK, and dataLen zero bytes follow the header.
        t[12] = 0x50;
        t[13] = (byte) flags;
        return t;
    }

    static long u32(byte[] p, int off) {
        // The cast to long comes before the shift, so the result is an unsigned 32-bit value.
        return (long) PacketUtil.readU16(p, off) << 16 | PacketUtil.readU16(p, off + 2);
    }

    private String notificationText(FzVpnService service) {
        return service.buildNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startFromTheAppBuildsTheTunAndSchedulesItsWork() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21", "127.0.0.22");

        assertTrue(service.running);
        assertNotNull(service.tunFd);
        assertEquals(service, FzVpnService.instance);
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.21"), InetAddress.getByName("127.0.0.22")), service.dnsServers);
        assertEquals(List.of(event("type", "state", "state", "on")), events);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(service.networkCallback));
        assertNotNull(service.refreshFuture);
        assertNotNull(service.keepAliveFuture);
        // A start from the app schedules no registration check, unlike the restart below.
        assertNull("a start from the app checks no status", service.checkFuture);

        // A restart by the system, with no intent, also checks the status.
        FzVpnService restarted = Robolectric.buildService(FzVpnService.class).create().get();
        // A null intent is how the system restarts a sticky service. That path schedules a status
        // check.
        restarted.onStartCommand(null, 0, 1);
        assertNotNull(restarted.checkFuture);
        restarted.onDestroy();
    }

    @Test
    public void startWithoutServersOrConsentEndsInAnError() throws Exception {
        // An empty server list fails with reason "config" before any tun is built.
        assertFalse(startVpn("", "", new String[0]).running);
        assertNull(AndroidHost.service.tunFd);
        assertEquals(List.of(event("type", "state", "state", "error", "reason", "config")), events);

        events.clear();
        // Makes the tun setup fail, which the service reports with reason "perm".
        TunStandIn.refuse = true;
        FzVpnService service = startVpn("", "", "127.0.0.21");
        assertFalse(service.running);
        assertNull(service.tunFd);
        assertEquals(List.of(event("type", "state", "state", "error", "reason", "perm")), events);
    }

    @Test
    public void dnsQueryThroughTheTunIsAnsweredByTheNextServerThatAnswers() throws Exception {
        LoopbackDns silent = dns("127.0.0.21");
        silent.silent = true;
        LoopbackDns answering = dns("127.0.0.22");
        FzVpnService service = startVpn("", "", "127.0.0.21", "127.0.0.22");
        byte[] query = dnsQuery(0x1234, "example.test");

        // The first server is silent, so the answer must come from the second after a timeout. The
        // next call waits up to 6 s for it.
        TunStandIn.send(ipv4(17, RESOLVER, 5, 0x4000, udp(40000, 53, query)));
        byte[] out = TunStandIn.next(6000);

        assertNotNull(out);
        // 0x45 means IPv4 with a 20-byte header and no options. Protocol 17 is UDP.
        assertEquals(0x45, out[0]);
        assertEquals(17, out[9]);
        assertEquals(out.length, PacketUtil.readU16(out, 2));
        // A valid header checksum makes the ones'-complement sum over the header come to 0xFFFF.
        assertEquals("IPv4 header checksum", 0xFFFF, PacketUtil.checksum(0, out, 0, 20));
        // The addresses and ports are swapped from the query, so the reply goes from the resolver
        // back to the phone.
        assertArrayEquals(RESOLVER, Arrays.copyOfRange(out, 12, 16));
        assertArrayEquals(PHONE, Arrays.copyOfRange(out, 16, 20));
        assertEquals(53, PacketUtil.readU16(out, 20));
        assertEquals(40000, PacketUtil.readU16(out, 22));
        int udpLen = out.length - 20;
        assertEquals(udpLen, PacketUtil.readU16(out, 24));
        assertEquals("UDP checksum", 0xFFFF, PacketUtil.checksum(
                PacketUtil.pseudoHeaderSum(RESOLVER, PHONE, 17, udpLen), out, 20, udpLen));
        // The DNS ID sits at offset 28 (20 IP + 8 UDP), and the QR bit is in byte 30.
        assertEquals(0x1234, PacketUtil.readU16(out, 28));
        assertEquals(0x80, out[30] & 0x80);
        assertEquals(1, silent.asked.get());
        assertEquals(1, answering.asked.get());
        // Failover leaves dnsIndex at the server that answered, so the next query tries it first.
        assertEquals("the next query starts at the server that answered", 1, service.dnsIndex);
        assertEquals(1, VpnState.queries.get());
        assertEquals(0, VpnState.fails.get());
    }

    @Test
    public void serversDownIsSentOnceAndTheNextAnswerReportsThemUp() throws Exception {
        LoopbackDns server = dns("127.0.0.21");
        server.silent = true;
        FzVpnService service = startVpn("", "", "127.0.0.21");
        events.clear();

        TunStandIn.send(ipv4(17, RESOLVER, 5, 0, udp(40000, 53, dnsQuery(1, "a.test"))));
        // Each pump of 2.6 s lets one query to the silent server time out. Two failures still send
        // only one "servers down" event.
        AndroidHost.pump(2600);
        TunStandIn.send(ipv4(17, RESOLVER, 5, 0, udp(40000, 53, dnsQuery(2, "a.test"))));
        AndroidHost.pump(2600);
        assertEquals(List.of(event("type", "servers", "up", false)), events);
        assertEquals(2, VpnState.fails.get());
        assertFalse(VpnState.serversUp);
        // Checked as at least 2, since failureCount is not tied to one count per query.
        assertTrue(service.failureCount.get() >= 2);

        server.silent = false;
        TunStandIn.send(ipv4(17, RESOLVER, 5, 0, udp(40000, 53, dnsQuery(3, "a.test"))));
        // One answered query reports the servers up again and resets serversDownSince to 0.
        assertNotNull(TunStandIn.next(3000));
        AndroidHost.pump(20);
        assertEquals(event("type", "servers", "up", true), events.get(1));
        assertEquals(0, service.serversDownSince);
    }

    @Test
    public void namesUnderARouteGoToTheConfigServersAndOthersToTheNetworks() throws Exception {
        LoopbackDns own = dns("127.0.0.21");
        LoopbackDns network = dns("127.0.0.23");
        FzVpnService service = startVpn("", "blocked.test", "127.0.0.21");
        // Set by hand to the servers the active network would supply, as networkChangesAreFollowed
        // shows onAvailable does.
        service.fallbackServers = List.of(InetAddress.getByName("127.0.0.23"));

        // A name under the route "blocked.test" goes to the config server. open.test goes to the
        // network's server, and only the first counts in VpnState.routed.
        TunStandIn.send(ipv4(17, RESOLVER, 5, 0, udp(40000, 53, dnsQuery(1, "www.blocked.test"))));
        assertNotNull(TunStandIn.next(3000));
        TunStandIn.send(ipv4(17, RESOLVER, 5, 0, udp(40000, 53, dnsQuery(2, "open.test"))));
        assertNotNull(TunStandIn.next(3000));

        assertEquals(1, own.asked.get());
        assertEquals(1, network.asked.get());
        assertEquals(1, VpnState.routed.get());
        assertEquals(2, VpnState.queries.get());
    }

    @Test
    public void tcpToTheResolverIsResetAndOtherPacketsAreDropped() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");

        // A SYN to the resolver gets a 40-byte RST back. Byte 33 is 20, RST plus ACK, and the ack
        // is 1001 because a SYN takes one sequence number. The ports are swapped, and both
        // checksums are valid.
        byte[] syn = ipv4(6, RESOLVER, 5, 0, tcp(2, 1000, 0, 0));
        service.handlePacket(syn, syn.length);
        byte[] rst = TunStandIn.next(1000);
        assertEquals(40, rst.length);
        assertEquals(20, rst[33]);
        assertEquals(1001, u32(rst, 28));
        assertEquals(443, PacketUtil.readU16(rst, 20));
        assertEquals(40001, PacketUtil.readU16(rst, 22));
        assertEquals(0xFFFF, PacketUtil.checksum(0, rst, 0, 20));
        assertEquals(0xFFFF, PacketUtil.checksum(PacketUtil.pseudoHeaderSum(RESOLVER, PHONE, 6, 20), rst, 20, 20));

        // Data and FIN count in the ack; an IP header with options moves the TCP header.
        byte[] finWithData = ipv4(6, RESOLVER, 6, 0, tcp(1, 0xFFFFFFF0L, 0, 30));
        service.handlePacket(finWithData, finWithData.length);
        assertEquals((0xFFFFFFF0L + 31) & 0xFFFFFFFFL, u32(TunStandIn.next(1000), 28));

        // A segment carrying ACK gets a bare RST, flags byte 4. Its sequence number at offset 24
        // equals the incoming ack.
        byte[] ack = ipv4(6, RESOLVER, 5, 0, tcp(0x10, 1000, 77777, 0));
        service.handlePacket(ack, ack.length);
        rst = TunStandIn.next(1000);
        assertEquals(4, rst[33]);
        assertEquals(77777, u32(rst, 24));

        // None of these may draw a reply: an incoming RST, another destination, version nibble 6,
        // and a 39-byte packet one byte short of two 20-byte headers.
        byte[] reset = ipv4(6, RESOLVER, 5, 0, tcp(4, 1, 0, 0));
        byte[] elsewhere = ipv4(6, new byte[]{10, 111, (byte) 222, 3}, 5, 0, tcp(2, 1, 0, 0));
        byte[] ipv6 = syn.clone();
        ipv6[0] = 0x65;
        byte[] shortTcp = Arrays.copyOf(syn, 39);
        for (byte[] p : List.of(reset, elsewhere, ipv6, shortTcp)) service.handlePacket(p, p.length);
        // The server is bound only now, so its zero count shows that the UDP drops below never
        // reached it.
        LoopbackDns server = dns("127.0.0.21");
        // Dropped UDP cases: more-fragments set, a non-zero fragment offset, a port other than 53,
        // and 27 bytes, one short of the IP and UDP headers.
        byte[] fragment = ipv4(17, RESOLVER, 5, 0x2000, udp(40000, 53, dnsQuery(1, "a.test")));
        byte[] laterFragment = ipv4(17, RESOLVER, 5, 0x0010, udp(40000, 53, dnsQuery(1, "a.test")));
        byte[] notDns = ipv4(17, RESOLVER, 5, 0, udp(40000, 54, dnsQuery(1, "a.test")));
        byte[] shortUdp = Arrays.copyOf(notDns, 27);
        for (byte[] p : List.of(fragment, laterFragment, notDns, shortUdp)) service.handlePacket(p, p.length);
        assertNull(TunStandIn.next(500));
        assertEquals(0, server.asked.get());
    }

    @Test
    public void stopsSendTheirReasonOnce() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");
        call("fz/vpn", "stop", null);
        AndroidHost.pump(20);
        // Events alternate on and off, so the off events land at indexes 1, 3 and 5.
        assertEquals(event("type", "state", "state", "off", "reason", "app"), events.get(1));
        assertFalse(service.running);
        assertNull(service.tunFd);
        assertNull(FzVpnService.instance);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, another app stop and a revoke send no second off event.
        call("fz/vpn", "stop", null);
        service.onRevoke();
        AndroidHost.pump(20);
        assertEquals("a second stop sends nothing", 2, events.size());

        // The notification's stop action.
        startVpn("", "", "127.0.0.21");
        Notification notification = service.buildNotification();
        notification.actions[0].actionIntent.send();
        AndroidHost.pump(20);
        assertEquals(event("type", "state", "state", "off", "reason", "user"), events.get(3));

        startVpn("", "", "127.0.0.21");
        service.onRevoke();
        AndroidHost.pump(20);
        assertEquals(event("type", "state", "state", "off", "reason", "revoked"), events.get(5));
    }

    @Test
    public void rerouteAppliesTheNewListOnlyWhileRunning() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");
        // Set away from 0 so the reroute is seen to reset it.
        service.dnsIndex = 1;
        call("fz/vpn", "reroute", java.util.Map.of("dns", List.of("127.0.0.22"), "entry", "2", "route", "a.test"));
        AndroidHost.pump(20);
        assertEquals(List.of(InetAddress.getByName("127.0.0.22")), service.dnsServers);
        assertEquals(java.util.Set.of("a.test"), service.routes);
        assertEquals(0, service.dnsIndex);

        service.onStartCommand(new Intent(FzVpnService.ACTION_STOP), 0, 9);
        FzVpnService stopped = Robolectric.buildService(FzVpnService.class).create().get();
        // With no VPN running, a reroute intent makes the fresh service stop itself without
        // building a tun.
        stopped.onStartCommand(new Intent(FzVpnService.ACTION_REROUTE), 0, 1);
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertNull(stopped.tunFd);
    }

    @Test
    public void networkChangesAreFollowed() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(1);
        Network cell = ShadowNetwork.newInstance(2);
        LinkProperties props = new LinkProperties();
        props.setDnsServers(List.of(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("192.0.2.53")));
        shadowOf(cm).setLinkProperties(wifi, props);
        shadowOf(cm).setLinkProperties(cell, props);
        events.clear();

        // The first network of a start from the app is taken silently.
        service.networkCallback.onAvailable(wifi);
        AndroidHost.pump(20);
        assertEquals(List.of(), events);
        assertEquals(wifi, service.activeNetwork);
        assertEquals(List.of(InetAddress.getByName("192.0.2.53")), service.fallbackServers);

        // Forces the network to look down, so the next available network reports changed and
        // wasDown, and schedules a status check.
        VpnState.networkUp = false;
        service.networkCallback.onAvailable(cell);
        AndroidHost.pump(20);
        assertEquals(List.of(event("type", "net", "up", true, "changed", true, "wasDown", true)), events);
        assertNotNull("status checked later", service.checkFuture);

        // The best-matching callback of API 31 and later reports a lost network down 1.5 s later.
        service.networkCallback.onLost(cell);
        // At 1.2 s the lost network has not been reported yet. By 1.8 s it has, and the
        // notification shows the network-down text.
        AndroidHost.pump(1200);
        assertEquals(1, events.size());
        AndroidHost.pump(600);
        assertEquals(event("type", "net", "up", false), events.get(1));
        assertEquals("اینترنت گوشی قطعه. برگشت، خودش وصل می\u200cشه.", notificationText(service));

        props.setUsePrivateDns(true);
        props.setPrivateDnsServerName("dns.example");
        // Two identical changes send one privdns event, with mode "strict" because a server name
        // is set. That keeps the count at 3.
        service.networkCallback.onLinkPropertiesChanged(wifi, props);
        service.networkCallback.onLinkPropertiesChanged(wifi, props);
        AndroidHost.pump(20);
        assertEquals(event("type", "privdns", "mode", "strict"), events.get(2));
        assertEquals(3, events.size());
    }

    @Test
    public void periodicTasksRunTheirJobs() throws Exception {
        FzVpnService service = startVpn("http://127.0.0.1:9/register/x", "", "127.0.0.21");
        // Kind 0 registers at the link, and port 9 fails with "net". regMsg is cleared so the
        // RetryTask run is seen to set it again.
        new ServiceTask(service, 0).run();
        assertEquals("net", VpnState.regMsg);
        VpnState.regMsg = null;
        new RetryTask(service, 2, 0).run();
        assertEquals("net", VpnState.regMsg);

        // Kinds 1 and 2 refresh the DNS list, at most once in five minutes.
        long before = service.lastCheck.get();
        // Kind 1 refreshes the list and moves lastCheck forward. Kind 2 right after is inside the
        // five minutes and leaves it alone.
        new ServiceTask(service, 1).run();
        assertTrue(service.lastCheck.get() > before);
        before = service.lastCheck.get();
        new ServiceTask(service, 2).run();
        assertEquals(before, service.lastCheck.get());

        // With no active network, kind 3 reports the network down and clears VpnState.networkUp.
        service.activeNetwork = null;
        events.clear();
        new ServiceTask(service, 3).run();
        AndroidHost.pump(20);
        assertEquals(List.of(event("type", "net", "up", false)), events);
        assertFalse(VpnState.networkUp);
    }

    @Test
    public void notificationShowsTheRegistrationState() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");
        // With ipRegistered null the text shows registration under way. TRUE shows the address,
        // and FALSE shows the failure text.
        assertEquals("داریم آی\u200cپی رو ثبت می\u200cکنیم…", notificationText(service));
        VpnState.ipRegistered = true;
        VpnState.ipAddress = "203.0.113.9";
        assertEquals("آی\u200cپی 203.0.113.9 ثبت شد", notificationText(service));
        VpnState.ipRegistered = false;
        assertEquals("وصله، ولی آی\u200cپی ثبت نشد", notificationText(service));
        // Posting updates the one notification instead of adding a second.
        service.updateNotification();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
