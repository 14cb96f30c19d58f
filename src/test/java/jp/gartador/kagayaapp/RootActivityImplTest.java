package jp.gartador.kagayaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import jp.gartador.kagayaapp.fragment.TopFragment;
import jp.gartador.kagayaapp.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {

    @Test
    public void startLoadsTheSettingsAndShowsTheFrame() throws Exception {
        // The app name is put into the settings before launch, so the header title must show the
        // loaded value.
        AppStart.server().get("settings").put("appName", "Kagaya Test");
        RootActivityImpl activity = AppStart.launch();

        assertEquals("Kagaya Test", RootActivityImpl.appConfig.getAppName());
        assertEquals("123", RootActivityImpl.userInfo.getMemberNumber());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertEquals("Kagaya Test", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals(6, activity.tabBar.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void pageDestinationsOpenTheWebScreenAndSettingsPagesAreMarked() {
        AppStart.server();
        RootActivityImpl activity = AppStart.launch();

        // Moves from SettingFragment are marked with SETTING "1"; the same kind of page opened
        // from TopFragment carries no SETTING key.
        activity.onMove("SettingFragment", "move_rule", null);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout).getArguments();
        assertEquals(RootActivityImpl.appConfig.getPageUrl("move_rule"), args.getString("MOVE_URL"));
        assertEquals("1", args.getString("SETTING"));

        activity.onMove("TopFragment", "move_news", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof WebFragment);
        args = activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout).getArguments();
        assertEquals(RootActivityImpl.appConfig.getPageUrl("move_news"), args.getString("MOVE_URL"));
        assertFalse(args.containsKey("SETTING"));
    }

    /**
     * A destination without its own screen opens the web screen at a page URL. The page name is
     * the action without its move_ prefix, timeline_editor here, and each value of the move's
     * bundle is added as a query parameter, so TIMELINE_ID 3 becomes "3".
     */
    @Test
    public void pagesWithoutAScreenGetTheMovesValuesAsTheirQuery() {
        AppStart.server();
        RootActivityImpl activity = AppStart.launch();
        Bundle entry = new Bundle();
        entry.putInt("TIMELINE_ID", 3);
        entry.putString("TIMELINE_DATE", "04/01/2024");

        activity.onMove("TimelineDetailFragment", "move_timeline_editor", entry);
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = Uri.parse(activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout).getArguments().getString("MOVE_URL"));
        assertEquals("timeline_editor", page.getQueryParameter("name"));
        assertEquals("3", page.getQueryParameter("TIMELINE_ID"));
        assertEquals("04/01/2024", page.getQueryParameter("TIMELINE_DATE"));
    }

    @Test
    public void maintenanceAnswerShowsTheMaintenanceAlert() {
        ShopServer server = AppStart.server();
        // With maintenance on, start-up must end in the maintenance alert with the progress
        // hidden.
        server.setMaintenance(true);
        RootActivityImpl activity = AppStart.launch();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.maintenance_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void eachScreenCanBeLeftAtOnceOrMadeAgainByARotation() {
        AppStart.server();
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        AppStart.settle(controller.get());
        AppStart.openAndLeave(controller.get(), "move_setting");
        AppStart.openAndLeave(controller.get(), "move_timeline");

        // For each destination: move there, recreate the activity as a rotation would, then expect
        // the rebuilt activity to show TopFragment with the progress hidden.
        for (String move : new String[] {"move_home", "move_stamp", "move_category", "move_setting", "move_faq", "move_timeline"}) {
            controller.get().onMove("test", move, null);
            shadowOf(Looper.getMainLooper()).idle();
            controller.recreate();
            RootActivityImpl again = controller.get();
            AppStart.settle(again);
            // The wait condition only becomes true after 1.5 s, which gives late work from the
            // rebuilt activity time to finish before the checks.
            long end = System.currentTimeMillis() + 1500;
            AppStart.waitUntil(() -> System.currentTimeMillis() > end);
            // The move name is the assertion message, so a failure names the destination.
            assertTrue(move, again.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof TopFragment);
            assertEquals(move, View.GONE, again.findViewById(R.id.progress).getVisibility());
        }
    }
}
