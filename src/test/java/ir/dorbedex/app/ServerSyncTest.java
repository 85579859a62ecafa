/*
 * Checks how the VPN service takes its DNS list and its IP registration from a server link.
 * AppServer serves a JSON file the test writes through serve, while customServer answers every
 * path with one status and body. Each test starts the VPN through the base class and saves a
 * VpnConfig with ConfigLoader to choose the link and entry. It then runs DnsSyncer.syncDns, a
 * ServiceTask or checkStatusAndRetry. It checks the saved config, the service's servers, VpnState,
 * the status and the events.
 */
package ir.dorbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stub.AppServer;
import unnamed.ConfigLoader;
import unnamed.DnsSyncer;
import unnamed.ObjectsUtil;
import unnamed.VpnConfig;
import unnamed.VpnState;

public class ServerSyncTest extends AppTestBase {
    /**
     * JSON file that AppServer answers from. serve rewrites it between requests.
     */
    private Path data;
    private AppServer server;
    private HttpServer custom;

    private String link(String path) throws Exception {
        if (server == null) {
            data = Files.createTempFile("server", ".json");
            server = new AppServer(data, 0);
        }
        return "http://127.0.0.1:" + server.http.getAddress().getPort() + path;
    }

    private void serve(String json) throws Exception {
        // Called only so that the server and its file exist before the file is written.
        link("");
        Files.writeString(data, json);
    }

    /** A server whose every answer has this code and body, running this action first. */
    private String customServer(int code, String body, Runnable action) throws Exception {
        custom = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        custom.createContext("/", exchange -> {
            // The action runs only for the routes request, so a test can change the saved config
            // in the middle of a sync.
            if (action != null && exchange.getRequestURI().getPath().equals("/api/v1/routes")) action.run();
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        custom.start();
        return "http://127.0.0.1:" + custom.getAddress().getPort() + "/register/me";
    }

    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (custom != null) custom.stop(0);
    }

    @Test
    public void keepAliveSyncSavesAndAppliesAChangedList() throws Exception {
        FzVpnService service = startVpn(link("/register/me"), "", "127.0.0.21");
        serve("{\"config\": {\"dns\": [\"127.0.0.22\", \" 127.0.0.23\", \"127.0.0.22\", \"::1\", \"999.1.1.1\", \"x\"], \"entry\": []}, \"routes\": []}");
        // Clears the start events so only what the sync sends is compared.
        events.clear();

        // ServiceTask kind 1 is the periodic job that runs the DNS sync.
        new unnamed.ServiceTask(service, 1).run();
        AndroidHost.pump(20);

        VpnConfig saved = ConfigLoader.load(activity);
        assertEquals(List.of("127.0.0.22", "127.0.0.23"), saved.dnsServers);
        // With an empty entry list in the answer, the saved entry id is the kept servers joined by
        // commas.
        assertEquals("127.0.0.22,127.0.0.23", saved.entryId);
        assertEquals(List.of(event("type", "cfg")), events);
        assertEquals(List.of(InetAddress.getByName("127.0.0.22"), InetAddress.getByName("127.0.0.23")), service.dnsServers);

        // Unchanged lists save and send nothing.
        assertFalse(DnsSyncer.syncDns(service));
        AndroidHost.pump(20);
        assertEquals(1, events.size());
    }

    @Test
    public void routeEntryTakesItsRouteUnlessDown() throws Exception {
        // Route 1 is up and route 2 is down, each with its own single server.
        String routes = "\"routes\": [{\"id\": 1, \"state\": \"up\", \"dns\": [\"127.0.0.31\"]},"
                + " {\"id\": 2, \"state\": \"down\", \"dns\": [\"127.0.0.32\"]}]";
        serve("{\"config\": {\"dns\": [\"127.0.0.30\"], \"entry\": [\"127.0.0.39\"]}, " + routes + "}");
        FzVpnService service = startVpn(link("/register/me"), "", "127.0.0.21");

        // Entry "1" names the up route, so that route's server replaces the saved list.
        ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.21"), "1", link("/register/me"), ""));
        assertTrue(DnsSyncer.syncDns(service));
        assertEquals(List.of("127.0.0.31"), ConfigLoader.load(activity).dnsServers);

        // Entry "2" names a route that is down. The config's own dns list and its entry list are
        // saved instead.
        ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.21"), "2", link("/register/me"), ""));
        assertTrue(DnsSyncer.syncDns(service));
        VpnConfig saved = ConfigLoader.load(activity);
        assertEquals(List.of("127.0.0.30"), saved.dnsServers);
        assertEquals("127.0.0.39", saved.entryId);
    }

    @Test
    public void syncEndsWithFalseAndChangesNothing() throws Exception {
        FzVpnService service = startVpn("", "", "127.0.0.21");
        serve("{\"config\": {\"dns\": [\"127.0.0.22\"]}}");
        String[] links = {link("/r"), " ", customServer(500, "{}", null)};
        String[] entries = {"fixed", "", ""};
        for (int i = 0; i < links.length; i++) {
            ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.21"), entries[i], links[i], ""));
            assertFalse(links[i], DnsSyncer.syncDns(service));
            assertEquals(List.of("127.0.0.21"), ConfigLoader.load(activity).dnsServers);
        }
        custom.stop(0);
        // A 200 answer whose body is not JSON also ends the sync with false.
        String badJson = customServer(200, "{not json", null);
        ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.21"), "", badJson, ""));
        assertFalse(DnsSyncer.syncDns(service));

        // The config changed while the lists were fetched: the fetched lists are dropped.
        custom.stop(0);
        String changing = customServer(200, "{\"dns\": [\"127.0.0.22\"]}", () ->
                ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.29"), "1", ConfigLoader.load(activity).serverUrl, "")));
        ConfigLoader.save(activity, new VpnConfig(List.of("127.0.0.21"), "1", changing, ""));
        assertFalse(DnsSyncer.syncDns(service));
        assertEquals(List.of("127.0.0.29"), ConfigLoader.load(activity).dnsServers);
    }

    @Test
    public void registrationKeepsTheServersAnswerAndRetriesTransientFailures() throws Exception {
        FzVpnService service = startVpn(link("/register/me"), "", "127.0.0.21");
        // Attempt 0 succeeds: VpnState gets the server's answer, and no retry is scheduled.
        service.checkStatusAndRetry(0);
        assertEquals(Boolean.TRUE, VpnState.ipRegistered);
        assertEquals("127.0.0.1", VpnState.ipAddress);
        assertEquals("ok", VpnState.regMsg);
        assertEquals("127.0.0.1", server.registered.get(ConfigLoader.deviceId(activity)));
        assertNull("no retry after success", service.checkFuture);

        // Nothing answers on port 9 here, so the registration fails with msg "net". The stored
        // status read right after setLink already shows that failure.
        call("fz/vpn", "setLink", Map.of("link", "http://127.0.0.1:9/register/me"));
        Map<?, ?> status = ObjectsUtil.readStatus(activity);
        assertEquals(Map.of("ok", false, "msg", "net"), Map.of("ok", status.get("ok"), "msg", status.get("msg")));
        // Retry delays depend on the attempt number: attempt 0 waits about 8 s and attempt 1 about
        // 20 s, each allowed 1 s of drift.
        service.checkStatusAndRetry(0);
        assertEquals(8, service.checkFuture.getDelay(TimeUnit.SECONDS), 1);
        service.checkStatusAndRetry(1);
        assertEquals(20, service.checkFuture.getDelay(TimeUnit.SECONDS), 1);
        // The pending retry is cancelled and cleared so the next assertion shows attempt 2
        // schedules nothing.
        service.checkFuture.cancel(false);
        service.checkFuture = null;
        service.checkStatusAndRetry(2);
        assertNull("three reads at most", service.checkFuture);

        // A 503 answer counts as a retryable failure. regMsg becomes "http503", and a retry is set
        // 8 s out.
        call("fz/vpn", "setLink", Map.of("link", customServer(503, "", null)));
        service.checkStatusAndRetry(0);
        assertEquals("http503", VpnState.regMsg);
        assertEquals(8, service.checkFuture.getDelay(TimeUnit.SECONDS), 1);
        service.checkFuture.cancel(false);
        service.checkFuture = null;
        call("fz/vpn", "setLink", Map.of("link", link("/elsewhere")));
        // AppServer answers 404 for an unknown path. That failure is final: no retry is scheduled,
        // and ipRegistered becomes FALSE.
        service.checkStatusAndRetry(0);
        assertEquals("http404", VpnState.regMsg);
        assertNull("no retry for another answer", service.checkFuture);
        assertEquals(Boolean.FALSE, VpnState.ipRegistered);
    }

    @Test
    public void registerCallAnswersTheRegistrationAtTheSavedLink() throws Exception {
        call("fz/vpn", "setLink", Map.of("link", link("/register/phone")));
        assertEquals(link("/register/phone"), ConfigLoader.load(activity).serverUrl);
        // The register call returns ok, the message and the IP that the server recorded for this
        // device id.
        Map<?, ?> answer = (Map<?, ?>) call("fz/vpn", "register", null);
        assertEquals(Map.of("ok", true, "msg", "ok", "ip", "127.0.0.1"), answer);
        assertEquals("127.0.0.1", server.registered.get(ConfigLoader.deviceId(activity)));
    }
}
