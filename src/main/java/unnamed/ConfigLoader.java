/*
 * Reads and writes the VPN config in the fz_vpn preferences, under the keys the "start" call
 * writes (dns joined with ",", entry, link, route), and gives this phone's id and name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ConfigLoader {
    /** The state of a job that has no node. */
    public static final Object EMPTY = new Object();

    public static VpnConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fz_vpn", 0);
        List<String> dns = new ArrayList<>();
        for (String host : prefs.getString("dns", "").split(",")) {
            if (!host.trim().isEmpty()) dns.add(host.trim());
        }
        return new VpnConfig(dns, prefs.getString("entry", ""), prefs.getString("link", ""),
                prefs.getString("route", ""));
    }

    public static void save(Context context, VpnConfig config) {
        context.getSharedPreferences("fz_vpn", 0).edit()
                .putString("dns", String.join(",", (List<String>) config.dnsServers))
                .putString("entry", config.entryId).putString("link", config.serverUrl)
                .putString("route", config.routeNames).commit();
    }

    /** A random id made on first use and kept in the preferences. */
    public static String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fz_vpn", 0);
        synchronized (ConfigLoader.class) {
            String id = prefs.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("deviceId", id).commit();
            }
            return id;
        }
    }

    public static String deviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String identityHash(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }
}
