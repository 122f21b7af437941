/*
 * Completion callback for WebankKeyboardPopupWindow. When the edit text reports a full password,
 * it reads the ciphertext and the MD5 of the typed digits and slides the keyboard out. It then
 * passes both values to the popup's input-done listener and closes the popup.
 */
package com.webank.mbank.keyboard;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class InputCompleteListener implements OnCompleteListener {
    final WebankKeyboardPopupWindow popupWindow;
    final Context context;

    InputCompleteListener(WebankKeyboardPopupWindow popupWindow, Context ctx) {
        this.popupWindow = popupWindow;
        this.context = ctx;
    }

    @Override
    public void onComplete() {
        // Both values are read first because the edit text clears itself right after this callback
        // returns; inputDoneListener must already be set on the popup.
        String passwordCipher = popupWindow.editText.encryptText();
        String passwordMd5 = popupWindow.editText.getMd5Text();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        popupWindow.keyboard.startAnimation(animation);
        popupWindow.inputDoneListener.onInputDone(passwordCipher);
        popupWindow.inputDoneListener.onInputDoneWithExtra(passwordCipher, passwordMd5);
        popupWindow.dismiss();
    }
}
