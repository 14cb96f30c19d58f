/*
 * Shows the timeline entries held in the static RootActivityImpl.timelineStore as rows in a grid,
 * each row a hand-positioned stack of images, date labels, comment text, buttons and up to four
 * thumbnails. onCreate sets the activity's loadingTimeline flag and shows its progress indicator.
 * onCreateView inflates the root layout once and starts a thread whose run sleeps 400 ms and then
 * posts populateTimeline and scrollToBottom to the main thread. The adapter takes its row count
 * from the items list but reads row data from the store by position, and uses the previous entry
 * to decide whether a row shows its date. Thumbnails are requested through each row's
 * BeaconStampManager and come back through onImageLoaded. onResume restarts loading when the
 * activity's reloadTimeline flag is set and resets the toolbar and menu.
 */
package jp.gartador.kagayaapp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.AnalyticsHelper;
import jp.gartador.kagayaapp.common.method.BitmapScaler;
import model.TimelineStore;
import stamp.BeaconStampManager;
import util.AppFileStorage;
import util.BitmapLoader;

/**
 * Acts as its own Runnable: run is the delayed loader started by onCreateView on first inflation
 * and by onResume when the activity asks for a reload.
 */
public class TimelineDetailFragment extends AbstractCommonFragment  implements Runnable {

    /**
     * Captured in onCreate from the activity's resources; the row builders pass it to
     * TypedValue.applyDimension, so rows can only be built after onCreate.
     */
    DisplayMetrics displayMetrics;

    /**
     * Cast from getActivity in onCreate; nearly every method reads scale, base ratio, screen
     * width, density, flags or the toolbar from it, so none of them may run before onCreate.
     */
    RootActivityImpl rootActivity;

    /**
     * The activity's resources, kept from onCreate; the line bitmaps and the install text are read
     * through it.
     */
    Resources resources;

    /**
     * Inflated once and reused across onCreateView calls; onDestroy sets it to null, and the
     * posted loader checks for that before touching any view.
     */
    RelativeLayout rootView;

    /**
     * Looked up again on each populateTimeline call, so it always belongs to the current rootView.
     */
    GridView gridView;

    /**
     * Replaced by a new adapter on every populateTimeline call.
     */
    TimelineAdapter adapter;

    FrameLayout newsImageFrame;

    /**
     * Row views built by populateTimeline in store order; the adapter's getCount reads this field,
     * so its size sets how many rows the grid asks for. onDestroy clears it and sets it to null.
     */
    private List<TimelineItemView> items = new ArrayList<TimelineItemView>();

    /**
     * Compares two dates by their formatted calendar day, so the time of day is ignored: 09:00 and
     * 23:59 on one day give false, 23:59 and 00:01 of the next day give true. Each pattern holds
     * year, month and day, so the locale changes only field order, not the result.
     */
    private boolean isDifferentDay(java.util.Date d1, java.util.Date d2) {
        SimpleDateFormat sdf;
        // Locale.toString gives strings such as language_COUNTRY; contains matches the code
        // anywhere in that string, while equals needs the whole string to match.
        if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
        }else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        } else {
            sdf = new SimpleDateFormat("MM/dd/yyyy");
        }
        // SimpleDateFormat formats in the default time zone, so the day boundary used here is
        // local midnight.
        return !sdf.format(d1).equals(sdf.format(d2));
    }

    /**
     * Rebuilds the items list with one bound TimelineItemView per store entry, gives the grid a
     * new adapter and then ends the loading state on the activity. It changes views, so it is
     * reached only through the main-thread post in run.
     */
    private void populateTimeline(){

        // rootView is non-null here because the posted task returns early when onDestroy has
        // cleared it.
        gridView = (GridView) rootView.findViewById(R.id.gridView1);

        newsImageFrame = (FrameLayout)rootView.findViewById(R.id.news_image_frame);

        // setBackground exists from API 16; older versions use setBackgroundDrawable. A null
        // background lets the root view's image, set in onCreateView, show behind the grid.
        int version = Build.VERSION.SDK_INT;

        if (version < 16) {
            gridView.setBackgroundDrawable(null);
        } else {
            gridView.setBackground(null);
        }

        // The old list is emptied before the field points to a new one, so any other holder of the
        // old list sees it empty.
        if( items != null && items.size() > 0 ){
            items.clear();
        }

        items = new ArrayList<TimelineItemView>();
        // False only until the first entry is bound, so only the first entry gets the lead-row
        // form with background, line and how-to button.
        boolean hasPrevious = false;
        java.util.Date previousDate = null;
        for( TimelineStore.TimelineEntry data : RootActivityImpl.timelineStore.getEntries() ){
            TimelineItemView view = new TimelineItemView(getActivity());
            // True for the first entry and whenever the day changes: entries at 10:00 and 18:00 of
            // one day and then 08:00 of the next give true, false, true.
            boolean showDate = (previousDate == null)
                    || isDifferentDay(previousDate, data.getDate());
            previousDate = data.getDate();
            // The first entry always goes to bindItem with hasPrevious false, whatever its type;
            // after it, "user" entries get the plain comment form and all others the balloon form
            // with hasPrevious true. getType must not return null, or equals throws.
            if (hasPrevious && data.getType().equals("user")) {
                view.bindCommentItem(data, showDate);
            } else {
                view.bindItem(data, hasPrevious, showDate);
                hasPrevious = true;
            }
            items.add(view);
        }

        //Create an adapter that uses items
        adapter = new TimelineAdapter(getActivity(), R.layout.grid_layout, items);
        // The constructor keeps only the inflater and layout id; getCount reads this fragment's
        // items field, so replacing that field also changes the count.
        gridView.setAdapter(adapter);
        // Cleared only once the adapter is in place, pairing with the true set in onCreate.
        rootActivity.loadingTimeline = false;
        rootActivity.showProgress(false);
    }
    /**
     * Selects the last adapter position so the grid shows the end of the list; it needs the
     * adapter that populateTimeline has just set.
     */
    private void scrollToBottom(){
        gridView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate( savedInstanceState );
        // fragmentName is the first argument of every onAction and onMove call in this file,
        // identifying this screen to the listener.
        fragmentName = "TimelineDetailFragment";

        // Setup marks the timeline as loading and shows the progress indicator until
        // populateTimeline finishes.
        if( rootActivity == null ){
            rootActivity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();
            displayMetrics = resources.getDisplayMetrics();
            rootActivity.loadingTimeline = true;
            rootActivity.showProgress(true);

            // Stores null under the activity's timelineMarkerKey each time this setup runs.
            AppFileStorage.getInstance( getContext() ).setValue( rootActivity.timelineMarkerKey, null );
            // The unread update is asked for only when the user info holds a session;
            // fragmentListener must already be set when onCreate runs.
            if( RootActivityImpl.userInfo.getSession() != null ){
                fragmentListener.onAction( fragmentName, "update_unread_timeline", null );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // A kept rootView is removed from its old parent before being returned, because a view can
        // have only one parent and adding it to the new container would otherwise throw.
        if( rootView != null ){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if( parent != null )
                parent.removeView(rootView);

            return rootView;

        } else {
            // Inflate the layout for this fragment
            if( rootView == null ){
                // Inflated with a null parent, so the layout's root takes no layout params from a
                // container at this point.
                rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_detail, null);

                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                // An inSampleSize of 4 asks the decoder for a quarter of the width and height, for
                // example 1080 by 1920 px decoding to 270 by 480 px.
                factoryOptions.inSampleSize = 4;

                // getImageDir is joined to the file name by plain string concatenation, so it has
                // to end with a path separator.
                Bitmap bg_b = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_bg.png").getAbsolutePath(), factoryOptions);
                BitmapDrawable draw = new BitmapDrawable(resources, bg_b);

                int version = Build.VERSION.SDK_INT;
                if (version < 16) {
                    rootView.setBackgroundDrawable(draw);
                } else {
                    rootView.setBackground(draw);
                }

                // The loader starts only on the first inflation; later calls return the kept view
                // and rely on onResume for reloads.
                Thread th = new Thread(this);
                th.start();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the rows and the root view; a null rootView makes a still-pending posted loader
        // return early and makes a later onCreateView inflate afresh.
        if (items != null) {
            items.clear();
            items = null;
        }
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // This line reads rootActivity directly, so onCreate must have set it. A pending reload
        // starts a new delayed load and the flag is cleared so it runs once.
        if( rootActivity.reloadTimeline ){
            Thread th = new Thread(this);
            th.start();
            rootActivity.reloadTimeline = false;
        }
        if( rootActivity != null ){
            // Each return to this screen refreshes the header and records "timeline" as the
            // current screen on the activity.
            rootActivity.refreshHeader();
            rootActivity.setCurrentScreen( "timeline" );
            if( rootActivity.toolbar  != null ){
                // When the app config is not active the first two toolbar buttons get state 0;
                // otherwise the first gets 1 and the second 2 in extendedMode or 9 out of it.
                if( !RootActivityImpl.appConfig.isActive() ){
                    rootActivity.toolbar.setFirstButtonState( 0 );
                    rootActivity.toolbar.setSecondButtonState( 0 );
                } else {
                    rootActivity.toolbar.setFirstButtonState( 1 );
                    if( rootActivity.extendedMode )
                        rootActivity.toolbar.setSecondButtonState( 2 );
                    else
                        rootActivity.toolbar.setSecondButtonState( 9 );
                }
                // The third and fourth buttons get state 2 in both cases.
                rootActivity.toolbar.setThirdButtonState( 2 );
                rootActivity.toolbar.setFourthButtonState( 2 );
            }
            // An open side menu is closed and the activity told the menu is shut whenever this
            // screen comes to the front.
            if( rootActivity.menuFragment != null ){
                rootActivity.menuFragment.close();
                rootActivity.setMenuOpen(false);
            }
        }
    }

    @Override
    public void run() {

        // Runs on a worker thread. The 400 ms sleep delays the build, and all view work is posted
        // to the main looper, since Android views may only be changed on the UI thread. An
        // interrupt during the sleep ends the method without posting.
        try{
            Thread.sleep( 400 );
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left, and destroyed, during the wait.
                    if( rootView == null ){
                        return;
                    }

                    // Order matters: scrollToBottom uses the adapter that populateTimeline has
                    // just set on the grid.
                    populateTimeline();
                    scrollToBottom();

                    // imageView1 is looked up inside rootView, so it must exist in the
                    // fragment_timeline_detail layout.
                    ImageView lineup = (ImageView)rootView.findViewById(R.id.imageView1);
                    lineup.setVisibility(View.VISIBLE);

                    // New params replace those from the layout file, leaving only wrap width,
                    // match height and the left margin below.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The margin is 105 design units times base ratio times scale, truncated: base
                    // ratio 1.5 and scale 1 give 157 px.
                    lp.leftMargin = (int)(rootActivity.getBaseRatio() * rootActivity.getScale() * 105);
                    lineup.setLayoutParams(lp);

                    // A screen view goes to analytics after each completed load, reloads from
                    // onResume included.
                    AnalyticsHelper.sendScreenView( rootActivity.getTracker(), getString(R.string.ga_timeline), getClass().getName() );
                }

            } );
        } catch ( Exception e ){
        }
    }

    /**
     * Pairs the row's inflated frame with the item view whose layouts are added to it; getView
     * makes a new holder on every call and keeps none.
     */
    class TimelineViewHolder {
        TimelineItemView item;
        FrameLayout frame;
    }

        /**
         * Reads this fragment's items field for the count and the shared store for each row's
         * data, so both must hold the same number of entries when the grid asks for rows.
         */
        class TimelineAdapter extends BaseAdapter {
            private LayoutInflater inflater;
            private int layoutResId;

            /**
             * The items argument is not stored; row data always comes from
             * RootActivityImpl.timelineStore.
             */
            public TimelineAdapter(Context context, int layoutResId, List<TimelineItemView> items) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.layoutResId = layoutResId;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            /**
             * getItem returns null and getItemId returns 0 for every position; getView looks rows
             * up by position in the store instead.
             */
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

        /**
         * Builds a fresh row on every call; convertView is never reused, only replaced by a newly
         * inflated layout. Position 0 is the lead row (hasPrevious false) and always shows its
         * date. Later rows show the date only when their day differs from the previous entry's.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TimelineViewHolder holder;

            try {
                // Covers a store shorter than the items list: past its end, the given convertView,
                // possibly null, is returned unchanged.
                if (pos >= RootActivityImpl.timelineStore.getEntries().size()) {
                    return convertView;
                }
                TimelineStore.TimelineEntry data = RootActivityImpl.timelineStore.getEntries().get(pos);
                Log.d("devlog", "getView: " + RootActivityImpl.timelineStore.getEntries().size());
                // A new layout is inflated for every position, with a null parent.
                convertView = inflater.inflate(R.layout.timeline_layout, null);
                holder = new TimelineViewHolder();
                holder.frame = (FrameLayout) convertView.findViewById(R.id.timeline_frame);
                holder.item = new TimelineItemView(getActivity());
                // bindFirstItem creates every child view the later calls change: background, line,
                // date header, comment text, edit and how-to buttons and thumbnail rows. The calls
                // after it would find null fields without it.
                holder.item.bindFirstItem(data);
                // Both layouts go into the same FrameLayout, so they overlap and only their
                // margins set where each piece appears.
                holder.frame.addView(holder.item.contentLayout);
                holder.frame.addView(holder.item.commentLayout);
                boolean hasPrevious;
                boolean showDate;

                // Position 0 is the lead row; every other position compares its day with the entry
                // just before it in the store.
                if (pos == 0) {
                    hasPrevious = false;
                    showDate = true;
                } else {
                    hasPrevious = true;
                    Date previousDate = RootActivityImpl.timelineStore.getEntries().get(pos - 1).getDate();
                    showDate = isDifferentDay(previousDate, data.getDate());
                }
                holder.item.updateDate(data, showDate, hasPrevious);
                // Same split as populateTimeline: a "user" entry after the first gets the plain
                // comment style, anything else the balloon.
                if (hasPrevious && data.getType().equals("user")) {
                    holder.item.bindUserItem(data, showDate);
                } else {
                    holder.item.bindBalloon(data, hasPrevious, showDate);
                }
                // Thumbnails are requested last, once their slots exist; the bitmaps arrive later
                // through onImageLoaded.
                holder.item.bindThumbnails(data);

                return convertView;
            } catch (Exception e) {
            }
            // If any step throws, the exception is dropped and the row inflated so far is
            // returned, or the original convertView if inflation itself failed.
            return convertView;
        }
    }

    /**
     * One timeline row. The bind methods create its views and add them to contentLayout
     * (background, line, date header) and commentLayout (text, buttons, thumbnails); getView adds
     * those two layouts to its own frame, and this FrameLayout gets no children of its own. It
     * also listens to its own BeaconStampManager for thumbnail bitmaps.
     */
    private class TimelineItemView extends  FrameLayout implements BeaconStampManager.BeaconStampListener {

        private ImageView timelineBg;
        private ImageView timelineLine;
        private ImageView thumbnail1;
        private ImageView thumbnail2;
        private ImageView thumbnail3;
        private ImageView thumbnail4;
        private LinearLayout topRow;
        private LinearLayout bottomRow;

        /**
         * Id last requested for each thumbnail slot, -1 until bindThumbnails sets one;
         * onImageLoaded matches the callback key against these.
         */
        int thumbId1 = -1;
        int thumbId2 = -1;
        int thumbId3 = -1;
        int thumbId4 = -1;

        private TimelineStore.TimelineEntry timelineData;
        private FrameLayout contentLayout;
        private ImageView dateCircle;
        private TextView dateText;
        private TextView dayText;
        private ImageView pointIcon;
        private LinearLayout commentLayout;
        private TextView commentText;
        private ImageButton editButton;

        private ImageButton howtoButton;

        /**
         * Created with the fragment's activity as each row is built; the constructor then makes
         * this row its listener.
         */
        private BeaconStampManager imageLoader = new BeaconStampManager(TimelineDetailFragment.this.getActivity() );

        public TimelineItemView(Context context) {
            super(context);

            imageLoader.setListener( this );

        // Created up front because buildDateHeader and the bind methods add to it; commentLayout,
        // by contrast, is made in the bind methods.
        contentLayout = new FrameLayout(getActivity());
        }

        /**
         * Empties all four slots before new requests go out; the thumbnails must already exist
         * from buildThumbnailRows.
         */
        public void clearThumbnails() {
            thumbnail1.setImageBitmap(null);
            thumbnail2.setImageBitmap(null);
            thumbnail3.setImageBitmap(null);
            thumbnail4.setImageBitmap(null);
        }

        /**
         * Adds four views to contentLayout in order: the date circle with the timeline background
         * behind it, the two-field date text, the year-or-day text and the point icon. All are
         * added visible; updateDate decides later which of them show.
         */
        private void buildDateHeader(TimelineStore.TimelineEntry data, boolean showDate) {
            // The design offsets below are multiplied by base ratio times scale and truncated: at
            // ratio 1.5 the 39 and 30 offsets of the circle become 58 and 45 px.
            float ratio = rootActivity.getBaseRatio() * rootActivity.getScale();

            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            factoryOptions.inSampleSize = 4;

            Bitmap dc_b = BitmapLoader.load(new File(AppFileStorage.getInstance( rootActivity.getApplicationContext() ).getImageDir() + "history/date_circle.png").getAbsolutePath());
            // The circle is scaled to a square one fifth of the screen width, so a 1080 px wide
            // screen gives 216 by 216 px.
            Bitmap dc_bs = BitmapScaler.scale(dc_b, (int) (rootActivity.getScreenWidth() * 0.2), (int) (rootActivity.getScreenWidth() * 0.2));
            Bitmap tl_b = BitmapLoader.load(new File(AppFileStorage.getInstance( rootActivity.getApplicationContext() ).getImageDir() + "history/timeline_bg.png").getAbsolutePath(), factoryOptions);
            Bitmap tll_b = tl_b;

            // Away from the base scale the background is scaled with it
            if( rootActivity.getScale() != 1.0F ) {

                tll_b = BitmapScaler.scale( tl_b, (int)( (float)(tl_b.getWidth()) * rootActivity.getScale() ),(int)((float)( tl_b.getHeight() ) * rootActivity.getScale()) );
            }
            // At scale 1.5, a 270 px wide background becomes 405 px wide.
            BitmapDrawable draw = new BitmapDrawable(getResources(), tll_b);

            //Circle
            dateCircle = new ImageView(getActivity());
            dateCircle.setAdjustViewBounds(false);

            // A recycled bitmap cannot be drawn, so the image is set only if it is still live.
            if( !dc_bs.isRecycled() )
                dateCircle.setImageBitmap(dc_bs);

            dateCircle.setBackground(draw);
            // The circle view is sized exactly to the scaled circle bitmap.
            LayoutParams params = new LayoutParams(dc_bs.getWidth(), dc_bs.getHeight());
            params.gravity = Gravity.TOP;
            final float nScrollX = 39;
            final float nScrollY = 30;
            params.topMargin = (int)(nScrollY * ratio );
            params.leftMargin = (int)(nScrollX * ratio);

            dateCircle.setLayoutParams(params);
            contentLayout.addView(dateCircle);
            //Circle

            SimpleDateFormat formatter;
            if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                formatter = new SimpleDateFormat("yyyy/MM/dd");
            } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                formatter = new SimpleDateFormat("dd/MM/yyyy");
            } else {
                formatter = new SimpleDateFormat("MM/dd/yyyy");
            }
            // The chosen pattern decides what split holds: yyyy/MM/dd puts the year at index 0,
            // while dd/MM/yyyy and MM/dd/yyyy put it at index 2.
            String dd = formatter.format( data.getDate() );
            String[] split = dd.split("/");
            //Date

            dateText = new TextView(getActivity());
            dateText.setTextSize(14 * rootActivity.getScale());
            dateText.setTextColor(Color.parseColor("#cf393a"));
            dateText.setTypeface(null, Typeface.BOLD);
            // dateText gets the two non-year fields in pattern order: month/day for the year-first
            // and month-first patterns, day/month for the day-first one.
            if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                dateText.setText(split[1] + "/" + split[2]);
            } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                dateText.setText(split[0] + "/" + split[1]);
            } else {
                dateText.setText(split[0] + "/" + split[1]);
            }

            final float nScrollX1 = 75;
            final float nScrollY1 = 70;
            // The date text's box takes the circle bitmap's size, placed 75 and 70 design units
            // from the row's top left.
            LayoutParams params2 = new LayoutParams(dc_bs.getWidth(), dc_bs.getHeight());
            params2.gravity = Gravity.TOP;
            params2.topMargin = (int) (nScrollY1 * ratio);
            params2.leftMargin = (int) (nScrollX1 * ratio);
            dateText.setLayoutParams(params2);
            contentLayout.addView(dateText);

            dayText = new TextView(getActivity());

            Bitmap c_b = dc_bs;

            dayText.setGravity(Gravity.CENTER_HORIZONTAL);
            dayText.setTextSize(12 * rootActivity.getScale());
            dayText.setTextColor(Color.parseColor("#cf393a"));

            dayText.setTypeface(null, Typeface.BOLD);
            // Year-first locales put the year in dayText; all others put the day of the month
            // there.
            if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                dayText.setText(split[0]);
            } else {
                dayText.setText(split[2]);
                // Outside the year-first layout the day label takes the point icon's size
                c_b = BitmapLoader.load(new File(AppFileStorage.getInstance( rootActivity.getApplicationContext() ).getImageDir() + "history/timeline_point.png").getAbsolutePath());
                if( rootActivity.getScale() != 1.0F ) {
                    c_b = BitmapScaler.scale( c_b, (int)( (float)(c_b.getWidth()) * rootActivity.getScale() ),(int)((float)( c_b.getHeight() ) * rootActivity.getScale()) );
                }
            }

            final float nScrollX2 = 38;
            final float nScrollY2 = 102;
            // Sized from c_b: the scaled circle in year-first locales, the scaled point icon
            // otherwise.
            LayoutParams params3 = new LayoutParams( c_b.getWidth(), c_b.getHeight());
            params3.gravity = Gravity.TOP;
            params3.topMargin = (int) (nScrollY2 * ratio);
            params3.leftMargin = (int) (nScrollX2 * ratio);

            dayText.setLayoutParams(params3);
            contentLayout.addView(dayText);

            // The point icon is loaded here again and scaled by the activity scale when that is
            // not 1.
            Bitmap point = BitmapLoader.load(new File(AppFileStorage.getInstance( rootActivity.getApplicationContext() ).getImageDir() + "history/timeline_point.png").getAbsolutePath());
            Bitmap scaledPoint = point;
            if( rootActivity.getScale() != 1.0F ) {
                scaledPoint = BitmapScaler.scale( point, (int)( (float)(point.getWidth()) * rootActivity.getScale() ),(int)((float)( point.getHeight() ) * rootActivity.getScale()) );
            }

            pointIcon = new ImageView(getActivity());
            pointIcon.setAdjustViewBounds(false);
            pointIcon.setImageBitmap(scaledPoint);


            // 13 dp in px, divided by rootActivity.density and multiplied by scale; when both
            // densities match this is 13 times the scale, for example 19 px at scale 1.5.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, displayMetrics);
            int m_pointPx =  (int)(px / rootActivity.density * rootActivity.getScale());

            LayoutParams params5 = new LayoutParams( m_pointPx, m_pointPx);
            params5.gravity = Gravity.TOP;
            float tScrollX0;
            tScrollX0 = 98;
            float tScrollY0;
            tScrollY0 = 35;
            params5.topMargin = (int) (tScrollY0 * ratio);
            params5.leftMargin = (int) (tScrollX0 * ratio);

            pointIcon.setLayoutParams(params5);

            contentLayout.addView(pointIcon);
        }

        @Override
        public void onImageLoaded(final Bitmap bitmap, final String key) {
            try {
                if (key.equals("maintenance")) {
                    fragmentListener.onAction(fragmentName, "maintenance", null);
                    return;
                }

                new Handler( Looper.getMainLooper() ).post( new Runnable() {
                    @Override
                    public void run() {

                        // Keys are the id strings that bindThumbnails passes with each request, so
                        // they parse back to the values held in thumbId1 to thumbId4.
                        int id = Integer.valueOf( key );

                        // Slots are checked in order, so if two slots hold the same id only the
                        // first gets the bitmap; a key matching no slot changes nothing.
                        if( thumbId1 == id ){
                            if( thumbnail1 == null ) return;
                            thumbnail1.setImageBitmap(bitmap);
                            thumbnail1.invalidate();

                        } else if( thumbId2 == id ){
                            if( thumbnail2 == null ) return;
                            thumbnail2.setImageBitmap(bitmap);
                            thumbnail2.invalidate();

                        } else if( thumbId3 == id ){
                            if( thumbnail3 == null ) return;
                            thumbnail3.setImageBitmap(bitmap);
                            thumbnail3.invalidate();

                        } else if( thumbId4 == id ){
                            if( thumbnail4 == null ) return;
                            thumbnail4.setImageBitmap(bitmap);
                            thumbnail4.invalidate();
                        }
                    }

                } );
            } catch ( Exception e ){
            }
        }

        /**
         * Builds every child view of a row in its lead-row form: background and line into
         * contentLayout, then the date header, then a commentLayout holding text, edit and how-to
         * buttons and the thumbnail rows. getView calls it for every position and then adjusts the
         * result with updateDate, bindUserItem or bindBalloon, and bindThumbnails.
         */
        public void bindFirstItem(TimelineStore.TimelineEntry data) {
            timelineData = data;
            float ratio_ = rootActivity.getBaseRatio() * rootActivity.getScale();
            new BitmapFactory.Options().inSampleSize = 4;
            Bitmap tl_b = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_bg.png").getAbsolutePath());
            Bitmap tll_b = tl_b;

            // The background bitmap is scaled by the activity scale only when that scale is not 1.
            if (rootActivity.getScale() != 1.0F) {
                tll_b = BitmapScaler.scale(tl_b, (int) ((float) (tl_b.getWidth()) * rootActivity.getScale()), (int) ((float) (tl_b.getHeight()) * rootActivity.getScale()));
            }

            timelineBg = new ImageView(getActivity());
            timelineBg.setImageBitmap(tll_b);
            // CENTER draws the bitmap at its own size centred in the view, cropping whatever goes
            // beyond the square set below.
            timelineBg.setScaleType(ImageView.ScaleType.CENTER);

            float px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
            // 60 dp through the same density division and scale as the point icon: 90 px square at
            // scale 1.5 when densities match.
            int m_pixel3 = (int) (px3 / rootActivity.density * rootActivity.getScale());
            LayoutParams params4 = new LayoutParams(m_pixel3, m_pixel3);
            params4.gravity = Gravity.TOP;
            // marginSmall is 10 design units; it pulls the background up as a negative top margin
            // and later serves as the edit button's right margin, 15 px at ratio 1.5.
            int marginSmall = (int) (10 * ratio_);
            params4.topMargin = -marginSmall;
            timelineBg.setLayoutParams(params4);
            contentLayout.addView(timelineBg);

            //Line
            Bitmap l_bb = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
            Bitmap tl_bb = l_bb;

            if (rootActivity.getScale() != 1.0F) {
                // The line bitmap is stretched only in height; its width stays as decoded.
                tl_bb = BitmapScaler.scale(l_bb, l_bb.getWidth(), (int) ((float) (l_bb.getHeight()) * rootActivity.getScale()));
            }

            timelineLine = new ImageView(getActivity());
            timelineLine.setAdjustViewBounds(false);
            timelineLine.setImageBitmap(tl_bb);

            float px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            int m_pixel4 = (int) (px4 / rootActivity.density * rootActivity.getScale());
            LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT, m_pixel4);
            params5.gravity = Gravity.TOP;
            // The line starts 90 design units down and 87 in, 135 and 130 px at ratio 1.5.
            params5.topMargin = (int) (90 * ratio_);
            params5.leftMargin = (int) (87 * ratio_);
            timelineLine.setLayoutParams(params5);
            contentLayout.addView(timelineLine);
            //Line

            buildDateHeader(data, false);

            // Tagged "COMMENT_LAYOUT" like the layout from bindCommentItem and vertical, so the
            // text block and the thumbnail container stack top to bottom.
            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout layout = new FrameLayout(getActivity());
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
            rootActivity.getScale();

            commentText = new TextView(getActivity());
            commentText.setTextSize((int) (rootActivity.getScale() * 12));
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int) (ratio_ * 30), 0);
            commentText.setText(data.getText());
            // This width is 210 dp straight from the activity's display metrics, without the
            // density division and scale applied to the other sizes.
            int textWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210,
                    getActivity().getResources().getDisplayMetrics());
            LayoutParams params = new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            // The 20-unit top margin is also kept in topMargin so the edit button lines up with
            // the top of the text.
            int topMargin = params.topMargin = (int) (20 * ratio_);
            commentText.setLayoutParams(params);
            layout.addView(commentText);

            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.TOP;
            params1.bottomMargin = (int) (ratio_ * 50);
            layout.setLayoutParams(params1);

            Bitmap writeIcon = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_icon_write.png").getAbsolutePath());
            if (rootActivity.getScale() != 1.0F) {
                writeIcon = BitmapScaler.scale(writeIcon, (int) (rootActivity.getScale() * writeIcon.getWidth()),
                        (int) (rootActivity.getScale() * writeIcon.getHeight()));
            }
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            rootActivity.getScale();
            editButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                editButton.setBackgroundDrawable(null);
            } else {
                editButton.setBackground(null);
            }
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(writeIcon);
            LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.TOP | Gravity.RIGHT;
            params2.topMargin = topMargin;
            params2.rightMargin = marginSmall;
            editButton.setLayoutParams(params2);
            layout.addView(editButton);

            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, displayMetrics);
            rootActivity.getScale();
            LayoutParams params3 = new LayoutParams((int) (rootActivity.getScreenWidth() * 0.659), LayoutParams.WRAP_CONTENT);
            params3.gravity = Gravity.TOP;
            params3.leftMargin = (int) (215 * ratio_);

            // Width left for text: 69% of the screen less 40 and 15 design units, each truncated;
            // 1080 px at ratio 1.5 gives 745 minus 82, so 663 px.
            int flowLeft = (int) (rootActivity.getScreenWidth() * 0.69) - ((int) (40 * ratio_) + (int) (15 * ratio_));
            int px12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getActivity().getResources().getDisplayMetrics());
            String installText = resources.getString(R.string.timeline_install_txt);
            int textLength = installText.length();
            // Characters that fit per line, dividing by the px size of 12 dp; 663 px at 36 px each
            // gives 18.
            int charsPerLine = flowLeft / px12;
            int flowLineInventory = textLength / charsPerLine;
            int mTotalCount = installText.length();
            int flowNo = 1;
            int mLineFeedCount = 0;
            // A line ending in 。 or 、 pushes the following breaks two characters further
            while (true) {
                // Steps end by charsPerLine until it reaches the text length; with 18 per line and
                // a 40-character text, ends 18 and 36 are checked and flowNo finishes at 3.
                int end = charsPerLine * flowNo + mLineFeedCount;
                if (end >= mTotalCount) {
                    break;
                }
                String s = installText.substring(end - 1, end);
                if (s.equals("。") || s.equals("、")) {
                    mLineFeedCount += 2;
                }
                flowNo++;
            }

            Bitmap b0 = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_icon_link.png").getAbsolutePath());
            if (rootActivity.getScale() != 1.0F) {
                BitmapScaler.scale(b0, (int) (rootActivity.getScale() * b0.getWidth()),
                        (int) (rootActivity.getScale() * b0.getHeight()));
            }
            // The how-to button is 50 times scale px square, 75 px at scale 1.5, placed 130 and
            // 610 design units from the top left.
            int buttonSize = (int) (rootActivity.getScale() * 50);
            howtoButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                howtoButton.setBackgroundDrawable(null);
            } else {
                howtoButton.setBackground(null);
            }
            howtoButton.setAdjustViewBounds(false);
            // A tap moves to the how-to screen through the fragment listener.
            howtoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_timeline_howto", null);
                }
            });
            LayoutParams params6 = new LayoutParams(buttonSize, buttonSize);
            params6.gravity = Gravity.TOP;
            params6.topMargin = (int) (130 * ratio_);
            params6.leftMargin = (int) (ratio_ * 610);
            howtoButton.setLayoutParams(params6);
            layout.addView(howtoButton);
            commentLayout.addView(layout);
            // The thumbnail rows are appended below the text block inside commentLayout and start
            // hidden.
            buildThumbnailRows(data, true);
        }

        /**
         * Builds a plain comment row: date header, grey text, an edit button that opens the editor
         * for this entry, and the thumbnail rows. Text and button start 40 design units down when
         * the date shows and 20 otherwise.
         */
        public void bindCommentItem(TimelineStore.TimelineEntry data, boolean showDate) {
            timelineData = data;
            float ratio_ = rootActivity.getBaseRatio() * rootActivity.getScale();
            int nScrollY = showDate ? 40 : 20;
            buildDateHeader(data, showDate);

            commentLayout = new LinearLayout(getActivity());
            commentLayout.setTag("COMMENT_LAYOUT");
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout layout = new FrameLayout(getActivity());

            commentText = new TextView(getActivity());
            commentText.setTextSize((int) (rootActivity.getScale() * 12));
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setTextColor(Color.parseColor("#58585a"));
            commentText.setPadding(0, 0, (int) (ratio_ * 30), 0);
            commentText.setText(data.getText());
            float px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, displayMetrics);
            // 210 dp through the density division and scale, unlike the fixed 210 dp text width in
            // bindFirstItem.
            int m_pPx10 = (int) (px10 / rootActivity.density * rootActivity.getScale());
            LayoutParams params = new LayoutParams(m_pPx10, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            int topMargin = params.topMargin = (int) (nScrollY * ratio_);
            commentText.setLayoutParams(params);
            layout.addView(commentText);

            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.TOP;
            params1.bottomMargin = (int) (50 * ratio_);
            layout.setLayoutParams(params1);

            Bitmap writeIcon = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_icon_write.png").getAbsolutePath());
            if (rootActivity.getScale() != 1.0F) {
                writeIcon = BitmapScaler.scale(writeIcon, (int) (rootActivity.getScale() * writeIcon.getWidth()),
                        (int) (rootActivity.getScale() * writeIcon.getHeight()));
            }
            float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            // The edit button is a square of 30 dp through the same conversion, 45 px at scale 1.5
            // when densities match.
            int m_pixel2 = (int) (px2 / rootActivity.density * rootActivity.getScale());
            editButton = new ImageButton(getActivity());
            if (Build.VERSION.SDK_INT < 16) {
                editButton.setBackgroundDrawable(null);
            } else {
                editButton.setBackground(null);
            }
            editButton.setAdjustViewBounds(false);
            editButton.setImageBitmap(writeIcon);
            // The editor gets the entry id, its date in the locale's pattern and a detail flag of
            // 1; timelineData is read at click time, so it reflects whichever entry this row bound
            // last.
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat formatter;
                    if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        formatter = new SimpleDateFormat("yyyy/MM/dd");
                    } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        formatter = new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        formatter = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    String dd = formatter.format( timelineData.getDate() );
                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", timelineData.getId());
                    bundle.putString("TIMELINE_DATE", dd);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    fragmentListener.onMove(fragmentName, "move_timeline_editor", bundle);
                }
            });
            LayoutParams params2 = new LayoutParams(m_pixel2, m_pixel2);
            params2.gravity = Gravity.TOP | Gravity.RIGHT;
            params2.topMargin = topMargin;
            params2.rightMargin = (int) (10 * ratio_);
            editButton.setLayoutParams(params2);
            layout.addView(editButton);
            commentLayout.addView(layout);
            buildThumbnailRows(data, false);

            // The whole comment block is 65.9% of the screen wide.
            LayoutParams params3 = new LayoutParams((int) (rootActivity.getScreenWidth() * 0.659), LayoutParams.WRAP_CONTENT);
            params3.gravity = Gravity.TOP;
            // Top and left margin share one value of 215 design units, 322 px at ratio 1.5.
            params3.topMargin = params3.leftMargin = (int) (ratio_ * 215);
            commentLayout.setLayoutParams(params3);
        }

        /**
         * Restyles the views made by bindFirstItem for a "user" entry: grey text 220 design units
         * from the left, an edit button that opens the editor for this entry, no text background
         * and a hidden how-to button. Text and button start 36 design units down with a date and
         * 30 without.
         */
        public void bindUserItem(final TimelineStore.TimelineEntry data, boolean showDate) {

            timelineData = data;
            float ratio_dimension = rootActivity.getBaseRatio() * rootActivity.getScale();

            int nScrollY;
            if (showDate) {
                nScrollY = 36;
            } else {
                nScrollY = 30;
            }

            float px10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, displayMetrics);
            int m_pPx10 = (int) (px10 / rootActivity.density * rootActivity.getScale());

            // The size is truncated to an int, so scale 1.1 gives 13 rather than 13.2; bindBalloon
            // passes the product unrounded.
            commentText.setTextSize((int) (12 * rootActivity.getScale()));
            commentText.setTextColor( Color.parseColor("#58585a") );
            commentText.setPadding( 0, 0, (int)( 30 * ratio_dimension), 0 );

            commentText.setText(data.getText());

            LayoutParams params = new LayoutParams(m_pPx10, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            params.topMargin = (int) (nScrollY * ratio_dimension);
            params.leftMargin = (int) (220 * ratio_dimension);

            // These params replace the ones bindFirstItem set, so earlier margins do not carry
            // over.
            commentText.setLayoutParams(params);
            float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            int m_pixel2 = (int) (px2 / rootActivity.density * rootActivity.getScale());

            LayoutParams params2 = new LayoutParams(m_pixel2, m_pixel2);
            params2.gravity = Gravity.TOP | Gravity.RIGHT;
            params2.topMargin = (int) (nScrollY * ratio_dimension);
            params2.rightMargin = (int) (10 * ratio_dimension);
            editButton.setLayoutParams(params2);

            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat formatter;
                    if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        formatter = new SimpleDateFormat("yyyy/MM/dd");
                    } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        formatter = new SimpleDateFormat("dd/MM/yyyy");
                    } else {
                        formatter = new SimpleDateFormat("MM/dd/yyyy");
                    }
                    // The date comes from the entry captured when this method ran, the id from
                    // timelineData; both refer to the same entry unless the row is bound again.
                    String dd = formatter.format( data.getDate() );
                    Bundle bundle = new Bundle();
                    bundle.putInt("TIMELINE_ID", timelineData.getId());
                    bundle.putString("TIMELINE_DATE", dd);
                    bundle.putInt("TIMELINE_DATE_DETAIL", 1);
                    fragmentListener.onMove(fragmentName, "move_timeline_editor", bundle);
                }

            });

            // Clears any balloon a previous bind set on the same text view.
            if (Build.VERSION.SDK_INT < 16) {
                commentText.setBackgroundDrawable(null);
            } else {
                commentText.setBackground(null);
            }
            // The edit button shows and the how-to button is removed from layout for user rows.
            editButton.setVisibility(View.VISIBLE);
            howtoButton.setVisibility(View.GONE);
        }

        /**
         * hasPrevious false (position 0 in getView) shows the background and line; every other
         * row hides them. With showDate, the circle replaces the point icon and both texts are
         * refreshed for the locale. Without it, the point icon shows and both texts are hidden.
         */
        public void updateDate(TimelineStore.TimelineEntry data, boolean showDate, boolean hasPrevious) {

            // Toggling is only valid after bindFirstItem, which creates the background and line
            // these calls touch.
            if (!hasPrevious) {
                timelineBg.setVisibility(View.VISIBLE);
                timelineLine.setVisibility(View.VISIBLE);

            } else {
                timelineBg.setVisibility(View.GONE);
                timelineLine.setVisibility(View.GONE);
            }

            if (showDate) {
                dateCircle.setVisibility(View.VISIBLE);
                pointIcon.setVisibility(View.GONE);
                SimpleDateFormat formatter;
                if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    formatter = new SimpleDateFormat("yyyy/MM/dd");
                } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    formatter = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    formatter = new SimpleDateFormat("MM/dd/yyyy");
                }
                Log.d("devlog", "update_date: " + data.getDate());
                String dd = formatter.format(data.getDate());
                String[] split = dd.split("/");
                // Fields are assigned as in buildDateHeader: the two non-year fields go to
                // dateText, and dayText gets the year in year-first locales and the day elsewhere.
                if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    dateText.setText(split[1] + "/" + split[2]);
                } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    dateText.setText(split[0] + "/" + split[1]);
                } else {
                    dateText.setText(split[0] + "/" + split[1]);
                }

                if ( Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    dayText.setText(split[0]);
                } else if ( Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    dayText.setText(split[2]);
                } else {
                    dayText.setText(split[2]);
                }
            } else {
                dateCircle.setVisibility(View.GONE);
                pointIcon.setVisibility(View.VISIBLE);
                dateText.setVisibility(GONE);
                dayText.setVisibility(GONE);
            }
        }

        /**
         * With hasPrevious false, it first adds the background and line, then builds the date
         * header and a balloon-style commentLayout. This commentLayout carries no "COMMENT_LAYOUT"
         * tag, unlike the comment builders.
         */
        public void bindItem(TimelineStore.TimelineEntry data, boolean hasPrevious, boolean showDate) {
            timelineData = data;
            float ratio_ = rootActivity.getBaseRatio() * rootActivity.getScale();
            // Only when hasPrevious is false are the background and line created and added here;
            // for other rows this method leaves those fields as they were.
            if (!hasPrevious) {
                Bitmap tl_b = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/timeline_bg.png").getAbsolutePath());
                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                factoryOptions.inSampleSize = 4;

                Bitmap tll_b = tl_b;

                if (rootActivity.getScale() != 1.0F) {
                    tll_b = BitmapScaler.scale(tl_b, (int) ((float) (tl_b.getWidth()) * rootActivity.getScale()), (int) ((float) (tl_b.getHeight()) * rootActivity.getScale()));
                }

                timelineBg = new ImageView(getActivity());
                timelineBg.setImageBitmap(tll_b);
                timelineBg.setScaleType(ImageView.ScaleType.CENTER);

                float px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
                int m_pixel3 = (int) (px3 / rootActivity.density * rootActivity.getScale());

            float nScrollY0 = 10;
                LayoutParams params4 = new LayoutParams(m_pixel3, m_pixel3);

            params4.gravity = Gravity.TOP;
            // A negative top margin pulls the background 10 design units above the row's top edge.
            params4.topMargin = -(int) (nScrollY0 * ratio_);

            timelineBg.setLayoutParams(params4);

            contentLayout.addView(timelineBg);

                //Line
                Bitmap l_bb = BitmapFactory.decodeResource(resources, R.drawable.timeline_line);
                Bitmap tl_bb = l_bb;

                if (rootActivity.getScale() != 1.0F) {
                    tl_bb = BitmapScaler.scale(l_bb, l_bb.getWidth(), (int) ((float) (l_bb.getHeight()) * rootActivity.getScale()));
                }

                timelineLine = new ImageView(getActivity());
                timelineLine.setImageBitmap(tl_bb);

                float px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
                int m_pixel4 = (int) (px4 / rootActivity.density * rootActivity.getScale());

            float nScrollY3 = 90;
            float nScrollX1 = 87;
                LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT, m_pixel4);
            params5.gravity = Gravity.TOP;
            params5.topMargin = (int) (nScrollY3 * ratio_);
            params5.leftMargin = (int) (nScrollX1 * ratio_);

            timelineLine.setLayoutParams(params5);

            contentLayout.addView(timelineLine);
            //Line
        }
            // The date header is built for every row, lead or not.
            buildDateHeader(data, showDate);

            commentLayout = new LinearLayout(getActivity());
            commentLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout layout = new FrameLayout(getActivity());
            Bitmap circle = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "history/date_circle.png").getAbsolutePath());

            if (rootActivity.getScale() != 1.0F) {
                BitmapScaler.scale(circle, (int) (rootActivity.getScale() * circle.getWidth()), (int) (rootActivity.getScale() * circle.getHeight()));
            }


            // decodeResource keeps the nine-patch chunk of the balloon resource, and the
            // NinePatchDrawable uses it to stretch only the marked areas as the text grows.
            final Bitmap tlb = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte[] chunk = tlb.getNinePatchChunk();

            // The empty Rect gives no padding from the drawable; the text padding is set
            // explicitly below.
            NinePatchDrawable bubble = new NinePatchDrawable(tlb, chunk, new Rect(), null);

            commentText = new TextView(getActivity());
            commentText.setTextSize(rootActivity.getScale() * 12);
            commentText.setLineSpacing(1.2f, 1.2f);
            commentText.setGravity(Gravity.CENTER_VERTICAL);
            commentText.setTextColor(Color.WHITE);

            commentText.setBackground(bubble);

            // Padding is 40 design units on the left, 15 on the right and 25 at top and bottom, so
            // 60, 22 and 37 px at ratio 1.5.
            int padLeft = (int) (40 * ratio_);
            int padVertical = (int) (25 * ratio_);
            int padRight = (int) (15 * ratio_);
            commentText.setPadding(padLeft, padVertical, padRight, padVertical);

            commentText.setText(data.getText());

            // Same line count as in bindFirstItem, run over the entry's own text; a text no longer
            // than one line stops at once with flowNo 1.
            int flowLeft = (int) (rootActivity.getScreenWidth() * 0.69) - (padRight + padLeft);
            int px12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getActivity().getResources().getDisplayMetrics());
            int textLength = data.getText().length();
            int charsPerLine = flowLeft / px12;
            int flowLineInventory = textLength / charsPerLine;
            int mTotalCount = data.getText().length();
            int flowNo = 1;
            int mLineFeedCount = 0;
            // A line ending in 。 or 、 pushes the following breaks two characters further
            while (true) {
                int end = charsPerLine * flowNo + mLineFeedCount;
                if (end >= mTotalCount) {
                    break;
                }
                String s = data.getText().substring(end - 1, end);
                if (s.equals("。") || s.equals("、")) {
                    mLineFeedCount += 2;
                }
                flowNo++;
            }
            data.getText().length();

            // The balloon is 69% of the screen wide, 745 px on a 1080 px screen, placed 175 design
            // units from the left.
            LayoutParams params = new LayoutParams((int) (rootActivity.getScreenWidth() * 0.69), LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.TOP;
            // padLeft also serves as the text's top margin and the block's bottom margin, so all
            // three scale together.
            params.topMargin = padLeft;
            params.leftMargin = (int) (175 * ratio_);

            commentText.setLayoutParams(params);

            layout.addView(commentText);

            LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.TOP;
            params1.bottomMargin = padLeft;

            layout.setLayoutParams(params1);

            // Only the lead row gets the how-to button; later rows leave howtoButton untouched in
            // this method.
            if (!hasPrevious) {
                int buttonSize = (int) (rootActivity.getScale() * 50);

                howtoButton = new ImageButton(getActivity());
                howtoButton.setBackground(null);

                howtoButton.setAdjustViewBounds(false);

                howtoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_timeline_howto", null);
                    }
                });

                float nScrollY = 130;
                float nScrollX = 610;

                LayoutParams params2 = new LayoutParams(buttonSize, buttonSize);
                params2.gravity = Gravity.TOP;
                params2.topMargin = (int) (nScrollY * ratio_);
                params2.leftMargin = (int) (nScrollX * ratio_);

                howtoButton.setLayoutParams(params2);

                layout.addView(howtoButton);

            }
            commentLayout.addView(layout);
            buildThumbnailRows(data, true);
        }

        /**
         * Builds two hidden horizontal rows of two square thumbnail views each, inside a vertical
         * container appended to commentLayout; bindThumbnails later shows a row when either of its
         * slots has an id. A tap sends the slot's drawable to the fragment listener for
         * magnifying, and a long press opens the activity's image menu with its bitmap.
         */
        @SuppressLint("ClickableViewAccessibility")
        public void buildThumbnailRows(TimelineStore.TimelineEntry data, boolean hasPrevious) {

            float ratio_ = rootActivity.getBaseRatio() * rootActivity.getScale();

            LinearLayout container = new LinearLayout(getActivity());
            container.setOrientation(LinearLayout.VERTICAL);
            float px6 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
            // Each thumbnail is 100 dp through the density division and scale, 150 px square at
            // scale 1.5 when densities match.
            final int dimensionPixel2 = (int) (px6 / rootActivity.density * rootActivity.getScale());
            topRow = new LinearLayout(getActivity());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            bottomRow = new LinearLayout(getActivity());
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);
            bottomRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            thumbnail1 = new ImageView(getActivity());
            thumbnail1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView img = (ImageView) v;
                    // The drawable may still be null if the tap comes before the image has loaded.
                    fragmentListener.onAction(fragmentName, "timeline_detail_magnify", img.getDrawable());
                }
            });
            thumbnail1.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (thumbnail1.getDrawable() != null) {
                        // The cast relies on setImageBitmap, which wraps the bitmap in a
                        // BitmapDrawable.
                        rootActivity.imageMenu.show(((BitmapDrawable) thumbnail1.getDrawable()).getBitmap());
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(dimensionPixel2, dimensionPixel2);
            lp1.gravity = Gravity.TOP;
            // The first slot of each row is indented 210 design units, and the second uses the
            // 20-unit value as its gap: at ratio 1.5 they start 315 px in and 30 px after the
            // first slot.
            final int nScrollX = 210;
            float nScrollY1 = 20;
            lp1.topMargin = (int) (nScrollY1 * ratio_);
            lp1.leftMargin = (int) (nScrollX * ratio_);

            thumbnail1.setLayoutParams(lp1);
            topRow.addView(thumbnail1);

            thumbnail2 = new ImageView(getActivity());
            thumbnail2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView img = (ImageView) v;
                    fragmentListener.onAction(fragmentName, "timeline_detail_magnify", img.getDrawable());
                }
            });
            thumbnail2.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (thumbnail2.getDrawable() != null) {
                        rootActivity.imageMenu.show(((BitmapDrawable) thumbnail2.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dimensionPixel2, dimensionPixel2);
            lp2.gravity = Gravity.TOP;
            lp2.topMargin = (int) (nScrollY1 * ratio_);
            lp2.leftMargin = (int) (nScrollY1 * ratio_);

            thumbnail2.setLayoutParams(lp2);
            topRow.addView(thumbnail2);
            container.addView(topRow);

            thumbnail3 = new ImageView(getActivity());
            thumbnail3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView img = (ImageView) v;
                    fragmentListener.onAction(fragmentName, "timeline_detail_magnify", img.getDrawable());
                }
            });
            thumbnail3.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (thumbnail3.getDrawable() != null) {
                        rootActivity.imageMenu.show(((BitmapDrawable) thumbnail3.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(dimensionPixel2, dimensionPixel2);
            lp3.gravity = Gravity.TOP;
            lp3.topMargin = (int) (nScrollY1 * ratio_);
            lp3.leftMargin = (int) (nScrollX * ratio_);
            // This bottom margin is 10 raw pixels, not scaled by the ratio.
            lp3.bottomMargin = 10;

            thumbnail3.setLayoutParams(lp3);
            bottomRow.addView(thumbnail3);

            thumbnail4 = new ImageView(getActivity());
            thumbnail4.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView img = (ImageView) v;
                    fragmentListener.onAction(fragmentName, "timeline_detail_magnify", img.getDrawable());
                }
            });
            thumbnail4.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (thumbnail4.getDrawable() != null) {
                        rootActivity.imageMenu.show(((BitmapDrawable) thumbnail4.getDrawable()).getBitmap());
                    }
                    return true;
                }
            });
            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(dimensionPixel2, dimensionPixel2);
            lp4.gravity = Gravity.TOP;
            lp4.topMargin = (int) (nScrollY1 * ratio_);
            lp4.leftMargin = (int) (nScrollY1 * ratio_);

            thumbnail4.setLayoutParams(lp4);
            bottomRow.addView(thumbnail4);
            container.addView(bottomRow);

            // Both rows start GONE and take no space until bindThumbnails shows them.
            topRow.setVisibility(View.GONE);
            bottomRow.setVisibility(View.GONE);

            commentLayout.addView(container);
        }

        /**
         * For each slot with a positive id it stores the id, requests the image and makes the slot
         * visible; other slots turn INVISIBLE and keep their space. A row is VISIBLE when either
         * of its slots has an id and GONE otherwise: ids 0, 5, 0, 0 show the top row with an empty
         * first slot and hide the bottom row.
         */
        public void bindThumbnails(TimelineStore.TimelineEntry data) {
            clearThumbnails();

            if (data.getThumbId1() > 0) {
                // A slot without a positive id keeps its previous thumbId value, -1 on a new row.
                thumbId1 = data.getThumbId1();
                String id1 = String.valueOf(thumbId1);
                // The id string passed as the last argument is the key that onImageLoaded parses
                // and compares with thumbId1 to thumbId4.
                imageLoader.request(TimelineDetailFragment.this.getActivity(), "id=" + id1, id1);
                thumbnail1.setVisibility(View.VISIBLE);
            } else {
                thumbnail1.setVisibility(View.INVISIBLE);
            }
            if (data.getThumbId2() > 0) {
                thumbId2 = data.getThumbId2();
                String id2 = String.valueOf(thumbId2);
                imageLoader.request(TimelineDetailFragment.this.getActivity(), "id=" + id2, id2);
                thumbnail2.setVisibility(View.VISIBLE);
            } else {
                thumbnail2.setVisibility(View.INVISIBLE);
            }

            if (data.getThumbId1() > 0 || data.getThumbId2() > 0) {
                topRow.setVisibility(View.VISIBLE);
            } else {
                topRow.setVisibility(View.GONE);
            }

            if (data.getThumbId3() > 0) {
                thumbId3 = data.getThumbId3();
                String id3 = String.valueOf(thumbId3);
                imageLoader.request(TimelineDetailFragment.this.getActivity(), "id=" + id3, id3);
                thumbnail3.setVisibility(View.VISIBLE);
            } else {
                thumbnail3.setVisibility(View.INVISIBLE);
            }
            if (data.getThumbId4() > 0) {
                thumbId4 = data.getThumbId4();
                String id4 = String.valueOf(thumbId4);
                imageLoader.request(TimelineDetailFragment.this.getActivity(), "id=" + id4, id4);
                thumbnail4.setVisibility(View.VISIBLE);
            } else {
                thumbnail4.setVisibility(View.INVISIBLE);
            }
            if (data.getThumbId3() > 0 || data.getThumbId4() > 0) {
                bottomRow.setVisibility(View.VISIBLE);
            } else {
                bottomRow.setVisibility(View.GONE);
            }
        }

        /**
         * Balloon style, used for the lead row and for rows whose type is not "user". The how-to
         * button shows only on the lead row (hasPrevious false). The edit button is INVISIBLE, so
         * it keeps its space.
         */
        public void bindBalloon(final TimelineStore.TimelineEntry data, boolean hasPrevious, boolean showDate) {
            if (!hasPrevious) {
                howtoButton.setVisibility(View.VISIBLE);
            } else {
                howtoButton.setVisibility(View.GONE);
            }
            // INVISIBLE, not GONE, so the button still takes its space beside the balloon.
            editButton.setVisibility(View.INVISIBLE);

            final float ratio_ = rootActivity.getBaseRatio() * rootActivity.getScale();
            rootActivity.getScreenWidth();

            // Same nine-patch balloon as in bindItem, built fresh for each call.
            final Bitmap tlb = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_baloon);
            byte[] chunk = tlb.getNinePatchChunk();
            NinePatch.isNinePatchChunk(chunk);

            NinePatchDrawable bubble = new NinePatchDrawable(tlb, chunk, new Rect(), null);

            // The size is not truncated here, so scale 1.1 gives 13.2.
            commentText.setTextSize(12 * rootActivity.getScale());
            commentText.setTextColor(Color.WHITE);

            commentText.setBackground(bubble);

            commentText.setPadding((int) (40 * ratio_), (int) (25 * ratio_), (int) (15 * ratio_), (int) (25 * ratio_));
            commentText.setText(data.getText());

            // The balloon is 69% of the screen wide, with a top margin of 33 and a left margin of
            // 210 design units, 49 and 315 px at ratio 1.5.
            LayoutParams params2 = new LayoutParams((int)(rootActivity.getScreenWidth() * 0.69), LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.TOP;
            int topMargin = (int) (33 * ratio_);
            params2.topMargin = topMargin;
            params2.leftMargin = (int) (210 * ratio_);

            commentText.setLayoutParams(params2);

            // A tap moves to the how-to screen only when the entry's text equals the install text
            // resource exactly; other balloons ignore taps.
            commentText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String installText = getResources().getString(R.string.timeline_install_txt);
                    if(data.getText().equals(installText)){
                        fragmentListener.onMove(fragmentName, "move_timeline_howto", null);
                    }
                }
            });
        }
    }
}
