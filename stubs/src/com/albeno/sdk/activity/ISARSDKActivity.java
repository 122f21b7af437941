/*
 * Stand-in for the closed AR SDK's ISARSDKActivity (an AR engine on Unity): no engine here.
 * onCreate puts a plain UnityPlayer view on screen, hands it to onIdealAddCustomView and registers
 * the app key (registerSDK). The licence server stand-in grants no key: every registration is
 * answered, after a 200 ms round trip, on the main thread, with onIdealKeyAuth(AUTH_REFUSED).
 * Scanning draws nothing.
 */
package com.albeno.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

public abstract class ISARSDKActivity extends Activity {

    /** The licence server's answer to every key: refused (0 would be granted). */
    public static final int AUTH_REFUSED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer player = new UnityPlayer(this);
        setContentView(player);
        onIdealAddCustomView(player);
        registerSDK();
    }

    public void registerSDK() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                onIdealKeyAuth(AUTH_REFUSED);
            }
        }, 200L);
    }

    public void startScanARTheme() {
    }

    public void stopScanARTheme() {
    }

    public void clearDataCache() {
    }

    public abstract void onIdealKeyAuth(int errorCode);

    public abstract void onIdealAddCustomView(UnityPlayer unityPlayer);

    public abstract void onIdealImageMatched(int count);

    public abstract void onIdealARPageCount(int count);

    public abstract void onIdealARShowPageIndex(int index);
}
