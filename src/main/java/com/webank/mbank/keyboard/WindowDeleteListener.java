/*
 * Click handler for the popup's delete area; a click only dismisses the popup.
 */
package com.webank.mbank.keyboard;

import android.view.View;

class WindowDeleteListener implements View.OnClickListener {
    final WebankKeyboardPopupWindow window;

    WindowDeleteListener(WebankKeyboardPopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
    }
}
