/*
 * Runs a full-screen signage player. When no token is stored it registers the device with the
 * server; otherwise it plays the locally stored playlist scene by scene on a timer, and shows a
 * waiting screen when there is nothing to play. A single main-thread Handler carries every timer:
 * the scene advance, the 30 s playlist recheck, the 60 s registration retry and the offline sync
 * retry. Broadcasts from the app's services, network callbacks and onResume all lead back to
 * loadPlaylist, which cancels pending playback and restarts at the first scene. In kiosk mode the
 * activity hides the system bars, ignores back and some system keys, and brings itself back to the
 * front when paused; five quick corner taps plus the exit password turn kiosk mode off.
 */
package com.example.newplayer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.example.newplayer.api.PlayerApiClient;
import com.example.newplayer.model.Playlist;
import com.example.newplayer.model.RegistrationRequest;
import com.example.newplayer.model.RegistrationResponse;
import com.example.newplayer.model.Scene;
import com.example.newplayer.renderer.SceneRenderer;
import com.example.newplayer.service.HeartbeatService;
import com.example.newplayer.service.SyncService;
import com.example.newplayer.storage.PlaylistManager;
import com.example.newplayer.util.DeviceUtils;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends ComponentActivity {
    private RelativeLayout sceneContainer;
    private PlayerApiClient apiClient;
    private PlaylistManager playlistManager;
    private SceneRenderer sceneRenderer;
    private Playlist currentPlaylist;
    /**
     * Position in currentPlaylist.scenes of the scene on screen; nextScene keeps it below
     * scenes.size() by wrapping or stopping.
     */
    private int currentSceneIndex = 0;

    /**
     * Main-looper handler shared by all timers here; removeCallbacks matches by Runnable identity,
     * so each timer must be removed with the same instance that was posted.
     */
    private Handler sceneHandler;
    /**
     * Replaced by a new Runnable on every scene, so it always refers to the only pending
     * scene-advance timer.
     */
    private Runnable sceneRunnable;

    private static final String TAG = "PlayerActivity";

    public static final String ACTION_PLAYLIST_UPDATED = "com.example.newplayer.PLAYLIST_UPDATED";

    private OnBackPressedCallback backPressedCallback;

    private ImageView offlineIcon;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Null when no offline retry is scheduled; stopOfflineRetryTimer relies on this to know
     * whether anything needs removing.
     */
    private Runnable offlineRetryRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if kiosk mode should be enabled
        kioskMode = getIntent().getBooleanExtra("kiosk_mode", false);
        Log.d(TAG, "Starting in kiosk mode: " + kioskMode);

        if (kioskMode) {
            enableKioskMode();
        }

        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
        // a new call.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Create single-color container
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK); // Default black

        sceneContainer = new RelativeLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // sceneContainer must already sit inside root here, because initOfflineIcon adds the icon
        // to sceneContainer.getParent() and would get null otherwise.
        root.addView(sceneContainer, containerParams);
        // Both listeners sit on the container, so corner taps and long presses are detected above
        // whatever the renderer draws, as long as the rendered views do not consume the events
        // themselves.
        sceneContainer.setOnTouchListener(this::onTouch);
        sceneContainer.setOnGenericMotionListener(this::onGenericMotion);


        setContentView(root);

        setupCrashHandler();

        apiClient = new PlayerApiClient();
        playlistManager = new PlaylistManager(this);
        // The renderer draws into sceneContainer, so rotating the container in applyOrientation
        // also rotates every scene.
        sceneRenderer = new SceneRenderer(this, sceneContainer);
        sceneHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAYLIST_UPDATED);
        filter.addAction("com.example.newplayer.NO_PLAYLIST");
        filter.addAction("com.example.newplayer.REREGISTER");
        // Registered before registration or playback starts, so no playlist or reregister
        // broadcast from the services is missed; not exported means other apps cannot send these
        // actions to it.
        ContextCompat.registerReceiver(this,
                playlistUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initOfflineIcon();
        setupNetworkMonitoring();

        setupBackPressHandler();

        // A device without a stored token only starts playback once registration succeeds; until
        // then loadPlaylist runs from onResume and shows whatever is stored locally.
        if (!playlistManager.isRegistered()) {
            registerPlayer();
        } else {
            startPlayer();
        }

        // Request overlay permission so the player can start after boot
        requestOverlayPermissionOnFirstRun();
    }

    private void requestOverlayPermissionOnFirstRun() {
        if (Settings.canDrawOverlays(this)) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
        // The flag is written before the settings screen opens, so the request happens at most
        // once per install even if the screen is missing or the user declines.
        if (prefs.getBoolean("overlay_permission_requested", false)) {
            return;
        }
        prefs.edit().putBoolean("overlay_permission_requested", true).apply();

        Log.d(TAG, "Requesting overlay permission so the player can start after boot");
        Toast.makeText(this,
                "Turn on " + getString(R.string.app_name) + " under \"Display over other apps\" "
                        + "so the player starts automatically after a reboot",
                Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Overlay permission settings screen not available on this device", e);
        }
    }

    /**
     * Guards against overlapping registration requests from onCreate, the REREGISTER broadcast and
     * the retry timer; it is cleared on success and by retryRegistrationLater.
     */
    private boolean registering = false;

    private void registerPlayer() {
        // Also makes the 60 s retry a no-op once a token has been saved.
        if (registering || playlistManager.isRegistered()) return;
        registering = true;
        Log.d(TAG, "Registering player");

        RegistrationRequest request = new RegistrationRequest(
                "Android Player - " + Build.MODEL,
                DeviceUtils.getScreenResolution(this),
                DeviceUtils.getScreenOrientation(this),
                "Digital Signage Location",
                TimeZone.getDefault().getID(),
                "1.0.0"
        );

        apiClient.registerPlayer(request, new PlayerApiClient.ApiCallback<RegistrationResponse>() {
            @Override
            public void onSuccess(RegistrationResponse response) {
                if (response.success) {
                    Log.d(TAG, "Player registered successfully");
                    // The token is saved before the UI-thread block runs, so a registerPlayer call
                    // arriving meanwhile already sees the player as registered.
                    playlistManager.saveToken(response.token, response.player_id);
                    runOnUiThread(() -> {
                        registering = false;
                        Toast.makeText(PlayerActivity.this, "Player registered", Toast.LENGTH_SHORT).show();
                        startPlayer();
                    });
                } else {
                    Log.e(TAG, "Registration failed: " + response.error);
                    runOnUiThread(() -> {
                        Toast.makeText(PlayerActivity.this, "Registration failed", Toast.LENGTH_LONG).show();
                        retryRegistrationLater();
                    });
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Registration error: " + error);
                runOnUiThread(() -> {
                    Toast.makeText(PlayerActivity.this, "Registration error", Toast.LENGTH_LONG).show();
                    retryRegistrationLater();
                });
            }
        });
    }

    private void retryRegistrationLater() {
        registering = false;
        // Removing first keeps a single pending retry even if several failures arrive back to
        // back.
        sceneHandler.removeCallbacks(registerRetry);
        sceneHandler.postDelayed(registerRetry, 60_000);
    }

    private void startPlayer() {
        Log.d(TAG, "Starting player");
        // Also called from onResume, because a foreground service start can be refused while the
        // app is in the background.
        startPlayerServices();
        loadPlaylist();
    }

    private void startPlayerServices() {
        try {
            ContextCompat.startForegroundService(this, new Intent(this, HeartbeatService.class));
        } catch (IllegalStateException e) {
            // Service starts can be refused while the app is in the background
            Log.e(TAG, "Could not start player services", e);
        }
    }

    private void loadPlaylist() {
        // Stop anything currently playing first
        if (sceneHandler != null && sceneRunnable != null) {
            sceneHandler.removeCallbacks(sceneRunnable);
        }
        if (sceneHandler != null) {
            sceneHandler.removeCallbacks(waitingRecheck);
        }

        Playlist fresh = playlistManager.getLocalPlaylist();
        // Example: the same playlist id with 3 scenes before and 4 now counts as changed; the
        // result is only used in the log line below.
        boolean contentChanged =
                currentPlaylist == null || fresh == null
                || currentPlaylist.id != fresh.id
                || (currentPlaylist.scenes != null && fresh.scenes != null
                && currentPlaylist.scenes.size() != fresh.scenes.size());
        currentPlaylist = fresh;
        // Applied on every load, so a new orientation from the server takes effect with the next
        // playlist update or recheck.
        applyOrientation(playlistManager.getOrientation());

        // Reset renderer state for a fresh start
        sceneRenderer.cleanup();

        if (currentPlaylist != null && currentPlaylist.scenes != null && !currentPlaylist.scenes.isEmpty()) {
            Log.d(TAG, "Playing playlist: " + currentPlaylist.name + " with " + currentPlaylist.scenes.size() + " scenes"
                    + (contentChanged ? " (playlist changed)" : ""));
            // Playback always restarts at scene 0, including on every onResume.
            startPlayback();
        } else {
            Log.d(TAG, "No playlist available, showing waiting message");
            showWaitingMessage();
        }
    }

    /**
     * Rotates the scene container to the orientation assigned to this player,
     * based on the real screen size
     */
    private void applyOrientation(String orientation) {
        // Real metrics include the area behind the hidden system bars, which is the size the
        // full-screen container actually covers.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        boolean portrait = "portrait".equals(orientation);
        boolean portraitFlipped = "portrait_flipped".equals(orientation);
        // Only the two portrait values rotate; any other string, including null, gives 0°.
        int rotation = portrait ? 270 : (portraitFlipped ? 90 : 0);

        // If the screen is already portrait, content is shown at 0°
        if (rotation != 0 && screenWidth < screenHeight) {
            rotation = 0;
        }

        FrameLayout.LayoutParams params;
        // Example: on a 1920x1080 screen with "portrait", rotation is 270, so the container is
        // 1080 wide and 1920 high and centred, and after rotation it covers 1920x1080; on a
        // 1080x1920 screen the rotation was already forced to 0.
        if (rotation == 0) {
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            // A rotated view is effectively swapped sized, after rotation it fits the screen
            params = new FrameLayout.LayoutParams(screenHeight, screenWidth, Gravity.CENTER);
        }
        sceneContainer.setLayoutParams(params);
        sceneContainer.setRotation(rotation);
        Log.d(TAG, "Orientation " + orientation + " -> rotation " + rotation + " on " + screenWidth + "x" + screenHeight);
    }

    private void startPlayback() {
        // Callers must have checked that the playlist has at least one scene, because index 0 is
        // read without a bounds check.
        currentSceneIndex = 0;
        playCurrentScene();
    }

    private void playCurrentScene() {
        // While paused nothing is rendered or scheduled; onResume restarts through loadPlaylist.
        if (currentPlaylist == null || currentPlaylist.scenes.isEmpty() || !isAppVisible) {
            Log.d(TAG, "Skipping scene playback - app not visible or no playlist");
            return;
        }
        Scene scene = currentPlaylist.scenes.get(currentSceneIndex);
        // Multiplied by 1000L below as a long, so a large duration in seconds cannot overflow int
        // milliseconds; 15 s gives 15000 ms.
        int duration = scene.getDurationSeconds();

        Log.d(TAG, "Playing scene: " + scene.name + " (duration: " + duration + "s)");
        sceneRenderer.renderScene(scene);

        // Cancel previous timer and schedule next scene
        sceneHandler.removeCallbacks(sceneRunnable);
        sceneRunnable = new Runnable() {
            @Override
            public void run() {
                // Visibility is checked again when the timer fires, since onPause may have run
                // after it was posted.
                if (isAppVisible) {
                    nextScene();
                } else {
                    Log.d(TAG, "App not visible, stopping scene progression");
                }
            }
        };
        sceneHandler.postDelayed(sceneRunnable, duration * 1000L);
    }

    private void nextScene() {
        if (currentPlaylist == null || currentPlaylist.scenes.isEmpty()) return;

        currentSceneIndex++;
        // Example with 3 scenes: after index 2 the index becomes 3; a looping playlist wraps to 0,
        // otherwise the waiting screen is shown.
        if (currentSceneIndex >= currentPlaylist.scenes.size()) {
            if (currentPlaylist.loop_playlist) {
                currentSceneIndex = 0;
                Log.d(TAG, "Looping playlist");
            } else {
                Log.d(TAG, "Playlist finished");
                showWaitingMessage();
                return;
            }
        }
        playCurrentScene();
    }

    private void showWaitingMessage() {
        // The renderer is cleaned up and the container emptied before the placeholder text is
        // added, so no scene views remain underneath it.
        if (sceneRenderer != null) sceneRenderer.cleanup();
        sceneContainer.removeAllViews();
        sceneContainer.setBackgroundColor(Color.BLACK);

        TextView logoText = new TextView(this);
        logoText.setText("SpotlightSignage");
        logoText.setTextColor(Color.parseColor("#0EA5A4"));
        logoText.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        logoText.setTextSize(56f);
        logoText.setGravity(Gravity.CENTER);
        // A long press on the waiting text is the way into SettingsActivity from this screen.
        logoText.setOnLongClickListener(v -> {
            startActivity(new Intent(PlayerActivity.this, SettingsActivity.class));
            return true;
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        sceneContainer.addView(logoText, params);

        // Check again for a playlist after a while
        sceneHandler.removeCallbacks(waitingRecheck);
        // Each recheck calls loadPlaylist, which shows this screen again while no scenes are
        // stored, so the check repeats every 30 s until content arrives.
        sceneHandler.postDelayed(waitingRecheck, 30_000);
    }

    /**
     * Kept as single final instances so that removeCallbacks can cancel exactly what postDelayed
     * scheduled.
     */
    private final Runnable waitingRecheck = this::loadPlaylist;
    private final Runnable registerRetry = this::registerPlayer;

    @Override
    protected void onResume() {
        super.onResume();

        // Set before loadPlaylist, because playCurrentScene does nothing while this is false.
        isAppVisible = true;
        Log.d(TAG, "App resumed - restarting services and scene rendering");

        startPlayerServices();

        // Restarts the playlist from its first scene on every resume; on first launch this runs
        // again after the load in onCreate.
        loadPlaylist();

        if (kioskMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /** The handler the last setupCrashHandler set, and the one it hands crashes on to. */
    private static Thread.UncaughtExceptionHandler crashHandler, handedOnTo;

    /**
     * Must run on the main thread before anything can crash, since later activities replace the
     * static handler set here.
     */
    private void setupCrashHandler() {
        // A recreated activity replaces the handler of the one before instead of wrapping it.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
            handedOnTo = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Copied into a local so the new handler keeps the target it was built with even if the
        // static field changes later.
        Thread.UncaughtExceptionHandler defaultHandler = handedOnTo;
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "Uncaught exception occurred, app will be restarted by watchdog", throwable);

                try {
                    // Starting the launch activity in a new, cleared task brings the player back
                    // after the process dies.
                    Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (restartIntent != null) {
                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(restartIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to restart after crash", e);
                }

                // Handing on lets the system handler end the process as usual; without one, the
                // process exits with status 1.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                } else {
                    System.exit(1);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sceneHandler != null && sceneRunnable != null) {
            sceneHandler.removeCallbacks(sceneRunnable);
        }
        if (sceneHandler != null) {
            sceneHandler.removeCallbacks(waitingRecheck);
            sceneHandler.removeCallbacks(registerRetry);
        }
        if (sceneRenderer != null) {
            sceneRenderer.cleanup();
        }
        if (backPressedCallback != null) {
            backPressedCallback.remove();
        }
        // Cleared here as well because the retry Runnable reschedules itself and would otherwise
        // keep starting SyncService after the activity is gone.
        stopOfflineRetryTimer();
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // Matches the registration in onCreate; it must run once per instance, otherwise
        // unregisterReceiver throws.
        unregisterReceiver(playlistUpdateReceiver);
    }

    private BroadcastReceiver playlistUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Broadcast received: " + action);
            if (ACTION_PLAYLIST_UPDATED.equals(action)) {
                Log.d(TAG, "Server playlist update received");
                runOnUiThread(() -> {
                    // Fresh server content replaces any offline fallback playlist
                    isUsingFallbackPlaylist = false;
                    stopOfflineRetryTimer();
                    loadPlaylist();
                });
            } else if ("com.example.newplayer.NO_PLAYLIST".equals(action)) {
                Log.d(TAG, "No playlist available");
                runOnUiThread(() -> loadPlaylist());
            } else if ("com.example.newplayer.REREGISTER".equals(action)) {
                Log.d(TAG, "Player was removed from the CMS - registering again");
                runOnUiThread(() -> {
                    // The current playlist is reloaded first so the screen reflects what is
                    // stored, then registerPlayer runs, which does nothing while a token is still
                    // stored or a request is in flight.
                    loadPlaylist();
                    registerPlayer();
                });
            }
        }
    };

    private void initOfflineIcon() {
        offlineIcon = new ImageView(this);
        offlineIcon.setImageResource(R.drawable.ic_offline);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(16, 16, 0, 0);
        // Added beside the scene container, whose children are removed at every scene change.
        ((ViewGroup) sceneContainer.getParent()).addView(offlineIcon, params);
        // Hidden until the network callback reports a loss; since it is outside the rotated
        // container it keeps its corner regardless of orientation.
        offlineIcon.setVisibility(View.GONE);
        Log.d(TAG, "Offline icon initialized");
    }

    private void setupNetworkMonitoring() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // A request built with no changes, so the callbacks report any network the default request
        // matches rather than one transport.
        NetworkRequest request = new NetworkRequest.Builder().build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network available - attempting to sync with server");
                runOnUiThread(() -> {
                    // Becoming available does not stop the retry timer; that happens when a
                    // playlist update broadcast arrives.
                    if (offlineIcon != null) offlineIcon.setVisibility(View.GONE);
                    // Kick off a server sync if we're currently on the fallback playlist
                    if (isUsingFallbackPlaylist) {
                        Log.d(TAG, "Network restored, triggering server sync attempt");
                        startService(new Intent(PlayerActivity.this, SyncService.class));
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network lost - switching to offline mode");
                runOnUiThread(() -> {
                    if (offlineIcon != null) offlineIcon.setVisibility(View.VISIBLE);
                    // Mark that we're in offline mode and start periodic retry attempts
                    isUsingFallbackPlaylist = true;
                    startOfflineRetryTimer();
                });
            }
        };
        connectivityManager.registerNetworkCallback(request, networkCallback);
        Log.d(TAG, "Network monitoring setup complete");
    }

    private void startOfflineRetryTimer() {
        // Stopping first ensures a second onLost does not leave two retry chains running.
        stopOfflineRetryTimer();
        offlineRetryRunnable = new Runnable() {
            @Override
            public void run() {
                // If either condition is false when it fires, the Runnable does not reschedule
                // itself and the chain ends.
                if (isUsingFallbackPlaylist && isAppVisible) {
                    Log.d(TAG, "Offline retry timer - attempting server sync");
                    // Kick off SyncService to try reaching the server
                    startService(new Intent(PlayerActivity.this, SyncService.class));
                    // Re-schedule the next retry attempt
                    sceneHandler.postDelayed(offlineRetryRunnable, 60_000);
                }
            }
        };
        // First attempt 30 s after the loss, then every 60 s, for example at 30 s, 90 s and 150 s.
        sceneHandler.postDelayed(offlineRetryRunnable, 30_000);
        Log.d(TAG, "Offline retry timer started - will attempt server sync every 60s");
    }

    private void stopOfflineRetryTimer() {
        if (offlineRetryRunnable != null && sceneHandler != null) {
            sceneHandler.removeCallbacks(offlineRetryRunnable);
            offlineRetryRunnable = null;
            Log.d(TAG, "Offline retry timer stopped");
        }
    }

    /**
     * Starts true so that playback started from onCreate is allowed before the first onResume.
     */
    private boolean isAppVisible = true;

    private boolean isUsingFallbackPlaylist = false;

    @Override
    protected void onPause() {
        super.onPause();
        isAppVisible = false;
        Log.d(TAG, "App paused - stopping scene rendering");

        // Only the scene timer is cancelled; the waiting recheck and the retry timers keep running
        // while paused.
        if (sceneHandler != null && sceneRunnable != null) {
            sceneHandler.removeCallbacks(sceneRunnable);
        }

        if (kioskMode) {
            Log.d(TAG, "App paused in kiosk mode - bringing back to front");

            // After one second the activity is brought back unless it has resumed or is finishing;
            // REORDER_TO_FRONT moves the existing instance forward instead of stacking a new one.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isAppVisible && !isFinishing()) {
                    Intent intent = new Intent(PlayerActivity.this, PlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    private static final String EXIT_PASSWORD = "YOUR_EXIT_PASSWORD";
    /**
     * Longest gap in milliseconds allowed between corner taps before the count starts over.
     */
    private static final int TAP_TIMEOUT = 3000;
    /**
     * Minimum time in milliseconds between touch down and up that opens the Wi-Fi settings.
     */
    private static final int LONG_PRESS_DURATION = 3000;

    private int tapCount = 0;
    private long lastTapTime = 0;
    private long longPressStartTime = 0;
    private boolean kioskMode = false;

    private void enableKioskMode() {
        Log.d(TAG, "Enabling kiosk mode");

        KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Dismissing the keyguard is only requested when it is locked; the two flags below apply
        // in any case.
        if (kgm != null && kgm.isKeyguardLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressStartTime = System.currentTimeMillis();
                float containerWidth = v.getWidth();
                // The corner is the top 100 by rightmost 100 pixels of the container, in raw
                // pixels, so it covers less of the screen on denser displays.
                if (x > containerWidth - 100 && y < 100) {
                    handleSecretTap();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Any touch held at least 3000 ms opens the Wi-Fi settings, wherever it started,
                // including one that began in the tap corner.
                if (System.currentTimeMillis() - longPressStartTime >= LONG_PRESS_DURATION) {
                    showWifiSettings();
                }
                break;
        }
        // Always consuming the event is what makes the container receive the matching ACTION_UP.
        return true;
    }

    private void handleSecretTap() {
        long currentTime = System.currentTimeMillis();

        // Example: taps at 0, 1, 2, 3 and 4 s count 1 to 5 and open the dialog; a gap of 3.5 s
        // resets the count to 1.
        if (currentTime - lastTapTime > TAP_TIMEOUT) {
            tapCount = 1;
        } else {
            tapCount++;
        }

        lastTapTime = currentTime;
        Log.d(TAG, "Secret tap count: " + tapCount);

        if (tapCount >= 5) {
            // Reset before the dialog opens, so a further tap starts a new count instead of
            // reopening it.
            tapCount = 0;
            showPasswordDialog();
        }
    }

    private void showPasswordDialog() {
        Log.d(TAG, "Showing password dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Password");
        builder.setMessage("Enter password to exit kiosk mode:");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            String password = input.getText().toString();
            // A wrong entry only shows a toast; the dialog closes and five new taps are needed to
            // try again.
            if (EXIT_PASSWORD.equals(password)) {
                Log.d(TAG, "Correct password entered, exiting kiosk mode");
                exitKioskMode();
            } else {
                Log.d(TAG, "Incorrect password entered");
                Toast.makeText(this, "Incorrect password", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            Log.d(TAG, "Password dialog cancelled");
            dialog.cancel();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showWifiSettings() {
        Log.d(TAG, "Showing WiFi settings");

        Intent intent = new Intent(this, WifiSettingsActivity.class);
        startActivity(intent);
    }

    private void exitKioskMode() {
        Log.d(TAG, "Exiting kiosk mode");
        // With the flag off, back, system keys, right clicks and pauses are no longer intercepted;
        // the window flags set by enableKioskMode are not cleared.
        kioskMode = false;

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        Toast.makeText(this, "Kiosk mode disabled. You can now exit the app.", Toast.LENGTH_LONG).show();
    }


    private void setupBackPressHandler() {
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (kioskMode) {
                    Log.d(TAG, "Back button pressed in kiosk mode - ignoring");
                } else {
                    // Disabling this callback before dispatching again lets the next callback or
                    // the default behaviour handle the back press instead of this one looping.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (kioskMode) {
            // Only these four keys are consumed in kiosk mode; every other key, and all keys
            // outside kiosk mode, reach the default handling.
            if (keyCode == KeyEvent.KEYCODE_HOME ||
                    keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_SEARCH ||
                    keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
                Log.d(TAG, "System key blocked in kiosk mode: " + keyCode);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean onGenericMotion(View v, MotionEvent event) {
        // The source must equal SOURCE_MOUSE exactly and only button presses are handled;
        // everything else returns false and is not consumed.
        if (event.getSource() == InputDevice.SOURCE_MOUSE &&
                event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {

            int buttonState = event.getButtonState();

            // Secondary button presses are only consumed in kiosk mode; otherwise the check below
            // still runs.
            if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0) {
                if (kioskMode) {
                    Log.d(TAG, "Right mouse click blocked in kiosk mode");
                    return true;
                }
            }

            if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0) {
                float x = event.getX();
                float y = event.getY();

                float containerWidth = v.getWidth();
                // Left clicks use the same 100-pixel top-right corner as touches, so a mouse can
                // count towards the five taps.
                if (x > containerWidth - 100 && y < 100) {
                    handleSecretTap();
                    return true;
                }
            }
        }

        return false;
    }
}
