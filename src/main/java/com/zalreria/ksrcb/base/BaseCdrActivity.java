/*
 * Base for Cordova-hosted screens. onCreate initializes Cordova, registers with the
 * MainApplication singleton, creates a RuntimePermissionManager for the permission overloads,
 * configures and starts the shared location client, and prepares a countdown timer. When a stop
 * leaves the whole app in the background, onStop starts a five-minute timer that finishes every
 * registered activity unless onResume has set isDownTimer first. setBackButtonState and
 * dispatchKeyEvent together let a BackButtonEvent take over the back key. onDestroy stops
 * location, clears the gesture flag and unregisters the activity.
 */
package com.zalreria.ksrcb.base;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalreria.cordova.plugin.BackButtonEvent;
import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.zalreria.venus.utils.AppUtils;

import org.apache.cordova.CordovaActivity;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class BaseCdrActivity extends CordovaActivity {

    public Context context;
    protected MainApplication mainApp;
    /**
     * 300000 ms is five minutes of background time before this activity's timer finishes all
     * registered activities.
     */
    private int GESTURE_INTERVAL = 300000;
    private CountDownTimer backgroundTimer;
    private LocationClient mLocationClient;
    /**
     * 判断app应用是否切换到后台
     */
    boolean isDownTimer = false;

    private RuntimePermissionManager runtimePermissionManager;

    /** Handles the back key before Cordova while the web view's back button is disabled. */
    private BackButtonEvent backButtonEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up Cordova's web view and plugin handling; it has to follow super.onCreate and come
        // before code that uses the Cordova interface.
        super.init();

        x.view().inject(this);
        mainApp = MainApplication.getInstance();
        mainApp.addActivity(this);
        this.context = this;

        runtimePermissionManager = new RuntimePermissionManager(this);

        initLocation();

        initBackGroundTimer();

    }

    private void initLocation() {
        // The client object belongs to MainApplication, which already registered the listener that
        // stores fixes. Each BaseCdrActivity instance reconfigures and restarts this same client,
        // and any instance's onDestroy stops it for all of them.
        mLocationClient = mainApp.mLocationClient;
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setCoorType("gcj02");//设置返回的定位结果坐标系
        option.setOpenGps(true); // 打开gps
        option.setIsNeedAddress(true);// 是否解析地址
        // A scan span of 50000 ms asks for a new fix every 50 seconds while the client runs.
        option.setScanSpan(50000);// 设置时间间隔,多久取一次

        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    @Override
    protected void onResume() {
        // Setting the flag turns a pending timer's onFinish into a no-op. The flag belongs to this
        // instance, so only this activity's own resume cancels the exit that its onStop scheduled.
        isDownTimer = true;

        if (mainApp.isBackground && mainApp.isSaveLocalGesture) {

        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a stop that leaves the whole application in the background arms the exit timer;
        // moving between the app's own activities does not.
        if (AppUtils.isApplicationBackground(getApplicationContext()) == true) {
            isDownTimer = false;
            // Each such stop cancels the previous timer, then builds and starts a fresh one.
            // Its effect is undone through isDownTimer.
            backgroundTimer.cancel();
            backgroundTimer = new CountDownTimer(GESTURE_INTERVAL, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Example: the app goes to background at t=0 and onFinish fires at t=300 s. If
                    // this activity was not resumed in between, isDownTimer is still false and
                    // exit finishes every registered activity.
                    if (isDownTimer != true) {
                        LogUtil.w("app exit");
                        mainApp.isBackground = true;
                        mainApp.exit();
                    }
                }
            };
            backgroundTimer.start();
        }

    }

    @Override
    public void onDestroy() {
        // Stops the shared location client, clears the gesture flag and unregisters the activity;
        // an exception from any of these steps is printed rather than thrown.
        try {
            mLocationClient.stop();
            mainApp.isSaveLocalGesture = false;
            mainApp.removeActivity(this);
            runtimePermissionManager.onDestroy();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the timer but does not start it, which gives the first onStop a non-null timer to
     * cancel before replacing it.
     */
    private void initBackGroundTimer() {
        backgroundTimer = new CountDownTimer(GESTURE_INTERVAL, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LogUtil.w("isBackground true");
                mainApp.isBackground = true;
            }
        };
    }

    /**
     * enabled false: the back key goes to event first (pressed and released keys are held back
     * while it handles them); true: Cordova handles it again.
     */
    public void setBackButtonState(boolean enabled, BackButtonEvent event) {
        // Passing enabled false with a null event also leaves the back key to Cordova, because
        // dispatchKeyEvent checks for null.
        backButtonEvent = enabled ? null : event;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With a handler set, a back ACTION_DOWN is always consumed, and short-circuiting keeps
        // the handler from being called for it. For the release, onBackKeyDown runs: true consumes
        // the event, false passes it on to Cordova.
        if (backButtonEvent != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && (event.getAction() == KeyEvent.ACTION_DOWN || backButtonEvent.onBackKeyDown())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 单个动态权限适配
     */
    public void executeRequestPermissionTask(String permission, RuntimePermissionManager.RequestPermissionCallback callback) {
        // Wraps the single permission in a one-element array; the two-argument overloads pass null
        // title and message.
        runtimePermissionManager.executeRequestPermissionTask(new String[] { permission }, null, null, callback);
    }

    /**
     * 多个动态权限适配
     */
    public void executeRequestPermissionTask(String[] permissions, RuntimePermissionManager.RequestPermissionCallback callback) {
        runtimePermissionManager.executeRequestPermissionTask(permissions, null, null, callback);
    }

    /**
     * 单个动态权限适配
     *
     * @param permission 权限
     * @param title      对话框标题
     * @param message    对话框描述信息
     * @param callback   请求回调
     */
    public void executeRequestPermissionTask(String permission, String title, String message, RuntimePermissionManager.RequestPermissionCallback callback) {
        runtimePermissionManager.executeRequestPermissionTask(new String[] { permission }, title, message, callback);
    }

    /**
     * 多个动态权限适配
     *
     * @param permissions 权限数组
     * @param title       对话框标题
     * @param message     对话框描述信息
     * @param callback    请求回调
     */
    public void executeRequestPermissionTask(String[] permissions, String title, String message, RuntimePermissionManager.RequestPermissionCallback callback) {
        runtimePermissionManager.executeRequestPermissionTask(permissions, title, message, callback);
    }

    /**
     * 处理请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // CordovaActivity processes the result first, then the manager handles the requests it
        // started.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        runtimePermissionManager.handleReuqestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps request failures to dialogs: 404 and 403 show info dialogs, and everything else,
     * including other HTTP codes such as 500 and SSL failures, shows the timeout dialog.
     */
    public class RequestCallBackImpl implements Callback.CommonCallback<String> {

        @Override
        public void onSuccess(String arg0) {
            ProgressDialogUtils.dismissProgressDialog();
        }

        @Override
        public void onError(Throwable arg0, boolean arg1) {
            LogUtil.w("onError:" + arg0.getMessage());
            ProgressDialogUtils.dismissProgressDialog();
            // 非HTTP异常（如超时）没有状态码
            int errCode = arg0 instanceof HttpException ? ((HttpException) arg0).getCode() : 0;
            if (errCode == 404) {
                AlertDialogUtils.showInfoDialog(context, "404:" + "Not Found");
            } else if (errCode == 403) {
                AlertDialogUtils.showInfoDialog(context, "403:" + "Forbidden");
            } else {
				AlertDialogUtils.showTimeoutDialog(context);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException arg0) {
            LogUtil.e("onCancelled:" + arg0.getMessage());
            ProgressDialogUtils.dismissProgressDialog();
        }

        @Override
        public void onFinished() {
        }
    }

}
