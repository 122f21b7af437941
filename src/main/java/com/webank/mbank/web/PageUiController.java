/*
 * Declares the title bar operations a host exposes: colours, title text, left and right buttons,
 * icons, progress range, and access to the title bar and logo views.
 */
package com.webank.mbank.web;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * 页面UI控制接口
 *
 */

public interface PageUiController {

    void setTitleBarColor(int progress);

    void setProgressRange(int currentUrlLength, int webContentLength);

    void showIcon(int mode, Bitmap bitmap, int resId, boolean visible, boolean enabled);

    void setLeftButton(boolean isBack, int resId, Bitmap icon);

    void setRightButton(boolean isHome, int resId, Bitmap icon);

    void setRightText(boolean visible, String text, boolean isEnable);

    @Deprecated
    void setButtonsVisible(boolean isBack, boolean isHome, boolean isLeftIcon);

    void setTitleColors(int backgroundColor, int textColor);

    void setTitleText(String text);

    View getTitleBarView();

    ImageView getLogoView();

}
