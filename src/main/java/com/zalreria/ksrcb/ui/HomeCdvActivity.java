/*
 * Hosts the Cordova web view that runs the web app and connects it to native features: a sliding
 * sidebar, NFC card operations, push notifications, SMS code capture, a network cover view and a
 * startup ad download. Requests come in mostly as local broadcasts on the BROADCAST_SEND action,
 * handled by HomeActionReceiver. Answers go back to the page through NativeToJSEvent calls or
 * through sendBroadcastForPlugin. mainHandler runs a startup chain in which each step posts the
 * next: pending notification, then NFC card info, then push service, then ad page. The shared
 * field cardSecSvcType decides which card operation the next tag dispatch performs, and it stays
 * set until another event changes it.
 */
package com.zalreria.ksrcb.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.a_2;

import com.mividex.driver.config.NfcTransferBuffers;
import com.mividex.driver.nfc.NfcTransceiver;
import com.zalreria.ksrcb.base.BaseCdrActivity;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.entity.AdPreference;
import com.zalreria.ksrcb.network.ConnectionChangeReceiver;
import com.zalreria.ksrcb.utils.AsyncHttpPostUtils;
import com.zalreria.ksrcb.utils.CoverViewUtils;
import com.zalreria.ksrcb.utils.CustomWebViewClient;
import com.zalreria.ksrcb.utils.HttpPostUtils;
import com.zalreria.ksrcb.utils.ICCardLoadUtils;
import com.zalreria.ksrcb.utils.NativeToJSEvent;
import com.zalreria.ksrcb.utils.NfcManager;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.SmsContent;
import com.zalreria.utils.slidingmenu.lib.SlidingMenu;
import com.zalreria.venus.utils.BitmapUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.venus.utils.ToastUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidpn.client.ServiceManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

/**
 * Implements NetEvent so connectivity changes arrive in onNetChange, and SmsGetListener so SMS
 * text observed by SmsContent arrives in OnGetSms.
 */
public class HomeCdvActivity extends BaseCdrActivity implements ConnectionChangeReceiver.NetEvent, SmsContent.SmsGetListener {
    /**
     * Message codes for mainHandler. The first four form a chain: a send-notify message ends by
     * posting send-card-info, which posts start-push-service, which posts the ad-page request on
     * its first run only.
     */
    private final int HANDLE_SEND_MSG_NOTIFY=20000;
    private final int HANDLE_SEND_CARD_INFO=20001;
    private final int HANDLE_START_PUSH_SERVICE=20002;
    private final int HANDLE_REQUEST_FOR_ADPAGE=20003;
    /**
     * These two codes show or hide the unread-message dot in the sidebar, so a background HTTP
     * callback can change the view on the UI thread.
     */
    private final int HANDLE_UPDATE_UNREAD_MSG=20004;
    private final int HANDLE_UPDATE_READ_MSG=20005;
    SlidingMenu slidingMenu;//侧边栏
    /**
     * Holds the layer type saved by the sidebar's open listener, which the close listener puts
     * back on the web view.
     */
    int webViewLayerType=View.LAYER_TYPE_SOFTWARE;
    private NfcAdapter nfcAdapter=null;
    private NfcManager nfcManager=null;
    SystemWebView systemWebView;

    private View loginBtn, logoutBtn;
    private View loginedLayout;
    private ImageView sidebarLogin;
    private TextView sidebarUsername, sidebarId, sidebarReverse;
    private View sidebarFooter;
    private TextView loginTime, loginDevice;
    ImageView sidebarMsgUnread;
    /**
     * Scratch array reused by updateSidebar for both the logout and the showLogin arrays; only its
     * first element is read.
     */
    private JSONArray jsonArray=null;
    /**
     * Both URLs are filled by updateSidebar from a showSideBar broadcast and stay null until then;
     * the login and logout buttons send them to the page as the "url" field.
     */
    String loginUrl=null;
    String logoutUrl=null;
    /**
     * Label/url pairs parsed from the "menus" field of showSideBar. The click listener reads them
     * by position, so their order must match the five fixed sidebar rows.
     */
    List<Map<String, Object>> sidebarList=null;

    /**
     * Selects what handleICCardDisPatch does with a tag: 0 idle (nothing, no reply), 1 read
     * detail, 2 initialise a load with transAmount, 3 credit a load with transDate, transTime and
     * mac2. A dispatch does not reset it; only cancelICNearTo returns it to idle.
     */
    private int cardSecSvcType=0;
    private final int CARD_SEC_SVC_IDLE=0;
    private final int CARD_SEC_SVC_GET_IC_DETAIL=1;
    private final int CARD_SEC_SVC_READ_FOR_LOAD_IC=2;
    private final int CARD_SEC_SVC_CREDIT_FOR_LOAD_IC=3;
    /**
     * Amount string taken unchanged from the initForLoadIC broadcast and passed to
     * ICCardLoadUtils.initLoadCard.
     */
    private String transAmount;
    /**
     * Filled by creditforLoadIC from the TransDate and TransTime keys of the creditForLoadIC
     * arguments.
     */
    private String transDate,transTime;
    private String mac2;
    /** The last intent that may carry a tag: kept apart from mainApp's load intent (avatar photo). */
    private Intent tagIntent;
    /**
     * Created and registered only when the web view starts loading, so uninitEnvConfig checks it
     * for null before unregistering.
     */
    private SmsContent smsContent;

    private ConnectionChangeReceiver connectionReceiver;
    private HomeActionReceiver actionReceiver;
    /**
     * Static field that initEnvConfig sets to this activity.
     */
    public static ConnectionChangeReceiver.NetEvent netEvent;

    /**
     * True between onResume and onPause.
     */
    boolean isForeground=false;
    /**
     * Set when the inactivity countdown finishes. onResume reports it to the page if it was set
     * while the activity was in the background, then clears it.
     */
    boolean isUserStateChange=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEnvConfig();
        initWebView();
        initSlidingMenu();
        initSidebarHeader();
        initSidebarList();
        initSidebarFooter();
        handleTagOperations(getIntent());
        handleNotification();
        startSplashScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back presses go to the page only while this activity is in the foreground; onPause turns
        // this off again.
        appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);
        // Pairs with nfcManager.onPause so NFC handling in NfcManager follows the activity's
        // foreground state.
        nfcManager.onResume();

        isForeground=true;
        // Reports an inactivity timeout that fired while the activity was in the background.
        if(isUserStateChange==true) {
            NativeToJSEvent.doUserState(systemWebView);
        }
        //重置用户活动状态为false
        isUserStateChange=false;

        JSONObject jsonObject=mainApp.getNotifyInfo();
        // handleNotification always stores a JSONObject, empty unless a notification was clicked.
        // Only a notice that holds something starts the chain; sendNotifytoJS sets it to null once
        // sent. The 200 ms delay gives the web view time to be ready before the chain starts.
        if(jsonObject!=null&&jsonObject.length()>0){
            mainHandler.sendEmptyMessageDelayed(HANDLE_SEND_MSG_NOTIFY, 200);
        }
    }


    @Override
    protected void onPause(){
        // Mirrors onResume: stops sending back presses to the page, pauses NFC handling and clears
        // the foreground flag that the idle timer checks.
        super.onPause();
        appView.setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, false);
        nfcManager.onPause();

        isForeground=false;
    }
    @Override
    protected void onNewIntent(Intent intent){
        //当程序仍在运行时由系统调用此函数
        if(nfcAdapter!=null){
            if(nfcAdapter.isEnabled()){
                tagIntent = intent;
                handleICCardDisPatch(intent);
            }
        }
    }


    /**
     * Runs once from onCreate on the launch intent. When NFC is enabled it stores the intent as
     * tagIntent even if the action is not a tag action, so tagIntent is non-null after launch on
     * any device with NFC turned on.
     */
    private void handleTagOperations(Intent intent){
        if(nfcAdapter!=null){
            if(nfcAdapter.isEnabled()){
                tagIntent = intent;
                String action=intent.getAction();
                if(StringUtils.isEmpty(action)==false) {
                    if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                            || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                        //获取卡标签
                        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        // Wraps the tag's IsoDep in an NfcTransceiver and hands it to
                        // NfcTransferBuffers as the transceiver it holds.
                        NfcTransceiver t = new NfcTransceiver();
                        t.setIsoDep(IsoDep.get(tag));
                        NfcTransferBuffers.setTransceiver(t);
                        //获取卡片信息
                        String cardInfo = nfcManager.getCardInfo(tag);
                        mainApp.setNfcCardInfo(cardInfo);
                    }
                }
            }else{
                // Only reached when the device has an NFC adapter that is turned off; on a device
                // with no adapter nothing is shown.
                ToastUtils.show(context,getString(R.string.dialog_msg_open_nfc));
            }
        }
    }
    /**
     * Stores an empty JSONObject unless the app was opened by clicking a push notification, in
     * which case the object holds title, content and url from the intent extras. onResume and
     * sendNotifytoJS check the object's length to decide whether there is anything to deliver.
     */
    private void handleNotification(){
        try {
            Intent intent=getIntent();
            String action=intent.getAction();
            JSONObject notifyInfo=new JSONObject();
            //单击通知消息时才取值
            if ("org.androidpn.client.NOTIFICATION_CLICKED".equals(action)) {
                String notificationId=intent.getStringExtra("NOTIFICATION_ID");
                String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
                String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
                String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
                String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
                LogUtil.w("notificationId:" + notificationId + "notificationApiKey" + notificationApiKey
                        + "notificationTitle" + notificationTitle
                        + "notificationMessage" + notificationMessage
                        + "notificationUri" + notificationUri);
                notifyInfo.put("title", notificationTitle);
                notifyInfo.put("content", notificationMessage);
                notifyInfo.put("url",notificationUri);
            }
            mainApp.setNotifyInfo(notifyInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the card operation chosen by cardSecSvcType against the tag in the intent, with the
     * helper writing its output into buffer. A return code of 0 sends ACTION_FINISH with the
     * buffer text. Any other code sends ACTION_FAILED, for example code 3 with buffer "x" gives
     * {"errCode":3,"errMessage":"x"}. A null intent or the idle type returns with no reply at all.
     */
    private void handleICCardDisPatch(Intent intent){

        if(intent!=null){
            //StringBuffer存储响应到到的数据
            StringBuffer buffer=new StringBuffer();
            int retCode;
            if(cardSecSvcType==CARD_SEC_SVC_GET_IC_DETAIL){
                LogUtil.w("cardSecSvcType1: "+cardSecSvcType);
                retCode=ICCardLoadUtils.readCard(intent, nfcManager,buffer);
                LogUtil.w("retCode: "+retCode+
                        "result: "+buffer);
            }
            else if(cardSecSvcType==CARD_SEC_SVC_READ_FOR_LOAD_IC){
                LogUtil.w("cardSecSvcType2: "+cardSecSvcType);
                retCode=ICCardLoadUtils.initLoadCard(intent, nfcManager,transAmount,buffer);
            }
            else if(cardSecSvcType==CARD_SEC_SVC_CREDIT_FOR_LOAD_IC){
                LogUtil.w("cardSecSvcType3: "+cardSecSvcType);
                retCode=ICCardLoadUtils.creditLoadCard(intent, nfcManager,transDate,transTime,mac2,buffer);
            }else{
                LogUtil.w("cardSecSvcType4: "+cardSecSvcType);
                return;
            }

            if (retCode==0) {
                //成功回复JS
                sendBroadcastForPlugin("CCCardSecSvc", "ACTION_FINISH",
                        buffer.toString());
                LogUtil.w("result:========> "+buffer.toString());
            } else {
                //失败回复JS
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("errCode",retCode);
                    errJson.put("errMessage",buffer.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendBroadcastForPlugin("CCCardSecSvc", "ACTION_FAILED",
                        errJson.toString());
            }
        }
    }

    /**
     * 发送广播给插件
     *
     * @param pluginName 插件名
     * @param action     动作
     * @param args       参数
     */
    private void sendBroadcastForPlugin(String pluginName, String action, String args) {
        Intent intent = new Intent();
        intent.setAction("com.zalreria.cordova.plugin.BROADCAST_RECV");
        intent.putExtra("ACTION_PLUGIN_NAME", pluginName);
        intent.putExtra("ACTION_EVENT", action);
        intent.putExtra("ACTION_args", args);
        LocalBroadcastManager.
                getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy(){
        try {
            uninitEnvConfig();
            if (systemWebView != null) {
                ((ViewGroup) systemWebView.getParent()).removeView(systemWebView);
                systemWebView.destroy();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The action receiver is registered with LocalBroadcastManager and only sees in-app
     * broadcasts. The connectivity receiver is registered on the context for the system
     * CONNECTIVITY_CHANGE action. uninitEnvConfig must undo both registrations.
     */
    private void initEnvConfig(){
        //注册广播接收器
        actionReceiver = new HomeActionReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(actionReceiver, new IntentFilter("com.zalreria.cordova.plugin.BROADCAST_SEND"));
        //初始化ICCard manager
        nfcManager =new NfcManager(this, mainHandler);
        //检测NFC功能是否打开
        nfcAdapter= NfcAdapter.getDefaultAdapter(this);

        //实现网络监听接口类
        HomeCdvActivity.netEvent=this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectionReceiver=new ConnectionChangeReceiver();
        this.registerReceiver(connectionReceiver, filter);
    }
    /**
     * Each unregister call here pairs with a register call in initEnvConfig or
     * startLoadUrlForWebWeb. The SMS observer is skipped if the page never started loading.
     */
    private void uninitEnvConfig(){
        //解除广播接口
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        //解除短信监听
        if(smsContent!=null){
            getContentResolver().unregisterContentObserver(smsContent);
        }
        //解除网络监听接口
        unregisterReceiver(connectionReceiver);
    }

    /**
     * Builds the sidebar and attaches it to this activity. Touch mode 2 is the value that
     * disableSideBar also sets, so swiping starts out off until an enableSideBar event sets 0.
     */
    private void initSlidingMenu() {
        slidingMenu =new SlidingMenu(this);
        slidingMenu.setMode(0);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeEnabled(false);
        slidingMenu.setFadeDegree(0.25f);
        slidingMenu.setBehindScrollScale(0.25f);
        slidingMenu.attachToActivity(this, 0);
        slidingMenu.setMenu(R.layout.home_sidebar);
        slidingMenu.setBackgroundColor(getResources().getColor(com.albeno.sdk.R.color.white));
        // Tapping the menu widget while the sidebar is open closes it.
        slidingMenu.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if (slidingMenu.isMenuShowing()) {
                                                  slidingMenu.showContent();
                                              }
                                          }

                                      }
        );
        slidingMenu
                .setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
                    @Override
                    public void transformCanvas(Canvas canvas, float percentOpen) {
                        // Grows the menu behind the content as it opens: percentOpen 0 gives scale
                        // 0.85, 0.5 gives 0.925, and 1 gives full size. The pivot is half a width
                        // to the left, vertically centred.
                        float scale = (float) (percentOpen * 0.15 + 0.85);
                        canvas.scale(scale, scale, -canvas.getWidth() / 2,
                                canvas.getHeight() / 2);
                    }
                });
        slidingMenu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // Scale 1 on both axes leaves the content drawn at its normal size while the menu
                // moves.
                canvas.scale(new Float(1), new Float(1), 0f,
                        canvas.getHeight() / 2);
            }
        });

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                // Saves the web view's current layer type and switches to software rendering while
                // the menu is open. The close listener restores the saved type, including the
                // software type that initWebView sets on one device maker.
                webViewLayerType=systemWebView.getLayerType();
                systemWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                systemWebView.setLayerType(webViewLayerType, null);
            }
        });
    }
    //init the head layout of sidebar
    private void initSidebarHeader(){

        loginBtn=findViewById(R.id.sidebar_button_login);
        loginedLayout=findViewById(R.id.sidebar_header_logined);
        sidebarLogin=(ImageView)findViewById(R.id.sidebar_header_login_icon);
        sidebarUsername=(TextView)findViewById(R.id.sidebar_header_username);
        sidebarId=(TextView)findViewById(R.id.sidebar_header_id);
        sidebarReverse=(TextView)findViewById(R.id.sidebar_header_info);

        loginBtn.setOnClickListener(sidebarClickListener);
        sidebarLogin.setOnClickListener(sidebarClickListener);
    }
    private void initSidebarList() {

        LinearLayout listSetting = (LinearLayout) findViewById(R.id.sidebar_list_setting);
        LinearLayout listMessage = (LinearLayout) findViewById(R.id.sidebar_list_message);
        LinearLayout listSafety = (LinearLayout) findViewById(R.id.sidebar_list_safety);
        LinearLayout listOnline = (LinearLayout) findViewById(R.id.sidebar_list_online);
        LinearLayout listContact = (LinearLayout) findViewById(R.id.sidebar_list_contact);

        sidebarMsgUnread=(ImageView)findViewById(R.id.sidebar_msg_unread);
        // The unread dot starts hidden; only a HANDLE_UPDATE_UNREAD_MSG message makes it visible.
        sidebarMsgUnread.setVisibility(View.GONE);
        //设置listener
        listSetting.setOnClickListener(sidebarClickListener);
        listMessage.setOnClickListener(sidebarClickListener);
        listSafety.setOnClickListener(sidebarClickListener);
        listOnline.setOnClickListener(sidebarClickListener);
        listContact.setOnClickListener(sidebarClickListener);

    }
    private void initSidebarFooter(){
        sidebarFooter=findViewById(R.id.home_sidebar_footer);
        logoutBtn=findViewById(R.id.sidebar_button_logout);
        loginTime=(TextView)findViewById(R.id.sidebar_login_time);
        loginDevice=(TextView)findViewById(R.id.sidebar_login_device);

        logoutBtn.setOnClickListener(sidebarClickListener);
    }


    /*
  * 页面点击事件监听
  * */
    private View.OnClickListener sidebarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject jObject = new JSONObject();
                if(sidebarList!=null&&sidebarList.size()!=0){
                    String[] menu = new String[sidebarList.size()];
                    String[] url = new String[sidebarList.size()];
                    for (int i = 0; i < sidebarList.size(); i++) {
                        menu[i] = (String) sidebarList.get(i).get("label");
                        url[i] = (String) sidebarList.get(i).get("url");
                    }
                    switch (v.getId()) {
                        case R.id.sidebar_list_setting:
                            LogUtil.w("item: " + menu[0]);
                            if (menu[0].equals(getString(R.string.sidebar_list_setting))) {
                                jObject.put("url", url[0]);
                                LogUtil.w("url: " + url[0] + " object: " + jObject.toString());
                            }
                            // Each branch tells the page which item was chosen and then closes the
                            // sidebar so the page is visible.
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_list_message:
                            LogUtil.e("item: " + menu[1]);
                            if (menu[1].equals(getString(R.string.sidebar_list_message))) {
                                jObject.put("url", url[1]);
                            }
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_list_safety:
                            LogUtil.e("item: " + menu[2]);
                            if (menu[2].equals(getString(R.string.sidebar_list_safety))) {
                                jObject.put("url", url[2]);
                            }
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_list_online:
                            LogUtil.e("item: " + menu[3]);
                            if (menu[3].equals(getString(R.string.sidebar_list_online))) {
                                jObject.put("url", url[3]);
                            }
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_list_contact:
                            LogUtil.e("item: " + menu[4]);
                            if (menu[4].equals(getString(R.string.sidebar_list_contact))) {
                                jObject.put("url", url[4]);
                            }
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_button_login:
                            jObject.put("url", loginUrl);
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_button_logout:
                            jObject.put("url",logoutUrl);
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        case R.id.sidebar_header_login_icon:
                            // The avatar icon sends the fixed value "modifyavatar" instead of a
                            // URL from the menu list.
                            jObject.put("url","modifyavatar");
                            NativeToJSEvent.doSideMenu(systemWebView, jObject);
                            slidingMenu.showContent();
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resets the load-finished flag that onMessage checks when an error arrives, and sets
     * Cordova's URL load timeout to 60000 ms, which is 60 seconds.
     */
    @SuppressLint("NewApi") private void initWebView(){
        mainApp.isWebViewLoadFinish=false;
        appView.getPreferences().set("LoadUrlTimeoutValue", 60000);
        SystemWebViewEngine vewEngine = (SystemWebViewEngine)appView.getEngine();
        CustomWebViewClient webchromeclient =new CustomWebViewClient(vewEngine);
        systemWebView=(SystemWebView)vewEngine.getView();

        // Passing false clears only the in-memory cache and keeps cached files on disk.
        systemWebView.clearCache(false);
        LogUtil.e("brand "+Build.BRAND);
        if(Build.MANUFACTURER.equals("HUAWEI")) {
            LogUtil.e("brand "+Build.BRAND);
            // On devices reporting this manufacturer, the web view uses software rendering from
            // the start.
            systemWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
            systemWebView.setWebViewClient(webchromeclient);

        // The custom client receives this activity as its context after being installed on the web
        // view.
        webchromeclient.setContext(this);
        WebSettings webSettings = systemWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setAllowFileAccessFromFileURLs(false);
    }
    private  void startLoadUrlForWebWeb(){
        //开始监听短信
        smsContent=new SmsContent(this, new Handler(), this);
        getContentResolver().registerContentObserver(Uri.parse("content://sms"),
                true, smsContent);
        String urlStr=null;
        if(CBuildConfig.runMode==2) {
            urlStr="file:///android_asset/test/index.html";
        }else if(CBuildConfig.systemlanguage== 1) {
            urlStr = CBuildConfig.SVC_URL + "vmobile/app/pmobile/index.html";
        }else if(CBuildConfig.systemlanguage== 2) {
            urlStr = CBuildConfig.SVC_URL+"vmobile/app/pmobile/index_zh_TW.html";
        }
        LogUtil.w("loadUrl===========>"+urlStr);
        appView.loadUrl(urlStr);
    }
    /**
     * Starts the splash activity on top of this one; this activity keeps running underneath and
     * can receive broadcasts.
     */
    private void  startSplashScreen(){
        Intent intent=new Intent(this,SplashScreenActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchTimer.cancel();
                break;
            case MotionEvent.ACTION_UP:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        touchTimer.start();
                    }
                }).start();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchTimer.cancel();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    touchTimer.start();
                }
            }).start();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Total 300000 ms, which is five minutes, with 1000 ms ticks that do nothing. When it
     * finishes, the page is told right away if the activity is in the foreground; otherwise
     * onResume tells it later using the isUserStateChange flag.
     */
    CountDownTimer touchTimer = new CountDownTimer(300000, 1000) {
        public void onTick(long millisUntilFinished) {
        }
        public void onFinish() {
            isUserStateChange=true;
            //如果当前activity为前台，通知JS用户状态
            if(isForeground){
                NativeToJSEvent.doUserState(systemWebView);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open sidebar takes the key and closes; otherwise default dispatch runs.
        boolean ret=false;
        // While the sidebar is open, both the down and the up event of any key are consumed.
        if (slidingMenu!=null&&slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            LogUtil.e("slidemenu hide");
            ret=true;
        }else{
            ret=super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /*
    * 监听,CordovaActivity启动后，发送message
    * */
    @Override
    public Object onMessage(String id,Object data){
        LogUtil.e("id "+id);
        //如果侧边栏打开的话，则将侧边栏隐藏
        if (slidingMenu!=null&&slidingMenu.isMenuShowing()){
            slidingMenu.showContent();
        }
        else if (id.equals("onReceivedError")) {
            if(mainApp.isWebViewLoadFinish==false){//页面未加载完成
                sendBroadcastFromHome("ACTION_TIMEOUT",null);
            }
        }else if(id.equals("exit")){
            LogUtil.w("exit");
            doExitbyDoubleClick();
        }
        return null;
    }
    boolean isExit=false;
    /**
     * The first exit request arms isExit and shows a toast. A Timer thread disarms it after 2000
     * ms, and a second request inside that window finishes the activity.
     */
    private void doExitbyDoubleClick(){
        if(isExit==false){
            isExit=true;
            ToastUtils.show(context, "再按一次退出程序");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        }else{
            finish();
        }
    }

    /**
     * Reads the showSideBar JSON. isLogin "Y" together with a non-empty user object gives the
     * logged-in header; anything else gives the login button. In the logged-in case each text view
     * is hidden when its field is empty, for example UserName "A" with an empty LoginId shows the
     * name and hides the id.
     */
    @SuppressLint("NewApi") private void updateSidebar(String showMenu) {
        String userState=JSONUtils.getString(showMenu, "isLogin","N");
        String user=JSONUtils.getString(showMenu,"user","");
        if(userState.equals("Y")&&StringUtils.isEmpty(user)==false){
            JSONObject jObject_a=null;
            try {
                //logout
                String logout=JSONUtils.getString(showMenu,"logout","");
                // Only the first element of the logout array is read, and its url becomes
                // logoutUrl for the logout button.
                jsonArray = new JSONArray(logout);
                JSONObject jObject=new JSONObject(jsonArray.getString(0));
                logoutUrl=JSONUtils.getString(jObject,"url","");
                //login info
                String lastLogin=JSONUtils.getString(showMenu,"lastLogin","");
                // If parsing fails before this line, jObject_a stays null and is then passed as
                // null to the reads of lastLoginTime and lastLoginDevice.
                jObject_a=new JSONObject(lastLogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loginBtn.setVisibility(View.GONE);
            loginedLayout.setVisibility(View.VISIBLE);
            sidebarFooter.setVisibility(View.VISIBLE);
            String Avatar=JSONUtils.getString(user,"Avatar","");
            String username=JSONUtils.getString(user,"UserName","");
            String loginId=JSONUtils.getString(user,"LoginId","");
            String reverse=JSONUtils.getString(user,"Reverse","");
            String lastLoginTime=JSONUtils.getString(jObject_a,"lastLoginTime","");
            String lastLoginDevice=JSONUtils.getString(jObject_a,"lastLoginDevice","");
            LogUtil.w("Avatar:"+Avatar+" username:"+username+
                    " loginId:"+loginId+" reverse:"+reverse+
                    " lastLoginTime:"+lastLoginTime+" lastLoginDevice:"+lastLoginDevice);
            if(StringUtils.isEmpty(username)){
                sidebarUsername.setVisibility(View.GONE);
            }else{
                sidebarUsername.setVisibility(View.VISIBLE);
            }
            if(StringUtils.isEmpty(loginId)){
                sidebarId.setVisibility(View.GONE);
            }else{
                sidebarId.setVisibility(View.VISIBLE);
            }
            if(StringUtils.isEmpty(reverse)){
                sidebarReverse.setVisibility(View.GONE);
            }else{
                sidebarReverse.setVisibility(View.VISIBLE);
            }
            if(StringUtils.isEmpty(lastLoginTime)){
                loginTime.setVisibility(View.GONE);
            }else{
                loginTime.setVisibility(View.VISIBLE);
            }
            if(StringUtils.isEmpty(lastLoginDevice)){
                loginDevice.setVisibility(View.GONE);
            }else{
                loginDevice.setVisibility(View.VISIBLE);
            }

            if (!StringUtils.isEmpty(Avatar)) {
                // The Avatar field is Base64 image data. If BitmapFactory cannot decode it, the
                // method returns here, after visibility has been set but before any text is set,
                // so the labels keep their earlier text.
                byte[] userAvatar = Base64.decode(Avatar.getBytes(), Base64.DEFAULT);
                //byte[] to Bitmap
                Bitmap ret = BitmapFactory.decodeByteArray(userAvatar, 0, userAvatar.length);
                if (ret == null) {
                    return;
                }
                Bitmap retBitmap = BitmapUtils.toRoundBitmap(ret);
                sidebarLogin.setImageBitmap(retBitmap);
            }
            sidebarUsername.setText(username);
            sidebarId.setText(loginId);
            sidebarReverse.setText(reverse);
            loginTime.setText(lastLoginTime);
            loginDevice.setText(lastLoginDevice);
        }else{
            //login
            String showLogin=JSONUtils.getString(showMenu, "showLogin", "");
            try {
                // The first element of the showLogin array supplies loginUrl, and the header icon
                // is reset to the not-logged-in image.
                jsonArray = new JSONArray(showLogin);
                JSONObject jObject = new JSONObject(jsonArray.getString(0));
                LogUtil.e("jObject" + jObject.toString());
                loginUrl = JSONUtils.getString(jObject, "url", "");
                LogUtil.e("loginUrl"+loginUrl);
                sidebarLogin.setImageResource(R.drawable.sidebar_header_unlogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loginBtn.setVisibility(View.VISIBLE);
            loginedLayout.setVisibility(View.GONE);
            sidebarFooter.setVisibility(View.GONE);

        }
    }

    /**
     * For a logged-in user, a background thread syncs cookies and then asks the server for the
     * unread state. StateTotal "1" shows the dot; "0" or a missing result hides it; any other
     * value, or an error, leaves the dot as it was. A user who is not logged in always gets the
     * dot hidden.
     */
    private void updateSidebarList(String result) {
        //判断用户是否登录
        String userState=JSONUtils.getString(result, "isLogin", "N");
        if(userState.equals("Y")){
            //从服务器获取新消息状态
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpPostUtils.asynchCookieForNative(context);
                    HttpPostUtils.doHttpPostGetUnreadMsg(new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtil.w("res=============> " + result);
                            String res = JSONUtils.getString(result, "result", "");
                            if (StringUtils.isEmpty(res) == false) {
                                String state = JSONUtils.getString(res, "StateTotal", "0");
                                LogUtil.w("state:" + state);
                                if (state.equals("1")) {
                                    mainHandler.sendEmptyMessage(HANDLE_UPDATE_UNREAD_MSG);
                                } else if (state.equals("0")) {
                                    mainHandler.sendEmptyMessage(HANDLE_UPDATE_READ_MSG);
                                }
                            }else{
                                mainHandler.sendEmptyMessage(HANDLE_UPDATE_READ_MSG);
                            }
                        }
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {

                        }
                        @Override
                        public void onCancelled(CancelledException cex) {

                        }
                        @Override
                        public void onFinished() {

                        }
                    });
                }
            }).start();
        }else{
            mainHandler.sendEmptyMessage(HANDLE_UPDATE_READ_MSG);
        }
    }

    private void creditforLoadIC(String args){
        // The type is set before parsing. If the arguments fail to parse, the credit still runs
        // with whatever date, time and MAC values were set earlier or were parsed before the
        // failure.
        cardSecSvcType=CARD_SEC_SVC_CREDIT_FOR_LOAD_IC;
        //read card for load
        JSONObject jsonObject= null;
        try {
            jsonObject = new JSONObject(args);
            transDate = jsonObject.getString("TransDate");
            transTime = jsonObject.getString("TransTime");
            mac2=jsonObject.getString("Mac2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 发送广播给Home
     *
     * @param action
     * @param args
     */
    private void sendBroadcastFromHome(String action, String args) {
        Intent intent = new Intent();
        intent.setAction("com.zalreria.home.BROADCAST");
        intent.putExtra("ACTION_EVENT", action);
        intent.putExtra("ACTION_PASS_ARGS", args);
        LocalBroadcastManager.
                getInstance(this).sendBroadcast(intent);
    }
    /**
     * Takes the event name from the ACTION_EVENT extra, which must be present. The first six event
     * names are matched case-sensitively and the rest ignore case.
     */
    public class HomeActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.length() != 0
                        && action.equalsIgnoreCase("com.zalreria.cordova.plugin.BROADCAST_SEND")) {
                    String event = intent.getStringExtra("ACTION_EVENT");
                    // ACTION_START_WEBVIEW is what first starts loading the page and SMS watching;
                    // onCreate does not do this.
                    if(event.equals("ACTION_START_WEBVIEW")){
                        startLoadUrlForWebWeb();
                    }else if(event.equals("ACTION_EXIT_APP")){
                        finish();
                    }else
                    if(event.equals("homeReady")) {
                        LogUtil.e("homeready============success");
                        // The page reports it is ready, which starts the notify, card, push and ad
                        // chain after 200 ms. onResume can also start the same chain when a
                        // notification is pending.
                        mainHandler.sendEmptyMessageDelayed(HANDLE_SEND_MSG_NOTIFY,200);
                    }else if(event.equals("showSideBar")) {
                        // The sidebar opens first. Its contents are then refreshed, if arguments
                        // came with the event, in this order: header, menu list, unread dot.
                        if (slidingMenu!=null&&slidingMenu.isMenuShowing()==false) {
                            slidingMenu.showMenu();
                        }
                        String showMenu = intent.getStringExtra("ACTION_args");
                        if(StringUtils.isEmpty(showMenu)==false){
                            LogUtil.w("showMenu: " + showMenu);
                            updateSidebar(showMenu);
                            String menusStr = JSONUtils.getString(showMenu, "menus", "");
                            sidebarList = JSONUtils.parseKeyAndValueToList(menusStr);
                            updateSidebarList(showMenu);
                        }
                    }else if(event.equals("hideSideBar")){
                        if (slidingMenu!=null&&slidingMenu.isMenuShowing()==true) {
                            slidingMenu.showContent();
                        }
                    }else if(event.equals("enableSideBar")){
                        if(slidingMenu!=null){
                            // 0 is the touch mode that enables swiping the sidebar; disableSideBar
                            // puts back 2, the value set at start.
                            slidingMenu.setTouchModeAbove(0);
                        }
                    }else if(event.equalsIgnoreCase("disableSideBar")){
                        if(slidingMenu!=null){
                            slidingMenu.setTouchModeAbove(2);
                        }
                    }else if(event.equalsIgnoreCase("showProgressView")){
                        ProgressDialogUtils.showProgressDialog(HomeCdvActivity.this,
                                getString(R.string.prg_message_handle));
                    }else if(event.equalsIgnoreCase("hideProgressView")){
                        ProgressDialogUtils.dismissProgressDialog();
                    }else if(event.equalsIgnoreCase("startChangeGesturePswView")) {
                        //gesture 验证原始手势解锁
                        NativeToJSEvent.doGesture(systemWebView, "verifygesture", null);
                    }else if(event.equalsIgnoreCase("startUnlockGesturePswView")) {
                        //gesture 输入手势解锁
                        String args = intent.getStringExtra("ACTION_args");
                        // The action field picks the gesture event; only "gesture" also passes the
                        // password field. Other actions send nothing.
                        String gestureAction = JSONUtils.getString(args, "action", "");
                        if (gestureAction.equalsIgnoreCase("login")) {
                            //gesture 手势解锁进行登入
                            NativeToJSEvent.doGesture(systemWebView, "pwdlogin", null);
                        } else if (gestureAction.equalsIgnoreCase("forget")) {
                            //gesture 忘记手势密码
                            NativeToJSEvent.doGesture(systemWebView, "forgetgesture", null);
                        } else if (gestureAction.equalsIgnoreCase("gesture")) {
                            //gesture 手势密码
                            String password = JSONUtils.getString(args, "password", "");
                            NativeToJSEvent.doGesture(systemWebView, "gesturepassword", password);
                        }
                    }else if(event.equalsIgnoreCase("getICCardDetail")){
                        //重新读取一遍卡
                        LogUtil.w("receiver broadcast=======>read card");
                        // Sets the read-detail type and reads the last tag intent right away. With
                        // no stored intent it sends ACTION_FAILED with code 604. Because the type
                        // stays set, later tags arriving through onNewIntent are also read this
                        // way.
                        cardSecSvcType=CARD_SEC_SVC_GET_IC_DETAIL;
                        if(tagIntent==null){
                            //读卡失败
                            //失败回复JS
                            JSONObject errJson = new JSONObject();
                            try {
                                errJson.put("errCode",604);
                                errJson.put("errMessage","no card!");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendBroadcastForPlugin("CCCardSecSvc", "ACTION_FAILED",
                                    errJson.toString());
                        }else {
                            handleICCardDisPatch(tagIntent);
                        }
                    }else if(event.equalsIgnoreCase("cancelICNearTo")) {
                        LogUtil.w("receiver broadcast=======>cancel read card");
                        // Going back to idle makes later tag dispatches return without doing
                        // anything or replying.
                        cardSecSvcType = CARD_SEC_SVC_IDLE;
                    }else if(event.equalsIgnoreCase("initForLoadIC")){
                        LogUtil.w("receiver broadcast=======>init load");
                        // The amount is stored as the raw argument string. If no tag intent was
                        // ever stored, the dispatch gets null and the page receives no reply.
                        transAmount=intent.getStringExtra("ACTION_args");
                        cardSecSvcType=CARD_SEC_SVC_READ_FOR_LOAD_IC;
                        handleICCardDisPatch(tagIntent);
                    }else if(event.equalsIgnoreCase("creditForLoadIC")){
                        LogUtil.w("receiver broadcast=======>credit load");
                        String args=intent.getStringExtra("ACTION_args");
                        // Stores the credit parameters first, because handleICCardDisPatch reads
                        // them from the fields.
                        creditforLoadIC(args);
                        handleICCardDisPatch(tagIntent);
                    }else if(event.equalsIgnoreCase("ACTION_UKEY_CONNECT_STATE")){
                        String args=intent.getStringExtra("ACTION_args");
                        JSONObject jsonObject= null;
                        try {
                            // Arguments that are not valid JSON are only printed, and the page
                            // receives no connection-state event.
                            jsonObject = new JSONObject(args);
                            NativeToJSEvent.doUkeyConnChangeed(systemWebView,jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if(event.equalsIgnoreCase("showlbsdetails")) {
                        String args = intent.getStringExtra("ACTION_args");
                        JSONObject jsonObject= null;
                            try {
                                jsonObject = new JSONObject(args);
                                // Forwards the event under the name it arrived with, so its case
                                // is kept as sent.
                                NativeToJSEvent.send2JSEvent(systemWebView, event, jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }
        }
    }

    /**
     * Sends the card info captured at launch once, then clears it to an empty string so a later
     * run of the chain does not send it again. The push-service step is posted whether or not
     * there was card info.
     */
    final void sendCardInfotoJS(){
        String cardInfo=mainApp.getNfcCardInfo();
        if(StringUtils.isEmpty(cardInfo)==false){
            try {
                JSONObject object=new JSONObject();
                object.put("cardData", new String(cardInfo));
                NativeToJSEvent.doNFCCardNear(systemWebView,object);
                mainApp.setNfcCardInfo("");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mainHandler.sendEmptyMessage(HANDLE_START_PUSH_SERVICE);
    }
    private boolean isAdPost=false;
    /**
     * A new ServiceManager is created and started on every run of the chain. The isAdPost flag
     * makes sure the ad request is posted only on the first run, 500 ms later.
     */
    final void startPushService(){
        final ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.setNotificationIcon(R.drawable.ic_launcher);
        serviceManager.startService();

        if(isAdPost==false){
            isAdPost=true;
            mainHandler.sendEmptyMessageDelayed(HANDLE_REQUEST_FOR_ADPAGE, 500);
        }
    }
    //判断图片链接是否改变，决定是否删除原来图片
    final void getAppAdvertisment(){
        //getstartupadpage of adPage
        String requestURL= CBuildConfig.SVC_URL+"vmobile/at/common/getStartupAd/Query.json";
        AsyncHttpPostUtils.getImageUrl(context, requestURL);
        //判断图片是否更新，删除旧图片
        String imageUrl = AdPreference.getInstance().getStartupAdPage().getPicUrl();
        LogUtil.e("imageUrl: " + imageUrl);
        String disPath = Environment.getExternalStorageDirectory().toString() + "/Download/";
        String filePath = disPath + getImageName(imageUrl);
        File tmpFile = new File(filePath);
        //图片链接为空时，删除文件，重置为未下载状态
        if (StringUtils.isEmpty(imageUrl)) {
            LogUtil.w("delete advertisement path!!");
            if (tmpFile.isFile()) {
                deleteFile(tmpFile);
            }
            AdPreference.getInstance().clear();
        } else {
            LogUtil.w("image url is not null!!");
            // The image is only downloaded when no file with that name exists yet. A failed
            // download clears the stored ad data, while success only logs.
            if(tmpFile.exists()==false){
                //未下载过则下载图片保存本地
                DLManager.a(this)
                        .a(AdPreference.getInstance().getStartupAdPage().getPicUrl(), disPath, new a_2() {
                            @Override
                            public void onFinish(File file) {
                                super.onFinish(file);
                                LogUtil.w("download success");
                            }

                            @Override
                            public void onError(String error) {
                                super.onError(error);
                                AdPreference.getInstance().clear();
                                LogUtil.w("download fail");
                            }
                        });
            }
        }
    }
    //删除文件和文件夹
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
     * Returns the text after the last '/' of the URL, or "" for null or empty input. split drops
     * trailing empty parts, so "a/b/" gives "b" and "a/b/ad.png" gives "ad.png".
     */
    private String getImageName(String url) {
        String name = "";
        if (url == null || url.equals("")) {
            return name;
        }
        String[] arr = url.split("/");
        name = arr[arr.length - 1];
        return name;
    }

    @SuppressLint("HandlerLeak")
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_SEND_MSG_NOTIFY:
                    sendNotifytoJS();
                    break;
                case HANDLE_SEND_CARD_INFO:
                    sendCardInfotoJS();
                    break;
                case HANDLE_START_PUSH_SERVICE:
                    startPushService();
                    break;
                case HANDLE_REQUEST_FOR_ADPAGE:
                    getAppAdvertisment();
                    break;
                case HANDLE_UPDATE_UNREAD_MSG:
                    sidebarMsgUnread.setVisibility(View.VISIBLE);
                    break;
                case HANDLE_UPDATE_READ_MSG:
                    sidebarMsgUnread.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Delivers a pending notification to the page and sets the stored value to null so onResume
     * does not send it again, closing the sidebar so the message can be seen. The card-info step
     * is posted whether or not a notification was pending.
     */
    final void sendNotifytoJS(){
        //检测是否有消息推送
        JSONObject messageObj=mainApp.getNotifyInfo();
        if(messageObj!=null&&messageObj.length()>0){
            NativeToJSEvent.doMessagePush(systemWebView, messageObj);
            mainApp.setNotifyInfo(null);
            if (slidingMenu!=null&&slidingMenu.isMenuShowing()==true) {
                slidingMenu.showContent();
            }
        }
        //接着发送卡片信息
        mainHandler.sendEmptyMessage(HANDLE_SEND_CARD_INFO);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.w("Home onActivityResult");
        LogUtil.w("requestCode: "+requestCode+" resultCode:"+resultCode);
        if(data!=null){
            if(18802==requestCode||18821==requestCode||18804==requestCode||18808==requestCode){

            }else{
                LogUtil.w("data: "+data);
                if(resultCode==0){
                    LogUtil.e("get avatar image data!");
                    mainApp.setLoadIntent(data);
                    LogUtil.e("data home: "+mainApp.getLoadIntent());
                    sendBroadcastForPlugin("CCNativeUI", "PHOTO_PICKED_FOR_AVATAR",
                            null);
                }else {
                    try{
                            LogUtil.e("union pay result!!!");
                            JSONObject jObject = new JSONObject();
                            jObject.put("result",data.getExtras().getString("pay_result"));
                            if(data.hasExtra("result_data")){
                                jObject.put("data",data.getExtras().getString("result_data"));
                            }
                        LogUtil.w(jObject.toString());
                            NativeToJSEvent.sendUnionPayresult(systemWebView, jObject);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    public void OnGetSms(String msg,String to) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("sms", msg);
            jObject.put("date", to);
            boolean hasPermission = (getPackageManager().checkPermission(Manifest.permission.READ_SMS,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
            if(hasPermission){
                NativeToJSEvent.sendSMSCode(systemWebView, jObject);
            }else{
                ToastUtils.show(context,getString(R.string.sms_permission_reject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetChange(int netMobile) {
        LogUtil.w("netMobile:"+netMobile);
        if(netMobile==-1){
            CoverViewUtils.showCoverView(context);
        }else if(netMobile==1){
            CoverViewUtils.dismissCoverView();
        }else if(netMobile==0){
            CoverViewUtils.dismissCoverView();
        }
    }
}
