/*
 * Delivers native actions to the page's JavaScript and handles exit requests, using static state
 * shared by the whole process. attachActivity stores the BrowserActivity and marks the bridge
 * ready; reset clears both, after which dispatch and exit return RESULT_SDK_UNAVAILABLE without
 * touching the activity. An action is sent by loading a javascript: URL that calls notifyCallback
 * with the action's JSON, or reported as RESULT_NOT_READY while the activity says its page is not
 * loaded.
 */
package com.webank.mbank.web;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.webank.mbank.web.webview.WeBridgeWebView;

public class BridgeActionHandler {

    public static final int RESULT_NOT_READY = 1;

    public static final int RESULT_INVALID_ACTION = -2;

    public static final int RESULT_SDK_UNAVAILABLE = -1;
    public static final int RESULT_SUCCESS = 0;
    static BrowserActivity activity;
    private static boolean sdkReady = false;

    public static int dispatch(JsAction jsAction) {
        String actionName = "UnKnown";
        if (jsAction != null) {
            actionName = jsAction.getAction();
        }
        // The readiness check must come before executeJs, which dereferences activity and would
        // fail on the null left by reset.
        if (isUnavailable(actionName)) {
            return RESULT_SDK_UNAVAILABLE;
        }
        return executeJs(jsAction);
    }

    public static int exitWithMessage(String errorMsg) {
        return exit(false, errorMsg);
    }

    public static int exit(boolean isShowDlg, String errorMsg) {
        if (isUnavailable("exit")) {
            return RESULT_SDK_UNAVAILABLE;
        }
        if (isShowDlg) {
            showExitDialog(errorMsg);
        } else {
            JsAction jsAction = new JsAction.Builder()
                    .setAction("app_require_sdk_exit")
                    .put("msg", errorMsg)
                    .build();
            int ret = executeJs(jsAction);
            // When the page is not loaded yet, the dialog replaces the exit action and
            // RESULT_SUCCESS is returned; the fixed, non-empty action name means
            // RESULT_INVALID_ACTION cannot come back here.
            if (ret == RESULT_NOT_READY) {
                showExitDialog(errorMsg);
            } else {
                return ret;
            }
        }
        return RESULT_SUCCESS;
    }

    public static void reset() {
        sdkReady = false;
        activity = null;
    }

    public static void attachActivity(BrowserActivity browserActivity) {
        BridgeActionHandler.activity = browserActivity;
        sdkReady = true;
    }

    private static int executeJs(JsAction jsAction) {
        // A Builder whose setAction was never called produces a null action and ends here.
        if (jsAction == null || TextUtils.isEmpty(jsAction.getAction())) {
            WeLog.warn("BrowserHandler", "jsAction is null.");
            return RESULT_INVALID_ACTION;
        }

        if (activity.isPageLoaded()) {
            WeBridgeWebView webView = activity.getWebView();
            StringBuilder sb = new StringBuilder();
            // For example, an action named "close" with no params becomes
            // javascript:notifyCallback({"action":"close","param":{}}).
            sb.append("javascript:notifyCallback")
                    .append("(")
                    .append(jsAction.toString())
                    .append(")");
            webView.loadUrl(sb.toString());
            return RESULT_SUCCESS;
        }
        return RESULT_NOT_READY;
    }

    public static int exitAndShowMessage(String errorMsg) {
        return exit(true, errorMsg);
    }

    private static boolean isUnavailable(String action) {
        if (!sdkReady) {
            WeLog.warn("BrowserHandler", "sdk is not current available;"
                    + "action=" + action);
            return true;
        }
        return false;
    }

    private static void showExitDialog(String errorMsg) {
        // An empty or null message goes back at once; otherwise the dialog cannot be cancelled and
        // its single button goes back through ExitDialogListener.
        if (TextUtils.isEmpty(errorMsg)) {
            activity.goBack();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton("我知道了", new ExitDialogListener())
                    .create()
                    .show();
        }
    }
}
