/*
 * Declares one no-argument onDestroy method through which implementers receive a destroy
 * notification.
 */
package com.zalreria.ksrcb.lifecycle;

public interface DestroyCallback {
    public void onDestroy();
}
