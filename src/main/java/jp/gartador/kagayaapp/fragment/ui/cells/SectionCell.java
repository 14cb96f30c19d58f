package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The gap between groups of settings rows.
 */
public class SectionCell extends View {
    public SectionCell(Context context) {
        super(context);
        setMinimumHeight(Math.round(24 * getResources().getDisplayMetrics().density));
    }

    /**
     * The drawable resource, tinted with the colour.
     */
    public Drawable createDrawable(Context context, int resId, int color) {
        Drawable drawable = context.getDrawable(resId).mutate();
        drawable.setTint(color);
        return drawable;
    }
}
