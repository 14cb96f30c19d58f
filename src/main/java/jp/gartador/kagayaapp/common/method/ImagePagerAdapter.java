/*
 * Keeps the slide addresses in order, and a cache of decoded images keyed by address. Each page is
 * a new ImageView, filled at once from the cache or by a download on its own thread. The download
 * thread reads neither the list nor the cache: its result is posted to the main thread, where the
 * cache is updated and the view is filled.
 */
package jp.gartador.kagayaapp.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the banner slideshow: one image each, loaded from its address off the main thread.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> urls = new ArrayList<>();
    /**
     * Keyed by address, so pages with the same address share one cached image once it is stored.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    public void addImage(String url) {
        urls.add(url);
        notifyDataSetChanged();
    }

    /**
     * Drops the pages and their images (not recycled: a page view may still show one).
     */
    public void clearImages() {
        urls.clear();
        images.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its view, since instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        final String url = urls.get(position);
        // A cached image is shown at once. Otherwise each call starts its own download, even while
        // another download for the same address is still running.
        if (images.containsKey(url)) {
            view.setImageBitmap(images.get(url));
        } else {
            new Thread(() -> {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // The page stays empty.
                }
                final Bitmap loaded = bitmap;
                mainHandler.post(() -> {
                    // The address is checked again because clearImages may have run during the
                    // download; without this check a cleared slideshow would refill its cache. A
                    // failed read or decode (null) leaves the page empty.
                    if (loaded != null && urls.contains(url)) {
                        images.put(url, loaded);
                        view.setImageBitmap(loaded);
                    }
                });
            }).start();
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
