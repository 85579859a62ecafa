/*
 * Answers method-channel calls from the UI layer. The kind given at construction decides which
 * group of methods an instance serves: 0 for string key-value storage and device identity, 1 for
 * text sharing, 2 for VPN consent, start and stop, configuration, status and settings screens, and
 * any other value for haptic effects. Each branch either answers the MethodResult itself, hands it
 * to a task queued on the activity's executor, or parks it in a MainActivity field while a
 * permission prompt is open. VPN settings move through the fz_vpn preferences and ConfigLoader,
 * and live status is read from the static VpnState.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.VibrationEffect;
import android.view.HapticFeedbackConstants;

import ir.dorbedex.app.FzVpnService;
import ir.dorbedex.app.MainActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state beyond its two final fields. The activity serves as Context for preferences,
 * intents and system services, and also holds the executor and the pending-result fields used by
 * kind 2.
 */
public final class AppChannelHandler implements ChannelHandler {
    /**
     * Picks the branch in onMethodCall; every value other than 0, 1 and 2 falls to the haptics
     * branch.
     */
    public final int kind;
    public final MainActivity activity;

    public AppChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(final ChannelCall call, final MethodResult result) {
        switch (this.kind) {
            case 0: {
                // Key-value storage and device info
                Context context = this.activity;
                // All kind-0 keys share the fz_app file, which is separate from the fz_vpn file used
                // by the VPN branch.
                SharedPreferences prefs = context.getSharedPreferences("fz_app", Context.MODE_PRIVATE);
                switch (call.method) {
                    case "set": {
                        String key = (String) call.argument("k");
                        String value = (String) call.argument("v");
                        SharedPreferences.Editor editor = prefs.edit();
                        // A null value means delete, so a set call with v absent removes k instead
                        // of storing null.
                        if (value == null) {
                            editor.remove(key);
                        } else {
                            editor.putString(key, value);
                        }
                        // commit() writes synchronously, so success reaches the caller only after
                        // the change is persisted.
                        editor.commit();
                        result.success(null);
                        return;
                    }
                    case "get":
                        // Keys that are not stored come back as null.
                        result.success(prefs.getString((String) call.argument("k"), null));
                        return;
                    case "device": {
                        ValuePair[] pairs = new ValuePair[2];
                        // Answers a map with id and name, both taken from ConfigLoader for this
                        // context.
                        pairs[0] = new ValuePair("id", ConfigLoader.deviceId(context));
                        pairs[1] = new ValuePair("name", ConfigLoader.deviceName(context));
                        result.success(MapUtil.mapOf(pairs));
                        return;
                    }
                    default:
                        break;
                }
                // Reached only through the default break, for unknown method names.
                result.notImplemented();
                return;
            }
            case 1: {
                // Plain text sharing
                Context context = this.activity;
                if (call.method.equals("text")) {
                    String text = (String) call.argument("text");
                    // A missing text argument shares an empty string instead of failing.
                    String shareText = text != null ? text : "";
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    // The chooser title may be null, and starting from the activity context needs
                    // no new-task flag. Success is reported as soon as the chooser is launched,
                    // not when the user picks a target.
                    context.startActivity(Intent.createChooser(intent, (CharSequence) call.argument("title")));
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 2: {
                // VPN control and system settings
                final MainActivity mainActivity = this.activity;
                switch (call.method) {
                    case "probe": {
                        String name = (String) call.argument("name");
                        if (name == null) {
                            name = "";
                        }
                        List dns = (List) call.argument("dns");
                        String entry = (String) call.argument("entry");
                        // Missing name, dns or entry arguments default to an empty string, an
                        // empty list and an empty string. The config's last two string fields are
                        // always empty for a probe.
                        VpnConfig config = new VpnConfig(dns == null ? EmptyItemList.INSTANCE : dns, entry == null ? "" : entry, "", "");
                        // The result is handed to DnsProbeTask on the activity's executor, so this
                        // method returns before the probe ends. The mode, 0 here and 1 for ping,
                        // is the only other thing that differs between the two calls.
                        mainActivity.executor.execute(new DnsProbeTask(mainActivity, name, config, result, 0));
                        return;
                    }
                    case "ping": {
                        String name = (String) call.argument("name");
                        if (name == null) {
                            name = "";
                        }
                        List dns = (List) call.argument("dns");
                        // Unlike probe, ping ignores any entry argument and builds its config from
                        // the DNS list alone.
                        VpnConfig config = new VpnConfig(dns == null ? EmptyItemList.INSTANCE : dns, "", "", "");
                        mainActivity.executor.execute(new DnsProbeTask(mainActivity, name, config, result, 1));
                        return;
                    }
                    case "register":
                        // Runs DnsTask in mode 1 on the executor, and that task also takes over
                        // answering the result.
                        mainActivity.executor.execute(new DnsTask(mainActivity, result, 1));
                        return;
                    case "prepare": {
                        // VpnService.prepare returns null when this app already holds VPN consent,
                        // so no dialog is needed and true is answered at once.
                        Intent prepare = VpnService.prepare(mainActivity);
                        if (prepare == null) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Only one consent request is tracked. A caller still waiting on an
                        // earlier request is answered false before its slot is reused, so it is
                        // not left pending.
                        MethodResult pending = mainActivity.vpnPermResult;
                        if (pending != null) {
                            pending.success(Boolean.FALSE);
                        }
                        mainActivity.vpnPermResult = result;
                        try {
                            // After a successful launch, this result stays parked in vpnPermResult
                            // under request code REQUEST_VPN; nothing in this method answers it.
                            mainActivity.startActivityForResult(prepare, MainActivity.REQUEST_VPN);
                            return;
                        } catch (Exception unused) {
                            // If the consent screen cannot be launched, the slot is cleared before
                            // answering false, so the field never holds a result that has already
                            // been answered.
                            mainActivity.vpnPermResult = null;
                            result.success(Boolean.FALSE);
                            return;
                        }
                    }
                    case "hasPerm":
                        result.success(VpnService.prepare(mainActivity) == null);
                        return;
                    case "start": {
                        // Without consent nothing is saved or started, and the caller gets ok
                        // false with reason perm.
                        if (VpnService.prepare(mainActivity) != null) {
                            ValuePair[] pairs = new ValuePair[2];
                            pairs[0] = new ValuePair("ok", Boolean.FALSE);
                            pairs[1] = new ValuePair("reason", "perm");
                            result.success(MapUtil.mapOf(pairs));
                            return;
                        }
                        List list = (List) call.argument("dns");
                        List dnsList = list == null ? EmptyItemList.INSTANCE : list;
                        String entryArg = (String) call.argument("entry");
                        String entry = entryArg == null ? "" : entryArg;
                        String linkArg = (String) call.argument("link");
                        String link = linkArg == null ? "" : linkArg;
                        String routeArg = (String) call.argument("route");
                        String route = routeArg != null ? routeArg : "";
                        // Settings are written to fz_vpn before the START intent is sent. apply()
                        // updates the in-memory preferences at once and writes them to disk in the
                        // background. The DNS list is stored as a single string built with a comma
                        // separator.
                        mainActivity.getSharedPreferences("fz_vpn", Context.MODE_PRIVATE).edit()
                                .putString("dns", String.join(",", dnsList))
                                .putString("entry", entry).putString("link", link).putString("route", route).apply();
                        try {
                            // ok true only means startService accepted the intent. startService
                            // can throw, for example IllegalStateException when background starts
                            // are restricted, and that becomes ok false with reason start.
                            mainActivity.startService(new Intent(mainActivity, FzVpnService.class)
                                    .setAction(FzVpnService.ACTION_START).putExtra("fromApp", true));
                            result.success(Collections.singletonMap("ok", Boolean.TRUE));
                            return;
                        } catch (Exception unused) {
                            ValuePair[] pairs = new ValuePair[2];
                            pairs[0] = new ValuePair("ok", Boolean.FALSE);
                            pairs[1] = new ValuePair("reason", "start");
                            result.success(MapUtil.mapOf(pairs));
                            return;
                        }
                    }
                    case "stop":
                        // STOP is sent only while VpnState reports running; the call succeeds with
                        // null either way.
                        if (VpnState.running) {
                            mainActivity.startService(new Intent(mainActivity, FzVpnService.class)
                                    .setAction(FzVpnService.ACTION_STOP).putExtra("fromApp", true));
                        }
                        result.success(null);
                        return;
                    case "setLink": {
                        // Reads, changes and saves the stored config. Only the link argument is
                        // supplied to VpnConfig.copy, the other fields are passed as null, and a
                        // missing link is saved as an empty string.
                        VpnConfig load = ConfigLoader.load(mainActivity);
                        String link = (String) call.argument("link");
                        ConfigLoader.save(mainActivity, VpnConfig.copy(load, null, null, link == null ? "" : link, null, 11));
                        result.success(null);
                        return;
                    }
                    case "reroute": {
                        VpnConfig load = ConfigLoader.load(mainActivity);
                        List list = (List) call.argument("dns");
                        List dnsList = list == null ? EmptyItemList.INSTANCE : list;
                        String entryArg = (String) call.argument("entry");
                        String entry = entryArg == null ? "" : entryArg;
                        String route = (String) call.argument("route");
                        // dns, entry and route are supplied while link is passed as null; absent
                        // arguments become an empty list or an empty string.
                        ConfigLoader.save(mainActivity, VpnConfig.copy(load, dnsList, entry, null, route == null ? "" : route, 4));
                        // A running service is also sent REROUTE. Any Throwable from delivering
                        // that intent is swallowed, and the caller gets null regardless.
                        if (VpnState.running) {
                            try {
                                mainActivity.startService(new Intent(mainActivity, FzVpnService.class)
                                        .setAction(FzVpnService.ACTION_REROUTE));
                            } catch (Throwable ignored) {
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "status": {
                        // refresh() runs before the snapshot, so the fields below are read after
                        // it has run. The three counters are read through get().
                        VpnState.refresh();
                        ValuePair[] pairs = new ValuePair[13];
                        pairs[0] = new ValuePair("running", VpnState.running);
                        pairs[1] = new ValuePair("since", VpnState.startedAt);
                        pairs[2] = new ValuePair("ip", VpnState.ipAddress);
                        pairs[3] = new ValuePair("regOk", VpnState.ipRegistered);
                        pairs[4] = new ValuePair("regMsg", VpnState.regMsg);
                        pairs[5] = new ValuePair("netUp", VpnState.networkUp);
                        pairs[6] = new ValuePair("serversUp", VpnState.serversUp);
                        pairs[7] = new ValuePair("privDns", VpnState.privateDnsMode);
                        pairs[8] = new ValuePair("reason", VpnState.errorReason);
                        pairs[9] = new ValuePair("queries", VpnState.queries.get());
                        pairs[10] = new ValuePair("fails", VpnState.fails.get());
                        pairs[11] = new ValuePair("routed", VpnState.routed.get());
                        // avgMs is narrowed to int by the cast.
                        pairs[12] = new ValuePair("avgMs", (int) VpnState.avgMs);
                        Map map = MapUtil.mapOf(pairs);
                        // The privDns entry is recomputed and overwrites the one from VpnState.
                        // While running, the VpnState value is kept; otherwise the mode comes from
                        // the active network's link properties.
                        String privDnsMode;
                        if (VpnState.running) {
                            privDnsMode = VpnState.privateDnsMode;
                        } else {
                            ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                            LinkProperties linkProperties = connectivityManager != null ? connectivityManager.getLinkProperties(NetUtil.activeNetwork(connectivityManager)) : null;
                            // The private DNS getters of LinkProperties exist from API 28. Before
                            // that, or with no link properties, the mode reads as off. A named
                            // server means strict, and an active one without a name means auto.
                            if (linkProperties == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                privDnsMode = "off";
                            } else if (linkProperties.getPrivateDnsServerName() != null) {
                                privDnsMode = "strict";
                            } else {
                                privDnsMode = linkProperties.isPrivateDnsActive() ? "auto" : "off";
                            }
                        }
                        // The map is copied into a LinkedHashMap before the put. This keeps the
                        // copied map's iteration order, and an existing privDns key keeps its
                        // position when its value is replaced.
                        if (map.isEmpty()) {
                            map = Collections.singletonMap("privDns", privDnsMode);
                        } else {
                            LinkedHashMap copy = new LinkedHashMap(map);
                            copy.put("privDns", privDnsMode);
                            map = copy;
                        }
                        String net = "";
                        ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                        if (connectivityManager != null) {
                            FzVpnService fzVpnService = FzVpnService.instance;
                            // The VPN service's own tracked network is preferred when a service
                            // instance exists; otherwise the system's active network is used.
                            Network network = fzVpnService != null ? fzVpnService.activeNetwork : null;
                            if (network == null) {
                                network = NetUtil.activeNetwork(connectivityManager);
                            }
                            if (network != null) {
                                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                if (networkCapabilities != null) {
                                    // Ethernet is also reported as wifi. Any other transport, or
                                    // no network or capabilities, leaves net as an empty string.
                                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                        net = "cell";
                                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                        net = "wifi";
                                    }
                                }
                            }
                        }
                        if (map.isEmpty()) {
                            map = Collections.singletonMap("net", net);
                        } else {
                            LinkedHashMap copy = new LinkedHashMap(map);
                            copy.put("net", net);
                            map = copy;
                        }
                        result.success(map);
                        return;
                    }
                    case "notifyOn":
                        result.success(mainActivity.notificationsEnabled());
                        return;
                    case "askNotify":
                        // If notifications are already enabled, true is answered without any
                        // prompt.
                        if (mainActivity.notificationsEnabled()) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // A runtime prompt is possible only on API 33 and later while
                        // POST_NOTIFICATIONS is not granted. In every other case, such as
                        // notifications switched off in settings with the permission held, false
                        // is returned because there is nothing to request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            // When once is true, the noteAsked flag limits the prompt to a single
                            // time across launches, and later calls answer false without asking.
                            if (ObjectsUtil.areEqual(call.argument("once"), Boolean.TRUE) && mainActivity.getSharedPreferences("fz_vpn", Context.MODE_PRIVATE).getBoolean("noteAsked", false)) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                            // The flag is set before the request is made, whatever the user later
                            // chooses.
                            mainActivity.getSharedPreferences("fz_vpn", Context.MODE_PRIVATE).edit().putBoolean("noteAsked", true).apply();
                            // As with VPN consent, a caller still waiting on an earlier prompt
                            // gets false before this result takes the slot. This result then stays
                            // parked under request code REQUEST_NOTIFY.
                            MethodResult pending = mainActivity.notifyPermResult;
                            if (pending != null) {
                                pending.success(Boolean.FALSE);
                            }
                            mainActivity.notifyPermResult = result;
                            mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.REQUEST_NOTIFY);
                            return;
                        }
                        result.success(Boolean.FALSE);
                        return;
                    case "openNotify": {
                        boolean opened;
                        try {
                            // Tries this app's notification settings screen first, passing the
                            // package name so the screen opens for this app.
                            mainActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName()));
                            opened = true;
                        } catch (Throwable e) {
                            opened = false;
                        }
                        if (!opened) {
                            // Fall back to the app details screen
                            try {
                                mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                                opened = true;
                            } catch (Throwable e) {
                                opened = false;
                            }
                        }
                        // True if either the notification screen or the fallback app details
                        // screen could be launched.
                        result.success(opened);
                        return;
                    }
                    case "openVpnSettings": {
                        boolean opened;
                        try {
                            mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                            opened = true;
                        } catch (Throwable e) {
                            opened = false;
                        }
                        result.success(opened);
                        return;
                    }
                    case "openPrivDns": {
                        boolean opened;
                        try {
                            // No dedicated private DNS screen is launched here; the wireless
                            // settings screen is opened instead, and only whether it launched is
                            // reported.
                            mainActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                            opened = true;
                        } catch (Throwable e) {
                            opened = false;
                        }
                        result.success(opened);
                        return;
                    }
                    case "openUrl": {
                        String urlArg = (String) call.argument("url");
                        // A missing url becomes an empty string, which fails the plain prefix
                        // check below, so the answer is false.
                        String url = urlArg != null ? urlArg : "";
                        boolean opened = false;
                        // Only links to the app's own site are opened
                        if (url.startsWith("https://vpn-site.example/")) {
                            try {
                                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                                opened = true;
                            } catch (Throwable e) {
                                opened = false;
                            }
                        }
                        result.success(opened);
                        return;
                    }
                    default:
                        result.notImplemented();
                        return;
                }
            }
            default: {
                // Haptic feedback effects
                MainActivity mainActivity = this.activity;
                // Any method other than play answers notImplemented. Everything past this point
                // answers success(null), even for unknown effect names or when nothing is played.
                if (!call.method.equals("play")) {
                    result.notImplemented();
                    return;
                }
                // The effect name is the whole arguments value, not a map entry; a non-string
                // argument is treated as an empty string.
                Object arguments = call.arguments;
                String effect = arguments instanceof String ? (String) arguments : null;
                if (effect == null) {
                    effect = "";
                }
                // Effects use richer patterns when the API level allows: compositions from API 30
                // and newer feedback constants from API 34. Each falls back to an older constant
                // on earlier releases.
                int sdk = Build.VERSION.SDK_INT;
                switch (effect) {
                    case "celebrate":
                        // On API 30 and later, celebrate plays a three-step composition. Below
                        // that it falls back to LONG_PRESS, the same as long.
                        if (sdk >= Build.VERSION_CODES.R) {
                            mainActivity.playHapticComposition(HapticFeedbackConstants.CONFIRM, new ValuePair[]{new ValuePair(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE, 0.6f), new ValuePair(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f), new ValuePair(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f)});
                            break;
                        } else {
                            mainActivity.performHaptic(HapticFeedbackConstants.LONG_PRESS);
                            break;
                        }
                    case "confirm":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
                        break;
                    case "land":
                        if (sdk >= Build.VERSION_CODES.R) {
                            mainActivity.playHapticComposition(HapticFeedbackConstants.CONFIRM, new ValuePair[]{new ValuePair(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, 0.6f), new ValuePair(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f)});
                            break;
                        } else {
                            mainActivity.performHaptic(HapticFeedbackConstants.LONG_PRESS);
                            break;
                        }
                    case "long":
                        mainActivity.performHaptic(HapticFeedbackConstants.LONG_PRESS);
                        break;
                    case "press":
                        mainActivity.performHaptic(HapticFeedbackConstants.VIRTUAL_KEY);
                        break;
                    case "reject":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.R ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
                        break;
                    case "rise":
                        if (sdk >= Build.VERSION_CODES.R) {
                            // rise uses a one-step composition on API 30 and later. Below that it
                            // uses CLOCK_TICK, the same as tick.
                            mainActivity.playHapticComposition(HapticFeedbackConstants.CLOCK_TICK, new ValuePair[]{new ValuePair(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE, 0.5f)});
                            break;
                        } else {
                            mainActivity.performHaptic(HapticFeedbackConstants.CLOCK_TICK);
                            break;
                        }
                    case "segment":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.SEGMENT_FREQUENT_TICK : HapticFeedbackConstants.CLOCK_TICK);
                        break;
                    case "threshold":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE : HapticFeedbackConstants.CONTEXT_CLICK);
                        break;
                    case "tick":
                        mainActivity.performHaptic(HapticFeedbackConstants.CLOCK_TICK);
                        break;
                    case "toggleOff":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.TOGGLE_OFF : HapticFeedbackConstants.VIRTUAL_KEY_RELEASE);
                        break;
                    case "toggleOn":
                        mainActivity.performHaptic(sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? HapticFeedbackConstants.TOGGLE_ON : HapticFeedbackConstants.VIRTUAL_KEY);
                        break;
                    // Unknown names, including the empty string, play nothing.
                    default:
                        break;
                }
                result.success(null);
                return;
            }
        }
    }
}
