/*
 * Robolectric tests for the timeline feed screen. open() launches the app, taps the timeline tab,
 * waits for the grid adapter, then swaps the fragment's listener for one that records each move
 * name in moves and its arguments in moveArgs. Rows are built by calling the adapter directly, and
 * at() walks into a row by child indexes. The default locale is saved when the test instance is
 * created and restored after each test, because the date test changes it.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;
import util.AppFileStorage;

@RunWith(RobolectricTestRunner.class)
public class TimelineDetailFragmentTest {
    /**
     * The locale is captured when the instance is created, before any test changes it;
     * restoreLocale puts it back.
     */
    final Locale locale = Locale.getDefault();
    /**
     * The server is set up as a field initializer, so tests can change its JSON before calling
     * open().
     */
    ShopServer server = AppStart.server();
    RootActivityImpl activity;
    GridView grid;
    final List<String> moves = new ArrayList<>();
    final List<Bundle> moveArgs = new ArrayList<>();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Starts the app, taps the timeline tab and waits for the feed; records the moves it sends.
     */
    void open() {
        activity = AppStart.launch();
        activity.tabBar.findViewWithTag("move_timeline").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimelineDetailFragment fragment = (TimelineDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        grid = fragment.getView().findViewById(R.id.gridView1);
        AppStart.waitUntil(() -> grid.getAdapter() != null);
        // The listener is replaced only after the feed has loaded, so only moves from later taps
        // are recorded.
        fragment.fragmentListener = AppStart.recordingMoves(activity, moves, moveArgs);
    }

    ViewGroup row(int position) {
        // Passing a null view asks the adapter to build a new row for the position.
        return (ViewGroup) grid.getAdapter().getView(position, null, grid);
    }

    /**
     * A view of a row by its path: 0 is the date part (background, line, circle, date, year,
     * point), 1 the comment part (text, edit, how-to; then the two thumbnail rows).
     */
    static View at(ViewGroup row, int... path) {
        View view = row;
        for (int i : path) {
            // Each index picks a child of the current group; a path that runs through a view with
            // no children throws a ClassCastException.
            view = ((ViewGroup) view).getChildAt(i);
        }
        return view;
    }

    static String text(ViewGroup row, int... path) {
        return ((TextView) at(row, path)).getText().toString();
    }

    @Test
    public void feedShowsDatesRowsAndThumbnailsNewestAtTheBottom() throws Exception {
        // The server may list the newest first; the feed still ends with it.
        JSONArray entries = server.get("timeline").getJSONArray("entries");
        JSONArray reversed = new JSONArray();
        // Copies the entries in reverse order, so the server lists the newest entry first.
        for (int i = entries.length() - 1; i >= 0; i--) {
            reversed.put(entries.get(i));
        }
        server.get("timeline").put("entries", reversed);
        open();

        assertEquals(4, grid.getCount());
        // The selection sits on the last row, index 3, so the newest entry is the one in view.
        assertEquals(3, grid.getSelectedItemPosition());
        ViewGroup first = row(0), shop = row(1), user = row(2), last = row(3);
        assertEquals(View.VISIBLE, at(first, 0, 2).getVisibility());
        assertEquals("04/01", text(first, 0, 3));
        assertEquals(View.VISIBLE, at(first, 1, 0, 2).getVisibility());
        // Same day: a point instead of a date circle.
        assertEquals(View.GONE, at(shop, 0, 2).getVisibility());
        assertEquals(View.VISIBLE, at(shop, 0, 5).getVisibility());
        assertEquals("Thank you for your visit today!", text(shop, 1, 0, 0));
        // The shop entry's edit button is INVISIBLE rather than GONE, so it keeps its place in the
        // row.
        assertEquals(View.INVISIBLE, at(shop, 1, 0, 1).getVisibility());
        assertEquals(View.VISIBLE, at(user, 1, 0, 1).getVisibility());
        assertEquals(View.GONE, at(user, 1, 0, 2).getVisibility());
        assertEquals(View.VISIBLE, at(last, 0, 2).getVisibility());
        assertEquals("04/12", text(last, 0, 3));
        assertEquals("Booked my next visit.", text(last, 1, 0, 0));

        // The shop entry fills both thumbnail rows, two images in each.
        for (int[] slot : new int[][] {{0, 0}, {0, 1}, {1, 0}, {1, 1}}) {
            ImageView thumbnail = (ImageView) at(shop, 1, 1, slot[0], slot[1]);
            AppStart.waitUntil(() -> thumbnail.getDrawable() != null);
        }
        ImageView userThumbnail = (ImageView) at(user, 1, 1, 0, 0);
        AppStart.waitUntil(() -> userThumbnail.getDrawable() != null);
        // A single user image leaves the second slot of the first row invisible and hides the
        // second row entirely.
        assertEquals(View.INVISIBLE, at(user, 1, 1, 0, 1).getVisibility());
        assertEquals(View.GONE, at(user, 1, 1, 1).getVisibility());
        assertEquals(View.GONE, at(last, 1, 1, 0).getVisibility());
    }

    @Test
    public void thumbnailTapMagnifiesAndLongPressOpensTheImageMenu() {
        open();
        ImageView thumbnail = (ImageView) at(row(1), 1, 1, 1, 0);
        AppStart.waitUntil(() -> thumbnail.getDrawable() != null);

        thumbnail.performClick();
        Dialog large = ShadowDialog.getLatestDialog();
        assertTrue(large.isShowing());
        // The enlarged dialog shows the same Drawable instance as the thumbnail.
        assertSame(thumbnail.getDrawable(), findImage(large.getWindow().getDecorView()).getDrawable());

        thumbnail.performLongClick();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Show large, Save image", String.join(", ", items));
    }

    static ImageView findImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        // Searches the view tree depth first and returns the first ImageView found, or null if
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView image = findImage(((ViewGroup) view).getChildAt(i));
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    @Test
    public void editAndHowtoButtonsAndInstallTextSendTheirMoves() {
        open();
        ViewGroup first = row(0), shop = row(1), user = row(2);

        at(user, 1, 0, 1).performClick();
        at(first, 1, 0, 2).performClick();
        at(first, 1, 0, 0).performClick();
        at(shop, 1, 0, 0).performClick();

        // Four taps yield three moves: the shop entry's comment text sends none, while the first
        // entry's how-to button and its text both send the how-to move.
        assertEquals(List.of("move_timeline_editor", "move_timeline_howto", "move_timeline_howto"), moves);
        // The editor move carries the user entry's id and its date as month/day/year.
        assertEquals(3, moveArgs.get(0).getInt("TIMELINE_ID"));
        assertEquals("04/01/2024", moveArgs.get(0).getString("TIMELINE_DATE"));
    }

    @Test
    public void openingTheFeedMarksItRead() throws Exception {
        AppFileStorage storage = AppFileStorage.getInstance(RuntimeEnvironment.getApplication());
        // A marker stored before opening must be cleared by opening the feed.
        storage.setValue("timeline_marker", "1");
        open();

        assertEquals("", storage.getValue(activity.timelineMarkerKey));
        JSONArray entries = server.get("timeline").getJSONArray("entries");
        // Polls until the last entry is marked read, then checks that every entry is read.
        AppStart.waitUntil(() -> entries.optJSONObject(entries.length() - 1).optBoolean("read"));
        for (int i = 0; i < entries.length(); i++) {
            assertTrue(entries.getJSONObject(i).getBoolean("read"));
        }
    }

    @Test
    public void datesFollowTheLocaleAndChangeAtMidnight() throws Exception {
        JSONArray entries = server.get("timeline").getJSONArray("entries");
        // Two entries set one minute before and after midnight fall on different days, so the last
        // row gets its own date circle.
        entries.getJSONObject(2).put("date", "2024-04-01 23:59:00");
        entries.getJSONObject(3).put("date", "2024-04-02 00:01:00");
        String[][] cases = {
            {"ja_JP", "04/02", "2024", "2024/04/01"},
            {"zh_TW", "04/02", "2024", "2024/04/01"},
            // Thai dates count years in the Buddhist era.
            {"th_TH", "02/04", "2567", "01/04/2567"},
            {"vi_VN", "02/04", "2024", "01/04/2024"},
            {"en_US", "04/02", "2024", "04/01/2024"},
            {"de_DE", "04/02", "2024", "04/01/2024"},
        };
        for (String[] c : cases) {
            String[] parts = c[0].split("_");
            Locale.setDefault(new Locale(parts[0], parts[1]));
            // Recorded moves are cleared for each locale, so index 0 holds this case's editor move
            // after open() relaunches the app.
            moves.clear();
            moveArgs.clear();
            open();
            ViewGroup user = row(2), last = row(3);
            assertEquals(c[0], View.GONE, at(user, 0, 2).getVisibility());
            assertEquals(c[0], View.VISIBLE, at(last, 0, 2).getVisibility());
            assertEquals(c[0], c[1], text(last, 0, 3));
            assertEquals(c[0], c[2], text(last, 0, 4));
            at(user, 1, 0, 1).performClick();
            assertEquals(c[0], c[3], moveArgs.get(0).getString("TIMELINE_DATE"));
        }
    }
}
