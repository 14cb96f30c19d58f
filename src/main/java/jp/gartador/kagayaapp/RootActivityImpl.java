package jp.gartador.kagayaapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ads.BannerView;

import api.ApiClient;
import api.PopupApi;

import b6.AppConfig;
import b6.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import jp.gartador.kagayaapp.beacon.service.BeaconCallback;
import jp.gartador.kagayaapp.beacon.service.BeaconControl;
import jp.gartador.kagayaapp.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kagayaapp.beacon.service.iBeaconService;
import jp.gartador.kagayaapp.common.fragment.FragmentListener;

import navigation.NavigationRequest;

import org.json.JSONArray;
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

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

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
        if (message != null) {
            startActivity(new Intent(this, iBeaconAlertDialogActivity.class).setType("notification")
                    .putExtra("message", message).putExtra("UUID", uuid));
        }
    }

    // ---- side menu
    /**
     * The side menu, made when it first opens; action type 2 of a header button opens and closes it.
     */
    public MenuFragment menuFragment;
    boolean menuOpen;

    public void setMenuOpen(boolean open) {
        menuOpen = open;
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
        // ---- beacons
        String beaconUuid = getIntent().getStringExtra("UUID");
        if (beaconUuid != null && appConfig.getBeaconMessage(beaconUuid) != null) {
            onMove("RootActivityImpl", "move_stamp", null);
        }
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
            case 2:
                if (menuOpen) {
                    menuFragment.close();
                }
                setMenuOpen(!menuOpen);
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
