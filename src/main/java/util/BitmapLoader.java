package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The one loader of image files.
 */
public class BitmapLoader {
    /**
     * The decoded image, or null when the file is missing or not an image.
     */
    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The decoded image with the given options (such as a sample size), or null.
     */
    public static Bitmap loadSampled(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
