/*
 * Drives the settings screen from the app's launch against the test server. Each test seeds shops
 * and favourites, and may change the server's "settings" object; it then calls open(), which
 * launches or reuses the activity, taps the settings tab and waits for the frame to fill. open()
 * then swaps in a listener that records moves while still passing actions to the activity. Helpers
 * find views by text or hint through a depth-first walk of the view tree. Saves are confirmed by
 * polling the server's "user" object or the app's static user and favourite state. Settings must
 * be set before open(), because the screen reads them when it is built.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;


import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.FragmentListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    ShopServer server;
    RootActivityImpl activity;
    SettingFragment setting;
    /**
     * The moves that the screen asks of the host, recorded in place of showing their screens.
     */
    final List<String> moves = new ArrayList<>();
    /**
     * The arguments of each recorded move, at the same index as its action in moves.
     */
    final List<Bundle> moveArgs = new ArrayList<>();

    @Before
    public void shops() throws Exception {
        server = AppStart.server();
        // Three shops, ids 1 to 3, that the favourite list and the favourite frame name.
        server.get("shops").put("shops", new JSONArray("[{\"shopId\":1,\"name\":\"Ginza\"},{\"shopId\":2,\"name\":\"Ueno\"},{\"shopId\":3,\"name\":\"Kanda\"}]"));
        // Id 9 has no shop, which checks that an unknown favourite adds no row.
        server.get("favorites").put("favoriteShopIds", new JSONArray("[3,9,1]"));
    }

    JSONObject settings() {
        // The settings object that the screen reads when it is built; tests change it before
        // calling open().
        return server.get("settings");
    }

    /**
     * Starts the app and taps the settings tab, then waits for the screen to build.
     */
    void open() {
        // Reuses a running activity; tests set the field to null to force a fresh launch that
        // reads changed settings.
        if (activity == null) {
            activity = AppStart.launch();
        }
        for (int i = 0; i < activity.tabBar.getChildCount(); i++) {
            // Finds the settings tab by its tag, not by its position in the tab bar.
            if ("move_setting".equals(activity.tabBar.getChildAt(i).getTag())) {
                activity.tabBar.getChildAt(i).performClick();
            }
        }
        // Runs the pending fragment transaction so the settings fragment is shown.
        shadowOf(Looper.getMainLooper()).idle();
        setting = activity.shownSettingFragment();
        FrameLayout frame = setting.getView().findViewById(R.id.setting_frame);
        // The frame is filled later than the fragment, so the test waits for its first child.
        AppStart.waitUntil(() -> frame.getChildCount() > 0);
        FragmentListener host = activity;
        // Replaced only after the build, so only moves made by later taps are recorded.
        setting.fragmentListener = new FragmentListener() {
            public void onAction(String name, String action, Object data) {
                host.onAction(name, action, data);
            }

            public void onMove(String name, String action, Bundle args) {
                moves.add(action);
                moveArgs.add(args);
            }
        };
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(setting.getView(), type, found);
        return found;
    }

    /**
     * Pre-order walk that includes the starting view itself.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    TextView text(String text) {
        for (TextView view : views(TextView.class)) {
            // Also matches the hint, so an empty field can be found by its placeholder text.
            if (text.equals(view.getText().toString()) || text.equals(String.valueOf(view.getHint()))) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Taps the row that shows the text.
     */
    void tap(String text) {
        View view = text(text);
        // Climbs from the label to the nearest ancestor that handles clicks, usually the whole
        // row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The titles of the menu rows, top to bottom.
     */
    List<String> menuRows() {
        // The menu table is the FAQ label's grandparent, and each row's second child holds its
        // title.
        ViewGroup table = (ViewGroup) text("FAQ").getParent().getParent();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return rows;
    }

    void waitForUser(String key, Object value) {
        // Uses equals, so the value's type must match what the server stores, for example Integer
        // 1 or Boolean false.
        AppStart.waitUntil(() -> value.equals(server.get("user").opt(key)));
    }

    @Test
    public void headerImageFromTheServerAndAPickedProfileImageIsRegistered() throws Exception {
        settings().put("settingImageId", "7");
        open();
        AppStart.waitUntil(() -> setting.settingImage.getDrawable() != null);

        ((View) setting.profileImage.getParent()).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An image twice the screen's width and 100 px high should shrink to the screen's width
        // and 100 × w / 2w = 50 px high.
        BufferedImage wide = new BufferedImage(activity.getScreenWidth() * 2, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(wide, "png", png);
        Uri uri = Uri.parse("content://gallery/photo/1");
        // Makes the content resolver serve the PNG bytes for the picked uri.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the gallery result to the activity as if a user had picked the image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // Wider than the screen: shrunk to the screen's width, the height kept in proportion.
        BitmapDrawable shown = (BitmapDrawable) setting.profileImage.getDrawable();
        assertEquals(activity.getScreenWidth(), shown.getBitmap().getWidth());
        assertEquals(50, shown.getBitmap().getHeight());
        waitForUser("profileImageId", 1);
        AppStart.waitUntil(() -> RootActivityImpl.userInfo.getProfileImageId() == 1);
        AppStart.waitUntil(() -> RootActivityImpl.userInfo.getProfileImageId() == 1);
        assertFalse(server.get("user").getString("profileImage").isEmpty());
    }

    @Test
    public void headerImageArrivingAfterTheLayoutIsShown() throws Exception {
        settings().put("settingImageId", "7");
        activity = AppStart.launch();
        // The server answers the image only once the screen is laid out.
        synchronized (server) {
            open();
            AppStart.waitUntil(() -> !setting.settingImage.isLayoutRequested());
        }
        // Passes only once the late image is set and the layout it caused has finished.
        AppStart.waitUntil(() -> setting.settingImage.getDrawable() != null && !setting.settingImage.isLayoutRequested());
    }

    @Test
    public void birthdayNicknameAndMailAreSaved() throws Exception {
        open();
        for (View view : views(View.class)) {
            // Clicks the clickable views that share a parent with the birthday label.
            if (view.getParent() == text("Select your birthday").getParent() && view.hasOnClickListeners()) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the result shows as 1990/05/17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once a birthday is set, its field is disabled.
        assertFalse(text("1990/05/17").isEnabled());
        waitForUser("birthday", "1990/05/17");

        List<EditText> fields = views(EditText.class);
        assertEquals("Hanako", fields.get(0).getText().toString());
        fields.get(0).setText("Taro");
        // Enter commits the field and triggers the save.
        fields.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForUser("userName", "Taro");
        fields.get(1).setText("taro@example.com");
        fields.get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForUser("mailAddress", "taro@example.com");
        assertEquals("taro@example.com", RootActivityImpl.userInfo.getMailAddress());
    }

    @Test
    public void eachPickerSavesThePickedOption() throws Exception {
        open();
        List<TextView> pickers = new ArrayList<>();
        for (TextView view : views(TextView.class)) {
            // Picker rows are clickable, cannot be edited and show the hint "Not set"; the screen
            // is expected to have four.
            if (!(view instanceof EditText) && view.hasOnClickListeners() && "Not set".equals(String.valueOf(view.getHint()))) {
                pickers.add(view);
            }
        }
        assertEquals(4, pickers.size());
        for (TextView picker : pickers) {
            picker.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Picks the second option, which gives Female, 20s, Monthly and South in the pickers'
            // order.
            shadowOf(dialog).clickOnItem(1);
        }
        assertEquals("Female", pickers.get(0).getText().toString());
        waitForUser("gender", "Female");
        waitForUser("age", "20s");
        waitForUser("attribute1", "Monthly");
        waitForUser("attribute2", "South");
    }

    @Test
    public void favouriteFrameViewChangesTheFavourites() throws Exception {
        settings().put("favoriteListEnabled", false).put("favoriteViewEnabled", true);
        open();
        // A hollow star marks a shop that is not a favourite. Tapping Ueno (id 2) adds it and
        // turns its star solid, and tapping the solid Ginza (id 1) removes it.
        tap("\u2606 Ueno");
        AppStart.waitUntil(() -> RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(2));
        assertEquals("\u2605 Ueno", text("\u2605 Ueno").getText().toString());
        tap("\u2605 Ginza");
        AppStart.waitUntil(() -> !RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(1));
    }

    @Test
    public void newsSwitchSnapsAndSavesTheFlag() throws Exception {
        open();
        SeekBar toggle = views(SeekBar.class).get(0);
        assertEquals(toggle.getMax(), toggle.getProgress());
        // Just below half of the maximum snaps to 0, and half or more snaps to the maximum. For
        // example, with a maximum of 100, 49 becomes 0 and 50 becomes 100.
        toggle.setProgress(toggle.getMax() / 2 - 1);
        shadowOf(toggle).getOnSeekBarChangeListener().onStopTrackingTouch(toggle);
        assertEquals(0, toggle.getProgress());
        waitForUser("newsPublish", false);
        toggle.setProgress(toggle.getMax() / 2);
        shadowOf(toggle).getOnSeekBarChangeListener().onStopTrackingTouch(toggle);
        assertEquals(toggle.getMax(), toggle.getProgress());
        waitForUser("newsPublish", true);
    }

    @Test
    public void dataTransferRowsOpenTheirPages() throws Exception {
        open();
        tap("Data transfer settings");
        tap("Transfer data to a new device");
        // Each tap records exactly one move, in tap order.
        assertEquals(List.of("move_settingtrans", "move_transfer"), moves);
        for (String move : moves) {
            assertNotNull(move, RootActivityImpl.appConfig.getPageUrl(move));
        }
    }

    @Test
    public void menuRowsMoveToTheirScreensAndPages() throws Exception {
        open();
        for (String row : List.of("FAQ", "How to use the app", "Guide", "Terms of use", "Privacy policy", "Licenses", "Contact", "Delete account")) {
            tap(row);
        }
        assertEquals(List.of("move_faq", "move_howto", "move_guide", "move_rule", "move_privacy", "move_license", "move_contact", "move_user_account_delete"), moves);
        // Only the moves from Guide onward are checked for a configured page URL.
        for (String page : moves.subList(2, moves.size())) {
            assertNotNull(page, RootActivityImpl.appConfig.getPageUrl(page));
        }
    }

    @Test
    public void flagsChooseTheRowsAndTheirTargets() throws Exception {
        open();
        // The default settings include the Online shop row.
        assertEquals(List.of("FAQ", "How to use the app", "Guide", "Terms of use", "Privacy policy", "Online shop", "Licenses", "Contact", "Delete account"), menuRows());
        // The favourite list: the favourites newest first; an id without a shop adds no row.
        List<String> favourites = new ArrayList<>();
        for (int i = 0; i < setting.favoriteTable.getChildCount(); i++) {
            // Each favourite row's first child holds the shop name as its first child.
            favourites.add(((TextView) ((ViewGroup) ((ViewGroup) setting.favoriteTable.getChildAt(i)).getChildAt(0)).getChildAt(0)).getText().toString());
        }
        // The seeded ids 3, 9, 1 become 1, 9, 3 when newest comes first. Id 9 has no shop, leaving
        // Ginza then Kanda.
        assertEquals(List.of("Ginza", "Kanda"), favourites);
        assertNotNull(setting.ageOptions);

        settings().put("guideEnabled", false).put("ruleEnabled", false).put("privacyEnabled", false).put("nativeContact", true)
                .put("transcodeEnabled", false).put("japanMode", true).put("languageSetting", "ja")
                .put("faqUrl", "http://127.0.0.1:18931/api/page?name=faq");
        // Forces a fresh launch so that the changed settings are read.
        activity = null;
        open();
        // Japan mode in Japanese: no how-to row, no header image, work in place of age.
        assertEquals(List.of("FAQ", "Online shop", "Licenses", "Contact", "Delete account"), menuRows());
        assertNull(setting.settingImage);
        assertNotNull(setting.workOptions);
        assertNull(setting.ageOptions);
        // With transcodeEnabled false, the transfer row is not built.
        assertTrue(views(TextView.class).stream().noneMatch(v -> v.getText().toString().equals("Transfer data to a new device")));
        tap("FAQ");
        assertEquals("move_web", moves.get(0));
        // With a faqUrl set, the FAQ row opens that URL through move_web and marks it with SETTING
        // "1".
        assertEquals("http://127.0.0.1:18931/api/page?name=faq", moveArgs.get(0).getString("MOVE_URL"));
        assertEquals("1", moveArgs.get(0).getString("SETTING"));
        // The native contact opens a mail to the contact address instead of the contact page.
        tap("Contact");
        // Contact adds no move; moves still holds only the FAQ move.
        assertEquals(1, moves.size());
        // The row starts a mailto intent to the contact address instead.
        assertEquals("mailto:contact@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkRowsGoWhereTheirOffsetsSayAndOpenTheirUrls() throws Exception {
        // Shop has offset -2, Blog has offset 4, and Hidden is disabled.
        settings().put("menuEntries", new JSONArray("[{\"title\":\"Shop\",\"iconName\":\"setting_icon_web\",\"url\":\"http://127.0.0.1:18931/api/page?name=shop\",\"enabled\":true,\"offset\":-2},"
                + "{\"title\":\"Blog\",\"iconName\":\"setting_icon_web\",\"url\":\"http://127.0.0.1:18931/api/page?name=blog\",\"enabled\":true,\"offset\":4},"
                + "{\"title\":\"Hidden\",\"iconName\":\"setting_icon_web\",\"url\":\"x\",\"enabled\":false,\"offset\":0}]"));
        open();
        // Shop sits between Privacy policy and Licenses, and Blog between Contact and Delete
        // account. Hidden and the default Online shop row are absent.
        assertEquals(List.of("FAQ", "How to use the app", "Guide", "Terms of use", "Privacy policy", "Shop", "Licenses", "Contact", "Blog", "Delete account"), menuRows());
        tap("Blog");
        assertEquals(List.of("move_web"), moves);
        assertEquals("http://127.0.0.1:18931/api/page?name=blog", moveArgs.get(0).getString("MOVE_URL"));
        // Link rows mark their move with ACCESS "1", not SETTING.
        assertEquals("1", moveArgs.get(0).getString("ACCESS"));
    }

    @Test
    public void storedBirthdayIsShownInTheLocalesOrder() throws Exception {
        server.get("user").put("birthday", "1990/05/17");
        // Saved and restored in the finally block so that the changed default locale does not leak
        // into other tests.
        Locale before = Locale.getDefault();
        try {
            // Year first for ja_JP and zh_TW, month first for en_US, day first for th and vi.
            String[][] cases = {{"ja_JP", "1990/05/17"}, {"zh_TW", "1990/05/17"}, {"en_US", "05/17/1990"}, {"th", "17/05/1990"}, {"vi", "17/05/1990"}};
            for (String[] c : cases) {
                String[] parts = c[0].split("_");
                // Codes without a country part, such as "th", build a language-only locale.
                Locale.setDefault(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
                // After the first case the activity is reused, and open() only taps the tab again.
                open();
                TextView birthday = text("Select your birthday");
                assertEquals(c[0], c[1], birthday.getText().toString());
                assertFalse(birthday.isEnabled());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
