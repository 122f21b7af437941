/*
 * Receives the answer to BranchQueryTask's area search and stores the parsed branches in the
 * activity's areaBranches, with Constant.branchListForArea pointed at the same list. areaBranches
 * ends up null on an empty result, a missing List array, an error or a cancellation. The click
 * listeners and the handler check for that before they call filterBranches. This callback posts no
 * handler message, so it triggers no list or map refresh.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.StringUtils;

import org.json.JSONArray;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

class BranchQueryCallback implements Callback.CommonCallback<String> {

    /**
     * The task that issued the request; only its activity is used.
     */
    final BranchQueryTask request;

    BranchQueryCallback(BranchQueryTask request) {
        this.request = request;
    }

    @Override
    public void onSuccess(String object) {
        String response = (String) object;
        parseAreaBranches(response);
    }

    public void parseAreaBranches(String response) {
        ProgressDialogUtils.dismissProgressDialog();
        String result = JSONUtils.getString(response, "result", "");
        if (StringUtils.isEmpty(result)) {
            request.activity.areaBranches = null;
        } else {
            JSONArray branchListArea = JSONUtils.getJSONArray(result, "List", null);
            // A result without a List array is treated the same as an empty result.
            if(branchListArea != null){
                request.activity.areaBranches = request.activity.parseBranches(branchListArea);
                LogUtil.w("branchListArea:=====>"+request.activity.areaBranches.size());
                Constant.branchListForArea.clear();
                Constant.branchListForArea = request.activity.areaBranches;
            }else{
                request.activity.areaBranches = null;
            }
        }
    }

    @Override
    public void onError(Throwable throwable, boolean b) {
        ProgressDialogUtils.dismissProgressDialog();
        LogUtil.w("error: " + throwable.getMessage());
        request.activity.areaBranches = null;
    }

    @Override
    public void onCancelled(Callback.CancelledException e) {
        ProgressDialogUtils.dismissProgressDialog();
        request.activity.areaBranches = null;
    }

    @Override
    public void onFinished() {

    }
}
