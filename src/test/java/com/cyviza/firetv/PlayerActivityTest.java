/*
 * Checks that PlayerActivity shows the screen name stored in device-protected preferences.
 */
package com.cyviza.firetv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void showsTheStoredScreenName() {
        // The name is written only through the device-protected storage context, which
        // PlayerActivity reads from on API level 24 and later.
        RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("CyviZaPrefs", Context.MODE_PRIVATE).edit().putString("screen_name", "Lobby").commit();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Lobby", ((TextView) activity.findViewById(R.id.tvScreenName)).getText().toString());
    }
}
