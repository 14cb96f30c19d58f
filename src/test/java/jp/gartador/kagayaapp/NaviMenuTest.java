/*
 * Opens the navigation menu through the header's left button and checks the rows of the menu
 * fragment's RecyclerView: their styling, the icon size, the log line a tap writes, and that the
 * menu hides on a second tap or when another screen is shown. The screen is fixed at 360x640 dp,
 * xhdpi, so pixel sizes and the scale come out the same on every run.
 */
package jp.gartador.kagayaapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NaviMenuTest {
    /** Taps the header's Menu button. */
    static void openMenu(RootActivityImpl a) {
        a.headerFragment.setLeftButtonType(2);
        a.headerFragment.setLeftButtonAction(2);
        a.findViewById(R.id.header_left).performClick();
        // Idling the main looper lets the menu show before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuButtonListsCategoryAndItemRowsAndATapIsLogged() {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        openMenu(a);

        RecyclerView list = (RecyclerView) a.menuFragment.getView();
        assertEquals(3, list.getChildCount());
        View category = list.getChildAt(0), item = list.getChildAt(1);
        assertEquals(View.GONE, category.findViewById(R.id.imageView).getVisibility());
        // Category rows have no icon and light grey text, while item rows have dark text and an
        // icon.
        assertEquals(Color.rgb(225, 225, 225), ((TextView) category.findViewById(R.id.textView)).getCurrentTextColor());
        assertEquals(72, category.getLayoutParams().height);
        ImageView icon = item.findViewById(R.id.imageView);
        // The 20-pixel icon grows with the screen's width.
        assertEquals(Math.round(20 * a.getScale()), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(Color.rgb(26, 26, 26), ((TextView) item.findViewById(R.id.textView)).getCurrentTextColor());
        assertEquals("Coupons", ((TextView) item.findViewById(R.id.textView)).getText().toString());

        item.performClick();
        // The log line carries 1 for this row, the second one in the list.
        assertEquals("Element 1 clicked.", ShadowLog.getLogsForTag("NaviMenuAdapter").get(0).msg);
        a.findViewById(R.id.header_left).performClick();
        // The same header button closes the menu again.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void showingAnotherScreenClosesTheMenu() {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        openMenu(a);

        a.tabBar.getChildAt(a.tabBar.indexOf("move_stamp")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to the stamp tab hides the menu, and the next tap on the header button must still
        // show it again.
        assertEquals(View.GONE, a.menuFragment.getView().getVisibility());
        openMenu(a);
        assertEquals(View.VISIBLE, a.menuFragment.getView().getVisibility());
    }
}
