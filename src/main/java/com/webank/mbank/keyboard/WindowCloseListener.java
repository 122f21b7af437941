/*
 * Click handler that dismisses the WebankKeyboardPopupWindow it was built with; the popup attaches
 * it to its close image.
 */
package com.webank.mbank.keyboard;

import android.view.View;

class WindowCloseListener implements View.OnClickListener {
    final WebankKeyboardPopupWindow window;

    // window: 关闭键盘
    WindowCloseListener(WebankKeyboardPopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
    }
}
