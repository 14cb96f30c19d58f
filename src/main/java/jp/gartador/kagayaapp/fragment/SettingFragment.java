/*
 * Builds the settings screen as a fragment that assembles its whole view tree in code: banner and
 * profile photo, birthday, name, mail, member number, attribute pickers, favorites, a news switch
 * and a menu of links. onCreate copies config flags, and onCreateView inflates fragment_setting
 * and starts this object as a thread that waits 400 ms, then posts buildContent to the main
 * thread. Edits are written into the shared RootActivityImpl.userInfo and reported through
 * fragmentListener.onAction. Navigation goes through onMove with action strings. Remote images
 * return through onImageLoaded. onDestroy releases views and helpers and nulls rootActivity, so a
 * build that arrives late is skipped.
 */
package jp.gartador.kagayaapp.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import b6.AppConfig;
import b6.ShopCategory;
import b6.ViewLoader;

import stamp.BeaconStampManager;

import util.AppFileStorage;
import util.BitmapLoader;

import w5.FavoriteFrameView;
import w5.OptionPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.AnalyticsHelper;
import jp.gartador.kagayaapp.common.method.BitmapScaler;

/**
 * Implements three callbacks. BeaconStampListener delivers fetched images to onImageLoaded.
 * Runnable is the body of the delayed-build thread started in onCreateView.
 * OnFavoriteChangeListener receives changes from the FavoriteFrameView that buildContent may add.
 */
public class SettingFragment extends AbstractCommonFragment
        implements BeaconStampManager.BeaconStampListener, Runnable, FavoriteFrameView.OnFavoriteChangeListener {
    /**
     * Survives between onCreateView calls. It is either handed back as it is, or thrown away and
     * inflated again when showFavorites is set.
     */
    RelativeLayout rootView;
    private TableLayout menuTable;
    /**
     * Both sizes are MATCH_PARENT. createTableParams builds the favorite-row table params from
     * them, whatever arguments it receives.
     */
    private final int unsetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private final int unsetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    RootActivityImpl rootActivity;
    /**
     * Filled in onCreate from AppFileStorage. It is compared with "ja" together with
     * rootActivity.japanMode to hide the banner, to pick the work picker instead of the age
     * picker, and to drop the how-to menu row.
     */
    String language = "";
    private DisplayMetrics displayMetrics;

    ImageView settingImage;

    ViewLoader viewLoader;
    /**
     * Created in onCreateView before buildContent can run. Each request passes a tag string, and
     * the loaded bitmap comes back with that tag in onImageLoaded.
     */
    BeaconStampManager imageFetcher;

    /**
     * These flags are copied from RootActivityImpl.appConfig in onCreate and read while
     * buildContent lays out the screen. showTranscode starts true and is cleared only when the
     * config disables transcoding.
     */
    boolean showAttributes = false;
    boolean showFavoriteView = false;
    boolean showFavorites;
    /**
     * Set in buildContent from the scaled multi_setting image before any ShopItemRow is built.
     * buildItem uses it for both the text height and the divider offset.
     */
    int favoriteRowHeight;
    TableLayout favoriteTable;
    boolean birthdayEmpty = false;
    boolean showGuide = false;
    boolean showTranscode = true;

    boolean showNewsFlag = false;
    boolean showPublishFlag = false;

    int screenWidth;

    int pendingIndex = 0;

    ImageView profileImage;
    ImageView placeholderImage;
    Resources resources;

    /**
     * Last value handed to saveAvatarId, which also writes it into userInfo as the profile image
     * id.
     */
    int avatarId;

    /**
     * Uri of the photo last applied by applyProfileImage. It is read back through getImageUri and
     * cleared in onDestroy.
     */
    Uri imageUri;

    /**
     * Each picker is created in buildContent, paired with a TextView that opens it and a pending
     * flag below, and released in onDestroy. Only one of ageOptions and workOptions is built on a
     * given screen.
     */
    OptionPicker genderOptions;
    OptionPicker ageOptions;
    OptionPicker workOptions;
    OptionPicker attr1Options;
    OptionPicker attr2Options;

    private ImageView birthdayArrow;
    private TextView birthdayText;

    /**
     * A tap on the matching TextView sets its flag just before opening the picker. The picker
     * listener acts only while the flag is set and clears it, so selection callbacks that were not
     * started by a tap are dropped.
     */
    boolean genderPending = false;
    boolean agePending = false;
    boolean workPending = false;
    boolean attr1Pending = false;
    boolean attr2Pending = false;

    private TextView genderText;

    private TextView workText;

    private TextView ageText;

    private TextView attr1Text;

    private TextView attr2Text;

    /**
     * Tag used when requesting the remote banner image. onImageLoaded compares the incoming tag
     * with this field to route the bitmap to settingImage instead of the profile photo.
     */
    String settingImageId;

    /**
     * Runs before the view exists, so it only gathers state. The cast means the host activity must
     * be a RootActivityImpl; any other activity throws ClassCastException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentName = "SettingFragment";
        rootActivity = (RootActivityImpl) this.getActivity();

        resources = this.getActivity().getResources();

        displayMetrics = this.getActivity().getResources().getDisplayMetrics();

        // Each flag is read once. A config change after this point is not seen until a new
        // fragment instance is created.
        showAttributes = RootActivityImpl.appConfig.isAttributeEnabled();
        showFavoriteView = RootActivityImpl.appConfig.isFavoriteViewEnabled();
        showFavorites = RootActivityImpl.appConfig.isFavoriteListEnabled();
        showGuide = RootActivityImpl.appConfig.isGuideEnabled();
        if (!RootActivityImpl.appConfig.isTranscodeEnabled()) {
            this.showTranscode = false;
        }

        if (RootActivityImpl.appConfig.isNewsFlag()) {
            showNewsFlag = true;
        }

        if (RootActivityImpl.appConfig.isPublishFlag()) {
            showPublishFlag = true;
        }

        // Shows the activity's progress indicator. The task posted by run hides it again after
        // buildContent finishes.
        rootActivity.showProgress(true);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The stored language setting decides the Japanese-only layout choices in buildContent,
        // together with japanMode.
        language = AppFileStorage.getInstance(rootActivity).getLanguage(rootActivity.languageSetting);

    }

    /**
     * Handles three cases. On the first call it inflates the layout, creates the image fetcher and
     * starts the build thread. On a later call it either returns the existing tree or, when
     * favorites are listed, rebuilds everything so the favorites table reflects the current
     * favoriteMaster.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android can call onCreateView again on the same fragment instance. The cached view must
        // be detached from its old parent first, because adding a view that still has a parent
        // throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

            // The favorites table is only filled during buildContent, so a fresh tree is inflated
            // and built. The old fetcher is released before a new one takes its place and becomes
            // the listener.
            if (showFavorites) {
                imageFetcher.release();
                rootView.removeAllViews();
                rootView = null;

                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, container, false);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                // The thread starts before the new fetcher is assigned. This works because
                // buildContent is posted to the main looper, and onCreateView itself runs on the
                // main thread, so the posted build cannot run before this method returns.
                new Thread(this).start();
                imageFetcher = new BeaconStampManager(getActivity());
                imageFetcher.setListener(this);

            }

        } else {

            // First creation. The layout is inflated without a parent, so the root's layout params
            // are supplied later by the container the fragment manager attaches it to.
            if (rootView == null) {
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                imageFetcher = new BeaconStampManager(getActivity());
                imageFetcher.setListener(this);
                new Thread(this).start();
            }
        }


        return rootView;
    }


    /**
     * Drops every view, bitmap holder and helper the fragment created, then calls super last.
     * Nulling rootActivity is also the signal the posted build checks, so a build still waiting in
     * run's queue does nothing after this point.
     */
    @Override
    public void onDestroy() {

        // Clearing the background and children lets the drawables built from loaded bitmaps be
        // collected with the fragment.
        if (rootView != null) {
            rootView.setBackground(null);
            rootView.removeAllViews();
            rootView = null;
        }
        displayMetrics = null;
        rootActivity = null;
        resources = null;
        if (viewLoader != null) {
            viewLoader.release();
            viewLoader = null;
        }

        if (favoriteTable != null) {
            favoriteTable.setBackground(null);
            favoriteTable.removeAllViews();
            favoriteTable = null;
        }

        if (profileImage != null) {
            profileImage.setImageDrawable(null);
            profileImage.setBackground(null);
            profileImage = null;
        }
        imageUri = null;
        if (placeholderImage != null) {
            placeholderImage.setImageDrawable(null);
            placeholderImage.setBackground(null);
            placeholderImage = null;
        }
        // The fetcher is released so it stops holding this fragment as its listener.
        if (imageFetcher != null) {

            imageFetcher.release();
            imageFetcher = null;
        }
        // Every picker is released and nulled. The null checks cover layouts where a picker was
        // never built, for example ageOptions when the work picker was used.
        if (genderOptions != null) {
            genderOptions.release();
            genderOptions = null;
        }
        if (ageOptions != null) {
            ageOptions.release();
            ageOptions = null;
        }
        if (workOptions != null) {
            workOptions.release();
            workOptions = null;
        }
        if (attr1Options != null) {
            attr1Options.release();
            attr1Options = null;
        }
        if (attr2Options != null) {
            attr2Options.release();
            attr2Options = null;
        }
        if (settingImage != null) {
            settingImage.setImageDrawable(null);
            settingImage.setBackground(null);
            settingImage = null;
        }
        // Removing the click listeners drops the anonymous classes that hold a reference to this
        // fragment. Each check covers views that a given layout never created.
        if (genderText != null) {
            genderText.setBackground(null);
            genderText.setOnClickListener(null);
            genderText = null;
        }
        if (workText != null) {
            workText.setBackground(null);
            workText.setOnClickListener(null);
            workText = null;
        }
        if (ageText != null) {
            ageText.setBackground(null);
            ageText.setOnClickListener(null);
            ageText = null;
        }
        if (attr1Text != null) {
            attr1Text.setBackground(null);
            attr1Text.setOnClickListener(null);
            attr1Text = null;
        }
        if (attr2Text != null) {
            attr2Text.setBackground(null);
            attr2Text.setOnClickListener(null);
            attr2Text = null;
        }
        if (birthdayText != null) {
            birthdayText.setBackground(null);
            birthdayText.setOnClickListener(null);
            birthdayText = null;
        }
        if (birthdayArrow != null) {
            birthdayArrow.setImageDrawable(null);
            birthdayArrow.setBackground(null);
            birthdayArrow = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the header buttons, footer and analytics every time the screen comes to the front. The
     * null check skips all of it once onDestroy has cleared rootActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootActivity != null) {
            rootActivity.refreshHeader();

            // Records this screen's id on the activity, where other code can read which screen is
            // current.
            rootActivity.currentScreenId = 10;
            if (rootActivity.headerFragment != null) {
                // leftButtonType and rightButtonType are inherited from the base fragment. A
                // negative value means unset and falls back to 0 for the left button and 2 for the
                // right. For example, leftButtonType -1 sets the left action and type to 0, while
                // 3 sets both to 3.
                if (leftButtonType >= 0) {
                    rootActivity.headerFragment.setLeftButtonAction(leftButtonType);
                    rootActivity.headerFragment.setLeftButtonType(leftButtonType);
                } else {
                    rootActivity.headerFragment.setLeftButtonAction(0);
                    rootActivity.headerFragment.setLeftButtonType(0);
                }

                if (rightButtonType >= 0) {
                    rootActivity.headerFragment.setRightButtonAction(rightButtonType);
                    rootActivity.headerFragment.setRightButtonType(rightButtonType);
                } else {
                    rootActivity.headerFragment.setRightButtonAction(2);
                    rootActivity.headerFragment.setRightButtonType(2);
                }
            }
            // The footer is touched only when the activity has a tab bar. The "SETTING," string
            // tells updateFooterMenu which entry to mark.
            if (rootActivity.tabBar != null) {
                String moveClass = "SETTING,";
                rootActivity.updateFooterMenu(moveClass, null);
                rootActivity.setFooterVisible(true);
            }
            // Sends a screen view with the ga_setting label and this class's name as the screen
            // class.
            String clsName = getClass().getName();
            AnalyticsHelper.sendScreenView(rootActivity.getTracker(), getString(R.string.ga_setting), clsName);
        }
    }

    /**
     * Returns MATCH_PARENT for both sides through unsetWidth and unsetHeight. The width and height
     * arguments do not change the result.
     */
    private TableLayout.LayoutParams createTableParams(int width, int height) {

        return new TableLayout.LayoutParams(unsetWidth, unsetHeight);
    }

    /**
     * A table row for one favorite shop. It holds a white single-line name cell with a divider
     * image drawn just below it.
     */
    private class ShopItemRow extends TableRow {

        /**
         * Divider bitmap loaded for this row. Each row loads and, when needed, scales its own
         * copy.
         */
        Bitmap lineBitmap;

        public ShopItemRow(Context context) {
            super(context);
        }

        /**
         * counter indexes RootActivityImpl.shopMaster.getShops() and must be a valid index
         * into that list. Returns this row already filled; calling it again adds a second frame to
         * the same row.
         */
        private TableRow buildItem(int counter) {

            // screen combines the device base ratio with the user scale. With a base ratio of 1.5
            // and a scale of 1.2 it is 1.8, so the top padding below is (int)(10 * 1.8) = 18 px.
            final float device = rootActivity.getBaseRatio();
            final float scale = rootActivity.getScale();
            final float screen = device * scale;
            FrameLayout frameLayout = new FrameLayout(getActivity());

            TextView favoriteTextView = new TextView(getActivity());
            // The cell is as wide as the screen and favoriteRowHeight tall. buildContent must have
            // set that height first, or the text cell has zero height.
            FrameLayout.LayoutParams favoriteTextViewParams = new FrameLayout.LayoutParams(rootActivity.getScreenWidth(), favoriteRowHeight);
            favoriteTextView.setEllipsize(TextUtils.TruncateAt.END);
            favoriteTextView.setLayoutParams(favoriteTextViewParams);
            favoriteTextView.setSingleLine();
            favoriteTextView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            favoriteTextView.setGravity(Gravity.CENTER_VERTICAL);

            // The left padding is 4.5% of the screen width, truncated. On a 1080 px wide screen
            // that is 48.6, which becomes 48 px.
            float leftPadding = rootActivity.getScreenWidth() * 0.045f;
            int textLeft = (int) leftPadding;
            int textTop = (int) (10 * screen);
            int textRight = (int) (15 * screen);
            int textBottom = (int) (10 * screen);

            favoriteTextView.setPadding(textLeft, textTop, textRight, textBottom);
            favoriteTextView.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
            // TextView.setTextSize with a single float is in sp, so 14 sp is multiplied by the app
            // scale before the system applies font scaling.
            favoriteTextView.setTextSize(rootActivity.getScale() * 14);

            // counter picks the shop from the same list buildContent searched, so the name matches
            // the favorite id found there.
            final ShopCategory category = RootActivityImpl.shopMaster.getShops().get(counter);
            favoriteTextView.setText(category.getName());

            frameLayout.addView(favoriteTextView);

            // Path is built from the image directory plus a relative name. When the scale is not
            // 1, the divider is stretched to the full screen width and its height is multiplied by
            // the scale.
            File lineFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "common/common_line.png");
            lineBitmap = BitmapLoader.load(lineFile.getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {
                lineBitmap = BitmapScaler.scale(lineBitmap, rootActivity.getScreenWidth(), lineBitmap.getHeight() * rootActivity.getScale());
            }

            ImageView lineImage = new ImageView(getActivity());
            lineImage.setImageBitmap(lineBitmap);
            lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // The divider is 2 * screen pixels tall. Its top margin equals the cell height, so
            // inside the FrameLayout it sits directly under the text.
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * screen));

            lineParams.gravity = Gravity.TOP | Gravity.LEFT;
            lineParams.topMargin = favoriteRowHeight;

            lineImage.setLayoutParams(lineParams);

            frameLayout.addView(lineImage);

            this.addView(frameLayout);

            return this;
        }
    }

    /**
     * Shrinks the picked photo to fit the screen, shows it in the profile frame, keeps its uri and
     * reports "setting_img_regist" with no data. profileImage must already exist, and buildContent
     * creates it only on the profileEnabled path. Bitmaps that already fit are shown unscaled.
     */
    public void applyProfileImage(Bitmap bitmap, Uri uri) {

        // Width is fitted first, and the height check then uses the already reduced height. On a
        // 1080 x 1920 screen, a 2000 x 4000 photo becomes 1080 x 2160 (factor 0.54), then 960 x
        // 1920 (factor 0.889). Both steps keep the aspect ratio.
        if (bitmap.getWidth() > rootActivity.getScreenWidth()) {
            float scale = (float) rootActivity.getScreenWidth() / bitmap.getWidth();
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        if (bitmap.getHeight() > rootActivity.getScreenHeight()) {
            float scale = (float) rootActivity.getScreenHeight() / bitmap.getHeight();
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }


        profileImage.setImageBitmap(bitmap);
        // Asks the view to redraw with the new bitmap.
        profileImage.invalidate();

        imageUri = uri;
        String act = "setting_img_regist";
        fragmentListener.onAction(fragmentName, act, null);

    }

    /**
     * Keeps the chosen avatar id both in the shared userInfo and in this fragment's own field.
     */
    public void saveAvatarId(int mAvatarId) {
        RootActivityImpl.userInfo.setProfileImageId(mAvatarId);
        this.avatarId = mAvatarId;

    }

    /**
     * Returns the uri stored by applyProfileImage. It is null before any photo was applied and
     * after onDestroy.
     */
    public Uri getImageUri() {

        if (imageUri != null) {
            return imageUri;
        } else {
            return null;
        }
    }

    /**
     * Shows a newly chosen birthday in the same bold 30-size style buildContent uses for a stored
     * one, and disables further taps on the text. The arrow becomes INVISIBLE, which keeps its
     * space, whereas the stored-birthday path uses GONE. birthdayText and birthdayArrow exist only
     * on the profileEnabled path.
     */
    public void setBirthdayText(String dateText) {

        this.birthdayText.setText(dateText);

        birthdayText.setTextColor(Color.rgb(0, 0, 0));
        birthdayText.setTypeface(null, Typeface.BOLD);
        birthdayText.setTextSize(rootActivity.getScale() * 30);

        birthdayText.setEnabled(false);
        this.birthdayArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * A settings row on the favorite_table_bg background. It has a bold red label and either a
     * right arrow or an on/off switch. Callers read the label field after bind to recolor it, so
     * bind must run first.
     */
    public class SettingRowView extends FrameLayout {

        private TextView label;
        private SeekBar toggle;
        private Drawable onDrawable;
        private Drawable offDrawable;

        public SettingRowView(Context context) {
            super(context);
        }

        /**
         * typeInt 0 adds the arrow, and any other value builds the news-publish switch. Each call
         * adds new children, so calling it twice on one row stacks a second label and control.
         */
        public void bind(String labelText, final int typeInt) {

            // Pixel factor combining base ratio and user scale. It is used for the arrow and
            // switch margins below.
            float screen = rootActivity.getBaseRatio() * rootActivity.getScale();
            setBackgroundResource(R.drawable.favorite_table_bg);
            label = new TextView(getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(0xef, 0x3b, 0x32));

            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTextSize(rootActivity.getScale() * 14);
            label.setText(labelText);

            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The label's left margin is 3.9% of the screen width, for example 42 px on a 1080 px
            // screen.
            labelParams.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
            label.setLayoutParams(labelParams);
            addView(label);
            if (typeInt == 0) {
                File imageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "shop/infoIcon_arrow.png");
                Bitmap bitmap = BitmapLoader.load(imageFile.getAbsolutePath());
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmap);

                float r = 15;
                r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, displayMetrics);

                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                // The arrow keeps its bitmap's own size and sits vertically centered, 25 * screen
                // pixels in from the right edge.
                imageParams.rightMargin = (int) (25 * screen);
                imageView.setLayoutParams(imageParams);
                addView(imageView);
            } else {
                //onDrawable
                Bitmap switchOnBg = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity
                        .getApplicationContext()).getImageDir() + "setting/setting_switch_bg.png").getAbsolutePath());
                // The "on" background is scaled by the app scale. Its final size also sets the
                // switch's layout size further down.
                if (rootActivity.getScale() != 1.0f) {
                    switchOnBg = BitmapScaler.scale(switchOnBg, switchOnBg.getWidth() * rootActivity.getScale(), switchOnBg.getHeight() * rootActivity.getScale());
                }

                // The on and off drawables are kept in fields so the touch listener can swap them
                // when the switch snaps.
                onDrawable = new BitmapDrawable(this.getResources(), switchOnBg);

                toggle = new SeekBar(getActivity());
                // The thumb is a square 11.5% of the screen width on each side, for example 124 px
                // on a 1080 px screen.
                int thumbWidth = (int) (rootActivity.getScreenWidth() * 0.115);

                Bitmap thumb = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/setting_switch_thumb.png").getAbsolutePath());
                thumb = BitmapScaler.scale(thumb, thumbWidth, thumbWidth);
                Drawable drawableThumb = new BitmapDrawable(this.getResources(), thumb);

                toggle.setThumb(drawableThumb);


                toggle.setBackground(onDrawable);

                // With no progress drawable, only the swapped background shows whether the switch
                // is on or off.
                toggle.setProgressDrawable(null);

                int toggleTop = 2;
                int toggleBottom = 6;
                int toggleLeft = 5;
                int toggleRight = 5;

                // These padding and thumb-offset values are raw pixels and are not scaled by
                // screen.
                toggle.setPadding(toggleLeft, toggleTop, toggleRight, toggleBottom);
                toggle.setThumbOffset(10);
                //offDrawable
                Bitmap switchOffBg = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/setting_switch_bg_off.png").getAbsolutePath());
                offDrawable = new BitmapDrawable(this.getResources(), switchOffBg);


                // The starting position comes from userInfo.isNewsPublish: fully right when
                // publishing, at zero otherwise, with the matching background.
                if (RootActivityImpl.userInfo.isNewsPublish()) {
                    toggle.setProgress(toggle.getMax());
                    toggle.setBackground(onDrawable);
                } else {
                    toggle.setProgress(0);
                    toggle.setBackground(offDrawable);
                }

                // Only the release of a drag does anything. Start and progress events are ignored,
                // so the setting is saved once per gesture.
                toggle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {

                        // snap the switch to off or on depending on which half it was released in
                        Bundle data = new Bundle();
                        // Snaps to the half the thumb was released in. With a max of 100, a
                        // progress of 49 turns it off and 50 turns it on. Either way userInfo is
                        // updated and "PUBLISH_UPDATE" is sent with NEWS_PUBLISH 0 or 1, even when
                        // the state did not change.
                        if (toggle.getProgress() < toggle.getMax() / 2.0) {
                            RootActivityImpl.userInfo.setNewsPublish(false);
                            toggle.setProgress(0);
                            data.putInt("NEWS_PUBLISH", 0);
                            toggle.setBackground(offDrawable);
                            fragmentListener.onAction(fragmentName, "PUBLISH_UPDATE", data);
                        } else {
                            RootActivityImpl.userInfo.setNewsPublish(true);
                            toggle.setProgress(toggle.getMax());
                            data.putInt("NEWS_PUBLISH", 1);
                            toggle.setBackground(onDrawable);
                            fragmentListener.onAction(fragmentName, "PUBLISH_UPDATE", data);
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Do nothing
                    }
                });

                // The switch is as large as the scaled "on" background. It sits at the right edge
                // with a 25 * screen right margin, and its left margin is 450 * screen.
                FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(switchOnBg.getWidth(), switchOnBg.getHeight());
                toggleParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                toggleParams.leftMargin = (int) (450 * screen);
                toggleParams.rightMargin = (int) (25 * screen);
                toggle.setLayoutParams(toggleParams);
                addView(toggle);
            }
        }
    }

    /**
     * A row of the menu table at the bottom of the screen. Both builders fill the row and return
     * it, so the caller can add it to the table in one step.
     */
    private class MenuRowView extends TableRow {

        public MenuRowView(Context context) {
            super(context);
        }

        /**
         * Builds a row for a configurable web link. It uses the center cell background and the
         * icon setting/<iconName>.png. Its own click listener replaces any set earlier and moves
         * to "move_web" with the entry URL and ACCESS "1", without the SETTING key the FAQ and
         * how-to rows add.
         */
        private TableRow buildLinkRow(final AppConfig.MenuEntry entry) {

            float density = rootActivity.getBaseRatio() * rootActivity.getScale();

            File backCellTopImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/stting_cell_bg_center.png");
            Bitmap backCellTopBitmap = BitmapLoader.load(backCellTopImageFile.getAbsolutePath());
            Drawable cellTopDrawable = new BitmapDrawable(this.getResources(), backCellTopBitmap);
            File imageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/" + entry.iconName + ".png");
            this.setBackground(cellTopDrawable);

            String resStr = entry.title;

            ImageView ivMenuIcon;
            TextView tvMainText;

            // The icon gets 20 * density pixels of padding on every side, which also sets the
            // row's height around it.
            int iconPadding = (int) (20 * density);

            ivMenuIcon = new ImageView(getActivity());
            ivMenuIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bitmap = BitmapLoader.load(imageFile.getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {

                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * rootActivity.getScale(), bitmap.getHeight() * rootActivity.getScale());
            }
            ivMenuIcon.setImageBitmap(bitmap);
            ivMenuIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            tvMainText = new TextView(getActivity());
            // The size is truncated to a whole number before use, so a scale of 1.1 gives 16
            // rather than 16.5.
            tvMainText.setTextSize((int) (rootActivity.getScale() * 15));
            tvMainText.setTypeface(null, Typeface.BOLD);
            tvMainText.setGravity(Gravity.CENTER_VERTICAL);
            tvMainText.setTextColor(Color.parseColor("#5b5b5a"));
            tvMainText.setMaxLines(1);
            tvMainText.setText(resStr);

            LayoutParams layoutParamsImage = new LayoutParams(LayoutParams
                    .WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParamsImage.gravity = Gravity.CENTER_VERTICAL;

            this.addView(ivMenuIcon, layoutParamsImage);

            LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // The label sits 30 * density pixels to the right of the icon.
            layoutParamsText.leftMargin = (int) (30 * density);
            this.addView(tvMainText, layoutParamsText);
            View.OnClickListener linkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", entry.url);
                    data.putString("ACCESS", "1");
                    fragmentListener.onMove(fragmentName, "move_web", data);
                }
            };
            this.setOnClickListener(linkClickListener);
            return this;
        }

        /**
         * Builds a fixed menu row from an icon path relative to the image directory and a title.
         * All three cell backgrounds are loaded on every call even though one is used. The caller
         * sets the click listener, and this method leaves it in place.
         */
        private TableRow buildIconRow(String imageName, String resStr, boolean isTop, boolean isCenter) {

            float density = rootActivity.getBaseRatio() * rootActivity.getScale();
            File backCellTopImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/stting_cell_bg_top.png");
            Bitmap backCellTopBitmap = BitmapLoader.load(backCellTopImageFile.getAbsolutePath());
            Drawable cellTopDrawable = new BitmapDrawable(this.getResources(), backCellTopBitmap);

            File backCellCenterImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/stting_cell_bg_center.png");
            Bitmap backCellCenterBitmap = BitmapLoader.load(backCellCenterImageFile.getAbsolutePath());
            Drawable cellCenterDrawable = new BitmapDrawable(this.getResources(), backCellCenterBitmap);


            File backCellBottomImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/stting_cell_bg_bottom.png");
            Bitmap backCellBottomBitmap = BitmapLoader.load(backCellBottomImageFile.getAbsolutePath());
            Drawable cellBottomDrawable = new BitmapDrawable(this.getResources(), backCellBottomBitmap);


            File imageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + imageName);
            // isTop takes priority over isCenter, and the bottom cell is used when both are false.
            // buildContent passes top for the FAQ row, bottom for the account deletion row and
            // center for every other row.
            if (isTop) {
                this.setBackground(cellTopDrawable);
            } else if (isCenter) {
                this.setBackground(cellCenterDrawable);
            } else {
                this.setBackground(cellBottomDrawable);
            }


            // The icon padding is the same as in buildLinkRow, so both row kinds line up in the
            // table.
            int imageLeft = (int) (20 * density);
            int imageTop = (int) (20 * density);
            int imageRight = (int) (20 * density);
            int imageBottom = (int) (20 * density);

            ImageView ivMenuIcon;
            TextView tvMainText;

            ivMenuIcon = new ImageView(getActivity());
            ivMenuIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bitmap = BitmapLoader.load(imageFile.getAbsolutePath());
            if (rootActivity.getScale() != 1.0f) {
                bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * rootActivity.getScale(), bitmap.getHeight() * rootActivity.getScale());
            }
            ivMenuIcon.setImageBitmap(bitmap);
            ivMenuIcon.setPadding(imageLeft, imageTop, imageRight, imageBottom);

            tvMainText = new TextView(getActivity());
            tvMainText.setTextSize((int) (rootActivity.getScale() * 15));
            tvMainText.setTypeface(null, Typeface.BOLD);

            tvMainText.setGravity(Gravity.CENTER_VERTICAL);
            tvMainText.setTextColor(Color.parseColor("#5b5b5a"));
            tvMainText.setMaxLines(1);
            tvMainText.setText(resStr);


            LayoutParams layoutParamsImage = new LayoutParams(LayoutParams
                    .WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParamsImage.gravity = Gravity.CENTER_VERTICAL;

            this.addView(ivMenuIcon, layoutParamsImage);

            LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            layoutParamsText.leftMargin = (int) (30 * density);

            this.addView(tvMainText, layoutParamsText);

            return this;
        }
    }

    /**
     * Lays out the whole screen once, on the main thread, from the task run posts. Sections are
     * appended top to bottom to one vertical LinearLayout: a member card or banner area, name,
     * mail and member number cards, attribute pickers, favorites, notification rows, the version
     * text and the menu table. The finished column is attached to setting_frame only at the end.
     * rootView and imageFetcher must already be set.
     */
    private void buildContent() {


        float device = rootActivity.getBaseRatio();
        float scale = rootActivity.getScale();
        // device and scale are kept separately because the profile padding below multiplies them
        // again. screen is their product, used for fixed pixel offsets.
        float screen = device * scale;
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.setting_frame);


        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sectionLayout;
        Bitmap sectionBitmap;

        TextView textView;
        // In zrMode the top of the screen is only the member number card. The banner, profile and
        // name, mail and member sections are skipped, though the attribute, favorite and menu
        // parts below still follow their own flags.
        if (rootActivity.zrMode) {


            //ZRの場合は会員番号のみ表示する
            File memberNumberFile = new File(AppFileStorage.getInstance(getContext()).getLocaleImageDir() + "setting/list_app_number_zr.png");
            sectionBitmap = BitmapLoader.load(memberNumberFile.getAbsolutePath());
            sectionBitmap = scaleBitmap(sectionBitmap);

            FrameLayout sectionNameLayout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams sectionNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionNameLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.05);
            sectionNameLayout.setLayoutParams(sectionNameLayoutParams);

            Drawable drawableMemberNumber = new BitmapDrawable(this.getResources(), sectionBitmap);
            sectionNameLayout.setBackground(drawableMemberNumber);


            textView = new TextView(getActivity());
            textView.setInputType(InputType.TYPE_CLASS_TEXT);
            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            textView.setTypeface(typeFace);
            textView.setTextSize(rootActivity.getScale() * 36);
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            // Zero-pads the member number to seven digits, so 1234 prints as 0001234. A number
            // longer than seven digits prints in full.
            textView.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo()));

            FrameLayout.LayoutParams sectionNameTextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            sectionNameTextLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            sectionNameTextLayoutParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            textView.setLayoutParams(sectionNameTextLayoutParams);
            sectionNameLayout.addView(textView);
            linearLayout.addView(sectionNameLayout);
        } else {

            // The banner is shown only when settingImageEnabled is set and the screen is not in
            // Japanese mode with language "ja".
            if ((!rootActivity.japanMode || !language.equals("ja")) && rootActivity.settingImageEnabled) {
                FrameLayout settingImageFrameLayout = new FrameLayout(getActivity());
                settingImageFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                settingImage = new ImageView(getActivity());
                settingImage.setScaleType(ImageView.ScaleType.FIT_XY);

                Bitmap settingImageBitmap;
                String settingImageIdCandidate = RootActivityImpl.appConfig.getSettingImageId();
                settingImageId = settingImageIdCandidate;
                // A null or empty id gives 0. A non-numeric id makes Integer.valueOf throw
                // NumberFormatException.
                int imageId = (settingImageIdCandidate != null && !settingImageIdCandidate.equals("")) ? Integer.valueOf(settingImageId).intValue() : 0;

                // A positive id fetches the banner remotely, and onImageLoaded fills settingImage
                // when the tagged result arrives. Otherwise the locale's setting_pic.png is loaded
                // and scaled by the app scale.
                if (imageId > 0) {
                    imageFetcher.request(rootActivity, "id=" + settingImageId, settingImageId);
                } else {
                    File settingImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/setting_pic.png");
                    settingImageBitmap = BitmapLoader.load(settingImageFile.getAbsolutePath());

                    if (rootActivity.getScale() != 1.0f) {

                        settingImageBitmap = BitmapScaler.scale(settingImageBitmap, settingImageBitmap.getWidth() * rootActivity.getScale(), settingImageBitmap.getHeight() * rootActivity.getScale());
                    }
                    settingImage = new ImageView(getActivity());
                    settingImage.setImageBitmap(settingImageBitmap);
                }

                // The banner height is 56.8% of the screen width, for example 613 px on a 1080 px
                // screen, whatever the bitmap's own height.
                FrameLayout.LayoutParams settingImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (rootActivity.getScreenWidth() * 0.568));
                settingImage.setLayoutParams(settingImageParams);
                settingImageFrameLayout.addView(settingImage);
                // With profiles enabled, the banner area gets a tappable photo frame, an
                // explanation text, and then a birthday card below it.
                if (rootActivity.profileEnabled) {

                    File settingImageProfileImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/setting_profile_icon.png");
                    Bitmap settingImageProfileImageBitmap = BitmapLoader.load(settingImageProfileImageFile.getAbsolutePath());
                    settingImageProfileImageBitmap = scaleBitmap(settingImageProfileImageBitmap);
                    FrameLayout settingProfileImageLayout = new FrameLayout(getActivity());
                    Drawable profileFrameDrawable = new BitmapDrawable(getResources(), settingImageProfileImageBitmap);
                    settingProfileImageLayout.setBackground(profileFrameDrawable);

                    // A tap on the frame only reports "setting_img_get" with no data. Anything
                    // that follows, such as applyProfileImage, happens outside this handler.
                    settingProfileImageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String action = "setting_img_get";
                            Bundle data = null;
                            fragmentListener.onAction(fragmentName, action, data);
                        }
                    });
                    // The frame takes its scaled bitmap's size and is placed by fixed offsets: 345
                    // * screen from the top and 17 * screen from the left.
                    FrameLayout.LayoutParams settingProfileImageParams = new FrameLayout.LayoutParams(settingImageProfileImageBitmap.getWidth(), settingImageProfileImageBitmap.getHeight());
                    settingProfileImageParams.gravity = Gravity.BOTTOM;
                    settingProfileImageParams.topMargin = (int) (345.f * screen);
                    settingProfileImageParams.leftMargin = (int) (17.f * screen);
                    settingProfileImageLayout.setLayoutParams(settingProfileImageParams);


                    profileImage = new ImageView(getActivity());
                    // Padding of 2 * device * scale pixels keeps the photo inside the frame's
                    // border. With a base ratio of 1.5 and a scale of 1, that is 3 px.
                    int profileImageMarginSize = (int) (device * scale * 2);
                    profileImage.setPadding(profileImageMarginSize, profileImageMarginSize, profileImageMarginSize, profileImageMarginSize);
                    profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // A stored profile image id above zero is fetched with its id as the tag. That
                    // tag will not equal settingImageId, so onImageLoaded routes the result to
                    // profileImage.
                    if (RootActivityImpl.userInfo.getProfileImageId() > 0) {
                        String profileImageId = String.valueOf(RootActivityImpl.userInfo.getProfileImageId());
                        imageFetcher.request(getActivity(), "id=" + profileImageId, profileImageId);
                    }
                    FrameLayout.LayoutParams profileImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    profileImage.setLayoutParams(profileImageParams);

                    settingProfileImageLayout.addView(profileImage);
                    settingImageFrameLayout.addView(settingProfileImageLayout);
                    //生年月日の説明
                    int explainTextSize = (int) (rootActivity.getScale() * 10);
                    String text = resources.getString(R.string.birthday_explain);
                    TextView explainTextView;

                    int sidePadding = (int) (25 * screen);

                    explainTextView = new TextView(getActivity());
                    explainTextView.setTextSize(explainTextSize);
                    explainTextView.setLineSpacing(1.2f, 1.2f);
                    explainTextView.setTextColor(Color.parseColor("#767573"));
                    explainTextView.setTypeface(null, Typeface.BOLD);
                    explainTextView.setPadding(sidePadding, (int) (10.f * screen), sidePadding, 0);

                    explainTextView.setText(text);
                    // The explanation is 70% of the screen width wide. It is placed by offsets of
                    // 424 * screen down and 226 * screen across, for example 636 and 339 px when
                    // screen is 1.5.
                    FrameLayout.LayoutParams explainParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.70), FrameLayout.LayoutParams.WRAP_CONTENT);
                    explainParams.gravity = Gravity.TOP;
                    explainParams.topMargin = (int) (424.f * screen);
                    explainParams.leftMargin = (int) (screen * 226.f);
                    explainTextView.setLayoutParams(explainParams);

                    settingImageFrameLayout.addView(explainTextView);
                    // In the profile branch the banner frame is added here, before the birthday
                    // card. The non-profile branch adds it in the else below.
                    linearLayout.addView(settingImageFrameLayout);

                    FrameLayout sectionLayoutBirthday = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams sectionLayoutBirthdayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    sectionLayoutBirthdayParams.gravity = Gravity.CENTER_HORIZONTAL;
                    sectionLayoutBirthdayParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.03);
                    sectionLayoutBirthday.setLayoutParams(sectionLayoutBirthdayParams);


                    File imageFile = new File(AppFileStorage.getInstance(getContext()).getLocaleImageDir() + "setting/section_1_birthday.png");
                    Bitmap birthdayBitmap = BitmapLoader.load(imageFile.getAbsolutePath());
                    birthdayBitmap = scaleBitmap(birthdayBitmap);


                    ImageView birthdayImageView = new ImageView(getActivity());
                    FrameLayout.LayoutParams birthdayImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    birthdayImageParams.gravity = Gravity.CENTER;
                    birthdayImageView.setLayoutParams(birthdayImageParams);
                    birthdayImageView.setImageBitmap(birthdayBitmap);
                    sectionLayoutBirthday.addView(birthdayImageView);

                    // The arrow comes from the image directory rather than the locale directory.
                    // It stays visible only while no birthday is stored.
                    File nextImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/setting_icon_arrow.png");
                    Bitmap nextImageBitmap = BitmapLoader.load(nextImageFile.getAbsolutePath());
                    nextImageBitmap = scaleBitmap(nextImageBitmap);
                    birthdayArrow = new ImageView(getActivity());
                    birthdayArrow.setImageBitmap(nextImageBitmap);
                    FrameLayout.LayoutParams nextImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    nextImageParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                    nextImageParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    birthdayArrow.setLayoutParams(nextImageParams);
                    birthdayArrow.setVisibility(View.VISIBLE);
                    sectionLayoutBirthday.addView(birthdayArrow);


                    String hintStr = resources.getString(R.string.birthday_hint);
                    birthdayText = new TextView(getActivity());

                    FrameLayout.LayoutParams birthdayTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    birthdayTextParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    // The text's right padding is 9% of the screen width, against the arrow's 5%
                    // right margin, for example 97 px and 54 px on a 1080 px screen.
                    int birthdayTextRightPadding = (int) (rootActivity.getScreenWidth() * 0.09);
                    birthdayText.setLayoutParams(birthdayTextParams);
                    birthdayText.setLines(1);
                    birthdayText.setMaxLines(1);
                    birthdayText.setHint(hintStr);

                    birthdayText.setBackground(null);
                    birthdayText.setPadding(0, 0, birthdayTextRightPadding, 0);
                    birthdayText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    birthdayText.setTextColor(Color.rgb(0, 0, 0));
                    birthdayText.setTextSize(rootActivity.getScale() * 12);

                    String birthdateText = RootActivityImpl.userInfo.getBirthday();
                    // Null and empty both count as no birthday. Only then does the card get a
                    // click handler and does birthdayEmpty become true.
                    if (birthdateText == null || (birthdateText != null && birthdateText.equals(""))) {
                        birthdayEmpty = true;
                        // The handler sits on the card image, not on the text, because the text is
                        // disabled once a date is shown.
                        birthdayImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //生年月日ピッカー
                                if ((RootActivityImpl.userInfo.getBirthday() != null) && (RootActivityImpl.userInfo.getBirthday().equals(""))) {
                                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                    BirthdayPickerDialogFragment dialogFragment = BirthdayPickerDialogFragment.newInstance();
                                    dialogFragment.show(ft, "Tag");
                                }
                            }
                        });
                    } else {

                        // The stored date is split on "/" into three parts. Japanese, zh_TW and yo
                        // locales show it as stored. Thai and Vietnamese show parts 2/1/0, and
                        // every other locale shows 1/2/0. For example, a stored 1990/05/21 shows
                        // as 21/05/1990 in Thai and 05/21/1990 in English. The split must give at
                        // least three parts.
                        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || (Locale.getDefault().toString().equals("yo"))) {
                            birthdayText.setText(RootActivityImpl.userInfo.getBirthday());
                        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            String[] dateParse = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayText.setText(dateParse[2] + "/" + dateParse[1] + "/" + dateParse[0]);
                        } else {
                            String[] dateParse = RootActivityImpl.userInfo.getBirthday().split("/");
                            birthdayText.setText(dateParse[1] + "/" + dateParse[2] + "/" + dateParse[0]);
                        }

                        Objects.requireNonNull(rootActivity);
                        birthdayText.setTypeface(null, Typeface.BOLD);

                        birthdayText.setTextSize(rootActivity.getScale() * 30);
                        // A stored birthday is read-only here. The text is disabled and the arrow
                        // is removed entirely with GONE.
                        birthdayText.setEnabled(false);
                        birthdayArrow.setVisibility(View.GONE);
                    }

                    sectionLayoutBirthday.addView(birthdayText);
                    linearLayout.addView(sectionLayoutBirthday);
                }
                else {
                    linearLayout.addView(settingImageFrameLayout);
                }
            }

            // The right padding shared by the name, mail and member-number fields is 4% of the
            // screen width, for example 43 px on a 1080 px screen.
            int fontRightPadding = (int) (rootActivity.getScreenWidth() * 0.04);


            // Holds the name card when it is shown. It is added to the column even when empty, so
            // its 3% top margin is always applied.
            sectionLayout = new LinearLayout(getActivity());

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.03);
            sectionLayout.setLayoutParams(linearLayoutParams);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);


            Bitmap sectionNameBitmap;
            // With member details on, the column gets the name, mail and member-number cards and,
            // if names are enabled, the note text.
            if (RootActivityImpl.appConfig.isShowMemberDetail()) {

                File sectionNameImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_name.png");
                sectionNameBitmap = BitmapLoader.load(sectionNameImageFile.getAbsolutePath());
                sectionNameBitmap = scaleBitmap(sectionNameBitmap);
                FrameLayout sectionNameLayout = new FrameLayout(getActivity());
                sectionNameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionNameLayout.setBackground(new BitmapDrawable(getResources(), sectionNameBitmap));

                // simpleMode keeps the card background but leaves out the editor, so no name can
                // be typed.
                if (!rootActivity.simpleMode) {
                    String nameStr = resources.getString(R.string.username_not_selected);
                    EditText sectionEditName = new EditText(getActivity());

                    sectionEditName.setBackground(null);
                    sectionEditName.setInputType(InputType.TYPE_CLASS_TEXT);
                    sectionEditName.setTextSize(rootActivity.getScale() * 16);
                    sectionEditName.setHint(nameStr);

                    sectionEditName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    sectionEditName.setLines(1);
                    sectionEditName.setPadding(0, 0, fontRightPadding, 0);

                    String userName = RootActivityImpl.userInfo.getUserName();


                    if ((userName != null) && (!userName.equals(""))) {
                        sectionEditName.setText(RootActivityImpl.userInfo.getUserName());
                    }

                    FrameLayout.LayoutParams linearLayoutParams2;
                    linearLayoutParams2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionNameBitmap.getHeight());
                    linearLayoutParams2.gravity = Gravity.END;
                    sectionEditName.setLayoutParams(linearLayoutParams2);

                    // Only an Enter key-down saves. It hides the keyboard, stores the text in
                    // userInfo and reports "update_name" with the text under NAME. It returns true
                    // to consume that key and false for every other key and action, so normal
                    // typing passes through.
                    sectionEditName.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    String name = sectionEditName.getText().toString();
                                    sectionEditName.setText(name);
                                    RootActivityImpl.userInfo.setUserName(name);

                                    String action = "update_name";
                                    Bundle data = new Bundle();
                                    data.putString("NAME", name);
                                    fragmentListener.onAction(fragmentName, action, data);
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    sectionNameLayout.addView(sectionEditName);
                }

                // The name card appears only when nameEnabled is set. The container holding it is
                // still added below.
                if (rootActivity.nameEnabled) {
                    sectionLayout.addView(sectionNameLayout);
                }

                linearLayout.addView(sectionLayout);


                LinearLayout addressLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams addressLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                addressLayout.setLayoutParams(addressLayoutParams);
                addressLayout.setOrientation(LinearLayout.VERTICAL);


                File sectionAddressImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_mail_address.png");
                Bitmap sectionAddressBitmap = BitmapLoader.load(sectionAddressImageFile.getAbsolutePath());
                sectionAddressBitmap = scaleBitmap(sectionAddressBitmap);
                FrameLayout sectionAddressLayout = new FrameLayout(getActivity());
                sectionAddressLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionAddressLayout.setBackground(new BitmapDrawable(getResources(), sectionAddressBitmap));


                TextView sectionAddressLabel = new TextView(getActivity());
                // Unlike the other text here, the mail label's size is divided by
                // rootActivity.fontScale.
                sectionAddressLabel.setTextSize(rootActivity.getScale() * 16 / rootActivity.fontScale);
                sectionAddressLabel.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
                sectionAddressLabel.setTypeface(Typeface.DEFAULT_BOLD);
                sectionAddressLabel.setText(RootActivityImpl.appConfig.getMailLabel());
                sectionAddressLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                FrameLayout.LayoutParams sectionAddressLabelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sectionAddressBitmap.getHeight());
                sectionAddressLabelParams.leftMargin = (int) (rootActivity.getScreenWidth() * 0.04);
                sectionAddressLabelParams.gravity = Gravity.START;
                sectionAddressLabel.setLayoutParams(sectionAddressLabelParams);


                sectionAddressLayout.addView(sectionAddressLabel);

                String addressStr = resources.getString(R.string.username_not_selected);
                EditText sectionEditAddress = new EditText(getActivity());

                sectionEditAddress.setBackground(null);
                sectionEditAddress.setInputType(InputType.TYPE_CLASS_TEXT);
                sectionEditAddress.setTextSize(rootActivity.getScale() * 16);
                sectionEditAddress.setHint(addressStr);

                sectionEditAddress.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                sectionEditAddress.setLines(1);
                sectionEditAddress.setPadding(0, 0, fontRightPadding, 0);
                String addressText = RootActivityImpl.userInfo.getMailAddress();

                if ((addressText != null) && (!addressText.equals(""))) {
                    sectionEditAddress.setText(addressText);
                }

                FrameLayout.LayoutParams sectionEditAddressLayoutParams1;
                sectionEditAddressLayoutParams1 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionAddressBitmap.getHeight());
                sectionEditAddressLayoutParams1.gravity = Gravity.END;
                sectionEditAddress.setLayoutParams(sectionEditAddressLayoutParams1);

                // Same Enter handling as the name field. The address is stored with setMailAddress
                // and reported as "update_mail_address", still under the key NAME.
                sectionEditAddress.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                String name = sectionEditAddress.getText().toString();
                                sectionEditAddress.setText(name);

                                RootActivityImpl.userInfo.setMailAddress(name);

                                String action = "update_mail_address";
                                Bundle data = new Bundle();
                                data.putString("NAME", name);
                                fragmentListener.onAction(fragmentName, action, data);
                                return true;
                            }
                        }
                        return false;
                    }
                });
                sectionAddressLayout.addView(sectionEditAddress);
                addressLayout.addView(sectionAddressLayout);
                linearLayout.addView(addressLayout);

                File sectionFile;

                // Member-number card shown with the DIN font from assets. Its text size is scale *
                // 36 divided by fontScale.
                sectionFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_member.png");
                sectionBitmap = BitmapLoader.load(sectionFile.getAbsolutePath());

                sectionBitmap = scaleBitmap(sectionBitmap);


                FrameLayout sectionMemberLayout = new FrameLayout(getActivity());
                sectionMemberLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                sectionMemberLayout.setBackground(new BitmapDrawable(getResources(), sectionBitmap));


                TextView sectionMember = new TextView(getActivity());
                sectionMember.setInputType(InputType.TYPE_CLASS_TEXT);
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                sectionMember.setTypeface(typeFace);
                sectionMember.setTextSize(rootActivity.getScale() * 36 / rootActivity.fontScale);
                sectionMember.setTextColor(Color.BLACK);
                sectionMember.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                sectionMember.setPadding(0, 0, fontRightPadding, 0);
                sectionMember.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo()));

                FrameLayout.LayoutParams sectionMemberLayoutParams1;
                sectionMemberLayoutParams1 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionBitmap.getHeight());
                sectionMemberLayoutParams1.gravity = Gravity.END;

                sectionMember.setLayoutParams(sectionMemberLayoutParams1);
                sectionMemberLayout.addView(sectionMember);
                // The string resource display_member_no decides visibility. Only "1" shows the
                // card, and any other value makes it GONE, so it takes no space.
                if (resources.getString(R.string.display_member_no).equals("1")) {
                    sectionMemberLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionMemberLayout.setVisibility(View.GONE);
                }
                linearLayout.addView(sectionMemberLayout);


                // The registration note follows the member card only when names are enabled.
                if (rootActivity.nameEnabled) {
                    TextView noticeTextView = createNoteView();
                    linearLayout.addView(noticeTextView);
                }


            } else {


                // Profile mode without member details shows the same name and member cards but no
                // mail card.
                if (rootActivity.profileEnabled) {

                    Bitmap sectionNameBitmap1;
                    File sectionNameImageFile1 = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_name.png");
                    sectionNameBitmap1 = BitmapLoader.load(sectionNameImageFile1.getAbsolutePath());

                    sectionNameBitmap1 = scaleBitmap(sectionNameBitmap1);
                    FrameLayout sectionNameLayout = new FrameLayout(getActivity());
                    sectionNameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sectionNameLayout.setBackground(new BitmapDrawable(getResources(), sectionNameBitmap1));

                    if (!rootActivity.simpleMode) {
                        String nameStr = resources.getString(R.string.username_not_selected);
                        EditText sectionEditName = new EditText(getActivity());

                        sectionEditName.setBackground(null);
                        sectionEditName.setInputType(InputType.TYPE_CLASS_TEXT);
                        sectionEditName.setTextSize(rootActivity.getScale() * 16);
                        sectionEditName.setHint(nameStr);

                        sectionEditName.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        sectionEditName.setLines(1);
                        sectionEditName.setPadding(0, 0, fontRightPadding, 0);

                        String userName = RootActivityImpl.userInfo.getUserName();


                        if ((userName != null) && (!userName.equals(""))) {
                            sectionEditName.setText(RootActivityImpl.userInfo.getUserName());
                        }

                        FrameLayout.LayoutParams linearLayoutParams2;
                        linearLayoutParams2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionNameBitmap1.getHeight());
                        linearLayoutParams2.gravity = Gravity.END;
                        sectionEditName.setLayoutParams(linearLayoutParams2);

                        sectionEditName.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        String name = sectionEditName.getText().toString();
                                        sectionEditName.setText(name);
                                        RootActivityImpl.userInfo.setUserName(name);

                                        String action = "update_name";
                                        Bundle data = new Bundle();
                                        data.putString("NAME", name);
                                        fragmentListener.onAction(fragmentName, action, data);
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        sectionNameLayout.addView(sectionEditName);
                    }

                    if (rootActivity.nameEnabled) {
                        sectionLayout.addView(sectionNameLayout);
                    }

                    linearLayout.addView(sectionLayout);


                    File sectionFile1;

                    sectionFile1 = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_member.png");
                    sectionBitmap = BitmapLoader.load(sectionFile1.getAbsolutePath());

                    sectionBitmap = scaleBitmap(sectionBitmap);


                    FrameLayout sectionMemberLayout1 = new FrameLayout(getActivity());
                    sectionMemberLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    sectionMemberLayout1.setBackground(new BitmapDrawable(getResources(), sectionBitmap));


                    TextView sectionMember = new TextView(getActivity());
                    sectionMember.setInputType(InputType.TYPE_CLASS_TEXT);
                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                    sectionMember.setTypeface(typeFace);
                    sectionMember.setTextSize(rootActivity.getScale() * 36 / rootActivity.fontScale);
                    sectionMember.setTextColor(Color.BLACK);
                    sectionMember.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                    sectionMember.setPadding(0, 0, fontRightPadding, 0);
                    sectionMember.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo()));

                    FrameLayout.LayoutParams sectionMemberLayoutParams2;
                    sectionMemberLayoutParams2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionBitmap.getHeight());
                    sectionMemberLayoutParams2.gravity = Gravity.END;

                    sectionMember.setLayoutParams(sectionMemberLayoutParams2);
                    sectionMemberLayout1.addView(sectionMember);
                    if (resources.getString(R.string.display_member_no).equals("1")) {
                        sectionMemberLayout1.setVisibility(View.VISIBLE);
                    } else {
                        sectionMemberLayout1.setVisibility(View.GONE);
                    }
                    linearLayout.addView(sectionMemberLayout1);

                    if (rootActivity.nameEnabled) {
                        TextView noticeTextView = createNoteView();
                        linearLayout.addView(noticeTextView);
                    }
                } else {
                    // With neither member details nor profiles, only the member number card is
                    // shown. A 5% bottom margin separates it from what follows.
                    File sectionFile;

                    sectionFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/section_1_member.png");
                    sectionBitmap = BitmapLoader.load(sectionFile.getAbsolutePath());

                    sectionBitmap = scaleBitmap(sectionBitmap);


                    FrameLayout sectionMemberLayout = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams sectionMemberLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    sectionMemberLayoutParams.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                    sectionMemberLayout.setLayoutParams(sectionMemberLayoutParams);
                    sectionMemberLayout.setBackground(new BitmapDrawable(getResources(), sectionBitmap));


                    TextView sectionMember = new TextView(getActivity());
                    sectionMember.setInputType(InputType.TYPE_CLASS_TEXT);
                    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                    sectionMember.setTypeface(typeFace);
                    sectionMember.setTextSize(rootActivity.getScale() * 36 / rootActivity.fontScale);
                    sectionMember.setTextColor(Color.BLACK);
                    sectionMember.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                    sectionMember.setPadding(0, 0, fontRightPadding, 0);
                    sectionMember.setText(String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo()));

                    FrameLayout.LayoutParams sectionMemberLayoutParams1;
                    sectionMemberLayoutParams1 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.7), sectionBitmap.getHeight());
                    sectionMemberLayoutParams1.gravity = Gravity.END;

                    sectionMember.setLayoutParams(sectionMemberLayoutParams1);
                    sectionMemberLayout.addView(sectionMember);
                    if (resources.getString(R.string.display_member_no).equals("1")) {
                        sectionMemberLayout.setVisibility(View.VISIBLE);
                    } else {
                        sectionMemberLayout.setVisibility(View.GONE);
                    }
                    linearLayout.addView(sectionMemberLayout);
                }

            }
        }

        // The attribute block needs attributeEnabled, attributeInputEnabled, the config's
        // attribute flag and a mode other than simpleMode.
        if (rootActivity.attributeEnabled && (showAttributes && rootActivity.attributeInputEnabled) && !rootActivity.simpleMode) {

        String nameStr = resources.getString(R.string.username_not_selected);
        File attributeImageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/attribute.png");
        Bitmap attributeBitmap = BitmapLoader.load(attributeImageFile.getAbsolutePath());
        attributeBitmap = scaleBitmap(attributeBitmap);
        // Reassigning sectionBitmap makes the attribute image, not the member card, set the width
        // of a FavoriteFrameView added later.
        sectionBitmap = attributeBitmap;

        LinearLayout sectionAttributeLayout = new LinearLayout(getActivity());


        Drawable drawableAttribute = new BitmapDrawable(this.getResources(), attributeBitmap);
        sectionAttributeLayout.setBackground(drawableAttribute);

        LinearLayout.LayoutParams sectionAttributeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Without a name row above, the block gets its own top margin of 5% of the screen width.
        if (!rootActivity.nameEnabled) {
            sectionAttributeParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.05);
        }
        sectionAttributeLayout.setLayoutParams(sectionAttributeParams);

        sectionAttributeLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout sectionGenderLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams sectionGenderLatoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gender row is pushed down 7.2% of the screen width so it lines up with the first
        // line of the attribute background image.
        sectionGenderLatoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.072);
        sectionGenderLayout.setLayoutParams(sectionGenderLatoutParams);
        sectionGenderLayout.setBackground(null);


        String genderTitleStr = resources.getString(R.string.dialog_attribute_title);


        String[] dropDownValues;
        dropDownValues = resources.getStringArray(R.array.array_gender_attr);
        // The picker's selected index is used to read back from this list, so both must hold the
        // same items in the same order.
        final ArrayList<String> dropDownList = new ArrayList<String>(Arrays.asList(dropDownValues));

        // The picker is made invisible. The user reaches it only through the text view's click
        // handler, which sets genderPending and calls performClick.
        genderOptions = BitmapScaler.createOptionPicker(getActivity(), dropDownList);

        genderOptions.set_title(genderTitleStr);
        genderOptions.set_cancelable(true);
        // gender: only react to selections started from the text view
        AdapterView.OnItemSelectedListener genderPickerListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int curIndex, long id) {

                // A selection that arrives without a prior tap is ignored. When handled, the flag
                // is cleared first, so one tap yields at most one saved value.
                if (!genderPending) {

                    return;

                } else {
                    genderPending = false;
                }

                String text = dropDownList.get(curIndex);
                genderText.setText(text);
                RootActivityImpl.userInfo.setGender(text);

                Bundle data = new Bundle();
                data.putString("GENDER", text);
                fragmentListener.onAction(fragmentName, "update_gender", data);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        genderOptions.setOnItemSelectedListener(genderPickerListener);
        // Registering the same listener for unchanged selections means re-choosing the current
        // item still saves and reports it.
        genderOptions.setOnItemSelectedEvenIfUnchangedListener(genderPickerListener);
        genderOptions.setVisibility(View.INVISIBLE);
// genderText
        genderText = new TextView(getActivity());
        genderText.setTextSize(rootActivity.getScale() * 16);
        genderText.setTextColor(Color.BLACK);
        genderText.setHint(nameStr);
        genderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // The left padding is 20 raw pixels and does not follow the screen factor.
        genderText.setPadding(20, 0, 0, 0);

        String genderStr = RootActivityImpl.userInfo.getGender();


        // A stored gender is shown as text. Otherwise the hint from username_not_selected appears.
        if ((genderStr != null) && (!genderStr.equals(""))) {

            genderText.setText(genderStr);
        }

        genderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                genderPending = true;
                genderOptions.performClick();
            }
        });

        FrameLayout.LayoutParams sectionGenderParams;
        // Each attribute value box is 54.7% of the screen width and 22% of the attribute image
        // height, for example 590 x 110 px for a 1080 px screen and a 500 px tall image.
        sectionGenderParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (attributeBitmap.getHeight() * 0.22));

        sectionGenderParams.gravity = Gravity.END;
        sectionGenderParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
        genderText.setLayoutParams(sectionGenderParams);


        sectionGenderLayout.addView(genderText);


        sectionAttributeLayout.addView(sectionGenderLayout);

        // Japanese mode with language "ja" gets an occupation picker in the second slot. Any other
        // case gets an age picker there. Both pickers reuse the gender title.
        if ((rootActivity.japanMode) && (language.equals("ja"))) {

            FrameLayout sectionWorkLayout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams sectionWorkLatoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionWorkLayout.setLayoutParams(sectionWorkLatoutParams);
            sectionWorkLayout.setBackground(null);

            String[] dropDownArray;

            dropDownArray = resources.getStringArray(R.array.array_work);
            final ArrayList<String> workList = new ArrayList<String>(Arrays.asList(dropDownArray));

            workOptions = BitmapScaler.createOptionPicker(getActivity(), workList);

            workOptions.set_title(genderTitleStr);
            workOptions.set_cancelable(true);

            // workText
            AdapterView.OnItemSelectedListener workPickerListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int curIndex,
                                           long id) {


                    if (!workPending) {

                        return;

                    } else {
                        workPending = false;
                    }

                    // Indexes the resource-backed list built above, with the same gating as the
                    // gender picker, and reports "update_work" with the text under WORK.
                    String text = workList.get(curIndex);

                    workText.setText(text);
                    RootActivityImpl.userInfo.setWork(text);

                    Bundle data = new Bundle();
                    data.putString("WORK", text);

                    fragmentListener.onAction(fragmentName, "update_work", data);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            workOptions.setOnItemSelectedListener(workPickerListener);
            workOptions.setOnItemSelectedEvenIfUnchangedListener(workPickerListener);
            workOptions.setVisibility(View.INVISIBLE);

            workText = new TextView(getActivity());
            workText.setTextColor(Color.BLACK);
            workText.setTextSize(rootActivity.getScale() * 16);
            workText.setHint(nameStr);
            workText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            workText.setPadding(20, 0, 0, 0);

            String workStr = RootActivityImpl.userInfo.getWork();

            if ((workStr != null) && (!workStr.equals(""))) {
                workText.setText(workStr);
            }

            workText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    workPending = true;
                    workOptions.performClick();
                }
            });

            FrameLayout.LayoutParams sectionWorkParams;
            sectionWorkParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (attributeBitmap.getHeight() * 0.22));
            sectionWorkParams.gravity = Gravity.END;
            sectionWorkParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            workText.setLayoutParams(sectionWorkParams);


            sectionWorkLayout.addView(workText);

            sectionAttributeLayout.addView(sectionWorkLayout);
        } else {
            FrameLayout sectionAgeLayout = new FrameLayout(getActivity());
            LinearLayout.LayoutParams sectionAgeLatoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionAgeLayout.setLayoutParams(sectionAgeLatoutParams);
            sectionAgeLayout.setBackground(null);
            String[] dropDownArray;

            dropDownArray = resources.getStringArray(R.array.array_age_attr);
            final ArrayList<String> ageList = new ArrayList<String>(Arrays.asList(dropDownArray));

            ageOptions = BitmapScaler.createOptionPicker(getActivity(), ageList);

            ageOptions.set_title(genderTitleStr);
            ageOptions.set_cancelable(true);

            // age
            AdapterView.OnItemSelectedListener agePickerListener = new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int curIndex,
                                           long id) {

                    if (!agePending) {

                        return;

                    } else {
                        agePending = false;
                    }
                    // Same flow for age: store it in userInfo, show it, and report "update_age"
                    // with the text under AGE.
                    String text = ageList.get(curIndex);

                    ageText.setText(text);

                    RootActivityImpl.userInfo.setAge(text);

                    Bundle data = new Bundle();
                    data.putString("AGE", text);
                    fragmentListener.onAction(fragmentName, "update_age", data);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            ageOptions.setOnItemSelectedListener(agePickerListener);
            ageOptions.setOnItemSelectedEvenIfUnchangedListener(agePickerListener);
            ageOptions.setVisibility(View.INVISIBLE);

            ageText = new TextView(getActivity());
            ageText.setTextColor(Color.BLACK);
            ageText.setTextSize(rootActivity.getScale() * 16);
            ageText.setHint(nameStr);
            ageText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ageText.setPadding(20, 0, 0, 0);

            String ageStr = RootActivityImpl.userInfo.getAge();

            if (ageStr != null && !ageStr.equals("")) {
                ageText.setText(ageStr);
            }

            ageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agePending = true;
                    ageOptions.performClick();
                }
            });

            FrameLayout.LayoutParams sectionAgeParams;
            sectionAgeParams = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (attributeBitmap.getHeight() * 0.22));
            sectionAgeParams.gravity = Gravity.END;

            sectionAgeParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
            ageText.setLayoutParams(sectionAgeParams);
            sectionAgeLayout.addView(ageText);

            sectionAttributeLayout.addView(sectionAgeLayout);
        }


        FrameLayout sectionAttributesLayout1 = new FrameLayout(getActivity());
        LinearLayout.LayoutParams sectionAttributes1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionAttributesLayout1.setLayoutParams(sectionAttributes1Params);
        sectionAttributesLayout1.setBackground(null);

        TextView sectionAttributesText1 = new TextView(getActivity());
        sectionAttributesText1.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
        sectionAttributesText1.setTextSize(rootActivity.getScale() * 16);
        sectionAttributesText1.setGravity(Gravity.CENTER_VERTICAL);
        sectionAttributesText1.setLines(1);
        // The row title comes from the config. A grey label fills the left half while the value
        // text sits at the right.
        sectionAttributesText1.setText(RootActivityImpl.appConfig.getAttribute1Title());

        FrameLayout.LayoutParams sectionAttributes1Params1 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.50), (int) (attributeBitmap.getHeight() * 0.22));

        sectionAttributes1Params1.gravity = Gravity.START;
        sectionAttributes1Params1.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);
        sectionAttributesText1.setLayoutParams(sectionAttributes1Params1);


        sectionAttributesLayout1.addView(sectionAttributesText1);

        ArrayList<String> ary = null;

        // A missing option list becomes an empty list, so the picker is built with nothing to
        // choose.
        if (RootActivityImpl.appConfig.getAttribute1Options() != null) {
            ary = RootActivityImpl.appConfig.getAttribute1Options();

        } else {
            ary = new ArrayList<String>();

        }
        attr1Options = BitmapScaler.createOptionPicker(getActivity(), ary);
        attr1Options.set_title(genderTitleStr);
        attr1Options.set_cancelable(true);

        // attr1
        AdapterView.OnItemSelectedListener attr1PickerListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int curIndex,
                                       long id) {

                if (!attr1Pending) {

                    return;

                } else {
                    attr1Pending = false;
                }

                // The text is read from the config's list at selection time, not from ary, and
                // reported as "update_attr1" under ATTR1.
                String text = RootActivityImpl.appConfig.getAttribute1Options().get(curIndex);

                attr1Text.setText(text);

                RootActivityImpl.userInfo.setAttribute1(text);
                Bundle data = new Bundle();
                data.putString("ATTR1", text);
                fragmentListener.onAction(fragmentName, "update_attr1", data);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        attr1Options.setOnItemSelectedListener(attr1PickerListener);
        attr1Options.setOnItemSelectedEvenIfUnchangedListener(attr1PickerListener);

        attr1Options.setVisibility(View.INVISIBLE);

        attr1Text = new TextView(getActivity());
        attr1Text.setTextColor(Color.BLACK);
        // This size is truncated to a whole number, while the gender and second attribute sizes
        // keep the fraction.
        attr1Text.setTextSize((int) (rootActivity.getScale() * 16));
        attr1Text.setHint(nameStr);
        attr1Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        attr1Text.setPadding(20, 0, 0, 0);

        String attr1Str = RootActivityImpl.userInfo.getAttribute1();

        if (attr1Str != null && !attr1Str.equals("")) {
            attr1Text.setText(attr1Str);

        }

        attr1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attr1Pending = true;
                attr1Options.performClick();
            }
        });


        FrameLayout.LayoutParams sectionAttributes1Params2;
        sectionAttributes1Params2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (attributeBitmap.getHeight() * 0.22));
        sectionAttributes1Params2.gravity = Gravity.END;

        sectionAttributes1Params2.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
        attr1Text.setLayoutParams(sectionAttributes1Params2);
        sectionAttributesLayout1.addView(attr1Text);


        sectionAttributeLayout.addView(sectionAttributesLayout1);


        FrameLayout sectionAttributesLayout2 = new FrameLayout(getActivity());
        LinearLayout.LayoutParams sectionAttributes2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sectionAttributesLayout2.setLayoutParams(sectionAttributes2Params);
        sectionAttributesLayout2.setBackground(null);


        TextView sectionAttributesText2 = new TextView(getActivity());
        sectionAttributesText2.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
        sectionAttributesText2.setTextSize((int) (rootActivity.getScale() * 16));
        sectionAttributesText2.setGravity(Gravity.CENTER_VERTICAL);
        sectionAttributesText2.setLines(1);
        sectionAttributesText2.setText(RootActivityImpl.appConfig.getAttribute2Title());

        FrameLayout.LayoutParams sectionAttributes2Params1 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.50), (int) (attributeBitmap.getHeight() * 0.22));

        sectionAttributes2Params1.gravity = Gravity.START;
        sectionAttributes2Params1.leftMargin = (int) (rootActivity.getScreenWidth() * 0.039);

        sectionAttributesText2.setLayoutParams(sectionAttributes2Params1);

        sectionAttributesLayout2.addView(sectionAttributesText2);

        ArrayList<String> ary2 = null;

        if (RootActivityImpl.appConfig.getAttribute2Options() != null) {
            ary2 = RootActivityImpl.appConfig.getAttribute2Options();

        } else {
            ary2 = new ArrayList<String>();

        }
        attr2Options = BitmapScaler.createOptionPicker(getActivity(), ary2);
        attr2Options.set_title(genderTitleStr);
        attr2Options.set_cancelable(true);

// attr2
        AdapterView.OnItemSelectedListener attr2PickerListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int curIndex,
                                       long id) {

                if (!attr2Pending) {

                    return;

                } else {
                    attr2Pending = false;
                }

                // Same as the first attribute: read from the config list, store it as attribute 2,
                // and report "update_attr2" under ATTR2.
                String text = RootActivityImpl.appConfig.getAttribute2Options().get(curIndex);

                attr2Text.setText(text);

                RootActivityImpl.userInfo.setAttribute2(text);
                Bundle data = new Bundle();
                data.putString("ATTR2", text);

                fragmentListener.onAction(fragmentName, "update_attr2", data);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        attr2Options.setOnItemSelectedListener(attr2PickerListener);
        attr2Options.setOnItemSelectedEvenIfUnchangedListener(attr2PickerListener);

        attr2Options.setVisibility(View.INVISIBLE);


        attr2Text = new TextView(getActivity());
        attr2Text.setTextSize(rootActivity.getScale() * 16);
        attr2Text.setTextColor(Color.BLACK);
        attr2Text.setHint(nameStr);
        attr2Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        attr2Text.setPadding(20, 0, 0, 0);

        String attr2Str = RootActivityImpl.userInfo.getAttribute2();

        if (attr2Str != null && !attr2Str.equals("")) {
            attr2Text.setText(attr2Str);

        }

        attr2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attr2Pending = true;
                attr2Options.performClick();
            }
        });


        FrameLayout.LayoutParams sectionAttributes2Params2;
        sectionAttributes2Params2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth() * 0.547), (int) (attributeBitmap.getHeight() * 0.22));
        sectionAttributes2Params2.gravity = Gravity.END;

        sectionAttributes2Params2.rightMargin = (int) (rootActivity.getScreenWidth() * 0.04);
        attr2Text.setLayoutParams(sectionAttributes2Params2);
        sectionAttributesLayout2.addView(attr2Text);


        sectionAttributeLayout.addView(sectionAttributesLayout2);
        linearLayout.addView(sectionAttributeLayout);

        }

        // お気に入りリスト
        if (rootActivity.favoriteEnabled) {

            // showFavorites gives a static list of favorite shop names between a title image and a
            // footer image. Otherwise showFavoriteView can add the interactive FavoriteFrameView
            // instead.
            if (showFavorites) {
                ImageView favoriteImageView = new ImageView(getActivity());

                File imageFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getLocaleImageDir() + "setting/setting_attribute_favtitle.png");
                Bitmap bitmap = BitmapLoader.load(imageFile.getAbsolutePath());
                bitmap = scaleBitmap(bitmap);
                favoriteImageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                favoriteParams.gravity = Gravity.START;

                int maringTop = (int) (rootActivity.getScreenWidth() * 0.1);
                favoriteParams.topMargin = maringTop;

                favoriteImageView.setLayoutParams(favoriteParams);
                linearLayout.addView(favoriteImageView);


                ImageView favoriteImageView2;
                Bitmap bitmap2;


                {
                    favoriteImageView2 = new ImageView(getActivity());
                    File imageFile2 = new File(AppFileStorage.getInstance(rootActivity).getLocaleImageDir() + "multi/multi_setting.png");
                    bitmap2 = BitmapLoader.load(imageFile2.getAbsolutePath());
                    bitmap2 = scaleBitmap(bitmap2);

                    // bitmap2 has already been scaled by scaleBitmap and is multiplied by the
                    // scale once more. A 80 px image at scale 1.5 becomes 120 px, then a 180 px
                    // row height. This must be set before the rows below are built.
                    favoriteRowHeight = (int) (bitmap2.getHeight() * rootActivity.getScale());

                    favoriteImageView2.setImageBitmap(bitmap2);

                    LinearLayout.LayoutParams favoriteParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    favoriteImageView2.setLayoutParams(favoriteParams2);
                    int maringTop2 = (int) (rootActivity.getScreenWidth() * 0.02);

                    favoriteParams2.topMargin = maringTop2;

                    linearLayout.addView(favoriteImageView2);
                }


                // The banner image opens the category screen with memberToShop false.
                favoriteImageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle data = new Bundle();
                        data.putBoolean("memberToShop", false);
                        fragmentListener.onMove(fragmentName, "move_category", data);
                    }
                });

                final ArrayList<ShopCategory> items = RootActivityImpl.shopMaster.getShops();
                favoriteTable = new TableLayout(getActivity());


                // Favorite ids are walked from the last to the first, and each is matched against
                // every shop, so the last id's shop becomes the top row. An id with no matching
                // shop adds nothing, and two shops sharing an id both get rows. The cost grows
                // with favorites times shops.
                if (RootActivityImpl.favoriteMaster.getFavoriteShopIds() != null && RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() != 0) {

                    for (int m = RootActivityImpl.favoriteMaster.getFavoriteShopIds().size() - 1; m >= 0; m--) {

                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getShopId() == RootActivityImpl.favoriteMaster.getFavoriteShopIds().get(m).intValue()) {

                                ShopItemRow row = new ShopItemRow(getActivity());

                                // Each match gets a new ShopItemRow, and buildItem is given the
                                // shop's index in the same list that was searched.
                                favoriteTable.addView(row.buildItem(i), createTableParams(unsetWidth, unsetHeight));

                            }
                        }
                    }
                }


                LinearLayout.LayoutParams favoriteTableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                favoriteTable.setLayoutParams(favoriteTableParams);

                linearLayout.addView(favoriteTable);


                //インフォテキスト
                File textFile = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + "setting/setting_table_history_cell.png");

                //画像サイズ調整
                BitmapFactory.Options txtOptions = new BitmapFactory.Options();
                txtOptions.inJustDecodeBounds = true;
                BitmapLoader.load(textFile.getAbsolutePath(), txtOptions);


                favoriteImageView = new ImageView(getActivity());

                imageFile = new File(AppFileStorage.getInstance(rootActivity).getLocaleImageDir() + "setting/setting_attribute_favtxt.png");
                bitmap = BitmapLoader.load(imageFile.getAbsolutePath());
                bitmap = scaleBitmap(bitmap);

                favoriteImageView.setImageBitmap(bitmap);

                LinearLayout.LayoutParams favoriteParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int maringTop3 = (int) (rootActivity.getScreenWidth() * 0.02);
                favoriteParams3.topMargin = maringTop3;
                favoriteImageView.setLayoutParams(favoriteParams3);


                linearLayout.addView(favoriteImageView);
            } else if (showFavoriteView) {
                FavoriteFrameView favoriteFrameView = new FavoriteFrameView(getActivity());
                favoriteFrameView.init(rootActivity);
                favoriteFrameView.setOnFavoriteChangeFrameCallbackListener(this);
                LinearLayout.LayoutParams favoriteTableParams = new LinearLayout.LayoutParams(sectionBitmap.getWidth(), favoriteFrameView.frameHeight);
                favoriteTableParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.05);
                favoriteFrameView.setLayoutParams(favoriteTableParams);
                linearLayout.addView(favoriteFrameView);
            }
        }

        // The notification header, switch and transcode rows follow, 8% of the screen width below
        // the previous section.
        LinearLayout settingNotificationBlock = buildNotificationSection();
        LinearLayout.LayoutParams settingNotificationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        settingNotificationLayoutParams.topMargin = (int) (rootActivity.getScreenWidth() * 0.08);
        settingNotificationBlock.setLayoutParams(settingNotificationLayoutParams);
        linearLayout.addView(settingNotificationBlock);


        TextView textVersion = new TextView(getActivity());
        textVersion.setTextSize(rootActivity.getScale() * 16);
        textVersion.setTextColor(Color.BLACK);
        textVersion.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int paddingTop = 20;
        int paddingLeft = 0;
        int paddingRight = 40;
        int paddingBottom = 20;
        textVersion.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The version label is right-aligned with raw pixel padding and its text comes from
        // BitmapScaler.getVersionText.
        textVersion.setText(BitmapScaler.getVersionText());

        linearLayout.addView(textVersion);


        final List<AppConfig.MenuEntry> menuDisplay = RootActivityImpl.appConfig.getMenuEntries();
        menuTable = new TableLayout(getActivity());


        // The FAQ row's listener is set before buildIconRow, which leaves it in place. In
        // simpleMode it opens simpleFaqUrl. Otherwise it opens the configured FAQ URL with SETTING
        // "1" when one is set, or moves to "move_faq" when the URL is null or empty.
        MenuRowView rowMenuFAQ = new MenuRowView(getActivity());

        rowMenuFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rootActivity.simpleMode) {
                    Bundle data = new Bundle();
                    data.putString("MOVE_URL", rootActivity.simpleFaqUrl);
                    data.putString("ACCESS", "1");

                    fragmentListener.onMove(fragmentName, "move_web", data);
                } else {
                    if ((RootActivityImpl.appConfig.getFaqUrl() != null) && (RootActivityImpl.appConfig.getFaqUrl().length() > 0)) {
                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", RootActivityImpl.appConfig.getFaqUrl());
                        data.putString("SETTING", "1");
                        data.putString("ACCESS", "1");
                        fragmentListener.onMove(fragmentName, "move_web", data);

                    } else {
                        fragmentListener.onMove(fragmentName, "move_faq", null);

                    }
                }
            }
        });

        TableRow tableRowFAQ = rowMenuFAQ.buildIconRow("setting/setting_icon_faq.png", getString(R.string.setting_table_faq), true, false);
        menuTable.addView(tableRowFAQ);

        // Counts the rows already in menuTable, so it is always the index just past the last fixed
        // row.
        int rowCount;


        // Japanese mode with language "ja" drops the how-to row, leaving only the FAQ row, so the
        // count is 1.
        if ((rootActivity.japanMode) && (language.equals("ja"))) {
            rowCount = 1;
        } else {

            MenuRowView rowMenu = new MenuRowView(getActivity());

            rowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Uses the same URL-or-native rule as the FAQ row: a configured how-to URL
                    // opens in the web screen, and an empty one moves to "move_howto".
                    if ((RootActivityImpl.appConfig.getHowtoUrl() != null) && (RootActivityImpl.appConfig.getHowtoUrl().length() > 0)) {
                        Bundle data = new Bundle();
                        data.putString("MOVE_URL", RootActivityImpl.appConfig.getHowtoUrl());
                        data.putString("SETTING", "1");
                        data.putString("ACCESS", "1");
                        fragmentListener.onMove(fragmentName, "move_web", data);

                    } else {
                        fragmentListener.onMove(fragmentName, "move_howto", null);

                    }
                }
            });

            TableRow tableRow = rowMenu.buildIconRow("setting/setting_icon_howto.png", getString(R.string.setting_howto_app), false, true);

            menuTable.addView(tableRow);
            rowCount = 2;


        }
// ガイド
        if (showGuide) {
            MenuRowView guideRowMenu = new MenuRowView(getActivity());

            guideRowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_guide", null);
                }
            });

            TableRow guideTableRow = guideRowMenu.buildIconRow("setting/setting_icon_guide.png", getString(R.string.app_guide), false, true);
            menuTable.addView(guideTableRow);
            // Each optional fixed row below increments the count, keeping it equal to the table's
            // child count.
            rowCount++;
        }
// 利用規約
        if (rootActivity.ruleEnabled) {
            MenuRowView ruleRowMenu = new MenuRowView(getActivity());

            ruleRowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_rule", null);
                }
            });

            TableRow ruleTableRow = ruleRowMenu.buildIconRow("setting/setting_icon_rules.png", getString(R.string.setting_rule), false, true);
            menuTable.addView(ruleTableRow);
            rowCount++;
        }

// プライバシーポリシー

        if (rootActivity.privacyEnabled) {
            MenuRowView privacyRowMenu = new MenuRowView(getActivity());

            privacyRowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_privacy", null);
                }
            });

            TableRow privacyTableRow = privacyRowMenu.buildIconRow("setting/setting_icon_privacy.png", getString(R.string.setting_privacy), false, true);
            menuTable.addView(privacyTableRow);
            rowCount++;
        }


// ライセンス
        {
            // The license row has no flag and is added in every layout.
            MenuRowView licenseRowMenu = new MenuRowView(getActivity());

            licenseRowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fragmentListener.onMove(fragmentName, "move_license", null);
                }
            });

            TableRow licenseTableRow = licenseRowMenu.buildIconRow("setting/setting_icon_license.png", getString(R.string.app_license), false, true);
            menuTable.addView(licenseTableRow);
            rowCount++;
        }

// お問い合わせ
        if ((RootActivityImpl.appConfig.isContactEnabled())) {
            MenuRowView contactRowMenu = new MenuRowView(getActivity());

            contactRowMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The contact flag is checked again at tap time. Native contact goes to
                    // callNativeAction with "MYCAR_UPDATE_MAIL" and an empty JSON object, and
                    // anything else moves to "move_contact".
                    if ((RootActivityImpl.appConfig.isContactEnabled()) && RootActivityImpl.appConfig.isNativeContact()) {
                        //マイカー連携と同様の方法でお問い合わせ起動をおこなう
                        rootActivity.callNativeAction("MYCAR_UPDATE_MAIL", "{}");
                    } else {
                        fragmentListener.onMove(fragmentName, "move_contact", null);
                    }
                }
            });

            TableRow contactTableRow = contactRowMenu.buildIconRow("setting/setting_icon_contact.png", getString(R.string.app_contact), false, true);
            menuTable.addView(contactTableRow);
            rowCount++;
        }


// Web
        for (int m = 0; m < menuDisplay.size(); m++) {
            AppConfig.MenuEntry entry = menuDisplay.get(m);
            // Disabled entries are skipped and do not change the count.
            if (entry.enabled) {

                MenuRowView webRowMenu = new MenuRowView(getActivity());

                TableRow webTableRow = webRowMenu.buildLinkRow(entry);
                // A zero or positive offset appends the row at the end. A negative offset moves it
                // that many rows up. With 6 rows, an offset of -3 inserts at index 3 and an offset
                // of 2 still gives 6. Offsets below minus the row count would give a negative
                // index.
                int position = Math.min(entry.offset + rowCount, rowCount);
                menuTable.addView(webTableRow, position);
                rowCount++;

            }
        }


        // アカウント削除
        MenuRowView cancelAccountRowMenu = new MenuRowView(getActivity());

        cancelAccountRowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentListener.onMove(fragmentName, "move_user_account_delete", null);

            }
        });

        TableRow cancelAccountTableRow = cancelAccountRowMenu.buildIconRow("setting/setting_icon_exit.png", getString(R.string.setting_app_cancel_account), false, false);

        menuTable.addView(cancelAccountTableRow);


        LinearLayout.LayoutParams menuTableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A bottom margin of 20% of the screen width leaves empty space under the last menu row.
        menuTableParams.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.2);

        menuTable.setLayoutParams(menuTableParams);

        linearLayout.addView(menuTable);


        // Nothing built above is visible until this single addView attaches the finished column to
        // the scroll view's frame.
        frameLayout.addView(linearLayout);
    }


    /**
     * Builds the notification block: a bold header, the news-publish switch row and, when
     * showTranscode is set, two arrow rows for transcode settings. Row heights and margins are in
     * dp, so they follow screen density rather than the base ratio.
     */
    private LinearLayout buildNotificationSection() {
        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams tagSectionParams;

        // Rows are 50 dp times the app scale, for example 150 px on a density-3 screen with a
        // scale of 1.
        int rowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics) * rootActivity.getScale());

        String menuText = getResources().getString(R.string.setting_notif_tag);

        TextView textView = new TextView(getContext());
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
        textView.setTextSize(rootActivity.getScale() * 17);


        textView.setText(menuText);

        tagSectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The header is indented 20 dp with a 5 dp gap below it.
        int leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics);
        tagSectionParams.leftMargin = leftPadding;
        tagSectionParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics);

        textView.setLayoutParams(tagSectionParams);

        section.addView(textView);

        {

            menuText = getResources().getString(R.string.setting_notif_placeholder);

            SettingRowView row = new SettingRowView(getActivity());

            // A type of 1 makes bind build the switch. The label is recolored only after bind,
            // because bind is what creates it.
            row.bind(menuText, 1);
            row.label.setTextColor(Color.rgb(0xbb, 0xbb, 0xbb));
            // A 40 dp gap separates the switch from the transcode rows, reduced to 20 dp in
            // simpleMode.
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
            if (rootActivity.simpleMode) {

                bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);

            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
            params.bottomMargin = bottomMargin;

            row.setLayoutParams(params);


            section.addView(row);
        }


        // The two transcode rows move to "move_settingtrans" and "move_transfer" and are stacked
        // with no margin between them.
        if (showTranscode) {

            String title = getResources().getString(R.string.setting_transcode_change_tag);

            SettingRowView row = new SettingRowView(getActivity());

            row.bind(title, 0);
            row.label.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentListener.onMove(fragmentName, "move_settingtrans", null);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);

            row.setLayoutParams(params);


            section.addView(row);
            {

                title = getResources().getString(R.string.setting_transcode_tag);
                row = new SettingRowView(getActivity());

                row.bind(title, 0);
                row.label.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragmentListener.onMove(fragmentName, "move_transfer", null);
                    }
                });

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);

                row.setLayoutParams(params);


                section.addView(row);
            }

        }

        return section;

    }

    /**
     * Waits 400 ms off the main thread, then posts the build, hiding the progress indicator and
     * showing the header to the main looper. An exception during the wait, such as an interrupt,
     * is swallowed, and then neither buildContent nor showProgress(false) runs.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left, and destroyed, during the wait.
                    if (rootActivity == null) {
                        return;
                    }
                    buildContent();
                    rootActivity.showProgress(false);
                    if (rootActivity != null && rootActivity.headerFragment != null) {
                        rootActivity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Passes the favorite view's bundle on unchanged as a "FAVORITE_CHANGE" action.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        String action = "FAVORITE_CHANGE";

        fragmentListener.onAction(fragmentName, action, bundle);
    }


    /**
     * Routes a fetched bitmap by its tag. "maintenance" reports a maintenance action, the banner
     * tag fills settingImage, and any other tag is treated as the profile photo. View updates are
     * posted to the main looper, so they happen on the UI thread whatever thread calls this.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageTag) {
        if (imageTag.equals("maintenance")) {
            Bundle data = null;
            fragmentListener.onAction(this.fragmentName, "maintenance", data);
        } else if (settingImageId == imageTag && settingImage != null) {
            // Set on the main thread, as the profile image below.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (settingImage != null) {
                    settingImage.setImageBitmap(bitmap);
                }
            });
            return;
        } else {
            // The photo is scaled by the app scale before posting. A 200 x 200 bitmap at scale 1.5
            // becomes 300 x 300.
            final Bitmap scaled = BitmapScaler.scale(bitmap, bitmap.getWidth() * rootActivity.getScale(), bitmap.getHeight() * rootActivity.getScale());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view may have been cleared by onDestroy or never built when profiles are
                    // off, so the bitmap is then dropped.
                    if (profileImage != null) {
                        profileImage.setImageBitmap(scaled);

                    }
                }
            });


        }
    }

    /**
     * Builds the grey registration note shown under the member cards when names are enabled. It
     * has 15 dp side margins, 10 dp above and 30 dp below.
     */
    private TextView createNoteView() {
        TextView noticeTextView = new TextView(getActivity());
        noticeTextView.setTextSize(rootActivity.getScale() * 11);
        noticeTextView.setTextColor(Color.rgb(0x5f, 0x5f, 0x5f));
        noticeTextView.setText(getResources().getString(R.string.register_note));
        // Line spacing adds the full text size to 0.4 of the normal line height, which spreads the
        // lines.
        noticeTextView.setLineSpacing(noticeTextView.getTextSize(), 0.4f);
        FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        noticeParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        noticeParams.leftMargin = margin;
        noticeParams.rightMargin = margin;
        noticeParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        noticeTextView.setLayoutParams(noticeParams);
        return noticeTextView;
    }


    /**
     * Multiplies both sides by the app scale and returns the new bitmap. At scale 1 it returns the
     * same object. For example, a 600 x 120 image at scale 1.5 becomes 900 x 180.
     */
    private Bitmap scaleBitmap(Bitmap imagePicBitmap) {
        float baseDisplay;
        if (rootActivity.getScale() != 1.0f) {
            baseDisplay = rootActivity.getScale();
            imagePicBitmap = BitmapScaler.scale(imagePicBitmap, imagePicBitmap.getWidth() * baseDisplay, imagePicBitmap.getHeight() * baseDisplay);
        }
        return imagePicBitmap;
    }


}
