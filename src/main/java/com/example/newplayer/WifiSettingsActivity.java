/*
 * Opens the system Wi-Fi settings and then finishes at once. It finishes whether or not any screen
 * could handle that intent.
 */
package com.example.newplayer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

/**
 * Opens the system Wi-Fi settings and closes itself.
 */
public class WifiSettingsActivity extends ComponentActivity {
    private static final String TAG = "WifiSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Wi-Fi settings screen not available on this device", e);
            Toast.makeText(this, "Wi-Fi settings are not available on this device", Toast.LENGTH_LONG).show();
        }
        // Runs on both paths, so this activity never stays open itself.
        finish();
    }
}
