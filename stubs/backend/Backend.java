// STAND-IN for the family backend at Family.SITE, a server that can't be had here. Plain JDK,
// no framework. It knows one family from its start arguments and serves the two calls that the
// app makes: POST /api/link and POST /api/received.
//   java stubs/backend/Backend.java PORT HER_NAME LINK_CODE
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    final String her;
    final String linkCode;
    final String topic;
    final HttpServer server;
    /** Each auth issued, with the name of the phone's owner. */
    public final Map<String, String> phones = new ConcurrentHashMap<>();
    /** Each alert received, with who received it. */
    public final Map<Integer, String> received = new ConcurrentHashMap<>();

    public Backend(int port, String her, String linkCode) throws IOException {
        this.her = her;
        this.linkCode = linkCode;
        this.topic = "family-" + token(6);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/link", this::link);
        server.createContext("/api/received", this::received);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void link(HttpExchange ex) throws IOException {
        String body = body(ex);
        String code = field(body, "code");
        if (code == null || code.trim().isEmpty()) {
            reply(ex, 400, "{\"ok\":false,\"error\":\"Type the link code from the family page.\"}");
        } else if (!code.trim().equals(linkCode)) {
            reply(ex, 404, "{\"ok\":false,\"error\":\"That link code is not known.\"}");
        } else {
            String auth = token(16);
            String name = field(body, "name");
            phones.put(auth, name == null ? "" : name);
            reply(ex, 200, "{\"ok\":true,\"auth\":" + quote(auth) + ",\"topic\":" + quote(topic)
                    + ",\"her\":" + quote(her) + "}");
        }
    }

    private void received(HttpExchange ex) throws IOException {
        String body = body(ex);
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String who = bearer != null && bearer.startsWith("Bearer ") ? phones.get(bearer.substring(7)) : null;
        Matcher alert = Pattern.compile("\"alert\"\\s*:\\s*(\\d+)").matcher(body);
        if (who == null) {
            reply(ex, 401, "{\"ok\":false,\"error\":\"This phone is not linked to the family.\"}");
        } else if (!alert.find()) {
            reply(ex, 400, "{\"ok\":false,\"error\":\"No alert given.\"}");
        } else {
            received.put(Integer.parseInt(alert.group(1)), who);
            reply(ex, 200, "{\"ok\":true}");
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    public static void main(String[] args) throws IOException {
        new Backend(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + " for " + args[1]
                + ", link code " + args[2]);
    }
}
