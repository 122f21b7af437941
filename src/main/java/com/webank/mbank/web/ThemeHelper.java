/*
 * Styles the browser screen's title bar, status bar and navigation bar from a ThemeConfig or from
 * colors and images supplied later, and writes the resulting state (bar visibility, heights,
 * colors, titleHidden) back into the shared WebConfig. bindViews must run first, since almost
 * every method dereferences the bound views and many do so without null checks. applyTheme is the
 * main entry: applyStatusBarLayout resolves bar colors through applyBarColor into
 * applyStatusBarColor, then the title background, height, text, back icon, subtitle and progress
 * bar are set. Color-driven calls also choose the status bar icon mode through initStatusIconMode,
 * which can itself fall back to applyStatusBarColor.
 */
package com.webank.mbank.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.webank.mbank.web.util.StatusBarUtil;
import com.webank.mbank.web.util.StatusBarUtil2;
import com.webank.mbank.web.webview.WeBridgeWebView;

public class ThemeHelper {
    private RelativeLayout titleBarLayout;
    private ImageView headerImage;
    private View statusBarSpacer;
    private ViewGroup titleBarContainer;
    private TextView titleTextView;
    private ImageView backIcon;
    private TextView subtitleText;
    private LinearLayout rightContainer;
    private ImageView rightIcon;
    private View dividerView;
    private ProgressBar progressBar = null;
    private Activity activity;
    private WeBridgeWebView webView;
    private WebConfig webConfig;

    public ThemeHelper(Activity activity, WebConfig webConfig) {
        this.activity = activity;
        this.webConfig = webConfig;
    }

    private void applyStatusBarColor(int color, boolean fallback) {
        // All window changes, and the title bar layout color too, happen only while
        // webConfig.cacheEnabled is true; otherwise the call has no effect.
        if (webConfig.cacheEnabled) {
            titleBarLayout.setBackgroundColor(color);
            // On API 21 and later, translucent flags are cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added because setStatusBarColor only works that
            // way; the layout flags let content draw under the status bar.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Fullscreen additionally makes the navigation bar translucent and, further down,
                // transparent.
                if (webConfig.fullscreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                if (ThemeConfig.isSet(color)) {
                    window.setStatusBarColor(color);
                }
                if (webConfig.fullscreen) {
                    window.setNavigationBarColor(Color.TRANSPARENT);
                }
            } else if (Build.VERSION.SDK_INT >= 19) {
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (webConfig.fullscreen) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            }
        }
    }

    /**
     * Weighted brightness 0.299R + 0.587G + 0.114B, truncated, compared with 192: black gives 0
     * and true, pure red gives 76 and true, white gives 255 and false.
     */
    public static boolean isLightColor(int color) {
        return (int) (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) <= 192;
    }


    private void applyStatusBarLayout(ThemeConfig themeConfig) {
        int navBarColor = themeConfig.getColor2();
        int statusBarColor = themeConfig.getStatusBarColor();
        // A cancelable theme hides the title, zeroes both colors and clears the progress bar's
        // BELOW rule (anchor 0 removes it), so the bar is no longer placed under the title.
        if (themeConfig.isCancelable()) {
            webConfig.titleHidden = true;
            navBarColor = 0;
            statusBarColor = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            progressBar.setLayoutParams(params);
        } else {
            webConfig.titleHidden = false;
        }

        // From API 19, where the status bar may overlap content, the spacer is sized to the status
        // bar height; older versions hide it.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = statusBarSpacer.getLayoutParams();
            layoutParams.height = StatusBarUtil.getStatusBarHeight((Context) activity);
            statusBarSpacer.setLayoutParams(layoutParams);
            statusBarSpacer.setVisibility(View.VISIBLE);
        } else {
            statusBarSpacer.setVisibility(View.GONE);
        }
        applyBarColor(navBarColor, statusBarColor);
    }


    private void applyDefaultStatusBar() {
        int statusBarTextMode = StatusBarUtil2.setStatusBarIconMode(activity.getWindow());
        // A negative result from StatusBarUtil2 makes the status bar fall back to black.
        if (statusBarTextMode < 0) {
            applyStatusBarColor(Color.BLACK, true);
        }
    }

    private void applyBarColor(int navBarColor, int statusBarColor) {
        // The status bar ends up with the first set value among statusBarColor, navBarColor and
        // the primary color resource.
        if (ThemeConfig.isSet(navBarColor)) {
            titleBarLayout.setBackgroundColor(navBarColor);
        }
        //赋默认值为主色调
        if (!ThemeConfig.isSet(statusBarColor)) {
            statusBarColor = ThemeConfig.isSet(navBarColor) ? navBarColor : activity.getResources().getColor(R.color.weweb_primary_color);
        }
        if (ThemeConfig.isSet(statusBarColor)) {
            applyStatusBarColor(statusBarColor, true);
        }
    }

    private void setTitleBackgroundResource(int res) {
        titleBarContainer.setBackgroundResource(res);
    }

    private void initStatusIconMode(int statusColor) {
        //根据色彩判断是否使用黑色文字
        WeLog.debug("ThemeHelper", "initStatusIconMode:statusColor=" + statusColor);
        // isLightColor is false only for colors brighter than 192, which get the default icon
        // mode; darker colors are passed on to StatusBarUtil2 as they are.
        if (!ThemeHelper.isLightColor(statusColor)) {
            applyDefaultStatusBar();
        } else {
            setStatusIconLight(statusColor);
        }
    }

    private void setStatusIconLight(int statusColor) {
        StatusBarUtil2.setStatusBarIconMode(activity.getWindow(), statusColor);
    }

    public void showTitle() {
        dividerView.setVisibility(View.VISIBLE);
        // Showing the divider also clears any subtitle text.
        subtitleText.setText("");
    }

    void setTitleStyle(int titleColor, int titleSize) {
        // Integer.MIN_VALUE keeps the current color; a size of 0 or less keeps the current size,
        // otherwise it is applied in sp.
        if (titleColor != Integer.MIN_VALUE) {
            titleTextView.setTextColor(titleColor);
        }
        if (titleSize > 0) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        }
    }

    public void setBackground(Drawable bg, int color, boolean darkStatusBar, boolean isPattern) {
        // Ignored while the title is hidden (set by a cancelable theme) or when no drawable is
        // given.
        if (!webConfig.titleHidden && bg != null) {

            initStatusIconMode(color);

            // With darkStatusBar the image goes into headerImage and both title layouts are made
            // transparent; otherwise the drawable becomes the title container background and
            // headerImage is hidden.
            if (darkStatusBar) {
                applyStatusBarColor(Color.TRANSPARENT, false);
                headerImage.setVisibility(View.VISIBLE);
                headerImage.setImageDrawable(bg);
                titleBarLayout.setBackgroundColor(Color.TRANSPARENT);
                titleBarContainer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                titleBarContainer.setBackgroundDrawable(bg);
                headerImage.setVisibility(View.GONE);
            }

            // A pattern background leaves the web view transparent; any other background gets a
            // white web view.
            if (isPattern) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                webView.setBackgroundColor(Color.WHITE);
            }

            // The color is recorded as the nav bar color in webConfig.
            webConfig.navBarColor = color;
        }
    }

    /**
     * Only stores references; must run before applyTheme or any other method that touches these
     * views.
     */
    public void bindViews(RelativeLayout titleBarLayout, ImageView statusImageHeader, View statusBarSpacer, RelativeLayout titleBarContainer,
                          TextView titleTextView, View dividerLine, ImageView backIcon, TextView subtitleText,
                          LinearLayout rightIconContainer, ImageView rightIcon, ProgressBar webProgressBar, WeBridgeWebView webView) {
        this.titleBarLayout = titleBarLayout;
        this.headerImage = statusImageHeader;
        this.titleBarContainer = titleBarContainer;
        this.statusBarSpacer = statusBarSpacer;
        this.titleTextView = titleTextView;
        this.rightContainer = rightIconContainer;
        this.rightIcon = rightIcon;
        this.progressBar = webProgressBar;
        this.dividerView = dividerLine;
        this.backIcon = backIcon;
        this.subtitleText = subtitleText;
        this.webView = webView;
    }


    public void applyTheme(ThemeConfig themeConfig) {
        // This sets webConfig.titleHidden first, which setBackground and applyThemeColor check
        // later.
        applyStatusBarLayout(themeConfig);
        int navBarColor = themeConfig.getColor2();
        int titleBar = themeConfig.getPadding();
        // For a cancelable theme, -1 skips the resource branch and the color is forced to 0.
        if (themeConfig.isCancelable()) {
            navBarColor = 0;
            titleBar = -1;
        }
        // A positive getPadding value is used as a background resource id; otherwise the nav bar
        // color is painted through setTitleBackground.
        if (titleBar > 0) {
            setTitleBackgroundResource(titleBar);
        } else {
            if (ThemeConfig.isSet(navBarColor)) {
                setTitleBackground(navBarColor);
            }
        }
        // A positive custom height resizes the container; either way the height in use is recorded
        // in webConfig.titleBarHeight, defaulting to the we_web_title_bar_height dimension.
        if (themeConfig.getDimension2() > 0 && titleBarContainer != null) {
            ViewGroup.LayoutParams layoutParams = titleBarContainer.getLayoutParams();
            layoutParams.height = themeConfig.getDimension2();
            titleBarContainer.setLayoutParams(layoutParams);
            webConfig.titleBarHeight = layoutParams.height;
        } else {
            webConfig.titleBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.we_web_title_bar_height);
        }
        // Recorded whatever the API level, though the spacer is shown only from API 19.
        webConfig.statusBarHeight = StatusBarUtil.getStatusBarHeight((Context) activity);
        WeLog.debug("ThemeHelper", "applyTheme: titlebarHeight=" + webConfig.titleBarHeight + ",statusbarHeight:" + webConfig.statusBarHeight);
        if (titleTextView != null) {
            if (ThemeConfig.isSet(themeConfig.getTitleColor())) {
                titleTextView.setTextColor(themeConfig.getTitleColor());
            }
            // getSizeUnit supplies the TypedValue unit, unlike setTitleStyle which always uses sp.
            if (themeConfig.getTextSize() > 0) {
                titleTextView.setTextSize(themeConfig.getSizeUnit(), themeConfig.getTextSize());
            }
        }

        // A positive getGravity value is used as the back icon drawable id; 0 or less falls back
        // to the built-in back icon.
        int backIcon = themeConfig.getGravity();
        if (backIcon <= 0) {
            backIcon = R.drawable.weweb_skin_icon_back;
        }
        setBackIconResource(backIcon);

        if (subtitleText != null) {
            // An empty title leaves the subtitle's visibility as it was; the title color, if set,
            // also applies to the subtitle.
            if (!TextUtils.isEmpty(themeConfig.getTitle())) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(themeConfig.getTitle());
            }
            if (ThemeConfig.isSet(themeConfig.getTitleColor())) {
                subtitleText.setTextColor(themeConfig.getTitleColor());
            }
        }

        if (progressBar != null) {
            // When the theme is not visible the progress bar is hidden; otherwise its range is
            // fixed at 0 to 100 and its drawable replaced.
            if (!themeConfig.isVisible() && progressBar != null) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setMax(100);
                progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.weweb_color_progressbar));
            }
        }
        webView.setBackgroundColor(Color.WHITE);
    }

    public void setTitleBarVisible(boolean visible) {
        if (visible) {
            titleBarContainer.setVisibility(View.VISIBLE);
        } else {
            titleBarContainer.setVisibility(View.GONE);
        }
    }

    public void setBackIcon(boolean drawable, Drawable bgIcon) {
        // A null drawable keeps the current image; the flag is stored in webConfig.refreshEnabled,
        // and nothing happens when no back icon view is bound.
        if (backIcon != null) {
            if (drawable) {
                backIcon.setVisibility(View.VISIBLE);
                if (bgIcon != null) {
                    backIcon.setImageDrawable(bgIcon);
                }
            } else {
                backIcon.setVisibility(View.GONE);
            }
            webConfig.refreshEnabled = drawable;
            return;
        }
    }

    public void setWindowFlags(boolean statusBar, boolean showTitleBar, boolean navBar) {
        // statusBar drives title bar visibility, showTitleBar drives the spacer and status bar,
        // and navBar drives the navigation bar; each is recorded in webConfig at the end.
        setTitleBarVisible(statusBar);

        // Hiding sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS and removes the spacer; showing
        // reverses all three.
        if (!showTitleBar) {
            statusBarSpacer.setVisibility(View.GONE);
            android.view.WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            statusBarSpacer.setVisibility(View.VISIBLE);
            android.view.WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // Hiding replaces every system UI flag, dropping any layout flags set in
        // applyStatusBarColor, while showing clears only the two hide bits.
        if (!navBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
            }
        }

        webConfig.titleBarVisible = statusBar;
        webConfig.navigationBarVisible = navBar;
        webConfig.statusBarVisible = showTitleBar;
    }

    public void hideTitle() {
        // INVISIBLE rather than GONE keeps the divider's space, so the layout does not shift.
        dividerView.setVisibility(View.INVISIBLE);
    }

    void setTitleBackground(int color) {
        // A color of 0 only makes the container transparent and leaves headerImage and the web
        // view untouched.
        if (color == 0) {
            titleBarContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            //去除图片
            headerImage.setVisibility(View.GONE);
            webView.setBackgroundColor(Color.WHITE);

            //根据颜色判断文字和状态栏颜色

            initStatusIconMode(color);
            ShapeDrawable shapeDrawable = new ShapeDrawable();
            shapeDrawable.getPaint().setColor(color);
            // setBackground exists only from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                titleBarContainer.setBackground(shapeDrawable);
            } else {
                titleBarContainer.setBackgroundDrawable(shapeDrawable);
            }
        }
    }

    void setRightTextStyle(int color, int textSize) {
        // Styles subtitleText with the same rules as setTitleStyle: Integer.MIN_VALUE keeps the
        // color, and sizes of 0 or less are ignored.
        if (color != Integer.MIN_VALUE) {
            subtitleText.setTextColor(color);
        }
        if (textSize > 0) {
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public void setRightIcon(boolean drawable, Drawable bgIcon) {
        // A null drawable keeps the current image; the flag is stored in
        // webConfig.progressVisible, and nothing happens without a bound right icon.
        if (rightIcon != null) {
            if (drawable) {
                rightIcon.setVisibility(View.VISIBLE);
                if (bgIcon != null) {
                    rightIcon.setImageDrawable(bgIcon);
                }
            } else {
                rightIcon.setVisibility(View.GONE);
            }
            webConfig.progressVisible = drawable;
            return;
        }
    }

    void setBackIconResource(int backIcon) {
        // Ignores ids of 0 or less and calls made before a back icon view is bound.
        if (backIcon > 0 && this.backIcon != null) {
            this.backIcon.setImageResource(backIcon);
        }
    }

    public void applyThemeColor(int statusBarColor, int tabBarColor) {
        // Skipped while the title is hidden. Both colors are recorded; statusBarColor is the first
        // argument to applyBarColor and fills the title container, while tabBarColor is the status
        // bar argument and feeds initStatusIconMode.
        if (!webConfig.titleHidden) {
            webConfig.statusBarColor = statusBarColor;
            webConfig.navBarColor = tabBarColor;
            applyBarColor(statusBarColor, tabBarColor);
            initStatusIconMode(tabBarColor);
            setTitleBackground(statusBarColor);
        }
    }

    public void setBackgroundColor(int color) {
        // Does nothing until bindViews has supplied a web view.
        if (webView != null) {
            webView.setBackgroundColor(color);
        }
    }
}
