/*
 * The end task that endSdk registers; its apply calls onEnd on every other config stored in its
 * owner.
 */
package com.webank.mbank.sdk;

import java.util.Map;

class SdkEndTask extends BaseSdk.SdkConfig {
    final BaseSdk sdk;

    SdkEndTask(BaseSdk owner) {
        this.sdk = owner;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void apply(BaseSdk base) {
        for (Map.Entry<String, BaseSdk.SdkConfig> e : ((BaseSdk) sdk).configs.entrySet()) {
            // Skips its own entry under END_KEY; null entries are skipped as well.
            if (BaseSdk.END_KEY.equals(e.getKey())) {
                continue;
            }
            BaseSdk.SdkConfig config = e.getValue();
            if (config != null) {
                // Passes the sdk given to apply, which endSdk makes the same object as the owner.
                config.onEnd(base);
            }
        }
    }
}
