package b6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ids of the user's favourite shops, in the order added. (Assumed by the settings part; the
 * shop part owns it.)
 */
public class FavoriteMaster {
    final List<Integer> shopIds = new ArrayList<>();

    public FavoriteMaster(JSONObject json) {
        JSONArray array = json.optJSONArray("shopIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            shopIds.add(array.optInt(i));
        }
    }

    public List<Integer> getFavoriteShopIds() {
        return shopIds;
    }

    public void setFavorite(int shopId, boolean favorite) {
        shopIds.remove(Integer.valueOf(shopId));
        if (favorite) {
            shopIds.add(shopId);
        }
    }
}
