/*
 * Holds everything a stamp reset needs: the activity, the layout holding two icons, a restore flag
 * and a stamp id. A click posts a ResetStateTask to the main looper, and that task reads these
 * fields back.
 */
package jp.gartador.kagayaapp;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class ResetClickListener implements View.OnClickListener {
    final RootActivityImpl activity;
    final RelativeLayout layout;
    final ImageView firstIcon, secondIcon;
    /**
     * Decides whether ResetStateTask refreshes the stamps with stampId or with the user's stamp
     * card type.
     */
    final boolean restore;
    final String stampId;

    ResetClickListener(RootActivityImpl activity, RelativeLayout layout, ImageView firstIcon, ImageView secondIcon, boolean restore, String stampId) {
        this.activity = activity;
        this.layout = layout;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
        this.restore = restore;
        this.stampId = stampId;
    }

    @Override
    public void onClick(View v) {
        new Handler(Looper.getMainLooper()).post(new ResetStateTask(ResetClickListener.this));
    }
}
