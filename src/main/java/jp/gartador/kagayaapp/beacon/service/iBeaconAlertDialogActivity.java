/*
 * Shows a beacon notification dialog over the lock screen, with the message and UUID taken from
 * its intent. The Open button starts RootActivityImpl in a new task with the UUID as an extra, and
 * the Close button finishes this activity. onCreate disables the keyguard with a KeyguardLock that
 * onDestroy re-enables. onNewIntent shows another such dialog when an intent of type notification
 * arrives.
 */
package jp.gartador.kagayaapp.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.kagayaapp.R;
import jp.gartador.kagayaapp.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    String logTag = "iBeaconAlertDialogActivity";
    boolean handled = false;
    /**
     * Kept from onCreate to onDestroy so that the keyguard disabled in onCreate can be re-enabled
     * on the same lock.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ロック画面の上に表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("PalletBiz");
        // The keyguard stays off until reenableKeyguard is called on this same lock.
        keyguardLock.disableKeyguard();

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so the dialog can show no message and
        // pass on a null UUID.
        final String message = intent.getStringExtra("message");
        final String uuid = intent.getStringExtra("UUID");

        android.app.Dialog dlg = new AlertDialog.Builder(iBeaconAlertDialogActivity.this)
                .setTitle(getString(R.string.dialog_notification_title))
                .setMessage(message)
                .setIcon(R.drawable.info_icon)
                .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handled = true;
                        Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                        intent.putExtra("UUID",uuid);

                        // FLAG_ACTIVITY_NEW_TASK starts RootActivityImpl in its own task; Open
                        // does not call finish, so this activity stays.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handled = true;
                        finish();

                    }
                }).show();
        // show() returns the dialog, so cancelability is set afterwards; with false, Back and
        // outside touches do not close it, only a button does.
        dlg.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // keyguardLock is assigned in onCreate before any dialog is built, so it is set by the
        // time this runs.
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getType reads the intent's MIME type; only the value notification leads to a dialog, and
        // any other or null type only sets the window flag.
        String type = intent.getType();
        //ロック画面の上に表示（すでに起動中の場合の対応）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if(type!=null){
            if(type.equals("notification")) {

                final String message = intent.getStringExtra("message");
                final String uuid = intent.getStringExtra("UUID");

                android.app.Dialog dlg = new AlertDialog.Builder(iBeaconAlertDialogActivity.this)
                        .setTitle(getString(R.string.dialog_notification_title))
                        .setMessage(message)
                        .setIcon(R.drawable.info_icon)
                        .setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                                intent.putExtra("UUID",uuid);

                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();

                            }
                        }).show();
                dlg.setCancelable(false);
            }
        }

    }
}
