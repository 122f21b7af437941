/*
 * Cordova plugin whose execute turns the page's action names into native work. It posts UI work to
 * helper runnables on the UI thread and either answers at once or keeps the callback for a later
 * answer. Only one kept callback exists, in the callbackContext field, so each later answer goes
 * to the most recent action that kept state. Later answers come from onActivityResult, the local
 * broadcast receiver, the permission callback, the photo window's listeners and the contact
 * dialog, all through the sendPluginResult helpers and EncapPluginResult codes. initialize
 * registers the receiver and onDestroy removes it.
 */
package com.zalreria.cordova.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.zalreria.venus.utils.ToastUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * Native UI for the page: the screens it opens (contacts, QR scan, gestures, fingerprint, web
 * page, progress view, photos, branch finder, web SDK), WeChat sharing, map directions, and the
 * events it passes to Home. homeReady: the start page is ready, which the splash waits for on
 * com.zalreria.home.BROADCAST before it closes.
 * Screens opened for a result answer through onActivityResult; the fingerprint screen and Home
 * answer through a BROADCAST_RECV broadcast named for this plugin.
 */
public class CCNativeUI extends CordovaPlugin {
    /**
     * Also the name actionReceiver matches in each broadcast, so broadcasts meant for other
     * plugins on the same action are dropped.
     */
    public static final String pluginName = "CCNativeUI";
    /**
     * Action names are compared with equals, so the page must send them exactly, case included.
     */
    private final String METHOD_HOME_READY = "homeReady";
    private final String METHOD_SHOW_ERRMSG_FOR_GESTURE = "showErrMsgForGesture";
    private final String METHOD_CLOSE_GESTURE_PSW_VIEW = "closeGesturePswView";
    private final String METHOD_EXIT_APP = "exitApp";
    private final String METHOD_SELECT_CONTACT = "selectContact";
    private final String METHOD_SCAN_QRCODE = "scanQRCode";
    private final String METHOD_START_GESTURE_PSW_VIEW = "startGesturePswView";
    private final String METHOD_START_UNLOCK_GESTURE_PSW_VIEW = "startUnlockGesturePswView";
    private final String METHOD_START_CHANGE_GESTURE_PSW_VIEW = "startChangeGesturePswView";
    private final String METHOD_START_FINGER_PRINT = "startFingerPrint";
    private final String METHOD_GET_FINGER_PRINT_KEY = "getFingerPrintKey";
    private final String METHOD_OPEN_WEB_VIEW = "openWebView";
    private final String METHOD_OPEN_PROGRESS_VIEW = "openProgressView";
    private final String METHOD_TAKE_PHOTO = "takePhoto";
    private final String METHOD_SELECT_PHOTO = "selectPhoto";
    private final String METHOD_MODIFY_AVATAR = "modifyAvatar";
    private final String METHOD_SHARE_TO_WECHAT = "shareToWeChat";
    private final String METHOD_SHARE_WEBPAGE = "shareWebpageToTimeline";
    private final String METHOD_LAUNCH_WESDK = "launchWeSDK";
    private final String METHOD_OPEN_BRANCHES = "openBranches";
    private final String METHOD_SHOW_NAVIGATION = "showNavigation";
    /** Events relayed to Home as they are named, with the first argument as their args. */
    private final String[] HOME_EVENTS = { "showSideBar", "hideSideBar", "enableSideBar", "disableSideBar",
            "showProgressView", "hideProgressView" };

    /** Photo picked from the gallery; the camera's request code 18833 is CapturePhotoRunnable's. */
    static final int PHOTO_PICKED_WITH_DATA = 18821;
    static final int CAMERA_WITH_DATA = 18833;
    /** The avatar is a square of this size. */
    static final int AVATAR_SIZE = 200;

    /**
     * Callback of the latest action that kept state; a second such action replaces it before the
     * first is answered.
     */
    CallbackContext callbackContext;
    /**
     * Read once when the plugin is built; it tracks running actions and carries the gesture avatar
     * and the kept load intent.
     */
    MainApplication mainApp = MainApplication.getInstance();
    /**
     * Created on the UI thread in initialize, so it stays null until that posted runnable runs.
     */
    PluginMessageHandler pluginHandler;
    /**
     * Created by initPhotoPickedView; showPhotoPickedWindow needs it to exist.
     */
    PopupWindow photoPickedWindow;
    private View photoPickedView;
    /**
     * Set on every selectPhoto and modifyAvatar call and read by setModifyAvatarFunc.
     */
    boolean isModifyAvatar = false;
    /**
     * Kept on the plugin because DelayedMessageTask is given only the plugin; null when the page
     * sent no argument.
     */
    String challenge;
    /**
     * The three openWebView arguments, held here for the same reason: OpenWebViewTask only gets
     * the plugin.
     */
    String webUrl;
    String webTitle;
    boolean isMall;
    final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    /**
     * Read back when CAMERA_WITH_DATA returns, so it must point at the camera's output file before
     * the camera opens.
     */
    File photoFile;
    /**
     * Target size for sendPhoto; if either value is 0 or less the photo is sent unscaled.
     */
    int photoPickedWidth;
    int photoPickedHeight;
    /**
     * The broadcast action is shared, so the name extra is checked before any event is read.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!pluginName.equals(intent.getStringExtra(EncapPluginResult.BROADCAST_ACTION_NAME))) {
                return;
            }
            String event = intent.getStringExtra(EncapPluginResult.BROADCAST_ACTION_EVENT);
            String args = intent.getStringExtra(EncapPluginResult.BROADCAST_ACTION_ARGS);
            LogUtil.w(pluginName + " event:" + event);
            // Events other than the two handled here are only logged.
            if ("FINGER_PASSWORD_FOR_LOGIN".equals(event)) {
                // The signed challenge, or CANCEL or FAIL.
                if ("CANCEL".equals(args)) {
                    sendPluginResultCancel(callbackContext);
                } else if ("FAIL".equals(args)) {
                    EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_FINGER_ERROR, null);
                } else {
                    sendPluginResultSuccess(callbackContext, args);
                }
            } else if ("PHOTO_PICKED_FOR_AVATAR".equals(event)) {
                // Home kept the picked photo's intent.
                sendPhoto(mainApp.getLoadIntent() == null ? null : mainApp.getLoadIntent().getData());
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The handler belongs to the UI thread; this may run on the bridge's thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pluginHandler = new PluginMessageHandler(CCNativeUI.this);
            }
        });
        // A local broadcast receiver only sees broadcasts from this process; it is removed in
        // onDestroy so no destroyed plugin is called back.
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(actionReceiver,
                new IntentFilter(EncapPluginResult.BROADCAST_ACTION_RECV));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        LogUtil.w("CCNativeUI action:=========" + action);
        final Activity activity = cordova.getActivity();
        // Actions whose answer comes later keep their callback here.
        boolean keepState = true;
        // Answered at once with an empty string value, unlike the helpers below, which send null.
        if (action.equals(METHOD_HOME_READY)) {
            Intent intent = new Intent("com.zalreria.home.BROADCAST");
            intent.putExtra("ACTION_EVENT", "homeReady");
            LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, "");
            keepState = false;
        } else if (action.equals(METHOD_SHOW_ERRMSG_FOR_GESTURE) || action.equals(METHOD_CLOSE_GESTURE_PSW_VIEW)) {
            // Answers the gesture unlock screen, which waits for it after each pattern.
            Intent intent = new Intent("com.zalreria.home.BROADCAST");
            intent.putExtra("ACTION_EVENT", action);
            // The first argument, or "" when absent, rides along as ACTION_PASS_ARGS.
            intent.putExtra("ACTION_PASS_ARGS", args.optString(0, ""));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            sendPluginResultSuccess(callbackContext);
            keepState = false;
        } else if (Arrays.asList(HOME_EVENTS).contains(action)) {
            // The broadcast goes out later on the UI thread; the page is answered without waiting
            // for it.
            activity.runOnUiThread(new SendBroadcastRunnable(this, action, args.optString(0, "")));
            sendPluginResultSuccess(callbackContext);
            keepState = false;
        } else if (action.equals(METHOD_EXIT_APP)) {
            // Only the event name is sent; exitApp carries no arguments.
            activity.runOnUiThread(new SendBroadcastTask(this, "ACTION_EXIT_APP"));
            sendPluginResultSuccess(callbackContext);
            keepState = false;
        } else if (action.equals(METHOD_SELECT_CONTACT)) {
            // A denied permission answers failure through runWithPermission; otherwise the
            // callback stays kept for the picker's result.
            runWithPermission(new String[] { Manifest.permission.READ_CONTACTS }, new PickContactRunnable(this));
        } else if (action.equals(METHOD_SCAN_QRCODE)) {
            runWithPermission(new String[] { Manifest.permission.CAMERA }, new OpenCaptureRunnable(this));
        } else if (action.equals(METHOD_START_GESTURE_PSW_VIEW)) {
            // args[0], or null when absent, goes to the screen task; the callback is kept for its
            // answer.
            activity.runOnUiThread(new OpenGesturePswRunnable(this, args.optString(0, null)));
        } else if (action.equals(METHOD_START_UNLOCK_GESTURE_PSW_VIEW)) {
            // One unlock screen at a time; the screen removes this entry when it closes.
            if (mainApp.isRuningPlugin(pluginName, action, null)) {
                // A second request while one screen is open gets the multi-exec result instead of
                // a new screen.
                EncapPluginResult.sendMultiExecReult(callbackContext);
            } else {
                mainApp.addPluginInfo(pluginName, action, null);
                // The unlock screen shows this avatar (Base64 image) once.
                mainApp.gesUserAvatar = args.optString(2, null);
                // UnlockGestureTask receives this callback directly, so the shared callbackContext
                // field is left untouched.
                activity.runOnUiThread(new UnlockGestureTask(this, args.optString(0, null), args.optString(1, null), callbackContext));
            }
            keepState = false;
        } else if (action.equals(METHOD_START_CHANGE_GESTURE_PSW_VIEW)) {
            activity.runOnUiThread(new ChangeGestureTask(this, args.optString(0, null)));
        } else if (action.equals(METHOD_START_FINGER_PRINT)) {
            // Stored before the task is posted, so the task sees this call's value.
            challenge = args.optString(0, null);
            activity.runOnUiThread(new DelayedMessageTask(this));
        } else if (action.equals(METHOD_GET_FINGER_PRINT_KEY)) {
            // [JSON{AppPubKey, Timestamp}] → {key}: the fingerprint key, ciphered for the bank.
            String p = args.optString(0, "{}");
            // A missing argument becomes "{}", and then both fields read as empty strings;
            // malformed text throws JSONException out of execute before anything is answered here.
            JSONObject json = new JSONObject(p);
            activity.runOnUiThread(new SecKeyTask(this, json.optString("AppPubKey"), json.optString("Timestamp"), callbackContext));
            keepState = false;
        } else if (action.equals(METHOD_OPEN_WEB_VIEW)) {
            webUrl = args.optString(0, null);
            webTitle = args.optString(1, null);
            // isMall defaults to false when the third argument is missing.
            isMall = args.optBoolean(2, false);
            activity.runOnUiThread(new OpenWebViewTask(this));
        } else if (action.equals(METHOD_OPEN_PROGRESS_VIEW)) {
            activity.runOnUiThread(new OpenProgressViewRunnable(this));
        } else if (action.equals(METHOD_TAKE_PHOTO)) {
            // Missing sizes become 0, which makes sendPhoto skip scaling.
            photoPickedWidth = args.optInt(0, 0);
            photoPickedHeight = args.optInt(1, 0);
            activity.runOnUiThread(new TakePhotoRunnable(this));
        } else if (action.equals(METHOD_SELECT_PHOTO) || action.equals(METHOD_MODIFY_AVATAR)) {
            photoPickedWidth = args.optInt(0, 0);
            photoPickedHeight = args.optInt(1, 0);
            // Reset on every call, so an earlier modifyAvatar does not make a later selectPhoto
            // use the avatar listeners.
            isModifyAvatar = action.equals(METHOD_MODIFY_AVATAR);
            activity.runOnUiThread(new InitPhotoPickedRunnable(this));
        } else if (action.equals(METHOD_SHARE_TO_WECHAT) || action.equals(METHOD_SHARE_WEBPAGE)) {
            keepState = false;
            // Without the app installed, the page gets ERRCODE_FAILURE with the same text the
            // toast showed.
            if (!WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false).isWXAppInstalled()) {
                String msg = activity.getString(R.string.nativeui_wechat_not_installed);
                ToastUtils.show(activity, msg);
                EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_FAILURE, msg, null);
            } else {
                // [IMGEvent|URLEvent, Base64 image, title, content, url] to a chat, or
                // [url, title, content] to the timeline.
                activity.runOnUiThread(action.equals(METHOD_SHARE_TO_WECHAT)
                        ? new ShareToWeChatRunnable(this, args.optString(0), args.optString(1), args.optString(2), args.optString(3), args.optString(4))
                        : new ShareWebpageRunnable(this, args.optString(0), args.optString(1), args.optString(2)));
                // Success means the share was posted to the UI thread, not that it completed.
                sendPluginResultSuccess(callbackContext);
            }
        } else if (action.equals(METHOD_OPEN_BRANCHES)) {
            // [branchesInfo JSON]: the branch finder answers when it closes.
            activity.runOnUiThread(new OpenBranchesRunnable(this, args.optString(0, null)));
        } else if (action.equals(METHOD_SHOW_NAVIGATION)) {
            // [startLat, startLon, branchName, endLat, endLon]: the menu of the three ways there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable reads args later, which is why execute's parameters are
                    // declared final.
                    showNavigationMenu(args.optString(0), args.optString(1), args.optString(2), args.optString(3), args.optString(4));
                }
            });
            sendPluginResultSuccess(callbackContext);
            keepState = false;
        } else if (action.equals(METHOD_LAUNCH_WESDK)) {
            // Each of the four arguments is "" when missing; the page is answered before the
            // launch runs.
            activity.runOnUiThread(new WeSdkLaunchTask(this, args.optString(0), args.optString(1), args.optString(2), args.optString(3)));
            sendPluginResultSuccess(callbackContext);
            keepState = false;
        } else {
            // Unknown actions are answered with ERRCODE_INVALID_ACTION and execute still returns
            // true, so Cordova itself never reports them.
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_INVALID_ACTION, "");
            keepState = false;
        }
        if (keepState) {
            this.callbackContext = callbackContext;
            // Every kept action gets this interim answer now; its real answer comes later through
            // the stored field.
            EncapPluginResult.sendKeepStateResult(callbackContext);
        }
        return true;
    }

    /** Runs task on the UI thread once the permissions are granted; else answers a failure. */
    private void runWithPermission(String[] permissions, final Runnable task) {
        ((BaseCdrActivity) cordova.getActivity()).executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
            @Override
            public void onCallback(String[] permissions, int[] grantResults, boolean granted) {
                // Reached once the host BaseCdrActivity has the permission answer; if granted, the
                // task runs on the UI thread, whichever thread delivers the result.
                if (granted) {
                    cordova.getActivity().runOnUiThread(task);
                } else {
                    // A denial answers through the field, the callback that execute stores for
                    // these kept actions.
                    sendPluginResultFailure(callbackContext);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.w(pluginName + " requestCode: " + requestCode + " resultCode: " + resultCode);
        // Every case answers callbackContext, the callback of the latest kept action.
        switch (requestCode) {
            case 18801:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    selectPhone(intent.getData());
                } else {
                    // A cancelled pick or a missing intent answers cancel.
                    sendPluginResultCancel(callbackContext);
                }
                break;
            case PHOTO_PICKED_WITH_DATA:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    sendPhoto(intent.getData());
                } else {
                    sendPluginResultCancel(callbackContext);
                }
                break;
            case CAMERA_WITH_DATA:
                // Only the result code is checked; the photo is read back from photoFile rather
                // than from the intent.
                if (resultCode == Activity.RESULT_OK) {
                    sendPhoto(Uri.fromFile(photoFile));
                } else {
                    sendPluginResultCancel(callbackContext);
                }
                break;
            case 18804:
            case 18808:
                // The unlock screen was answered when it opened; the fingerprint screen answers by
                // broadcast.
                break;
            default:
                // The app's screens answer 0 done, 1 bad arguments, 3 cancelled, 4 failed: the
                // plugin's own codes. The QR screen gives its text.
                EncapPluginResult.sendJsonObjectResult(callbackContext, resultCode,
                        intent == null ? null : intent.getStringExtra("ACTION_RET_ARGS"));
                break;
        }
    }

    /** Lets the user choose one of the picked contact's numbers: PhoneSelectClickListener answers. */
    private void selectPhone(Uri contactUri) {
        ContentResolver resolver = cordova.getActivity().getContentResolver();
        String userName = null;
        List<String> phoneResult = new ArrayList<String>();
        Cursor cursor = resolver.query(contactUri, null, null, null, null);
        // A null cursor or an empty result leaves the number list empty, which is answered below
        // as failure.
        if (cursor != null && cursor.moveToFirst()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            userName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // One row per number of that contact, matched through a bound CONTACT_ID parameter;
            // duplicates are kept.
            Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
            while (phones != null && phones.moveToNext()) {
                phoneResult.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
            if (phones != null) {
                phones.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Whether the contact has no number or a query found nothing, the page gets failure and no
        // dialog opens.
        if (phoneResult.isEmpty()) {
            sendPluginResultFailure(callbackContext);
            return;
        }
        // Not cancelable, so back and outside taps leave it open and it closes by choosing a
        // number. A null userName leaves the title empty.
        new AlertDialog.Builder(cordova.getActivity()).setTitle(userName).setCancelable(false)
                .setItems(phoneResult.toArray(new String[0]), new PhoneSelectClickListener(this, phoneResult, new JSONObject(), userName))
                .show();
    }

    /** Answers the photo at uri as Base64 JPEG, scaled to photoPickedWidth x photoPickedHeight. */
    private void sendPhoto(Uri uri) {
        try {
            // Any exception while opening, decoding, scaling or encoding, such as a null uri or
            // data that does not decode, is caught and answered as failure.
            InputStream in = cordova.getActivity().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Scaling ignores the aspect ratio: a 4000x3000 photo with 200x200 comes out as a
            // 200x200 square.
            if (photoPickedWidth > 0 && photoPickedHeight > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, photoPickedWidth, photoPickedHeight, true);
            }
            // bmpToByteArray recycles the bitmap; NO_WRAP gives one Base64 line with no line
            // breaks.
            sendPluginResultSuccess(callbackContext, Base64.encodeToString(bmpToByteArray(bitmap, true), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            sendPluginResultFailure(callbackContext);
        }
    }

    /** Transit, driving and walking directions in the map app (or its web page), or cancel. */
    final void showNavigationMenu(String startLat, String startLon, String branchName, String endLat, String endLon) {
        // A null parent means the layout root's own layout parameters are ignored, so the window
        // sizes below decide.
        View popupView = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.menu_branch_gps, null);
        PopupWindow gpsQueryWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        gpsQueryWindow.setOutsideTouchable(false);
        gpsQueryWindow.setFocusable(true);
        // Paired with focusable true, the background lets back dismiss the window; older platforms
        // ignore back on a PopupWindow that has no background.
        gpsQueryWindow.setBackgroundDrawable(new BitmapDrawable());
        // Shown at the bottom of the activity's decor view; the page was already answered, so
        // nothing here answers it.
        gpsQueryWindow.showAtLocation(cordova.getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Each option's listener gets the window, so it can dismiss it, and the same five strings.
        popupView.findViewById(R.id.branch_bus_query).setOnClickListener(
                new NavTransitClickListener(this, gpsQueryWindow, startLat, startLon, branchName, endLat, endLon));
        popupView.findViewById(R.id.branch_car_query).setOnClickListener(
                new NavDrivingClickListener(this, gpsQueryWindow, startLat, startLon, branchName, endLat, endLon));
        popupView.findViewById(R.id.branch_walk_query).setOnClickListener(
                new NavWalkingClickListener(this, gpsQueryWindow, startLat, startLon, branchName, endLat, endLon));
        popupView.findViewById(R.id.branch_cancel_query).setOnClickListener(new DismissWindowClickListener(this, gpsQueryWindow));
    }

    /**
     * Each of the four helpers sends a fixed EncapPluginResult code; those without a value send
     * null.
     */
    void sendPluginResultSuccess(CallbackContext callbackContext) {
        EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, null);
    }

    void sendPluginResultSuccess(CallbackContext callbackContext, String value) {
        EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, value);
    }

    void sendPluginResultFailure(CallbackContext callbackContext) {
        EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_FAILURE, null);
    }

    void sendPluginResultCancel(CallbackContext callbackContext) {
        EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_CANCEL, null);
    }

    /** The bottom window: take a photo, pick one, cancel (menu_change_icon). */
    final void initPhotoPickedView() {
        photoPickedView = LayoutInflater.from(cordova.getActivity()).inflate(R.layout.menu_change_icon, null);
        // Focusable in touch mode so the root view receives key events for PhotoPickedKeyListener.
        photoPickedView.setFocusable(true);
        photoPickedView.setFocusableInTouchMode(true);
        photoPickedWindow = new PopupWindow(photoPickedView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        photoPickedWindow.setOutsideTouchable(false);
        photoPickedWindow.setFocusable(true);
        photoPickedWindow.setBackgroundDrawable(new BitmapDrawable());
        photoPickedView.findViewById(R.id.menu_outside).setOnClickListener(new DismissPhotoClickListener(this));
        photoPickedView.setOnKeyListener(new PhotoPickedKeyListener(this));
        photoPickedView.findViewById(R.id.menu).setOnKeyListener(new LogKeyListener(this));
        // Plain listeners for camera and album; setModifyAvatarFunc overwrites these two, so it
        // must run after this method.
        photoPickedView.findViewById(R.id.select_photo_camara).setOnClickListener(new TakePhotoClickListener(this));
        photoPickedView.findViewById(R.id.select_photo_album).setOnClickListener(new PickPhotoClickListener(this));
        photoPickedView.findViewById(R.id.cancel).setOnClickListener(new CancelPhotoClickListener(this));
    }

    /** For the avatar the two choices give a square avatar. */
    final void setModifyAvatarFunc() {
        // Needs photoPickedView from initPhotoPickedView; when the flag is false the plain
        // listeners stay.
        if (isModifyAvatar) {
            photoPickedView.findViewById(R.id.select_photo_camara).setOnClickListener(new TakePhotoAvatarClickListener(this));
            photoPickedView.findViewById(R.id.select_photo_album).setOnClickListener(new PickPhotoAvatarClickListener(this));
        }
    }

    final void showPhotoPickedWindow() {
        // Needs photoPickedWindow, so initPhotoPickedView must have run first.
        photoPickedWindow.showAtLocation(cordova.getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    final void doPickPhotoFromGallery() {
        // Any app offering images can answer; the result comes back to onActivityResult under
        // PHOTO_PICKED_WITH_DATA.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Passing this plugin routes the result to its own onActivityResult.
        cordova.startActivityForResult(this, intent, PHOTO_PICKED_WITH_DATA);
    }

    final void doPickPhotoFromGalleryForAvatar() {
        // Overrides the page's sizes, so the avatar always comes out 200x200.
        photoPickedWidth = photoPickedHeight = AVATAR_SIZE;
        doPickPhotoFromGallery();
    }

    /** The camera, once CAMERA and storage are granted (PhotoPermissionCallback). */
    final void doTakePhoto() {
        // The host is Home, a BaseCdrActivity, which asks for run-time permissions.
        ((BaseCdrActivity) cordova.getActivity()).executeRequestPermissionTask(new String[] { Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PhotoPermissionCallback(this));
    }

    final void doTakePhotoForAvatar() {
        // Same override as the gallery path, applied before the permission request.
        photoPickedWidth = photoPickedHeight = AVATAR_SIZE;
        doTakePhoto();
    }

    /** 照片文件名，文件名为当前日期时间 */
    final String getPhotoFileName() {
        // The pattern gives IMG_, an 8-digit date, an underscore and a 6-digit time, then .jpg, so
        // two calls in the same second give the same name. It uses the default locale.
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }

    /** The camera writes to f, shared through the app's FileProvider. */
    final Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // getUriForFile throws IllegalArgumentException if f lies outside the provider's
        // configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(cordova.getActivity(),
                "com.yitong.ksrcb.mbank.android.provider", f));
        // Lets the camera app write to the content uri it is handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    final byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 85; recycling comes after compress because compress reads the pixels,
        // and the bitmap must not be used again once recycled.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    final String buildTransaction(String type) {
        // The type plus the current milliseconds, e.g. "img" at 1234 ms gives "img1234"; two calls
        // in one millisecond return the same string.
        return type + System.currentTimeMillis();
    }

    final String getAppName() {
        Activity activity = cordova.getActivity();
        // The label is a CharSequence, hence toString.
        return activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
    }
}
