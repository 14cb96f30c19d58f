package w5;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * A picker of one option among a list. A click opens the list in a dialog; a pick of another
 * option goes to the item-selected listener, a pick of the option already chosen goes to the
 * even-if-unchanged listener. The picker itself shows nothing.
 */
public class OptionPicker extends View {
    final List<String> options;
    String title;
    boolean cancelable;
    int selected = -1;
    AdapterView.OnItemSelectedListener onSelected, onSelectedEvenIfUnchanged;
    AlertDialog dialog;

    public OptionPicker(Context context, List<String> options) {
        super(context);
        this.options = options;
    }

    public void set_title(String title) {
        this.title = title;
    }

    public void set_cancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onSelected = listener;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        onSelectedEvenIfUnchanged = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        dialog = new AlertDialog.Builder(getContext()).setTitle(title).setCancelable(cancelable)
                .setSingleChoiceItems(options.toArray(new String[0]), selected, (shown, which) -> {
                    shown.dismiss();
                    AdapterView.OnItemSelectedListener listener = which == selected ? onSelectedEvenIfUnchanged : onSelected;
                    selected = which;
                    if (listener != null) {
                        listener.onItemSelected(null, this, which, which);
                    }
                }).show();
        return true;
    }

    /**
     * Closes the dialog and lets the listeners go.
     */
    public void release() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        onSelected = null;
        onSelectedEvenIfUnchanged = null;
    }
}
