/*
 * Checks and requests Android runtime permissions and reports whether Bluetooth and location are
 * on. Below API level 23 (M) every permission counts as granted and nothing is requested. The
 * status check tells a denial that can still be asked again apart from one the system no longer
 * prompts for. Because a never-requested permission also shows no rationale, requestPermission
 * keeps a private SharedPreferences flag per permission so a first request is not mistaken for a
 * permanent denial.
 */
package com.mividex.support;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
    public static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    public static final String ACCESS_FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String ACCESS_COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";
    public final static String BLUETOOTH_PERMISSION = "android.permission.BLUETOOTH";
    public final static String BLUETOOTH_ADMIN_PERMISSION = "android.permission.BLUETOOTH_ADMIN";

    public static final int STATUS_GRANTED = 1;
    public static final int STATUS_DENIED = 2;
    public static final int STATUS_DENIED_PERMANENTLY = 3;
    public static final int PERMISSION_REQUEST_CODE = 100;

    public static int checkPermissionStatus(Activity activity, String permissionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {

                // The system offers a rationale only after an earlier denial, so true here means
                // asking again can still show the dialog.
                if (activity.shouldShowRequestPermissionRationale(permissionName)) {
                    return STATUS_DENIED;
                } else {
                    return STATUS_DENIED_PERMANENTLY;
                }
            } else {
                return STATUS_GRANTED;
            }
        }
        return STATUS_GRANTED;
    }

    /**
     * Returns false only when the permission was asked before and now reports permanent denial;
     * otherwise it marks the permission as asked and starts the request, whose answer arrives in
     * the activity's permission result callback with request code 100.
     */
    public static boolean requestPermission(Activity activity, String permissionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            SharedPreferences requested = activity.getSharedPreferences("PermissionUtils", Context.MODE_PRIVATE);
            if (requested.getBoolean(permissionName, false)
                    && checkPermissionStatus(activity, permissionName) == STATUS_DENIED_PERMANENTLY)
                return false;

            // The flag is written before the request so the next call can tell a repeated request
            // from a first one.
            requested.edit().putBoolean(permissionName, true).apply();
            activity.requestPermissions(new String[] { permissionName }, PERMISSION_REQUEST_CODE);
        }
        return true;
    }

    /**
     * Returns the permissions that are not permanently denied; below API 23 the input list comes
     * back unchanged.
     */
    public static List<String> requestPermissions(Activity activity, List<String> permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionNotPermanentlyDenied = new ArrayList<String>(2);
            // filter permissions permanently denied
            for (String permission : permissions) {
                if (checkPermissionStatus(activity, permission) != STATUS_DENIED_PERMANENTLY) {
                    permissionNotPermanentlyDenied.add(permission);
                }
            }

            activity.requestPermissions(permissions.toArray(new String[permissionNotPermanentlyDenied.size()]), PERMISSION_REQUEST_CODE);
            return permissionNotPermanentlyDenied;
        }

        return permissions;
    }

    /**
     * Asks for audio recording, storage, camera and both location permissions in one request and
     * returns what requestPermissions gives back.
     */
    public static List<String> requestAllPermissions(Activity activity) {
        List<String> permissions = new ArrayList<String>(2);
        permissions.add(RECORD_AUDIO_PERMISSION);
        permissions.add(WRITE_STORAGE_PERMISSION);
        permissions.add(CAMERA_PERMISSION);
        permissions.add(ACCESS_COARSE_LOCATION_PERMISSION);
        permissions.add(ACCESS_FINE_LOCATION_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestPermissions(activity, permissions);
        }

        return permissions;
    }

    /**
     * False when the device has no Bluetooth adapter, since getDefaultAdapter returns null then.
     */
    public final static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        return adapter.isEnabled();
    }

    /**
     * True if either the GPS or the network provider is enabled.
     */
    public final static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network)
            return true;
        return false;
    }

}
