/*
 * Builds the side menu from the settings' menu rows as a list beside the content.
 * RootActivityImpl.setMenuOpen adds this fragment over the window's content on first open and
 * shows its view; close() only hides it.
 */
package jp.gartador.kagayaapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu.NaviMenuAdapter;

import entity.NaviMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppFileStorage;
import util.BitmapLoader;

/**
 * The side menu below the header: the menu rows that the settings list. Item icons are design
 * images.
 */
public class MenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RootActivityImpl host = (RootActivityImpl) getActivity();
        String imageDir = AppFileStorage.getInstance(host).getImageDir();
        List<NaviMenuItem> items = new ArrayList<>();
        JSONArray menu = RootActivityImpl.appConfig.getMenu();
        // A missing menu gives an empty list; a "category" row is a heading without icon, any
        // other type an item whose icon is read from the design image directory.
        for (int i = 0; menu != null && i < menu.length(); i++) {
            JSONObject row = menu.optJSONObject(i);
            boolean category = "category".equals(row.optString("type"));
            // Color.parseColor throws IllegalArgumentException on an empty or unknown "color", so
            // each row needs one.
            items.add(new NaviMenuItem(category ? NaviMenuItem.Type.CATEGORY : NaviMenuItem.Type.ITEM,
                    category ? null : BitmapLoader.load(imageDir + row.optString("icon")),
                    row.optString("title"), Color.parseColor(row.optString("color"))));
        }
        RecyclerView list = new RecyclerView(inflater.getContext());
        // 240 dp in pixels: at density 3, 720 pixels wide; full height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (240 * host.density), ViewGroup.LayoutParams.MATCH_PARENT);
        // The header's height at creation keeps the list below the header.
        params.topMargin = host.headerFragment.getHeaderHeight();
        list.setLayoutParams(params);
        list.setBackgroundColor(getResources().getColor(R.color.menu_bg, null));
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new NaviMenuAdapter(host, items));
        return list;
    }

    public void close() {
        getView().setVisibility(View.GONE);
    }
}
