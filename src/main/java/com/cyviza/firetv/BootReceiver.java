/*
 * On a boot broadcast, picks the first screen by whether a device id is stored: a stored id starts
 * PlayerActivity, and none starts PairingActivity. Preferences are read from device-protected
 * storage where possible, and the id and screen name are copied over from default storage the
 * first time they are missing there.
 */
package com.cyviza.firetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static final String PREFS_NAME = "CyviZaPrefs";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_SCREEN_NAME = "screen_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the three boot actions, so
        // nothing is launched.
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            Log.d(TAG, "Boot event (" + action + ") - checking if device is paired...");
            Context storageContext = context;
            try {
                // Device-protected storage (API 24+) can be read before the user unlocks, which a
                // locked-boot broadcast needs; on older devices or if creating it throws, default
                // storage is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context dp = context.createDeviceProtectedStorageContext();
                    if (dp != null) {
                        storageContext = dp;
                    }
                }
            } catch (Exception ignored) {
            }

            SharedPreferences prefs = storageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(PREF_DEVICE_ID, null);

            // One-time migration from default storage if needed
            if (deviceId == null && storageContext != context) {
                // Runs only when device-protected storage is in use and holds no id. The old
                // values are copied but not removed, so default storage still keeps them.
                try {
                    SharedPreferences old = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String oldDeviceId = old.getString(PREF_DEVICE_ID, null);
                    String oldScreenName = old.getString(PREF_SCREEN_NAME, null);
                    if (oldDeviceId != null) {
                        prefs.edit().putString(PREF_DEVICE_ID, oldDeviceId).putString(PREF_SCREEN_NAME, oldScreenName).apply();
                        deviceId = oldDeviceId;
                    }
                } catch (Exception ignored) {
                }
            }

            if (deviceId != null) {
                Log.d(TAG, "Device is paired - launching PlayerActivity");
                Intent playerIntent = new Intent(context, PlayerActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
                // and SINGLE_TOP reuse an existing instance instead of stacking another.
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(playerIntent);
            } else {
                Log.d(TAG, "Device not paired - launching PairingActivity");
                Intent pairingIntent = new Intent(context, PairingActivity.class);
                pairingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(pairingIntent);
            }
        }
    }
}
