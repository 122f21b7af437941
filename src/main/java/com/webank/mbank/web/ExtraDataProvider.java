/*
 * Supplies the app's web configuration and a map of extra parameters.
 */
package com.webank.mbank.web;

import java.util.Map;

public interface ExtraDataProvider {
    WebConfig getAppConfig();

    Map<String, Object> getExtraParams();
}
