/*
 * Runnable that tells the scanner's listener a scan has stopped, doing nothing when no listener is
 * registered; the callback runs on whichever thread executes the task.
 */
package com.mividex.slotapi;

/**
 * Task that notifies the scanner listener that scanning has stopped.
 * <p>
 * This task dispatches the {@code onScanStop} callback to the active scan listener.
 * </p>
 *
 */
class ScanStopTask2 implements Runnable
{
    /**
     * Reference to the BLE scanner whose listener will receive the stop notification.
     */
    final EsBleScanner scanner;

    /**
     * Creates a new stop-notification task for the given BLE scanner.
     *
     * @param scanner the {@link EsBleScanner} instance managing scan lifecycle events
     */
    ScanStopTask2(EsBleScanner scanner)
    {
        this.scanner = scanner;
    }

    /**
     * Executes the stop callback.
     * <p>
     * If a scan listener is currently registered, its {@code onScanStop} method
     * is invoked to notify the application that the scanning process has ended.
     * </p>
     */
    @Override
    public void run()
    {
        // The listener is read when the task runs, so one removed before then gets no stop call.
        if (scanner.listener != null)
        {
            scanner.listener.onScanStop(scanner);
        }
    }
}
