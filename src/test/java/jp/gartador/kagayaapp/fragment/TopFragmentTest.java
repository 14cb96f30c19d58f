/*
 * Checks the home screen under Robolectric against a local shop server, whose settings and user
 * JSON each test edits before building the activity. start builds the Host activity, settles it,
 * waits for the home content, and clears the recorded moves, so each test's moves list holds only
 * what its own taps caused. Helpers walk the view tree for buttons, web views and page dots. They
 * also advance the main looper's clock, so timed behaviour such as banner slides and the delay
 * between a press and its move can be checked at exact moments. Settings edited between two calls
 * to start take effect in the next start, and several tests rely on that.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.method.PageControlView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import server.ShopServer;

import util.AppFileStorage;
import widget.NavButton;

@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {
    /**
     * Base of the server's page URLs; a page name is appended to it to build the expected move and
     * load URLs.
     */
    static final String PAGE = "http://127.0.0.1:18931/api/page?name=";

    /**
     * The app's host, recording each destination that reaches onMove (with its MOVE_URL). It shows
     * only the home screen, and passes a page destination on as the host does, so that the home
     * screen stays for the next tap.
     */
    public static class Host extends RootActivityImpl {
        /**
         * Each entry is the action alone when no arguments came, otherwise the action, a space and
         * the MOVE_URL argument.
         */
        final List<String> moves = new ArrayList<>();

        @Override
        public void onMove(String fragmentName, String action, Bundle args) {
            // A page destination handed to super comes back as a second call carrying move_web and
            // its MOVE_URL, so a news tap records "move_news" and then "move_web " + PAGE +
            // "news"; the expected lists hold these pairs.
            moves.add(args == null ? action : action + " " + args.getString("MOVE_URL"));
            // Only home and actions for which appConfig has a page URL reach the real host; any
            // other action stops here, so a stamp tap records one entry and the top fragment stays
            // in place for the next tap.
            if (action.equals("move_home") || appConfig.getPageUrl(action) != null) {
                super.onMove(fragmentName, action, args);
            }
        }
    }

    /**
     * Live JSON objects from the server: edits made to them before start shape the screen that
     * start builds.
     */
    JSONObject settings, user;
    /**
     * Holds the latest activity's controller, so tests can pause and resume it.
     */
    ActivityController<Host> controller;

    @Before
    public void server() throws Exception {
        ShopServer server = AppStart.server();
        // Turns the member query on for every test here; the home web page carries members=...
        // unless a test turns it off.
        settings = server.get("settings").put("useMembersQuery", true);
        user = server.get("user");
    }

    /**
     * The wait holds the test until the top frame has a second child, meaning the home content is
     * in place; clearing moves drops any moves made during start-up.
     */
    Host start() {
        controller = Robolectric.buildActivity(Host.class).setup();
        Host a = controller.get();
        AppStart.settle(a);
        AppStart.waitUntil(() -> ((ViewGroup) a.findViewById(R.id.top_frame)).getChildCount() > 1);
        a.moves.clear();
        return a;
    }

    /**
     * The top fragment is whatever sits in contentLayout; the cast fails if another screen is
     * showing.
     */
    static TopFragment top(Host a) {
        return (TopFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
    }

    /**
     * Depth-first collection with each parent before its children, in child order, so an index
     * such as buttons.get(1) follows layout order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof test in the loop condition ends the loop at once for a view that has no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> List<T> find(Activity a, Class<T> type) {
        return find(a.findViewById(R.id.contentLayout), type);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due within
     * that span.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One second covers the delay between a button press and its move that
     * standardButtonsPressThenMove measures.
     */
    static void tapAndWait(View view) {
        view.performClick();
        idle(1000);
    }

    /**
     * Finds the selected dot by comparing each dot's GradientDrawable fill colour with
     * page_dot_selected; returns -1 when no dot matches.
     */
    static int selectedDot(PageControlView dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int color = ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
            if (color == dots.getResources().getColor(R.color.page_dot_selected, null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first web view under contentLayout; this throws if the home screen has none.
     */
    WebView web(Host a) {
        return find(a, WebView.class).get(0);
    }

    // ---- the jobs, from the app's start

    @Test
    public void bannerAdvancesByItselfAndADotShowsItsPage() {
        Host a = start();
        ViewPager pager = a.findViewById(R.id.viewPager);
        PageControlView dots = find(a, PageControlView.class).get(0);
        // Four pages for three dots: the extra page is the copy of the first image that the wrap
        // passes through.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // Slides at 550 ms, then every 3000 ms; the copy of the first image at 9550 wraps to it at 10100.
        idle(4550);
        // 4550 ms lands after the first slide and before the second one.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, selectedDot(dots));
        idle(5250);
        // 4550 + 5250 = 9800 ms lands on the copy at index 3, which lights the first dot.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(0, selectedDot(dots));
        idle(600);
        // 10400 ms is past the wrap back to page 0 at 10100.
        assertEquals(0, pager.getCurrentItem());

        // A dot tap moves the pager straight to that page, without waiting for the timer.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, selectedDot(dots));
        // The images come from the server.
        AppStart.waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void standardButtonsPressThenMove() {
        Host a = start();
        List<NavButton> buttons = find(a, NavButton.class);
        // The seed's standard layout has five buttons.
        assertEquals(5, buttons.size());
        buttons.get(1).performClick();
        // Right after the press nothing has moved; the move arrives only after the looper has run
        // for a second.
        assertTrue(a.moves.isEmpty());
        idle(1000);
        assertEquals(Arrays.asList("move_stamp"), a.moves);
        tapAndWait(buttons.get(4));
        assertEquals(Arrays.asList("move_stamp", "move_news", "move_web " + PAGE + "news"), a.moves);
    }

    @Test
    public void jsonPlacedButtonsShowUnlessHiddenAndMove() throws Exception {
        // button2 sets top_visible to false and should not appear; the other two carry a suffix
        // after a comma in their type.
        settings.put("topLayoutEnabled", true).put("webFooterEnabled", false).put("buttons", new JSONObject("{"
                + "button1: {type: 'stamp,true', x_position: 0, y_position: 0.1},"
                + "button2: {type: 'news', x_position: 0.5, y_position: 0.1, top_visible: false},"
                + "button3: {type: 'column,false', x_position: 0.5, y_position: 0.4}}"));
        Host a = start();
        List<NavButton> buttons = find(a, NavButton.class);
        // Only button1 and button3 remain, and each button's tag is its JSON key.
        assertEquals(2, buttons.size());
        assertEquals("button3", buttons.get(1).getTag());
        tapAndWait(buttons.get(1));
        // The column button moves with its action as move_column, the part after the comma
        // dropped, followed by its page.
        assertEquals(Arrays.asList("move_column", "move_web " + PAGE + "column"), a.moves);
    }

    @Test
    public void recruitButtonsOpenTheirPages() throws Exception {
        settings.put("recruitMode", true);
        Host a = start();
        List<NavButton> buttons = find(a, NavButton.class);
        // Recruit mode shows three buttons; each tap records only a move_web entry with its page,
        // with no named move before it.
        assertEquals(3, buttons.size());
        for (NavButton button : buttons) {
            tapAndWait(button);
        }
        assertEquals(Arrays.asList("move_web " + PAGE + "arbeit", "move_web " + PAGE + "shain", "move_web " + PAGE + "night"), a.moves);
    }

    @Test
    public void zuttorideButtonsMoveAndThePhotoTileIsPickedAndReset() throws Exception {
        settings.put("zuttorideMode", true);
        Host a = start();
        List<NavButton> buttons = find(a, NavButton.class);
        assertEquals(5, buttons.size());
        for (NavButton button : buttons) {
            tapAndWait(button);
        }
        // Stamp is the only button with no page entry, as the Host lets no move through for it.
        assertEquals(Arrays.asList("move_loadservice", "move_web " + PAGE + "loadservice",
                "move_zuttoride_login", "move_web " + PAGE + "zuttoride_login", "move_stamp",
                "move_web " + PAGE + "column", "move_news", "move_web " + PAGE + "news"), a.moves);

        // The photo tile: a tap opens a chooser, and a long press offers to reset it.
        ImageView tile = top(a).uploadImageView;
        Drawable placeholder = tile.getDrawable();
        tile.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/picked/1");
        // The picked URI has to resolve to real image bytes, so a bundled PNG is registered under
        // it.
        shadowOf(a.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/assets/design/top_btn_stamp.png"))));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle(100);
        String path = AppFileStorage.getInstance(a).getUploadImagePath();
        // Passing the path as the message shows it in the failure output if the file is missing.
        assertTrue(path, Files.exists(Paths.get(path)));
        assertNotSame(placeholder, tile.getDrawable());

        // Confirming the long-press dialog clears the stored path to "" and puts the fragment's
        // uploadBitmap back on the tile.
        tile.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("", AppFileStorage.getInstance(a).getUploadImagePath());
        assertSame(top(a).uploadBitmap, ((BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void webPageSendsClientHeadersOrTheMemberQuery() throws Exception {
        // legacyTop gives the home screen a web page; with serviceTop the service page loads with
        // the client headers and no member query.
        settings.put("legacyTop", true).put("serviceTop", true);
        ShadowWebView page = shadowOf(web(start()));
        assertEquals(PAGE + "service", page.getLastLoadedUrl());
        assertEquals("kagaya-client", page.getLastAdditionalHttpHeaders().get("X-Pallet-Client-Id"));
        assertEquals("kagaya-secret", page.getLastAdditionalHttpHeaders().get("X-Pallet-Client-Secret"));

        settings.put("serviceTop", false);
        page = shadowOf(web(start()));
        // With serviceTop off the home page loads with the member query, joined with & because the
        // URL already has a query.
        assertEquals(PAGE + "home&members=0000123", page.getLastLoadedUrl());
    }

    @Test
    public void webFooterButtonsFollowThePageHistory() throws Exception {
        settings.put("legacyTop", true).put("webFooterEnabled", true);
        Host a = start();
        WebView view = web(a);
        ShadowWebView page = shadowOf(view);
        View back = a.findViewById(R.id.top_footer_Button1), next = a.findViewById(R.id.top_footer_Button2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_footer).getVisibility());
        // Two history entries with the current one last: onPageFinished enables back and disables
        // next.
        page.pushEntryToHistory(PAGE + "home");
        page.pushEntryToHistory(PAGE + "news");
        page.getWebViewClient().onPageFinished(view, PAGE + "news");
        assertTrue(back.isEnabled());
        assertFalse(next.isEnabled());

        // After goBack the test reports the home page as finished, so back turns off and next
        // turns on.
        back.performClick();
        page.getWebViewClient().onPageFinished(view, PAGE + "home");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(back.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(1, page.getGoForwardInvocations());
        // Button4 reloads the page.
        a.findViewById(R.id.top_footer_Button4).performClick();
        assertEquals(1, page.getReloadInvocations());
        // Button3 opens the web view's current URL outside the app.
        a.findViewById(R.id.top_footer_Button3).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(view.getUrl(), open.getDataString());
    }

    @Test
    public void webFooterStaysHiddenWithoutAHomeWebPage() throws Exception {
        // The seed's home: the standard buttons, with webFooterEnabled on.
        Host a = start();
        assertEquals(View.GONE, a.findViewById(R.id.top_footer).getVisibility());
        // zuttoride mode also keeps the footer hidden.
        settings.put("zuttorideMode", true);
        assertEquals(View.GONE, start().findViewById(R.id.top_footer).getVisibility());
    }

    @Test
    public void sslWarningLoadsNoPageAndItsCancelGoesBackInTheHomePage() throws Exception {
        settings.put("legacyTop", true);
        Host a = start();
        WebView view = web(a);
        // Going back is possible, so a cancel can step back.
        shadowOf(view).setCanGoBack(true);
        List<String> answers = new ArrayList<>();
        // Records every answer the handler gets.
        SslErrorHandler ssl = WebFragmentTest.recording(answers);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, ssl, null);
        // The positive button still answers cancel and does not go back; only the negative button
        // steps back, once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        shadowOf(view).getWebViewClient().onReceivedSslError(view, ssl, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), answers);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void aDragScrollsTheHomePageUntilItsEdgeThenTheScreen() throws Exception {
        settings.put("legacyTop", true);
        WebView view = web(start());
        // The drag starts at y 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.scrollTo(0, 100);
        // Down, on a page scrolled away from its top: the page takes it.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 50, 0));
        assertTrue(shadowOf(view).getDisallowInterceptTouchEvent());
        // With the page at its top, a further downward move is handed back to the screen.
        view.scrollTo(0, 0);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 100, 0));
        assertFalse(shadowOf(view).getDisallowInterceptTouchEvent());
    }

    @Test
    public void webLinksStayOrOpenOutside() throws Exception {
        settings.put("legacyTop", true);
        Host a = start();
        WebView view = web(a);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A page on the same server stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "news"));
        // A tel: link opens outside with the same URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0312345678"));
        assertEquals("tel:0312345678", shadowOf(a).getNextStartedActivity().getDataString());
        String line = "intent://msg/text/hi#Intent;scheme=line;package=jp.naver.line.android;end";
        // An intent link opens the store page for the package it names.
        assertTrue(client.shouldOverrideUrlLoading(view, line));
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void backKeyGoesBackInThePageThenLeaves() throws Exception {
        settings.put("legacyTop", true).put("handlesBackKey", true);
        Host a = start();
        WebView view = web(a);
        shadowOf(view).pushEntryToHistory(PAGE + "home");
        shadowOf(view).pushEntryToHistory(PAGE + "news");
        // The web view's own key handling stands in for the system's, which calls the key listener.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind it, the first press goes back once and is consumed, so the activity
        // stays.
        assertTrue(keys.onKey(view, KeyEvent.KEYCODE_BACK, press));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // The second press is not consumed, and the activity finishes.
        assertFalse(keys.onKey(view, KeyEvent.KEYCODE_BACK, press));
        assertTrue(a.isFinishing());
    }

    // ---- the rules that the jobs rest on

    @Test
    public void twoImagesSlideBackAndForthAndNoLoopStaysPut() throws Exception {
        // Dropping the third image leaves two; the adapter then has no copy page, so the pager
        // slides forward and back.
        settings.getJSONArray("topImages").remove(2);
        Host a = start();
        ViewPager pager = a.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // One slide by 4550 ms gives page 1, and the next at 7550 ms gives page 0.
        idle(550 + 3000 + 1000);
        assertEquals(1, pager.getCurrentItem());
        idle(3000);
        assertEquals(0, pager.getCurrentItem());

        // With slideLoop off, the pager stays on page 0 for ten seconds.
        settings.put("slideLoop", false);
        pager = start().findViewById(R.id.viewPager);
        idle(10000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void jsonButtonsStandBelowTheBannerOrFreelyOnTheScreen() throws Exception {
        settings.put("topLayoutEnabled", true).put("webFooterEnabled", false).put("buttons", new JSONObject("{"
                + "button1: {type: 'stamp', x_position: 0, y_position: 0.1},"
                + "button2: {type: 'news', x_position: 0.5, y_position: 0.4}}"));
        Host a = start();
        List<NavButton> buttons = find(a, NavButton.class);
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) buttons.get(0).getLayoutParams();
        FrameLayout.LayoutParams last = (FrameLayout.LayoutParams) buttons.get(1).getLayoutParams();
        // Below the banner: 536 + 74 design units, then 445 units for the button area (at 320 px, half a unit each).
        assertEquals(305 + 22, first.topMargin);
        assertEquals(305 + 89, last.topMargin);
        // x_position 0.5 of the 320 px width.
        assertEquals(160, last.leftMargin);
        assertEquals(10, first.bottomMargin);
        assertEquals(a.tabBar.getHeight(), last.bottomMargin);

        settings.put("bannerStyle", "free");
        a = start();
        first = (FrameLayout.LayoutParams) find(a, NavButton.class).get(0).getLayoutParams();
        // Free: a share of the screen's height less 200 design units.
        assertEquals((int) ((a.getScreenHeight() - 100) * 0.1), first.topMargin);
    }

    @Test
    public void memberNumberQueryIsAddedOnceAndOnlyForMembers() throws Exception {
        settings.put("legacyTop", true);
        Host a = start();
        // The seed member number appears padded to seven digits, and neither a reload nor a pause
        // and resume appends the query a second time.
        assertEquals(PAGE + "home&members=0000123", shadowOf(web(a)).getLastLoadedUrl());
        top(a).reloadTopUrl();
        controller.pause().resume();
        assertEquals(PAGE + "home&members=0000123", shadowOf(web(a)).getLastLoadedUrl());

        // An empty member number leaves the home page without the query.
        user.put("memberNumber", "");
        assertEquals(PAGE + "home", shadowOf(web(start())).getLastLoadedUrl());
        // A member page with no member number yet; the page keeps the home page's link handling.
        settings.put("homeUrl", PAGE + "member");
        WebView view = web(start());
        // A member page with no number gets seven zeros.
        assertEquals(PAGE + "member&members=0000000", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0312345678"));

        user.put("memberNumber", "42");
        // With the query setting off, a homeUrl equal to memberUrl1 still gets the member query,
        // joined with ? because the URL has no query yet; "42" becomes 0000042.
        settings.put("useMembersQuery", false).put("homeUrl", "http://127.0.0.1:18931/member").put("memberUrl1", "http://127.0.0.1:18931/member");
        a = start();
        top(a).updateMembersUrl();
        // Calling it twice still leaves a single members value.
        top(a).updateMembersUrl();
        controller.pause().resume();
        assertEquals("http://127.0.0.1:18931/member?members=0000042", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void webPageIsTheCustomThenServiceThenHomeThenSiteTopPage() throws Exception {
        // The order checked here: webUrl, then terminalCode "1" for the service page, then
        // homeUrl, then the site's top page; topType "1" loads no page at all.
        settings.put("legacyTop", true).put("useMembersQuery", false).put("webUrl", PAGE + "custom");
        assertEquals(PAGE + "custom", shadowOf(web(start())).getLastLoadedUrl());
        settings.remove("webUrl");
        settings.put("terminalCode", "1");
        assertEquals(PAGE + "service", shadowOf(web(start())).getLastLoadedUrl());
        settings.put("terminalCode", "0");
        assertEquals(PAGE + "home", shadowOf(web(start())).getLastLoadedUrl());
        settings.remove("homeUrl");
        assertEquals(PAGE + "top", shadowOf(web(start())).getLastLoadedUrl());
        settings.put("topType", "1");
        assertNull(shadowOf(web(start())).getLastLoadedUrl());
    }
}
