/*
 * Shows a popup dialog and turns the user's pick into navigation. run() creates the dialog and
 * registers a ResumeObserver on its lifecycle, so the items load once the dialog resumes. It then
 * installs handleSelection as the selection callback and shows the dialog through the activity's
 * fragment manager. handleSelection maps the chosen key to a page and posts the navigation to the
 * UI thread. For a positive position it also posts a count report, and in every case it then
 * dismisses the dialog.
 */
package jp.gartador.kagayaapp;

import androidx.lifecycle.Lifecycle;

import api.PopupApi;

import java.util.List;

import kotlin.Unit;

import navigation.NavigationRequest;

import popup.PopupDialog;

import util.AppFileStorage;

class DialogTask implements Runnable {
    final RootActivityImpl activity;
    final List items;

    DialogTask(RootActivityImpl activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    private void navigate(NavigationRequest navi) {
        activity.showPage("", navi);
    }

    private void reportCount(Integer pos) {
        String deviceToken = AppFileStorage.getInstance(activity).getDeviceToken(activity.appId);
        PopupApi.INSTANCE.sendCount(activity, activity.appId, deviceToken, pos.toString());
    }

    private Unit handleSelection(PopupDialog dialog, String key, Integer pos) {
        NavigationRequest navi = new NavigationRequest(activity);
        switch (key) {
            case "coupon":
                navi.setPage("coupon", NavigationRequest.NavigationType.NAVIGATION_NONE);
                break;
            case "stamp":
                navi.setPage("stamp", NavigationRequest.NavigationType.NAVIGATION_NONE);
                break;
            case "news":
                navi.setPage("news", NavigationRequest.NavigationType.NAVIGATION_NONE);
                break;
            case "setting":
                navi.setPage("setting", NavigationRequest.NavigationType.NAVIGATION_NONE);
                break;
            case "close":
                break;
            // A key that is not one of the named pages is taken as a URL: the page becomes web and
            // the key itself becomes the url.
            default:
                navi.setPage("web", NavigationRequest.NavigationType.NAVIGATION_NONE);
                navi.url = key;
                break;
        }
        activity.runOnUiThread(() -> navigate(navi));
        // Position 0 or below sends no count; position 3, for example, is reported as the string
        // "3".
        if (pos > 0) {
            activity.runOnUiThread(() -> reportCount(pos));
        }
        dialog.dismiss();
        return Unit.INSTANCE;
    }

    @Override
    public void run() {
        PopupDialog dialog = new PopupDialog();
        Lifecycle lifecycle = dialog.getLifecycle();
        lifecycle.addObserver(new ResumeObserver(DialogTask.this, dialog));
        dialog.onItemSelected = (key, pos) -> handleSelection(dialog, key, pos);
        dialog.show(activity.getSupportFragmentManager(), "simple");
    }
}
