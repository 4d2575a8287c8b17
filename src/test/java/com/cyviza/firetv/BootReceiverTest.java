/*
 * Checks under Robolectric that a boot broadcast starts PairingActivity while no device_id is
 * stored and PlayerActivity once one is, and that a broadcast with another action starts nothing.
 */
package com.cyviza.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootOpensPairingUntilPairedThenThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PairingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // commit writes synchronously, so the second boot already sees a stored device_id and
        // turns toward the player.
        app.getSharedPreferences("CyviZaPrefs", Context.MODE_PRIVATE).edit().putString("device_id", "0123456789abcdef").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // onReceive is called directly, so no looper idle is needed; a null next activity shows
        // that the receiver acts on the boot action only.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
