/*
 * Turns clicks on the custom keyboard's buttons into key events for the keyboard's current
 * EditText. Each digit button looks up its digit through the keyboard's digitOrder array, so the
 * digit sent depends on that array and not on the button's position. The delete button sends a
 * delete key, and every press is dispatched as a down event followed by an up event.
 */
package com.webank.mbank.keyboard;

import android.view.KeyEvent;
import android.view.View;

class KeyboardKeyListener implements View.OnClickListener {

    final WebankSecureKeyBoard keyboard;

    KeyboardKeyListener(final WebankSecureKeyBoard keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public void onClick(View v) {
        int keyCode = 0;
        // KEYCODE_0 to KEYCODE_9 are consecutive, so adding the digit gives its key code; for
        // example, digitOrder[3] equal to 7 yields KEYCODE_7.
        if (v.getId() == R.id.webank_keyboard_0) {
            keyCode = keyboard.digitOrder[0] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_1) {
            keyCode = keyboard.digitOrder[1] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_2) {
            keyCode = keyboard.digitOrder[2] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_3) {
            keyCode = keyboard.digitOrder[3] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_4) {
            keyCode = keyboard.digitOrder[4] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_5) {
            keyCode = keyboard.digitOrder[5] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_6) {
            keyCode = keyboard.digitOrder[6] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_7) {
            keyCode = keyboard.digitOrder[7] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_8) {
            keyCode = keyboard.digitOrder[8] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_9) {
            keyCode = keyboard.digitOrder[9] + KeyEvent.KEYCODE_0;
        } else if (v.getId() == R.id.webank_keyboard_d) {
            // 删除
            keyCode = KeyEvent.KEYCODE_DEL;
        }

        // The target is set by EditTextFocusListener when a field gains focus; until then presses
        // are only logged.
        if (keyboard.editText != null) {
            keyboard.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            keyboard.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } else {
            KeyboardLog.warning("you need set EditText for WebankSecureKeyBoard!");
        }

    }
}
