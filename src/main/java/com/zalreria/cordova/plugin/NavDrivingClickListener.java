/*
 * Opens driving directions from a start point to a named branch. It first dismisses the popup,
 * then tries the Baidu Maps app through its baidumap: URI. If starting that activity throws, for
 * example because no app handles the scheme, it opens the same route on the Baidu Maps web page
 * instead.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import com.zalreria.ksrcb.constant.CBuildConfig;

class NavDrivingClickListener implements View.OnClickListener{

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;
	final PopupWindow gpsQueryWindow;
	//起点坐标
	final String startLat;
	final String startLon;
	//目的地
	final String branchName;
	//终点坐标
	final String endLat;
	final String endLon;

	NavDrivingClickListener(CCNativeUI nativeUI,
							PopupWindow gpsQueryWindow,
							String startLat,
							String startLon,
							String branchName,
							String endLat,
							String endLon) {
		this.nativeUI = nativeUI;
		this.gpsQueryWindow = gpsQueryWindow;
		this.startLat = startLat;
		this.startLon = startLon;
		this.branchName = branchName;
		this.endLat = endLat;
		this.endLon = endLon;
	}

	@Override
	public void onClick(View v) {
		gpsQueryWindow.dismiss();

		try {
			Intent intent = new Intent();
			// Values are inserted as given, without encoding, latitude before longitude; e.g.
			// start 31.3 and 120.6 give origin=31.3,120.6, and the destination carries both the
			// name and latlng.
			Uri uri = Uri.parse(
					"baidumap://map/direction?origin="+
							startLat + "," + startLon +
							"&destination="+ "name:" + branchName + "|latlng:" + endLat + "," + endLon
							+  "&mode=driving");
			intent.setData(uri);
			nativeUI.cordova.getActivity().startActivity(intent);
		} catch (Exception e) {
			// The web origin is labelled with a fixed current-location name, the region comes from
			// CBuildConfig.city and src from the app name; ACTION_VIEW lets a browser open it.
			Uri uri = Uri.parse(
					"http://api.map.baidu.com/direction?" +
							"origin="+ "latlng:" + startLat + "," + startLon + "|name:当前位置" +
							"&destination="+ "name:" + branchName + "|latlng:" + endLat + "," + endLon
							+ "&mode=driving"+
							"&region=" + CBuildConfig.city+
							"&output=html"+
							"&src=" + nativeUI.getAppName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			nativeUI.cordova.getActivity().startActivity(intent);
		}
	}
}
