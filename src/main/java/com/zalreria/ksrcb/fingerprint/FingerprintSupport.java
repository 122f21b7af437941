/*
 * Decides whether fingerprint login may be offered by checking conditions in a fixed order and
 * returning false at the first one that fails: API level 23 or higher, USE_FINGERPRINT granted,
 * fingerprint hardware present, a secure keyguard, no su file in any of five system directories,
 * and finally a match on Build.MANUFACTURER.
 */
package com.zalreria.ksrcb.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.io.File;

/**
 * 指纹是否可用的校验：
 * 1 当前的系统版本需要是安卓6及以上；
 * 2 安卓系统需要开启USE_FINGERPRINT权限；
 * 3 硬件需支持验证扫描仪，判定标准为有无指纹硬件；
 * 5 屏幕锁定受到保护，判定标准为是否开启屏幕锁定；
 * 6 是否是root操作过的手机；
 * 7 华为的手机。
 */

public class FingerprintSupport {
    @SuppressLint("NewApi")
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);

        // 第1点，系统是否满足指纹识别的基本要求
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // 第2点，用户是否开启指纹权限
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // 第3点，硬件是否支持验证扫描仪
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }
        // 第5点，屏幕锁定受到保护
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }
        // 第6点，root的手机没有办法保证数据安全性，是否是Root
        if (isDeviceRooted()) {
            return false;
        }
        // 第7点，仅华为的手机可用
        return Build.MANUFACTURER.equals("HUAWEI");
    }

    /**
     * 通过检测su文件判断手机是否root
     */
    private static boolean isDeviceRooted() {
        // Looks for a file named su in each directory; every path ends in a slash, so plain
        // concatenation gives names such as /system/xbin/su. Any exception thrown while checking
        // is swallowed and the device is then treated as not rooted.
        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                File file = new File(path + "su");
                if (file != null && file.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
