package jp.gartador.kagayaapp.fragment.necstamp;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.stamp12cm.echosdk.EchossLayout;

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
     * Takes the stamps for the listener from now on; true when the view is ready for them.
     */
    public boolean initialize(Activity activity, StampViewListener listener) {
        this.listener = listener;
        return activity != null;
    }

    @Override
    protected void onStampResult(String resultCode, boolean authorized) {
        if (listener != null) {
            listener.onNecAuthorizeResult(resultCode, authorized);
        }
    }
}
