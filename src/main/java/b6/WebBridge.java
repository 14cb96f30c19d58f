package b6;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The JavaScript bridge that the web screen's pages call as "android". It hands each request to its
 * listener on the main thread, and queues the scripts that answer the page until the web view runs them.
 */
public class WebBridge {
    public interface BridgeListener {
        void onBiometricRequested();

        void onSmsRequested(String param);

        void onHomeRequested();

        void onMemberRequested();

        void onQrCodeRequested();

        void onBarcodeRequested();

        void onNavigationLeft();
    }

    /**
     * The page's JavaScript functions that get each result.
     */
    public static class BridgeAction {
        public static String succeeded() {
            return "onBiometricSucceeded";
        }

        public static String failed() {
            return "onBiometricFailed";
        }

        public static String canceled() {
            return "onBiometricCanceled";
        }

        public static String unavailable() {
            return "onBiometricUnavailable";
        }

        public static String scanned() {
            return "onCodeScanned";
        }
    }

    /**
     * The messages that the page gave for the QR code and barcode scanners to show.
     */
    public static String qrCodeMessage, barcodeMessage;

    private BridgeListener listener;
    private Object jsInterface;
    private String pendingScript = "";

    public void setListener(BridgeListener listener) {
        this.listener = listener;
    }

    public Object getJsInterface() {
        return jsInterface;
    }

    public void createJsInterface() {
        jsInterface = new JsInterface();
    }

    public String getPendingScript() {
        return pendingScript;
    }

    public void setPendingScript(String script) {
        pendingScript = script;
    }

    /**
     * Queues the call of the page's function with the result (text only; other results give no argument).
     */
    public void sendResult(String callback, Object userObject) {
        String argument = userObject instanceof CharSequence ? JSONObject.quote(userObject.toString()) : "";
        pendingScript += "window." + callback + " && window." + callback + "(" + argument + ");";
    }

    public class JsInterface {
        private final Handler main = new Handler(Looper.getMainLooper());

        @JavascriptInterface
        public void biometric() {
            main.post(() -> listener.onBiometricRequested());
        }

        @JavascriptInterface
        public void sms(String param) {
            main.post(() -> listener.onSmsRequested(param));
        }

        @JavascriptInterface
        public void home() {
            main.post(() -> listener.onHomeRequested());
        }

        @JavascriptInterface
        public void member() {
            main.post(() -> listener.onMemberRequested());
        }

        @JavascriptInterface
        public void qrcode(String message) {
            qrCodeMessage = message;
            main.post(() -> listener.onQrCodeRequested());
        }

        @JavascriptInterface
        public void barcode(String message) {
            barcodeMessage = message;
            main.post(() -> listener.onBarcodeRequested());
        }

        @JavascriptInterface
        public void navigationLeft() {
            main.post(() -> listener.onNavigationLeft());
        }
    }
}
