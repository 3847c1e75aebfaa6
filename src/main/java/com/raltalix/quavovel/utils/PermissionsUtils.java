/*
 * Checks runtime permissions for a feature and asks the user for one that is missing. Each public
 * method passes its own request code and permission list to checkForPermissions. A false return
 * means a prompt was raised. The answer arrives in the activity's permission result callback with
 * that code, after which the caller checks again.
 */
package com.raltalix.quavovel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionsUtils {

    /**
     * Codes are powers of two, so each result can be told apart by code alone.
     */
    public static final int REQUEST_CODE_FOR_PERMISSION_BEACON = 2;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CAMERA = 4;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE = 8;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_CONTACTS = 16;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_FLASH = 32;
    public static final int REQUEST_CODE_FOR_PERMISSIONS_LOCATION = 64;

    private static boolean checkForPermissions(Activity activity, int reqCode, String... perms) {
        // Before Android 6.0 permissions are granted at install, so the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : perms) {
                // Only the first missing permission is requested per call; e.g. for the camera
                // check with CAMERA granted and READ_EXTERNAL_STORAGE missing, only the read
                // permission is asked for, and WRITE_EXTERNAL_STORAGE is checked on a later call.
                if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{perm},
                            reqCode
                    );

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Asks only for CAMERA, under its own code, so its result can be told apart from the camera
     * check.
     */
    public static boolean checkForPermissionsFlash(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSIONS_FLASH,
                Manifest.permission.CAMERA
        );
    }

    public static boolean checkForPermissionsCamera(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSIONS_CAMERA,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    public static boolean checkForPermissionsExternalStorage(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSIONS_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Same permissions as the location check but a different code, so the two results are handled
     * separately.
     */
    public static boolean checkForPermissionsBeacon(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSION_BEACON,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

    public static boolean checkForPermissionsContacts(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSIONS_CONTACTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
        );
    }

    public static boolean checkForPermissionsLocation(Activity activity) {
        return checkForPermissions(
                activity,
                REQUEST_CODE_FOR_PERMISSIONS_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
    }

}
