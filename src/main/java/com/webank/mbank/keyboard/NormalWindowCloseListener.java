/*
 * Click handler that dismisses a WebankKeyboardPopupWindowNormal; the normal popup attaches it to
 * its close image.
 */
package com.webank.mbank.keyboard;

import android.view.View;

class NormalWindowCloseListener implements View.OnClickListener {
    final WebankKeyboardPopupWindowNormal window;

    // window: 关闭键盘
    NormalWindowCloseListener(WebankKeyboardPopupWindowNormal window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
    }
}
