/*
 * Checks what the activity's method channels answer, mostly through the base class's call helper;
 * in these assertions an unknown method answers the string "notImplemented". Calls that wait on a
 * system screen or a permission dialog go straight to channels.get(...).onMethodCall with a
 * MethodResult that records each answer in a list, so a test sees both when a call was answered
 * and how often. VpnState is static and shared with the service, so tests set its counters
 * directly and read them back through the status call. Posted work, such as a stop or emitted
 * events, is checked only after a call to AndroidHost.pump.
 */
package ir.dorbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.MapUtil;
import unnamed.ValuePair;
import unnamed.VpnState;

public class AppChannelsTest extends AppTestBase {

    @Test
    public void storageKeepsValuesAndGivesTheDevice() throws Exception {
        assertNull(call("fz/storage", "set", Map.of("k", "a", "v", "1")));
        assertEquals("1", call("fz/storage", "get", Map.of("k", "a")));
        // A set without a "v" entry leaves the key with no value, so the next get answers null, as
        // for a key never set.
        call("fz/storage", "set", Map.of("k", "a"));
        assertNull(call("fz/storage", "get", Map.of("k", "a")));
        assertNull(call("fz/storage", "get", Map.of("k", "never")));
        Map<?, ?> device = (Map<?, ?>) call("fz/storage", "device", null);
        // A second device call gives an equal map, so the id does not change between calls.
        assertEquals(device, call("fz/storage", "device", null));
        // Only the id's length is checked, not its value.
        assertEquals(36, ((String) device.get("id")).length());
        assertEquals("robolectric robolectric", device.get("name"));
        assertEquals("notImplemented", call("fz/storage", "drop", null));
    }

    @Test
    public void shareStartsAChooserWithTheText() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Share starts a chooser; the ACTION_SEND intent with the text sits in the chooser's
        // EXTRA_INTENT.
        assertNull(call("fz/share", "text", Map.of("text", "hello")));
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // With no arguments a chooser is still started, and its text is the empty string rather
        // than null.
        call("fz/share", "text", null);
        assertEquals("", shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("notImplemented", call("fz/share", "file", null));
    }

    @Test
    public void prepareParksTheResultUntilTheConsentScreenAnswers() throws Exception {
        // With no consent intent from VpnService.prepare, the app already holds consent, so both
        // calls answer true at once.
        assertEquals(true, call("fz/vpn", "hasPerm", null));
        assertEquals(true, call("fz/vpn", "prepare", null));

        Intent consent = new Intent("android.net.vpn.CONSENT");
        // From here prepare gives a consent intent, so the app lacks permission until that screen
        // answers.
        ShadowVpnService.setPrepareResult(consent);
        assertEquals(false, call("fz/vpn", "hasPerm", null));
        // Start refuses with reason "perm" instead of waiting for consent.
        assertEquals(Map.of("ok", false, "reason", "perm"), call("fz/vpn", "start", Map.of("dns", List.of("127.0.0.21"))));
        List<Object> answers = new ArrayList<>();
        // Adds each answer in order, so the list shows the values and how many times the call was
        // answered.
        unnamed.MethodResult parked = new unnamed.MethodResult() {
            public void success(Object value) { answers.add(value); }
            public void notImplemented() { answers.add("notImplemented"); }
        };
        activity.channels.get("fz/vpn").onMethodCall(new unnamed.ChannelCall("prepare", null), parked);
        // The consent screen is started for a result with request code 4101.
        assertEquals(4101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A second prepare while one waits answers the waiting call false, so only the newer call
        // stays parked.
        activity.channels.get("fz/vpn").onMethodCall(new unnamed.ChannelCall("prepare", null), parked);
        assertEquals("a second prepare answers the first false", List.of(false), answers);
        // RESULT_OK answers the parked call true.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(List.of(false, true), answers);
        activity.channels.get("fz/vpn").onMethodCall(new unnamed.ChannelCall("prepare", null), parked);
        // A cancelled consent screen answers the parked call false.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false, true, false), answers);
        // After the answer no result stays parked.
        assertNull(activity.vpnPermResult);
    }

    @Test
    public void statusGivesTheLiveValues() throws Exception {
        // Starts the VPN so the status below reflects a running service.
        startVpn("", "", "127.0.0.21");
        VpnState.queries.set(4);
        VpnState.fails.set(1);
        // Two answers of 10 and 20 ms give the status avgMs of (10 + 20) / 2 = 15, the sum over
        // the count as VpnState.refresh computes it.
        VpnState.recordAnswer(10);
        VpnState.recordAnswer(20);
        VpnState.privateDnsMode = "auto";
        Map<?, ?> status = (Map<?, ?>) call("fz/vpn", "status", null);
        assertEquals(true, status.get("running"));
        // since is the startedAt wall-clock time in milliseconds, set when the VPN started, so it
        // is above zero.
        assertEquals(VpnState.startedAt, status.get("since"));
        assertTrue(VpnState.startedAt > 0);
        assertEquals(true, status.get("netUp"));
        assertEquals(4, status.get("queries"));
        assertEquals(1, status.get("fails"));
        assertEquals(15, status.get("avgMs"));
        assertEquals("auto", status.get("privDns"));
        // The test environment's default active network is mobile, reported as "cell".
        assertEquals("cell", status.get("net"));
        // The running status has exactly 14 entries, so adding or removing a key breaks this
        // check.
        assertEquals(14, status.size());

        call("fz/vpn", "stop", null);
        // Pumps before reading status again, so the stop's posted work has run.
        AndroidHost.pump(20);
        status = (Map<?, ?>) call("fz/vpn", "status", null);
        assertEquals(false, status.get("running"));
        // After a stop from the app the reason is "app", and privDns reads "off" rather than the
        // "auto" set while running.
        assertEquals("app", status.get("reason"));
        assertEquals("off", status.get("privDns"));
    }

    @Test
    public void askNotifyPromptsOnceAndAnswersWithTheGrant() throws Exception {
        // With notifications allowed, askNotify answers true without prompting.
        assertEquals(true, call("fz/vpn", "notifyOn", null));
        assertEquals(true, call("fz/vpn", "askNotify", null));
        // With notifications turned off, notifyOn answers false and askNotify has to prompt.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call("fz/vpn", "notifyOn", null));

        List<Object> answers = new ArrayList<>();
        unnamed.MethodResult parked = new unnamed.MethodResult() {
            public void success(Object value) { answers.add(value); }
            public void notImplemented() { }
        };
        // With once set, the first ask requests the permission with code 4102 and parks the result
        // until the answer comes.
        activity.channels.get("fz/vpn").onMethodCall(new unnamed.ChannelCall("askNotify", Map.of("once", true)), parked);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4102, request.requestCode);
        // A grant answers the parked call true.
        activity.onRequestPermissionsResult(4102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), answers);
        // A second ask with once answers false at once, as the prompt was already shown.
        assertEquals("asked once already", false, call("fz/vpn", "askNotify", Map.of("once", true)));

        // Without once the prompt is shown again, and a denial answers the parked call false.
        activity.channels.get("fz/vpn").onMethodCall(new unnamed.ChannelCall("askNotify", null), parked);
        activity.onRequestPermissionsResult(4102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void settingsScreensAndLinksOpen() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Each settings call answers true and starts its system settings screen; openPrivDns opens
        // the wireless settings.
        assertEquals(true, call("fz/vpn", "openNotify", null));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadow.getNextStartedActivity().getAction());
        assertEquals(true, call("fz/vpn", "openVpnSettings", null));
        assertEquals("android.settings.VPN_SETTINGS", shadow.getNextStartedActivity().getAction());
        assertEquals(true, call("fz/vpn", "openPrivDns", null));
        assertEquals("android.settings.WIRELESS_SETTINGS", shadow.getNextStartedActivity().getAction());
        assertEquals(true, call("fz/vpn", "openUrl", Map.of("url", "https://vpn-site.example/help")));
        assertEquals("https://vpn-site.example/help", shadow.getNextStartedActivity().getDataString());
        // openUrl opens only links of the expected site; another host or a missing url answers
        // false and starts nothing, as the null check below confirms.
        assertEquals(false, call("fz/vpn", "openUrl", Map.of("url", "https://elsewhere.example/")));
        assertEquals(false, call("fz/vpn", "openUrl", null));
        assertNull(shadow.getNextStartedActivity());
        assertEquals("notImplemented", call("fz/vpn", "fly", null));
    }

    @Test
    public void probeAndPingAskTheServersOnce() throws Exception {
        // Two local DNS servers: one answers, the silent one counts queries but never replies.
        LoopbackDns answering = dns("127.0.0.24");
        LoopbackDns silent = dns("127.0.0.25");
        silent.silent = true;
        // Ping reports ok when one of its listed servers answers, and the asked counts show each
        // server was asked once.
        Map<?, ?> ping = (Map<?, ?>) call("fz/vpn", "ping", Map.of("name", "home", "dns", List.of("127.0.0.25", "127.0.0.24")));
        assertEquals("home", ping.get("name"));
        assertEquals(true, ping.get("ok"));
        assertTrue(ping.containsKey("ms"));
        // A ping answer holds only name, ok and ms.
        assertEquals(3, ping.size());
        assertEquals(1, answering.asked.get());

        Map<?, ?> probe = (Map<?, ?>) call("fz/vpn", "probe", Map.of("name", "p", "dns", List.of("127.0.0.25"), "entry", "3"));
        assertEquals(false, probe.get("ok"));
        assertEquals("3", probe.get("entry"));
        // The probe's one query to the silent server brings its count to 2, one from the ping and
        // one from here; the probe fails and echoes the entry it was given.
        assertEquals(2, silent.asked.get());
    }

    @Test
    public void hapticsPlayTheNamedEffects() throws Exception {
        ShadowView view = new ShadowView();
        assertNull(call("fz/haptics", "play", "confirm"));
        assertEquals(HapticFeedbackConstants.CONFIRM, view.last());
        call("fz/haptics", "play", "segment");
        assertEquals(27, view.last());
        call("fz/haptics", "play", "tick");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, view.last());

        // Without primitive support, a composition falls back to its first argument.
        call("fz/haptics", "play", "rise");
        // The fallback for "rise" is the clock tick and for "celebrate" the confirm effect.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, view.last());
        call("fz/haptics", "play", "celebrate");
        assertEquals(HapticFeedbackConstants.CONFIRM, view.last());
        org.robolectric.shadows.ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // With primitives 1, 4 and 5 supported, celebrate plays a composition of three primitive
        // segments, the first with id 5, instead of the view fallback.
        vibrator.setSupportedPrimitives(List.of(1, 4, 5));
        call("fz/haptics", "play", "celebrate");
        assertEquals(3, vibrator.getPrimitiveSegmentsInPrimitiveEffects().size());
        assertEquals(5, vibrator.getPrimitiveSegmentsInPrimitiveEffects().get(0).id);

        call("fz/haptics", "play", "long");
        int last = view.last();
        // An unknown effect name answers null and performs nothing, so the last feedback stays the
        // one from "long".
        assertNull(call("fz/haptics", "play", "nothing"));
        assertEquals(last, view.last());
        assertEquals("notImplemented", call("fz/haptics", "stop", null));
    }

    @Test
    public void eventsReachTheListenerInOrder() throws Exception {
        // emitEvent posts each event to the main looper, so after the pump the listener has them
        // in the order they were sent.
        for (int i = 0; i < 5; i++) VpnState.emitEvent(MapUtil.mapOf(new ValuePair("n", i)));
        AndroidHost.pump(20);
        assertEquals(List.of(event("n", 0), event("n", 1), event("n", 2), event("n", 3), event("n", 4)), events);
    }

    /**
     * Reads the last haptic feedback constant performed on the activity's decor view, where these
     * tests find each played effect.
     */
    private final class ShadowView {
        int last() {
            return shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed();
        }
    }
}
