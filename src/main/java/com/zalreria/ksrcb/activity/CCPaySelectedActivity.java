/*
 * Runs the cashier screen for one order: it reads the order JSON and trade number from the
 * launching intent, shows the amount, order details, the payer's bank cards and the third-party
 * channels the order allows, then starts the chosen payment. The selected method lives in the
 * shared PayConfig singleton's payload field ("BANK", "UNPY", "ALPA" or "WECH"), which the click
 * handler sets and the payment step reads. Paying always asks the server for the order state
 * first. Bank payments then open a child screen; the other channels fetch prepay data and launch
 * the Alipay, WeChat or UnionPay SDK. Results come back through mHandler, onActivityResult or a
 * local broadcast, and are reported once through PayManager.callback before the screen closes,
 * except on user cancel, which asks the server to close the order and keeps the screen open.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zalreria.ksrcb.PayConfig;
import com.zalreria.ksrcb.PayManager;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.entity.CCAliPayResult;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;
import com.zalreria.ksrcb.view.CCExpandView;
import com.zalreria.ksrcb.view.CCPickerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Des:支付界面
 */

public class CCPaySelectedActivity extends Activity implements View.OnClickListener {

    /**
     * Values for Message.what in mHandler, except BANK_PAY_REQ_FLAG. That one is the request code
     * for every child screen started here (password check, card entry, payment management).
     * onActivityResult treats any other request code as a UnionPay return.
     */
    private final static int ALI_SDK_PAY_FLAG = 10001;
    private final static int BANK_PAY_REQ_FLAG = 10002;
    private final static int HANDLE_BTN_STATE = 10009;
    private final static int HANDLE_ALERT_MSG = 10010;
    private final static int HANDLE_UNION_PAY = 10011;

    private CCOkHttpUtils httpUtils;

    private Context context;
    /**
     * Card records parsed from AcNoList. Each map is read with the keys "value" (shown label),
     * "AcNo" (account sent to the password screen) and "AvailBal" (balance text). The list stays
     * empty when the order carries no cards.
     */
    private List<Map<String,Object>> cardList = new ArrayList<Map<String,Object>>();
    /**
     * Raw AcNoList array. Whether it is empty decides two things: if the card row is shown, and if
     * a bank payment goes to the password screen or to manual card entry.
     */
    private JSONArray jsonArray;
    /**
     * Index into cardList of the card in use. refreshCardView sets it, and doPaymentClick reads it
     * to pick the account to pay from.
     */
    private int cardIndex = 0;
    private TextView tvAmount,tvTotalAmount;//支付金额
    private ImageView ivCardCheck; //银行卡支付选择
    private RelativeLayout cardNoView; //支付卡卡号
    private View cardSplitView; //银行卡分割线
    private TextView tvCardNo; //银行卡号
    private TextView tvBalance; //银行卡余额
    private TextView tvTips; //金额不足提示
    private ImageView ivUnionCheck; //银联支付选择
    private RelativeLayout unionpayLayout,alipayLayout,wechatLayout; //支付方式布局
    /**
     * Order amount kept as the server's text. refreshCardView strips commas from it before
     * comparing it with the balance.
     */
    private String orderAmt;
    /**
     * Trade number from the launching intent. It goes with every server call here and is passed as
     * "tradeNo" to each child screen.
     */
    String transReceipt;
    private CCPickerView pickerView;
    private ImageView ivAlipayCheck; //支付宝支付选择
    private ImageView ivWechatCheck; //微信支付选择
    private LinearLayout paylistLayout; //支付列表
    Button payBtn; //支付按钮
    private CCExpandView expandView;
    private ImageView ivArrow;
    private View detailSplitView;
    private IWXAPI iwxapi; //微信支付API

    private CCPayActionReceiver actionReceiver; //支付结果广播接收器


    /**
     * Built as a field while the activity is constructed, so it is bound to the main thread's
     * looper. The Alipay worker thread and the OkHttp callbacks post here so that view changes and
     * dialogs happen on the main thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALI_SDK_PAY_FLAG:{
                    //支付宝付款
                    changePaybtnState(0);
                    final CCAliPayResult payResult = new CCAliPayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    LogUtils.w("resultStatus:" + resultStatus);
                    LogUtils.w("resultInfo:" + resultInfo);
                    // "9000" is success. With appPayMode 1 the management screen takes over, keyed
                    // by trade number; otherwise SUCCESS with code 0 is reported and the screen
                    // closes. "6001" is the user cancelling, which only asks the server to close
                    // the order.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (CCBuildConfig.appPayMode == 1) {
                            //前往支付管理列表界面
                            Intent intent = new Intent();
                            intent.setClass(CCPaySelectedActivity.this, CCPayManageActivity.class);
                            intent.putExtra("tradeNo",transReceipt);
                            startActivityForResult(intent,BANK_PAY_REQ_FLAG);
                        }else {
                            CCPayResult result = new CCPayResult("SUCCESS", 0, resultInfo);
                            PayManager.callback.done(result);
                            finish();
                        }
                    } else if(TextUtils.equals(resultStatus, "6001")){
                        //关闭当前订单
                        closeCurrentPayment();
                    }else {
                        // Any other status is reported as FAIL. The code stays 13 when the status
                        // equals the escaped literal; otherwise the status text itself becomes the
                        // code, so "4000" gives FAIL with code 4000.
                        int payCode = 13;
                        if ("\u5176\u5b83".equals(resultStatus)) {
                            payCode = 13;
                        }else {
                            payCode = Integer.parseInt(resultStatus);
                        }
                        CCPayResult result = new CCPayResult("FAIL", payCode, resultInfo);
                        PayManager.callback.done(result);
                        finish();
                    }
                    break;
                }
                case HANDLE_BTN_STATE:{
                    Bundle bundle = msg.getData();
                    // State 0 makes the button red and clickable, state 1 makes it grey and
                    // unclickable. Any other value leaves the button unchanged.
                    int btnState = bundle.getInt("state");
                    if (btnState == 0) {
                        payBtn.setBackgroundColor(getResources().getColor(
                                MResource.getIdByName(CCPaySelectedActivity.this, "color", "bloodRed")));
                        payBtn.setClickable(true);
                    }else if (btnState == 1) {
                        payBtn.setBackgroundColor(getResources().getColor(
                                MResource.getIdByName(CCPaySelectedActivity.this, "color", "lightGrey")));
                        payBtn.setClickable(false);
                    }
                    break;
                }
                case HANDLE_ALERT_MSG:{
                    Bundle bundle = msg.getData();
                    String errorMsg = bundle.getString("errMsg");
                    // Alerts from network callbacks arrive here so that the dialog is built on the
                    // main thread.
                    showAlertDialog(errorMsg);
                    break;
                }
                case HANDLE_UNION_PAY:{
                    Bundle bundle = msg.getData();
                    String orderStr = bundle.getString("orderStr");
                    //银联支付
                    LogUtils.w("orderStr："+orderStr);
                    LogUtils.w("ServerMode："+PayConfig.getInstance().channel);
                    //调起银联支付页面
                    UPPayAssistEx.startPay(CCPaySelectedActivity.this, null, null, orderStr, PayConfig.getInstance().channel);
                    break;
                }
            }
        }
    };

    //内部类广播接受器
    private class CCPayActionReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered through LocalBroadcastManager, so only broadcasts sent
            // inside this process reach it. It acts only when the action matches (ignoring case)
            // and the ACTION_EVENT extra is "resultCCPay". The ACTION_PASS_ARGS extra is a JSON
            // string carrying a code and a msg.
            if(intent != null){
                String action = intent.getAction();
                if(action != null && action.length() != 0){
                    if(action.equalsIgnoreCase("com.zalreria.ksrcb.CCPay.BROADCAST_SEND")){
                        if ("resultCCPay".equals(intent.getStringExtra("ACTION_EVENT"))) {
                            String payArgs = intent.getStringExtra("ACTION_PASS_ARGS");
                            disWXPayResult(payArgs);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before getExtraParams, because updatePaymentView writes into the views
        // initView looks up. The receiver is registered even when getExtraParams has already
        // called finish(); onDestroy unregisters it.
        super.onCreate(savedInstanceState);
        // The layout and every view, colour and drawable id are resolved by name through MResource
        // at runtime, not through generated R constants.
        setContentView(MResource.getIdByName(this, "layout", "activity_ccpay_selected"));
        context = this;
        httpUtils = new CCOkHttpUtils(this);

        //设置tabbar
        initView();
        //更新支付界面
        getExtraParams();
        //初始化广播接受器
        initActionReceiver();
    }


    private  void initView(){
        //设置tabbar
        TextView tabbarTitle = (TextView) findViewById(MResource.getIdByName(this, "id", "tabbar_title"));
        tabbarTitle.setText("收银台");
        RelativeLayout tabbackBtn = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"));
        tabbackBtn.setOnClickListener(this);

        //设置支付金额
        tvAmount = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_amount"));
        // Both amount labels stay empty until updatePaymentView fills them from the order data.
        tvAmount.setText("");
        //设置合计金额
        tvTotalAmount = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_totalamount"));
        tvTotalAmount.setText("");
        //设置更多交易详情
        RelativeLayout tranLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_arrow"));
        tranLayout.setOnClickListener(this);
        ivArrow = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_arrow_iv"));
        ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_down"));
        detailSplitView = findViewById(MResource.getIdByName(this,"id","payment_detail_split"));
        detailSplitView.setVisibility(View.GONE);
        // The details panel starts collapsed, with its divider hidden and the arrow pointing down.
        // onClick keeps these three in step.
        expandView = (CCExpandView) findViewById(MResource.getIdByName(getApplication(),"id","payment_expand_view"));
        expandView.setContentView();
        expandView.collapse();

        //设置银行卡支付
        RelativeLayout cardLayout1 = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_card_check"));
        cardLayout1.setOnClickListener(this);
        ivCardCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_card_check_iv"));
        ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
        // Bank card payment is the default. Its check image and PayConfig's "BANK" payload are set
        // together here, and onClick keeps them matched for every method.
        PayConfig.getInstance().payload = "BANK";
        cardSplitView = findViewById(MResource.getIdByName(this,"id","payment_card_split"));
        cardNoView = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_card"));
        cardNoView.setOnClickListener(this);
        //初始化银行卡号
        tvCardNo = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_cardno_tv"));
        tvBalance = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_balance"));

        //设置支付方式
        unionpayLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "unionpay_layout"));
        alipayLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "alipay_layout"));
        wechatLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "wechat_layout"));
        paylistLayout = (LinearLayout) findViewById(MResource.getIdByName(this, "id", "payment_list"));
        /**
         * 银联支付布局
         */
        RelativeLayout unionpayLayout1 = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_union_check"));
        unionpayLayout1.setOnClickListener(this);
        ivUnionCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_union_check_iv"));
        ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
        /**
         * 支付宝布局
         */
        RelativeLayout alipayLayout1 = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_alipay_check"));
        alipayLayout1.setOnClickListener(this);
        ivAlipayCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_alipay_check_iv"));
        ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
        /**
         * 微信支付布局
         */
        RelativeLayout wechatLayout1 = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "payment_wechat_check"));
        wechatLayout1.setOnClickListener(this);
        ivWechatCheck = (ImageView) findViewById(MResource.getIdByName(this, "id", "payment_wechat_check_iv"));
        ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));

        //初始化金额不足提示
        tvTips = (TextView) findViewById(MResource.getIdByName(this, "id", "payment_balance_less"));
        // The insufficient-balance notice stays hidden until refreshCardView finds the amount
        // larger than the card balance.
        tvTips.setVisibility(View.GONE);

        payBtn = (Button) findViewById(MResource.getIdByName(this, "id", "payment_btn"));
        // The button starts red and clickable. refreshCardView may grey it out when the first card
        // cannot cover the amount.
        payBtn.setBackgroundColor(getResources().getColor(
                MResource.getIdByName(this, "color", "bloodRed")));
        //按钮点击事件
        payBtn.setOnClickListener(this);
    }
    /**
     * Reads the "payParams" JSON and the "tradeNo" extra. A missing payParams, or any missing
     * required field, reports FAIL code 10 "FAIL_INVALID_PARAMS". Any exception while parsing or
     * drawing reports FAIL code 12 with the exception message. Each failure path calls the
     * callback and then finishes.
     */
    private void getExtraParams(){
        try {
            Intent it = getIntent();
            String payParams = it.getStringExtra("payParams");
            transReceipt = it.getStringExtra("tradeNo");
            if (StringUtils.isEmpty(payParams)) {
                CCPayResult result = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
                PayManager.callback.done(result);
                finish();
            }else {
                /***AcNoList***/
                jsonArray = JSONUtils.getJSONArray(payParams, "AcNoList", null);
                /**支付渠道**/
                List<String> payChannelList = JSONUtils.getStringList(payParams,"PayChannelList",null);
                /***收款方***/
                String merchName = JSONUtils.getString(payParams,"MerName","");
                /***付款金额***/
                orderAmt = JSONUtils.getString(payParams,"MerOrderAmount","");
                /***订单号***/
                String orderNo = JSONUtils.getString(payParams,"MerOrderNo","");
                /***订单时间***/
                String orderTime= JSONUtils.getString(payParams,"MerOrderTime","");
                //如果有任何一个参数有误的话，就关闭当前界面
                if (StringUtils.isEmpty(transReceipt)
                        || StringUtils.isEmpty(merchName)||StringUtils.isEmpty(orderAmt)
                        ||StringUtils.isEmpty(orderNo)||StringUtils.isEmpty(orderTime)
                        ||payChannelList == null) {
                    // AcNoList is not part of this check. When it is missing, only the card row is
                    // hidden and payment falls back to manual card entry.
                    CCPayResult result = new CCPayResult("FAIL", 10,"FAIL_INVALID_PARAMS");
                    PayManager.callback.done(result);
                    finish();
                }else{
                    //通过静态变量传递参数
                    CCConstants.paymentInfo = payParams;
                    // Drops any fractional part of the time before it is shown, e.g. "12:30:45.0"
                    // becomes "12:30:45".
                    if (orderTime.contains(".")) {
                        String [] array = orderTime.split("\\.");
                        if (array != null && array.length > 0) {
                            orderTime = array[0];
                        }
                    }
                    // The amount passed on is the field orderAmt, so the labels and the later
                    // balance checks use the same text.
                    updatePaymentView(payChannelList, merchName, orderAmt, orderNo, orderTime);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            CCPayResult result = new CCPayResult("FAIL", 12, e.getMessage());
            PayManager.callback.done(result);
            finish();
        }
    }

    /**
     * Matches the action string that CCPayActionReceiver checks. It must stay registered until
     * onDestroy so that a WeChat result can arrive while this screen sits behind the WeChat app.
     */
    private void initActionReceiver() {
        actionReceiver = new CCPayActionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.zalreria.ksrcb.CCPay.BROADCAST_SEND"));
    }

    /**
     * 更新收银台界面
     * @param channelList 支付渠道列表
     * @param merchName 收款方名称
     * @param orderAmt 支付金额
     * @param orderNo 订单号
     * @param orderTime 订单时间
     */
    private void updatePaymentView(List<String> channelList,String merchName,
                                   String orderAmt,String orderNo,String orderTime){
        //更新支付金额
        tvAmount.setText("支付金额 "+orderAmt+"元");
        //更新订单详情
        expandView.setText(merchName,orderNo, orderTime);
        //更新合计金额
        tvTotalAmount.setText("合计： "+orderAmt+"元");

        // Without cards the card row and its divider are hidden, and pickerView is never created;
        // the row that would open it cannot be clicked because it is hidden.
        if (StringUtils.isArrayEmpty(jsonArray)) {
            cardNoView.setVisibility(View.GONE);
            cardSplitView.setVisibility(View.GONE);
        }else {

            cardNoView.setVisibility(View.VISIBLE);
            cardSplitView.setVisibility(View.VISIBLE);

            // The parsed list is also handed to PayConfig through setRecords. The first card is
            // then shown, checked against the amount, and the card picker is built.
            cardList = JSONUtils.parseKeyAndValueToList(jsonArray);
            PayConfig.getInstance().setRecords(cardList);

            //默认银行卡支付
            refreshCardView(orderAmt, 0);
            //初始化选择列表
            initPopupWindow(orderAmt);
        }

        //设置支付渠道列表
        alipayLayout.setVisibility(View.GONE);
        // All three channel rows are hidden first, so only the channels listed in the order become
        // visible.
        wechatLayout.setVisibility(View.GONE);
        unionpayLayout.setVisibility(View.GONE);

        LogUtils.w("channel:"+channelList.size());

        // In effect, each of "ALPA", "WECH" and "UNPY" in the list shows its own row. For example,
        // ["WECH", "UNPY"] shows WeChat and UnionPay. A list with none of the three hides the
        // whole channel section; the bank card option is not part of this list.
        if (channelList.contains("ALPA")
            && channelList.contains("WECH")
            && channelList.contains("UNPY")) {
            alipayLayout.setVisibility(View.VISIBLE);
            wechatLayout.setVisibility(View.VISIBLE);
            unionpayLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("ALPA")
            && channelList.contains("WECH")) {
            alipayLayout.setVisibility(View.VISIBLE);
            wechatLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("ALPA")
            && channelList.contains("UNPY")){
            alipayLayout.setVisibility(View.VISIBLE);
            unionpayLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("WECH")
            && channelList.contains("UNPY")) {
            wechatLayout.setVisibility(View.VISIBLE);
            unionpayLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("ALPA")) {
            alipayLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("WECH")) {
            wechatLayout.setVisibility(View.VISIBLE);
        }else if (channelList.contains("UNPY")) {
            unionpayLayout.setVisibility(View.VISIBLE);
        }else {
            //隐藏支付方式布局
            paylistLayout.setVisibility(View.GONE);
        }
    }

    /***
     * 更新银行卡支付界面
     * @param orderAmt 支付金额
     * @param cardIndex 卡索引
     */
    final void refreshCardView(String orderAmt,int cardIndex){
        // Stores the chosen index, shows that card's label and balance, and enables or greys the
        // pay button depending on whether the balance covers orderAmt.
        this.cardIndex = cardIndex;
        //卡余额
        String balance = (String) cardList.get(cardIndex).get("AvailBal");
        //卡号
        tvCardNo.setText((String) cardList.get(cardIndex).get("value"));

        //格式化为保留两位小数的字符串
        try {
            // Formats the balance to two decimals, so "1234.5" is shown as "1234.50". Text such as
            // "1,234.5" fails to parse here and is shown unchanged.
            double balanceDouble = Double.valueOf(balance);
            balance = String.format("%.2f", balanceDouble);
        } catch (Exception e) {
            e.printStackTrace();
            //异常下仍然为balance
            balance = (String) cardList.get(cardIndex).get("AvailBal");
        }

        tvBalance.setText("可用余额" + balance + "元");

        // Commas are stripped before parsing both values. For example, amount "1,200.50" against
        // balance "1000.00" gives 1200.5 > 1000, so the notice shows and the button is greyed. An
        // equal amount and balance keep the button active.
        BigDecimal amount = new BigDecimal(Double.parseDouble(orderAmt.replace(",", "")));
        BigDecimal balanceDecimal = new BigDecimal(Double.parseDouble(balance.replace(",", "")));
        if (amount.compareTo(balanceDecimal) > 0) {
            tvTips.setVisibility(View.VISIBLE);
            payBtn.setBackgroundColor(getResources().getColor(
                    MResource.getIdByName(this, "color", "lightGrey")));
            payBtn.setClickable(false);
        } else {
            tvTips.setVisibility(View.GONE);
            payBtn.setBackgroundColor(getResources().getColor(
                    MResource.getIdByName(this, "color", "bloodRed")));
            payBtn.setClickable(true);
        }
    }
    /**
     * Used when a third-party channel is chosen. Those channels do not draw on the card balance,
     * so the notice is hidden and the button is enabled regardless of the card check.
     */
    private void showCardView(){
        tvTips.setVisibility(View.GONE);
        payBtn.setBackgroundColor(getResources().getColor(
                MResource.getIdByName(this, "color", "bloodRed")));
        payBtn.setClickable(true);
    }
    //卡选择列表
    private void initPopupWindow(final String orderAmt) {
        // Row 0 is always the manual-entry choice, and the cards follow in cardList order. A
        // card's label is its "value", falling back to "AcNo" when that is empty.
        ArrayList<String> list = new ArrayList<>();
        list.add("手动输入");
        //历史卡列表
        for (int i = 0; i < cardList.size(); i++) {
            String cardNo = (String) cardList.get(i).get("value");
            if (StringUtils.isEmpty(cardNo)) {
                cardNo = (String) cardList.get(i).get("AcNo");
            }
            list.add(cardNo); // 卡号
        }
        pickerView = new CCPickerView<>(this);
        pickerView.setTitle("");
        pickerView.setBtnText("确定", "取消");
        pickerView.setPicker(list);//一级选择器
        pickerView.setCyclic(false);//不循环滚动
        pickerView.setSelectOptions(0);//默认选中第一行
        //设置选择监听
        pickerView.setOnoptionsSelectListener(new CCPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Picker rows are offset by one from cardList. Row 0 opens manual card entry, and
                // row 2 selects cardList index 1.
                if (options1 == 0) {
                    gotoCardPayView();
                } else {
                    //刷新界面
                    refreshCardView(orderAmt, options1-1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back button reports CANCEL with code 1. It does nothing when no callback is
        // registered.
        if  (v.getId() == MResource.getIdByName(this, "id", "tabbar_back")){
            //左上角返回
            if (PayManager.callback != null) {
                CCPayResult result = new CCPayResult("CANCEL", 1, "CANCEL");
                PayManager.callback.done(result);
                finish();
            }
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_arrow")) {
            //交易详情
            if (expandView.isExpand()) {
                expandView.collapse();
                detailSplitView.setVisibility(View.GONE);
                ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_down"));
            }else{
                expandView.expand();
                detailSplitView.setVisibility(View.VISIBLE);
                ivArrow.setImageResource(MResource.getIdByName(this, "drawable", "arrow_up"));
            }
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_card_check")) {
            //选择银行卡支付
            ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
            ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            PayConfig.getInstance().payload = "BANK";
            // Going back to bank payment re-runs the balance check against the first card,
            // resetting any card chosen earlier in the picker.
            if (!StringUtils.isArrayEmpty(jsonArray) && jsonArray.length() > 0) {
                refreshCardView(orderAmt, 0);
            }
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_union_check")) {
            //选择银联支付
            ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
            ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            PayConfig.getInstance().payload = "UNPY";
            // For the third-party channels the button is enabled whatever the card balance was.
            showCardView();
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_alipay_check")) {
            //选择支付宝支付
            ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
            ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            PayConfig.getInstance().payload = "ALPA";
            showCardView();
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_wechat_check")) {
            //选微信支付
            ivWechatCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_checked"));
            ivCardCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivUnionCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            ivAlipayCheck.setImageResource(MResource.getIdByName(this, "drawable", "icon_uncheck"));
            PayConfig.getInstance().payload = "WECH";
            showCardView();
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_card")) {
            //点击需要选择收银台上面的银行卡
            pickerView.show();
        }else if (v.getId() == MResource.getIdByName(this, "id", "payment_btn")) {
            //点击付款系列的按钮
            checkStatePayment();
        }
    }

    /**
     * Posts the change through mHandler instead of touching the button directly, so the Alipay
     * thread and network callbacks can call it.
     */
    final void changePaybtnState(int btnState){
        Bundle bundle = new Bundle();
        bundle.putInt("state",btnState);
        Message msg = new Message();
        msg.what = HANDLE_BTN_STATE;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 查询当前订单状态
     */
    private  void checkStatePayment(){
        // The progress dialog opened here stays up on success. It is dismissed by doPaymentClick
        // for bank payment, or by handlePayment's callback for the other channels.
        ProgressDialogUtils.showProgressDialog(context,"处理中...");
        httpUtils.checkStatePayment(transReceipt, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("errorMsg:" + e.getMessage());
                handleAlertMsg("查询订单状态失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.w("result:" + result);
                // The server reports success as "_Return" equal to "000000". Otherwise
                // "_RejMessage" is shown, or "交易失败" when that field is absent.
                String returnStatus = JSONUtils.getString(result,"_Return","");
                if ("000000".equals(returnStatus)) {
                    // This runs on OkHttp's callback thread, not the main thread.
                    doPaymentClick();
                }else {
                    ProgressDialogUtils.dismissProgressDialog();
                    String errMsg = JSONUtils.getString(result,"_RejMessage","交易失败");
                    LogUtils.w("errMsg: "+errMsg);
                    handleAlertMsg(errMsg);
                }
            }
        });
    }
    /**
     * 根据支付方式去执行对应的支付
     */
    final void doPaymentClick() {
        // Branches on the method stored in PayConfig.payload. "BANK" opens the password screen
        // with the selected card, or manual card entry when there are no cards. Any other value
        // goes to the server for prepay data.
        if ("BANK".equals(PayConfig.getInstance().payload)) {
            ProgressDialogUtils.dismissProgressDialog();
            if (StringUtils.isArrayEmpty(jsonArray)) {
                //无卡支付
                gotoCardPayView();
            }else {
                //银行卡支付
                Intent intent = new Intent();
                intent.setClass(CCPaySelectedActivity.this, CCPswVerifyActivity.class);
                intent.putExtra("tradeNo",transReceipt);
                // Only the selected card's "AcNo" is passed, under the key "AcNoList".
                intent.putExtra("AcNoList",(String) cardList.get(cardIndex).get("AcNo"));
                startActivityForResult(intent,BANK_PAY_REQ_FLAG);
            }
        }else {
            //跳到第三方支付
            handlePayment();
        }
    }

    /**
     * 跳转到无卡支付界面
     */
    final void gotoCardPayView() {
        // The card entry screen shares the BANK_PAY_REQ_FLAG request code, so its result is
        // handled like the password screen's.
        Intent intent = new Intent();
        intent.setClass(CCPaySelectedActivity.this, CCCardPayActivity.class);
        intent.putExtra("tradeNo",transReceipt);
        startActivityForResult(intent,BANK_PAY_REQ_FLAG);
    }
    /**
     * 处理支付指令
     */
    private void handlePayment(){
        LogUtils.w("transReceipt:"+transReceipt);
        // Fetches the prepay data for this trade number. Both outcomes dismiss the dialog opened
        // in checkStatePayment; success passes the full response to handlePaymentResult.
        httpUtils.getPaymentParam(transReceipt, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("errorMsg:"+e.getMessage());
                handleAlertMsg("获取订单数据失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ProgressDialogUtils.dismissProgressDialog();
                String result = response.body().string();
                LogUtils.w("result:"+result);
                String returnStatus = JSONUtils.getString(result,"_Return","");
                if ("000000".equals(returnStatus)) {
                    handlePaymentResult(result);
                }else {
                    String errMsg = JSONUtils.getString(result,"_RejMessage","交易失败");
                    LogUtils.w("errMsg: "+errMsg);
                    handleAlertMsg(errMsg);
                }
            }
        });
    }

    /**
     * Reads "PrePay" from the server response and starts the SDK that matches the payload,
     * compared ignoring case. An empty PrePay (or an empty WeChat appid) shows
     * "FAIL_INVALID_PARAMS" instead.
     */
    final void handlePaymentResult(String result){
        final String orderStr = JSONUtils.getString(result,"PrePay","");
        LogUtils.w("orderStr:"+orderStr);
        if ("ALPA".equalsIgnoreCase(PayConfig.getInstance().payload)) {
            //支付宝支付
            if (!StringUtils.isEmpty(orderStr)) {
                // The button is greyed while the SDK runs and restored when its result reaches
                // mHandler.
                changePaybtnState(1);
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PayTask aliPay = new PayTask(CCPaySelectedActivity.this);
                        // payV2 blocks until Alipay returns, which is why it runs on its own
                        // thread. Its result map is posted back as ALI_SDK_PAY_FLAG.
                        Map<String, String> result = aliPay.payV2(orderStr, true);
                        Message msg = new Message();
                        msg.what = ALI_SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else {
                handleAlertMsg("FAIL_INVALID_PARAMS");
            }
        }else if ("WECH".equalsIgnoreCase(PayConfig.getInstance().payload)) {
            //微信支付
            String prePay = JSONUtils.getString(result,"PrePay","");
            // For WeChat, PrePay is itself a JSON string; its appid here and its other fields in
            // sendPayReq fill the request.
            final String appid = JSONUtils.getString(prePay,"appid","");
            if (StringUtils.isEmpty(appid)) {
                handleAlertMsg("FAIL_INVALID_PARAMS");
            }else {
                LogUtils.w("appId:"+appid);
                //把APPID注册到微信
                iwxapi = WXAPIFactory.createWXAPI(this,appid);
                iwxapi.registerApp(appid);
                // The appid is also kept in PayConfig's token field.
                PayConfig.getInstance().token = appid; //暂存
                //发给微信支付的请求
                sendPayReq(prePay,appid);
            }
        }else if ("UNPY".equalsIgnoreCase(PayConfig.getInstance().payload)) {
            //银联支付
            if (!StringUtils.isEmpty(orderStr)) {
                LogUtils.w("银联支付");
                changePaybtnState(1);
                // Passed through mHandler because this method runs on the network callback thread,
                // and the UnionPay SDK is started from the activity.
                handleUnionPay(orderStr);
            }else {
                handleAlertMsg("FAIL_INVALID_PARAMS");
            }
        }
    }
    /**
     * Greys the button, copies the prepay fields into a PayReq and sends it. The outcome arrives
     * later as a local broadcast handled by disWXPayResult.
     */
    private void sendPayReq(String wechatParams,String appid){
        changePaybtnState(1);
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = JSONUtils.getString(wechatParams,"partnerid","");
        req.prepayId = JSONUtils.getString(wechatParams,"prepayid","");
        req.nonceStr = JSONUtils.getString(wechatParams,"noncestr","");
        req.timeStamp = JSONUtils.getString(wechatParams,"timestamp","");
        req.packageValue = JSONUtils.getString(wechatParams,"package","");
        req.sign = JSONUtils.getString(wechatParams,"sign","");
        iwxapi.sendReq(req);
    }
    /**
     * Called when the user cancels inside Alipay ("6001"), WeChat (-2) or UnionPay ("cancel"). A
     * failed request shows an alert. A response only dismisses the dialog; the screen stays open
     * and no result is reported, so the user can pay again.
     */
    final void closeCurrentPayment(){
        ProgressDialogUtils.showProgressDialog(context,"处理中...");
        httpUtils.closePayment(transReceipt, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("errorMsg:" + e.getMessage());
                handleAlertMsg("关闭交易失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("result:" + response.body().toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.w("requestCode: "+requestCode+" resultCode: "+resultCode);
        // Covers the password, card entry and management screens. A result code of 0, which is
        // Activity.RESULT_CANCELED, closes this screen; other result codes change nothing here.
        if (BANK_PAY_REQ_FLAG == requestCode) {
            if (resultCode == 0) {
                //取消了支付
                finish();
            }
        }else {
            // Any other request code is read as the UnionPay return. No data at all is reported as
            // FAIL code 13 "UNKNOWN".
            changePaybtnState(0);
            if (data == null) {
                CCPayResult result = new CCPayResult("FAIL", 13, "UNKNOWN");
                PayManager.callback.done(result);
                finish();
            } else {
                //银联支付结果
                String str = data.getExtras().getString("pay_result");
                if ("success".equalsIgnoreCase(str)) {
                    if (CCBuildConfig.appPayMode == 1) {
                        //前往支付管理列表界面
                        Intent intent = new Intent();
                        intent.setClass(CCPaySelectedActivity.this, CCPayManageActivity.class);
                        intent.putExtra("tradeNo",transReceipt);
                        startActivityForResult(intent,BANK_PAY_REQ_FLAG);
                    }else {
                        //支付成功
                        if (data.hasExtra("result_data")) {
                            String resultData = data.getExtras().getString("result_data");
                            CCPayResult result = new CCPayResult("SUCCESS", 0, resultData);
                            PayManager.callback.done(result);
                            finish();
                        }else {
                            CCPayResult result = new CCPayResult("SUCCESS", 0, "SUCCESS");
                            PayManager.callback.done(result);
                            finish();
                        }
                    }
                } else if ("cancel".equalsIgnoreCase(str)) {
                    //关闭交易请求
                    closeCurrentPayment();
                } else {
                    CCPayResult result = new CCPayResult("FAIL", 13, str);
                    PayManager.callback.done(result);
                    finish();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back reports CANCEL code 1 before the default handling closes the screen.
        CCPayResult result = new CCPayResult("CANCEL", 1, "CANCEL");
        PayManager.callback.done(result);
        super.onBackPressed();
    }

    /**
     * Posts the text to mHandler so it can be called from network callbacks.
     */
    final void handleAlertMsg(String alertMsg) {
        Bundle bundle = new Bundle();
        bundle.putString("errMsg",alertMsg);
        Message msg = new Message();
        msg.what = HANDLE_ALERT_MSG;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void handleUnionPay(String orderStr){
        Bundle bundle = new Bundle();
        bundle.putString("orderStr", orderStr);
        Message msg = new Message();
        msg.what = HANDLE_UNION_PAY;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by its single button. It is
     * built with the context field, which is this activity.
     */
    final void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("温馨提示")
                .setMessage(msg).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Handles the WeChat outcome from the local broadcast. The code defaults to -1 when it is
     * absent. Code 0 goes to the management screen (appPayMode 1) or reports SUCCESS, -2 closes
     * the order, and any other code is reported as FAIL with that code.
     */
    private void disWXPayResult(String payArgs){
        //-2:支付取消，0：支付成功
        changePaybtnState(0);
        int resultCode = JSONUtils.getInt(payArgs, "code", -1);
        String resultMsg = JSONUtils.getString(payArgs,"msg","");
        if (resultCode == 0) {
            if (CCBuildConfig.appPayMode == 1) {
                //前往支付管理列表界面
                Intent intent = new Intent();
                intent.setClass(CCPaySelectedActivity.this, CCPayManageActivity.class);
                intent.putExtra("tradeNo",transReceipt);
                startActivityForResult(intent,BANK_PAY_REQ_FLAG);
            }else {
                CCPayResult result = new CCPayResult("SUCCESS", 0, resultMsg);
                PayManager.callback.done(result);
                finish();
            }
        }else {
            // A cancel keeps the screen open after asking the server to close the order. For
            // example, code -1 reports FAIL -1 and finishes.
            if (resultCode == -2) {
                //支付取消
                closeCurrentPayment();
            }else {
                CCPayResult result = new CCPayResult("FAIL", resultCode, resultMsg);
                PayManager.callback.done(result);
                finish();
            }
        }
    }
    private void skipToSucceedPage(String resultMsg){
        Intent intent = new Intent(this,CCPaySuccessActivity.class);
        intent.putExtra("ERROR_MSG",resultMsg);
        startActivity(intent);
        finish();
    }
    private void skipToFailedPage(int resultCode,String resultMsg){
        Intent intent = new Intent(this,CCPayFailActivity.class);
        intent.putExtra("ERROR_CODE",resultCode);
        intent.putExtra("ERROR_MSG",resultMsg);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the broadcast receiver and detaches the WeChat API. iwxapi is cleared so the
        // same object is not detached twice.
        super.onDestroy();
        if(actionReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }
        if (iwxapi != null) {
            iwxapi.detach();
            iwxapi = null;
        }
    }
}
