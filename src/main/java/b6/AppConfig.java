package b6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app settings that the server gives. Every setting that the screens read comes from here.
 */
public class AppConfig {
    final JSONObject json;

    public AppConfig(JSONObject json) {
        this.json = json;
    }

    /**
     * One tab of the tab bar: its label and the destination that it moves to.
     */
    public static class Tab {
        public final String title;
        public final String action;

        Tab(JSONObject tab) {
            title = tab.optString("title");
            action = tab.optString("action");
        }
    }

    public String getAppName() {
        return json.optString("appName");
    }

    public List<Tab> getTabs() {
        List<Tab> tabs = new ArrayList<>();
        JSONArray array = json.optJSONArray("tabs");
        for (int i = 0; array != null && i < array.length(); i++) {
            tabs.add(new Tab(array.optJSONObject(i)));
        }
        return tabs;
    }

    /**
     * The web page of a destination that has no screen of its own, or null.
     */
    public String getPageUrl(String action) {
        JSONObject pages = json.optJSONObject("pages");
        return pages == null || !pages.has(action) ? null : pages.optString(action);
    }

    // ---- home (TopFragment)

    // ---- web (WebFragment)

    // ---- stamp card (StampFragment)

    // ---- shops (ShopFragment)

    // ---- settings (SettingFragment)

    // ---- settings (SettingsFragment.kt)

    /**
     * Whether this is the omise app, whose settings screen is SettingsFragment.
     */
    public boolean isOmiseApp() {
        return json.optBoolean("omiseApp");
    }

    /**
     * Whether the omise app's contact goes to its shop-search contact page.
     */
    public boolean isOmiseSearch() {
        return json.optBoolean("omiseSearch");
    }

    /**
     * Whether the user keeps favourite shops.
     */
    public boolean isFavoriteEnabled() {
        return json.optBoolean("favoriteEnabled");
    }

    /**
     * Whether the app lists its shops.
     */
    public boolean isShopListEnabled() {
        return json.optBoolean("shopListEnabled");
    }

    /**
     * Whether the how-to opens the introduction guide.
     */
    public boolean isIntroductionGuideEnabled() {
        return json.optBoolean("introductionGuideEnabled");
    }

    /**
     * Whether login goes to the members page instead of the login page.
     */
    public boolean isMembersLogin() {
        return json.optBoolean("membersLogin");
    }

    /**
     * The members page, which takes the member number as its members parameter.
     */
    public String getMembersUrl() {
        return json.optString("membersUrl");
    }

    /**
     * Where friends get the app.
     */
    public String getAppUrl() {
        return json.optString("appUrl");
    }

    /**
     * This app's id at the server, which keeps customers per app.
     */
    public String getContainerAppId() {
        return json.optString("containerAppId");
    }

    // ---- FAQ and how-to (SettingTableFragment)
    public boolean isSimpleMode() {
        return json.optBoolean("simpleMode");
    }

    public boolean isLimitedMode() {
        return json.optBoolean("limitedMode");
    }

    // ---- timeline (TimelineDetailFragment)
    /**
     * Whether the shop's service is active, which turns on the toolbar's first two buttons.
     */
    public boolean isActive() {
        return json.optBoolean("active");
    }

    public boolean isExtendedMode() {
        return json.optBoolean("extendedMode");
    }

    // ---- popups

    // ---- beacons

    // ---- side menu
}
