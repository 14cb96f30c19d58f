package o7;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;

import java.util.Collections;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * Registers the app's shortcut to a signed-in member's web page with Android's shortcut manager.
 * The shortcut starts the app with the page as a deep link of type WEB_LINK, which WebFragment opens.
 */
public class ShortcutHelperImpl {
    public static final ShortcutHelperImpl INSTANCE = new ShortcutHelperImpl();
    public static final String LINK_TYPE = "LINK_TYPE";
    public static final String WEB_LINK = "3";

    /**
     * One shortcut per app key: a later page replaces the earlier one.
     */
    public void registerShortcut(Context context, String appKey, String memberKey, String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, RootActivityImpl.class)
                .putExtra(LINK_TYPE, WEB_LINK);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appKey)
                .setShortLabel(context.getString(R.string.shortcut_web_label))
                .setIntent(intent)
                .build();
        context.getSystemService(ShortcutManager.class).addDynamicShortcuts(Collections.singletonList(shortcut));
    }
}
