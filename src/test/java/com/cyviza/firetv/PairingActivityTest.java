package com.cyviza.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    private static final String API = System.getProperty("api.base.url");

    @BeforeClass
    public static void startSignageApi() throws Exception {
        // The data path is relative to the working directory. The server keeps its free screens in
        // memory across the tests in this class, so a screen paired in one test stays taken for
        // the later ones.
        stubs.SignageApi.start(new URL(API).getPort(), Paths.get("stubs/signage-api/screens.txt"));
    }

    @Test
    public void launcherOpensKeypadThatEditsTheCode() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent must resolve to PairingActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PairingActivity.class.getName(), launch.getComponent().getClassName());
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class, launch).setup().get();

        // The same digit key is used by click and by D-pad, so both input paths are checked.
        activity.findViewById(R.id.btn1).performClick();
        // D-pad centre adds the digit once: the key-down is consumed, so the key-up clicks nothing.
        activity.findViewById(R.id.btn2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.findViewById(R.id.btn2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("12", text(activity, R.id.etPairingCode));
        activity.findViewById(R.id.btnClear).performClick();
        // btnClear removes only the last digit, so "12" becomes "1".
        assertEquals("1", text(activity, R.id.etPairingCode));

        // Confirming with fewer than six digits shows a status message instead of pairing; idle
        // runs any UI update posted by the click.
        activity.findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter all 6 digits of your pairing code", text(activity, R.id.tvStatus));
    }

    @Test
    public void alreadyPairedDeviceOpensThePlayerAfterItsDelay() {
        // With both device_id and screen_name in the default preferences, the activity treats the
        // device as already paired.
        RuntimeEnvironment.getApplication().getSharedPreferences("CyviZaPrefs", Context.MODE_PRIVATE).edit()
                .putString("device_id", "0123456789abcdef").putString("screen_name", "Lobby").commit();
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        // Nothing starts during setup, because the hand-off to the player is delayed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Advancing the clock by 1.5 s runs the delayed start, and the activity then finishes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairsWithTheChosenScreenOnTheApi() throws Exception {
        // Enters code 123456; the 500 ms idle in enterCode starts the screen load.
        PairingActivity activity = enterCode(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6);
        Spinner spinner = activity.findViewById(R.id.spinnerScreenName);
        // The adapter is set only once the network reply has been posted back to the main looper.
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals(3, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        assertEquals("Café", spinner.getSelectedItem());

        // waitFor stops as soon as the activity finishes, which happens only after pairing
        // succeeds and the player is started.
        activity.findViewById(R.id.btnPair).performClick();
        waitFor(activity::isFinishing);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("CyviZaPrefs", Context.MODE_PRIVATE);
        // The device id is generated by the app, so any non-null value passes.
        assertNotNull(prefs.getString("device_id", null));
        assertEquals("Café", prefs.getString("screen_name", null));
        try (InputStream in = new URL(API + "/api/pairing/available-screens?pairing_code=123456").openStream()) {
            assertFalse(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Café"));
        }
    }

    @Test
    public void unknownCodeShowsInvalidCode() throws Exception {
        PairingActivity activity = enterCode(R.id.btn9, R.id.btn9, R.id.btn9, R.id.btn9, R.id.btn9, R.id.btn9);
        waitFor(() -> "Invalid code".contentEquals(text(activity, R.id.tvStatus)));
        assertEquals("Invalid code", text(activity, R.id.tvStatus));
        // The toast text differs from the status text, so each is checked separately.
        assertEquals("Invalid code or no screens", ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the keys; the sixth digit loads the screens after half a second. */
    private static PairingActivity enterCode(int... keys) {
        PairingActivity activity = Robolectric.buildActivity(PairingActivity.class).setup().get();
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        // 500 ms is the delay after the sixth digit before the screens are loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** Runs the main looper until the network thread's posted work makes the condition true. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times at 25 ms, about 10 s, then returns without failing. The sleep
        // gives the network thread time to finish, and idle runs what it posted.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(PairingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
