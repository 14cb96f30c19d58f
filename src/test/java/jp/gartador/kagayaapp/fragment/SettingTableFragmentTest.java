/*
 * Exercises the expandable FAQ and how-to lists that the settings screen opens. open() puts the
 * simple and limited mode flags on the server's settings and launches the app; show() then moves
 * to a list, waits for its frame to fill, and swaps the fragment's listener for one that records
 * moves. Cells are found by Integer tags numbered from 1, so texts() reads the whole list in
 * order. Headings toggle the visibility of the cells after them and swap their arrow, and the
 * arrow is identified by the file name of its bitmap. The tests check the rows each mode builds
 * and how a list behaves when left before its build is done.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTableFragmentTest {
    /**
     * File names of the arrow bitmaps for an opened and a closed heading.
     */
    static final String OPEN = "setting_faq_icon_down.png", CLOSED = "setting_faq_icon_up.png";

    RootActivityImpl activity;
    ViewGroup list;
    final List<String> moves = new ArrayList<>();
    final List<Bundle> moveArgs = new ArrayList<>();

    /**
     * Starts the app in the given modes and moves to the FAQ or how-to list.
     */
    void open(String action, boolean simple, boolean limited) throws Exception {
        AppStart.server().get("settings").put("simpleMode", simple).put("limitedMode", limited);
        activity = AppStart.launch();
        show(action);
    }

    /**
     * Moves to a list, waits until it is built, and records the moves that it sends to the host.
     */
    void show(String action) {
        activity.onMove("SettingFragment", action, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The list fragment is whatever the content container shows after the move.
        SettingTableFragment fragment = (SettingTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        ViewGroup frame = fragment.getView().findViewById(R.id.setting_table_frame);
        // The list is built after the fragment is shown, so the test waits for the frame's first
        // child.
        AppStart.waitUntil(() -> frame.getChildCount() > 0);
        list = (ViewGroup) frame.getChildAt(0);
        // Set after the build so that only moves from later taps are recorded.
        fragment.fragmentListener = AppStart.recordingMoves(activity, moves, moveArgs);
    }

    View cell(int id) {
        // The int is boxed to an Integer tag, which findViewWithTag matches by equals.
        return list.findViewWithTag(id);
    }

    String text(int id) {
        ViewGroup cell = (ViewGroup) cell(id);
        for (int i = 0; i < cell.getChildCount(); i++) {
            // A cell's text is its first TextView child, or null if it has none.
            if (cell.getChildAt(i) instanceof TextView) {
                return ((TextView) cell.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    /**
     * The file name of the image that a cell's icon shows.
     */
    String icon(int id) {
        ViewGroup cell = (ViewGroup) cell(id);
        // The icon is the last child of the cell.
        ImageView icon = (ImageView) cell.getChildAt(cell.getChildCount() - 1);
        // Robolectric records the path a bitmap was loaded from; only the part after the last '/'
        // is kept.
        String path = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Relies on tags running from 1 to the child count with no gaps.
        for (int id = 1; id <= list.getChildCount(); id++) {
            texts.add(text(id));
        }
        return texts;
    }

    List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(activity.getString(id));
        }
        return texts;
    }

    @Test
    public void faqQuestionOpensAndClosesItsAnswerWithTheArrow() throws Exception {
        open("move_faq", false, false);

        assertEquals(18, list.getChildCount());
        // Cell 9 is a question heading, and its answer is cell 10.
        assertEquals(activity.getString(R.string.faq_stamp_get_title), text(9));
        assertEquals(View.GONE, cell(10).getVisibility());
        assertEquals(CLOSED, icon(9));

        cell(9).performClick();
        assertEquals(View.VISIBLE, cell(10).getVisibility());
        assertEquals(OPEN, icon(9));
        // Opening one question leaves the other answers, such as cell 2, hidden.
        assertEquals(View.GONE, cell(2).getVisibility());

        cell(9).performClick();
        assertEquals(View.GONE, cell(10).getVisibility());
        assertEquals(CLOSED, icon(9));
    }

    @Test
    public void howtoHeadingOpensItsTextAndDetailCellsSendSettingDetail() throws Exception {
        open("move_howto", false, false);

        cell(3).performClick();
        // Cell 3 is a heading, and its text is cell 4.
        assertEquals(View.VISIBLE, cell(4).getVisibility());
        assertEquals(OPEN, icon(3));

        // The visit history heading opens both of its detail cells.
        cell(7).performClick();
        assertEquals(View.VISIBLE, cell(8).getVisibility());
        assertEquals(View.VISIBLE, cell(9).getVisibility());

        cell(8).performClick();
        cell(9).performClick();
        assertEquals(List.of("move_setting_detail", "move_setting_detail"), moves);
        // The two detail cells send SETTING_ID 0 and 1 in list order.
        assertEquals(0, moveArgs.get(0).getInt("SETTING_ID"));
        assertEquals(1, moveArgs.get(1).getInt("SETTING_ID"));
    }

    @Test
    public void simpleModeRows() throws Exception {
        open("move_howto", true, false);

        assertEquals(strings(R.string.howto_add_member_title, R.string.howto_add_member_text,
                R.string.howto_news_title, R.string.howto_news_text_zuttoride,
                R.string.howto_request_load_service_title_zuttoride, R.string.howto_request_load_service_text_zuttoride,
                R.string.howto_stamp_title, R.string.howto_stamp_text_zuttoride,
                R.string.howto_setting_title, R.string.howto_setting_text_zuttoride), texts());
        // In simple mode cell 9 is the settings heading, and it still opens its text in cell 10.
        cell(9).performClick();
        assertEquals(View.VISIBLE, cell(10).getVisibility());

        // The FAQ keeps only its first question in simple mode.
        show("move_faq");
        assertEquals(strings(R.string.faq_spec_title, R.string.faq_spec_text), texts());
    }

    @Test
    public void limitedModeRows() throws Exception {
        open("move_howto", false, true);

        assertEquals(strings(R.string.howto_coupon_title, R.string.howto_coupon_text,
                R.string.howto_news_title, R.string.howto_news_text,
                R.string.howto_menu_title, R.string.howto_menu_text,
                R.string.howto_setting_title, R.string.howto_setting_text), texts());
        // The settings heading takes id 7 here and opens only its own text.
        cell(7).performClick();
        assertEquals(View.VISIBLE, cell(8).getVisibility());
        assertEquals(OPEN, icon(7));
    }

    @Test
    public void fullModeRows() throws Exception {
        open("move_howto", false, false);

        assertEquals(strings(R.string.howto_coupon_title, R.string.howto_coupon_text,
                R.string.howto_news_title, R.string.howto_news_text,
                R.string.howto_menu_title, R.string.howto_menu_text,
                R.string.howto_history_title, R.string.howto_history_reserve_text, R.string.howto_history_timeline_text,
                R.string.howto_introduce_title, R.string.howto_introduce_text,
                R.string.howto_stamp_title, R.string.howto_stamp_text,
                R.string.howto_setting_title, R.string.howto_setting_text,
                R.string.howto_access_title, R.string.howto_access_text), texts());
        // Detail cells carry the arrow; they open nothing themselves.
        assertEquals("setting_howto_arrow.png", icon(8));
        cell(8).performClick();
        assertEquals(View.GONE, cell(9).getVisibility());
    }

    @Test
    public void aListLeftBeforeItsBuildIsDropped() throws Exception {
        open("move_howto", false, false);
        // Opens the FAQ over the how-to list and leaves it at once, before its build can finish.
        activity.onMove("test", "move_faq", null);
        shadowOf(Looper.getMainLooper()).idle();
        SettingTableFragment faq = (SettingTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The worker thread's post comes in after the list has gone.
        faq.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The stale run leaves the progress view hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
