/*
 * Completion callback for WebankKeyboardPopupWindowNormal. When the edit text is full, it gathers
 * the ciphertext and MD5 and plays the slide-out animation on the keyboard. It then reports both
 * values through the window's input-done listener and dismisses the window.
 */
package com.webank.mbank.keyboard;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class NormalInputCompleteListener implements OnCompleteListener {
    final WebankKeyboardPopupWindowNormal popupWindow;
    final Context context;

    NormalInputCompleteListener(WebankKeyboardPopupWindowNormal popupWindow, Context ctx) {
        this.popupWindow = popupWindow;
        this.context = ctx;
    }

    @Override
    public void onComplete() {
        // Read first because the edit text empties itself after this returns; a listener must
        // already have been set on the window.
        String passwordCipher = popupWindow.editText.encryptText();
        String md5 = popupWindow.editText.getMd5Text();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        popupWindow.keyboard.startAnimation(animation);
        popupWindow.inputDoneListener.onInputDone(passwordCipher);
        popupWindow.inputDoneListener.onInputDoneWithExtra(passwordCipher, md5);
        popupWindow.dismiss();
    }
}
