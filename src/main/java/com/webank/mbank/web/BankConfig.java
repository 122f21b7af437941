/*
 * Configures a bank web page when its page event fires, then decides how files picked through the
 * page's file chooser are handled. onPageEvent stores the browser, registers plugins, sets the
 * debug client and user agent tail, installs this object as the chooser's UriResolver and adds a
 * URL switch button. The file methods depend on that stored browser, so onPageEvent must run
 * first. resolveUriType maps a chosen URI to a file path and checks its type and size; it then
 * rejects the file, lets the WebView take it, or hands an image to a background compression task.
 */
package com.webank.mbank.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.bugly.wemarket.crashreport.CrashReport;
import com.webank.mbank.sdk.ConfigSdk;
import com.webank.mbank.web.debug.DebugWebViewClient;
import com.webank.mbank.web.extension.file.FileTypeChecker;
import com.webank.mbank.web.bank.plugin.BankPlugin;
import com.webank.mbank.web.bank.plugin.CompressConfig;
import com.webank.mbank.web.bank.plugin.NativeCompressPlugin;
import com.webank.mbank.web.bank.plugin.SharePlugin;
import com.webank.mbank.web.webview.WeBridgeWebView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 配置 WebView 插件、UserAgent 及文件选择处理
 */
public class BankConfig implements FileChooserHelper.UriResolver, PageListener {

    /**
     * indexOf('v') is 0, so substring(1) drops the leading v and the constant ends in the bare
     * version digits.
     */
    private static final String USER_AGENT_BASE = "WeBank-Wepower/" + "v2.6.5".substring("v2.6.5".indexOf('v') + 1);
    /**
     * 网页调试模式
     */
    private static boolean debugMode = false;
    /**
     * Set in onPageEvent and null before that.
     */
    WeWebComponent browser;
    /**
     * A single thread, so compression tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private View createSwitchUrlButton(BrowserActivity activity) {
        final Button b = new Button(activity);
        b.setText("切换URL");
        b.setOnClickListener(new DebugToggleListener(this, activity));

        return b;
    }

    /**
     * 返回 uri 对应的真实路径,只能处理 Images
     * @param context
     * @param contentUri
     * @return String
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // Chooses the lookup by API level: a direct resolver query below 11, CursorLoader from 11
        // to 18, and a document-aware lookup from 19 up. A null result means no path was found.
        if (Build.VERSION.SDK_INT < 11) {
            return getPathFromResolver(context, contentUri);
        } else if (Build.VERSION.SDK_INT < 19) {
            return getPathFromCursorLoader(context, contentUri);
        }
        // SDK >= 19 (KitKat)
        return getDocumentPath(context, contentUri);
    }

    /**
     * 获取mimeType
     * @param file 文件
     * @return mimeType
     */
    private String getImageMimeType(final File file) {
        String imageType = null;
        // Returns null for a null or missing file, and also when BitmapFactory cannot read the
        // header, because outMimeType then stays unset.
        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read to fill outMimeType; no pixel bitmap is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            Log.d("BankConfig", "格式:" + options.outMimeType);
            imageType = options.outMimeType;
        }
        return imageType;
    }

    /**
     * 设置调试用的 WebViewClient
     *
     * @param webView 目前针对WeWebView
     */
    private void setDebugClient(WeBridgeWebView webView) {
        webView.setWeWebViewClient(new DebugWebViewClient(
                webView, ConfigSdk.getDefault().isBuglyEnabled()));
    }

    static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * 判断是否是图片文件
     */
    private boolean isImageFile(String path) {
        // The suffix check is case-sensitive, so a name ending in .PNG or .JPG is not treated as
        // an image here.
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg");
    }

    /**
     * 对 Document URI 从媒体库查询图片路径,否则按普通 content uri 处理
     */
    private static String getDocumentPath(Context context, final Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Extract the unique identifier from the URI.
            String wholeID = DocumentsContract.getDocumentId(uri);
            // For an id such as "image:42" this keeps "42"; with no colon, indexOf gives -1 and
            // the whole id is kept.
            String id = wholeID.substring(wholeID.indexOf(':') + 1); // Take the unique ID
            // number after the colon, or the whole id if there is none.
            // Setup columns to query from database
            String[] column = {MediaStore.Images.Media.DATA};
            // where id is equal to
            String selection = MediaStore.Images.Media._ID + "=?";
            // Looks the id up in the external images table, so this branch resolves only images.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                    selection, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            filePath = getPathFromCursorLoader(context, uri);
        }
        return filePath;
    }

    /**
     * 在 UI 线程中处理选中的文件
     *
     * @param uri 文件 uri
     */
    void showSelectedFile(Uri uri) {
        final BrowserActivity activity = (BrowserActivity) browser;
        // OpenUriTask opens the file on the UI thread, so callers may invoke this from any thread.
        activity.runOnUiThread(new OpenUriTask(this, activity, uri));
    }

    private void configureUserAgent(WeBridgeWebView wv) {
        // With debug mode on, the tail is the base agent followed by " webank_flags/1"; otherwise
        // it ends in " webank_flags/0".
        int flags = debugMode ? 1 : 0;

        String bankFlags = String.format("webank_flags/%s", flags + "");

        wv.setUserAgentTail(USER_AGENT_BASE + " " + bankFlags);
    }

    private void compressImage(final String path) {

        Log.d("BankConfig", "compress: " + path);

        // The format is chosen here on the calling thread, and the compression itself runs later
        // on the executor.
        Bitmap.CompressFormat outputFormat = getCompressFormat(path);

        executor.submit(new ImageCompressTask(this, path, outputFormat));
    }

    private Bitmap.CompressFormat getCompressFormat(String path) {
        Bitmap.CompressFormat outputFormat;
        // Any path not ending in .png, including .jpg and .jpeg, is written as JPEG.
        if (path.endsWith(".png")) {
            outputFormat = Bitmap.CompressFormat.PNG;
        } else {
            outputFormat = Bitmap.CompressFormat.JPEG;
        }

        return outputFormat;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static String getPathFromCursorLoader(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        CursorLoader cursorLoader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null) {
            int column_index = cursor.getColumnIndex(proj[0]);
            // A missing column gives index -1 and an empty cursor fails moveToFirst; either case
            // leaves the result null.
            if (column_index >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }

    private static String getPathFromResolver(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(proj[0]);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 对选择的文件进行判定
     *
     * @return 0: don't process by native.
     * 1: do something.
     * 2: process by WebView but can not compress.
     */
    @Override
    public int resolveUriType(Uri data) {
        // A null URI is passed straight to the chooser and reported as handled (1).
        if (data == null) {
            browser.getFileChooser().deliverFileUri(data);
            return 1;
        }
        String path;
        // Content URIs go through the media lookups; other schemes use the URI path directly.
        if (data.getScheme().equals("content")) {
            path = getRealPathFromUri(browser.getContext(), data);
        } else {
            path = data.getPath();
        }
        Log.d("BankConfig", "onConfirmFile: path" + path);
        FileTypeChecker.FileTypeInfo info = FileTypeChecker.lookup(path);
        // An unrecognized type is rejected with 0 and no toast.
        if (info == null) {
            return 0;
        }

        if (isImageFile(path)) {
            File file = new File(path);

            String mimeType = getImageMimeType(file);

            // The decoded MIME type is checked as well, so a file named .jpg whose content does
            // not decode as an image is rejected.
            if (mimeType != null && mimeType.startsWith("image/")) {
                // Above the maximum size the user is told to pick another image and 0 is returned.
                // Below the minimum the WebView takes the file uncompressed (2). In between,
                // native compression starts in the background and returns 1 when enabled, and 2
                // otherwise.
                if (file.length() > CompressConfig.getMaxFileSize()) {
                    Toast.makeText(browser.getContext(), "您选择的图片过大,请选择其他图片", Toast.LENGTH_SHORT).show();
                    return 0;
                }
                if (file.length() < CompressConfig.getMinFileSize()) {
                    return 2;
                }
                if (CompressConfig.isUseNativeCompress()) {
                    compressImage(path);
                    return 1;
                } else {
                    return 2;
                }

            } else {
                Toast.makeText(browser.getContext(), "您只能选择图片或者视频", Toast.LENGTH_SHORT).show();
                return 0;
            }
        }

        // Non-image files that FileTypeChecker allows are left to the WebView (2); all others are
        // rejected with a toast.
        if (FileTypeChecker.isAllowedType(info.type)) {
            return 2;
        }
        Toast.makeText(browser.getContext(), "您只能选择图片或者视频", Toast.LENGTH_SHORT).show();
        return 0;
    }

    @Override
    public void onPageEvent(WeWebComponent browser) {
        this.browser = browser;
        WeLog.info("BankConfig", "start config browser.");
        WeBridgeWebView  wv = (WeBridgeWebView) browser.getWebView();

        // Registers three plugins: the bank plugin is given the browser and the other two are
        // given its WebView.
        wv.registerPlugin(new BankPlugin(browser));
        wv.registerPlugin(new SharePlugin(browser.getWebView()));
        wv.registerPlugin(new NativeCompressPlugin(browser.getWebView()));

        Log.d("","Bugly Version= "+ CrashReport.getBuglyVersion(wv.getContext()));
        // The debug client and WebView debugging are both turned on only when Bugly is enabled in
        // the SDK config.
        if (ConfigSdk.getDefault().isBuglyEnabled()) {
            setDebugClient(wv);
        }

        if (ConfigSdk.getDefault().isBuglyEnabled()) {
            WeLog.debug("BankConfig", "open webview debug mode,x5 need open in page");
            wv.openDebug();
        }
        configureUserAgent(wv);

        // From here on, files chosen through the chooser are routed to resolveUriType.
        browser.getFileChooser().setUriResolver(this);

        // Casts the browser to BrowserActivity; the added button switches the URL through
        // DebugToggleListener.
        BrowserActivity bb = (BrowserActivity) browser;
        bb.setCustomView(createSwitchUrlButton(bb));
    }


}
