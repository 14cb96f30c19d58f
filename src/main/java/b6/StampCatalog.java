package b6;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's stamp card as the server keeps it: the stamps in the order they were given, and
 * for each card type (such as "regular") its grid, background image and explanation. A card type
 * that the catalog does not have reads as "regular".
 */
public class StampCatalog {
    final JSONObject json;

    public StampCatalog(JSONObject json) {
        this.json = json;
    }

    /**
     * One stamp on the card: the QR code id that gave it (0 for none) and the label printed on it.
     */
    public static class StampInfo {
        final JSONObject json;

        StampInfo(JSONObject json) {
            this.json = json;
        }

        public int getQrCodeId() {
            return json.optInt("qrCodeId");
        }

        public String getLabel() {
            return json.optString("label");
        }
    }

    JSONArray stamps() {
        JSONArray stamps = json.optJSONArray("stamps");
        return stamps == null ? new JSONArray() : stamps;
    }

    JSONObject card(String cardType) {
        JSONObject cards = json.optJSONObject("cards");
        if (cards == null) {
            return new JSONObject();
        }
        JSONObject card = cards.optJSONObject(cardType);
        if (card == null) {
            card = cards.optJSONObject("regular");
        }
        return card == null ? new JSONObject() : card;
    }

    public int getStampCount() {
        return stamps().length();
    }

    public String getCountText() {
        return String.valueOf(getStampCount());
    }

    /**
     * How the stamp was given: "install", "introduce", "beacon.N", "StampPlus", "qr,N", "QR" or
     * another code.
     */
    public String getStampCode(int index) {
        return stamps().optJSONObject(index).optString("code");
    }

    public StampInfo getStampInfo(int index) {
        return new StampInfo(stamps().optJSONObject(index));
    }

    /**
     * The grid name, such as "5×5"; "" for the default grid.
     */
    public String getGridLayout(String cardType) {
        return card(cardType).optString("gridLayout");
    }

    /**
     * The background image, relative to the design image folder.
     */
    public String getBackgroundFile(String cardType) {
        return card(cardType).optString("backgroundFile");
    }

    public String getExplainText(String cardType) {
        return card(cardType).optString("explainText");
    }
}
