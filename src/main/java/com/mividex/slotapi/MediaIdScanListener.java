/*
 * Filters scan callbacks for a media-id search and forwards them to the listener that was active
 * before. Only devices whose full name matches the pattern are passed on, after being stamped with
 * the auth code and mode, and a match cancels the pending scan timeout. Start, error and timeout
 * events pass through unchanged. On scan stop, the wrapped listener is put back on the scanner,
 * which ends the filtering.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

import java.util.regex.Pattern;

class MediaIdScanListener implements BluetoothScanner.ScanListener {
    final BluetoothScanner scanner;
    private final BluetoothScanner.ScanListener listener;
    private final String pattern;
    private final byte[] payload;
    private final int mode;
    /**
     * The scanner whose timeout is cancelled on a match; scanByMediaId passes the same object here
     * as it does for scanner.
     */
    private final BluetoothScanner scannerToStop;

    MediaIdScanListener(BluetoothScanner scanner, BluetoothScanner.ScanListener listener, String pattern, byte[] payload, int mode, BluetoothScanner scannerToStop) {
        this.scanner = scanner;
        this.listener = listener;
        this.pattern = pattern;
        this.payload = payload;
        this.mode = mode;
        this.scannerToStop = scannerToStop;
    }

    @Override
    public void onScanStop(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId scanStop");
        if (listener != null) {
            listener.onScanStop(scanner);
        }
        // Runs even when the wrapped listener is null, which leaves the scanner with no listener
        // at all.
        scanner.setListener(listener);
    }

    @Override
    public void onScanError(BluetoothScanner scanner, int errorCode) {
        if (listener != null) {
            listener.onScanError(scanner, errorCode);
        }
    }

    @Override
    public void onDeviceFound(BluetoothScanner scanner, BluetoothDeviceInfo deviceInfo) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId onDeviceScan:" + deviceInfo.name + "; param:" + pattern);
        if (deviceInfo.getName() != null) {
            String deviceName = deviceInfo.getName();
            // The pattern is used as a regular expression and must match the entire name. For
            // example, "AB." matches "ABC" but not "ABCD". A pattern that is not valid regex
            // throws PatternSyntaxException here.
            boolean isTarget = Pattern.matches(pattern, deviceName);
            if (isTarget) {
                // Each matching device gets this same payload array, not a copy.
                deviceInfo.authCode = payload;
                deviceInfo.flags = mode;
                Logger.info(BluetoothScanner.TAG, "mediaId found, getDeviceInfoFromMediaId scanStop");
                if (listener != null) {
                    listener.onDeviceFound(scanner, deviceInfo);
                }
                scannerToStop.cancelScanStop();
            }
        }
    }

    @Override
    public void onScanStart(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId scanStart");
        if (listener != null) {
            listener.onScanStart(scanner);
        }
    }

    @Override
    public void onScanTimeout(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "scan timeout, getDeviceInfoFromMediaId scanStop");
        if (listener != null) {
            listener.onScanTimeout(scanner);
        }
    }
}
