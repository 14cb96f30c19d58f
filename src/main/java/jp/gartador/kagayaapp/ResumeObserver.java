/*
 * DialogTask attaches this observer to the popup dialog. On each resume of the dialog it reads the
 * device token for the activity's app id and asks the dialog to load the task's items with it.
 */
package jp.gartador.kagayaapp;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import popup.PopupDialog;

import util.AppFileStorage;

class ResumeObserver implements LifecycleObserver {
    final DialogTask task;
    final PopupDialog dialog;

    ResumeObserver(DialogTask task, PopupDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    /**
     * Runs on every ON_RESUME, so the items load again whenever the dialog returns to the
     * foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner) {
        String deviceToken = AppFileStorage.getInstance(task.activity).getDeviceToken(task.activity.appId);
        dialog.loadItems(task.activity, task.activity.appId, deviceToken, task.items);
    }
}
