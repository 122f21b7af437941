/*
 * A simpler password popup with only a secure field and a keypad, and no title, tip or status. Its
 * close and delete handlers both dismiss the window, and its keypad is bound to the field.
 * NormalInputCompleteListener reports the ciphertext and MD5 through inputDoneListener, which must
 * be set before input completes.
 */
package com.webank.mbank.keyboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * 普通密码键盘弹窗
 */
public class WebankKeyboardPopupWindowNormal extends PopupWindow {
    /** 完成监听 */
    OnInputDoneListener inputDoneListener;
    /** 密码键盘 */
    WebankSecureKeyBoard keyboard;
    /** 密码输入框 */
    WebankSecureEditText editText;

    public WebankKeyboardPopupWindowNormal(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.webank_popup_keyboard_normal, null);
        ImageView deleteBtn = (ImageView)rootView.findViewById(R.id.ppkn_delete);
        deleteBtn.setOnClickListener(new NormalWindowCloseListener(this));

        final LinearLayout deleteLayout = (LinearLayout)rootView.findViewById(R.id.ll_ppkn_delete);
        deleteLayout.setOnClickListener(new NormalWindowDeleteListener(this));

        keyboard = (WebankSecureKeyBoard)rootView.findViewById(R.id.ppkn_webank_keyboard);
        editText = (WebankSecureEditText)rootView.findViewById(R.id.ppkn_webank_secure_edit);

        this.setOutsideTouchable(true);
        editText.setOnCompleteListener(new NormalInputCompleteListener(this, context));
        // Shuffling is never enabled here, so the keys keep the labels their layout gives them.
        keyboard.bindEditText(editText);
        setContentView(rootView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        keyboard.startAnimation(animation);
    }

    public void setOnInputDoneListener(OnInputDoneListener listener) {
        inputDoneListener = listener;
    }

    /**
     * 设置随机字符串
     *
     * @param randomString 随机字符串
     */
    public void setRandomString(String randomString) {
        // Null or empty becomes ''; unlike the other popup, this only sets the encryption suffix
        // and never changes the key order.
        if (TextUtils.isEmpty(randomString)) {
            randomString = "";
        }
        editText.setSuffix(randomString);
    }
}
