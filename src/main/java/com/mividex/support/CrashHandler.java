/*
 * Sets itself as the process-wide handler for uncaught exceptions the first time init gets a
 * context, and keeps the handler it replaces. On a crash, handleException gathers a report with
 * collectCrashInfo and logs it with printReport. The exception is then passed on to the earlier
 * handler. The context and the earlier handler are static and shared by the one lazily made
 * instance, so init must run before any crash can be reported.
 */
package com.mividex.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	
	/**
	 * Set only by the first init call; handleException builds the report from it.
	 */
	private static Context context;
	
	private static CrashHandler instance;
	
	/**
	 * The handler that was installed before init; every crash is passed on to it after logging.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;
	
	private CrashHandler(){}
	
	public static CrashHandler getInstance(){
		if(instance == null){
			instance = new CrashHandler();
		}
		return instance;
	}
	
	/**
	 * Prints a banner, then one error line per entry, in the order the entries were added.
	 */
	private void printReport(Map<String, String> infos) {
        Logger.error("**************************************************");
        Logger.error("             application crashed!!!");
        Logger.error("**************************************************");
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Logger.error(String.format("", key, value));
        }
    }
	
	/**
	 * A null throwable gives false and no report; any other throwable is reported through the
	 * static context.
	 */
	private boolean handleException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        
        Map<String, String> infos = collectCrashInfo(context, throwable);
        printReport(infos);

        return true;
    }
	
	public Map<String, String> collectCrashInfo(Context ctx, Throwable ex) {
        // LinkedHashMap keeps insertion order, so the stack trace and app name come before the
        // version and Build entries.
        Map<String, String> infos = new LinkedHashMap<String, String>();        
        infos.put("exception", Log.getStackTraceString(ex));
        infos.put("app", ctx.getPackageName());
        
        try {
            PackageManager pm = ctx.getPackageManager();
            // If the package can't be found, the error is logged and the version entries are left
            // out of the report.
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } 
        catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "an error occured when collect package info", ex);
        }
        
        // Reads every declared static field of android.os.Build through reflection; setAccessible
        // lets it read non-public fields too. Array values are joined with a trailing space, for
        // example "arm64-v8a armeabi-v7a ". A field that throws, including a null value hitting
        // toString, is logged and left out.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Object[]) {
                    Object[] all = (Object[]) value;
                    String content = "";
                    for (Object one : all) {
                        content += one.toString() + " ";
                    }
                    infos.put(field.getName(), content);    
                }
                else {
                    infos.put(field.getName(), value.toString());
                }
            } 
            catch (Exception e) {
                Logger.error(TAG, "an error occured when collect crash info", ex);
            }
        }
        return infos;
    }
	
	
	
    public void init(Context ctx) {
    	// Only the first call takes effect, so a later call can't install this handler over itself
    	// and lose the earlier one.
    	if(context == null){
    		context = ctx;
    		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    		Thread.setDefaultUncaughtExceptionHandler(this);
    		Logger.info("CrashHandler init, app: " + context.getPackageName());
    	}        
    }

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		handleException(e);
	    // Passing the exception on lets the earlier handler's normal crash handling still run
	    // after the report.
	    defaultHandler.uncaughtException(t, e);
	}
}
