/*
 * Robolectric tests that drive the stamp card screen against a local test server. Each test gets
 * the server from AppStart.server(), shapes its JSON, launches the root activity, opens the card
 * from the tab bar, then acts on the card and checks both the views and the server's JSON. Images,
 * counts and server writes arrive asynchronously, so checks poll with AppStart.waitUntil instead
 * of asserting at once. Image slots are found by the tags "STAMP_n" and text slots by
 * "STAMP_TEXT_n", where n counts stamps from zero. Stamps added on the server after the card is
 * open show only after a pull.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import b6.StampCatalog;
import server.ShopServer;
import x5.StampImageCache;

@RunWith(RobolectricTestRunner.class)
public class StampFragmentTest {

    /** Opens the stamp card from the tab bar and waits until it shows count stamps. */
    static StampFragment openCard(RootActivityImpl a, int count) {
        // The tab is located by its move name rather than a fixed position, so the click reaches
        // the stamp tab wherever it sits in the bar.
        a.tabBar.getChildAt(a.tabBar.indexOf("move_stamp")).performClick();
        // Waits for slot count-1, the last of count stamps; for example, count 3 waits for
        // "STAMP_2". The null checks cover the time before the fragment and its view exist. count
        // must be at least 1, since "STAMP_-1" is never a tag.
        AppStart.waitUntil(() -> a.stampFragment != null && a.stampFragment.getView() != null
                && a.stampFragment.getView().findViewWithTag("STAMP_" + (count - 1)) != null);
        return a.stampFragment;
    }

    static void waitForCount(StampFragment f, String count) {
        // Compares the whole text, so waiting for "4" is not satisfied by "14".
        AppStart.waitUntil(() -> f.countView.getText().toString().equals(count));
    }

    /** Gives the card count plain stamps, all of them seen. */
    static void fill(ShopServer server, int count) throws Exception {
        JSONArray stamps = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Every stamp uses the code "install" and the label "4/" plus its index; for example,
            // index 2 gives "4/2".
            stamps.put(new JSONObject().put("code", "install").put("label", "4/" + i));
        }
        server.get("stamp").put("stamps", stamps);
        // Setting readStampCount to count marks every stamp as already read, so none is treated as
        // new on opening.
        server.get("user").put("readStampCount", count);
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message text sits in the platform's android.R.id.message view of the latest alert
        // built.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theCardShowsTheServersStamps() throws Exception {
        ShopServer server = AppStart.server();
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 3);
        View card = f.getView();

        // Slot 0's image is checked right after opening, while slot 2's image is polled for
        // because it may still be loading.
        assertNotNull(((ImageView) card.findViewWithTag("STAMP_0")).getDrawable());
        AppStart.waitUntil(() -> ((ImageView) card.findViewWithTag("STAMP_2")).getDrawable() != null);
        assertEquals("4/2", ((TextView) card.findViewWithTag("STAMP_TEXT_1")).getText().toString());
        // Three stamps give exactly three slots, so no fourth tag exists.
        assertNull(card.findViewWithTag("STAMP_3"));
        assertEquals("3", f.countView.getText().toString());
        // The member number is shown as text with its leading zeros kept.
        assertEquals("0000123", f.mobileNumberView.getText().toString());
        assertEquals("Collect 25 stamps for a coupon.", f.explainText.getText().toString());
        // The third stamp was new: the member has now seen it.
        AppStart.waitUntil(() -> server.get("user").optInt("readStampCount") == 3);
    }

    /** Pulls the card down, as a finger does, and lets the pull start its request. */
    static void pull(StampFragment f) throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener, so
        // reflection reads it and calls onRefresh directly, as a finished swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(f.refreshLayout)).onRefresh();
        // Advancing the main looper's clock by 200 ms runs the work the refresh posted, including
        // delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void pullToRefreshShowsANewStampAndTheFullCardIsCompleted() throws Exception {
        ShopServer server = AppStart.server();
        // With 24 read stamps on the card, one more stamp fills a 25-slot card.
        fill(server, 24);
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 24);
        // The added stamp lies beyond readStampCount (24), so it counts as new and is shown with
        // an animation.
        server.get("stamp").getJSONArray("stamps").put(new JSONObject().put("code", "install"));

        pull(f);
        AppStart.waitUntil(() -> f.getView().findViewWithTag("STAMP_24") != null);
        // Exactly one animation is attached to the new slot.
        assertEquals(1, shadowOf((View) f.getView().findViewWithTag("STAMP_24")).getAnimations().size());

        // The last stamp's animation ends the card: the host sends the completion to the server,
        // and keeps the new, empty card that it answers.
        AppStart.waitUntil(() -> server.get("stamp").optInt("completedCount") == 1);
        // After the completion, the server's stamp list is empty.
        assertEquals(0, server.get("stamp").getJSONArray("stamps").length());
        // The catalog is static on RootActivityImpl, so the new, empty card is seen there and not
        // only on the server.
        AppStart.waitUntil(() -> RootActivityImpl.stampCatalog.getStampCount() == 0);
    }

    @Test
    public void pullToRefreshShowsANewStampWhoseImageIsFetched() throws Exception {
        ShopServer server = AppStart.server();
        fill(server, 3);
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 3);
        // StampPlus is a code whose image must be fetched, unlike the plain install stamp.
        server.get("stamp").getJSONArray("stamps").put(stamp("StampPlus", 0));

        pull(f);
        AppStart.waitUntil(() -> f.getView().findViewWithTag("STAMP_3") != null
                && ((ImageView) f.getView().findViewWithTag("STAMP_3")).getDrawable() != null);
    }

    @Test
    public void anImageArrivingWhileAPullHasClearedTheCardShowsOnceTheCardIsBack() throws Exception {
        ShopServer server = AppStart.server();
        fill(server, 3);
        server.get("stamp").getJSONArray("stamps").put(stamp("StampPlus", 0));
        RootActivityImpl a = AppStart.launch();
        // The catalog in use before the pull is kept, so an identity check can tell when the pull
        // has replaced it.
        StampCatalog before = RootActivityImpl.stampCatalog;
        StampFragment f;
        // The server answers the image only once the pull has cleared the card.
        synchronized (server) {
            // Holding the lock on the server blocks the image answer, while opening the card only
            // waits for slot 3 to exist, not for its image.
            f = openCard(a, 4);
            pull(f);
            // Still inside the lock, the pull has already removed slot 3.
            assertNull(f.getView().findViewWithTag("STAMP_3"));
        }
        // The catalog must be a new instance and slot 3 must show an image, so the image held back
        // during the pull reaches the rebuilt card.
        AppStart.waitUntil(() -> RootActivityImpl.stampCatalog != before && f.getView().findViewWithTag("STAMP_3") != null
                && ((ImageView) f.getView().findViewWithTag("STAMP_3")).getDrawable() != null);
    }

    @Test
    public void leavingTheCardAtOnceLeavesItsRebuildUndone() throws Exception {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        // openAndLeave opens the stamp tab and leaves it before the rebuild finishes; the top
        // screen must end up in the content area.
        AppStart.openAndLeave(a, "move_stamp");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof TopFragment);
    }

    @Test
    public void anImageArrivingAsTheCardIsLeftIsDropped() throws Exception {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 3);
        // onImageLoaded is called from a background thread, as a fetcher would call it, and join
        // makes sure it has run before the back press.
        Thread fetcher = new Thread(() -> f.onImageLoaded(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "install"));
        fetcher.start();
        fetcher.join();

        a.getOnBackPressedDispatcher().onBackPressed();
        // Idling the main looper runs whatever the late image posted after the card was left.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof TopFragment);
    }

    @Test
    public void aScannedQrCodeAddsItsStamp() throws Exception {
        ShopServer server = AppStart.server();
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 3);

        f.qrButton.performClick();
        // Clicking the QR button starts the reader, and deliver passes it the scanned text.
        a.qrReader.deliver("STAMP,6");
        AppStart.waitUntil(() -> f.getView().findViewWithTag("STAMP_3") != null);
        waitForCount(f, "4");
        // The scanned "STAMP,6" reaches the server as a stamp with code "qr,6".
        assertEquals("qr,6", server.get("stamp").getJSONArray("stamps").getJSONObject(3).getString("code"));
        // The image for this stamp is cached under "qr,13", a key that differs from the stamp's
        // code.
        AppStart.waitUntil(() -> StampImageCache.get(a, "qr,13") != null);

        // A code that no stamp point has adds nothing.
        f.qrButton.performClick();
        a.qrReader.deliver("STAMP,99");
        AppStart.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.stamp_add_error), alertMessage());
        // The rejected scan leaves the server with the four stamps it had.
        assertEquals(4, server.get("stamp").getJSONArray("stamps").length());
    }

    @Test
    public void theWebScreenGetsItsScannedCodeBack() {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        Bundle args = new Bundle();
        args.putString("MOVE_URL", "http://127.0.0.1:18931/api/page?name=pay");
        // onMove opens the web screen with the page address passed in the MOVE_URL argument.
        a.onMove("test", "move_web", args);
        shadowOf(Looper.getMainLooper()).idle();
        WebFragment web = (WebFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        // The web view is created asynchronously, so the request must wait until it exists.
        AppStart.waitUntil(() -> web.webView != null);

        web.onQrCodeRequested();
        a.qrReader.deliver("SHOP-42");
        shadowOf(Looper.getMainLooper()).idle();

        // The scanned text is handed back to the page through the JavaScript the web view
        // evaluated last.
        assertTrue(shadowOf(web.webView).getLastEvaluatedJavascript().contains("SHOP-42"));
    }

    static Tag tag(String text) {
        Bundle extras = new Bundle();
        // The tag carries one NDEF message holding a single text record, the content the stamp
        // code is read from.
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 1);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, 2);
        // The extras bundle gives the single listed technology its NDEF message and metadata.
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {extras}, 0L);
    }

    @Test
    public void anNfcTagAddsItsStampAndNfcOffOrMissingIsTold() throws Exception {
        ShopServer server = AppStart.server();
        RootActivityImpl a = AppStart.launch();
        // The NFC system feature is switched on before the card opens.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        StampFragment f = openCard(a, 3);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(a));
        nfc.setEnabled(true);

        f.nfcButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tag holding "STAMP,5" adds a stamp whose code on the server is "qr,5".
        nfc.dispatchTagDiscovered(tag("STAMP,5"));
        AppStart.waitUntil(() -> f.getView().findViewWithTag("STAMP_3") != null);
        waitForCount(f, "4");
        assertEquals("qr,5", server.get("stamp").getJSONArray("stamps").getJSONObject(3).getString("code"));

        // With NFC switched off, the button shows the dialog that offers the settings screen.
        nfc.setEnabled(false);
        f.nfcButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.dialog_open_setting_message), alertMessage());

        // Without NFC hardware, the button shows a different message from the one for NFC switched
        // off.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        f.nfcButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.dialog_notify_not_nfc_message), alertMessage());
    }

    @Test
    public void thePhysicalStampAddsAStampAndAnUnknownOneIsTold() throws Exception {
        ShopServer server = AppStart.server();
        // necStampEnabled turns on the physical stamp device on the card.
        server.get("settings").put("necStampEnabled", true);
        // Granting READ_PHONE_STATE up front keeps a permission request from interrupting the
        // card.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 3);
        // The device must finish starting up before a stamp can be delivered to it.
        AppStart.waitUntil(() -> f.echossInitialized);
        assertEquals(View.VISIBLE, f.necStampView.getVisibility());

        f.necStampView.deliverStamp("0000");
        AppStart.waitUntil(() -> f.getView().findViewWithTag("STAMP_3") != null);
        waitForCount(f, "4");
        // An accepted physical stamp is stored with code "nec".
        assertEquals("nec", server.get("stamp").getJSONArray("stamps").getJSONObject(3).getString("code"));

        f.necStampView.deliverStamp("A001");
        // The message is read right away because the rejection is shown without waiting on the
        // server.
        assertEquals(a.getString(R.string.dialog_necstamp_authorize_error), alertMessage());
        // The rejected stamp adds nothing, so the server still holds four stamps.
        assertEquals(4, server.get("stamp").getJSONArray("stamps").length());
    }

    @Test
    public void theStampDevicesPermissionIsDeclaredAndAskedOncePerVisit() throws Exception {
        ShopServer server = AppStart.server();
        server.get("settings").put("necStampEnabled", true);
        org.robolectric.android.controller.ActivityController<RootActivityImpl> controller =
                Robolectric.buildActivity(RootActivityImpl.class).setup();
        RootActivityImpl a = controller.get();
        AppStart.settle(a);
        // Denied once before: the system now offers a rationale.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        List<String[]> asked = new ArrayList<>();
        // The delegate records each permission request and returns true to report it as handled,
        // so no system dialog is shown.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                asked.add(permissions);
                return true;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        try {
            openCard(a, 3);
            // The closed request dialog resumes the screen.
            controller.pause().resume();
        } finally {
            // The delegate is static state of ActivityCompat, so it is cleared in finally even if
            // opening the card fails.
            ActivityCompat.setPermissionCompatDelegate(null);
        }

        assertEquals(1, asked.size());
        List<String> declared = Arrays.asList(a.getPackageManager()
                .getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every permission asked for must be declared in the package's manifest.
        assertTrue(declared.containsAll(Arrays.asList(asked.get(0))));
    }

    @Test
    public void aPhysicalStampBeforeTheDevicesStartIsToldToWait() throws Exception {
        ShopServer server = AppStart.server();
        server.get("settings").put("necStampEnabled", true);
        RootActivityImpl a = AppStart.launch();
        a.tabBar.getChildAt(a.tabBar.indexOf("move_stamp")).performClick();
        // Running one main task at a time stops once the card's view exists, before the stamp
        // devices have started, unlike openCard, which waits until the slots are built.
        while (a.stampFragment.getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        a.stampFragment.necStampView.deliverStamp("0000");
        // A stamp delivered before start-up is refused with the "initializing" message.
        assertEquals(a.getString(R.string.dialog_necstamp_initializing), alertMessage());
        AppStart.waitUntil(() -> a.stampFragment.necInitialized);
        // Even after start-up finishes, the early stamp is not added, so the server keeps its
        // three stamps.
        assertEquals(3, server.get("stamp").getJSONArray("stamps").length());
    }

    @Test
    public void theCompletionOverlayResetsTheCard() throws Exception {
        ShopServer server = AppStart.server();
        fill(server, 25);
        RootActivityImpl a = AppStart.launch();
        ViewGroup root = (ViewGroup) a.findViewById(R.id.contentLayout).getParent();
        // The number of children before opening is recorded, so the overlay's two added views can
        // be counted.
        int children = root.getChildCount();
        StampFragment f = openCard(a, 25);

        // A full card of 25 adds two views on top of the content area.
        AppStart.waitUntil(() -> root.getChildCount() == children + 2);
        // The count resets to 0 while the overlay is still up.
        waitForCount(f, "0");
        // The topmost added child is the one that closes the overlay on a tap.
        root.getChildAt(children + 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(children, root.getChildCount());
        assertNull(f.getView().findViewWithTag("STAMP_0"));
        assertEquals(1, server.get("stamp").optInt("completedCount"));
    }

    // ---- the rules the jobs rest on

    static JSONObject stamp(String code, int qrCodeId) throws Exception {
        // The label repeats the code, and qrCodeId is used only by the QR stamp codes.
        return new JSONObject().put("code", code).put("qrCodeId", qrCodeId).put("label", code);
    }

    @Test
    public void eachStampCodeGetsItsImageUnderItsCacheKey() throws Exception {
        ShopServer server = AppStart.server();
        server.get("stamp").put("stamps", new JSONArray().put(stamp("install", 0)).put(stamp("introduce", 0))
                .put(stamp("beacon.3", 0)).put(stamp("beacon.9", 0)).put(stamp("StampPlus", 0))
                .put(stamp("qr,5", 5)).put(stamp("QR", 6)).put(stamp("qr,7", 7)));
        RootActivityImpl a = AppStart.launch();
        StampFragment f = openCard(a, 8);

        for (int i = 0; i < 8; i++) {
            ImageView slot = f.getView().findViewWithTag("STAMP_" + i);
            AppStart.waitUntil(() -> slot.getDrawable() != null);
        }
        // beacon.3, StampPlus and both QR codes with stamp points get cached images; the QR keys
        // differ from the stamp codes.
        for (String key : new String[] {"beacon.3", "StampPlus", "qr,12", "qr,13"}) {
            assertNotNull(key, StampImageCache.get(a, key));
        }
        // A beacon without a beacon stamp, and a QR code id without a stamp point, show the plain stamp.
        assertNull(StampImageCache.get(a, "beacon.9"));
        assertNull(StampImageCache.get(a, "qr,-1"));
    }

    @Test
    public void anImageAnsweredWithMaintenanceShowsTheMaintenanceAlert() throws Exception {
        ShopServer server = AppStart.server();
        RootActivityImpl a = AppStart.launch();
        server.setMaintenance(true);
        a.tabBar.getChildAt(a.tabBar.indexOf("move_stamp")).performClick();

        AppStart.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.maintenance_message), alertMessage());
    }

    static ViewGroup.MarginLayoutParams margins(StampFragment f, int slot) {
        return (ViewGroup.MarginLayoutParams) f.stampFrame.findViewWithTag("STAMP_" + slot).getLayoutParams();
    }

    @Test
    public void eachGridNameGetsItsSlotsAndAnUnknownOneTheFiveByFive() throws Exception {
        // Names that no layout knows, here "6×6" and the empty string, fall back to 25 slots, five
        // by five.
        String[] grids = {"5×5", "3×1", "6×6", "3×2", "3×3", "4×4", "3＋2", "5×2", "5×4", "5×8", "5×6", "5×10", "4×3＋1", "5×20", ""};
        // Holds the expected slot count for the grid name at the same index.
        int[] slots = {25, 3, 25, 6, 9, 16, 5, 10, 20, 40, 30, 50, 13, 100, 25};
        ShopServer server = AppStart.server();
        JSONObject cards = server.get("stamp").getJSONObject("cards");
        for (String grid : grids) {
            // Each grid is stored as its own card, keyed "grid" plus its name and sharing one
            // background file.
            cards.put("grid" + grid, new JSONObject().put("gridLayout", grid).put("backgroundFile", "stamp/stamp_bg.png"));
        }
        // 100 stamps fill even the largest grid, 5×20.
        fill(server, 100);
        RootActivityImpl a = AppStart.launch();
        a.useUserStampApi = true; // no completion, so that the full card stays
        StampFragment f = openCard(a, 25);

        for (int g = 0; g < grids.length; g++) {
            // The frame is cleared before each rebuild, so slots from the previous grid are not
            // counted again.
            f.resetStampFrame();
            f.refreshStampsWith(true, "grid" + grids[g]);
            int count = 0;
            for (int i = 0; i < f.stampFrame.getChildCount(); i++) {
                // Only image views count as slots, because the frame also holds other views such
                // as the text slots.
                count += f.stampFrame.getChildAt(i) instanceof ImageView ? 1 : 0;
            }
            // The grid name is used as the failure message, so a failing case names its grid.
            assertEquals(grids[g], slots[g], count);
        }
        f.resetStampFrame();
        // "grid6×6" is unknown and gets five columns, so slot 7 falls in the second row, column 2.
        f.refreshStampsWith(true, "grid6×6");
        // Five columns: slot 7 sits below slot 2 and in the row of slot 5.
        assertEquals(margins(f, 2).leftMargin, margins(f, 7).leftMargin);
        assertEquals(margins(f, 5).topMargin, margins(f, 7).topMargin);
        assertTrue(margins(f, 7).topMargin > margins(f, 2).topMargin);
    }
}
