package jp.gartador.kagayaapp.common.method;

import android.graphics.Bitmap;

import jp.gartador.kagayaapp.RootActivityImpl;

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
     * A size in design units (a 320-unit-wide screen) in pixels on this screen.
     */
    public static int scaleSize(RootActivityImpl activity, int size) {
        return Math.round(size * activity.getScale());
    }

    /**
     * The bitmap grown or shrunk by a factor; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return bitmap == null ? null : scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }
}
