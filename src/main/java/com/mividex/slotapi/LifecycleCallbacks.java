/*
 * Keeps the delayed adapter-state check from BluetoothScanner.enableBluetooth in step with
 * activities. Pausing any activity cancels the pending stateTask, and resuming one posts it again,
 * so the state is read again soon after an activity returns. All other callbacks only log.
 */
package com.mividex.slotapi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mividex.support.Logger;

class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final BluetoothScanner scanner;

    LifecycleCallbacks(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityCreated");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityDestroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityPaused");
        BluetoothScanner.handler.removeCallbacks(scanner.stateTask);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityResumed");
        // Uses half the stored timeout; with the default 10000 ms, the check runs 5000 ms after
        // the resume.
        BluetoothScanner.handler.postDelayed(scanner.stateTask, scanner.enableTimeout / 2);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.verbose(BluetoothScanner.TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityStarted");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.verbose(BluetoothScanner.TAG, "onActivityStopped");
    }
}
