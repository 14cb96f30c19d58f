package jp.gartador.kagayaapp.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import jp.gartador.kagayaapp.RootActivityImpl;

/**
 * The area of the stamp card that the shop's physical stamp is pressed on. It tells its listener
 * the device SDK's answer to each stamp.
 */
public class NECStampView extends EchossLayout {
    public interface StampViewListener {
        /**
         * Whether the stamp device could be started.
         */
        void onNecInitResult(boolean result);

        /**
         * The SDK's answer to a stamp: its result code ("0000" when authorized).
         */
        void onNecAuthorizeResult(String code, boolean result);
    }

    StampViewListener listener;

    public NECStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shown only when stamping with the physical stamp is on.
     */
    public void setNecEnabled(boolean enabled) {
        setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the stamps for the listener from now on, and starts the stamp device; the listener
     * gets the start's answer.
     */
    public void initialize(Activity activity, StampViewListener listener) {
        this.listener = listener;
        EchossManager.initEchossLibAutoRetry(activity, RootActivityImpl.appConfig.getEchossSiteKey(), false, false,
                new EchossManager.OnEchossManagerListener() {
                    @Override
                    public void OnInit(String echossSite, String echossInitFinish) {
                        listener.onNecInitResult(true);
                    }
                    @Override
                    public void OnInitError(String echossSite, String echossRetry) {
                        listener.onNecInitResult(false);
                    }
                }, 3000);
    }

    @Override
    protected void onStampResult(String resultCode, boolean authorized) {
        if (listener != null) {
            listener.onNecAuthorizeResult(resultCode, authorized);
        }
    }
}
