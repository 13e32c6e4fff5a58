/*
 * Reports true only when WRITE_EXTERNAL_STORAGE is granted to the calling process or, outside an
 * IPC call, to this app.
 */
package com.lanviza.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean canWriteExternalStorage(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
