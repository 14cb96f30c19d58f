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

    /**
     * The web screen's footer (back, forward, open/reload), and its banner and fixed footer ads.
     */
    public boolean isWebFooterEnabled() {
        return json.optBoolean("webFooterEnabled");
    }

    public boolean showBannerAd() {
        return json.optBoolean("showBannerAd");
    }

    public boolean showFixedFooterAd() {
        return json.optBoolean("showFixedFooterAd");
    }

    /**
     * The footer's open button opens the page in the browser (else it reloads).
     */
    public boolean isOpenBrowserEnabled() {
        return json.optBoolean("openBrowserEnabled");
    }

    public boolean isFooterHideUrlEnabled() {
        return json.optBoolean("footerHideUrlEnabled");
    }

    /**
     * Parts of the URLs on which the footer hides.
     */
    public JSONArray getFooterHiddenUrls() {
        return json.optJSONArray("footerHiddenUrls");
    }

    public boolean isApiLinkEnabled() {
        return json.optBoolean("apiLinkEnabled");
    }

    /**
     * The page that gets the client id and secret as headers.
     */
    public String getClientAuthUrl() {
        return optText("clientAuthUrl");
    }

    public String getClientId() {
        return json.optString("clientId");
    }

    public String getClientSecret() {
        return json.optString("clientSecret");
    }

    /**
     * The pages that get the stored store token as a header: the one URL, and URL prefixes.
     */
    public boolean isStoreTokenEnabled() {
        return json.optBoolean("storeTokenEnabled");
    }

    public String getStoreTokenUrl() {
        return optText("storeTokenUrl");
    }

    public List<String> getStoreTokenUrls(android.content.Context context) {
        return texts(json.optJSONArray("storeTokenUrls"));
    }

    /**
     * Parts of the URLs that get the stored header token as a header.
     */
    public JSONArray getTokenHeaderUrls() {
        return json.optJSONArray("tokenHeaderUrls");
    }

    /**
     * Web pages get the member number as the "members" query.
     */
    public boolean useMembersQuery() {
        return json.optBoolean("useMembersQuery");
    }

    /**
     * The app of one store: web URLs get the user's store id in place of the store placeholder.
     */
    public boolean isStoreApp() {
        return json.optBoolean("storeApp");
    }

    /**
     * The member system's pages (null when unset), which the web screen converts.
     */
    public String getMemberUrl() {
        return optText("memberUrl");
    }

    public String getLoginUrl() {
        return optText("loginUrl");
    }

    public String getSystemUrl() {
        return optText("systemUrl");
    }

    /**
     * Links to URLs that start with one of externalBrowserUrls open in the browser.
     */
    public boolean isOpenExternalBrowser() {
        return json.optBoolean("openExternalBrowser");
    }

    public boolean isExternalBrowserUrl(String url) {
        for (String prefix : texts(json.optJSONArray("externalBrowserUrls"))) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNavigationRightEnabled() {
        return json.optBoolean("navigationRightEnabled", true);
    }

    public boolean isBiometricEnabled() {
        return json.optBoolean("biometricEnabled");
    }

    /**
     * Cookie names whose values replace the same query values, each with the part of the URLs it applies to.
     */
    public java.util.Map<String, Object> getCookieQueryKeys() {
        java.util.Map<String, Object> keys = new java.util.HashMap<>();
        JSONObject object = json.optJSONObject("cookieQueryKeys");
        if (object != null) {
            for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                keys.put(key, object.optString(key));
            }
        }
        return keys;
    }

    private String optText(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static List<String> texts(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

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
    public boolean isFavoriteEnabled() {
        return json.optBoolean("favoriteEnabled");
    }

    /**
     * One favourite only: a second one shows the limit dialog.
     */
    public boolean isSingleFavoriteMode() {
        return json.optBoolean("singleFavoriteMode");
    }

    /**
     * Where the map search starts.
     */
    public double getMapLatitude() {
        return json.optDouble("mapLatitude");
    }

    public double getMapLongitude() {
        return json.optDouble("mapLongitude");
    }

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
