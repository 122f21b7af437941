/*
 * Compresses the image at path to the given format, with the maximum size taken from
 * CompressConfig. The compressed file goes to BankConfig.showSelectedFile, or null goes there
 * after a failure toast.
 */
package com.webank.mbank.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.webank.mbank.web.bank.plugin.CompressConfig;
import com.webank.mbank.web.bank.image.ImageCompressor;

import java.io.File;

class ImageCompressTask implements Runnable {

    final String path;
    final BankConfig config;
    final Bitmap.CompressFormat format;

    ImageCompressTask(BankConfig config, String path, Bitmap.CompressFormat format) {
        this.config = config;
        this.path = path;
        this.format = format;
    }

    @Override
    public void run() {
        String outputPath = ImageCompressor.compressImage(config.browser.getContext(), path, format, CompressConfig.getMaxCompressSize());
        // A null output path means compression failed.
        if (outputPath != null) {
            config.showSelectedFile(Uri.fromFile(new File(outputPath)));
        } else {
            // This runs on the executor's thread, which can't show a toast.
            ((BrowserActivity) config.browser).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(config.browser.getContext(), "压缩失败,请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
            // Null is reported right after the toast is posted, without waiting for it to show.
            config.showSelectedFile(null);
        }
    }
}
