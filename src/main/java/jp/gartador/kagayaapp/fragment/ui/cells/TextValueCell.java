/*
 * A row with a grey value after its text. The base row gives the text the spare width, so the
 * value sits at the right end.
 */
package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * A row with a text and a value at its end.
 */
public class TextValueCell extends Cell {
    final TextView valueView;

    public TextValueCell(Context context) {
        super(context);
        valueView = new TextView(context);
        valueView.setTextSize(16);
        valueView.setTextColor(Color.GRAY);
        row.addView(valueView);
    }

    public void setTextAndValue(String text, String value, boolean divider) {
        // For rows that never end a group: the line is only the inset divider, or none.
        setRowTextAndValue(text, value, divider, false);
    }

    public void setRowTextAndValue(String text, String value, boolean divider, boolean groupEnd) {
        textView.setText(text);
        valueView.setText(value);
        setLine(divider, groupEnd);
    }

    /**
     * The string must be one that Color.parseColor reads, such as "#b71c1c"; an unreadable one
     * throws IllegalArgumentException.
     */
    public void setTextColor(String color) {
        textView.setTextColor(Color.parseColor(color));
    }
}
