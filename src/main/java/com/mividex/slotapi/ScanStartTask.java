/*
 * Runnable that tells the scanner's listener a scan has started, doing nothing when no listener is
 * registered; the callback runs on whichever thread executes the task.
 */
package com.mividex.slotapi;

/**
 * Task that notifies the scanner listener that BLE scanning has started.
 * <p>
 * When executed, it forwards the start event to the scanner's listener
 * if one is registered.
 * </p>
 *

 */
class ScanStartTask implements Runnable
{
    /**
     * Reference to the scanner that owns this task.
     */
    final EsBleScanner scanner;

    /**
     * Creates a new start-notification task for the given BLE scanner.
     *
     * @param scanner the {@link EsBleScanner} instance managing scan lifecycle events
     */
    ScanStartTask(EsBleScanner scanner)
    {
        this.scanner = scanner;
    }

    /**
     * Executes the start callback.
     * <p>
     * If a scan listener is currently registered, its {@code onScanStart} method
     * is invoked to notify the application that the scanning process has started.
     * </p>
     */
    @Override
    public void run()
    {
        // The listener is read when the task runs, so one removed before then gets no call.
        if (scanner.listener != null)
        {
            scanner.listener.onScanStart(scanner);
        }
    }
}
