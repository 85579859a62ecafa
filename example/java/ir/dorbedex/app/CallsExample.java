/*
 * The example: plays the UI engine's part and no more. It launches MainActivity under
 * Robolectric, reads calls from the file named by -Dcalls, one a line as
 * "channel method {json arguments}", delivers each through the channel MainActivity made and
 * prints its answer and every event the app sends to the UI. Two more kinds of line drive the
 * phone's stand-in: "wait MS" lets MS milliseconds pass, and "tun HEX" writes one packet into the
 * tun; each packet the app writes back to the tun is printed as "tun < HEX".
 * Not one of the tests: run it with mvn test -Dtest=CallsExample -Dcalls=FILE.
 */
package ir.dorbedex.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ChannelCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunStandIn.BuilderShadow.class, TunStandIn.OsShadow.class,
        TunStandIn.VpnServiceShadow.class, TunStandIn.ConnectivityShadow.class})
public class CallsExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.listen(event -> System.out.println("event " + event));
        // The user has given the VPN consent before.
        ShadowVpnService.setPrepareResult(null);
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait")) {
                pumpAndPrint(Long.parseLong(parts[1]));
                continue;
            }
            if (parts[0].equals("tun")) {
                TunStandIn.send(hex(parts[1]));
                pumpAndPrint(3000);
                continue;
            }
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            final boolean[] answered = {false};
            activity.channels.get(parts[0]).onMethodCall(new ChannelCall(parts[1], arguments), new MethodResult() {
                @Override
                public void success(Object value) {
                    System.out.println("< " + value);
                    answered[0] = true;
                }

                @Override
                public void notImplemented() {
                    System.out.println("< not implemented");
                    answered[0] = true;
                }
            });
            for (int i = 0; i < 200 && !answered[0]; i++) pumpAndPrint(50);
            pumpAndPrint(100);
        }
    }

    private static void pumpAndPrint(long ms) throws InterruptedException {
        AndroidHost.pump(ms);
        byte[] packet;
        while ((packet = TunStandIn.written.poll()) != null) {
            StringBuilder sb = new StringBuilder("tun < ");
            for (byte b : packet) sb.append(String.format("%02x", b));
            System.out.println(sb);
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
