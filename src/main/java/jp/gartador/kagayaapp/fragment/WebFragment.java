/*
 * Hosts a web page inside the app's root activity and ties it to the native header, footer
 * buttons, banners, geolocation, file choosing, biometric prompts and HTTP auth. onCreate turns
 * the navigation Bundle into flags and a start URL. onCreateView inflates the layout once and
 * starts a thread that, after a short delay, posts setupWebView and setupButtonListeners to the
 * main thread, so the WebView is usable only after that post has run. setupWebView picks headers
 * and query rewrites for the first load, and reloadWithArguments repeats the same URL preparation
 * for later navigations in this fragment. onResume and onPause keep the header, banner, queued
 * bridge script and location permission in step with the page, while WebBridge callbacks carry
 * page requests out and notifyBridge with flushJsQueue sends results back.
 */
package jp.gartador.kagayaapp.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import b6.AppConfig;
import b6.NavigationTitleData;
import b6.WebBridge;
import i6.ApiLinkLoader;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import jp.gartador.kagayaapp.common.fragment.AbstractCommonFragment;
import jp.gartador.kagayaapp.common.method.AnalyticsHelper;
import jp.gartador.kagayaapp.common.method.BitmapScaler;
import o7.ShortcutHelperImpl;
import util.AppFileStorage;
import util.BitmapLoader;
import y5.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs itself as the Runnable started from onCreateView, and receives page requests from WebBridge
 * through the BridgeListener callbacks further down.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable,
        WebBridge.BridgeListener {

    Resources resources;
    /**
     * Holds the view WebChromeClient hands over for full-screen playback while it is attached to
     * the window's decor view. It is null when nothing is shown, and onShowCustomView uses that to
     * tell a first call from a repeated one.
     */
    private View customView;                                      // フルスクリーン/通常表示の切り替え用

    public WebChromeClient.CustomViewCallback customViewCallback; // フルスクリーン/通常表示の切り替え用

    /**
     * System UI flags captured just before entering full screen; onHideCustomView writes them back
     * so the status bar returns to its earlier state.
     */
    private int savedSystemUiVisibility;

    LinearLayout webFrame;
    RelativeLayout rootLayout;
    WebView webView;
    RootActivityImpl rootActivity;

    // 表示中のURL
    String currentUrl;

    // 起動時のURL
    String initialUrl;

    /**
     * These three are filled from AppConfig only by prepareCurrentUrl. memberQuery stays null
     * until that method has run once, and reloadWithArguments checks for null before using it to
     * append the members parameter.
     */
    String memberQuery;
    String loginQuery;
    String systemUrl;
    /**
     * accessFlag and registerFlag choose the left and right header buttons in onResume, and
     * settingFlag decides in setupWebView whether the footer is hidden outright.
     */
    boolean accessFlag = false;
    boolean settingFlag = false;
    boolean registerFlag = false;
    boolean isExternalUrl = false;
    /**
     * When true and API links are enabled in AppConfig, setupWebView asks ApiLinkLoader for the
     * target URL instead of loading currentUrl itself.
     */
    boolean isApiLink = false;
    /**
     * Forces fixed left and right header button types in onResume and reloadWithArguments.
     * updateNavigationTitle turns it back to false on the store my-page and store-search URLs.
     */
    boolean removeNavigation = false;

    private final int requestCode = 1002;

    // ストアトークンをヘッダーに付けるURLか
    private boolean isSpecialUrl = false;

    /**
     * Set by the mere presence of IS_SHAKE; run() then skips its 400 ms wait.
     */
    boolean isShake = false;

    // 画面下部にバナー広告表示を行うためWebViewに下マージンを付けるか判断用
    boolean hasBottomMargin = false;

    // 画面下部に固定フッター広告表示を行うためフッター位置をずらすか判断用
    boolean hasLargeFooter = false;

    /**
     * Single-Uri upload callback; onFileChosen delivers the chosen file to it when one is present
     * and clears it afterwards.
     */
    private ValueCallback<Uri> uploadCallback = null;
    boolean moveToShop = false;

    boolean isTimelineHowto = false;

    /**
     * Starts true. onShowCustomView treats true together with a non-null customView as a
     * full-screen view already on screen, and onHideCustomView only acts while this is true.
     */
    public boolean isFullscreen = true;
    /**
     * Static, so a pending chooser callback outlives this fragment instance. onFilesSelected and
     * onFileChosen each deliver one result and then clear theirs, so a later result with no
     * chooser waiting is dropped.
     */
    public static ValueCallback<String[]> filePathCallback;
    public static ValueCallback<Uri[]> fileChooserCallback;
    public boolean fileChooserOpened;
    /**
     * Recomputed in onResume by isTokenHeaderUrl; when true, setupWebView sends the stored header
     * token with the first load.
     */
    boolean useTokenHeader = false;

    // Cookieから取得したクエリパラメータ
    private Map<String, Object> queryParams = null;

    /**
     * Set by the presence of IS_USE_NAVIGATION_TITLE_TEXT. When true the header title follows the
     * URL through updateNavigationTitle, and onPause clears the title.
     */
    private boolean useNavigationTitle = false;
    public NavigationTitleData navigationTitleData = null;

    /**
     * Reads every option from the arguments Bundle before any view exists. The flags set here
     * later decide the footer layout and load path in setupWebView and the header buttons in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentName = "WebFragment";//Fragment名

        // マスターとなるActivityのインスタンスを取得
        rootActivity = (RootActivityImpl) getActivity();

        // リソースの取得
        resources = getActivity().getResources();

        // Starts the progress fade now; it is ended on the main thread right after setupWebView,
        // and again by each onPageFinished.
        rootActivity.showProgress(true);//fade進行中

        Bundle bundle = this.getArguments();

        currentUrl = "";
        if( hasKey(bundle, "MOVE_URL") ){
            currentUrl = bundle.getString("MOVE_URL", "");
        }

        // Webパラメータ解析
        if (!currentUrl.contains("http")) {
            currentUrl = "https://" + currentUrl;
        }

        // initialUrl keeps the start URL for the shortcut registered at the end of this method,
        // while currentUrl is rewritten by later loads.
        initialUrl = currentUrl; //URL文字列保存

        // Either the member-portal host in the URL or IS_TIMELINE_HOWTO set to true marks the
        // how-to page, which gets the alternate left header button in onResume.
        if(currentUrl.contains("member-portal.example")
            || (bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false) )){
            isTimelineHowto = true;
        }

        // These flags use key presence only: a key stored with an empty, null or false value still
        // turns them on.
        isShake = hasKey(bundle, "IS_SHAKE");

        isApiLink = hasKey(bundle, "IS_APILINK");

        accessFlag = hasKey(bundle, "ACCESS");

        registerFlag = hasKey(bundle, "REGIST");

        moveToShop = hasKey(bundle, "MOVE_SHOP");

        // 設定画面で呼び出された場合には広告やフッターを表示しない
        settingFlag = hasKey(bundle, "SETTING");
        // IS_TIMELINE_HOWTO set to true also counts as a settings screen, so the how-to page shows
        // neither ads nor the footer.
        if(!settingFlag && bundle != null && bundle.getBoolean("IS_TIMELINE_HOWTO", false)) {
            settingFlag = true;
        }

        // Both footer-related flags stay false unless the web footer is enabled in AppConfig and
        // this is not a settings screen; setupWebView and onResume later read them for the footer
        // and banner layout.
        if ( RootActivityImpl.appConfig.isWebFooterEnabled() ) {
            AppConfig appConfig = RootActivityImpl.appConfig;
            // -------------------------
            // WebViewに広告を表示するための条件設定
            // -------------------------
            if (appConfig.showBannerAd() && !settingFlag) {
                hasBottomMargin = true;
            }

            // -------------------------
            // WebViewに固定フッターを表示するための条件設定
            // -------------------------
            if ( (appConfig.showFixedFooterAd()||appConfig.isApiLinkEnabled()) && !settingFlag) {
                hasLargeFooter = true;
            }
        }

        // Unlike the key-presence flags above, these two read the stored boolean values,
        // defaulting to false when absent.
        if(bundle != null){
            // Stored on the root activity so that setupBackPressedCallback, called from
            // onActivityCreated after this method, can read it.
            rootActivity.overrideBackKey = bundle.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);

            removeNavigation = bundle.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        }

        useNavigationTitle = hasKey(bundle, "IS_USE_NAVIGATION_TITLE_TEXT");
        if(useNavigationTitle && bundle != null){
            navigationTitleData = (NavigationTitleData) bundle.getSerializable("NAVIGATION_TITLE_DATA");
        }

        // queryParams is refilled from cookies by loadCookieParams inside setupWebView, so any
        // values left over on this instance are dropped first.
        if (this.queryParams != null) {
            this.queryParams.clear();
        }

        // One bridge per fragment instance. setupWebView exposes its JS interface to the page, and
        // this fragment receives the page's requests as the bridge listener.
        webBridge = new WebBridge();
        webBridge.setListener(this);

        //イベント計測
        AnalyticsTracker.getInstance(rootActivity).startTracking();

        // ShortCut処理
        String memberKey = AppFileStorage.getInstance(getContext()).getValue("member_token:" + rootActivity.appKey);
        // A launcher shortcut is registered only once a member token is stored for this app key;
        // an empty token skips it.
        if (!TextUtils.isEmpty(memberKey)) {
            ShortcutHelperImpl.INSTANCE.registerShortcut(getContext(), rootActivity.appKey, memberKey, this.initialUrl);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated and the setup thread started only on a first creation. With saved
        // state or an existing WebView, no thread starts and rootLayout is returned as it stands.
        if (savedInstanceState == null && webView == null) {

            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);

            // マスターとなるActivityのインスタンスを取得
            rootActivity = (RootActivityImpl) getActivity();

            // リソースの取得
            resources = getActivity().getResources();

            // ウェブViewの準備に時間がかかるので別スレッドで
            Thread thread = new Thread(this);
            // The thread itself only waits; every view change in run() is posted back to the main
            // looper.
            thread.start();

        }

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the back-key choice that onCreate stored on the activity earlier in the
        // lifecycle.
        setupBackPressedCallback();
    }

    /**
     * Waits 400 ms, or not at all with IS_SHAKE, then posts the setup to the main thread, where
     * Android view work must happen. Inside the posted block setupWebView runs before
     * setupButtonListeners and handleDeepLink, because both use the WebView and frame views that
     * setupWebView fills in.
     */
    @Override
    public void run() {
        try {
            if (isShake) {  // IS_SHAKE指定時はスリープなし
                rootActivity.fadeType = 8;
            } else {
                Thread.sleep(400);
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //webView準備
                    setupWebView();
                    //Web戻る・進むボタン準備
                    setupButtonListeners();
                    rootActivity.showProgress(false);//fade完了

                    // Without navigation title mode the header is simply made visible; with it,
                    // the header title follows currentUrl.
                    if ((rootActivity != null) && (rootActivity.headerFragment != null)) {
                        //webに応じてNavigationTitleを変動させるメソッド
                        if(useNavigationTitle){
                            updateNavigationTitle(currentUrl);
                        }else{
                            rootActivity.setHeaderVisible(true);
                        }
                    }

                    // Only launch-intent deep links whose link type extra is in this one-entry
                    // list are opened by this screen.
                    List<String> deepLinkUrlList = Arrays.asList( "3" );
                    handleDeepLink(getActivity(),deepLinkUrlList);
                }
            });
        } catch (Exception e) {
            // スリープ中の割り込みなどは無視する
        }
    }

    /**
     * Null-safe key presence test; it is true even when the stored value is null, empty or false.
     */
    private boolean hasKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        webFrame = (LinearLayout) rootLayout.findViewById(R.id.web_frame);

        // WebViewの設定
        webView = (WebView) webFrame.findViewById(R.id.webView1);
        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(new WebChromeClient(){
            // WebView calls this when an earlier geolocation prompt is withdrawn; the user is then
            // shown an error alert.
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String close = getActivity().getResources().getString(R.string.dialog_button_close);

                rootActivity.showAlert(title, message,close);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // WebViewでLocation属性を取得してきた場合の処理
                if(geoPermissionResult != -1){
                    if(geoPermissionResult == 0){
                        callback.invoke(origin, false, false);
                    } else {
                        // Remembers the allowance under geolocation:<origin>, so later requests
                        // from the same origin skip the dialog for as long as the system
                        // permission stays granted.
                        AppFileStorage.getInstance(rootActivity)
                                .setValue("geolocation:" + origin, "allowed_geolocation_permission");
                        callback.invoke(origin, true, false);
                    }
                    geoPermissionResult = -1;
                    return;
                }else {
                    String pref = AppFileStorage.getInstance(rootActivity).getValue("geolocation:" + origin);
                    final String[] perms = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
                    boolean hasPermission = RootActivityImpl.hasPermissions(rootActivity, perms);
                    // Both checks must pass: a stored allowance without the system permission
                    // still shows the dialog.
                    if (!TextUtils.isEmpty(pref) && hasPermission) {
                        callback.invoke(origin, true, false);
                    } else {
                        String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                        String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                        String buttonY = getActivity().getResources().getString(R.string.dialog_button_yes);
                        String buttonN = getActivity().getResources().getString(R.string.dialog_button_no);
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(buttonY, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // With the system permission already granted, Yes answers
                                        // at once. Otherwise the callback and origin are parked in
                                        // fields and the system request starts, and onResume
                                        // answers the parked callback when the app comes back. The
                                        // pending flag keeps a second tap from starting a second
                                        // request.
                                        if (hasPermission) {
                                            AppFileStorage.getInstance(rootActivity)
                                                    .setValue("geolocation:" + origin, "allowed_geolocation_permission");
                                            callback.invoke(origin, true, false);
                                        } else if (!geoPermissionPending) {
                                            geoPermissionPending = true;
                                            geoOrigin = origin;
                                            geoCallback = callback;
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    perms,
                                                    1003);
                                        }
                                    }
                                })
                                .setNegativeButton(buttonN, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No refuses with retain set to false, so WebView does not
                                        // remember the refusal and the next request from this
                                        // origin asks again.
                                        callback.invoke(origin, false, false);
                                        dialog.dismiss();
                                    }
                                }).show();
                        // Back presses and taps outside can't close the dialog, so it ends only
                        // through Yes or No.
                        dialog.setCancelable(false);
                    }
                }
            }

            //動画再生開始メソッド
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (isFullscreen && customView != null) {
                    // Don't override customview if the inflator provides new view
                    onHideCustomView();
                    return;
                }
                customView = view;
                isFullscreen = true;
                // Captured before the flags below change, so onHideCustomView can restore the
                // exact earlier state.
                savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                customViewCallback = callback;
                customView.setBackgroundColor(Color.rgb(0, 0, 0));
                // The decor view is the FrameLayout host, so the video covers the whole window;
                // the header and footer are also hidden explicitly.
                FrameLayout frame = (FrameLayout) getActivity().getWindow().getDecorView();
                frame.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Make sure status bar is hidden
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                rootActivity.setHeaderVisible(false);
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
            }
            //動画停止・縮小メソッド
            @Override
            public void onHideCustomView() {
                // Does nothing unless a full-screen view is shown. It detaches the view, restores
                // the saved UI flags, tells WebView the view is gone and brings back the header
                // and footer.
                if (isFullscreen) {
                    FrameLayout frame = (FrameLayout) getActivity().getWindow().getDecorView();
                    frame.removeView(customView);
                    customView = null;
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            savedSystemUiVisibility);
                    // Tells WebView that full-screen playback has ended; the callback is dropped
                    // afterwards so it is not called a second time.
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    rootActivity.setHeaderVisible(true);
                    // Show the content view.
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                    isFullscreen = false;
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                if(RootActivityImpl.appConfig.isStoreApp()) {
                    rootActivity.showFileChooser(webView, filePathCallback, fileChooserParams);
                    fragmentListener.onAction(fragmentName,"choose_file", null);
                }else {
                    fileChooserOpened = true;
                    //webviewから、ファイルを選択したいイベントが来たときに呼ばれる関数
                    fileChooserCallback = filePathCallback;

                    fragmentListener.onAction(fragmentName, "open_file", null);
                }
                return true;
            }
        });
        // JavaScript, DOM storage and automatic window opening serve the pages and the bridge
        // interface added below; wide viewport with overview mode fits pages to the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        //Web UAに「 PalletApp」を追加設定
        String userAgent = webView.getSettings().getUserAgentString();
        // Pages can tell they run inside the app from this suffix on the WebView's default user
        // agent.
        webView.getSettings().setUserAgentString(userAgent + " PalletApp");

        // pinch対応
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // https のページは http のコンテンツを読み込まない
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        //Pallet JS Interface
        if(webBridge.getJsInterface() == null){
            // The interface is created once per bridge and reused if setupWebView runs again.
            webBridge.createJsInterface();
        }
        // Page scripts reach the bridge through window.android.
        webView.addJavascriptInterface(webBridge.getJsInterface(), "android");

        //設定でのズーム表示制御
        int sdk = Build.VERSION.SDK_INT;
        // Pinch zoom stays on through the built-in controls enabled above, while the on-screen
        // zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        // Only below Android 7.0 is a private localstorage directory created and passed as the
        // geolocation database path.
        if (sdk < Build.VERSION_CODES.N) {
            File parent = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if(!parent.exists()){
                parent.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(parent.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // サードパーティクッキー対応
        if(rootActivity.cookieManager != null) {
            // Lets pages in this WebView set and send third-party cookies.
            rootActivity.cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Must run before the load below, because applyQueryParams rewrites currentUrl with the
        // cookie values read here.
        loadCookieParams();

        // ---------------------------------------------
        // Web画面の読み込み処理
        // ---------------------------------------------

        //APILink処理時にAPIを叩く
        if ( (isApiLink) && (RootActivityImpl.appConfig.isApiLinkEnabled()) ) {

            // Only onUrlReceived acts: it reloads with the returned URL and ACCESS set, which runs
            // the normal URL preparation in reloadWithArguments. The other outcomes leave the
            // WebView without a load.
            ApiLinkLoader.ApiLinkListener apiLinkListener = new ApiLinkLoader.ApiLinkListener() {
                @Override
                public void onError(String result) {}
                @Override
                public void onCancel(String result) {}
                @Override
                public void onUrlReceived(String result) {
                    final String url = new String(result);
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", url); //APIリンクからのレスポンスURL
                    args.putString("ACCESS", "1");
                    reloadWithArguments(args);
                }
                @Override
                public void onTokenReceived(String result) {}
                @Override
                public void onMessage(String value) {}
                @Override
                public void onRedirect(String url) {}
            };

            ApiLinkLoader apiLinkLoader = new ApiLinkLoader(getActivity(), apiLinkListener);
            apiLinkLoader.start();

        }  else if (currentUrl == null || currentUrl.equals("")) {
            //currentUrlが無い場合
            //no process

        } else if ( currentUrl.equals(RootActivityImpl.appConfig.getClientAuthUrl()) ) {

            // クライアントIDとシークレットをヘッダーに付けてアクセス
            String clientId = RootActivityImpl.appConfig.getClientId();
            // The client auth URL gets client id and secret headers. Matching is exact string
            // equality, so any extra query text on currentUrl sends it down another path.
            String clientSecret = RootActivityImpl.appConfig.getClientSecret();
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("X-Pallet-Client-Id", clientId);
            additionalHttpHeaders.put("X-Pallet-Client-Secret", clientSecret);
            webView.loadUrl(currentUrl, additionalHttpHeaders);

        } else if ( (RootActivityImpl.appConfig.isStoreTokenEnabled()) && isSpecialUrl ){
            // This path depends on isSpecialUrl, which is set in onResume rather than here.
            String storeToken = AppFileStorage.getInstance(this.getContext()).getStoreToken(rootActivity.appKey);
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("X-BizPalletStore-Token", storeToken);
            if(storeToken == "") {
                prepareCurrentUrl();
            }
            webView.loadUrl(currentUrl,additionalHttpHeaders);

        } else if ( (useTokenHeader) ) {
            // The token stored under header_token:<appKey> is sent as the Univa-Token header.
            String token = AppFileStorage.getInstance(this.getContext()).getValue("header_token:" + rootActivity.appKey);
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            additionalHttpHeaders.put("Univa-Token", token);
            webView.loadUrl(currentUrl,additionalHttpHeaders);

        } else {
            if(RootActivityImpl.appConfig.useMembersQuery()) {
                String strKId = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
                if(currentUrl.contains("?") && !currentUrl.contains("?members") && !currentUrl.contains("&members")) {
                    currentUrl = currentUrl + "&members=" + strKId;
                }else if(!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                    currentUrl = currentUrl + "?members=" + strKId;
                }
            } else {
                // In store apps the placeholder string from resources is replaced with the user's
                // store id before the URL goes through prepareCurrentUrl.
                if(RootActivityImpl.appConfig.isStoreApp() ){
                    if(currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                        String storeId = RootActivityImpl.userInfo.getStoreId();
                        currentUrl = currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query), storeId);
                    }
                }
                // Converts the URL when it matches the configured member, login or system URL;
                // this also fills memberQuery for later reloads.
                prepareCurrentUrl();
            }

            // 最終的に使うcurrentUrl
            String resultUrl = applyQueryParams(currentUrl);
            // currentUrl keeps the rewritten form, so the URL checks in onResume and the banner
            // key see what was actually loaded.
            currentUrl = resultUrl;
            webView.loadUrl(resultUrl);
        }
        webView.setScrollContainer(true);

        // Footer layout in priority order: settings screens hide it; a banner margin hides it and
        // leaves 220 scaled pixels under the WebView, e.g. 330 at scale 1.5; otherwise it is
        // hidden when the footer is disabled, or given images and a 50 dp height.
        if (settingFlag) {
            LinearLayout l = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            l.setVisibility(View.GONE);
        } else if(hasBottomMargin) {
            LinearLayout l = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.bottomMargin = (int)( 220.0f * rootActivity.getScale() );
            l.setVisibility(View.GONE);
            webView.setLayoutParams(params);

        } else if( !settingFlag ) {
            if (!RootActivityImpl.appConfig.isWebFooterEnabled()) {
                LinearLayout l = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                l.setVisibility(View.GONE);
                // Returning here skips the button images and sizing, which matter only for a
                // visible footer.
                return;
            }

            setButtonImage((ImageButton)webFrame.findViewById(R.id.imageButton1), "web/homepage_controll_back.png", "web/homepage_controll_back_disabled.png");
            setButtonImage((ImageButton)webFrame.findViewById(R.id.imageButton2), "web/homepage_controll_next.png", "web/homepage_controll_next_disabled.png");

            // Button 3 opens the page in the browser when that is enabled and otherwise reloads,
            // and onOpenClick makes the same test, so image and action agree. Button 4 is then a
            // separate reload button, or hidden.
            ImageButton button3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
            if ( RootActivityImpl.appConfig.isOpenBrowserEnabled() ) {
                setButtonImage(button3, "web/homepage_controll_out.png", "");
            } else {
                setButtonImage(button3, "web/homepage_controll_reload.png", "");
            }

            ImageButton button4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
            if ( RootActivityImpl.appConfig.isOpenBrowserEnabled() ) {
                setButtonImage(button4, "web/homepage_controll_reload.png", "");
            } else {
                button4.setVisibility(View.INVISIBLE);
            }

            // With a large footer the 50 dp footer sits on the banner, lowered by 15 dp: at
            // density 2 and scale 1 its height is 100 px and its bottom margin is the banner
            // height minus 30 px.
            if ( hasLargeFooter ) {
                LinearLayout l = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                // 15dpだけスクリーンに対して移動(バナー)
                int move_dp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics()) * rootActivity.getScale());
                int footer_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * rootActivity.getScale());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footer_height);
                params.bottomMargin = rootActivity.bannerView.getBannerHeight() - move_dp;
                l.setLayoutParams(params);
            } else {
                LinearLayout l = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                int footer_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * rootActivity.getScale());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footer_height);
                l.setLayoutParams(params);
            }
        }

    }

    // ボタンに有効時/無効時の画像を設定する
    private void setButtonImage(ImageButton button, String fileName, String disabledFileName) {
        // Loads the image from the app's image directory and scales it by the root activity's
        // scale, e.g. a 40x40 bitmap becomes 60x60 at 1.5; a scale of exactly 1 reuses the bitmap.
        Bitmap bitmap = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + fileName).getAbsolutePath());
        Bitmap scaledBitmap = rootActivity.getScale() != 1.0f
                ? BitmapScaler.scale(bitmap, bitmap.getWidth() * rootActivity.getScale(),
                bitmap.getHeight() * rootActivity.getScale()) : bitmap;
        BitmapDrawable drawable = new BitmapDrawable(resources, scaledBitmap);
        StateListDrawable stateDrawable = new StateListDrawable();
        // With no disabled image only the enabled state gets a drawable. onPageFinished enables
        // and disables only buttons 1 and 2, and those are the two given disabled images.
        if (disabledFileName.isEmpty()) {
            stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
        } else {
            Bitmap disabledBitmap = BitmapLoader.load(new File(AppFileStorage.getInstance(rootActivity.getApplicationContext()).getImageDir() + disabledFileName).getAbsolutePath());
            Bitmap scaledDisabledBitmap = rootActivity.getScale() != 1.0f
                    ? BitmapScaler.scale(disabledBitmap, disabledBitmap.getWidth() * rootActivity.getScale(),
                    disabledBitmap.getHeight() * rootActivity.getScale()) : disabledBitmap;
            BitmapDrawable disabledDrawable = new BitmapDrawable(resources, scaledDisabledBitmap);
            stateDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
            // The negated attribute matches the disabled state, so the button swaps images by
            // itself whenever setEnabled changes.
            stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        }
        button.setImageDrawable(stateDrawable);
    }

    /**
     * Runs right after setupWebView in the posted block, since every handler here acts on webView.
     */
    private void setupButtonListeners() {
        ((ImageButton) webFrame.findViewById(R.id.imageButton1))
                .setOnClickListener(view -> onBackClick(view));
        ((ImageButton) webFrame.findViewById(R.id.imageButton2))
                .setOnClickListener(view -> onForwardClick(view));
        ((ImageButton) webFrame.findViewById(R.id.imageButton3))
                .setOnClickListener(view -> onOpenClick(view));
        ((ImageButton) webFrame.findViewById(R.id.imageButton4))
                .setOnClickListener(view -> onReloadClick(view));
    }

    private void onBackClick(View view) {
        webView.goBack();
    }

    private void onForwardClick(View view) {
        webView.goForward();
    }

    /**
     * Uses the WebView's own URL rather than currentUrl, so a link followed inside the page opens
     * externally as it is shown.
     */
    private void onOpenClick(View view) {
        if ( RootActivityImpl.appConfig.isOpenBrowserEnabled() ) {
            Uri url = Uri.parse(webView.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } else {
            webView.reload();
        }
    }

    private void onReloadClick(View view) {
        webView.reload();
    }

    /**
     * Restores the WebView, runs script the bridge queued while paused, and rebuilds the header
     * buttons, banner and footer for currentUrl. It also completes a location request that sent
     * the user to the system permission dialog.
     */
    @Override
    public void onResume()
    {
        super.onResume();        //最初に呼び出すこと

        if ( webView != null ) {
            webView.onResume();
            // Script the bridge queued while the page was paused runs once here and is then
            // cleared so it does not repeat.
            if(!TextUtils.isEmpty(webBridge.getPendingScript())) {
                webView.evaluateJavascript(webBridge.getPendingScript(), null);
                webBridge.setPendingScript("");
            }
        }

        if (rootActivity == null) {
            return;
        }

        rootActivity.setWebPaused(false);
        rootActivity.updateStatusBar();

        awaitingScanResult = false;

        // Both URL checks are redone on each resume because reloadWithArguments may have changed
        // currentUrl in between.
        isSpecialUrl = isStoreTokenUrl();
        useTokenHeader = isTokenHeaderUrl(currentUrl);

        if(rootActivity.headerFragment != null){
            selectedIndex = -1;

            // Header choices are applied in sequence and each later block overrides the earlier
            // ones: this base choice, then special navigation, shop mode, disabled right
            // navigation and finally removeNavigation.
            if( accessFlag || isSpecialUrl || registerFlag || isTimelineHowto ) {
                rootActivity.headerFragment.setLeftButtonType(1);
                rootActivity.headerFragment.setLeftButtonAction(1);
            } else {
                rootActivity.headerFragment.setLeftButtonType(0);
                rootActivity.headerFragment.setLeftButtonAction(0);
            }

            // A non-negative focusedTab picks the right button; this class leaves it at -1, which
            // means none.
            int focusedHeaderKey = focusedTab;
            if (focusedHeaderKey >= 0) {
                rootActivity.headerFragment.setRightButtonType(focusedHeaderKey);
                rootActivity.headerFragment.setRightButtonAction(focusedTab);
            } else if(registerFlag){
                rootActivity.headerFragment.setRightButtonType(4);
                rootActivity.headerFragment.setRightButtonAction(4);
            }else{
                rootActivity.headerFragment.setRightButtonType(2);
                rootActivity.headerFragment.setRightButtonAction(2);
            }
        }

        if (rootActivity.specialNavigation && rootActivity.specialNavigationEnabled) {
            rootActivity.headerFragment.setLeftButtonType(1);
            rootActivity.headerFragment.setLeftButtonAction(1);
            rootActivity.headerFragment.setRightButtonType(4);
        }

        if(moveToShop ){
            rootActivity.headerFragment.setLeftButtonType(3);
            rootActivity.headerFragment.setRightButtonType(5);
            rootActivity.headerFragment.setRightButtonAction(6);
        }

        if (!RootActivityImpl.appConfig.isNavigationRightEnabled()) {
            if (rootActivity.headerFragment != null) {
                rootActivity.headerFragment.setRightButtonType(4);
            }
        }

        if(removeNavigation) {
            if (rootActivity.headerFragment != null) {
                rootActivity.headerFragment.setLeftButtonType(3);
                rootActivity.headerFragment.setRightButtonType(4);
            }
        }

        //NavigationTitleに変化させるメソッド
        if(useNavigationTitle){
            updateNavigationTitle(currentUrl);
        }

        // With a large footer or a bottom margin the bottom banner is hidden. Otherwise, when
        // footer-hide URLs are enabled, the footer and bottom banner are hidden together for
        // listed URLs and shown for the rest.
        if(rootActivity.bannerView != null){
            rootActivity.showBanner("WEB,"+currentUrl, null);
            if (RootActivityImpl.appConfig.isWebFooterEnabled()) {
                if (hasLargeFooter || hasBottomMargin) {
                    rootActivity.setBottomBannerHidden(true);
                } else {
                    boolean hideFooter = false;
                    if (RootActivityImpl.appConfig.isFooterHideUrlEnabled()) {
                        hideFooter = isHideFooterUrl(currentUrl);
                        View footer = rootLayout.findViewById(R.id.web_footer);
                        footer.setVisibility( hideFooter ? View.GONE : View.VISIBLE );
                    }
                    rootActivity.setBottomBannerHidden(hideFooter);
                }
            } else {
                rootActivity.setBottomBannerHidden(false);
            }
        }
        if(webView != null) {
            AnalyticsTracker.getInstance(rootActivity).trackPage(webView.getUrl(),false,false);
        }

        // 位置情報の権限要求から戻ってきた場合
        if(geoPermissionPending) {
            geoPermissionPending = false;
            final String[] perms = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            boolean hasPermission = RootActivityImpl.hasPermissions(rootActivity, perms);
            if(hasPermission) {
                if(geoCallback != null) {
                    geoPermissionResult = 1;
                    geoCallback.invoke(geoOrigin, true, false);
                }
            }else {
                if(geoCallback != null) {
                    geoPermissionResult = 0;
                    geoCallback.invoke(geoOrigin, false, false);
                }
            }
        }

        //Firebase Analytics
        AnalyticsHelper.sendScreenView(rootActivity.getTracker(),getString(R.string.ga_homepage), getClass().getName());
    }

    @Override
    public void onPause()
    {
        // Pauses the WebView and flushes the cookie store, so cookies set by the page are written
        // out while the app is in the background.
        super.onPause();        //最初に呼び出すこと

        if(useNavigationTitle){
            rootActivity.headerFragment.clearTitle();
        }

        if (webView != null) {
            webView.onPause();
        }

        if (rootActivity != null) {

            rootActivity.setWebPaused(true);

            AnalyticsTracker.getInstance(rootActivity).trackPage(null,true,false);
        }

        //for cookie storing
        if (rootActivity != null) {
            if (rootActivity.cookieManager != null) {
                rootActivity.cookieManager.flush();
            }
        }
    }

    /**
     * Detaches the clients, removes the WebView from its parent and destroys it before
     * super.onDestroy, so the WebView no longer holds on to this screen. The null check covers a
     * fragment whose delayed setup never ran.
     */
    @Override
    public void onDestroy() {
        //NavigationTitle
        if(useNavigationTitle){
            navigationTitleData = null;
            useNavigationTitle = false;
        }
        // メモリーリークを防ぐ
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            ViewGroup parentView = (ViewGroup) webView.getParent();
            if (parentView != null) {
                parentView.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }

        if(backPressedCallback != null) {
            // Drops the back-key override so it cannot outlive this fragment.
            backPressedCallback.remove( );
        }

        super.onDestroy();
    }

    //「戻る」ボタンをイベントをオーバーライドする
    public void setupBackPressedCallback() {
        // With overrideBackKey the registered callback is enabled and does nothing, so the device
        // back key is swallowed while this fragment's lifecycle is at least started. Without it,
        // an earlier callback is removed and back works normally again.
        if (rootActivity.overrideBackKey){
            backPressedCallback = new OnBackPressedCallback(true /* activated by default */){
                @Override
                public void handleOnBackPressed() {
                    // 端末「戻る」ボタンを無効化
                }
            };
            rootActivity.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        }else{
            if (backPressedCallback != null) {
                backPressedCallback.remove();
            }
        }
    }

    private OnBackPressedCallback backPressedCallback;

    @Override
    public void onNavigationLeft(){
        if (fragmentListener != null) {
            fragmentListener.onAction("NavigationFragment","navigation_left",1);
        }
    }

    // トークンをヘッダーに付けて読み込むURLか
    public boolean isTokenHeaderUrl(String url){
        JSONArray urlList = RootActivityImpl.appConfig.getTokenHeaderUrls();
        if( urlList != null) {
            int l = urlList.length();
            for (int i = 0; i < l; i++) {
                String prefix = null;
                try {
                    prefix = RootActivityImpl.appConfig.getTokenHeaderUrls().getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if( url.contains(prefix) ){
                    return true;
                }
            }
        }
        return false;
    }

    // ストアトークンをヘッダーに付けて読み込むURLか
    public boolean isStoreTokenUrl() {
        // Tests currentUrl: any configured prefix matches through startsWith; otherwise only an
        // exact match with the single store token URL counts, and only while store tokens are
        // enabled.
        for (int i = 0; i < RootActivityImpl.appConfig.getStoreTokenUrls(getActivity()).size(); i++) {
            String prefix = RootActivityImpl.appConfig.getStoreTokenUrls(getActivity()).get(i);
            if (currentUrl.startsWith(prefix)) {
                return true;
            }
        }
        return currentUrl.equals(RootActivityImpl.appConfig.getStoreTokenUrl()) && RootActivityImpl.appConfig.isStoreTokenEnabled();
    }

    // フッターを隠すURLか
    private boolean isHideFooterUrl(String url) {
        // Substring test against each listed entry; an entry that can't be read as a string is
        // logged and skipped.
        JSONArray urlList = RootActivityImpl.appConfig.getFooterHiddenUrls();
        if (urlList != null && urlList.length() > 0) {
            for (int i = 0; i < RootActivityImpl.appConfig.getFooterHiddenUrls().length(); i++) {
                try {
                    if (url.contains(RootActivityImpl.appConfig.getFooterHiddenUrls().getString(i))) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private BiometricPrompt createBiometricPrompt() {
        // Callbacks run on the main executor, so the bridge calls and script evaluation below
        // reach the WebView from the main thread. Each outcome is sent to the bridge and then
        // flushJsQueue runs the script the bridge queued. The two lockout errors only show an
        // alert and send nothing to the page.
        Executor executor = ContextCompat.getMainExecutor(requireActivity());
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                switch (errorCode) {
                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                        notifyBridge(WebBridge.BridgeAction.unavailable(), errString);
                        flushJsQueue();
                        break;
                    case BiometricPrompt.ERROR_CANCELED:
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        notifyBridge(WebBridge.BridgeAction.canceled(), errString);
                        flushJsQueue();
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT:
                        rootActivity.showAlert(
                                resources.getString(R.string.dialog_notification_title),
                                resources.getString(R.string.biometric_lock_30),
                                resources.getString(R.string.dialog_button_close));
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        rootActivity.showAlert(
                                resources.getString(R.string.dialog_notification_title),
                                "lock forever",
                                resources.getString(R.string.dialog_button_close));
                        break;
                    default:
                        notifyBridge(WebBridge.BridgeAction.failed(), errString);
                        flushJsQueue();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                notifyBridge(WebBridge.BridgeAction.failed(), "");
                flushJsQueue();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                notifyBridge(WebBridge.BridgeAction.succeeded(), result);
                flushJsQueue();
            }
        };

        return new BiometricPrompt(rootActivity, executor, callback);
    }

    private BiometricPrompt.PromptInfo buildPromptInfo() {
        // Weak biometrics only and no device credential, so the builder needs a negative button
        // text, supplied here; with confirmation off, a passive match such as a face completes at
        // once.
        String title = resources.getString(R.string.biometric_title);
        String description = resources.getString(R.string.biometric_subtitle);
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(description)
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText(resources.getString(R.string.biometric_ussing_password))
                .build();
    }

    @Override
    public void onBiometricRequested(){
        // The bridge may call this off the main thread, so the prompt is built and shown on the UI
        // thread. Nothing happens when biometrics are disabled in AppConfig.
        if(RootActivityImpl.appConfig.isBiometricEnabled()){
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBiometricPrompt();
                }
            });

        }
    }

    private void showBiometricPrompt() {

        BiometricPrompt mBiometricPrompt = createBiometricPrompt();
        BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
        // 生体認証を開始
        mBiometricPrompt.authenticate(promptInfo);
    }

    /**
     * Navigation Title Optimize 指定ページでNavigationTitleを表示させるメソッド
     * @param currentUrl 遷移先のURL
     */
    private void updateNavigationTitle(String currentUrl) {
        // Clears the title, then chooses. In store apps the login page keeps the given title,
        // forgot-password shows a fixed title without changing the data, register replaces the
        // stored title so later calls keep it, and my-page or store search drops the title data
        // and restores the default header buttons. Every other case shows the stored title.
        rootActivity.headerFragment.clearTitle();

        if(navigationTitleData != null) {
            if(RootActivityImpl.appConfig.isStoreApp()) {
                String loginUrl =  BitmapScaler.joinUrl(resources.getString(R.string.sanaioil_web_base_url),
                        resources.getString(R.string.sanaioil_url_login));
                String forgotUrl = BitmapScaler.joinUrl(resources.getString(R.string.sanaioil_web_base_url),
                        resources.getString(R.string.sanaioil_url_forgotpass));
                String registerUrl = BitmapScaler.joinUrl(resources.getString(R.string.sanaioil_web_base_url),
                        resources.getString(R.string.sanaioil_url_myshop));
                String mypageUrl =  BitmapScaler.joinUrl(resources.getString(R.string.sanaioil_web_base_url),
                        resources.getString(R.string.sanaioil_url_mypage));
                String storeSearchUrl = BitmapScaler.joinUrl(resources.getString(R.string.sanaioil_web_base_url),
                        resources.getString(R.string.sanaioil_url_store_search));

                if(currentUrl.contains(loginUrl)) {
                    // ログイン画面は指定タイトルのまま
                } else if (currentUrl.contains(forgotUrl)) {
                    String title = resources.getString(R.string.sanaioil_forgot_password_title_text);
                    rootActivity.headerFragment.setTitleText(title,
                            navigationTitleData.textSize,
                            navigationTitleData.textColor,
                            navigationTitleData.isBold);
                    return;

                } else if(currentUrl.contains(registerUrl)) {
                    navigationTitleData.titleText = resources.getString(R.string.sanaioil_myshop_register_title_text);
                    rootActivity.headerFragment.setTitleText(navigationTitleData.titleText,
                            navigationTitleData.textSize,
                            navigationTitleData.textColor,
                            navigationTitleData.isBold);
                    return;
                }else if(currentUrl.contains(mypageUrl) || currentUrl.contains(storeSearchUrl)) {
                    // With navigationTitleData null, later calls take the else branch and only
                    // make the header visible.
                    navigationTitleData = null;
                    removeNavigation = false;
                    rootActivity.setHeaderVisible(true);
                    rootActivity.headerFragment.setLeftButtonType(0);
                    rootActivity.headerFragment.setLeftButtonAction(0);
                    rootActivity.headerFragment.setRightButtonType(2);
                    rootActivity.headerFragment.setRightButtonAction(2);
                    return;
                }
            }

            rootActivity.headerFragment.setTitleText(navigationTitleData.titleText,
                    navigationTitleData.textSize,
                    navigationTitleData.textColor,
                    navigationTitleData.isBold);

        }else{
            rootActivity.setHeaderVisible(true);
        }
    }

    // Bundle の指定 URL を現在の URL にして再読み込みする
    public void reloadWithArguments( Bundle arg ) {
        // One reload is skipped after a QR or barcode request, which sets awaitingScanResult; the
        // flag is cleared here, so the next call goes through.
        if (awaitingScanResult) {
            awaitingScanResult = false;
            return;
        }
        ///////////////////////////////////////////////////////
        // 必要なURL変更情報
        ///////////////////////////////////////////////////////
        if( arg.containsKey("MOVE_URL") ){
            // Arguments without MOVE_URL reload the current URL with the new options.
            currentUrl = arg.getString("MOVE_URL");
        }

        ///////////////////////////////////////////////////////
        if( arg.containsKey("ACCESS") ){
            // ACCESS only turns accessFlag on here; no later reload turns it off again.
            accessFlag = true;
        }

        //イベント計測
        AnalyticsTracker.getInstance(rootActivity).startTracking();


        // The assignment inside the condition first updates removeNavigation from the arguments,
        // defaulting to false, and the header is then set to match it either way.
        if( (removeNavigation = arg.getBoolean("IS_REMOVE_NAVIGATION_LR", false)) && (rootActivity.headerFragment != null) ){
            rootActivity.headerFragment.setLeftButtonType(3);
            rootActivity.headerFragment.setRightButtonType(4);
        }else if (!removeNavigation && rootActivity.headerFragment != null){
            rootActivity.headerFragment.setLeftButtonType(0);
            rootActivity.headerFragment.setLeftButtonAction(0);
            rootActivity.headerFragment.setRightButtonType(2);
            rootActivity.headerFragment.setRightButtonAction(2);
        }

        // 端末の戻るキーを無効化するかどうか
        rootActivity.overrideBackKey = arg.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);

        // Navigation title mode is read again on each reload; without the key the header is simply
        // made visible.
        useNavigationTitle = hasKey(arg, "IS_USE_NAVIGATION_TITLE_TEXT");
        if(useNavigationTitle){
            navigationTitleData = (NavigationTitleData) arg.getSerializable("NAVIGATION_TITLE_DATA");
            updateNavigationTitle(currentUrl);
        } else {
            rootActivity.setHeaderVisible(true);
        }

        // クエリ文字列を再設定
        if( (currentUrl != null) && !currentUrl.equals("")) {
            if ( currentUrl.equals(RootActivityImpl.appConfig.getClientAuthUrl()) ) {
                // クライアントIDとシークレットをヘッダーに付けてアクセス
                String clientId = RootActivityImpl.appConfig.getClientId();
                String clientSecret = RootActivityImpl.appConfig.getClientSecret();

                Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
                additionalHttpHeaders.put("X-Pallet-Client-Id", clientId);
                additionalHttpHeaders.put("X-Pallet-Client-Secret", clientSecret);

                webView.loadUrl(currentUrl, additionalHttpHeaders);

            } else {
                if ( (memberQuery != null) && (currentUrl.contains(memberQuery)) ) {
                    String strMId = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
                    currentUrl = currentUrl + "&members=" + strMId;
                }else {
                    if (RootActivityImpl.appConfig.isStoreApp()) {
                        if (currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                            String storeId = RootActivityImpl.userInfo.getStoreId();
                            currentUrl = currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query),
                                    storeId);
                        }
                    }
                    prepareCurrentUrl();
                }
                // 最終的に使うcurrentUrl
                String resultUrl = applyQueryParams(currentUrl);
                currentUrl = resultUrl;
                // The fade shown here is ended by onPageFinished; the client-auth path above does
                // not show it.
                rootActivity.showProgress(true);

                // Re-attaches the shared client before this load.
                webView.setWebViewClient(webViewClient);
                webView.loadUrl(resultUrl);
            }
        }

        webView.setScrollContainer(true);

        // Applies the back-key choice just read from the arguments.
        setupBackPressedCallback();
    }

    public String getCurrentUrl() { return currentUrl; }

    // Cookieから取得したパラメータでURLのクエリ値を置き換える
    private String applyQueryParams( String candidate ) {
        if ((queryParams == null) || (queryParams.isEmpty())) {
            return candidate;
        }

        boolean exists = false;
        Iterator<String> iterator = RootActivityImpl.appConfig.getCookieQueryKeys().keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            String urlVal = (String) RootActivityImpl.appConfig.getCookieQueryKeys().get(key);
            if(urlVal == null) continue;
            if(candidate.contains(urlVal)) {
                exists = true;
                break;
            }
        }

        if(!exists) {
            return candidate;
        }

        // A URL with no query string is returned unchanged.
        if(candidate.contains("?")) {
            String[] parts = candidate.split("\\?");
            boolean validResult = isValidPair(parts);
            if(!validResult) {
                return candidate;
            }

            Map<String, Object> argMap = parseQueryString(parts[1]);
            if((argMap == null) || argMap.isEmpty()) {
                return candidate;
            }

            Iterator<String> queryIt = queryParams.keySet().iterator();
            while(queryIt.hasNext()) {
                String key = queryIt.next();
                Log.d( "Key: ", key );
                if(argMap.containsKey(key)) {
                    Object value = queryParams.get(key);
                    Objects.requireNonNull(value);
                    argMap.put(key, value);
                }
            }

            // The query is rebuilt from the map without encoding, so values go into the URL
            // exactly as read from the cookie.
            String path = parts[0];
            String param = "";
            boolean isFirst = true;
            Iterator<String> paramIt = argMap.keySet().iterator();
            while(paramIt.hasNext()) {
                String key = paramIt.next();
                if(isFirst) {
                    param = String.format("%s=%s", key, argMap.get(key));
                    isFirst = false;
                }else {
                    param = String.format("%s&%s=%s", param, key, argMap.get(key));
                }
            }

            candidate = String.format("%s?%s", path, param);
            return candidate;
        }

        return candidate;
    }

    //外部WebからのCookie値
    private void loadCookieParams(){
        // Does nothing without configured cookie query keys. Otherwise the cookie string for
        // currentUrl is split on semicolons and trimmed, e.g. a=1; tok=b yields a=1 and tok=b, and
        // only configured names are stored.
        Map<String, Object> map = RootActivityImpl.appConfig.getCookieQueryKeys();
        if((map == null) || (map.isEmpty()) ) {
            return;
        }
        String cookieStr = rootActivity.cookieManager.getCookie(this.currentUrl);
        if(cookieStr != null) {
            String[] params = cookieStr.split(";");
            for (String param : params) {
                storeCookieParam(param.trim());
            }
        }
    }
    private void storeCookieParam(String param){
        // Parts without an equals sign are skipped. split drops trailing empties, so tok= gives
        // one part and fails isValidPair, =b fails for its empty name, and tok=b=c keeps only b.
        if((param == null) || (param.isEmpty()) || (!param.contains("="))) {
            return;
        }

        String[] keyValue = param.split("=");
        boolean validResult = isValidPair(keyValue);
        if(!validResult) {
            return;
        }

        String key = keyValue[0];
        String value = keyValue[1];
        // Names match configured keys exactly; the map is created on the first match, and a
        // repeated name keeps its last value.
        Iterator<String> iterator = RootActivityImpl.appConfig.getCookieQueryKeys().keySet().iterator();
        while(iterator.hasNext()) {
            String field = iterator.next();
            if(field.equals(key)) {
                if(this.queryParams == null) {
                    this.queryParams = new HashMap<String, Object>();
                }
                this.queryParams.put(field, value);
            }
        }
    }

    /**
     * Returns null for null, empty or input without an equals sign. Each ampersand-separated part
     * becomes one entry, e.g. a=1&b gives a=1 and b with an empty value; a repeated key keeps its
     * last value.
     */
    private Map<String, Object> parseQueryString(String arg) {
        if((arg == null) || (arg.isEmpty())) {
            return null;
        }

        if(!arg.contains("=")) {
            return null;
        }

        Map<String, Object> argMap = new HashMap<String, Object>();
        String[] args = arg.split("&");
        for(String entry : args) {
            String[] item = entry.split("=");
            String key = (item[0] == null)||(item[0].isEmpty())? "" : item[0];
            String val = (1 < item.length && item[1] != null && !item[1].isEmpty()) ? item[1] : "";
            argMap.put(key, val);
        }
        return argMap;
    }

    /**
     * Valid means at least two parts with a non-empty first and second; further parts are not
     * checked. E.g. [k] and [, v] fail while [k, v, w] passes.
     */
    private boolean isValidPair(String[] array){
        if( 1 == array.length){
            //no process
            return false;
        }else if( (array[0] == null)||(array[0].isEmpty()) ){
            return false;
        } else if( 1 < array.length){
            //no process
            if( (array[1] == null)||(array[1].isEmpty()) ){
                return false;
            }
        }
        return true;
    }

    private String resolveUrl(String url) {
        // Used by handleUrl so that only URLs BitmapScaler flags for conversion are rewritten; the
        // rest pass through unchanged.
        return BitmapScaler.needsConversion(url) ? BitmapScaler.convertUrl(rootActivity, url) : url;
    }

    public void prepareCurrentUrl() {
        // Rereads the three config URLs on each call, then converts currentUrl in place when it
        // contains any of them or needsConversion says so, marking it external.
        memberQuery = RootActivityImpl.appConfig.getMemberUrl();
        loginQuery = RootActivityImpl.appConfig.getLoginUrl();
        systemUrl = RootActivityImpl.appConfig.getSystemUrl();

        boolean needsConversion = BitmapScaler.needsConversion(currentUrl);
        if ( (BitmapScaler.urlContains(currentUrl, memberQuery)) || (BitmapScaler.urlContains(currentUrl, loginQuery) ||
                (BitmapScaler.urlContains(currentUrl, systemUrl) ||
                        needsConversion
                ))
        ) {
            isExternalUrl = true;

            currentUrl = BitmapScaler.convertUrl(rootActivity, currentUrl);
        }

    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public boolean canGoBack() {
        return (webView != null) && webView.canGoBack();
    }

    private void openStore(String packageName) {
        // An empty name opens the Play Store web front page. Otherwise the market scheme is tried
        // first, and the web details page opens only when no app handles market links.
        if (packageName == null || TextUtils.isEmpty(packageName)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store")));
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void onSmsRequested(String param) {
        // Passes the page's parameter to the SMS screen, marked as coming from the web page.
        if (rootActivity != null) {
            Bundle arg = new Bundle();
            arg.putBoolean("IS_COME_FROM_WEB", true);
            arg.putString("API_SMS_PARAM", param);
            fragmentListener.onMove(fragmentName, "move_sanaioil_sms_tel", arg);
        }
    }

    @Override
    public void onHomeRequested() {
        if (rootActivity != null) {
            // Store apps first request the user status from the API with the seven-digit member
            // number and the response tag given here; other apps move home directly.
            if (RootActivityImpl.appConfig.isStoreApp()) {
                rootActivity.showProgress(true);
                Bundle arg = new Bundle();
                String strKId = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNo());
                arg.putString("mobile_number", strKId);
                arg.putString("response_tag", "request_sanaioil_api_user_status_success_check_store");
                fragmentListener.onAction("", "request_sanaioil_api_user_status", arg);
            } else {
                fragmentListener.onMove(fragmentName, "move_home", null);
            }

        }
    }

    @Override
    public void onMemberRequested() {
        if (rootActivity != null) {
            // The stored member token is emptied before moving to the member screen, which also
            // stops onCreate from registering the shortcut until a new token is stored.
            AppFileStorage.getInstance(rootActivity).setValue("member_token:" + rootActivity.appKey, "");
            fragmentListener.onMove(fragmentName, "move_member", null);
        }
    }

    @Override
    public void onQrCodeRequested() {

        if (fragmentListener != null) {
            // Marks a pending scan, so the next reloadWithArguments call is skipped once and
            // onPageFinished leaves the footer alone until a result clears it.
            awaitingScanResult = true;
            Bundle arg = new Bundle();
            arg.putString("OMISE_MESSAGE", WebBridge.qrCodeMessage);
            fragmentListener.onMove(fragmentName, "move_qrcode", arg);
        }
    }

    @Override
    public void onBarcodeRequested() {
        if (fragmentListener != null) {
            awaitingScanResult = true;
            Bundle arg = new Bundle();
            arg.putString("OMISE_MESSAGE", WebBridge.barcodeMessage);
            fragmentListener.onMove(fragmentName, "move_barcode", arg);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
    }

    private WebBridge webBridge;
    private boolean awaitingScanResult;

    // 選択中の項目と、右ボタンに出すヘッダーボタンの種類(-1: なし)
    int selectedIndex = -1;
    int focusedTab = -1;

    // 起動インテントのディープリンクのうち、種類が一覧にあるものをこの画面で一度だけ開く
    private void handleDeepLink(Activity activity, List<String> linkTypes) {
        // Loads the intent's data URI when its link type is listed, then clears the data so a
        // later setup in the same activity does not open it again.
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null && intent.getData() != null && linkTypes.contains(intent.getStringExtra(ShortcutHelperImpl.LINK_TYPE))) {
            webView.loadUrl(intent.getData().toString());
            intent.setData(null);
        }
    }

    public void onFileChosen(Uri fileUri) {
        //fileUri = 選択されたURI
        if (webView != null) {
            webView.requestFocus();
        }
        // Each callback style gets the single chosen URI; both are cleared afterwards, so a second
        // result for the same chooser goes nowhere.
        if (fileChooserCallback != null)
            fileChooserCallback.onReceiveValue(new Uri[] { fileUri });
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(fileUri);
        }
        uploadCallback = null;
        fileChooserCallback = null;
    }

    public void onFilesSelected(String file_path,Uri fileUri) {
        if (webView != null) {
            webView.requestFocus();
        }
        try {
            if (filePathCallback != null) {
                // A null path is sent as an empty array rather than skipped, so the waiting page
                // still gets an answer.
                if (file_path != null) {
                    filePathCallback.onReceiveValue(new String[]{file_path});
                } else {
                    filePathCallback.onReceiveValue(new String[]{});
                }
            }
            filePathCallback = null;
        } catch (Exception ex) {
        }
    }

    // 位置情報の権限要求の状態
    private boolean geoPermissionPending;
    /**
     * -1 means no stored outcome. onResume sets 0 or 1 after the system dialog, and the next page
     * location request uses it once and resets it.
     */
    private int geoPermissionResult = -1;
    private String geoOrigin = null;
    /**
     * Parked by the Yes button of the in-app dialog together with geoOrigin, and answered by
     * onResume once the system dialog returns.
     */
    private GeolocationPermissions.Callback geoCallback = null;


    public void showHttpAuthDialog(final String host, final HttpAuthCallback httpCallback)
    {
        // Prefills account and password saved under the host name, writes back only the values
        // that changed, and hands the entered pair or a cancel to the callback, which
        // onReceivedHttpAuthRequest maps to proceed or cancel.
        final String strTitle = this.getResources().getString(R.string.dialog_request_auth_title);
        final String strOK = this.getResources().getString(R.string.dialog_request_auth_button_ok);
        final String strCancel = this.getResources().getString(R.string.dialog_request_auth_button_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(strTitle);
        builder.setMessage(null);

        final String prevAccount = AppFileStorage.getInstance(this.getContext()).getValue("auth_account:" + host);
        final String prevPass = AppFileStorage.getInstance(this.getContext()).getValue("auth_password:" + host);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View dialogView = inflater.inflate(R.layout.dialog_input_auth_web, null);
        final EditText accountEdit = (EditText) dialogView.findViewById(R.id.account_edit);
        accountEdit.setText(prevAccount);
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.password_edit);
        passwordEdit.setText(prevPass);

        builder.setView(dialogView);
        builder.setPositiveButton(strOK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String account = accountEdit.getText().toString();
                String pass = passwordEdit.getText().toString();

                if( !account.equals(prevAccount) )
                    AppFileStorage.getInstance(getContext()).setValue("auth_account:" + host, account);
                if( !pass.equals(prevPass) )
                    AppFileStorage.getInstance(getContext()).setValue("auth_password:" + host, pass);

                httpCallback.onCredentials(account, pass);
            }
        });

        builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                httpCallback.onCancelled();
            }
        });

        builder.create().show();
    }

    /**
     * Shared client, set in setupWebView and set again before each load in reloadWithArguments.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // Returns true when the app handled the URL itself and false to let WebView load it. Every
        // non-http(s) URL returns true, so WebView never loads those schemes on its own; intent
        // and android-app links open a matching app or its store page.
        private boolean handleUrl(WebView view, String url) {

            if ( (!url.startsWith("http:") && !url.startsWith("https:")) ) {

                if( (url.startsWith("intent:")) || (url.startsWith("android-app:")) ) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // The parsed intent is limited to browsable activities with no
                            // explicit component or selector, so a page link can start only what a
                            // browser link could.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }

                        PackageManager pm = rootActivity.getPackageManager();
                        if (pm != null && intent != null &&
                                intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                            return true;
                        }

                        // When no activity resolves, the store page for the intent's package
                        // opens, or the store front page when the intent names no package.
                        String packageName = intent != null ? intent.getPackage() : "";
                        openStore(packageName);

                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Other schemes, e.g. tel: or mailto:, go to the system; if starting the
                    // activity throws, the error is dropped and the page stays as it is.
                    try {
                        Uri anotherScheme = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, anotherScheme);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        //do nothing
                    }
                }

                return true;
            }

            //set pdf URL
            if (url.endsWith(".pdf")){
                // PDFs are handed to another app, and the WebView also steps back one entry in its
                // history.
                view.goBack();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            // A resolved URL goes to the external browser when both config checks allow it.
            // Otherwise a changed URL is loaded in place of the original, and an unchanged one
            // falls through to normal loading.
            String newUrl = resolveUrl(url);
            if ( RootActivityImpl.appConfig.isOpenExternalBrowser() && RootActivityImpl.appConfig.isExternalBrowserUrl(newUrl) ) {
                //ブラウザ参照
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                return true;
            }

            if (useNavigationTitle) {
                //webに応じてNavigationTitleを変動させるメソッド
                updateNavigationTitle(newUrl);
            }

            if (!url.equals(newUrl)) {
                view.loadUrl(newUrl);
                return true;
            }

            return false;
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload and the older string overload both forward to handleUrl, so each
            // Android version follows the same rules.
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error only shows a toast; the current page is left as it is.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // Wraps the handler so the dialog's answer becomes proceed with the entered
            // credentials, or cancel.
            showHttpAuthDialog(host, new HttpAuthCallback() {
              @Override
              public void onCredentials(String username, String password) {
                  handler.proceed(username, password);
              }

              @Override
              public void onCancelled() {
                  handler.cancel();
              }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            // Both buttons cancel the load, so a page whose certificate fails is not shown; the
            // cancel button also asks the listener to go back a page.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A page whose certificate fails its check is not loaded.
                    handler.cancel();
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    fragmentListener.onAction(fragmentName, "page_back", null);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Runs after each page load: syncs the back and forward buttons with the history, hides
        // the footer and bottom banner together on listed URLs unless a scan is pending, tracks
        // the page, and ends the fade started in onCreate or reloadWithArguments.
        @Override public void onPageFinished(WebView view, String url) {
            // ボタンの状態更新
            ImageButton btn_back = (ImageButton) webFrame.findViewById(R.id.imageButton1);
            if ( view.canGoBack() ) {
                btn_back.setEnabled(true);
            } else {
                btn_back.setEnabled(false);
            }
            ImageButton btn_next = (ImageButton) webFrame.findViewById(R.id.imageButton2);
            if ( view.canGoForward() ) {
                btn_next.setEnabled(true);
            } else {
                btn_next.setEnabled(false);
            }

            {
                int sdk = Build.VERSION.SDK_INT;
                // Below Android 4.4 the WebView is raised above its sibling views.
                if (sdk < Build.VERSION_CODES.KITKAT) view.bringToFront();
            }

            if ( RootActivityImpl.appConfig.isWebFooterEnabled() && RootActivityImpl.appConfig.isFooterHideUrlEnabled() && !awaitingScanResult ) {
                View footer = rootLayout.findViewById(R.id.web_footer);

                boolean hideFooter = isHideFooterUrl(url);

                footer.setVisibility( hideFooter ? View.GONE : View.VISIBLE );
                rootActivity.setBottomBannerHidden(hideFooter);
            }

            AnalyticsTracker.getInstance(rootActivity).trackPage(url,false,false);

            rootActivity.showProgress(false);//fade完了
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

    };

    /**
     * Keeps showHttpAuthDialog free of HttpAuthHandler; the WebViewClient wraps the handler in
     * this interface.
     */
    public interface HttpAuthCallback {
        void onCredentials(String username, String password);
        void onCancelled();
    }

    public void notifyBridge(String callback, Object userObject) {
        // Any result sent to the page clears awaitingScanResult first, so the scan skip in
        // reloadWithArguments ends once a result has gone out.
        if (webBridge != null) {
            awaitingScanResult = false;
            webBridge.sendResult(callback, userObject);
        }
    }

    public void flushJsQueue() {
        // Runs and clears the bridge's queued script; the biometric callbacks call this right
        // after notifyBridge, so the result reaches the page without waiting for onResume.
        if(!TextUtils.isEmpty(webBridge.getPendingScript())) {
            webView.evaluateJavascript(webBridge.getPendingScript(), null);
            webBridge.setPendingScript("");
        }
    }

}
