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

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

    // ---- popups
    public String getAppId() {
        return json.optString("appId");
    }

    // ---- beacons
    /**
     * The alert message of a beacon that the settings know by its UUID, or null.
     */
    public String getBeaconMessage(String uuid) {
        JSONArray beacons = json.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            if (beacons.optJSONObject(i).optString("uuid").equalsIgnoreCase(uuid)) {
                return beacons.optJSONObject(i).optString("message");
            }
        }
        return null;
    }

    // ---- side menu
    /**
     * The side menu's rows: type ("category" or "item"), title, icon (a design image) and color.
     */
    public JSONArray getMenu() {
        return json.optJSONArray("menu");
    }
}
