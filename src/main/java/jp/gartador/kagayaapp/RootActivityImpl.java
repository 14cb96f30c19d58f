package jp.gartador.kagayaapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ads.BannerView;

import api.ApiClient;

import b6.AppConfig;
import b6.StampCatalog;
import b6.StampListData;
import b6.UserInfo;

import java.io.IOException;
import java.util.Collections;

import jp.gartador.kagayaapp.common.fragment.FragmentListener;
import jp.gartador.kagayaapp.fragment.StampFragment;

import org.json.JSONObject;

import scanner.CodeScanner;

import t6.QrCodeUtil;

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

    // ---- stamp card (StampFragment)
    public static StampCatalog stampCatalog;
    /**
     * The beacon stamps: which stamp each beacon gives. It comes with the stamp card.
     */
    public static StampListData beaconStampList;
    public StampFragment stampFragment;
    public boolean isStampRequesting, isStampScreenVisible, stampCardCompleted;
    /**
     * Whether a completed card goes to the user-stamp API instead of complete_stamp; nothing sets it here.
     */
    public boolean useUserStampApi;
    /**
     * The member number on the stamp card, from the settings: shown, or there but hidden.
     */
    public boolean showMobileNumber, hideMobileNumber;
    public String currentScreen;
    public int currentTab;
    /**
     * The completion overlay over the window: shown, its icon animating, waiting for its reset.
     * A reset is blocked until the server has answered the completion.
     */
    boolean overlayShown, overlayAnimating, overlayPending, resetBlocked;
    /**
     * Whom the code scanner reads for: "STAMP," for the stamp card, else the fragment that opened
     * it, with the args it opened it with.
     */
    String qrTarget = "STAMP,";
    Bundle qrArgs;

    /**
     * Hands a code from the scanner to whom it reads for, and makes target the one it reads for
     * from now on; a null code only does that. The stamp card sends the code's QR code id to the
     * server as an NFC stamp does. Any other target gets the code under "QR_CODE", with the args
     * that it opened the scanner with, as the fragment result named after it.
     */
    public void handleQrResult(String target, String code) {
        qrTarget = target;
        if (code == null) {
            return;
        }
        setQrReaderPaused(true);
        if (!"STAMP,".equals(target)) {
            Bundle result = qrArgs == null ? new Bundle() : new Bundle(qrArgs);
            result.putString("QR_CODE", code);
            getSupportFragmentManager().setFragmentResult(target, result);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("QRCODE_ID", QrCodeUtil.parseQrCodeId(this, code));
            onAction("QRStamp", "nfc_stamp", bundle);
        }
    }

    public void setQrReaderPaused(boolean paused) {
        qrReader.setPaused(paused);
    }

    /**
     * Sends a stamp to the server; the card that it answers comes back as STAMP_REQUEST.
     */
    void addStamp(String key, Object value) {
        showProgress(true);
        apiClient.request("STAMP_REQUEST", this, "stamp_add", new JSONObject(Collections.singletonMap(key, value)));
    }

    /**
     * Shows the completed card's overlay over the whole window, so that nothing else is tapped
     * meanwhile: the completion, and a close button below it. A tap on either resets the card
     * (ResetClickListener).
     */
    void showStampOverlay() {
        RelativeLayout root = (RelativeLayout) contentLayout.getParent();
        ImageView complete = new ImageView(this);
        complete.setImageResource(R.drawable.stamp_overlay_complete);
        complete.setScaleType(ImageView.ScaleType.CENTER);
        complete.setBackgroundColor(getResources().getColor(R.color.stamp_overlay_bg, null));
        ImageView close = new ImageView(this);
        close.setImageResource(R.drawable.stamp_overlay_close);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeParams.bottomMargin = getScreenHeight() / 4;
        root.addView(complete, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        root.addView(close, closeParams);
        ResetClickListener reset = new ResetClickListener(this, root, complete, close, false, null);
        complete.setOnClickListener(reset);
        close.setOnClickListener(reset);
        overlayShown = true;
        overlayPending = true;
        overlayAnimating = true;
        complete.startAnimation(AnimationUtils.loadAnimation(this, R.anim.stamp_add_anim));
    }

    /**
     * The header of a main screen: the app's name, no buttons.
     */
    public void refreshHeader() {
        headerFragment.setTitleText(appConfig.getAppName());
        headerFragment.setLeftButtonType(0);
        headerFragment.setRightButtonType(0);
    }

    public void setCurrentScreen(String screen) {
        currentScreen = screen;
    }

    public void setTabBarEnabled(boolean enabled) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setEnabled(enabled);
        }
    }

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
            JSONObject stampCard = apiClient.get("stamp");
            stampCatalog = new StampCatalog(stampCard);
            beaconStampList = new StampListData(stampCard.optJSONArray("beaconStamps"));
            showMobileNumber = appConfig.isMobileNumberShown();
            hideMobileNumber = appConfig.isMobileNumberHidden();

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

            // ---- stamp card (StampFragment)
            case "move_stamp":
                stampFragment = new StampFragment();
                showFragment(stampFragment, args);
                break;
            case "move_qrcode":
            case "move_barcode":
                // The web screen asks with OMISE_MESSAGE, and gets the code back; else it is a stamp.
                qrArgs = args;
                if (qrReader == null) {
                    qrReader = new CodeScanner();
                    qrReader.setOnCodeListener(code -> runOnUiThread(() -> handleQrResult(qrTarget, code)));
                }
                handleQrResult(args != null && args.containsKey("OMISE_MESSAGE") ? fragmentName : "STAMP,", null);
                setQrReaderPaused(false);
                break;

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

            // ---- stamp card (StampFragment)
            case "STAMP_REQUEST":
                // The stamp card that the server answered, or why it could not.
                showProgress(false);
                resetBlocked = false;
                if (data instanceof JSONObject) {
                    stampCatalog = new StampCatalog((JSONObject) data);
                    if (stampFragment != null && stampFragment.isResumed()) {
                        stampFragment.refreshStamps(false);
                    }
                } else if (data instanceof ApiClient.MaintenanceException) {
                    onAction(fragmentName, "maintenance", null);
                } else {
                    showAlert(getString(R.string.error_title), getString(R.string.stamp_add_error), getString(R.string.button_close));
                }
                break;
            case "nfc_stamp":
                addStamp("qrCodeId", ((Bundle) data).getString("QRCODE_ID"));
                break;
            case "nec_stamp_add":
                addStamp("code", "nec");
                break;
            case "complete_stamp":
                resetBlocked = true;
                showStampOverlay();
                apiClient.request("STAMP_REQUEST", this, "stamp_complete", new JSONObject());
                break;
            case "unread_stamp_update":
                // The member has now seen every stamp; the server's answer needs nothing.
                userInfo.setReadStampCount(stampCatalog.getStampCount());
                apiClient.request("USER_REQUEST", this, "user", new JSONObject(Collections.singletonMap("readStampCount", stampCatalog.getStampCount())));
                break;
            case "open_nfc_dialog":
                stampFragment.removeNfcDialog();
                break;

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
