package b6;

import org.json.JSONObject;

/**
 * One shop as the server lists it.
 */
public class ShopCategory {
    final JSONObject json;

    public ShopCategory(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name");
    }
}
