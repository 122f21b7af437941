/*
 * Filters nearBranches by radius, by the activity's fixed branchType, by the type chosen in
 * allText, and by the searchEdit text against name or address. It then publishes the matches as
 * searchBranches and Constant.searchList. It posts 0x4E1D when something matched, delayed by 500
 * ms while params is set, and 0x4E1C otherwise; BranchHandler turns either one into an update of
 * the current page.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.zalreria.ksrcb.utils.StringUtils;

import java.util.ArrayList;

//从附近网点中筛选网点
class NearbyFilterTask implements Runnable {
    final LBSBranchesBaseActivity activity;

    /**
     * The radius each branch's distance is compared with. The comparison is strict, so a branch
     * exactly at the radius is left out.
     */
    final double distance;

    NearbyFilterTask(LBSBranchesBaseActivity activity, double distance) {
        this.activity = activity;
        this.distance = distance;
    }

    @Override
    public void run() {
        // A new list replaces searchBranches when complete, so anyone holding the old list keeps
        // its contents and the screen never reads a list being filled.
        ArrayList<BranchListInfo> found = new ArrayList<>();
        //根据距离进行筛选
        for (int i = 0; i < activity.nearBranches.size(); i++) {
            // The distance string is parsed for each branch; a value Double.parseDouble cannot
            // read throws and ends the run.
            double netDistance = Double.parseDouble(activity.nearBranches.get(i).getBranchDistance());
            String branchType = activity.nearBranches.get(i).getBranchType();
            String branchName = activity.nearBranches.get(i).getBranchName();
            String branchAddress = activity.nearBranches.get(i).getBranchAddress();
            String nameOrAddr = activity.searchEdit.getText().toString();
            if (netDistance < distance) {
                // A branchType of "1" drops ATMs and "2" drops branches, whatever allText shows.
                // With "1", choosing the ATM option therefore yields nothing.
                if(!("1".equals(activity.branchType) && branchType.equals("atm"))){
                if(!("2".equals(activity.branchType) && branchType.equals("branch"))) {
                    // Options 0, 1 and 2 of branchTypeOptions keep all types, only branch, and
                    // only atm. Example: with option 1, a branch at distance 2500 against radius
                    // 3000 is kept if its type is branch and its name holds the search text.
                    if(activity.allText.getText().equals(activity.branchTypeOptions.get(0))){
                        if(branchName.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                            found.add(activity.nearBranches.get(i));
                        }
                    }else if(activity.allText.getText().equals(activity.branchTypeOptions.get(1))){
                        if (branchType.equals("branch")) {
                            if(branchName.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                                found.add(activity.nearBranches.get(i));
                            }
                        }
                    }else if(activity.allText.getText().equals(activity.branchTypeOptions.get(2))){
                        if (branchType.equals("atm")) {
                            if(branchName.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                                found.add(activity.nearBranches.get(i));
                            }
                        }
                    }
                 }
                }
            }
        }
        // The reference moves to the new result; the previous list, which the branch list may
        // still be showing, is left as it is.
        activity.searchBranches = found;
        Constant.searchList = activity.searchBranches;
        if (activity.searchBranches.size() != 0) {
            if (StringUtils.isEmpty(activity.params)) {
                activity.handler.sendEmptyMessage(0x4E1D);
            } else {
                activity.handler.sendEmptyMessageDelayed(0x4E1D, 500);
            }

        } else {
            activity.handler.sendEmptyMessage(0x4E1C);
        }
    }
}
