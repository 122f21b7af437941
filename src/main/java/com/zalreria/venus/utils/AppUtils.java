/*
 * Answers static queries about the running app and installed packages through PackageManager and
 * ActivityManager. It can tell whether this process has a given name, whether the app is in the
 * background, and whether a package is installed or the camera permission is granted. It also
 * gives the APK's MD5 and the version name and its numeric form. The methods share no state, and
 * several return a fallback such as false, "" or "1.0.0" when a lookup fails.
 */
package com.zalreria.venus.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.core.log.LogPrinter;

import java.io.File;
import java.util.List;

/**
 * <ul>
 * App相关工具类
 * <li>app版本名称，版本号转换</li>
 * <li>检查app状态：是否安装，是否在后台，是否指定进程</li>
 * <li>获取apk文件的md5</li>
 * <li>检查相机权限</li>
 * </ul>
 * 
 */
public class AppUtils {

	/** AppUtils 构造方法 */
	private AppUtils() {
		// Throwing here stops instantiation even through reflection, since the class holds only
		// static methods.
		throw new AssertionError();
	}

	/***
	 * 判断是否是指定进程
	 * 
	 * @param context
	 *            上下文对象
	 * @param processName
	 *            进程名字
	 * @return 是返回true 否则返回false
	 */
	public static boolean isNamedProcess(Context context, String processName) {
		if (context == null) {
			return false;
		}
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
		if (ListUtils.isEmpty(processInfos)) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
			if (appProcess == null) {
				continue;
			}
			// A process entry matches only when its pid is this process's pid and its name also
			// equals processName.
			if (appProcess.pid == pid && ObjectUtils.isEquals(processName, appProcess.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断应用是否在后台状态
	 * 
	 * @param context
	 *            上下文
	 * @return 在后台状态返回true,否则返回false
	 */
	public static boolean isApplicationInBackgroundNeedPermission(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) asks for just the top task. If its top activity belongs to another
		// package, the app counts as being in the background.
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
		if (taskInfos != null && !taskInfos.isEmpty()) {
			ComponentName componentInfo = taskInfos.get(0).topActivity;
			if (componentInfo != null && !componentInfo.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	// 判断应用是否在后台
	public static boolean isApplicationBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			// Only the process named exactly after the package is checked. Any importance other
			// than IMPORTANCE_FOREGROUND counts as background, and no matching process returns
			// false.
			if (processInfo.processName.equals(context.getPackageName())) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return false;
				}else{
					LogPrinter.info("处于后台:"+processInfo.processName);
					return true;
				}
			}
		}
		return false;
	}

	/** 获取app文件的md5 */
	public static String getApkMD5(Context context) {
		String apkMD5 = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// sourceDir is the path of the installed APK file, so the digest covers the whole
			// package file. On any failure the method returns "".
			apkMD5 = MD5Util.getFileMD5String(new File(packageInfo.applicationInfo.sourceDir));
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogPrinter.debug("ApkMD5=" + apkMD5);
		return apkMD5;
	}
	
	/** 获取版本名称 */
	public static String getAppVersionName(Context context){
		String versionName = "1.0.0";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/** 把11.10.3的转化为11010003 */
	public static int VersionName2NumCode(String versionName){
		String[] str = versionName.split("\\.");
		String num = "";
		for (int i = 0; i < str.length; i++) {
			num = num + String.format("%03d", Integer.parseInt(str[i]));
		}
		return Integer.parseInt(num);
	}
	
	// 检查某个Apk是否存在
	public static boolean checkApkExist(Context context, String packageName) {
		if (context == null || packageName == null || packageName.length() == 0)
			return false;
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// and that exception is how absence is detected.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * 判断是否有相机权限
	 */
	public static boolean checkCameraAuthority(Context context) {

		PackageManager pm = context.getPackageManager();
		boolean permission_camera = (PackageManager.PERMISSION_GRANTED == pm
				.checkPermission("android.permission.CAMERA", context.getPackageName()));

		return permission_camera;
	}
}
