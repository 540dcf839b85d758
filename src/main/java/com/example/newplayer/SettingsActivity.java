/*
 * Builds a plain vertical screen in code that shows the player id and the cached asset names with
 * their count and size. The clear-cache button empties the asset cache and rewrites the same text
 * view in place. The reset button clears the playlist manager's data, then broadcasts the
 * re-register action, and then closes the screen. Both managers are created in onCreate before
 * showCachedAssets first runs, which needs assetManager to be set.
 */
package com.example.newplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.example.newplayer.service.SyncService;
import com.example.newplayer.storage.AssetManager;
import com.example.newplayer.storage.PlaylistManager;

import java.util.Set;
import java.util.TreeSet;

/**
 * Shows the player id and the cached files; clears the cache or resets the player, which then
 * registers with the CMS anew.
 */
public class SettingsActivity extends ComponentActivity {
    private static final String TAG = "SettingsActivity";

    private AssetManager assetManager;
    private PlaylistManager playlistManager;
    private TextView cacheText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assetManager = new AssetManager(this);
        playlistManager = new PlaylistManager(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);

        TextView playerIdText = new TextView(this);
        playerIdText.setText("Player ID: " + playlistManager.getPlayerId());
        root.addView(playerIdText);

        // Kept in a field so showCachedAssets can rewrite it after each clear.
        cacheText = new TextView(this);
        root.addView(cacheText);
        showCachedAssets();

        Button clearCacheButton = new Button(this);
        clearCacheButton.setText("Clear cache");
        clearCacheButton.setOnClickListener(v -> {
            Log.d(TAG, "Clearing asset cache");
            assetManager.clearAssetCache();
            showCachedAssets();
        });
        root.addView(clearCacheButton);

        Button resetButton = new Button(this);
        resetButton.setText("Reset player");
        resetButton.setOnClickListener(v -> {
            Log.d(TAG, "Resetting player");
            playlistManager.clearData();
            Intent intent = new Intent(SyncService.ACTION_REREGISTER);
            // setPackage limits delivery of the broadcast to this app's own receivers.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // The screen closes straight after the reset, so the player id it showed is never left
            // on display.
            finish();
        });
        root.addView(resetButton);

        setContentView(root);
    }

    private void showCachedAssets() {
        // Copying into a TreeSet sorts the names alphabetically and drops any duplicates, whatever
        // order the manager returns them in. The count shown is therefore the number of distinct
        // names.
        Set<String> assets = new TreeSet<>(assetManager.getCachedAssets());
        StringBuilder text = new StringBuilder("Cached files: " + assets.size()
                + " (" + assetManager.getCacheSize() / 1024 + " KB)");
        for (String asset : assets) {
            text.append("\n").append(asset);
        }
        cacheText.setText(text);
    }
}
