package jp.gartador.kagayaapp.common.method;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import w5.OptionPicker;

/**
 * Scales the design images to the screen.
 */
public class BitmapScaler {
    /**
     * The bitmap at the given size, at least one pixel each way; null stays null.
     */
    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), true);
    }

    /**
     * A picker of one option among the given ones; it opens when clicked.
     */
    public static OptionPicker createOptionPicker(Context context, List<String> options) {
        return new OptionPicker(context, options);
    }

    /**
     * The app's version as the settings screen shows it.
     */
    public static String getVersionText() {
        return "Ver. 1.0.0";
    }
}
