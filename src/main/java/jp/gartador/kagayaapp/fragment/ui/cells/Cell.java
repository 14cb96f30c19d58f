package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a text, then what the kind of row adds, above a bottom line. The line is an
 * inset divider between rows, full width at the end of a group, or none.
 */
abstract class Cell extends LinearLayout {
    final LinearLayout row;
    final TextView textView;
    private final View line;

    Cell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int dp = Math.round(getResources().getDisplayMetrics().density);
        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(48 * dp);
        row.setPadding(16 * dp, 0, 16 * dp, 0);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        row.addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        line = new View(context);
        line.setBackgroundColor(Color.parseColor("#d0d0d0"));
        addView(line, LayoutParams.MATCH_PARENT, Math.max(1, dp));
        setLine(false, false);
    }

    void setLine(boolean divider, boolean groupEnd) {
        line.setVisibility(divider || groupEnd ? VISIBLE : GONE);
        ((LayoutParams) line.getLayoutParams()).leftMargin = groupEnd ? 0 : row.getPaddingLeft();
        line.requestLayout();
    }
}
