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
     * The image decoded with the given options; with inJustDecodeBounds only its size is read.
     */
    public static Bitmap load(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
