/*
 * Persists a player's registration and settings in private SharedPreferences and its current
 * playlist as a Gson JSON file in internal storage. Preference writes use apply, so they show at
 * once in memory and reach disk later. Playlist I/O errors are logged and swallowed, leaving
 * callers to treat a null playlist as absent.
 */
package com.example.newplayer.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.newplayer.model.Playlist;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PlaylistManager {

    private static final String TAG = "PlaylistManager";
    private static final String PREFS_NAME = "player_prefs";
    private static final String KEY_TOKEN = "player_token";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_ORIENTATION = "screen_orientation";
    private static final String PLAYLIST_FILE = "current_playlist.json";

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson;

    public PlaylistManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    public void saveToken(String token, int playerId) {
        // Token and player ID go in one edit so both are committed together.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_PLAYER_ID, playerId)
                .apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public int getPlayerId() {
        // -1 means no ID has been saved.
        return prefs.getInt(KEY_PLAYER_ID, -1);
    }

    public void savePlaylist(Playlist playlist) {
        try {
            File file = new File(context.getFilesDir(), PLAYLIST_FILE);
            // FileWriter truncates the file, replacing any earlier playlist; errors are only
            // logged, so a caller cannot tell the save failed.
            try (FileWriter writer = new FileWriter(file)) {
                gson.toJson(playlist, writer);
            }
            Log.d(TAG, "Playlist saved locally");
        } catch (IOException | JsonIOException e) {
            Log.e(TAG, "Failed to save playlist", e);
        }
    }

    /**
     * Returns null when no playlist has been saved or reading or parsing it fails.
     */
    public Playlist getLocalPlaylist() {
        try {
            File file = new File(context.getFilesDir(), PLAYLIST_FILE);
            if (!file.exists()) {
                return null;
            }

            try (FileReader reader = new FileReader(file)) {
                // Malformed JSON throws a JsonParseException subtype, which the catch below turns
                // into null.
                return gson.fromJson(reader, Playlist.class);
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Failed to load local playlist", e);
            return null;
        }
    }

    public void saveOrientation(String orientation) {
        prefs.edit().putString(KEY_ORIENTATION, orientation).apply();
    }

    public String getOrientation() {
        // Defaults to "landscape" when nothing is saved, one of the two strings
        // DeviceUtils.getScreenOrientation returns.
        return prefs.getString(KEY_ORIENTATION, "landscape");
    }

    public boolean isRegistered() {
        // Depends only on the token, so a saved player ID alone does not count as registered.
        return getToken() != null;
    }

    public void clearData() {
        // Removes every preference, orientation included, unlike clearRegistration, which keeps
        // the orientation.
        prefs.edit().clear().apply();
        File file = new File(context.getFilesDir(), PLAYLIST_FILE);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Clear registration data (token and player ID)
     */
    public void clearRegistration() {
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PLAYER_ID)
                .apply();
        clearPlaylist();
    }
    
    /**
     * Clear only playlist data
     */
    public void clearPlaylist() {
        File file = new File(context.getFilesDir(), PLAYLIST_FILE);
        // Logs only when the file existed and was deleted; a failed delete is silent.
        if (file.exists() && file.delete()) {
            Log.d(TAG, "Local playlist cleared");
        }
    }
}
