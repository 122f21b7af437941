/*
 * Wraps Android runtime-permission checks and requests for an activity, and reports each outcome
 * through PermissionGrant. A single permission is named by a request code that indexes a fixed
 * table of dangerous permissions, while a group is requested under CODE_MULTI_PERMISSION.
 * requestPermission and requestMultiPermissions start the flow, sometimes through a rationale
 * dialog first. The activity must pass the system's result back into requestPermissionsResult,
 * which routes on the request code to the single or the combined outcome. Below API 23 both
 * request methods report granted without asking, and lacksPermission probes the camera instead.
 * Dialog helpers can send the user to the app's system settings page.
 */
package com.albeno.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.albeno.ar.widget.ISARNewDialog;
import com.albeno.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {
    /**
     * Prefixed to every log message with no separator in between.
     */
    static final String tag = PermissionUtils.class.getSimpleName();

    /**
     * Codes 0 to 8 double as indexes into dangerousPermissions, so each must equal its
     * permission's position in that array; reordering either side makes a request ask for the
     * wrong permission.
     */
    public static final int CODE_RECORD_AUDIO = 0;

    public static final int CODE_CAMERA = 1;

    public static final int CODE_ACCESS_FINE_LOCATION = 2;

    public static final int CODE_ACCESS_COARSE_LOCATION = 3;

    public static final int CODE_GET_ACCOUNTS = 4;

    public static final int CODE_READ_PHONE_STATE = 5;

    public static final int CODE_CALL_PHONE = 6;

    public static final int CODE_READ_EXTERNAL_STORAGE = 7;

    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;
    /**
     * Lies outside 0..8, so requestPermissionsResult sends it to the combined handler instead of
     * treating it as a single permission.
     */
    public static final int CODE_MULTI_PERMISSION = 100;


    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;

    public static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    public static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    public static final String PERMISSION_GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    public static final String PERMISSION_CALL_PHONE = Manifest.permission.CALL_PHONE;

    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;


    /**
     *  Permissions indexed by their request code.
     */
    private static final String[] dangerousPermissions = {
            PERMISSION_RECORD_AUDIO,
            PERMISSION_CAMERA,
            PERMISSION_ACCESS_FINE_LOCATION,
            PERMISSION_ACCESS_COARSE_LOCATION,
            PERMISSION_GET_ACCOUNTS,
            PERMISSION_READ_PHONE_STATE,
            PERMISSION_CALL_PHONE,
            PERMISSION_READ_EXTERNAL_STORAGE,
            PERMISSION_WRITE_EXTERNAL_STORAGE
    };

    /**
     * For single requests the callback receives the original code (0..8); for group requests it
     * receives CODE_MULTI_PERMISSION.
     */
    public interface PermissionGrant {

        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);

    }

    /**
     * Asks for one permission picked by requestCode. Granted is reported at once if it is already
     * held; otherwise the system dialog is shown, and the answer only reaches permissionGrant once
     * the activity forwards it to requestPermissionsResult with the same code. permissionGrant
     * must be non-null on the granted paths.
     */
    public static void requestPermission(final Activity activity, int requestCode, PermissionGrant permissionGrant) {
        if (activity == null) {
            return;
        }

        Logger.LOGI(tag + "requestPermission requestCode:" + requestCode);

        // dangerousPermissions 中permission 的顺序和value
        if(requestCode < 0 || requestCode >= dangerousPermissions.length){
            Logger.LOGW(tag + "requestPermission illegal requestCode:" + requestCode);
            return;
        }

        String requestPermission = dangerousPermissions[requestCode];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 低于6.0的版本直接执行已授权的任务
            permissionGrant.onPermissionGranted(requestCode);
            return;
        }

        // Starts at -1, which is not PERMISSION_GRANTED, so it counts as not granted if it were
        // ever left unchanged.
        int checkSelfPermission = -1;
        try {
            checkSelfPermission = ActivityCompat.checkSelfPermission(activity, requestPermission);
        } catch (RuntimeException e) {
            // A failing check ends the request with a toast and no callback to permissionGrant.
            Toast.makeText(activity, "please open this permission", Toast.LENGTH_SHORT).show();
            Logger.LOGE(tag + "RuntimeException:" + e.getMessage());
            return;
        }

        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) { //已授权
            Logger.LOGD(tag + "ActivityCompat.checkSelfPermission ==== PackageManager.PERMISSION_GRANTED");
            permissionGrant.onPermissionGranted(requestCode);
        } else { //未授权
            Logger.LOGI(tag + "ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED");

            try {
                // Rationale is shown only when the user has denied before without choosing "don't
                // ask again"; in that case the system request is made only after the dialog's
                // positive button, and cancelling produces no callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requestPermission)) { //true:之前请求用户拒绝了权限，需给用户提示

                    Logger.LOGI(tag + "requestPermission shouldShowRequestPermissionRationale");
                    showRationale(activity, requestCode, requestPermission);
                } else {
                    Logger.LOGD(tag + "requestCameraPermission else");

                    // The first request, or a permanently denied one, goes straight to the system;
                    // for a permanent denial the system answers denied without showing UI.
                    ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                }
            } catch (RuntimeException e) {
                Logger.LOGE(tag + "RuntimeException:" + e.getMessage());
            }
        }
    }




    /**
     * Reports one combined outcome under CODE_MULTI_PERMISSION: granted only if every entry is
     * granted. An empty result counts as denied. permissions and grantResults are read pairwise,
     * so they must have equal length.
     */
    private static void handlePermissionsResult(Activity activity, String[] permissions, int[] grantResults, PermissionGrant permissionGrant){
        // Returning early here means no callback is made.
        if (activity == null) {
            return ;
        }

        Logger.LOGD(tag + "onRequestPermissionsResult permissions length:" + permissions.length);

        // Filled with each permission's result but not read afterwards; the decision rests only on
        // noPermission.
        Map<String, Integer> perms = new HashMap<String, Integer>();

        ArrayList<String> noPermission = new ArrayList<String>();

        for (int i = 0; i < permissions.length; i++) {
            Logger.LOGD(tag + "permissions: [i]:" + i + ", permissions[i]" + permissions[i] +",grantResults[i]:" + grantResults[i]);
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                noPermission.add(permissions[i]);
            }
        }



        // Example: grantResults {GRANTED, DENIED} leaves one entry in noPermission, so the result
        // is denied; {GRANTED, GRANTED} gives granted. The length check makes an empty result (as
        // when the request is interrupted) count as denied.
        if(noPermission.size() == 0 && grantResults.length > 0){
            permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }else{
            permissionGrant.onPermissionDenied(CODE_MULTI_PERMISSION);
        }

    }




    /**
     * Splits the not-yet-granted permissions in two lists. Those with no rationale pending (never
     * asked, or "don't ask again") are requested directly. Only when that list is empty are the
     * rationale ones requested, after a dialog. If nothing is missing, granted is reported at
     * once. The system's answer must be forwarded to requestPermissionsResult.
     */
    public static void requestMultiPermissions(final Activity activity, String[] permissions,  PermissionGrant permissionGrant) {

        // Both lists are computed before the API-level check, so a failing check on any device
        // ends the call here.
        List<String> permissionsList = getNoGrantedPermission(activity, permissions, false);
        List<String> shouldRationalePermissionsList = getNoGrantedPermission(activity, permissions,true);

        // A null list means a permission check threw; the user has already seen a toast and no
        // callback follows.
        if (permissionsList == null || shouldRationalePermissionsList == null) {
            return;
        }
        //for SDK version < 23 : 低于6.0的版本直接执行已授权的任务
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION);
            return;
        }

        Logger.LOGD(tag + "requestMultiPermissions permissionsList:" + permissionsList.size() + ",shouldRationalePermissionsList:" + shouldRationalePermissionsList.size());

        if(permissionsList.size() > 0){//permissions: All permissions to be requested.
            try{
                // Only permissionsList goes into this request; permissions waiting for a rationale
                // are left for a later call.
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]), CODE_MULTI_PERMISSION);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(shouldRationalePermissionsList.size() > 0){//permission sets that should show rationale

            // The request is issued only if the user taps the positive button; the negative button
            // just closes the dialog.
            showAlertDialog(activity, "should open those necessary permissions", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, shouldRationalePermissionsList.toArray(
                            new String[shouldRationalePermissionsList.size()]), CODE_MULTI_PERMISSION);
                }
            });

        }else{
            permissionGrant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }


    }



    /**
     * Shows a generic message and, on the positive button, repeats the single-permission request
     * with the same code, so its result returns through the single-permission path of
     * requestPermissionsResult.
     */
    private static void showRationale(final Activity activity, final int requestCode, final String requestPermission) {

        showAlertDialog(activity,"Rationale: " + "no this permission!",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[]{requestPermission}, requestCode);
                        Logger.LOGD(tag + "showMessageOKCancel requestPermissions:" + requestPermission);
                    }
                });

    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; message is plain text,
     * while both button labels come from string resources.
     */
    private static void showAlertDialog(final Activity activity, String message, DialogInterface.OnClickListener onClickListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(R.string.permission_set_title, onClickListener)
                .setNegativeButton(R.string.btn_cancel, null)
                .create()
                .show();
    }


    /**
     * Shows a custom dialog with the given title and content whose confirm button opens the app's
     * system settings, for permissions that can no longer be requested in-app. Nothing is reported
     * back to any PermissionGrant.
     */
    public static void showMissingPermissionDialog(final Activity activity, String title, String content){
        View customView = View.inflate(activity, R.layout.dlg_permission_alert, null);

        final TextView textView = (TextView) customView.findViewById(R.id.tv_dlg_note_title);
        textView.setText(title);
        TextView textView1 = (TextView) customView.findViewById(R.id.tv_dlg_note_content);
        textView1.setText(content);
        TextView clearBt = (TextView) customView.findViewById(R.id.tv_dlg_clear_cache_ok);
        TextView cancelBt = (TextView) customView.findViewById(R.id.tv_dlg_clear_cache_cancel);
        clearBt.setText(R.string.permission_set_title);

        // Both listeners below capture this dialog, so it is declared final.
        final ISARNewDialog recordDialog = new ISARNewDialog(activity, 0, 0, customView, R.style.style_alert_dialog);
        recordDialog.show();
//获取对话框当前的参数值  
        WindowManager.LayoutParams p = recordDialog.getWindow().getAttributes();
        // The width comes from a dimension resource and the height wraps the content; the
        // attributes are set after show().
        p.width = (int) activity.getResources().getDimension(R.dimen.common_dialog_widge);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        recordDialog.getWindow().setAttributes(p);     //设置生效

        clearBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                recordDialog.dismiss();
                // Each listener is attached to one button, so the view id picks which branch runs:
                // the confirm button opens settings and the cancel button only closes the dialog.
                if (arg0.getId() == R.id.tv_dlg_clear_cache_ok) {
                    openAppSettings(activity);
                } else if (arg0.getId() == R.id.tv_dlg_clear_cache_cancel) {
                    recordDialog.dismiss();
                }
            }
        });


        cancelBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                recordDialog.dismiss();
                // Same handler as the confirm button; for the cancel button only the dismiss
                // branch runs.
                if (arg0.getId() == R.id.tv_dlg_clear_cache_ok) {
                    openAppSettings(activity);
                } else if (arg0.getId() == R.id.tv_dlg_clear_cache_cancel) {
                    recordDialog.dismiss();
                }
            }
        });


    }

    /** 打开 APP 的详情设置  */
    static void openAppSettings(final Activity mActivity) {

        final Intent settingsIntent = new Intent();

        // The action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Logger.LOGD(tag + "getPackageName(): " + mActivity.getPackageName());
        // Builds a URI of the form package:<application id>, which selects this app's details
        // page.
        settingsIntent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        // startActivity throws ActivityNotFoundException if no activity handles the intent; this
        // method does not catch it.
        mActivity.startActivity(settingsIntent);
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, PermissionGrant permissionGrant) {

        // Returns without any callback when the activity is null.
        if (activity == null) {
            return;
        }
        Logger.LOGD(tag + " requestPermissionsResult requestCode:" + requestCode);

        // multi request
        if(requestCode == CODE_MULTI_PERMISSION){
            handlePermissionsResult(activity, permissions, grantResults, permissionGrant);

        }else if(requestCode >= 0 && requestCode < dangerousPermissions.length){// one request
            Logger.LOGI(tag + "onRequestPermissionsResult requestCode:" + requestCode + ",permissions:" + permissions.toString() + ",grantResults:" + grantResults.toString() + ",length:" + grantResults.length);
            // Granted only when exactly one result is present and it is granted. An empty result
            // counts as denied here, as on the combined path.
            if (grantResults.length == 1 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                Logger.LOGI(tag + "onRequestPermissionsResult PERMISSION_GRANTED");
                permissionGrant.onPermissionGranted(requestCode);
            } else {
                Logger.LOGI(tag + "onRequestPermissionsResult PERMISSION NOT GRANTED");
                permissionGrant.onPermissionDenied(requestCode);
            }
        }else{
            // Any other code ends with a log and a toast and produces no callback.
            Logger.LOGW(tag + " requestPermissionsResult illegal requestCode:" + requestCode);

            Toast.makeText(activity,"illegal requestCode:" + requestCode , Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Returns the permissions from the input that are not granted, filtered by rationale state.
     * With isRequestPermission true it keeps those the system wants a rationale for; with false it
     * keeps those without a rationale. Granted permissions are never included. Example: CAMERA
     * granted and RECORD_AUDIO denied once gives [RECORD_AUDIO] for true and [] for false.
     */
    public static ArrayList<String> getNoGrantedPermission(Activity activity, String[] permissions, boolean isRequestPermission) {

        /** Permissions need to be granted aren't granted */
        ArrayList<String> permissionsList = new ArrayList<String>();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int checkSelfPermission = -1;
            try {
                checkSelfPermission = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission", Toast.LENGTH_SHORT).show();
                Logger.LOGE(tag + "RuntimeException:" + e.getMessage());
                // Any failing check makes the whole result null, after a toast, instead of a
                // partial list.
                return null;
            }
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                Logger.LOGI(tag + "getNoGrantedPermission ActivityCompat.checkSelfPermission != PackageManager.PERMISSION_GRANTED:" + permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) { //true:之前请求用户拒绝了权限，需给用户提示
                        Logger.LOGD(tag + "shouldShowRequestPermissionRationale if");
                        if (isRequestPermission) {
                            permissionsList.add(permission);
                        }

                } else { // 禁止后不再询问的选项时,需要引导用户打开
                    if (!isRequestPermission) {
                        permissionsList.add(permission);
                    }
                    Logger.LOGD(tag + "shouldShowRequestPermissionRationale else");
                }

            }

        }
        return permissionsList;
    }



    /**
     * Check SDK version <23 permissions and SDK version >23 permissions are they granted
     * 检查SDK 版本小于 23 和大于 23 的权限都一起
     */
    public static boolean lacksPermissions(Context activity, String... permissions) {
        // Stops at the first missing permission; an empty argument list returns false.
        boolean lacksPermission = false;
        for (String permission : permissions) {
            if (lacksPermission(activity, permission)) {
                lacksPermission = true;
                break;
            }
        }
        return lacksPermission;
    }

    /**
     * Returns true if the given permission is not granted.
     */
    public static boolean lacksPermission(Context context, String permission) {
        // Returns true when the permission is not granted. On API 23 and above, apps targeting 23
        // or higher compare against PERMISSION_DENIED, while older targets use PermissionChecker.
        // A failing check counts as not lacking. Below 23 only CAMERA is probed; every other
        // permission counts as held.
        boolean lacksPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                    // targetSdkVersion >= 23, checkSelfPermission
                    lacksPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
                } else {
                    // targetSdkVersion < 23, checkPermission
                    lacksPermission = PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
                }
            } catch (Exception e) {
                e.printStackTrace();
                lacksPermission = false;
            }

        } else {
            if (permission.equals(Manifest.permission.CAMERA)) {
                lacksPermission = !cameraIsCanUse();
            } else {
                lacksPermission = false;
            }
        }
        return lacksPermission;
    }

    /**
     * 获取应用程序的 TargetSdkVersion
     */
    private static int getTargetSdkVersion(Context context) {
        // Stays 0 if the package lookup fails, which sends lacksPermission down the
        // PermissionChecker branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    /**
     * SDK version < 23 check whether the camera authorization
     */
    public static boolean cameraIsCanUse() {
        // Opens the default camera and round-trips its parameters to see whether access works.
        // Camera.open() returns null when there is no back-facing camera, which makes
        // getParameters throw, so the result is false. The camera is released afterwards so that
        // other code can open it.
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            isCanUse = false;
        }

        // Release runs whether or not the probe succeeded; a failing release still returns the
        // probe's result.
        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
                return isCanUse;
            }
        }
        return isCanUse;
    }


}
