package com.cyviza.firetv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * KioskMode helper tries to:
 * - Keep the device awake using the keep-screen-on window flag and a WakeLock
 * - Enter LockTask (Kiosk) mode programmatically when allowed (Device Owner/allowlisted)
 *
 * Usage: KioskMode.apply(activity) to apply the settings,
 *        KioskMode.release() to release the WakeLock.
 */
public final class KioskMode {
    private static final String TAG = "KioskMode";
    /**
     * Shared across all activities; each apply() replaces it, and release() frees whichever lock
     * was acquired last.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private KioskMode() {}

    /**
     * Apply signage kiosk settings:
     * 1. Keep-screen-on flag and WakeLock - applied immediately
     * 2. LockTask mode attempt (requires Device Owner/allowlist)
     */
    public static void apply(Activity activity) {
        // Keep screen on with window flag and WakeLock
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Held lock is released and replaced, so repeated apply() calls never stack more than one
        // held lock.
        acquireWakeLock(activity);
        
        // Apply immersive mode for cleaner kiosk appearance
        try {
            // Wrapped in try/catch so a failure here never stops the LockTask attempt that
            // follows.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } catch (Throwable t) {
            Log.w(TAG, "Failed to apply immersive flags: " + t.getMessage());
        }
        
        // Attempt true kiosk mode (LockTask)
        tryStartLockTaskIfPermitted(activity);
    }

    /**
     * Acquire WakeLock to prevent device from sleeping, replacing any lock already held.
     */
    private static void acquireWakeLock(Context context) {
        try {
            // A lock created earlier but no longer held is simply overwritten.
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.d(TAG, "Releasing existing WakeLock");
                wakeLock.release();
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.w(TAG, "PowerManager unavailable; cannot acquire WakeLock");
                return;
            }
            // PARTIAL_WAKE_LOCK keeps CPU running but allows screen dimming
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "CyviZa::KioskWakeLock"
            );
            // Acquired with no timeout, so it stays held until release() or the next apply().
            wakeLock.acquire();
            Log.i(TAG, "WakeLock acquired - device will stay awake");
        } catch (Throwable t) {
            Log.w(TAG, "Failed to acquire WakeLock: " + t.getMessage());
        }
    }

    /**
     * Release WakeLock if it is held.
     */
    public static void release() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "WakeLock released");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to release WakeLock: " + t.getMessage());
        }
    }

    private static void tryStartLockTaskIfPermitted(Activity activity) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                Log.w(TAG, "DevicePolicyManager unavailable; cannot enter kiosk");
                return;
            }
            
            // If we are device owner, ensure our package is allowlisted for LockTask
            tryAllowlistSelfIfDeviceOwner(dpm, activity);
            
            String pkg = activity.getPackageName();
            boolean permitted = dpm.isLockTaskPermitted(pkg);
            
            // Without device owner or an external allowlist entry, the method stops here and the
            // app runs with only the wake and immersive settings.
            if (!permitted) {
                Log.w(TAG, "LockTask not permitted for package. Kiosk requires Device Owner/allowlist. pkg=" + pkg);
                return;
            }

            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                try {
                    int state = am.getLockTaskModeState();
                    // Skips restarting when any lock task state is already active, so repeated
                    // apply() calls from resumes are harmless.
                    if (state != ActivityManager.LOCK_TASK_MODE_NONE) {
                        Log.d(TAG, "Already in lock task mode (state=" + state + ")");
                        return;
                    }
                } catch (Throwable ignored) {
                    // State unavailable; attempt to start anyway.
                }
            }

            Log.i(TAG, "Starting LockTask (kiosk) mode...");
            // SecurityException is caught separately below only to give a clearer log line; both
            // paths just log and continue.
            activity.startLockTask();
        } catch (SecurityException se) {
            Log.w(TAG, "SecurityException starting LockTask: " + se.getMessage());
        } catch (Throwable throwable) {
            Log.w(TAG, "Unexpected error starting LockTask: " + throwable.getMessage());
        }
    }

    private static void tryAllowlistSelfIfDeviceOwner(DevicePolicyManager dpm, Activity activity) {
        try {
            String pkg = activity.getPackageName();
            if (!dpm.isDeviceOwnerApp(pkg)) return;
            ComponentName admin = new ComponentName(activity, CyviZaDeviceAdminReceiver.class);
            // Replaces the whole allowlist with this package alone.
            dpm.setLockTaskPackages(admin, new String[]{ pkg });
            Log.i(TAG, "Device owner detected; allowlisted for LockTask");
        } catch (Throwable e) {
            Log.w(TAG, "Unable to allowlist LockTask (not provisioned or admin mismatch): " + e.getMessage());
        }
    }
}
