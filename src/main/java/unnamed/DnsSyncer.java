/*
 * Fetches the app config from the host of the cached server URL and, for a named entry, the route
 * list, turning their address arrays into validated IPv4 lists. syncDns reads the config once and
 * does all downloads and parsing without holding LOCK. Then, under LOCK, it reloads the config and
 * saves only if the entry, server URL and DNS list still match the first read. After a save it
 * emits a cfg event through VpnState, and every failed step ends the pass with false.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import ir.dorbedex.app.FzVpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the server's DNS / route configuration, compares it against the
 * cached VPN config and persists it when it changed.
 */
public abstract class DnsSyncer {

    /** Guards the re-check and save of the cached config. */
    public static final Object LOCK = new Object();

    public static final PatternHolder IPV4_PATTERN = new PatternHolder(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

    /** HTTP GET. Returns the body, or null on a non-200 response or any failure. */
    public static String download(String url) throws IOException {
        // Parsing the URL and opening the connection happen before the try, so their exceptions
        // reach the caller; failures after that point are logged and turned into null.
        HttpURLConnection conn =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "DorbeDex-Android/0.1");
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("Connection", "close");
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.i("FzSync", TextUtil.forLog(url) + " " + responseCode);
                return null;
            }
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, TextCharsets.DEFAULT), 8192);
            String body;
            // On a read failure the reader and the throwable go to NetUtil.closeFinally before
            // rethrowing, and an Exception then lands in the outer catch, which returns null.
            try {
                body = NetUtil.readText(reader);
            } catch (Throwable th) {
                NetUtil.closeFinally(reader, th);
                throw th;
            }
            reader.close();
            return body;
        } catch (Exception e) {
            Log.i("FzSync", TextUtil.forLog(url) + " failed: " + e.getClass().getSimpleName());
            return null;
        } finally {
            // Runs on every path, including both null returns.
            conn.disconnect();
        }
    }

    /** Keeps the distinct IPv4 addresses of the array, in their order. */
    public static List parseDnsServers(JSONArray arr) {
        // A null array, which is what optJSONArray gives for a missing key, yields
        // DefaultServers.LIST, while a present array with no valid entries yields an empty list;
        // the caller's isEmpty checks only see the latter as empty.
        if (arr == null) return DefaultServers.LIST;
        List out = new ArrayList();
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            String ip = TextUtil.trim(arr.optString(i, "")).toString();
            if (((Pattern) IPV4_PATTERN.value).matcher(ip).matches() && !out.contains(ip)) out.add(ip);
        }
        return out;
    }

    /**
     * One sync pass. Returns true iff new DNS was persisted.
     * All network I/O happens outside LOCK.
     */
    public static boolean syncDns(FzVpnService svc) throws IOException {
        long t0 = SystemClock.elapsedRealtime();
        VpnConfig cfg = ConfigLoader.load(svc);
        // A fixed entry or a blank server URL means there is nothing to sync.
        if (ObjectsUtil.areEqual(cfg.entryId, "fixed") || TextUtil.isBlank(cfg.serverUrl)) return false;

        Object baseOrFail;
        try {
            URL u = new URL(TextUtil.trim(cfg.serverUrl).toString());
            baseOrFail = u.getProtocol() + "://" + u.getAuthority();
        } catch (Throwable th) {
            baseOrFail = new FailureResult(th);
        }
        String base = (baseOrFail instanceof FailureResult) ? null
                : (String) baseOrFail;
        if (base == null) return false;

        String serverJson = download(base + "/api/v1/app/config");
        if (serverJson == null) return false;
        Object servJobOrFail;
        try {
            servJobOrFail = new JSONObject(serverJson);
        } catch (Throwable th) {
            servJobOrFail = new FailureResult(th);
        }
        JSONObject servJob = (servJobOrFail instanceof FailureResult) ? null
                : (JSONObject) servJobOrFail;
        // A non-200 reply, a network error or malformed JSON each end the pass with false before
        // anything is saved.
        if (servJob == null) return false;

        List dns =
                parseDnsServers(servJob.optJSONArray("dns"));
        List display =
                parseDnsServers(servJob.optJSONArray("entry"));
        // Shown servers come from "entry" and fall back to the DNS list when that parse comes back
        // empty.
        if (display.isEmpty()) display = dns;

        if (cfg.entryId.length() > 0) {
            // Named entry: use the DNS list of its route unless that route is down.
            String routesJson = download(base + "/api/v1/routes");
            if (routesJson == null) return false;
            Object arrOrFail;
            try {
                arrOrFail = new JSONArray(routesJson);
            } catch (Throwable th) {
                arrOrFail = new FailureResult(th);
            }
            JSONArray routes = (arrOrFail instanceof FailureResult) ? null
                    : (JSONArray) arrOrFail;
            if (routes == null) return false;
            int n = routes.length();
            for (int i = 0; i < n; i++) {
                JSONObject r = routes.optJSONObject(i);
                if (r == null) continue;
                // Route ids are numbers compared as text against entryId, and a route without an
                // id reads as "-1". The loop never stops at a match, so the last matching route
                // that is not down and has valid addresses sets both lists.
                if (ObjectsUtil.areEqual(String.valueOf(r.optLong("id", -1L)), cfg.entryId) &&
                        !ObjectsUtil.areEqual(r.optString("state"), "down")) {
                    List routeDns =
                            parseDnsServers(r.optJSONArray("dns"));
                    if (!routeDns.isEmpty()) {
                        dns = routeDns;
                        display = dns;
                    }
                }
            }
        }

        // An empty DNS list is never saved.
        if (dns.isEmpty()) return false;
        synchronized (LOCK) {
            // Reloaded inside LOCK so that the staleness check and the save below act on the same
            // stored config, with no other holder of LOCK writing in between.
            VpnConfig latest = ConfigLoader.load(svc);
            // Config changed meanwhile: drop this result.
            if (!ObjectsUtil.areEqual(latest.entryId, cfg.entryId) ||
                    !ObjectsUtil.areEqual(latest.serverUrl, cfg.serverUrl) ||
                    !ObjectsUtil.areEqual(latest.dnsServers, cfg.dnsServers)) {
                return false;
            }
            String displayStr =
                    String.join(",", display);
            // When both lists already match the stored ones, nothing is written and no cfg event
            // is sent.
            if (dns.equals(latest.dnsServers) && displayStr.equals(latest.entryId)) {
                Log.i("FzSync",
                        "lists unchanged (" + (SystemClock.elapsedRealtime() - t0) + " ms)");
                return false;
            }
            ConfigLoader.save(svc,
                    VpnConfig.copy(latest, dns, displayStr, null, null, 12));
        }
        Log.i("FzSync", "new DNS from the server: " + dns.size() + " servers (" +
                (SystemClock.elapsedRealtime() - t0) + " ms)");
        // The cfg event goes out only after LOCK has been released.
        VpnState.emitEvent(Collections.singletonMap("type", "cfg"));
        return true;
    }
}
