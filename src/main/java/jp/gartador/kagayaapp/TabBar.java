package jp.gartador.kagayaapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import b6.AppConfig;

/**
 * The tab bar at the bottom. Each tab moves to the destination that the settings give it.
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
            view.setOnClickListener(v -> host.onMove("TabBar", tab.action, null));
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
