/*
 * Connects JavaScript calls to a hardware signing key reached through the audio jack or Bluetooth.
 * The vendor layer is chosen by keyProType: "JS" uses JsBankLoader, and every other value uses
 * KeyInterfaceImpl. execute dispatches five actions, and enableKey has to run first because it
 * stores keySN, keyType, keyProType, jarPath and the application's ukeySN/ukeyType, which the
 * later paths read. A signature is built as a chain in which each step starts the next from its
 * callback: password dialog, enumerate certificates, read the first certificate, pick an algorithm
 * from its type, sign. Connection changes are sent out as local broadcasts of JSON, and the
 * receivers and observer registered in initialize are removed in onDestroy.
 */
package com.zalreria.cordova.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.jssafe.audioKey.JsBankLoader;
import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.utils.MobileKeyError;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.zalreria.ksrcb.utils.ZipFileUtils;
import com.zalreria.ksrcb.view.MobileKeyPwdEdView;
import com.zalreria.ksrcb.view.UkeyPopupWindow;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.venus.utils.ToastUtils;
import com.mividex.device.CertInfo;
import com.mividex.device.CertType;
import com.mividex.device.CommType;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;
import com.mividex.ikey.task.KeyInterfaceImpl;
import com.dorrimex.keyinterface.JSCallback;
import com.dorrimex.keyinterface.JSUserCertInfo;
import com.dorrimex.keyinterface.JSUserCertType;
import com.dorrimex.keyinterface.JSUserDeviceType;
import com.dorrimex.keyinterface.JSUserErrCode;
import com.dorrimex.keyinterface.JSUserSignAlg;
import com.yitong.ksrcb.mbank.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class CCMobileKey extends CordovaPlugin {
    /**
     * Context of the last call that kept state, stored by execute after the handler returns.
     * initJSAudioKey, initJSBTKey, initESAudioKey and initESBTKey take no context parameter and
     * answer through this field. It is assigned before their permission callbacks can fire,
     * because those run later on the UI thread.
     */
    CallbackContext callbackContext;
    /**
     * Host activity cast from cordova.getActivity() in initialize, and used to run the runtime
     * permission requests in enableKey. The cast throws ClassCastException if the host activity is
     * not a BaseCdrActivity.
     */
    BaseCdrActivity mCdrActivity;

    /**
     * Result codes passed as the first argument of EncapPluginResult.sendJsonObjectResult. Hex and
     * decimal forms are mixed, so check the decimal value when matching JavaScript handling:
     * 0x0322 is 3*256+2*16+2 = 802, 0x0371 is 881 and 0x0375 is 885, as the trailing notes say.
     */
    private static final int KSRCB_SUCCESS = 0x0000;
    private static final int KSRCB_OPERATION_FAILED = 801;
    private static final int KSRCB_NO_DEVICE = 0x0322; //802
    private static final int KSRCB_USER_CANCEL = 0x0324; //804
    private static final int KSRCB_OPERATION_TIMEOUT = 0x0325; //805
    private static final int KSRCB_NO_CERT = 0x0326; //806
    /**
     * 0x323 is 803 in decimal, which fits between KSRCB_NO_DEVICE (802) and KSRCB_USER_CANCEL
     * (804).
     */
    private static final int KSRCB_DEVICE_BUSY = 0x323;
    private static final int KSRCB_OPERATION_INTERRUPT = 809;
    private static final int KSRCB_INVALID_CERT_TYPE = 882;
    private static final int KSRCB_NO_DEVICE_TYPE = 0x0371; //881
    private static final int KSRCB_NOMATCH_USER = 0x0373; //883
    private static final int KSRCB_GPS_CLOSE = 0x0375; //885
    private static final int KSRCB_SIGN_ALG_ERROR = 828;
    private static final int KSRCB_COMM_ERROR = 810;
    private static final int KSRCB_INVALID_ACTION = 884;
    private static final int KSRCB_INVALID_PARAMETER = 837;
    private static final int KSRCB_INVALID_DEVICE_TYPE = 812;

    private static final int KSRCB_BIND_BT_FAILED = 834;
    private static final int KSRCB_BIND_OTHER_MOBILE = 832;
    private static final int KSRCB_BT_DISCONNECT = 830;
    private static final int KSRCB_BT_CONNECT_SUCCESS = 829;
    private static final int KSRCB_CERT_INVALID = 807;
    private static final int KSRCB_CERT_NOTMATCH = 822;
    private static final int KSRCB_PIN_LOCK = 808;
    private static final int KSRCB_SIGN_MESSAGE_ERROR = 827;
    private static final int KSRCB_UNBIND_MANNULY = 831;
    private static final int KSRCB_UNBIND_EACHSIDE = 833;
    private static final int KSRCB_SN_NOTMATCH = 817;
    private static final int KSRCB_BLE_APP_NOT_BLE_AUTHORIZE = 823;
    private static final int KSRCB_PHONE_BT_CLOSE = 824;
    private static final int KSRCB_BLE_PLATFORM_NOT_SUPPORT_BLE = 825;
    private static final int KSRCB_BLE_CANCEL_CONNECT_DEVICE = 826;
    private static final int KSRCB_ENERGY_LOW = 811;
    private static final int KSRCB_OTHER_ERROR = 839;
    private static final int KSRCB_NO_COMM_TYPE = 838;
    private static final int KSRCB_MICRO_REFUSE = 840;

    private static final int KSRCB_NO_RECORD_PERMISSION = 815;
    private static final int KSRCB_SAME_PASSWORD = 818;
    private static final int KSRCB_PASSWORD_INVALID_LENGTH = 819;
    private static final int KSRCB_PASSWORD_DIFFERENT = 820;
    private static final int KSRCB_CERT_EXPIRED = 813;
    private static final int KSRCB_CERT_NOT_FROM_FUTURE = 814;
    private static final int KSRCB_COMM_TIMEOUT = 816;
    private static final int KSRCB_PASSWORD_TOO_SIMPLE = 821;
    private static final int KSRCB_PASSWORD_INVALID = 836;
    private static final int KSRCB_ORIGINAL_PASSWORD = 835;


    /**
     * Return values of the action handlers. When a handler returns NEED_KEEP_STATE, execute stores
     * the context and sends a keep-state result, so SDK callbacks that arrive later can still
     * answer the same JavaScript call.
     */
    private final boolean NEED_KEEP_STATE = true;
    private final boolean NOT_NEED_KEEP_STATE = false;

    /**
     * The two receivers are kept in fields because onDestroy must unregister the same instances
     * that initialize registered.
     */
    private HeadsetPlugReceiver headsetPlugReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Path to the app's data directory plus "/jsKey_Api.jar", set by enableKey and passed to every
     * JsBankLoader.getInstance call. It stays null until enableKey reaches its try block, and
     * initJSAudioKey refuses to start while it is null.
     */
    private String jarPath;

    /**
     * Keys of the JSON object that a successful sign sends back: the input text, the signature and
     * the certificate content kept in base64Cert.
     */
    private final String ORIGINAL_MSG = "ORIGINAL_MSG";
    private final String SIGNED_MSG = "SIGNED_MSG";
    private final String CERT_CONTENT = "CERT_CONTENT";
    private final String FAILED_MSG = "FAILED_MSG";
    /**
     * Key under which a failed sign reports the Integer extra returned by the SDK callback.
     */
    private final String AVAILABLE_PIN_TIMES = "AVAILABLE_PIN_TIMES";

    /**
     * Action names that execute compares with the incoming action string; any other name takes the
     * code-2 branch.
     */
    private final String METHOD_ENABLE_KEY = "enableUkey";
    private final String METHOD_ENUM_CERT = "enumCert";
    private final String METHOD_DO_SIGN = "doSign";
    private final String METHOD_DO_SIGN_TRANS = "doSignforTrans";
    private final String METHOD_REVERSE_SCREEN = "reverseScreen";


    /**
     * Password dialog created anew on the UI thread by doSign and doSignforTrans. Its click
     * listeners read pwdInputEt from this field, so a second dialog opened before the first is
     * confirmed replaces what both listeners read.
     */
    MobileKeyPwdEdView pwdInputView;
    /**
     * "AUDIO" or "BLUETOOTH" from the second argument of enableKey. SDK callbacks compare against
     * it and report nothing when it no longer matches their transport.
     */
    String keyType;
    /**
     * "JS" by default when enableKey gets two arguments. enableKey accepts only "JS" or "ES", but
     * every later branch treats any value other than "JS" as the KeyInterfaceImpl path.
     */
    String keyProType;
    /**
     * JSON text of the transaction shown for confirmation during signing. doSignforTrans sets it,
     * and doSign clears it so the check-sign event shows only a toast.
     */
    String transData;

    /**
     * Registers three listeners: headset plug, Bluetooth adapter state, and changes to the allowed
     * location providers. HEADSET_PLUG is a sticky broadcast, so registering delivers the current
     * plug state at once; with nothing plugged in, state 0 immediately broadcasts an OFF state.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        cordova.getActivity().registerReceiver(headsetPlugReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));

        bluetoothStateReceiver = new BluetoothStateReceiver();
        cordova.getActivity().registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));

        // Assigned before mGpsMonitor is registered on the next line, because the observer's
        // onChange reads this field.
        mLocationManager = (LocationManager) cordova.getActivity().getSystemService(cordova.getActivity().LOCATION_SERVICE);
        cordova.getActivity().getContentResolver()
                .registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);

        mCdrActivity = (BaseCdrActivity) cordova.getActivity();
    }

    /**
     * Despite its name this checks whether location services are switched on, not whether a
     * runtime permission is granted. On a toast-and-false result enableKey answers KSRCB_GPS_CLOSE
     * (885).
     */
    private boolean checkLocationPermission() {
        String version = Build.VERSION.RELEASE;
        int dot = version.indexOf(".");
        // 版本号只有主版本时（如 "10"）整串即为主版本
        int m = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));

        // Major version from the release string: "8.1.0" has its dot at index 1, giving "8" and
        // then 8, so the location check runs; "5.1" gives 5 and returns true without any check.
        if (m >= 6) {
            if (!isGPSOpen()) {
                ToastUtils.show(cordova.getActivity(), "请开启手机网络或WLAN设置和GPS定位设置");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when both the GPS and the network providers are enabled. For example, GPS
     * on with network location off gives false, and a Bluetooth enableKey is then refused.
     */
    public boolean isGPSOpen() {
        LocationManager locationManager = ((LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE));

        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps && network) {
            return true;
        }

        return false;
    }

    /**
     * Clears the application's ukeySN and ukeyType, so the receivers and mGpsMonitor no longer see
     * a known key. It then releases whichever SDK keyProType selects; if enableKey never set
     * keyProType, no SDK call is made.
     */
    public void onDestroy() {
        super.onDestroy();
        mainApp.ukeySN = "";
        mainApp.ukeyType = "";
        if (!StringUtils.isEmpty(keyProType)) {
            if (keyProType.equals("JS")) {
                JsBankLoader.getInstance(cordova.getActivity(), jarPath).disConnectKey();
                JsBankLoader.getInstance(cordova.getActivity(), jarPath).safeFinalize();
            } else {
                KeyInterfaceImpl.getInstance().release();
                KeyInterfaceImpl.getInstance().close();
            }
        }

        // Unregistering must use the same receiver and observer objects that initialize
        // registered.
        cordova.getActivity().unregisterReceiver(headsetPlugReceiver);
        cordova.getActivity().unregisterReceiver(bluetoothStateReceiver);
        cordova.getActivity().getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Routes the action name to its handler. Every path returns true, so Cordova itself never
     * reports an invalid action; an unknown name gets code 2 with null data instead.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        LogUtil.w("CCMobileKey method:" + action);
        boolean needKeepState = NOT_NEED_KEEP_STATE;
        if (action.equals(METHOD_ENABLE_KEY)) {
            needKeepState = enableKey(callbackContext, args);
        } else if (action.equals(METHOD_ENUM_CERT)) {
            needKeepState = enumCert(callbackContext);
        } else if (action.equals(METHOD_DO_SIGN)) {
            needKeepState = doSign(callbackContext, args);
        } else if (action.equals(METHOD_DO_SIGN_TRANS)) {
            needKeepState = doSignforTrans(callbackContext, args);
        } else if (action.equals(METHOD_REVERSE_SCREEN)) {
            needKeepState = reverseScreen(callbackContext);
        } else {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 2, null);
            return true;
        }

        // Storing the context here is what lets the init methods, the receivers' reconnect path
        // and other callbacks reach JavaScript after execute has returned.
        if (needKeepState == NEED_KEEP_STATE) {
            this.callbackContext = callbackContext;
            EncapPluginResult.sendKeepStateResult(callbackContext);
        }
        return true;
    }


    /**
     * Arguments are [keySN, keyType, optional keyProType]. Failures found before the UI thread is
     * involved answer code 1 and return false, so no keep-state result is sent. After that the
     * result arrives asynchronously from the permission request and the SDK callbacks.
     */
    private boolean enableKey(final CallbackContext callbackContext, JSONArray args) {
        boolean needKeepState = NOT_NEED_KEEP_STATE;
        // Accepts only two or three arguments. For example ["SN1","AUDIO"] leaves keyProType as
        // "JS", and ["SN1","BLUETOOTH","ES"] selects KeyInterfaceImpl.
        if (!(args.length() == 3 || args.length() == 2)) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        final String keySN;
        try {
            // Prepares the jar file that JsBankLoader loads, then records its path under the
            // application data directory. Whatever exception makeFilePath or the JSON reads throw
            // ends in the generic invalid-parameter answer below.
            ZipFileUtils.makeFilePath(cordova.getActivity(), "jsKey_Api.jar");

            jarPath = cordova.getActivity().getApplicationInfo().dataDir + "/" + "jsKey_Api.jar";
            // Trimmed so that " SN1 " is stored and later compared as "SN1" by checkUkeyConnected
            // and initJSAudioKey.
            keySN = args.getString(0).trim();
            keyType = args.getString(1);
            if (args.length() >= 3) {
                keyProType = args.getString(2);
            } else {
                keyProType = "JS";
            }
            LogUtil.w("keySN " + keySN + " keyType " + keyType);

            // The application-wide fields are written before the emptiness check that follows, so
            // a rejected empty SN still lands there. doDeviceOn and doDeviceOff read them to build
            // the broadcast.
            mainApp.ukeySN = keySN;
            mainApp.ukeyType = keyType;

            LogUtil.w("mainapp.ukey: " + mainApp.ukeySN);
        } catch (Exception e) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        if (StringUtils.isEmpty(keySN) || StringUtils.isEmpty(keyType)) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        // Only Bluetooth keys need location services on. When they are off the call answers 885
        // but returns true, so execute also stores this context and sends keep-state.
        if ("BLUETOOTH".equals(keyType)) {    // 蓝牙设备检查定位审权
            if (!checkLocationPermission()) {
                EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_GPS_CLOSE,
                        cordova.getActivity().getString(R.string.ksrcb_gps_close), null);
                return true;
            }
        }

        // From here the answer comes from callbacks. The switch runs on the UI thread, where the
        // permission request and the progress dialogs shown by the init methods are driven.
        needKeepState = NEED_KEEP_STATE;
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "JS" goes to JsBankLoader and "ES" to KeyInterfaceImpl. Any other protocol
                // string, or a key type other than AUDIO or BLUETOOTH inside either branch,
                // answers KSRCB_NO_DEVICE_TYPE (881) with the no-device-type message.
                switch (keyProType) {
                    case "JS":
                        if ("AUDIO".equals(keyType)) {
                            LogUtil.w("AUDIO init");

                            // Audio keys request RECORD_AUDIO and MODIFY_AUDIO_SETTINGS.
                            // Initialisation runs only when the callback's needOpenSettingDetails
                            // flag is true; when it is false the call answers 881 with a message
                            // asking for the audio permission.
                            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
                            mCdrActivity.executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
                                @Override
                                public void onCallback(String[] permissions, int[] grantResults, boolean needOpenSettingDetails) {
                                    if (needOpenSettingDetails) {
                                        initJSAudioKey(keySN);
                                    } else {
                                        EncapPluginResult.sendJsonObjectResult(callbackContext,
                                                KSRCB_NO_DEVICE_TYPE, "需要获取音频权限", null);
                                    }
                                }
                            });
                        } else if ("BLUETOOTH".equals(keyType)) {
                            LogUtil.w("BLUETOOTH init");
                            // Bluetooth keys request fine and coarse location. As with audio, the
                            // init call depends on needOpenSettingDetails being true, and false
                            // answers 881 with a message asking for the location permission.
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION};
                            mCdrActivity.executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
                                @Override
                                public void onCallback(String[] permissions, int[] grantResults, boolean needOpenSettingDetails) {
                                    if (needOpenSettingDetails) {
                                        initJSBTKey(keySN);
                                    } else {
                                        EncapPluginResult.sendJsonObjectResult(callbackContext,
                                                KSRCB_NO_DEVICE_TYPE, "需要获取定位权限", null);
                                    }
                                }
                            });
                        } else {
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE_TYPE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device_type), null);
                        }
                        break;
                    case "ES":
                        if ("AUDIO".equals(keyType)) {
                            LogUtil.w("AUDIO init");
                            // The same permission pattern as the JS branch, but it initialises
                            // through initESAudioKey.
                            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
                            mCdrActivity.executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
                                @Override
                                public void onCallback(String[] permissions, int[] grantResults, boolean needOpenSettingDetails) {
                                    if (needOpenSettingDetails) {
                                        initESAudioKey(keySN);
                                    } else {
                                        EncapPluginResult.sendJsonObjectResult(callbackContext,
                                                KSRCB_NO_DEVICE_TYPE, "需要获取音频权限", null);
                                    }
                                }
                            });
                        } else if ("BLUETOOTH".equals(keyType)) {
                            LogUtil.w("BLUETOOTH init");
                            // The same location-permission pattern, leading to initESBTKey.
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION};
                            mCdrActivity.executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
                                @Override
                                public void onCallback(String[] permissions, int[] grantResults, boolean needOpenSettingDetails) {
                                    if (needOpenSettingDetails) {
                                        initESBTKey(keySN);
                                    } else {
                                        EncapPluginResult.sendJsonObjectResult(callbackContext,
                                                KSRCB_NO_DEVICE_TYPE, "需要获取定位权限", null);
                                    }
                                }
                            });
                        } else {
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE_TYPE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device_type), null);
                        }
                        break;
                    default:
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE_TYPE,
                                cordova.getActivity().getString(R.string.ksrcb_no_device_type), null);
                }
            }
        });

        return needKeepState;
    }

    /**
     * Switches the ES SDK to audio transport. It connects only if checkUkeyConnected does not
     * match the SN. If it matches, the ON state is broadcast and success is sent.
     */
    final void initESAudioKey(final String sn) {
        CommType forESKeyMode = CommType.ES_COMMTYPE_AUDIO;
        KeyInterfaceImpl.getInstance().initialize(cordova.getActivity(), forESKeyMode);

        // Reads the key's serial before connecting. A match skips the connect call below and
        // reports success at once.
        boolean isConnected = checkUkeyConnected(sn);

        if (!isConnected) {
            // The audio connect takes no serial, unlike connectKey in initESBTKey, so the serial
            // check above is the only comparison with sn on this path.
            KeyInterfaceImpl.getInstance().connect(cordova.getActivity(), new ResultCallback<String, Void>() {
                @Override
                public void onResult(ErrorCode errorCode, String result, Void extra) {

                    // Results are dropped if keyType has changed away from "AUDIO" since the
                    // connect began, for example after a later enableKey for a Bluetooth key.
                    if ("AUDIO".equals(keyType)) {
                        LogUtil.e("errorcode " + errorCode.getCode());
                        if (errorCode == ErrorCode.ES_SUCCESS) {
                            LogUtil.e("errorcode2 " + errorCode.getCode());
                            // The ON broadcast is sent before JavaScript is answered, with error
                            // code 0.
                            doDeviceOn(0);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
                        } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                            doDeviceOff(KSRCB_NO_DEVICE);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                        } else {
                            LogUtil.e("errorcode3 " + errorCode.getCode());
                            // Other SDK codes go through MobileKeyError, which returns both the
                            // code sent to JavaScript and its localised message.
                            int errCode = MobileKeyError.convertToErrorCode(errorCode.getCode());
                            String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode());
                            EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                        }
                    }
                }

                @Override
                public void onShowUI(UiEvent event, String extra) {
                    if (event == UiEvent.ES_CLOSE_LOADING) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "连接中...");
                    }
                }
            });
        } else {
            LogUtil.w("connection is success");
            doDeviceOn(0);
            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
        }
    }

    /**
     * The Bluetooth counterpart of initESAudioKey. It initialises with ES_COMMTYPE_BT4 and, when
     * the serial check fails, calls connectKey with sn and the value 15.
     */
    final void initESBTKey(final String sn) {
        CommType forESKeyMode = CommType.ES_COMMTYPE_BT4;
        KeyInterfaceImpl.getInstance().initialize(cordova.getActivity(), forESKeyMode);

        boolean isConnected = checkUkeyConnected(sn);

        if (!isConnected) {
            KeyInterfaceImpl.getInstance().connectKey(cordova.getActivity(), sn, 15, new ResultCallback<String, Void>() {
                @Override
                public void onResult(ErrorCode errorCode, String result, Void extra) {

                    // Results are reported only while keyType is still "BLUETOOTH".
                    if ("BLUETOOTH".equals(keyType)) {
                        LogUtil.e("errorcode " + errorCode.getCode());
                        if (errorCode == ErrorCode.ES_SUCCESS) {
                            LogUtil.e("errorcode2 " + errorCode.getCode());
                            doDeviceOn(0);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
                        } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                            doDeviceOff(KSRCB_NO_DEVICE);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                        } else {
                            LogUtil.e("errorcode3 " + errorCode.getCode());
                            int errCode = MobileKeyError.convertToErrorCode(errorCode.getCode());
                            String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode());
                            EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                        }
                    }
                }

                @Override
                public void onShowUI(UiEvent event, String extra) {
                    if (event == UiEvent.ES_CLOSE_LOADING) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "连接中...");
                    }
                }
            });
        } else {
            LogUtil.w("connection is success");
            doDeviceOn(0);
            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
        }
    }

    /**
     * Reads the serial instead of making a separate connect call, and succeeds only when the
     * serial equals sn exactly. A different serial with a success code falls through to the
     * MobileKeyError branch, which then maps the success value itself. The headset receiver also
     * calls this method.
     */
    final void initJSAudioKey(final String sn) {

        // jarPath is set by enableKey. Without it JsBankLoader.getInstance has no jar to load, so
        // the call answers code 1.
        if (jarPath == null) {
            LogUtil.w("jarpath " + jarPath);
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
        } else {
            JSUserDeviceType deviceType = JSUserDeviceType.JS_COMMTYPE_AUDIO;
            JsBankLoader.getInstance(cordova.getActivity(), jarPath).initialize(cordova.getActivity(), deviceType);
            JsBankLoader.getInstance(cordova.getActivity(), jarPath).getSN(cordova.getActivity(), new JSCallback<String, Void>() {
                @Override
                public void onResult(JSUserErrCode errCode, String result, Void extra) {

                    LogUtil.e("result: " + result);
                    LogUtil.e("sn: " + sn);

                    // Calling equals on sn keeps a null serial from the SDK from throwing, because
                    // sn is never null here.
                    if (sn.equals(result)) {
                        LogUtil.e("==========success==========");
                        doDeviceOn(0);
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
                    } else {
                        if (errCode == JSUserErrCode.JS_NO_DEVICE) {
                            doDeviceOff(KSRCB_NO_DEVICE);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                        } else {
                            LogUtil.e("errCode " + errCode.getValue());
                            LogUtil.e("==========fail==========");
                            int errorCode = MobileKeyError.convertToErrorCode(errCode.getValue());
                            String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errCode.getValue());
                            EncapPluginResult.sendJsonObjectResult(callbackContext, errorCode, errMsg, null);
                        }
                    }
                }

                @Override
                public void onShowUI(UICallbackType uiType, String extra) {
                    if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                    }
                }
            });
        }
    }

    /**
     * Unlike initJSAudioKey there is no jarPath check; the method is only reached from enableKey,
     * after jarPath has been set.
     */
    final void initJSBTKey(final String sn) {
        LogUtil.w("init start");
        JSUserDeviceType deviceType = JSUserDeviceType.JS_COMMTYPE_BT4;
        JsBankLoader.getInstance(cordova.getActivity(), jarPath).initialize(cordova.getActivity(), deviceType);

        boolean isConnected = checkUkeyConnected(sn);

        if (!isConnected) {
            JsBankLoader.getInstance(cordova.getActivity(), jarPath).connectKey(cordova.getActivity(), sn, 15, new JSCallback<String, Void>() {
                @Override
                public void onResult(JSUserErrCode errCode, String result, Void extra) {

                    if ("BLUETOOTH".equals(keyType)) {
                        LogUtil.e("errorcode " + errCode.getValue());
                        // On this path a good connect is reported as JS_BT_CONNECT_SUCCESS, not
                        // JS_SUCCESS, so only that code counts as success here.
                        if (errCode == JSUserErrCode.JS_BT_CONNECT_SUCCESS) {
                            LogUtil.e("errorcode2 " + errCode.getValue());
                            doDeviceOn(0);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
                        } else if (errCode == JSUserErrCode.JS_NO_DEVICE) {
                            doDeviceOff(KSRCB_NO_DEVICE);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                    cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                        } else {
                            LogUtil.e("errorcode3 " + errCode.getValue());
                            int errorCode = MobileKeyError.convertToErrorCode(errCode.getValue());
                            String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errCode.getValue());
                            EncapPluginResult.sendJsonObjectResult(callbackContext, errorCode, errMsg, null);
                        }
                    }
                }

                @Override
                public void onShowUI(UICallbackType uiType, String extra) {
                    if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                        LogUtil.e("==========progress dismisss==========");
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        LogUtil.e("==========progress show==========");
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "连接中...");
                    }
                }
            });
        } else {
            LogUtil.w("connection is success");
            doDeviceOn(0);
            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, null);
        }
    }


    /**
     * Scratch field that the getSN and getSerialNumber callbacks in checkUkeyConnected write into,
     * and that the method then reads.
     */
    String btKeySN = "";

    /**
     * Asks the SDK chosen by keyProType for the key's serial and returns whether it equals sn. The
     * three connecting init methods use it to skip their connect call when the key already reports
     * the expected serial.
     */
    private boolean checkUkeyConnected(final String sn) {

        btKeySN = "";
        if (keyProType.equals("JS")) {
            JsBankLoader.getInstance(cordova.getActivity(), jarPath).getSN(cordova.getActivity(), new JSCallback<String, Void>() {
                @Override
                public void onResult(JSUserErrCode errorCode, String result, Void extra) {
                    btKeySN = result;
                }

                @Override
                public void onShowUI(UICallbackType uiType, String extra) {
                    if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                    }
                }
            });
        } else {
            KeyInterfaceImpl.getInstance().getSerialNumber(cordova.getActivity(), new ResultCallback<String, Void>() {
                @Override
                public void onResult(ErrorCode errCode, String result, Void extra) {
                    btKeySN = result;
                }

                @Override
                public void onShowUI(UiEvent event, String extra) {
                    if (event == UiEvent.ES_CLOSE_LOADING) {
                        ProgressDialogUtils.dismissProgressDialog();
                    } else {
                        ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                    }
                }
            });
        }

        LogUtil.w("sn:" + btKeySN + " " + sn);
        // Compares whatever btKeySN holds at the moment getSN returns. The getSN callbacks
        // overwrite btKeySN with the serial the key reports, and the field is reset to an empty
        // string before each request.
        return sn.equals(btKeySN);

    }


    /**
     * Answers the key's certificates as a list of {certId, certName, certSubject, certType}. The JS
     * loader works on the same key stack, so both protocols are served here.
     */
    private boolean enumCert(final CallbackContext callbackContext) {

        // Runs on the UI thread, returns keep-state, and answers only from the SDK callback.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls KeyInterfaceImpl whatever keyProType holds.
                KeyInterfaceImpl.getInstance().enumCert(cordova.getActivity(), new ResultCallback<String, List<CertInfo>>() {
                    @Override
                    public void onResult(ErrorCode errorCode, String result, List<CertInfo> extra) {
                        try {
                            // A success with a null list answers KSRCB_NO_CERT (806). A success
                            // with an empty non-null list takes the next branch and answers
                            // success with an empty array.
                            if (errorCode == ErrorCode.ES_SUCCESS && extra == null) {
                                EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_CERT,
                                        cordova.getActivity().getString(R.string.ksrcb_no_cert), null);
                            } else if (errorCode == ErrorCode.ES_SUCCESS) {
                                JSONArray certs = new JSONArray();
                                for (CertInfo cert : extra) {
                                    // Each certificate becomes {certId, certName, certSubject,
                                    // certType}, in the order the SDK returned them.
                                    certs.put(new JSONObject().put("certId", cert.certId).put("certName", cert.certName)
                                            .put("certSubject", cert.certSubject).put("certType", cert.certType));
                                }
                                EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, certs);
                            } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                                doDeviceOff(KSRCB_NO_DEVICE);
                                EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                        cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                            } else {
                                EncapPluginResult.sendJsonObjectResult(callbackContext, MobileKeyError.convertToErrorCode(errorCode.getCode()),
                                        MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode()), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onShowUI(UiEvent event, String extra) {
                        if (event == UiEvent.ES_CLOSE_LOADING) {
                            ProgressDialogUtils.dismissProgressDialog();
                        } else {
                            ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                        }
                    }
                });
            }
        });

        return NEED_KEEP_STATE;
    }

    /**
     * Second step of the ES sign chain, started after the password is confirmed. It stores the
     * SDK's list in esCertInfoList and calls getESCert in both size branches, and getESCert always
     * uses the first entry.
     */
    final void enumESKeyCert(final CallbackContext callbackContext, final String pin, final String signData, final boolean needP7) {
        KeyInterfaceImpl.getInstance().enumCert(cordova.getActivity(), new ResultCallback<String, List<CertInfo>>() {
            @Override
            public void onResult(ErrorCode errorCode, String result, List<CertInfo> extra) {
                if (errorCode == ErrorCode.ES_SUCCESS) {
                    // A null or empty list counts as "no certificate" even though the call succeeded.
                    if (extra == null || extra.isEmpty()) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_CERT,
                                cordova.getActivity().getString(R.string.ksrcb_no_cert), null);
                    } else {
                        LogUtil.w("===========enum cert success ==========");
                        esCertInfoList.clear();
                        // Later steps read index 0 of this field, so it must hold the non-empty
                        // list checked above before getESCert runs.
                        esCertInfoList = extra;

                        LogUtil.e("certInfo size: " + extra.size());

                        if (extra.size() == 1) { // 只有一个证书时直接进行后续操作
                            getESCert(callbackContext, pin, signData, needP7);
                        } else {
                            LogUtil.e("certInfo size: " + extra.size());

                            getESCert(callbackContext, pin, signData, needP7);
                        }
                    }
                } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                    doDeviceOff(KSRCB_NO_DEVICE);
                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                            cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                } else {
                    int errCode = MobileKeyError.convertToErrorCode(errorCode.getCode());
                    String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode());
                    EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                }
            }

            @Override
            public void onShowUI(UiEvent event, String extra) {
                if (event == UiEvent.ES_CLOSE_LOADING) {
                    ProgressDialogUtils.dismissProgressDialog();
                } else {
                    ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                }
            }
        });
    }

    /**
     * JS counterpart of enumESKeyCert. It stores the list in jsCertInfoArray and always continues
     * with getJSCert, which uses the first entry.
     */
    final void enumJSKeyCert(final CallbackContext callbackContext, final String pin, final String signData, final boolean needP7) {
        JsBankLoader.getInstance(cordova.getActivity(), jarPath).enumCert(cordova.getActivity(), new JSCallback<String, List<JSUserCertInfo>>() {
            @Override
            public void onResult(JSUserErrCode errorCode, String result, List<JSUserCertInfo> extra) {
                if (errorCode == JSUserErrCode.JS_SUCCESS) {
                    if (extra == null || extra.isEmpty()) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_CERT,
                                cordova.getActivity().getString(R.string.ksrcb_no_cert), null);
                    } else {
                        LogUtil.w("===========enum cert success ==========");
                        jsCertInfoArray.clear();
                        jsCertInfoArray = extra;

                        LogUtil.e("certInfo size: " + extra.size());

                        if (extra.size() == 1) { // 只有一个证书时直接进行后续操作
                            getJSCert(callbackContext, pin, signData, needP7);
                        } else {
                            LogUtil.e("certInfo size: " + extra.size());

                            getJSCert(callbackContext, pin, signData, needP7);
                        }
                    }
                } else if (errorCode == JSUserErrCode.JS_NO_DEVICE) {
                    // A missing device sends the OFF broadcast before answering 802.
                    doDeviceOff(KSRCB_NO_DEVICE);

                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                            cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                } else {
                    int errCode = MobileKeyError.convertToErrorCode(errorCode.getValue());
                    String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getValue());
                    EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                }
            }

            @Override
            public void onShowUI(UICallbackType uiType, String extra) {
                if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                    ProgressDialogUtils.dismissProgressDialog();
                } else {
                    ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                }
            }
        });
    }


    /**
     * List from the last successful enumESKeyCert. getESCert, getESSignAlg and doESSign all read
     * index 0, so they may only run after a non-empty list was stored; otherwise get(0) throws
     * IndexOutOfBoundsException.
     */
    List<CertInfo> esCertInfoList = new ArrayList<CertInfo>();

    /**
     * Reads the content of the first certificate and keeps it in base64Cert, then picks the
     * algorithm from that certificate's type. An unknown type answers KSRCB_SIGN_ALG_ERROR (828)
     * and stops; otherwise the chain goes on to doESSign with the same pin, data and needP7.
     */
    final void getESCert(final CallbackContext callbackContext, final String pin, final String signData, final boolean needP7) {

        KeyInterfaceImpl.getInstance().getCert(cordova.getActivity(), esCertInfoList.get(0), new ResultCallback<String, Void>() {
            @Override
            public void onResult(ErrorCode errorCode, String result, Void extra) {
                if (errorCode == ErrorCode.ES_SUCCESS) {
                    LogUtil.w("result=" + result);
                    base64Cert = result;
                    LogUtil.e("===========getJSCert success==========");
                    SignAlgorithm signAlg = getESSignAlg();
                    if (signAlg == null) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SIGN_ALG_ERROR,
                                cordova.getActivity().getString(R.string.ksrcb_sign_alg_error), null);
                        return;
                    }
                    doESSign(callbackContext, pin, signData, signAlg, needP7);
                } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                    doDeviceOff(KSRCB_NO_DEVICE);
                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                            cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                } else {
                    int errCode = MobileKeyError.convertToErrorCode(errorCode.getCode());
                    String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode());
                    EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                }
            }

            @Override
            public void onShowUI(UiEvent event, String extra) {
                if (event == UiEvent.ES_CLOSE_LOADING) {
                    ProgressDialogUtils.dismissProgressDialog();
                } else {
                    ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                }
            }
        });

    }


    /**
     * JS counterpart of getESCert. It reads jsCertInfoArray's first certificate, keeps it in
     * base64Cert, and continues to doJSSign unless getJSSignAlg returns null.
     */
    final void getJSCert(final CallbackContext callbackContext, final String pin, final String signData, final boolean needP7) {
        JsBankLoader.getInstance(cordova.getActivity(), jarPath).getCert(cordova.getActivity(), jsCertInfoArray.get(0), new JSCallback<String, Void>() {
            @Override
            public void onResult(JSUserErrCode errorCode, String result, Void extra) {
                if (errorCode == JSUserErrCode.JS_SUCCESS) {
                    LogUtil.w("result=" + result);
                    base64Cert = result;
                    LogUtil.e("===========getJSCert success==========");
                    JSUserSignAlg signAlg = getJSSignAlg();
                    if (signAlg == null) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SIGN_ALG_ERROR,
                                cordova.getActivity().getString(R.string.ksrcb_sign_alg_error), null);
                        return;
                    }

                    doJSSign(callbackContext, pin, signData, signAlg, needP7);
                } else if (errorCode == JSUserErrCode.JS_NO_DEVICE) {
                    doDeviceOff(KSRCB_NO_DEVICE);

                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                            cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                } else {
                    int errCode = MobileKeyError.convertToErrorCode(errorCode.getValue());
                    String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getValue());
                    EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                }
            }

            @Override
            public void onShowUI(UICallbackType uiType, String extra) {
                if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                    ProgressDialogUtils.dismissProgressDialog();
                } else {
                    ProgressDialogUtils.showProgressDialog(cordova.getActivity(), "处理中...");
                }
            }
        });

    }


    /**
     * Certificate text from the last successful getCert on either SDK. It is returned under
     * CERT_CONTENT, so it must be set by the getCert step of the same chain before the signature
     * is reported.
     */
    String base64Cert = null;

    /**
     * Maps the first certificate's type to an algorithm. The three SM2 variants give ES_SM2, and
     * the six RSA variants (1024 or 2048, each MIX, PLAIN or REEXAMINE) give ES_RSA_SHA1. For
     * example ES_CERTTYPE_RSA2048_PLAIN gives ES_RSA_SHA1, and any unlisted type gives null, which
     * getESCert reports as 828.
     */
    final SignAlgorithm getESSignAlg() {
        SignAlgorithm signAlg = null;
        CertType certType = esCertInfoList.get(0).certType;
        if (certType == CertType.ES_CERTTYPE_SM2_MIX || certType == CertType.ES_CERTTYPE_SM2_PLAIN
                || certType == CertType.ES_CERTTYPE_SM2_REEXAMINE) {
            LogUtil.w("sm2");
            signAlg = SignAlgorithm.ES_SM2;
        } else if (certType == CertType.ES_CERTTYPE_RSA1024_MIX || certType == CertType.ES_CERTTYPE_RSA1024_PLAIN
                || certType == CertType.ES_CERTTYPE_RSA1024_REEXAMINE || certType == CertType.ES_CERTTYPE_RSA2048_MIX
                || certType == CertType.ES_CERTTYPE_RSA2048_PLAIN || certType == CertType.ES_CERTTYPE_RSA2048_REEXAMINE) {
            LogUtil.w("sha1");
            signAlg = SignAlgorithm.ES_RSA_SHA1;
        }

        return signAlg;
    }

    /**
     * The same mapping for the JS types: three SM2 variants give JSM_SM2, six RSA variants give
     * JSM_RSA_SHA1, and anything else gives null.
     */
    final JSUserSignAlg getJSSignAlg() {
        JSUserSignAlg signAlg = null;
        JSUserCertType certType = jsCertInfoArray.get(0).certType;
        if (certType == JSUserCertType.JSO_CERTTYPE_SM2_MIX || certType == JSUserCertType.JSO_CERTTYPE_SM2_PLAIN
                || certType == JSUserCertType.JSO_CERTTYPE_SM2_REEXAMINE) {
            signAlg = JSUserSignAlg.JSM_SM2;
        } else if (certType == JSUserCertType.JSO_CERTTYPE_RSA1024_MIX || certType == JSUserCertType.JSO_CERTTYPE_RSA1024_PLAIN
                || certType == JSUserCertType.JSO_CERTTYPE_RSA1024_REEXAMINE || certType == JSUserCertType.JSO_CERTTYPE_RSA2048_MIX
                || certType == JSUserCertType.JSO_CERTTYPE_RSA2048_PLAIN || certType == JSUserCertType.JSO_CERTTYPE_RSA2048_REEXAMINE) {
            signAlg = JSUserSignAlg.JSM_RSA_SHA1;
        }
        return signAlg;
    }

    /**
     * List from the last successful enumJSKeyCert, read at index 0 by getJSCert, getJSSignAlg and
     * doJSSign. The same non-empty precondition applies as for esCertInfoList.
     */
    List<JSUserCertInfo> jsCertInfoArray = new ArrayList<JSUserCertInfo>();

    /**
     * Arguments are exactly [signData, needP7]. org.json's getBoolean accepts true or false, or
     * the strings "true" and "false". Valid input opens the password dialog, and confirming it
     * starts the certificate chain for the current keyProType.
     */
    private boolean doSign(final CallbackContext callbackContext, JSONArray args) {
        boolean needKeepState = NOT_NEED_KEEP_STATE;
        if (args.length() != 2) { //signData，needP7
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        final String signData;
        final boolean needP7;
        try {
            signData = args.getString(0);
            needP7 = args.getBoolean(1);
        } catch (JSONException e) {
            e.printStackTrace();
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        if (StringUtils.isEmpty(signData)) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        needKeepState = NEED_KEEP_STATE;
        // Clears a transaction left over from an earlier doSignforTrans, so the check-sign event
        // shows only a toast.
        transData = null;
        LogUtil.e("signData " + signData);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first listener confirms: it passes the typed text as the pin, unchecked,
                // then closes the dialog. The second listener cancels with KSRCB_USER_CANCEL
                // (804).
                pwdInputView = new MobileKeyPwdEdView(cordova.getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String editPwd = pwdInputView.pwdInputEt.getText().toString();
                        if (keyProType.equals("JS")) {
                            enumJSKeyCert(callbackContext, editPwd, signData, needP7);
                        } else {
                            enumESKeyCert(callbackContext, editPwd, signData, needP7);
                        }
                        pwdInputView.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_USER_CANCEL,
                                cordova.getActivity().getString(R.string.ksrcb_user_cancel), null);
                        pwdInputView.dismiss();
                    }
                });
                pwdInputView.show();
            }
        });

        return needKeepState;
    }

    /**
     * Arguments are [signData, needP7, transData], where transData is JSON text. Apart from
     * keeping transData, this follows the same dialog and certificate chain as doSign.
     */
    private boolean doSignforTrans(final CallbackContext callbackContext, JSONArray args) {
        boolean needKeepState = NOT_NEED_KEEP_STATE;
        if (args.length() != 3) { //签名原文，是否生成p7, 交易信息
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        final String signData;
        final boolean needP7;
        try {
            signData = args.getString(0);
            needP7 = args.getBoolean(1);
            transData = args.getString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        // Both the signing text and the transaction text must be non-empty. transData has already
        // been stored in the field at this point.
        if (StringUtils.isEmpty(signData) || StringUtils.isEmpty(transData)) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, 1,
                    cordova.getActivity().getString(R.string.ksrcb_invalid_param), null);
            return needKeepState;
        }

        needKeepState = NEED_KEEP_STATE;
        LogUtil.e("signData " + signData);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pwdInputView = new MobileKeyPwdEdView(cordova.getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String editPwd = pwdInputView.pwdInputEt.getText().toString();

                        if (keyProType.equals("JS")) {
                            enumJSKeyCert(callbackContext, editPwd, signData, needP7);
                        } else {
                            enumESKeyCert(callbackContext, editPwd, signData, needP7);
                        }
                        pwdInputView.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_USER_CANCEL,
                                cordova.getActivity().getString(R.string.ksrcb_user_cancel), null);
                        pwdInputView.dismiss();
                    }
                });
                pwdInputView.show();
            }
        });
        return needKeepState;
    }


    /**
     * Transaction confirmation shown on the check-sign event. It is dismissed and set to null on
     * close-loading or timeout, so a later event does not dismiss a window that is already closed.
     */
    UkeyPopupWindow popupWindow;

    /**
     * Last ES step. It signs with the first certificate and takes its arguments in the order pin,
     * cert, alg, data, needP7, which differs from the JS sign call. Success returns ORIGINAL_MSG,
     * SIGNED_MSG and CERT_CONTENT.
     */
    final void doESSign(final CallbackContext callbackContext, final String pin, final String signData, final SignAlgorithm signAlg, final boolean needP7) {

        KeyInterfaceImpl.getInstance().sign(cordova.getActivity(), pin, esCertInfoList.get(0), signAlg, signData, needP7, new ResultCallback<String, Integer>() {

            @Override
            public void onResult(ErrorCode errorCode, String result, Integer extra) {
                LogUtil.w("--------errorCode =" + errorCode + "\nresult =" + result);

                JSONObject object = new JSONObject();
                try {
                    if (errorCode == ErrorCode.ES_SUCCESS) {
                        LogUtil.w("SIGNED MSG" + result);
                        // A success code with an empty signature is still reported as
                        // KSRCB_OPERATION_FAILED (801).
                        if (StringUtils.isEmpty(result)) {
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_OPERATION_FAILED,
                                    cordova.getActivity().getString(R.string.ksrcb_operation_fail), null);
                        } else {
                            object.put(ORIGINAL_MSG, signData);
                            object.put(SIGNED_MSG, result);
                            object.put(CERT_CONTENT, base64Cert);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, object);
                        }

                    } else if (errorCode == ErrorCode.ES_NO_DEVICE) {
                        doDeviceOff(KSRCB_NO_DEVICE);
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                    } else if (errorCode == ErrorCode.ES_OPERATION_TIMEOUT) {
                        // On a timeout the confirmation popup is closed before answering 805,
                        // because no close-loading event is relied on to close it.
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_OPERATION_TIMEOUT,
                                cordova.getActivity().getString(R.string.ksrcb_operation_timeout), null);
                    } else {

                        // Other failures attach the callback's Integer extra under
                        // AVAILABLE_PIN_TIMES. A null extra leaves that object empty, because
                        // org.json's put drops null values.
                        int errCode = MobileKeyError.convertToErrorCode(errorCode.getCode());
                        String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getCode());
                        EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg,
                                new JSONObject().put(AVAILABLE_PIN_TIMES, extra));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onShowUI(UiEvent event, String extra) {
                // ES_CHECK_SIGN shows either a toast or the transaction popup. The popup's five
                // fields are read from transData with "" as the default for a missing key. Events
                // other than check-sign and close-loading are ignored, so no progress dialog
                // appears during signing.
                if (event == UiEvent.ES_CHECK_SIGN) {
                    if (StringUtils.isEmpty(transData)) {
                        ToastUtils.show(cordova.getActivity(), cordova.getActivity().getString(R.string.toast_ukey_sign));
                    } else {
                        String transType = JSONUtils.getString(transData, "transType", "");
                        String payee = JSONUtils.getString(transData, "payee", "");
                        String debitNo = JSONUtils.getString(transData, "debitNo", "");
                        String amount = JSONUtils.getString(transData, "amount", "");
                        String payNo = JSONUtils.getString(transData, "payNo", "");

                        popupWindow = new UkeyPopupWindow(cordova.getActivity());
                        popupWindow.setContent(transType, payee, debitNo, amount, payNo);
                        popupWindow.showFillScreen(cordova.getActivity().getCurrentFocus());
                    }
                } else if (event == UiEvent.ES_CLOSE_LOADING) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }
        });

    }


    /**
     * JS counterpart of doESSign. Here the sign call takes data, cert, alg, pin, needP7 in that
     * order, and the result handling is the same.
     */
    final void doJSSign(final CallbackContext callbackContext, final String pin, final String signData, final JSUserSignAlg signAlg, final boolean needP7) {
        JsBankLoader.getInstance(cordova.getActivity(), jarPath).sign(cordova.getActivity(), signData, jsCertInfoArray.get(0), signAlg, pin, needP7, new JSCallback<String, Integer>() {

            @Override
            public void onResult(JSUserErrCode errorCode, String result, Integer extra) {
                LogUtil.w("--------errorCode =" + errorCode + "/result =" + result);

                JSONObject object = new JSONObject();
                try {
                    if (errorCode == JSUserErrCode.JS_SUCCESS) {
                        LogUtil.w("SIGNED MSG" + result);
                        if (StringUtils.isEmpty(result)) {
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_OPERATION_FAILED,
                                    cordova.getActivity().getString(R.string.ksrcb_operation_fail), null);
                        } else {
                            object.put(ORIGINAL_MSG, signData);
                            object.put(SIGNED_MSG, result);
                            object.put(CERT_CONTENT, base64Cert);
                            EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, object);
                        }
                    } else if (errorCode == JSUserErrCode.JS_NO_DEVICE) {
                        doDeviceOff(KSRCB_NO_DEVICE);

                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                                cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                    } else if (errorCode == JSUserErrCode.JS_OPERATION_TIMEOUT) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_OPERATION_TIMEOUT,
                                cordova.getActivity().getString(R.string.ksrcb_operation_timeout), null);
                    } else {

                        int errCode = MobileKeyError.convertToErrorCode(errorCode.getValue());
                        String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getValue());
                        EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg,
                                new JSONObject().put(AVAILABLE_PIN_TIMES, extra));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onShowUI(UICallbackType uiType, String extra) {
                // The check-sign event in this SDK is JSF_CHECK_SIGN, while close-loading is
                // JS_CLOSE_LOADING.
                if (uiType == UICallbackType.JSF_CHECK_SIGN) {
                    if (StringUtils.isEmpty(transData)) {
                        ToastUtils.show(cordova.getActivity(), cordova.getActivity().getString(R.string.toast_ukey_sign));
                    } else {
                        String transType = JSONUtils.getString(transData, "transType", "");
                        String payee = JSONUtils.getString(transData, "payee", "");
                        String debitNo = JSONUtils.getString(transData, "debitNo", "");
                        String amount = JSONUtils.getString(transData, "amount", "");
                        String payNo = JSONUtils.getString(transData, "payNo", "");

                        popupWindow = new UkeyPopupWindow(cordova.getActivity());
                        popupWindow.setContent(transType, payee, debitNo, amount, payNo);
                        popupWindow.showFillScreen(cordova.getActivity().getCurrentFocus());
                    }
                } else if (uiType == UICallbackType.JS_CLOSE_LOADING) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }
        });

    }

    /**
     * Application singleton holding ukeySN and ukeyType. enableKey fills it, onDestroy clears it,
     * and the broadcasts and receivers read it.
     */
    MainApplication mainApp = MainApplication.getInstance();


    /**
     * Always runs through JsBankLoader, whatever keyProType holds, and answers from its callback
     * on success with the result string as data.
     */
    private boolean reverseScreen(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reverseJSScreen(callbackContext);
            }
        });

        return NEED_KEEP_STATE;
    }

    final void reverseJSScreen(final CallbackContext callbackContext) {

        JsBankLoader.getInstance(cordova.getActivity(), jarPath).reverseScreen(cordova.getActivity(), new JSCallback<String, Void>() {


            @Override
            public void onResult(JSUserErrCode errorCode, String result, Void extra) {
                if (errorCode == JSUserErrCode.JS_SUCCESS) {
                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_SUCCESS, result);
                } else if (errorCode == JSUserErrCode.JS_NO_DEVICE) {
                    doDeviceOff(KSRCB_NO_DEVICE);
                    EncapPluginResult.sendJsonObjectResult(callbackContext, KSRCB_NO_DEVICE,
                            cordova.getActivity().getString(R.string.ksrcb_no_device), null);
                } else {
                    int errCode = MobileKeyError.convertToErrorCode(errorCode.getValue());
                    String errMsg = MobileKeyError.convertToErrorMsg(cordova.getActivity(), errorCode.getValue());
                    EncapPluginResult.sendJsonObjectResult(callbackContext, errCode, errMsg, null);
                }
            }

            // Left empty, so this call shows no progress dialog.
            @Override
            public void onShowUI(UICallbackType uiType, String extra) {

            }
        });
    }

    /**
     * Created with a null Handler, so onChange is not posted to any looper. When location
     * providers change it only logs, and only when GPS is enabled and a key serial is known.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !StringUtils.isEmpty(mainApp.ukeySN)) {
                LogUtil.w("gps state on");
            }

        }
    };

    LocationManager mLocationManager;


    /**
     * Sends {"state":"ON","type","sn","errcode"} built from the application fields. For example,
     * an audio key "SN1" gives {"state":"ON","type":"AUDIO","sn":"SN1","errcode":0}. It does not
     * answer JavaScript; callers send their own result as well.
     */
    final void doDeviceOn(int errCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("state", "ON");
            obj.put("type", mainApp.ukeyType);
            obj.put("sn", mainApp.ukeySN);
            obj.put("errcode", errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendLocalBroadcast("ACTION_UKEY_CONNECT_STATE", obj.toString());
    }

    /**
     * Same shape as doDeviceOn with state "OFF". Every caller in this class passes
     * KSRCB_NO_DEVICE, so errcode is 802.
     */
    final void doDeviceOff(int errCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("state", "OFF");
            obj.put("type", mainApp.ukeyType);
            obj.put("sn", mainApp.ukeySN);
            obj.put("errcode", errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendLocalBroadcast("ACTION_UKEY_CONNECT_STATE", obj.toString());
    }

    /**
     * Posts the send to Cordova's thread pool so the caller returns at once. The intent carries
     * the event name in ACTION_EVENT and the JSON text in ACTION_args. It goes through
     * LocalBroadcastManager, so only receivers registered with it in this process receive it.
     */
    private void sendLocalBroadcast(final String action, final String param) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent();
                i.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
                i.putExtra("ACTION_EVENT",action);
                i.putExtra("ACTION_args",param);
                LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(i);
            }
        });
    }

    /**
     * Splits a distinguished name on commas and returns the trimmed text after "=" in the first
     * part that contains attributeType anywhere. For "CN=Name, OU=Dept, O=Org" with "O", the part
     * " OU=Dept" matches first and "Dept" is returned. No match gives "". A matching part without
     * "=" makes tt[1] throw ArrayIndexOutOfBoundsException.
     */
    private String getValByAttributeTypeFromDN(String dName, String attributeType) {
        String[] attributes = dName.split(",");
        for (String s : attributes) {
            if (s.contains(attributeType)) {
                String[] tt = s.trim().split("=");
                if (tt[1] != null) {
                    return tt[1].trim();
                }
            }
        }
        return "";
    }

    /**
     * State 0 means unplugged and broadcasts OFF with 802 whatever keyType is. State 1 may
     * reconnect an audio key, and any other value, including -1 for a missing extra, is ignored.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("android.intent.action.HEADSET_PLUG")) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        doDeviceOff(KSRCB_NO_DEVICE);
                        break;
                    case 1:
                        // Reconnect is attempted only for an audio key whose SN and protocol are
                        // already known. The callbacks then report to the last stored callbackContext.
                        if (!StringUtils.isEmpty(mainApp.ukeySN) && !StringUtils.isEmpty(keyProType) && "AUDIO".equals(keyType)) {
                            if (keyProType.equals("JS")) {
                                LogUtil.w("========initJSAudiokey=========");
                                initJSAudioKey(mainApp.ukeySN);
                            } else {
                                initESAudioKey(mainApp.ukeySN);
                            }

                        }
                        break;
                }
            }
        }

    }

    /**
     * STATE_OFF broadcasts OFF with 802. STATE_ON only logs, and the turning-on and turning-off
     * states, like a missing extra read as 0, are ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState) {
                case BluetoothAdapter.STATE_ON:
                    LogUtil.w("blueState state on");
                    if (!StringUtils.isEmpty(mainApp.ukeySN) && "BLUETOOTH".equals(keyType)) {
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    doDeviceOff(KSRCB_NO_DEVICE);
                    break;
            }
        }
    }
}
