/*
 * Full-screen AR scanning screen built on an SDK base activity. Each resume asks for camera
 * permission. If permission is granted and the last stored authorisation code is 0, it calls
 * startScanARTheme three seconds later. The SDK reports authorisation through onIdealKeyAuth, and
 * the code is saved in the "ARScanCode" preferences so the next resume can use it. The back key
 * cancels the pending start, stops scanning, calls clearDataCache and finishes.
 */
package com.zalreria.ksrcb.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.albeno.sdk.activity.ISARSDKActivity;
import com.unity3d.player.UnityPlayer;

import org.xutils.common.util.LogUtil;

public class ARScanActivity extends ISARSDKActivity {

	/**
	 * Created with the activity on the main thread. It holds the delayed scan start so the back
	 * key can cancel it.
	 */
	Handler handler = new Handler();
	private RuntimePermissionManager runtimePermissionManager;
	/**
	 * Set on the first failed authorisation, so a failure re-registers at most once for the life
	 * of this activity instance.
	 */
	private boolean registerRetried = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		runtimePermissionManager = new RuntimePermissionManager(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen repeats the permission check and, with
		// a stored success code, schedules another delayed start.
		runtimePermissionManager.executeRequestPermissionTask(
				new String[]{Manifest.permission.CAMERA},
				null, null,
				new RuntimePermissionManager.RequestPermissionCallback() {
					@Override
					public void onCallback(String[] permissions, int[] grantResults, boolean isGrant) {
						if (isGrant) {
							// 判断之前是否认证成功 , 认证成功可以直接启动AR
							// 0是认证成功，其他的认证失败
							int errorcode = getSharedPreferences("ARScanCode", MODE_PRIVATE).getInt("code", -1);
							LogUtil.w("authErrorCode--" + errorcode);
							// The default is -1 when nothing has been saved yet, so before any
							// result is stored, scanning is not started from here.
							if (errorcode == 0) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										startScanARTheme();
									}
								}, 3000);
							}
						} else {
							AlertDialogUtils.showInfoDialog(ARScanActivity.this, "需要照相权限");
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Drops the delayed start first so it cannot fire after stopScanARTheme and finish.
			handler.removeCallbacksAndMessages(null);
			stopScanARTheme();
			clearDataCache();
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	final void saveAuthCode(int errorCode) {
		SharedPreferences preferences = getSharedPreferences("ARScanCode", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("code", errorCode);
		// commit writes synchronously, so the code is persisted before the start or retry that
		// follows it.
		editor.commit();
	}

	@Override
	public void onIdealKeyAuth(final int errorCode) {
		LogUtil.w("onIdealKeyAuth--" + errorCode);
		// Saving and then the start or retry both run on the UI thread, in that order.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Saved before branching, so a failure code is kept too and the next resume will
				// not auto-start.
				saveAuthCode(errorCode);
				// A failure calls registerSDK once more; a second refusal stays reported and
				// ends the registering.
				if (errorCode == 0) {
					LogUtil.w("auth success");
					/*
					 * 当鉴权成功时，直接启动扫描引擎
					 */
					startScanARTheme();
				} else if (!registerRetried) {
					/*
					 * 当鉴权失败时，再次尝试注册鉴权
					 */
					registerRetried = true;
					registerSDK();
				}

			}
		});
	}

	@Override
	public void onIdealAddCustomView(UnityPlayer unityPlayer) {
		//这里是在原有的unity面上加入自定义layout的地方，unityPlayer是被嵌入到主activity中的面板
	}

	@Override
	public void onIdealImageMatched(int count) {

	}

	@Override
	public void onIdealARPageCount(int i) {

	}

	@Override
	public void onIdealARShowPageIndex(int i) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the system's permission result to the manager that issued the request in
		// onResume.
		runtimePermissionManager.handleReuqestPermissionResult(requestCode, permissions, grantResults);
	}
}
