/*
 * Builds and shows a configurable Android PopupWindow. PopupWindowBuilder writes its settings
 * straight into the fields of one private CustomPopWindow, and build() turns them into the
 * platform window in one pass. When dimming is on, it also lowers the host Activity window's alpha
 * and recolours the status bar, and dismiss() sets the alpha back. The instance registers itself
 * as the window's dismiss listener, so an explicit dismiss() and a dismissal started by the
 * platform both end in the same cleanup. The show methods do nothing until build() has run.
 */
package com.webank.mbank.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.webank.mbank.web.util.StatusBarUtil2;

public class CustomPopWindow implements PopupWindow.OnDismissListener {

    private View anchorView;
    private PopupWindow popupWindow;
    private PopupWindow.OnDismissListener dismissListener;
    private boolean focusable = true;
    private boolean outsideTouchable = true;
    private android.view.View.OnTouchListener touchListener;
    /**
     * Set only when the background is dimmed, so dismiss() restores the alpha only in that case.
     */
    private Window hostWindow;
    /**
     * 0 means not given; when either side is 0, build() stores the measured content size here.
     */
    private int width;
    private int height;
    /**
     * Layout inflated by build() when no view was given; -1 means none, and setAnchorView resets
     * it to that.
     */
    private int layoutId = -1;
    /**
     * -1 here and in inputMethod and softInputMode means the PopupWindow default is left
     * untouched.
     */
    private int animationStyle = -1;
    private boolean clippingEnabled = true;
    private boolean ignoreCheekPress = false;
    private int inputMethod = -1;
    private int softInputMode = -1;
    private boolean touchable = true;
    private boolean dimBackground = false;
    /**
     * Only values strictly between 0 and 1 are used; anything else, including this default of 0,
     * gives 0.7.
     */
    private float dimAlpha = 0.0f;
    /**
     * Integer.MIN_VALUE marks the colour as unset; build() replaces it with black when dimming.
     */
    private int dimColor = Integer.MIN_VALUE;
    private Context context;

    private CustomPopWindow(Context context) {
        this.context = context;
    }

    /**
     * Copies the optional settings onto the window, skipping null listeners and the -1 sentinels.
     */
    private void applyConfig(PopupWindow popupWindow) {
        popupWindow.setClippingEnabled(clippingEnabled);

        // setIgnoreCheekPress has no off switch, so false just leaves the default.
        if (ignoreCheekPress)
            popupWindow.setIgnoreCheekPress();

        if (inputMethod != -1) {
            popupWindow.setInputMethodMode(inputMethod);
        }

        if (softInputMode != -1) {
            popupWindow.setSoftInputMode(softInputMode);
        }

        // createPopupWindow later replaces this with setOnDismissListener(this), so the caller's
        // listener is reached through dismiss() instead.
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }

        if (touchListener != null) {
            popupWindow.setTouchInterceptor(touchListener);
        }

        popupWindow.setTouchable(touchable);
    }

    private PopupWindow createPopupWindow() {
        if (anchorView == null) {
            // With a null parent, the layout's root layout params are not applied; the size passed
            // to the PopupWindow governs instead.
            anchorView = LayoutInflater.from(context).inflate(layoutId, null);
        }

        // The view's context must be an Activity (for an inflated layout, the context given to the
        // builder), otherwise this cast throws.
        Activity activity = (Activity) anchorView.getContext();

        if (activity != null && dimBackground) {
            float alpha = 0.7f;

            // Example: setDimAlpha(0.5f) dims to 0.5, while 0, 1 or 1.5 fall back to 0.7.
            if (dimAlpha > 0 && dimAlpha < 1)
                alpha = dimAlpha;

            // Kept so that dismiss() can set the alpha back to 1.
            hostWindow = activity.getWindow();
            WindowManager.LayoutParams lp = hostWindow.getAttributes();
            lp.alpha = alpha;
            hostWindow.setAttributes(lp);

            if (dimColor == Integer.MIN_VALUE)
                dimColor = Color.BLACK;

            applyStatusBarColor(hostWindow,dimColor);
        }

        // When both sizes are given, they are used as they are, including MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2).
        if (width != 0 && height != 0)
            popupWindow = new PopupWindow(anchorView, width, height);
        else {
            // One or both sizes are 0: each side keeps -1 or -2, and anything else becomes
            // WRAP_CONTENT. Example: setSize(300, 0) gives WRAP_CONTENT by WRAP_CONTENT, so the
            // 300 is dropped.
            int w = width, h = height;

            if (width == -1 || width == -2)
                w = width;
            else
                w = WindowManager.LayoutParams.WRAP_CONTENT;

            if (height == -1 || height == -2)
                h = height;
            else
                h = WindowManager.LayoutParams.WRAP_CONTENT;

            popupWindow = new PopupWindow(anchorView, w, h);
        }

        if (animationStyle != -1) {
            popupWindow.setAnimationStyle(animationStyle);
        }

        applyConfig(popupWindow);

        popupWindow.setFocusable(focusable);
        // A fully transparent drawable, so only the content view is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(outsideTouchable);

        // When a side was left at 0, the content is measured without constraints and the result
        // stored, so getWidth and getHeight give real pixel sizes for offset arithmetic before
        // showing.
        if (width == 0 || height == 0) {
            // 先测量 宽和高
            popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = popupWindow.getContentView().getMeasuredWidth();
            height = popupWindow.getContentView().getMeasuredHeight();
        }

        // Registered last, so every dismissal, including touches outside, goes to onDismiss and
        // then to dismiss().
        popupWindow.setOnDismissListener(this);
        popupWindow.update();

        return popupWindow;
    }

    /**
     * Returns the width given to setSize, or the measured width after build() when a side was 0.
     */
    public int getWidth() {
        return width;
    }

    /**
     * 显示在anchorView的正下方
     *
     * @param anchorView 参照物
     */
    public CustomPopWindow showAsDropDown(View anchorView) {
        // Does nothing before build(), because the window only exists afterwards; returns this for
        // chaining.
        if (popupWindow != null) {
            popupWindow.showAsDropDown(anchorView);
        }
        return this;
    }


    public CustomPopWindow showAsDropDown(View anchor, int xoff, int yoff) {
        if (popupWindow != null)
            popupWindow.showAsDropDown(anchor, xoff, yoff);

        return this;
    }

    /**
     * 显示在anchorView的正下方
     *
     * @param anchorView  参照物
     * @param xOff        正：向右偏移；负：向左偏移
     * @param yOff        正：向下偏移；负：向上偏移
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public CustomPopWindow showAsDropDown(View anchorView, int xOff, int yOff, int gravity) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(anchorView, xOff, yOff, gravity);
        }
        return this;
    }

    /**
     * On Lollipop and later, the status bar is made opaque and drawn by the window in the given
     * colour, with the layout running under it and light status bar icons requested. On KitKat
     * only translucency is switched on. In either case StatusBarUtil2 then applies its white or
     * its general variant.
     */
    protected void applyStatusBarColor(Window window, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Exact match on opaque white only; any other value, near-white included, goes to
        // applyColor.
        if (color == Color.WHITE)
            StatusBarUtil2.applyWhite(window);
        else
            StatusBarUtil2.applyColor(window, color);
    }

    public int getHeight() {
        return height;
    }

    /**
     * 显示在parent中 r如果指定location位置，则还需要有x,y偏移量
     */
    public CustomPopWindow showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
        return this;
    }

    /**
     * 关闭popWindow
     */
    public void dismiss() {
        // The caller's listener fires only when the window is already gone or was never built. An
        // explicit call on a showing window skips it here; popupWindow.dismiss() then calls
        // onDismiss, which re-enters this method with isShowing false and fires it once.
        if (dismissListener != null && (popupWindow == null || !popupWindow.isShowing())) {
            dismissListener.onDismiss();
        }
        // Undoes the dimming from build(); it runs on each entry, and setting 1 a second time has
        // no further effect.
        if (hostWindow != null) {
            WindowManager.LayoutParams lp = hostWindow.getAttributes();
            lp.alpha = 1.0f;
            hostWindow.setAttributes(lp);
        }
        if (popupWindow != null) {
            if (popupWindow.isShowing())
                popupWindow.dismiss();
        }
    }

    public void hideContent() {
        // Requires build() to have run; the window stays shown, and its content turns invisible
        // but keeps its layout space.
        popupWindow.getContentView().setVisibility(View.INVISIBLE);
    }

    /**
     * popWindow消失回调接口
     */
    @Override
    public void onDismiss() {
        // PopupWindow calls this after it has closed, so dismiss() sees isShowing false and runs
        // the listener and the alpha reset.
        this.dismiss();
    }

    /**
     * 配置类
     */
    public static class PopupWindowBuilder {
        /**
         * The builder writes into this single instance; calling build() again rebuilds the window
         * on the same object, with any measured sizes from the first build now treated as given.
         */
        private CustomPopWindow popWindow;

        public PopupWindowBuilder(Context context) {
            popWindow = new CustomPopWindow(context);
        }

        /**
         * 背景变暗时宿主窗口的透明度，不在0到1之间时使用0.7
         */
        public PopupWindowBuilder setDimAlpha(float alpha) {
            popWindow.dimAlpha = alpha;
            return this;
        }

        /**
         * {@link #setDimBackground(boolean)} 为true时状态栏使用的颜色，未设置时默认为黑色
         */
        public PopupWindowBuilder setDimColor(int color) {
            popWindow.dimColor = color;
            return this;
        }

        /**
         * 如果不设置，则为WRAP_CONTENT
         */
        public PopupWindowBuilder setSize(int width, int height) {
            popWindow.width = width;
            popWindow.height = height;
            return this;
        }

        /**
         * 设置弹窗的触摸拦截器
         */
        public PopupWindowBuilder setTouchListener(View.OnTouchListener touchListener) {
            popWindow.touchListener = touchListener;
            return this;
        }

        /**
         * 弹窗展示的view，设置后layoutId失效
         */
        public PopupWindowBuilder setAnchorView(View view) {
            // Whichever of setAnchorView and setLayoutId is called last wins, since each clears
            // the other.
            popWindow.anchorView = view;
            popWindow.layoutId = -1;
            return this;
        }

        public PopupWindowBuilder setDismissListener(PopupWindow.OnDismissListener listener) {
            popWindow.dismissListener = listener;
            return this;
        }

        public PopupWindowBuilder setFocusable(boolean focusable) {
            popWindow.focusable = focusable;
            return this;
        }

        public CustomPopWindow build() {
            // Creates the platform window now, so any dimming of the host window is applied here,
            // before anything is shown.
            popWindow.createPopupWindow();
            return popWindow;
        }

        /* 设置了layoutId后，view属性会失效 */
        public PopupWindowBuilder setLayoutId(int layoutId) {
            popWindow.layoutId = layoutId;
            popWindow.anchorView = null;
            return this;
        }

        public PopupWindowBuilder setOutsideTouchable(boolean outsideTouchable) {
            popWindow.outsideTouchable = outsideTouchable;
            return this;
        }

        public PopupWindowBuilder setAnimationStyle(int animationStyle) {
            popWindow.animationStyle = animationStyle;
            return this;
        }

        public PopupWindowBuilder setClippingEnabled(boolean enabled) {
            popWindow.clippingEnabled = enabled;
            return this;
        }

        public PopupWindowBuilder setInputMethod(int inputMethod) {
            popWindow.inputMethod = inputMethod;
            return this;
        }

        public PopupWindowBuilder setIgnoreCheekPress(boolean ignoreCheekPress) {
            popWindow.ignoreCheekPress = ignoreCheekPress;
            return this;
        }

        public PopupWindowBuilder setSoftInputMode(int softInputMode) {
            popWindow.softInputMode = softInputMode;
            return this;
        }

        public PopupWindowBuilder setTouchable(boolean touchable) {
            popWindow.touchable = touchable;
            return this;
        }

        /**
         * Needs an Activity context as described in createPopupWindow; the alpha and colour come
         * from setDimAlpha and setDimColor.
         */
        public PopupWindowBuilder setDimBackground(boolean dimBackground) {
            popWindow.dimBackground = dimBackground;
            return this;
        }
    }

}
