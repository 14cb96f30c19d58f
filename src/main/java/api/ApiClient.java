package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.common.fragment.FragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of its shop server. The base URL is the api_base_url string resource.
 * Calls block, so they run off the main thread.
 */
public class ApiClient {
    /**
     * The server answered {"status":"maintenance"}.
     */
    public static class MaintenanceException extends IOException {
        public MaintenanceException() {
            super("maintenance");
        }
    }

    private final String baseUrl;

    public ApiClient(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
    }

    public JSONObject get(String path) throws IOException {
        return parse(send("GET", path, null));
    }

    public JSONObject post(String path, JSONObject body) throws IOException {
        return parse(send("POST", path, body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The raw answer, for images by id.
     */
    public byte[] getBytes(String path) throws IOException {
        return send("GET", path, null);
    }

    private byte[] send(String method, String path, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] data = in == null ? new byte[0] : readAll(in);
        conn.disconnect();
        if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new MaintenanceException();
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code + " for " + path);
        }
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject parse(byte[] data) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if ("maintenance".equals(json.optString("status"))) {
                throw new MaintenanceException();
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("not JSON", e);
        }
    }

    /**
     * Runs a call off the main thread: a GET of path, or a POST of body when there is one. A null
     * path reads the action's own data, named by the action before "_REQUEST" in lower case
     * ("STAMP_REQUEST" reads "stamp"). The listener gets the answer on the main thread as
     * onAction("ApiClient", action, answer): the JSONObject, or the IOException of a failed call.
     */
    public void request(String action, FragmentListener listener, String path, JSONObject body) {
        String name = path != null ? path : action.replaceFirst("_REQUEST$", "").toLowerCase(Locale.ROOT);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Object answer;
            try {
                answer = body == null ? get(name) : post(name, body);
            } catch (IOException e) {
                answer = e;
            }
            Object result = answer;
            main.post(() -> listener.onAction("ApiClient", action, result));
        }).start();
    }
}
