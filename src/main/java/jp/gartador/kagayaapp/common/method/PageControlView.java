package jp.gartador.kagayaapp.common.method;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import jp.gartador.kagayaapp.R;

/**
 * The page dots under the banner slideshow: the dot of the page shown is marked, and a tap on a
 * dot asks the listener for its page, by number from 1.
 */
public class PageControlView extends LinearLayout {
    public interface OnPageControlListener {
        void onControlSelected(int position);
    }

    private OnPageControlListener listener;
    private int selected;

    public PageControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlListener(OnPageControlListener listener) {
        this.listener = listener;
    }

    public void addDot() {
        final int number = getChildCount() + 1;
        View dot = new View(getContext());
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(size / 2, size / 2, size / 2, size / 2);
        dot.setOnClickListener(v -> {
            if (listener != null) {
                listener.onControlSelected(number);
            }
        });
        addView(dot, params);
        paint();
    }

    /**
     * Marks the dot of a page; the slideshow's extra copy of the first page marks the first dot.
     */
    public void setSelectedControl(int page) {
        selected = getChildCount() == 0 ? 0 : page % getChildCount();
        paint();
    }

    public void clearDots() {
        removeAllViews();
        selected = 0;
    }

    private void paint() {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(getResources().getColor(i == selected ? R.color.page_dot_selected : R.color.page_dot, null));
            getChildAt(i).setBackground(shape);
        }
    }
}
