/*
 * Stand-in for the androidpn push client (org.androidpn.client): the XMPP push server it would
 * connect to can't be had, so the service starts nothing and no notification is shown.
 */
package org.androidpn.client;

import android.content.Context;

public class ServiceManager {
    public ServiceManager(Context context) {
    }

    public void setNotificationIcon(int iconId) {
    }

    public void startService() {
    }
}
