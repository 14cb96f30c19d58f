package jp.gartador.kagayaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import popup.PopupDialog;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PopupDialogTest {
    /**
     * The app, with the moves it makes written down.
     */
    public static class Recording extends RootActivityImpl {
        final List<String> moves = new ArrayList<>();

        @Override
        public void onMove(String fragmentName, String action, Bundle args) {
            // Each move is written as its action, plus a space and MOVE_URL when args are given,
            // for example "move_web " followed by the SALE address.
            moves.add(action + (args == null ? "" : " " + args.getString("MOVE_URL")));
            super.onMove(fragmentName, action, args);
        }
    }

    static final String SALE = "http://127.0.0.1:18931/api/page?name=sale";

    static ShopServer server;

    static Recording start() throws Exception {
        server = AppStart.server();
        // The items are written with unquoted keys and values, which org.json accepts; the Sale
        // key is a whole URL with ':' characters, so it goes in quotes.
        server.get("popups").put("items", new JSONArray("[{key:close,title:Close},"
                + "{key:coupon,title:Coupons},{key:'" + SALE + "',title:Sale}]"));
        Recording a = Robolectric.buildActivity(Recording.class).setup().get();
        AppStart.settle(a);
        return a;
    }

    static ListView popupList(RootActivityImpl a) {
        PopupDialog dialog = (PopupDialog) a.getSupportFragmentManager().findFragmentByTag("simple");
        // The dialog's list fills asynchronously, so it is polled until all three items are there.
        AppStart.waitUntil(() -> ((ListView) dialog.getView()).getCount() == 3);
        return (ListView) dialog.getView();
    }

    static Recording pick(int position) throws Exception {
        Recording a = start();
        popupList(a).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void popupsAtStartShowTheServersItems() throws Exception {
        ListView list = popupList(start());
        assertEquals("Close", list.getItemAtPosition(0));
        assertEquals("Sale", list.getItemAtPosition(2));
    }

    @Test
    public void pickOpensItsPageAndCloseOnlyCloses() throws Exception {
        // Index 1 is read because entry 0 is the move the app makes at launch; after Close only
        // that entry remains.
        assertEquals("move_coupon", pick(1).moves.get(1));
        assertEquals("move_web " + SALE, pick(2).moves.get(1));
        Recording closed = pick(0);
        assertEquals(1, closed.moves.size());
        assertNull(closed.getSupportFragmentManager().findFragmentByTag("simple"));
    }

    @Test
    public void pickAboveZeroIsCounted() throws Exception {
        pick(2);
        // Counts are keyed by the picked position as a string, so picking Sale at position 2 must
        // set "2" to 1.
        AppStart.waitUntil(() -> server.get("popups").optJSONObject("counts").optInt("2") == 1);
    }
}
