/*
 * Process-wide entry point that sets up the underlying ConfigSdk and launches the web container.
 * init(Context) must run before end() or anything else that uses the sdk field; launch() calls it
 * itself when needed. The init overloads taking an Application first set up sharing when a share
 * API instance or app id is given, then do the common init. launch() checks the caller's Bundle
 * through a BankAccountBridge and, when the parameters are complete, starts BrowserActivity for a
 * result with the built app URI. PwdView lets the host plug in its own password entry.
 */
package com.webank.mbank.web;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.wemarket.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.webank.mbank.sdk.ConfigSdk;
import com.webank.mbank.sdk.Logger;
import com.webank.mbank.web.bank.account.BankAccountBridge;
import com.webank.mbank.web.bank.account.BankParams;
import com.webank.mbank.web.debug.ProxyCredentials;
import com.webank.mbank.web.webview.WeBridgeLogger;
import com.webank.share.WebankShareSDK;

/**
 * 集合H5容器和SDK全局的API
 */
public class WeSDK {

    private static WeSDK instance;

    /**
     * Taken from KEY_APP_ID on each successful launch; null before that.
     */
    String appId;

    // The system property webank.svc.url points the SDK at another server (tests: this machine).
    String serverUrl = System.getProperty("webank.svc.url", "https://open.sdk.example/s/web-app/index.html#!/");
    private ConfigSdk sdk;

    private PwdView pwdView;

    /**
     * Restored from each launch Bundle and then asked whether it is ready.
     */
    private StateProvider<BankParams> paramValidator = new BankAccountBridge();

    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_PRODUCT_ID = "product_id";

    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_NONCE = "nonce";

    /**
     * Set at the end of init(Context); launch() reads it to initialise lazily.
     */
    private boolean initialized = false;

    /**
     * 启用调试等级的日志输出
     */
    private void enableDebugLogging() {
        // Raises all three loggers to DEBUG together, and only when ConfigSdk reports
        // isAnrEnabled.
        if (ConfigSdk.getDefault().isAnrEnabled()) {
            WeLog.setLogLevel(Log.DEBUG);
            WeBridgeLogger.setLogLevel(Log.DEBUG);
            Logger.setLevel(Log.DEBUG);
        }
    }

    private void initSdkCore(Context context) {
        Context ctx = context.getApplicationContext();

        sdk.getUserStrategy("YOUR_BUGLY_APP_ID");

        sdk.addCallback(new DeviceInfoProvider(this, ctx));

        String version = "v2.6.5";
        // Drops the leading marker: indexOf('v') is 0, so the substring from 1 gives "2.6.5".
        String sdkVersion = version.substring(version.indexOf('v') + 1);
        Logger.debug("WeSDK", "sdk version=" + sdkVersion);
        sdk.addBuglySdk("YOUR_BUGLY_APP_ID", sdkVersion);

        // Routes this package's Logger through a CrashReporter bound to this SDK.
        com.webank.mbank.web.Logger.setDelegate(new CrashReporter(this));
    }

    private void initRuntime() {
        sdk.enableX5();
    }

    public static synchronized WeSDK getInstance() {
        // Synchronized so that concurrent first calls share one instance.
        if (instance == null) instance = new WeSDK();
        return instance;
    }

    /**
     * 打开debug模式
     */
    public WeSDK debug(boolean enable) {
        // init() calls debug(false) itself, so a debug(true) call only holds when it is made after
        // init.
        ConfigSdk.getDefault().setBuglyEnabled(enable);
        return this;
    }

    /**
     * 关闭不必要的资源
     */
    public void end() {
        // Requires init first, because sdk is null until then.
        sdk.endSdk();
    }

    public ProxyCredentials getNetConfig() {
        return ProxyCredentials.getInstance();
    }

    public PwdView getPwdView() {
        return pwdView;
    }

    public ThemeConfig getThemeConfig(Context context) {
        return ThemeConfig.getDefault(context);
    }

    public ThemeConfig getThemeConfig(Context context, String name) {
        return ThemeConfig.get(context, name);
    }

    public WeSDK init(Context context) {
        sdk = ConfigSdk.getDefault().initContext(context);

        // Resets debug to off on every init, before the debug view state is restored and logging
        // is set up.
        debug(false);

        // 是否开启调试视图
        DebugSdkHandler.restoreDebugSdkState(context);

        initSdkCore(context);

        enableDebugLogging();
        initRuntime();

        initialized = true;
        return this;
    }

    /**
     *
     * @param app
     * @param wxApi 微信SDK实例，如果设置，则表示采用微信分享
     */
    public void init(Application app, IWXAPI wxApi) {
        if (wxApi != null) {
            // Sharing is set up before the common init, and only for a non-null API instance.
            BankConfig.setDebugMode(true);

            WebankShareSDK.init(app, wxApi);
        }
        init(app);
    }

    public void init(Application app, String wxAppId) {
        if (!TextUtils.isEmpty(wxAppId)) {
            BankConfig.setDebugMode(true);

            WebankShareSDK.init(app, wxAppId);
        }
        init(app);
    }

    public void launch(Activity context, Bundle params) {
        Logger.debug("WeSDK","launch examplebank sdk.");
        // Initialises lazily on the first launch, with the Activity as the context.
        if (!initialized) init(context);

        Intent intent = new Intent(context, BrowserActivity.class);
        if (params != null) intent.putExtras(params);

        // 设置用户id到buggly
        if (params != null)
            CrashReport.setUserId(context, params.getString(KEY_USER_ID));

        // Called even with a null Bundle; the validator decides readiness from whatever it
        // restored.
        paramValidator.restoreState(params);
        if (params != null && paramValidator.isReady()) {
            appId = params.getString(KEY_APP_ID);
            // The app URI is whatever the validator builds from serverUrl.
            intent.putExtra("KEY_APP_URI", paramValidator.getValue(serverUrl));
            intent.putExtra("KEY_CONFIG", BankConfig.class);
            intent.putExtra("KEY_DEBUG", ConfigSdk.getDefault().isBuglyEnabled());
            // 103 is the request code the caller receives in onActivityResult.
            context.startActivityForResult(intent, 103);
        } else {
            // Missing or incomplete parameters only show a short toast; nothing is started.
            Toast.makeText(context, "缺少足够的参数", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 外界可以替换 PwdView 有四个参数可用
     */
    public void pwdView(PwdView view) {
        // Stored as it is; getPwdView returns null until this has been called.
        this.pwdView = view;
    }

    public interface PwdView {

        String KEY_AMOUNT = "key_amount";
        String KEY_CARD_NO = "key_card_no";
        String KEY_RANDOM_FACTOR = "key_random_factor";
        String KEY_RANDOM_OTHER = "key_random_other";

        /**
         * @param params {@link #KEY_AMOUNT},{@link #KEY_CARD_NO},{@link #KEY_RANDOM_FACTOR},{@link #KEY_RANDOM_OTHER}
         * @param callback 回调执行结果的接口
         */
        void verify(Activity context, String appId, String pin, Bundle params, WeSDK.ResultCallback callback);

    }

    /**
     * Base for password pages that report through activity results: the callback form of verify
     * does nothing, and subclasses implement the requestCode form.
     */
    public static abstract class AbstractPwdView implements WeSDK.PwdView {

        /** 放在主键位，以便获取输出结果 */
        public static final String RESULT_KEY= "result";
        /** 密码的加密内容 */
        public static final String RESULT_PWD_KEY = "result_pwd";
        /** 密码操作失败的错误信息 */
        public static final String RESULT_MSG_KEY = "result_msg";

        public static void finishWithResult(Activity context, boolean result, String fischerPwd, String message) {
            // Writes into the activity's own launch intent and sets that as the result; it does
            // not call finish().
            Intent data = context.getIntent();
            //返回密码输入的结果
            data.putExtra(RESULT_KEY, result);
            if (result) {
                data.putExtra(RESULT_PWD_KEY, fischerPwd);
            } else {
                data.putExtra(RESULT_MSG_KEY, message);
            }
            // Always RESULT_OK; the outcome travels in RESULT_KEY, with either the password or the
            // message beside it.
            context.setResult(Activity.RESULT_OK, data);
        }

        @Override
        public void verify(Activity context, String appId, String pin, Bundle params, WeSDK.ResultCallback callback) {
        }

        /**
         * 通过onActivityResult回调结果
         */
        public abstract void verify(Activity context, String appId, String pin, Bundle params, int requestCode);
    }

    public static abstract class ResultCallback {

        /**
         * 提供默认实现
         */
        public void onResult(String result) {}

        /**
         * Must be implemented, whereas onResult has an empty default.
         */
        public abstract void onCallback(String result, Bundle data);

    }

}
