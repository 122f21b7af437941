/*
 * Fans device state changes out to every data listener registered on the owning BankDeviceImpl.
 * For state 4 the payload is the session host name, and on state 0 it detaches itself from the
 * device.
 */
package com.mividex.slotapi;

import com.mividex.api.KeyCommon;

import java.util.Iterator;

class DeviceStateListener implements BaseDevice.StateListener {
    final BankDeviceImpl owner;

    DeviceStateListener(BankDeviceImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int state, BaseDevice device) {
        Iterator iterator = this.owner.listeners.iterator();

        while(iterator.hasNext()) {
            KeyCommon.DataListener listener = (KeyCommon.DataListener)iterator.next();
            // States other than 4 carry a new, empty Object as the event payload.
            Object object = new Object();
            if(state == 4) {
                object = ((BaseSession)device).getHostName();
            } else if(state == 0) {
                device.removeListener(this.owner.stateListener);
            }

            listener.onEvent(state, object);
        }

    }
}
