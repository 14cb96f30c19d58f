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
    public boolean isWebFooterEnabled() { return json.optBoolean("webFooterEnabled"); }
    public boolean isBottomInset() { return json.optBoolean("bottomInset"); }
    public boolean handlesBackKey() { return json.optBoolean("handlesBackKey"); }

    /**
     * The page that the embedded home web page shows, chosen in TopFragment.setupWebView: the
     * custom layout's webUrl, else the service page (for a service top or a payment terminal),
     * else the home page, else the site's top page. The service page gets the client headers.
     */
    public boolean isLegacyTop() { return json.optBoolean("legacyTop"); }
    public String getServiceUrl() { return json.optString("serviceUrl"); }
    public String getClientId() { return json.optString("clientId"); }
    public String getClientSecret() { return json.optString("clientSecret"); }
    public boolean isStoreTokenEnabled() { return json.optBoolean("storeTokenEnabled"); }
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
    public boolean isWebTop() { return json.optBoolean("webTop"); }
    public boolean hasHomeUrl() { return json.has("homeUrl"); }
    public String getHomeUrl() { return json.optString("homeUrl"); }
    public String getTopUrl() { return json.optString("topUrl"); }

    /**
     * The member pages: their addresses get the member number as the "members" query.
     */
    public boolean isMembersParamEnabled() { return json.optBoolean("membersParamEnabled"); }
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

    // ---- stamp card (StampFragment)

    // ---- shops (ShopFragment)

    // ---- settings (SettingFragment)

    // ---- settings (SettingsFragment.kt)

    // ---- FAQ and how-to (SettingTableFragment)

    // ---- timeline (TimelineDetailFragment)

    // ---- popups

    // ---- beacons

    // ---- side menu
}
