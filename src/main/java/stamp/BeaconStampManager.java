package stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import api.ApiClient;

import java.io.IOException;

/**
 * Fetches images by id from the server, off the main thread, and hands each one to the listener
 * with the key that it was asked with. The key "maintenance" means the server is in maintenance.
 */
public class BeaconStampManager {
    public interface BeaconStampListener {
        /**
         * Called on the fetching thread. The bitmap is null when the fetch failed.
         */
        void onImageLoaded(Bitmap bitmap, String key);
    }

    private final ApiClient apiClient;
    private BeaconStampListener listener;

    public BeaconStampManager(Context context) {
        apiClient = new ApiClient(context);
    }

    public void setListener(BeaconStampListener listener) {
        this.listener = listener;
    }

    /**
     * Asks for the image that the query names, such as "id=12".
     */
    public void request(Context context, String query, String key) {
        new Thread(() -> {
            Bitmap bitmap = null;
            String answerKey = key;
            try {
                byte[] png = apiClient.getBytes("image?" + query);
                bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (ApiClient.MaintenanceException e) {
                answerKey = "maintenance";
            } catch (IOException e) {
                bitmap = null;
            }
            if (listener != null) {
                listener.onImageLoaded(bitmap, answerKey);
            }
        }).start();
    }

    /**
     * Stops handing images to the listener.
     */
    public void release() {
        listener = null;
    }
}
