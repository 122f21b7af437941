/*
 * Shows bank branches on a list page and a map page, with text-view filters for mode (nearby or
 * area), distance or city, and branch type, plus a search box in the top bar. onCreate reads a
 * JSON extra. When that extra holds "params", the screen restores its branch lists from the static
 * Constant lists and its selections from the params object. Without "params", it sets defaults and
 * starts an area query. Each selection is written into the static Constant.params through
 * saveParam, so it outlives this activity. Distance and name filtering are queued on AsyncTask's
 * serial executor, and the handler is sent messages after a restore and on tab switches.
 */
package com.zalreria.ksrcb.lbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.SDKInitializer;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.zalreria.ksrcb.utils.HttpPostUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;
import com.yitong.ksrcb.mbank.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

/**
 * 附近网点查询主界面，用于加载和展示各网点列表信息，同时处理顶部栏中各部分的点击、加载、筛选及切换等
 */
public class LBSBranchesBaseActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Holds this activity. It is the context handed to the fragments, popups and progress dialogs.
	 */
	Context context;
	/**
	 * The "params" object from the intent extra. An empty value means a fresh start, and onCreate,
	 * initViews and bindListeners all branch on it.
	 */
	JSONObject params;

	private RelativeLayout actionBarLeft;
	private RelativeLayout actionBarRight;
	private RelativeLayout searchLayout;
	private LinearLayout actionBarLayout;
	private TextView searchCancel;
	private ImageView searchIcon;
	EditText searchEdit;
	private RelativeLayout listTab;
	private RelativeLayout mapTab;
	private TextView listTabText;
	private TextView mapTabText;
	TextView areaText;
	TextView distanceText;
	TextView allText;

	/**
	 * Index 0 is the list fragment and index 1 is the map fragment. These are the page numbers
	 * passed to viewPager.showPage.
	 */
	ArrayList<Fragment> fragments;
	MyViewPager viewPager;

	/**
	 * When restoring, these three fields point at the same list objects as the Constant statics.
	 * They are not copies.
	 */
	ArrayList<BranchListInfo> nearBranches;
	ArrayList<BranchListInfo> areaBranches;
	ArrayList<BranchListInfo> searchBranches;

	SpinnerPopupWindow popup;
	/**
	 * The positions in modeOptions and branchTypeOptions are saved as the strings "district" and
	 * "selectType". Distance and city choices are saved as their text.
	 */
	List<String> modeOptions = new ArrayList<String>();
	List<String> distanceOptions = new ArrayList<String>();
	List<String> branchTypeOptions = new ArrayList<String>();
	List<String> cityOptions = new ArrayList<String>();
	/**
	 * "1" shows the map page. Any other non-empty value shows the list page.
	 */
	private String viewMode;
	String district;
	/**
	 * Holds option text, for example "3千米", or a city name when district is "1".
	 */
	String distanceValue;
	String branchType;
	private String selectType;

	/**
	 * bindListeners sends MSG_NEARBY_REQUEST on a fresh start. initViews sends MSG_BRANCHES_READY
	 * after a restore. The tab switches send MSG_BRANCHES_UPDATED when nearBranches is non-empty.
	 */
	private static final int MSG_NEARBY_REQUEST = 19994;
	private static final int MSG_BRANCHES_READY = 19999;
	private static final int MSG_BRANCHES_UPDATED = 19998;
	private static final int MSG_RESERVED_1 = 19997;
	private static final int MSG_RESERVED_2 = 19996;

	Handler handler = new BranchHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在使用SDK前先初始化
		SDKInitializer.initialize(getApplicationContext());
		BMapManager.init();
		setContentView(R.layout.activity_lbs_branches);
		context = this;

		Intent intent = getIntent();
		String branchesInfo = intent.getStringExtra("branchesInfo");
		branchType =JSONUtils.getString(branchesInfo, "branchType", "");
		Constant.orderType =JSONUtils.getString(branchesInfo, "orderType", "");
		params =JSONUtils.getJSONObject(branchesInfo,  "params", null);


		// This must run before initViews, because the fragments are built from nearBranches. On a
		// fresh start nearBranches stays null.
		if (!StringUtils.isEmpty(params)) {
			ProgressDialogUtils.showProgressDialog(this, "获取中...");
			nearBranches = Constant.branchListForNear;
			areaBranches = Constant.branchListForArea;
			searchBranches = Constant.searchList;
			cityOptions = Constant.cityStr;
		}
		// initViews indexes these option lists, so they are filled first.
		initOptions();
		initViews();
		if (StringUtils.isEmpty(params)) {
			loadAreaBranches();
		}
	}

	private void initOptions() {
		modeOptions.add("附近");
		modeOptions.add("区域");
		distanceOptions.add("1千米");
		distanceOptions.add("3千米");
		distanceOptions.add("5千米");
		distanceOptions.add("10千米");
		// With branchType "1" or "2" the type list has one entry, so only selectType "0" is a
		// valid index into it.
		if ("1".equals(branchType)) {
			branchTypeOptions.add("营业厅");	
	
		}else if ("2".equals(branchType)){

			branchTypeOptions.add("ATM");
		}else {

			branchTypeOptions.add("全部");
			branchTypeOptions.add("营业厅");
			branchTypeOptions.add("ATM");
		}

	}

	@SuppressLint("NewApi")
	private void initViews() {
		actionBarLeft = (RelativeLayout) findViewById(R.id.lbs_actionbar_left);
		actionBarRight = (RelativeLayout) findViewById(R.id.lbs_actionbar_right);
		searchLayout = (RelativeLayout) findViewById(R.id.lbs_actionbar_search_layout);
		actionBarLayout = (LinearLayout) findViewById(R.id.lbs_actionbar_layout);
		searchCancel = (TextView) findViewById(R.id.branch_search_cancel);
		searchIcon = (ImageView) findViewById(R.id.branch_search_iv);
		searchEdit = (EditText) findViewById(R.id.lbs_search_et);
		searchEdit.addTextChangedListener(new SearchTextWatcher());
		searchLayout.setVisibility(View.GONE);
		actionBarLayout.setVisibility(View.VISIBLE);
		searchCancel.setVisibility(View.GONE);
		searchIcon.setVisibility(View.VISIBLE);

		listTab = (RelativeLayout) findViewById(R.id.lbs_actionbar_list);
		mapTab = (RelativeLayout) findViewById(R.id.lbs_actionbar_map);
		listTabText = (TextView) findViewById(R.id.lbs_actionbar_list_tv);
		mapTabText = (TextView) findViewById(R.id.lbs_actionbar_map_tv);
		// The list tab starts selected. Padding is set again after setBackground because a new
		// background drawable can replace the view's padding.
		listTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_left_solid));
		listTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));
		mapTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_right_hollow));
		mapTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));

		listTabText.setTextColor(getResources().getColor(com.albeno.sdk.R.color.white));
		mapTabText.setTextColor(getResources().getColor(R.color.lbs_text_color));

		areaText = (TextView) findViewById(R.id.lbs_select_area_tv);
		distanceText = (TextView) findViewById(R.id.lbs_select_distance_tv);
		allText = (TextView) findViewById(R.id.lbs_select_all_tv);
		viewPager = (MyViewPager) findViewById(R.id.lbs_branch_viewpager);
		fragments = new ArrayList<Fragment>();
		// Both fragments receive the same list reference.
		ListFragment listFragment = new ListFragment(context, nearBranches);
		MapFragment mapFragment = new MapFragment(context, nearBranches);
		fragments.add(listFragment);
		fragments.add(mapFragment);
		viewPager.setTouchLocked(true);
		MyViewPagerAdapter adapter = new MyViewPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);

		if (!StringUtils.isEmpty(params)) {
			if(StringUtils.isEmpty(Constant.params))
			{
				Constant.params=new JSONObject();
			}
			Constant.params=params;
			viewMode = JSONUtils.getString(params, "listOrMap", "");
			district = JSONUtils.getString(params, "district", "");
			distanceValue = JSONUtils.getString(params, "data", "");
			selectType=JSONUtils.getString(params, "selectType", "");
			String searchMode =JSONUtils.getString(params, "searchMode", "");
			String searchContent = JSONUtils.getString(params, "searchContent", "");
			

			// district "0" selects 附近 and "1" selects 区域.
			areaText.setText(modeOptions.get(Integer.valueOf(district)));

			allText.setText(branchTypeOptions.get(Integer
					.valueOf(selectType)));
			// In area mode distanceValue names a city. indexOfOption falls back to the first city
			// when the name is not found.
			if ("1".equals(district)) {
				distanceText.setText(cityOptions.get(indexOfOption(
						cityOptions, distanceValue)));
				if (areaBranches!=null&&areaBranches.size()!=0) {
					filterBranches(cityOptions.get(indexOfOption(
							cityOptions, distanceValue)));
				}
			} else {
				distanceText.setText(distanceOptions.get(indexOfOption(
						distanceOptions, distanceValue)));
				// Worked example: "3千米" becomes "3000" through replaceAll, which parses to 3000.0.
				// "10千米" gives 10000.0.
				Double distance = Double.valueOf(distanceOptions.get(
						indexOfOption(distanceOptions, distanceValue))
						.replaceAll("千米", "000"));
				loadBranchesByDistance(distance);
			}
			// 搜索按钮
			if ("0".equals(searchMode)) {
				toggleSearch();
				searchEdit.setText(searchContent);
				if (areaBranches!=null&&areaBranches.size()!=0) {
					filterBranches(searchContent);
				}
			}
			handler.sendEmptyMessage(MSG_BRANCHES_READY);
		} else {
			// Defaults are 附近, 3千米 and the first type. They are set and saved under the same
			// fields and keys the restore branch reads.
			areaText.setText(modeOptions.get(0));
			distanceText.setText(distanceOptions.get(1));
			district = "0";
			distanceValue = distanceOptions.get(1);
			allText.setText(branchTypeOptions.get(0));
			saveParam("listOrMap", "0");
			saveParam("district", String.valueOf(0));
			saveParam("data", distanceOptions.get(1));
			saveParam("selectType", String.valueOf(0));
		}

		// A fresh start leaves viewMode null, which gives the list page.
		if (StringUtils.isEmpty(viewMode)) {
			viewPager.showPage(0);
		} else {
		if ("1".equals(viewMode)) {
			viewPager.showPage(1);
			showMapView();
		} else {
			viewPager.showPage(0);
		}
		}

	}

	/**
	 * Routes every top-bar and filter click to onClick. On a fresh start it also posts
	 * MSG_NEARBY_REQUEST to the handler.
	 */
	final void bindListeners() {
		actionBarLeft.setOnClickListener(this);
		actionBarRight.setOnClickListener(this);
		listTab.setOnClickListener(this);
		mapTab.setOnClickListener(this);
		areaText.setOnClickListener(this);
		distanceText.setOnClickListener(this);
		allText.setOnClickListener(this);
		if (StringUtils.isEmpty(params)) {
		handler.sendEmptyMessage(MSG_NEARBY_REQUEST);
		}

	}

	/**
	 * On each edit, the text is filtered only when areaBranches has entries. The text is always
	 * saved under "searchContent" for a later restore.
	 */
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String word = s.toString();
			LogUtil.w("word: " + s.toString());
			if (areaBranches!=null&&areaBranches.size()!=0) {
				filterBranches(word);
			}
			saveParam("searchContent", word);
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.lbs_actionbar_left:
			finish();
			break;
		case R.id.lbs_actionbar_right:
			toggleSearch();
			break;
		case R.id.lbs_actionbar_list:
			showListView();
			break;
		case R.id.lbs_actionbar_map:
			showMapView();
			break;
		case R.id.lbs_select_area_tv:
			showAreaPopup();
			break;
		case R.id.lbs_select_distance_tv:
			showDistancePopup();
			break;
		case R.id.lbs_select_all_tv:
			showAllPopup();
			break;

		}
	}

	/**
	 * 加载区域网点
	 */
	private void loadAreaBranches() {
		// Shows the progress dialog and posts an area query. Its result is handled by
		// CityListCallback, which holds this activity.
		LogUtil.w("============交易中================");
		ProgressDialogUtils.showProgressDialog(context, "获取中...");
		HttpPostUtils.doHttpPostAreaQuery(new CityListCallback(this));
	}

	/**
	 * 加载附近网点
	 */
	final void loadNearbyBranches() {
		ProgressDialogUtils.showProgressDialog(context, "获取中...");
		// Sends the stored device coordinates with page "1" and distance "10". The body keys are
		// sent exactly as written.
		final String url = CBuildConfig.SVC_URL
				+ "vmobile/at/customerservice/querybranchbydistance/Query.json";
		final RequestParams mRequestParams = new RequestParams(url);
		
		LogUtil.w("lat: " + String.valueOf(CBuildConfig.latitude) + " lon: "
				+ String.valueOf(CBuildConfig.longitude));
		mRequestParams.addBodyParameter("dqlatidude",
				String.valueOf(CBuildConfig.latitude));
		mRequestParams.addBodyParameter("dqlongtitude",
				String.valueOf(CBuildConfig.longitude));
		mRequestParams.addBodyParameter("index", "1");
		mRequestParams.addBodyParameter("pageNum", "1");
		mRequestParams.addBodyParameter("flag", "false");
		mRequestParams.addBodyParameter("distance", "10");
		 
		HttpPostUtils.doHttpPostbranchQuery(mRequestParams,
				new BranchListCallback(this));
	}

	final void loadBranchesInBackground() {
		// Runs on a new thread rather than the serial executor, so it is not ordered with the
		// filter tasks.
		new Thread(new BranchQueryTask(this)).start();
	}
	
	/**
	 * 搜索框显示或隐藏切换
	 */
	private void toggleSearch() {
		// The visibility of searchCancel serves as the open/closed flag for the search box.
		if (searchCancel.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
			actionBarLayout.setVisibility(View.GONE);
			searchCancel.setVisibility(View.VISIBLE);
			searchIcon.setVisibility(View.GONE);
			saveParam("searchMode", "0");
		} else {
			searchLayout.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.GONE);
			searchIcon.setVisibility(View.VISIBLE);
			// Closing the search box hides the soft keyboard and saves searchMode "1".
			InputMethodManager mInputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mInputMethodManager.isActive()) {
				mInputMethodManager.hideSoftInputFromWindow(
						searchEdit.getWindowToken(), 0);
			}
			saveParam("searchMode", "1");
		}
		// Clearing the text in either direction fires SearchTextWatcher, which saves an empty
		// "searchContent".
		searchEdit.setText("");
	}

	/**
	 * 列表视图切换
	 */
	@SuppressLint("NewApi")
	private void showListView() {
		listTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_left_solid));
		listTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));
		mapTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_right_hollow));
		mapTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));

		listTabText.setTextColor(getResources().getColor(com.albeno.sdk.R.color.white));
		mapTabText.setTextColor(getResources().getColor(R.color.lbs_text_color));
		viewPager.showPage(0);
		// When no nearby data exists, switching to the list page reloads area branches. The map
		// page does not reload in that case.
		if (nearBranches!=null&&nearBranches.size()!=0) {
			handler.sendEmptyMessage(MSG_BRANCHES_UPDATED);
		}else {
			loadAreaBranches();
		}
	}

	/**
	 * 地图视图切换
	 */
	@SuppressLint("NewApi")
	private void showMapView() {
		listTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_left_hollow));
		listTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));
		mapTab.setBackground(getResources().getDrawable(
				R.drawable.bg_tabbar_right_solid));
		mapTab.setPadding(
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_hori),
				getResources().getDimensionPixelSize(
						R.dimen.lbs_layout_padding_vert));

		listTabText.setTextColor(getResources().getColor(R.color.lbs_text_color));
		mapTabText.setTextColor(getResources().getColor(com.albeno.sdk.R.color.white));
		viewPager.showPage(1);
		if (nearBranches!=null&&nearBranches.size()!=0) {
			handler.sendEmptyMessage(MSG_BRANCHES_UPDATED);
		}
		
	}

	private void showAreaPopup() {
		// Closes an open search box first. Unlike toggleSearch, this neither clears the text nor
		// saves searchMode.
		if (searchCancel.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
			actionBarLayout.setVisibility(View.VISIBLE);
			searchCancel.setVisibility(View.GONE);
			searchIcon.setVisibility(View.VISIBLE);
			InputMethodManager mInputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mInputMethodManager.isActive()) {
				mInputMethodManager.hideSoftInputFromWindow(
						searchEdit.getWindowToken(), 0);
			}
		}
		areaText.setTextColor(context.getResources().getColor(
				R.color.branch_text_color));
		setArrowIcon(R.drawable.arrow_up, areaText);
		// A new popup replaces the shared popup field each time. The current label marks the
		// selected entry.
		popup = new SpinnerPopupWindow(context, areaText.getText().toString(),
				modeOptions, new DistrictItemClickListener(this));
		popup.setOnDismissListener(new BranchPopupDismissListener(this));
		popup.setWidth(LayoutParams.MATCH_PARENT);

		popup.showAsDropDown(areaText);
	}

	private void showDistancePopup() {
		distanceText.setTextColor(context.getResources().getColor(
				R.color.branch_text_color));
		setArrowIcon(R.drawable.arrow_up, distanceText);
		// The current label chooses which popup opens. A distance text opens the distance options,
		// and a city name opens the city options.
		if (distanceOptions.contains(distanceText.getText().toString())) {
			popup = new SpinnerPopupWindow(context, distanceText.getText()
					.toString(), distanceOptions, new DistanceItemClickListener(this));
			popup.setWidth(LayoutParams.MATCH_PARENT);
			popup.showAsDropDown(distanceText);

		} else if (cityOptions.contains(distanceText.getText().toString())) {
			popup = new SpinnerPopupWindow(context, distanceText.getText()
					.toString(), cityOptions, new CategoryItemClickListener(this));
			popup.setWidth(LayoutParams.MATCH_PARENT);
			popup.showAsDropDown(distanceText);
		}

		popup.setOnDismissListener(new SpinnerDismissListener(this));
	}

	private void showAllPopup() {
		allText.setTextColor(context.getResources().getColor(
				R.color.branch_text_color));
		setArrowIcon(R.drawable.arrow_up, allText);

		// The popup lists branchTypeOptions, whose length depends on branchType.
		popup = new SpinnerPopupWindow(context, allText.getText().toString(),
				branchTypeOptions, new SpinnerTypeItemClickListener(this));
		popup.setOnDismissListener(new PopupDismissListener2(this));
		popup.setWidth(LayoutParams.MATCH_PARENT);

		popup.showAsDropDown(allText);
	}

	void setArrowIcon(int icon, TextView view) {
		Drawable drawable = getResources().getDrawable(icon);
		// setCompoundDrawables draws only with bounds set, so the drawable is sized to its minimum
		// dimensions first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		view.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * 网点网络请求返回的JSONArray中获取数据并解析，并创建相对应列表的Array
	 */
	ArrayList<BranchListInfo> parseBranches(JSONArray branches) {
		ArrayList<BranchListInfo> infoList = new ArrayList<BranchListInfo>();
		String temp;
		try {
			for (int i = 0; i < branches.length(); ++i) {
				BranchListInfo info = new BranchListInfo();
				// getString turns the element into JSON text, which JSONUtils then reads by key.
				temp = branches.getString(i);
				info.setBranchDistance(JSONUtils.getString(temp, "distance", ""));
				String branchinfo = JSONUtils.getString(temp, "branchinfo", "");
				info.setBranchID(JSONUtils.getString(branchinfo, "branchId", ""));
				info.setBranchName(JSONUtils.getString(branchinfo, "branchName", ""));
				info.setBranchType(JSONUtils.getString(branchinfo, "branchType", ""));
				info.setBranchTime(JSONUtils.getString(branchinfo, "openTime", ""));
				info.setBranchTel(JSONUtils.getString(branchinfo, "tellphone", ""));
				info.setBranchAddress(JSONUtils.getString(branchinfo,"address", ""));
				info.setCityID(JSONUtils.getString(branchinfo, "division", ""));
				info.setBranchNo(JSONUtils.getString(branchinfo,"branchNo", ""));
				final String branchX = JSONUtils.getString(branchinfo, "latitude", "");
				final String branchY = JSONUtils.getString(branchinfo, "longtitude", "");
				// An empty or non-numeric coordinate throws NumberFormatException. Such a
				// branch is skipped.
				try {
					info.setBranchPOSX(Double.parseDouble(branchX));
					info.setBranchPOSY(Double.parseDouble(branchY));
				} catch (NumberFormatException e) {
					continue;
				}
				infoList.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			infoList = null;
		}
		return infoList;
	}

	/**
	 * '附近网点'加载
	 */
	void loadBranchesByDistance(double distance) {
		// The value is in metres, for example 3000.0 for "3千米". SERIAL_EXECUTOR is shared across
		// the process and runs tasks one at a time in submission order.
		AsyncTask.SERIAL_EXECUTOR.execute(new NearbyFilterTask(this, distance));
	}

	void filterBranches(String name) {
		// This task is queued behind any earlier distance or name task on the same serial
		// executor.
		AsyncTask.SERIAL_EXECUTOR.execute(new NameFilterTask(this, name));
	}

	/**
	 * 将数据以键值保存到Constant.params中
	 * 
	 * @param k 值的键
	 * @param v 值的内容
	 */
	void saveParam(String k, String v) {
		// Constant.params is created on first use. A failing put, such as one with a null key, is
		// only printed and does not reach the caller.
		try {
			if(StringUtils.isEmpty(Constant.params))
			{
				Constant.params=new JSONObject();
			}
			Constant.params.put(k, v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取数据在选项中的位置
	 */
	int indexOfOption(List<String> values, String child) {
		// Returns the position of an exact match. An empty list, an empty child or no match gives
		// 0. For example, "3千米" in distanceOptions gives 1, and "2千米" gives 0, which is "1千米".
		if (StringUtils.isEmpty(values) || StringUtils.isEmpty(child)) {
			return 0;
		}
		for (int i = 0; i < values.size(); ++i) {
			if (child.equals(values.get(i))) {
				return i;
			}
		}
		return 0;
	}
}
