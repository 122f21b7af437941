/*
 * Loads the city names for area mode from the response's Division list into activity.cityOptions
 * and Constant.cityStr, then starts the nearby branch load. The nearby load follows both success
 * and error, so a failed city request still leads to branch data. A cancellation only dismisses
 * the dialog and starts nothing.
 */
package com.zalreria.ksrcb.lbs;

import com.zalreria.ksrcb.constant.Constant;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

class CityListCallback implements Callback.CommonCallback<String> {

    final LBSBranchesBaseActivity activity;

    CityListCallback(LBSBranchesBaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccess(String object) {
        String response = (String) object;
        parseCityList(response);
    }

    public void parseCityList(String result){
        ProgressDialogUtils.dismissProgressDialog();
        String resultValue = JSONUtils.getString(result, "result", "");
        List<String> cityList = JSONUtils.getStringList(resultValue, "Division", null);
        // A null or empty Division list keeps the previous cityOptions instead of clearing them.
        if (cityList != null && cityList.size() != 0) {
            // The list is cleared and refilled in place, so anything holding the cityOptions list
            // sees the new names.
            activity.cityOptions.clear();
            for (int i = 0; i < cityList.size(); i++) {
                activity.cityOptions.add(cityList.get(i));
            }
            LogUtil.w("cityStr:" + activity.cityOptions);
            Constant.cityStr = activity.cityOptions;
        }
        activity.loadNearbyBranches();
    }

    @Override
    public void onError(Throwable throwable, boolean b) {
        ProgressDialogUtils.dismissProgressDialog();
        LogUtil.w("error: " + throwable.getMessage());
        LogUtil.w("error: " + throwable.getClass());
        activity.loadNearbyBranches();
    }

    @Override
    public void onCancelled(Callback.CancelledException e) {
        ProgressDialogUtils.dismissProgressDialog();
    }

    @Override
    public void onFinished() {

    }
}
