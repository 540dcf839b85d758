/*
 * Runs a foreground service that sends a status heartbeat for this player to the server every two
 * minutes and starts the sync and watchdog services with it. onCreate builds the API client, the
 * playlist storage and a main-thread Handler, plus a Runnable that sends one heartbeat and then
 * reposts itself. Every start command puts the service in the foreground, starts the two companion
 * services and restarts the heartbeat chain. The chain only begins once the player is registered,
 * and onDestroy removes it from the Handler.
 */
package com.example.newplayer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.newplayer.R;
import com.example.newplayer.api.PlayerApiClient;
import com.example.newplayer.model.HeartbeatRequest;
import com.example.newplayer.model.HeartbeatResponse;
import com.example.newplayer.storage.PlaylistManager;
import com.example.newplayer.util.NetworkUtils;

public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    private static final int HEARTBEAT_INTERVAL = 120000; // 2 minutes
    private static final String CHANNEL_ID = "player_service";
    private static final int NOTIFICATION_ID = 1;
    
    private Handler handler;
    private Runnable heartbeatRunnable;
    private PlayerApiClient apiClient;
    private PlaylistManager playlistManager;

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new PlayerApiClient();
        playlistManager = new PlaylistManager(this);
        // Bound to the main looper, so the heartbeat Runnable and every sendHeartbeat call run on
        // the main thread; the network work itself is left to apiClient and its callback.
        handler = new Handler(Looper.getMainLooper());
        
        // Sends first and reposts afterwards, so one post starts an endless chain at
        // HEARTBEAT_INTERVAL spacing until removeCallbacks; a heartbeat skipped for lack of
        // network or token still schedules the next one.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command repeats the whole sequence below, so calling it again re-posts the
        // notification, re-sends the start requests and resets the heartbeat chain rather than
        // adding a second one.
        Log.d(TAG, "Heartbeat service started");
        
        // Create foreground notification to keep service alive
        startInForeground();
        
        // Start other services
        startService(new Intent(this, SyncService.class));
        startService(new Intent(this, WatchdogService.class));
        
        startHeartbeat();
        // START_STICKY asks the system to recreate the service after it is killed, which again
        // runs onStartCommand and restarts the heartbeat.
        return START_STICKY;
    }

    private void startInForeground() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        
        // Create notification channel for Android 8.0+
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_MIN)
            .setName(getString(R.string.app_name))
            .build();
        // The channel must exist before startForeground posts a notification on it; IMPORTANCE_MIN
        // keeps the persistent notification as unobtrusive as the system allows.
        notificationManager.createNotificationChannel(channel);
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Player is running")
            .setOngoing(true)
            .build();
        
        // From API level 34 the three-argument overload is used, passing the special-use
        // foreground-service type; older levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the Runnable ends the self-reposting chain; without it the Handler would keep
        // calling into a destroyed service.
        stopHeartbeat();
    }

    private void startHeartbeat() {
        // Returns without posting anything, so an unregistered player gets no heartbeats until a
        // later start command finds it registered.
        if (!playlistManager.isRegistered()) {
            Log.w(TAG, "Player not registered, cannot start heartbeat");
            return;
        }

        // Clearing any queued run first keeps one chain alive when onStartCommand is called
        // repeatedly; otherwise each call would add another two-minute loop.
        handler.removeCallbacks(heartbeatRunnable);
        handler.post(heartbeatRunnable);
        Log.d(TAG, "Heartbeat started with 2-minute interval");
    }

    private void stopHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
        Log.d(TAG, "Heartbeat stopped");
    }

    private void sendHeartbeat() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "No network available, skipping heartbeat");
            return;
        }

        // The token comes from playlistManager on every tick, so a token saved by a new
        // registration is picked up on the next heartbeat without restarting the service.
        String token = playlistManager.getToken();
        if (token == null) {
            Log.e(TAG, "No token available for heartbeat");
            return;
        }

        // The request carries the stored token, the fixed version string "1.0.0" and the status
        // "active".
        HeartbeatRequest request = new HeartbeatRequest(token, "1.0.0", "active");
        
        // The outcome is only logged; a failed heartbeat is not retried, and the next attempt is
        // simply the next scheduled tick.
        apiClient.sendHeartbeat(request, new PlayerApiClient.ApiCallback<HeartbeatResponse>() {
            @Override
            public void onSuccess(HeartbeatResponse response) {
                Log.d(TAG, "Heartbeat sent successfully");
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Heartbeat failed: " + error);
            }
        });
    }
}
