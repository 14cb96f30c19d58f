/*
 * Main-thread step that applies the header flag carried by its PostLayoutTask. It skips an
 * activity that is finishing. When a header fragment exists, it shows or hides the header and
 * places the content below it or not.
 */
package jp.gartador.kagayaapp;

import android.widget.RelativeLayout;

class LayoutUpdateTask implements Runnable {
    final PostLayoutTask postTask;

    LayoutUpdateTask(PostLayoutTask postTask) {
        this.postTask = postTask;
    }

    @Override
    public void run() {
        if (postTask.activity.isFinishing()) {
            return;
        }
        if (postTask.activity.headerFragment!= null) {
            postTask.activity.headerFragment.setHeaderVisible(postTask.withHeader);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postTask.activity.contentLayout.getLayoutParams();
            // An anchor of 0 clears the BELOW rule, so without a header the content is no longer
            // placed under it.
            params.addRule(RelativeLayout.BELOW, postTask.withHeader ? R.id.header : 0);
            postTask.activity.contentLayout.setLayoutParams(params);
        }
    }
}
