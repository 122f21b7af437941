package com.zalreria.ksrcb.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.os.Handler;

import com.zalreria.ksrcb.entity.CardInfo;
import com.zalreria.ksrcb.entity.Transaction;
import com.google.gson.Gson;
import com.yitong.ksrcb.mbank.android.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * Reads a transit card over IsoDep, keeps the link alive by polling, and sends load commands. The
 * connected tag lives in the shared field isodep, so getCardInfo must run before initializeForLoad
 * and creditForLoad on the same instance.
 */
public class NfcManager {
    private static IntentFilter[] TAGFILTERS;
    private static String[][] TECHLISTS;
    /**
     * Gap between keep-alive polls, in milliseconds.
     */
    private final int DELAYMILLIS = 80;
    static {
        try {
            // Foreground dispatch accepts a tag matching any one inner array, so IsoDep alone or
            // NfcF alone is enough.
            TECHLISTS = new String[][] { { IsoDep.class.getName() }, { NfcF.class.getName() } };
            TAGFILTERS = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
        } catch (Exception localException) {
        }

    }

    private Activity activity;
    private NfcAdapter mAdapter;
    private String cityCardNo;
    private PendingIntent pendingIntent;

    Handler handler;

    public NfcManager(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.mAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Foreground dispatch may only be active while the activity is resumed, so call this from
     * onPause. It does nothing on a device with no NFC adapter.
     */
    public void onPause() {
        if (mAdapter != null)
            mAdapter.disableForegroundDispatch(activity);
    }

    public void onResume() {
        // SINGLE_TOP sends the tag intent to the running activity's onNewIntent instead of
        // starting a second copy.
        pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mAdapter != null)
            mAdapter.enableForegroundDispatch(activity, pendingIntent, TAGFILTERS, TECHLISTS);
    }

    private final String GET_DEBIT_CARD_NO = "00A4040008A000000333010101";
    private final String GET_CREDIT_CARD_NO = "00A4040008A000000333010102";
    private final String SELECT_BASIC_INFO_FOLDER = "00A40000023F00";
    private final String READ_BASIC_INFO = "00B0850000";
    private final String SELECT_STANDARD_CONSUMPTION_FOLDER = "00A40000021001";
    private final String READ_PULICE_INFO = "00B0950000";
    private final String READ_CARD_BALANCE = "805C000204";
    private final String READ_TRADENOTES = "00B201C417";
    private final String PPSE="00A404000E325041592E5359532E4444463031";
    private final String CHOOSEAPP = "00A4040008A000000632010105";

    /**
     * Returns card JSON, or null on any exception. Pending polls are stopped first so they send no
     * commands on the reused link. The tag is closed on every path, so later calls reconnect.
     */
    public String getCardInfo(Tag paramTag) {
        String cardInfoStr = null;
        try {
            stopNak();
            isodep = IsoDep.get(paramTag);
            if (!isodep.isConnected())
                isodep.connect();

            cardInfoStr = getNewInfo(isodep);
            LogUtil.w("cardInfoStr=getInfo===" + cardInfoStr);
        } catch (Exception e) {
            LogUtil.w("ERROR:" + e.getMessage());
            cardInfoStr = null;
        } finally {
            if (isodep != null) {
                try {
                    isodep.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cardInfoStr;
    }

    /**
     * Fallback reader used by getNewInfo. STATUS is 1 once basic info reads, otherwise 0. Returns
     * an empty string when the consumption-folder read holds 4 hex characters or fewer. Offsets
     * count hex characters, two per byte.
     */
    private String getInfo(IsoDep isodep) {
        String errorMsg = activity.getString(R.string.iccard_read_failed);
        int status = 0;
        CardInfo cardInfo = new CardInfo();
        // 读取支持的卡类型
        ICCardUtils.getTransceiveByte(GET_DEBIT_CARD_NO, isodep);
        String crediCardReadResult = ICCardUtils.transceive("00B2011400", isodep);
        // A response of 4 hex characters or fewer holds only the status word, so the second
        // application is selected and read instead.
        String masterCardNo;
        if (4 >= crediCardReadResult.length()) {
            ICCardUtils.getTransceiveByte(GET_CREDIT_CARD_NO, isodep);
            crediCardReadResult = ICCardUtils.transceive("00B2011400", isodep);
            masterCardNo = crediCardReadResult.substring(8, 24);
        } else {
            masterCardNo = crediCardReadResult.substring(8, 27);
        }

        cardInfo.setCARD_NUM(masterCardNo);
        ICCardUtils.transceive(SELECT_BASIC_INFO_FOLDER, isodep);
        String basicInfoReadResult = ICCardUtils.transceive(READ_BASIC_INFO, isodep);

        // Only a response ending in 9000 (ISO 7816 success), with data before it, is parsed.
        if (null != basicInfoReadResult && 4 < basicInfoReadResult.length() && basicInfoReadResult.endsWith("9000")) {
            String citycode = basicInfoReadResult.substring(4, 8);
            cityCardNo = basicInfoReadResult.substring(24, 40);
            cardInfo.setCardNo(cityCardNo);
            cardInfo.setAid(citycode);

            ICCardUtils.transceive(SELECT_STANDARD_CONSUMPTION_FOLDER, isodep);
            String periodInfoReadResult = ICCardUtils.transceive(READ_PULICE_INFO, isodep);

            if (null != periodInfoReadResult && 4 >= periodInfoReadResult.length())
                return "";

            String starttime = periodInfoReadResult.substring(40, 48);
            cardInfo.setStartDate(starttime);
            String endtime = periodInfoReadResult.substring(48, 56);
            cardInfo.setEndDate(endtime);

            byte[] balance = ICCardUtils.getTransceiveByte(READ_CARD_BALANCE, isodep);
            String str_balance = ICCardUtils.toHexString(balance);
            if (str_balance == null || str_balance.length() <= 4) {
                cardInfo.setBalance(0.00f);
            } else {
                // The card counts in hundredths, e.g. 1234 becomes 12.34.
                float money = ICCardUtils.toInt(balance, 4) / 100.0f;
                cardInfo.setBalance(money);
                LogUtil.w("iccard balance=================>" + money);
            }

            byte[] reccords = ICCardUtils.getTransceiveByte(READ_TRADENOTES, isodep);
            ArrayList<Transaction> transactions = new ArrayList();

            if (reccords == null || reccords.length <= 4) {
                errorMsg = activity.getString(R.string.iccard_read_succeed_nocontent);
                status = 1;
            } else {
                // Reads at most records 1 to 10. It stops at the first record without 9000 or one
                // that fails to parse, and keeps those already read. The record number goes in the
                // third command byte.
                int index = 1;
                while (index <= 10) {
                try {
                    Transaction transaction = new Transaction();
                    byte[] cmd = new byte[]{(byte) 0x00, (byte) 0xB2, (byte) (index & 0xff), (byte) 0xC4, (byte) 0x17};
                    byte[] respData = isodep.transceive(cmd);
                    String rrecords = ICCardUtils.toHexString(respData);
                    if (rrecords.endsWith("9000")) {
                        // 交易时间
                        String datestr = rrecords.substring(32, 46);
                        // Chars 32 to 46 are 14 digits in yyyyMMddHHmmss, reformatted for display.
                        Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(datestr);
                        String sdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                        // 金额
                        String strAmount = rrecords.substring(8, 18);
                        // Hex amount in hundredths, e.g. 0x4E2 = 1250 becomes 12.50.
                        int amountint = Integer.parseInt(strAmount, 16);
                        float amount = amountint / 100.0f;
                        // 交易类型 01为充值
                        String type = rrecords.substring(18, 20);
                        // 流水号
                        String orderNumber = rrecords.substring(20, 32);

                        // Only type 01 keeps a positive amount. Every other type is stored as
                        // negative.
                        if (type.equals("01")) {
                            transaction.setAmount(amount);
                        } else {
                            transaction.setAmount(-amount);
                        }
                        transaction.setDate(sdate);
                        transaction.setRunningNumber(orderNumber);
                        transaction.setType(type);
                        transactions.add(transaction);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                index++;
                }
                cardInfo.setTransactions(transactions);
                errorMsg = activity.getString(R.string.iccard_read_succeed);
                status = 1;
            }
        } else {
            errorMsg = activity.getString(R.string.iccard_read_error);
        }

        cardInfo.setMSG(errorMsg);
        cardInfo.setSTATUS(status);

        return new Gson().toJson(cardInfo);
    }

    /**
     * Primary reader. If PPSE or the application select fails, the whole result comes from getInfo
     * on the same connection. Otherwise STATUS is 1 on success and 0 on any read failure.
     */
    private String getNewInfo(IsoDep isodep) {
        String errorMsg = activity.getString(R.string.iccard_read_failed);
        int status = 0;
        CardInfo cardInfo = new CardInfo();

        String card008Result = ICCardUtils.transceive(PPSE, isodep);
        if( card008Result!=null&& card008Result.length()>4 &&card008Result.endsWith("9000")){
            String appResult = ICCardUtils.transceive(CHOOSEAPP, isodep);
            if( appResult!=null&& appResult.length()>4 &&appResult.endsWith("9000")){
                String doc015 = ICCardUtils.transceive("00B095001E", isodep);
                LogUtil.w("doc015===>"+doc015);

                if(doc015!=null && doc015.length()>4 &&doc015.endsWith("9000")){
                    // Only files starting with this prefix are accepted. Any other prefix yields
                    // "非昆山卡".
                    if(doc015.substring(0,8).equals("05453052")){
                        // Chars 18 to 20 must be 01 (enabled). Otherwise the result is "卡片未启用".
                        if(doc015.substring(18,20).equals("01")){
                            //启用
                            cityCardNo = doc015.substring(21, 40);
                            LogUtil.w("cityCardNo===>"+cityCardNo);
                            cardInfo.setCardNo(cityCardNo);
                            cardInfo.setStartDate(doc015.substring(40, 48));
                            LogUtil.w("StartDate===>"+doc015.substring(40, 48));
                            cardInfo.setEndDate(doc015.substring(48, 56));
                            LogUtil.w("EndDate===>"+doc015.substring(48, 56));

                            ICCardUtils.transceive("805C050210", isodep);

                            byte[] balance = ICCardUtils.getTransceiveByte("805C050210", isodep);
                            String str_balance = ICCardUtils.toHexString(balance);
                            if (str_balance == null || str_balance.length() <= 4) {
                                cardInfo.setBalance(0.00f);
                            } else {
                                float money = ICCardUtils.toInt(balance, 4) / 100.0f;
                                cardInfo.setBalance(money);
                                LogUtil.w("iccard balance=================>" + money);
                            }

                            errorMsg = activity.getString(R.string.iccard_read_succeed);
                            status = 1;
                        }else{
                            errorMsg = "卡片未启用";
                        }
                    }else{
                        errorMsg = "非昆山卡";
                    }
                }else{
                    errorMsg = activity.getString(R.string.iccard_read_error);
                }
            }else{
                errorMsg = "住建部应用";
                status = 2;
            }
        }else{
            errorMsg = "住建部应用";
            status = 2;
        }

        // The fallback is keyed on this exact text, so both branches above must set the identical
        // string.
        if(errorMsg.equals("住建部应用")){
            return getInfo(isodep);
        }

        cardInfo.setMSG(errorMsg);
        cardInfo.setSTATUS(status);
        return new Gson().toJson(cardInfo);
    }

    /**
     * paramString is a decimal amount in yuan, rounded to cents in 8 hex digits, e.g. "12.5"
     * becomes 1250, "4E2", then "000004E2". Any exception, including no prior getCardInfo, returns
     * "fail".
     */
    public String initializeForLoad(String paramString) {
        String initializeForLoadResult;
        try {
            IsoDep localIsoDep = this.isodep;
            if (!localIsoDep.isConnected())
                localIsoDep.connect();

            LogUtil.w("initializeForLoad-cityCardNo===>"+cityCardNo);

            float f = Float.valueOf(paramString) * 100.0F;

            String str1 = ICCardUtils.transceive("00A40000021001", localIsoDep);
            LogUtil.w("adf==00A40000021001===>" + str1);

            String posId = Integer.toHexString(Math.round(f)).toUpperCase(Locale.CHINA);

            posId = padLeft(posId, 8);


            String str;
            // Card numbers starting with 3 reselect PPSE and the application before the command.
            // Others stay on the folder selected above and get one extra trailing byte.
            if (this.cityCardNo.startsWith("3")) {
                LogUtil.d("jiaotong");

                str1 = ICCardUtils.transceive(PPSE, localIsoDep);
                str1 = ICCardUtils.transceive(CHOOSEAPP, localIsoDep);

                str = "805000020B01" + posId + ICCardUtils.toHexString("010001");
            } else {
                LogUtil.d("zhujian");
                str = "805000020B01" + posId + ICCardUtils.toHexString("010001") + "10";
            }


            LogUtil.w("ICCardUtils.toHexString(posId)==" + ICCardUtils.toHexString("010001"));

            LogUtil.w("initializeForLoad==" + str);
            initializeForLoadResult = ICCardUtils.transceive(str, localIsoDep);
            LogUtil.w("initializeForLoadResult===" + initializeForLoadResult);

            // Starts keep-alive polling so the card stays connected until creditForLoad.
            handler.post(runnable);
        } catch (Exception e) {
            LogUtil.w("ERROR:" + e.getMessage());
            initializeForLoadResult = "fail";
        }

        return initializeForLoadResult;
    }

    int pollCount = 0;
    IsoDep isodep = null;

    // 定时读取余额，保持与卡片的连接
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 750 polls at 80 ms is 60 s. After that the tag is closed and polling ends. An
            // IOException also ends the chain, because nothing reposts.
            try {
                ICCardUtils.transceive(READ_CARD_BALANCE, isodep);
                pollCount++;
                LogUtil.w("handler======READ_CARD_BALANCE==" + pollCount);

                // 轮询约1分钟后关闭连接
                if (pollCount == 750) {
                    isodep.close();
                    pollCount = 0;
                    handler.removeCallbacks(this);
                } else
                    handler.postDelayed(this, DELAYMILLIS);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Cancels pending polls and resets the count. Call this before any other command uses isodep
     * so polls do not interleave with it.
     */
    public void stopNak() {
        handler.removeCallbacks(runnable);
        pollCount = 0;
    }

    /**
     * Builds the command from the three hex strings (logged as jyrq, jysj, mac2). Returns JSON
     * with the card response and balance, or "fail". The tag is closed on every path.
     */
    public String creditForLoad(String paramString1, String paramString2, String paramString3) {
        String str1 = "";
        try {
            LogUtil.w("jyrq:" + paramString1 + ",jysj:" + paramString2 + ",mac2:" + paramString3);
            String str2 = "805200000B" + paramString1 + paramString2 + paramString3 + "04";
            LogUtil.w("creditForLoad==" + str2);
            stopNak();
            String re = ICCardUtils.transceive(str2, this.isodep);
            // The balance is re-read before the response status is checked, so it runs even when
            // the command fails.
            String balance = "";
            try {
                balance = com.zalreria.venus.utils.JSONUtils.getString(getInfo(isodep), "balance", "");
            } catch (Exception e) {
                LogUtil.w("ERROR:" + e.getMessage());
            }

            LogUtil.w("creditForLoadResult===" + re);
            if ((null == re) || (4 >= re.length()) || !re.endsWith("9000")) {
                return "fail";
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("creditForLoadResult", re);
                jsonObject.put("balance",balance);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        } catch (Exception e) {
            LogUtil.w("ERROR:" + e.getMessage());
            str1 = "fail";
        } finally {
            try {
                this.isodep.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return str1;
    }

    // 左侧补'0'至指定长度
    static String padLeft(String str, int length) {
        byte[] padded = new byte[length];
        byte[] bytes = str.getBytes();
        Arrays.fill(padded, (byte) 48);
        System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
        return new String(padded);
    }
}
