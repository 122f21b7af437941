/*
 * Touch handler for the popup's title view that dismisses the popup when a finger is lifted over
 * the title's right-hand compound drawable.
 */
package com.webank.mbank.keyboard;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class DrawableTouchListener implements View.OnTouchListener {
    final WebankKeyboardPopupWindow popupWindow;
    final TextView titleView;

    // popupWindow: 密码键盘
    // titleText: Textview, 用于设置右侧删除按钮的触发区域
    DrawableTouchListener(WebankKeyboardPopupWindow popupWindow, TextView titleText) {
        this.popupWindow = popupWindow;
        this.titleView = titleText;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean eventKnown = false;
        // Index 2 of getCompoundDrawables is the right-hand drawable; with none set, the touch is
        // not consumed.
        Drawable drawable = titleView.getCompoundDrawables()[2];
        if (null == drawable) {
            return eventKnown;
        }

        // Consuming the down and move events keeps the gesture routed to this view, so the final
        // ACTION_UP arrives here.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            eventKnown = true;
        } else if (event.getX() >  (titleView.getWidth() - this.titleView.getPaddingRight() - drawable.getIntrinsicWidth())) {
            popupWindow.dismiss();
            eventKnown = true;
        }

        return eventKnown;
    }
}
