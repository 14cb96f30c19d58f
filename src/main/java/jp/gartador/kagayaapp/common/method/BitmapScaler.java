package jp.gartador.kagayaapp.common.method;

import android.graphics.Bitmap;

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
     * The same, for sizes worked out in double.
     */
    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        return scale(bitmap, (float) width, (float) height);
    }
}
