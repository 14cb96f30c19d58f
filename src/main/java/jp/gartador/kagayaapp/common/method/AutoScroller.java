/*
 * Makes every slide take the same stored time, whatever time the caller asks for. It applies to
 * slides started with or without a duration, so set the time with setDuration before a slide
 * starts.
 */
package jp.gartador.kagayaapp.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A scroller for a ViewPager whose slides take a set time: 0 jumps without animation.
 */
public class AutoScroller extends Scroller {
    /**
     * Milliseconds per slide, until setDuration changes it.
     */
    private int duration = 500;

    public AutoScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
        // The caller's duration is dropped for the stored one.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
