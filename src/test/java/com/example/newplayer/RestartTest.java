/*
 * Checks that the player activity is launched in a new task, both by the watchdog service and by a
 * boot-completed broadcast. The watchdog test swaps the faked running-task list between the player
 * and another app. It advances the main looper 30 seconds after each swap and expects a launch
 * only when the player is not on top.
 */
package com.example.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.newplayer.service.WatchdogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void watchdogStartsThePlayerWhenNoTaskOfThePackageIsOnTop() {
        Robolectric.buildService(WatchdogService.class).create().startCommand(0, 1);
        // Idling runs the work queued on the main looper, so a launch made from posted work shows
        // up before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertPlayerStarted();

        tasksOnTop(new ComponentName(app, PlayerActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // getNextStartedActivity already consumed the first launch, so null here means the player
        // on top caused no new one.
        assertNull(shadowOf(app).getNextStartedActivity());

        tasksOnTop(new ComponentName("com.example.other", "com.example.other.Main"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertPlayerStarted();
    }

    @Test
    public void bootCompletedStartsThePlayer() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlayerStarted();
    }

    private void tasksOnTop(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        // Robolectric's ActivityManager shadow answers task queries with this one-task list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private void assertPlayerStarted() {
        // Takes the oldest recorded start. If nothing was started, the next line fails with a
        // NullPointerException rather than an assertion.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
