package jp.gartador.kagayaapp.common.method;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.List;

import w5.OptionPicker;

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
     * The app's version name, from its manifest.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's version code, from its manifest.
     */
    public static int getVersionCode() {
        Context context = ActivityThread.currentApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The placeholder in web URLs that stands for the member number.
     */
    static final String MEMBER_PLACEHOLDER = "{members}";

    public static boolean needsConversion(String url) {
        return url != null && url.contains(MEMBER_PLACEHOLDER);
    }

    /**
     * The URL with the member number in place of its placeholder.
     */
    public static String convertUrl(android.content.Context context, String url) {
        return url.replace(MEMBER_PLACEHOLDER, jp.gartador.kagayaapp.RootActivityImpl.userInfo.getMemberNumber());
    }

    /**
     * Whether the URL contains the part; an unset or empty part is in no URL.
     */
    public static boolean urlContains(String url, String part) {
        return url != null && part != null && !part.isEmpty() && url.contains(part);
    }

    public static String joinUrl(String base, String path) {
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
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
        return "Ver. " + getVersionName(ActivityThread.currentApplication());
    }

    /**
     * The same, for sizes worked out in double.
     */
    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        return scale(bitmap, (float) width, (float) height);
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

    /**
     * A size in design units (a 320-unit-wide screen) in pixels on this screen.
     */
    public static int scaleSize(RootActivityImpl activity, int size) {
        return Math.round(size * activity.getScale() * activity.density);
    }

    /**
     * The bitmap grown or shrunk by a factor; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return bitmap == null ? null : scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }
}
