package model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The images of the home screen's banner slideshow, in the order that they show, from the
 * settings' topImages.
 */
public class TopImageList extends ArrayList<TopImageList.StampPoint> {
    public TopImageList(JSONArray images) {
        for (int i = 0; images != null && i < images.length(); i++) {
            add(new StampPoint(images.optJSONObject(i)));
        }
    }

    /**
     * One banner image.
     */
    public static class StampPoint {
        final JSONObject json;

        StampPoint(JSONObject json) {
            this.json = json;
        }

        public String getImageUrl() {
            return json.optString("imageUrl");
        }
    }
}
