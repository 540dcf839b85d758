/*
 * Keeps the locally stored playlist and media assets in step with the server. A sync fetches the
 * playlist with the stored token, saves the orientation and playlist, downloads missing image and
 * video files, removes files no longer referenced, and broadcasts when content changed or was
 * withdrawn. The next sync is not a Handler loop but an exact AlarmManager alarm that restarts
 * this service with the SYNC_PLAYLIST action; its delay comes from the response's valid_until, or
 * is five minutes after an error. An atomic counter of running downloads is shared between the
 * download callbacks and the cleanup step, which waits until it reaches zero. A token the server
 * rejects clears the registration and broadcasts a re-registration request.
 */
package com.example.newplayer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.example.newplayer.api.PlayerApiClient;
import com.example.newplayer.model.Layer;
import com.example.newplayer.model.Playlist;
import com.example.newplayer.model.PlaylistResponse;
import com.example.newplayer.model.Scene;
import com.example.newplayer.storage.AssetManager;
import com.example.newplayer.storage.PlaylistManager;
import com.example.newplayer.util.NetworkUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private static final int FALLBACK_SYNC_INTERVAL = 300000; // 5 minutes fallback
    /**
     * Added to the time left until valid_until, so the following sync runs just after the current
     * answer expires instead of just before.
     */
    private static final int SCHEDULE_BUFFER_SECONDS = 5; // 5 second buffer after valid_until
    
    /**
     * Broadcast, limited to this package, when the server rejects the token and the registration
     * has been cleared.
     */
    public static final String ACTION_REREGISTER = "com.example.newplayer.REREGISTER";

    private PlayerApiClient apiClient;
    private PlaylistManager playlistManager;
    private AssetManager assetManager;
    private Handler handler;
    private Runnable syncRunnable;
    private AlarmManager alarmManager;
    /**
     * Raised before each download starts and lowered in both download callbacks; atomic so the
     * count stays consistent whichever thread those callbacks arrive on.
     */
    private AtomicInteger activeDownloads = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new PlayerApiClient();
        playlistManager = new PlaylistManager(this);
        assetManager = new AssetManager(this);
        handler = new Handler(Looper.getMainLooper());
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        
        // Runs a single sync and does not repost itself; the next run is always triggered by the
        // alarm set in handlePlaylistResponse or handlePlaylistError.
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                syncPlaylist();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates the sticky service, which then falls
        // through to startSync.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "Sync service started with action: " + action);

        // The alarm path posts the sync directly and so skips the registration check in startSync;
        // syncPlaylist still stops if no token is stored.
        if ("SYNC_PLAYLIST".equals(action)) {
            // Immediate sync triggered by alarm
            handler.post(syncRunnable);
        } else {
            // Start normal sync cycle
            startSync();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSync();
    }

    private void startSync() {
        if (!playlistManager.isRegistered()) {
            Log.w(TAG, "Player not registered, cannot start sync");
            return;
        }

        // Dropping a queued sync first means repeated start commands produce one immediate sync,
        // not several.
        handler.removeCallbacks(syncRunnable);
        handler.post(syncRunnable); // Immediate first sync
        Log.d(TAG, "Playlist sync started");
    }

    private void stopSync() {
        handler.removeCallbacks(syncRunnable);
        // Cancelling the alarm as well keeps a pending SYNC_PLAYLIST alarm from starting the
        // service again after it was destroyed.
        cancelScheduledSync();
        Log.d(TAG, "Playlist sync stopped");
    }

    private void syncPlaylist() {
        Log.d(TAG, "Starting playlist sync...");
        
        // Without a network the next try is set for the fallback interval, so the alarm cycle goes
        // on; a missing token sets no new alarm, and the cycle ends until the service receives
        // another start command.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "No network available, skipping sync");
            scheduleNextSync(FALLBACK_SYNC_INTERVAL / 1000);
            return;
        }

        // Final so the callback can compare it in onInvalidToken with whatever token is stored
        // when the rejection arrives.
        final String token = playlistManager.getToken();
        if (token == null) {
            Log.e(TAG, "No token available for sync");
            return;
        }

        // Logs at most the first eight characters; Math.min keeps substring in range for tokens
        // shorter than eight.
        Log.d(TAG, "Getting playlist with token: " + token.substring(0, Math.min(8, token.length())) + "...");
        
        apiClient.getPlaylist(token, new PlayerApiClient.ApiCallback<PlaylistResponse>() {
            @Override
            public void onSuccess(PlaylistResponse response) {
                handlePlaylistResponse(response);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Playlist sync failed: " + error);
                handlePlaylistError();
            }

            @Override
            public void onInvalidToken() {
                // Acts only if the rejected token is still the stored one; if a new registration
                // replaced it while the request was in flight, the rejection concerns the old
                // token and is ignored.
                if (token.equals(playlistManager.getToken())) {
                    Log.w(TAG, "Token rejected by the CMS - clearing registration and registering again");
                    playlistManager.clearRegistration();
                    Intent intent = new Intent(ACTION_REREGISTER);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }
        });
    }

    private void handlePlaylistError() {
        // On error, continue with cached playlist and retry later
        Log.d(TAG, "Playlist sync failed - continuing with last good playlist");
        // Keeps the stored playlist in place and asks for a retry through the same alarm
        // mechanism; 5 minutes also equals the longest delay scheduleNextSyncFromValidUntil
        // allows.
        scheduleNextSync(FALLBACK_SYNC_INTERVAL / 1000); // Retry in 5 minutes
    }

    /**
     * Only image and video layers are treated as files; text and other layer types need no
     * download.
     */
    private void downloadRequiredAssets(Playlist playlist) {
        String token = playlistManager.getToken();
        
        Log.d(TAG, "Checking required assets for playlist: " + playlist.name + " (" + playlist.scenes.size() + " scenes)");
        
        int totalAssets = 0;
        int cachedAssets = 0;
        int downloadingAssets = 0;
        
        for (Scene scene : playlist.scenes) {
            Log.d(TAG, "Checking scene: " + scene.name + " (" + scene.layers.size() + " layers)");
            
            for (Layer layer : scene.layers) {
                if ("image".equals(layer.layer_type) || "video".equals(layer.layer_type)) {
                    String assetFilename = layer.getFilename();
                    
                    Log.d(TAG, "Checking asset for layer " + layer.id + ": filename=" + assetFilename + ", asset_id=" + layer.asset_id);
                    
                    totalAssets++;
                    
                    // A layer without a filename is counted in the total but neither cached nor
                    // downloaded; for example one cached, one missing and one nameless media layer
                    // log Total 3, Cached 1, Downloading 1.
                    if (assetFilename != null && !assetManager.isAssetCached(assetFilename)) {
                        Log.d(TAG, "Asset not cached, downloading: " + assetFilename);
                        
                        // Increment active downloads counter
                        activeDownloads.incrementAndGet();
                        
                        // Download using the filename/path from CMS
                        downloadAssetByFilename(assetFilename, token);
                        // The counter is raised before the download call so that a callback
                        // delivered at once cannot push it below zero or let cleanup see zero
                        // while a download is still pending.
                        downloadingAssets++;
                    } else if (assetFilename != null) {
                        Log.d(TAG, "Asset already cached: " + assetFilename);
                        cachedAssets++;
                    } else {
                        Log.w(TAG, "Layer " + layer.id + " has no filename/asset_id");
                    }
                }
            }
        }
        
        Log.d(TAG, "Asset summary - Total: " + totalAssets + ", Cached: " + cachedAssets + ", Downloading: " + downloadingAssets);
    }

    /**
     * Deletes files not referenced by the given playlist, but never while a download is counted as
     * running, so a file being saved is not removed as unused.
     */
    private void cleanupUnusedAssets(Playlist playlist) {
        if (playlist == null) return;
        
        // Wait for downloads to complete before cleanup
        if (activeDownloads.get() > 0) {
            // Polls every three seconds while the counter is above zero; each poll reads the stored
            // playlist again, so a newer one that arrived meanwhile decides what is kept.
            Log.d(TAG, "Downloads still active (" + activeDownloads.get() + "), postponing cleanup");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanupUnusedAssets(playlistManager.getLocalPlaylist());
                }
            }, 3000); // Retry in 3 seconds
            return;
        }
        
        Log.d(TAG, "Starting cleanup of unused assets for playlist: " + playlist.name);
        
        // Uses the same image/video filter as downloadRequiredAssets and also drops empty names;
        // the set removes duplicates when several layers share a file.
        Set<String> requiredAssets = new HashSet<>();
        
        for (Scene scene : playlist.scenes) {
            for (Layer layer : scene.layers) {
                if ("image".equals(layer.layer_type) || "video".equals(layer.layer_type)) {
                    String filename = layer.getFilename();
                    if (filename != null && !filename.isEmpty()) {
                        requiredAssets.add(filename);
                    }
                }
            }
        }
        
        Log.d(TAG, "Required assets count: " + requiredAssets.size());
        // The set is handed to assetManager, which decides what to remove among the cached files.
        assetManager.cleanupUnusedAssets(requiredAssets);
    }

    private void downloadAssetByFilename(String filename, String token) {
        Log.d(TAG, "Downloading asset by filename: " + filename);
        
        apiClient.downloadAsset(filename, token, new PlayerApiClient.ApiCallback<InputStream>() {
            @Override
            public void onSuccess(InputStream assetStream) {
                // A failed save is only logged; the counter is lowered either way, and the next
                // sync will find the file still missing and download it again.
                if (assetManager.saveAsset(filename, assetStream)) {
                    Log.d(TAG, "Asset downloaded successfully: " + filename);
                } else {
                    Log.e(TAG, "Failed to save asset: " + filename);
                }
                
                // Decrement active downloads counter
                int remaining = activeDownloads.decrementAndGet();
                Log.d(TAG, "Active downloads remaining: " + remaining);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Asset download failed for " + filename + ": " + error);
                
                // Decrement active downloads counter even on error
                int remaining = activeDownloads.decrementAndGet();
                // Lowering the counter on errors too lets it return to zero, so cleanup is not
                // postponed forever by a download that failed.
                Log.d(TAG, "Active downloads remaining: " + remaining);
            }
        });
    }

    /**
     * Runs for every successful fetch, with or without a playlist, and always ends by scheduling
     * the next sync.
     */
    private void handlePlaylistResponse(PlaylistResponse response) {
        Log.d(TAG, "=== HANDLING PLAYLIST RESPONSE ===");
        Log.d(TAG, "Playlist response - source: " + response.source + 
                   ", server_time: " + response.server_time + ", valid_until: " + response.valid_until);

        // Orientation is always applied, even without playlist
        String newOrientation = response.orientation != null ? response.orientation : "landscape";
        // Computed before saveOrientation overwrites the stored value; a null orientation from the
        // server becomes "landscape".
        boolean orientationChanged = !newOrientation.equals(playlistManager.getOrientation());
        playlistManager.saveOrientation(newOrientation);
        
        if (response.playlist != null) {
            Log.d(TAG, "Received playlist: " + response.playlist.name + " (schedule_id: " + response.schedule_id + ")");
            Log.d(TAG, "Playlist has " + response.playlist.scenes.size() + " scenes:");
            
            for (int i = 0; i < response.playlist.scenes.size(); i++) {
                Scene scene = response.playlist.scenes.get(i);
                Log.d(TAG, "  Scene " + (i+1) + ": " + scene.name + " (" + scene.layers.size() + " layers)");
                
                for (int j = 0; j < scene.layers.size(); j++) {
                    Layer layer = scene.layers.get(j);
                    if ("text".equals(layer.layer_type)) {
                        Log.d(TAG, "    Text Layer " + layer.id + ": '" + layer.getContent() + "'");
                    } else {
                        Log.d(TAG, "    " + layer.layer_type + " Layer " + layer.id);
                    }
                }
            }
            
            // Vergleiche neue Playlist mit lokaler
            Playlist oldPlaylist = playlistManager.getLocalPlaylist();
            // Read before savePlaylist replaces it; with no stored playlist, changed stays true so
            // the first playlist is always broadcast.
            boolean changed = true;
            
            if (oldPlaylist != null) {
                // Change detection compares Gson JSON of the stored and the new playlist, so any
                // field difference counts; an orientation change alone also marks the playlist as
                // changed.
                String oldJson = new Gson().toJson(oldPlaylist);
                String newJson = new Gson().toJson(response.playlist);
                changed = !oldJson.equals(newJson) || orientationChanged;
            }

            // Save new playlist
            playlistManager.savePlaylist(response.playlist);
            
            // Start downloading assets
            downloadRequiredAssets(response.playlist);
            
            // Cleanup unused assets after a delay (giving downloads time to start)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted two seconds after the downloads are started; cleanupUnusedAssets then
                    // keeps waiting while the download counter is above zero.
                    cleanupUnusedAssets(playlistManager.getLocalPlaylist());
                }
            }, 2000); // 2 second delay

            // Notify listeners of update
            if (changed) {
                // Broadcast only when something changed and limited to this package, carrying the
                // response's source and schedule_id as extras.
                Intent updateIntent = new Intent("com.example.newplayer.PLAYLIST_UPDATED");
                updateIntent.setPackage(getPackageName());
                updateIntent.putExtra("source", response.source);
                updateIntent.putExtra("schedule_id", response.schedule_id);
                sendBroadcast(updateIntent);
                Log.d(TAG, "Playlist update broadcast sent");
            }
        } else {
            Log.d(TAG, "No playlist assigned (source: " + response.source + ")");
            
            // Wenn source "none" ist, lösche lokale Playlist und sende Broadcast
            if ("none".equals(response.source)) {
                // Only source "none" clears the stored playlist and announces it; any other
                // response without a playlist leaves the last playlist in place.
                playlistManager.clearPlaylist();
                
                Intent noPlaylistIntent = new Intent("com.example.newplayer.NO_PLAYLIST");
                noPlaylistIntent.setPackage(getPackageName());
                sendBroadcast(noPlaylistIntent);
            }
        }

        // Schedule next sync based on valid_until
        scheduleNextSyncFromValidUntil(response.valid_until, response.server_time);
    }

    /**
     * validUntil is compared with epoch seconds, and the result is clamped to 30–300 seconds: 100
     * seconds left gives 105, an already expired answer (−50) gives −45 and then 30, and a day
     * ahead gives 300; serverTime does not enter the calculation.
     */
    private void scheduleNextSyncFromValidUntil(long validUntil, long serverTime) {
        long currentTime = System.currentTimeMillis() / 1000;
        long nextSyncDelay = validUntil - currentTime + SCHEDULE_BUFFER_SECONDS; // Buffer after expiry
        
        // Minimum interval zwischen 30 Sekunden und 5 Minuten
        nextSyncDelay = Math.max(Math.min(nextSyncDelay, 300), 30);
        
        scheduleNextSync(nextSyncDelay);
        Log.d(TAG, "Next sync scheduled in " + nextSyncDelay + " seconds (based on valid_until: " + validUntil + ")");
    }

    /**
     * Cancelling first leaves at most one pending sync alarm; the alarm uses elapsed realtime, so
     * wall-clock changes do not move it, and the delay is converted from seconds to milliseconds.
     */
    private void scheduleNextSync(long delaySeconds) {
        cancelScheduledSync();
        
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("SYNC_PLAYLIST");
        
        // Request code 0 with the same component and action yields the same PendingIntent that
        // cancelScheduledSync rebuilds; FLAG_UPDATE_CURRENT reuses it and FLAG_IMMUTABLE is
        // required for PendingIntents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, syncIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // An exact alarm that may fire in Doze idle and wakes the device; when it fires, the
        // SYNC_PLAYLIST action sends onStartCommand down the immediate-sync branch.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + (delaySeconds * 1000),
            pendingIntent);
        
        Log.d(TAG, "Scheduled next sync in " + delaySeconds + " seconds");
    }

    private void cancelScheduledSync() {
        Intent syncIntent = new Intent(this, SyncService.class);
        syncIntent.setAction("SYNC_PLAYLIST");
        
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, syncIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Matching is by intent equality, so this removes the alarm set by scheduleNextSync
        // because both build the same component, action and request code.
        alarmManager.cancel(pendingIntent);
    }
}
