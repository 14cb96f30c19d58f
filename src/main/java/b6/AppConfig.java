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
    public StampPointList getStampPoints() {
        return new StampPointList(json.optJSONArray("stampPoints"));
    }

    /**
     * The image id of every StampPlus stamp; 0 or less for none.
     */
    public int getStampPlusId() {
        return json.optInt("stampPlusId");
    }

    public String getEchossSiteKey() {
        return json.optString("echossSiteKey");
    }

    /**
     * Stamping with the physical stamp on the screen.
     */
    public boolean isNecStampEnabled() {
        return json.optBoolean("necStampEnabled");
    }

    public boolean isQrStampEnabled() {
        return json.optBoolean("qrStampEnabled");
    }

    public boolean isQrReaderEnabled() {
        return json.optBoolean("qrReaderEnabled");
    }

    public boolean isNfcStampEnabled() {
        return json.optBoolean("nfcStampEnabled");
    }

    public boolean isRankUpEnabled() {
        return json.optBoolean("rankUpEnabled");
    }

    public boolean isExplainUpdateEnabled() {
        return json.optBoolean("explainUpdateEnabled");
    }

    /**
     * The member number on the stamp card: shown, or there but hidden.
     */
    public boolean isMobileNumberShown() {
        return json.optBoolean("mobileNumberShown");
    }

    public boolean isMobileNumberHidden() {
        return json.optBoolean("mobileNumberHidden");
    }

    // ---- shops (ShopFragment)

    // ---- settings (SettingFragment)

    // ---- settings (SettingsFragment.kt)

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

    // ---- popups

    // ---- beacons

    // ---- side menu
}
