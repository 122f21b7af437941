package com.zalreria.ksrcb.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

/**
 * Sets the gesture password: the pattern is drawn twice, then kept on this device and, when a
 * set-up URL is given, sent to the bank. Opened by the page (encryptParams {challenge, Url}), by
 * ChangeGesturePswActivity (setUrl, Timestamp as the challenge) or, with neither, by the unlock
 * screen when no pattern is kept here. Results: 0 set, 3 left, as the other gesture screens.
 */
public class GesturePswActivity extends Activity {
	LockPatternView mLockPatternView;
	protected List<Cell> mChosenPattern = null;
	private View[][] mPreviewViews = new View[3][3];
	protected TextView mHeaderText;
	String challenge = null;
	private String setUrl = null;
	MainApplication mainApp = MainApplication.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_create);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		((TextView) findViewById(R.id.gesturepwd_title)).setText(getString(R.string.lockscreen_pattern_title_set));
		findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(3);
				finish();
			}
		});
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mHeaderText.setText(getString(R.string.lockpattern_recording_intro));
		int[] ids = { R.id.gesturepwd_setting_preview_0, R.id.gesturepwd_setting_preview_1, R.id.gesturepwd_setting_preview_2,
				R.id.gesturepwd_setting_preview_3, R.id.gesturepwd_setting_preview_4, R.id.gesturepwd_setting_preview_5,
				R.id.gesturepwd_setting_preview_6, R.id.gesturepwd_setting_preview_7, R.id.gesturepwd_setting_preview_8 };
		for (int i = 0; i < 9; i++) {
			mPreviewViews[i / 3][i % 3] = findViewById(ids[i]);
		}

		String encryptParams = getIntent().getStringExtra("encryptParams");
		if (encryptParams != null) {
			challenge = JSONUtils.getString(encryptParams, "challenge", null);
			setUrl = JSONUtils.getString(encryptParams, "Url", null);
		} else {
			challenge = getIntent().getStringExtra("Timestamp");
			setUrl = getIntent().getStringExtra("setUrl");
		}
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {
		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<Cell> pattern) {
		}

		public void onPatternDetected(List<Cell> pattern) {
			if (pattern.size() < 4) {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mHeaderText.setText(getString(R.string.lockpattern_recording_incorrect_too_short));
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			} else if (mChosenPattern == null) {
				// First drawing: shown in the preview, then drawn again to confirm.
				mChosenPattern = pattern;
				for (Cell cell : pattern) {
					mPreviewViews[cell.getRow()][cell.getColumn()].setBackgroundResource(R.drawable.gesture_create_grid_selected);
				}
				mHeaderText.setText(getString(R.string.lockpattern_need_to_confirm));
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			} else if (!mChosenPattern.equals(pattern)) {
				mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				mHeaderText.setText(getString(R.string.lockpattern_need_to_unlock_wrong));
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			} else if (StringUtils.isEmpty(setUrl)) {
				saveAndFinish();
			} else {
				doGestureSetUp();
			}
		}
	};

	Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	final void saveAndFinish() {
		new LockPatternUtils(this).saveLockPattern(mChosenPattern);
		mainApp.isSaveLocalGesture = true;
		setResult(0);
		finish();
	}

	/** Sends "challenge:encrypted pattern" for this device to the set-up URL. */
	final void doGestureSetUp() {
		ProgressDialogUtils.showProgressDialog(this, getString(R.string.prg_message_handle));
		StringBuffer keyInfo = new StringBuffer();
		AlgUtils.readKeyInfo(this, keyInfo);
		String encryptedPsw = LockPatternUtils.patternToBase64(mChosenPattern, keyInfo.toString(), challenge).replaceAll("\n", "");
		RequestParams params = HttpPostUtils.setHttpHeader(new RequestParams(setUrl));
		params.addBodyParameter("DeviceId", CommonUtils.deviceID(this, true, Constant.publicModulus, Constant.getTimestamp));
		params.addBodyParameter("Password", challenge + ":" + encryptedPsw);
		HttpPostUtils.doHttpPostGestureSetUp(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String response) {
				if ("000000".equals(JSONUtils.getString(response, "_Return", ""))) {
					saveAndFinish();
				} else {
					LogUtil.w("gesture set up: " + response);
					mHeaderText.setText(JSONUtils.getString(response, "_RejMessage", null));
					mLockPatternView.postDelayed(mClearPatternRunnable, 500);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				mHeaderText.setText(getString(R.string.lockpattern_verify_timeout));
				mLockPatternView.postDelayed(mClearPatternRunnable, 500);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
				ProgressDialogUtils.dismissProgressDialog();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(3);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
