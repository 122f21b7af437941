/*
 * Callback interface handed the WeWebComponent when a page event fires.
 */
package com.webank.mbank.web;

public interface PageListener {
    void onPageEvent(WeWebComponent host);
}
