package jp.gartador.kagayaapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import server.ShopServer;

/**
 * Starts the server stand-in and the app the way a user does, and waits until the start has loaded.
 */
public class AppStart {
    public static ShopServer server() {
        return ShopServer.start();
    }

    public static RootActivityImpl launch() {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Waits for the start's loading thread, then runs what it posted to the main thread.
     */
    public static void settle(RootActivityImpl activity) {
        try {
            activity.startThread.join(10000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads post; fails
     * after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }
}
