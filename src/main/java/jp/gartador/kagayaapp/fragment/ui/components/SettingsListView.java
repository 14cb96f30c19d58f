/*
 * Each time a row view is attached, asks the adapter whether the row is enabled and sets a click
 * listener that reports the row's adapter position to the one item listener. The adapter must
 * therefore be a SelectableAdapter, set before rows attach, or the cast fails.
 * setOnItemClickListener can be called at any time, because the listener is read at each tap.
 */
package jp.gartador.kagayaapp.fragment.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of settings rows that reports taps on its rows. A row is enabled only when its adapter
 * says it can be selected.
 */
public class SettingsListView extends RecyclerView {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public abstract static class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract boolean isEnabled(RecyclerView.ViewHolder viewHolder);
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public ListViewHolder(View view) {
            super(view);
            // Rows fill the list's width and take their own height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private OnItemClickListener onItemClickListener;

    public SettingsListView(Context context) {
        super(context);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                ViewHolder holder = getChildViewHolder(view);
                // Runs on every attach, so a recycled row gets the enabled state of the item it
                // shows now.
                view.setEnabled(((SelectableAdapter) getAdapter()).isEnabled(holder));
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        // The position is read at tap time, not at attach, so it stays right after
                        // items move. It is NO_POSITION (-1) when the row no longer has an item.
                        onItemClickListener.onItemClick(v, holder.getBindingAdapterPosition());
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
