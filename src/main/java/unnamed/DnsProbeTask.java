/*
 * Tests a DNS list off the tun: asks its servers in turn for one name until one answers, and
 * answers the call once on the main thread. Mode 1 (ping) answers {name, ok, ms}; mode 0 (probe)
 * also gives the entry it was asked about.
 */
package unnamed;

import android.os.SystemClock;

import ir.dorbedex.app.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public final class DnsProbeTask implements Runnable {
    /** The name each probe asks for. */
    private static final String PROBE_NAME = "example.com";
    private static final int TIMEOUT_MS = 2000;

    public final MainActivity activity;
    public final String name;
    public final VpnConfig config;
    public final MethodResult result;
    public final int mode;

    public DnsProbeTask(MainActivity activity, String name, VpnConfig config, MethodResult result, int mode) {
        this.activity = activity;
        this.name = name;
        this.config = config;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public void run() {
        boolean ok = false;
        long ms = 0;
        int id = ThreadLocalRandom.current().nextInt(0x10000);
        byte[] query = query(id);
        for (Object host : config.dnsServers) {
            long t0 = SystemClock.elapsedRealtime();
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MS);
                socket.connect(InetAddress.getByName(String.valueOf(host).trim()), 53);
                socket.send(new DatagramPacket(query, query.length));
                byte[] buf = new byte[1500];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if (packet.getLength() >= 12 && PacketUtil.readU16(buf, 0) == id) {
                    ok = true;
                    ms = SystemClock.elapsedRealtime() - t0;
                    break;
                }
            } catch (Exception ignored) {
                // No answer from this server: the next one is asked.
            }
        }
        final Map<Object, Object> answer = MapUtil.mapOf(
                new ValuePair("name", name), new ValuePair("ok", ok), new ValuePair("ms", ms));
        if (mode == 0) answer.put("entry", config.entryId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                result.success(answer);
            }
        });
    }

    /** A standard query with recursion desired for the A record of PROBE_NAME. */
    private static byte[] query(int id) {
        byte[] q = new byte[12 + PROBE_NAME.length() + 2 + 4];
        PacketUtil.writeU16(q, 0, id);
        PacketUtil.writeU16(q, 2, 0x0100);
        PacketUtil.writeU16(q, 4, 1);
        int i = 12;
        for (String label : PROBE_NAME.split("\\.")) {
            q[i++] = (byte) label.length();
            for (char c : label.toCharArray()) q[i++] = (byte) c;
        }
        q[i++] = 0;
        PacketUtil.writeU16(q, i, 1);
        PacketUtil.writeU16(q, i + 2, 1);
        return q;
    }
}
