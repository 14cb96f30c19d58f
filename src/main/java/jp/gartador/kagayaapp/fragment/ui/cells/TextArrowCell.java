/*
 * A row of text with a grey arrow after it. The base row gives the text the spare width, so the
 * arrow sits at the right end.
 */
package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * A row that leads to another page: its text and an arrow.
 */
public class TextArrowCell extends Cell {
    public TextArrowCell(Context context) {
        super(context);
        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextSize(22);
        arrow.setTextColor(Color.GRAY);
        row.addView(arrow);
    }

    /**
     * For rows that never end a group: the line is only the inset divider, or none.
     */
    public void setText(String text, boolean divider) {
        setTextWithDivider(text, divider, false);
    }

    public void setTextWithDivider(String text, boolean divider, boolean groupEnd) {
        textView.setText(text);
        setLine(divider, groupEnd);
    }
}
