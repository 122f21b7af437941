package com.zalreria.ksrcb.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.yitong.ksrcb.mbank.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信获取ContentObserver
 */

public class SmsContent extends ContentObserver {
    private Uri inUri = Uri.parse("content://sms/inbox");
    private ContentResolver mContentResolver = null;
    private Context mContext;
    private SmsGetListener smsGetListener;

    public SmsContent(Context context, Handler handler, SmsGetListener smsGetListener) {
        super(handler);
        this.mContentResolver = context.getContentResolver();
        this.smsGetListener = smsGetListener;
        this.mContext = context;
    }

    // 一旦有监控的URI产生变化就会回调该方法
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            // 查询收件箱中最新的一条短信
            Cursor cursor = mContentResolver.query(inUri, new String[]{"_id", "address", "read", "body", "date"}, null, null,
                    "date DESC LIMIT 1");
            // Only the newest inbox row is examined, whichever change fired the callback.
            if (cursor != null && cursor.moveToFirst()) {
                // 获得系统内部存储对应的列号
                int index_Id = cursor.getColumnIndex("_id");
                int index_Body = cursor.getColumnIndex("body");
                int index_Date = cursor.getColumnIndex("date");

                int sms_id = cursor.getInt(index_Id);
                String body = cursor.getString(index_Body);
                long time = cursor.getLong(index_Date);
                Date mydate = new Date(time);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = formatter.format(mydate);

                SharedPreferences prefData = this.mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
                // The last handled id is kept under SMSID, so repeated callbacks for the same
                // message are ignored. It is saved before parsing, so each message is handled at
                // most once, even one without a code.
                if (prefData.getInt("SMSID", 0) == cursor.getInt(index_Id)) {
                    cursor.close();
                    return;
                }

                SharedPreferences.Editor editor = prefData.edit();
                editor.putInt("SMSID", sms_id);
                editor.commit();

                String smsCode = getDynamicCode(body);
                // A code is passed only if it is non-empty and has no dot, and the body contains
                // the bank's text. The pattern also matches amounts such as 1000.00, which the dot
                // check rejects.
                if (!com.zalreria.ksrcb.utils.StringUtils.isEmpty(smsCode) && !com.zalreria.ksrcb.utils.StringUtils.isEmpty(date) && !smsCode.contains(".") && body.contains(this.mContext.getString(R.string.sms_ksrcb_content))) {
                    if (smsGetListener != null)
                        smsGetListener.OnGetSms(smsCode, date);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过正则表达式提取短信中最后一段连续的数字字符
     */
    private String getDynamicCode(String dynamicCode) {
        // Runs of six or more digits or dots; the last one wins. E.g. "1000.00 ... 123456" gives
        // "123456", and no match gives "".
        Pattern continuousNumberPattern = Pattern.compile("[0-9.]{6,}");
        Matcher m = continuousNumberPattern.matcher(dynamicCode);
        String dynamicPassword = "";
        while (m.find()) {
            dynamicPassword = m.group();
        }
        return dynamicPassword;
    }

    public interface SmsGetListener {
        void OnGetSms(String smsCode, String smsTime);
    }

}
