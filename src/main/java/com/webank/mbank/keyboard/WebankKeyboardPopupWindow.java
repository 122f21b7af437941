/*
 * Builds a full-width popup that shows a title, an optional tip, a secure password field and a
 * numeric keypad, in either a plain verify layout or a transaction layout with an amount. Every
 * constructor chains into the six-argument one, which inflates the layout, wires the close, delete
 * and title-touch handlers, and binds the keypad to the field. When the field fills,
 * InputCompleteListener reads the ciphertext and MD5 from editText, animates the keyboard out and
 * calls inputDoneListener, so setOnInputDoneListener must be called before the user finishes
 * typing. setRandomStr reshuffles the keys and sets the encryption suffix.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * @Description :密码键盘弹框
 */
public class WebankKeyboardPopupWindow extends PopupWindow {

    /**
     * @Description :默认状态
     */
    public static final int STATUS_DEFAULT = 0;

    /**
     * @Description :要发生交易的状态
     */
    public static final int STATUS_TRANSACTION = 1;

    /**
     * @Description :输入完成监听
     */
    OnInputDoneListener inputDoneListener;

    /**
     * @Description :密码键盘
     */
    WebankSecureKeyBoard keyboard;

    /**
     * @Description :密码输入框
     */
    WebankSecureEditText editText;

    /**
     * @Description :构造函数
     * @param activity 输入密码的Activity
     * @param tip 提示
     * @param status 状态
     */
    public WebankKeyboardPopupWindow(Context activity, String tip, int status) {
        // Passes no title, empty money and shuffling off.
        this(activity, null, tip, "", status);
    }

    /**
     * @Description :构造函数
     * @param context 输入密码的Activity
     * @param tip 提示
     * @param status 状态
     * @param shouldShuffle 是否打乱
     */
    public WebankKeyboardPopupWindow(Context context, String tip, int status, boolean shouldShuffle) {
        // Passes no title and empty money; shuffling follows the argument.
        this(context, null, tip, "", status, shouldShuffle);
    }

    /**
     * @Description :构造函数
     * @param context 输入密码的Activity
     * @param tip 提示
     * @param money 要交易的金额
     * @param status 状态
     */
    public WebankKeyboardPopupWindow(Context context, String tip, String money, int status) {
        this(context, null, tip, money, status);
    }

    /**
     * @Description :构造函数
     * @param context 输入密码的Activity
     * @param title 标题
     * @param tip 提示
     * @param money 要交易的金额
     * @param status 状态
     */
    public WebankKeyboardPopupWindow(Context context, String title, String tip, String money, int status) {
        // Shuffling is off unless requested.
        this(context, title, tip, money, status, false);
    }

    /**
     * @Description :构造函数
     * @param context 输入密码的Activity
     * @param title 标题
     * @param tip 提示
     * @param money 要交易的金额
     * @param status 状态
     * @param shouldShuffle 是否打乱
     */
    public WebankKeyboardPopupWindow(Context context, String title, String tip, String money, int status, boolean shouldShuffle) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the popup becomes its host through setContentView below.
        View rootView = inflater.inflate(R.layout.webank_popup_keyboard, null);

        LinearLayout layoutNormal = (LinearLayout) rootView.findViewById(R.id.ppk_verify);
        LinearLayout layoutTransaction = (LinearLayout) rootView.findViewById(R.id.ppk_transaction);
        TextView textTip = (TextView) rootView.findViewById(R.id.ppk_tip);
        RelativeLayout layoutPwd = (RelativeLayout) rootView.findViewById(R.id.rl_input_pwd);

        // Any status other than the two constants skips both branches, leaving both sections as
        // the layout declares them and using ppk_tip for the tip.
        if (status == STATUS_DEFAULT) {
            layoutNormal.setVisibility(View.VISIBLE);
            layoutTransaction.setVisibility(View.GONE);
            // 184 dp converted to pixels and truncated, e.g. density 2.75 gives 506 px.
            int height = (int)(184 * context.getResources().getDisplayMetrics().density);
            layoutPwd.setMinimumHeight(height);
        } else if (status == STATUS_TRANSACTION) {
            layoutNormal.setVisibility(View.GONE);
            layoutTransaction.setVisibility(View.VISIBLE);
            // 210 dp, e.g. 577 px at density 2.75 (577.5 truncated).
            int height = (int)(210 * context.getResources().getDisplayMetrics().density);
            layoutPwd.setMinimumHeight(height);

            // The transaction section has its own tip view, so the tip applied further down goes
            // here instead of to ppk_tip.
            textTip = (TextView) rootView.findViewById(R.id.ppk_trans_tip);
            TextView transTitle = (TextView) rootView.findViewById(R.id.ppk_trans_title);

            // Null or empty keeps the layout's default text; the same title is also applied to
            // ppk_title below.
            if (!TextUtils.isEmpty(title)) {
                transTitle.setText(title);
            }

            TextView transMoney = (TextView) rootView.findViewById(R.id.ppk_trans_money);
            if (money != null && money.length() > 0) {
                transMoney.setText(money);
            }
        }

        // Runs for every status, so in transaction mode the title appears in both title views.
        TextView textTitle = (TextView) rootView.findViewById(R.id.ppk_title);
        if (!TextUtils.isEmpty(title)) {
            textTitle.setText(title);
        }

        /** 设置按钮监听 */
        ImageView deleteBtn = (ImageView) rootView.findViewById(R.id.ppk_delete);
        // The close icon and the delete area around it both just dismiss the popup.
        deleteBtn.setOnClickListener(new WindowCloseListener(this));
        final LinearLayout deleteLayout = (LinearLayout) rootView.findViewById(R.id.ll_ppk_delete);
        deleteLayout.setOnClickListener(new WindowDeleteListener(this));

        // Lifting a finger over the title's right drawable also dismisses the popup; see
        // DrawableTouchListener.
        textTitle.setOnTouchListener(new DrawableTouchListener(this, textTitle));

        // A null or empty tip hides the tip view entirely.
        if (tip != null && tip.length() > 0) {
            textTip.setVisibility(View.VISIBLE);
            textTip.setText(tip);
        } else {
            textTip.setVisibility(View.GONE);
        }

        keyboard = (WebankSecureKeyBoard) rootView.findViewById(R.id.ppk_webank_keyboard);
        editText = (WebankSecureEditText) rootView.findViewById(R.id.ppk_webank_secure_edit);

        this.setOutsideTouchable(true);
        // The completion listener reads this popup's editText, keyboard and inputDoneListener
        // fields when the field fills.
        editText.setOnCompleteListener(new InputCompleteListener(this, context));
        // Set before binding; with true, the digit labels are shuffled now and again on every
        // setRandomStr.
        keyboard.setShuffleEnabled(shouldShuffle);
        keyboard.bindEditText(editText);
        setContentView(rootView);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // The slide-in animation runs on the keypad only; the completion listener plays the
        // matching slide-out.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        keyboard.startAnimation(animation);

    }

    /**
     * @Description :设置输入框输入完成监听
     * @param listener 监听类
     */
    public void setOnInputDoneListener(OnInputDoneListener listener) {
        inputDoneListener = listener;
    }

    /**
     * Null or empty becomes ''. The keys are reshuffled only if shuffling was enabled at
     * construction, and the suffix is then set; encryptText appends it to the typed digits before
     * RSA encryption.
     */
    public void setRandomStr(String randomStr) {
    	if (TextUtils.isEmpty(randomStr)) {
    		randomStr = "";
    	}
    	keyboard.refreshDigits();
    	editText.setSuffix(randomStr);	
    }
}
