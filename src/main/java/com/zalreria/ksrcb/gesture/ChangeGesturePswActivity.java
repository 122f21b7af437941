/*
 * Checks the user's current gesture pattern with the server before a new one may be set. onCreate
 * reads the request parameters from the launching Intent's "encryptParams" JSON and ends with
 * result 1 if any of them is empty. A drawn pattern of at least four cells is encoded with
 * patternToBase64 and posted to verifyUrl. On a "000000" _Return the activity opens
 * GesturePswActivity, then maps that screen's result code onto its own and finishes. The fields
 * challenge, timestamp, appPubKey, verifyUrl and setUrl carry the request state between these
 * steps.
 */
package com.zalreria.ksrcb.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.utils.CommonUtils;

import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.HttpPostUtils;
import com.zalreria.ksrcb.utils.LockPatternUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.view.LockPatternView;
import com.zalreria.ksrcb.view.LockPatternView.Cell;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.lang.reflect.Array;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

/**
 * Settings -> Change gesture password.
 * Verifies the current gesture password, then opens GesturePswActivity to set
 * a new one and passes its result back with Activity.setResult().
 */
public class ChangeGesturePswActivity extends Activity {
	LockPatternView mLockPatternView;
	/** To record pattern attempts */
	int mFailedPatternAttemptsSinceLastTimeout = 0;
	/** Counts down the lockout time */
	CountDownTimer mCountdownTimer = null;
	/**
	 * The last pattern passed to onPatternDetected; updatePreviewViews reads it to light the
	 * preview grid.
	 */
	protected List<Cell> mChosenPattern = null;
	/**
	 * Indexed [row][column] to match Cell.getRow()/getColumn(); initPreviewViews replaces this
	 * array with one filled from the layout.
	 */
	private View[][] mPreviewViews = new View[3][3];
	private static final int REQ_CODE = 100001;
	private TextView loginVerify;
	/** Header text; also shows the seconds left to retry during a lockout */ 
	protected TextView mHeaderText;
	/**
	 * Used twice: as an input to patternToBase64 and as the prefix of the Password body parameter.
	 */
	String challenge = null;
	private String appPubKey = null;
	private String timestamp = null;
	private String verifyUrl = null;
	private String setUrl = null;
	private TextView titleView;
	MainApplication mainApp = MainApplication.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_create);
		initView();
		// finish() inside initEncryptParams does not end onCreate, so initPreviewViews still runs
		// when the parameters are missing.
		initEncryptParams();
		initPreviewViews();
		
	}

	private void initView() {
		mLockPatternView = (LockPatternView) this
				.findViewById(R.id.gesturepwd_create_lockview);
		// Every finished pattern reaches onPatternDetected in mChooseNewLockPatternListener, which
		// starts the server check.
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		titleView = (TextView) findViewById(R.id.gesturepwd_title);
		titleView.setText(getString(R.string.lockscreen_pattern_title_verify));
		
		findViewById(R.id.actionbar_back)
				.setOnClickListener(onViewClickListener);
		loginVerify = (TextView) this.findViewById(R.id.loginpwd_verify);
		loginVerify.setOnClickListener(onViewClickListener);
		loginVerify.setVisibility(View.VISIBLE);
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mHeaderText.setText(getString(R.string.lockscreen_pattern_verify_content));
		
	}

	/** 初始化参数 */
	private void initEncryptParams() {
		try {
			Intent changeGestureIntent = this.getIntent();
			String encryptParams = changeGestureIntent.getStringExtra("encryptParams");
			// If the extra is absent or not valid JSON, the exception is only printed, and the
			// empty-field check below then rejects the request.
			timestamp = JSONUtils.getString(encryptParams, "Timestamp", null);
			appPubKey = JSONUtils.getString(encryptParams, "AppPubKey", null);
			challenge = JSONUtils.getString(encryptParams, "challenge", null);
			verifyUrl = JSONUtils.getString(encryptParams, "VerifyUrl", null);
			setUrl = JSONUtils.getString(encryptParams, "Url", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All five values are required: verifyUrl for this screen, and setUrl, timestamp and
		// appPubKey to pass on after a successful check.
		if (StringUtils.isEmpty(challenge) || StringUtils.isEmpty(timestamp)
				|| StringUtils.isEmpty(appPubKey)
				|| StringUtils.isEmpty(verifyUrl)
				|| StringUtils.isEmpty(setUrl)) {
			this.setResult(1);
			finish();
		}
	}
	private void initPreviewViews() {
		// Preview ids are assigned row-major: preview_n goes to [n / 3][n % 3], so preview_5
		// becomes [1][2].
		mPreviewViews = new View[3][3];
		mPreviewViews[0][0] = findViewById(R.id.gesturepwd_setting_preview_0);
		mPreviewViews[0][1] = findViewById(R.id.gesturepwd_setting_preview_1);
		mPreviewViews[0][2] = findViewById(R.id.gesturepwd_setting_preview_2);
		mPreviewViews[1][0] = findViewById(R.id.gesturepwd_setting_preview_3);
		mPreviewViews[1][1] = findViewById(R.id.gesturepwd_setting_preview_4);
		mPreviewViews[1][2] = findViewById(R.id.gesturepwd_setting_preview_5);
		mPreviewViews[2][0] = findViewById(R.id.gesturepwd_setting_preview_6);
		mPreviewViews[2][1] = findViewById(R.id.gesturepwd_setting_preview_7);
		mPreviewViews[2][2] = findViewById(R.id.gesturepwd_setting_preview_8);
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {
		public void onPatternStart() {
			// Cancels a delayed clear that is still pending after a failed check, so it cannot
			// wipe the pattern the user has just started.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null) {
				return;
			}
			// The pattern is stored and previewed before its length is checked, so a too-short
			// pattern still lights its preview cells.
			mChosenPattern = pattern;
			updatePreviewViews();
			// Patterns of fewer than four cells are rejected on the device and nothing is sent to
			// the server.
			if (pattern.size() < 4) {
				mLockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mHeaderText
						.setText(getString(R.string
								.lockpattern_recording_incorrect_too_short));
			} else {
				ProgressDialogUtils.showProgressDialog(ChangeGesturePswActivity.this, getString(R.string.prg_message_handle));
				StringBuffer sb = new StringBuffer();
				// The text collected into sb by readKeyInfo is given to patternToBase64 together
				// with challenge.
				AlgUtils.readKeyInfo(ChangeGesturePswActivity.this, sb);
				// Newlines are stripped from the Base64 output so that the body parameter is a
				// single line.
				String encryptedPsw = LockPatternUtils.patternToBase64(pattern, sb.toString(), challenge).replaceAll("\n", "");
				LogUtil.w("encryptedPsw length: " + encryptedPsw.length());
				doGestureVerify(encryptedPsw);
			}
		}

		public void onPatternCellAdded(List<Cell> pattern) {

		}

	};
	// Clears the drawn pattern
	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	final void updatePreviewViews() {
		if (mChosenPattern == null) {
			return;
		}

		LogUtil.w("result size = " + mChosenPattern.size());
		// Only marks cells as selected; clearPreviewViews is what resets all nine cells.
		for (Cell cell : mChosenPattern) {
			LogUtil.w("preview cell selected");
			mPreviewViews[cell.getRow()][cell.getColumn()]
					.setBackgroundResource(R.drawable.gesture_create_grid_selected);
		}
	}

	/**
	 * Resets all nine cells, so initPreviewViews must have run first.
	 */
	final void clearPreviewViews() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPreviewViews[i][j].setBackgroundResource(R.color.trans);
			}

		}
	}

	// Locks pattern input for 30 seconds
	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);
			// The extra millisecond together with the minus one in onTick keeps the shown count
			// below the raw seconds.
			mCountdownTimer = new CountDownTimer(30001L, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// For example, 5000 ms left gives 5 - 1 = 4, and 1000 ms gives 0, which clears
					// the header text.
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeaderText.setText(secondsRemaining + " \u79d2\u540e\u91cd\u8bd5");
					} else {
						mHeaderText.setText("");
						mHeaderText.setTextColor(0xFFFFFFFF);
					}
				}

				@Override
				public void onFinish() {
					// Input is enabled again and the attempt count is reset only when the full
					// countdown finishes.
					mLockPatternView.setEnabled(true);
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			};
			mCountdownTimer.start();
		}
	};
	private View.OnClickListener onViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.actionbar_back:
				setResult(3);
				finish();
				break;
			case R.id.loginpwd_verify:
				// Disables input before finishing so that no further pattern is sent for checking
				// while the broadcast goes out.
				mLockPatternView.clearPattern();
				mLockPatternView.setEnabled(false);
				setResult(3);
				sendLocalBroadcast("startChangeGesturePswView", "");
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets result 3 before super handles the key, so the caller gets 3 whether or not super
		// consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(3);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Cancelling stops onTick from writing to mHeaderText after the activity has been
		// destroyed.
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		super.onDestroy();
	}

	final void doGestureVerify(String encryptedPsw) {
		HttpPostUtils.asynchCookieForNative(ChangeGesturePswActivity.this);
		RequestParams params = new RequestParams(verifyUrl);
		params = HttpPostUtils.setHttpHeader(params);
		String deviceId = CommonUtils.deviceID(ChangeGesturePswActivity.this, true,
				Constant.publicModulus, Constant.getTimestamp);
		params.setConnectTimeout(60000);
		params.addBodyParameter("DeviceId", deviceId);
		// For example, challenge "abc" and encryptedPsw "XYZ" give "abc:XYZ".
		params.addBodyParameter("Password", challenge + ":" + encryptedPsw);
		HttpPostUtils.doHttpPostGestureChange(params, new Callback.CommonCallback<String>() {

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ProgressDialogUtils.dismissProgressDialog();
				mHeaderText
						.setText(getString(R.string.lockpattern_verify_timeout));
				// The half-second delay leaves the drawn pattern visible with the timeout message
				// before it is cleared.
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
				clearPreviewViews();

			}

			@Override
			public void onFinished() {
				ProgressDialogUtils.dismissProgressDialog();
				clearPreviewViews();
			}

			@Override
			public void onSuccess(String response) {
				ProgressDialogUtils.dismissProgressDialog();
				handleResult(response);
				clearPreviewViews();
			}

			@Override
			public void onCancelled(Callback.CancelledException arg0) {
				ProgressDialogUtils.dismissProgressDialog();
				clearPreviewViews();
			}
		});
	}

	final void handleResult(String response) {
		// A missing _Return yields "", which falls through to the rejection branch.
		String respcode = JSONUtils.getString(response, "_Return", "");
		if ("000000".equals(respcode)) {
			// Only setUrl, timestamp and appPubKey are passed on; challenge stays with this
			// screen.
			Intent intent = new Intent();
			intent.putExtra("setUrl", setUrl);
			intent.putExtra("Timestamp", timestamp);
			intent.putExtra("AppPubKey", appPubKey);
			intent.putExtra("tag", "changeToSet");
			intent.setClass(ChangeGesturePswActivity.this,
					GesturePswActivity.class);
			startActivityForResult(intent, REQ_CODE);
		} else {
			String respmsg = JSONUtils.getString(response, "_RejMessage", null);
			String rejCode = JSONUtils.getString(response, "_RejCode", null);
			LogUtil.w("code: " + rejCode + " msg: " + respmsg);
			mHeaderText.setText(respmsg);
			// The screen stays open after a rejection so the user can draw again.
			mLockPatternView.postDelayed(mClearPatternRunnable, 500);
		}
	}

	/**
	 * The broadcast is sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process receive it.
	 */
	final void sendLocalBroadcast(String eventType, String eventArgs) {
		Intent dataIntent = new Intent();
		dataIntent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
		dataIntent.putExtra("ACTION_EVENT", eventType);
		dataIntent.putExtra("ACTION_args", eventArgs);
		LocalBroadcastManager.getInstance(ChangeGesturePswActivity.this)
				.sendBroadcast(dataIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE) {
			LogUtil.e("result code " + resultCode);
			LogUtil.e("setresult changepwd");
			// Results 3 and 1 are passed through unchanged; any other code, including RESULT_OK
			// (-1), becomes 0.
			if (resultCode == 3) {
				this.setResult(3);
			} else if (resultCode == 1) {
				this.setResult(1);
			} else {
				this.setResult(0);
			}

			finish();
		}
	}
}
