/*
 * Cordova plugin that starts a UnionPay payment from JavaScript. execute dispatches on the action
 * name, startUnionPay stores the transaction number in the tn field, and a PayTask on a new thread
 * reads that field back to launch the payment. Both known actions end with a kept-open NO_RESULT.
 * An unknown action gets a single invalid-action error instead.
 */
package com.zalreria.cordova.plugin;

import com.zalreria.ksrcb.utils.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.util.LogUtil;

public class CCPaySvc extends CordovaPlugin {

    // server mode define
	private final String serverMode = "00";

    private CallbackContext callbackContext;

    String tn = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * execute method of plugin instance
     *
     * @param action          : action name
     * @param args            : argument array
     * @param callbackContext : cordova callback
     * @return always true
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	LogUtil.w("CCPaySvc action:=========" + action);
        if (action.equals("startUnionPay")) {
        	startUnionPay(callbackContext, args);
            
        } else if (action.equals("finishPayTask")) {
        	// only keeps the callback
            
        }else {
        	// Returning here skips the keep-state result below, so an unknown action gets only
        	// this error.
        	EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_INVALID_ACTION, "");
            return true;
        }
        
        EncapPluginResult.sendKeepStateResult(callbackContext);
        return true;
    }
    
    private void startUnionPay(CallbackContext callbackContext, JSONArray args) {
    	try {
			// tn is a field, not a local, because PayTask reads owner.tn on its own thread after
			// this method returns; a second call overwrites it.
			tn = args.getString(0);
		} catch (JSONException e1) {
			// A missing first argument, or one that cannot be read as a string, ends with
			// invalid-param and starts no payment.
			EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_INVALID_PARAM, "");
			return;
		}
    	
    	// An empty tn is rejected the same way, so no thread is started for it.
    	if (StringUtils.isEmpty(tn)) {
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_INVALID_PARAM, "");
        }else {
        	// The payment runs on a new thread and success is reported at once, so
        	// ERRCODE_NO_ERROR here means only that the launch was started, not that the payment
        	// went through.
        	PayTask task = new PayTask(this);
        	Thread widgetThread = new Thread(task);
        	widgetThread.start();
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, "");
        }
    }

    // no signature check is done on the client; always accepts
    private boolean verify(String msg, String sign64, String publicKey) {
        return true;
    }
}
