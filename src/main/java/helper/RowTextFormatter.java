package helper;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The text of a shop row in a list whose shop rows start at a given position.
 */
public class RowTextFormatter {
    /**
     * The name of the shop shown at position, when the first shop is shown at firstShopPosition.
     */
    public static String format(int position, int firstShopPosition) {
        return RootActivityImpl.shopMaster.getShops().get(position - firstShopPosition).getName();
    }
}
