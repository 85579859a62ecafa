/*
 * Stand-in for the app's server, on loopback. It serves the config (GET /api/v1/app/config) and the
 * routes (GET /api/v1/routes) from the "config" and "routes" values of a JSON file, read again on
 * every request, and registers the phones that post to a path under /register: it keeps each
 * device id with the address the request came from and answers {"ok": true, "ip": that address}.
 * Any other path answers 404.
 *
 * Run: java stubs/server/stub/AppServer.java DATA.json [PORT]   (port 8089 by default)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    private static final Pattern DEVICE_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    /** Device id to the address it registered from. */
    public final Map<String, String> registered = new ConcurrentHashMap<>();
    public final HttpServer http;
    private final Path data;

    public AppServer(Path data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("app server on http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/v1/app/config")) {
            answer(exchange, 200, valueOf(Files.readString(data), "config"));
        } else if (path.equals("/api/v1/routes")) {
            answer(exchange, 200, valueOf(Files.readString(data), "routes"));
        } else if (path.startsWith("/register") && exchange.getRequestMethod().equals("POST")) {
            Matcher id = DEVICE_ID.matcher(body);
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (!id.find()) {
                answer(exchange, 200, "{\"ok\": false, \"msg\": \"noid\"}");
                return;
            }
            registered.put(id.group(1), ip);
            answer(exchange, 200, "{\"ok\": true, \"msg\": \"ok\", \"ip\": \"" + ip + "\"}");
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text of the value under a top-level key of a JSON object, or null when it is absent. */
    static String valueOf(String json, String key) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                if (depth == 1 && json.startsWith("\"" + key + "\"", i)) {
                    int start = json.indexOf(':', i + key.length() + 2) + 1;
                    return json.substring(start, end(json, start)).trim();
                }
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return "null";
    }

    /** Where the value that starts at from ends: after its closing bracket, or at the next , or }. */
    private static int end(String json, int from) {
        int depth = 0;
        boolean inString = false;
        for (int i = from; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) return i;
                depth--;
                if (depth == 0) return i + 1;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return json.length();
    }
}
