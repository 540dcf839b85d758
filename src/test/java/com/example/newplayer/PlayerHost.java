/*
 * Drives the app as a long-running program from inside one JUnit method. run owns the loop and
 * keeps the current second and the printed-so-far counters in fields that the helpers read. Each
 * pass settles the main looper, the network threads, the service starts and the due alarms until
 * none of them reports work. printEvents prints only entries it has not printed before. describe
 * renders the visible view tree to text, which run compares with the previous screen. A map keeps
 * one live ServiceController per service component.
 */
package com.example.newplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The player's start, not a test: surefire runs it only when named,
 * {@code mvn -q test -Dtest=PlayerHost -Dplayer.server=http://localhost:8000}.
 * Robolectric is the host; this class does the Android system's part and no more. It launches
 * PlayerActivity on a 1280x720 landscape screen (kiosk_mode from -Dplayer.kiosk), starts each service
 * the app asks for and hands it each further start command, fires the alarms that fall due and
 * advances the main looper one simulated second at a time, waiting at each second for the network
 * calls in flight, for -Dplayer.seconds simulated seconds (default 120). It prints the app's log, its
 * toasts and the activities it starts, and whenever the screen changes, one line per view shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerHost {
    /**
     * Only log entries under these tags are printed. Entries under any other tag, such as library
     * tags, are skipped.
     */
    private static final Set<String> APP_TAGS = Set.of("PlayerActivity", "SceneRenderer",
            "HeartbeatService", "SyncService", "WatchdogService", "PlaylistManager", "AssetManager",
            "PlayerApiClient", "Layer", "SettingsActivity", "WifiSettingsActivity", "BootReceiver");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component, so every later start of a service reaches the instance created first.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A single counter shared by all services, so each start command gets a distinct, increasing
     * id.
     */
    private int startId;
    /**
     * A field so printEvents can stamp each line with the current simulated second.
     */
    private int second;
    /**
     * Indexes into the shadow log and toast lists, which nothing here clears. Each pass resumes
     * printing where the last one stopped.
     */
    private int logsShown;
    private int toastsShown;
    /**
     * Starts empty, so the first description always differs from it and is printed.
     */
    private String screen = "";

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(app, PlayerActivity.class)
                .putExtra("kiosk_mode", Boolean.getBoolean("player.kiosk"));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
        // The player's task is the one on top, as the watchdog asks.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PlayerActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // Fetched once; the loop only peeks at and fires the alarms it holds.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The loop runs while second <= seconds, so the default covers 121 passes, seconds 0
        // through 120.
        int seconds = Integer.getInteger("player.seconds", 120);
        for (second = 0; second <= seconds; second++) {
            boolean busy = true;
            // A second is repeated until a pass finds nothing to do. A network reply, a service
            // start or an alarm can post more main-thread work, which the next idle runs.
            while (busy) {
                shadowOf(Looper.getMainLooper()).idle();
                // The non-short-circuit | makes both helpers run on every pass. With || a pass
                // that waited on the network would leave started services unhandled.
                busy = awaitNetworkCalls() | startRequestedServices();
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                // Only the earliest alarm is checked per pass, against the simulated clock that
                // idleFor advances. Setting busy makes the loop look again for further due alarms.
                if (alarm != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
                printEvents();
                StringBuilder now = new StringBuilder();
                describe(activity.getWindow().getDecorView(), now);
                // Printed only when the description differs from the last one printed.
                if (!now.toString().equals(screen)) {
                    screen = now.toString();
                    System.out.print("[" + second + "s] screen:\n" + screen);
                }
            }
            // Moves simulated time on by one second and runs what falls due in it. The next
            // iteration then settles that second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Waits for the API client's calls in flight; true when there were any. */
    private static boolean awaitNetworkCalls() throws InterruptedException {
        boolean waited = false;
        // getAllStackTraces lists live threads only, so a call that already finished is not waited
        // for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PlayerApiClient")) {
                // Waits at most 60 s per thread, so a hung call stalls the host no longer than
                // that.
                thread.join(60_000);
                waited = true;
            }
        }
        // True even when a join timed out, which sends the loop round once more to run any replies
        // posted to the main thread.
        return waited;
    }

    /** Creates each service on its first start and hands it every start command. */
    private boolean startRequestedServices() {
        boolean started = false;
        Intent intent;
        // Services started by a service during this loop join the same queue and are handled
        // before it ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            ServiceController<? extends Service> controller = services.get(intent.getComponent());
            if (controller == null) {
                controller = build(intent).create();
                services.put(intent.getComponent(), controller);
            }
            // withIntent sets the intent the service receives. startCommand then calls
            // onStartCommand with flags 0 and the next start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> build(Intent intent) {
        try {
            // The cast is unchecked; the class is loaded by the name in the intent's component.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent);
        } catch (ClassNotFoundException e) {
            // An unknown component ends the run instead of being skipped.
            throw new IllegalStateException("No such service: " + intent.getComponent(), e);
        }
    }

    private void printEvents() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (APP_TAGS.contains(item.tag)) {
                System.out.println("[" + second + "s] " + item.tag + ": " + item.msg);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read through a reflected field of its shadow.
            ShadowToast toast = Shadow.extract(toasts.get(toastsShown));
            System.out.println("[" + second + "s] toast: " + ReflectionHelpers.getField(toast, "text"));
        }
        Intent started;
        // Started activities are only printed, never created. The host therefore never runs any
        // screen the player opens, such as settings.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[" + second + "s] activity started: " + started);
        }
    }

    /** One line per view that shows: type, position and size, and what it shows. */
    private static void describe(View view, StringBuilder out) throws ReflectiveOperationException {
        // Returning here also skips the whole subtree of a view that is not VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        String shows = null;
        if (view instanceof TextView) {
            shows = "text \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView) {
            // The image source is kept in private fields, mUri for URI images and mResource for
            // resource ids, so both are read by reflection.
            Field uri = ImageView.class.getDeclaredField("mUri");
            uri.setAccessible(true);
            Field resource = ImageView.class.getDeclaredField("mResource");
            resource.setAccessible(true);
            shows = uri.get(view) != null ? "image " + ((Uri) uri.get(view)).getLastPathSegment()
                    : "image resource " + view.getResources().getResourceEntryName((int) resource.get(view));
        } else if (view instanceof PlayerView) {
            Player player = ((PlayerView) view).getPlayer();
            MediaItem item = player == null ? null : player.getCurrentMediaItem();
            // Prints "video none" when there is no player or no current item. Otherwise it prints
            // the last path segment of the item's URI.
            shows = "video " + (item == null ? "none" : item.localConfiguration.uri.getLastPathSegment());
        } else if (view instanceof WebView) {
            shows = "web page " + ((WebView) view).getUrl();
        } else if (view instanceof ViewGroup && view.getBackground() instanceof ColorDrawable
                && ((ViewGroup) view).getChildCount() > 0) {
            // The mask drops alpha, so opaque red 0xFFFF0000 prints as "#FF0000". A non-zero
            // rotation is appended as a float, for example ", rotated 270.0".
            shows = String.format("background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF)
                    + (view.getRotation() != 0 ? ", rotated " + view.getRotation() : "");
        }
        if (shows != null) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int width = view.getWidth();
            int height = view.getHeight();
            if (width == 0 && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                // Robolectric never lays out a WebView: the place it was given stands in.
                ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                ((View) view.getParent()).getLocationInWindow(at);
                // Margins are added to the parent's window position. A parent at 0,0 with
                // leftMargin 100 puts the view at x 100.
                at[0] += place.leftMargin;
                at[1] += place.topMargin;
                width = place.width;
                height = place.height;
            }
            // Produces lines such as "  TextView at 0,0 1280x720: text "Hello"", two spaces
            // indented.
            out.append("  ").append(view.getClass().getSimpleName()).append(" at ").append(at[0]).append(',')
                    .append(at[1]).append(' ').append(width).append('x').append(height)
                    .append(": ").append(shows).append('\n');
        }
        // Player and web views are treated as leaves, so their internal children are never listed.
        if (view instanceof ViewGroup && !(view instanceof PlayerView) && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
