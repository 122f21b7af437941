/*
 * Bridges JavaScript calls from a Cordova web view to NFC card work done elsewhere in the app,
 * using in-process local broadcasts. For getNFCState, execute answers directly from the
 * NfcAdapter. The card actions check their arguments, keep the caller's callback, and post a
 * BROADCAST_SEND intent from Cordova's thread pool. Replies come back on BROADCAST_RECV through
 * ActionReceiver, which answers the stored callback when the reply names this plugin. That single
 * shared callbackContext field links the requests to the receiver, so replies always go to
 * whichever request stored it last.
 */
package com.zalreria.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.venus.utils.ToastUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class CCCardSecSvc extends CordovaPlugin {

	/**
	 * 插件名称
	 */
	public static final String pluginName = "CCCardSecSvc";

	/**
	 * 设备nfc不可用
	 */
	public static final int NFC_NOT_FOUND = 601;

	/**
	 * nfc未打开
	 */
	public static final int NFC_NOT_OPEN = 602;

	/**
	 * nfc卡未靠近
	 */
	public static final int NFC_WAIT_FOR_IC_NEAR = 603;

	/**
	 * nfc卡读取失败
	 */
	public static final int NFC_READ_DATA_ERROR = 604;

	/**
	 * nfc圈存初始化失败
	 */
	public static final int NFC_INIT_LOAD_ERROR = 605;

	/**
	 * nfc卡圈存失败
	 */
	public static final int NFC_CREDIT_LOAD_ERROR = 606;



	/**
	 * Callback that ActionReceiver answers. It is set by getICCardDetail, by initForLoadIC only
	 * after a valid amount, and by creditForLoadIC before its arguments are checked. A newer
	 * request therefore replaces the target of pending replies.
	 */
	CallbackContext callbackContext;

	/** NFC功能开关 */
	private NfcAdapter nfcAdapter;

	/**
	 * Registered in initialize and unregistered in onDestroy, so it only lives as long as the
	 * plugin.
	 */
	private ActionReceiver actionReceiver;

	/** 任务完成是否保持调用者状态 */
	private boolean needKeepState = false;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// getDefaultAdapter gives null on devices without NFC, and getNFCState relies on that null
		// to report NFC_NOT_FOUND.
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(cordova.getActivity());

		actionReceiver = new ActionReceiver();
		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(actionReceiver,
				new IntentFilter("com.zalreria.cordova.plugin.BROADCAST_RECV"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(actionReceiver);
		// Clears the application's stored load intent when the plugin is torn down.
		MainApplication.getInstance().setLoadIntent(null);
		super.onDestroy();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		LogUtil.w("=======CCCardSecSvc action======:" + action);

		// Answered synchronously. A null adapter shows a toast and gives 601; an enabled adapter
		// gives 0; otherwise a settings dialog is shown and 602 is sent without waiting for the
		// user.
		if (action.equalsIgnoreCase("getNFCState")) {
			if (nfcAdapter == null) {
				LogUtil.e("1111111111111:not find nfc");
				ToastUtils.show(cordova.getActivity(),
						cordova.getActivity().getString(
								R.string.dialog_msg_not_find_nfc));
				EncapPluginResult.sendJsonObjectResult(callbackContext,
						NFC_NOT_FOUND, cordova.getActivity().getString(R.string.dialog_msg_not_find_nfc), null);
			} else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				LogUtil.e("2222222222222:nfc is enable");
				EncapPluginResult.sendJsonObjectResult(callbackContext, 0, null);
			} else {
				LogUtil.e("3333333333333:open nfc");
				showNFCOpenedView();
				EncapPluginResult.sendJsonObjectResult(callbackContext,
						NFC_NOT_OPEN, cordova.getActivity().getString(R.string.dialog_msg_open_nfc), null);
			}
		} else {
			if (action.equalsIgnoreCase("getICCardDetail")) {
				// 获取卡详情
				needKeepState = waitICNearToGetDetail(callbackContext);
			} else if (action.equalsIgnoreCase("cancelICNearTo")) {
				needKeepState = cancelICNearToGetDetail(callbackContext);
			} else if (action.equalsIgnoreCase("initForLoadIC")) {
				needKeepState = waitICNearToInitLoadIC(callbackContext,args);
			} else if (action.equalsIgnoreCase("creditForLoadIC")) {
				needKeepState = creditForLoadIC(callbackContext,args);
			} else {
				// Unknown action names get code 2 rather than a Cordova invalid-action error.
				EncapPluginResult.sendJsonObjectResult(callbackContext,
						2, "");
			}
			// A keep-state result leaves the JS callback open so broadcast replies can still reach
			// it; otherwise the call, unless already answered (codes 1 and 2), is completed here
			// with code 0.
			if (needKeepState)
				EncapPluginResult.sendKeepStateResult(callbackContext);
			else if (!callbackContext.isFinished())
				EncapPluginResult
						.sendJsonObjectResult(callbackContext, 0, "");
		}
		// Returns true for every action, so Cordova never reports an action as unhandled.
		return true;
	}

	/**
	 * One-button dialog whose button opens the system NFC settings screen. The JavaScript result
	 * has already been decided by the caller.
	 */
	private void showNFCOpenedView() {
		String alertTitle = cordova.getActivity().getString(
				R.string.dialog_title_info);
		String alertMsg = cordova.getActivity().getString(
				R.string.dialog_msg_open_nfc);
		String okButtonText = cordova.getActivity().getString(R.string.confirm);

		AlertDialogUtils.showCustomAlertDialog(cordova.getActivity(),
				alertTitle, alertMsg, okButtonText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 跳转系统NFC界面
						Intent intent = new Intent(
								Settings.ACTION_NFC_SETTINGS);
						cordova.getActivity().startActivity(intent);
					}
				});
	}

	/**
	 * 等待IC靠近获取卡详情
	 * 
	 * @param callbackContext
	 */
	private boolean waitICNearToGetDetail(CallbackContext callbackContext) {
		// Stored so the card-detail reply or a failure broadcast reaches this call.
		this.callbackContext = callbackContext;
		sendLocalBroadcast("getICCardDetail","",true);
		return true;
	}

	/**
	 * 取消等待IC靠近获取
	 * 
	 * @param callbackContext
	 */
	private boolean cancelICNearToGetDetail(CallbackContext callbackContext) {
		// Leaves the stored callback untouched, so a request still waiting for a card keeps
		// receiving replies. Returning false lets execute complete this cancel call itself with
		// code 0.
		sendLocalBroadcast("cancelICNearTo","",true);
		return false;
	}
	
	/**
	 * 等待IC靠近初始化圈存操作
	 * 
	 * @param callbackContext
	 * @param args 转账金额
	 */
	private boolean waitICNearToInitLoadIC(CallbackContext callbackContext, JSONArray args) {
		boolean isKeepState = false;
		// Exactly one argument, the amount, is accepted; any other count answers code 1 and
		// returns false.
		if(args.length() != 1){
			EncapPluginResult.sendJsonObjectResult(callbackContext,
					1, "");
		}else{
			try {
				String transAmount = args.getString(0);
				if(!checkMoneyFormat(transAmount)){
					EncapPluginResult.sendJsonObjectResult(callbackContext,
							1, "");
				}else{
					LogUtil.w("transAmount: "+transAmount);
					sendLocalBroadcast("initForLoadIC", transAmount, true);
					// Stored only once the amount has passed checkMoneyFormat, so rejected amounts
					// never become the reply target.
					this.callbackContext = callbackContext;
					isKeepState = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				EncapPluginResult.sendJsonObjectResult(callbackContext,
						1, "");
			}
		}
		return isKeepState;
	}
	
	/**
	 * IC进行圈存操作
	 * 
	 * @param callbackContext
	 * @param args 交易日期、交易时间、含mac2的json
	 */
	private boolean creditForLoadIC(CallbackContext callbackContext, JSONArray args) {
		boolean isKeepState = false;
		// Set before validation, so even a call rejected with code 1 becomes the receiver's
		// target.
		this.callbackContext = callbackContext;
		if(args.length() != 3){
			EncapPluginResult.sendJsonObjectResult(callbackContext,
					1, "");
		}else{
			try {
				String transDate = args.getString(0);
				String transTime = args.getString(1);
				
				String macString = args.getString(2);
				// mac2 is read from the JSON text in the third argument; a missing key yields "",
				// which the emptiness check then rejects.
				String mac2 = JSONUtils.getString(macString, "mac2", "");
				
				if(StringUtils.isEmpty(transDate) || StringUtils.isEmpty(transTime) || StringUtils.isEmpty(mac2)){
					EncapPluginResult.sendJsonObjectResult(callbackContext,
							1, "");
				}else{
					// Forwarded as one JSON string in ACTION_args under the keys TransDate,
					// TransTime and Mac2.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("TransDate", transDate);
					jsonObject.put("TransTime", transTime);
					jsonObject.put("Mac2", mac2);
					LogUtil.e("params: "+jsonObject.toString());
					sendLocalBroadcast("creditForLoadIC", jsonObject.toString(), true);
					isKeepState = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				EncapPluginResult.sendJsonObjectResult(callbackContext,
						1, "");
			}
		}
		return isKeepState;
	}
	
	private boolean checkMoneyFormat(String transAmount){
		// The integer part is either a single 0 or a nonzero digit followed by more digits,
		// optionally followed by a dot and up to two decimals. "0", "12.5", "100.00" and "3."
		// match; "012", "1.234", "-1" and "" do not.
		Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
		Matcher matcher = pattern.matcher(transAmount);
		return matcher.matches();
	}
	
	/**
	 * The broadcast carries ACTION_EVENT and ACTION_args and is sent from the thread pool, after
	 * execute has already returned its keep-state or final result.
	 */
	private void sendLocalBroadcast(final String action, final String params, final boolean isKeepState) {
		cordova.getThreadPool().execute(new Runnable(){
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
				intent.putExtra("ACTION_EVENT", action);
				intent.putExtra("ACTION_args", params);
				LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
				// Completes the callbackContext field, not a parameter, with code 0. Every caller
				// here passes true, so this branch is not taken by them.
				if(!isKeepState){
					EncapPluginResult.sendJsonObjectResult(callbackContext,
							0, null);
				}
			}
			
		});
		
	}

	/**
	 * Inner class, so it reads the plugin's current callbackContext at the moment a reply arrives.
	 */
	public class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("com.zalreria.cordova.plugin.BROADCAST_RECV")) {
				LogUtil.w("EncapPluginResult.BROADCAST_ACTION_RECV");
				String event = intent
						.getStringExtra("ACTION_EVENT");
				String pluginName = intent
						.getStringExtra("ACTION_PLUGIN_NAME");
				LogUtil.w("name:" + pluginName + " event:" + event);
				// Replies addressed to other plugin names are ignored, and replies that arrive
				// before any callback is stored are dropped.
				if (pluginName.equals(CCCardSecSvc.pluginName)) {
					if (callbackContext != null) {
						// A reply with no event name is reported as code 3.
						if (StringUtils.isEmpty(event)) {
							EncapPluginResult.sendJsonObjectResult(
									callbackContext, 3, "");
						} else if (event
								.equals("ACTION_FAILED")) {
							// ACTION_args holds JSON with errCode and errMessage.
							try {
								String args = intent
										.getStringExtra("ACTION_args");
								JSONObject jsonObject = new JSONObject(args);
								int errcode = jsonObject.getInt("errCode");
								LogUtil.w("errCode " + errcode);
								// A 604 read failure goes out as a keep-state result so a later
								// card attempt can still reply. Other codes go out through the
								// normal result call with their message.
								if(errcode == NFC_READ_DATA_ERROR){
									EncapPluginResult.sendKeepStateResult(
											callbackContext, jsonObject.getInt("errCode"), jsonObject.getString("errMessage"));
								}else{
									EncapPluginResult.sendJsonObjectResult(
											callbackContext, jsonObject.getInt("errCode"), jsonObject.getString("errMessage"), "");
								}
							} catch (JSONException e) {
								// Unparseable ACTION_args, or a missing errCode or errMessage, is
								// reported as code 100.
								e.printStackTrace();
								EncapPluginResult.sendJsonObjectResult(
										callbackContext, 100, "",
										"");
							}
						} else {
							// Any other event counts as success. Code 0 is sent with ACTION_args
							// as the data, or null when that extra is absent.
							String args = intent
									.getStringExtra("ACTION_args");
							LogUtil.d("ARGS:" + args);
							if (args != null) {
								try {
									EncapPluginResult.sendJsonObjectResult(
											callbackContext, 0,
											args);
								} catch (Exception e) {
									EncapPluginResult.sendJsonObjectResult(
											callbackContext, 0,
											args);
								}
							} else {
								EncapPluginResult.sendJsonObjectResult(
										callbackContext, 0, null);
							}
						}
					}
				}
			}
		}
	}
}
