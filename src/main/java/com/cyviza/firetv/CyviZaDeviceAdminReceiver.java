/*
 * Gets device-admin enable and disable callbacks and only logs them; KioskMode names this class as
 * the admin component when it allowlists the package for LockTask.
 */
package com.cyviza.firetv;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CyviZaDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "BBDeviceAdmin";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "Device admin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.w(TAG, "Device admin disabled");
    }
}
