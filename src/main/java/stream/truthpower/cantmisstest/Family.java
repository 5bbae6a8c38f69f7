/*
 * Holds this phone's family link in the "family" preferences file: an auth token, a topic, her
 * name and the user's name. The phone counts as linked whenever the token is present. post sends a
 * JSON body to a path under SITE, adds the token as a bearer header when there is one, and always
 * hands back a JSONObject. A failure becomes {"ok":false,"error":...}.
 */
package stream.truthpower.cantmisstest;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * What this app knows about belonging to a family, and calls to the backend.
 */
final class Family {

    /** Base address of the backend; the system property cantmiss.site points it elsewhere. */
    static final String SITE = System.getProperty("cantmiss.site", "https://alarm-portal.example");

    /**
     * Only static helpers, so no instances are made.
     */
    private Family() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("family", Context.MODE_PRIVATE);
    }

    static boolean linked(Context c) { return prefs(c).getString("auth", null) != null; }
    static String auth(Context c)    { return prefs(c).getString("auth", null); }
    /**
     * Defaults to "her" when no name has been saved.
     */
    static String her(Context c)     { return prefs(c).getString("her", "her"); }
    static String name(Context c)    { return prefs(c).getString("name", ""); }
    static String topic(Context c)   { return prefs(c).getString("topic", null); }

    /**
     * All four values are written in one synchronous commit, so auth() sees the new token as soon
     * as this returns.
     */
    static void save(Context c, String auth, String topic, String her, String name) {
        prefs(c).edit().putString("auth", auth).putString("topic", topic)
                .putString("her", her).putString("name", name).commit();
    }

    /**
     * Removes every key, including auth, so linked() returns false afterwards.
     */
    static void clear(Context c) {
        prefs(c).edit().clear().commit();
    }

    /** A POST to the backend. Blocks, so call it from a thread. Never throws. */
    static JSONObject post(Context c, String path, JSONObject body) {
        try {
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(SITE + path).openConnection();
            conn.setRequestMethod("POST");
            // Each timeout is 15 s, so a stalled server can block the calling thread for about 30
            // s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            String auth = auth(c);
            if (auth != null) conn.setRequestProperty("authorization", "Bearer " + auth);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // A status of 400 or above is read from the error stream, which can be null. In that
            // case the body is left empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) raw.write(chunk, 0, n);
                in.close();
            }
            String text = raw.toString("UTF-8");
            // An empty body is judged by status alone. For example, 204 gives ok true and 500
            // gives ok false. A non-empty body that is not JSON throws, which leads to the "No
            // connection" reply below.
            return text.isEmpty() ? new JSONObject().put("ok", code < 300) : new JSONObject(text);
        } catch (Exception e) {
            // The nested catch exists because put declares JSONException. An empty object is the
            // final fallback.
            try { return new JSONObject().put("ok", false).put("error", "No connection. Is the internet on?"); }
            catch (Exception ignored) { return new JSONObject(); }
        }
    }
}
