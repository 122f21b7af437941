/*
 * Exposes six native secure keyboards to a Cordova web page. execute sends each action string to a
 * handler, which looks up a keyboard by the id the page uses, acts on it and replies through the
 * callback context saved from the latest call. Each keyboard is a record in kbdJSONArray that
 * holds its fixed name, its current bound id, its CKeyBoard and its CKeyBoardSet. bindKeyBoard
 * gives a record a page-chosen id, onReset puts the names back, and every lookup goes through the
 * bound id. Keyboard events flow back as document events injected into the WebView, while the pay
 * flow keeps its callback open until a separate activity returns.
 */
package com.zalreria.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Log;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKeyBoard;
import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.view.CKeyBoardSet;

import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.StringUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCiProtect extends CordovaPlugin {

	public static final String pluginName = "CCiProtect";

	/**
	 * Callback of the most recent execute call. Every send helper writes to it, so a delayed reply
	 * (the back-key handler, the pay activity result) goes to whichever call came last, not
	 * necessarily the one that set it up.
	 */
	private CallbackContext callbackContext;
	JSONArray kbdJSONArray;  // [{KEYBOARD_NAME,KEYBOARD_OBJECT,KEYBOARD_BIND_ID,KEYBOARD_SET}]
	
	// Action
	private final String ACTION_DO_NOTHING = "dummy";
	/**
	 * Action strings the page passes to execute; each one is compared exactly and dispatched to a
	 * single handler.
	 */
	private final String ACTION_GET_PROPERTY = "getProperty";
	private final String ACTION_SET_PROPERTY = "setProperty";
	private final String ACTION_SHOW = "showKeyboard";
	private final String ACTION_HIDE = "hideKeyboard";
	private final String ACTION_SHOW_PAY = "showPayKeyboard";
	private final String ACTION_ID_VERIFY = "verify";
	private final String ACTION_ID_BIND = "bindKeyboard";
	private final String ACTION_SET_ALG_CODE = "setAlgorithmCode";
	private final String ACTION_GET_VALUE = "getValue";
	private final String ACTION_GET_PIN_VALUE = "getPinValue";
	private final String ACTION_GET_PAY_VALUE = "getPayValue";
	private final String ACTION_GET_CIPHERTEXT = "getCipherText";
	private final String ACTION_IS_EQUAL = "passwordIsEqual";
	private final String ACTION_PUBLIC_MODULUS = "publicModulus";
	private final String ACTION_PUBLIC_APP_MODULUS = "publicAppModulus";
	private final String ACTION_PUBLIC_ECC = "publicKeyECC";
	private final String ACTION_LAST_ERROR = "lastError";
	private final String ACTION_CLEAR_CONTENT = "clear";

	// Key
	private final String TAG_ERROR_CODE = "ErrorCode";
	/**
	 * Every result object carries these three keys: a numeric code, the message for that code and
	 * the returned value.
	 */
	private final String TAG_ERROR_MESSAGE = "ErrorMessage";
	private final String TAG_VALUE = "Value";

	/**
	 * Codes below 100 report call-level problems. getResultObject pairs each listed code with its
	 * message, while any other code, such as 120 minus a verify result or 124, goes out with an
	 * empty message.
	 */
	private final int ERRCODE_NO_ERROR = 0;
	private final String ERRMSG_NO_ERROR = "NoError";
	private final int ERRCODE_INVALID_PARAM = 1;
	private final String ERRMSG_INVALID_PARAM = "InvalidArguments";
	private final int ERRCODE_INVALID_ID = 2;
	private final String ERRMSG_INVALID_ID = "Invalid method";
	private final int ERRCODE_METHOD_FAILED = 4;

	private final int ERRCODE_INVALID_ATTR = 103;
	private final String ERRMSG_INVALID_ATTR = "Invalid property";
	private final int ERRCODE_INVALID_VALUE = 104;
	private final String ERRMSG_INVALID_VALUE = "Invalid property value";
	private final int ERRCODE_ENCRYPT_FAILED = 105;
	private final String ERRMSG_ENCRYPT_FAILED = "Encryption failed";

	/**
	 * Fixed names of the six records built in initCCiProtect. KEYBOARD5 is the pay keyboard that
	 * initPayPropery sets up and getPayValue reads.
	 */
	private final String KEYBOARD1 = "KeyboardID1";
	private final String KEYBOARD2 = "KeyboardID2";
	private final String KEYBOARD3 = "KeyboardID3";
	private final String KEYBOARD4 = "KeyboardID4";
	private final String KEYBOARD5 = "KeyboardID5";
	private final String KEYBOARD9 = "KeyboardID9";

	// Property
	private final String kbdType = "KEYBOARD_TYPE";
	/**
	 * Property keys the page may get or set. All but the last two match case-insensitively;
	 * KEYBOARD_CONTENT_TYPE and KEYBOARD_SWITCH_MODE match only exactly in both the getter and the
	 * setter.
	 */
	private final String kbdStyle = "KEYBOARD_STYLE";
	private final String kbdInputView = "KEYBOARD_INPUT_VIEW";
	private final String kbdClickMode = "KEYBOARD_MODE";
	private final String kbdMaskChar = "KEYBOARD_MASK_CHAR";
	private final String kbdAccepts = "KEYBOARD_ACCEPTS";
	private final String kbdMinLength = "KEYBOARD_MINLENGTH";
	private final String kbdMacLength = "KEYBOARD_MAXLENGTH";
	private final String kbdKeyRandom = "KEYBOARD_KEY_RANDOM";
	private final String kbdVibrator = "KEYBOARD_VIBRATOR";
	private final String kbdContentType = "KEYBOARD_CONTENT_TYPE";
	private final String kbdSwitchMode = "KEYBOARD_SWITCH_MODE";
	
	// Other
	private final String KEYBOARD_NAME = "KEYBOARD_NAME";
	/**
	 * Field names inside each record. KEYBOARD_NAME is set once at creation, while
	 * KEYBOARD_BIND_ID follows binds and resets.
	 */
	private final String KEYBOARD_OBJECT = "KEYBOARD_OBJECT";
	private final String KEYBOARD_SET = "KEYBOARD_SET";
	private final String KEYBOARD_BIND_ID = "KEYBOARD_BIND_ID";
	
	/**
	 * Matches the six records created in initCCiProtect, so loop indices run 0 to 5 and never
	 * reach this value; it must change if records are added.
	 */
	private final int sumOfKeyBoard = 6;
	/**
	 * Request code that ties onActivityResult to the activity started by showPayKeyBoard.
	 */
	private final int CKBD_FOR_PAY_REQ_CODE = 18850;
	/**
	 * Keyboard height in density-independent units, computed once in initialize and sent in
	 * 'keyboardheight' events.
	 */
	private int cKbdHeight = 0;
		
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The records must exist first, because the screen-off receiver and every action handler
		// read kbdJSONArray.
		initCCiProtect();
		initCKbdHeight();
		
		// register screen state broadcast receiver:
		registerScreenStateReceiver();
	}
	
	/**
	 * A new page: the ids the last page bound are freed, each keyboard is back under its own name.
	 */
	@Override
	public void onReset() {
		// Only bind ids are overwritten; each CKeyBoard, its settings and its content stay as they
		// were.
		try {
			for (int i = 0; i < kbdJSONArray.length(); i++) {
				JSONObject obj = kbdJSONArray.getJSONObject(i);
				obj.put(KEYBOARD_BIND_ID, obj.getString(KEYBOARD_NAME));
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onDestroy(){
		
		// Pairs with the registration in initialize, so the activity no longer holds the receiver
		// once the plugin is torn down.
		unregisterScreenStateReceiver();
		super.onDestroy();
	}
	
	private void initCCiProtect(){
		
		// Records are appended in call order, so their index follows these calls: KEYBOARD1 at 0,
		// KEYBOARD5 at 4, KEYBOARD9 at 5. The pay limits are applied while KEYBOARD5 is still
		// bound to its own name.
		kbdJSONArray = new JSONArray();
		initCCiProtect(KEYBOARD1);
		initCCiProtect(KEYBOARD2);
		initCCiProtect(KEYBOARD3);
		initCCiProtect(KEYBOARD4);
		initCCiProtect(KEYBOARD5);
		initCCiProtect(KEYBOARD9);
		
		initPayPropery(KEYBOARD5);
	}
	
	/**
	 * Gives each keyboard its own attribute object with outsideClose on and hands that same object
	 * to both the CKeyBoard and its CKeyBoardSet. The record starts bound to its own name, and if
	 * an exception occurs while filling it, the record is left out of the array.
	 */
	private void initCCiProtect(String id){
		CKeyBoard kbd = new CKeyBoard(cordova.getActivity(), id);
		CEditTextAttrSet attr = new CEditTextAttrSet();
		attr.outsideClose = true;
		kbd.initCSoftKeyBoard(attr);
		
		CKeyBoardSet kbdSet = new CKeyBoardSet(cordova.getActivity());
		kbdSet.onInitialize(attr);
		
		JSONObject kbdItem = new JSONObject();
		try {
			kbdItem.put(KEYBOARD_NAME, id);
			kbdItem.put(KEYBOARD_OBJECT, kbd);
			kbdItem.put(KEYBOARD_BIND_ID, id);
			kbdItem.put(KEYBOARD_SET, kbdSet);
			kbdJSONArray.put(kbdItem);
		} catch (Exception e) {
		}
	}
	
	private void registerScreenStateReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		// Only screen-off broadcasts reach screenStateReceiver.
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);		
		cordova.getActivity().registerReceiver(screenStateReceiver, intentFilter);
	}
	
	private void unregisterScreenStateReceiver(){
		cordova.getActivity().unregisterReceiver(screenStateReceiver);
	}
	
	private void initCKeyBoardCast() {
	}

	//初始化支付键盘属性
	private void initPayPropery(String id){
		CKeyBoard CKbd = getCKeyBoard(id);
		if (CKbd == null) {
			sendResultForInvalidParams();
		} else {
			// The pay keyboard accepts printable characters, 6 to 12 of them. isRequest is false,
			// so these calls send no reply.
			setKeyBoardProperty(CKbd, kbdAccepts, "[:print:]+", false);
			setKeyBoardProperty(CKbd, kbdMinLength, 6, false);
			setKeyBoardProperty(CKbd, kbdMacLength, 12, false);
		}
		
	}
	
	private void initCKbdHeight() {
		// Height = round(screenHeight * SOFT_KBD_HEIGHT_SCALE / 10 / density). For example, if the
		// first step gives 801.7 pixels and density is 2.0, intValue drops it to 801, 801 / 2.0 +
		// 0.5 = 401.0, and the cast gives 401.
		int screenHeight = cordova.getActivity().getWindowManager().getDefaultDisplay().getHeight();
		float cKbdHeightPix = (screenHeight * CEditTextAttrSet.SOFT_KBD_HEIGHT_SCALE) / 10;
		cKbdHeight = (int) (Float.valueOf(cKbdHeightPix).intValue() / Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stored before dispatch so every handler's replies reach this call. The method always
		// returns true, so an unknown action is answered through the callback with code 2 instead
		// of Cordova's own invalid-action error.
		this.callbackContext = callbackContext;
		
		if (action.equals(ACTION_DO_NOTHING)) {
			// Runs a no-op script on the UI thread and sends no reply to this callback.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					webView.getEngine().evaluateJavascript("javascript:'dummy'", null);
				}
			});
		} else if (action.equals(ACTION_GET_PROPERTY)) {
			getKeyBoardProperty(args);
		} else if (action.equals(ACTION_SET_PROPERTY)) {
			setKeyBoardProperty(args);
		} else if (action.equals(ACTION_SHOW)) {
			showKeyBoard(args);
		} else if (action.equals(ACTION_HIDE)) {
			hideKeyBoard(args);
		} else if (action.equals(ACTION_SHOW_PAY)) {
			showPayKeyBoard(args);
		} else if (action.equals(ACTION_ID_VERIFY)) {
			contentVerify(args);
		} else if (action.equals(ACTION_ID_BIND)) {
			bindKeyBoard(args);
		} else if (action.equals(ACTION_GET_VALUE)) {
			getValue(args);
		} else if (action.equals(ACTION_GET_PIN_VALUE)) {
			getPinValue(args);
		} else if (action.equals(ACTION_GET_PAY_VALUE)) {
			getPayValue(args);
		} else if (action.equals(ACTION_GET_CIPHERTEXT)) {
			getCipherText(args);
		} else if (action.equals(ACTION_IS_EQUAL)) {
			contentCompare(args);
		} else if (action.equals(ACTION_PUBLIC_MODULUS)) {
			publicModulus(args);
		} else if (action.equals(ACTION_PUBLIC_APP_MODULUS)) {
			publicAppModulus(args);
		} else if (action.equals(ACTION_PUBLIC_ECC)) {
			publicKeyECC(args);
		} else if (action.equals(ACTION_CLEAR_CONTENT)) {
			clear(args);
		} else if (action.equals(ACTION_LAST_ERROR)) {
			lastError(args);
		} else if (action.equals(ACTION_SET_ALG_CODE)) {
                       setAlgorithmCode(args);
                } else {
			sendResultFailure(getResultObject(ERRCODE_INVALID_ID, ""));
		}

		return true;
	}

	/**
	 * Finds a keyboard by bound id, not by name, so after a bind the original name no longer finds
	 * it. Records with an empty bind id are skipped, and the first match wins. Null comes back for
	 * a null or empty id, for no match, or when reading a record throws.
	 */
	private CKeyBoard getCKeyBoard(String id){
		if (id == null || id.length() == 0) return null;
		
		CKeyBoard kbd = null;
		try {
			JSONObject obj;
			int n = kbdJSONArray.length();
			for (int i = 0; i < n; i++) {
				obj = kbdJSONArray.getJSONObject(i);
				String bindId = obj.getString(KEYBOARD_BIND_ID);
				if (bindId.length() == 0) {
					continue;
				}
				
				if (bindId.equals(id)) {
					return (CKeyBoard)obj.get(KEYBOARD_OBJECT);
				}
			}
			
		} catch (Exception e) {
		}
		return kbd;
	}
	
	/**
	 * Same search as getCKeyBoard, but returns the record's CKeyBoardSet, so both lookups land on
	 * the same record for a given id.
	 */
	private CKeyBoardSet getCKeyBoardSet(String id){
		if (id == null || id.length() == 0) return null;
		
		CKeyBoardSet kbd = null;
		try {
			JSONObject obj;
			int n = kbdJSONArray.length();
			for (int i = 0; i < n; i++) {
				obj = kbdJSONArray.getJSONObject(i);
				String bindId = obj.getString(KEYBOARD_BIND_ID);
				if (bindId.length() == 0) {
					continue;
				}
				
				if (bindId.equals(id)) {
					return (CKeyBoardSet)obj.get(KEYBOARD_SET);
				}
			}
			
		} catch (Exception e) {
		}
		return kbd;
	}
	
	/**
	 * Expects [id, key, value]. A value that does not parse for its key, such as "abc" for a
	 * length, throws NumberFormatException and is answered as invalid params.
	 */
	private void setKeyBoardProperty(JSONArray args) {
		if (args.length() != 3) {
			sendResultForInvalidParams();
		} else {
			try {
				String id = args.getString(0);
				String key = args.getString(1);
				Object value = args.get(2);
				
				CKeyBoard CKbd = getCKeyBoard(id);
				if (CKbd == null) {
					sendResultForInvalidParams();
				} else {
					setKeyBoardProperty(CKbd, key, value, true);
					sendResultSuccess();
				}
			} catch (Exception e) {
				sendResultForInvalidParams();
			}
		}
	}
	
	/**
	 * Expects [id, key]. Reads the current value straight from the keyboard's attribute set and
	 * returns it under Value, or code 103 for an unknown key; the mask char goes out as a
	 * one-letter string.
	 */
	private void getKeyBoardProperty(JSONArray args) {
		if (args.length() != 2) {
			sendResultForInvalidParams();
			return;
		}
		try {
			CKeyBoard CKbd = getCKeyBoard(args.getString(0));
			String key = args.getString(1);
			if (CKbd == null) {
				sendResultForInvalidParams();
				return;
			}
			CEditTextAttrSet attr = CKbd.getAttrSet();
			Object value;
			if (key.equalsIgnoreCase(kbdType)) {
				value = attr.softkbdType;
			} else if (key.equalsIgnoreCase(kbdStyle)) {
				value = attr.softkbdStype;
			} else if (key.equalsIgnoreCase(kbdInputView)) {
				value = attr.softkbdView;
			} else if (key.equalsIgnoreCase(kbdClickMode)) {
				value = attr.softkbdMode;
			} else if (key.equalsIgnoreCase(kbdMaskChar)) {
				value = String.valueOf(attr.maskChar);
			} else if (key.equalsIgnoreCase(kbdAccepts)) {
				value = attr.accepts;
			} else if (key.equalsIgnoreCase(kbdMinLength)) {
				value = attr.minLength;
			} else if (key.equalsIgnoreCase(kbdMacLength)) {
				value = attr.maxLength;
			} else if (key.equalsIgnoreCase(kbdKeyRandom)) {
				value = attr.kbdRandom;
			} else if (key.equalsIgnoreCase(kbdVibrator)) {
				value = attr.kbdVibrator;
			} else if (key.equals(kbdContentType)) {
				value = attr.contentType;
			} else if (key.equals(kbdSwitchMode)) {
				value = attr.switchMode;
			} else {
				sendResultFailure(getResultObject(ERRCODE_INVALID_ATTR, ""));
				return;
			}
			JSONObject result = getResultObject(ERRCODE_NO_ERROR, "");
			result.put(TAG_VALUE, value);
			sendResultSuccess(result);
		} catch (Exception e) {
			sendResultForInvalidParams();
		}
	}

	/**
	 * Parses by the value's text form, so 6 and "6" both become (short) 6. The short cast keeps
	 * only the low 16 bits, so 70000 becomes 4464. Booleans use Boolean.parseBoolean, where
	 * anything but a case-insensitive "true" means false, and an empty mask string throws on
	 * charAt(0). Replies only when isRequest is true, and the returned flag lets batch callers
	 * stop at the first unknown key.
	 */
	private boolean setKeyBoardProperty(CKeyBoard CKbd, String key, Object value, boolean isRequest) {
		boolean isValidProperty = true;
		if (key.equalsIgnoreCase(kbdType)) {
			CKbd.setSoftkbdType((short) Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdStyle)) {
			CKbd.setSoftkbdStyle((short) Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdInputView)) {
			CKbd.setSoftkbdView((short) Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdClickMode)) {
			CKbd.setSoftkbdMode((short) Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdMaskChar)) {
			CKbd.setMaskChar(value.toString().charAt(0));
		} else if (key.equalsIgnoreCase(kbdAccepts)) {
			CKbd.setAccepts(value.toString());
		} else if (key.equalsIgnoreCase(kbdMinLength)){
			CKbd.setMinLength((short)Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdMacLength)){
			CKbd.setMaxLength((short)Integer.parseInt(value.toString()));
		} else if (key.equalsIgnoreCase(kbdKeyRandom)) {
			CKbd.setSoftkbdRandom(Boolean.parseBoolean(value.toString()));
		} else if (key.equalsIgnoreCase(kbdVibrator)) {
			CKbd.setVibrator(Boolean.parseBoolean(value.toString()));
		} else if (key.equals(kbdContentType)) {
			CKbd.setContentType((short) Integer.parseInt(value.toString()));
		} else if (key.equals(kbdSwitchMode)) {
			CKbd.setSwitchMode((short) Integer.parseInt(value.toString()));
		} else {
			isValidProperty = false;
		}
		
		if (isValidProperty) {
			if (isRequest) {
				sendResultSuccess();
			}
		} else {
			if (isRequest) {
				sendResultForInvalidParams();
			}
		}
			
		return isValidProperty;
	}
	
	//验证输入的金额是否有误（保留2位小数）
	public static boolean isMoneyNumber(String str) {
	    // The whole string must be a whole number without leading zeros, or 0, optionally followed
	    // by exactly two decimals: "12", "12.50" and "0.05" pass, while "012", "1.5" and "-1"
	    // fail.
	    Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){2,2})?$"); // 判断小数点后2位的数字的正则表达式
	    Matcher match = pattern.matcher(str);
	    if (match.matches() == false) {
	        return false;
	    } else {
	        return true;
	    }
	}
	
	//验证交易价格,收款方账号,收款方姓名,收款方银行名称
	private boolean checkPayInfo(JSONObject obj) {
		boolean isValidPay = false;
		try {
			String type = obj.getString("PayeeType"); //用户所交易收款方类型
			if (type.equals("0") || type.equals("1") || type.equals("2")) {
				String TransPrice = obj.getString("TransPrice");//交易金额
				if (TransPrice == null || TransPrice.length() == 0) {
					return isValidPay;
				}
				
				String PayeeAcNo = obj.getString("PayeeAcNo");//收款方账号
				if (PayeeAcNo == null || PayeeAcNo.length() == 0) {
					return isValidPay;
				}
				
				if (!type.equals("2")) {
					String PayeeName = obj.getString("PayeeName");//收款方姓名
					String BankName = obj.getString("BankName");//收款方联行号
					if (PayeeName == null || PayeeName.length() == 0) {
						return isValidPay;
					}
					else if (BankName == null || BankName.length() == 0) {
						return isValidPay;
					}
					
					if (type.equals("0")) {
						String PayeeCost = obj.getString("PayeeCost");
						if (PayeeCost == null || PayeeCost.length() == 0) {
							return isValidPay;
						} else if (!isMoneyNumber(PayeeCost)) {
							return isValidPay;
						}
					}
				}
				
				if (isMoneyNumber(TransPrice)) {
					isValidPay = true;
				}
			}
		} catch (Exception e) {
		}
		return isValidPay;
	}

	
	/**
	 * Expects [id, properties, payInfo]; the last two may each arrive as a JSON object or as JSON
	 * text.
	 */
	private void showPayKeyBoard(JSONArray args) {
		if (args.length() != 3) {
			sendResultForInvalidParams();
		} else {
			
			final CKeyBoard CKbd;
			JSONObject propertyObj = null;
			JSONObject infoObj = null;
			try {
				CKbd = getCKeyBoard(args.getString(0));
				if (CKbd == null) {
					sendResultForInvalidParams();
					return;
				} else {
					// The keyboard is cleared before any validation, so a call rejected later
					// still leaves it empty.
					CKbd.clear();
				}
				
				if (args.get(1) instanceof JSONObject) {
					propertyObj = args.getJSONObject(1); // property
				} else {
					String str = args.getString(1); 
					if (StringUtils.isEmpty(str)) {
						propertyObj = null;
					} else {
						propertyObj = new JSONObject(str); 
					}
				}
			
				
				if (args.get(2) instanceof JSONObject) {
					infoObj = args.getJSONObject(2);
				} else {
					infoObj = new JSONObject(args.getString(2)); 
				}

				// Pay data is checked before any property is applied, so a bad payee leaves the
				// keyboard's settings untouched.
				if (!checkPayInfo(infoObj)) {
					sendResultForInvalidParams();
					return;
				}
				
				Iterator<String> iterator = propertyObj.keys();
				boolean allValidProperties = true;
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Properties are applied one at a time, so an unknown key stops the loop with
					// the earlier keys already set.
					if (!setKeyBoardProperty(CKbd, key, propertyObj.getString(key), false)) {
						allValidProperties = false;
						break;
					}
				}
				
				if (!allValidProperties) {
					sendResultForInvalidParams();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendResultForInvalidParams();
				return;
			}
			// A kept NO_RESULT holds the page's callback open. The final reply comes from
			// onActivityResult with the pay activity's result code.
			sendKeepStateResult();
			
			final JSONObject infoObj1 = infoObj;
			final JSONObject propertyObj1 = propertyObj;
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Passes the property and pay info as JSON text and the keyboard's
					// getEditTextView value, which updatePassword elsewhere matches against record
					// names.
					Intent intent = new Intent(CCiProtect.this.cordova.getActivity(), CKeyBoardPay.class);	
					intent.putExtra("isPay", true);
					String bindStr = propertyObj1.toString();
					intent.putExtra("BIND",bindStr);
					intent.putExtra("INFO", infoObj1.toString());
					intent.putExtra(KEYBOARD_NAME,CKbd.getEditTextView());					
					CCiProtect.this.cordova.startActivityForResult(CCiProtect.this, intent, CKBD_FOR_PAY_REQ_CODE);
				}
			});
		}
	}
	
	/**
	 * Expects [id]. On success nothing is sent at once; the only reply on this path comes from the
	 * back handler, as code 0 with Value 0, after the WebView back button has been disabled.
	 */
	private void showKeyBoard(JSONArray args) {
		
		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
            String id;
            final CKeyBoard CKbd;
			CKeyBoardSet CKbdSet;
			try {
				CKbd = getCKeyBoard(args.getString(0));
				
				id = args.getString(0);
				CKbdSet = getCKeyBoardSet(args.getString(0));
				
				if (CKbd == null) {
					sendResultForInvalidParams();
					return;
				}
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}

			// to disable the back button of webview
			((BaseCdrActivity) cordova.getActivity()).setBackButtonState(false, new BackButtonEvent() {
				
				@Override
				public boolean onBackKeyDown() {
					sendResultSuccess(getResultObject(ERRCODE_NO_ERROR));
					return true;
				}
			});
            // The mask char is captured once here, so a later change to KEYBOARD_MASK_CHAR reaches
            // the keyboard set only the next time it is shown.
            char maskChar = CKbd.getMaskChar();
            CKbdSet.showCKeyBoardSet(new cn.zalreria.iprotect.view.CKeyBoardSet.CKbdMaskzSetLisenner() {
				
				@Override
				public char getMaskChar() {
					return maskChar;
				}
			}, new CKeyBoardStateListener() {
				
				@Override
				public void onStateChanged(KeyBoardState keyBoardState, char charValue) {
					// Password changes become 'passwordchanged' events, and info panel open and
					// close become 'keyboardheight' events; the remaining states are ignored.
					switch (keyBoardState){
					case PasswordChanged:
						// For this state the char's numeric value is the input length, so a char
						// with code 3 reports length 3.
						int length = (int) charValue;
						updatePassword(CKbd.getEditTextView(), length);
						break;
					case DerivedPush:
						break;
					case CloseInfo:
						updateKeyboardHeight(CKbd.getEditTextView(), "CloseInfo");
						break;
					case ConfirmInfo:
						break;
					case OpenInfo:
						updateKeyboardHeight(CKbd.getEditTextView(), "OpenInfo");
						break;
					}
				}
			});
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					CKbd.show();
				}
			});
		}
	}

	/**
	 * Expects [id]. Dismisses the set on the calling thread but hides the keyboard on the UI
	 * thread, then turns the WebView back button on again and replies success without waiting for
	 * the hide.
	 */
	private void hideKeyBoard(JSONArray args) {

		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
			
			String id;
			final CKeyBoard CKbd;
			CKeyBoardSet CKbdSet;
			try {
				id = args.getString(0);
				
				CKbd = getCKeyBoard(id);
				CKbdSet = getCKeyBoardSet(id);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}
			
			if (CKbd == null) {
				sendResultForInvalidParams();
			} else {
				
				CKbdSet.dismiss();
				
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						CKbd.hideKeyBoard();
					}
				});
				// to enable the back button of webview
				((BaseCdrActivity) cordova.getActivity()).setBackButtonState(true, null);
				sendResultSuccess();
			}
		}
	}

	private void contentVerify(JSONArray args) {
		
		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
			CKeyBoard CKbd = null;
			try {
				CKbd = getCKeyBoard(args.getString(0));
			} catch (Exception e) {
			}
			if (CKbd == null) {
				sendResultForInvalidParams();
				return;
			}
			// Replies with verify()'s integer as Value under code 0; getValue and its siblings
			// treat 0 and -4 from the same call as acceptable.
			sendResultSuccess(CKbd.verify());
		}
	}

	private void bindKeyBoard(JSONArray args) {
		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
            try {
				String id = args.getString(0);
				// The String overload sends every reply, including success.
				bindKeyBoard(id);
			} catch (JSONException e) {
				sendResultForInvalidParams();
			}
		}
	}
	
	/**
	 * If a record already carries this id, its keyboard is destroyed and replaced. Otherwise the
	 * last free record found takes the id. Example on a fresh page: binding "pwd" finds indices 0
	 * to 3 and 5 free but not 4, so KeyboardID9 gets "pwd"; a following bind of "amt" then lands
	 * on KeyboardID4 at index 3.
	 */
	private void bindKeyBoard(String id){
		if (id == null || id.length() == 0) {
			sendResultForInvalidParams();
			return ;
		}
		try {
			JSONObject obj;
			// sumOfKeyBoard acts as the "no free slot" marker. An entry is free when its bind id is
			// empty or still its own name (onReset puts the names back), except the pay keyboard,
			// which getPayValue reads by name.
			int freeIndex = sumOfKeyBoard;
			for (int i = 0; i < kbdJSONArray.length(); i++) {
				obj = kbdJSONArray.getJSONObject(i);
				String bindId = obj.getString(KEYBOARD_BIND_ID);
				if (bindId.length() == 0 || (bindId.equals(obj.getString(KEYBOARD_NAME)) && !bindId.equals(id) && !bindId.equals(KEYBOARD5))) {
					freeIndex = i;
				} else if (bindId.equals(id)) {
					// The new keyboard has default attributes, while the record keeps its name,
					// its bind id and its old CKeyBoardSet.
					CKeyBoard keyBoard = (CKeyBoard) obj.get(KEYBOARD_OBJECT);
					obj.remove(KEYBOARD_OBJECT);
					keyBoard.destroy();
					
					CKeyBoard CKbd = new CKeyBoard(cordova.getActivity(), obj.getString(KEYBOARD_NAME));
					CEditTextAttrSet attr = new CEditTextAttrSet();
					CKbd.initCSoftKeyBoard(attr);
					obj.put(KEYBOARD_OBJECT, CKbd);
					
					// Both bind paths install a state callback that ignores every state.
					CKbd.setStateInterface(new CKeyBoardInterface() {
						
						@Override
						public void setState(String state) {
						}
					});
					sendResultSuccess();
					return;
				}
			}
			
			if (freeIndex == sumOfKeyBoard) {
				sendResultFailure(getResultObject(ERRCODE_INVALID_ID, ""));
			} else {
				obj = kbdJSONArray.getJSONObject(freeIndex);
				// Only the bind id changes; the keyboard's earlier property settings carry over,
				// and only its content is cleared.
				obj.remove(KEYBOARD_BIND_ID);
				obj.put(KEYBOARD_BIND_ID, id);
				
				CKeyBoard CKbd = (CKeyBoard) obj.get(KEYBOARD_OBJECT);
				CKbd.clear();
				CKbd.setStateInterface(new CKeyBoardInterface() {
					
					@Override
					public void setState(String state) {
					}
				});
				sendResultSuccess();
			}
			
		} catch (Exception e) {
			sendResultForInvalidParams();
		}
	}
	
	/**
	 * Sends 0 when the info panel closes and cKbdHeight when it opens, tagged with the page's
	 * bound id for the keyboard named by name; any other state sends nothing. The height is
	 * quoted, so the page receives text such as '401'.
	 */
	final void updateKeyboardHeight(String name, String state) {
		int height = cKbdHeight;

		if (state.equals("CloseInfo")) {
			height = 0;
		} else if (state.equals("OpenInfo")) {
			height = cKbdHeight;
		} else {
			return;
		}

		String id = getBindId(name);
		String script = "javascript:cordova.fireDocumentEvent('keyboardheight', {height:'"+ height + "', id:" + jsString(id) + "});";		
		webView.loadUrl(script);
	}
	
	/**
	 * Finds the record by fixed name and reads its bound id, complexity degree and mask char; an
	 * empty bound id means no event. If no record matches, the defaults 'w' and '#' are sent with
	 * an id of "null", because jsString turns null into that text.
	 */
	final void updatePassword(String name, int length) {
		String id = null;
		char degree = 'w';
		char maskChar = '#';
		try {
			JSONObject obj;
			for (int i = 0; i < kbdJSONArray.length(); i++) {
				obj = kbdJSONArray.getJSONObject(i);
				if (obj.getString(KEYBOARD_NAME).equals(name)) {
					id = obj.getString(KEYBOARD_BIND_ID);
					
					if (id == null || id.length() == 0) {
						return;
					}
					
					CKeyBoard CKbd = (CKeyBoard) obj.get(KEYBOARD_OBJECT);
					degree = CKbd.getComplexDegree();
					maskChar = CKbd.getMaskChar();
				}
			}
		} catch (Exception e) {
			return;
		}
		
		String script = "javascript:cordova.fireDocumentEvent('passwordchanged', {id:"+ jsString(id) + ", length:'" + length + "', degree:" + jsString(String.valueOf(degree)) + ", maskChar:" + jsString(String.valueOf(maskChar)) + "});";		
		webView.loadUrl(script);
	}
	
	/**
	 * Expects [id, type], and type goes to CKeyBoard.getValue unchanged. Verify result 0 gives a
	 * plain success, -4 still returns the value but under code 124, and any other result r fails
	 * with code 120 - r, so -3 becomes 123. An empty value fails with code 4 and the keyboard's
	 * last error as Value.
	 */
	private void getValue(JSONArray args) {
		
		if (args.length() != 2) {
				sendResultForInvalidParams();
		} else {
			String id;
			final CKeyBoard CKbd;
			String type;
			try {
				id = args.getString(0);
				CKbd = getCKeyBoard(id);
				
				type = args.getString(1);
				if (CKbd == null) {
					sendResultForInvalidParams();
					return;
				}
			} catch (Exception e) {
				sendResultForInvalidParams();
				return ;
			}
			
			if (type == null || type.length() == 0) {
				sendResultForInvalidParams();
				return;
			}
			
			int ret = CKbd.verify();
			if (ret != ERRCODE_NO_ERROR && ret != -4) {
				sendResultFailure(getResultObject(120 - ret, ""));
				return;
			}
			
			String value = CKbd.getValue(type);
			if (value == null || value.length() == 0) {
				sendResultFailure(getResultObject(ERRCODE_METHOD_FAILED, CKbd.lastError()));
				return;
			}
	
			if (ret == ERRCODE_NO_ERROR) {
				sendResultSuccess(value);
			} else {
				sendResultSuccess(getResultObject(124, value));
			}
		}
	}
	
	/**
	 * Same flow and codes as getValue, but the second argument is a timestamp. It is stored in
	 * Constant.getTimestamp before the keyboard check, so it is kept even when the id is unknown,
	 * and it is then handed to getPinValue.
	 */
	private void getPinValue(JSONArray args) {
		
		if (args.length() != 2) {
				sendResultForInvalidParams();
		} else {
			String id;
			final CKeyBoard CKbd;
			String type;
			try {
				id = args.getString(0);
				CKbd = getCKeyBoard(id);
				
				type = args.getString(1);//时间戳
				Constant.getTimestamp = type;
				Log.e("TAG",Constant.getTimestamp + "时间戳timestamp");
				if (CKbd == null) {
					sendResultForInvalidParams();
					return;
				}
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}
			
			if (type == null || type.length() == 0) {
				sendResultForInvalidParams();
				return;
			}
			
			int ret = CKbd.verify();
			if (ret != ERRCODE_NO_ERROR && ret != -4) {
				sendResultFailure(getResultObject(120 - ret, ""));
				return;
			}
			
            		String value = CKbd.getPinValue(type);
			if (value == null || value.length() == 0) {
				sendResultFailure(getResultObject(ERRCODE_METHOD_FAILED, CKbd.lastError()));
				return;
			}
	
			if (ret == ERRCODE_NO_ERROR) {
				sendResultSuccess(value);
			} else {
				sendResultSuccess(getResultObject(124, value));
			}
		}
	}
	
	/**
	 * Expects only [type] and always reads the keyboard bound to the name KEYBOARD5; the verify
	 * and value checks and their codes follow getValue.
	 */
	private void getPayValue(JSONArray args) {
		
		if (args.length() != 1) {
				sendResultForInvalidParams();
		} else {
			String id = KEYBOARD5;
			final CKeyBoard CKbd;
			String type;
			try {
				CKbd = getCKeyBoard(id);
				
				type = args.getString(0);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return ;
			}
			
			if (type == null || type.length() == 0) {
				sendResultForInvalidParams();
				return;
			}
			
			int ret = CKbd.verify();
			if (ret != ERRCODE_NO_ERROR && ret != -4) {
				sendResultFailure(getResultObject(120 - ret, ""));
				return;
			}
			
			String value = CKbd.getValue(type);
			if (value == null || value.length() == 0) {
				sendResultFailure(getResultObject(ERRCODE_METHOD_FAILED, CKbd.lastError()));
				return;
			}
	
			if (ret == ERRCODE_NO_ERROR) {
				sendResultSuccess(value);
			} else {
				sendResultSuccess(getResultObject(124, value));
			}
		}
	}
	
	/**
	 * Expects [algorithmCode, publicKey, plainText, param]. The plain text comes from the page,
	 * not from a keyboard, and param must parse as JSON text, which is then serialized again for
	 * AlgUtils.
	 */
	private void getCipherText(JSONArray args) {
		
		if (args.length() != 4) {
			sendResultForInvalidParams();
		} else {
			String algorithmCode = "";
			String publicKey = "";
			String plainText = "";
			String param = "";
			try {
				if (!args.getString(0).isEmpty()) {
					algorithmCode = args.getString(0);
				} else {
					algorithmCode = args.getString(0);
				}
				publicKey = args.getString(1);
				plainText = args.getString(2);
				param = args.getString(3);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}
			
			if (plainText == null || plainText.length() == 0) {
				sendResultForInvalidParams();
				return;
			}
			JSONObject paramObj;
			try {
				paramObj = new JSONObject(param);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}

			StringBuffer cipherText = new StringBuffer();
			int cipherCode = AlgUtils.getCipherText(algorithmCode, publicKey, plainText, paramObj.toString(), cipherText);
			// Result 0 returns the cipher text under code 0, and 100 and 101 are answered as
			// invalid params. Any other result r still goes out with status OK, code 105 and a
			// Value of "encrypt failed:" followed by r.
			if (cipherCode == 0) {
				sendResultSuccess(getResultObject(ERRCODE_NO_ERROR, cipherText.toString()));
			} else if (cipherCode == 100) {
				sendResultForInvalidParams();
			} else if (cipherCode == 101) {
				sendResultForInvalidParams();
			} else {
				sendResultSuccess(getResultObject(ERRCODE_ENCRYPT_FAILED, "encrypt failed:" +cipherCode));
			}
		}
	}

	/**
	 * Expects two ids. Two null measure values count as equal; otherwise string equality decides,
	 * and the outcome is sent as a boolean Value under code 0.
	 */
	private void contentCompare(JSONArray args) {
		
		if (args.length() != 2) {
			sendResultForInvalidParams();
		} else {
			
			CKeyBoard CKbd1 = null;
			CKeyBoard CKbd2 = null;
			try {
				CKbd1 = getCKeyBoard(args.getString(0));
				CKbd2 = getCKeyBoard(args.getString(1));
			} catch (Exception e) {
			}
			
			if (CKbd1 == null || CKbd2 == null) {
				sendResultForInvalidParams();
			} else {
				String value1 = CKbd1.getMeasureValue();
				String value2 = CKbd2.getMeasureValue();
				
				if (value1 == value2) {
					sendResultSuccess(true);
				} else if (value1 != null && value1.equals(value2)) {
					sendResultSuccess(true);
				} else {
					sendResultSuccess(false);
				}
			}
		}
	}
	
	/**
	 * Expects [id, modulus]; an empty modulus or an unknown id is answered as invalid params.
	 */
	private void publicModulus(JSONArray args) {
		if (args.length() != 2) {
			sendResultForInvalidParams();
		} else {
			try {
				CKeyBoard kbd = getCKeyBoard(args.getString(0));
				String key = args.getString(1);
				Log.e("TAG", key + "应用平台模数publicModulus");
				if (key == null || key.length() == 0 || kbd == null) {
					sendResultForInvalidParams();
					return;
				}
				
				// The server's modulus that the page passes is applied to this keyboard.
				kbd.publicKeyModulus(key);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}

			sendResultSuccess();
		}
	}

	private void publicAppModulus(JSONArray args) {
		if (args.length() != 2) {
			sendResultForInvalidParams();
		} else {
			try {
				CKeyBoard kbd = getCKeyBoard(args.getString(0));
				// The app modulus is stored globally before validation, so it is overwritten even
				// when the id turns out to be unknown.
				Constant.publicModulus = args.getString(1);
				String key =  Constant.publicModulus;
				Log.e("TAG", key + "应用平台模数publicAppModulus");
				if (key == null || key.length() == 0 || kbd == null) {
					sendResultForInvalidParams();
					return;
				}
				
				kbd.publicKeyAppModulus(Constant.publicModulus);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}

			sendResultSuccess();
		}
	}

	/**
	 * Expects [id, key1, key2]; both keys must be non-empty before the pair reaches the keyboard.
	 */
	private void publicKeyECC(JSONArray args) {
		if (args.length() != 3) {
			sendResultForInvalidParams();
		} else {
			try {
				CKeyBoard kbd = getCKeyBoard(args.getString(0));
				String key1 = args.getString(1);
				String key2 = args.getString(2);
				if (key1 == null || key1.length() == 0 || key2 == null || key2.length() == 0 || kbd == null) {
					sendResultForInvalidParams();
					return;
				}
				
				kbd.publicKeyECC(key1, key2);
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}

			sendResultSuccess();
		}
	}

	private void clear(JSONArray args) {
		
		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
			final String id;
			CKeyBoard CKbd = null;
			try {			
				id = args.getString(0);
				// An unknown id gives null here, so the clear call throws and is answered as
				// invalid params. After a success reply, a 'keyboardclear' event with the page id
				// fires on the UI thread.
				CKbd = getCKeyBoard(id);
				CKbd.clear();
				sendResultSuccess();
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}
			
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {						
					String script = "javascript:cordova.fireDocumentEvent('keyboardclear', {id:" + jsString(id) + "});";		
					webView.loadUrl(script);
				}
			});					
		}
	}

	private void lastError(JSONArray args) {
		
		if (args.length() != 1) {
			sendResultForInvalidParams();
		} else {
			CKeyBoard CKbd = null;
			try {
				// Replies with the keyboard's lastError text as Value under code 0.
				CKbd = getCKeyBoard(args.getString(0));
			} catch (Exception e) {
				sendResultForInvalidParams();
				return;
			}
			
			if (CKbd == null) {
				sendResultForInvalidParams();
				return;
			}
			sendResultSuccess(CKbd.lastError());
		}
	}
    
    private void setAlgorithmCode(JSONArray args) {
		
			if (args.length() != 2) {
				sendResultForInvalidParams();
			} else {
				try {
					// An unknown id throws inside this chained call and is answered as invalid
					// params.
					getCKeyBoard(args.getString(0)).setAlgorithmCode(args.getString(1));
				} catch (Exception e) {
					sendResultForInvalidParams();
					return;
				}
				
				sendResultSuccess();
			}
		}
	
	private static String jsString(String value) {
		// Quotes a value as a JavaScript string literal for the javascript: URLs. Percent signs
		// become the JSON unicode escape because loadUrl URL-decodes such URLs, and without it
		// "a%41" would reach the page as "aA".
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	/**
	 * Maps a fixed name to its current bound id; returns null when no record has that name or
	 * reading fails.
	 */
	private String getBindId(String name) {
		try {
			JSONObject obj;
			
			for (int i = 0; i < kbdJSONArray.length(); i++) {
				obj = kbdJSONArray.getJSONObject(i);
				if (obj.getString(KEYBOARD_NAME).equals(name)) {
					return obj.getString(KEYBOARD_BIND_ID);
				}
			}
		
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * The int is the Value here under code 0, unlike getResultObject(int, String), where the int
	 * is the error code.
	 */
	private JSONObject getResultObject(int value) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put(TAG_ERROR_CODE, ERRCODE_NO_ERROR);
			result.put(TAG_ERROR_MESSAGE, ERRMSG_NO_ERROR);
			result.put(TAG_VALUE, value);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Known codes get their message, and any other code gets an empty one. The object is created
	 * outside the try, so the method never returns null.
	 */
	private JSONObject getResultObject(int error, String value) {
		JSONObject result = new JSONObject();
		try {
			
			switch(error) {
			case ERRCODE_NO_ERROR:
				result.put(TAG_ERROR_CODE, ERRCODE_NO_ERROR);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_NO_ERROR);
				result.put(TAG_VALUE, value);
				break;
			case ERRCODE_INVALID_PARAM:
				result.put(TAG_ERROR_CODE, ERRCODE_INVALID_PARAM);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_INVALID_PARAM);
				result.put(TAG_VALUE, value);
				break;
			case ERRCODE_INVALID_ID:
				result.put(TAG_ERROR_CODE, ERRCODE_INVALID_ID);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_INVALID_ID);
				result.put(TAG_VALUE, value);
				break;
			case ERRCODE_INVALID_ATTR:
				result.put(TAG_ERROR_CODE, ERRCODE_INVALID_ATTR);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_INVALID_ATTR);
				result.put(TAG_VALUE, value);
				break;
			case ERRCODE_INVALID_VALUE:
				result.put(TAG_ERROR_CODE, ERRCODE_INVALID_VALUE);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_INVALID_VALUE);
				result.put(TAG_VALUE, value);
				break;				
			case ERRCODE_ENCRYPT_FAILED:
				result.put(TAG_ERROR_CODE, ERRCODE_ENCRYPT_FAILED);
				result.put(TAG_ERROR_MESSAGE, ERRMSG_ENCRYPT_FAILED);
				result.put(TAG_VALUE, value);
				break;	
			default:
				result.put(TAG_ERROR_CODE, error);
				result.put(TAG_ERROR_MESSAGE, "");
				result.put(TAG_VALUE, value);
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Boolean Value under code 0, used by contentCompare.
	 */
	private JSONObject getResultObject(boolean value) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put(TAG_ERROR_CODE, ERRCODE_NO_ERROR);
			result.put(TAG_ERROR_MESSAGE, ERRMSG_NO_ERROR);
			result.put(TAG_VALUE, value);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	private void sendKeepState() {
		// NO_RESULT with keepCallback leaves the JavaScript callback waiting for a later result.
		PluginResult pResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pResult);
	}
	
	private void sendResultAndKeep(String state) {
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, state);
		pResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pResult);
	}
	
	/**
	 * The only helper that uses the ERROR status; it always carries code 1 and closes the
	 * callback.
	 */
	private void sendResultForInvalidParams() {
		
		JSONObject result = getResultObject(ERRCODE_INVALID_PARAM, "");
		PluginResult pResult = new PluginResult(PluginResult.Status.ERROR, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	final void sendResultSuccess() {
		JSONObject result = getResultObject(ERRCODE_NO_ERROR, "");
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	private void sendResultSuccess(boolean value) {
		JSONObject result = getResultObject(value);
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	private void sendResultSuccess(String value) {
		JSONObject result = getResultObject(ERRCODE_NO_ERROR, value);
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	/**
	 * Used by contentVerify to return verify()'s integer as Value under code 0.
	 */
	private void sendResultSuccess(int value) {
		JSONObject result = getResultObject(value);
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	private void sendResultSuccess(JSONObject result) {
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	/**
	 * Failures still go out with status OK, so the page's success callback receives them and must
	 * check ErrorCode.
	 */
	private void sendResultFailure(JSONObject result) {
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	private void sendResultFailure(int value) {
		JSONObject result = getResultObject(value, "");
		PluginResult pResult = new PluginResult(PluginResult.Status.OK, result);
		pResult.setKeepCallback(false);
		callbackContext.sendPluginResult(pResult);
	}
	
	/**
	 * showPayKeyBoard uses this to keep the callback open until onActivityResult answers.
	 */
	public void sendKeepStateResult(){
		PluginResult pResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pResult);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the pay request code is handled. The activity's result code becomes ErrorCode in an
		// OK reply, with a message only for known codes; for example, a result of 0, Android's
		// RESULT_CANCELED, arrives as code 0 with NoError.
		switch(requestCode){	
			case CKBD_FOR_PAY_REQ_CODE:
				int result = resultCode;
				sendResultSuccess(getResultObject(result, ""));
				break;
		}
	}
	
	/**
	 * On screen off, dismisses the first keyboard that reports itself shown and stops; nothing is
	 * sent to the page.
	 */
	private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				int cnt = kbdJSONArray.length();
				try {
					for (int i = 0; i < cnt; i++) {
						JSONObject obj = kbdJSONArray.getJSONObject(i);
						CKeyBoard CKbd = (CKeyBoard) obj.get(KEYBOARD_OBJECT);
						if (CKbd.isShow()) {
							CKbd.dismiss();
							return;
						}
					}
					
				} catch (Exception e) {
				}
				
			}
		}
	};
}
