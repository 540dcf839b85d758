/*
 * Restarts the player's launcher activity whenever no task is showing one of this package's
 * activities on top. A Runnable on the main-thread Handler runs the check every 30 seconds and
 * reposts itself as long as the volatile isRunning flag is set; start and stop only switch that
 * flag and post or remove the Runnable. The check reads running tasks, falls back to the app
 * process importance if that fails, and on a negative answer launches the package's launch intent
 * in a fresh task.
 */
package com.example.newplayer.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class WatchdogService extends Service {
    private static final String TAG = "WatchdogService";
    private static final long CHECK_INTERVAL = 30000; // 30 seconds
    private static final String MAIN_ACTIVITY_CLASS = "com.example.newplayer.MainActivity";
    
    private Handler handler;
    private Runnable watchdogRunnable;
    /**
     * Gates the Runnable: it is read before the check and again before reposting, so clearing it
     * ends the chain even when removeCallbacks misses a run already in progress.
     */
    private volatile boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "WatchdogService created");
        handler = new Handler(Looper.getMainLooper());
        // The Runnable is built once here, before any onStartCommand can post it.
        setupWatchdog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "WatchdogService started");
        
        // The flag keeps repeated start commands from posting a second Runnable and so running two
        // 30-second chains.
        if (!isRunning) {
            startWatchdog();
        }
        
        // After the system recreates the service, isRunning starts false again, so this call
        // restarts monitoring.
        return START_STICKY; // Service wird automatisch neugestartet falls beendet
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Kein Binding fuer diesen Service
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WatchdogService destroyed");
        stopWatchdog();
    }

    private void setupWatchdog() {
        watchdogRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    try {
                        // Any exception from the check is logged and swallowed so that the next
                        // check is still scheduled.
                        checkMainActivity();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in watchdog check", e);
                    }
                    
                    // Programmiere die naechste Ueberpruefung
                    if (isRunning) {
                        handler.postDelayed(this, CHECK_INTERVAL);
                    }
                }
            }
        };
    }

    private void startWatchdog() {
        Log.d(TAG, "Starting watchdog monitoring");
        isRunning = true;
        handler.post(watchdogRunnable);
    }

    private void stopWatchdog() {
        Log.d(TAG, "Stopping watchdog monitoring");
        // Clears the flag before removing callbacks; the null check covers a destroy before
        // setupWatchdog built the Runnable.
        isRunning = false;
        if (handler != null && watchdogRunnable != null) {
            handler.removeCallbacks(watchdogRunnable);
        }
    }

    private void checkMainActivity() {
        // Every negative result triggers a restart, so while the activity stays gone a launch is
        // attempted every 30 seconds.
        if (!isMainActivityRunning()) {
            Log.w(TAG, "Main activity not running - attempting restart");
            restartMainActivity();
        } else {
            Log.d(TAG, "Main activity is running normally");
        }
    }

    private boolean isMainActivityRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
        if (activityManager == null) {
            return false;
        }

        // Pruefe laufende Tasks
        try {
            // Looks at up to ten tasks and counts any task whose top activity belongs to this
            // package as running, whichever activity that is.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(10);
            String packageName = getPackageName();
            
            for (ActivityManager.RunningTaskInfo task : runningTasks) {
                if (task.topActivity != null && packageName.equals(task.topActivity.getPackageName())) {
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            // If reading tasks throws, the answer falls back to whether the app process itself is
            // in the foreground.
            Log.e(TAG, "Error checking running activities", e);
            // Fallback: Pruefe ob unsere App noch existiert
            return isAppProcessRunning();
        }
    }

    private boolean isAppProcessRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
        if (activityManager == null) {
            return false;
        }

        try {
            String packageName = getPackageName();
            
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (packageName.equals(processInfo.processName)) {
                    // Lower importance values mean more important, so only IMPORTANCE_FOREGROUND
                    // or a more important value returns true; a background process returns false
                    // and leads to a restart.
                    return processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking app process", e);
        }
        
        // Reached when no process has the package name or the lookup throws, which also counts as
        // not running.
        return false;
    }

    private void restartMainActivity() {
        try {
            // Erstelle Launch-Intent fuer die App
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage gives null when the package declares no launcher activity,
            // in which case nothing is started.
            if (intent != null) {
                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
                // removes any activities left in that task so the launcher activity starts fresh.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Log.i(TAG, "Restarting main activity");
                startActivity(intent);
            } else {
                Log.e(TAG, "Could not get launch intent for package");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restart main activity", e);
        }
    }
}
