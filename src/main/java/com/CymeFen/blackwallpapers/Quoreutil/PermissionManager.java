/*
 * Wraps the support-library calls for the WRITE_EXTERNAL_STORAGE permission: a check, whether to
 * show a rationale, and a request. The three are meant to be combined by the caller: check first,
 * then explain or request.
 */
package com.CymeFen.blackwallpapers.Quoreutil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests the storage permission that downloads need.
 */
public class PermissionManager {

    public static boolean writePermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowExplanation(Activity activity) {
        // True only when the user has denied the permission before without choosing not to be
        // asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with the same requestCode,
     * which the caller uses to match it.
     */
    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
