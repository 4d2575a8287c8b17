package com.cyviza.firetv;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The player that pairing and boot hand over to. It shows the name of the screen this device is
 * paired with and keeps the kiosk settings applied.
 */
public class PlayerActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "CyviZaPrefs";
    private static final String PREF_SCREEN_NAME = "screen_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied here and again in onResume; KioskModeTest expects the second call to swap in a
        // new wake lock and release the first, so only one is ever held.
        KioskMode.apply(this);
        setContentView(R.layout.activity_player);

        // Pairing stores the screen name in device-protected storage as well as the default one.
        Context storageContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext() : this;
        // Null before pairing; TextView then shows empty text.
        String screenName = storageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_SCREEN_NAME, null);
        TextView tvScreenName = findViewById(R.id.tvScreenName);
        tvScreenName.setText(screenName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KioskMode.apply(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destroy no wake lock from this activity stays held.
        KioskMode.release();
    }
}
