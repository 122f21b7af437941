/*
 * Handles the codes the callbacks and filter tasks send, on this Handler's Looper: it starts a
 * load, shows an empty or filtered result, refreshes with the nearby branches and then filters
 * them again, or binds the menu listeners. Results go only to the fragment on the viewpager's
 * current page, index 0 for the list and 1 for the map, so the other page is not updated here. A
 * non-empty activity.params marks a pending search. Its progress dialog is dismissed and params is
 * cleared once results arrive.
 */
package com.zalreria.ksrcb.lbs;

import android.os.Handler;
import android.os.Message;

import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.StringUtils;

//处理网点查询请求
class BranchHandler extends Handler {
    final LBSBranchesBaseActivity activity;

    BranchHandler(LBSBranchesBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0x4E1A://营业网点请求
                activity.loadBranchesInBackground();
                break;
            case 0x4E1C:
                //没有找到网点
                if (activity.viewPager.getCurrentItem() == 0) {
                    ListFragment listFragment = (ListFragment) activity.fragments.get(0);
                    // Null is passed when no branch matched.
                    listFragment.updateBranches(null);
                } else if (activity.viewPager.getCurrentItem() == 1) {
                    MapFragment mapFragment = (MapFragment) activity.fragments.get(1);
                    mapFragment.updateBranches(null);
                }
                break;
            case 0x4E1D:
                //筛选后的网点
                if (!StringUtils.isEmpty(activity.params)) {
                    ProgressDialogUtils.dismissProgressDialog();
                    activity.params = null;
                }
                //给列表赋值
                if (activity.viewPager.getCurrentItem() == 0) {
                    ListFragment listFragment = (ListFragment) activity.fragments.get(0);
                    listFragment.updateBranches(activity.searchBranches);
                } else if (activity.viewPager.getCurrentItem() == 1) {
                    MapFragment mapFragment = (MapFragment) activity.fragments.get(1);
                    mapFragment.updateBranches(activity.searchBranches);
                }
                break;
            case 0x4E1E://将获取的附近所有网点更新列表和地图
                if (!StringUtils.isEmpty(activity.params)) {
                    ProgressDialogUtils.dismissProgressDialog();
                    activity.params = null;
                }
                if (activity.viewPager.getCurrentItem() == 0) {
                    //给列表赋值
                    ListFragment listFragment = (ListFragment) activity.fragments.get(0);
                    listFragment.updateBranches(activity.nearBranches);
                    // Saves which page showed the results: "0" for the list and "1" for the map.
                    activity.saveParam("listOrMap", "0");
                } else if (activity.viewPager.getCurrentItem() == 1) {
                    MapFragment mapFragment = (MapFragment) activity.fragments.get(1);
                    mapFragment.updateBranches(activity.nearBranches);
                    activity.saveParam("listOrMap", "1");
                }
                //判断选择城市还是距离
                if ("1".equals(activity.district)) {
                    activity.distanceText.setText(activity.cityOptions.get(activity.indexOfOption(activity.cityOptions, activity.distanceValue)));
                    if (activity.areaBranches != null && activity.areaBranches.size() != 0) {
                        activity.filterBranches(activity.cityOptions.get(activity.indexOfOption(activity.cityOptions, activity.distanceValue)));
                    }
                } else {
                    activity.distanceText.setText(activity.distanceOptions.get(activity.indexOfOption(activity.distanceOptions, activity.distanceValue)));
                    //按距离搜索
                    String radius = activity.distanceOptions.get(activity.indexOfOption(activity.distanceOptions, activity.distanceValue)).replaceAll("千米", "000");
                    activity.loadBranchesByDistance(Double.valueOf(radius));
                }
                break;
            case 0x4E1F://绑定菜单
                activity.bindListeners();
                break;

            default:
                break;
        }
    }
}
