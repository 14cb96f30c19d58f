package jp.gartador.kagayaapp.fragment.ui.cells;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A row with a text and a check box; a tap on the row changes it, so the box takes no taps itself.
 */
public class TextCheckCell extends Cell {
    final CheckBox checkBox;

    public TextCheckCell(Context context) {
        super(context);
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        row.addView(checkBox);
    }

    public void setTextAndCheck(String text, boolean checked, boolean divider, boolean groupEnd) {
        textView.setText(text);
        checkBox.setChecked(checked);
        setLine(divider, groupEnd);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}
