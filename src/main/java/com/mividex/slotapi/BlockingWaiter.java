/*
 * Lets a thread block on this object's monitor, with no limit or for a set time, until another
 * thread calls notifyWaiters. The waiting flag is set and cleared inside the monitor around each
 * wait, so isWaiting reports whether a waiter is inside one.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

public class BlockingWaiter {
    private static final String TAG = BlockingWaiter.class.getSimpleName();
    private boolean waiting;

    /**
     * Returns after a single wake-up, timeout or interrupt. An interrupt is logged rather than
     * rethrown, and an ms of zero waits with no limit, as Object.wait(0) does.
     */
    public void waitFor(int ms) {
        synchronized (this) {
            setWaiting(true);
            try {
                this.wait(ms);
            } catch (Exception ex) {
                Logger.debug(TAG, ex.getLocalizedMessage());
            }
            setWaiting(false);
        }
    }

    protected void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void await() {
        synchronized (this) {
            setWaiting(true);
            try {
                this.wait();
            } catch (Exception ex) {
                Logger.debug(TAG, ex.getLocalizedMessage());
            }
            setWaiting(false);
        }
    }

    public void notifyWaiters() {
        synchronized (this) {
            try {
                this.notifyAll();
            } catch (Exception ex) {
                Logger.debug(TAG, ex.getLocalizedMessage());
            }
        }
    }
}
