/*
 * Null-safe equality, and the registration of this phone's IP at the app's server: readStatus
 * posts the device id and name to the saved link and keeps the answer in VpnState.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObjectsUtil {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Answers {ok, msg, ip}. msg is the server's word, "net" when it can't be reached, "http"
     * and the code for another answer than 200, "bad" for an answer that is not JSON and
     * "nolink" when no link is saved.
     */
    public static Map<String, Object> readStatus(Context context) {
        String link = ConfigLoader.load(context).serverUrl.trim();
        boolean ok = false;
        String msg;
        String ip = null;
        if (link.isEmpty()) {
            msg = "nolink";
        } else {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
                try {
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(8000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    byte[] body = new JSONObject().put("id", ConfigLoader.deviceId(context))
                            .put("name", ConfigLoader.deviceName(context)).toString()
                            .getBytes(TextCharsets.DEFAULT);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        msg = "http" + code;
                    } else {
                        JSONObject answer = new JSONObject(NetUtil.readText(new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), TextCharsets.DEFAULT))));
                        ok = answer.optBoolean("ok");
                        ip = answer.has("ip") ? answer.getString("ip") : null;
                        msg = answer.optString("msg", ok ? "ok" : "");
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                msg = "net";
            } catch (JSONException e) {
                msg = "bad";
            }
        }
        VpnState.ipRegistered = ok;
        if (ok) VpnState.ipAddress = ip;
        VpnState.regMsg = msg;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("ok", ok);
        status.put("msg", msg);
        status.put("ip", ip);
        return status;
    }
}
