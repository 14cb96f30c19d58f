package model;

import android.content.Context;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The home layout's style, from the settings' bannerStyle. In the free style the banner, the web
 * page and the buttons each stand where the settings place them on the screen; otherwise the
 * banner stands at the top and the rest is placed below it.
 */
public class LayoutStyleHelper {
    public enum Style {
        LAYOUT_STYLE_LOGO,
        LAYOUT_STYLE_FREE
    }

    private static final LayoutStyleHelper instance = new LayoutStyleHelper();

    public static LayoutStyleHelper getInstance(Context context) {
        return instance;
    }

    public Style getStyle() {
        return "free".equals(RootActivityImpl.appConfig.getBannerStyle()) ? Style.LAYOUT_STYLE_FREE : Style.LAYOUT_STYLE_LOGO;
    }
}
