package com.elberio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission check; the answer to a request arrives in BaseActivity.onRequestPermissionsResult.
 */
public class PermissionHelper {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns true when the storage permission is held; otherwise asks for it with requestCode
     * and returns false.
     */
    public static boolean checkPermission(Activity activity, int requestCode) {
        for (String permission : STORAGE) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, STORAGE, requestCode);
                return false;
            }
        }
        return true;
    }
}
