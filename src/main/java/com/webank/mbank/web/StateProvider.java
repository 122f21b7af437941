/*
 * Generic contract: readiness check, typed result, lookup by uri, and Bundle state restore.
 */
package com.webank.mbank.web;

import android.os.Bundle;

public interface StateProvider<T> {
    boolean isReady();

    T getResult();

    String getValue(String uri);

    void restoreState(Bundle savedInstanceState);
}
