/*
 * A password field that draws its own boxed cells, with a dot per typed character, and encrypts
 * its contents on demand. onTextChanged tracks the character count and, once it reaches maxLength,
 * calls the completion listener and then clears the text. The listener must call encryptText and
 * getMd5Text during that call, because afterwards the text is gone. Encryption appends the suffix
 * to the typed digits and uses RSA with a public key read afresh from a raw resource each time;
 * the MD5 covers only the typed digits.
 */
package com.webank.mbank.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.EditText;

import com.webank.mbank.encrypt.WebankEncrypt;

public class WebankSecureEditText extends EditText {
    @SuppressWarnings("unused")
    private final String libraryName = "webank_encrypt";
    /** 完成监听 */
    private OnCompleteListener completeListener = null;
    /** 上下文 */
    private Context context;
    /** 加密库 */
    private WebankEncrypt encryptor;
    /** 随机字符串 */
    private String suffix = "";

    /** 边框颜色 */
    private int borderColor;
    /** 边框宽度 */
    private float borderWidth;
    /** 边框圆角 */
    private float borderRadius;
    /** 密码显示框半径 */
    private float editTextRadius;
    /** 密码显示框颜色 */
    private int editTextColor;
    /** 密码显示框宽度 */
    private float editTextWidth;
    /** 最大密码长度 */
    private int maxLength;

    /** 画笔 */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 填充个数 */
    private int filledCount = 0;
    /** 间距 */
    private int padding = 5;
    /** 分割线宽度 */
    private int dividerWidth = 3;
    /**
     * Replaced on every encryptText call; empty until the first one.
     */
    private String publicKey = "";

    public WebankSecureEditText(Context context) {
        this(context, null);
    }

    public WebankSecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The first instance triggers WebankEncrypt's one-time static native library load.
        encryptor = new WebankEncrypt();

        Resources res = getResources();
        int defaultBorderColor = res.getColor(R.color.default_et_border_olor);
        float defaultBorderWidth = res.getDimension(R.dimen.default_et_border_width);
        float defaultBorderRadius = res.getDimension(R.dimen.default_et_border_radius);
        float defaultEditTextRadius = res.getDimension(R.dimen.default_et_edittext_radius);
        int defaultEditTextColor = res.getColor(R.color.default_et_edittext_color);
        float defaultEditTextWidth = res.getDimension(R.dimen.default_et_edittext_width);
        int defaultMaxLength = res.getInteger(R.integer.default_et_edittext_length);

        // XML attributes override the resource defaults; if reading one throws, that value and the
        // ones after it stay 0, and the array is recycled either way.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SecureEditTextAttrs, 0, 0);
        try {
            borderColor = ta.getColor(R.styleable.SecureEditTextAttrs_et_borderColor, defaultBorderColor);
            borderWidth = ta.getDimension(R.styleable.SecureEditTextAttrs_et_borderWidth, defaultBorderWidth);
            borderRadius = ta.getDimension(R.styleable.SecureEditTextAttrs_et_borderRadius, defaultBorderRadius);
            editTextRadius = ta.getDimension(R.styleable.SecureEditTextAttrs_et_editTextRadius, defaultEditTextRadius);
            editTextColor = ta.getColor(R.styleable.SecureEditTextAttrs_et_editTextColor, defaultEditTextColor);
            editTextWidth = ta.getDimension(R.styleable.SecureEditTextAttrs_et_editTextWidth, defaultEditTextWidth);
            maxLength = ta.getInteger(R.styleable.SecureEditTextAttrs_et_editTextLength, defaultMaxLength);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            ta.recycle();
        }

        // The paints take the resolved values once; onDraw later changes borderPaint's color and
        // stroke in place.
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        fillPaint.setStrokeWidth(editTextWidth);
        fillPaint.setColor(editTextColor);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void loadPublicKey() {
        try {
            // Reads the whole key resource as newline-joined text; a failure is printed and leaves
            // the previous key in place.
            publicKey = encryptor.loadPublicKey(context.getResources().openRawResource(R.raw.webank_rsa_public_key));
            if(publicKey == null || publicKey.length() == 0) {
                KeyboardLog.debug("publicKey error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description :密码加密
     * @return 密文
     */
    public String encryptText() {
        loadPublicKey();
        // The suffix goes after the digits, e.g. typed '123456' with suffix 'ab' encrypts
        // '123456ab'; the result is '' if the native library failed to load.
        return encryptor.RSAEncrypt(getText().toString() + suffix, publicKey);
    }

    /**
     * @Description :设置输入完成监听
     * @param listener 监听类
     */
    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * @Description :设置随机字符串
     * @param suffix 随机字符串
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @Description :获取密码md5
     * @return md5值
     */
    public String getMd5Text() {
        // Hashes only the typed digits, without the suffix.
        return Md5Util.md5(getText().toString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // borderPaint keeps Paint's default fill style, so this fills the whole view with
        // borderColor; the white inner rect drawn next leaves a band of padding width visible as
        // the border.
        RectF outRect = new RectF(0, 0, width, height);
        borderPaint.setColor(borderColor);
        canvas.drawRoundRect(outRect, borderRadius, borderRadius, borderPaint);

        // Inset by padding, 5 px on each side.
        RectF inRect = new RectF(outRect.left + padding, outRect.top + padding, outRect.right - padding, outRect.bottom - padding);
        borderPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(inRect, borderRadius, borderRadius, borderPaint);

        borderPaint.setColor(borderColor);
        // Dividers use a dividerWidth stroke; the color is restored because the white fill above
        // changed it.
        borderPaint.setStrokeWidth(dividerWidth);
        for (int i = 1; i < maxLength; i++) {
            // Integer arithmetic: width 600 with maxLength 6 places dividers at 100, 200, 300, 400
            // and 500.
            float x = width * i / maxLength;
            canvas.drawLine(x, 0, x, height, borderPaint);
        }

        // 画圆点
        float y = height / 2;
        // Half a cell, 50 for the same 600 and 6, so dots land at 50, 150, 250 and so on; the two
        // loop bounds keep the dots within the cells.
        float offset = width / maxLength / 2;
        for (int i = 0; i < filledCount && i < maxLength; i++) {
            float x = width * i / maxLength + offset;
            canvas.drawCircle(x, y, editTextRadius, fillPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int stop, int count) {
        super.onTextChanged(text, start, stop, count);

        KeyboardLog.debug("onTextChanged input length=" + text.length());
        // Uses the whole text length, not the change count, so deletions lower it too.
        this.filledCount = text.toString().length();

        // Completion fires only on reaching exactly maxLength; a maxLength of 0 turns it off.
        if ((this.maxLength != 0) && this.filledCount == this.maxLength) {
            if (completeListener != null) {
                completeListener.onComplete();

                // Cleared only after the listener returns; this setText re-enters onTextChanged
                // with empty text, resetting filledCount to 0.
                setText("");
            } else {
                KeyboardLog.warning("you must set mOnWebankEditTextListener for WebankSecureEditText!");
            }
        }

        // Redraws for any length up to the maximum.
        if ((maxLength != 0) && filledCount <= maxLength) {
            invalidate();
        }
    }
}
