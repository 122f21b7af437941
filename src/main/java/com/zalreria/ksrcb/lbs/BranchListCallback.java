/*
 * Handles the xUtils response for the nearby branch list. It parses the result's List array into
 * activity.nearBranches, points Constant.branchListForNear at that list, posts 0x4E1F, and then
 * starts a filter with a 3000 radius. Every outcome dismisses the progress dialog and posts
 * 0x4E1F, so the menu gets bound on success, on an empty result, on an error and on a
 * cancellation.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

class BranchListCallback implements Callback.CommonCallback<String> {


    final LBSBranchesBaseActivity activity;

    BranchListCallback(LBSBranchesBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String object) {
        String response = (String) object;
        parseBranchList(response);
    }

    public void parseBranchList(String response) {
        LogUtil.w("result" + ":" + response);
        ProgressDialogUtils.dismissProgressDialog();
        String result = JSONUtils.getString(response, "result", "");
        if (StringUtils.isEmpty(result)) {
            // An empty or missing result leaves nearBranches as it was and starts no filter.
            activity.handler.sendEmptyMessage(0x4E1F);
        } else {
            JSONArray branchList = JSONUtils.getJSONArray(result, "List", null);
            LogUtil.w("array========>" + branchList);
            //解析网点信息列表
            activity.nearBranches = activity.parseBranches(branchList);
            Constant.branchListForNear.clear();
            Constant.branchListForNear = activity.nearBranches;
            activity.handler.sendEmptyMessage(0x4E1F);
            //筛选网点
            activity.loadBranchesByDistance(3000);
        }

    }

    @Override
    public void onError(Throwable throwable, boolean b) {
        ProgressDialogUtils.dismissProgressDialog();
        LogUtil.w("error: " + throwable.getMessage());
        activity.handler.sendEmptyMessage(0x4E1F);
    }

    @Override
    public void onCancelled(Callback.CancelledException e) {
        ProgressDialogUtils.dismissProgressDialog();
        activity.handler.sendEmptyMessage(0x4E1F);
    }

    @Override
    public void onFinished() {

    }
}
