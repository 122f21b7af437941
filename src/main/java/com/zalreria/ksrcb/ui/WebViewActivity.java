/*
 * Shows a web page whose address and optional title arrive as Intent extras, and connects the
 * page's file-upload requests to the camera or a content picker. onCreate reads the extras in
 * initView, configures the WebView and its clients, turns on cookies and then loads the address. A
 * file chooser request from the WebChromeClient goes to openFileInput, which stores the pending
 * callback in one of two fields and shows a bottom popup. The option picked there starts an
 * activity for result, and onActivityResult hands the resulting URIs to whichever callback is
 * pending, then clears it. The Back key and the title bar buttons call the page's endChat script
 * before going back in history or finishing.
 */
package com.zalreria.ksrcb.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.base.BaseActivity;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.CustomDialogUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import org.xutils.common.util.LogUtil;

/**
 * Serves as the click listener for the title bar buttons. It is also registered with the page as
 * the script object "intent", so page script can call goOutEmall.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    /** 结束当前webview的界面 */
    private final int FINISH_CURRENT_WEBVIEW = 10001;
    // H5选择图片（相册或照相机）
    private int REQUEST_CODE_FILE_PICKER = 10002;
    private int REQUEST_CODE_IMAGE_CAPTURE = 10003;

    /**
     * Title text from the extras. When it is null, initView hides the whole title bar.
     */
    private String actionData;
    /**
     * Address loaded by onCreate. initView replaces it with a fixed fallback if reading the extras
     * throws.
     */
    private String actionUrl;
    private WebView webView;
    Context context;
    private Intent intent;
    /**
     * Pending callback from the single-Uri openFileChooser path. It is answered once and then set
     * back to null.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Pending callback from onShowFileChooser, which takes an array of URIs. Each openFileInput
     * call from the chrome client passes null for one of the two callbacks, so at most one of
     * these fields is set.
     */
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * Worked out once in onCreate; getFileUploadPromptLabel uses it to pick the chooser title.
     */
    protected String mLanguageIso3;
    PopupWindow photoPickedWindow;
    private View photoPickedView;
    /**
     * Set in doTakePhoto as the file the camera writes to. onActivityResult reads it back to check
     * that the file exists and to build its Uri.
     */
    private File photoFile;
    /**
     * The exit button. onPageFinished shows it only while the WebView has back history.
     */
    View exitLayout;
    private boolean isMall = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        context = this;
        mLanguageIso3 = getLanguageIso3();

        // The order matters: initView sets actionUrl and exitLayout, initWebViewSetting needs
        // context and assigns webView, and loadUrl needs both of them.
        initView();
        initWebViewSetting();
        initCookieSetting();
        webView.loadUrl(actionUrl);
    }

    /**
     * getISO3Language throws MissingResourceException for locales that have no three-letter code,
     * so "eng" is returned then. Lowercasing with Locale.US keeps the result independent of
     * locale-specific case rules, such as the Turkish dotted i, so the comparisons in
     * getFileUploadPromptLabel still match.
     */
    protected static String getLanguageIso3() {
        String iso3 = "eng";
        try {
            iso3 = Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
        } catch (MissingResourceException e) {
            iso3 = "eng";
        }
        return iso3;
    }

    /**
     * Reads the Intent extras and chooses how the title bar looks. It must run before the WebView
     * loads, because it sets actionUrl.
     */
    private void initView() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_title);
        TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        View actionbarBackLayout = findViewById(R.id.actionbar_back_layout);
        exitLayout = findViewById(R.id.actionbar_exit_layout);

        intent = getIntent();
        if (null != intent) {
            try {
                actionData = intent.getStringExtra("ACTION_PASS_PARAMS");
                actionUrl = intent.getStringExtra("ACTION_PASS_ARGS");
                isMall = intent.getBooleanExtra("isMall", false);
                LogUtil.w("actionUrl:" + actionUrl);

                // Three cases are checked in order. A null title hides the bar whatever isMall
                // says. For example, title "X" with isMall true hides the bar and the back layout,
                // and title "X" with isMall false shows the bar with "X" as its text.
                if (actionData == null){ //优先级高于判断是否为商城
                    LogUtil.w("title gone");
                    layout.setVisibility(View.GONE);
                } else if(isMall) {//隐藏标题
                    LogUtil.w("title gone");
                    backLayout.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                } else { //显示标题
                    LogUtil.w("title show");
                    backLayout.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    actionbarTitle.setText(actionData);
                    actionbarBackLayout.setOnClickListener(this);
                    exitLayout.setOnClickListener(this);
                    // The exit button starts out invisible and is revealed only by onPageFinished,
                    // once there is history to leave.
                    exitLayout.setVisibility(View.INVISIBLE);

                }
            } catch (Exception e) {
                actionUrl = "http://www.baidu.com";
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化webview设置
     **/
    @SuppressLint({"JavascriptInterface", "NewApi"})
    private void initWebViewSetting() {
        // webView is assigned only here. onKeyDown, onClick and onActivityResult all depend on
        // this method having run.
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        /** 不使用缓存 */
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setGeolocationDatabasePath(context.getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath());
        // 添加localStorage支持
        webSettings.setDomStorageEnabled(true);
        // 修改默认的字体大小
        webSettings.setDefaultFontSize(16);

        // Removes the interface that older WebView versions register under this name by
        // themselves, so page script cannot reach it.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http和https混合内容只允许图片等被动内容，不允许脚本
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                CustomDialogUtils.alertDialog(context, message);
                result.cancel();
                return true;
            };

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            /**
             * Android版本在4.1以上，小于5.0的版本可调用此方法
             */
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                    String capture) {
                openFileInput(uploadMsg, null, false);
            }

            /**
             * 这是Android 5.0以上的版本
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                LogUtil.w("-------------");
                if (Build.VERSION.SDK_INT >= 21) {
                    // Only MODE_OPEN_MULTIPLE turns on multi-select. doPickPhotoFromGallery then
                    // passes it to the picker.
                    boolean allowMultiple =
                            fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                    openFileInput(null, filePathCallback, allowMultiple);
                    return true;
                } else {
                    return false;
                }
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.equals("https://portal.example/html/10037/view/login/login.html") || url.equals("http://home-page.example/")) { //回归原生页面
                    finish();
                    return true;
                } else if (url.startsWith("tel:")) { // 电话系统
                    Uri uri = Uri.parse(url);
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(dialIntent);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load, because the handler is never told to
                // proceed.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // A progress dialog opens for each page start and closes in onPageFinished. onStop
                // also closes it, so it cannot outlive the visible screen.
                ProgressDialogUtils.showProgressDialog(context, "加载中...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressDialogUtils.dismissProgressDialog();
                LogUtil.w("view:" + view.canGoBack());
                // This runs after every page load, so the exit button follows the WebView's
                // history: visible after the first in-page navigation, hidden again on the first
                // page.
                if(view.canGoBack()){
                    exitLayout.setVisibility(View.VISIBLE);
                } else  {
                    exitLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Exposes this activity to page script as "intent". Only methods marked
        // @JavascriptInterface, here goOutEmall, can be called from script on API 17 and above.
        webView.addJavascriptInterface(this, "intent");


    }

     @JavascriptInterface
     public void goOutEmall() {
         LogUtil.w("JavascriptInterface finish");
         finish();
     }

    private void initCookieSetting() {
        // CookieManager is process-wide, so this setting applies to every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * 上传文件（H5选择图片）；拍照
     */
    @SuppressLint("InlinedApi")
    protected void openFileInput(final ValueCallback<Uri> uploadMsgFirst,
            final ValueCallback<Uri[]> uploadMsgSecond, final boolean allowMultiple) {
        // 防止之前的callback未被正常处理
        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = uploadMsgFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = uploadMsgSecond;

        initPhotoPickView();
        setPhotoPickedFunc(allowMultiple);
    }

    /**
     * Inflates a new menu view and a new popup each time it is called, and shows the popup at
     * once, full width at the bottom of the window.
     */
    private void initPhotoPickView() {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        photoPickedView = inflater.inflate(R.layout.menu_change_icon, null);
        photoPickedView.setFocusable(true);
        photoPickedView.setFocusableInTouchMode(true);
        photoPickedWindow = new PopupWindow(photoPickedView,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        photoPickedWindow.setOutsideTouchable(false);
        photoPickedWindow.setFocusable(true);
        photoPickedWindow.setTouchable(true);
        photoPickedWindow.setBackgroundDrawable(new BitmapDrawable());
        photoPickedWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        View outsideView = photoPickedView.findViewById(R.id.menu_outside);
        // Tapping the area outside the menu counts as a cancel. The pending upload gets a null
        // result and the popup closes.
        outsideView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doCallBackWithoutRes();
                photoPickedWindow.dismiss();
            }
        });
        // Key events, such as Back, that reach this view or the two below also count as a cancel.
        // Returning false leaves the event unconsumed.
        outsideView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.w("outsideView Back:" + keyCode);
                doCallBackWithoutRes();
                photoPickedWindow.dismiss();
                return false;
            }
        });

        photoPickedView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.w("photoPickedView Back:" + keyCode);
                doCallBackWithoutRes();
                photoPickedWindow.dismiss();
                return false;
            }
        });
        photoPickedView.findViewById(R.id.menu).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.w("photoPickedWindow Back:" + keyCode);
                doCallBackWithoutRes();
                photoPickedWindow.dismiss();
                return false;
            }
        });
        // Only logs. Answering the callback is done by the click and key handlers before they
        // dismiss the popup.
        photoPickedWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                LogUtil.w("photoPickedWindow dismiss");
            }
        });
    }

    /**
     * Tells the page that nothing was chosen by delivering null and clearing the field. The first
     * callback is checked before the second, and at most one of them is answered per call.
     */
    final void doCallBackWithoutRes() {
        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
            mFileUploadCallbackFirst = null;
        } else if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
            mFileUploadCallbackSecond = null;
        }
    }

    /**
     * 拍摄照片 、从相册选择
     */
    private void setPhotoPickedFunc(final boolean allowMultiple) {
        photoPickedView.findViewById(R.id.select_photo_camara).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doTakePhoto();
                        photoPickedWindow.dismiss();
                    }
                });

        photoPickedView.findViewById(R.id.select_photo_album).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doPickPhotoFromGallery(allowMultiple);
                        photoPickedWindow.dismiss();
                    }
                });

        photoPickedView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doCallBackWithoutRes();
                photoPickedWindow.dismiss();
            }
        });
    }

    /**
     * 通过照相机拍照上传
     */
    final void doTakePhoto() {
        // Asks the camera app to write the full-size image to photoFile through EXTRA_OUTPUT. The
        // result intent is therefore not used for camera captures; onActivityResult checks the
        // file instead.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

        /* 保存照片的路径 */
        File folderFile = new File(Environment.getExternalStorageDirectory()
                + "/DCIM/Camera");
        /* 照片文件 */
        photoFile = new File(folderFile, getPhotoFileName());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
    }

    /**
     * 照片文件名，文件名为当前日期时间
     */
    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        // java.sql.Date extends java.util.Date, so SimpleDateFormat.format accepts it.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * 通过图库上传
     * 
     * @param allowMultiple 是否允许选择多个文件
     */
    final void doPickPhotoFromGallery(boolean allowMultiple) {
        // CATEGORY_OPENABLE limits results to items that can be opened as streams, and the type
        // limits them to images. EXTRA_ALLOW_MULTIPLE is set only on API 18 and above, so older
        // devices always return a single pick.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        i.setType("image/*");

        // The chooser title follows the device language, through getFileUploadPromptLabel.
        startActivityForResult(
                Intent.createChooser(i, getFileUploadPromptLabel()),
                REQUEST_CODE_FILE_PICKER);
    }


    // simplified ISO639-2 (alpha-3)
    protected String getFileUploadPromptLabel() {
        String text = "Choose a file";
        try {
            if (mLanguageIso3.equals("zho")) {
                text =
                        decodeBase64("6YCJ5oup5LiA5Liq5paH5Lu2");
            } else if (mLanguageIso3.equals("spa")) {
                text =
                        decodeBase64("RWxpamEgdW4gYXJjaGl2bw==");
            } else if (mLanguageIso3.equals("hin")) {
                text =
                        decodeBase64("4KSP4KSVIOCkq+CkvOCkvuCkh+CksiDgpJrgpYHgpKjgpYfgpII=");
            } else if (mLanguageIso3.equals("ben")) {
                text =
                        decodeBase64(
                                "4KaP4KaV4Kaf4Ka/IOCmq+CmvuCmh+CmsiDgpqjgpr/gprDgp43gpqzgpr7gpprgpqg=");
            } else if (mLanguageIso3.equals("ara")) {
                text =
                        decodeBase64("2KfYrtiq2YrYp9ixINmF2YTZgSDZiNin2K3Yrw==");
            } else if (mLanguageIso3.equals("por")) {
                text =
                        decodeBase64("RXNjb2xoYSB1bSBhcnF1aXZv");
            } else if (mLanguageIso3.equals("rus")) {
                text =
                        decodeBase64(
                                "0JLRi9Cx0LXRgNC40YLQtSDQvtC00LjQvSDRhNCw0LnQuw==");
            } else if (mLanguageIso3.equals("jpn")) {
                text =
                        decodeBase64("MeODleOCoeOCpOODq+OCkumBuOaKnuOBl+OBpuOBj+OBoOOBleOBhA==");
            } else if (mLanguageIso3.equals("pan")) {
                text =
                        decodeBase64(
                                "4KiH4Kmx4KiVIOCoq+CovuCoh+CosiDgqJrgqYHgqKPgqYs=");
            } else if (mLanguageIso3.equals("deu")) {
                text =
                        decodeBase64("V8OkaGxlIGVpbmUgRGF0ZWk=");
            } else if (mLanguageIso3.equals("jav")) {
                text =
                        decodeBase64("UGlsaWggc2lqaSBiZXJrYXM=");
            } else if (mLanguageIso3.equals("msa")) {
                text =
                        decodeBase64("UGlsaWggc2F0dSBmYWls");
            } else if (mLanguageIso3.equals("tel")) {
                text =
                        decodeBase64(
                                "4LCS4LCVIOCwq+CxhuCxluCwsuCxjeCwqOCxgSDgsI7gsILgsJrgsYHgsJXgsYvgsILgsKHgsL8=");
            } else if (mLanguageIso3.equals("vie")) {
                text =
                        decodeBase64("Q2jhu41uIG3hu5l0IHThuq1wIHRpbg==");
            } else if (mLanguageIso3.equals("kor")) {
                text =
                        decodeBase64("7ZWY64KY7J2YIO2MjOydvOydhCDshKDtg50=");
            } else if (mLanguageIso3.equals("fra")) {
                text =
                        decodeBase64("Q2hvaXNpc3NleiB1biBmaWNoaWVy");
            } else if (mLanguageIso3.equals("mar")) {
                text =
                        decodeBase64("4KSr4KS+4KSH4KSyIOCkqOCkv+CkteCkoeCkvg==");
            } else if (mLanguageIso3.equals("tam")) {
                text =
                        decodeBase64(
                                "4K6S4K6w4K+BIOCuleCvh+CuvuCuquCvjeCuquCviCDgrqTgr4fgrrDgr43grrXgr4E=");
            } else if (mLanguageIso3.equals("urd")) {
                text =
                        decodeBase64(
                                "2KfbjNqpINmB2KfYptmEINmF24zauiDYs9uSINin2YbYqtiu2KfYqCDaqdix24zaug==");
            } else if (mLanguageIso3.equals("fas")) {
                text =
                        decodeBase64(
                                "2LHYpyDYp9mG2KrYrtin2Kgg2qnZhtuM2K8g24zaqSDZgdin24zZhA==");
            } else if (mLanguageIso3.equals("tur")) {
                text =
                        decodeBase64("QmlyIGRvc3lhIHNlw6dpbg==");
            } else if (mLanguageIso3.equals("ita")) {
                text =
                        decodeBase64("U2NlZ2xpIHVuIGZpbGU=");
            } else if (mLanguageIso3.equals("tha")) {
                text =
                        decodeBase64(
                                "4LmA4Lil4Li34Lit4LiB4LmE4Lif4Lil4LmM4Lir4LiZ4Li24LmI4LiH");
            } else if (mLanguageIso3.equals("guj")) {
                text =
                        decodeBase64(
                                "4KqP4KqVIOCqq+CqvuCqh+CqsuCqqOCrhyDgqqrgqrjgqoLgqqY=");
            }
        } catch (Exception ignored) {
            // Ignored
        }
        return text;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input. The bytes are then read as
     * UTF-8, and the checked UnsupportedEncodingException is passed on to the caller.
     */
    protected static String decodeBase64(String base64) throws IllegalArgumentException,
            UnsupportedEncodingException {
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return new String(encoded, "UTF-8");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs the page's endChat script first. Then Back goes one step back in the WebView
        // history, or closes the screen when there is none. Returning true stops the default Back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("javascript:endChat()");
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Closes any progress dialog still open from a page load before the activity stops being
        // visible.
        ProgressDialogUtils.dismissProgressDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBackClick(View v) {
        finish();

    }

    @Override
    public void onClick(View view) {
        // The title bar back button behaves like the hardware Back key. The exit button always
        // closes the screen after calling endChat, whatever the history holds.
        switch (view.getId()) {
            case R.id.actionbar_back_layout:
                webView.loadUrl("javascript:endChat()");
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }

                break;
            case R.id.actionbar_exit_layout:
                webView.loadUrl("javascript:endChat()");
                finish();

                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( requestCode == REQUEST_CODE_FILE_PICKER) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        LogUtil.w("uri:" + intent.getData().toString());
                        mFileUploadCallbackFirst
                                .onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        Uri[] dataUris = null;
                        try {
                            if (intent.getDataString() != null) {
                                dataUris = new Uri[] {
                                        Uri.parse(intent.getDataString())
                                };
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (intent.getClipData() != null) {
                                        final int numSelectedFiles =
                                                intent.getClipData().getItemCount();
                                        dataUris = new Uri[numSelectedFiles];
                                        for (int i = 0; i < numSelectedFiles; i++) {
                                            dataUris[i] =
                                                    intent.getClipData().getItemAt(i).getUri();
                                        } } } } }
                        catch (Exception ignored) {
                        } LogUtil.w("uris:" + dataUris);
                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                // A cancelled or failed picker answers the pending callback with null, so the page
                // is not left waiting.
                doCallBackWithoutRes();
            }
        } else if ( requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Delivers the photo only when the camera actually wrote the file. It is sent as a
                // single Uri or as a one-element array, depending on which callback is pending.
                if (photoFile != null && photoFile.exists()) {
                    Uri uri = Uri.fromFile(photoFile);
                    if (mFileUploadCallbackFirst != null) {
                        mFileUploadCallbackFirst.onReceiveValue(uri);
                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        Uri[] uris = {uri};
                        mFileUploadCallbackSecond.onReceiveValue(uris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                // A cancelled capture answers the pending callback with null.
                doCallBackWithoutRes();
            }
        }
    }


    

}
