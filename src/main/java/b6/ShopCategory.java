package b6;

import org.json.JSONObject;

/**
 * One shop, as the server gives it. (Assumed by the settings part; the shop part owns it.)
 */
public class ShopCategory {
    final JSONObject json;

    public ShopCategory(JSONObject json) {
        this.json = json;
    }

    public int getShopId() {
        return json.optInt("shopId");
    }

    public String getName() {
        return json.optString("name");
    }
}
