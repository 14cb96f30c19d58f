package b6;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shops, as the server gives them. (Assumed by the settings part; the shop part owns it.)
 */
public class ShopMaster {
    final ArrayList<ShopCategory> shops = new ArrayList<>();

    public ShopMaster(JSONObject json) {
        JSONArray array = json.optJSONArray("shops");
        for (int i = 0; array != null && i < array.length(); i++) {
            shops.add(new ShopCategory(array.optJSONObject(i)));
        }
    }

    public ArrayList<ShopCategory> getShops() {
        return shops;
    }
}
