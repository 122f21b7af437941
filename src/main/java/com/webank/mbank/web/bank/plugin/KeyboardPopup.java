package com.webank.mbank.web.bank.plugin;

import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.webank.mbank.keyboard.WebankKeyboardPopupWindow;
import com.webank.mbank.web.webview.WeBridge;

public class KeyboardPopup {

    /** Set once the keyboard has reported input, so its closing is no cancel. */
    boolean inputDone = false;

    /**
     * Shows the built-in password keyboard at the bottom of the bridge's view. Both listeners
     * report to callback: finished input as "password", a dismissal before input as
     * "password_cancel".
     */
    public void showKeyboard(WeBridge bridge, String title, String secondTitle, String price, int type, String requestid, String random, PasswordCallback callback) {
        WebankKeyboardPopupWindow popup = new WebankKeyboardPopupWindow(bridge.view().getContext(), title, secondTitle, price, type, true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setOnInputDoneListener(new KeyboardInputListener(this, requestid, callback));
        popup.setRandomStr(random);
        popup.showAtLocation(bridge.view(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popup.setOnDismissListener(new KeyboardDismissListener(this, callback));
    }
}
