/*
 * Builds a vertical list with one fixed-height row per shop, marking the shops whose ids are among
 * the favourite ids. Each row keeps its own favourite state in its selected flag; a tap flips it,
 * redraws the row, and hands the new state and the shop id to the listener. init is called once
 * before the view is used; it also sets frameHeight to the rows' total height.
 */
package w5;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import b6.ShopCategory;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The shops in a frame, one row each, the favourites marked. A tap on a row asks, through the
 * listener, to add the shop to the favourites or to remove it (FAVORITE_REGIST, FAVORITE_ID).
 */
public class FavoriteFrameView extends FrameLayout {
    public interface OnFavoriteChangeListener {
        void onFavoriteChanged(Bundle bundle);
    }

    /**
     * The height in px that the rows take; init sets it.
     */
    public int frameHeight;
    OnFavoriteChangeListener listener;

    public FavoriteFrameView(Context context) {
        super(context);
    }

    public void init(RootActivityImpl activity) {
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // Rows are 48 dp converted to px; with a density of 2.0 that is 96 px, and the side
        // padding below is 32 px.
        int rowHeight = (int) (48 * activity.density);
        List<Integer> favorites = RootActivityImpl.favoriteMaster.getFavoriteShopIds();
        for (ShopCategory shop : RootActivityImpl.shopMaster.getShops()) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(rowHeight / 3, 0, rowHeight / 3, 0);
            row.setTextColor(Color.BLACK);
            mark(row, shop, favorites.contains(shop.getShopId()));
            row.setOnClickListener(v -> {
                // The row's selected flag is the current state, so the favourite list read at init
                // is not consulted again.
                boolean add = !row.isSelected();
                mark(row, shop, add);
                Bundle bundle = new Bundle();
                bundle.putBoolean("FAVORITE_REGIST", add);
                bundle.putInt("FAVORITE_ID", shop.getShopId());
                // With no listener set, a tap only changes how the row looks.
                if (listener != null) {
                    listener.onFavoriteChanged(bundle);
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
        }
        // For example, 5 shops at 96 px give 480 px.
        frameHeight = rowHeight * rows.getChildCount();
        addView(rows);
    }

    /**
     * Keeps the selected flag, the star and the background in step: a filled star on pale yellow
     * for a favourite, an empty star on white otherwise.
     */
    void mark(TextView row, ShopCategory shop, boolean favorite) {
        row.setSelected(favorite);
        row.setText((favorite ? "\u2605 " : "\u2606 ") + shop.getName());
        row.setBackgroundColor(favorite ? Color.rgb(0xff, 0xf3, 0xc4) : Color.WHITE);
    }

    public void setOnFavoriteChangeFrameCallbackListener(OnFavoriteChangeListener listener) {
        this.listener = listener;
    }
}
