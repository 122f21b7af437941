/*
 * Click handler for the normal popup's delete area; a click only dismisses the window.
 */
package com.webank.mbank.keyboard;

import android.view.View;

class NormalWindowDeleteListener implements View.OnClickListener {
    final WebankKeyboardPopupWindowNormal window;

    NormalWindowDeleteListener(WebankKeyboardPopupWindowNormal window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
    }
}
