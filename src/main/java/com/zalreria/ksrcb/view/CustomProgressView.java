/*
 * An activity that shows a spinner and listens for the Cordova plugin's local broadcast action. It
 * finishes when the event extra matches hideProgressView in any letter case. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.zalreria.ksrcb.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;

/**
 * A full-screen progress view over the page. It closes with result 0 when the page sends
 * hideProgressView (the event that also hides Home's progress dialog), or 3 on the back key.
 */
public class CustomProgressView extends Activity {

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equalsIgnoreCase on the literal also covers an intent without the extra,
            // where the null just fails the match.
            if ("hideProgressView".equalsIgnoreCase(intent.getStringExtra("ACTION_EVENT"))) {
                CustomProgressView.this.setResult(0);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
                new IntentFilter("com.zalreria.cordova.plugin.BROADCAST_SEND"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(3);
            finish();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that LocalBroadcastManager keeps no reference to the finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }
}
