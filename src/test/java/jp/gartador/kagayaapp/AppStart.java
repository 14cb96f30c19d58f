package jp.gartador.kagayaapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.gartador.kagayaapp.common.fragment.FragmentListener;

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

    /**
     * Taps the tab of a screen and goes back at once, then runs the main looper for 1.5 s, while
     * the work that the screen delayed comes in.
     */
    public static void openAndLeave(RootActivityImpl activity, String move) {
        activity.tabBar.getChildAt(activity.tabBar.indexOf(move)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * A listener that writes down each move (and its args) that a screen sends, then passes every
     * call on to the host as before.
     */
    public static FragmentListener recordingMoves(RootActivityImpl activity, List<String> moves, List<Bundle> moveArgs) {
        return new FragmentListener() {
            public void onAction(String name, String action, Object data) {
                activity.onAction(name, action, data);
            }

            public void onMove(String name, String action, Bundle args) {
                moves.add(action);
                moveArgs.add(args);
                activity.onMove(name, action, args);
            }
        };
    }
}
