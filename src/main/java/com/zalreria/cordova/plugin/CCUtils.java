/*
 * Exposes native helpers to JavaScript as a Cordova plugin. execute matches the action name and
 * hands off to one private handler, which checks its arguments and usually posts work to the UI
 * thread. Each handler replies through EncapPluginResult with a numeric code: 0 for success, 1 for
 * bad arguments, 3 when the user cancels, 4 for failure, 2 for an unknown action, and 100 for an
 * unrecognised payment outcome. A handler that returns NEED_KEEP_STATE causes execute to store the
 * CallbackContext in a field and send a keep-state result. The browser and phone dialogs later
 * reply through that stored field, and the date picker's start date is kept in static fields.
 */
package com.zalreria.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import cn.zalreria.iprotect.utils.CommonUtils;
import cn.zalreria.iprotect.utils.SecKeyUtils;

import com.zalreria.ksrcb.PayCallback;
import com.zalreria.ksrcb.PayManager;
import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.fingerprint.FingerprintSupport;
import com.zalreria.ksrcb.ui.ARScanActivity;
import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.zalreria.venus.utils.DeviceUtils;
import com.zalreria.venus.utils.HMACUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * Keeps one CallbackContext field for replies that come after the user acts, so only the most
 * recent kept callback can be answered that way.
 */
public class CCUtils extends CordovaPlugin {
    /**
     * Serves as the plugin's key in the MainApplication registry of running plugin calls, and as
     * the prefix of the log line written for every call.
     */
    public static final String             pluginName            = "CCUtils";
    /**
     * Handlers return one of these two flags; the true one tells execute to keep the callback open
     * and store it in the callbackContext field.
     */
    private final       boolean            NEED_KEEP_STATE       = true;
    private final       boolean            NOT_NEED_KEEP_STATE   = false;
    private final       String             METHOD_GET_DEVICE_ID  = "getDeviceId";
    private final       String             METHOD_GET_DEVICE_INFO = "getDeviceInfo";
    private final       String             METHID_GET_LANGUAGE    = "getLanguage";
    private final       String             METHID_SET_LANGUAGE    = "setLanguage";
    private final       String             METHOD_DATE_PICKER     = "datePicker";
    private final       String             METHOD_OPEN_BROWSER    = "openBrowser";
    private final       String             METHOD_OPEN_QUERY      = "openQuery";
    private final       String             METHOD_QUERY_WITHOUT_LOGIN = "querywithoutLogin";
    private final       String             METHOD_CLOSE_QUERY           = "closeQuery";
    private final       String             METHOD_GET_TUISONG_TOKEN = "getTuisongToken";
    private final       String             METHOD_SAVE_IMAGE_LOCAL    = "saveImageLocal";
    private final       String             METHOD_TELEPHONE  		  = "telephone";
    private final       String             METHOD_PAYMENT  		      = "payment";
    private final       String            METHOD_AR_FUNCTION  		      = "ar";
    /**
     * Assigned only by execute, after a handler returns NEED_KEEP_STATE; the dialog click
     * listeners in the browser and phone handlers reply through this field, not through their own
     * parameter.
     */
    CallbackContext    callbackContext;
    /**
     * Holds the registry used by showDefaultBrowserDialog to reject a second open request for the
     * same URL while the first one's dialog is still on screen.
     */
    MainApplication    mainApp               =  MainApplication.getInstance();
    //日期选择器临时变量
    static int         iYear;
    /**
     * Year, zero-based month and day handed to the DatePickerDialog; being static, they are shared
     * by every instance of the plugin.
     */
    static int         iMonth;
    static int         iDay;
    /**
     * Required by callPhone to run the runtime permission request; it is set in initialize, so it
     * is null before that call.
     */
    private BaseCdrActivity mCdrActivity;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The cast throws ClassCastException if the hosting activity is not a BaseCdrActivity, so
        // the plugin can only be hosted there.
        mCdrActivity = (BaseCdrActivity) cordova.getActivity();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Resets the payment manager's state together with the plugin, so a later payment starts
        // from a fresh PayManager.
        PayManager.reset();
    }
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Starts false, so a branch that never assigns it (closeQuery, the push token, an unknown
        // action) sends no keep-state result.
        boolean     keepState       = false;
        LogUtil.w(pluginName + " method:" + action + " args=" + args.toString());
        if (action.equals(METHOD_GET_DEVICE_ID)) {                 //会延时，需要回调，需要保持回调
            keepState = getDeviceId(callbackContext);
        }else if(action.equals(METHOD_GET_DEVICE_INFO)) {                 //会延时，需要回调，需要保持回调
            keepState = getDeviceInfo(callbackContext);
        }else if (action.equals(METHID_GET_LANGUAGE)) {
            keepState = getLanguage(callbackContext);
        }else if (action.equals(METHID_SET_LANGUAGE)) {
            keepState = setLanguage(callbackContext,args);
        }else if (action.equals(METHOD_DATE_PICKER)) {
            keepState = selectDatePicker(callbackContext,args);
        }else if (action.equals(METHOD_OPEN_BROWSER)) {
            keepState = showDefaultBrowserDialog(callbackContext,args);
        }else if (action.equals(METHOD_OPEN_QUERY)) {
            keepState = openupQuery(callbackContext,args);
        }else if (action.equals(METHOD_QUERY_WITHOUT_LOGIN)) {
            keepState = queryWithoutLogin(callbackContext,args);
        }else if (action.equals(METHOD_CLOSE_QUERY)) {
            // Nothing needs closing here; the call is simply acknowledged with code 0 and no data.
            EncapPluginResult.sendJsonObjectResult(callbackContext, 0, null);
        } else if (action.equals(METHOD_GET_TUISONG_TOKEN)) {
            // Reads the push token stored under XMPP_USERNAME in the private "client_preferences"
            // file; if it was never written, the reply carries an empty string.
            String token = cordova.getActivity().getSharedPreferences("client_preferences",Activity.MODE_PRIVATE).getString("XMPP_USERNAME", "");
            JSONObject json = new JSONObject();
            json.put("token",token);
            json.put("deviceType","android");
            EncapPluginResult.sendJsonObjectResult(callbackContext,0,json);
        }else if(action.equals(METHOD_SAVE_IMAGE_LOCAL)) {
        	keepState = saveImage(callbackContext,args);
        }else if(action.equals(METHOD_TELEPHONE)) {
        	keepState = showTelePhoneDialog(callbackContext,args);
        }else if(action.equals(METHOD_PAYMENT)) {
        	keepState = startPayment(callbackContext,args);
        }else if(action.equals(METHOD_AR_FUNCTION)) {
        	keepState = arScan(callbackContext);
        } else {
            // Because execute still returns true, Cordova never reports an unknown action itself;
            // the page receives code 2 instead.
            EncapPluginResult.sendJsonObjectResult(callbackContext, 2, null);
            keepState = NOT_NEED_KEEP_STATE;
        }

        // The field is assigned only after the handler has returned, so listeners that read it on
        // a later click see the context stored here.
        if (keepState == NEED_KEEP_STATE) {                 //会延时，需要回调，需要保持回调
            this.callbackContext = callbackContext;
            EncapPluginResult.sendKeepStateResult(callbackContext);
        }
        // Returns true for every action, including the ones that replied with an error code.
        return true;
    }

    /**
     * Works out the device ID on the UI thread and sends the bare string as the payload; the
     * public modulus and timestamp constants are passed to CommonUtils.deviceID.
     */
    private boolean getDeviceId(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String timestamp=System.currentTimeMillis()+"";
                String deviceId = CommonUtils.deviceID(cordova.getActivity(), true, com.zalreria.ksrcb.constant.Constant.publicModulus, com.zalreria.ksrcb.constant.Constant.getTimestamp);
                Log.e("TAG",deviceId+"设备id"+com.zalreria.ksrcb.constant.Constant.publicModulus+"|"+com.zalreria.ksrcb.constant.Constant.getTimestamp);

                EncapPluginResult.sendJsonObjectResult(callbackContext, 0, deviceId);
            }
        });
        return NEED_KEEP_STATE;
    }

    /**
     * Collects five fields into one JSON object on the UI thread; any exception while building it,
     * not only JSON errors, turns the reply into code 4 with no data.
     */
    private boolean getDeviceInfo(final CallbackContext callbackContext) {

        final  JSONObject json = new JSONObject();

        Log.e("DEMOBANK finnger","getDeviceInfo()");
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String timestamp = System.currentTimeMillis() + "";
                    String deviceId = CommonUtils.deviceID(cordova.getActivity(), true, com.zalreria.ksrcb.constant.Constant.publicModulus,com.zalreria.ksrcb.constant.Constant.getTimestamp);
                    Log.e("TAG", deviceId + "设备getDeviceInfo" + com.zalreria.ksrcb.constant.Constant.publicModulus + "|" + com.zalreria.ksrcb.constant.Constant.getTimestamp);
                    String deviceVersion = DeviceUtils.getDeviceVersionName();
                    String deviceName = DeviceUtils.getDeviceModel();

                    json.put("deviceId", deviceId);
                    json.put("deviceName",deviceName);
                    json.put("deviceVersion",deviceVersion);
                    json.put("deviceType","android");
                    // Stores a boolean from FingerprintSupport; the log line below calls the same
                    // check a second time.
                    json.put("supportFingerprint",FingerprintSupport.isFingerprintAvailable(cordova.getActivity()));

                    LogUtil.w("id: "+ deviceId+" name: " + deviceName + " version: "+deviceVersion + " supportFingerprint:"+FingerprintSupport.isFingerprintAvailable(cordova.getActivity()));
                    EncapPluginResult.sendJsonObjectResult(callbackContext, 0, json);
                }catch(Exception ex){
                    ex.printStackTrace();
                    EncapPluginResult.sendJsonObjectResult(callbackContext, 4, null);
                }
            }
        });

        return NEED_KEEP_STATE;
    }

    /**
     * Reports the default locale's language and country codes, for example "en" and "US".
     */
    private boolean getLanguage(final CallbackContext callbackContext) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    String language = Locale.getDefault().getLanguage();              //获取语言
                    String country  = Locale.getDefault().getCountry();               //获取国家
                    LogUtil.w("language:" + language + "  country:" + country);
                    // Falls back to zh/CN only when both parts are empty; if just one is empty,
                    // the empty value is sent as it is.
                    if(StringUtils.isEmpty(language) && StringUtils.isEmpty(country)){
                        language = "zh";
                        country = "CN";
                    }
                    json.put("language",language);
                    json.put("country",country);
                    EncapPluginResult.sendJsonObjectResult(callbackContext, 0, json);
                }catch(JSONException ex){
                    ex.printStackTrace();
                    EncapPluginResult.sendJsonObjectResult(callbackContext, 4, null);
                }
            }
        });
        return NEED_KEEP_STATE;
    }

    //根据JS传过来的语言参数切换应用显示的语言
    public boolean setLanguage(final CallbackContext callbackContext, JSONArray args){
        // Returns false on every error path, so no keep-state is sent; only a non-empty language
        // leads to the asynchronous save.
        boolean keepState = NOT_NEED_KEEP_STATE;
        final String language;
        try{
            // Throws when the first argument is missing, which is answered with code 1 instead of
            // being passed up from execute.
            language = args.getString(0);
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
            return keepState;
        }

        if(StringUtils.isEmpty(language)){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
        }else{
            keepState = NEED_KEEP_STATE;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //切换语言
                    SharedPreferences sp = cordova.getActivity().getSharedPreferences("language",0);
                    // Writes LANG into the private "language" preferences; commit writes
                    // synchronously before the success reply, but nothing in this method applies
                    // the value to the screens already shown.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("LANG",language);
                    editor.commit();
                    EncapPluginResult.sendJsonObjectResult(callbackContext, 0, null);
                }
            });
        }
        return keepState;
    }

    //返回客户希望看到的数据格式，即:yyyy-MM-dd
    public synchronized boolean selectDatePicker(final CallbackContext callbackContext,JSONArray args){
        // Reads a start date only when exactly one argument is given; with zero or several
        // arguments the picker opens on today.
        String initDate = null;
        try{
            if(args.length() == 1) {
                initDate = args.getString(0);
            }
        }catch(JSONException jsonEx){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
            return NOT_NEED_KEEP_STATE;
        }

        //初始化年月日
        iYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar months run from zero, the same base DatePickerDialog expects, so today's values
        // are passed on unchanged.
        iMonth = Calendar.getInstance().get(Calendar.MONTH);
        iDay = Calendar.getInstance().get(Calendar.DATE);

        //判断选择日期参数
        if(StringUtils.isEmpty(initDate) || initDate.equalsIgnoreCase("null")){
            //无参数,参数为空使用默认值,无需任何处理
        }else if(StringUtils.isDateValid(initDate)){
            //有参数,且参数格式正确,初始化日期
            String[] time=initDate.split("-");
            // An argument accepted by isDateValid is split on "-"; the middle part is lowered by
            // one, so "03" becomes iMonth 2 for the dialog.
            iYear=Integer.parseInt(time[0]);
            iMonth=Integer.parseInt(time[1])-1;
            iDay=Integer.parseInt(time[2]);
        }else{
            //参数错误
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
            return NOT_NEED_KEEP_STATE;
        }
        LogUtil.w("iYear:"+iYear+" iMonth:"+iMonth+" iDay:"+iDay);
        LogUtil.w("args:"+initDate);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatePickerDialog dialog = new DatePickerDialog(cordova.getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Turns the zero-based month back into calendar form and zero-pads
                                // every part, so month index 0 and day 7 come out as "-01-07"
                                // after a four-digit year.
                                String info = String.format("%04d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth);
                                LogUtil.w("sendPluginResult:"+info);
                                EncapPluginResult.sendJsonObjectResult(callbackContext, 0, info);
                        }
                    }, iYear, iMonth, iDay);
                // Replaces the negative button so that cancelling sends code 3 with an empty
                // string instead of closing without a reply.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,cordova.getActivity().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EncapPluginResult.sendJsonObjectResult(callbackContext, 3, "");
                            }
                        });
                dialog.show();
                // Back presses and touches outside cannot dismiss the dialog, so it closes only
                // through a button, each of which sends a reply.
                dialog.setCancelable(false);
            }
        });

        return NEED_KEEP_STATE;
    }

    /**
     * Asks the user to confirm before leaving the app for a URL; it needs exactly one non-empty
     * string argument, or it replies with code 1.
     */
    private boolean showDefaultBrowserDialog(final CallbackContext callbackContext, JSONArray args){
        boolean keepState = NOT_NEED_KEEP_STATE;
        if(args.length() != 1){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);        //参数错误
            return NOT_NEED_KEEP_STATE;
        }
        final String urlString;
        try{
            urlString = args.getString(0);
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);        //参数错误
            return NOT_NEED_KEEP_STATE;
        }
        if(StringUtils.isEmpty(urlString)){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);        //参数错误
        }else{
        	Map<String, Object> pluginInfo = new HashMap<String, Object>();
    		pluginInfo.put("url", urlString);
    		// The registry key is the plugin name, the method and the URL map, so a repeat request
    		// for the same URL gets sendMultiExecReult and no keep-state.
    		if(mainApp.isRuningPlugin(CCUtils.pluginName, METHOD_OPEN_BROWSER, pluginInfo)){
                EncapPluginResult.sendMultiExecReult(callbackContext);
    		}else{
    			// Registered before the dialog appears and removed by both buttons, so the entry
    			// lasts exactly as long as the dialog is awaiting an answer.
    			mainApp.addPluginInfo(CCUtils.pluginName, METHOD_OPEN_BROWSER, pluginInfo);
	            AlertDialogUtils.showCustomNotitleDialog(cordova.getActivity(),
	                    cordova.getActivity().getString(R.string.ccutils_open_brower_content) + urlString,
	                    cordova.getActivity().getString(R.string.affirm),
	                    cordova.getActivity().getString(R.string.cancel),
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            openDefaultBrowser(urlString);
	                            // Replies through the stored field, which execute fills in because
	                            // this branch returns NEED_KEEP_STATE.
	                            EncapPluginResult.sendJsonObjectResult(CCUtils.this.callbackContext, 0, null);
	                            mainApp.removePluginInfo(CCUtils.pluginName, METHOD_OPEN_BROWSER, pluginInfo);
	                        }
	                    },
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            EncapPluginResult.sendJsonObjectResult(CCUtils.this.callbackContext, 3, null);
	                            mainApp.removePluginInfo(CCUtils.pluginName, METHOD_OPEN_BROWSER, pluginInfo);
	                        }
	                    });
	            // Only the path that shows the dialog keeps the callback; the error and duplicate
	            // paths have already replied.
	            keepState = NEED_KEEP_STATE;
    		}
        }
        return keepState;
    }

    /**
     * Any failure to start the viewer, such as a URL no app can open, is only printed; the confirm
     * button has already replied with code 0 by the time this runnable runs.
     */
    final void openDefaultBrowser(final String urlString){
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Uri uri = Uri.parse(urlString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    cordova.getActivity().startActivity(intent);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes one argument holding a JSON string with AppPubKey and Timestamp and answers from the
     * UI thread; it returns false in every path, so execute neither stores the callback nor sends
     * keep-state.
     */
    private boolean openupQuery(final CallbackContext callbackContext, JSONArray args){
    	final boolean keepState = false;
        if(args.length() != 1){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return keepState;
        }
        final String appPubKey;
        final String timestamp;
        try{
            String p = args.getString(0);
            appPubKey = JSONUtils.getString(p,"AppPubKey",null);
            timestamp = JSONUtils.getString(p,"Timestamp",null);

            // Both fields must be present and non-empty; JSONUtils returns the null default for a
            // missing key, and that is rejected here with code 1.
            if(StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(appPubKey)) {
                EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);         //参数错误
                return keepState;
            }
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return  keepState;
        }
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The HMAC-SHA1 of the app public key, under a fixed key, is passed with the
                    // modulus to setPublicModulus before the key is generated.
                    String hmacKey = HMACUtils.doHMACSHA1(appPubKey, "HMAC_SECRET_PLACEHOLDER");
                	String secKey = null;
                    SecKeyUtils utils = new SecKeyUtils(cordova.getActivity());
            		utils.setPublicModulus(appPubKey, hmacKey);
            		// Uses the same key name as queryWithoutLogin, so both actions work on one
            		// named key inside SecKeyUtils.
            		String keyName = "CCQueryNotLogin";
            		int nRet = utils.generateSecKey(keyName);
            		// Both 0 and 16 from generateSecKey are taken as a usable key. Any other value
            		// leaves secKey null, which is sent with code 4.
            		if(nRet == 0 || nRet == 16){
            			secKey = utils.getCipheredSecKey(keyName, null, timestamp);
            		}
                    // The same test as above picks the code, so a non-null key always goes out
                    // with 0 and a failed generation with 4 and a null payload.
                    EncapPluginResult.sendJsonObjectResult(callbackContext, nRet == 0 || nRet == 16 ? 0 : 4, secKey);
                }
            });

        return keepState;
    }

    /**
     * Signs a Base64 challenge with the named key and returns the result in Base64; the callback
     * is kept because the reply comes from the UI thread.
     */
    private boolean queryWithoutLogin(final CallbackContext callbackContext, JSONArray args){
        boolean keepState = false;
        if(args.length() != 1){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return keepState;
        }
        final String challenge;
        try{
            // A missing argument throws and an empty string is rejected; both are answered with
            // code 1 before any key work starts.
            challenge = args.getString(0);
            if(StringUtils.isEmpty(challenge)) {
                EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);         //参数错误
                return keepState;
            }
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return  keepState;
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	String baseStr = null;
            	SecKeyUtils utils = new SecKeyUtils(cordova.getActivity());
            	String keyName = "CCQueryNotLogin";
            	// Generates the same named key as openupQuery before hashing, so this action can
            	// run before openupQuery has ever been called.
            	int nRet = utils.generateSecKey(keyName);
            	// The challenge arrives as Base64, is hashed as hex, and the hash is turned back
            	// into Base64. If key generation gives anything but 0 or 16, null is sent with
            	// code 4.
            	String hexStr = utils.Base64ToHex(challenge);
            	if(nRet == 0 || nRet == 16){
            		String encrypt = utils.SHA1(keyName, null, hexStr);
            		baseStr = utils.HexToBase64(encrypt);
            	}
                LogUtil.e("baseStr: "+baseStr);
                // Code 0 goes out with the Base64 digest, and any other generation result goes out
                // as code 4 with null.
                EncapPluginResult.sendJsonObjectResult(callbackContext, nRet == 0 || nRet == 16 ? 0 : 4, baseStr);
            }
        });
        keepState = NEED_KEEP_STATE;
        return keepState;
    }
    /**
     * Turns one Base64 image string into a JPEG in the public DCIM folder and registers it with
     * the media store; an empty or undecodable string gets code 1.
     */
    private boolean saveImage(final CallbackContext callbackContext, JSONArray args){
    	boolean keepState = false;
        if(args.length() != 1){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return keepState;
        }
        final String baseImage;
        try{
            baseImage = args.getString(0);
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return  keepState;
        }
        if(StringUtils.isEmpty(baseImage)){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
        }else{
        	cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Strips line breaks first, because wrapped Base64 from JavaScript would
					// otherwise break the decode.
					String str = baseImage.replaceAll("\r|\n", "");
					byte[] decode;
					try {
						// Keeps only the text before the first "=", so padding is dropped and
						// decoding runs with NO_PADDING; an illegal Base64 character throws
						// IllegalArgumentException, caught here as code 1.
						decode = Base64.decode(str.split("=")[0], Base64.NO_PADDING);
					} catch (RuntimeException e) {
						EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
						return;
					}
					// decodeByteArray returns null when the bytes are not a known image format, so
					// valid Base64 of other data still ends with code 1.
					Bitmap bitmap  = BitmapFactory.decodeByteArray(decode, 0, decode.length);
					if (bitmap == null) {
						EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
						return;
					}
					// mkdir creates only the last folder in the path, so the parent external
					// storage directory must already exist.
					String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
					File appDir = new File(path);
					if (!appDir.exists()) {
						appDir.mkdir();
					}
					// Naming the file by the current time in milliseconds keeps successive saves
					// from overwriting each other.
					String fileName = System.currentTimeMillis() + ".jpg";
					File file = new File(appDir, fileName);
					try {
						FileOutputStream  fos = new FileOutputStream(file);
						// Re-encodes at JPEG quality 100, whatever format the input image had.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						// A failure to create or write the file is answered with code 4.
						EncapPluginResult.sendJsonObjectResult(callbackContext, 4, null);
					} catch (IOException e) {
						EncapPluginResult.sendJsonObjectResult(callbackContext, 4, null);
					}

					try {
						// Adds a copy of the file to the media store as well; a missing file here
						// is only printed.
						MediaStore.Images.Media.insertImage( cordova.getActivity().getContentResolver(), file.getAbsolutePath(), fileName, null);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// Asks the media scanner to index the new file so it appears in the gallery.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(file);
					intent.setData(uri);
					cordova.getActivity().sendBroadcast(intent);
					EncapPluginResult.sendJsonObjectResult(callbackContext, 0, null);
				}
			});
        	keepState = NEED_KEEP_STATE;
        }
    	return keepState;

    }

    /**
     * Shows a confirmation dialog with the number and hard-coded Chinese labels; it returns true
     * only when a non-empty number was given, so both buttons can reply through the stored field.
     */
    private boolean showTelePhoneDialog(final CallbackContext callbackContext, JSONArray args){
        boolean keepState = false;
        String temptelephone = null;
        if(args.length() != 1){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return false;
        }
        try{
        	temptelephone = args.getString(0);
        }catch(JSONException ex){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);          //参数错误
            return  false;
        }
        if(StringUtils.isEmpty(temptelephone)){
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);         //参数错误
        }else{
            final String telephone = temptelephone;
            AlertDialogUtils.showCustomNotitleDialog(cordova.getActivity(), "是否拨打 "+telephone,
                    "确认",
                    "取消",
                    new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Sends code 0 as soon as the user confirms, before the call
							// permission result is known.
							callPhone(telephone);
							EncapPluginResult.sendJsonObjectResult(CCUtils.this.callbackContext, 0, null);  
						}
					},
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							EncapPluginResult.sendJsonObjectResult(CCUtils.this.callbackContext, 3, null);  
						}
					});
            keepState = true;
        }
		return keepState;
    }
    //开始支付流程
    private boolean startPayment(final CallbackContext callbackContext, JSONArray args){
        // Returns NOT_NEED_KEEP_STATE on every path; the payment outcome arrives later through
        // PayCallback, which uses the callbackContext parameter captured here.
        String tradeNo ;
        if(args.length() != 1){
        		EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);	//参数错误
        		return NOT_NEED_KEEP_STATE;
        	}
        try{
           // The single argument is a JSON string; a missing tradeNo defaults to "" and is
           // rejected as empty with code 1.
           tradeNo = JSONUtils.getString(args.getString(0),"tradeNo","");
           if(StringUtils.isEmpty(tradeNo)){
        			//相关参数为空，参数填写错误
        			EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
        		}else{
           	//开始调用支付流程
           	String mode = "00";
                	// Turns developMode 0, 1 or 2 into "00", "01" or "02"; any other value keeps
                	// the default "00".
                	if(CBuildConfig.developMode == 0 ) {
               		mode = "00";
             		}else  if(CBuildConfig.developMode == 1 ) {
                   mode = "01";
                    }else if(CBuildConfig.developMode == 2 ) {
                    mode = "02";
                    }
            // PayManager is fetched for the current activity, and onDestroy resets it.
            PayManager.getInstance(cordova.getActivity()).pay(tradeNo,mode,new PayCallback() {
                @Override
                public void done(final CCPayResult result) {
                    Log.w("demobank","pay: "+result.getResult());
                    // Maps the payment outcome to codes: SUCCESS gives 0, FAIL gives 4, CANCEL
                    // gives 3, and any other string, null included, gives 100.
                    if ("SUCCESS".equals(result.getResult())) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, 0, "");
                    }else if("FAIL".equals(result.getResult())){
                        EncapPluginResult.sendJsonObjectResult(callbackContext, 4, "");
                    }else if("CANCEL".equals(result.getResult())){
                        EncapPluginResult.sendJsonObjectResult(callbackContext, 3, "");
                    }else {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, 100, "");
                    }
                }
            });


        		}
        	}catch(Exception e){
        		// Any exception, including a JSON argument that cannot be parsed or an error
        		// thrown while starting the payment, is answered with code 1.
        		EncapPluginResult.sendJsonObjectResult(callbackContext, 1, null);
        			e.printStackTrace();
        		}
        	return NOT_NEED_KEEP_STATE;
        }


    /**
     * Opens the AR scan screen and replies 0 once it has been started, not when the scan ends, so
     * the page gets no scan result from this call.
     */
    private boolean arScan(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent arcpsIntent = new Intent(cordova.getActivity(), ARScanActivity.class); //打开扫码界面
                cordova.getActivity().startActivity(arcpsIntent);
                EncapPluginResult.sendJsonObjectResult(callbackContext, 0, "");
            }
        });
        return false;
    }
     /**
      * Asks the host activity for the CALL_PHONE permission and dials only if it is granted; if it
      * is refused, an info dialog says the permission is needed and the page has already received
      * code 0.
      */
     final void callPhone(final String phoneNumber) {
        RuntimePermissionManager.RequestPermissionCallback callback = new RuntimePermissionManager.RequestPermissionCallback() {
            @Override
            public void onCallback(String[] permissions, int[] grantResults, boolean hasPermission) {
                if (hasPermission) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            // Trims surrounding spaces from the number before building the tel:
                            // URI; ACTION_CALL starts dialling directly instead of opening the
                            // dialer.
                            String tel = "tel:"+ phoneNumber.toString().trim();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                            cordova.getActivity().startActivity(intent);
                        }
                    });
                }else {
                    AlertDialogUtils.showInfoDialog(cordova.getActivity(), "需要获取拨号权限");
                }
            }
        };
        mCdrActivity.executeRequestPermissionTask(Manifest.permission.CALL_PHONE,callback);
    }
}
