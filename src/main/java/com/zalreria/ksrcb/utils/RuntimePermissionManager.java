package com.zalreria.ksrcb.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;

import com.yitong.ksrcb.mbank.android.R;

/**
 * Requests run-time permissions through its activity. The activity hands its
 * onRequestPermissionsResult to handleReuqestPermissionResult, which answers the callback of
 * that request.
 */
public class RuntimePermissionManager {

    public interface RequestPermissionCallback {
        /** granted: every permission asked for is granted. */
        void onCallback(String[] permissions, int[] grantResults, boolean granted);
    }

    private final Activity activity;
    private final SparseArray<RequestPermissionCallback> callbacks = new SparseArray<RequestPermissionCallback>();
    private int nextRequestCode = 1;

    public RuntimePermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers at once when all are granted already. Otherwise asks the user; with a message,
     * that message (and title) is shown first and the request follows its confirm button.
     */
    public void executeRequestPermissionTask(final String[] permissions, String title, String message,
            RequestPermissionCallback callback) {
        boolean granted = true;
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
            granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onCallback(permissions, grantResults, true);
            return;
        }
        final int requestCode = nextRequestCode++ & 0xff;
        callbacks.put(requestCode, callback);
        if (message == null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            AlertDialogUtils.showCustomAlertDialog(activity, title, message,
                    activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    });
        }
    }

    public void handleReuqestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        RequestPermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onCallback(permissions, grantResults, granted);
    }

    public void onDestroy() {
        callbacks.clear();
    }
}
