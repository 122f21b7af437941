package com.webank.mbank.web.bank.plugin;

import android.widget.PopupWindow;

class KeyboardDismissListener implements PopupWindow.OnDismissListener {

    final KeyboardPopup    popup;
    final PasswordCallback callback;

    KeyboardDismissListener(KeyboardPopup keyboardPopup, PasswordCallback callback) {
        super();
        this.popup = keyboardPopup;
        this.callback = callback;
    }

    @Override
    public void onDismiss() {
        // A dismissal before any input reports "password_cancel" with no payload. When callback
        // is PasswordPlugin, this also clears its pending flag.
        if (!popup.inputDone) callback.onResult("password_cancel",null);
    }

}
