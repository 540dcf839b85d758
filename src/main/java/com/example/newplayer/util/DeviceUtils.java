/*
 * Reads screen facts from the Android framework and returns them as plain strings.
 */
package com.example.newplayer.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtils {
    
    public static String getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        
        // Width comes first, giving for example 1920x1080 on a landscape screen of that size.
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }
    
    public static String getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        
        // Every other configuration value, undefined included, maps to "portrait".
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "portrait";
        }
    }
}
