// Stand-in for the physical stamp device SDK (com.stamp12cm.echosdk), which can't be had: its
// library start. The start succeeds, reported on the main thread as the SDK does.
package com.stamp12cm.echosdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class EchossManager {
    public interface OnEchossManagerListener {
        void OnInit(String echossSite, String echossInitFinish);

        void OnInitError(String echossSite, String echossRetry);
    }

    static Handler handler;

    /**
     * Starts the library for the site key; the real SDK retries every retryMillis until it has
     * started.
     */
    public static void initEchossLibAutoRetry(Activity activity, String siteKey, boolean debug, boolean test,
                                              OnEchossManagerListener listener, int retryMillis) {
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listener.OnInit(siteKey, "success"));
    }

    public static void stopEchossLibAutoRetry() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
