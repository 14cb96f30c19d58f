/*
 * Reads a JSON array of beacon entries into StampItem objects, each pairing a beaconId with the
 * Stamp it gives, in the array's order.
 */
package b6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The beacon stamps: which stamp each beacon gives.
 */
public class StampListData {
    final List<StampItem> items = new ArrayList<>();

    public StampListData(JSONArray json) {
        // A null array leaves the list empty.
        for (int i = 0; json != null && i < json.length(); i++) {
            items.add(new StampItem(json.optJSONObject(i)));
        }
    }

    public static class Stamp {
        final int id;

        Stamp(JSONObject json) {
            // A missing or non-numeric id reads as 0.
            id = json.optInt("id");
        }

        public int getId() {
            return id;
        }
    }

    public static class StampItem {
        final int beaconId;
        final Stamp stamp;

        StampItem(JSONObject json) {
            beaconId = json.optInt("beaconId");
            JSONObject stampJson = json.optJSONObject("stamp");
            // An entry without a "stamp" object still gets a Stamp, with id 0, so getStamp never
            // returns null.
            stamp = new Stamp(stampJson == null ? new JSONObject() : stampJson);
        }

        public int getBeaconId() {
            return beaconId;
        }

        public Stamp getStamp() {
            return stamp;
        }
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<StampItem> getItems() {
        return items;
    }
}
