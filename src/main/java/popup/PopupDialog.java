/*
 * Shows a plain list of server-provided popup items. onCreateView builds a ListView backed by an
 * adapter of titles; loadItems fetches the items on a background thread and posts them to the main
 * thread, where show refills both the caller's item list and the titles. A tap looks up the item
 * at the tapped position and passes its "key" and that position to onItemSelected. show uses the
 * adapter that onCreateView creates, so the view exists before fetched items arrive.
 */
package popup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import api.PopupApi;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The popup: a list of items from the server. A pick hands the item's key and position to
 * onItemSelected.
 */
public class PopupDialog extends DialogFragment {
    public Function2<String, Integer, Unit> onItemSelected;
    ListView listView;
    ArrayAdapter<String> titles;
    List<JSONObject> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        titles = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView = new ListView(inflater.getContext());
        listView.setAdapter(titles);
        // The position indexes items directly; this holds because show adds each item and its
        // title in the same order.
        listView.setOnItemClickListener((parent, view, position, id) ->
                onItemSelected.invoke(items.get(position).optString("key"), position));
        return listView;
    }

    /**
     * Loads the items from the server into the list, off the main thread, and shows them.
     */
    public void loadItems(Context context, String appId, String deviceToken, List<JSONObject> items) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                JSONArray array = PopupApi.INSTANCE.getPopups(app, appId, deviceToken).optJSONArray("items");
                // Adapter changes have to run on the main thread, so the result is posted there
                // instead of being shown from the fetching thread.
                new Handler(Looper.getMainLooper()).post(() -> show(array, items));
            } catch (IOException e) {
                // the items shown before stay
            }
        }).start();
    }

    private void show(JSONArray array, List<JSONObject> items) {
        // The caller's list is adopted, then emptied and refilled, so the caller sees the same
        // items that the list shows.
        this.items = items;
        items.clear();
        titles.clear();
        // A reply without an "items" array leaves both the items and the titles empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
            titles.add(array.optJSONObject(i).optString("title"));
        }
    }
}
