/*
 * Startup advertisement screen. It reads the display time, image URL and link from AdPreference,
 * then shows a cached image from the public Download folder, scaled to the screen width and
 * centre-cropped to the view. The countdown is started by handler message 299, which is sent at
 * the end of setup. When the countdown ends, the page finishes. Tapping the image, when a link is
 * set, opens the link in WebViewActivity; tapping skip just finishes. Both click handlers cancel
 * the shared timer before leaving.
 */
package com.zalreria.ksrcb.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.base.BaseActivity;
import com.zalreria.ksrcb.entity.AdPreference;
import com.zalreria.venus.utils.AppUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.io.File;

import org.xutils.common.util.LogUtil;

public class StartupAdPageActivity extends BaseActivity {

    ImageView ivAd;
    RelativeLayout lvSkip;
    TextView tvSkip;
    TextView versionTv;
    /**
     * Ad images are looked up in this folder by the last path segment of their URL; the path is
     * fixed when the class loads.
     */
    private static final String downFileDir = Environment.getExternalStorageDirectory().toString() + "/Download/";
    CountDownTimer countDownTimer;
    /**
     * Countdown length in milliseconds, one second longer than displaySecond.
     */
    private long mTotalProgress;
    /**
     * Kept when the stored ad reports 0 seconds.
     */
    private int displaySecond = 3; // 默认展示时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startupadpage);
        initView();
        initVariable();
    }

    private void initView() {
        ivAd = (ImageView) findViewById(R.id.ivAd);
        lvSkip = (RelativeLayout) findViewById(R.id.lvSkip);
        tvSkip = (TextView) findViewById(R.id.lv_skip_tv);
        versionTv = (TextView) findViewById(R.id.version_tv);
        versionTv.setText("Version " + AppUtils.getAppVersionName(context));
    }

    private void initVariable() {
        // A stored value of 0 counts as unset and keeps the default of 3.
        if (AdPreference.getInstance().getStartupAdPage().getDisplaySecond() != 0) {
            displaySecond = AdPreference.getInstance().getStartupAdPage().getDisplaySecond();
        }
        // The label and the timer both use displaySecond + 1; with the default of 3, the label
        // starts at 4s and the timer runs 4000 ms.
        tvSkip.setText(displaySecond + 1 + "s 跳过");
        mTotalProgress = (displaySecond + 1) * 1000;
        LogUtil.w("adPage mTotalProgress:" + mTotalProgress);

        //获取本地的广告
        String imageName = getImageName(AdPreference.getInstance().getStartupAdPage().getPicUrl());
        String filePath = downFileDir + imageName;
        File imageFile = new File(filePath);
        // If no cached file exists, ivAd shows no ad image, but the countdown still runs.
        if (imageFile.isFile()) {
            //获取本地图片
            Bitmap adBitmap = BitmapFactory.decodeFile(filePath);
            // decodeFile returns null for a file it cannot decode; such a file is deleted so it is
            // not tried again on the next launch.
            if (adBitmap != null) {
                LogUtil.w("adPage image is not null");
                handleAdBitmap(adBitmap);
            } else {
                //删除错误的图片
                deleteFile(new File(filePath));
            }
        }

        // 显示静态页面 点击有响应
        final String relatedUrl = AdPreference.getInstance().getStartupAdPage().getRelatedUrl();
        // Without a link, the image gets no click listener, and only skip or the timer ends the
        // page.
        if (relatedUrl != null && !relatedUrl.equals("") && relatedUrl.length() != 0) {
            LogUtil.w("adPage click url is not null");
            ivAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops the timer so its onFinish does not call finish again after
                    // WebViewActivity has been started.
                    countDownTimer.cancel();
                    Intent intent = new Intent();
                    intent.putExtra("ACTION_PASS_ARGS", relatedUrl);
                    intent.setClass(StartupAdPageActivity.this, WebViewActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        lvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                finish();
            }
        });

        // Sent as a message rather than called directly, so the timer starts on a later main-loop
        // turn, after onCreate has returned.
        handler.sendEmptyMessage(299);
    }

    private void handleAdBitmap(Bitmap adBitmap) {
        //重新计算图片的显示高度 为屏幕的宽度
        Point outSize = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(outSize);
        int srcWidth = outSize.x;
        int srcHeight = adBitmap.getHeight();
        // Keeps the aspect ratio at screen width; for example, a 720x1280 image on a 1080-wide
        // screen gives round(1280*1080/720) = 1920. The 1.0f forces float division.
        int desHeight = Math.round(srcHeight * srcWidth * 1.0f / adBitmap.getWidth());
        final Bitmap destBitmap = Bitmap.createScaledBitmap(adBitmap, srcWidth, desHeight, false);

        ViewTreeObserver viewTreeObserver = ivAd.getViewTreeObserver();
        // Runs before each draw of ivAd, when its measured height is known; once a crop has
        // recycled destBitmap, later passes skip the work.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!destBitmap.isRecycled()) {
                    int imageViewHeight = ivAd.getMeasuredHeight();
                    int imageHeight = destBitmap.getHeight();
                    // Trims half the excess height from the top and from the bottom; for example,
                    // a 1920-tall image in a 1600-tall view loses 160 at each end, leaving 1600.
                    int indentationHeight = (imageHeight - imageViewHeight) / 2;
                    // An image shorter than the view is used at full height rather than padded.
                    if (indentationHeight < 0) {
                        indentationHeight = 0;
                    }

                    Bitmap finalBitmap = Bitmap.createBitmap(destBitmap, 0, indentationHeight, destBitmap.getWidth(), destBitmap.getHeight() - indentationHeight * 2);
                    // createBitmap may return the source itself when nothing is cut, so destBitmap
                    // is recycled only when a distinct copy was made.
                    if (!finalBitmap.equals(destBitmap)) {
                        destBitmap.recycle();
                        System.gc();
                    }
                    ivAd.setBackgroundDrawable(new BitmapDrawable(context.getResources(), finalBitmap));
                }
                return true;
            }
        });
    }

    private String getImageName(String imageUrl) {
        String imageName = "";
        if (imageUrl != null && !imageUrl.equals("")) {
            String[] imageUrlSplit = imageUrl.split("/");
            // Takes the text after the last slash; for example, a URL ending in /ad/start.png
            // gives start.png.
            imageName = imageUrlSplit[imageUrlSplit.length - 1];
        }
        return imageName;
    }

    private void deleteFile(File file) {
        try {
            // Directories are emptied recursively; exceptions are printed and otherwise ignored.
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                for (File f : listFiles) {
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
     * Handles only message 299, which starts the countdown on the main thread this handler was
     * created on.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 299:
                    LogUtil.w("adPage start count down");
                    startCountDownTimer();
                    break;
            }
        }
    };

    final void startCountDownTimer() {
        // Ticks every second from mTotalProgress. Each tick shows the whole seconds left using
        // integer division, so 3980 ms shows 3s.
        countDownTimer = new CountDownTimer(mTotalProgress, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.w("millisUntilFinished:"+millisUntilFinished);
                tvSkip.setText(millisUntilFinished / 1000 + "s 跳过");
            }

            @Override
            public void onFinish() {
                LogUtil.w("adPage finish");
                // Only finishes this page when the count reaches zero; no other screen is started
                // here.
                finish();
            }
        };
        countDownTimer.start();
    }

}
