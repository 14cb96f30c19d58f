package jp.gartador.kagayaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kagayaapp.fragment.SettingsFragment;
import jp.gartador.kagayaapp.fragment.ui.components.SettingsListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/**
 * The omise app's settings screen (SettingsFragment.kt), opened from the tab bar after the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The host, recording every destination that it is asked for.
     */
    public static class Host extends RootActivityImpl {
        /**
         * Parallel lists: args at index i is the bundle given with the move at index i, or null
         * when there was none.
         */
        final List<String> moves = new ArrayList<>();
        final List<Bundle> args = new ArrayList<>();

        /**
         * Records the move, then lets RootActivityImpl handle it. A row whose destination becomes
         * the web screen therefore records two moves: its own, then move_web.
         */
        @Override
        public void onMove(String fragmentName, String action, Bundle bundle) {
            moves.add(action);
            args.add(bundle);
            super.onMove(fragmentName, action, bundle);
        }
    }

    ShopServer server = AppStart.server();

    JSONObject settings() {
        return server.get("settings");
    }

    /**
     * Favourites are off unless a test turns them on again.
     */
    @Before
    public void withoutFavourites() throws Exception {
        settings().put("favoriteEnabled", false);
    }

    Host start() throws Exception {
        // Set before the activity is built, so the start-up load already sees it.
        settings().put("omiseApp", true);
        Host a = Robolectric.buildActivity(Host.class).setup().get();
        AppStart.settle(a);
        return a;
    }

    static SettingsListView open(Host a) {
        a.onMove("TabBar", "move_setting", null);
        return shown(a);
    }

    /**
     * The list of the settings screen once it is shown and loaded.
     */
    static SettingsListView shown(Host a) {
        // The screen counts as shown only when the fragment is in the content frame and the
        // progress is hidden again, so its load has finished.
        AppStart.waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof SettingsFragment
                && a.findViewById(R.id.progress).getVisibility() == View.GONE);
        // The move_setting that opened the screen is dropped, so tests see only the moves of their
        // own clicks.
        a.moves.clear();
        a.args.clear();
        SettingsFragment f = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        return (SettingsListView) ((ViewGroup) f.getView()).getChildAt(0);
    }

    static View row(SettingsListView list, int position) {
        // Rows off screen have no view holder, so the list is scrolled to the position and laid
        // out at a fixed 480x800 before the holder is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The first text of a row; "" for a row without one (a section gap).
     */
    static String title(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Searches depth-first; the condition rechecks ViewGroup, so any other kind of view loops
        // zero times and gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = title(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    static List<String> titles(SettingsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(title(row(list, i)));
        }
        return titles;
    }

    /**
     * Taps the first row whose title matches; a missing row fails the test.
     */
    static View click(SettingsListView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (title.equals(title(row))) {
                row.performClick();
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * With favourites on and two favourite shop ids, the block shows its title, the register row
     * and one row per shop, for 32 rows in all, section gaps included.
     */
    @Test
    public void rowsFollowTheFlagsWithTheFavouriteShopRows() throws Exception {
        settings().put("favoriteEnabled", true);
        server.get("favorites").put("favoriteShopIds", new JSONArray("[3,1]"));
        SettingsListView list = open(start());

        List<String> titles = titles(list);
        assertEquals(32, titles.size());
        assertEquals(Arrays.asList("", "Favourite shops", "Register a shop", "Kagaya Books", "Kagaya Bakery", "", "Registration",
                "Change your account", "Move to another device", "Restore your data", "", "Log in", "Register",
                "", "Notifications", "Receive the news", "", "Support", "FAQ", "How to use the app", "Tell a friend", "Contact us",
                "", "About the app", "Version", "Licences", "Terms of use", "Privacy policy", "", "", "", ""), titles);
        // Row 24 is Version; its value sits in the second child of the row's first child.
        assertEquals("1.0.0 (1)", ((TextView) ((ViewGroup) ((ViewGroup) row(list, 24)).getChildAt(0)).getChildAt(1)).getText().toString());
        // Shop rows are disabled, while the register row can be tapped.
        assertFalse(row(list, 3).isEnabled());
        assertTrue(row(list, 2).isEnabled());
    }

    @Test
    public void customerStatusShowsProgressWhileLoadingThenTheCustomerRows() throws Exception {
        server.get("customer").put("isCustomer", true);
        Host a = start();
        View progress = a.findViewById(R.id.progress);
        // The server object's lock is held across the move and the progress check, so the customer
        // answer is expected to still be pending there; the list is read only after the lock is
        // released.
        synchronized (server) {
            a.onMove("TabBar", "move_setting", null);
            AppStart.waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof SettingsFragment);
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        // open() moves to the settings screen again and waits for it to finish loading.
        SettingsListView list = open(a);

        List<String> titles = titles(list);
        assertTrue(titles.contains("Change your customer account"));
        assertFalse(titles.contains("Log in"));
        // A customer gets 24 rows: the customer account row appears and Log in does not.
        assertEquals(24, titles.size());
    }

    @Test
    public void customerStatusInMaintenanceShowsTheMaintenanceMessage() throws Exception {
        Host a = start();
        // Maintenance is turned on after start, so start-up succeeds and only the settings
        // screen's own load fails.
        server.setMaintenance(true);
        open(a);

        AppStart.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.maintenance_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void oneErrorShowsOneAlertAfterBack() throws Exception {
        Host a = start();
        server.setMaintenance(true);
        SettingsListView list = open(a);
        for (int i = 0; i < 2; i++) {
            click(list, "Terms of use");
            // Terms of use leaves the settings screen; back returns to it, which loads again and
            // fails again.
            AppStart.waitUntil(() -> !(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof SettingsFragment));
            a.getOnBackPressedDispatcher().onBackPressed();
            list = shown(a);
        }

        // Three errors: on opening and on each return.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newsRowIsSavedAtTheServer() throws Exception {
        SettingsListView list = open(start());
        assertTrue(RootActivityImpl.userInfo.isNewsPublish());

        View row = click(list, "Receive the news");

        AppStart.waitUntil(() -> !server.get("user").optBoolean("newsPublish"));
        assertFalse(RootActivityImpl.userInfo.isNewsPublish());
        // Saving the news flag leaves the member number as it was.
        assertEquals("123", RootActivityImpl.userInfo.getMemberNumber());
        // The checkbox is the second child of the row's first child, and it must follow the saved
        // value.
        assertFalse(((CheckBox) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1)).isChecked());
    }

    @Test
    public void tellAFriendSharesTheInvitation() throws Exception {
        Host a = start();
        click(open(a), "Tell a friend");

        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The invitation holds the app page's URL and the user's member number, 123.
        assertEquals("Kagaya is the app of our shops. Get it here:\nhttp://127.0.0.1:18931/api/page?name=app\n"
                + "When you sign up, enter the member number of the friend who told you (123).", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loginRegisterAndAccountChangeRows() throws Exception {
        Host a = start();
        SettingsListView list = open(a);

        click(list, "Change your account");
        assertEquals("move_user_account_change", a.moves.get(0));
        // The default is true, so a false result proves USER_LOGIN was put in the bundle as false.
        assertFalse(a.args.get(0).getBoolean("USER_LOGIN", true));
        a.moves.clear();
        click(list, "Log in");
        click(list, "Register");
        // Log in and Register each record two moves: the row's own action, then move_web for the
        // page it turns into.
        assertEquals(Arrays.asList("move_user_account_login", "move_web", "move_user_account_register", "move_web"), a.moves);
        assertEquals("http://127.0.0.1:18931/api/page?name=account_register", a.args.get(a.args.size() - 1).getString("MOVE_URL"));
    }

    @Test
    public void supportAndAboutRowsReachTheirDestinations() throws Exception {
        Host a = start();
        SettingsListView list = open(a);

        List<String> reached = new ArrayList<>();
        // Only the first recorded move of each click is kept.
        for (String title : new String[] {"FAQ", "How to use the app", "Contact us", "Licences", "Terms of use", "Privacy policy"}) {
            a.moves.clear();
            a.args.clear();
            click(list, title);
            reached.add(a.moves.get(0));
        }
        assertEquals(Arrays.asList("move_faq", "move_howto", "move_contact", "move_license", "move_rule", "move_privacy"), reached);
        // After the last click the lists still hold its two moves, so args index 1 is the move_web
        // bundle for the privacy page.
        assertEquals(Arrays.asList("move_privacy", "move_web"), a.moves);
        assertEquals("http://127.0.0.1:18931/api/page?name=privacy", a.args.get(1).getString("MOVE_URL"));
    }

    @Test
    public void rowRules() throws Exception {
        // No favourite flags: no favourite block, the user block comes first.
        List<String> titles = titles(open(start()));
        assertEquals(27, titles.size());
        assertEquals(Arrays.asList("", "Registration"), titles.subList(0, 2));

        // The shop list flag alone builds the block; with no favourites it holds the register row only.
        server = AppStart.server();
        settings().put("shopListEnabled", true).put("favoriteEnabled", false);
        server.get("favorites").put("favoriteShopIds", new JSONArray());
        titles = titles(open(start()));
        assertEquals(30, titles.size());
        assertEquals(Arrays.asList("", "Favourite shops", "Register a shop", "", "Registration"), titles.subList(0, 5));

        // Members login: no register row.
        server = AppStart.server();
        settings().put("membersLogin", true).put("favoriteEnabled", false);
        titles = titles(open(start()));
        // 26 rows: one fewer than the default 27, the missing one being Register.
        assertEquals(26, titles.size());
        assertTrue(titles.contains("Log in"));
        assertFalse(titles.contains("Register"));
    }

    @Test
    public void rowBranches() throws Exception {
        settings().put("membersLogin", true).put("introductionGuideEnabled", true).put("omiseSearch", true);
        settings().put("faqUrl", "http://127.0.0.1:18931/api/page?name=faq");
        Host a = start();
        SettingsListView list = open(a);

        // The members page gets the member number, seven digits, as a further query parameter.
        click(list, "Log in");
        assertEquals("move_web", a.moves.get(0));
        // Member number 123, padded to seven digits, becomes 0000123.
        assertEquals("http://127.0.0.1:18931/api/page?name=members&members=0000123", a.args.get(0).getString("MOVE_URL"));

        // An FAQ page in the settings opens in the web screen as a settings page.
        a.moves.clear();
        a.args.clear();
        click(list, "FAQ");
        assertEquals("move_web", a.moves.get(0));
        assertEquals("http://127.0.0.1:18931/api/page?name=faq", a.args.get(0).getString("MOVE_URL"));
        assertEquals("1", a.args.get(0).getString("SETTING"));

        // The introduction guide takes the how-to; the shop search takes the contact.
        a.moves.clear();
        a.args.clear();
        click(list, "How to use the app");
        click(list, "Contact us");
        // Each click records two moves, so the flagged bundles sit at indexes 0 and 2.
        assertEquals(Arrays.asList("move_introduction_guide", "move_web", "move_contact_gnote", "move_web"), a.moves);
        assertTrue(a.args.get(0).getBoolean("IS_HOW_TO_USE"));
        assertTrue(a.args.get(2).getBoolean("IS_APP_OMISE_SEARCH"));
    }
}
