package x5;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import util.BitmapLoader;

/**
 * The stamp images fetched by id, kept as files in the app's cache under their key (such as
 * "beacon.3", "qr,12" or "StampPlus"), so that the card shows them again without a request.
 */
public class StampImageCache {
    static File file(Context context, String key) {
        return new File(new File(context.getCacheDir(), "stamp_images"), key + ".png");
    }

    /**
     * The image kept under the key, or null.
     */
    public static Bitmap get(Context context, String key) {
        File file = file(context, key);
        return file.exists() ? BitmapLoader.load(file.getPath()) : null;
    }

    /**
     * Keeps the image under the key. It is written beside and then renamed, so that a reader on
     * another thread never sees half a file.
     */
    public static void put(Context context, String key, Bitmap bitmap) {
        File file = file(context, key);
        File partial = new File(file.getPath() + ".part");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(partial)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            partial.delete();
            return;
        }
        partial.renameTo(file);
    }
}
