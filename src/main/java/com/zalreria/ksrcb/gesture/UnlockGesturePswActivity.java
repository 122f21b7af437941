/*
 * Runs the gesture-password unlock screen. onCreate reads the login id and the challenge and Url
 * from the launching intent, then shows the user's avatar and id. A drawn pattern of at least four
 * cells is encrypted with the device key info and the challenge, and is sent out as a local
 * broadcast. Replies come back on the home broadcast, which either shows an error or closes the
 * screen. The login-password and forget buttons instead clear the stored pattern and close with
 * result 3.
 */
package com.zalreria.ksrcb.gesture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.utils.CommonUtils;

import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.LockPatternUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.view.LockPatternView;
import com.zalreria.venus.utils.BitmapUtils;
import com.zalreria.venus.utils.DeviceUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class UnlockGesturePswActivity extends BaseCdrActivity {

	private ActionReceiver actionReceiver;
	private Animation mShakeAnim;

	private ImageView userIV;
	private TextView userIdTV, loginPwdunlock,gestureForget;

	TextView mHeadTextView;
	LockPatternView mLockPatternView;
	/**
	 * Reset to zero when the lockout countdown finishes.
	 */
	int mFailedPatternAttemptsSinceLastTimeout = 0;
	/**
	 * Kept as a field so onDestroy can cancel a running countdown before the views go away.
	 */
	CountDownTimer mCountdownTimer = null;

	LockPatternUtils mLockPatternUtils = null;
	/**
	 * Used twice for each pattern: as input to the encryption, and as the prefix of the
	 * "challenge:<base64>" password string.
	 */
	String challenge = null;
	private String loginId = null;
	private String url = null;
	private ImageOptions imageOptions;

	/**
	 * Both buttons wrap their action in JSON, {"action":"login"} or {"action":"forget"}, and pass
	 * it to handleViewClick, which ends the screen.
	 */
	private View.OnClickListener onViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.loginpwd_unlock:
				try {
					JSONObject object = new JSONObject();
					object.put("action", "login");
					handleViewClick(object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case R.id.gesturepwd_forget:
				try {
					JSONObject object = new JSONObject();
					object.put("action", "forget");
					handleViewClick(object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_unlock);
		mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);// 加载抖动动画
		mLockPatternUtils = new LockPatternUtils(this);
		imageOptions = new ImageOptions.Builder().setIgnoreGif(false).setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.setLoadingDrawableId(R.drawable.default_show_pic).setFailureDrawableId(R.drawable.default_show_pic).build();
		// Must run before initView, which displays loginId. If this calls finish, onCreate still
		// goes on, so the views are built anyway.
		initEncryptParams();
		initView();
		registerBroadcast();
	}

	private void initView() {
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		userIV = (ImageView) findViewById(R.id.gesturepwd_unlock_face);
		userIdTV = (TextView) findViewById(R.id.gesturepwd_unlock_name);

		// The avatar arrives as Base64 text on the shared app object. If decoding gives no bitmap,
		// the layout's image stays. The field is cleared afterwards, so it is used only once.
		if (!StringUtils.isEmpty(mainApp.gesUserAvatar)) {
			byte[] decode = Base64.decode(mainApp.gesUserAvatar.getBytes(), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
			if (bitmap != null)
				userIV.setImageBitmap(BitmapUtils.toRoundBitmap(bitmap));
			mainApp.gesUserAvatar = null;
		}
		userIdTV.setText(loginId);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mHeadTextView.setText(getString(R.string.lockpattern_pattern_unlock));
		loginPwdunlock = (TextView) findViewById(R.id.loginpwd_unlock);
		gestureForget = (TextView) findViewById(R.id.gesturepwd_forget);

		loginPwdunlock.setOnClickListener(onViewClickListener);
		gestureForget.setOnClickListener(onViewClickListener);
	}

	private void initEncryptParams() {
		// 获取用户账号、challenge 和 url
		try {
			loginId = getIntent().getStringExtra("LoginId");
			String encryptParams = getIntent().getStringExtra("encryptParams");
			// JSONUtils returns null when a key is missing, and any exception is caught and
			// logged, so a missing value always reaches the emptiness check below.
			challenge = JSONUtils.getString(encryptParams, "challenge", null);
			url = JSONUtils.getString(encryptParams, "Url", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If any of the three values is empty, there is nothing to unlock against. The screen
		// closes with result 1 and removes its plugin entry.
		if (StringUtils.isEmpty(loginId) || StringUtils.isEmpty(challenge) || StringUtils.isEmpty(url)) {
			setResult(1);
			mainApp.removePluginInfo("CCNativeUI", "startUnlockGesturePswView", null);
			finish();
		}
	}

	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.zalreria.home.BROADCAST")) {
				// 关闭loading
				ProgressDialogUtils.dismissProgressDialog();
				String action_event = intent.getStringExtra("ACTION_EVENT");
				// The "showErrMsgForGesture" event shows the sent message in the header and marks
				// the pattern wrong. The pattern clears after 500 ms.
				if (action_event.equalsIgnoreCase("showErrMsgForGesture")) {// 显示错误信息
					String message = intent.getStringExtra("ACTION_PASS_ARGS");
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mHeadTextView.setText(message);
					mLockPatternView.postDelayed(mClearPatternRunnable, 500);
				} else if (action_event.equalsIgnoreCase("closeGesturePswView")) {
					mainApp.removePluginInfo("CCNativeUI", "startUnlockGesturePswView", null);
					UnlockGesturePswActivity.this.finish();
				}
			}
		}
	}

	private void registerBroadcast() {
		actionReceiver = new ActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalreria.home.BROADCAST");
		LocalBroadcastManager.getInstance(UnlockGesturePswActivity.this).registerReceiver(actionReceiver, filter);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key release is handled here. While the app is in the background with a local gesture
		// saved, this goes to the home screen and keeps the lock up. Otherwise the screen closes
		// with result 3.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, event);
		if (mainApp.isBackground && mainApp.isSaveLocalGesture) {// 返回到桌面
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			setResult(3);
			mainApp.removePluginInfo("CCNativeUI", "startUnlockGesturePswView",null);
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 本地未保存手势密码时转到手势密码设置界面
		if (mainApp.isSaveLocalGesture && !mLockPatternUtils.savedPatternExists()) {
			openGesturePswCreate();
			mainApp.removePluginInfo("CCNativeUI", "startUnlockGesturePswView", null);
			finish();
		}
	}

	private void openGesturePswCreate() {
		Intent createUI = new Intent(UnlockGesturePswActivity.this, GesturePswActivity.class);
		startActivity(createUI);
	}

	@Override
	public void onDestroy() {
		// Undoes registerBroadcast. The timer is cancelled so its ticks don't write to views after
		// destruction.
		LocalBroadcastManager.getInstance(UnlockGesturePswActivity.this).unregisterReceiver(actionReceiver);
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		super.onDestroy();
	}

	final void handleViewClick(String args) {
		
		// 清除手势
		mLockPatternView.clearPattern();
		// Disabling stops further strokes from being reported while the screen is finishing.
		mLockPatternView.setEnabled(false);
		// 清除本地缓存的手势密码
		mLockPatternUtils.clearLock();
		// The caller learns which button was pressed only through this broadcast. The activity
		// result itself is always 3.
		sendLocalBroadcast("startUnlockGesturePswView", args);
		setResult(3);
		mainApp.removePluginInfo("CCNativeUI", "startUnlockGesturePswView", null);
		finish();
	}

	/**
	 * Clear the pattern lock view.
	 */
	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	/**
	 * The lock pattern listener that handles passing on events.
	 */
	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			// Cancels any pending clear, so a stroke the user has just begun is not wiped.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern != null) {
				// A three-cell pattern, for example, shows the too-short message and is cleared
				// after two seconds by postClearPatternRunnable.
				if (pattern.size() < 4) {
					// must have at least 4 dots
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mHeadTextView.setText(getString(R.string.lockpattern_recording_incorrect_too_short));
					postClearPatternRunnable();
				} else {
					StringBuffer keyInfo = new StringBuffer();
					// readKeyInfo fills the buffer, which is then passed as the key with the
					// challenge to patternToBase64. Newlines are stripped because Base64 output
					// may be broken into lines.
					AlgUtils.readKeyInfo(UnlockGesturePswActivity.this, keyInfo);
					String encryptedPsw = LockPatternUtils.patternToBase64(pattern, keyInfo.toString(), challenge)
							.replaceAll("\n", "");
					encryptedPsw = challenge + ":" + encryptedPsw;
					JSONObject json = new JSONObject();
					try {
						json.put("action", "gesture");
						json.put("password", encryptedPsw);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sendLocalBroadcast("startUnlockGesturePswView", json.toString());
					// Result 0 is set, but the activity stays open. The verdict comes back through
					// ActionReceiver, which shows an error or closes the screen.
					setResult(0);
				}
			}
		}

		private void patternInProgress() {
		}
	};

	/**
	 * Posts the gesture login straight to the Url from the intent, with a 60-second connect
	 * timeout. Language 1 adds zh-CN and language 2 adds zh-TW, as both a header and a _lang
	 * field. Any other value adds neither. The Password field uses the same "challenge:<base64>"
	 * form.
	 */
	private void doGestureLogin(String encryptedPsw) {
		LogUtil.w("challenge:" + challenge);
		RequestParams paramsfp = new RequestParams(url);
		String deviceID = CommonUtils.deviceID(this, true, Constant.publicModulus, Constant.getTimestamp);
		paramsfp.setConnectTimeout(60000);
		paramsfp.addBodyParameter("DeviceId", deviceID);
		paramsfp.addBodyParameter("Password", challenge + ":" + encryptedPsw);
		paramsfp.addBodyParameter("DeviceType", DeviceUtils.getDeviceModel());
		if (CBuildConfig.systemlanguage == 1) {
			paramsfp.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
			paramsfp.addBodyParameter("_lang", "zh-CN");
		} else if (CBuildConfig.systemlanguage == 2) {
			paramsfp.addHeader("Accept-Language", "zh-TW,zh;q=0.8");
			paramsfp.addBodyParameter("_lang", "zh-TW");
		}
		x.http().post(paramsfp, new Callback.CommonCallback<String>() {
			@Override
			public void onFinished() {
				ProgressDialogUtils.dismissProgressDialog();
			}

			@Override
			public void onError(Throwable arg0, boolean arg1) {
				ProgressDialogUtils.dismissProgressDialog();
				mHeadTextView.setText(getString(R.string.lockpattern_login_fail));
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			}

			@Override
			public void onSuccess(String arg0) {
				LogUtil.e("=======gesture login success!=======");
				ProgressDialogUtils.dismissProgressDialog();
				handleResult(arg0);
			}

			@Override
			public void onCancelled(Callback.CancelledException arg0) {
				ProgressDialogUtils.dismissProgressDialog();

			}
		});
	}

	/**
	 * A "_Return" of "000000" finishes with result 0 and the full response as rejMsg. A "_RejCode"
	 * of "SC0034" finishes with result 4. Any other response shows "_RejMessage" and clears the
	 * pattern after 500 ms.
	 */
	final void handleResult(String result) {
		LogUtil.e(result);
		String returnCode = JSONUtils.getString(result, "_Return", "");
		if ("000000".equals(returnCode)) {
			LogUtil.e("==========success===========");
			Intent i = new Intent();
			i.putExtra("rejMsg", result);
			setResult(0, i);
			finish();
		} else {
			String rejCode = JSONUtils.getString(result, "_RejMessage", null);
			if ("SC0034".equals(JSONUtils.getString(result, "_RejCode", null))) {
				mHeadTextView.setText(getString(R.string.lockpattern_unlock_fail));
				Intent i = new Intent();
				i.putExtra("rejMsg", result);
				setResult(4, i);
				finish();
			} else {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mHeadTextView.setText(rejCode);
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			}
		}
	}

	final void postClearPatternRunnable() {
		// Removing first means repeated calls restart the two-second delay instead of stacking
		// clears.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
	}

	Runnable attemptLockout = new Runnable() {

		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			// The extra millisecond keeps the first tick just above 30 s. Then 30001/1000 = 30 and
			// minus one gives 29, so the countdown reads 29 down to 1. When it reaches 0, the
			// header is blanked and its text is set to white.
			mCountdownTimer = new CountDownTimer(30 * 1000 + 1, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeadTextView.setText(secondsRemaining + " 秒后重试");
					} else {
						mHeadTextView.setText("");
						mHeadTextView.setTextColor(0xFFFFFFFF);
					}
				}

				@Override
				public void onFinish() {
					// Input comes back only when the full countdown completes, and the failure
					// count starts over.
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	final void sendLocalBroadcast(String action_event, String passArgs) {
		Intent intent = new Intent();
		// This action differs from the one registered in registerBroadcast, so this screen's own
		// receiver never gets its outgoing events.
		intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
		intent.putExtra("ACTION_EVENT", action_event);
		intent.putExtra("ACTION_args", passArgs);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
