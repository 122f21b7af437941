/*
 * Shrinks an image file so it fits the device screen and, except for PNG, a byte budget, then
 * writes the result to a new file in app storage. compressImage first reads only the image bounds,
 * then picks a power-of-two sample size from the screen size. Next it decodes and re-encodes at
 * lowering quality, and finally calls buildOutputPath and getExtension to name the output.
 */
package com.webank.mbank.web.bank.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ImageCompressor {

    /**
     * The output name combines the current time in milliseconds with a random number below 10000,
     * so calls in the same millisecond rarely collide; the source file is never overwritten.
     */
    private static String buildOutputPath(Context context, String path) {
        String dirs = context.getFilesDir().getAbsolutePath() + "/wepower/";
        File folder = new File(dirs);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String newEndfileName = dirs + System.currentTimeMillis() + "_" + new Random().nextInt(10000) + "." + getExtension(path);
        return newEndfileName;
    }

    /**
     * 根据屏幕尺寸来压缩
     *
     * @param path   图片路径
     * @param format compressFormat
     * @param size   字节数
     */
    public static String compressImage(Context context, String path, Bitmap.CompressFormat format, int size) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 获取屏幕的高和宽
        float hh = dm.heightPixels;// 屏幕高（像素，如：1280px）
        float ww = dm.widthPixels;// 屏幕宽（像素，如：720px）
        // 转换bitmap
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 只解码边界，避免内存分配
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);
        newOpts.inJustDecodeBounds = false;
        int widthOrgin = newOpts.outWidth; // 图片原始宽度
        int heightOrgin = newOpts.outHeight; // 图片原始高度

        int scale = 1;

        // Example: a 3000x4000 image on a 720x1280 screen is taller than wide, so ratio is
        // 4000/1280 = 3.125; log2 is about 1.64, rounded up to 2, so scale is 4. Images that
        // already fit keep scale 1.
        if (widthOrgin > ww || heightOrgin > hh) {
            double ratioT = widthOrgin >= heightOrgin ? (double) (widthOrgin / ww) : heightOrgin / hh;
            scale = (int) Math.pow(2, Math.ceil(Math.log(ratioT) / Math.log(2)));
        }
        newOpts.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(path, newOpts);
        // A file that cannot be decoded yields null instead of a path.
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(format, options, baos);
        int length = baos.toByteArray().length;
        Log.d("ImageCompressor", "inSample(" + scale + ")以后大小:" + length / 1024);
        // PNG is lossless, so the quality setting has no effect and the loop is skipped; PNG
        // output may therefore exceed size.
        if (format != Bitmap.CompressFormat.PNG) {
            // 循环判断如果压缩后图片是否大于size,大于继续压缩
            int doCompressCount = 0;
            // At most five passes, lowering quality by 10 each time, so the lowest quality tried
            // is 50; the result may still be above size.
            while (baos.toByteArray().length > size && doCompressCount < 5) {
                baos.reset();
                doCompressCount += 1;
                // 这里压缩options%，把压缩后的数据存放到baos中
                options -= 10;
                bitmap.compress(format, options, baos);
                length = baos.toByteArray().length;
                Log.d("ImageCompressor", "compress quality(" + options + ")以后大小:" + length / 1024);
            }
        }

        Log.d("ImageCompressor", "最终压缩结果大小 " + baos.toByteArray().length / 1024);

        try {
            String newFilePath = buildOutputPath(context, path);
            FileOutputStream fos = new FileOutputStream(newFilePath);
            try {
                baos.writeTo(fos);
            } finally {
                fos.close();
            }
            return newFilePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Takes the text after the last dot, so "a.photo.png" gives "png"; a name with no dot gets
     * "jpg".
     */
    private static String getExtension(String fileName) {
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return "jpg";
    }
}
