/*
 * Click handler that calls showKeyboard on the shared keyboard object whenever its view is
 * clicked.
 */
package com.webank.mbank.keyboard;

import android.view.View;

class KeyboardCloseListener implements View.OnClickListener {

    final WebankSecureKeyBoard keyboard;

    KeyboardCloseListener(WebankSecureKeyBoard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public void onClick(View v) {
        keyboard.showKeyboard();
    }
}
