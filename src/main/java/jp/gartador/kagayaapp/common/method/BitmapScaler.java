package jp.gartador.kagayaapp.common.method;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
     * A file path for a picked image: a file address as it is, other content copied into the
     * app's files folder; null when it can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri, ContentResolver resolver) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(context.getFilesDir(), "picked_image");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
