/*
 * Base for the app's plain Android screens. onCreate injects xUtils views, registers the activity
 * with the MainApplication singleton so it can be finished in bulk, and creates a
 * RuntimePermissionManager. Every executeRequestPermissionTask overload and the permission result
 * callback delegate to that manager. onDestroy undoes the registration and releases the manager,
 * so subclasses must let both super calls run. getResources pins the font scale, and
 * RequestCallBackImpl is an xUtils request callback that dismisses the shared progress dialog on
 * success, error and cancel, and maps failures to dialogs.
 */
package com.zalreria.ksrcb.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;

import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.yitong.ksrcb.mbank.android.R;

import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class BaseActivity extends Activity {
	public Context context;
	public MainApplication mainApp;
	private int GESTURE_INTERVAL = 5000;
	private CountDownTimer backgroundTimer;

	private RuntimePermissionManager runtimePermissionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// inject relies on x.Ext.init, which MainApplication.initApplication runs from
		// Application.onCreate, before any activity is created.
		x.view().inject(this);
		mainApp = MainApplication.getInstance();
		// Registration lets MainApplication.exit and finishActivity finish this screen; onDestroy
		// removes it again so the list does not keep destroyed activities.
		mainApp.addActivity(this);
		this.context = this;

		runtimePermissionManager = new RuntimePermissionManager(this);

		initBackGroundTimer();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onDestroy() {
		mainApp.removeActivity(this);
		runtimePermissionManager.onDestroy();
		super.onDestroy();
	}

	/**
	 * Builds a 5000 ms countdown whose finish marks the application as in background; constructing
	 * a CountDownTimer does not start it, so nothing happens until start() is called on it.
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
     * 解决系统设置字体大小不会重新加载可缩放px问题
     */
    @Override 
    public Resources getResources() { 
          // Runs on every resource lookup, so sp sizes never follow the system font setting: with
          // the user's scale at 1.3, a 16sp label is still drawn as if the scale were 1.0.
          Resources res = super.getResources(); 
          //设置为1，等同于系统不进行缩放
          Configuration configuration = new Configuration();
          //setToDefaults()将配置重置为默认值
          configuration.setToDefaults();
          res.updateConfiguration(configuration,res.getDisplayMetrics());
          return res; 
    }

	/**
	 * 单个动态权限适配
	 */
	public void executeRequestPermissionTask(String permission, RuntimePermissionManager.RequestPermissionCallback callback) {
		// Wraps the single permission in a one-element array; the two-argument overloads pass null
		// title and message, leaving any dialog text to the manager.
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
		// super is not called, so only the manager sees results here, including those for requests
		// it started through the overloads above.
		runtimePermissionManager.handleReuqestPermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Errors are checked in order: 404 and 403 get info dialogs, and any other outcome, including
	 * HttpExceptions with other codes, goes to the SSL class checks; whatever is left shows the
	 * timeout dialog. Example: an HttpException with code 500 is not an SSL class, so it ends in
	 * showTimeoutDialog.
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
			// 非HTTP异常（如SSL、超时）没有状态码
			int errCode = arg0 instanceof HttpException ? ((HttpException) arg0).getCode() : 0;
			if (errCode == 404) {
				AlertDialogUtils.showInfoDialog(context, "404:" + "Not Found");
			} else if (errCode == 403) {
				AlertDialogUtils.showInfoDialog(context, "403:" + "Forbidden");
			} else {
				// getClass().equals matches only the exact class, so a subclass of any of these
				// exceptions falls through to the timeout dialog.
				if (arg0.getClass().equals(SSLPeerUnverifiedException.class)) {
					AlertDialogUtils.showHostErrorDialog(context);
				} else if (arg0.getClass().equals(CertPathValidatorException.class)) {
					AlertDialogUtils.showCertPathErrorDialog(context);
				} else if (arg0.getClass().equals(SSLHandshakeException.class)) {
					AlertDialogUtils.showErrorDialogAndExit(context, getString(R.string.dialog_msg_ssl_error));
				} else {
					AlertDialogUtils.showTimeoutDialog(context);
				}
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
