/*
 * Runs the shop list screen from the app's launch against the test server. start() seeds
 * single-favourite mode and the favourite ids, then launches the app. open() moves to
 * move_category with a bundle from args() and waits until both the adapter and the laid-out list
 * hold the expected number of rows. Helpers read a row's texts, its clickable star images and the
 * centre pixel of its photo. Favourites are checked in three places: the server's "favorites"
 * array, the app's static favourite master, and a local file used when CategoryToShop is true.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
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

import org.json.JSONArray;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ShopServer;

/**
 * The shop screen from the app's start: its lists, favourites, taps and maintenance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class ShopFragmentTest {
    /**
     * Pixel value that a row's photo centre is compared with: a loaded photo differs from it, and
     * a shop without a photo keeps it.
     */
    static final int NO_IMAGE = 0xFFBDBDBD;
    ShopServer server;
    RootActivityImpl a;

    void start(boolean singleFavorite, int... favorites) throws Exception {
        server = AppStart.server();
        server.get("settings").put("singleFavoriteMode", singleFavorite);
        // JSONArray accepts a primitive int array, so the ids keep their order.
        server.get("favorites").put("favoriteShopIds", new JSONArray(favorites));
        a = AppStart.launch();
    }

    ShopFragment open(Bundle args, int rows) {
        a.onMove("test", "move_category", args);
        return waitForRows(rows);
    }

    ShopFragment waitForRows(int rows) {
        // The child count must also match, so that every row has been laid out; the tall screen in
        // the config gives every row room to be laid out.
        AppStart.waitUntil(() -> shown() != null && shown().recyclerView != null
                && shown().recyclerView.getAdapter().getItemCount() == rows && shown().recyclerView.getChildCount() == rows);
        return shown();
    }

    ShopFragment shown() {
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        // Null while a different screen is shown.
        return shown instanceof ShopFragment ? (ShopFragment) shown : null;
    }

    /**
     * The tests use -1 for the favourites list and 0 or 1 for a category; TYPE_SEARCH "search_map"
     * asks for the map search.
     */
    static Bundle args(int categoryId, boolean categoryToShop, String search) {
        Bundle b = new Bundle();
        b.putInt("CATEGORY_ID", categoryId);
        b.putString("CATEGORY_SHOP", "Category " + categoryId);
        b.putBoolean("CategoryToShop", categoryToShop);
        b.putString("TYPE_SEARCH", search);
        return b;
    }

    /** The views of one class in a view, depth first. */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    List<String> texts(int row) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(shown().recyclerView.getChildAt(row), TextView.class, new ArrayList<>())) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /** The row's star that is shown, and whether it is the "on" one. */
    boolean starOn(int row) {
        List<ImageView> stars = new ArrayList<>();
        for (ImageView i : all(shown().recyclerView.getChildAt(row), ImageView.class, new ArrayList<>())) {
            if (i.hasOnClickListeners()) {
                stars.add(i);
            }
        }
        // A row has two clickable stars; the second is the "on" one, and it counts as on when
        // visible.
        return stars.get(1).getVisibility() == View.VISIBLE;
    }

    void tapStar(int row) {
        for (ImageView i : all(shown().recyclerView.getChildAt(row), ImageView.class, new ArrayList<>())) {
            // Taps whichever star is showing, so the same call adds or removes the favourite.
            if (i.hasOnClickListeners() && i.getVisibility() == View.VISIBLE) {
                i.performClick();
                return;
            }
        }
    }

    int photoPixel(int row) {
        // The second ImageView in a row is its photo.
        ImageView photo = all(shown().recyclerView.getChildAt(row), ImageView.class, new ArrayList<>()).get(1);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    String serverFavorites() {
        return server.get("favorites").optJSONArray("favoriteShopIds").toString();
    }

    String file() {
        // Reads the local favourite file that CategoryToShop mode writes.
        return util.AppFileStorage.getInstance(a).readText(a.favoriteFileName);
    }

    String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null until some alert dialog has been shown.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    // ---- the jobs, from the app's start

    @Test
    public void shopsTabListsTheShopsOfACategoryWithTheirPhotos() throws Exception {
        start(false, 2);
        // The third tab opens the shop list.
        a.tabBar.getChildAt(2).performClick();
        waitForRows(2);
        assertEquals(List.of("Kagaya Bakery", "Bread baked every morning.", "1-2 Katamachi, Kanazawa",
                "076-000-0001", "Mondays"), texts(0));
        assertEquals("Kagaya Tea House", texts(1).get(0));
        // The photo loads asynchronously, so the test waits for it to replace the no-image pixel.
        AppStart.waitUntil(() -> photoPixel(0) != NO_IMAGE);
        assertEquals("Food and drink", ((TextView) shown().getView().findViewById(R.id.titlecate)).getText().toString());
        open(args(1, false, ""), 1);
        assertEquals("Kagaya Books", texts(0).get(0));
        assertEquals(NO_IMAGE, photoPixel(0));
        assertEquals("Category 1", ((TextView) shown().getView().findViewById(R.id.titlecate)).getText().toString());
    }

    @Test
    public void leavingTheListAtOnceLeavesItsBuildUndone() throws Exception {
        start(false);
        // Opens the list and leaves it before its rows are built.
        AppStart.openAndLeave(a, "move_category");
        assertNull(shown());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void favouritesTabListsTheFavouriteShopsLastAddedFirst() throws Exception {
        // Favourites 3 then 1, listed newest first: 1 (Bakery) and then 3 (Books).
        start(false, 3, 1);
        // The sixth tab opens the favourites list.
        a.tabBar.getChildAt(5).performClick();
        waitForRows(2);
        assertEquals("Kagaya Bakery", texts(0).get(0));
        assertEquals("Kagaya Books", texts(1).get(0));
        assertTrue(starOn(0) && starOn(1));
    }

    @Test
    public void mapSearchListsEveryShopWithItsDistance() throws Exception {
        start(false, 2);
        open(args(1, false, "search_map"), 3);
        assertEquals(a.getString(R.string.category_shop), ((TextView) shown().getView().findViewById(R.id.titlecate)).getText().toString());
        // Distances are shown in km with two decimals, and the first shop is at 0.00.
        assertTrue(texts(0).containsAll(List.of("0.00", "km")));
        assertTrue(texts(1).contains("0.57"));
        assertTrue(texts(2).contains("5.81"));
    }

    @Test
    public void starAddsTheFavouriteOnTheServerAndFlips() throws Exception {
        start(false, 2);
        open(args(0, false, ""), 2);
        // With favourite 2, row 0 (shop 1) is off and row 1 (shop 2) is on.
        assertTrue(!starOn(0) && starOn(1));
        tapStar(0);
        AppStart.waitUntil(() -> starOn(0));
        // Tapping shop 1 appends it, so [2] becomes [2,1].
        assertEquals("[2,1]", serverFavorites());
        assertEquals(List.of(2, 1), RootActivityImpl.favoriteMaster.getFavoriteShopIds());
    }

    @Test
    public void removingAFavouriteDropsItFromTheFavouritesList() throws Exception {
        start(false, 1, 2);
        // Favourites 1, 2 are listed newest first as shop 2, then shop 1. Removing row 0 leaves
        // [1] and the Bakery row.
        open(args(-1, false, ""), 2);
        tapStar(0);
        waitForRows(1);
        assertEquals("Kagaya Bakery", texts(0).get(0));
        assertEquals("[1]", serverFavorites());
    }

    @Test
    public void tappingAShopOpensItsAccessInTheMapSearch() throws Exception {
        start(false);
        open(args(0, false, ""), 2);
        shown().recyclerView.getChildAt(1).performClick();
        // Tapping shop 2 opens the map search of three shops, with shop_id 2.
        ShopFragment access = waitForRows(3);
        assertEquals(2, access.getArguments().getInt("shop_id"));
        assertEquals("search_map", access.searchType);
        // Measured from the tapped shop.
        assertTrue(texts(1).contains("0.00"));
        assertTrue(texts(0).contains("0.57"));
    }

    @Test
    public void maintenanceAnswerForAPhotoReachesTheHost() throws Exception {
        start(false);
        a.onMove("test", "move_category", args(0, false, ""));
        // Maintenance is switched on after the move, so the photo request gets the maintenance
        // answer.
        server.setMaintenance(true);
        AppStart.waitUntil(() -> a.getString(R.string.maintenance_message).equals(dialogMessage()));
    }

    // ---- the favourite rules

    @Test
    public void categoryToShopKeepsFavouritesInTheLocalFileAndListsThem() throws Exception {
        start(false, 3);
        // With CategoryToShop true, stars change the local file, and the server stays at [3].
        open(args(0, true, ""), 2);
        tapStar(1);
        tapStar(0);
        // Shop 2 and then shop 1 were tapped; each id is written with a trailing comma, in tap
        // order.
        assertEquals("2,1,", file());
        assertTrue(starOn(0) && starOn(1));
        assertEquals("[3]", serverFavorites());
        shown().recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In this mode, tapping a shop does not open the access view with a shop_id.
        assertFalse(shown().getArguments().containsKey("shop_id"));

        open(args(-1, true, ""), 2);
        assertEquals("Kagaya Bakery", texts(0).get(0));
        tapStar(0);
        // The favourites list from "2,1," shows shop 1 first; removing it leaves "2," and the Tea
        // House row.
        assertEquals("2,", file());
        waitForRows(1);
        assertEquals("Kagaya Tea House", texts(0).get(0));

        // Back from another screen, the list shows the favourites of the moment, each once.
        a.onMove("test", "move_faq", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The file is rewritten while another screen is shown, so returning must reread it.
        util.AppFileStorage.getInstance(a).writeText(a.favoriteFileName, "2,1,");
        a.getOnBackPressedDispatcher().onBackPressed();
        // Returning to the list shows the favourites now in the file.
        waitForRows(2);
    }

    @Test
    public void aFavouriteChangeThatGetsNoAnswerClosesItsProgressInTheEnd() throws Exception {
        start(false);
        open(args(0, false, ""), 2);
        server.setMaintenance(true);
        tapStar(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The screen looks for the answer for about 20 s.
        long end = System.currentTimeMillis() + 25000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(progress.isShowing());
        // A change that got no answer leaves the star off.
        assertFalse(starOn(0));
    }

    @Test
    public void singleModeAllowsOneFavourite() throws Exception {
        start(true);
        open(args(0, false, ""), 2);
        synchronized (server) {
            // The server answers only after the screen's first look at the favourites.
            tapStar(0);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppStart.waitUntil(() -> starOn(0));
        // Only shop 1 is stored.
        assertEquals("[1]", serverFavorites());
        tapStar(1);
        // A second favourite is refused with the limit message, and its star stays off.
        assertEquals(a.getString(R.string.set_max_text_shop_favorite), dialogMessage());
        assertTrue(!starOn(1));

        open(args(1, true, ""), 1);
        tapStar(0);
        // Category 1 has one row, shop 3, so the file holds "3,".
        assertEquals("3,", file());
        open(args(0, true, ""), 2);
        tapStar(0);
        // In file mode a second favourite is also refused, and the file is unchanged.
        assertEquals("3,", file());
        assertEquals(a.getString(R.string.set_max_text_shop_favorite), dialogMessage());
    }
}
