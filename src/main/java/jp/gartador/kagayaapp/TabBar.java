package jp.gartador.kagayaapp;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import b6.AppConfig;

/**
 * The tab bar at the bottom. Each tab moves to the destination that the settings give it, with
 * the values that they give its move.
 */
public class TabBar extends LinearLayout {
    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabs(List<AppConfig.Tab> tabs, RootActivityImpl host) {
        removeAllViews();
        for (AppConfig.Tab tab : tabs) {
            TextView view = new TextView(getContext());
            view.setText(tab.title);
            view.setTag(tab.action);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(getResources().getColor(R.color.tab_text, null));
            view.setOnClickListener(v -> host.onMove("TabBar", tab.action, tab.args == null ? null : new Bundle(tab.args)));
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Marks the tab at the index as the current one. The bar has one row of tabs, which serves as
     * both the main row (0) and the sub row (1).
     */
    public void selectTab(int index, int row) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    /**
     * Shows the tab at the index in the highlight colour, the others plain (rows as in selectTab).
     */
    public void highlightTab(int index, int row) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(i == index ? R.color.tab_text_selected : R.color.tab_text, null));
        }
    }

    public void selectDefaultMainTab(int index) {
        selectTab(index, 0);
    }

    public void highlightDefaultMainTab(int index) {
        highlightTab(index, 0);
    }

    public void selectDefaultSubTab(int index) {
        selectTab(index, 1);
    }

    public void highlightDefaultSubTab(int index) {
        highlightTab(index, 1);
    }

    /**
     * The position of the tab that moves to the destination, or -1.
     */
    public int indexOf(String action) {
        for (int i = 0; i < getChildCount(); i++) {
            if (action.equals(getChildAt(i).getTag())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a tab as the current one (state 0) or as another (any other state).
     */
    public void setTabImage(int position, int state) {
        getChildAt(position).setBackgroundColor(state == 0 ? getResources().getColor(R.color.tab_selected_bg, null) : 0);
    }

    public void setTabTextColor(int position, int state) {
        ((TextView) getChildAt(position)).setTextColor(getResources().getColor(state == 0 ? R.color.tab_text_selected : R.color.tab_text, null));
    }

    /**
     * Shows every tab in the state.
     */
    public void resetTabImage(int state) {
        for (int i = 0; i < getChildCount(); i++) {
            setTabImage(i, state);
        }
    }

    public void resetTabTextColor(int state) {
        for (int i = 0; i < getChildCount(); i++) {
            setTabTextColor(i, state);
        }
    }
}
