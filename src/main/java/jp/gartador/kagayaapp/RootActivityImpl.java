package jp.gartador.kagayaapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ads.BannerView;

import api.ApiClient;

import b6.AppConfig;
import b6.UserInfo;

import java.io.IOException;

import jp.gartador.kagayaapp.common.fragment.FragmentListener;

import scanner.CodeScanner;

import util.AppFileStorage;

import y5.AnalyticsTracker;

/**
 * The launcher activity. It loads the settings and data from the server, then shows one screen
 * fragment at a time in contentLayout, below the header and above the tab bar.
 */
public class RootActivityImpl extends FragmentActivity implements FragmentListener {
    /**
     * The app data that the screens read, one static each.
     */
    public static AppConfig appConfig;
    public static UserInfo userInfo;

    /**
     * The design width that the design images are drawn for.
     */
    static final float BASE_WIDTH = 320f;

    public ApiClient apiClient;
    public HeaderFragment headerFragment;
    public FrameLayout contentLayout;
    public TabBar tabBar;
    /**
     * The ad banner (a stand-in), above the tab bar.
     */
    public BannerView bannerView;
    /**
     * The camera code scanner (a stand-in) that move_qrcode and move_barcode open.
     */
    public CodeScanner qrReader;
    View progressView;
    Thread startThread;
    /**
     * The display density, and the user's font scale, which text sizes divide out.
     */
    public float density, fontScale;

    // ---- home (TopFragment)

    // ---- web (WebFragment)
    /**
     * The key that this app's tokens are stored under (see WebFragment).
     */
    public final String appKey = "kagaya";
    public android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
    /**
     * overrideBackKey: the web screen takes over the device's back key. specialNavigation with
     * specialNavigationEnabled gives the web screen a back button and no right button.
     */
    public boolean overrideBackKey, specialNavigation, specialNavigationEnabled;
    /**
     * The fade of the next screen change.
     */
    public int fadeType;
    boolean webPaused;
    /**
     * Picks a file for a web page's upload and hands it to the web screen (nothing when cancelled).
     */
    final androidx.activity.result.ActivityResultLauncher<android.content.Intent> webFileChooser = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                android.net.Uri uri = result.getData() == null ? null : result.getData().getData();
                if (uri != null && shownWebFragment() != null) {
                    shownWebFragment().onFileChosen(uri);
                } else if (jp.gartador.kagayaapp.fragment.WebFragment.fileChooserCallback != null) {
                    jp.gartador.kagayaapp.fragment.WebFragment.fileChooserCallback.onReceiveValue(null);
                    jp.gartador.kagayaapp.fragment.WebFragment.fileChooserCallback = null;
                }
            });

    jp.gartador.kagayaapp.fragment.WebFragment shownWebFragment() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        return shown instanceof jp.gartador.kagayaapp.fragment.WebFragment ? (jp.gartador.kagayaapp.fragment.WebFragment) shown : null;
    }

    public static boolean hasPermissions(android.content.Context context, String[] permissions) {
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void setWebPaused(boolean paused) {
        webPaused = paused;
    }

    public void updateStatusBar() {
        getWindow().setStatusBarColor(getColor(R.color.header_bg));
    }

    /**
     * Shows the banner (a stand-in that shows no ads) for a page, given as "SCREEN,detail".
     */
    public void showBanner(String page, Object data) {
        bannerView.setVisibility(View.VISIBLE);
    }

    public void setBottomBannerHidden(boolean hidden) {
        bannerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * The store app's file chooser: the web page's own choice of files.
     */
    public void showFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<android.net.Uri[]> callback,
            android.webkit.WebChromeClient.FileChooserParams params) {
        jp.gartador.kagayaapp.fragment.WebFragment.fileChooserCallback = callback;
        webFileChooser.launch(params.createIntent());
    }

    /**
     * A code that the scanner read for the web screen's QR code or barcode request goes back to its page.
     */
    public void sendScanResultToWeb(String code) {
        if (shownWebFragment() != null) {
            shownWebFragment().notifyBridge(b6.WebBridge.BridgeAction.scanned(), code);
            shownWebFragment().flushJsQueue();
        }
    }

    // ---- stamp card (StampFragment)

    // ---- shops (ShopFragment)

    // ---- settings (SettingFragment, SettingsFragment.kt)

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

    // ---- popups

    // ---- beacons

    // ---- side menu

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        contentLayout = findViewById(R.id.contentLayout);
        tabBar = findViewById(R.id.tabBar);
        bannerView = findViewById(R.id.bannerView);
        progressView = findViewById(R.id.progress);
        density = getResources().getDisplayMetrics().density;
        fontScale = getResources().getConfiguration().fontScale;
        headerFragment = new HeaderFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.header, headerFragment).commitNow();
        apiClient = new ApiClient(this);
        showProgress(true);
        startThread = new Thread(this::loadAppData);
        startThread.start();
    }

    /**
     * Runs off the main thread: copies the design images, then loads the settings and data.
     */
    void loadAppData() {
        try {
            AppFileStorage.getInstance(this).copyDesignAssets();
            appConfig = new AppConfig(apiClient.get("settings"));
            userInfo = new UserInfo(apiClient.get("user"));
            // ---- shops (ShopFragment)

            // ---- stamp card (StampFragment)

            // ---- timeline (TimelineDetailFragment)

            // ---- popups

            runOnUiThread(this::onAppDataLoaded);
        } catch (ApiClient.MaintenanceException e) {
            runOnUiThread(() -> onAction("RootActivityImpl", "maintenance", null));
        } catch (IOException e) {
            runOnUiThread(() -> {
                showProgress(false);
                showAlert(getString(R.string.error_title), getString(R.string.error_network), getString(R.string.button_close));
            });
        }
    }

    void onAppDataLoaded() {
        showProgress(false);
        headerFragment.setTitleText(appConfig.getAppName());
        tabBar.setTabs(appConfig.getTabs(), this);
        setHeaderVisible(true);
        onMove("RootActivityImpl", "move_home", null);
    }

    /**
     * Shows a screen fragment in the content area in place of the one shown before.
     */
    void showFragment(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onMove(String fragmentName, String action, Bundle args) {
        switch (action) {
            // ---- home (TopFragment)

            // ---- web (WebFragment)
            case "move_web":
                showFragment(new jp.gartador.kagayaapp.fragment.WebFragment(), args);
                break;

            // ---- stamp card (StampFragment)

            // ---- shops (ShopFragment)

            // ---- settings (SettingFragment, SettingsFragment.kt)

            // ---- FAQ and how-to (SettingTableFragment)

            // ---- timeline (TimelineDetailFragment)

            default:
                // Destinations without a screen of their own open their page in the web screen.
                String url = appConfig.getPageUrl(action);
                if (url != null && !"move_web".equals(action)) {
                    Bundle web = args == null ? new Bundle() : new Bundle(args);
                    web.putString("MOVE_URL", url);
                    onMove(fragmentName, "move_web", web);
                }
                break;
        }
    }

    @Override
    public void onAction(String fragmentName, String action, Object data) {
        switch (action) {
            case "maintenance":
                showProgress(false);
                showAlert(getString(R.string.maintenance_title), getString(R.string.maintenance_message), getString(R.string.button_close));
                break;
            case "header_button":
                onHeaderButton((Integer) data);
                break;
            // ---- home (TopFragment)

            // ---- web (WebFragment)
            case "open_file":
                webFileChooser.launch(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("*/*"));
                break;
            case "page_back":
                if (shownWebFragment() != null && shownWebFragment().canGoBack()) {
                    shownWebFragment().goBack();
                }
                break;
            case "navigation_left":
                onHeaderButton((Integer) data);
                break;

            // ---- stamp card (StampFragment)

            // ---- shops (ShopFragment)

            // ---- settings (SettingFragment, SettingsFragment.kt)

            // ---- timeline (TimelineDetailFragment)

            default:
                break;
        }
    }

    /**
     * A tap on a header button, by its action type: 1 goes back, 3 closes to the home screen.
     */
    void onHeaderButton(int type) {
        switch (type) {
            case 1:
                getOnBackPressedDispatcher().onBackPressed();
                break;
            case 3:
                onMove("HeaderFragment", "move_home", null);
                break;
            // ---- side menu

            default:
                break;
        }
    }

    public void setHeaderVisible(boolean visible) {
        new PostLayoutTask(this, visible).run();
    }

    /**
     * Shows or hides the footer, which is the tab bar.
     */
    public void setFooterVisible(boolean visible) {
        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showAlert(String title, String message, String button) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    public void showProgress(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * How much the design images grow to fit the screen's width.
     */
    public float getScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels / BASE_WIDTH;
    }

    public AnalyticsTracker getTracker() {
        return AnalyticsTracker.getInstance(this);
    }
}
