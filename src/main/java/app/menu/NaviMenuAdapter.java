/*
 * Binds a list of navigation menu entries to RecyclerView rows and styles each row by whether its
 * entry is a category or an item. onCreateViewHolder inflates the row layout and wraps it in a
 * holder that looks up the row container, icon and label once. onBindViewHolder reads the entry at
 * the position and sets the icon, text colour, row height, background and title. The constructor
 * stores the list reference it is given without copying it, and getItemCount reports that list's
 * size.
 */
package app.menu;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entity.NaviMenuItem;

import java.util.List;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.method.BitmapScaler;

public class NaviMenuAdapter extends RecyclerView.Adapter<NaviMenuAdapter.MenuViewHolder> {
    private final RootActivityImpl activity;
    private final List<NaviMenuItem> items;

    /**
     * Row heights before scaling; BitmapScaler.scaleSize turns them into the value assigned as the
     * row container's layout-param height, so categories get 32 and items 28.
     */
    private final int categoryHeight = 32;
    private final int itemHeight = 28;

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final LinearLayout layoutView;
        private final TextView labelView;

        public MenuViewHolder(View view) {
            super(view);
            // Clicks on a row are only logged, together with the holder's current adapter
            // position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("NaviMenuAdapter", "Element " + getAdapterPosition() + " clicked.");
                }
            });
            layoutView = (LinearLayout) view.findViewById(R.id.layoutView);
            iconView = (ImageView) view.findViewById(R.id.imageView);
            labelView = (TextView) view.findViewById(R.id.textView);
        }

        public ImageView getIcon() {
            return iconView;
        }

        public LinearLayout getLayout() {
            return layoutView;
        }

        public TextView getLabel() {
            return labelView;
        }
    }

    /**
     * Category labels are drawn in light grey (225,225,225) and item labels in near-black
     * (26,26,26).
     */
    private final int categoryTextColor = Color.rgb(225,225,225);
    private final int itemTextColor = Color.rgb(26,26,26);

    public NaviMenuAdapter(RootActivityImpl activity, List<NaviMenuItem> menuItems) {
        this.activity = activity;
        this.items = menuItems;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder viewHolder, int position) {
        NaviMenuItem current = items.get(position);
        if (current.getType() == NaviMenuItem.Type.CATEGORY) {
            // Category rows hide the icon with GONE, so the label takes up its space.
            viewHolder.getIcon().setVisibility(View.GONE);
            viewHolder.getLabel().setTextColor(categoryTextColor);
            viewHolder.getLayout().getLayoutParams().height = BitmapScaler.scaleSize(activity, categoryHeight);
        } else {
            // Holders are recycled, so an item row must set the icon back to VISIBLE in case it
            // last showed a category.
            viewHolder.getIcon().setVisibility(View.VISIBLE);
            // The entry's icon bitmap is scaled by the activity's scale factor each time the row
            // is bound.
            viewHolder.getIcon().setImageBitmap(BitmapScaler.scaleBitmap(current.getIcon(), activity.getScale()));
            viewHolder.getLabel().setTextColor(itemTextColor);
            viewHolder.getLayout().getLayoutParams().height = BitmapScaler.scaleSize(activity, itemHeight);
        }

        // Background and title are set for both kinds of row, so a recycled row never keeps the
        // previous entry's values.
        viewHolder.getLayout().setBackgroundColor(current.getBackgroundColor());
        viewHolder.getLabel().setText(current.getTitle());
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false builds the layout params from the
        // RecyclerView but leaves attaching the row to it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.doggys_navi_menu_list_row, viewGroup, false);
        return new MenuViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
