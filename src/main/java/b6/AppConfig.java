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

    /**
     * A configured web link among the settings menu rows: its title, its icon under setting/,
     * its page, and how many rows above the end of the menu it goes (0 or more: at the end).
     */
    public static class MenuEntry {
        public final String title, iconName, url;
        public final boolean enabled;
        public final int offset;

        MenuEntry(JSONObject entry) {
            title = entry.optString("title");
            iconName = entry.optString("iconName");
            url = entry.optString("url");
            enabled = entry.optBoolean("enabled");
            offset = entry.optInt("offset");
        }
    }

    public List<MenuEntry> getMenuEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("menuEntries");
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(new MenuEntry(array.optJSONObject(i)));
        }
        return entries;
    }

    /**
     * A switch of the settings by its name, such as "simpleMode"; false when it is not set.
     */
    public boolean isOn(String name) {
        return json.optBoolean(name);
    }

    public boolean isAttributeEnabled() {
        return isOn("attributeEnabled");
    }

    public boolean isFavoriteEnabled() {
        return isOn("favoriteEnabled");
    }

    public boolean isFavoriteViewEnabled() {
        return isOn("favoriteViewEnabled");
    }

    public boolean isFavoriteListEnabled() {
        return isOn("favoriteListEnabled");
    }

    public boolean isGuideEnabled() {
        return isOn("guideEnabled");
    }

    public boolean isTranscodeEnabled() {
        return isOn("transcodeEnabled");
    }

    public boolean isNewsFlag() {
        return isOn("newsFlag");
    }

    public boolean isPublishFlag() {
        return isOn("publishFlag");
    }

    public boolean isContactEnabled() {
        return isOn("contactEnabled");
    }

    /**
     * The contact row opens the mail app instead of the contact page.
     */
    public boolean isNativeContact() {
        return isOn("nativeContact");
    }

    public boolean isShowMemberDetail() {
        return isOn("showMemberDetail");
    }

    public String getContactMail() {
        return json.optString("contactMail");
    }

    public String getSettingImageId() {
        return json.optString("settingImageId");
    }

    public String getFaqUrl() {
        return json.optString("faqUrl");
    }

    public String getHowtoUrl() {
        return json.optString("howtoUrl");
    }

    public String getSimpleFaqUrl() {
        return json.optString("simpleFaqUrl");
    }

    public String getLanguageSetting() {
        return json.optString("languageSetting");
    }

    public String getMailLabel() {
        return json.optString("mailLabel");
    }

    public String getAttribute1Title() {
        return json.optString("attribute1Title");
    }

    public String getAttribute2Title() {
        return json.optString("attribute2Title");
    }

    public ArrayList<String> getAttribute1Options() {
        return options("attribute1Options");
    }

    public ArrayList<String> getAttribute2Options() {
        return options("attribute2Options");
    }

    /**
     * The choices of an attribute picker, or null when the settings give none.
     */
    ArrayList<String> options(String name) {
        JSONArray array = json.optJSONArray(name);
        if (array == null) {
            return null;
        }
        ArrayList<String> options = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            options.add(array.optString(i));
        }
        return options;
    }

    // ---- settings (SettingsFragment.kt)

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

    // ---- popups

    // ---- beacons

    // ---- side menu
}
