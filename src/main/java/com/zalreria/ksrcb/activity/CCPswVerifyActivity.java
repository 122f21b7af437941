/*
 * Collects a six-digit payment password on a secured keypad view and submits a card payment with
 * it. Three triggers call getPwdTimeStamp: the text reaching six characters, the keypad's local
 * broadcast, and the keypad's finish callback. getPwdTimeStamp fetches a server value whose
 * _content is handed to the password view to produce the string that submitOrderPayment sends.
 * Network callbacks reach the UI through the main-thread handler. Errors call handleAlertMsg,
 * which first rebuilds the password view from layout XML and then shows the message in red. The
 * isPayment flag keeps the timestamp request from running twice at once.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.ksrcb.view.CCPasswordInputView;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * 使用切换密码键盘布局输密码
 */
public  class CCPswVerifyActivity extends Activity implements
		View.OnClickListener, CKeyBoardFinishCallBack {


	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; the null check there covers
	 * a destroy before registration.
	 */
	private ActionReceiver actionReceiver;

	/**
	 * Replaced by a new instance whenever the handler gets message 0, so the receiver and the text
	 * watcher read this field to reach the current view.
	 */
	CCPasswordInputView passwordInputView;
	/**
	 * Kept as a field so the view rebuilt in the handler is initialized with the same keypad
	 * settings.
	 */
	CEditTextAttrSet attrPay;

	private static final int HANDLE_ALERT_MSG = 20002;
	private static final int HANDLE_TIMER_MSG = 20003;
	private static final int HANDLE_PROGRS_MSG = 20004;

	private CCOkHttpUtils httpUtils;
	/**
	 * These three come from the launching intent's AuthCode, AcNoList and tradeNo extras, and are
	 * null if an extra is absent.
	 */
	private String authCode;
	private String cardNo;
	private String tradeNo;
	private int passwordLeangth;

	TextView tvMsg;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(MResource.getIdByName(getApplication(), "layout",
				"activity_ccpsw_verify"));

		httpUtils = new CCOkHttpUtils(this);

		// initView must run before initViewProperty, which configures the view that initView looks
		// up.
		initView();
		initParam();
		initViewProperty();
		// 键盘操作广播监听
		registerScreenStateReceiver();
	}

	private void initView() {


		passwordInputView = (CCPasswordInputView) findViewById(MResource.getIdByName(getApplication(),
				"id", "psw_input_view"));
		
		TextView tvTitle = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tabbar_title"));
		tvTitle.setText("安全验证");
		tvTitle.setOnClickListener(this);

		// Reads MerOrderAmount from the shared payment JSON; an absent key shows an empty amount.
		String paymentAmount = JSONUtils.getString(CCConstants.paymentInfo,
				"MerOrderAmount", "");
		TextView tvPAmount = (TextView) findViewById(MResource.getIdByName(
				this, "id", "psw_amount"));
		tvPAmount.setText(paymentAmount);
		RelativeLayout navigationBar = (RelativeLayout) findViewById(MResource
				.getIdByName(this, "id", "tabbar_back"));
		navigationBar.setOnClickListener(this);

		tvMsg = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tv_msg"));
	}

	private void initParam() {
		authCode = getIntent().getStringExtra("AuthCode");
		cardNo = getIntent().getStringExtra("AcNoList");
		tradeNo = getIntent().getStringExtra("tradeNo");
	}

	/**
	 * Adds a watcher that starts payment as soon as the view reports six characters. It is called
	 * again after each rebuild because the new view starts without watchers.
	 */
	final void monitorPasswordLeanth() {
		passwordInputView
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						if (passwordInputView.getLength() == 6) {
							// submit payment
							getPwdTimeStamp();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
					}

				});
	}
	

	private void initViewProperty() {

		attrPay = new CEditTextAttrSet();
		attrPay.name = "paypass";
		attrPay.softkbdType = 2;
		attrPay.softkbdMode = 1;
		attrPay.softkbdView = 0;

		attrPay.kbdVibrator = true;
		attrPay.kbdRandom = true;
		// Both bounds are 6, matching the length checks in the watcher, the receiver and onFinish.
		attrPay.minLength = 6;
		attrPay.maxLength = 6;
		attrPay.contentType = 1;
		// The handler repeats this sequence on the rebuilt view: initialize, set the key, show the
		// keypad, add the watcher.
		passwordInputView.initialize(attrPay, this);
		// / Set RSA public key
		passwordInputView
				.publicKeyAppModulus("9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021");
		passwordInputView.showCKeyBoardView();
		monitorPasswordLeanth();
	}

	private void registerScreenStateReceiver() {
		actionReceiver = new ActionReceiver();
		// Registered with LocalBroadcastManager, so only broadcasts sent in-process with this
		// action arrive.
		IntentFilter actionFilter = new IntentFilter(
				"cn.zalreria.iprotect.plugin.ckbd");
		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver,
				actionFilter);
	}

	@Override
	protected void onDestroy() {
		if (null != actionReceiver) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(actionReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// This click exits with result code 1; the hardware back key is swallowed in onKeyDown.
		if (v.getId() == MResource.getIdByName(this, "id", "tabbar_back")) {
			setResult(1);
			finish();
		}
	}

	/**
	 * Set when a timestamp request starts and cleared in either of its callbacks, so triggers that
	 * arrive while it is in flight are ignored.
	 */
	boolean isPayment;
	final void getPwdTimeStamp() {
		if (!isPayment) {
			isPayment = true;

			ProgressDialogUtils.showProgressDialog(this, "处理中...");
			// OkHttp runs this callback off the main thread, which is why UI changes go through
			// handleAlertMsg and the handler.
			httpUtils.getTimeStamp(
					new Callback() {

						@Override
						public void onFailure(Call call, IOException e) {
							isPayment = false;
							ProgressDialogUtils.dismissProgressDialog();
							LogUtils.w("exception:" + e.getMessage());
							handleAlertMsg("支付失败,请重新输入密码");
						}

						@Override
						public void onResponse(Call call, Response result)
								throws IOException {
							ProgressDialogUtils.dismissProgressDialog();
							isPayment = false;

							// A non-empty _content means success and becomes the request id, so
							// {"_content":"X"} leads to submitOrderPayment("X"). Otherwise
							// _RejMessage, or 交易失败 if it is absent, is shown.
							String response = result.body().string();
							String _content = JSONUtils.getString(response, "_content", "");
							if (StringUtils.isEmpty(_content)) {
								String message = JSONUtils.getString(response, "_RejMessage", "交易失败");
								handleAlertMsg(message);
							} else {
								submitOrderPayment(_content);
							}
						}

					});
		}
	}

	final void submitOrderPayment(String requestId) {
		// This runs on a network callback thread, so the progress dialog is shown by posting
		// HANDLE_PROGRS_MSG to the main-thread handler.
		handler.sendEmptyMessage(HANDLE_PROGRS_MSG);
		try {
			// The password view turns the server-supplied request id into the value sent as
			// getData.
			String getData = passwordInputView
					.getValue(requestId);

			httpUtils.getCardPaymentRes(cardNo, authCode,tradeNo,	getData, new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					ProgressDialogUtils.dismissProgressDialog();
					LogUtils.w("cardpay fail result: " +e.getMessage());
					handleAlertMsg("支付失败");
				}

				@Override
				public void onResponse(Call call, Response result) throws IOException {

					ProgressDialogUtils.dismissProgressDialog();
					String paymentRes = result.body().string();
					LogUtils.w("cardpay result: " + paymentRes);
					String _Return = JSONUtils.getString(paymentRes, "_Return", "");
					// Only _Return 000000 counts as success, and the next screen depends on
					// CCBuildConfig.appPayMode. A mode other than 0 or 1 leaves this activity open
					// with no message.
					if ("000000".equals(_Return)) {
						//支付成功
						if (CCBuildConfig.appPayMode == 0) {
							Intent intent = new Intent(CCPswVerifyActivity.this, CCPaySuccessActivity.class);
							startActivity(intent);
							finish();

						} else if (CCBuildConfig.appPayMode == 1) {
							//跳转到支付管理界面
							String orderId = JSONUtils.getString(paymentRes,"BiId","");
							Intent intent = new Intent(CCPswVerifyActivity.this, CCPayManageActivity.class);

							// BiId from the payment response is passed on as tradeNo, or an empty
							// string if it is absent.
							intent.putExtra("tradeNo", orderId);
							startActivity(intent);
							finish();
						}
					} else {
						String errMsg = JSONUtils.getString(paymentRes, "_RejMessage", "交易失败");
						LogUtils.w("errMsg: "+errMsg);
						//输密码界面提示errMsg，清除密码框
						handleAlertMsg(errMsg);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Queued after HANDLE_PROGRS_MSG, so the dialog shown above is closed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressDialogUtils.dismissProgressDialog();
				}
			});
			handleAlertMsg("支付失败");
		}
	}

	/**
	 * Message 0 is sent before the alert, so the main thread first clears and rebuilds the
	 * password view and then shows the text. Both are queued in order on the same handler.
	 */
	final void handleAlertMsg(String message) {
		Bundle data = new Bundle();
		data.putString("errMsg", message);
		Message msg = new Message();
		msg.what = HANDLE_ALERT_MSG;
		msg.setData(data);

		handler.sendEmptyMessage(0);
		handler.sendMessage(msg);
	}

	// 广播接受者
	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.w("action =" + action);
			// Acts only when six characters are entered; getPwdTimeStamp's flag drops the call if
			// a request is already running.
			if ("cn.zalreria.iprotect.plugin.ckbd".equals(action)) {
				if (passwordInputView.getLength() == 6) {
					// submit payment
					getPwdTimeStamp();
				}
			}
		}
	}

	private void showAlertDialog(String message) {
		new AlertDialog.Builder(this).setTitle("温馨提示").setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 软键盘输入完成回调
	 */
	@Override
	public boolean onFinish() {
		// Returns true after posting a prompt when fewer than six characters were entered, and
		// false once payment has started. For example, length 4 shows 请输入六位取款密码 and returns true.
		boolean isFinished = true;
		LogUtils.w("password length=====>" + passwordInputView.length());
		if (passwordInputView.length() < 6) {
			handleAlertMsg("请输入六位取款密码");
			isFinished = true;
		} else {
			isFinished = false;
			getPwdTimeStamp();
		}
		return isFinished;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key leaves a tabbar_back click as the only exit on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//do nothing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Created during field initialization on the main thread, so it handles messages on the main
	 * looper. This is where UI changes requested from network callbacks take effect.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// 重建密码输入框并重新设置公钥
					passwordInputView.clear();
					RelativeLayout ll = (RelativeLayout) findViewById(MResource
							.getIdByName(CCPswVerifyActivity.this, "id",
									"payment_psw_layout"));
					ll.removeAllViews();
					// Parsing this layout resource supplies the attributes for both the new view
					// and its layout params.
					XmlPullParser parser = getResources().getXml(
									MResource.getIdByName(CCPswVerifyActivity.this, "layout",
											"view_ccpsw_input"));
					LogUtils.w("paser111:" + parser.getAttributeCount());
					AttributeSet attrs = Xml.asAttributeSet(parser);

					try {
						int type;
						// Advances to the first start tag so the AttributeSet describes the root
						// element. If no start tag is found, it only logs and carries on.
						while ((type = parser.next()) != XmlPullParser.START_TAG
								&& type != XmlPullParser.END_DOCUMENT) {
							;
						}
						if (type != XmlPullParser.START_TAG) {
							LogUtils.w("the xml file is error!\n");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtils.w("paser222:" + parser.getAttributeCount());
					passwordInputView = new CCPasswordInputView(
							CCPswVerifyActivity.this, attrs);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							CCPswVerifyActivity.this, attrs);
					// Index 0 puts the new view first in the container, whose children were all
					// removed above.
					ll.addView(passwordInputView, 0, params);
					// Repeats initViewProperty's setup on the new view with the same attrPay, key
					// and watcher.
					passwordInputView.initialize(attrPay, CCPswVerifyActivity.this);
					// / Set RSA public key again
					passwordInputView
							.publicKeyAppModulus("9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021");
					passwordInputView.showCKeyBoardView();

					monitorPasswordLeanth();
					break;
				case HANDLE_PROGRS_MSG:
					ProgressDialogUtils.showProgressDialog(
							CCPswVerifyActivity.this, "处理中...");
					break;
				case HANDLE_ALERT_MSG:
					Bundle alertBundle = msg.getData();
					String errMsg = alertBundle.getString("errMsg");
					// Errors passed to handleAlertMsg are shown as red text in tvMsg.
					tvMsg.setText(errMsg);
					tvMsg.setTextColor(Color.parseColor("#FF0000"));
					break;
				default:
					break;
			}
		}
	};


}
