/*
 * Builds the app's top screen: an image slideshow with page dots, an optional embedded web page
 * with a back/forward/open/reload footer, and a set of navigation buttons, all placed by pixel
 * offsets derived from the screen size and the shared app config. onCreate copies the layout
 * switches and scale fractions from the host activity and config into fields. onCreateView
 * inflates the root once and starts a thread whose run posts layoutTopViews and setupFooterButtons
 * to the main looper, so the views are filled after the root is returned. layoutTopViews picks one
 * of three button sets (recruit mode, zuttoride mode, or the default or config-driven set) and, in
 * every branch, sets up the slideshow and background, plus the web view and footer where the
 * layout enables them. The slideshow is driven by a self-rescheduling handler task, the web page
 * is reloaded on every resume, and onDestroy stops the web view, removes the pending slide task
 * and releases the views.
 */
package jp.gartador.kagayaapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.AnalyticsHelper;
import jp.gartador.kagayaapp.common.method.AutoScroller;
import jp.gartador.kagayaapp.common.method.BitmapScaler;
import jp.gartador.kagayaapp.common.method.ImagePagerAdapter;
import jp.gartador.kagayaapp.common.method.PageControlView;

import model.LayoutStyleHelper;
import model.TopImageList.StampPoint;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppFileStorage;
import util.BitmapLoader;

import widget.NavButton;

/**
 * Implements Runnable so onCreateView can start it on a background thread, and implements the
 * page-control listener so taps on the slideshow dots reach onControlSelected.
 */
public class TopFragment extends AbstractCommonFragment implements PageControlView.OnPageControlListener, Runnable {

	/**
	 * Host activity, cast once in onCreate; most methods read screen sizes, mode flags, the header
	 * and the tab bar through it, so none of them may run before onCreate.
	 */
	RootActivityImpl activity;
	Resources resources;
    /**
     * Inflated once in onCreateView and handed back on later view creations; onDestroy empties and
     * nulls it, so only a new build recreates the layout.
     */
    RelativeLayout rootLayout;

    /**
     * One animation shared by every top button; each click replaces its listener before starting
     * it, so the navigation that fires at the end belongs to the last button pressed.
     */
    Animation buttonAnimation;

    /**
     * Filled from the config by updateMembersUrl; a url containing any of the three gets the
     * member number added as a query parameter.
     */
    private String memberUrlPrefix1 ;
	private String memberUrlPrefix2 ;
	private String memberUrlPrefix3 ;
    /**
     * Address that loadUrl opens; updateMembersUrl and loadUrl may append a members parameter to
     * it, and reloadTopUrl resets it from initialUrl.
     */
    private String url;
    private ScrollAwareWebView webView;

    /**
     * Which of these exist depends on the branch taken in createTopButtons: the default mode
     * creates the five declared here, while zuttoride mode creates stampButton, columnButton and
     * newsButton alongside serviceButton and memberButton.
     */
    private NavButton navButton1, stampButton, navButton3, columnButton, newsButton;

    private NavButton arbeitButton, shainButton;
    private NavButton nightButton;
    private NavButton serviceButton, memberButton;
    /**
     * Tags of the buttons that addConfiguredButtons placed in the top frame; bindTopButtonClicks
     * finds each button again by its tag, since with a custom layout the button fields stay null.
     */
    private List<String> buttonTags;
    ImageView placeholderImage;
    ImageView uploadImageView;

	Bitmap uploadBitmap;

	/**
	 * Copied from the activity in onCreate and applied to the header in onResume.
	 */
	private boolean navigationVisible = true;
	/**
	 * The banner, web view and button switches; these defaults apply only when neither custom nor
	 * legacy layout is set, and onCreate overwrites them from the config for a custom layout.
	 */
	private boolean topLayoutEnabled = true;
	private boolean bottomLayoutEnabled = false;
	private boolean footerEnabled = true;
	/**
	 * When true, vertical positions are fractions of the screen height minus 200 scaled units
	 * instead of the full height, and the tab bar is shown on resume; a web footer forces it on.
	 */
	private boolean fullHeightLayout = true;
	/**
	 * Set when the config enables the web footer; the lowest button, the web view height and the
	 * footer position then all make room for the tab bar plus the footer.
	 */
	private boolean hasBottomBar = false;
	private boolean hasBottomInset = false;
	/**
	 * Size and offset of the slideshow banner as fractions of the screen width or the usable
	 * height, read from the config only when customLayout is set.
	 */
	private double bannerWidthScale = 1.0;
	private double bannerHeightScale = 1.0;
	private double bannerLeftScale = 0.0;
	private double bannerTopScale = 0.0;
	private boolean useLargeBanner = true;
	private boolean showPageControl = true;
	/**
	 * Start address chosen by setupWebView, kept so reloadTopUrl can drop any members parameter
	 * that was added later.
	 */
	private String initialUrl = null;
	private boolean legacyLayout = false;
	private boolean memberOnly = false;
	/**
	 * Set by updateMembersUrl when the url matched a member prefix; loadUrl then installs a
	 * forwarding web view client.
	 */
	private boolean membersParamAdded = false;
	/**
	 * Size and offset of the embedded web view as fractions of the screen, used in setupWebView;
	 * each defaults to full size at the top left.
	 */
	private double webWidthScale = 1.0;
	private double webHeightScale = 1.0;
	private double webLeftScale = 0.0;
	private double webTopScale = 0.0;
	/**
	 * True when the config enables the top layout; buttons then come from the config's JSON and
	 * the fixed button fields are not created.
	 */
	private boolean customLayout = false;

    final Handler mainHandler = new Handler();

    /**
     * The activity's base ratio times its scale, set in onCreate; the fixed design offsets such as
     * 620, 200 and 445 are multiplied by it to give pixels.
     */
    float scaleFactor;
    private float screenWidth = 0;

	/**
	 * The header button types that the arguments give (LEFT_NAVIGATION, RIGHT_NAVIGATION).
	 */
	int leftNavigation, rightNavigation;

	/**
	 * Hands the site's settings to the host before a page of the site opens.
	 */
	void applySiteInfo(b6.AppConfig siteInfo) {
		fragmentListener.onAction(fragmentName, "apply_site_info", siteInfo);
	}

	/**
	 * Asks the host to run the commands with these ids ("1" updates the settings).
	 */
	void requestCommands(Context context, List<String> commands) {
		fragmentListener.onAction(fragmentName, "request_commands", commands);
	}

	/**
	 * Key listener for the web view when the config enables back-key handling: a back press steps
	 * back in the page history and consumes the key; with no history it finishes the activity and
	 * returns false, leaving the key unconsumed.
	 */
	private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				activity.finish();
			}
		}

		return false;
	}

	/**
	 * Loads url by one of three paths: the service url gets client id and secret headers,
	 * member-only pages with store tokens enabled get the store token header, and any other url
	 * loads without headers, possibly after a members parameter is added. A null or empty url does
	 * nothing.
	 */
	private void loadUrl() {
		if (null == url || url.equals("")) {
			return;
		}

		Map<String, String> headers = null;
		String serviceUrl = RootActivityImpl.appConfig.getServiceUrl();
		// Exact string match, so a service url with extra query text takes one of the other
		// branches.
		if (url.equals(serviceUrl)) {
			String clientId = RootActivityImpl.appConfig.getClientId();
			String clientSecret = RootActivityImpl.appConfig.getClientSecret();
			headers = new HashMap<String, String>();
			headers.put("X-Pallet-Client-Id", clientId);
			headers.put("X-Pallet-Client-Secret", clientSecret);
		} else if (RootActivityImpl.appConfig.isStoreTokenEnabled() && memberOnly) {
			// The token is stored per app key in local storage.
			String storeToken = AppFileStorage.getInstance(getContext()).getStoreToken(activity.appKey);
			headers = new HashMap<String, String>();
			headers.put("X-BizPalletStore-Token", storeToken);
			if (storeToken == "") {
				updateMembersUrl();
			}
		} else {
			// Only when the activity enables member parameters: without a member number the prefix
			// check in updateMembersUrl decides; otherwise the number is zero-padded to seven
			// digits, so 42 becomes 0000042, and appended unless a members parameter is already
			// present.
			if (activity.membersParamEnabled) {
				if (RootActivityImpl.userInfo.getMemberNumber().equals("")){
					updateMembersUrl();
				}else {
					String memberId = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberNumber()));
					if (!url.contains("&members")) {
						url = url + "&members=" + memberId;
					}
				}
			}
			// This branch loads without headers and returns, so the headers call at the end is
			// reached only from the two header branches.
			webView.loadUrl(url);
			// The replacement client passes link handling, page finish and certificate errors
			// through to webViewClient, so the footer updates and the scheme rules stay the same
			// for member pages.
			if (membersParamAdded) {
				webView.setWebViewClient(new WebViewClient(){
					// The home page's own handling of links, certificates and the footer stays.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return webViewClient.shouldOverrideUrlLoading(view, url);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						webViewClient.onPageFinished(view, url);
					}

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						webViewClient.onReceivedSslError(view, handler, error);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						String memberId = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
						if(!url.contains("&members")) {
							url = url + "&members=" + memberId;
						}
						super.onPageStarted(view, url, favicon);
					}
				});
			}

			return;
		}
		// headers is non-null here, since only the first two branches fall through to this line.
		webView.loadUrl(url, headers);
	}

	/**
	 * Goes back in the home screen's web page, where it has one.
	 */
	public void goBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
	}

	/**
	 * Wires the four footer buttons to back, forward, open-outside and reload on webView.
	 * layoutTopViews hides the footer whenever no web view was built, so these clicks only ever
	 * act on an existing page.
	 */
	private void setupFooterButtons() {
		ImageButton imageButton_Back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
		imageButton_Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
			}
		});
		ImageButton imageButton_Next = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
		imageButton_Next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goForward();
			}
		});
		ImageButton imageButton_Out = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
		imageButton_Out.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hands the current page address to whatever activity handles ACTION_VIEW for it,
				// outside this web view.
				Uri uri = Uri.parse(webView.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		ImageButton imageButton_Reload = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
		imageButton_Reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});
	}

	/**
	 * Clears the scroll view's and top frame's own backgrounds so that the root layout's
	 * background, loaded from home_bg.png in the app image directory, shows through behind all
	 * content.
	 */
	private void setupHomeBackground() {
		Activity act = (RootActivityImpl) getActivity();
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);
		scrollView.setBackground(null);
		topFrame.setBackground(null);

		File bg_file = new File(AppFileStorage.getInstance(act.getApplicationContext()).getImageDir() + "home_bg.png");
		Bitmap bitmap_home_bg = BitmapLoader.load(bg_file.getAbsolutePath());
		BitmapDrawable bd_home_bg = new BitmapDrawable(getResources(), bitmap_home_bg);
		rootLayout.setBackgroundDrawable(bd_home_bg);
	}

	/**
	 * Gives each button of the active mode its image and its position in the top frame; positions
	 * are fixed design offsets times prop, so with prop 0.5 the first recruit button's top is 620
	 * * 0.5 = 310 px.
	 */
	private void setupTopButtonImages() {
		FrameLayout.LayoutParams params = null;
		BitmapDrawable drawable;
		float prop = activity.getBaseRatio() * activity.getScale();

		if (activity.recruitMode) {
			Bitmap bitmapImgArbeit = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_arbeit.png").getAbsolutePath());
			Bitmap bitmapNewArbeit;
			// A scale of exactly 1 keeps the loaded bitmap; any other scale stretches it to the
			// full screen width and multiplies its height by the scale.
			if (activity.getScale() != 1.0f) {
				bitmapNewArbeit = BitmapScaler.scale(bitmapImgArbeit, activity.getScreenWidth(), bitmapImgArbeit.getHeight() * activity.getScale());
			} else {
				bitmapNewArbeit = bitmapImgArbeit;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewArbeit);
			arbeitButton.setBackgroundDrawable(drawable);

			Bitmap bitmapImgShainshou = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_shain.png").getAbsolutePath());
			Bitmap bitmapNewShainshou;
			if (activity.getScale() != 1.0f) {
				bitmapNewShainshou = BitmapScaler.scale(bitmapImgShainshou, activity.getScreenWidth(), bitmapImgShainshou.getHeight() * activity.getScale());
			} else {
				bitmapNewShainshou = bitmapImgShainshou;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewShainshou);
			shainButton.setBackgroundDrawable(drawable);

			Bitmap bitmapImgNight = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_night.png").getAbsolutePath());
			Bitmap bitmapNewNight;
			if (activity.getScale() != 1.0f) {
				bitmapNewNight = BitmapScaler.scale(bitmapImgNight, activity.getScreenWidth(), bitmapImgNight.getHeight() * activity.getScale());
			} else {
				bitmapNewNight = bitmapImgNight;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewNight);
			nightButton.setBackgroundDrawable(drawable);
			
			// 10 dp converted to pixels for the current display density, used as the gap under
			// each button.
			int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			int btnWidth = activity.getScreenWidth();
			// Full-width buttons with a 5.3 to 1 aspect; a 1080 px wide screen gives 1080 / 5.3 =
			// 203.77, truncated to 203 px tall.
			int btnHeight = (int)(activity.getScreenWidth()/5.3);
			params = new FrameLayout.LayoutParams(btnWidth, btnHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// The three buttons sit 140 design units apart (620, 760, 900); only the last gets the
			// larger bottom margin, which ends the scrollable content below it.
			params.topMargin = (int)(620 * prop);
			params.bottomMargin = marginTop;
			arbeitButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(btnWidth, btnHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.topMargin = (int)(760 * prop);
			params.bottomMargin = marginTop;
			shainButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(btnWidth, btnHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.topMargin = (int)(900 * prop);
			params.bottomMargin = (int)(110 * prop);
			nightButton.setLayoutParams(params);


		} else if (activity.zuttorideMode) {
			float mBaseProp = activity.getBaseRatio() * activity.getScale();
			Bitmap bitmapImgService = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_btn_m-1_service.png").getAbsolutePath());
			Bitmap bitmapNewService;
			if (activity.getScale() != 1.0f) {
				// Unlike recruit mode, both sides are multiplied by the same scale, keeping each
				// image's aspect; the layout params below take their size from the scaled bitmaps.
				bitmapNewService = BitmapScaler.scale(bitmapImgService, bitmapImgService.getWidth() * activity.getScale(), bitmapImgService.getHeight() * activity.getScale());
			} else {
				bitmapNewService = bitmapImgService;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewService);
			serviceButton.setBackgroundDrawable(drawable);
			Bitmap bitmapImgMember = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_btn_m-2_member.png").getAbsolutePath());
			Bitmap bitmapNewMember;
			if (activity.getScale() != 1.0f) {
				bitmapNewMember = BitmapScaler.scale(bitmapImgMember, bitmapImgMember.getWidth() * activity.getScale(), bitmapImgMember.getHeight() * activity.getScale());
			} else {
				bitmapNewMember = bitmapImgMember;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewMember);
			memberButton.setBackgroundDrawable(drawable);
			Bitmap bitmapImgStamp = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_btn_m-3_stamp.png").getAbsolutePath());
			Bitmap bitmapNewStamp;
			if (activity.getScale() != 1.0f) {
				bitmapNewStamp = BitmapScaler.scale(bitmapImgStamp, bitmapImgStamp.getWidth() * activity.getScale(), bitmapImgStamp.getHeight() * activity.getScale());
			} else {
				bitmapNewStamp = bitmapImgStamp;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewStamp);
			stampButton.setBackgroundDrawable(drawable);
			Bitmap bitmapImgColumn = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_btn_m-4_column.png").getAbsolutePath());
			Bitmap bitmapNewColumn;
			if (activity.getScale() != 1.0f) {
				bitmapNewColumn = BitmapScaler.scale(bitmapImgColumn, bitmapImgColumn.getWidth() * activity.getScale(), bitmapImgColumn.getHeight() * activity.getScale());
			} else {
				bitmapNewColumn = bitmapImgColumn;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewColumn);
			columnButton.setBackgroundDrawable(drawable);
			Bitmap bitmapImgNews = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"top_btn_m-5_news.png").getAbsolutePath());
			Bitmap bitmapNewNews;
			if (activity.getScale() != 1.0f) {
				bitmapNewNews = BitmapScaler.scale(bitmapImgNews, bitmapImgNews.getWidth() * activity.getScale(), bitmapImgNews.getHeight() * activity.getScale());
			} else {
				bitmapNewNews = bitmapImgNews;
			}
			drawable = new BitmapDrawable(getResources(), bitmapNewNews);
			newsButton.setBackgroundDrawable(drawable);

			// 1 dp in pixels; the bottom margins in this branch are multiples of it.
			int marginBase = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());

			params = new FrameLayout.LayoutParams(bitmapNewService.getWidth(), bitmapNewService.getHeight());
			params.gravity = Gravity.TOP;
			// Service, member and stamp share one row 435 design units down, placed left, centre
			// and right by gravity.
			params.topMargin = (int)(435 * mBaseProp);
			params.bottomMargin = marginBase * 16;
			serviceButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(bitmapNewMember.getWidth(), bitmapNewMember.getHeight());
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.topMargin = (int)(435 * mBaseProp);
			// Half a percent of the screen width, e.g. 5 px on a 1080 px screen, nudging the
			// centre button left.
			params.rightMargin = (int)(activity.getScreenWidth() * 0.005);
			params.bottomMargin = marginBase * 16;
			memberButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(bitmapNewStamp.getWidth(), bitmapNewStamp.getHeight());
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			params.topMargin = (int)(435 * mBaseProp);
			stampButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(bitmapNewColumn.getWidth(), bitmapNewColumn.getHeight());
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// The second row's top is 91.2 % of the screen width rather than a prop multiple; 1080
			// px gives 984 px.
			params.topMargin = (int)(activity.getScreenWidth() * 0.912);
			params.rightMargin = (int)(activity.getScreenWidth() * 0.005);
			columnButton.setLayoutParams(params);

			params = new FrameLayout.LayoutParams(bitmapNewNews.getWidth(), bitmapNewNews.getHeight());
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			params.topMargin = (int)(activity.getScreenWidth() * 0.912);
			params.bottomMargin = (int)(110 * mBaseProp);

			newsButton.setLayoutParams(params);
		} else {
			// Image names come from the activity; NavButton resolves each one in its
			// top-navigation category.
			String home_btn_1 = activity.homeButton1;
			String home_btn_2 = activity.homeButton2;
			String home_btn_3 = activity.homeButton3;
			String home_btn_4 = activity.homeButton4;
			String home_btn_5 = activity.homeButton5;


			navButton1.setImage(home_btn_1, NavButton.Category.NAVIGATION_TOP);
			stampButton.setImage(home_btn_2, NavButton.Category.NAVIGATION_TOP);
			navButton3.setImage(home_btn_3, NavButton.Category.NAVIGATION_TOP);
			columnButton.setImage(home_btn_4, NavButton.Category.NAVIGATION_TOP);
			newsButton.setImage(home_btn_5, NavButton.Category.NAVIGATION_TOP);

			int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			{
				// First row: two buttons each half the screen wide and a third of the width tall,
				// e.g. 540 x 360 px on a 1080 px screen.
				params = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() / 2f), (int)((activity.getScreenWidth() / 6f) * 2f));
				params.gravity = Gravity.TOP;
				params.topMargin = (int)(620f * prop);
				params.bottomMargin = marginTop;
				navButton1.setLayoutParams(params);

				params = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() / 2f), (int)((activity.getScreenWidth() / 6f) * 2f));
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				params.topMargin = (int)(620f * prop);
				params.bottomMargin = marginTop;
				stampButton.setLayoutParams(params);


				// Second-row height is a third of the width truncated, then times 0.801: on 1080
				// px, 1080 * 0.334 = 360.72 becomes 360, and 360 * 0.801 = 288.36 becomes 288 px.
				int h =  (int) ((int)(activity.getScreenWidth()*0.334) * 0.801);
				params = new FrameLayout.LayoutParams(activity.getScreenWidth() / 3, h);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// marginTop / 3 adds about 3 dp below the second row's design offset of 850 units.
				params.topMargin = (int)(850 * prop) + marginTop/3;
				navButton3.setLayoutParams(params);

				params = new FrameLayout.LayoutParams(activity.getScreenWidth() / 3, h);
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				params.topMargin = (int)(850 * prop) + marginTop/3;
				columnButton.setLayoutParams(params);

				params = new FrameLayout.LayoutParams(activity.getScreenWidth() / 3, h);
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				params.topMargin = (int)(850 * prop) + marginTop/3;
				// These params are the ones later applied to newsButton; the bottom margin set
				// here is replaced by one of the bar-dependent cases below before they are
				// applied.
				params.bottomMargin = (int)(110 * prop);
			}

			// Gives the last button room above the bottom bar: the tab bar height plus a net 35 dp
			// (50 minus 15) with a web footer, 50 dp with a bottom inset, the tab bar height when
			// the tab bar is shown, otherwise nothing.
			if (hasBottomBar) {
				int legacyBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
				int footerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				params.bottomMargin = activity.tabBar.getHeight() + (footerMargin - legacyBottomMargin);
			} else {
				if (hasBottomInset) {
					params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				}
				else if (fullHeightLayout) {
					params.bottomMargin = activity.tabBar.getHeight();
				} else {
					params.bottomMargin = 0;
				}
			}
			newsButton.setLayoutParams(params);
		}
	}

	/**
	 * Each button plays buttonAnimation first and navigates only in onAnimationEnd, so the move
	 * follows the press effect. Recruit and zuttoride buttons send fixed move actions to the host
	 * listener; default and configured buttons share buttonClickListener, which delegates to the
	 * activity.
	 */
	private void bindTopButtonClicks() {
		if (activity.recruitMode) {
			arbeitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle actArgs = new Bundle();
							actArgs.putString("MOVE_URL", activity.arbeitUrl);
							fragmentListener.onMove(fragmentName, "move_web", actArgs);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
					view.startAnimation(buttonAnimation);
				}
			});

			shainButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							applySiteInfo(RootActivityImpl.appConfig);
							Bundle actArgs = new Bundle();
							actArgs.putString("MOVE_URL", activity.shainUrl);
							fragmentListener.onMove(fragmentName, "move_web", actArgs);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
					view.startAnimation(buttonAnimation);
				}
			});

			nightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle actArgs = new Bundle();
							actArgs.putString("MOVE_URL", activity.nightUrl);
							fragmentListener.onMove(fragmentName, "move_web", actArgs);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
					view.startAnimation(buttonAnimation);
				}
			});
		} else if (activity.zuttorideMode) {
			serviceButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							// The shared member list is emptied before the host is asked to fetch
							// the member info and open the service loader.
							RootActivityImpl.zuttorideMember.clear();
							fragmentListener.onAction(fragmentName, "get_zuttoride_member_info", null);
							fragmentListener.onMove(fragmentName, "move_loadservice", null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			memberButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							RootActivityImpl.zuttorideMember.clear();
							fragmentListener.onMove(fragmentName, "move_zuttoride_login", null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			stampButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							fragmentListener.onMove(fragmentName, "move_stamp", null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			columnButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							Bundle actArgs = new Bundle();
							actArgs.putString("MOVE_URL", TopFragment.this.resources.getString(R.string.zuttoride_column_url));
							fragmentListener.onMove(fragmentName, "move_web", actArgs);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
					view.startAnimation(buttonAnimation);
				}
			});
			newsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					buttonAnimation.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							fragmentListener.onMove(fragmentName, "move_news", null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});
					view.startAnimation(buttonAnimation);
				}
			});
		} else {

			// A custom layout's buttons exist only as tagged children of the top frame, created by
			// addConfiguredButtons, so they are found by tag here.
			if (customLayout) {
				ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
				FrameLayout frameLayout = (FrameLayout) scv_home.findViewById(R.id.top_frame);

				for (String tag : buttonTags) {
					NavButton button = (NavButton)frameLayout.findViewWithTag(tag);
					button.setOnClickListener(buttonClickListener);
				}

				return;
			}

			navButton1.setOnClickListener(buttonClickListener);
			stampButton.setOnClickListener(buttonClickListener);
			navButton3.setOnClickListener(buttonClickListener);
			columnButton.setOnClickListener(buttonClickListener);
			newsButton.setOnClickListener(buttonClickListener);
		}
	}

	/**
	 * Creates buttons from the config's JSON, reading keys button1, button2 and so on until the
	 * first missing number. Each entry gives an image type and x and y positions as screen
	 * fractions; entries with top_visible false are skipped but still advance the index.
	 * Afterwards, the button placed lowest gets a bottom margin that clears the bottom bar.
	 */
	private void addConfiguredButtons() {
		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout) scv_home.findViewById(R.id.top_frame);

		if (buttonTags != null && buttonTags.size() > 0) {
			buttonTags.clear();
		}
		buttonTags = new ArrayList<>();

		int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
		int i = 0;
		int tidx = 1;
		String topName = "";

		try {
			JSONObject buttonJson = RootActivityImpl.appConfig.getButtons();
			while (buttonJson.has("button" + String.valueOf(tidx))) {
				String imageName = buttonJson.getJSONObject("button" + String.valueOf(tidx)).getString("type");
				double xPos = buttonJson.getJSONObject("button" + String.valueOf(tidx)).getDouble("x_position");
				double yPos = buttonJson.getJSONObject("button" + String.valueOf(tidx)).getDouble("y_position");
				// JSONObject.isNull is true for a missing key as well as for null, so an entry
				// without top_visible counts as visible.
				boolean isTopDisp = buttonJson.getJSONObject("button" + String.valueOf(tidx)).isNull("top_visible") ? true :
														 buttonJson.getJSONObject("button" + String.valueOf(tidx)).getBoolean("top_visible");
				if (!isTopDisp) {
					tidx = tidx + 1;
					continue;
				}

				// Removes any ',false' or ',true' text from the type, so 'coupon,true' becomes
				// 'coupon' before it is used as an image name.
				if (imageName.contains(",false"))	{ imageName = imageName.replace(",false", "");}
				if (imageName.contains(",true")) 	{ imageName = imageName.replace(",true", "");}
				NavButton btn = new NavButton(getActivity());
				btn.setImage(imageName, NavButton.Category.NAVIGATION_TOP);
				btn.setTag("button"+String.valueOf(tidx));

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.TOP;

				// Buttons are pushed below the banner or web area when the layout style is not
				// free and at least one of those is on; otherwise y is a plain fraction of the
				// usable height.
				boolean isLogoApplied =
						LayoutStyleHelper.getInstance(getActivity()).getStyle() !=
								LayoutStyleHelper.Style.LAYOUT_STYLE_FREE &&
								(topLayoutEnabled || bottomLayoutEnabled);

				if (isLogoApplied) {
					// Both banner and web view on: 620 units plus the screen height, minus 200
					// units, plus yPos of 445 units. With scaleFactor 0.5, height 1920 and yPos
					// 0.5 that gives 310 + 1920 - 100 + 111 = 2241 px.
					if (topLayoutEnabled && bottomLayoutEnabled) {
						params.topMargin = ((int) (620 * scaleFactor) + activity.getScreenHeight())
						                  - ((int) (200 * scaleFactor))
						                  + ((int) (445 * scaleFactor * yPos));
					} else if (!topLayoutEnabled) {
						params.topMargin = activity.getScreenHeight()
							             - ((int) (200 * scaleFactor))
						                 + ((int) (445 * scaleFactor * yPos));
					} else {
						// Only the banner on: start after 536 units times the banner height
						// fraction plus 74, 33 or 11 units depending on large banner and page
						// control, then add yPos times 445 units at full height or 645 units
						// otherwise.
						if (useLargeBanner && showPageControl) {
							params.topMargin = (int) (536 * scaleFactor * bannerHeightScale + 74f * scaleFactor)
									+ ((int) (fullHeightLayout ? 445f * scaleFactor * yPos : 645f * scaleFactor * yPos));
						} else if (useLargeBanner && !showPageControl || !useLargeBanner && showPageControl) {
							params.topMargin = (int) (536 * scaleFactor * bannerHeightScale + 33f * scaleFactor)
									+ ((int) (fullHeightLayout ? 445f * scaleFactor * yPos : 645f * scaleFactor * yPos));
						} else {
							params.topMargin = (int) (536 * scaleFactor * bannerHeightScale + 11f * scaleFactor)
									+ ((int) (fullHeightLayout ? 445f * scaleFactor * yPos : 645f * scaleFactor * yPos));
						}
					}
				} else {
					if (hasBottomBar) {
						// With no banner offset, yPos scales the screen height minus 200 units,
						// except when the layout is not full height and has no web footer, where
						// the whole screen height is used.
						params.topMargin = (int) ((activity.getScreenHeight() - (200 * scaleFactor)) * yPos);
					} else {
						if (!fullHeightLayout) {
							params.topMargin = (int) (activity.getScreenHeight() * yPos);
						} else {
							params.topMargin = (int) ((activity.getScreenHeight() - (200 * scaleFactor)) * yPos);
						}
					}
				}
				// xPos is a fraction of the screen width: 0.25 on a 1080 px screen gives a 270 px
				// left margin.
				params.leftMargin = (int) (activity.getScreenWidth() * xPos);
				params.bottomMargin = marginTop;
				btn.setLayoutParams(params);
				frameLayout.addView(btn);

				// Tracks the button with the largest top margin, the first one winning ties; since
				// i starts at 0, a button whose top margin is 0 never becomes the candidate.
				if (i < params.topMargin) {
					i = params.topMargin;
					topName = "button" + String.valueOf(tidx);
				}
				buttonTags.add("button" + String.valueOf(tidx));
				tidx++;
			}

			// With no candidate, no button gets the bottom-bar margin and the method ends.
			if (topName.length() == 0) {
				return;
			}
			NavButton btnNaviBar = (NavButton) frameLayout.findViewWithTag(topName);
			FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) btnNaviBar.getLayoutParams();

			// Same bottom-bar rule as for the last fixed button in setupTopButtonImages.
			if (hasBottomBar) {
				int legacyBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
				int footerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				params2.bottomMargin = activity.tabBar.getHeight() + (footerMargin - legacyBottomMargin);
			} else {
				if (hasBottomInset) {
					params2.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
				}
				else if (fullHeightLayout) {
					params2.bottomMargin = activity.tabBar.getHeight();
				} else {
					params2.bottomMargin = 0;
				}
			}

			btnNaviBar.setLayoutParams(params2);


		} catch (JSONException e) {
		}
	}

	/**
	 * Creates empty NavButtons for the active mode and adds them to the top frame in order; their
	 * images and positions come later from setupTopButtonImages. Returns at once for a custom
	 * layout, whose buttons come from addConfiguredButtons.
	 */
	private void createTopButtons() {
		if (customLayout) {
			return;
		}

		RootActivityImpl act = (RootActivityImpl) getActivity();
		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout) scv_home.findViewById(R.id.top_frame);

		if (act.recruitMode) {
			arbeitButton = new NavButton(getActivity());
			shainButton = new NavButton(getActivity());
			nightButton = new NavButton(getActivity());

			frameLayout.addView(arbeitButton);
			frameLayout.addView(shainButton);
			frameLayout.addView(nightButton);
		} else if (act.zuttorideMode) {
			serviceButton = new NavButton(getActivity());
			memberButton = new NavButton(getActivity());
			stampButton = new NavButton(getActivity());
			columnButton = new NavButton(getActivity());
			newsButton = new NavButton(getActivity());

			frameLayout.addView(serviceButton);
			frameLayout.addView(memberButton);
			frameLayout.addView(stampButton);
			frameLayout.addView(columnButton);
			frameLayout.addView(newsButton);
		} else {
			navButton1 = new NavButton(getActivity());
			stampButton = new NavButton(getActivity());
			navButton3 = new NavButton(getActivity());
			columnButton = new NavButton(getActivity());
			newsButton	= new NavButton(getActivity());

			frameLayout.addView(navButton1);
			frameLayout.addView(stampButton);
			frameLayout.addView(navButton3);
			frameLayout.addView(columnButton);
			frameLayout.addView(newsButton);
		}
	}

	/**
	 * Sets up the slideshow: swaps in a scroller whose duration can be set, sizes the frame, fills
	 * the adapter from the config's top images, and either starts looping auto-scroll or just
	 * keeps the dots in step with page changes.
	 */
	private void setupImagePager() {
		float prop = activity.getBaseRatio() * activity.getScale();

		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivity().getResources().getDisplayMetrics());

		pageDelayMs = activity.slideInterval;

		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout topImgFrame = (FrameLayout) scv_home.findViewById(R.id.top_image);

		imagePager = (ViewPager) topImgFrame.findViewById(R.id.viewPager);
		imagePager.setBackground(null);

		// Replace the pager's internal scroller so the slide duration can be controlled
		try {
			Field mScroller;

			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			// ViewPager keeps its Scroller in a private field; reflection replaces it with an
			// AutoScroller so slide durations can be set. If the field lookup fails, pageScroller
			// stays null and every duration change elsewhere is skipped by its null check.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			pageScroller = new AutoScroller(imagePager.getContext(), interpolator);
			mScroller.set(imagePager, pageScroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		int imgWidth = activity.getScreenWidth();
		// The default banner is 580 design units tall; a custom layout uses 536 units times the
		// height fraction plus 44 units (large banner) or 11, e.g. prop 0.5, fraction 1, large:
		// 268 + 22 = 290 px.
		int imgHeight = (int) (580 * prop);

		if (RootActivityImpl.appConfig.isTopLayoutEnabled()) {
			imgWidth = (int) (imgWidth * bannerWidthScale);
			if (useLargeBanner) {
				imgHeight = (int) (536 * prop * bannerHeightScale + 44f * prop);
			} else {
				imgHeight = (int) (536 * prop * bannerHeightScale + 11f * prop);
			}
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgHeight);

		// Zuttoride mode replaces the size with 96 % of imgWidth by a quarter of the screen width,
		// e.g. 1036 x 270 px on a full-width 1080 px screen, with its own margins.
		if (activity.zuttorideMode) {
			int frameHeight = (int)(activity.getScreenWidth() * 0.25);

			int frameWidth = (int)(imgWidth * 0.96);

			params = new LinearLayout.LayoutParams(frameWidth, frameHeight);
			params.topMargin = (int)(877 * prop);
			params.bottomMargin = (int)(activity.getScreenWidth() * 0.15);
			params.leftMargin = (int) (14 * prop);
		}

		topImgFrame.setLayoutParams(params);

		pageCount = RootActivityImpl.appConfig.getTopImages().size();
		try {
			pagerAdapter = new ImagePagerAdapter(getActivity());
			for (int i = 0; i < pageCount; i++) {
				StampPoint stampPoint = RootActivityImpl.appConfig.getTopImages().get(i);
				pagerAdapter.addImage(stampPoint.getImageUrl());
			}

			// Auto-scroll needs looping enabled and at least two images; with a single image or
			// looping off, the pager only updates the dots on page change.
			if (activity.slideLoop && pageCount > 1) {
				// An extra copy of the first image lets the slideshow wrap around
				if (pageCount > 2) {
					StampPoint stampPoint = RootActivityImpl.appConfig.getTopImages().get(0);
					pagerAdapter.addImage(stampPoint.getImageUrl());
				}
				imagePager.setAdapter(pagerAdapter);
				scheduleAutoScroll(imagePager);

				// A drag during auto-scroll cancels the timer; on lift the timer restarts with a
				// 100 ms slide, and if the user is on the last item it restarts from page 0.
				// Returning false leaves the touch to the pager.
				imagePager.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent evt) {
						if (evt.getActionMasked() == MotionEvent.ACTION_MOVE && autoScrolling) {
							userTouching = true;
							cancelAutoScroll();
							return false;
						}
						if (evt.getAction() == MotionEvent.ACTION_UP) {
							if (userTouching) {
								if (pageScroller != null) {
									pageScroller.setDuration(100);
								}
								if (imagePager.getCurrentItem() >= pageCount - 1) {
									pageWrapped = true;
									delayMs = 100;
									currentPage = 0;
								}
								scheduleAutoScroll(imagePager);
							}
						}
						return false;
					}
				});

			} else {
				imagePager.setAdapter(pagerAdapter);
				imagePager.setOnPageChangeListener(pageChangeListener);
			}
			imagePager.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
		}
	}

	/**
	 * Zuttoride-only user image slot: shows the default home_upload image, or, when a path was
	 * saved, the picked image loaded by Glide with the default as placeholder. A tap opens an
	 * image chooser whose result arrives as request 1 in onActivityResult; a long press offers to
	 * clear the saved image.
	 */
	private void setupUploadImage() {
		float prop = activity.getBaseRatio() * activity.getScale();

		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout topFrame = (FrameLayout) scv_home.findViewById(R.id.top_frame);

		int imgWidth = activity.getScreenWidth();
		int imgHeight = (int) (500 * prop);
		// The top frame is sized to the full width by 500 design units before the image view is
		// added to it.
		topFrame.setLayoutParams(new FrameLayout.LayoutParams(imgWidth, imgHeight));
		uploadBitmap = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"zuttoride/home_upload.png").getAbsolutePath());
		if (activity.getScale() != 1.0f) {
			uploadBitmap = BitmapScaler.scale(uploadBitmap, activity.getScreenWidth(), uploadBitmap.getHeight() * activity.getScale());
		}

		uploadImageView = new ImageView(getActivity());
		uploadImageView.setImageBitmap(uploadBitmap);
		uploadImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

 		String filePath = AppFileStorage.getInstance(getContext()).getUploadImagePath();
		if (null != filePath && !filePath.equals("")) {
			Glide.with(getContext()).load(filePath).skipMemoryCache(false).dontAnimate().placeholder(new BitmapDrawable(getContext().getResources(), uploadBitmap)).into(uploadImageView);

		}

		// The view keeps the default bitmap's size, so any picked image is fitted into it by
		// CENTER_CROP.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				uploadBitmap.getWidth(),
				uploadBitmap.getHeight());
		uploadImageView.setLayoutParams(params);


		uploadImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		        documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		        documentIntent.setType("image/*");
				Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				pickIntent.setType("image/*");
				// The chooser offers document picking first and the media-store picker as an extra
				// choice, both limited to images.
				Intent chooserIntent = Intent.createChooser(documentIntent, "Select Image");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
				startActivityForResult(chooserIntent, 1);
			}
		});

		uploadImageView.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				// Acts only when a saved path exists, so a long press on the default image shows
				// no dialog.
				if (!AppFileStorage.getInstance(TopFragment.this.getContext()).getUploadImagePath().equals("")){
					String title = TopFragment.this.resources.getString(R.string.dialog_confirm_title);
					String message = TopFragment.this.resources.getString(R.string.dialog_confirm_delete);
					String btnOkLabel = TopFragment.this.resources.getString(R.string.dialog_button_yes);
					String btnCancelLabel = TopFragment.this.resources.getString(R.string.dialog_button_cancel);

					new AlertDialog.Builder(TopFragment.this.getActivity())
							.setTitle(title)
							.setMessage(message)
							.setPositiveButton(btnOkLabel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Confirming restores the default bitmap and clears the saved
									// path, so later builds show the default too.
									uploadImageView.setImageBitmap(uploadBitmap);
									AppFileStorage.getInstance(TopFragment.this.getActivity()).setUploadImagePath("");
								}
							})
							.setNegativeButton(btnCancelLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show()
							.setCancelable(false);
				}

				return false;
			}
		});

		topFrame.addView(uploadImageView);
	}

	/**
	 * Adds one dot per configured top image, not counting the looping copy, below the pager, with
	 * this fragment receiving dot taps.
	 */
	private void setupPageControl() {
		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		LinearLayout imageFrame = (LinearLayout) scv_home.findViewById(R.id.top_image_frame);

		pageControl = new PageControlView(getActivity());
		pageControl.setOnPageControlListener(this);

		int dotCnt = RootActivityImpl.appConfig.getTopImages().size();

		for (int i = 0; i < dotCnt; i++) {
			pageControl.addDot();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;


		pageControl.setLayoutParams(params);
		imageFrame.addView(pageControl);
	}

	/**
	 * Chooses the start url from the config, creates the web view with this fragment's clients and
	 * settings, loads the page, and places the view in the top frame sized by the web fractions.
	 */
	private void setupWebView() {
		String deviceName  = RootActivityImpl.appConfig.nameOf(RootActivityImpl.appConfig.getTerminalCode());
		// With no web url in the config: service top or a terminal named Payment uses the service
		// url; a top type other than '1' that is not a web top uses the home url, or the top url
		// when none is set; otherwise url stays the null web url and loadUrl does nothing.
		if (RootActivityImpl.appConfig.getWebUrl() == null) {
			if ( RootActivityImpl.appConfig.isServiceTop()
					|| deviceName.equals("Payment") ){
				url = RootActivityImpl.appConfig.getServiceUrl();
			} else if (!RootActivityImpl.appConfig.getTopType().equals("1") && !RootActivityImpl.appConfig.isWebTop() ){
				// The assignment inside the condition sets url to the home url before it is
				// tested, so an empty home url falls through to the top url.
				if (!RootActivityImpl.appConfig.hasHomeUrl() || (url = RootActivityImpl.appConfig.getHomeUrl()).equals("") || url == null) {
					url = RootActivityImpl.appConfig.getTopUrl();
				}
			} else {
				url = RootActivityImpl.appConfig.getWebUrl();
			}
		} else {
			url = RootActivityImpl.appConfig.getWebUrl();
		}
		// Saved before loadUrl can append a members parameter to url.
		initialUrl = url;

		ScrollView scv_home = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout frameLayout = (FrameLayout) scv_home.findViewById(R.id.top_frame);

		webView = new ScrollAwareWebView(getActivity());
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsHidePrompt(){
				String title = TopFragment.this.getActivity().getResources().getString(R.string.dialog_error_title);
				String message = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String closeButtonTitle = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_close);

				activity.showAlert(title, message, closeButtonTitle);
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				String title = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_title);
				String message = TopFragment.this.getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String btnOkLabel = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_yes);
				String btnCancelLabel = TopFragment.this.getActivity().getResources().getString(R.string.dialog_button_no);

			new AlertDialog.Builder(TopFragment.this.getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(btnOkLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
							}
						})
					.setNegativeButton(btnCancelLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						})
					.show()
					.setCancelable(false);

		}});
        if (RootActivityImpl.appConfig.handlesBackKey()) {
            webView.setOnKeyListener(this::handleBackKey);
        }
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Appends a fixed app marker to the platform's default user agent string.
		final String userAgent = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(userAgent + " PalletApp");

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		int version = Build.VERSION.SDK_INT;
		webView.getSettings().setDisplayZoomControls(false);

		// Below API 24 the geolocation database needs a path; a private 'localstorage' directory
		// is created for it.
		if (version < 24) {
			File cacheDirPath = getActivity().getDir("localstorage", 0);
			if (!cacheDirPath.exists()) {
				cacheDirPath.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(cacheDirPath.getPath());
		}
		webView.getSettings().setGeolocationEnabled(true);

		// The page starts loading before the view has layout params or a parent; it is added to
		// the frame at the end.
		loadUrl();


		webView.setScrollContainer(true);

		// Height left for the page: the screen height minus 200 units, or with a web footer minus
		// the tab bar, a net 25 dp of footer room and the header. Height 1920, scaleFactor 0.5 and
		// fractions of 1 give 1820 px without a footer.
		float headerMargin = 200 * scaleFactor;
		if (hasBottomBar) {
			int legacyTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());
			int footerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			headerMargin = activity.tabBar.getHeight() + (footerMargin - legacyTopMargin) + activity.headerFragment.getHeaderHeight();
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * webWidthScale),
				(int) ((activity.getScreenHeight() - headerMargin) * webHeightScale));
		params.gravity = Gravity.TOP;
		// Under a non-free style with the banner on, the page starts 620 units down plus
		// webTopScale of the usable height; otherwise it starts at webTopScale of the usable or
		// full height.
		if (LayoutStyleHelper.getInstance(getActivity()).getStyle() !=
				LayoutStyleHelper.Style.LAYOUT_STYLE_FREE &&
				                                          topLayoutEnabled) {
			params.topMargin = (int) (620 * scaleFactor) + (int) (((activity.getScreenHeight() - (200 * scaleFactor)) * webTopScale));
		} else {
			params.topMargin = (int) ((fullHeightLayout ? activity.getScreenHeight() - (200 * scaleFactor) :  activity.getScreenHeight()) * webTopScale);
		}
		params.leftMargin = (int) (activity.getScreenWidth() * webLeftScale);
		webView.setLayoutParams(params);

		frameLayout.addView(webView);
	}

	/**
	 * Builds the top screen in the order its parts depend on: zuttoride mode uses a fixed set;
	 * otherwise the banner comes first, then the web view, background and buttons, and last the
	 * footer, which is styled only when a web view exists and a bottom bar or inset applies.
	 * setupWebView must run before the footer check, which reads webView.
	 */
	private void layoutTopViews() {
		if (activity.zuttorideMode) {
			LinearLayout imageFrame = (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);

			imageFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			setupHomeBackground();
			setupUploadImage();
			createTopButtons();
			setupTopButtonImages();
			bindTopButtonClicks();
			setupImagePager();
			// No web page here, so no footer.
			rootLayout.findViewById(R.id.top_footer).setVisibility(View.GONE);
		} else {


			LinearLayout imageFrame
					= (LinearLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.top_image_frame);

			// The banner is shown when the config enables it, or by default when neither custom
			// nor legacy layout is in use.
			if (topLayoutEnabled ||
			    (!customLayout && !legacyLayout)) {
				setupImagePager();


				if (showPageControl) {
					setupPageControl();
				}

				int marginLeft = 0;
				int marginTop = 0;
				if (RootActivityImpl.appConfig.isTopLayoutEnabled()) {
					marginLeft = (int) (activity.getScreenWidth() * bannerLeftScale);
					// Only the 'free' banner style gets a top offset, as a fraction of the usable
					// or full height.
					if (RootActivityImpl.appConfig.getBannerStyle().equals("free")) {
						marginTop = (int) ((fullHeightLayout ? activity.getScreenHeight() - (200 * scaleFactor) : activity.getScreenHeight()) * bannerTopScale);
					}
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = marginTop;
				params.leftMargin = marginLeft;
				imageFrame.setLayoutParams(params);
			} else {
				imageFrame.setVisibility(View.GONE);
			}

			// The web view is built for custom layouts that enable it and for the legacy layout.
			if (bottomLayoutEnabled ||
					(!customLayout && legacyLayout)) {
				setupWebView();
			}

			setupHomeBackground();
			// Buttons are built for custom layouts that enable them (from the config) and for the
			// default layout (from the fixed images).
			if (footerEnabled ||
			    (!customLayout && !legacyLayout)) {
				createTopButtons();
				if (customLayout) {
					addConfiguredButtons();
				} else {
					setupTopButtonImages();
				}

				bindTopButtonClicks();
			}

			// The footer belongs to the home screen's web page.
			if (webView != null && (hasBottomBar ||
			    hasBottomInset)) {
				BitmapDrawable drawable;
				ImageButton imageButton_Back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
				Bitmap bitmapImgBack = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_back.png").getAbsolutePath());
				drawable = new BitmapDrawable(resources, bitmapImgBack);
				Bitmap bitmapImgBackDisabled = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_back_disabled.png").getAbsolutePath());
				BitmapDrawable bd_drawable = new BitmapDrawable(resources, bitmapImgBackDisabled);

				// State lists show the disabled image whenever onPageFinished disables back or
				// forward; out and reload have only an enabled image.
				StateListDrawable stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_enabled}, drawable);
				stateList.addState(new int[]{-android.R.attr.state_enabled}, bd_drawable);
				imageButton_Back.setImageDrawable(stateList);

				ImageButton imageButton_Next = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
				Bitmap bitmapImgNext = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_next.png").getAbsolutePath());
				drawable = new BitmapDrawable(resources, bitmapImgNext);
				Bitmap bitmapImgNextDisabled = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_next_disabled.png").getAbsolutePath());
				bd_drawable = new BitmapDrawable(resources, bitmapImgNextDisabled);

				stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_enabled}, drawable);
				stateList.addState(new int[]{-android.R.attr.state_enabled}, bd_drawable);
				imageButton_Next.setImageDrawable(stateList);

				ImageButton imageButton_Out = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button3);
				Bitmap bitmapImgOut = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_out.png").getAbsolutePath());
				drawable = new BitmapDrawable(resources, bitmapImgOut);

				stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_enabled}, drawable);
				imageButton_Out.setImageDrawable(stateList);

				ImageButton imageButton_Reload = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button4);
				Bitmap bitmapImgReload = BitmapLoader.load(new File(AppFileStorage.getInstance(activity.getApplicationContext()).getImageDir()+"web/homepage_controll_reload.png").getAbsolutePath());
				drawable = new BitmapDrawable(resources, bitmapImgReload);

				stateList = new StateListDrawable();
				stateList.addState(new int[]{android.R.attr.state_enabled}, drawable);
				imageButton_Reload.setImageDrawable(stateList);

				LinearLayout bottomFooter = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
				// The footer is 50 dp tall at the parent's bottom; above a tab bar it sits at the
				// tab bar height minus 15 dp.
				if (hasBottomBar) {
					int legacyBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
					int footerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
					RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, footerMargin);
					footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					footerParams.bottomMargin = activity.tabBar.getHeight() - legacyBottomMargin;
					bottomFooter.setLayoutParams(footerParams);
				} else {
					int footerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
					RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, footerMargin);
					footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bottomFooter.setLayoutParams(footerParams);
				}
			} else {
				LinearLayout bottomFooter = (LinearLayout) rootLayout.findViewById(R.id.top_footer);
				bottomFooter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the page to its start address and loads it again; does nothing when no web view was
	 * built.
	 */
	public void reloadTopUrl() {
		if (webView == null) {
			return;
		}
		if (initialUrl != null) {
			url = initialUrl;
		}
		loadUrl();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Handles the chooser started by the upload image tap: resolves the picked uri to a file path,
	 * shows that image and saves the path for later builds. A null path leaves the view as it was;
	 * a cancelled pick with no data throws and is caught.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			try {
				Uri uri = data.getData();
				String path = BitmapScaler.getPathFromUri(this.getContext(), uri, getContext().getContentResolver());

				if (path == null) {
					return;
				}
				Bitmap bitmap = BitmapLoader.load(path);
				uploadImageView.setImageBitmap(bitmap);
				AppFileStorage.getInstance(getActivity()).setUploadImagePath(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Reads everything the layout depends on: the activity, scaleFactor, header button types from
	 * the arguments, and the layout switches from the activity and config. A custom layout takes
	 * its switches and fractions from the config; the legacy layout turns off the banner and
	 * buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentName  = "TopFragment";
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		screenWidth = activity.getScreenWidth();
		scaleFactor = activity.getBaseRatio() * activity.getScale();

		if(activity != null){
			activity.lostPointPending = false;
			activity.refreshHeader();

			Bundle bundle = getArguments();
			activity.pageDepth = 0;
			if (bundle != null && activity.headerFragment != null) {
				leftNavigation = bundle.getInt("LEFT_NAVIGATION");
				activity.headerFragment.setLeftButtonType(leftNavigation);
				activity.headerFragment.setLeftButtonAction(leftNavigation);
				rightNavigation = bundle.getInt("RIGHT_NAVIGATION");
				activity.headerFragment.setRightButtonType(rightNavigation);
				activity.headerFragment.setRightButtonAction(rightNavigation);
			}

			if (activity.tabBar != null && !activity.isFinishing()) {
				activity.setFooterVisible(true);
			}

			navigationVisible = activity.showNavigation;
			legacyLayout = activity.legacyTop;
			fullHeightLayout = activity.showTabBar;
			// A web footer forces full height and marks the bottom bar, whatever the tab-bar
			// setting is.
			if (RootActivityImpl.appConfig.isWebFooterEnabled()) {
				fullHeightLayout = true;
				hasBottomBar = true;
			}
			if (RootActivityImpl.appConfig.isBottomInset()) {
				hasBottomInset = true;
			}
			customLayout = RootActivityImpl.appConfig.isTopLayoutEnabled();
			if (customLayout) {
				topLayoutEnabled     = RootActivityImpl.appConfig.isImageEnabled();
				bottomLayoutEnabled  = RootActivityImpl.appConfig.isWebEnabled();
				footerEnabled        = RootActivityImpl.appConfig.isButtonEnabled();
				bannerWidthScale     = RootActivityImpl.appConfig.getBannerWidth();
				bannerHeightScale    = RootActivityImpl.appConfig.getBannerHeight();
				bannerLeftScale      = RootActivityImpl.appConfig.getBannerLeft();
				bannerTopScale       = RootActivityImpl.appConfig.getBannerTop();
				useLargeBanner       = RootActivityImpl.appConfig.isLargeBanner();
				showPageControl      = RootActivityImpl.appConfig.hasPageControl();
				webWidthScale        = RootActivityImpl.appConfig.getWebWidth();
				webHeightScale       = RootActivityImpl.appConfig.getWebHeight();
				webLeftScale         = RootActivityImpl.appConfig.getWebLeft();
				webTopScale          = RootActivityImpl.appConfig.getWebTop();
			} else if (legacyLayout) {
				topLayoutEnabled = false;
				footerEnabled = false;
			}
		}
	}

	/**
	 * Returns the existing root when one was built, detaching it from any old parent first, so
	 * inflation and the build thread happen once per fragment instance. On the first call it
	 * inflates the root and starts the thread; the views inside are filled when run posts
	 * layoutTopViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity.updateBadge(activity.appKey, AppFileStorage.getInstance(getContext()).getBadgeValue(activity.appKey));


		// Without a container no view is returned and nothing is built.
		if (container == null) {
			return null;
		} else if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (null != parent) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		if (rootLayout == null) {



			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);
			buttonAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

			new Thread(this).start();
		}
		// The lost-point notice is marked shown in storage the first time an id exists; it is
		// displayed only if the activity also has it pending.
		String lostPtId = AppFileStorage.getInstance(activity).getLostPointId(activity.appKey);

		if (!lostPtId.isEmpty() && !AppFileStorage.getInstance(activity).isLostPointShown()) {
			AppFileStorage.getInstance(activity).setLostPointShown(true);
			
			if (activity.lostPointPending) {
				activity.showLostPoint();
			}
		}
		return rootLayout;
	}

	/**
	 * Stops work before releasing views: the web view stops loading and loses its clients before
	 * destroy, then listeners and images are released, the pending slide task is removed and the
	 * root is emptied. With rootLayout null, a later onCreateView on this instance would build
	 * again.
	 */
	@Override
	public void onDestroy() {

		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}
		if (webViewClient != null) {
			webViewClient = null;
		}

		if (placeholderImage != null) {
			placeholderImage.setImageDrawable(null);
			placeholderImage.setBackgroundDrawable(null);
			placeholderImage = null;
		}
		if (uploadImageView != null) {
			uploadImageView.setOnClickListener(null);
			uploadImageView.setImageDrawable(null);
			uploadImageView.setBackgroundDrawable(null);
			uploadImageView = null;
		}
		if (uploadBitmap != null) {
			uploadBitmap.recycle();
			uploadBitmap = null;
		}

		if (pageControl != null) {
			pageControl.clearDots();
			pageControl = null;
		}
		if (navButton1 != null) {
			navButton1.setOnClickListener(null);
			navButton1.releaseImages();
			navButton1 = null;
		}
		if (stampButton != null) {
			stampButton.setOnClickListener(null);
			stampButton.releaseImages();
			stampButton = null;
		}
		if (navButton3 != null) {
			navButton3.setOnClickListener(null);
			navButton3.releaseImages();
			navButton3 = null;
		}
		if (columnButton != null) {
			columnButton.setOnClickListener(null);
			columnButton.releaseImages();
			columnButton = null;
		}
		if (newsButton != null) {
			newsButton.setOnClickListener(null);
			newsButton.releaseImages();
			newsButton = null;
		}
		if (buttonClickListener != null) {
			buttonClickListener = null;
		}
		if (arbeitButton != null) {
			arbeitButton.setBackgroundDrawable(null);
			arbeitButton.releaseImages();
			arbeitButton = null;
		}
		if (nightButton != null) {
			nightButton.setBackgroundDrawable(null);
			nightButton.releaseImages();
			nightButton = null;
		}
		if (shainButton != null) {
			shainButton.setBackgroundDrawable(null);
			shainButton.releaseImages();
			shainButton = null;
		}
		if (serviceButton != null) {
			serviceButton.setBackgroundDrawable(null);
			serviceButton.releaseImages();
			serviceButton = null;
		}
		if (memberButton != null) {
			memberButton.setBackgroundDrawable(null);
			memberButton.releaseImages();
			memberButton = null;
		}
		if (pageScroller != null) {
			pageScroller = null;
		}
		if (pagerAdapter != null) {
			pagerAdapter.clearImages();
			pagerAdapter = null;
		}
		if (imagePager != null) {
			imagePager.setOnTouchListener(null);
			imagePager.setOnPageChangeListener(null);
			imagePager.setAdapter(null);
			imagePager = null;
		}
		if (pageChangeListener != null) {
			pageChangeListener = null;
		}
		if (autoScrollTask != null) {
			// Removes only the current slide task, whereas cancelAutoScroll clears every message
			// on this handler.
			handler.removeCallbacks(autoScrollTask);
			autoScrollTask = null;
		}
		if (rootLayout != null) {
			rootLayout.setBackgroundDrawable(null);
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();

		RootActivityImpl.topShown = false;
	}

	/**
	 * Detaches the kept root from its parent so onCreateView can hand it to a new container.
	 */
	@Override
	public void onDestroyView() {
		activity.topActive = false;

		super.onDestroyView();
		if (rootLayout != null) {
			ViewGroup cont = (ViewGroup) rootLayout.getParent();
			if (cont == null)
				return;
			cont.removeView(rootLayout);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Each time the screen appears: scrolls to the top, resets the activity's navigation state,
	 * restores the header buttons, sets tab-bar visibility, sends a screen view, then reloads the
	 * web page.
	 */
	@Override
	public void onResume() {
		super.onResume();

		activity.updateBadge(activity.appKey, AppFileStorage.getInstance(getContext()).getBadgeValue(activity.appKey));

		if (activity != null) {
			final ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			scrollView.fullScroll(View.FOCUS_UP);
			activity.lostPointPending = false;
			activity.refreshHeader();

			activity.setHeaderVisible(true);

			activity.topActive = true;
			activity.menuShown = false;
			activity.subPageShown = false;
			activity.pageDepth = 0;

			if (activity.headerFragment != null) {
				// A negative stored type falls back to 0 on the left and to View.VISIBLE on the
				// right; a disabled or hidden right button is given View.INVISIBLE.
				if (leftNavigation >= 0) {
					activity.headerFragment.setLeftButtonType(leftNavigation);
					activity.headerFragment.setLeftButtonAction(leftNavigation);
				} else {
					activity.headerFragment.setLeftButtonType(0);
					activity.headerFragment.setLeftButtonAction(0);
				}
				if (rightNavigation >= 0) {
					if (!activity.rightButtonEnabled || activity.rightButtonHidden) {
						activity.headerFragment.setRightButtonType(View.INVISIBLE);
						activity.headerFragment.setRightButtonAction(View.INVISIBLE);
					} else {
						activity.headerFragment.setRightButtonType(rightNavigation);
						activity.headerFragment.setRightButtonAction(rightNavigation);
					}
				} else {
					activity.headerFragment.setRightButtonType(View.VISIBLE);
					activity.headerFragment.setRightButtonAction(View.VISIBLE);
				}

				activity.setHeaderVisible(navigationVisible);
			}

			if (activity.tabBar != null) {
				// With a bottom inset the tab bar is hidden; otherwise the home tab is selected
				// and the bar follows fullHeightLayout.
				if (hasBottomInset) {
					activity.setFooterVisible(false);
				} else {
					activity.selectTab("HOME,", null);

					activity.setFooterVisible(fullHeightLayout);
				}
			}

			activity.searchShown = false;


			String screenName = this.getString(R.string.ga_top);
			String className = this.getClass().getName();

			AnalyticsHelper.sendScreenView(activity.getTracker(), screenName, className);

		}

		// Reloads the current url on every resume; it may already carry a members parameter added
		// by an earlier load.
		if (webView != null) {
			loadUrl();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Runs on the thread started in onCreateView but only posts to the main looper, where all view
	 * work must happen. The posted task skips everything if the fragment is detached or has no
	 * activity, then builds the layout and footer, hides progress and, when a settings update is
	 * pending, requests command '1'.
	 */
	@Override
	public void run() {

		try {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				   @Override
				   public void run() {
					   if (isDetached() || getActivity() == null) {
						   return;
					   }

					   layoutTopViews();
					   setupFooterButtons();

					   activity.showProgress(false);

					   if (activity.settingUpdatePending) {
						   List<String> commands = Arrays.asList(new String[]{"1"});
						   requestCommands(getActivity(), commands);
					   }

				   }
			   }
		   );
       } catch (Exception ex) {
	   }

	}

	/**
	 * Shared by the default and configured buttons. A button whose moveType is MOVE_NONE does
	 * nothing, not even animate; any other animates and then asks the activity to navigate by that
	 * button.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			NavButton btn = (NavButton)v;
			if (null != btn && btn.moveType == NavButton.MoveType.MOVE_NONE) {
				return;
			}

			buttonAnimation.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					activity.moveByButton(fragmentName, btn);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			v.startAnimation(buttonAnimation);
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links stay in the web view; any other scheme is handled outside it
			// and the method returns true.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}

			// intent: links open the parsed intent when a specific app package is installed, with
			// component and selector removed so only the browsable action picks the target;
			// otherwise that package's store listing opens, falling back to a web listing when
			// nothing handles market: links.
			if (url.startsWith("intent:")) {
				if (isAppInstalled("jp.naver.line.android")) {
					Intent intent = null;

					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						try {
							getActivity().startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}

					} catch (URISyntaxException e) {
					}

				} else {
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW,
										   Uri.parse("market://details?id=jp.naver.line.android")));
					}catch (android.content.ActivityNotFoundException anfe){
						startActivity(
								new Intent(Intent.ACTION_VIEW,
										   Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
					}
				}

				return true;

			} else {
				// Any other scheme, such as tel: or mailto:, goes to ACTION_VIEW; failures,
				// including no handler, are ignored.
				try{
					android.net.Uri parsedUri = android.net.Uri.parse(url);
					android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, parsedUri);


					view.getContext().startActivity(intent);
				} catch (Exception e){
				}
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Back and forward footer buttons follow the page history after every load, which
			// switches their state-list images.
			if (view.canGoBack()) {
				ImageButton imageButton_Back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
				imageButton_Back.setEnabled(true);
			} else {
				ImageButton imageButton_Back = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button1);
				imageButton_Back.setEnabled(false);
			}
			if (view.canGoForward()) {
				ImageButton imageButton_Next = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
				imageButton_Next.setEnabled(true);
			} else {
				ImageButton imageButton_Next = (ImageButton) rootLayout.findViewById(R.id.top_footer_Button2);
				imageButton_Next.setEnabled(false);
			}
			int sdk = Build.VERSION.SDK_INT;
			// Below API 19 the web view is raised above its siblings after each load.
			if (sdk < 19) {
				view.bringToFront();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
			// A certificate error shows a dialog; both choices cancel the load, and the second
			// also asks the host to go back a page.
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(R.string.ofuro_search_security_title);
			ad.setMessage(R.string.ofuro_search_security_warning);
			ad.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					// A page whose certificate fails its check is not loaded.
					sslHandler.cancel();
				}
			});
			ad.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					sslHandler.cancel();
					fragmentListener.onAction(fragmentName, "page_back", null);
				}
			});
			ad.create().show();
		}
	};

 	/**
 	 * True when the package manager knows the package; NameNotFoundException leaves info null,
 	 * meaning not installed.
 	 */
 	public boolean isAppInstalled(String packageName) {
		final PackageManager packageManager = activity.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info != null;
	}

	/**
	 * Adds the member number to url when it contains any of the three configured member prefixes,
	 * and records that in membersParamAdded. The number is padded to seven digits and joined with
	 * & when url already has a query without members, or with ? when it has none; '?a=1' with
	 * member 42 becomes '?a=1&members=0000042'.
	 */
	public void updateMembersUrl() {
		memberUrlPrefix1 = RootActivityImpl.appConfig.getMemberUrl1();
		memberUrlPrefix2 = RootActivityImpl.appConfig.getMemberUrl2();
		memberUrlPrefix3 = RootActivityImpl.appConfig.getMemberUrl3();

		if (url.contains(memberUrlPrefix1) || url.contains(memberUrlPrefix2) || url.contains(memberUrlPrefix3)) {
			membersParamAdded = true;
			String memberId = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
			if (url.contains("?") && !url.contains("?members") && !url.contains("&members")) {
				url = url + "&members=" + memberId;
			} else if (!url.contains("?") && !url.contains("?members")) {
				url = url + "?members=" + memberId;
			}
        }
	}

	/**
	 * Number of configured top images, not counting the looping copy added to the adapter.
	 */
	int pageCount;
	private ImagePagerAdapter pagerAdapter;

	private ViewPager imagePager = null;
	/**
	 * Reset to pageCount + 1 on every tick: one past the last real item, the index of the looping
	 * copy.
	 */
	int pageLimit;
	/**
	 * Index the next auto-scroll tick moves to; the touch listener resets it to 0 when the user
	 * lifts on the last item.
	 */
	int currentPage;
	/**
	 * Set on the first tick; the touch listener checks it so that only a drag during auto-scroll
	 * cancels the timer.
	 */
	boolean autoScrolling = false;
	boolean userTouching = false;
	boolean pageWrapped = false;
    int pageDelayMs;

	private PageControlView pageControl;
	AutoScroller pageScroller;
    /**
     * Delay of the pending tick, chosen in scheduleAutoScroll: 550 ms when the next move is to
     * page 0, otherwise the activity's slide interval.
     */
    int delayMs;
    Runnable autoScrollTask;
    final Handler handler = new Handler();

    /**
     * Keeps the dots on the pager's current item: when scrolling settles (except in recruit mode)
     * and on each page selection.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    	@Override
    	public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && !activity.recruitMode && pageControl != null) {
	    		pageControl.setSelectedControl(imagePager.getCurrentItem());
	    	}
    	}

    	@Override
		public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
	    }

    	@Override
    	public void onPageSelected(final int page) {
    		if (null != pageControl) {
    			pageControl.setSelectedControl(imagePager.getCurrentItem());
    		}
    	}
    };

     /**
      * Posts a single tick; each tick moves the pager and schedules the next, so one chain runs
      * until cancelAutoScroll or onDestroy removes it. A second call while a tick is pending
      * starts another chain, and autoScrollTask then refers only to the newest.
      */
     public void scheduleAutoScroll(final ViewPager pager) {

		 autoScrollTask =  new Runnable() {
			 @Override
			 public void run() {

			   	 autoScrolling = true;

				 final int currentItem = pager.getCurrentItem();
				 pageLimit = pageCount + 1;

				 // Two images, no copy: alternates items 0 and 1 with a 500 ms slide; currentPage
				 // runs 0, 1, and resets to 0 once it reaches 2.
				 if (pageCount == 2) {
					 if (currentPage == pageCount) {
						 currentPage = 0;
					 }
					 if (pageScroller != null) {
						 pageScroller.setDuration(500);
					 }

					 pager.setCurrentItem(currentPage++, true);
					 pager.setOnPageChangeListener(pageChangeListener);
				 } else {
					 // Resyncs after a user swipe: if the pager is ahead of currentPage without
					 // being on the copy, or more than one behind it, the next target becomes the
					 // item after the current one.
					 if ((currentItem > currentPage && currentItem != (pageLimit - 1)) || (currentItem < (currentPage -1))) {
						 currentPage = currentItem + 1;
					 }

					 // Jump back to the start without animation
					 if (pageScroller != null) {
						 // With 3 images pageLimit is 4 and item 3 is the copy of item 0, so a
						 // tick that starts on it moves instantly.
						 if (currentItem == pageLimit - 1) {
							 pageScroller.setDuration(0);
						 } else {
							 pageScroller.setDuration(500);
						 }
					 }

					 pager.setCurrentItem(currentPage, true);

					 pager.setOnPageChangeListener(pageChangeListener);
					 currentPage++;

					 // Wraps after the move to the copy. With 3 images the pager shows items 0, 1,
					 // 2, slides to the copy at 3, and 550 ms later jumps instantly to item 0,
					 // which shows the same image.
					 if (currentPage >= pageLimit) {
						 if (pageScroller != null) {
							 pageScroller.setDuration(0);
						 }
						 currentPage = 0;
					 }
				 }

				 scheduleAutoScroll(pager);
			 }
		 };
		// The first tick and the tick after a wrap wait 550 ms; every other tick waits the
		// activity's slide interval.
		delayMs = currentPage == 0 ? 550 : activity.slideInterval;
		handler.postDelayed(autoScrollTask, delayMs);
    }

    /**
     * Clears every pending callback and message on this handler, not only the current slide task.
     */
    public void cancelAutoScroll() {
    	handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onControlSelected(final int position) {
		    imagePager.setCurrentItem(position-1);
    }

	/**
	 * Web view nested inside a scroll view: it keeps a drag for itself while its page can still
	 * scroll that way, and lets the parent scroll view take over once the page reaches its top or
	 * bottom edge.
	 */
	public class ScrollAwareWebView extends WebView {

		private float lastTouchY;
		private float previousTouchY;

		public ScrollAwareWebView(final Context context) {
			super(context);
		}

		@Override
		protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			// After an overscroll the parent is still kept from intercepting, so the web view
			// holds the gesture.
			requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// Claims the gesture on touch down so the parent cannot start scrolling before the
				// drag direction is known.
				this.requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_MOVE :
				previousTouchY = lastTouchY;
				lastTouchY = event.getY();

				// Let the parent scroll once the page has reached its edge
				if (lastTouchY < previousTouchY) {
					// A finger moving up scrolls the page down; the parent takes over once scrollY
					// plus the view height reaches the content's scroll range.
					final boolean isScrolledToBottom = webView.getScrollY() + this.getHeight() >= webView.computeVerticalScrollRange();

					if(isScrolledToBottom) {
						this.requestDisallowInterceptTouchEvent(false);
					} else {
						this.requestDisallowInterceptTouchEvent(true);
					}
				} else {
					// A finger moving down scrolls the page up; the parent takes over once scrollY
					// is 0.
					final boolean isScrolledToTop = 0 >= webView.getScrollY();

					if(isScrolledToTop){
						this.requestDisallowInterceptTouchEvent(false);
					} else {
						this.requestDisallowInterceptTouchEvent(true);
					}
				}
				break;
			}

			return super.onTouchEvent(event);
		}
	}
}
