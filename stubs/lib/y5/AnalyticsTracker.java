// Stand-in for the analytics tracker SDK, which can't be had: it records the page names it is given.
package y5;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final List<String> pages = new ArrayList<>();

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public synchronized void trackPage(String page, boolean start, boolean end) {
        pages.add(page);
    }

    /**
     * Starts a tracking session; the stand-in has no session to open.
     */
    public void startTracking() {
    }
}
