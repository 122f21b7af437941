/*
 * Holds account parameters restored from a Bundle and builds the account-validation address from
 * them. restoreState fills the shared BankParams, isReady checks that its four required values are
 * present, and getValue joins them onto a base address. getResult hands out the same BankParams
 * instance, so callers see later restores.
 */
package com.webank.mbank.web.bank.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.webank.mbank.sdk.ConfigSdk;
import com.webank.mbank.web.StateProvider;
import com.webank.mbank.web.WeLog;
import com.webank.mbank.web.debug.DebugConfig;

public class BankAccountBridge implements StateProvider {

    private BankParams params = new BankParams();

    @Override
    public String getValue(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        sb.append("account/validate/");
        // With Bugly enabled and a non-empty DebugConfig.DEBUG_PATH, the debug path replaces every
        // parameter segment.
        if (ConfigSdk.getDefault().isBuglyEnabled() && !TextUtils.isEmpty(DebugConfig.DEBUG_PATH)) {
            sb.append(DebugConfig.DEBUG_PATH);
        }else {
            sb.append(params.getUserId())
                    .append("/")
                    .append(params.getNonce())
                    .append("/")
                    .append(params.getSignature())
                    .append("/")
                    .append(params.getAppId());
            if (TextUtils.isEmpty(params.getProductId())) {
                sb.append("");
            } else {
                sb.append("/")
                        .append(params.getProductId());
            }
        }

        String url = sb.toString();

        // Placeholder substitution happens only with Bugly enabled; otherwise any "%s" left in the
        // address is returned unchanged.
        if (ConfigSdk.getDefault().isBuglyEnabled()){
            if (!TextUtils.isEmpty(DebugConfig.DEBUG_PLACEHOLDER)){
                String result = DebugConfig.DEBUG_PLACEHOLDER;
                url = url.replace("%s",result);
            }else {
                url = url.replace("%s","l");
            }
        }

        return url;
    }

    @Override
    public void restoreState(Bundle bundle) {
        // A null bundle leaves the earlier values in place.
        if (null != bundle) {
            params.setUserId(bundle.getString("user_id"));
            params.setNonce(bundle.getString("nonce"));
            params.setSignature(bundle.getString("signature"));
            params.setAppId(bundle.getString("app_id"));
            params.setProductId(bundle.getString("product_id"));
            // The signature is written to the log as "***" rather than its real value.
            WeLog.debug("BankParam", params.getUserId() + "," + params.getNonce() + "," + "***" + "," + params.getAppId() + "," + params.getProductId());
        }
    }

    @Override
    public boolean isReady() {
        // Product id is not required here, because getValue omits its segment when it is empty.
        return (!TextUtils.isEmpty(params.getUserId()) && !TextUtils.isEmpty(params.getNonce()) && !TextUtils.isEmpty(params.getSignature()) && !TextUtils.isEmpty(params.getAppId()));
    }

    @Override
    public Object getResult() {
        return getParams();
    }

    public BankParams getParams() {
        return params;
    }
}
