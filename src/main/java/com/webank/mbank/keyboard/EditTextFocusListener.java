/*
 * Ties the custom keyboard to one EditText's focus: each focus change hides the system soft
 * keyboard, then hides the custom keyboard on loss or shows it on gain.
 */
package com.webank.mbank.keyboard;

import android.view.View;
import android.widget.EditText;

class EditTextFocusListener implements View.OnFocusChangeListener {
    final WebankSecureKeyBoard keyboard;
    final EditText editText;

    EditTextFocusListener(final WebankSecureKeyBoard keyboard, EditText editText) {
        this.keyboard = keyboard;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        KeyboardLog.debug("onFocusChange hasFocus=" + hasFocus + " id=" + editText.getId());

        // 隐藏系统键盘
        keyboard.hideSoftKeyboard(keyboard.context, editText);

        if (!editText.hasFocus()) {
            keyboard.hideKeyboard();
        } else {
            // Key presses from KeyboardKeyListener go to whichever field gained focus last.
            keyboard.editText = editText;
            keyboard.showKeyboard();
        }
    }
}
