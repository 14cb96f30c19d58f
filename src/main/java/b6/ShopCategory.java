package b6;

import android.location.Location;

import org.json.JSONObject;

/**
 * One shop of the shop list, as the server gives it: its ids, texts, photo id and position.
 */
public class ShopCategory {
    final JSONObject json;
    double distance;

    public ShopCategory(JSONObject json) {
        this.json = json;
    }

    public int getShopId() {
        return json.optInt("shopId");
    }

    public double getLatitude() {
        return json.optDouble("latitude");
    }

    public double getLongitude() {
        return json.optDouble("longitude");
    }

    public int getCategoryId() {
        return json.optInt("categoryId");
    }

    /**
     * The id of the shop's photo among the images by id, or "" when it has none.
     */
    public String getImageId() {
        return json.optString("imageId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getSummary() {
        return json.optString("summary");
    }

    public String getAddress() {
        return json.optString("address");
    }

    public String getTel() {
        return json.optString("tel");
    }

    public String getHoliday() {
        return json.optString("holiday");
    }

    /**
     * Kilometres from the position last given to measureDistance.
     */
    public double getDistance() {
        return distance;
    }

    public void measureDistance(double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(latitude, longitude, json.optDouble("latitude"), json.optDouble("longitude"), metres);
        distance = metres[0] / 1000.0;
    }
}
