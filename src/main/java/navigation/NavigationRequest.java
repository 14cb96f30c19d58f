package navigation;

import android.content.Context;

/**
 * A page that a popup item asks the host to open: a page name (coupon, stamp, news, setting, web)
 * and, for web, its URL. A request without a page opens nothing.
 */
public class NavigationRequest {
    public enum NavigationType {
        NAVIGATION_NONE
    }

    public final Context context;
    public String page;
    public NavigationType type;
    public String url;

    public NavigationRequest(Context context) {
        this.context = context;
    }

    public void setPage(String page, NavigationType type) {
        this.page = page;
        this.type = type;
    }
}
