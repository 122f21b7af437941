/*
 * Adapts an Android Bitmap to zxing's LuminanceSource by taking one byte per pixel in the
 * constructor, then answering row requests with copies and matrix requests with the array itself.
 * bitmapToBase64 is a separate static helper that turns a bitmap into Base64 PNG text.
 */
package com.google.zxing.m;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.LuminanceSource;

import java.io.ByteArrayOutputStream;

/**
 * 将Bitmap对象转换成待解码处理的LuminanceSource源 重写父类LuminanceSource的两个核心函数，
 * getRow()和 getMatrix()，这个两个函数用于原始数据的提取
 */
public class BitmapLuminanceSource extends LuminanceSource {

    /**
     * One byte per pixel, stored row-major, width * height long.
     */
    private final byte[] luminances;

    public BitmapLuminanceSource(Bitmap bitmap) {
        // getWidth and getHeight below return these values, so the arrays match the bitmap's size.
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        this.luminances = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // A stride of getWidth() packs the rows with no padding, which getRow relies on.
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // The cast keeps only the lowest 8 bits of each packed ARGB pixel, which is the blue
            // channel.
            luminances[i] = (byte) pixels[i];
        }
    }

    /**
     * This is the internal array itself, so writes by a caller change this source.
     */
    @Override
    public byte[] getMatrix() {
        // 返回源数据
        return luminances;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // row must hold at least width bytes, and y must be in 0..height-1, or this throws.
        System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
        // Returns the caller's own array; a null row makes arraycopy throw NullPointerException.
        return row;
    }

    /**
     * 功能描述：Bitmap转Base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument does not alter the output. Base64.DEFAULT
        // inserts line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
        // The output is about four thirds of the PNG size, plus the inserted line breaks.
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

}
