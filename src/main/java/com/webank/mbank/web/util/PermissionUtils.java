/*
 * Runs a runtime-permission request for one set of permissions at a time, keeping the callback,
 * permissions and request code in fields that the listener classes read back. checkAndRequest or
 * checkAndRequestWithMessage validates the input and grants at once when every permission is held;
 * otherwise, on API 23 and up, it either shows a rationale first or requests directly. The
 * activity must forward its onRequestPermissionsResult here, and that call grants, reports denial
 * or offers a jump to the app settings. A new request on the same instance overwrites the stored
 * one.
 */
package com.webank.mbank.web.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

public class PermissionUtils {
    public static final String TAG = "PermissionUtils";

    PermissionCallback callback;
    String[] permissions;
    int requestCode;

    public interface PermissionCallback {
        void onGranted(String[] permissions);
        boolean shouldShowRationale(String[] permissions);
        void onDenied(String[] permissions, int[] grantResults);
        void showRationale(RationaleCallback callback);
    }

    /**
     * Ready-made callback that shows its rationale as an AlertDialog titled with the message.
     * setContext must be called before showRationale, which checkAndRequestWithMessage does. Its
     * shouldShowRationale always returns false, so a refused request without a system rationale
     * leads to the settings dialog.
     */
    public static abstract class DefaultPermissionCallback implements PermissionCallback {
        private String message;
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public void showRationale(RationaleCallback callback) {
            new AlertDialog.Builder(context).setTitle(message)
                    .setPositiveButton("确定", new PositiveClickListener(this, callback))
                    .setNegativeButton("取消", new NegativeClickListener(this, callback))
                    .show();
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void onDenied(String[] permissions, int[] grantResults) {
            Log.i(TAG, "permissionDenyed");
        }

        @Override
        public boolean shouldShowRationale(String[] permissions) {
            return false;
        }
    }

    public interface RationaleCallback {
        void onCancel();
        void onRetry();
    }

    /**
     * Only called when some permission is missing, and below API 23 nothing is requested and no
     * callback fires. When the system wants a rationale for every permission, the request waits
     * for the user's choice in the rationale dialog.
     */
    private void requestIfNeeded(Activity ctx) {
        if(Build.VERSION.SDK_INT >= 23) {
            if (shouldShowRationale(ctx, permissions)) {
                callback.showRationale(new PermissionRetryListener(this, ctx));
                return;
            } else {
                requestPermissions(ctx, requestCode, permissions);
            }
        }
    }

    void openAppSettings(Activity ctx, int requestCode) {
        Uri packageUri = Uri.fromParts("package", ctx.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        ctx.startActivityForResult(intent, requestCode);
    }

    void requestPermissions(Activity ctx, int requestCode, String... permissions) {
        if(Build.VERSION.SDK_INT >= 23)
            ctx.requestPermissions(permissions, requestCode);
    }

    private void checkArguments(Activity ctx, PermissionCallback callback,
                                String[] permissions) {
        if(ctx == null) {
            throw new IllegalArgumentException("ctx cannot be null");
        }

        if(callback == null) {
            throw new IllegalArgumentException("callback cannot be null.");
        }

        if(permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("you must apply one permission at least");
        }
    }

    private boolean hasPermission(Activity ctx, String permission) {
        // Checks against this process's own pid and uid.
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAllPermissions(Activity ctx, String[] permissions) {
        boolean result = true;

        // Empty input counts as all granted, but the public paths never reach it because
        // checkArguments rejects empty arrays.
        if(permissions == null || permissions.length == 0) {
            result = true;
        }
        else if(permissions.length == 1) {
            result = hasPermission(ctx, permissions[0]);
        }
        else {
            for(int i=0; i < permissions.length; i++) {
                if(!hasPermission(ctx, permissions[i])) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private boolean allGranted(int[] grantResults) {

        boolean result = true;
        // Null or empty results count as not granted, so an empty result array is never reported
        // as success.
        if(grantResults != null && grantResults.length > 0) {
            for(int i=0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        else {
            result = false;
        }
        return result;
    }

    private boolean shouldShowRationale(Activity ctx, String[] permissions) {
        // True only when the system wants a rationale for every permission. Null or empty input
        // gives false, and below API 23 a non-empty array returns the initial true.
        boolean result = true;
        if(permissions != null && permissions.length != 0) {
            //显示rationale

            if(Build.VERSION.SDK_INT >= 23) {
                if (permissions.length == 0) {
                    result = ctx.shouldShowRequestPermissionRationale(permissions[0]);
                } else {
                    // One permission without a rationale makes the answer false, so rationales of
                    // true and false give false.
                    for (int i = 0; i < permissions.length; i++) {
                        if (!ctx.shouldShowRequestPermissionRationale(permissions[i])) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        else {
            result = false;
        }

        return result;
    }

    public void checkAndRequest(Activity ctx, int requestCode, PermissionCallback callback,
                                String... permissions) {
        checkArguments(ctx, callback, permissions);

        this.requestCode = requestCode;
        this.callback = callback;
        this.permissions = permissions;

        // When everything is already held, onGranted runs synchronously before this method returns
        // and nothing is requested.
        if(hasAllPermissions(ctx, permissions)) {
            //已经有权限
            callback.onGranted(permissions);
        }
        else{
            requestIfNeeded(ctx);
        }
    }

    private String message;

    public void checkAndRequestWithMessage(Activity ctx, int requestCode, String message,
                                           DefaultPermissionCallback callback,
                                           String... permissions) {
        checkArguments(ctx, callback, permissions);

        // The callback gets the message and the activity it needs to build its dialog before any
        // rationale can be shown.
        callback.setMessage(message);
        callback.setContext(ctx);

        this.message = message;
        this.requestCode = requestCode;
        this.callback = callback;
        this.permissions = permissions;

        if(hasAllPermissions(ctx, permissions)) {
            //已经有权限
            callback.onGranted(permissions);
        }
        else{
            requestIfNeeded(ctx);
        }
    }

    public void onRequestPermissionsResult(Activity ctx, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored, and the permissions passed in here, not the
        // stored ones, go to the callback.
        if(requestCode == this.requestCode) {
            if(allGranted(grantResults)) {
                //通过了
                callback.onGranted(permissions);
            }
            else {
                //未通过
                if(!shouldShowRationale(ctx, permissions)) {
                    // Reached when at least one permission no longer gets a system rationale, for
                    // example after the user asked not to be asked again. If the callback also
                    // declines its own rationale, a settings dialog is offered; if the callback
                    // returns true, nothing further happens. When every permission still gets a
                    // rationale, the denial is reported instead.
                    boolean rationale = callback.shouldShowRationale(permissions);
                    if(!rationale) {
                        callback.showRationale(new SettingsRedirectListener(this,
                                ctx, requestCode));
                    }
                }
                else {
                    //拒绝了
                    callback.onDenied(permissions, grantResults);
                }
            }
        }
    }
}
