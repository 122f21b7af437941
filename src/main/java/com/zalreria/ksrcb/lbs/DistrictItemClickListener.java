/*
 * Applies a choice in the distance-or-area mode dropdown. It closes the popup, restores the header
 * style, shows the chosen mode, and resets the second selector to that mode's default, saving both
 * choices. Index 0 selects distance mode with distance option 1 and a 3000 radius. Index 1 selects
 * area mode with the first city, and filters only when area branches are loaded.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.AdapterView;

import com.yitong.ksrcb.mbank.android.R;

//下拉框（按距离/按地区）选项监听
class DistrictItemClickListener implements AdapterView.OnItemClickListener {

    final LBSBranchesBaseActivity activity;

    DistrictItemClickListener(LBSBranchesBaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        activity.popup.dismiss();
        activity.areaText.setTextColor(activity.context.getResources().getColor(R.color.spinner_text_color));
        activity.setArrowIcon(R.drawable.arrow_down, activity.areaText);
        activity.areaText.setText(activity.modeOptions.get(index));

        if (index == 0) {
            activity.distanceText.setText(activity.distanceOptions.get(1));
            activity.loadBranchesByDistance(3000);
            activity.distanceValue=activity.distanceOptions.get(1);
            activity.saveParam("data", activity.distanceOptions.get(1));
        } else if (1 == index) {
            activity.distanceText.setText(activity.cityOptions.get(0));
            if(activity.areaBranches!=null && activity.areaBranches.size()!=0){
                activity.filterBranches(activity.cityOptions.get(0));
            }
            activity.distanceValue=activity.cityOptions.get(0);
            activity.saveParam("data", activity.cityOptions.get(0));
        }
        // Stored as "0" or "1"; BranchHandler compares this value with "1" to choose city mode.
        activity.district=String.valueOf(index);
        activity.saveParam("district", String.valueOf(index));
    }
}
