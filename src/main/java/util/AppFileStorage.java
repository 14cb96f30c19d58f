package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's one storage: the design image folders, text files, stored values and tokens.
 */
public class AppFileStorage {
    private static final String DESIGN = "design";
    private static AppFileStorage instance;

    private final Context context;
    private final SharedPreferences values;

    private AppFileStorage(Context context) {
        this.context = context;
        this.values = context.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    public static synchronized AppFileStorage getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppFileStorage(app);
        }
        return instance;
    }

    /**
     * The folder of the design images, ending in a slash.
     */
    public String getImageDir() {
        return new File(context.getFilesDir(), DESIGN).getPath() + "/";
    }

    /**
     * The design images that carry text: "ja/" for Japanese, "en/" otherwise.
     */
    public String getLocaleImageDir() {
        return getImageDir() + ("ja".equals(Locale.getDefault().getLanguage()) ? "ja/" : "en/");
    }

    /**
     * Copies the design placeholders from the assets into the image folder on the first start.
     */
    public void copyDesignAssets() throws IOException {
        if (values.getBoolean("design_copied", false)) {
            return;
        }
        AssetManager assets = context.getAssets();
        for (String child : assets.list(DESIGN)) {
            copyAssetTree(assets, DESIGN + "/" + child, new File(context.getFilesDir(), DESIGN + "/" + child));
        }
        values.edit().putBoolean("design_copied", true).apply();
    }

    private static void copyAssetTree(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            return;
        }
        for (String child : children) {
            copyAssetTree(assets, path + "/" + child, new File(target, child));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The text of a file in the app's files folder, or "" when there is none.
     */
    public String readText(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    public void writeText(String fileName, String text) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(fileName, e);
        }
    }

    public String getValue(String key) {
        return values.getString(key, "");
    }

    public void setValue(String key, String value) {
        values.edit().putString(key, value).apply();
    }

    /**
     * The language that the app shows: the chosen one, or the device's when none is chosen.
     */
    public String getLanguage(String setting) {
        return setting == null || setting.isEmpty() ? Locale.getDefault().getLanguage() : setting;
    }

    /**
     * The store token of an app key, for the member pages' X-BizPalletStore-Token header.
     */
    public String getStoreToken(String appKey) {
        return getValue("store_token:" + appKey);
    }

    /**
     * The unread count of an app key's badge.
     */
    public int getBadgeValue(String appKey) {
        String value = getValue("badge_" + appKey);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /**
     * The id of the lost points notice of an app key, and whether it has been shown.
     */
    public String getLostPointId(String appKey) {
        return getValue("lost_point_" + appKey);
    }

    public boolean isLostPointShown() {
        return values.getBoolean("lost_point_shown", false);
    }

    public void setLostPointShown(boolean shown) {
        values.edit().putBoolean("lost_point_shown", shown).apply();
    }

    /**
     * The picture that the user picked for the home screen's photo tile, or "".
     */
    public String getUploadImagePath() {
        return getValue("upload_image_path");
    }

    public void setUploadImagePath(String path) {
        setValue("upload_image_path", path);
    }

    /**
     * This device's token at the server for an app, made once and kept.
     */
    public String getDeviceToken(String appId) {
        String key = "device_token." + appId;
        if (getValue(key).isEmpty()) {
            setValue(key, java.util.UUID.randomUUID().toString());
        }
        return getValue(key);
    }
}
