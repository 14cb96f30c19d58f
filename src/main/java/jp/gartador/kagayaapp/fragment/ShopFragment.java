/*
 * Shows a scrolling list of shops taken from RootActivityImpl.shopMaster, filtered by category, by
 * the comma-separated favorites file, or by favoriteMaster, or unfiltered for the map search, and
 * lets the user toggle a favorite star on each row. onCreateView starts a thread that waits 300 ms
 * and then posts rebuildShopList to the main thread, which builds the title and a new
 * RecyclerView. A kept rootView instead gets delayReload, which refills the existing adapter after
 * 400 ms. ShopAdapter holds a copy of shopList, and each bind rebuilds a ShopRowView that requests
 * its own photo through BeaconStampManager and scales it off the main thread. The paused flag, set
 * in onPause and cleared in onStart, gates image work.
 */
package jp.gartador.kagayaapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b6.ShopCategory;
import stamp.BeaconStampManager;
import stamp.BeaconStampManager.BeaconStampListener;
import util.AppFileStorage;
import util.BitmapLoader;
import jp.gartador.kagayaapp.common.method.BitmapScaler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;

/**
 * Acts as the Runnable for the first build and as a BeaconStampListener for queued images; run()
 * only sleeps on a background thread and hands the real work to the main looper.
 */
public class ShopFragment extends AbstractCommonFragment implements Runnable, BeaconStampListener {
    /**
     * Taken from the activity in onCreate; showFavoriteLimitDialog and the progress dialogs read
     * their strings from it, so they need onCreate to have run first.
     */
    Resources resources;
    /**
     * Cast from getActivity() in onCreate, so the host must be a RootActivityImpl; nearly every
     * method reads scale, screen width, file names or the tab bar through it.
     */
    RootActivityImpl activity;
    /**
     * A new RecyclerView is made on each buildShopList call and added to news_frame; reloadShops
     * keeps the existing one and refills only its adapter.
     */
    RecyclerView recyclerView;
    ShopAdapter adapter;
    View rootView;
    /**
     * Reread from CATEGORY_ID on each build; a negative value selects one of the favorites modes.
     * Bundle.getInt returns 0 for a missing key, so a fragment without CATEGORY_ID lists category
     * 0, not favorites.
     */
    int categoryId;
    /**
     * Title text: CATEGORY_SHOP in the normal mode, the category_shop string resource in the
     * search_map mode.
     */
    String categoryShop;
    /**
     * From the CategoryToShop argument. When true, favorites live in the local file instead of
     * favoriteMaster, the footer is hidden, the list has no bottom margin and row clicks do not
     * navigate.
     */
    boolean categoryToShop;
    /**
     * Set in onPause and cleared in onStart, not onResume; while it is true, loadNextImage returns
     * at once and rows drop the photos that arrive.
     */
    boolean paused = false;
    /**
     * Read from TYPE_SEARCH; the value search_map switches to the smaller title, lists every shop
     * for a non-negative category and adds a distance label to each row.
     */
    String searchType = "";
    /**
     * Set when the list was filled from favoriteMaster; a confirmed removal then refilters the
     * whole list through filterFavoritesExcept instead of only flipping the star.
     */
    public boolean fromFavorites = false;
    /**
     * Set only by buildShopList when it fills the list from the favorites file; a removal in that
     * mode then drops the row instead of showing the empty star.
     */
    private boolean categoryFiltered = false;
    /**
     * Volatile because the posted main-thread runnables write it and the polling threads read it
     * between rounds to stop early.
     */
    volatile boolean favoriteDone = false;
    /**
     * The tabs that show this screen in the tab bar's main and sub rows; -1 takes the defaults.
     */
    int mainTabIndex = -1, subTabIndex = -1;

    /**
     * Counts failures while applying the head image in onImageLoaded; when loadNextImage sees 5,
     * it drops that entry and starts again from 0.
     */
    public int retryCount = 0;
    /**
     * FIFO queue of images to load one at a time; only the head is requested, and onImageLoaded
     * finds its entry by the key passed with the request.
     */
    private ArrayList<PendingImage> pendingImages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // fragmentName is the sender name in every fragmentListener call this class makes.
        super.onCreate(savedInstanceState);
        /* ID設定 */
        this.fragmentName = "ShopFragment";
        Bundle arguments = this.getArguments();

        // Without arguments the fragment starts with no favorites-file mode and an empty search
        // type.
        if (arguments != null) {
            this.categoryToShop = arguments.getBoolean("CategoryToShop");
            this.searchType = arguments.getString("TYPE_SEARCH");
        } else {
            this.categoryToShop = false;
            this.searchType = "";
        }
        // The activity must be stored before syncCategoryFlag, which writes the flag into it.
        activity = (RootActivityImpl) this.getActivity();
        // The header flags are written before updateHeader, which runs right after them.
        activity.detailMode = false;
        activity.resetMapPosition = true;
        activity.updateHeader();
        this.syncCategoryFlag();
        resources = this.getActivity().getResources();

        // Shown once per instance here; rebuildShopList hides it after the first build, while the
        // reload path of a kept view leaves it alone.
        activity.showProgress(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives while the instance lives, so returning to this fragment reuses the
        // built list instead of inflating again.
        if (rootView != null) {
            // rootViewがnullではない場合(null=初回のみ)、rootViewからペアレントビューを取得して削除する。
            // 複数回同じ場所にaddViewするとエラーになるので一旦削除しておく処理
            // 2回目以降の起動の場合実行されるが初回の場合は実行されない
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }

            // The kept list is refilled from the masters after 400 ms, which picks up favorite or
            // shop changes made elsewhere.
            new Thread(this::delayReload).start();
            return rootView;
        }

        // A fresh layout is inflated when no view is kept.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_shop, container, false);
            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            // Starts run(), which builds the list 300 ms later on the main thread.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Dropping the view means no later onCreateView on this instance can reuse it.
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops queued image loading until onStart clears the flag.
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        //タブの制御

        if (activity != null) {
            activity.updateHeader();
            if (activity.tabBar != null) {
                // A tab index of -1 means no index was set on this instance, so the tab bar's
                // default for row 1 (main) or row 2 (sub) is used.
                if (mainTabIndex >= 0) {
                    activity.tabBar.selectTab(mainTabIndex, 0);
                    activity.tabBar.highlightTab(mainTabIndex, 0);
                } else {
                    activity.tabBar.selectDefaultMainTab(1);
                    activity.tabBar.highlightDefaultMainTab(1);
                }
                if (subTabIndex >= 0) {
                    activity.tabBar.selectTab(subTabIndex, 1);
                    activity.tabBar.highlightTab(subTabIndex, 1);
                } else {
                    // In the favorites-file mode no default sub tab is selected when no index is
                    // set.
                    if (!this.categoryToShop) {
                        activity.tabBar.selectDefaultSubTab(2);
                        activity.tabBar.highlightDefaultSubTab(2);
                    }
                }
            }

            // The footer is hidden in the favorites-file mode; otherwise it is shown only when a
            // tab bar exists, and the activity's footerHidden flag hides it again.
            if (this.categoryToShop) {
                activity.setFooterVisible(false);
            } else {
                if (activity.tabBar != null) {
                    activity.setFooterVisible(true);
                    if (activity.footerHidden) {
                        activity.setFooterVisible(false);
                    }
                }
            }

            // The search_map mode also opens the map part of the search screen each time the
            // fragment resumes.
            if (this.searchType.equals("search_map")) {
                activity.prepareSearchMap();
                activity.showSearchMap();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
    }

    private void delayReload() {
        try {
            // Runs on a background thread; an interrupt lands in the empty catch and no reload is
            // posted.
            Thread.sleep(400);
            Handler objHandler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because reloadShops touches the adapter and the tab bar.
            objHandler.post(this::reloadShops);

        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        try {
            // Background thread from onCreateView; the 300 ms wait lets the inflated view attach
            // before the build is posted to the main thread.
            Thread.sleep(300);
            Handler objHandler = new Handler(Looper.getMainLooper());
            objHandler.post(this::rebuildShopList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* buildShopListヘルパー */
    private void rebuildShopList() {
        // A detached fragment has no activity to build with, so only the progress is turned off.
        if (isDetached() || getActivity() == null) {
            // The list has gone before its build, and its loading state with it.
            activity.showProgress(false);
            return;
        }
        buildShopList();
        // Progress is turned off after the build, so it stays on for the whole first fill.
        activity.showProgress(false);
    }

    private void buildShopList() {
        // ratio combines both scales. Example: layoutScale 1.5 and imageScale 2 give ratio = 3, so the
        // title is 300 px tall with a 15 px top margin.
        float ratio = activity.getBaseRatio() * activity.getScale();
        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = scrollView.findViewById(R.id.news_frame);
        LinearLayout.LayoutParams layoutParams;
        TextView cuttent_category;
        // As in onCreate, a fragment without arguments reads as empty ones. CATEGORY_ID is read
        // again on every build.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        this.categoryId= arguments.getInt("CATEGORY_ID");
        this.categoryShop =arguments.getString("CATEGORY_SHOP");
        cuttent_category = rootView.findViewById(R.id.titlecate);
        // Both title branches are 100 * ratio tall with a 5 * ratio top margin; the normal mode
        // shows CATEGORY_SHOP at 20 * scale, the search_map mode a string resource at 14 * scale.
        if (!searchType.equals("search_map")) {

            categoryId= arguments.getInt("CATEGORY_ID");
            categoryShop =arguments.getString("CATEGORY_SHOP");
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100.0f * ratio));
            layoutParams.topMargin = (int) (5.0f * ratio);
            cuttent_category.setLayoutParams(layoutParams);
            cuttent_category.setText(categoryShop);
            cuttent_category.setBackgroundColor(Color.WHITE);
            cuttent_category.setGravity(Gravity.CENTER_VERTICAL);
            cuttent_category.setPadding((int) (10 * ratio), (int) (10 * ratio), (int) (15 * ratio), (int) (15 * ratio));
            cuttent_category.setSingleLine(true);
            cuttent_category.setTextColor(Color.rgb(64, 64, 64));
            cuttent_category.setTextSize(20.0f * activity.getScale());
        } else {
            categoryShop = getString(R.string.category_shop);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100.0f * ratio));
            layoutParams.topMargin = (int) (5.0f * ratio);
            cuttent_category.setLayoutParams(layoutParams);
            cuttent_category.setText(categoryShop);
            cuttent_category.setBackgroundColor(Color.WHITE);
            cuttent_category.setGravity(Gravity.CENTER_VERTICAL);
            cuttent_category.setPadding((int) (10 * ratio), (int) (10 * ratio), (int) (15 * ratio), (int) (15 * ratio));
            cuttent_category.setSingleLine(true);
            cuttent_category.setTextColor(Color.rgb(64, 64, 64));
            cuttent_category.setTextSize(14.0f * activity.getScale());

        }

        // allShops is the base for every later filter, including filterFavoritesExcept, until the
        // next build or reload replaces it.
        allShops = RootActivityImpl.shopMaster.getShops();
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ShopAdapter();
        recyclerView.setAdapter(adapter);
        // The queue and retry count are reset before the rows are refilled, so no image request
        // from an earlier list is matched later.
        clearPendingImages();
        shopList = new ArrayList<>();

        // Negative categories choose between the favorites file (categoryToShop) and
        // favoriteMaster; non-negative ones choose between all shops (search_map) and one
        // category.
        if (categoryId < 0) {

            if (categoryToShop) {
                // The file holds ids joined by commas with a trailing comma; String.split drops
                // trailing empty strings, so "12,40," gives ["12", "40"]. Rows keep the order of
                // allShops, not of the file.
                String shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                List<String> shopIdList = new ArrayList<>(Arrays.asList(shops.split(",")));
                this.categoryFiltered = true;
                for (int i = 0; i < allShops.size(); i++) {
                    // Shop ids are compared as strings with the file entries; the id is read from
                    // shopMaster.getShops() at the same index i as allShops.
                    if (shopIdList.contains(String.valueOf(RootActivityImpl.shopMaster.getShops().get(i).getShopId()))) {
                        shopList.add(allShops.get(i));
                    }
                }
            } else {
                // Favorite ids are walked from the last to the first, so for ids [5, 9] the shop
                // with id 9 comes first. An empty or null id list leaves shopList empty and
                // fromFavorites unchanged.
                if (RootActivityImpl.favoriteMaster.getFavoriteShopIds() != null && RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() != 0) {
                    this.fromFavorites = true;
                    for (int i = RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() - 1; i >= 0; i--) {
                        for (int j = 0; j < allShops.size(); j++) {
                            if (allShops.get(j).getShopId() == RootActivityImpl.favoriteMaster.getFavoriteShopIds().get(i)) {
                                shopList.add(allShops.get(j));
                            }
                        }
                    }
                }
            }

        } else {
            // search_map with a non-negative category lists every shop in master order; a negative
            // category still takes the favorites branches above.
            if (searchType.equals("search_map")) {
                for (int j = 0; j < allShops.size(); j++) {
                    shopList.add(allShops.get(j));
                }
            } else {
                for (int j = 0; j < allShops.size(); j++) {
                    //カテゴリーに一致しているお店の場合に表示リストへ格納
                    if (allShops.get(j).getCategoryId() == categoryId) {
                        shopList.add(allShops.get(j));
                    }
                }
            }
        }

        // The adapter copies shopList here, so later edits to shopList need another setItems.
        adapter.setItems(shopList);
        loadNextImage();
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        listParams.gravity = Gravity.TOP;
        // categoryToShop also hides the footer in onResume; otherwise the list keeps 108 * ratio
        // free at its bottom, e.g. 162 px at ratio 1.5.
        if (this.categoryToShop) {
            listParams.bottomMargin = 0;
        } else {
            listParams.bottomMargin = (int) (108.0f * ratio);
        }
        recyclerView.setLayoutParams(listParams);
        frameLayout.addView(recyclerView);
    }

    /**
     * Pairs an image id with the ImageView its bitmap goes into; entries are matched by id, not by
     * view.
     */
    private class PendingImage {
        String imageId;
        ImageView imageView;

        public PendingImage(String imageId, ImageView imageView) {
            this.imageId = imageId;
            this.imageView = imageView;
        }
    }

    /**
     * Returns the first entry with that image id, or null when none is queued.
     */
    private PendingImage findPendingImage(String imageId) {
        // Linear scan in queue order, so with duplicate ids the oldest entry wins.
        for (PendingImage pending : pendingImages) {
            if (pending.imageId.equals(imageId)) {
                return pending;
            }
        }
        return null;
    }

    /*
     * 次の待機中画像を読み込む。
     * 一度に1枚ずつ読み込み、読み込み完了時に次の画像を読み込む。
     */
    private void loadNextImage() {
        // Paused fragments start no requests; nothing here restarts the queue, so loading resumes
        // only on the next call after onStart.
        if (paused) return;
        try {
            // A new manager per call with the fragment as listener, so the result comes back to
            // the fragment's onImageLoaded and not to a row.
            BeaconStampManager loader =
                new BeaconStampManager(getActivity());
            loader.setListener(this);
            // 5回失敗した場合は先頭の1枚分を削除して次のロードを行う。
            if (retryCount >= 5) {
                pendingImages.remove(0);
                retryCount = 0;
            }
            // Checked after the drop, so dropping the last entry ends the chain.
            if (pendingImages.size() <= 0) return;
            PendingImage p = pendingImages.get(0);
            //該当のお店(id:shopID)の画像を取得
            String cmd = "id=" + p.imageId;
            // The image id is passed as the key, and onImageLoaded uses that key to find the
            // matching PendingImage.
            loader.request(getActivity(), cmd, p.imageId);
        } catch (Exception ex) {}
    }

    /**
     * Working list of the rows shown; ShopAdapter holds its own copy, so each change here is
     * followed by adapter.setItems.
     */
    List<ShopCategory> shopList = new ArrayList<>();
    /**
     * Shops from shopMaster as of the last build or reload; every filter and filterFavoritesExcept
     * start from it.
     */
    ArrayList<ShopCategory> allShops = new ArrayList<>();

    /**
     * Same filtering as buildShopList, but on the existing adapter and view: categoryId keeps its
     * value from the last build, the title is not touched and categoryFiltered is not set.
     */
    private void reloadShops() {

        clearPendingImages();
        allShops = RootActivityImpl.shopMaster.getShops();
        // Cleared in place instead of replaced, since the adapter was given its contents and is
        // refreshed below.
        shopList.clear();

        //全てshopListに格納
        if (categoryId < 0) {
            if (categoryToShop) {
                String shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                List<String> shopIdList = new ArrayList<>(Arrays.asList(shops.split(",")));
                for (int i = 0; i < allShops.size(); i++) {
                    if (shopIdList.contains(String.valueOf(RootActivityImpl.shopMaster.getShops().get(i).getShopId()))) {
                        shopList.add(allShops.get(i));
                    }
                }
            } else {
                if (RootActivityImpl.favoriteMaster.getFavoriteShopIds() != null && RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() != 0) {
                    this.fromFavorites = true;

                    for (int i = RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() - 1; i >= 0; i--) {
                        for (int j = 0; j < allShops.size(); j++) {
                            if (allShops.get(j).getShopId() == RootActivityImpl.favoriteMaster.getFavoriteShopIds().get(i)) {
                                shopList.add(allShops.get(j));
                            }
                        }
                    }
                }
            }
        } else {
            if (searchType.equals("search_map")) {
                for (int j = 0; j < allShops.size(); j++) {
                    shopList.add(allShops.get(j));
                }
            } else {
                for (int j = 0; j < allShops.size(); j++) {
                    if (allShops.get(j).getCategoryId() == this.categoryId) {
                        shopList.add(allShops.get(j));
                    }
                }
            }
        }

        adapter.setItems(shopList);

        // The tab bar is enabled again once the reloaded list is in the adapter.
        if (activity != null && activity.tabBar != null) {
            activity.setTabBarEnabled(true);
        }
        loadNextImage();
    }

    @Override
    public void onImageLoaded(Bitmap img, String key) {

        // A result whose key matches no queued entry is ignored and does not advance the queue.
        PendingImage p = findPendingImage(key);
        if (p == null) return;
        ImageView image_area = p.imageView;
        try {
            // The photo is fitted into a square 28.1% of the screen wide. Example: screen 1080
            // gives width 303; a 600x400 image gives scaleW 0.505 and scaleH 0.7575, so scale
            // 0.505 and the result is 303x202.
            int width = (int) (activity.getScreenWidth() * 0.281);
            float scaleW = width / (float) img.getWidth();
            float scaleH = width / (float) img.getHeight();
            float scale = Math.min(scaleW, scaleH);
            // scale is 0 only when width is 0, e.g. a screen width of 3 gives (int) 0.843 = 0, and
            // then the bitmap is kept unscaled.
            if(scale!=0){
                img = BitmapScaler.scale(img,img.getWidth() * scale, img.getHeight() * scale);
            }
            if (image_area != null) {
                image_area.setImageBitmap(img);
            }
            // When paused, the image is still shown but the rest of the queue is dropped.
            if (paused) {
                clearPendingImages();
                return;
            }
            // The entry leaves the queue only after success, so the next call requests the
            // following image.
            pendingImages.remove(p);

            loadNextImage();
        } catch (Exception ex) {
            // Any failure here, such as a null bitmap, counts toward the 5 attempts and asks for
            // the head image again.
            retryCount++;
            loadNextImage();
        }
    }

    private void removeShopById(int shopId) {
        // Works on a copy so shopList can be cleared and refilled; every row with that id is
        // dropped, duplicates included.
        List<ShopCategory> newList = new ArrayList<>(shopList);
        shopList.clear();
        int size = newList.size();
        for (int i = 0; i < size; i++) {
            if (newList.get(i).getShopId() != shopId) {
                shopList.add(newList.get(i));
            }
        }
        adapter.setItems(shopList);
    }

    private void removeFavoriteId(int id){
        String filescv = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
        // Empty file text means no favorites, so nothing is written.
        if (filescv.length() < 1) return;
        List<String> temp = new ArrayList<>(Arrays.asList(filescv.split(",")));
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i).equals(String.valueOf(id))) {
                temp.remove(i);
            }
        }
        // Rewritten in the same format, each id followed by a comma: ["3", "7"] becomes "3,7,".
        StringBuilder saveFileData = new StringBuilder();
        for (int i = 0; i < temp.size(); i++) {
            saveFileData.append(temp.get(i)).append(",");
        }
        AppFileStorage.getInstance(activity.getApplicationContext()).writeText(activity.favoriteFileName, saveFileData.toString());
    }

    public void showFavoriteLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        // A null listener lets OK only close the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Rebuilds the list from favoriteMaster in the same last-to-first order as the build, leaving
     * out the given id even while the master still holds it.
     */
    public void filterFavoritesExcept(int id) {
        shopList.clear();
        for (int i = RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() - 1; i >= 0; i--) {
            for (int j = 0; j < allShops.size(); j++) {
                if (allShops.get(j).getShopId() == RootActivityImpl.favoriteMaster.getFavoriteShopIds().get(i)) {
                    if (allShops.get(j).getShopId() != id) {
                        shopList.add(allShops.get(j));
                    }
                }
            }
        }
        adapter.setItems(shopList);
    }

    private void clearPendingImages() {
        // The retry count is reset with the queue so a fresh queue starts with the full 5
        // attempts.
        pendingImages.clear();
        retryCount = 0;
    }

    public void syncCategoryFlag() {
        // Copies the mode flag to the activity; onCreate calls it once activity is set.
        activity.categoryToShop = this.categoryToShop;
    }

    /**
     * Row view that rebuilds all its content on each bind; it owns a BeaconStampManager with
     * itself as listener, so its photo result comes back to this row and not to the fragment.
     */
    private class ShopRowView extends TableRow implements BeaconStampListener, Runnable {
        BeaconStampManager imageLoader;
        /**
         * Replaced on each buildItemView; a background run() captures the view current when it
         * starts.
         */
        ImageView photoView;
        Bitmap photo;
        /**
         * Image id of the shop last bound; results with any other key are dropped, which keeps a
         * recycled row from showing the previous shop's photo.
         */
        String imageId = "";

        public ShopRowView(Context context) {
            super(context);
            imageLoader = new BeaconStampManager(getActivity());
            imageLoader.setListener(this);
        }

        private TableRow buildItemView(ShopCategory shop) {
            // Same product as the fragment's ratio; every margin, padding and height in the row is
            // a multiple of it.
            float textPadding = activity.getBaseRatio() * activity.getScale();
            int padding;
            // 10 dp in pixels; at density 3 it is 30 px, giving a 15 px right and a 30 px bottom
            // margin for the photo frame.
            int bottomCategory = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 10, getActivity().getResources().getDisplayMetrics());
            photoView = new ImageView(getActivity());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            activity.getScreenWidth();
            TextView f_name;
            TextView f_address;
            LinearLayout ll0 = new LinearLayout(getActivity());
            ll0.setOrientation(LinearLayout.VERTICAL);
            //ライン
            FrameLayout frameLayout = new FrameLayout(getActivity());
            String string_a = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "common/common_line.png";
            Bitmap common_line = BitmapLoader.load(new File(string_a).getAbsolutePath());
            Bitmap img_a = common_line;
            // Scaled only when the scale differs from 1, to the full screen width and a height of
            // height * scale; the view then stretches it FIT_XY into 2 * textPadding.
            if (activity.getScale() != 1.0f) {
                img_a = BitmapScaler.scale(common_line, activity.getScreenWidth(), common_line.getHeight() * activity.getScale());
            }
            ImageView img_top = new ImageView(getActivity());
            img_top.setImageBitmap(img_a);
            img_top.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams img_top_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2.0f * textPadding));
            img_top_param.gravity = Gravity.TOP | Gravity.START;
            img_top.setLayoutParams(img_top_param);
            ll0.addView(img_top); //画像設定
            //お店の名前
            f_name = new TextView(getActivity());
            // The name is as wide as the screen on one line, cut with an ellipsis at the end.
            FrameLayout.LayoutParams name_param = new FrameLayout.LayoutParams(activity.getScreenWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
            name_param.gravity = Gravity.LEFT;
            padding = (int) (15.0f * textPadding);
            name_param.topMargin = padding;
            f_name.setEllipsize(TextUtils.TruncateAt.END);
            f_name.setLayoutParams(name_param);
            f_name.setSingleLine();
            f_name.setPadding(padding, (int) (2.0f * textPadding), padding, (int) (2.0f * textPadding));
            f_name.setTypeface(null, Typeface.BOLD);
            f_name.setTextColor(Color.parseColor("#646464"));
            f_name.setTextSize((14.0f * activity.getScale()) / activity.fontScale);
            f_name.setText(shop.getName());
            frameLayout.addView(f_name);
            //店舗写真
            FrameLayout frameLayout_shop_photo = new FrameLayout(getActivity());
            FrameLayout.LayoutParams fl_sp_param;
            // With search_map and favorites both on, the distance sits at 190 * textPadding below
            // the star at 136, so the frame is 230 instead of 213 tall.
            if (searchType.equals("search_map") && RootActivityImpl.appConfig.isFavoriteEnabled()) {
                fl_sp_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (230.0f * textPadding));
            } else {
                fl_sp_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (213.0f * textPadding));
            }
            fl_sp_param.gravity = Gravity.START;
            fl_sp_param.setMargins((int) (16.0f * textPadding), (int) (70.0f * textPadding), bottomCategory / 2, bottomCategory);
            frameLayout_shop_photo.setLayoutParams(fl_sp_param);

            // The placeholder's scaled size fixes the photo view size for both the placeholder and
            // a loaded photo; a 200x150 placeholder at scale 1.5 gives a 300x225 view, into which
            // the fitted photo is drawn FIT_CENTER.
            String target = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/no_img.png";
            Bitmap noImg = BitmapLoader.load(new File(target).getAbsolutePath());
            Bitmap shopPhoto = noImg;
            if (activity.getScale() != 1.0f) {
                shopPhoto = BitmapScaler.scale(noImg, shopPhoto.getWidth() * activity.getScale(), shopPhoto.getHeight() * activity.getScale());
            }

            int shopPhoto_height = shopPhoto.getHeight();
            int shopPhoto_width = shopPhoto.getWidth();
            final int matchId;

            this.imageId = shop.getImageId();
            // An empty or null id counts as 0; ids of 0 or below keep the placeholder and make no
            // request.
            matchId = (imageId != null && !imageId.equals("")) ?
                    Integer.valueOf(imageId) : 0;
            //データがない場合はそのまま
            if (matchId<=0) {
                 photoView.setImageBitmap(shopPhoto);
            } else {
                PendingImage p = new PendingImage(imageId, photoView);
                // The request key is the image id string, which onImageLoaded compares with
                // this.imageId.
                String cond = "id=" + p.imageId;
                imageLoader.request(getActivity(), cond, p.imageId);
            }
            FrameLayout.LayoutParams pv_param = new FrameLayout.LayoutParams(shopPhoto_width, shopPhoto_height);
            photoView.setLayoutParams(pv_param);
            frameLayout_shop_photo.addView(photoView);

            //スターON,OFF

            ImageView img_fav_on = null, img_fav_off = null;

            // Both stars share one spot in the photo frame and only one is visible; they start
            // with the empty star and the code below picks from the saved state.
            if (RootActivityImpl.appConfig.isFavoriteEnabled()) {
                img_fav_off = new ImageView(getActivity());
                String path = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/multi_list_star_off.png";
                Bitmap multi_list_star_off = BitmapLoader.load(new File(path).getAbsolutePath());
                Bitmap favstar = multi_list_star_off;
                if (activity.getScale() != 1.0f) {
                    favstar = BitmapScaler.scale(favstar, favstar.getWidth() * activity.getScale(), favstar.getHeight() * activity.getScale());
                }
                FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(favstar.getWidth(), favstar.getHeight());
                fLp.gravity = Gravity.CENTER_HORIZONTAL;
                fLp.topMargin = (int) (136.0f * textPadding);
                img_fav_off.setLayoutParams(fLp);
                img_fav_off.setImageBitmap(favstar);

                frameLayout_shop_photo.addView(img_fav_off);
                img_fav_on = new ImageView(getActivity());
                String path2 = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/multi_list_star_on.png";
                Bitmap multi_list_star_on = BitmapLoader.load(new File(path2).getAbsolutePath());
                Bitmap favstar2 = multi_list_star_on;
                if (activity.getScale() != 1.0f) {
                    favstar2 = BitmapScaler.scale(favstar2, favstar2.getWidth() * activity.getScale(), favstar2.getHeight() * activity.getScale());
                }
                FrameLayout.LayoutParams fLp2 = new FrameLayout.LayoutParams(favstar2.getWidth(), favstar2.getHeight());
                fLp2.gravity = Gravity.CENTER_HORIZONTAL;
                fLp2.topMargin = fLp.topMargin;
                img_fav_on.setLayoutParams(fLp2);
                img_fav_on.setImageBitmap(favstar2);
                frameLayout_shop_photo.addView(img_fav_on);
                img_fav_on.setVisibility(ImageView.GONE);
                img_fav_off.setVisibility(ImageView.VISIBLE);

                // The favorites-file mode reads the state from the file text, comparing the shop
                // id as a string.
                if (categoryToShop) {
                    String shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                    List<String> shopIdList = new ArrayList<>(Arrays.asList(shops.split(",")));
                    if(shopIdList.contains(String.valueOf(shop.getShopId())) == false){
                        img_fav_on.setVisibility(ImageView.GONE);
                        img_fav_off.setVisibility(ImageView.VISIBLE);
                    }else{
                        img_fav_on.setVisibility(ImageView.VISIBLE);
                        img_fav_off.setVisibility(ImageView.GONE);
                    }
                } else {
                    // An empty or null favoriteMaster list leaves the empty star showing.
                    if ((RootActivityImpl.favoriteMaster.getFavoriteShopIds() == null) || (RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() == 0)) {

                    } else {
                        if (RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(shop.getShopId()) == false) {
                            img_fav_on.setVisibility(ImageView.GONE);
                            img_fav_off.setVisibility(ImageView.VISIBLE);
                        } else {
                            img_fav_on.setVisibility(ImageView.VISIBLE);
                            img_fav_off.setVisibility(ImageView.GONE);
                        }
                    }
                }
            }


            // The distance line is added only in search_map mode, below the star when favorites
            // are on (190) and in its place when off (136).
            if (searchType.equals("search_map")) {
                LinearLayout ll_km = new LinearLayout(getActivity());
                ll_km.setOrientation(LinearLayout.HORIZONTAL);
                FrameLayout.LayoutParams ll_km_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ll_km_param.gravity = Gravity.CENTER_HORIZONTAL;
                int km_top;
                if (RootActivityImpl.appConfig.isFavoriteEnabled()) {
                    km_top = (int) (190.0f * textPadding);  // on
                } else {
                    km_top = (int) (136.0f * textPadding);  // off
                }
                ll_km_param.topMargin = km_top;
                ll_km.setLayoutParams(ll_km_param);
                //距離
                String target_km = String.format("%.2f", shop.getDistance());
                TextView txt_km = new TextView(getActivity());
                txt_km.setTextSize(14.0f * activity.getScale());
                txt_km.setText(target_km);
                txt_km.setTypeface(Typeface.DEFAULT_BOLD);
                txt_km.setTextColor(Color.rgb(7, 140, 216));
                FrameLayout.LayoutParams txt_km_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ll_km.addView(txt_km);
                //km
                TextView txt_km_str = new TextView(getActivity());
                txt_km_str.setTextSize(11.0f * activity.getScale());
                txt_km_str.setText("km");
                txt_km_str.setTextColor(Color.rgb(7, 140, 216));

                FrameLayout.LayoutParams txt_km_str_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ll_km.addView(txt_km_str);
                frameLayout_shop_photo.addView(ll_km);
            }
            frameLayout.addView(frameLayout_shop_photo);  //店舗写真追加
            //店舗情報
            LinearLayout ll_5 = new LinearLayout(getActivity());
            FrameLayout.LayoutParams ll_5_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The info column starts to the right of the photo: with textPadding 1.5 and a 300 px
            // photo the left margin is 45 + 300 = 345 px.
            ll_5_param.topMargin = (int) (61.0f * textPadding);
            ll_5_param.leftMargin = (int) (textPadding * 30.0f + shopPhoto_width);
            ll_5.setLayoutParams(ll_5_param);
            ll_5.setOrientation(LinearLayout.VERTICAL);
            f_address = new TextView(getActivity());
            // The summary is 70% of the screen wide, up to two lines, with an ellipsis.
            FrameLayout.LayoutParams fl_1_param = new FrameLayout.LayoutParams((int) (0.7 * activity.getScreenWidth()), FrameLayout.LayoutParams.WRAP_CONTENT);
            f_address.setLayoutParams(fl_1_param);
            f_address.setEllipsize(TextUtils.TruncateAt.END);
            f_address.setMaxLines(2);
            f_address.setPadding(0, 0, (int) (15.0f * textPadding), (int) (15.0f * textPadding));
            f_address.setTextColor(Color.parseColor("#9b9b9b"));
            f_address.setTextSize((12.0f * activity.getScale()) / activity.fontScale);
            f_address.setText(shop.getSummary());
            ll_5.addView(f_address);
            //ショップ位置
            LinearLayout ll_4 = new LinearLayout(getActivity());
            FrameLayout.LayoutParams ll_4_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ll_4.setLayoutParams(ll_4_param);
            ll_4.setOrientation(LinearLayout.HORIZONTAL);
            ImageView img_fav_location = new ImageView(getActivity());
            String path3 = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/multi_list_address.png";
            Bitmap multi_list_address = BitmapLoader.load(new File(path3).getAbsolutePath());
            Bitmap shopimg = multi_list_address;
            if (activity.getScale() != 1.0f) {
                shopimg = BitmapScaler.scale(shopimg, shopimg.getWidth() * activity.getScale(), shopimg.getHeight() * activity.getScale());
            }
            FrameLayout.LayoutParams fLp_4 = new FrameLayout.LayoutParams(shopimg.getWidth(), shopimg.getHeight());
            img_fav_location.setLayoutParams(fLp_4);
            img_fav_location.setImageBitmap(shopimg);
            ll_4.addView(img_fav_location);
            f_address = new TextView(getActivity());
            // Address lines are 60% of the screen wide, up to two lines; telephone and holiday
            // below are single lines of the same width.
            FrameLayout.LayoutParams fl_2_param = new FrameLayout.LayoutParams((int) (0.6 * activity.getScreenWidth()), FrameLayout.LayoutParams.WRAP_CONTENT);
            f_address.setLayoutParams(fl_2_param);
            f_address.setEllipsize(TextUtils.TruncateAt.END);
            f_address.setMaxLines(2);
            f_address.setPadding(padding, 0, padding, (int) (5.0f * textPadding));
            f_address.setTextColor(Color.parseColor("#9b9b9b"));
            f_address.setTextSize(11.0f * activity.getScale());
            f_address.setLineSpacing(0.1F, 1.2F);
            f_address.setText(shop.getAddress());
            ll_4.addView(f_address);
            ll_5.addView(ll_4);
            //TEL
            LinearLayout ll_3 = new LinearLayout(getActivity());
            FrameLayout.LayoutParams ll_3_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ll_3.setLayoutParams(ll_3_param);
            ll_3.setOrientation(LinearLayout.HORIZONTAL);
            ImageView img_fav_tel = new ImageView(getActivity());
            String path4 = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/multi_list_tel.png";
            Bitmap multi_list_tel = BitmapLoader.load(new File(path4).getAbsolutePath());
            Bitmap telimg = multi_list_tel;
            if (activity.getScale() != 1.0f) {
                telimg = BitmapScaler.scale(telimg, telimg.getWidth() * activity.getScale(), telimg.getHeight() * activity.getScale());
            }
            FrameLayout.LayoutParams fLp_5 = new FrameLayout.LayoutParams(telimg.getWidth(), telimg.getHeight());
            img_fav_tel.setLayoutParams(fLp_5);
            img_fav_tel.setImageBitmap(telimg);
            ll_3.addView(img_fav_tel);
            //電話
            f_address = new TextView(getActivity());
            FrameLayout.LayoutParams fl_4_param = new FrameLayout.LayoutParams((int) (0.6 * activity.getScreenWidth()), FrameLayout.LayoutParams.WRAP_CONTENT);
            f_address.setLayoutParams(fl_4_param);
            f_address.setEllipsize(TextUtils.TruncateAt.END);
            f_address.setSingleLine();
            f_address.setPadding(padding, 0, padding, (int) (10.0f * textPadding));
            f_address.setTextColor(Color.parseColor("#9b9b9b"));
            f_address.setTextSize((11.0f * activity.getScale()) / activity.fontScale);
            f_address.setText(shop.getTel());
            ll_3.addView(f_address);
            ll_5.addView(ll_3);

            //定休日
            LinearLayout ll_2 = new LinearLayout(getActivity());
            FrameLayout.LayoutParams ll_2_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ll_2.setLayoutParams(ll_2_param);
            ll_2.setOrientation(LinearLayout.HORIZONTAL);
            ImageView img_fav_holiday = new ImageView(getActivity());
            String path5 = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "multi/multi_list_holiday.png";
            Bitmap multi_list_holiday = BitmapLoader.load(new File(path5).getAbsolutePath());
            Bitmap holidayimg = multi_list_holiday;
            if (activity.getScale() != 1.0f) {
                holidayimg = BitmapScaler.scale(holidayimg, holidayimg.getWidth() * activity.getScale(), holidayimg.getHeight() * activity.getScale());
            }
            FrameLayout.LayoutParams fLp_6 = new FrameLayout.LayoutParams(holidayimg.getWidth(), holidayimg.getHeight());
            img_fav_holiday.setLayoutParams(fLp_6);
            img_fav_holiday.setImageBitmap(holidayimg);
            ll_2.addView(img_fav_holiday);
            //定休日
            f_address = new TextView(getActivity());
            FrameLayout.LayoutParams fl_3_param = new FrameLayout.LayoutParams((int) (0.6 * activity.getScreenWidth()), FrameLayout.LayoutParams.WRAP_CONTENT);
            f_address.setLayoutParams(fl_3_param);
            f_address.setEllipsize(TextUtils.TruncateAt.END);
            f_address.setSingleLine();
            f_address.setPadding(padding, 0, padding, (int) (10.0f * textPadding));
            f_address.setTextColor(Color.parseColor("#9b9b9b"));
            f_address.setTextSize((11.0f * activity.getScale()) / activity.fontScale);
            f_address.setText(shop.getHoliday());
            ll_2.addView(f_address);

            ll_5.addView(ll_2);
            frameLayout.addView(ll_5);
            ll0.addView(frameLayout);

            //ライン
            String string_b = AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir() + "common/common_line.png";
            Bitmap common_line_a = BitmapLoader.load(new File(string_b).getAbsolutePath());
            Bitmap img_b = common_line_a;
            if (activity.getScale() != 1.0f) {
                img_b = BitmapScaler.scale(common_line_a, activity.getScreenWidth(), common_line_a.getHeight() * activity.getScale());
            }
            ImageView img_top_a = new ImageView(getActivity());
            img_top_a.setImageBitmap(img_b);
            img_top_a.setScaleType(ImageView.ScaleType.FIT_XY);

            FrameLayout.LayoutParams img_top_param_b = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2.0f * textPadding));
            img_top_param_b.gravity = Gravity.TOP | Gravity.START;
            img_top_a.setLayoutParams(img_top_param_b);
            //画像設定
            ll0.addView(img_top_a);
            //空白
            View v2 = new View(getActivity());
            FrameLayout.LayoutParams v2_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (10.0f * textPadding));
            v2.setLayoutParams(v2_param);
            v2.setBackgroundColor(Color.parseColor("#f3f0ea"));
            ll0.addView(v2);
            // bindItem removes all children before calling this, so a rebound row does not stack a
            // second layout.
            addView(ll0);
            // Click handlers are wired only when favorites are enabled, the only case in which
            // both star views exist.
            if ((img_fav_on != null) && (img_fav_off != null)) {
                final ImageView f_img_fav_off = img_fav_off;
                final ImageView f_img_fav_on = img_fav_on;

                img_fav_off.setOnClickListener(v -> onFavoriteAddClicked(shop, f_img_fav_off, f_img_fav_on, v));

            }
            if ((img_fav_on != null) && (img_fav_off != null)) {
                final ImageView f2_img_fav_off = img_fav_off;
                final ImageView f2_img_fav_on = img_fav_on;

                img_fav_on.setOnClickListener(
                        v -> onFavoriteRemoveClicked(shop, f2_img_fav_off, f2_img_fav_on, v));
            }

            // The whole row is clickable; onShopClicked decides whether it navigates.
            setOnClickListener(v -> onShopClicked(shop, v));
            setBackgroundColor(Color.WHITE);
            return this;
        }

        private void onFavoriteAddClicked(ShopCategory shop, ImageView img_fav_off, ImageView img_fav_on, View v) {

            // The favorites-file mode saves locally at once and flips the stars without asking the
            // host.
            if (categoryToShop) {
                String shops;
                if (activity.singleFavoriteMode) {
                    shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                    // In single mode any saved text means a favorite already exists, so the limit
                    // dialog is shown and nothing is written.
                    if (shops.length() >= 1) {

                        showFavoriteLimitDialog();
                        return;
                    }
                    // The id is appended with its trailing comma: "12," plus 40 gives "12,40,".
                    shops = shops + shop.getShopId() + ",";
                } else {
                    int newShopId = shop.getShopId();
                    shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                    shops = shops + newShopId + ",";
                }
                AppFileStorage.getInstance(activity.getApplicationContext()).writeText(activity.favoriteFileName, shops);
                img_fav_off.setVisibility(ImageView.GONE);
                img_fav_on.setVisibility(ImageView.VISIBLE);
            } else {
                if (activity.singleFavoriteMode) {
                    String shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);

                    // In single mode the host is asked only when both the file and favoriteMaster
                    // are empty; otherwise the limit dialog is shown.
                    if (shops.length() < 1 && RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() < 1) {
                        // Created on the main thread from the click, so posts run there and can
                        // touch the views and dialog.
                        final Handler handler = new Handler();
                        final String text = resources.getString(R.string.dialog_load_message);
                        //ローディング作成
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(text);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        final int shopId = shop.getShopId();
                        bundle.putInt("FAVORITE_ID", shopId);
                        // The host gets FAVORITE_CHANGE with FAVORITE_REGIST true and the shop id;
                        // the result is seen only through favoriteMaster.
                        fragmentListener.onAction(fragmentName, "FAVORITE_CHANGE", bundle);
                        new Thread(() -> {
                            // As for the other adds, the master is polled every 200 ms until the
                            // host has had the server's answer.
                            for (int j = 0; j < 100; j++) {
                                // This loop has no favoriteDone check and runs all 100 rounds; the
                                // dialog closes as soon as the id appears and again after the last
                                // round.
                                handler.post(() -> {
                                    if (RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(shopId)) {
                                        progressDialog.dismiss();
                                        img_fav_off.setVisibility(ImageView.GONE);
                                        img_fav_on.setVisibility(ImageView.VISIBLE);
                                    }
                                });
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                            }
                            handler.post(progressDialog::dismiss);
                        }).start();
                    } else {

                        showFavoriteLimitDialog();
                    }
                } else {
                    final Handler handler = new Handler();
                    final String text = resources.getString(R.string.dialog_load_message);
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(text);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FAVORITE_REGIST", true);
                    final int shopId = shop.getShopId();
                    bundle.putInt("FAVORITE_ID", shopId);
                    fragmentListener.onAction(fragmentName, "FAVORITE_CHANGE", bundle);
                    // Reset before the thread starts so an earlier operation's result does not end
                    // this poll at once.
                    favoriteDone = false;
                    // favoriteMaster is updated elsewhere after the FAVORITE_CHANGE event. This
                    // polls every 200 ms for up to 100 rounds, about 20 s, until the id appears;
                    // then the progress closes, whatever the answer.
                    // favoriteDone is set on the main thread and read here to stop early.
                    new Thread(() -> {
                        for (int j = 0; j < 100; j++) {
                            if (favoriteDone) {
                                break;
                            }
                            handler.post(() -> {
                                if (RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(shopId)) {
                                    favoriteDone = true;
                                    progressDialog.dismiss();

                                    img_fav_off.setVisibility(ImageView.GONE);
                                    img_fav_on.setVisibility(ImageView.VISIBLE);
                                }
                            });
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {

                            }
                        }
                        handler.post(progressDialog::dismiss);
                    }).start();
                }
            }
        }

        private void onFavoriteRemoveClicked(ShopCategory shop, ImageView img_fav_off, ImageView img_fav_on, View v) {

            // The favorites-file mode removes the id from the file and redraws without asking the
            // host.
            if (categoryToShop) {
                int removeShopId = shop.getShopId();
                String shops = AppFileStorage.getInstance(activity.getApplicationContext()).readText(activity.favoriteFileName);
                List<String> shopIdList = new ArrayList<>(Arrays.asList(shops.split(",")));
                for (int i = 0; i < shopIdList.size(); i++) {
                    if (shopIdList.get(i).equals(String.valueOf(removeShopId))) {
                        shopIdList.remove(i);
                    }
                }
                StringBuilder saveFileData = new StringBuilder();
                for (int i = 0; i < shopIdList.size(); i++) {
                    saveFileData.append(shopIdList.get(i)).append(",");
                }
                AppFileStorage.getInstance(activity.getApplicationContext()).writeText(activity.favoriteFileName, saveFileData.toString());
                // A list built from the file drops the row itself, so its stars need no flip.
                if (categoryFiltered) {
                    removeShopById(removeShopId);
                    return;
                }
                img_fav_on.setVisibility(ImageView.GONE);
                img_fav_off.setVisibility(ImageView.VISIBLE);
            } else {

                final Handler handler = new Handler();
                final String text = resources.getString(R.string.dialog_load_message);
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Bundle bundle = new Bundle();
                // FAVORITE_REGIST false asks the host to remove the shop.
                bundle.putBoolean("FAVORITE_REGIST", false);
                final int shopId = shop.getShopId();
                // In single mode the id is also taken out of the local file before the host is
                // asked.
                if (activity.singleFavoriteMode) {
                    removeFavoriteId(shopId);
                }
                bundle.putInt("FAVORITE_ID", shopId);
                fragmentListener.onAction(fragmentName, "FAVORITE_CHANGE", bundle);
                favoriteDone = false;
                new Thread(() -> {
                    for (int j = 0; j < 100; j++) {
                        if (favoriteDone) {
                            break;
                        }
                        handler.post(() -> {
                            // Removal is confirmed when the id is gone from favoriteMaster. In the
                            // fromFavorites list the row is removed and the poll stops; otherwise
                            // the stars flip, favoriteDone stays false and the loop runs on
                            // through its 100 rounds.
                            if (!RootActivityImpl.favoriteMaster.getFavoriteShopIds().contains(shopId)) {
                                if (fromFavorites) {
                                    filterFavoritesExcept(shopId);
                                    favoriteDone = true;
                                } else {
                                    img_fav_on.setVisibility(ImageView.GONE);
                                    img_fav_off.setVisibility(ImageView.VISIBLE);
                                }
                                progressDialog.dismiss();
                            }
                        });
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    // After the last round the dialog is dismissed whether or not removal was
                    // confirmed.
                    handler.post(progressDialog::dismiss);
                }).start();
            }
        }

        private void onShopClicked(ShopCategory shop, View v) {
            Bundle data = new Bundle();
            data.putInt("shop_id", shop.getShopId());
            data.putBoolean("is_from_shop", true);
            // Rows of the favorites-file mode do not navigate; others move to move_access with the
            // shop id and is_from_shop set.
            if (!categoryToShop) {
                fragmentListener.onMove(fragmentName, "move_access", data);
            }
        }

        @Override
        public void onImageLoaded(Bitmap img, String key) {
            // The key maintenance is passed to the host as an action and no photo is set.
            if (key.equals("maintenance")) {
                fragmentListener.onAction(fragmentName, "maintenance", null);
                return;
            }
            // Results for an id other than the one last bound, null bitmaps and results while
            // paused are dropped, leaving the placeholder.
            if (!imageId.equals(key)) return;
            if (img == null) {
                return;
            }
            if (paused) return;
            photo = img;
            // Scaling runs on a new thread through this row's run().
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                // Same fitting as the fragment's onImageLoaded: the photo is scaled to fit a
                // square 28.1% of the screen wide. This runs off the main thread, and only
                // setImageBitmap is posted back, to the photo view of the shop that asked.
                final ImageView target = photoView;
                int width = (int) (activity.getScreenWidth() * 0.281);
                float scaleW = width / (float) photo.getWidth();
                float scaleH = width / (float) photo.getHeight();
                float scale = Math.min(scaleW, scaleH);
                if(scale != 0){
                    photo = BitmapScaler.scale(photo,photo.getWidth() * scale, photo.getHeight() * scale);
                }
                Handler objHandler = new Handler(Looper.getMainLooper());
                objHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A row rebound to another shop meanwhile has a new photo view, which
                        // this bitmap does not reach.
                        if (target != null) {
                            target.setImageBitmap(photo);
                        }
                    }
                }
                );
            } catch (Exception ex) {
            }
        }
    }

    private class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
        /**
         * Own copy of the rows; it changes only through setItems.
         */
        private List<ShopCategory> items = new ArrayList<>();

        /**
         * The adapter keeps its own copy of the list. Later changes to the caller's list are not
         * seen until setItems is called again.
         */
        public void setItems(List<ShopCategory> newItems) {
            // Cleared and refilled so the caller may pass shopList itself, then every row is
            // redrawn.
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets an empty row; its content comes only from bindItem.
            ShopRowView rowView =
                new ShopRowView(parent.getContext());
            return new ShopViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(ShopViewHolder holder, int position) {
            holder.bindItem(position);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class ShopViewHolder extends RecyclerView.ViewHolder {
            public ShopViewHolder(View view) {
                super(view);
            }

            public void bindItem(int position) {
                // Every bind rebuilds the row from scratch for its shop, which also starts its
                // photo request.
                ShopRowView adapterView = (ShopRowView) itemView;
                adapterView.removeAllViews();
                adapterView.buildItemView(items.get(position));
                // Each bind also steps the fragment's image queue, which does nothing when the
                // queue is empty or paused.
                loadNextImage();
            }
        }
    }
}
