/*
 * Keeps a synchronized list of StateCallback listeners and sends each dispatched Event to them in
 * registration order. Delivery works on a copy of the list, so a listener may add or remove
 * callbacks during delivery without disturbing the loop.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

abstract class EventDispatcher implements SlotManager {

    private static final String TAG = EventDispatcher.class.getSimpleName();
    protected List<StateCallback> listeners = null;

    protected EventDispatcher() {
        listeners = Collections.synchronizedList(new LinkedList<StateCallback>());
    }

    protected void dispatchEvent(Event event) {

        Logger.debug(TAG, "Event :" + event);

        // toArray on the synchronized list holds its lock for the copy, giving a consistent
        // snapshot.
        StateCallback[] snapshot = listeners.toArray(new StateCallback[0]);
        if (snapshot != null) {
            for (StateCallback callback : snapshot) {
                callback.onStateChanged(event);
            }
        }
    }

    @Override
    public void setCallback(StateCallback callback) {
        if (callback != null) {
            // Duplicates are not checked: a callback added twice gets each event twice, and one
            // removeCallback drops only one occurrence.
            listeners.add(callback);
        }
    }

    @Override
    public void removeCallback(StateCallback callback) {
        if (callback != null) {
            listeners.remove(callback);
        }
    }

    /**
     * release only calls start(0) and leaves callbacks registered; reset is the call that drops
     * them.
     */
    @Override
    public void release() {
        start(0);
    }

    /**
     * Removes all callbacks
     */
    @Override
    public void reset() {
        listeners.clear();
    }

}
