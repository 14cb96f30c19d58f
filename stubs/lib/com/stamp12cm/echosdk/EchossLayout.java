// Stand-in for the physical stamp device SDK (com.stamp12cm.echosdk), which can't be had: the view
// that a stamp is pressed on. The SDK recognises the stamp's touch and answers with a result code
// ("0000" for an authorized stamp); here deliverStamp hands over the code that the touch gave.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class EchossLayout extends FrameLayout {
    DisplayMetrics metrics;
    boolean multiTouch, stampingEffect, ignoreZoom;

    public EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public void enableMultiTouch(boolean enabled) {
        multiTouch = enabled;
    }

    public void applyStampingEffect(boolean enabled) {
        stampingEffect = enabled;
    }

    public void ignoreMultitouchZoomAction(boolean ignore) {
        ignoreZoom = ignore;
    }

    /**
     * A stamp pressed on the view, which the SDK answered with the given result code.
     */
    public void deliverStamp(String resultCode) {
        onStampResult(resultCode, "0000".equals(resultCode));
    }

    /**
     * The SDK's answer to a stamp's touch; subclasses take it.
     */
    protected void onStampResult(String resultCode, boolean authorized) {
    }
}
