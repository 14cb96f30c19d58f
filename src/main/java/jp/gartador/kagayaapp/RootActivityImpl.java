package jp.gartador.kagayaapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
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
import api.PopupApi;

import b6.AppConfig;
import b6.StampCatalog;
import b6.StampListData;
import b6.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jp.gartador.kagayaapp.beacon.service.BeaconCallback;
import jp.gartador.kagayaapp.beacon.service.BeaconControl;
import jp.gartador.kagayaapp.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kagayaapp.beacon.service.iBeaconService;
import jp.gartador.kagayaapp.common.fragment.FragmentListener;
import jp.gartador.kagayaapp.fragment.SettingFragment;
import jp.gartador.kagayaapp.fragment.SettingsFragment;
import jp.gartador.kagayaapp.fragment.StampFragment;

import navigation.NavigationRequest;

import org.json.JSONArray;
import org.json.JSONException;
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

    /**
     * The home screen's settings, read from appConfig each time that home is shown.
     */
    public boolean recruitMode, zuttorideMode, slideLoop, showNavigation, legacyTop, showTabBar, membersParamEnabled;
    public String homeButton1, homeButton2, homeButton3, homeButton4, homeButton5;
    public String arbeitUrl, shainUrl, nightUrl;
    public int slideInterval;
    /**
     * The key of the app's stored tokens and badges.
     */
    public String appKey;
    /**
     * The state that the home screen sets and reads.
     */
    public static boolean topShown;
    public boolean topActive, menuShown, subPageShown, searchShown, lostPointPending, settingUpdatePending;
    public boolean rightButtonEnabled, rightButtonHidden;
    public int pageDepth;
    /**
     * The zuttoride member's details, which the home screen's service and member buttons clear.
     */
    public static final java.util.Map<String, String> zuttorideMember = new java.util.HashMap<>();

    void readHomeSettings() {
        recruitMode = appConfig.isRecruitMode();
        zuttorideMode = appConfig.isZuttorideMode();
        homeButton1 = appConfig.getHomeButton(1);
        homeButton2 = appConfig.getHomeButton(2);
        homeButton3 = appConfig.getHomeButton(3);
        homeButton4 = appConfig.getHomeButton(4);
        homeButton5 = appConfig.getHomeButton(5);
        arbeitUrl = appConfig.getArbeitUrl();
        shainUrl = appConfig.getShainUrl();
        nightUrl = appConfig.getNightUrl();
        slideInterval = appConfig.getSlideInterval();
        slideLoop = appConfig.isSlideLoop();
        showNavigation = appConfig.isShowNavigation();
        legacyTop = appConfig.isLegacyTop();
        showTabBar = appConfig.isShowTabBar();
        membersParamEnabled = appConfig.useMembersQuery();
        appKey = appConfig.getAppKey();
    }

    /**
     * A tap on a home screen button: moves to the button's destination.
     */
    public void moveByButton(String fragmentName, widget.NavButton button) {
        onMove(fragmentName, button.action, null);
    }

    /**
     * Marks as selected the tabs named in a comma list, such as "HOME," for move_home's tab.
     */
    public void selectTab(String names, String subTab) {
        java.util.List<String> selected = java.util.Arrays.asList(names.toLowerCase(java.util.Locale.ROOT).split(","));
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tab = tabBar.getChildAt(i);
            tab.setSelected(selected.contains(String.valueOf(tab.getTag()).replace("move_", "")));
        }
    }

    /**
     * The unread count on the app icon: launchers here have no badge, so nothing shows.
     */
    public void updateBadge(String appKey, int count) {
    }

    public void showLostPoint() {
        showAlert(getString(R.string.lost_point_title), getString(R.string.lost_point_message), getString(R.string.dialog_button_close));
    }

    // ---- web (WebFragment)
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
     * it.
     */
    String qrTarget = "STAMP,";

    /**
     * Hands a code from the scanner to whom it reads for, and makes target the one it reads for
     * from now on; a null code only does that. The stamp card sends the code's QR code id to the
     * server as an NFC stamp does. The web screen, the other one that asks, gets it in its page.
     */
    public void handleQrResult(String target, String code) {
        qrTarget = target;
        if (code == null) {
            return;
        }
        setQrReaderPaused(true);
        if (!"STAMP,".equals(target)) {
            sendScanResultToWeb(code);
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

    public void setTabBarEnabled(boolean enabled) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setEnabled(enabled);
        }
    }

    // ---- shops (ShopFragment)
    public static b6.ShopMaster shopMaster;
    public static b6.FavoriteMaster favoriteMaster;
    /**
     * The local favourite file of the CategoryToShop mode: shop ids, each followed by a comma.
     */
    public final String favoriteFileName = "favorite_shops.txt";
    /**
     * The settings allow one favourite only.
     */
    public boolean singleFavoriteMode;
    /**
     * The shop screen's modes, which the header follows: a detail shown, shops picked from a
     * category (CategoryToShop).
     */
    public boolean detailMode, categoryToShop;
    /**
     * Keeps the tab bar hidden where a screen would show it.
     */
    public boolean footerHidden;
    /**
     * The map search's position. While resetMapPosition is set, the next search starts again from
     * the position of the shop that it was opened for (mapShopId), or from the settings' map
     * centre without one.
     */
    public boolean resetMapPosition;
    public double mapLatitude, mapLongitude;
    int mapShopId = -1;

    /**
     * Back button in the shop screen's detail and CategoryToShop modes, none otherwise.
     */
    public void updateHeader() {
        int type = detailMode || categoryToShop ? 1 : 0;
        headerFragment.setLeftButtonType(type);
        headerFragment.setLeftButtonAction(type);
    }


    public void prepareSearchMap() {
        if (resetMapPosition) {
            mapLatitude = appConfig.getMapLatitude();
            mapLongitude = appConfig.getMapLongitude();
            for (b6.ShopCategory shop : shopMaster.getShops()) {
                if (shop.getShopId() == mapShopId) {
                    mapLatitude = shop.getLatitude();
                    mapLongitude = shop.getLongitude();
                }
            }
            resetMapPosition = false;
        }
    }

    /**
     * Measures each shop's distance from the map search's position, for the list under the map.
     */
    public void showSearchMap() {
        for (b6.ShopCategory shop : shopMaster.getShops()) {
            shop.measureDistance(mapLatitude, mapLongitude);
        }
    }

    // ---- settings (SettingFragment, SettingsFragment.kt)
    /**
     * The switches of the settings that the settings screen reads from the host.
     */
    public boolean japanMode, zrMode, nameEnabled, profileEnabled, settingImageEnabled,
            attributeEnabled, attributeInputEnabled, favoriteEnabled, ruleEnabled, privacyEnabled;
    public String simpleFaqUrl, languageSetting;
    /**
     * The screen shown now, by the number that it gives itself (10: the settings).
     */
    public int currentScreenId;
    static final int PICK_PROFILE_IMAGE = 8;
    /**
     * Sends to the server one call after another, in the order asked.
     */
    final ExecutorService serverQueue = Executors.newSingleThreadExecutor();

    void readSettingFlags() {
        japanMode = appConfig.isOn("japanMode");
        zrMode = appConfig.isOn("zrMode");
        nameEnabled = appConfig.isOn("nameEnabled");
        profileEnabled = appConfig.isOn("profileEnabled");
        settingImageEnabled = appConfig.isOn("settingImageEnabled");
        attributeEnabled = appConfig.isAttributeEnabled();
        attributeInputEnabled = appConfig.isOn("attributeInputEnabled");
        favoriteEnabled = appConfig.isFavoriteEnabled();
        ruleEnabled = appConfig.isOn("ruleEnabled");
        privacyEnabled = appConfig.isOn("privacyEnabled");
        simpleFaqUrl = appConfig.getSimpleFaqUrl();
        languageSetting = appConfig.getLanguageSetting();
    }

    /**
     * Marks the tabs of the screens named in moveClass ("SETTING," marks move_setting's tab).
     */
    public void updateFooterMenu(String moveClass, Object extra) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tab = tabBar.getChildAt(i);
            String name = String.valueOf(tab.getTag()).replaceFirst("^move_", "").toUpperCase(Locale.ROOT);
            tab.setSelected(Arrays.asList(moveClass.split(",")).contains(name));
            tab.setAlpha(tab.isSelected() ? 1f : 0.6f);
        }
    }

    /**
     * Opens a page in the web screen; type tells which page it is (5: the members page).
     */
    public void openUrl(String url, int type) {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        onMove("RootActivityImpl", "move_web", args);
    }

    /**
     * A native action that a screen asks for by name. MYCAR_UPDATE_MAIL opens a mail to the contact
     * address.
     */
    public void callNativeAction(String action, String json) {
        if ("MYCAR_UPDATE_MAIL".equals(action)) {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + appConfig.getContactMail())));
        }
    }

    /**
     * Sends the user, as userInfo holds it now, to the server.
     */
    void saveUser() {
        sendToServer("user", userInfo.toJson(), answer -> { });
    }

    /**
     * Posts to the server off the main thread; the answer goes to done on the main thread.
     */
    void sendToServer(String path, JSONObject body, Consumer<JSONObject> done) {
        serverQueue.execute(() -> {
            try {
                JSONObject answer = apiClient.post(path, body);
                runOnUiThread(() -> done.accept(answer));
            } catch (ApiClient.MaintenanceException e) {
                runOnUiThread(() -> onAction("RootActivityImpl", "maintenance", null));
            } catch (IOException e) {
                runOnUiThread(() -> {
                    showProgress(false);
                    showAlert(getString(R.string.dialog_error_title), getString(R.string.error_network), getString(R.string.dialog_button_close));
                });
            }
        });
    }

    public SettingFragment shownSettingFragment() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        return shown instanceof SettingFragment ? (SettingFragment) shown : null;
    }

    /**
     * Sends the profile image that the settings screen shows to the server, which gives it an id.
     */
    void registerProfileImage(SettingFragment setting) {
        try (InputStream in = getContentResolver().openInputStream(setting.getImageUri())) {
            JSONObject body = new JSONObject().put("image", Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP));
            sendToServer("profile_image", body, answer -> setting.saveAvatarId(answer.optInt("profileImageId")));
        } catch (IOException | JSONException e) {
            showAlert(getString(R.string.dialog_error_title), getString(R.string.error_network), getString(R.string.dialog_button_close));
        }
    }

    /**
     * The image picked for the profile goes to the settings screen, which shows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SettingFragment setting = shownSettingFragment();
        if (requestCode != PICK_PROFILE_IMAGE || resultCode != RESULT_OK || data == null || setting == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                setting.applyProfileImage(bitmap, data.getData());
            }
        } catch (IOException e) {
            showAlert(getString(R.string.dialog_error_title), getString(R.string.error_network), getString(R.string.dialog_button_close));
        }
    }

    // ---- FAQ and how-to (SettingTableFragment)
    /**
     * The app modes that the settings give: simpleMode keeps the short lists, and limitedMode
     * leaves out the history, invitation, stamp and access items of the how-to list.
     */
    public boolean simpleMode, limitedMode;

    public void showBanners() {
        bannerView.setVisibility(View.VISIBLE);
    }

    // ---- timeline (TimelineDetailFragment)
    public static model.TimelineStore timelineStore;
    /**
     * loadingTimeline is set while the feed is built; reloadTimeline asks the feed to build again
     * when it resumes. extendedMode comes from the settings.
     */
    public boolean loadingTimeline, reloadTimeline, extendedMode;
    /**
     * The stored value that marks a timeline message not seen yet; opening the feed clears it.
     */
    public String timelineMarkerKey = "timeline_marker";
    public Toolbar toolbar = new Toolbar();
    public ImageMenu imageMenu = new ImageMenu(this);


    public void setCurrentScreen(String name) {
        currentScreen = name;
    }

    /**
     * Puts the header back to the app's title without buttons.
     */
    public void refreshHeader() {
        headerFragment.setLeftButtonType(0);
        headerFragment.setRightButtonType(0);
        headerFragment.setTitleText(appConfig.getAppName());
        setHeaderVisible(true);
    }

    // ---- popups
    /**
     * This app's id at the server, from the settings; popups and their counts go by it.
     */
    public String appId;

    /**
     * Opens the page that a popup item names: coupon, stamp, news and setting by their
     * destinations, web on the request's URL. A request without a page opens nothing.
     */
    public void showPage(String fragmentName, NavigationRequest navi) {
        if (navi.page == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("MOVE_URL", navi.url);
        onMove(fragmentName, "move_" + navi.page, navi.url == null ? null : args);
    }

    // ---- beacons
    /**
     * The beacon service's control while bound. A sighting of a beacon that the settings know shows
     * the alert, whose "open" starts this activity again with the beacon's "UUID".
     */
    BeaconControl beaconControl;
    final java.util.Set<String> alertedBeacons = new java.util.HashSet<>();
    final BeaconCallback beaconCallback = new BeaconCallback.Stub() {
        @Override
        public void onBeacon(String uuid, String major, String minor, int distance, int power) {
            runOnUiThread(() -> onBeaconSighted(uuid));
        }
    };
    final ServiceConnection beaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            beaconControl = BeaconControl.Stub.asInterface(binder);
            try {
                if (beaconControl != null) {
                    beaconControl.registerCallback(beaconCallback);
                }
            } catch (RemoteException e) {
                beaconControl = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            beaconControl = null;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bindService(new Intent(this, iBeaconService.class).setAction(BeaconControl.class.getName()), beaconConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        serverQueue.shutdown();
        try {
            if (beaconControl != null) {
                beaconControl.unregisterCallback(beaconCallback);
            }
        } catch (RemoteException e) {
            // the service has gone
        }
        unbindService(beaconConnection);
        super.onDestroy();
    }

    void onBeaconSighted(String uuid) {
        String message = appConfig == null ? null : appConfig.getBeaconMessage(uuid);
        // A beacon's alert shows once while the app runs.
        if (message != null && alertedBeacons.add(uuid)) {
            startActivity(new Intent(this, iBeaconAlertDialogActivity.class).setType("notification")
                    .putExtra("message", message).putExtra("UUID", uuid));
        }
    }

    // ---- side menu
    /**
     * The side menu, made when it first opens; action type 2 of a header button opens and closes it.
     */
    public MenuFragment menuFragment;

    public void setMenuOpen(boolean open) {
        menuShown = open;
        if (open && menuFragment == null) {
            menuFragment = new MenuFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, menuFragment).commitNow();
        }
        if (open) {
            menuFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are not made again from a saved state (after a rotation, say): they need the
        // frame and the data that this start sets up, and the start opens the home screen.
        super.onCreate(null);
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
            shopMaster = new b6.ShopMaster(apiClient.get("shops"));
            favoriteMaster = new b6.FavoriteMaster(apiClient.get("favorites"));
            singleFavoriteMode = appConfig.isSingleFavoriteMode();

            // ---- stamp card (StampFragment)
            JSONObject stampCard = apiClient.get("stamp");
            stampCatalog = new StampCatalog(stampCard);
            beaconStampList = new StampListData(stampCard.optJSONArray("beaconStamps"));
            showMobileNumber = appConfig.isMobileNumberShown();
            hideMobileNumber = appConfig.isMobileNumberHidden();

            // ---- timeline (TimelineDetailFragment)
            timelineStore = new model.TimelineStore(apiClient.get("timeline"));
            extendedMode = appConfig.isExtendedMode();
            // (FAQ and how-to) The list modes.
            simpleMode = appConfig.isSimpleMode();
            limitedMode = appConfig.isLimitedMode();

            // ---- popups
            appId = appConfig.getAppId();
            JSONArray popups = PopupApi.INSTANCE.getPopups(this, appId, AppFileStorage.getInstance(this).getDeviceToken(appId)).optJSONArray("items");
            if (popups != null && popups.length() > 0) {
                runOnUiThread(new DialogTask(this, new ArrayList<JSONObject>()));
            }

            runOnUiThread(this::onAppDataLoaded);
        } catch (ApiClient.MaintenanceException e) {
            runOnUiThread(() -> onAction("RootActivityImpl", "maintenance", null));
        } catch (IOException e) {
            runOnUiThread(() -> {
                showProgress(false);
                showAlert(getString(R.string.dialog_error_title), getString(R.string.error_network), getString(R.string.dialog_button_close));
            });
        }
    }

    void onAppDataLoaded() {
        showProgress(false);
        headerFragment.setTitleText(appConfig.getAppName());
        tabBar.setTabs(appConfig.getTabs(), this);
        setHeaderVisible(true);
        onMove("RootActivityImpl", "move_home", null);
        // ---- beacons
        String beaconUuid = getIntent().getStringExtra("UUID");
        if (beaconUuid != null && appConfig.getBeaconMessage(beaconUuid) != null) {
            onMove("RootActivityImpl", "move_stamp", null);
        }
        // ---- web: a home-screen shortcut opens its page at once, and only then.
        Uri link = getIntent().getData();
        if (link != null && o7.ShortcutHelperImpl.WEB_LINK.equals(getIntent().getStringExtra(o7.ShortcutHelperImpl.LINK_TYPE))) {
            getIntent().setData(null);
            openUrl(link.toString(), 0);
        }
    }

    /**
     * Shows a screen fragment in the content area in place of the one shown before.
     */
    void showFragment(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        if (menuShown) {
            // Another screen closes the side menu.
            onHeaderButton(2);
        }
        androidx.fragment.app.FragmentTransaction show = getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment);
        // The screen shown before comes back with the back key or the header's back button.
        if (getSupportFragmentManager().findFragmentById(R.id.contentLayout) != null) {
            show.addToBackStack(null);
        }
        show.commitAllowingStateLoss();
    }

    @Override
    public void onMove(String fragmentName, String action, Bundle args) {
        switch (action) {
            // ---- home (TopFragment)
            case "move_home":
                readHomeSettings();
                showFragment(new jp.gartador.kagayaapp.fragment.TopFragment(), args);
                break;

            // ---- web (WebFragment)
            case "move_web":
                showFragment(new jp.gartador.kagayaapp.fragment.WebFragment(), args);
                break;

            // ---- stamp card (StampFragment)
            case "move_stamp":
                stampFragment = new StampFragment();
                showFragment(stampFragment, args);
                break;
            case "move_qrcode":
            case "move_barcode":
                // The web screen asks with OMISE_MESSAGE, and gets the code back; else it is a stamp.
                if (qrReader == null) {
                    qrReader = new CodeScanner();
                    qrReader.setOnCodeListener(code -> runOnUiThread(() -> handleQrResult(qrTarget, code)));
                }
                handleQrResult(args != null && args.containsKey("OMISE_MESSAGE") ? fragmentName : "STAMP,", null);
                setQrReaderPaused(false);
                break;

            // ---- shops (ShopFragment)
            case "move_category":
            case "move_access":
                // ShopFragment needs TYPE_SEARCH; a shop's access is its place in the map search.
                Bundle shopArgs = args == null ? new Bundle() : new Bundle(args);
                if (!shopArgs.containsKey("TYPE_SEARCH")) {
                    shopArgs.putString("TYPE_SEARCH", "move_access".equals(action) ? "search_map" : "");
                }
                mapShopId = shopArgs.getInt("shop_id", -1);
                showFragment(new jp.gartador.kagayaapp.fragment.ShopFragment(), shopArgs);
                break;

            // ---- settings (SettingFragment, SettingsFragment.kt)
            case "move_setting":
                if (appConfig.isOmiseApp()) {
                    showFragment(new SettingsFragment(), args);
                    break;
                }
                readSettingFlags();
                showFragment(new SettingFragment(), args);
                break;

            // ---- FAQ and how-to (SettingTableFragment)
            case "move_faq":
            case "move_howto":
                Bundle table = new Bundle();
                table.putInt("SETTING_ID", "move_faq".equals(action) ? 0 : 1);
                showFragment(new jp.gartador.kagayaapp.fragment.SettingTableFragment(), table);
                break;

            // ---- timeline (TimelineDetailFragment)
            case "move_timeline":
                showFragment(new jp.gartador.kagayaapp.fragment.TimelineDetailFragment(), args);
                break;
            case "move_timeline_howto":
                Bundle timelineHowto = args == null ? new Bundle() : new Bundle(args);
                timelineHowto.putBoolean("IS_TIMELINE_HOWTO", true);
                timelineHowto.putString("MOVE_URL", appConfig.getPageUrl(action));
                onMove(fragmentName, "move_web", timelineHowto);
                break;

            default:
                // Destinations without a screen of their own open their page in the web screen;
                // the settings screens' pages are marked as settings pages.
                String url = appConfig.getPageUrl(action);
                if (url != null && !"move_web".equals(action)) {
                    Bundle web = args == null ? new Bundle() : new Bundle(args);
                    // The move's values go to the page as its query.
                    Uri.Builder page = Uri.parse(url).buildUpon();
                    for (String key : web.keySet()) {
                        page.appendQueryParameter(key, String.valueOf(web.get(key)));
                    }
                    web.putString("MOVE_URL", page.build().toString());
                    if (fragmentName != null && fragmentName.startsWith("Setting")) {
                        web.putString("SETTING", "1");
                    }
                    onMove(fragmentName, "move_web", web);
                }
                break;
        }
    }

    @Override
    public void onAction(String fragmentName, String action, Object data) {
        switch (action) {
            case "maintenance":
                // Image loaders report it from their own threads.
                runOnUiThread(() -> {
                    showProgress(false);
                    showAlert(getString(R.string.maintenance_title), getString(R.string.maintenance_message), getString(R.string.dialog_button_close));
                });
                break;
            case "header_button":
            case "navigation_left":
                onHeaderButton((Integer) data);
                break;
            // ---- home (TopFragment)

            // ---- web (WebFragment)
            case "open_file":
                webFileChooser.launch(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("*/*"));
                break;
            case "page_back":
                // Back in the web page of the screen that sent it.
                Fragment sender = getSupportFragmentManager().findFragmentById(R.id.contentLayout);
                if (sender instanceof jp.gartador.kagayaapp.fragment.TopFragment) {
                    ((jp.gartador.kagayaapp.fragment.TopFragment) sender).goBack();
                } else if (shownWebFragment() != null && shownWebFragment().canGoBack()) {
                    shownWebFragment().goBack();
                }
                break;
            case "request_sanaioil_api_user_status":
                // The store app's member status: home opens once the server knows the member.
                JSONObject member = new JSONObject(Collections.singletonMap("mobile_number", ((Bundle) data).getString("mobile_number")));
                sendToServer("user_status", member, answer -> {
                    showProgress(false);
                    onMove(fragmentName, "move_home", null);
                });
                break;
            // ---- stamp card (StampFragment)
            case "STAMP_REQUEST":
                // The stamp card that the server answered, or why it could not.
                showProgress(false);
                resetBlocked = false;
                if (data instanceof JSONObject) {
                    stampCatalog = new StampCatalog((JSONObject) data);
                    if (stampFragment != null && stampFragment.isResumed() && !isStampRequesting) {
                        stampFragment.refreshStamps(false);
                    }
                } else if (data instanceof ApiClient.MaintenanceException) {
                    onAction(fragmentName, "maintenance", null);
                } else {
                    showAlert(getString(R.string.dialog_error_title), getString(R.string.stamp_add_error), getString(R.string.dialog_button_close));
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
                stampFragment.showNfcDialog();
                break;

            // ---- shops (ShopFragment)
            case "FAVORITE_CHANGE":
                // The server first, then favoriteMaster, which the screens watch to flip the star.
                Bundle favorite = (Bundle) data;
                String favoriteOperation = favorite.getBoolean("FAVORITE_REGIST") ? "favorite_add" : "favorite_remove";
                org.json.JSONObject favoriteBody = new org.json.JSONObject(java.util.Collections.singletonMap("shop_id", favorite.getInt("FAVORITE_ID")));
                sendToServer(favoriteOperation, favoriteBody, answer -> favoriteMaster = new b6.FavoriteMaster(answer));
                break;

            // ---- settings (SettingFragment, SettingsFragment.kt)
            case "update_name":
                userInfo.setUserName(((Bundle) data).getString("NAME"));
                saveUser();
                break;
            case "update_mail_address":
                userInfo.setMailAddress(((Bundle) data).getString("NAME"));
                saveUser();
                break;
            case "update_birthday":
                userInfo.setBirthday(((Bundle) data).getString("BIRTHDAY"));
                saveUser();
                break;
            case "update_gender":
                userInfo.setGender(((Bundle) data).getString("GENDER"));
                saveUser();
                break;
            case "update_work":
                userInfo.setWork(((Bundle) data).getString("WORK"));
                saveUser();
                break;
            case "update_age":
                userInfo.setAge(((Bundle) data).getString("AGE"));
                saveUser();
                break;
            case "update_attr1":
                userInfo.setAttribute1(((Bundle) data).getString("ATTR1"));
                saveUser();
                break;
            case "update_attr2":
                userInfo.setAttribute2(((Bundle) data).getString("ATTR2"));
                saveUser();
                break;
            case "PUBLISH_UPDATE":
                userInfo.setNewsPublish(((Bundle) data).getInt("NEWS_PUBLISH") == 1);
                saveUser();
                break;
            case "setting_img_get":
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PROFILE_IMAGE);
                break;
            case "setting_img_regist":
                if (shownSettingFragment() != null && shownSettingFragment().getImageUri() != null) {
                    registerProfileImage(shownSettingFragment());
                }
                break;

            // ---- timeline (TimelineDetailFragment)
            case "timeline_detail_magnify":
                imageMenu.magnify((android.graphics.drawable.Drawable) data);
                break;
            case "update_unread_timeline":
                new Thread(() -> {
                    try {
                        apiClient.post("timeline_read", new org.json.JSONObject());
                    } catch (IOException e) {
                        // The feed stays unread on the server until it is opened again.
                    }
                }).start();
                break;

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
            case 2:
                if (menuShown) {
                    menuFragment.close();
                }
                setMenuOpen(!menuShown);
                break;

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
     * How much the design grows to fit the screen's width: the width in dp over the 320 dp that
     * the design is laid out for. Text sizes, which are in sp, take it alone.
     */
    public float getScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density / BASE_WIDTH;
    }

    /**
     * The design's pixels are drawn at twice its 320 dp: this turns them into the device's pixels
     * (with getScale(), a position or size in pixels; alone, a design image's magnification).
     */
    public float getBaseRatio() {
        return density / 2f;
    }

    public AnalyticsTracker getTracker() {
        return AnalyticsTracker.getInstance(this);
    }
}
