/*
 * Runs the shared setup for the Robolectric tests of the app. Before each test it resets the
 * static state held by FzVpnService, AndroidHost, VpnState and TunStandIn, builds MainActivity and
 * records each event the activity sends into events. Tests reach the app through call, which hands
 * a ChannelCall to a channel handler and pumps AndroidHost until that handler answers. startVpn
 * builds on call and returns whatever service AndroidHost then holds. dns starts UDP echo servers
 * on loopback port 53, and the after-step closes them along with the running service.
 */
package ir.dorbedex.app;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ChannelCall;
import unnamed.MethodResult;
import unnamed.VpnState;

/** Launches MainActivity with the phone's stand-in, records the UI events, resets shared state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunStandIn.BuilderShadow.class, TunStandIn.OsShadow.class,
        TunStandIn.VpnServiceShadow.class, TunStandIn.ConnectivityShadow.class})
public abstract class AppTestBase {
    protected MainActivity activity;
    // Filled through the activity's listener while the test reads it. The copy-on-write list lets
    // adds made from other threads and the test's reads and clears proceed without extra locking.
    protected final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    // Kept so stopAll can close each socket, freeing port 53 on that address for the next test.
    private final List<LoopbackDns> servers = new ArrayList<>();

    @Before
    public void launch() {
        // These statics outlive a test in the same JVM, so they are cleared before the activity is
        // built. Without this, counters such as VpnState.queries would start at the previous
        // test's totals.
        FzVpnService.instance = null;
        AndroidHost.service = null;
        VpnState.running = false;
        VpnState.networkUp = false;
        VpnState.ipRegistered = null;
        VpnState.ipAddress = null;
        VpnState.errorReason = null;
        VpnState.privateDnsMode = null;
        VpnState.queries.set(0);
        VpnState.fails.set(0);
        VpnState.routed.set(0);
        VpnState.answered.set(0);
        VpnState.answeredMs.set(0);
        TunStandIn.refuse = false;
        TunStandIn.written.clear();
        // In Robolectric a null prepare result means VpnService.prepare returns no consent intent,
        // so a start proceeds as if the user already agreed.
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Attached after setup, so events sent while the activity was being built are not
        // recorded.
        activity.listen(events::add);
    }

    @After
    public void stopAll() {
        // Stops the service a test left running before the loopback sockets close. Closing a
        // socket ends its server thread through the IOException from receive.
        FzVpnService service = AndroidHost.service;
        if (service != null) service.onDestroy();
        for (LoopbackDns dns : servers) dns.socket.close();
    }

    /** The answer of one call through MainActivity's channel; "notImplemented" for that answer. */
    protected Object call(String channel, String method, Object arguments) throws InterruptedException {
        // The one-element array and the counter let the anonymous result write back from the
        // handler. The counter also catches a handler that answers twice.
        final Object[] answer = {null};
        final AtomicInteger answers = new AtomicInteger();
        activity.channels.get(channel).onMethodCall(new ChannelCall(method, arguments), new MethodResult() {
            @Override
            public void success(Object value) {
                answer[0] = value;
                answers.incrementAndGet();
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
                answers.incrementAndGet();
            }
        });
        // Waits up to 400 pumps of 10 ms, about 4 s, and stops at the first answer. If no answer
        // comes, the count stays 0 and the assertion below fails.
        for (int i = 0; i < 400 && answers.get() == 0; i++) AndroidHost.pump(10);
        assertTrue("answered once", answers.get() == 1);
        return answer[0];
    }

    /** Starts the VPN from the app with these DNS servers, link and routes. */
    protected FzVpnService startVpn(String link, String route, String... dns) throws InterruptedException {
        call("fz/vpn", "start", Map.of("dns", Arrays.asList(dns), "entry", "", "link", link, "route", route));
        // Gives the service's start work time to run, so the returned service has finished
        // starting.
        AndroidHost.pump(50);
        return AndroidHost.service;
    }

    // Pairs alternating keys and values into an insertion-ordered map, e.g. event("type", "cfg")
    // gives {type=cfg}. An odd number of arguments throws ArrayIndexOutOfBoundsException, and a
    // non-String key throws ClassCastException.
    protected static Map<String, Object> event(Object... keysAndValues) {
        java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A DNS server on a loopback address that answers each query with its own bytes, QR set. */
    protected LoopbackDns dns(String address) throws IOException {
        LoopbackDns dns = new LoopbackDns(address);
        servers.add(dns);
        return dns;
    }

    protected static final class LoopbackDns {
        final DatagramSocket socket;
        final AtomicInteger asked = new AtomicInteger();
        volatile boolean silent;

        LoopbackDns(String address) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(address, 53));
            Thread thread = new Thread(() -> {
                // One buffer is reused for every query. Each reply echoes only the received length
                // from it.
                byte[] buf = new byte[1500];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        asked.incrementAndGet();
                        // A silent server still counts the query but sends nothing back, so the
                        // VPN must time out on it.
                        if (silent) continue;
                        // The high bit of DNS header byte 2 is the QR flag. Setting it turns the
                        // echoed query into a response with the same ID and question.
                        buf[2] |= (byte) 0x80;
                        socket.send(new DatagramPacket(buf, packet.getLength(), packet.getSocketAddress()));
                    }
                } catch (IOException closed) {
                    // The test ended.
                }
            });
            // As a daemon thread it cannot keep the JVM alive if a socket is never closed.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
