/*
 * Applies a choice in the branch type dropdown. It closes the popup, restores the header style,
 * shows and saves the chosen position, then runs the current mode's filter again, and the filter
 * tasks read the new allText. This second filter is skipped when the activity's branchType is
 * fixed to "1" or "2", or when the list for the current mode is null or empty.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.AdapterView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * 下拉框（营业网点类型）选项监听
 *
 */
class SpinnerTypeItemClickListener implements AdapterView.OnItemClickListener {

    final LBSBranchesBaseActivity activity;

    SpinnerTypeItemClickListener(LBSBranchesBaseActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.popup.dismiss();
        activity.allText.setTextColor(activity.context.getResources().getColor(
                R.color.spinner_text_color));
        activity.setArrowIcon(R.drawable.arrow_down, activity.allText);
        activity.allText.setText(activity.branchTypeOptions.get(position));
        activity.saveParam("selectType", String.valueOf(position));
        if(!"1".equals(activity.branchType) && !"2".equals(activity.branchType)){
        //判断是附近网点还是辖内网点
        if (activity.areaText.getText().equals(activity.modeOptions.get(0))) {
            if(activity.nearBranches==null ||activity.nearBranches.size()==0){
                return;
            }
            //进行距离判断 进行网点类型分类
            if (activity.distanceText.getText().equals(activity.distanceOptions.get(0))) {
                activity.loadBranchesByDistance(1000);
            } else if (activity.distanceText.getText().equals(activity.distanceOptions.get(1))) {
                activity.loadBranchesByDistance(3000);
            } else if (activity.distanceText.getText().equals(activity.distanceOptions.get(2))) {
                activity.loadBranchesByDistance(5000);
            } else if (activity.distanceText.getText().equals(activity.distanceOptions.get(3))) {
                activity.loadBranchesByDistance(10000);
            }
        } else if (activity.areaText.getText().equals(activity.modeOptions.get(1))) {
            if(activity.areaBranches==null ||activity.areaBranches.size()==0){
                return;
            }
            //进行的筛选
            for (int i = 0; i < activity.cityOptions.size(); i++) {
                if (activity.cityOptions.get(i).equals(activity.distanceText.getText())) {
                    activity.filterBranches(activity.cityOptions.get(i));
                }
            }
        }
      }
    }
}
