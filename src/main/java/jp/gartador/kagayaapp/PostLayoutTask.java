/*
 * Carries an activity and a header flag, and posts a LayoutUpdateTask to the main looper so the
 * layout change runs on the UI thread whatever thread calls run().
 */
package jp.gartador.kagayaapp;

import android.os.Handler;
import android.os.Looper;

class PostLayoutTask implements Runnable {
    final RootActivityImpl activity;
    final boolean withHeader;

    PostLayoutTask(RootActivityImpl activity, boolean withHeader) {
        this.activity = activity;
        this.withHeader = withHeader;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new LayoutUpdateTask(PostLayoutTask.this));
    }
}
