/*
 * Brings the app's launch activity up once the device has finished booting. Every other broadcast
 * is ignored.
 */
package com.example.newplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the player's launch activity after the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case nothing is started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            Log.i(TAG, "Boot completed - starting the player");
            // A receiver's context is not an activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
