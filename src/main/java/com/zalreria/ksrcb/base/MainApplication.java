/*
 * Holds process-wide state that is set up once in onCreate. It installs MultiDex, publishes itself
 * and the application context through static getters, and initializes xUtils, the crash handler
 * and a shared location client whose listener copies each fix into CBuildConfig. Base activities
 * register in an activity list so exit and finishActivity can finish them together. pluginsInfo is
 * a synchronized registry of running plugin calls, keyed by case-insensitive plugin and method
 * names plus optional parameters; addPluginInfo, removePluginInfo and isRuningPlugin all match
 * parameters through contain.
 */
package com.zalreria.ksrcb.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.c.a.d_2;
import com.zalreria.ksrcb.crash.CrashHandler;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.entity.AdPreference;
import com.zalreria.ksrcb.entity.AppUpdateInfo;
import com.zalreria.ksrcb.utils.StringUtils;
import com.webank.mbank.web.WeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.xutils.x;

public class MainApplication extends Application {
	/**
	 * Assigned in initApplication, so getInstance returns null before Application.onCreate has
	 * run.
	 */
	private static MainApplication app;
	private static Context context;
	public boolean isWebViewLoadFinish = false;
	/**
	 * Set true by the base activities' countdown timers and set false at startup.
	 */
	public boolean isBackground = false;
	/**
	 * Cleared by BaseCdrActivity.onDestroy and read together with isBackground in its onResume.
	 */
	public boolean isSaveLocalGesture = false;
	/**
	 * Holds base activities in creation order; they add themselves in onCreate and remove
	 * themselves in onDestroy.
	 */
	private List<Activity> actList = new ArrayList<Activity>();
	/**
	 * Each entry holds PluginName and MethodName keys plus any parameter entries; it is read and
	 * changed through the synchronized methods below.
	 */
	public List<Map<String, Object>> pluginsInfo = null;
	public String sessionID = null;
	public SSLSocketFactory sslSocketFactory = null;

	public String rscCacheDir = null;
	public AppUpdateInfo appUpInfo = null;
	public String gesUserAvatar = null;
	public String ukeySN = null;
	public String ukeyType = null;
	private Intent loadIntent;
	private JSONObject notifyInfo;
	private String deviceRatio;
	private MyLocationListener mMyLocationListener;
	public LocationClient mLocationClient;
	public List<Map<String, Object>> digestList;
	private String nfcCardInfo;
	private AdPreference adPreference;

	@Override
	public void onCreate() {
		super.onCreate();
		initApplication();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate, so classes in secondary dex files
		// can load during initApplication.
		MultiDex.install(this);
	}

	private void initApplication() {
		// Assigned first so that getInstance works for anything started later in this method.
		app = this;
		isBackground = false;
		context = getApplicationContext();
		pluginsInfo = new ArrayList<Map<String, Object>>();
		// Has to precede any x.view() or x.http() use, such as the inject call in the base
		// activities' onCreate.
		x.Ext.init(this);
		x.Ext.setDebug(false); // 关闭debug日志

		 d_2.b();
		WeSDK.getInstance().init(app);

		adPreference = new AdPreference(context);
		
		CrashHandler crashHandler = new CrashHandler(this);
		// Every thread without its own handler now sends uncaught exceptions to CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        mMyLocationListener = new MyLocationListener();
		// Created here and given the listener, but not started; BaseCdrActivity sets its options
		// and starts it.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(mMyLocationListener);

        com.lotuseed.android.d_2.a(this);
        com.lotuseed.android.d_2.a("YOUR_LOTUSEED_APP_KEY");

        com.lotuseed.android.d_2.a(255);

	}

	public static MainApplication getInstance() {
		return app;
	}

	public static Context getAppContext() {
		return context;
	}

	public String getNfcCardInfo() {
		return nfcCardInfo;
	}

	public void setNfcCardInfo(String nfcCardInfo) {
		this.nfcCardInfo = nfcCardInfo;
	}

	public JSONObject getNotifyInfo() {
		return notifyInfo;
	}

	public void setNotifyInfo(JSONObject notifyInfo) {
		this.notifyInfo = notifyInfo;
	}

	public Intent getLoadIntent() {
		return loadIntent;
	}

	public void setLoadIntent(Intent loadIntent) {
		this.loadIntent = loadIntent;
	}

	public String getDeviceRatio() {
		return deviceRatio;
	}

	public void setDeviceRatio(String deviceRatio) {
		this.deviceRatio = deviceRatio;
	}

	public void finishActivity() {
		// finish() does not remove entries during the loop, because removal happens in each
		// activity's onDestroy, which runs later; the process is then killed outright.
		for (Activity act : actList) {
			if (act != null)
				act.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void exit() {
		// Finishes the same activities as finishActivity but leaves the process running.
		for (Activity act : actList) {
			act.finish();
		}
	}

	public List<Activity> getActivityList() {
		return actList;
	}

	public void addActivity(Activity act) {
		actList.add(act);
	}

	public void removeActivity(Activity act) {
		if (act != null)
			actList.remove(act);
	}

	/**
	 * Records a call unless an equal one exists. A stored entry with the same names
	 * (case-insensitive) counts as equal when pInfo is null or empty, or when contain shows the
	 * entry holds every pInfo value. Example: with {PluginName=Camera, MethodName=take, id=1}
	 * stored, adding ("camera","TAKE",{id=1}) does nothing, while {id=2} adds a second entry.
	 */
	public synchronized void addPluginInfo(String pluginName, String methodName,
			Map<String, Object> pInfo) {
		if (pluginsInfo == null || pluginName == null
				|| pluginName.length() == 0 || methodName == null
				|| methodName.length() == 0) {
			return;
		}

		for (int i = 0; i < pluginsInfo.size(); i++) {

			Map<String, Object> map = pluginsInfo.get(i);
			String pName = (String) map.get("PluginName");
			String mName = (String) map.get("MethodName");
			if (pName == null || pName.length() == 0 || mName == null
					|| mName.length() == 0) {
				continue;
			}
			if (pName.equalsIgnoreCase(pluginName)
					&& mName.equalsIgnoreCase(methodName)) {
				if (pInfo == null || pInfo.size() == 0) {// 同一个插件执行
					return;
				}
				if (contain(map, pInfo)) {// 同一个插件执行
					return;
				}
			}
		}

		// The name keys are put before pInfo, so a pInfo key named PluginName or MethodName would
		// overwrite them.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PluginName", pluginName);
		map.put("MethodName", methodName);
		if (pInfo != null && pInfo.size() != 0) {// 插入具体的参数
			map.putAll(pInfo);
		}
		pluginsInfo.add(map);
	}

	/**
	 * Removes at most the first matching entry. With no method name, the first entry for the
	 * plugin is removed regardless of its method or parameters.
	 */
	public synchronized void removePluginInfo(String pluginName,
			String methodName, Map<String, Object> pInfo) {
		if (pluginsInfo == null || pluginName == null
				|| pluginName.length() == 0) {
			return;
		}

		for (int i = 0; i < pluginsInfo.size(); i++) {

			Map<String, Object> map = pluginsInfo.get(i);
			String pName = (String) map.get("PluginName");
			String mName = (String) map.get("MethodName");
			if (pName == null || pName.length() == 0) {
				continue;
			}
			if (methodName == null || methodName.length() == 0) {
				if (pName.equalsIgnoreCase(pluginName)) {
					pluginsInfo.remove(map);
					return;
				}
			} else { // 有方法名
				if (pName.equalsIgnoreCase(pluginName)
						&& mName.equalsIgnoreCase(methodName)) {
					if (pInfo == null || pInfo.size() == 0) {
						pluginsInfo.remove(map);
						return;
					}
					if (contain(map, pInfo)) {
						pluginsInfo.remove(map);
						return;
					}
				}
			}
		}

	}

	/**
	 * For non-empty names it uses the same match as addPluginInfo's duplicate check, so it returns
	 * true exactly when addPluginInfo would skip the call.
	 */
	public synchronized boolean isRuningPlugin(String pluginName,
			String methodName, Map<String, Object> pInfo) {
		if (pluginsInfo == null) {
			return false;
		}
		if (pluginName == null || pluginName.length() == 0) {
			return false;
		}
		if (methodName == null || methodName.length() == 0) {
			return false;
		}

		for (int i = 0; i < pluginsInfo.size(); i++) {

			Map<String, Object> map = pluginsInfo.get(i);
			String pName = (String) map.get("PluginName");
			String mName = (String) map.get("MethodName");
			if (pName == null || pName.length() == 0 || mName == null
					|| mName.length() == 0) {
				continue;
			}

			if (pName.equalsIgnoreCase(pluginName)
					&& mName.equalsIgnoreCase(methodName)) {
				if (pInfo == null || pInfo.size() == 0) {// 相同插件名和方法名已存在
					return true;
				}
				if (contain(map, pInfo)) {// 相同插件名和方法名和部分参数（包含的参数）已存在
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * actual是否完全包括目标expected
	 */
	private boolean contain(Map<String, Object> actual,
			Map<String, Object> expected) {
		if (actual == null && expected == null) {
			return true;
		}
		if (expected == null) {
			return true;
		}
		if (actual == null) {
			return false;
		}
		// The outer test is false only when both maps are empty, which returns true. Otherwise an
		// actual smaller than expected fails, and each expected key must map in actual to a value
		// with an equal toString; null or a missing key matches only null. Example: actual {a=1,
		// b=x} and expected {a="1"} match because Integer 1 prints as "1", and the extra key b is
		// ignored.
		if (actual.size() != expected.size() || actual.size() != 0) {

			if (actual.size() < expected.size()) {
				return false;
			}

			Iterator<Entry<String, Object>> iter = expected.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, Object> entry = iter.next();
				String key = entry.getKey();
				String expectVal = null;
				if (entry.getValue() != null) {
					expectVal = entry.getValue().toString();
				}

				String actualVal = null;
				if (actual.get(key) != null) {
					actualVal = actual.get(key).toString();
				}

				if (expectVal == null && actualVal == null) {
				} else if (expectVal == null) {
					return false;
				} else if (actualVal == null) {
					return false;
				}

				else if (expectVal.length() == 0 && actualVal.length() == 0) {
					// 两个值都为空字符串时视为相同
				} else if (expectVal.length() != actualVal.length()) {
					return false;
				}

				else if (expectVal.equals(actualVal) == false) {
					return false;
				}
			}
			return true;
		}
		return true;

	}

	/**
	 * 实现实位监听
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Writes into static CBuildConfig fields, so every reader sees the latest fix; an
			// empty city name is replaced by a fixed default city.
			CBuildConfig.latitude = location.getLatitude();
			CBuildConfig.longitude = location.getLongitude();
			if (StringUtils.isEmpty(location.getCity())) {
				CBuildConfig.city="苏州市";
			} else {
				CBuildConfig.city = location.getCity();
			}
		}
	}
}
