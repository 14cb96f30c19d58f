package jp.gartador.kagayaapp.common.method;

import y5.AnalyticsTracker;

/**
 * Sends screen views to the analytics tracker.
 */
public class AnalyticsHelper {
    public static void sendScreenView(AnalyticsTracker tracker, String screenName, String className) {
        tracker.trackPage(screenName, false, false);
    }
}
