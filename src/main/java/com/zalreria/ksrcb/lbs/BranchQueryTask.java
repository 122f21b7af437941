/*
 * Builds and posts the area branch search. It sends a POST to the customer service query endpoint
 * with the current coordinates from CBuildConfig, page index 1 and a fixed name-or-address
 * keyword, and BranchQueryCallback stores the answer in the activity.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.utils.HttpPostUtils;

import org.xutils.http.RequestParams;

class BranchQueryTask implements Runnable {
    final LBSBranchesBaseActivity activity;

    BranchQueryTask(LBSBranchesBaseActivity activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        String requestUrl = CBuildConfig.SVC_URL + "vmobile/at/customerservice/" +
                "querybranchbynameoraddress/Query.json";
        RequestParams params = new RequestParams(requestUrl);
        // The coordinates are read when run executes, not when the task is created.
        params.addBodyParameter("dqlatidude", String.valueOf(CBuildConfig.latitude));
        params.addBodyParameter("dqlongtitude",String.valueOf(CBuildConfig.longitude));
        params.addBodyParameter("index", "1");
        params.addBodyParameter("pageNum", "1");
        params.addBodyParameter("flag", "false");
        params.addBodyParameter("nameOrAddress", "昆山");
        HttpPostUtils.doHttpPostbranchQuery(params, new BranchQueryCallback(BranchQueryTask.this));

    }
}
