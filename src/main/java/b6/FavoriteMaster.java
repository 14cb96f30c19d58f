package b6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's favourite shops, as the server keeps them, in the order they were added.
 */
public class FavoriteMaster {
    final List<Integer> favoriteShopIds = new ArrayList<>();

    public FavoriteMaster(JSONObject json) {
        JSONArray array = json.optJSONArray("favoriteShopIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            favoriteShopIds.add(array.optInt(i));
        }
    }

    public List<Integer> getFavoriteShopIds() {
        return favoriteShopIds;
    }
}
