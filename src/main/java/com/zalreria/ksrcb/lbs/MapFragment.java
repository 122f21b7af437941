/*
 * Shows branches as markers on a Baidu map, follows the device location, and opens popups for a
 * tapped branch. onCreateView finds the map, starts a LocationClient in initLocation, then draws
 * the list given to the constructor or shows an empty hint; updateBranches redraws later. A marker
 * tap goes through MarkerClickListener to showBranchPopup, whose listener objects call back into
 * showNavigationMenu, openBranchDetails and getAppLabel. The fragment forwards its onResume,
 * onPause and onDestroy to mapView, and stops the location client on destroy.
 */
package com.zalreria.ksrcb.lbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.yitong.ksrcb.mbank.android.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 网点地图
 */
@SuppressLint("ValidFragment")
public class MapFragment extends Fragment {
	/** 地图视图 */
	MapView mapView;

	/** 百度地图 */
	private BaiduMap baiduMap;

	/** 定位客户端 */
	private LocationClient locationClient;

	/** 是否第一次定位 */
	private boolean firstLocate = true;

	/**
	 * Stays null until onCreateView runs; updateBranches uses that to tell whether the map can be
	 * drawn yet.
	 */
	private TextView emptyHint;

	/**
	 * This is package-private so listener classes can change it; while it is true, showBranchPopup
	 * builds and wires a popup but does not show it.
	 */
	boolean popupShown = false;

	Context context;

	private
	ArrayList<BranchListInfo> branches;

	/**
	 * Both arguments are stored by reference; nothing is drawn until onCreateView.
	 */
	public MapFragment(Context context,
                       ArrayList<BranchListInfo> branches) {
		this.context = context;
		this.branches = branches;
	}

	/**
	 * 初始化fragment，加载视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		// With attachToRoot false, the fragment manager adds the view to the container itself.
		View view = inflater.inflate(R.layout.fragment_map, group, false);

		mapView = (MapView) view.findViewById(R.id.fragment_mapview);

		emptyHint = (TextView) view.findViewById(R.id.map_no_branch);
		emptyHint.setVisibility(View.GONE);

		// This has to run before addMarkers, because baiduMap is assigned inside initLocation.
		initLocation();

		// A null or empty list only shows the hint; no markers are added and no marker click
		// listener is set.
		if (branches == null || branches.size() == 0) {
			emptyHint.setVisibility(View.VISIBLE);
		} else {
			addMarkers(branches);
		}

		return view;
	}

	/**
	 * 更新map数据
	 *
	 * @param data
	 */
	public void updateBranches(ArrayList<BranchListInfo> data) {
		this.branches = data;
		// Non-null data is only drawn once the view exists (emptyHint set). Before onCreateView it
		// is only stored, since baiduMap is not set yet either, and the view draws it later.
		if (data != null) {
			if (emptyHint != null) {
				emptyHint.setVisibility(View.GONE);
				// clear removes the old markers before the new set is added; without it, markers
				// from both lists would stay on the map.
				baiduMap.clear();
				addMarkers(data);
			}
		} else if (emptyHint != null) {
			emptyHint.setVisibility(View.VISIBLE);
			baiduMap.clear();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		// The MapView lifecycle calls must mirror the fragment's, or the map's rendering is not
		// resumed.
		mapView.onResume();

		super.onResume();

		// Each resume creates a new GeoCoder for a fixed city and address; its result goes to
		// GeoCodeToastListener.
		GeoCoder mSearch = GeoCoder.newInstance();
		GeoCodeOption option = new GeoCodeOption();
		option.city("昆山");
		option.address("江苏省昆山市周市镇青阳北路西侧");
		mSearch.geocode(option);
		mSearch.setOnGetGeoCodeResultListener(new GeoCodeToastListener(this));
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Location updates are stopped before the map is destroyed, so the listener stops feeding
		// fixes into a destroyed map.
		if (locationClient != null) {
			locationClient.stop();
		}
		mapView.onDestroy();

		super.onDestroy();
	}

	/**
	 * 初始化定位参数
	 */
	private void initLocation() {
		baiduMap = mapView.getMap();
		// Enabling the location layer is what makes setMyLocationData in LocationListener draw the
		// user's position.
		baiduMap.setMyLocationEnabled(true);

		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(new LocationListener());

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// The client returns bd09ll coordinates, the system the map's LatLng values use, and asks
		// for a fix about every 1000 ms, so onReceiveLocation repeats.
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);

		locationClient.setLocOption(option);

		locationClient.start();
	}

	/**
	 * location监听器
	 */
	private class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes can arrive late or come back null; those are ignored.
			if (location == null || mapView == null) {
				return;
			}

			// The accuracy circle uses the fix radius; the heading is a fixed 100, not a measured
			// one.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);

			// Only the first fix moves the camera to the user at zoom 18; later fixes only move
			// the location dot, so the user's own panning is kept.
			if (firstLocate) {
				firstLocate = false;
				LatLng lating = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(lating).zoom(18f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
			}
		}
	}

	/**
	 * 添加标注信息
	 *
	 * @param branchList
	 */
	private void addMarkers(List<BranchListInfo> branchList) {
		// Each branch becomes one marker at (POSX, POSY) read as latitude and longitude; here the
		// type is matched with case, so "Branch" or "ATM" get no icon set.
		for (int i = 0; i < branchList.size(); i++) {
			MarkerOptions markerOption = new MarkerOptions();
			BranchListInfo branch = branchList.get(i);

			markerOption
					.position(new LatLng(branch.getBranchPOSX(), branch
							.getBranchPOSY()));
			markerOption.animateType(MarkerOptions.MarkerAnimateType.grow);

			LogUtil.w("MarkerOptions title:" + branch.getBranchName());

			markerOption.title(branch.getBranchName());

			if ("branch".equals(branch.getBranchType())) {
				markerOption.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_branch));
			} else if ("atm".equals(branch.getBranchType())) {
				markerOption.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_atm));
			}

			markerOption.zIndex(9);
			markerOption.draggable(true);

			baiduMap.addOverlay(markerOption);
		}

		// The click listener is replaced on each call and gets the same list, so
		// MarkerClickListener resolves taps against the branches just drawn.
		baiduMap.setOnMarkerClickListener(new MarkerClickListener(this,
				branchList));
	}

	/**
	 * 打开网点明细
	 *
	 * @param branch
	 */
	void showBranchPopup(final Marker marker, BranchListInfo branch) {
		LayoutInflater inflter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new popup is inflated on each tap; outside touches close it, which triggers
		// MarkerRestoreListener.
		View popupView = inflter.inflate(R.layout.menu_branch_item, null);

		final PopupWindow popup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());

		if (context instanceof Activity) {
			Activity activity = (Activity) context;

			// It is shown 50 px above the bottom edge only while popupShown is false, and the flag
			// is then set so later taps do not stack popups.
			if (!popupShown) {
				popup.showAtLocation(activity.getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 50);
				popupShown = true;
			}
		}

		// The map view's child at index 2 gets bottom padding equal to the popup view's current
		// height.
		mapView.getChildAt(2).setPadding(0, 0, 0, popupView.getHeight());

		TextView name = (TextView) popupView.findViewById(R.id.menu_name_tv);
		TextView distance = (TextView) popupView
				.findViewById(R.id.menu_distance_tv);
		TextView address = (TextView) popupView
				.findViewById(R.id.menu_address_tv);
		TextView time = (TextView) popupView.findViewById(R.id.menu_time_tv);

		RelativeLayout gps = (RelativeLayout) popupView
				.findViewById(R.id.menu_gps_layout);
		RelativeLayout tel = (RelativeLayout) popupView
				.findViewById(R.id.menu_tel_layout);
		RelativeLayout tel_notselect = (RelativeLayout) popupView
				.findViewById(R.id.menu_tel_notselect);

		//判断显示营业厅或atm电话选择布局
		if ("branch".equals(branch.getBranchType())) {
			tel.setVisibility(View.VISIBLE);
			tel_notselect.setVisibility(View.GONE);
		} else if ("atm".equals(branch.getBranchType())) {
			tel_notselect.setVisibility(View.VISIBLE);
			tel.setVisibility(View.GONE);
		}

		//点击其它区域popup关闭，同时marker恢复初始大小
		popup.setOnDismissListener(new MarkerRestoreListener(this, branch, marker));

		LinearLayout mapinfo = (LinearLayout) popupView.findViewById(R.id.mapinfo);
		// Tapping the info block hands the branch to BranchDetailClickListener, which leads to
		// openBranchDetails.
		mapinfo.setOnClickListener(new BranchDetailClickListener(this, branch));

		name.setText(branch.getBranchName());

		DecimalFormat df = new DecimalFormat("#.0");
		// Same rule as in BranchListAdapter: 1500 -> "1.5km", "850" -> "850m", and non-numeric or
		// null text throws.
		double diestance = Double.parseDouble(branch.getBranchDistance());

		if (new BigDecimal(diestance).compareTo(new BigDecimal(1000)) >= 0) {
			distance.setText(df.format(diestance / 1000.0) + "km");
		} else {
			distance.setText(branch.getBranchDistance() + "m");
		}

		address.setText(branch.getBranchAddress());
		time.setText(branch.getBranchTime());

		String GPSnavToLat = String.valueOf(branch.getBranchPOSX());
		String GPSnavToLon = String.valueOf(branch.getBranchPOSY());
		// Coordinates are passed latitude first here, as strings built from POSX and POSY.
		gps.setOnClickListener(new SelectBranchClickListener(this, popup,
				GPSnavToLat, GPSnavToLon, branch));

		tel.setOnClickListener(new CallBranchClickListener(this, popup, branch));
	}


	/**
	 * 打开GPS导航菜单
	 *
	 * @param GPSnavToLat
	 * @param GPSnavToLon
	 * @param branchName
	 */
	final void showNavigationMenu(final String GPSnavToLat,
			final String GPSnavToLon, final String branchName) {
		// Same popup as BranchListAdapter.showNavigationMenu, but wired to this fragment's own
		// listener classes; it appears only when context is an Activity.
		LayoutInflater inflter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflter.inflate(R.layout.menu_branch_gps, null);

		final PopupWindow popup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(false);
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			popup.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
		}

		TextView googlenav = (TextView) popupView
				.findViewById(R.id.branch_bus_query);
		TextView bdnav = (TextView) popupView.findViewById(R.id.branch_car_query);
		TextView navcancel = (TextView) popupView
				.findViewById(R.id.branch_walk_query);
		TextView branchcancel = (TextView) popupView
				.findViewById(R.id.branch_cancel_query);

		// The transit, driving and walking listeners each receive the popup so they can dismiss it
		// after acting.
		googlenav.setOnClickListener(new TransitNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		bdnav.setOnClickListener(new DrivingNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		navcancel.setOnClickListener(new WalkingNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		branchcancel.setOnClickListener(new PopupDismissListener(this, popup));
	}

	/**
	 * 获取當前應用名稱
	 *
	 * @return
	 */
	final String getAppLabel() {
		// Returns null if the label has no resource id or the package lookup fails.
		String appLabel = null;

		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appLabel = context.getResources().getString(
					packInfo.applicationInfo.labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appLabel;
	}

	/**
	 * 打開支行明細
	 *
	 * @param branch
	 */
	void openBranchDetails(BranchListInfo branch) {
		// Unlike the list version, the distance is taken from the branch itself rather than from
		// shown text, and the coordinates are built from POSX and POSY here.
		JSONObject jsonData = new JSONObject();
		try {
			String GPSnavToLat = String.valueOf(branch.getBranchPOSX());
			String GPSnavToLon = String.valueOf(branch.getBranchPOSY());

			jsonData.put("OutletName", branch.getBranchName());
			jsonData.put("BrcType", branch.getBranchType());
			jsonData.put("branchDistance", branch.getBranchDistance());
			jsonData.put("OutletAddr", branch.getBranchAddress());
			jsonData.put("WorkTime", branch.getBranchTime());
			jsonData.put("BusiOutletNo", branch.getBranchNo());
			jsonData.put("TelNo", branch.getBranchTel());
			jsonData.put("startLon", String.valueOf(CBuildConfig.longitude));
			jsonData.put("startLat", String.valueOf(CBuildConfig.latitude));
			jsonData.put("Longit", GPSnavToLon);
			jsonData.put("Latit", GPSnavToLat);
			jsonData.put("OrderType", Constant.orderType);
			jsonData.put("Params", Constant.params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The broadcast goes out first; the hosting LBSBranchesBaseActivity, if that is the
		// context, is finished afterwards.
		sendBroadcastEvent("showlbsdetails", jsonData.toString());

		if (LBSBranchesBaseActivity.class.isInstance(context)) {
			LBSBranchesBaseActivity activity = (LBSBranchesBaseActivity) context;
			activity.finish();
		}
	}

	/**
	 * 发送广播事件
	 *
	 * @param event 事件名称
	 * @param args  事件参数
	 */
	private void sendBroadcastEvent(String event, String args) {
		// Same local broadcast as in BranchListAdapter: event name and JSON argument as extras,
		// seen only by receivers registered with LocalBroadcastManager in this process.
		Intent intent = new Intent();
		intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
		intent.putExtra("ACTION_EVENT", event);
		intent.putExtra("ACTION_args", args);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
