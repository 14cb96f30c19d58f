package b6;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
     * One tab of the tab bar: its label, the destination that it moves to, and the values that its
     * move carries (null without any).
     */
    public static class Tab {
        public final String title;
        public final String action;
        public final Bundle args;

        Tab(JSONObject tab) {
            title = tab.optString("title");
            action = tab.optString("action");
            JSONObject values = tab.optJSONObject("args");
            args = values == null ? null : new Bundle();
            for (Iterator<String> keys = values == null ? Collections.emptyIterator() : values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.opt(key);
                if (value instanceof Integer) {
                    args.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    args.putBoolean(key, (Boolean) value);
                } else {
                    args.putString(key, String.valueOf(value));
                }
            }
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

    /**
     * The home screen's mode: the recruit buttons or the zuttoride buttons instead of the five
     * standard ones, whose types homeButton1 to homeButton5 give (see widget.NavButton).
     */
    public boolean isRecruitMode() { return json.optBoolean("recruitMode"); }
    public boolean isZuttorideMode() { return json.optBoolean("zuttorideMode"); }
    public String getHomeButton(int number) { return json.optString("homeButton" + number); }
    public String getArbeitUrl() { return json.optString("arbeitUrl"); }
    public String getShainUrl() { return json.optString("shainUrl"); }
    public String getNightUrl() { return json.optString("nightUrl"); }
    public String getAppKey() { return json.optString("appKey"); }

    /**
     * The banner slideshow: its images, the time each shows (ms), and whether it advances by itself.
     */
    public model.TopImageList getTopImages() { return new model.TopImageList(json.optJSONArray("topImages")); }
    public int getSlideInterval() { return json.optInt("slideInterval", 3000); }
    public boolean isSlideLoop() { return json.optBoolean("slideLoop"); }

    public boolean isShowNavigation() { return json.optBoolean("showNavigation", true); }
    public boolean isShowTabBar() { return json.optBoolean("showTabBar", true); }
    public boolean isBottomInset() { return json.optBoolean("bottomInset"); }
    public boolean handlesBackKey() { return json.optBoolean("handlesBackKey"); }

    /**
     * The page that the embedded home web page shows, chosen in TopFragment.setupWebView: the
     * custom layout's webUrl, else the service page (for a service top or a payment terminal),
     * else the home page, else the site's top page. The service page gets the client headers.
     */
    public boolean isLegacyTop() { return json.optBoolean("legacyTop"); }
    public String getServiceUrl() { return json.optString("serviceUrl"); }
    public boolean isServiceTop() { return json.optBoolean("serviceTop"); }
    public String getTerminalCode() { return json.optString("terminalCode"); }
    /**
     * The name of a terminal type by its code, from the settings' terminalNames.
     */
    public String nameOf(String terminalCode) {
        JSONObject names = json.optJSONObject("terminalNames");
        return names == null ? "" : names.optString(terminalCode);
    }
    public String getTopType() { return json.optString("topType"); }
    public boolean isWebTop() { return json.optBoolean("webTopPage"); }
    public boolean hasHomeUrl() { return json.has("homeUrl"); }
    public String getHomeUrl() { return json.optString("homeUrl"); }
    public String getTopUrl() { return json.optString("topUrl"); }

    /**
     * The member pages: their addresses get the member number as the "members" query.
     */
    public String getMemberUrl1() { return json.optString("memberUrl1"); }
    public String getMemberUrl2() { return json.optString("memberUrl2"); }
    public String getMemberUrl3() { return json.optString("memberUrl3"); }

    /**
     * The custom home layout: which of banner, web page and buttons show, the banner's and the
     * web page's place and size as shares of the screen, and the buttons placed by JSON
     * (button1, button2, ... each with type, x_position, y_position and top_visible).
     */
    public boolean isTopLayoutEnabled() { return json.optBoolean("topLayoutEnabled"); }
    public boolean isImageEnabled() { return json.optBoolean("imageEnabled", true); }
    public boolean isWebEnabled() { return json.optBoolean("webEnabled"); }
    public boolean isButtonEnabled() { return json.optBoolean("buttonEnabled", true); }
    public String getBannerStyle() { return json.optString("bannerStyle"); }
    public double getBannerWidth() { return json.optDouble("bannerWidth", 1.0); }
    public double getBannerHeight() { return json.optDouble("bannerHeight", 1.0); }
    public double getBannerLeft() { return json.optDouble("bannerLeft", 0.0); }
    public double getBannerTop() { return json.optDouble("bannerTop", 0.0); }
    public boolean isLargeBanner() { return json.optBoolean("largeBanner", true); }
    public boolean hasPageControl() { return json.optBoolean("pageControl", true); }
    public String getWebUrl() { return json.has("webUrl") ? json.optString("webUrl") : null; }
    public double getWebWidth() { return json.optDouble("webWidth", 1.0); }
    public double getWebHeight() { return json.optDouble("webHeight", 1.0); }
    public double getWebLeft() { return json.optDouble("webLeft", 0.0); }
    public double getWebTop() { return json.optDouble("webTop", 0.0); }
    public JSONObject getButtons() {
        JSONObject buttons = json.optJSONObject("buttons");
        return buttons == null ? new JSONObject() : buttons;
    }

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
