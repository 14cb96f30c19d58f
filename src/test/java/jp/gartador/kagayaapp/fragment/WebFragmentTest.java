/*
 * Checks the in-app web screen by launching the app against the local shop server and moving to a
 * destination through onMove. open keeps one activity for the whole test and swaps the content
 * fragment on each call. It waits until the new web view has loaded a URL, so that the shadow's
 * last URL and headers can be read. Helpers save per-app values under the key, a colon and appKey;
 * they also read the next started intent and answer dialogs by tapping a button and draining the
 * main looper. Tests that change settings mid-way assign a fresh launch to a, so the next open
 * follows the new settings.
 */
package jp.gartador.kagayaapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import b6.NavigationTitleData;
import b6.WebBridge;
import jp.gartador.kagayaapp.AppStart;
import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;
import util.AppFileStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    static final String PAGE = "http://127.0.0.1:18931/api/page?name=";

    RootActivityImpl a;
    /**
     * JUnit makes a new instance for each test, so each test asks AppStart for its server afresh.
     */
    ShopServer server = AppStart.server();

    /**
     * Read on each call; edits take effect on later launches.
     */
    JSONObject settings() {
        return server.get("settings");
    }

    /** The app's start, then a move to the web screen; returns it once its page has loaded. */
    WebFragment open(String action, Bundle args) {
        // Launches only once; later calls move within the same activity, unless a test has
        // reassigned a.
        if (a == null) {
            a = AppStart.launch();
        }
        a.onMove("TopFragment", action, args);
        // Draining the looper commits the fragment change before contentLayout is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebFragment web = (WebFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        // Waits for both the view and its first load, as the page loads asynchronously.
        AppStart.waitUntil(() -> web.webView != null && shadowOf(web.webView).getLastLoadedUrl() != null);
        return web;
    }

    WebFragment open(String url) {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        return open("move_web", args);
    }

    static String loaded(WebFragment web) {
        return shadowOf(web.webView).getLastLoadedUrl();
    }

    static Map<String, String> headers(WebFragment web) {
        return shadowOf(web.webView).getLastAdditionalHttpHeaders();
    }

    /**
     * The key format matches the read of "member_token:" + appKey further down.
     */
    void store(String key, String value) {
        AppFileStorage.getInstance(a).setValue(key + ":" + a.appKey, value);
    }

    /**
     * Returns the next started intent and removes it from the queue; null when none is left.
     */
    Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A certificate error's handler that writes down each answer that it gets. */
    static SslErrorHandler recording(List<String> answers) {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    /** Taps a button of the latest dialog; its listener runs from the main looper. */
    static void tap(int button) {
        dialog().getButton(button).performClick();
        // Draining the looper runs the button's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageLoadsWithTheClientHeadersAndTheNavigationTitle() throws Exception {
        NavigationTitleData title = new NavigationTitleData();
        title.titleText = "Coupons";
        title.textSize = 18;
        Bundle args = new Bundle();
        args.putString("MOVE_URL", PAGE + "client");
        // The title flag and data make the header show the given text.
        args.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
        args.putSerializable("NAVIGATION_TITLE_DATA", title);
        WebFragment web = open("move_web", args);

        assertEquals(PAGE + "client", loaded(web));
        assertEquals("kagaya-client", headers(web).get("X-Pallet-Client-Id"));
        assertEquals("kagaya-secret", headers(web).get("X-Pallet-Client-Secret"));
        assertEquals("Coupons", ((TextView) a.findViewById(R.id.header_title)).getText().toString());
        // The page never loads mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.getSettings().getMixedContentMode());

        // A destination without a screen opens its page from the settings.
        assertEquals(PAGE + "rule", loaded(open("move_rule", null)));
    }

    @Test
    public void footerButtonsGoBackForwardOpenAndReloadAndHideOnListedUrls() {
        WebFragment web = open(PAGE + "news");
        View footer = web.rootLayout.findViewById(R.id.web_footer);
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // With no history yet, back is disabled.
        client.onPageFinished(web.webView, PAGE + "news");
        assertFalse(footer.findViewById(R.id.imageButton1).isEnabled());
        shadowOf(web.webView).pushEntryToHistory(PAGE + "news");
        shadowOf(web.webView).pushEntryToHistory(PAGE + "contact");
        // After two entries, back is on, next is off and the footer is shown.
        client.onPageFinished(web.webView, PAGE + "contact");
        assertTrue(footer.findViewById(R.id.imageButton1).isEnabled());
        assertFalse(footer.findViewById(R.id.imageButton2).isEnabled());
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.findViewById(R.id.imageButton1).performClick();
        footer.findViewById(R.id.imageButton2).performClick();
        footer.findViewById(R.id.imageButton4).performClick();
        // Each button press reaches the web view once.
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertEquals(1, shadowOf(web.webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());
        footer.findViewById(R.id.imageButton3).performClick();
        // Button3 opens the current page, contact, outside the app.
        assertEquals(Uri.parse(PAGE + "contact"), started().getData());

        // A page whose URL is listed hides the footer and the banner.
        client.onPageFinished(web.webView, PAGE + "top");
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.GONE, a.bannerView.getVisibility());
        // Opening a listed URL directly also starts with the footer hidden.
        WebFragment top = open(PAGE + "top");
        assertEquals(View.GONE, top.rootLayout.findViewById(R.id.web_footer).getVisibility());
    }

    @Test
    public void bridgeRequestsBiometricsScansAndMoves() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        WebFragment web = open(PAGE + "news");
        // The bridge object is registered on the page under the name "android".
        WebBridge.JsInterface bridge = (WebBridge.JsInterface) shadowOf(web.webView).getJavascriptInterface("android");

        bridge.biometric();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful scan calls the page's callback only if the page defines it.
        assertEquals("window.onBiometricSucceeded && window.onBiometricSucceeded();",
                shadowOf(web.webView).getLastEvaluatedJavascript());

        bridge.qrcode("Scan the shop's code");
        shadowOf(Looper.getMainLooper()).idle();
        a.sendScanResultToWeb("SHOP-7");
        // The scanned text reaches the page as a quoted string argument.
        assertEquals("window.onCodeScanned && window.onCodeScanned(\"SHOP-7\");",
                shadowOf(web.webView).getLastEvaluatedJavascript());

        store("member_token", "m-1");
        bridge.member();
        shadowOf(Looper.getMainLooper()).idle();
        // member() clears the stored member token to "" and then opens the member page.
        assertEquals("", AppFileStorage.getInstance(a).getValue("member_token:" + a.appKey));
        WebFragment member = (WebFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        AppStart.waitUntil(() -> member.webView != null && loaded(member) != null);
        assertEquals(PAGE + "member", loaded(member));
    }

    @Test
    public void linksOpenAppsPdfsAndExternalPagesOutside() {
        WebFragment web = open(PAGE + "news");
        WebViewClient client = shadowOf(web.webView).getWebViewClient();

        // An intent link opens the store page for its package.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "intent:#Intent;package=com.example.shop;end"));
        assertEquals(Uri.parse("market://details?id=com.example.shop"), started().getData());
        // A PDF link and a link to another host open outside with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, PAGE + "guide.pdf"));
        assertEquals(Uri.parse(PAGE + "guide.pdf"), started().getData());
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://www.example.com/shop"));
        assertEquals(Uri.parse("https://www.example.com/shop"), started().getData());
        assertFalse(client.shouldOverrideUrlLoading(web.webView, PAGE + "contact"));
        // A same-server page stays inside, so nothing was started.
        assertNull(started());
        // A link with the member placeholder loads once, filled in.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, PAGE + "card&no={members}"));
        assertEquals(PAGE + "card&no=123", loaded(web));
    }

    @Test
    public void httpAuthDialogSendsAndRemembersTheCredentials() {
        WebFragment web = open(PAGE + "news");
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + "/" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onReceivedHttpAuthRequest(web.webView, handler, "127.0.0.1", "shop");
        ((EditText) dialog().findViewById(R.id.account_edit)).setText("hanako");
        ((EditText) dialog().findViewById(R.id.password_edit)).setText("pw1");
        // The first answer sends what was typed.
        tap(AlertDialog.BUTTON_POSITIVE);

        client.onReceivedHttpAuthRequest(web.webView, handler, "127.0.0.1", "shop");
        // The next dialog is filled in with the remembered account.
        assertEquals("hanako", ((EditText) dialog().findViewById(R.id.account_edit)).getText().toString());
        tap(AlertDialog.BUTTON_POSITIVE);
        client.onReceivedHttpAuthRequest(web.webView, handler, "127.0.0.1", "shop");
        tap(AlertDialog.BUTTON_NEGATIVE);
        // The negative button cancels.
        assertEquals(List.of("hanako/pw1", "hanako/pw1", "cancel"), answers);
    }

    @Test
    public void sslWarningAndGeolocationPromptWithItsRememberedAnswer() {
        WebFragment web = open(PAGE + "news");
        List<String> answers = new ArrayList<>();
        SslErrorHandler ssl = recording(answers);
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        client.onReceivedSslError(web.webView, ssl, null);
        tap(AlertDialog.BUTTON_POSITIVE);
        // Going back only becomes possible before the second warning, so only the negative answer
        // steps back.
        shadowOf(web.webView).setCanGoBack(true);
        client.onReceivedSslError(web.webView, ssl, null);
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("cancel", "cancel"), answers);
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Boolean> allowed = new ArrayList<>();
        shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> allowed.add(allow));
        AlertDialog prompt = dialog();
        // Allowing the first prompt is remembered.
        tap(AlertDialog.BUTTON_POSITIVE);
        shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> allowed.add(allow));
        // A second request from the same origin reuses the answer and opens no new dialog.
        assertEquals(prompt, dialog());
        assertEquals(List.of(true, true), allowed);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        WebFragment web = open(PAGE + "contact");
        List<Uri[]> picked = new ArrayList<>();
        shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, picked::add, null);
        // The chooser asks for content with GET_CONTENT.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        // The result's data reaches the page's callback as a one-element array.
        assertEquals(Uri.parse("content://photos/1"), picked.get(0)[0]);
    }

    @Test
    public void signedInMemberGetsAShortcutToThePage() {
        a = AppStart.launch();
        // The token is saved before the page opens, so the screen adds a dynamic shortcut for its
        // URL.
        store("member_token", "m-1");
        open(PAGE + "news");
        ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals(Uri.parse(PAGE + "news"), shortcuts.getDynamicShortcuts().get(0).getIntent().getData());

        // Started from the shortcut, the app opens its page at once.
        RootActivityImpl started = org.robolectric.Robolectric.buildActivity(RootActivityImpl.class, shortcuts.getDynamicShortcuts().get(0).getIntent()).setup().get();
        AppStart.settle(started);
        WebFragment web = (WebFragment) started.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        AppStart.waitUntil(() -> web.webView != null && loaded(web) != null);
        assertEquals(PAGE + "news", loaded(web));
    }

    @Test
    public void storeAppHomeOpensOnceTheServerKnowsTheMember() throws Exception {
        settings().put("storeApp", true);
        // In store-app mode the home request checks the member with the server before moving home;
        // a known member reaches the top fragment with the progress hidden.
        open(PAGE + "news").onHomeRequested();
        AppStart.waitUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof TopFragment);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());

        // A number that the server doesn't hold is refused.
        server.get("user").put("memberNumber", "456");
        open(PAGE + "news").onHomeRequested();
        AppStart.waitUntil(() -> dialog() != null);
        // An unknown number shows the network error, hides the progress and stays on the web
        // screen.
        assertEquals(a.getString(R.string.error_network), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) instanceof WebFragment);
    }

    @Test
    public void backKeyIsOverriddenOnlyWhenAsked() {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", PAGE + "news");
        args.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
        // With the override asked for, a back press does not finish the activity.
        open("move_web", args);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());

        // Without the override the back key leaves the page for the screen before it.
        WebFragment guide = open(PAGE + "guide");
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Without it, the guide fragment is replaced.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentLayout) != guide);
    }

    @Test
    public void headerChoiceFollowsTheUrlRules() throws Exception {
        a = AppStart.launch();
        store("store_token", "st-9");
        store("header_token", "ht-5");
        // A store URL gets the store token and the token page gets the header token; news gets no
        // extra headers.
        WebFragment web = open(PAGE + "store&x=1");
        assertEquals("st-9", headers(web).get("X-BizPalletStore-Token"));
        web = open(PAGE + "token");
        assertEquals("ht-5", headers(web).get("Univa-Token"));
        assertNull(headers(open(PAGE + "news")));

        settings().put("useMembersQuery", true).put("storeApp", true);
        // A fresh launch, so the changed settings apply.
        a = AppStart.launch();
        assertEquals(PAGE + "news&members=0000123", loaded(open(PAGE + "news")));
        // The member query joins with & after an existing query and with ? when the URL has none.
        assertEquals("http://127.0.0.1:18931/api/page?members=0000123", loaded(open("http://127.0.0.1:18931/api/page")));
        settings().put("useMembersQuery", false).put("apiLinkEnabled", true);
        a = AppStart.launch();
        // With API links enabled, {store_id} is replaced by the store id.
        assertEquals(PAGE + "shop&store=S01", loaded(open(PAGE + "shop&store={store_id}")));

        // An API link opens the page that the server gives.
        Bundle args = new Bundle();
        // An API link with no URL waits for the page the server names.
        args.putString("IS_APILINK", "1");
        WebFragment link = open("move_web", args);
        AppStart.waitUntil(() -> (PAGE + "apilink").equals(loaded(link)));
    }

    @Test
    public void cookieValuesReplaceTheirQueryValuesOnListedUrlsOnly() throws Exception {
        // Adds card to the listed keys, for URLs that contain "/api/card?".
        settings().getJSONObject("cookieQueryKeys").put("card", "/api/card?");
        CookieManager.getInstance().setCookie("http://127.0.0.1:18931", "shop=42; other=x");
        CookieManager.getInstance().setCookie("http://127.0.0.1:18931", "card=7");
        // The coupon URL's shop value takes the cookie's 42; its parameters are sorted before
        // comparing, since their order can change.
        assertEquals(PAGE + "coupon&shop=42", sortedQuery(loaded(open(PAGE + "coupon&shop=1"))));
        // The news URL is not listed and keeps shop=1.
        assertEquals(PAGE + "news&shop=1", loaded(open(PAGE + "news&shop=1")));
        assertEquals("http://127.0.0.1:18931/api/card?card=7", loaded(open("http://127.0.0.1:18931/api/card?card=1")));
    }

    /** The URL with its query values in name order, as the page reads them in any order. */
    static String sortedQuery(String url) {
        // Assumes one ? in the URL; for example, "...page?name=coupon&shop=42" splits into its two
        // parameters, which are already in name order.
        String[] parts = url.split("\\?");
        String[] query = parts[1].split("&");
        java.util.Arrays.sort(query);
        return parts[0] + "?" + String.join("&", query);
    }
}
