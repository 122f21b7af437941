/*
 * Stand-in for the androidpn push client (org.androidpn.client): the XMPP push server it would
 * connect to can't be had, so startService only marks the service as asked for, with the icon its
 * notifications would show.
 */
package org.androidpn.client;

import android.content.Context;

public class ServiceManager {
    private final Context context;
    private int notificationIcon;
    static boolean started;

    public ServiceManager(Context context) {
        this.context = context;
    }

    public void setNotificationIcon(int iconId) {
        this.notificationIcon = iconId;
    }

    public void startService() {
        started = true;
    }
}
