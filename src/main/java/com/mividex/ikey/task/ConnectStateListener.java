/*
 * Turns device connection-state callbacks into app-wide broadcasts. Each broadcast carries the
 * action BT4_ACTION and a "connected" or "disconnected" string under BT4_NAME. The owning
 * KeyInterfaceImpl supplies the Context used to send.
 */
package com.mividex.ikey.task;

import android.content.Intent;

import com.mividex.slotapi.BaseDevice;

/**
 * Broadcasts Bluetooth connect/disconnect state changes.
 */
class ConnectStateListener implements BaseDevice.StateListener {

    private final KeyInterfaceImpl impl;

    ConnectStateListener(KeyInterfaceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onStateChanged(int state, BaseDevice device) {
        // state 2 is broadcast as connected, state 0 as disconnected
        switch (state) {
            case 2:
                Intent connectIntent = new Intent(KeyInterfaceImpl.BT4_ACTION);
                connectIntent.putExtra(KeyInterfaceImpl.BT4_NAME, KeyInterfaceImpl.STATE_CONNECTED);
                // impl.context is assigned only by initialize, so a state change arriving before
                // that throws NullPointerException here. Other state values are ignored.
                impl.context.sendBroadcast(connectIntent);
                break;
            case 0:
                Intent disconnectIntent = new Intent(KeyInterfaceImpl.BT4_ACTION);
                disconnectIntent.putExtra(KeyInterfaceImpl.BT4_NAME, KeyInterfaceImpl.STATE_DISCONNECTED);
                impl.context.sendBroadcast(disconnectIntent);
                break;
            default:
                break;
        }
    }
}
