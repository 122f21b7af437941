/*
 * Receives the final CCPayResult of a payment attempt.
 */
package com.zalreria.ksrcb;

import com.zalreria.ksrcb.entity.CCPayResult;

public interface PayCallback {
    void done(CCPayResult payResult);
}
