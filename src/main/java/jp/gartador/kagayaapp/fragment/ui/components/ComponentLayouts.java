package jp.gartador.kagayaapp.fragment.ui.components;

import android.widget.FrameLayout;

/**
 * Layout params for views that the screens build in code.
 */
public class ComponentLayouts {
    /**
     * Params for a child of a FrameLayout; -1 is match_parent and -2 wrap_content.
     */
    public static FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }
}
