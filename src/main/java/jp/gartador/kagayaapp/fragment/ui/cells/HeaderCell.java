/*
 * A group title: the base row's text, made smaller, bold and dark red. Its line is never full
 * width, since setText never marks a group end.
 */
package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The title of a group of settings rows.
 */
public class HeaderCell extends Cell {
    public HeaderCell(Context context) {
        super(context);
        textView.setTextSize(14);
        textView.setTextColor(Color.parseColor("#b71c1c"));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setText(String text, boolean divider) {
        textView.setText(text);
        setLine(divider, false);
    }
}
