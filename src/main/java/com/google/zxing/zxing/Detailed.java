/*
 * Shows a result handed over through the two static fields: the text goes into a TextView, and a
 * QR code generated from that text goes into an ImageView.
 */
package com.google.zxing.zxing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.encoding.EncodingHandler;
import com.yitong.ksrcb.mbank.android.R;

public class Detailed extends BaseActivity {

    private TextView resultTextView;

    private ImageView resultImageView;

    /**
     * 待处理的结果值
     */
    public static String resultText = null;

    /**
     * 待处理图片
     */
    public static Bitmap resultBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture_detailed);
        resultImageView = (ImageView) findViewById(R.id.result_mapview);
        resultTextView = (TextView) findViewById(R.id.result_textview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both statics must be set for anything to be shown; they are cleared after one display,
        // so a later resume leaves the views as they were.
        if (resultText != null && resultBitmap != null) {
            resultTextView.setText(resultText);
            try {
                // The image shown is built from resultText, not from resultBitmap.
                resultImageView.setImageBitmap(EncodingHandler.createQRCode(resultText));
            } catch (WriterException e) {
                // On a WriterException the text is still shown and the fields are still cleared,
                // with no new image set.
                e.printStackTrace();
            }
            resultText = null;
            resultBitmap = null;
        }
    }

}
