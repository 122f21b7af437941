package com.zalreria.ksrcb.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalreria.ksrcb.ui.HomeCdvActivity;

/**
 * Receives CONNECTIVITY_CHANGE and tells HomeCdvActivity.netEvent the network type of
 * NetworkTypeUtils (-1 none, 0 mobile, 1 Wi-Fi).
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public interface NetEvent {
		void onNetChange(int netMobile);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int netMobile = NetworkTypeUtils.getNetworkType(context);
		if (HomeCdvActivity.netEvent != null) {
			HomeCdvActivity.netEvent.onNetChange(netMobile);
		}
	}
}
