/*
 * Runs the app's startup sequence before the home screen takes over. It sets the language and HTTP
 * client options, asks for storage and SMS permissions, and fetches the server's app version. It
 * then either offers an APK update or moves on to the downloadable H5 resource modules. Each stage
 * is started by a message to mainHandler, so the next step begins only after the previous
 * asynchronous request calls back. Resource modules are compared with local cc_digest.txt
 * versions, restored from bundled assets or downloaded one at a time, then checked by signature
 * and per-file MD5 before the file list is stored on mainApp. The screen closes only when its own
 * flow is done, the home WebView has reported ready through a local broadcast, and no error dialog
 * is showing.
 */
package com.zalreria.ksrcb.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.zalreria.ksrcb.base.BaseActivity;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.entity.AdPreference;
import com.zalreria.ksrcb.entity.AppUpdateInfo;
import com.zalreria.ksrcb.guide.ViewPagerActivity;
import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.HttpPostUtils;
import com.zalreria.ksrcb.utils.RSASignature;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;
import com.zalreria.ksrcb.utils.ZipFileUtils;
import com.zalreria.ksrcb.view.HorizontalProgressBar;
import com.zalreria.venus.utils.AppUtils;
import com.zalreria.venus.utils.FileUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.venus.utils.MD5Util;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.venus.utils.ToastUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.File;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * @ClassName: SplashScreenActivity
 * @Description: 入口页面 splash加载
 */
public class SplashScreenActivity extends BaseActivity {
    /**
     * Built in the instance initializer further down, so it exists before onCreate runs. It is
     * bound to the looper of the thread that constructs the activity, and each HANDLE_ message it
     * receives starts one startup step there.
     */
    @SuppressLint("HandlerLeak")
    Handler mainHandler;
    /**
     * Kept as a field so onDestroy unregisters the same instance that registerBroadcast added.
     */
    private ActionReceiver actionReceiver;
    /**
     * Set in initBuildConfig to the shared Download folder, ending in a slash. Used both for the
     * startup ad image lookup and as the save folder for resource zip downloads.
     */
    private String downFileDir;

    /**
     * Message codes for mainHandler; each one maps to one case in its switch.
     * INSTALL_PACKAGES_REQUESTCODE is not a message but the request code matched in
     * onActivityResult.
     */
    private final int HANDLE_GET_RESOURCE_VERSION = 10000;
    private final int HANDLE_DO_APPVER_UPDATE = 10001;
    private final int HANDLE_CHECK_RESOURCE_UPDATE = 10002;
    private final int HANDLE_DO_RESOURCE_UPDATE = 10003;
    private final int HANDLE_VERIFY_RESOURCE_SIGN = 10004;
    private final int HANDLE_SPLASH_FINISH = 10005;
    private final int INSTALL_PACKAGES_REQUESTCODE = 10007;

    /**
     * Becomes true only when HANDLE_SPLASH_FINISH is handled. Until then the back key is swallowed
     * and finishSplashScreen does nothing.
     */
    boolean isSplashLoadFinish = false;
    /**
     * Set by the first error dialog and never cleared, so later errors do not stack more dialogs
     * and finishSplashScreen will not close the screen behind a dialog.
     */
    private boolean isDialogViewShow = false;
    HorizontalProgressBar downProgBar;

    //SSL Factory Check
    boolean isSSLCheck = false;

    //DevH5Res
    Map<String, Object> resInfoMap;
    /**
     * Sum of apkSize over every module marked for download; it is the denominator of the overall
     * progress. For example, two modules of 300000 and 500000 give 800000.
     */
    int resourceSumSize = 0;
    /**
     * Sizes of modules already downloaded and unpacked, added after each success so progress
     * carries on from where the last module stopped.
     */
    int resourceCurSize = 0;
    /**
     * Position in updateResourceList that doH5ResourceUpdate handles next; reset to 0 whenever the
     * resource check is restarted.
     */
    int resourceUpdateIndex = 0;
    /**
     * Set by the security dialog's reload button so checkH5ResourceUpdate treats every local
     * module as version "0.0.1"; cleared once all modules verify.
     */
    boolean reloadResource = false;

    //AppVerUpdate
    File mFile;

    /**
     * Order matters: initBuildConfig sets downFileDir and mainApp.sslSocketFactory before the
     * permission callback can reach doSplashLogic, which reads the factory. The receiver is
     * registered before any request, so a homeReady broadcast sent during startup can be
     * delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        TextView verode_tv = (TextView) findViewById(R.id.splash_version_tv);
        verode_tv.setText("Version " + AppUtils.getAppVersionName(context));

        downProgBar = (HorizontalProgressBar) findViewById(R.id.hori_progressbar);
        // Hidden until a download reports onStarted.
        downProgBar.setVisibility(View.GONE);

        initBuildConfig();
        registerBroadcast();
        requestRuntimePermissionAndDoLogic();
    }

    /**
     * Picks the UI language. With no stored LANG, the device country decides. A stored "TW" or
     * "CN" also switches the resources locale. Any other stored value leaves
     * CBuildConfig.systemlanguage and the locale untouched.
     */
    private void initBuildConfig() {
        SharedPreferences sp = context.getSharedPreferences("language", Context.MODE_PRIVATE);
        String language = sp.getString("LANG", "");

        if (StringUtils.isEmpty(language)) {
            // Device country "HK", "TW" or "MO" gives 2; any other country, for example "US",
            // gives 1.
            if(!("TW".equals(Locale.getDefault().getCountry())||"HK".equals(Locale.getDefault().getCountry())||"MO".equals(Locale.getDefault().getCountry()))){
                CBuildConfig.systemlanguage = 1; // 简体中文
                LogUtil.w("简体中文  " + Locale.getDefault().getCountry());
            }else{
                CBuildConfig.systemlanguage = 2; // 繁体中文
                LogUtil.w("繁体中文  " + Locale.getDefault().getCountry());
            }
        } else {
            Resources resources = getResources();// Get current resources
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            LogUtil.w(Locale.getDefault().getCountry());
            if ("TW".equals(language)) {
                LogUtil.w("繁体中文  " + language);
                CBuildConfig.systemlanguage = 2;
                config.locale = Locale.TRADITIONAL_CHINESE;
                resources.updateConfiguration(config, dm);
            } else if ("CN".equals(language)) {
                LogUtil.w("简体中文  " + Locale.getDefault().getCountry());
                CBuildConfig.systemlanguage = 1;
                config.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(config, dm);
            }
        }

        // May come back null; doSplashLogic checks for that and shows the SSL error dialog instead
        // of making requests.
        mainApp.sslSocketFactory =
                HttpPostUtils.getSSLSocketFactory(SplashScreenActivity.this);

        HttpPostUtils.setHostnameVerifyer();

        x.Ext.setDebug(false); // 是否输出debug日志

        // Every resource path is built under this internal files folder: the html module's digest
        // sits at its root, and the other modules live under /app/<module>/.
        String cache_dir = getFilesDir().getPath();
        mainApp.rscCacheDir = cache_dir;

        DisplayMetrics dm2 = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm2);
        // Stored as width*height in pixels, for example "1080*1920".
        String deviceRatio = dm2.widthPixels + "*" + dm2.heightPixels;
        LogUtil.e("deviceRatio:" + deviceRatio);
        mainApp.setDeviceRatio(deviceRatio);
        downFileDir = Environment.getExternalStorageDirectory().toString() + "/Download/";
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this process through
     * that manager reach the receiver.
     */
    private void registerBroadcast() {
        actionReceiver = new SplashScreenActivity.ActionReceiver();
        IntentFilter filter2 = new IntentFilter("com.zalreria.home.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    /**
     * True for two seconds after the first back press once startup has finished.
     */
    boolean isExit = false;

    /**
     * The first press shows a toast and starts a Timer that clears isExit after 2000 ms on the
     * timer's own thread. A second press inside that window calls mainApp.exit().
     */
    private void doExitbyDoubleClick() {
        if (!isExit) {
            isExit = true;
            ToastUtils.show(context, "再按一次退出程序");
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            mainApp.exit();
        }
    }

    {
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_GET_RESOURCE_VERSION:
                        getResourceVersion();
                        break;
                    case HANDLE_DO_APPVER_UPDATE:
                        doAppVersionUpdate();
                        break;
                    case HANDLE_CHECK_RESOURCE_UPDATE:
                        checkH5ResourceUpdate();
                        break;
                    case HANDLE_DO_RESOURCE_UPDATE:
                        doH5ResourceUpdate();
                        break;
                    case HANDLE_VERIFY_RESOURCE_SIGN:
                        verifyH5ResourceSign();
                        break;
                    case HANDLE_SPLASH_FINISH:
                        // Tells the home side to start its WebView, then tries to close. If the
                        // WebView has not yet reported homeReady, the receiver's later call to
                        // finishSplashScreen completes the close.
                        isSplashLoadFinish = true;
                        sendBroadcastToHome("ACTION_START_WEBVIEW", "");
                        finishSplashScreen();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    // 当我们按下的是返回按钮的时候
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Before startup finishes, returning true consumes every key, so back presses do nothing.
        // After it, back goes to the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSplashLoadFinish) {
            LogUtil.e("exit app");
            doExitbyDoubleClick();
            return false;
        }

        return true;
    }

    /**
     * Reached from two paths, the HANDLE_SPLASH_FINISH message and the homeReady broadcast, and
     * only the later of the two passes all three checks. It then opens the ad page, adds the guide
     * page on the first run of a new version, tells the home side it is ready, and finishes.
     */
    final void finishSplashScreen() {
        //mainApp.isWebViewLoadFinish 数据加载完成
        if (!isDialogViewShow && mainApp.isWebViewLoadFinish && isSplashLoadFinish) {
            startAdPage();
            if (isFirstStart()) {
                showGuidePage();
            }
            sendBroadcastToHome("homeReady", "");
            finish();
        }
    }

    /**
     * 加载启动页
     */
    private void startAdPage() {
        // The ad image is looked up in downFileDir under the last path segment of its URL, so
        // ".../img/ad1.png" is read from downFileDir + "ad1.png".
        String picturePath = AdPreference.getInstance().getStartupAdPage().getPicUrl();
        String imageName = getImageName(picturePath);
        String filePath = downFileDir + imageName;
        File file = new File(filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // The ad page opens only when the file exists and decodes to a bitmap. An existing file
        // that fails to decode is deleted, so it is not tried again on the next launch.
        if (file.exists() && bitmap != null) {
            Intent intent = new Intent(SplashScreenActivity.this, StartupAdPageActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (file.isFile()) {
                deleteFile(new File(filePath));
            }
            setContentView(R.layout.splash_screen);
        }
    }

    /**
     * Recurses into directories. Exceptions are printed and swallowed so a failed delete does not
     * interrupt startup.
     */
    private void deleteFile(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                    f.delete();
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns the text after the last '/'. For example, "a/b/c.jpg" gives "c.jpg", a string
     * without '/' is returned whole, and "a/b/" gives "b" because split drops trailing empty
     * parts. Null or empty input gives "".
     */
    private String getImageName(String picturePath) {
        String imageName = "";
        if (picturePath != null && !picturePath.equals("")) {
            String[] aa = picturePath.split("/");
            imageName = aa[aa.length - 1];
        }
        return imageName;
    }

    /**
     * Compares the installed version name with the one saved under "Version", which defaults to
     * "0.0.1". When the installed one is higher, it saves it at once with commit and returns true.
     * So only the first call after an install or upgrade returns true, and every later call
     * returns false.
     */
    public boolean isFirstStart() {
        String lastVersion = AppUtils.getAppVersionName(this);// 获取最新版本号
        LogUtil.w("lastVersion:" + lastVersion);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentVersion = pref.getString("Version", "0.0.1");
        LogUtil.w("currentVersion:" + currentVersion);
        if (StringUtils.compareVersions(lastVersion, currentVersion) > 0) {
            // 如果当前版本大于上次版本，该版本属于首次启动
            pref.edit().putString("Version", lastVersion).commit();// 将当前版本号存入SharedPreferences中
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Title: showGuidePage
     * @Description: 显示引导页面
     */
    private void showGuidePage() {
        Intent intent = new Intent();
        intent.setClass(SplashScreenActivity.this, ViewPagerActivity.class);
        startActivity(intent);
    }

    /**
     * Only the first call shows a dialog. Its button broadcasts ACTION_EXIT_APP to the home side
     * and finishes this screen.
     */
    final void showErrorDialogAndExit(String message) {
        if (!isDialogViewShow) {
            isDialogViewShow = true;
            String title = context.getString(R.string.dialog_title_info);
            String button = context.getString(R.string.confirm);
            AlertDialogUtils.
                    showCustomAlertDialog(context, title, message, button, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendBroadcastToHome("ACTION_EXIT_APP", "");
                            finish();
                        }
                    });
        }
    }

    /**
     * All three permissions must be granted; denying any one stops startup with the error dialog.
     */
    private void requestRuntimePermissionAndDoLogic() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS};
        executeRequestPermissionTask(permissions, new RuntimePermissionManager.RequestPermissionCallback() {
            @Override
            public void onCallback(String[] permission, int[] grantResult, boolean allGranted) {
                if (allGranted) {
                    doSplashLogic();
                } else {
                    showErrorDialogAndExit("必须允许权限才能使用手机银行");
                }
            }
        });
    }

    //Splash logic
    final void doSplashLogic() {
        // Requests the app version from the server and passes the raw response to
        // checkAppVersionUpdate. Errors are mapped to dialogs, with one retry allowed on an SSL
        // failure.
        if (mainApp.sslSocketFactory == null) {
            showErrorDialogAndExit(getString(R.string.dialog_msg_ssl_error));
            return;
        }

        HttpPostUtils.doHttpPostAppVersion(context, new RequestCallBackImpl() {
            @Override
            public void onSuccess(String result) {
                checkAppVersionUpdate(result);
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {

                LogUtil.w("onError:" + arg0.getMessage());
                LogUtil.w("onError:  " + arg0.getClass().toString());
                // Classes are compared with equals, so only these exact exception classes match;
                // subclasses fall through to the generic timeout message.
                if (arg0.getClass().equals(UnknownHostException.class)) {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_error));
                } else if (arg0.getClass().equals(HttpException.class)) {
                    int code = ((HttpException) arg0).getCode();
                    if (code == 404) {
                        showErrorDialogAndExit("404:Not Found");
                    } else if (code == 403) {
                        showErrorDialogAndExit("403:Forbidden");
                    } else if (code == 408) {
                        showErrorDialogAndExit("408:Request Timeout");
                    } else if (code == 500) {
                        showErrorDialogAndExit(getString(R.string.dialog_msg_network_info));
                    } else if (code == 503) {
                        showErrorDialogAndExit(getString(R.string.dialog_msg_network_info));
                    } else {
                        showErrorDialogAndExit(code + ":" + getString(R.string.dialog_msg_network_timeout));
                    }
                } else if (arg0.getClass().equals(SSLPeerUnverifiedException.class)) {
                    //发生主机名验证错误
                    if (!isSSLCheck) {
                        isSSLCheck = true;
                        mainApp.sslSocketFactory = null;
                        mainApp.sslSocketFactory =
                                HttpPostUtils.getSSLSocketFactoryOld(SplashScreenActivity.this);
                        doSplashLogic();
                    } else {
                        showErrorDialogAndExit(getString(R.string.dialog_msg_hostname_error));
                    }
                } else if (arg0.getClass().equals(CertPathValidatorException.class)) {
                    //发生证书链验证错误
                    if (!isSSLCheck) {
                        // Same single retry as the hostname case, using the shared isSSLCheck
                        // flag.
                        isSSLCheck = true;
                        mainApp.sslSocketFactory = null;
                        mainApp.sslSocketFactory =
                                HttpPostUtils.getSSLSocketFactoryOld(SplashScreenActivity.this);
                        doSplashLogic();
                    } else {
                        showErrorDialogAndExit(getString(R.string.dialog_msg_certpath_error));
                    }

                } else if (arg0.getClass().equals(SSLHandshakeException.class)) {
                    // Same single retry for a handshake failure; the flag is shared, so any
                    // earlier SSL retry already counts.
                    if (!isSSLCheck) {
                        isSSLCheck = true;
                        mainApp.sslSocketFactory = null;
                        mainApp.sslSocketFactory =
                                HttpPostUtils.getSSLSocketFactoryOld(SplashScreenActivity.this);
                        doSplashLogic();
                    } else {
                        showErrorDialogAndExit(getString(R.string.dialog_msg_ssl_error));
                    }

                } else {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_timeout));
                }

            }
        });
    }


    /**
     * A missing _Return defaults to "000000" and is treated as success. Any other code skips the
     * app update step and goes straight to the resource check, whatever runMode is.
     */
    final void checkAppVersionUpdate(String result) {
        LogUtil.e("HANDLE_SPLASH -- checkAppVersionUpdate");

        String sCode = JSONUtils.getString(result, "_Return", "000000");

        if ("000000".equals(sCode)) {
            mainApp.appUpInfo = parseAppUpInfo(result);
            if (mainApp.appUpInfo != null) {
                String verName = AppUtils.getAppVersionName(this);
                // 强制更新
                if (StringUtils.compareVersions(verName, mainApp.appUpInfo.appApkForVer) < 0) {
                    showForceUpdateDialog();
                } // 提示更新
                else if (StringUtils.compareVersions(verName, mainApp.appUpInfo.appApkLastVer) < 0) {
                    showAppUpdateDialog();
                } // 无更新
                else {
                    // runMode 0 goes on to the resource version check; any other value skips the
                    // resource steps and finishes at once.
                    if (CBuildConfig.runMode == 0) {
                        mainHandler.sendEmptyMessage(HANDLE_GET_RESOURCE_VERSION);
                    } else {
                        mainHandler.sendEmptyMessage(HANDLE_SPLASH_FINISH);
                    }
                }

            } else {
                // No message is sent here, so startup stops at the server data error dialog.
                AlertDialogUtils.showSrvDataErrDialog(context, "AppUpdateInfo");
            }

        } else {
            mainHandler.sendEmptyMessage(HANDLE_GET_RESOURCE_VERSION);
        }

    }

    /**
     * Fetches the resource module versions. Errors use the same mapping as the app version
     * request, but with no SSL retry, and 503 falls into the generic code-plus-timeout message.
     */
    final void getResourceVersion() {
        //Get Resource Version
        HttpPostUtils.doHttpPostResVerion(context, new RequestCallBackImpl() {
            @Override
            public void onSuccess(String result) {
                LogUtil.e("HANDLE_SPLASH -- checkResVersionUpdate");
                // The map may be null; checkH5ResourceUpdate then shows a data error instead of
                // going on.
                resInfoMap = parseResUpInfo(result);
                mainHandler.sendEmptyMessage(HANDLE_CHECK_RESOURCE_UPDATE); //check update info
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {


                LogUtil.w("onError:" + arg0.getMessage());
                LogUtil.w("onError:  " + arg0.getClass().toString());
                if (arg0.getClass().equals(UnknownHostException.class)) {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_error));
                } else if (arg0.getClass().equals(HttpException.class)) {
                    int code = ((HttpException) arg0).getCode();
                    if (code == 404) {
                        showErrorDialogAndExit("404:Not Found");
                    } else if (code == 403) {
                        showErrorDialogAndExit("403:Forbidden");
                    } else if (code == 408) {
                        showErrorDialogAndExit("408:Request Timeout");
                    } else if (code == 500) {
                        showErrorDialogAndExit("500:Internal Server");
                    } else {
                        showErrorDialogAndExit(code + ":" + getString(R.string.dialog_msg_network_timeout));
                    }
                } else if (arg0.getClass().equals(SSLPeerUnverifiedException.class)) {
                    //发生主机名验证错误
                    showErrorDialogAndExit(getString(R.string.dialog_msg_hostname_error));
                } else if (arg0.getClass().equals(CertPathValidatorException.class)) {
                    //发生证书链验证错误
                    showErrorDialogAndExit(getString(R.string.dialog_msg_certpath_error));
                } else if (arg0.getClass().equals(SSLHandshakeException.class)) {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_ssl_error));
                } else {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_timeout));
                }

            }
        });

    }

    /**
     * Reads result, then its MobileVersions array, then parses the first element as an object.
     * Returns null when result is empty, the array is missing or empty (getString(0) throws and is
     * caught), the element is empty or it fails to parse. Missing fields become "" through
     * optString.
     */
    private AppUpdateInfo parseAppUpInfo(String result) {
        AppUpdateInfo appUpInfo = null;
        try {
            String resultStr = JSONUtils.getString(result, "result", "");
            if (!StringUtils.isEmpty(resultStr)) {
                JSONArray dEvtEntities =
                        JSONUtils.getJSONArray(resultStr, "MobileVersions", null);
                if (dEvtEntities != null) {
                    String appUpJson = dEvtEntities.getString(0);
                    if (!StringUtils.isEmpty(appUpJson)) {
                        JSONObject devtInfo = null;
                        try {
                            devtInfo = new JSONObject(appUpJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return appUpInfo;
                        }
                        appUpInfo = new AppUpdateInfo();
                        appUpInfo.appApkForVer = devtInfo.optString("compatibility");
                        appUpInfo.appApkLastVer = devtInfo.optString("version");
                        appUpInfo.appApkUrl = devtInfo.optString("url");
                        appUpInfo.appApkDesc = devtInfo.optString("content");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appUpInfo;
    }

    /**
     * The Version field holds one entry per resource; keys starting with "H5" are modules, and
     * each value is that module's JSON text.
     */
    final Map<String, Object> parseResUpInfo(String result) {
        String resInfo = JSONUtils.getString(result, "Version", "");
        return JSONUtils.parseKeyAndValueToMap(resInfo);
    }

    /**
     * Offers only two choices, update or exit, so startup cannot continue on an older version.
     */
    private void showForceUpdateDialog() {

        View.OnClickListener nextClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler.sendEmptyMessage(HANDLE_DO_APPVER_UPDATE);
            }
        };

        View.OnClickListener exitClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mainApp.exit();
            }
        };

        AlertDialogUtils.showButtonCustomDialog(SplashScreenActivity.this,
                getString(R.string.dialog_title_ver_update), mainApp.appUpInfo.appApkDesc,
                getString(R.string.update_now), getString(R.string.exit),
                nextClick, exitClick);
    }

    /**
     * "Later" takes the same continuation as the no-update branch of checkAppVersionUpdate.
     */
    private void showAppUpdateDialog() {
        View.OnClickListener nextClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler.sendEmptyMessage(HANDLE_DO_APPVER_UPDATE);

            }
        };
        View.OnClickListener laterClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CBuildConfig.runMode == 0) {
                    mainHandler.sendEmptyMessage(HANDLE_GET_RESOURCE_VERSION);
                } else {
                    mainHandler.sendEmptyMessage(HANDLE_SPLASH_FINISH);
                }

            }
        };
        AlertDialogUtils.showButtonCustomDialog(SplashScreenActivity.this,
                getString(R.string.dialog_title_ver_update), mainApp.appUpInfo.appApkDesc,
                getString(R.string.update_now), "稍后更新", nextClick, laterClick);
    }

    /**
     * Downloads the APK from appApkUrl. onSuccess keeps the file in mFile so onActivityResult can
     * try the install again after the settings screen. Any download error ends startup with the
     * timeout dialog.
     */
    final void doAppVersionUpdate() {
        LogUtil.w("HANDLE_SPLASH -- doAppVersionUpdate");
        String downPath = mainApp.appUpInfo.appApkUrl;

        RequestParams params = new RequestParams(downPath);
        params.setAutoRename(true);
        params.setAutoResume(false);
        // The app's own folder, which other apps can't write, so the APK can't be swapped before install.
        params.setSaveFilePath(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/");// 下载路径
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                mFile = result;
                checkIsAndroidO(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                downProgBar.setVisibility(View.GONE);
                LogUtil.w("onError:" + ex.getMessage());
                showErrorDialogAndExit(getString(R.string.dialog_msg_network_timeout));
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                downProgBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {


                // Multiplies in long before dividing and casting, so 2500000 of 10000000 bytes
                // gives 25.
                int curProgress = (int) (100 * current / total);
                downProgBar.setProgress(curProgress);
                LogUtil.w("current:" + current + " total" + total + " curProgress:" + curProgress);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 检查是不是android O
     */
    final void checkIsAndroidO(final File result) {
        // From Android O the app must be allowed to install unknown apps. If it is not, it asks;
        // on refusal it shows a dialog that opens the system setting, and returning from there
        // calls this method again with mFile. Older versions install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                installApk(result);//安装应用的逻辑
            } else {
                //请求安装未知应用来源的权限
                executeRequestPermissionTask(Manifest.permission.REQUEST_INSTALL_PACKAGES, new RuntimePermissionManager.RequestPermissionCallback() {
                    @Override
                    public void onCallback(String[] permission, int[] grantResult, boolean allGranted) {
                        if (allGranted) {
                            installApk(result);
                        } else {
                            showInstallDialog();
                        }
                    }
                });

            }
        } else {
            installApk(result);
        }
    }

    /**
     * 安装应用对话框
     */
    final void showInstallDialog() {
        // The settings button opens the unknown-sources screen for a result handled in
        // onActivityResult; the other button calls mainApp.exit().
        AlertDialogUtils.showButtonCustomDialog(this, getString(R.string.dialog_title_info),
                getString(R.string.dialog_msg_set_install_permission),
                getString(R.string.setting), getString(R.string.exit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        startActivityForResult(intent, INSTALL_PACKAGES_REQUESTCODE);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainApp.exit();
                    }
                });
    }

    /**
     * 安装应用
     */
    final void installApk(File result) {
        // Up to API 23 the installer gets a file URI. Above that it gets a FileProvider content
        // URI with read permission. The authority must match a provider declared in the manifest,
        // and getUriForFile throws IllegalArgumentException for a file outside its configured
        // paths. mainApp.exit() runs right after the installer is started.
        downProgBar.setProgress(100);
        downProgBar.setVisibility(View.GONE);
        File file = result;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT <= 23) {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // setFlags replaces the flags rather than adding to them, so this branch carries only
            // the read grant.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, "com.yitong.ksrcb.mbank.android.provider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        mainApp.exit();
    }

    /**
     * Builds updateResourceList from every H5 key. For each module it reads the local version. If
     * the server's is newer, it first unpacks the bundled asset zip and reads the version again.
     * Only a module still behind is marked for download and has its apkSize added. It then starts
     * the download pass, or goes straight to verification when nothing needs downloading.
     */
    final void checkH5ResourceUpdate() {

        LogUtil.e("HANDLE_SPLASH -- checkH5ResourceUpdate");

        if (resInfoMap != null) {
            updateResourceList = new ArrayList<Map<String, Object>>();

            // Module names come from the rest of the key, lower-cased: "H5Html" gives "html", and
            // "H5Native.ios" gives "native.ios".
            int resourceKeyLen = "H5".length();

            for (String key : resInfoMap.keySet()) {
                if (key.substring(0, resourceKeyLen).equals("H5")) {
                    String resInfo = (String) resInfoMap.get(key);
                    Map<String, Object> modRes = JSONUtils.parseKeyAndValueToMap(resInfo);

                    String digestPath = "";
                    String reScVersion = "";
                    String serVersion = JSONUtils.getString(resInfo, "version", "");
                    // A missing server version aborts the whole check after the dialog; no further
                    // message is sent.
                    if (StringUtils.isEmpty(serVersion)) {
                        AlertDialogUtils.showSrvDataErrDialog(SplashScreenActivity.this, "version");
                        return;
                    }

                    String module = key.substring(resourceKeyLen).toLowerCase(Locale.US);
                    // Non-html modules keep their version in app/<module>/cc_digest.txt. The html
                    // module's digest sits at the cache root, so its reading replaces this one.
                    String resourcePath = mainApp.rscCacheDir + "/app/" + module + "/cc_digest.txt";
                    reScVersion = getRescVersion(resourcePath);
                    if (module.equals("html")) {
                        digestPath = mainApp.rscCacheDir + "/cc_digest.txt";
                        reScVersion = getRescVersion(digestPath);
                    }
                    //  删掉重新加载数据
                    if (reloadResource) {
                        reScVersion = "0.0.1";
                    }
                    // Example: server 1.2.0 and local 1.1.0 unpack the bundled zip. If its digest
                    // says 1.2.0, no download follows; if it says 1.1.5, the module is still
                    // marked for download below.
                    if (StringUtils.compareVersions(serVersion, reScVersion) > 0) {
                        obtainAssetsZip(module);
                        resourcePath = mainApp.rscCacheDir + "/app/" + module + "/cc_digest.txt";
                        reScVersion = getRescVersion(resourcePath);
                        if (module.equals("html")) {
                            digestPath = mainApp.rscCacheDir + "/cc_digest.txt";
                            reScVersion = getRescVersion(digestPath);
                        }
                    }

                    LogUtil.w("module:" + module + " curversion:" + reScVersion + " server:" + serVersion);
                    modRes.put("MODULE", module);
                    if (StringUtils.compareVersions(serVersion, reScVersion) > 0) {
                        modRes.put("MODULE_UPDATE", "1");
                        String apkSize = JSONUtils.getString(resInfo, "apkSize", "");
                        if (StringUtils.isEmpty(apkSize)) {
                            AlertDialogUtils.showSrvDataErrDialog(SplashScreenActivity.this, "apkSize");
                            return;
                        }
                        // apkSize must be an integer string; parseInt throws on anything else.
                        resourceSumSize += Integer.parseInt(apkSize);
                    } else {
                        modRes.put("MODULE_UPDATE", "0");
                    }

                    updateResourceList.add(modRes);
                }
            }

            // With nothing to download, verification runs directly in this call instead of through
            // the handler.
            if (resourceSumSize > 0) {
                mainHandler.sendEmptyMessage(HANDLE_DO_RESOURCE_UPDATE);
            } else {
                verifyH5ResourceSign();
            }

        } else {

            AlertDialogUtils.showSrvDataErrDialog(SplashScreenActivity.this, "H5ResourceInfo");
        }

    }

    /**
     * 解析本地文件
     */
    public String getRescVersion(String path) {
        // A missing or unreadable digest gives "0.0.1", so any newer server version counts as an
        // update. A file without a version field gives "".
        StringBuilder builder = FileUtils.readFile(path, "utf-8");
        if (builder == null) {
            return "0.0.1";
        } else {
            return JSONUtils.getString(builder.toString(), "version", "");
        }
    }

    /**
     * 导出assets下的zip 文件到本地存储
     */
    private void obtainAssetsZip(String moduleName) {

        // Lists assets/www and unpacks only the zip whose derived module name equals moduleName.
        // The html zip goes straight into rscCacheDir/app/; any other module's folder is cleared
        // first and the zip is unpacked into it. Errors are printed and swallowed, and the
        // caller's version reread then decides whether a download is needed.
        try {
            AssetManager assetManager = getAssets();
            String path = "www";
            String basePath = mainApp.rscCacheDir + "/app/";
            String[] fileNames = assetManager.list(path);
            if (fileNames != null) {
                for (String ff : fileNames) {
                    path = "www/" + ff;
                    String fff = ff.toString();
                    // 文件名中最后一个"_"之后、".zip"之前的部分为模块名
                    int index = fff.lastIndexOf("_");
                    // With no underscore, or only one at the very start, the name is just the file
                    // name minus its last four characters: "html.zip" gives "html", and "_x.zip"
                    // gives "_x".
                    if (index <= 0) {
                        fff = fff.substring(0, fff.length() - 4);
                    } else {
                        fff = fff.substring(index + 1, fff.length() - 4);
                    }

                    // A bundled zip named for "ios", such as "pkg_ios.zip", is matched to the
                    // module "native.ios".
                    if (fff.equalsIgnoreCase("ios")) {
                        fff = "native.ios";
                    }


                    if (fff.equals(moduleName)) {
                        InputStream is = assetManager.open(path);
                        if (fff.equals("html")) {
                            ZipFileUtils.unZipAsset(is, basePath);
                        } else {
                            clearResourceFile(mainApp.rscCacheDir + "/app/" + fff);
                            ZipFileUtils.unZipAsset(is, basePath + fff);
                        }
                    }
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 删除本地文件
     */
    final void clearResourceFile(String FileName) {
        File fileDel = new File(FileName);
        if (fileDel.exists()) {
            deleteDirectory(fileDel);
        }
    }

    /**
     * 删除文件夹
     */
    private void deleteDirectory(File filePath) {
        // Deletes children before their folder, because File.delete removes a directory only when
        // it is empty.
        if (filePath.isFile()) {
            filePath.delete();
        } else if (filePath.isDirectory()) {
            File[] fileList = filePath.listFiles();
            if (fileList == null || fileList.length == 0) {
                filePath.delete();
            } else {
                for (int i = 0; i < fileList.length; i++) {
                    deleteDirectory(fileList[i]);
                }
                filePath.delete();
            }
        }
    }

    /**
     * One map per H5 module, holding the parsed server fields plus MODULE and MODULE_UPDATE ("1"
     * means download). Filled by checkH5ResourceUpdate and walked in order by doH5ResourceUpdate
     * and verifyH5ResourceSign.
     */
    private List<Map<String, Object>> updateResourceList; //Resource Files updatelist

    /**
     * Handles one list entry per call and posts itself again, so downloads run one after another.
     * When the index reaches the list size, it hands over to verification.
     */
    final void doH5ResourceUpdate() {
        LogUtil.w("HANDLE_SPLASH -- doH5ResourceUpdate");

        LogUtil.e("resourceUpdateIndex " + resourceUpdateIndex + " List " + updateResourceList.size());
        if (resourceUpdateIndex == updateResourceList.size()) {
            mainHandler.sendEmptyMessage(HANDLE_VERIFY_RESOURCE_SIGN);
        } else {
            Map<String, Object> oneFileInfo = updateResourceList.get(resourceUpdateIndex);
            // The map is wrapped in a JSONObject so the JSONUtils getters can read it.
            JSONObject jFileInfo = new JSONObject(oneFileInfo);
            String moduleUpdate = JSONUtils.getString(jFileInfo, "MODULE_UPDATE", "0");
            if (moduleUpdate.equals("0")) {
                resourceUpdateIndex++;
                mainHandler.sendEmptyMessage(HANDLE_DO_RESOURCE_UPDATE);
                return;
            }

            String url = JSONUtils.getString(jFileInfo, "url", "");
            final String module = JSONUtils.getString(jFileInfo, "MODULE", "");

            // Only entries marked "1" get here, and checkH5ResourceUpdate already rejected an
            // empty apkSize for those.
            final int downSize =
                    Integer.parseInt(JSONUtils.getString(jFileInfo, "apkSize", ""));

            LogUtil.w("downsize:" + downSize + " curDownSize:" + resourceCurSize);

            RequestParams params = new RequestParams(url);
            params.setAutoResume(false);
            params.setAutoRename(true);
            params.setSaveFilePath(downFileDir);
            x.http().get(params, new Callback.ProgressCallback<File>() {
                @Override
                public void onCancelled(CancelledException cex) {
                    LogUtil.e("onCancelled");
                }

                @Override
                public void onStarted() {
                    LogUtil.e("onStarted");
                    downProgBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onWaiting() {
                    LogUtil.e("onWaiting");
                }

                @Override
                public void onFinished() {
                    LogUtil.e("onFinished");

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.e("onError");
                    downProgBar.setVisibility(View.GONE);
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_timeout));
                }

                @Override
                public void onSuccess(final File result) {
                    LogUtil.e("onSuccess");

                    downProgBar.setProgress(100);
                    downProgBar.setVisibility(View.GONE);

                    // The html zip unpacks at the cache root, next to its cc_digest.txt. Other
                    // modules have their folder cleared and the zip unpacked into app/<module>.
                    // The downloaded zip is deleted afterwards.
                    if (module.equals("html")) {
                        ZipFileUtils.unzipResourceDir(mainApp.rscCacheDir, result);
                    } else {
                        clearResourceFile(mainApp.rscCacheDir + "/app/" + module);
                        ZipFileUtils.unzipResourceDir(mainApp.rscCacheDir + "/app/" + module, result);
                    }
                    LogUtil.w("file:" + result);
                    //删除下载的zip 包
                    result.delete();
                    resourceCurSize += downSize;
                    resourceUpdateIndex++;
                    mainHandler.sendEmptyMessage(HANDLE_DO_RESOURCE_UPDATE);
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    LogUtil.e("onLoading");
                    {
                        // Overall progress across modules, with the sum cast to int before
                        // multiplying by 100. With a total of 800000, 300000 already done and
                        // 250000 of the current file loaded, it gives 550000*100/800000 = 68.
                        int curProgress = (int) (resourceCurSize + current) * 100 / resourceSumSize;
                        downProgBar.setProgress(curProgress);
                        LogUtil.e("curProgress " + curProgress);
                    }
                }
            });
        }


    }

    /**
     * Checks every module in updateResourceList, not only the downloaded ones. A missing digest or
     * signature file restarts the resource flow after 500 ms. A failed signature or MD5 check
     * shows the security dialog and stops. Only when every module passes is mainApp.digestList
     * complete and the finish message sent.
     */
    final void verifyH5ResourceSign() {
        LogUtil.e("HANDLE_SPLASH -- verifyH5ResourceSign");

        // Replaced on each run, so a restarted verification does not keep entries from an earlier
        // pass.
        mainApp.digestList = new ArrayList<Map<String, Object>>();
        for (int index = 0; index < updateResourceList.size(); ++index) {
            Map<String, Object> oneFileInfo = updateResourceList.get(index);
            JSONObject jFileInfo = new JSONObject(oneFileInfo);
            String module = JSONUtils.getString(jFileInfo, "MODULE", "");
            String prefix = "";
            String digestPath = "";
            String signaturePath = "";

            if (module.equals("html")) {
                prefix = mainApp.rscCacheDir + "/";
                digestPath = prefix + "cc_digest.txt";
                signaturePath = prefix + "cc_signature.txt";
            } else {
                prefix = mainApp.rscCacheDir + "/app/" + module + "/";
                digestPath = prefix + "cc_digest.txt";
                signaturePath = prefix + "cc_signature.txt";
            }

            StringBuilder buildert = FileUtils.readFile(digestPath, "utf-8");
            StringBuilder builderv = FileUtils.readFile(signaturePath, "utf-8");

            if (buildert != null && builderv != null) {
                String digestContent = buildert.toString();
                String signatureContent = builderv.toString();

                if (digestContent == null || signatureContent == null) {
                    resourceUpdateIndex = 0;
                    mainHandler.sendEmptyMessageDelayed(HANDLE_GET_RESOURCE_VERSION, 500);
                    return;
                }

                // Despite its name, Error is true when the signature check passes.
                boolean Error = verifySignForDigestFile(digestPath, signaturePath);

                if (!Error) {
                    Log.e("MobileBankAndroid", "Error =" + Error + "/prefix =" + prefix);
                    showInterpolateDialog();
                    return;
                } else {
                    String digest =
                            JSONUtils.getString(FileUtils.readFile(digestPath, "utf-8").toString(), "source", "");

                    if (jFileInfo == null || digest == null) {
                        showInterpolateDialog();
                        return;
                    }

                    List<Map<String, Object>> fileList = JSONUtils.parseKeyAndValueToList(digest);
                    // False means a file's MD5 did not match; the security dialog is already
                    // showing, so verification stops here.
                    if (!updateListUrlInfo(fileList, module, prefix)) {
                        return;
                    }
                    mainApp.digestList.addAll(fileList);
                }
            } else {
                // Restarts from the version request after 500 ms with the index reset, since this
                // module's files are not on disk yet.
                resourceUpdateIndex = 0;
                mainHandler.sendEmptyMessageDelayed(HANDLE_GET_RESOURCE_VERSION, 500);
                return;
            }
        }
        reloadResource = false;
        mainHandler.sendEmptyMessage(HANDLE_SPLASH_FINISH);
        return;
    }

    /**
     * Reads both files again and returns false if either cannot be read. Otherwise it returns
     * RSASignature.doCheck on the digest text and signature text, with the fixed hex string below
     * as the third argument.
     */
    public boolean verifySignForDigestFile(String digestPath, String signaturePath) {

        StringBuilder buildert = FileUtils.readFile(digestPath, "utf-8");
        StringBuilder builderv = FileUtils.readFile(signaturePath, "utf-8");

        if (buildert == null || builderv == null) {
            return false;
        }

        return RSASignature.doCheck(buildert.toString(), builderv.toString(),
                "30819F300D06092A864886F70D010101050003818D0030818902818100A53A424F0A2482235E3214C3E385C9A6BA84F325E771764CBCE2919C7562CFE3C66555119B0495F502A8D82F62CA3ED21EF7F471DB95E232E8909DECF58B35C82CF8302DE9B70DF90FEB56378FAE9FA1C8BD476EF473F2229077742C91010D3C9106F5BCB302D63BCBE86177AA89231E85FB30A405D5F6EE31559BC70C67A4970203010001");
    }

    /**
     * Offers to rebuild the resources or exit. Rebuilding sets reloadResource and zeroes the
     * counters before rerunning the check. Without the reset, the old resourceSumSize would still
     * be above zero, which would start a download pass and skew the progress.
     */
    private void showInterpolateDialog() {
        String title = context.getString(R.string.dialog_title_security);
        String message = context.getString(R.string.dialog_msg_sec_reinstall);
        String resource = context.getString(R.string.dialog_title_resource_update);
        String exit = context.getString(R.string.exit_app);

        View.OnClickListener nextClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadResource = true;
                resourceUpdateIndex = 0;
                resourceSumSize = 0;
                resourceCurSize = 0;
                mainHandler.sendEmptyMessage(HANDLE_CHECK_RESOURCE_UPDATE);
            }
        };

        View.OnClickListener exitClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mainApp.exit();
            }
        };

        AlertDialogUtils
                .showButtonCustomDialog(context, title, message, resource, exit, nextClick,
                        exitClick);
    }

    /**
     * For each file entry it finds the url key, skipping the digest and signature files. It
     * records absUrl and the extension, then rewrites url: html files get "#" appended, and others
     * get a "module/" prefix. The local file's MD5 must equal the entry's digest string exactly,
     * case included. Example: module "account", dir ".../app/account/", url "js/main.js" gives
     * absUrl ".../app/account/js/main.js", extension "js", url "account/js/main.js".
     */
    private boolean updateListUrlInfo(List<Map<String, Object>> list, String module, String dir) {

        MimeTypeMap mine = MimeTypeMap.getSingleton();
        for (Map<String, Object> eachInfo : list) {
            for (String key : eachInfo.keySet()) {
                if (key.equals("url")) {
                    String value = (String) eachInfo.get(key);
                    if (value.equals("cc_digest.txt") || value.equals("cc_signature.txt")) {
                        continue;
                    }
                    String localPath = dir + value;
                    eachInfo.put("absUrl", localPath);

                    String exTension = MimeTypeMap.getFileExtensionFromUrl(value);
                    eachInfo.put("extension", exTension);

                    if (module.equals("html")) {
                        eachInfo.remove(key);

                        eachInfo.put(key, value + "#");
                    } else {
                        eachInfo.remove(key);
                        eachInfo.put(key, module + "/" + value);
                    }

                    String digest = (String) eachInfo.get("digest");
                    File file = new File(dir + value);
                    String md5 = MD5Util.getFileMD5String(file);

                    if (StringUtils.isEmpty(md5) || !md5.equals(digest)) {
                        Log.e("MobileBankAndroid", "error  digest =" + digest + "/md5 =" + md5);
                        showInterpolateDialog();
                        return false;
                    }

                    // Ends the key loop right after the map was changed, so the key-set iterator
                    // is not advanced over a modified map.
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Sends a local broadcast carrying the event name in ACTION_EVENT and the argument in
     * ACTION_PASS_ARGS; used here for ACTION_START_WEBVIEW, homeReady and ACTION_EXIT_APP.
     */
    final void sendBroadcastToHome(String action, String result) {
        Intent intent = new Intent();
        intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
        intent.putExtra("ACTION_PASS_ARGS", result);
        intent.putExtra("ACTION_EVENT", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 广播接收器
    public class ActionReceiver extends BroadcastReceiver {
        /**
         * homeReady marks the WebView as loaded and tries to close the screen; ACTION_TIMEOUT ends
         * startup with the timeout dialog. Other events are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (broadcastAction.equalsIgnoreCase("com.zalreria.home.BROADCAST")) {
                String mAction = intent.getStringExtra("ACTION_EVENT");
                //WebView Load Finished
                if (mAction.equalsIgnoreCase("homeReady")) {
                    mainApp.isWebViewLoadFinish = true;
                    finishSplashScreen();
                } else if (mAction.equalsIgnoreCase("ACTION_TIMEOUT")) {
                    showErrorDialogAndExit(getString(R.string.dialog_msg_network_timeout));
                }
            }
        }
    }

    /**
     * Coming back from the unknown-sources setting, the install check runs again with the saved
     * APK whatever the result code. If install is still not allowed, the permission request and
     * dialog repeat.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUESTCODE: //安装应用的返回
                checkIsAndroidO(mFile);
                break;
        }
    }
}
