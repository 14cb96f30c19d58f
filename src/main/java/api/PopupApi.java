package api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popup calls to the server: the items to show, and the count of a picked item.
 */
public class PopupApi {
    public static final PopupApi INSTANCE = new PopupApi();

    /**
     * The popup items for this app and device, as the server gives them. Blocks.
     */
    public JSONObject getPopups(Context context, String appId, String deviceToken) throws IOException {
        return new ApiClient(context).get("popups?appId=" + appId + "&deviceToken=" + deviceToken);
    }

    /**
     * Counts a pick of the item at a position, off the main thread. A count that fails to arrive
     * is not shown to the user.
     */
    public void sendCount(Context context, String appId, String deviceToken, String position) {
        ApiClient client = new ApiClient(context);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("appId", appId).put("deviceToken", deviceToken).put("position", position);
                client.post("popup_count", body);
            } catch (IOException | JSONException e) {
                // dropped
            }
        }).start();
    }
}
