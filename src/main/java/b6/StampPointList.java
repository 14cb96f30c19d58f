package b6;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stamp points of the settings: which stamp (its image id) each QR code id gives.
 */
public class StampPointList extends ArrayList<StampPointList.StampPoint> {
    public StampPointList(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            add(new StampPoint(json.optJSONObject(i)));
        }
    }

    public static class StampPoint {
        final int qrCodeId, stampId;

        StampPoint(JSONObject json) {
            qrCodeId = json.optInt("qrCodeId");
            stampId = json.optInt("stampId");
        }

        public int getQrCodeId() {
            return qrCodeId;
        }

        public int getStampId() {
            return stampId;
        }
    }
}
