/*
 * Fills expandable list rows from a list of BranchListInfo and turns taps in a row into actions.
 * getView writes the header (name, type badge, formatted distance, address, hours) and gives each
 * clickable area a listener object (ExpandArrowListener, AdapterItemClickListener,
 * AdapterCallListener, AdapterSelectListener) that holds this adapter and calls back into its
 * package-private methods. showNavigationMenu opens a bottom popup whose entries go to further
 * listener classes. openBranchDetails packs one branch into JSON, sends it as a local broadcast,
 * then finishes the hosting LBSBranchesBaseActivity. The caller's list is used by reference and
 * can be swapped with setBranches.
 */
package com.zalreria.ksrcb.lbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.yitong.ksrcb.mbank.android.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BranchListAdapter extends BaseAdapter {

	/** 上下文 */
	Context context;

	/** 分行清单 */
	private List<BranchListInfo> branchList;

	/** 填充器 */
	private LayoutInflater inflater;

	/** 构造函数 */
	public BranchListAdapter(Context context, List<BranchListInfo> branches) {
		this.context = context;
		this.branchList = branches;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 设置分行清单
	 *
	 * @param branches
	 */
	public void setBranches(ArrayList<BranchListInfo> branches) {
		// The new list replaces the old reference, and notifyDataSetChanged makes the ListView ask
		// getCount and getView again.
		this.branchList = branches;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return branchList.size();
	}

	@Override
	public Object getItem(int position) {
		return branchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id names a different branch after setBranches
		// reorders or replaces the list.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// convertView is reused when the ListView offers one, so every field below must be set
			// again for the new item.
			rowView = inflater.inflate(R.layout.view_row, null);
		}

		// A recycled row keeps its ExpandableLayoutItem and that item's open state, which is why
		// the arrow icon is chosen from isExpanded each time rather than assumed.
		ExpandableLayoutItem expandableLayout = (ExpandableLayoutItem) rowView
				.findViewById(R.id.row);
		FrameLayout headView = expandableLayout.getHeaderLayout();
		FrameLayout contentView = expandableLayout.getContentLayout();
		LinearLayout branchll = (LinearLayout) headView
				.findViewById(R.id.branch_info_ll);
		TextView name = (TextView) headView.findViewById(R.id.branch_name_tv);
		TextView type = (TextView) headView.findViewById(R.id.branch_type_tv);
		TextView distance = (TextView) headView
				.findViewById(R.id.branch_distance_tv);
		TextView address = (TextView) headView
				.findViewById(R.id.branch_address_tv);
		TextView time = (TextView) headView.findViewById(R.id.branch_time_tv);

		ImageView arrow = (ImageView) headView
				.findViewById(R.id.branch_arrow_iv);
		RelativeLayout arrowlayout = (RelativeLayout) headView
				.findViewById(R.id.branch_arrow_layout);

		RelativeLayout gpsnav = (RelativeLayout) contentView
				.findViewById(R.id.branch_gps_layout);
		RelativeLayout contacttel = (RelativeLayout) contentView
				.findViewById(R.id.branch_tel_layout);

		final BranchListInfo brc = branchList.get(position);
		name.setText(brc.getBranchName());

		// The type is matched without regard to case; any other value, or null, leaves the badge
		// text and background as the inflated or reused view had them.
		if ("branch".equalsIgnoreCase(brc.getBranchType())) {
			type.setText("营业厅");
			type.setBackground(context.getResources().getDrawable(
					R.drawable.bg_branch_text_solid));
		} else if ("atm".equalsIgnoreCase(brc.getBranchType())) {
			type.setText("ATM");
			type.setBackground(context.getResources()
					.getDrawable(R.drawable.bg_branch_text_solid2));
		}

		// The distance comes as a string of metres; parseDouble throws NumberFormatException if it
		// is not numeric and NullPointerException if it is null.
		String distanceStr = brc.getBranchDistance();

		double diestance = Double.parseDouble(distanceStr);
		// "#.0" always prints one decimal digit and rounds half-even, for example 1500 -> 1.5 ->
		// "1.5km", 1000 -> "1.0km", 2345 -> 2.345 -> "2.3km".
		DecimalFormat df = new DecimalFormat("#.0");

		// At 1000 m or more the value is shown in km; below that the original string is shown
		// unchanged with "m" added, so "850" becomes "850m".
		if (new BigDecimal(diestance).compareTo(new BigDecimal(1000)) >= 0) {
			distance.setText(df.format(diestance / 1000.0) + "km");
		} else {
			distance.setText(distanceStr + "m");
		}

		address.setText(brc.getBranchAddress());
		time.setText(brc.getBranchTime());

		//判断是否打开
		if (expandableLayout.isExpanded()) {
			arrow.setImageResource(R.drawable.arrow_up);
		} else {
			arrow.setImageResource(R.drawable.arrow_down);
		}

		// The arrow area gets the adapter, the layout and the arrow, so its listener can toggle
		// the row and flip the icon.
		arrowlayout.setOnClickListener(new ExpandArrowListener(this,
				expandableLayout, arrow));

		// POSX is treated as latitude and POSY as longitude, the same pairing MapFragment uses for
		// marker positions.
		final String GPSnavToLat = String.valueOf(brc.getBranchPOSX());
		final String GPSnavToLon = String.valueOf(brc.getBranchPOSY());
		final String branchName = brc.getBranchName();

		gpsnav.setOnClickListener(new AdapterItemClickListener(this,
				GPSnavToLat, GPSnavToLon, branchName));

		contacttel.setOnClickListener(new AdapterCallListener(this, brc));

		// The distance TextView is what goes to AdapterSelectListener, and the coordinates go in
		// longitude-then-latitude order, which matches the parameter order of openBranchDetails.
		final TextView finaltime = distance;
		branchll.setOnClickListener(new AdapterSelectListener(this, brc,
				finaltime, GPSnavToLon, GPSnavToLat));

		return rowView;
	}

	/**
	 * 显示地图导航菜单项
	 *
	 * @param GPSnavToLat
	 * @param GPSnavToLon
	 * @param branchName
	 */
	final void showNavigationMenu(final String GPSnavToLat,
			final String GPSnavToLon, final String branchName) {
		// Builds a fresh full-width popup on each call; outside touches do not close it, so only
		// the cancel entry or a navigation choice dismisses it.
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

		// If context is not an Activity, the popup is built and wired but never shown.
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
		// The layout ids named bus, car and walk go to the transit, driving and walking listeners,
		// and the fourth entry only dismisses; each listener receives the popup so it can close
		// it.
		googlenav.setOnClickListener(new AdapterTransitNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		bdnav.setOnClickListener(new AdapterDrivingNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		navcancel.setOnClickListener(new AdapterWalkingNavListener(this, popup,
				branchName, GPSnavToLat, GPSnavToLon));

		branchcancel.setOnClickListener(new AdapterPopupDismissListener(this,
				popup));
	}

	/**
	 * 打开支行明细
	 */
	final void openBranchDetails(BranchListInfo branch, String distance,
			String lon, String lat) {
		// The keys are the names the receiver of the "showlbsdetails" event reads; the start point
		// comes from the static CBuildConfig coordinates, not from the branch.
		JSONObject jsonData = new JSONObject();

		try {
			jsonData.put("OutletName", branch.getBranchName());
			jsonData.put("BrcType", branch.getBranchType());
			jsonData.put("branchDistance", distance);
			jsonData.put("OutletAddr", branch.getBranchAddress());
			jsonData.put("WorkTime", branch.getBranchTime());
			jsonData.put("BusiOutletNo", branch.getBranchNo());
			jsonData.put("TelNo", branch.getBranchTel());
			jsonData.put("startLon", String.valueOf(CBuildConfig.longitude));
			jsonData.put("startLat", String.valueOf(CBuildConfig.latitude));
			jsonData.put("Longit", lon);
			jsonData.put("Latit", lat);
			jsonData.put("OrderType", Constant.orderType);
			jsonData.put("Params", Constant.params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The broadcast is sent before the activity is finished, so the payload is on its way even
		// if the finish tears this adapter's context down.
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
		// The event name and its JSON argument travel as the two extras; LocalBroadcastManager
		// delivers only to receivers registered with it in this process.
		Intent intent = new Intent();
		intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
		intent.putExtra("ACTION_EVENT", event);
		intent.putExtra("ACTION_args", args);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 获取當前應用名稱
	 *
	 * @return
	 */
	final String getAppLabel() {
		// Looks up this package's label resource id and resolves it; if the label has no resource
		// id (labelRes is 0) or the lookup fails, the exception is printed and null is returned.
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
}
