package i6;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import api.ApiClient;

import org.json.JSONException;

/**
 * Asks the server for the page that an API link opens (GET apiLink, its "url"), and hands the answer
 * to the listener on the main thread.
 */
public class ApiLinkLoader {
    public interface ApiLinkListener {
        void onError(String result);

        void onCancel(String result);

        void onUrlReceived(String result);

        void onTokenReceived(String result);

        void onMessage(String value);

        void onRedirect(String url);
    }

    private final ApiClient client;
    private final ApiLinkListener listener;

    public ApiLinkLoader(Context context, ApiLinkListener listener) {
        this.client = new ApiClient(context);
        this.listener = listener;
    }

    public void start() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String url = client.get("apiLink").getString("url");
                main.post(() -> listener.onUrlReceived(url));
            } catch (IOException | JSONException e) {
                main.post(() -> listener.onError(e.getMessage()));
            }
        }).start();
    }
}
