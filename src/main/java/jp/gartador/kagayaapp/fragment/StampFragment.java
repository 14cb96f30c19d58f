/*
 * Shows the user's stamp card in a pull-to-refresh scrolling list: a card background with one
 * image and one label per earned stamp on a grid, a count row, optional QR and NFC buttons, and an
 * explanation image and text. onCreateView and each pull start a thread whose run waits 800 ms and
 * then, on the main thread, rebuilds the list with buildStampLayout and adds slot views through
 * addStampView. applyLayout sets the grid state that addStampView and updateStampImage read, so it
 * must run before slots are placed. Slot images not yet cached are requested from
 * BeaconStampManager, whose onImageLoaded callback caches them and hands them to updateStampImage.
 */
package jp.gartador.kagayaapp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b6.StampCatalog;
import b6.StampListData;
import b6.StampPointList;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import stamp.BeaconStampManager;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.AnalyticsHelper;
import jp.gartador.kagayaapp.common.method.BitmapScaler;
import jp.gartador.kagayaapp.fragment.necstamp.NECStampView;

import p6.NfcDialogFragment;

import t6.QrCodeUtil;

import util.AppFileStorage;
import util.BitmapLoader;

import x5.StampImageCache;

import y5.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Runs the delayed redraw as a Runnable and answers the callbacks of the beacon image manager, the
 * stamp view and the NFC dialog listed after implements.
 */
public class StampFragment  extends AbstractCommonFragment implements Runnable,
        BeaconStampManager.BeaconStampListener,
        NECStampView.StampViewListener,
        NfcDialogFragment.NfcDialogListener

{
	/**
	 * Host activity, cast in onCreate, so the fragment must sit in a RootActivityImpl. onDestroy
	 * sets it to null, and onImageLoaded checks for that before drawing.
	 */
	RootActivityImpl rootActivity = null;
	Resources resources = null;
	RelativeLayout rootLayout = null;
	/**
	 * Found in buildStampLayout. It is disabled while slots are drawn and enabled again afterwards
	 * unless the last slot of the card started its animation.
	 */
	SwipeRefreshLayout refreshLayout = null;
	LinearLayout stampListLayout = null;

	/**
	 * Card type last applied. refreshStampsWith compares it with the requested type to decide
	 * between rebuilding the layout and only updating the count.
	 */
	String stampMode = null;

    /**
     * Stamp ids, as strings, for which an image request has been sent. Entries are never removed
     * before onDestroy, so each id is requested at most once per fragment, even if several slots
     * or later redraws need it.
     */
    ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * Holds the card background plus one ImageView tagged "STAMP_i" and one label tagged
     * "STAMP_TEXT_i" per drawn slot. buildStampLayout creates it only once, so these child views
     * survive a rebuild of the list.
     */
    FrameLayout stampFrame = null;

    /**
     * Grid positions in base units, set by applyLayout. Slot i sits in column i %
     * columnOffsets.length and row i / columnOffsets.length, and both values are multiplied by the
     * activity's base ratio and scale to get pixels.
     */
    double[] columnOffsets;
    double[] rowOffsets;

    /**
     * Number of slots on the current grid. Every drawing loop stops here, so stamps past the grid
     * are never placed.
     */
    int maxStamps;
    /**
     * Stamp count drawn last time; a non-forced refreshStampsWith starts adding slots from this
     * index.
     */
    int lastStampCount = 0;
    /**
     * Extra top margin in pixels for image and label positions: zero for the regular card, about 9
     * percent of the screen width for other types.
     */
    double topOffset;
    LinearLayout extraLayout = null;
    ImageView qrButton=null;
    ImageView nfcButton=null;
    TextView labelView = null;
    double gridGap;
    String gridLayout;
	/**
	 * Multiplier applied to the size of stamp_nomal.png when stamp images are scaled, set per grid
	 * by applyLayout.
	 */
	double scaleFactor;
	/**
	 * Label offset inside a slot as a fraction of the stamp bitmap's width; labelYRatio does the
	 * same for its height.
	 */
	double labelXRatio = 0.0;
	double labelYRatio = 0.0;


	private float displayWidth = 0;

	ImageView explainImage;
	TextView explainText = null;
	private NfcDialogFragment nfcDialogFragment;
    TextView mobileNumberView;
	// SDK関連
    boolean necInitialized = false;
    /**
     * Set by the EchossManager success callback. initEchoss returns early once it is true, and
     * onPause stops the auto-retry only while it is false.
     */
    boolean echossInitialized = false;
    /**
     * Reset in onStart, so onResume requests the phone-state permission at most once per start.
     */
    boolean permissionRequested = false;
    /**
     * Guards the completion action in playStampAnimation so it is sent once per refresh;
     * refreshStampsWith resets it.
     */
    boolean completeNotified = false;
    NECStampView necStampView;
    BeaconStampManager beaconStampManager;
    LinearLayout countRow;
    TextView countView;
    int screenWidth;
	
	/**
	 * Casts the host activity, creates the beacon image manager and prepares the NFC dialog, so
	 * these exist before onCreateView builds anything. The fragmentName set here is the sender
	 * name passed with most actions, and screenWidth is copied from the activity once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentName = "StampFragment";
		
		rootActivity = (RootActivityImpl)getActivity();
		resources = this.getActivity().getResources();
        // The manager gets this fragment as listener, so image results come back to onImageLoaded.
        beaconStampManager =new BeaconStampManager(getActivity());
        beaconStampManager.setListener(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.screenWidth = rootActivity.getScreenWidth();

        // Created here so showNfcDialog can show it later; this fragment receives the dialog's NFC
        // callbacks.
        nfcDialogFragment = NfcDialogFragment.newInstance(this);
	}

    /**
     * Turns a beacon slot code such as "beacon.7" into a stamp id: it takes the number after the
     * first dot (7), finds the item in the activity's beacon stamp list whose beacon id is 7 and
     * returns that item's stamp id. It returns -1 when the code has no dot or no item matches;
     * addStampView treats any value up to 0 as nothing to fetch.
     */
    private int parseStampId(String stampCode){
        if(stampCode.indexOf(".")==-1) return -1;
        String[] parts = stampCode.split("\\.");
        // Integer.valueOf throws NumberFormatException when this part is not a number. Only the
        // second part is read, so "beacon.7.2" also gives 7.
        int num=Integer.valueOf(parts[1]);
        for (StampListData.StampItem item : RootActivityImpl.beaconStampList.getItems()) {

            if(item.getBeaconId()==num){
                return item.getStamp().getId();
            }
        }
        return -1;
    }
    /**
     * Maps a slot code to a stamp id through the configured stamp points, matching on QR code id.
     * "QR" takes the QR code id from the catalog entry at stampIndex; any other code needs a dot
     * or a comma, and the number after it is used, so "qr,12" and "qr.12" both look for QR code id
     * 12. It returns the matching point's stamp id, or -1 when the code has neither separator or
     * no point matches.
     */
    private int findStampValue(String stampCode,int stampIndex){
        if(stampCode.indexOf(".")==-1 && stampCode.indexOf(",")==-1  && !stampCode.equals("QR") ) return -1;
        int num;
        if(stampCode.equals("QR")){
            StampCatalog.StampInfo info = RootActivityImpl.stampCatalog.getStampInfo(stampIndex);
            num=info.getQrCodeId();
        }
        else {
            // Commas become dots so one split handles both separators.
            String temp=stampCode.replace(",",".");
            String[] parts = temp.split("\\.");
            num=Integer.valueOf(parts[1]);
        }
        // The first stamp point whose QR code id equals num wins; later duplicates are ignored.
        for (StampPointList.StampPoint item : RootActivityImpl.appConfig.getStampPoints()) {
            if (item.getQrCodeId() == num) {
                return item.getStampId();
            }
        }
        return -1;
    }
    /**
     * Starts the stamping SDK with the configured site key and automatic retry, only while it has
     * not yet reported success. The success callback sets echossInitialized; each error callback
     * shows a short toast with the site and retry text it received.
     */
    private void initEchoss(){
        if(this.echossInitialized) return;
        EchossManager.initEchossLibAutoRetry(this.getActivity(), RootActivityImpl.appConfig.getEchossSiteKey(),false, false,
                new EchossManager.OnEchossManagerListener() {
                    @Override
                    public void OnInit(String echossSite, String echossInitFinish) {
                        echossInitialized=true;
                    }
                    @Override
                    public void OnInitError(String echossSite, String echossRetry) {
                        Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + echossSite + "] " + echossRetry, Toast.LENGTH_SHORT).show();

                    }
                },3000);
    }
    /**
     * Creates the image and label views for slot stampOrder in stampFrame and returns true only
     * when it animates the card's last slot. The bitmap depends on the slot code from the catalog:
     * fixed images for "install" and "introduce", a cached or requested image for beacon,
     * "StampPlus" and QR codes, and stamp_nomal.png otherwise. When a request is sent the slot
     * gets no bitmap yet: the image view stays empty and the label hidden until onImageLoaded and
     * updateStampImage fill them.
     */
    private boolean addStampView (final int stampOrder,boolean animation){
        int maxgrid;
        if (this.columnOffsets == null || this.rowOffsets == null) {
            // レイアウトが未適用の場合に適用
            loadDefaultLayout();
        }
        // maxgrid is the column count, used below to split stampOrder into column and row.
        maxgrid=this.columnOffsets.length;
        File nomalFile;
        //スタンプ画像をセットする
        Bitmap currentBitmap=null;
        if (RootActivityImpl.stampCatalog.getStampCode(stampOrder).equals("install")) {
            // 設置型スタンプ: stamp/stamp_install.png

            File installFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_install.png");
            currentBitmap = BitmapLoader.load(installFile.getAbsolutePath());
        } else if (RootActivityImpl.stampCatalog.getStampCode(stampOrder).equals("introduce")) {
            // 紹介型スタンプ: stamp/stamp_friends.png

            File introFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_friends.png");
            currentBitmap = BitmapLoader.load(introFile.getAbsolutePath());
        } else if (RootActivityImpl.stampCatalog.getStampCode(stampOrder).startsWith("beacon")) {
            // ビーコンスタンプ: キャッシュ画像または nomal 画像

            // キャッシュにあれば利用する
            if (StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder)) != null){
                // The cache is read a second time for the bitmap; if that read gives null,
                // stamp_nomal.png is shown instead.
                currentBitmap =  StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder));
               if(currentBitmap==null) {
                   nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                   currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
            }
            else {
                // The beacon number in the code is mapped to a stamp id; zero or -1 shows the
                // normal image at once and requests nothing.
                int stampId=parseStampId(RootActivityImpl.stampCatalog.getStampCode(stampOrder));
            if(stampId<=0){
                    nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                    currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
                else {
               // The pendingIds check makes a repeated draw of the same slot wait for the first
               // request instead of sending another; currentBitmap stays null either way.
               if (!pendingIds.contains(String.valueOf(stampId))) {
                     pendingIds.add(String.valueOf(stampId));
                     String[] parts = RootActivityImpl.stampCatalog.getStampCode(stampOrder).split("\\.");
                     // The number after the dot goes back in onImageLoaded as the key. It
                     // is cached there as "beacon." + key, which is the same string as this
                     // slot's code.
                     int beaconNo = Integer.valueOf(parts[1]);
                    // The request carries "id=" plus the stamp id, and the beacon number is passed
                    // as the key the result comes back with.
                    beaconStampManager.request(getActivity(), "id=" + String.valueOf(stampId), String.valueOf(beaconNo));
                }
            }
            }
        } else if (RootActivityImpl.stampCatalog.getStampCode(stampOrder).equals("StampPlus")) {
            // プラススタンプ: キャッシュ画像または nomal 画像
            // キャッシュにあれば利用する
            if (StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder)) != null){
                currentBitmap =  StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder));
               if(currentBitmap==null) {
                   nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                   currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
            }
            else {
                // A StampPlus slot uses one configured stamp id; its result comes back keyed
                // "StampPlus", which is also the cache key read above.
                int stampId=RootActivityImpl.appConfig.getStampPlusId();
               if(stampId>0 ){
                     if (!pendingIds.contains(String.valueOf(stampId))) {
                        pendingIds.add(String.valueOf(stampId));
                        beaconStampManager.request(getActivity(), "id=" + String.valueOf(stampId), "StampPlus");
                    }
                }
                else {
                    nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                    currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
            }

        } else if (RootActivityImpl.stampCatalog.getStampCode(stampOrder).startsWith("qr") || RootActivityImpl.stampCatalog.getStampCode(stampOrder).equals("QR")) {
            // QRスタンプ
            StampCatalog.StampInfo insiteInfo = RootActivityImpl.stampCatalog.getStampInfo(stampOrder);
            // stampValue is the stamp id that findStampValue finds for this slot. The cache is
            // checked under the slot code and under "qr," plus that id, since onImageLoaded stores
            // QR results under the "qr," key it was given.
            int stampValue = this.findStampValue(RootActivityImpl.stampCatalog.getStampCode(stampOrder), stampOrder);
            if (StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder)) != null || StampImageCache.get(getActivity(),"qr,"+String.valueOf(stampValue)) != null) {
                // A catalog entry with a positive QR code id reads the "qr," entry, any other
                // reads the slot code's entry; if the chosen entry is empty the normal image is
                // used.
                if (insiteInfo.getQrCodeId() > 0) {
                    currentBitmap =  StampImageCache.get(getActivity(),"qr,"+String.valueOf(stampValue));
                } else {
                    currentBitmap =  StampImageCache.get(getActivity(),RootActivityImpl.stampCatalog.getStampCode(stampOrder));
                }
                if(currentBitmap==null) {
                    nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                    currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
            } else {
                // With no stamp id found (-1 or 0) the normal image is shown and nothing is
                // requested.
                if (stampValue>0) {
                    if (!pendingIds.contains(String.valueOf(stampValue))) {
                        pendingIds.add(String.valueOf(stampValue));
                        if (!RootActivityImpl.stampCatalog.getStampCode(stampOrder).equals("QR")) {
                            String[] parts = RootActivityImpl.stampCatalog.getStampCode(stampOrder).split(",");
                        }
                        // The key "qr,<id>" comes back unchanged in onImageLoaded, which caches it
                        // as is, so the next draw of this slot finds it.
                        beaconStampManager.request(getActivity(), "id=" + String.valueOf(stampValue), "qr,"+String.valueOf(stampValue));

                    }
                } else {
                    nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
                    currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
                }
            }
        } else {
            // Codes that match none of the kinds above show the normal image.
            nomalFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
            currentBitmap = BitmapLoader.load(nomalFile.getAbsolutePath());
        }

        // Stamp images are resized to the normal stamp image's size times the activity scale times
        // the grid's scaleFactor, whatever their own size was. For example a 200×200 normal image
        // with scale 1.0 on the 5×5 grid (0.5) gives 100×100. When both factors are exactly 1 the
        // bitmap keeps its size, and a null bitmap from a pending request is not scaled.
        if (currentBitmap != null &&  (this.rootActivity.getScale() != 1 || this.scaleFactor != 1.0)) {
            File nomalFile2= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_nomal.png");
            Bitmap nomimalBitmap = BitmapLoader.load(nomalFile2.getAbsolutePath());
            currentBitmap = BitmapScaler.scale(currentBitmap, nomimalBitmap.getWidth() * this.rootActivity.getScale() * this.scaleFactor,
                    nomimalBitmap.getHeight() * this.rootActivity.getScale() * this.scaleFactor);
        }

        // magnify converts the grid's base-unit offsets into pixels.
        float magnify = rootActivity.getBaseRatio() * rootActivity.getScale();
        ImageView imageView = new ImageView(this.getActivity());
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // These tags are how run, updateStampImage and removeStampViews find a slot's views again.
        imageView.setTag("STAMP_" + String.valueOf(stampOrder));
        if (currentBitmap != null) {
            imageView.setImageBitmap(currentBitmap);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        // Example on the 5×5 grid with magnify 1.5 and topOffset 0: slot 7 is in column 7 % 5 = 2
        // and row 7 / 5 = 1, so leftMargin is (int)(310 × 1.5) = 465 and topMargin is (int)(237 ×
        // 1.5) = 355.
        layoutParams.leftMargin = (int) (this.columnOffsets[stampOrder % maxgrid] * magnify);
        layoutParams.topMargin = (int) (this.rowOffsets[stampOrder / maxgrid] * magnify + this.topOffset);
        imageView.setLayoutParams(layoutParams);

        this.stampFrame.addView(imageView);

        StampCatalog.StampInfo insiteInfo = RootActivityImpl.stampCatalog.getStampInfo(stampOrder);
        TextView labelView = new TextView(this.getActivity());
        labelView.setTag("STAMP_TEXT_" + String.valueOf(stampOrder));
        Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        labelView.setTypeface(font);
        labelView.setTextColor(Color.rgb(0x3f, 0x3f, 0x3f));
        // The size is 13 times the activity scale divided by the activity's font scale, cut to a
        // whole number.
        labelView.setTextSize((int) ((13 * this.rootActivity.getScale()) / rootActivity.fontScale));
        labelView.setText(insiteInfo.getLabel());
        if (currentBitmap != null) {
            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.TOP;
            // The label sits right of and below the slot's corner by labelXRatio and labelYRatio
            // of the bitmap's size, plus 10 px to the right. Example: a 100×100 bitmap on the 5×5
            // grid (0.3, 0.75) gives 30 + 10 = 40 px across and 75 px down.
            textLayoutParams.leftMargin = (int) (this.columnOffsets[stampOrder % maxgrid] * magnify + (int) (currentBitmap.getWidth() * this.labelXRatio) + 10.0);
            textLayoutParams.topMargin = (int) (this.rowOffsets[stampOrder / maxgrid] * magnify + (int) (currentBitmap.getHeight() * this.labelYRatio) + (int) this.topOffset);

            labelView.setLayoutParams(textLayoutParams);
        } else {
            // Without a bitmap there is no size to place the label by, so it is added hidden and
            // updateStampImage positions and shows it later.
            labelView.setVisibility(View.INVISIBLE);
        }
        this.stampFrame.addView(labelView);

        // Only an animated draw can report the last slot; a plain draw returns false.
        if (animation) {
            return playStampAnimation(imageView, stampOrder);
        }

        return false;
    }
    /**
     * Starts the add animation on a slot's image and returns true when the slot is the card's last
     * one (index maxStamps - 1). Only that slot gets a listener: when its animation ends the
     * completion is sent once, either as the user-stamp API action with the member number or as
     * "complete_stamp". stampCardCompleted is set on the activity as soon as the animation is
     * started, not when it ends.
     */
    private boolean playStampAnimation(ImageView imageView, final int stampOrder) {
        Animation animation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.stamp_add_anim);
        boolean lastfalg = false;
        if (stampOrder == (this.maxStamps - 1)) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 完了通知は一度だけ行う
                    if (!StampFragment.this.completeNotified) {
                        StampFragment.this.completeNotified = true;
                        // useUserStampApi picks between sending the member number to the
                        // user-stamp API action and sending "complete_stamp" with this fragment's
                        // name.
                        if (StampFragment.this.rootActivity.useUserStampApi) {
                            Bundle bundle = new Bundle();
                            // Zero-pads to 7 digits: 1234 becomes "0001234". getMemberNo must
                            // return an integer type for %d.
                            String MobileNumber = String.format("%1$07d",
                                    RootActivityImpl.userInfo.getMemberNo());
                            bundle.putString("mobile_number", MobileNumber);

                            // This action is sent with an empty sender name, unlike the other
                            // actions.
                            StampFragment.this.fragmentListener.onAction("", "request_sanaioil_api_user_stamp", bundle);
                        } else {
                            StampFragment.this.fragmentListener.onAction(StampFragment.this.fragmentName, "complete_stamp", null);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            imageView.startAnimation(animation);
            this.rootActivity.stampCardCompleted = true;
            lastfalg = true;
        } else {
            imageView.startAnimation(animation);
        }
        return lastfalg;
    }
    // 現在のスタンプカード種別でレイアウトを適用
    private void loadDefaultLayout() {
        // applyLayout falls back to the 5×5 grid when the card type has no grid name.
        applyLayout(RootActivityImpl.userInfo.getStampCardType());
    }
    /**
     * Builds the root view once and reuses it when the view is recreated; either way it starts a
     * new thread that redraws the card after a delay. The first time, it inflates the layout, sets
     * bg_wood.png as background, applies the grid for the user's card type and, when enabled in
     * the app config, initializes the stamp view with the display metrics.
     */
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// A kept root still has its old parent; Android refuses to add a view that already has
		// one, so it is detached first.
		if(this.rootLayout != null) {
			// layoutが保持されている場合には、 rootLayoutの親からremoveする
        	ViewGroup parent = (ViewGroup)this.rootLayout.getParent();
            if(parent != null)
                parent.removeView(this.rootLayout);
        } else {
            // Inflated with no parent; the container attaches it once this method returns it.
            this.rootLayout = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);


            // 背景を差し替え
            File file = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "common/bg_wood.png");
            Bitmap bitmap = BitmapLoader.load(file.getAbsolutePath());
            BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
            rootLayout.setBackground(bitmapDrawable);


            // The grid must be set before the thread's run places any slot.
            this.loadDefaultLayout();


            this.necStampView = rootLayout.findViewById(R.id.necView);
            necStampView.setNecEnabled(RootActivityImpl.appConfig.isNecStampEnabled());
            // The stamp view is told whether it is enabled either way; its SDK setup runs only
            // when it is.
            if (RootActivityImpl.appConfig.isNecStampEnabled()) {
                DisplayMetrics dm = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                ((EchossLayout) necStampView).init(dm);
                necStampView.enableMultiTouch(false);
                necStampView.applyStampingEffect(true);
                necStampView.ignoreMultitouchZoomAction(false);
                necStampView.initialize(this.getActivity(), this);
            }

        }
        // Each call starts a thread, so showing the view again always redraws; run checks that the
        // fragment is still attached before drawing.
        Thread stampThread = new Thread(this);
        stampThread.start();

        return this.rootLayout;
    }
	
	/**
	 * Detaches and drops the views this fragment created, releases the beacon manager and clears
	 * pendingIds, then calls super last. Setting rootActivity to null is what makes a late
	 * onImageLoaded return without drawing.
	 */
	@Override
	public void onDestroy() {
        if(this.rootLayout != null) {
            this.rootLayout.setBackground(null);
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        if(this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(null);
            this.refreshLayout.removeAllViews();
            this.refreshLayout = null;
        }
        this.rootActivity = null;
        this.resources = null;
        if(this.stampListLayout != null) {
            this.stampListLayout.setBackground(null);
            this.stampListLayout.removeAllViews();
            this.stampListLayout = null;
        }
        if(this.beaconStampManager != null) {
            this.beaconStampManager.release();
            this.beaconStampManager = null;
        }
        if(this.stampFrame != null) {
            this.stampFrame.setBackground(null);
            this.stampFrame.removeAllViews();
            this.stampFrame = null;
        }
        if(this.explainImage != null) {
            this.explainImage.setImageDrawable(null);
            this.explainImage.setBackground(null);
            this.explainImage = null;
        }
        if(this.explainText != null) {
            this.explainText.setBackground(null);
            this.explainText = null;
        }
        if(this.extraLayout != null) {
            this.extraLayout.setBackground(null);
            this.extraLayout.removeAllViews();
            this.extraLayout = null;
        }
        if(this.qrButton != null) {
            this.qrButton.setImageDrawable(null);
            this.qrButton.setBackground(null);
            this.qrButton = null;
        }
        if(this.nfcButton != null) {
            this.nfcButton.setImageDrawable(null);
            this.nfcButton.setBackground(null);
            this.nfcButton = null;
        }
        if(this.labelView != null) {
            this.labelView.setBackground(null);
            this.labelView = null;
        }
        if(this.countRow != null) {
            this.countRow.setBackground(null);
            this.countRow.removeAllViews();
            this.countRow = null;
        }
        if(this.countView != null) {
            this.countView.setBackground(null);
            this.countView = null;
        }
        if(this.pendingIds != null) {
            this.pendingIds.clear();
            this.pendingIds = null;
        }
        if(this.necStampView != null) {
            this.necStampView = null;
        }
        if(this.nfcDialogFragment != null) {
            this.nfcDialogFragment = null;
        }
        if (this.mobileNumberView != null) {
            this.mobileNumberView.setBackground(null);
            this.mobileNumberView = null;
        }
        super.onDestroy();
    }
	
	@Override
	public void onPause() {
        // Stops the SDK's automatic retry only while initialization has not yet succeeded.
        if(!this.echossInitialized) {

            EchossManager.stopEchossLibAutoRetry();
        }

        super.onPause();

        if(rootActivity != null) {
            // Cleared after super.onPause so the activity knows the stamp screen is no longer
            // shown; onResume sets it again.
            rootActivity.isStampScreenVisible = false;
        }
    }
	
	/**
	 * Marks the stamp screen as current and visible, updates the tab bar, pauses the QR reader,
	 * starts the stamping SDK or requests its permission when it is enabled, and sends an
	 * analytics screen view. All of this is skipped when rootActivity is null, as it is after
	 * onDestroy.
	 */
	@Override
	public void onResume() {
        super.onResume();

        if(rootActivity != null) {
            rootActivity.refreshHeader();
            rootActivity.isStampScreenVisible = true;
            // The "stamp" screen name and currentTab 2 tell the activity which screen is in front.
            rootActivity.setCurrentScreen("stamp");
            rootActivity.currentTab = 2;
            if(rootActivity.tabBar != null){
                // タブバーの表示を更新
                int pos_stamp = rootActivity.tabBar.indexOf("move_stamp");
                int pos_home = rootActivity.tabBar.indexOf("move_home");
                if(pos_stamp >= 0){
                    rootActivity.tabBar.setTabImage(pos_stamp, 0);
                    rootActivity.tabBar.setTabTextColor(pos_stamp, 0);
                }else{
                    rootActivity.tabBar.resetTabImage(0);
                    rootActivity.tabBar.resetTabTextColor(0);
                }
                if(pos_home >= 0){
                    rootActivity.tabBar.setTabImage(pos_home, 1);
                    rootActivity.tabBar.setTabTextColor(pos_home, 1);
                }else{
                    rootActivity.tabBar.resetTabImage(2);
                    rootActivity.tabBar.resetTabTextColor(2);
                }
            }

            // When a QR reader exists, it is given the "STAMP," prefix with no data and paused
            // while this screen is shown.
            if(rootActivity.qrReader != null){
                rootActivity.handleQrResult("STAMP,", null);
                rootActivity.setQrReaderPaused(true);
            }

            // Echoss SDK
            if (RootActivityImpl.appConfig.isNecStampEnabled()) {
                // Below Android 6.0 permissions are granted at install, so the SDK starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 6.0 以降（パーミッションチェックが必要）

                    final String PHONE_STATE_PERMISSION= Manifest.permission.READ_PHONE_STATE;
                    String[] permissions = {PHONE_STATE_PERMISSION};
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), PHONE_STATE_PERMISSION)) {
                        // The request is made at most once per start, with a rationale or without
                        // (first ask, or permanently denied). Initialization happens on a later
                        // resume once the permission is granted.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PHONE_STATE_PERMISSION)) {
                            if (!StampFragment.this.permissionRequested) {
                                // 「今後表示しない」が選択されていたら許可ダイアログを出す
                                StampFragment.this.permissionRequested = true;
                                ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                            }
                        } else if (!StampFragment.this.permissionRequested) {
                            StampFragment.this.permissionRequested = true;
                            ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                        }
                    } else {
                        // すでにパーミッションが許可されている場合
                        initEchoss();
                    }
                } else {
                    initEchoss();
                }
            }



            // アナリティクスへ画面を送信
            AnalyticsTracker tracker = rootActivity.getTracker();
            String title = getString(R.string.ga_stamp);
            String className = this.getClass().getName();
            AnalyticsHelper.sendScreenView(tracker,title, className);
        }
	}


	/**
	 * Allows one permission request per start; onResume checks and sets the flag.
	 */
	@Override
	public void onStart() {
        super.onStart();
        this.permissionRequested = false;
    }
	
	/**
	 * Switches the card to another type: applies its grid, sets its background image (scaled by
	 * the activity scale) on stampFrame, shows its explanation text and sets topOffset. It does
	 * not move slots already drawn, and it needs stampFrame and explainText, which
	 * buildStampLayout creates.
	 */
	public void changeStampLayout(String stampMode) {
        // レイアウト定義をタイプ別に適用
        applyLayout(stampMode);

        final String fileName = RootActivityImpl.stampCatalog.getBackgroundFile(stampMode);
        File file = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + fileName);
        Bitmap bitmap = BitmapLoader.load(file.getAbsolutePath());
        // Scaling happens only when the activity scale differs from 1; width and height are
        // multiplied alike, keeping the aspect ratio.
        if (this.rootActivity.getScale() != 1)
        {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * this.rootActivity.getScale(),
                    bitmap.getHeight() * this.rootActivity.getScale());
        }
        int height = bitmap.getHeight();
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(this.getResources(), bitmap);
        float magnify = this.rootActivity.getBaseRatio();
        float magnify2 = this.rootActivity.getScale();
        this.stampFrame.setBackground(bitmapDrawable2);

        this.explainText.setText(RootActivityImpl.stampCatalog.getExplainText(stampMode));



        // A null, empty or "regular" type has no top offset; any other gets 9.3 percent of the
        // screen width, e.g. (int)100.44 = 100 on a 1080 px screen.
        if (stampMode == null || stampMode.length() == 0 || stampMode.equals("regular")) {
            this.topOffset = 0;
        } else {
            this.topOffset =  (int) (this.rootActivity.getScreenWidth() * 0.093);
        }
    }

    /**
     * Redraws with the user's card type, using "regular" when it is null or empty.
     */
    public void refreshStamps(boolean forceRefresh) {
        String ps=RootActivityImpl.userInfo.getStampCardType();
        if (ps == null || ps.length() == 0) {
            ps = "regular";
        }
        refreshStampsWith(forceRefresh,ps);
    }
    /**
     * Updates the card for type ps and draws newly earned stamps with animation while
     * pull-to-refresh is off. A changed type re-applies grid, background and text; the same type
     * only refreshes the count. With forceRefresh every slot from 0 is drawn again, otherwise only
     * slots from lastStampCount up to the catalog's count: lastStampCount 3 and count 5 adds slots
     * 3 and 4. The new count is stored, and an unread update is announced when it differs from the
     * read count.
     */
    public void refreshStampsWith(boolean forceRefresh,String ps) {
        // 完了通知フラグをリセット
        this.completeNotified = false;
        if (this.refreshLayout != null) {
            this.refreshLayout.setEnabled(false);
        }

        // モードが変わったらカードを再構築、同じならカウントのみ更新
        if (!Objects.equals(this.stampMode, ps)) {
            // buildStampLayout stores the raw card type, so when that type is empty the first call
            // here with "regular" counts as a change and re-applies the layout.
            this.stampMode = ps;
            changeStampLayout(ps);
        } else {
            this.updateStampCount();
        }

        // 表示すべきスタンプ数・未読数
        int stampCount = RootActivityImpl.stampCatalog.getStampCount();
        int unreadCount = RootActivityImpl.userInfo.getReadStampCount();

        // 追加描画ループ（forceRefresh=true の場合は全件、false の場合は増分のみ）
        boolean lastfalg=false;
        for (int i = forceRefresh ? 0 : this.lastStampCount; i < stampCount; ++i) {
            if (i < this.maxStamps) {
            lastfalg=addStampView(i,true);
            } else {
                break;
            }

        }

        // 未読更新（必要な場合のみ通知）
        if (stampCount != unreadCount) {
            // Sent only when the stamp count differs from the read count; nothing is sent when
            // they match.
            this.fragmentListener.onAction(this.fragmentName, "unread_stamp_update", null);
        }

        // Stored even when it exceeds maxStamps, so the next incremental call starts past the grid
        // and draws nothing.
        this.lastStampCount = stampCount;
        if(!lastfalg) { // 最後のスタンプのアニメーション中は更新を有効にしない
            if (this.refreshLayout != null) {
                this.refreshLayout.setEnabled(true);
            }
        }

        // 説明文を更新
        if (RootActivityImpl.appConfig.isExplainUpdateEnabled()) {
            this.updateExplainText();
        }
    }




    /**
     * Runs on the thread started by onCreateView or by a pull. It waits 800 ms (1000 × 4 / 5),
     * then posts the redraw to the main thread: it rebuilds the list with buildStampLayout,
     * updates the count and adds a slot for each earned stamp up to maxStamps that has no view
     * yet. Exceptions from the wait are swallowed; the drawing itself runs later on the main
     * thread, outside this try block.
     */
    @Override
	public void run() {
        try
        {

            // 少し待ってからメインスレッドで描画
            Thread.sleep(1000 * 4 / 5);
            // Views may only be touched on the main looper, so this thread only waits and posts.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been detached during the wait; nothing is drawn then.
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setEnabled(false);
                    }
                    boolean lastflag=false;

                    rootActivity.showProgress(false);

                    // スタンプ画面を再構築
                    clearStampViews();
                    // buildStampLayout adds the same stampFrame back with the slot views it
                    // already holds, so earlier slots stay and the loop below adds only missing
                    // ones.
                    buildStampLayout();
                    if(null!=explainText && null!=stampFrame) {
                        explainText.setText(RootActivityImpl.stampCatalog.getExplainText(RootActivityImpl.userInfo.getStampCardType()));
                    }
                    else {
                        buildStampLayout();
                        stampMode=RootActivityImpl.userInfo.getStampCardType();
                        changeStampLayout(RootActivityImpl.userInfo.getStampCardType());
                        removeStampViews();
                    }
                    // The count text is refreshed after the rebuild even when no slot is added.
                    updateStampCount();
                    rootActivity.showProgress(false);


                    // スタンプをセット
                    int stampCount = RootActivityImpl.stampCatalog.getStampCount();
                    // Stored before drawing, so a following incremental refresh starts after these
                    // stamps.
                    lastStampCount=stampCount;
                    int unreadCount = RootActivityImpl.userInfo.getReadStampCount();
                    for (int i = 0; i < stampCount; ++i) {
                        // Searched from rootLayout, which contains stampFrame again after
                        // buildStampLayout.
                        ImageView imageView = (ImageView) rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
                        if(imageView==null){
                        //スタンプを検索できなかったら
                            if(i<maxStamps){
                                //最後の枠または未読のスタンプはアニメーションする
                                boolean playAnimation=false;
                                // The last slot and every slot at or past the read count animate.
                                // Example: read count 3 and count 5 animate slots 3 and 4, while
                                // missing slots 0 to 2 appear without animation.
                                if (i==maxStamps-1 || i>=unreadCount ) {
                                    playAnimation=true;
                                }
                                lastflag=addStampView(i,playAnimation);
                            }//iが最大スロット数を超えたらaddStampViewに渡さない
                            else {
                                break;
                            }
                        }
                    }

                    // 未読数が変わっていれば通知
                    if(stampCount != unreadCount) {
                        fragmentListener.onAction(fragmentName, "unread_stamp_update", null);
                    }
                    if(!lastflag) { // 最後のスタンプのアニメーション中は更新を有効にしない
                        if (refreshLayout != null) {
                            refreshLayout.setEnabled(true);
                        }
                    }

                    // 更新中表示を解除
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        // A pull leaves the spinner showing until the redraw ends here.
                        refreshLayout.setRefreshing(false);
                    }
                    if (rootActivity != null && rootActivity.tabBar != null) {
                        // The tab bar is enabled again once the card is drawn.
                        rootActivity.setTabBarEnabled(true);
                    }
                }
            });
        }
        catch(Exception e) {
        }
    }

    /**
     * Image results arrive here. The key "maintenance" is forwarded to the activity, and nothing
     * is drawn. A non-null bitmap is cached so later addStampView calls find it. Once the card
     * has been left, an image is dropped.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {
        if (key.equals("maintenance")) {
            this.fragmentListener.onAction(this.fragmentName,"maintenance", null);
            return;
        }
        // Read once: leaving the card clears it on the main thread while this runs on the fetching one.
        RootActivityImpl rootActivity = this.rootActivity;
        if (rootActivity == null) {
            return;
        }


        // A missing image shows stamp_nomal.png in the matching slots but is not cached, so the
        // next draw of that slot finds no cache entry; pendingIds keeps the id from being
        // requested again.
        if (bitmap == null) {
            // 画像が無い場合は nomal 画像を使う
            final String fileName = "stamp/stamp_nomal.png";
            File file = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + fileName);
            bitmap = BitmapLoader.load(file.getAbsolutePath());
        } else {
            // 今後の表示のためにプレフィックスを付けてキャッシュ
            if ( key.equals("StampPlus") || key.startsWith("qr,") || key.startsWith("QR"))
            {
                // "StampPlus" and "qr,N" keys already equal what addStampView looks up, so they
                // are stored unchanged; any other key is taken as a bare beacon number.
                StampImageCache.put(rootActivity, key, bitmap);
            }
            else {
                StampImageCache.put(rootActivity, "beacon."+ key, bitmap);
            }

        }


        // Scaled the same way as in addStampView so the delivered image takes the grid's stamp
        // size; the cache entry written above is the bitmap from before this scaling.
        if (rootActivity.getScale() != 1 || this.scaleFactor != 1.0) {
            final String fileName = "stamp/stamp_nomal.png";
            File file = new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + fileName);
            Bitmap bitmap2 = BitmapLoader.load(file.getAbsolutePath());
            bitmap = BitmapScaler.scale(bitmap, bitmap2.getWidth() * rootActivity.getScale() * this.scaleFactor,
                    bitmap2.getHeight() * rootActivity.getScale() * this.scaleFactor);
        }
        // The key, not the bitmap, decides which slots are updated.
        this.updateStampImage(bitmap, key);
    }
    /**
     * Runs on the main thread and updates every slot whose stamp code matches the returned key:
     * it swaps in the image, animates the slot if its index is at or above the read count,
     * re-applies the image and label positions for the new bitmap size, and shows the hidden
     * label. The slot's "STAMP_i" and "STAMP_TEXT_i" views must already exist, which addStampView
     * ensures.
     */
    private void updateStampImage(final Bitmap bitmap, final String key) {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment may have left the screen between the post and this run.
                if (isDetached() || getActivity() == null) {
                    return;
                }
                float magnify = StampFragment.this.rootActivity.getBaseRatio()
                        * StampFragment.this.rootActivity.getScale();
                int stampCount = RootActivityImpl.stampCatalog.getStampCount();
                int unreadCount = RootActivityImpl.userInfo.getReadStampCount();
                int i = 0;
                // Bounded by both the catalog's count and the grid size, so only slots that can
                // have been drawn are visited.
                for (i=0;	i < stampCount && i < StampFragment.this.maxStamps; i++) {
                    // A plain key such as "12" matches the code "beacon.12". A key of the form
                    // "qr,N" matches any QR slot whose findStampValue is N.
                    String code = "beacon." + key;
                    String stampCode;
                    stampCode=RootActivityImpl.stampCatalog.getStampCode(i);
                    int stampValue = StampFragment.this.findStampValue(stampCode, i);
                    String code2="qr," + String.valueOf(stampValue);
                    if(stampCode.equals(code) || stampCode.equals(key) || code2.equals(key)){
                        int maxgrid;
                        if (StampFragment.this.columnOffsets == null || StampFragment.this.rowOffsets == null) {
                            // レイアウトが未適用の場合に適用
                            loadDefaultLayout();
                        }
                        maxgrid=StampFragment.this.columnOffsets.length;
                        //すでにImageViewがスロットに作られているはず
                        // A pull takes the frame off the screen until its rebuild, so the slot is looked up in the frame.
                        ImageView imageView = (ImageView) StampFragment.this.stampFrame.findViewWithTag("STAMP_" + String.valueOf(i));
                        //プレースホルダを取得した画像に差し替え
                        imageView.setImageBitmap(bitmap);
                        // Slots at or past the read count animate; for the card's last slot
                        // playStampAnimation also sends the completion action once.
                        if (i >= unreadCount) {
                            StampFragment.this.playStampAnimation(imageView, i);
                        }
                        // stampMode is reset to the raw card type here, and the "regular" checks
                        // below read it.
                        StampFragment.this.stampMode=RootActivityImpl.userInfo.getStampCardType();


                             //リロード時のアイコン位置更新
                            FrameLayout.LayoutParams layoutParams  = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams .gravity = Gravity.TOP;
                            // Regular cards shift images 4 px right and down with no topOffset;
                            // other types use topOffset and no shift. Example on 5×5 with magnify
                            // 1.5: slot 7 on a regular card lands at left 4 + 465 = 469 and top
                            // (int)(4 + 355.5) = 359.
                            if("regular".equals(StampFragment.this.stampMode)) {
                                layoutParams.leftMargin = (int) (4.0 + StampFragment.this.columnOffsets[i % maxgrid] * magnify);
                                layoutParams.topMargin = (int) (4.0 + StampFragment.this.rowOffsets[i / maxgrid] * magnify);
                            }
                            else{
                                layoutParams.leftMargin =(int)( StampFragment.this.columnOffsets[i % maxgrid] * magnify);
                                layoutParams.topMargin = (int) (StampFragment.this.rowOffsets[i / maxgrid] * magnify + StampFragment.this.topOffset);
                            }

                            imageView.setLayoutParams(layoutParams);
                            imageView.invalidate();





                        //ラベルの位置更新と表示
                        TextView labelView = (TextView) StampFragment.this.stampFrame.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));

                        FrameLayout.LayoutParams menuParams2 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        menuParams2.gravity = Gravity.TOP;
                        if("regular".equals(StampFragment.this.stampMode)) {
                            // Labels move by the same bitmap ratios as in addStampView, using this
                            // new bitmap's size, but with 8 px across and 4 px down on regular
                            // cards and no fixed shift on other types.
                            menuParams2.leftMargin = (int) (8.0 + StampFragment.this.columnOffsets[i % maxgrid] * magnify + (int) (bitmap.getWidth() * StampFragment.this.labelXRatio));
                            menuParams2.topMargin = (int) (4.0 + StampFragment.this.rowOffsets[i / maxgrid] * magnify + (int) (bitmap.getHeight() * StampFragment.this.labelYRatio));
                        }
                        else {
                            menuParams2.leftMargin =(int)( StampFragment.this.columnOffsets[i % maxgrid] * magnify)+(int) (bitmap.getWidth() * StampFragment.this.labelXRatio);
                            menuParams2.topMargin =(int)( StampFragment.this.rowOffsets[i / maxgrid] * magnify+(int) (bitmap.getHeight() * StampFragment.this.labelYRatio)
                            +StampFragment.this.topOffset);
                        }

                        labelView.setLayoutParams(menuParams2);
                        // Shows the label that addStampView hid when the slot had no bitmap.
                        labelView.setVisibility(View.VISIBLE);

                }
            }
        }
        });
	}
    /**
     * Shows the explanation for the user's current card type when the text view exists;
     * refreshStampsWith calls it only when the app config enables updates.
     */
    private void updateExplainText() {
        if(this.explainText != null) {
            String str = RootActivityImpl.stampCatalog.getExplainText(RootActivityImpl.userInfo.getStampCardType());
            this.explainText.setText(str);
        }
    }
	
	/**
	 * Extracts a QR code id from the scanned text, shows progress and forwards it under
	 * "QRCODE_ID" as an "nfc_stamp" action with the sender name "NFCStamp".
	 */
	@Override
	public void onQrCodeRead(String qrCodeStr) {
		Bundle bundle = new Bundle();
		bundle.putString("QRCODE_ID", QrCodeUtil.parseQrCodeId(getActivity(), qrCodeStr));
        rootActivity.showProgress(true);
        fragmentListener.onAction("NFCStamp", "nfc_stamp", bundle);
	}

	/**
	 * Records whether the stamp view's initialization succeeded and shows an error alert when it
	 * did not.
	 */
	@Override
	public void onNecInitResult(boolean result) {
		necInitialized = result;
		if(result == false){
			String titleText = getActivity().getString(R.string.dialog_error_title);
			String messageText = getActivity().getString(R.string.dialog_necstamp_init_error);
			String buttonText = getActivity().getString(R.string.dialog_button_ok);
			rootActivity.showAlert(titleText, messageText, buttonText);
		}
	}

	/**
	 * Before initialization has succeeded, any result only shows a notice that initialization is
	 * in progress. After that, every code except "0000" shows the authorize error alert, and
	 * "0000" forwards an "nec_stamp_add" action carrying result under "RESULT".
	 */
	@Override
	public void onNecAuthorizeResult(String code, boolean result) {
		String titleText = getActivity().getString(R.string.dialog_error_title);
		String messageText = getActivity().getString(R.string.dialog_necstamp_authorize_error);
		String buttonText = getActivity().getString(R.string.dialog_button_ok);

		if(necInitialized == false){
			messageText = getActivity().getString(R.string.dialog_necstamp_initializing);
			titleText = getActivity().getString(R.string.dialog_confirm_title);
			rootActivity.showAlert(titleText, messageText, buttonText);
		}else {
			if (code.equals("A001")) {
				rootActivity.showAlert(titleText, messageText, buttonText);
			} else if (code.equals("A002")) {
				rootActivity.showAlert(titleText, messageText, buttonText);
			} else {
				if(!code.equals("0000")){
					rootActivity.showAlert(titleText, messageText, buttonText);
				}else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("RESULT",result);
					fragmentListener.onAction(fragmentName, "nec_stamp_add", bundle);
				}
			}
		}
	}


	/**
	 * Closes the NFC dialog and shows an alert with a single button that only closes it.
	 */
	@Override
	public void onNfcNotSupported() {
		if(nfcDialogFragment != null){
			nfcDialogFragment.dismiss();
		}
		String titleText = getResources().getString(R.string.dialog_notify_not_nfc_title);
		String messageText = getResources().getString(R.string.dialog_notify_not_nfc_message);
		String buttonText = getResources().getString(R.string.dialog_open_setting_button_1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(titleText);
		builder.setMessage(messageText);
		builder.setPositiveButton(buttonText, null);

		// Creates alert dialog from builder to show dialog
		AlertDialog nfcDialog = builder.create();
		// Shows NFC not supported dialog
		nfcDialog.show();
	}



	/**
	 * Fills the scrolling list for the user's card type, in display order: the card frame with its
	 * background and optional member number, the count row, the QR and NFC buttons when enabled,
	 * the explanation image and the explanation text. It needs rootLayout inflated, sets
	 * topOffset, wires pull-to-refresh and leaves it disabled, and ends by clearing the activity's
	 * requesting flag and progress. Slot views are not created here; run adds them afterwards.
	 */
	public void buildStampLayout() {
        // レイアウトXMLからViewを取得
        this.refreshLayout = (SwipeRefreshLayout)this.rootLayout.findViewById(R.id.swipeRefreshLayout);
        ScrollView scrollView = (ScrollView) this.refreshLayout.findViewById(R.id.scrollView1);
        this.stampListLayout = (LinearLayout) scrollView.findViewById(R.id.stamp_linear);

        // スタンプカード種別（未選択時は通常レイアウト）
        this.stampMode = RootActivityImpl.userInfo.getStampCardType();
        String ps = RootActivityImpl.userInfo.getStampCardType();
        if (ps == null || ps.isEmpty() || ps.length()==0)
        {
            ps="regular";
        }

        // 背景画像ファイル取得（mode によって画像が切り替わる）
        final String fileName = RootActivityImpl.stampCatalog.getBackgroundFile(ps);

        // DPI / 画面幅（リソース取得）
        int densityDpi = this.getActivity().getResources().getDisplayMetrics().densityDpi;
        WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.displayWidth = size.x;

        // スタンプ台背景画像を読み込み（アスペクトを保ってスケーリング）
        File file = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + fileName);
        Bitmap bitmap = BitmapLoader.load(file.getAbsolutePath());
        if (this.rootActivity.getScale() != 1)
        {
            bitmap = BitmapScaler.scale(bitmap, bitmap.getWidth() * this.rootActivity.getScale(),
                    bitmap.getHeight() * this.rootActivity.getScale());
        }
        int height = bitmap.getHeight();
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(this.getResources(), bitmap);
        // magnify here includes the activity scale, matching addStampView.
        float magnify = this.rootActivity.getBaseRatio()
                * this.rootActivity.getScale();

        // FrameLayout を作成して背景を設定
        if (this.stampFrame == null)
            this.stampFrame = new FrameLayout(this.getActivity());
        // The frame is created only once; later builds keep its slot views and only replace the
        // background.
        this.stampFrame.setBackground(bitmapDrawable2);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Top margin is 2.5 percent of the screen width, e.g. 27 px on a 1080 px screen.
        layoutParams.topMargin = (int) ((double) this.rootActivity.getScreenWidth() * 0.025);

        this.stampFrame.setLayoutParams(layoutParams);

        // 会員番号をスタンプフレーム上に表示する
        if (this.rootActivity.showMobileNumber) {
            // Shown only when the activity asks for it; the number is zero-padded to 7 digits as
            // in playStampAnimation.
            this.mobileNumberView = new TextView(this.getActivity());
            String MemberNumberText = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
            this.mobileNumberView.setText(MemberNumberText);
            this.mobileNumberView.setTextColor(Color.BLACK);
            this.mobileNumberView.setTextSize(this.rootActivity.getScale() * 16 / this.rootActivity.fontScale);
            FrameLayout.LayoutParams menuParams2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            menuParams2.gravity = Gravity.TOP;
            // Placed at 530 by 27 base units, so at magnify 1.5 it sits at left 795 and top 40.
            // With hideMobileNumber it is added but GONE and takes no space.
            menuParams2.leftMargin = (int) (530.0 * magnify);
            menuParams2.topMargin = (int) (27.0f * magnify);
            this.mobileNumberView.setLayoutParams(menuParams2);
            this.stampFrame.addView(this.mobileNumberView);
            if (this.rootActivity.hideMobileNumber) {
                this.mobileNumberView.setVisibility(View.GONE);
            }

        }
        // スタンプフレームをリストへ追加

        this.stampListLayout.addView(this.stampFrame);
        // レイアウト（スタンプ枚数などを表示するエリア）
        int topMargin;

        this.countRow = new LinearLayout(this.getActivity());
        this.countRow.setOrientation(LinearLayout.HORIZONTAL);
        this.countRow.setBackgroundResource(R.drawable.frame_border_stamp_black);
        // The count row is 10 percent of the screen width high; param3 is the same object as
        // param4, so the margins set next apply to it too. On a 1080 px screen: height 108, right
        // margin 27.
        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int) ((double) this.rootActivity.getScreenWidth() * 0.10));
        param4.gravity = Gravity.END;
        LinearLayout.LayoutParams param3 = param4;
        param3.rightMargin = (int) ((double) this.rootActivity.getScreenWidth() * 0.025);
        param3.topMargin = (int)(10 * this.rootActivity.getScale());
        this.countRow.setLayoutParams(param3);

        TextView textView2 = new TextView(this.getContext());
        LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        param5.leftMargin = (int) ((double) this.rootActivity.getScreenWidth() * 0.02);
        param5.gravity = Gravity.CENTER;
        textView2.setLayoutParams(param5);
        textView2.setTextSize((14 * this.rootActivity.getScale()) / this.rootActivity.fontScale);
        textView2.setTypeface(Typeface.DEFAULT_BOLD);
        textView2.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        textView2.setText(this.getResources().getString(R.string.stamp_count_text) + "  ");

        this.countRow.addView(textView2);

        // COUNT(数字が表示されるエリア)
        this.countView = new TextView(this.getActivity());

        this.countView.setTextSize((18 * this.rootActivity.getScale()) / this.rootActivity.fontScale);
        this.countView.setTypeface(Typeface.DEFAULT_BOLD);
        this.countView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        this.countView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        param2.rightMargin = (int) ((double) this.rootActivity.getScreenWidth() * 0.02);
        param2.gravity = Gravity.CENTER;
        this.countView.setLayoutParams(param2);
        this.countRow.addView(this.countView);

        this.stampListLayout.addView(this.countRow);

        // カウント表示
        this.updateStampCount();

        // Side margins 30 and top margin 35, times the activity scale, for the buttons below.
        int leftBottomDistance = (int)(30*this.rootActivity.getScale());
        int rightBottomDistance = (int)(30*this.rootActivity.getScale());
        topMargin = (int)((float) (35*this.rootActivity.getScale()));


        // QR機能が有効な場合にボタンを追加
        if (RootActivityImpl.appConfig.isQrStampEnabled() && RootActivityImpl.appConfig.isQrReaderEnabled()) {
            // The QR button appears only when both QR stamps and the QR reader are enabled;
            // tapping it asks the host to move to the QR screen.
            this.qrButton = new ImageView(this.getActivity());

            File file2 = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "qr/qrcode_reader_btn.png");
            Bitmap bitmap2 = BitmapLoader.load(file2.getAbsolutePath());
            if (this.rootActivity.getScale() != 1)
            {
                bitmap2 = BitmapScaler.scale(bitmap2, bitmap2.getWidth() * this.rootActivity.getScale(),
                        bitmap2.getHeight() * this.rootActivity.getScale());
            }
            this.qrButton.setImageBitmap(bitmap2);
            this.qrButton.setBackground(null);
            this.qrButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StampFragment.this.fragmentListener.onMove(StampFragment.this.fragmentName,
                            "move_qrcode", null);
                }
            });
            LinearLayout.LayoutParams param6 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            param6.gravity = Gravity.CENTER_HORIZONTAL;
            param6.leftMargin = leftBottomDistance;
            param6.rightMargin = rightBottomDistance;
            param6.topMargin = topMargin;
            this.qrButton.setLayoutParams(param6);
            this.stampListLayout.addView(this.qrButton);

        }

        // NFC機能が有効な場合にボタンを追加
        if(RootActivityImpl.appConfig.isNfcStampEnabled()){
            // Tapping the NFC button sends "open_nfc_dialog" to the host instead of opening the
            // dialog here.
            this.nfcButton = new ImageView(this.getActivity());
            File file2 = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "nfc/nfc_stamp_btn.png");
            Bitmap bitmap2 = BitmapLoader.load(file2.getAbsolutePath());
            if (this.rootActivity.getScale() != 1)
            {
                bitmap2 = BitmapScaler.scale(bitmap2, bitmap2.getWidth() * this.rootActivity.getScale(),
                        bitmap2.getHeight() * this.rootActivity.getScale());
            }
            this.nfcButton.setImageBitmap(bitmap2);
            this.nfcButton.setBackground(null);
            this.nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.nfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //open dialog
                    fragmentListener.onAction(fragmentName, "open_nfc_dialog", null);
                }
            });
            LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            topMargin=(int)(35*this.rootActivity.getScale());
            // With the QR button above it, the NFC button's top margin shrinks from 35 to 20 times
            // the scale.
            if(RootActivityImpl.appConfig.isQrStampEnabled() && RootActivityImpl.appConfig.isQrReaderEnabled()) {
                topMargin=(int)(20*this.rootActivity.getScale());
            }

            param7.gravity = Gravity.CENTER_HORIZONTAL;
            param7.leftMargin =leftBottomDistance;
            param7.rightMargin =rightBottomDistance;
            param7.topMargin = topMargin;
            this.nfcButton.setLayoutParams(param7);
            this.stampListLayout.addView(this.nfcButton);

        }
        Bitmap stampRanku=null;

        // ランクアップの有無に応じて説明画像を切り替える
        File stampPlusFile;
        // The rank-up setting decides which explanation image is loaded.
        if (RootActivityImpl.appConfig.isRankUpEnabled()) {
            stampPlusFile = new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_explain_rankup.png");
        }
        else
        {
            stampPlusFile= new File(AppFileStorage.getInstance(this.rootActivity.getApplicationContext()).getImageDir() + "stamp/stamp_explain.png");

        }
        // The explanation image is scaled by the activity scale like the buttons.
        stampRanku = BitmapLoader.load(stampPlusFile.getAbsolutePath());

        if (this.rootActivity.getScale() != 1) {
            stampRanku = BitmapScaler.scale(stampRanku, stampRanku.getWidth() * this.rootActivity.getScale(),
                    stampRanku.getHeight() * this.rootActivity.getScale());
        }


        this.explainImage = new ImageView(this.getActivity());
        this.explainImage.setImageBitmap(stampRanku);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams2.topMargin = (int) (30 * this.rootActivity.getScale());
        this.explainImage.setLayoutParams(layoutParams2);
        this.stampListLayout.addView(this.explainImage);

        //文字
        int padding = (int) (this.rootActivity.getScreenWidth() * 0.036);
        // explainText is reused across builds, like stampFrame, while its style and layout are set
        // again each time.
        if(this.explainText == null) {
            this.explainText = new TextView(this.getActivity());
        }


            //レイアウト
            this.explainText.setBackgroundResource(R.drawable.stamp_explain);

        this.explainText.setText(RootActivityImpl.stampCatalog.getExplainText(RootActivityImpl.userInfo.getStampCardType()));
        this.explainText.setTextColor(Color.RED);
        // Unlike the count texts, this size is not divided by the font scale.
        this.explainText.setTextSize(16 * this.rootActivity.getScale());

        this.explainText.setPadding(padding, padding, padding, padding);
        // Width is 90.1 percent of the screen, e.g. (int)973.08 = 973 on a 1080 px screen.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                (int) (this.rootActivity.getScreenWidth() * 0.901),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams3.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams3.topMargin = (int) (this.rootActivity.getScreenWidth() * 0.07);

        layoutParams3.leftMargin = (int) (30 * this.rootActivity.getScale());
        layoutParams3.rightMargin = (int) (30 * this.rootActivity.getScale());
        layoutParams3.bottomMargin = (int) (230 * this.rootActivity.getScale());

        this.explainText.setLayoutParams(layoutParams3);

        this.stampListLayout.addView(this.explainText);

        // Non-regular cards get 9.2 percent of the screen width as topOffset, e.g. (int)99.36 = 99
        // on 1080 px.
        if (ps.length() == 0 || ps.equals("regular")) {
            this.topOffset = 0;
        } else {
            this.topOffset = (int) (this.rootActivity.getScreenWidth() * 0.092);
        }

        // 引っ張り更新を無効化
        this.refreshLayout.setEnabled(false);
        this.refreshLayout.setRefreshing(false);
        // A pull waits 100 ms, marks the stamp request as running with progress shown, empties the
        // list, sends "STAMP_REQUEST" through the activity's API client and starts a new run
        // thread, which rebuilds the card 800 ms later.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                StampFragment.this.refreshLayout.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RootActivityImpl rootActivity = StampFragment.this.rootActivity;
                        rootActivity.isStampRequesting = true;	//スタンプ取得中
                        rootActivity.showProgress(true);

                        clearStampViews();
                         //スタンプを取得
                        RootActivityImpl rootActivity2 = StampFragment.this.rootActivity;
                        rootActivity2.apiClient.request("STAMP_REQUEST", rootActivity2, null, null);
                        rootActivity.setCurrentScreen("stamp");
                        // スレッド開始
                        Thread stampThread = new Thread(StampFragment.this);
                        stampThread.start();
                    }
                }, 100);
            }
        });
        // スタンプ取得中を解除
        RootActivityImpl rA = this.rootActivity;
        // Every build ends by clearing the requesting flag and hiding the progress that a pull
        // turned on.
        rA.isStampRequesting = false;
        rA.showProgress(false);
    }


    /**
     * Shows the NFC dialog in a fresh transaction: it returns when the fragment has no manager,
     * removes an earlier "NFCDialog" fragment in the same transaction and adds it to the back
     * stack before the dialog uses it.
     */
    public void showNfcDialog(){
        FragmentManager manager = this.getFragmentManager();
        if(manager == null) return;

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        Fragment prev = manager.findFragmentByTag("NFCDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        this.nfcDialogFragment.showDialog(transaction);
    }

    /**
     * Removes only the list's direct children; stampFrame keeps its slot views and can be added
     * back by buildStampLayout.
     */
    public void clearStampViews() {
        if (this.stampListLayout != null) {
            this.stampListLayout.removeAllViews();
        }
    }

    /**
     * Drops every slot and label from the frame, then re-adds the member-number view so it stays
     * on the card.
     */
    public void resetStampFrame() {
        if (this.stampFrame != null) {
            this.stampFrame.removeAllViews();

            if (this.mobileNumberView != null) {
                this.stampFrame.addView(mobileNumberView);
            }
        }
    }

    /**
     * Closes the NFC dialog and offers to open the system NFC settings, started with request code
     * 4951, which onActivityResult checks on return.
     */
    @Override
    public void onNfcDisabled() {
        if(nfcDialogFragment != null){
            nfcDialogFragment.dismiss();
        }

        String titleText = getResources().getString(R.string.dialog_open_setting_title);
        String messageText = getResources().getString(R.string.dialog_open_setting_message);
        String buttonText1 = getResources().getString(R.string.dialog_open_setting_button_1);
        String buttonText2 = getResources().getString(R.string.dialog_open_setting_button_2);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        builder.setPositiveButton(buttonText1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, 4951);
            }
        });
        builder.setNegativeButton(buttonText2, null);

        // Creates alert dialog from builder to show dialog
        AlertDialog alertDialog = builder.create();

        // Shows NFC Disabled Dialog
        alertDialog.show();
    }

    /**
     * Shows the catalog's count text; countView exists only after buildStampLayout, so calls must
     * come after it.
     */
    public void updateStampCount() {
        String cnt = RootActivityImpl.stampCatalog.getCountText();
        countView.setText(cnt);

    }
    // スタンプクリア
    public void removeStampViews() {
        // クリア対象のスタンプ最大枚数に達するまでループ

        for(int i = 0; i < this.maxStamps; i++) {
            // 該当箇所にスタンプが無い場合、スキップ
            ImageView imageView = (ImageView)this.rootLayout.findViewWithTag("STAMP_" + String.valueOf(i));
            TextView labelView = (TextView)this.rootLayout.findViewWithTag("STAMP_TEXT_" + String.valueOf(i));
            if(imageView != null) {
                stampListLayout.removeView(imageView);
                stampListLayout.removeView(labelView);
            }
        }
    }
    /**
     * After the NFC settings screen (request 4951) it checks the adapter: if NFC is now on it
     * toasts and, 500 ms later, asks the host to open the NFC dialog again; otherwise it only
     * toasts. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 4951){
            // NFCが使えるかチェック
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
            // Checks to see if NFC is enabled on device
            if (adapter != null && adapter.isEnabled()) {
                // NFC is enabled
                Toast.makeText(getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                fragmentListener.onAction(fragmentName, "open_nfc_dialog", null);
                            }
                        }, 500);
            } else {
                // NFCは使えないので
                Toast.makeText(getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * グリッド種別に応じてスタンプ枚数・配置オフセット・ラベル位置・拡大率を設定する。
     * 種別が未設定または不明な場合は 5×5 とする。
     */
    private void applyLayout(String stampMode) {
        // The grid name comes from the catalog for the card type. Names use the "×" sign and the
        // full-width "＋", so for instance "5x5" written with a letter x matches no branch and gets
        // the default grid.
        String gltemp = RootActivityImpl.stampCatalog.getGridLayout(stampMode);
        this.gridLayout=gltemp;
        if (gltemp == null || gltemp.isEmpty() || this.gridLayout.equals("") || this.gridLayout.equals("5×5")) {
            applyDefaultLayout();
        } else if (this.gridLayout.equals("3×1")) {
            // Each branch sets maxStamps, both label ratios, scaleFactor and both offset arrays,
            // so nothing from the previous grid is left. Float literals such as 1.05f become
            // doubles close to, but not equal to, 1.05.
            this.maxStamps = 3;
            this.labelXRatio=0.55;
            this.labelYRatio=0.9;
            this.scaleFactor=1.05f;
            this.columnOffsets = new double[]{50, 260, 470};
            this.rowOffsets = new double[]{135};
        } else if (this.gridLayout.equals("3×2")) {
            this.maxStamps = 6;
            this.labelXRatio=0.55;
            this.labelYRatio=0.9;
            this.scaleFactor=1.05f;
            this.columnOffsets = new double[]{50, 260, 470};
            this.rowOffsets = new double[]{135, 350};
        } else if (this.gridLayout.equals("3×3")) {
            this.maxStamps = 9;
            this.labelXRatio=0.55;
            this.labelYRatio=0.8;
            this.scaleFactor=0.8f;
            this.gridGap=16;
            this.columnOffsets = new double[]{70, 281, 492};
            this.rowOffsets = new double[]{130, 285, 440};
        } else if (this.gridLayout.equals("4×4")) {
            this.maxStamps = 16;
            this.labelXRatio=0.45;
            this.labelYRatio=0.85;
            this.scaleFactor=0.65f;
            this.columnOffsets = new double[]{55, 215, 375, 535};
            this.rowOffsets = new double[]{135, 270, 410, 547};
        } else if (this.gridLayout.equals("3＋2")) {
            // Five slots on three columns: slots 0 to 2 fill the first row and slots 3 and 4 the
            // second.
            this.maxStamps = 5;
            this.labelXRatio=0.55;
            this.labelYRatio=0.9;
            this.scaleFactor=1.05f;
            this.columnOffsets = new double[]{50, 260, 470};
            this.rowOffsets = new double[]{135,350};
        } else if (this.gridLayout.equals("5×2")) {
            // Ten slots on four columns and three rows: slot 9 sits in column 9 % 4 = 1 of row 9 /
            // 4 = 2, so the last row holds two stamps.
            this.maxStamps = 10;
            this.labelXRatio=0.45;
            this.labelYRatio=0.85;
            this.scaleFactor=0.75f;
            this.columnOffsets = new double[]{50, 205, 365, 525};
            this.rowOffsets = new double[]{135, 295, 455};
        } else if (this.gridLayout.equals("5×4")) {
            this.maxStamps = 20;
            this.labelXRatio=0.3;
            this.labelYRatio=0.75;
            this.scaleFactor=0.5;
            this.columnOffsets = new double[]{55, 180, 310, 435, 560};
            this.rowOffsets = new double[]{133, 237, 340, 443};
        } else if (this.gridLayout.equals("5×8")) {
            this.maxStamps = 40;
            this.labelXRatio=0.3;
            this.labelYRatio=0.75;
            this.scaleFactor=0.5;
            this.columnOffsets = new double[]{55, 180, 310, 435, 560};
            this.rowOffsets = new double[]{133, 237, 341, 445, 549, 653, 757, 861};
        } else if (this.gridLayout.equals("5×6")) {
            this.maxStamps = 30;
            this.labelXRatio=0.3;
            this.labelYRatio=0.75;
            this.scaleFactor=0.5;
            this.columnOffsets = new double[]{55, 180, 310, 435, 560};
            this.rowOffsets = new double[]{133, 237, 341, 445, 549, 653};
        } else if (this.gridLayout.equals("5×10")) {
            this.maxStamps = 50;
            this.labelXRatio=0.3;
            this.labelYRatio=0.75;
            this.scaleFactor=0.5;
            this.columnOffsets = new double[]{55, 180, 310, 435, 560};
            this.rowOffsets = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069};
        } else if (this.gridLayout.equals("4×3＋1")) {
            // Thirteen slots on the 4×4 offsets, so the fourth row holds only slot 12, in its
            // first column.
            this.maxStamps = 13;
            this.labelXRatio=0.45;
            this.labelYRatio=0.85;
            this.scaleFactor=0.65f;
            this.columnOffsets = new double[]{55, 215, 375, 535};
            this.rowOffsets = new double[]{135, 270,  410, 545};
        } else if (this.gridLayout.equals("5×20")) {
            // A hundred slots in twenty rows spaced 104 base units apart, from 133 to 2109.
            this.maxStamps = 100;
            this.labelXRatio=0.3;
            this.labelYRatio=0.75;
            this.scaleFactor=0.5;
            this.columnOffsets = new double[]{55, 180, 310, 435, 560};
            this.rowOffsets = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069,1173, 1277, 1381, 1485, 1589, 1693, 1797, 1901, 2005, 2109};
        }
        else {
            // 不明な種別も 5×5
            applyDefaultLayout();
        }
    }

    /**
     * The 5×5 grid, for an unset or unknown grid name too.
     */
    private void applyDefaultLayout() {
        this.maxStamps = 25;
        this.labelXRatio=0.3;
        this.labelYRatio=0.75;
        this.scaleFactor=0.5;
        // gridLayout is set here as well, so after applyLayout it names the grid that was actually
        // applied.
        this.gridLayout="5×5";
        this.columnOffsets = new double[]{55, 180, 310, 435, 560};
        this.rowOffsets = new double[]{133, 237, 341, 445, 549};
    }
}
