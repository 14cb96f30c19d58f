/*
 * Resets the overlay on the main thread after a click. It clears the overlay flags, removes both
 * icons from the layout, resets the stamp frame and refreshes the stamps.
 */
package jp.gartador.kagayaapp;

class ResetStateTask implements Runnable {
    final ResetClickListener click;

    ResetStateTask(ResetClickListener click) {
        this.click = click;
    }

    @Override
    public void run() {
        // The blocked check comes first, so a blocked reset leaves the flags, icons and stamps
        // untouched.
        if (click.activity.resetBlocked) {
            return;
        }
        click.activity.overlayShown = false;
        click.activity.overlayAnimating = false;
        click.layout.removeView(click.firstIcon);
        click.layout.removeView(click.secondIcon);
        click.activity.overlayPending = false;
        if (click.restore) {
            click.activity.stampFragment.resetStampFrame();
            click.activity.stampFragment.refreshStampsWith(true, click.stampId);
        } else {
            click.activity.stampFragment.resetStampFrame();
            click.activity.stampFragment.refreshStampsWith(true, RootActivityImpl.userInfo.getStampCardType());
        }
    }
}
