package helper;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The text of a favourite shop row in a list whose shop rows start at a given position.
 */
public class RowTextFormatter {
    /**
     * The name of the favourite shop shown at position, when the first one, in favoriteMaster's
     * order, is shown at firstShopPosition.
     */
    public static String format(int position, int firstShopPosition) {
        int shopId = RootActivityImpl.favoriteMaster.getFavoriteShopIds().get(position - firstShopPosition);
        for (b6.ShopCategory shop : RootActivityImpl.shopMaster.getShops()) {
            if (shop.getShopId() == shopId) {
                return shop.getName();
            }
        }
        return "";
    }
}
