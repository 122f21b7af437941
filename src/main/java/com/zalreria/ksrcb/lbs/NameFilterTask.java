/*
 * Filters the area branches in memory and hands the result to the handler. A branch is kept only
 * when three checks pass: its name or address contains the task's keyword, the type selected in
 * allText allows it, and its name or address also contains the text in searchEdit. The new list
 * becomes activity.searchBranches and Constant.searchList. Then 0x4E1D is posted if there are
 * matches and 0x4E1C if there are none, and the 0x4E1D message is delayed by 500 ms while params
 * marks a pending search.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.entity.BranchListInfo;
import com.zalreria.ksrcb.utils.StringUtils;

import java.util.ArrayList;

import org.xutils.common.util.LogUtil;

//按名称或者地址从本地筛选网点
class NameFilterTask implements Runnable {
    final LBSBranchesBaseActivity activity;

    /**
     * Checked before the search text. An empty keyword matches every branch, because contains("")
     * is true.
     */
    final String keyword;

    NameFilterTask(LBSBranchesBaseActivity activity, String keyword) {
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void run() {
        // areaBranches must be non-null, and the callers check this before filtering.
        // Filled here and handed to the activity when complete; the screen reads searchBranches.
        ArrayList<BranchListInfo> found = new ArrayList<>();
        for (int i = 0; i < activity.areaBranches.size(); i++) {
            String branchNanme = activity.areaBranches.get(i).getBranchName();
            String branchAddress = activity.areaBranches.get(i).getBranchAddress();
            String branchType=activity.areaBranches.get(i).getBranchType();
            String nameOrAddr=activity.searchEdit.getText().toString();
            if (branchNanme.contains(keyword) || branchAddress.contains(keyword)) {
                // If allText holds any value other than the three compared here, every branch is
                // dropped and the result is empty.
                if(activity.allText.getText().equals("全部")){
                    if(branchNanme.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                        found.add(activity.areaBranches.get(i));
                    }
                }else if(activity.allText.getText().equals("营业厅")){
                    // Types are compared with the exact lowercase strings branch and atm, so a
                    // branch of any other type appears only under the first option.
                    if (branchType.equals("branch")) {
                        if(branchNanme.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                            found.add(activity.areaBranches.get(i));
                        }
                    }
                }else if(activity.allText.getText().equals("ATM")){
                    if (branchType.equals("atm")) {
                        if(branchNanme.contains(nameOrAddr)  || branchAddress.contains(nameOrAddr)){
                            found.add(activity.areaBranches.get(i));
                        }
                    }
                }

            }
        }
        // Constant.searchList ends up sharing the same list object as searchBranches. The previous
        // list is left as it is: the branch list may still be showing it.
        activity.searchBranches = found;
        Constant.searchList=activity.searchBranches;
        LogUtil.w("searchList length:" + activity.searchBranches.size());
        if (activity.searchBranches.size() != 0) {
            if(StringUtils.isEmpty(activity.params)){
                activity.handler.sendEmptyMessage(0x4E1D);
            }else{
                activity.handler.sendEmptyMessageDelayed(0x4E1D,500);
            }

        } else {
            activity.handler.sendEmptyMessage(0x4E1C);
        }
    }
}
