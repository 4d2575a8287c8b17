/*
 * Runs a remote-friendly pairing screen for a TV device: the user enters a six-digit code on an
 * on-screen keypad, the app fetches the list of screens that code may pair with, and then it
 * registers the device against the chosen screen. The code lives only in codeBuilder; the text
 * field merely mirrors it, and the keypad, Confirm and Pair handlers all read it from there. Both
 * network calls run on plain background threads and hand every view change back through
 * mainHandler. A successful pairing, or one already stored in preferences at start-up, replaces
 * the task with PlayerActivity.
 */
package com.cyviza.firetv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairingActivity extends AppCompatActivity {
    private static final String TAG = "PairingActivity";
    /**
     * Resolved once at class load: a JVM system property named api.base.url wins, otherwise the
     * value built into BuildConfig is used; both request URLs are built by appending a path to it.
     */
    private static final String API_BASE_URL = System.getProperty("api.base.url", BuildConfig.API_BASE_URL);
    /**
     * The same file name is used for both the device-protected store and the regular store, so the
     * two keys below live under one name in each.
     */
    private static final String PREFS_NAME = "CyviZaPrefs";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_SCREEN_NAME = "screen_name";

    private EditText etPairingCode;
    private Spinner spinnerScreenName;
    private Button btnPair;
    private TextView tvStatus;
    private Handler mainHandler;
    private LinearLayout keyboardPanel;
    /**
     * Holds zero to six digit characters; addDigit stops at six and clearLastDigit stops at zero,
     * so its length is always within that range.
     */
    private StringBuilder codeBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KioskMode.apply(this);
        
        // Any exception during setup skips every remaining step below it, including the pairing
        // check and the Pair listener, and only shows a toast.
        try {
            setContentView(R.layout.activity_pairing);
            Log.d(TAG, "onCreate - PairingActivity started");

            // All views are looked up before any listener is attached, since the listeners and the
            // pairing check use these fields.
            etPairingCode = findViewById(R.id.etPairingCode);
            spinnerScreenName = findViewById(R.id.spinnerScreenName);
            btnPair = findViewById(R.id.btnPair);
            tvStatus = findViewById(R.id.tvStatus);
            keyboardPanel = findViewById(R.id.keyboardPanel);
            mainHandler = new Handler(Looper.getMainLooper());
            
            // CRITICAL: Prevent native keyboard from showing
            etPairingCode.setShowSoftInputOnFocus(false);
            // Even with soft input disabled, focusing the field hides any input method window that
            // may already be showing.
            etPairingCode.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Hide any keyboard that might try to show
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
            
            // Setup custom keyboard - this is the ONLY way to input code
            setupCustomKeyboard();
            
            // Clears any click listener so a click on the text field runs no handler; digits can
            // only arrive through the keypad.
            etPairingCode.setOnClickListener(null);

            // Like every status change, this is posted to the main looper, so a later updateStatus
            // call from checkExistingPairing, which runs after it, replaces this text.
            updateStatus("Welcome! Use remote to enter your 6-digit code");
            
            // Request focus on first keyboard button after a delay
            mainHandler.postDelayed(() -> {
                View firstButton = findViewById(R.id.btn1);
                if (firstButton != null) {
                    firstButton.requestFocus();
                }
            }, 500);
            
            // Runs before the Pair listener is set; if a stored pairing is found, it schedules the
            // switch to the player.
            checkExistingPairing();

            // The first Pair press with no screens loaded only triggers loadScreens; a later press
            // performs the actual pairing.
            btnPair.setOnClickListener(v -> startPairing());
            
        } catch (Exception e) {
            Log.e(TAG, "onCreate - Error: " + e.getMessage(), e);
            Toast.makeText(this, "Error initializing app. Please restart.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        KioskMode.apply(this);
    }
    
    private void setupCustomKeyboard() {
        // Setup all number buttons
        int[] buttonIds = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                           R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        
        // Each digit button uses its own label text as the digit it adds, so the label must be
        // exactly one digit for the six-character limit to hold.
        for (int id : buttonIds) {
            final View btn = findViewById(id);
            if (btn != null) {
                // Make button focusable for remote
                btn.setFocusable(true);
                btn.setFocusableInTouchMode(true);
                
                btn.setOnClickListener(v -> {
                    String digit = ((Button) v).getText().toString();
                    addDigit(digit);
                });
                
                // Handle remote key press
                btn.setOnKeyListener((v, keyCode, event) -> {
                    // Only the key-down of D-pad center is consumed; every other key returns false
                    // so the framework can still move focus with the arrow keys.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // D-pad Center key
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            String digit = ((Button) v).getText().toString();
                            addDigit(digit);
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
        
        // Clear button
        Button btnClear = findViewById(R.id.btnClear);
        // Each optional button is null-checked, so a layout without it just skips that control.
        if (btnClear != null) {
            btnClear.setFocusable(true);
            btnClear.setFocusableInTouchMode(true);
            
            btnClear.setOnClickListener(v -> clearLastDigit());
            
            btnClear.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        clearLastDigit();
                        return true;
                    }
                }
                return false;
            });
        }
        
        // Confirm button - load screens
        Button btnConfirm = findViewById(R.id.btnConfirm);
        if (btnConfirm != null) {
            btnConfirm.setFocusable(true);
            btnConfirm.setFocusableInTouchMode(true);
            
            // Confirm is a manual trigger for the same fetch that addDigit starts on its own once
            // the sixth digit arrives.
            btnConfirm.setOnClickListener(v -> {
                if (codeBuilder.length() == 6) {
                    updateStatus("Loading screens...");
                    loadScreens();
                } else {
                    showMessage("Please enter 6 digits");
                    updateStatus("Enter all 6 digits of your pairing code");
                }
            });
            
            // Mirrors the click handler for the remote's center key, with the same six-digit check
            // and the same status texts.
            btnConfirm.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (codeBuilder.length() == 6) {
                            updateStatus("Loading screens...");
                            loadScreens();
                        } else {
                            showMessage("Please enter 6 digits");
                            updateStatus("Enter all 6 digits of your pairing code");
                        }
                        return true;
                    }
                }
                return false;
            });
        }
        
        // Show keyboard panel
        keyboardPanel.setVisibility(View.VISIBLE);
        
        Log.d(TAG, "Custom keyboard setup completed - remote navigation ready");
    }
    
    /**
     * Appends a single digit when fewer than six are present; any extra digit after the sixth is
     * ignored.
     */
    private void addDigit(String digit) {
        if (codeBuilder.length() < 6) {
            codeBuilder.append(digit);
            updateCodeDisplay();
            
            // Auto-load screens when 6 digits are entered
            if (codeBuilder.length() == 6) {
                updateStatus("Code complete! Loading screens...");
                // Small delay for UI feedback
                mainHandler.postDelayed(() -> {
                    loadScreens();
                }, 500);
            }
        }
    }
    
    /**
     * Acts as backspace: "1234" becomes "123"; on an empty code it does nothing.
     */
    private void clearLastDigit() {
        if (codeBuilder.length() > 0) {
            codeBuilder.deleteCharAt(codeBuilder.length() - 1);
            updateCodeDisplay();
        }
    }
    
    private void updateCodeDisplay() {
        etPairingCode.setText(codeBuilder.toString());
    }

    private void loadScreens() {
        String code = codeBuilder.toString();
        // Checked again because this can run 500 ms after the sixth digit, by which time a clear
        // may have shortened the code.
        if (code.length() != 6) {
            showMessage("Enter 6-digit code first");
            return;
        }

        Log.d(TAG, "loadScreens - Starting for code: " + code);
        updateStatus("Loading screens...");
        // Pair stays disabled until one of the result branches below re-enables it on the main
        // thread.
        btnPair.setEnabled(false);

        // Network access is moved off the main thread, where Android refuses to do it; every view
        // change inside is posted back through mainHandler.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The code is inserted into the query string as is, with no encoding, since it is
                // built only from keypad labels.
                String urlString = API_BASE_URL + "/api/pairing/available-screens?pairing_code=" + code;
                Log.d(TAG, "loadScreens - URL: " + urlString);
                
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading each wait at most 10 seconds; a timeout throws and ends
                // up in the catch block below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "loadScreens - Response code: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response manually
                    InputStream inputStream = conn.getInputStream();
                    // Reads the whole body in 8 KB chunks into memory before decoding it as UTF-8,
                    // so the JSON is parsed from one complete string.
                    byte[] buffer = new byte[8192];
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        response.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    String responseText = response.toString("UTF-8");
                    
                    Log.d(TAG, "loadScreens - Response: " + responseText);
                    
                    JSONObject data = new JSONObject(responseText);
                    // The body must be a JSON object holding an available_screens array of
                    // strings; a missing key or a wrong type throws JSONException, which is
                    // handled as a general load error.
                    JSONArray screens = data.getJSONArray("available_screens");
                    List<String> screenList = new ArrayList<>();
                    
                    for (int i = 0; i < screens.length(); i++) {
                        String screenName = screens.getString(i);
                        screenList.add(screenName);
                        Log.d(TAG, "loadScreens - Screen " + (i+1) + ": " + screenName);
                    }

                    // An empty array is treated as a failure: the spinner keeps its previous
                    // adapter and Pair is enabled again.
                    if (screenList.isEmpty()) {
                        mainHandler.post(() -> {
                            showMessage("No screens available");
                            updateStatus("No screens found");
                            btnPair.setEnabled(true);
                        });
                        return;
                    }

                    // The adapter is built on the main thread because it creates views and is
                    // attached to the spinner; screenList is not changed after this point, so the
                    // lambda can capture it.
                    mainHandler.post(() -> {
                        try {
                            // Create custom adapter with visible text
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                PairingActivity.this,
                                android.R.layout.simple_spinner_item,
                                screenList) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView textView = (TextView) view;
                                    textView.setTextColor(android.graphics.Color.WHITE);
                                    textView.setTextSize(16);
                                    textView.setPadding(16, 12, 16, 12);
                                    return view;
                                }
                                
                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getDropDownView(position, convertView, parent);
                                    TextView textView = (TextView) view;
                                    textView.setTextColor(android.graphics.Color.WHITE);
                                    textView.setTextSize(16);
                                    textView.setPadding(24, 16, 24, 16);
                                    textView.setBackgroundColor(0xFF1E293B);
                                    return view;
                                }
                            };
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerScreenName.setAdapter(adapter);
                            spinnerScreenName.setEnabled(true);
                            btnPair.setEnabled(true);
                            
                            // Update status to guide user
                            updateStatus("Select screen, then click PAIR");
                            
                            showMessage(screenList.size() + " screen(s) found");
                            Log.d(TAG, "Screens loaded: " + screenList.size());
                        } catch (Exception e) {
                            Log.e(TAG, "UI update failed", e);
                            showMessage("Failed to show screens");
                        }
                    });
                } else {
                    mainHandler.post(() -> {
                        showMessage("Invalid code or no screens");
                        updateStatus("Invalid code");
                        btnPair.setEnabled(true);
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "loadScreens - Error", e);
                mainHandler.post(() -> {
                    // The toast shows the raw exception message, which reads "Error: null" for
                    // exceptions that carry no message.
                    showMessage("Error: " + e.getMessage());
                    updateStatus("Error loading screens");
                    btnPair.setEnabled(true);
                });
            } finally {
                // Runs on every path, including the early return for an empty list, so the
                // connection is released each time.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Looks for a stored device id and screen name and decides whether to skip pairing; a device
     * id without a screen name counts as not paired.
     */
    private void checkExistingPairing() {
        // Check if device is already paired
        try {
            SharedPreferences prefs = getDeviceProtectedPrefs();
            String deviceId = prefs.getString(PREF_DEVICE_ID, null);
            String screenName = prefs.getString(PREF_SCREEN_NAME, null);
            
            // Also check regular SharedPreferences for migration
            if (deviceId == null) {
                SharedPreferences oldPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                deviceId = oldPrefs.getString(PREF_DEVICE_ID, null);
                screenName = oldPrefs.getString(PREF_SCREEN_NAME, null);
                if (deviceId != null) {
                    prefs.edit()
                        .putString(PREF_DEVICE_ID, deviceId)
                        .putString(PREF_SCREEN_NAME, screenName)
                        .apply();
                }
            }
            
            if (deviceId != null && screenName != null) {
                Log.d(TAG, "checkExistingPairing - Already paired: " + screenName);
                updateStatus("Device already paired! Opening player...");
                // The 1.5 s delay leaves the status text on screen before the activity is
                // replaced.
                mainHandler.postDelayed(() -> goToPlayer(), 1500);
            } else {
                Log.d(TAG, "checkExistingPairing - Not paired yet");
                updateStatus("Use remote to navigate and enter your 6-digit code");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking pairing: " + e.getMessage(), e);
            updateStatus("Ready to pair! Enter your code below");
        }
    }

    /**
     * Sends the code, a fresh device id and the selected screen to the verify endpoint, and stores
     * the id and screen only after the server accepts them.
     */
    private void startPairing() {
        String code = codeBuilder.toString();
        if (code.length() != 6) {
            showMessage("Please enter 6-digit code");
            return;
        }

        // Without a populated adapter there is nothing to choose, so this press starts the screen
        // fetch instead of pairing.
        if (spinnerScreenName.getAdapter() == null || spinnerScreenName.getAdapter().isEmpty()) {
            updateStatus("Loading screens...");
            loadScreens();
            return;
        }

        String screenName = (String) spinnerScreenName.getSelectedItem();
        if (screenName == null || screenName.isEmpty()) {
            showMessage("No screen selected");
            return;
        }

        updateStatus("Pairing...");
        btnPair.setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A random UUID has its hyphens removed, leaving 32 hex characters, and the first
                // 16 are kept; each attempt makes a new id, so a failed attempt leaves nothing
                // stored.
                String deviceId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
                String deviceName = "Fire TV - " + screenName;

                URL url = new URL(API_BASE_URL + "/api/pairing/verify");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject payload = new JSONObject();
                payload.put("pairing_code", code);
                payload.put("device_id", deviceId);
                payload.put("device_name", deviceName);
                payload.put("screen_name", screenName);

                // The JSON body is written and the stream closed before the response code is read,
                // which is when the request is actually sent.
                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // Both 200 and 201 count as success; calling getResponseCode twice reuses the
                // status already read from the same response.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
                        || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                    // Save to device protected storage
                    getDeviceProtectedPrefs().edit()
                        .putString(PREF_DEVICE_ID, deviceId)
                        .putString(PREF_SCREEN_NAME, screenName)
                        .apply();
                    
                    // Also save to regular storage
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(PREF_DEVICE_ID, deviceId)
                        .putString(PREF_SCREEN_NAME, screenName)
                        .apply();

                    mainHandler.post(() -> {
                        showMessage("Paired!");
                        goToPlayer();
                    });
                } else {
                    // On a rejected pairing the screen list and code are kept, so the user can
                    // press Pair again; each retry generates a new device id.
                    mainHandler.post(() -> {
                        showMessage("Pairing failed");
                        btnPair.setEnabled(true);
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                mainHandler.post(() -> {
                    showMessage("Error: " + e.getMessage());
                    btnPair.setEnabled(true);
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Always posts rather than setting the text directly, which makes it callable from the worker
     * threads; called from the main thread, the change appears on the next loop pass.
     */
    private void updateStatus(String status) {
        mainHandler.post(() -> tvStatus.setText(status));
    }

    /**
     * Must run on the main thread; the background threads reach it only through mainHandler.post.
     */
    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Get device protected storage SharedPreferences
     * This ensures access even before first unlock on Android 7.0+
     */
    private SharedPreferences getDeviceProtectedPrefs() {
        // From API 24 onward, preferences come from device-protected storage, which can be read
        // before the user first unlocks after boot.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context deviceContext = createDeviceProtectedStorageContext();
                if (deviceContext != null) {
                    return deviceContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                }
            }
        } catch (Exception e) {
            // Fallback below
        }
        // Reached on older API levels, when no context is returned, or when creating it throws, so
        // callers always receive a usable preferences object.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void goToPlayer() {
        Intent intent = new Intent(this, PlayerActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and anything else in the task,
        // leaving the player as the task's root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed work such as the focus request, the auto-load and the delayed
        // switch to the player, so none of it runs after the activity is gone; running worker
        // threads are not stopped.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaving the body empty and not calling super means the Back key never closes the pairing
     * screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }
}
