package jp.gartador.kagayaapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ads.BannerView;

import api.ApiClient;

import b6.AppConfig;
import b6.FavoriteMaster;
import b6.ShopMaster;
import b6.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jp.gartador.kagayaapp.common.fragment.FragmentListener;
import jp.gartador.kagayaapp.fragment.SettingFragment;

import org.json.JSONException;
import org.json.JSONObject;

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

    // ---- stamp card (StampFragment)

    // ---- shops (ShopFragment)

    // ---- settings (SettingFragment, SettingsFragment.kt)
    /**
     * The switches of the settings that the settings screen reads from the host.
     */
    public boolean simpleMode, japanMode, zrMode, nameEnabled, profileEnabled, settingImageEnabled,
            attributeEnabled, attributeInputEnabled, favoriteEnabled, ruleEnabled, privacyEnabled;
    public String simpleFaqUrl, languageSetting;
    /**
     * The screen shown now, by the number that it gives itself (10: the settings).
     */
    public int currentScreenId;
    /**
     * The shops and the favourites. Assumed here: the shop part owns them and loads them at the start.
     */
    public static ShopMaster shopMaster = new ShopMaster(new JSONObject());
    public static FavoriteMaster favoriteMaster = new FavoriteMaster(new JSONObject());
    static final int PICK_PROFILE_IMAGE = 8;
    /**
     * Sends to the server one call after another, in the order asked.
     */
    final ExecutorService serverQueue = Executors.newSingleThreadExecutor();

    void readSettingFlags() {
        simpleMode = appConfig.isOn("simpleMode");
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
     * Puts back what another screen may have changed: the app's title in a shown header.
     */
    public void resetScreenState() {
        headerFragment.setTitleText(appConfig.getAppName());
        setHeaderVisible(true);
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
                runOnUiThread(() -> showAlert(getString(R.string.error_title), getString(R.string.error_network), getString(R.string.button_close)));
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
            showAlert(getString(R.string.error_title), getString(R.string.error_network), getString(R.string.button_close));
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
            showAlert(getString(R.string.error_title), getString(R.string.error_network), getString(R.string.button_close));
        }
    }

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

            // ---- stamp card (StampFragment)

            // ---- shops (ShopFragment)

            // ---- settings (SettingFragment, SettingsFragment.kt)
            case "move_setting":
                readSettingFlags();
                showFragment(new SettingFragment(), args);
                break;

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

            // ---- shops (ShopFragment)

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
            case "FAVORITE_CHANGE":
                // Assumed here: the shop part handles it; the favourites follow the change.
                favoriteMaster.setFavorite(((Bundle) data).getInt("FAVORITE_ID"), ((Bundle) data).getBoolean("FAVORITE_REGIST"));
                break;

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
