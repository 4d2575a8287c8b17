/*
 * Drives KioskMode through PlayerActivity's lifecycle. The tests check that applying it again on
 * resume swaps the wake lock taken in onCreate for a new one, that the window keeps the screen on,
 * and that destroy releases the last lock. They also check that lock-task mode is entered only
 * once the app is device owner, and that the manifest registers the device-admin receiver so
 * DeviceAdminInfo accepts it.
 */
package com.cyviza.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {
    @Test
    public void applyHoldsOneWakeLockUntilReleased() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).create();
        // create has already run KioskMode.apply once; getLatestWakeLock returns the most recently
        // created lock.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.start().resume();
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // resume applies again: a second lock is created and the first released, so two applies
        // leave one held lock, not two.
        assertNotSame(first, second);
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // destroy calls KioskMode.release, which must let go of the lock taken on resume.
        controller.pause().stop().destroy();
        assertFalse(second.isHeld());
    }

    @Test
    public void locksTheTaskOnlyWhenDeviceOwnerAllowlistsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Robolectric.buildActivity(PlayerActivity.class).setup();
        // With no device owner set, a full setup leaves the task unlocked.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the receiver is device owner, apply can allowlist the package for lock task and
        // lock it, which the next two asserts check.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, CyviZaDeviceAdminReceiver.class));
        Robolectric.buildActivity(PlayerActivity.class).setup();
        assertTrue(dpm.isLockTaskPermitted(app.getPackageName()));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    }

    @Test
    public void deviceAdminReceiverIsRegisteredWithItsPolicies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed so DeviceAdminInfo can read the receiver's meta-data; get(0)
        // takes the first receiver in the package that handles ACTION_DEVICE_ADMIN_ENABLED.
        ResolveInfo admin = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        // Throws unless the receiver needs BIND_DEVICE_ADMIN and its meta-data holds a device-admin file.
        assertEquals(CyviZaDeviceAdminReceiver.class.getName(), new DeviceAdminInfo(app, admin).getReceiverName());
    }
}
