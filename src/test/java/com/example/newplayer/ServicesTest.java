package com.example.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.example.newplayer.service.HeartbeatService;
import com.example.newplayer.service.SyncService;
import com.example.newplayer.service.WatchdogService;
import com.example.newplayer.storage.AssetManager;
import com.example.newplayer.storage.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String PLAYLIST = "{\"orientation\": \"portrait\", \"valid_seconds\": 100, \"playlist\": "
            + "{\"id\": 1, \"name\": \"Assigned\", \"scenes\": [{\"name\": \"Scene\", \"layers\": "
            + "[{\"id\": 1, \"layer_type\": \"image\", \"filename\": \"banner.png\"}]}]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistManager playlistManager = new PlaylistManager(app);

    @Test
    public void heartbeatServiceRunsInTheForegroundWithTheOtherServicesAndReachesTheCms() throws Exception {
        try (TestCms cms = new TestCms(0, "{}")) {
            TestCms.register(app);
            HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1).get();

            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Player is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(List.of(SyncService.class.getName(), WatchdogService.class.getName()),
                    PlayerActivityTest.startedServices());
            TestCms.waitFor(() -> logged("HeartbeatService", "Heartbeat sent successfully") == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            TestCms.waitFor(() -> logged("HeartbeatService", "Heartbeat sent successfully") == 2);
        }
    }

    @Test
    public void syncStoresThePlaylistFetchesItsFilesDropsOldOnesAndSchedulesTheNext() throws Exception {
        try (TestCms cms = new TestCms(0, PLAYLIST)) {
            TestCms.register(app);
            AssetManager assets = new AssetManager(app);
            assets.saveAsset("old.png", new ByteArrayInputStream(new byte[] {1}));
            long start = SystemClock.elapsedRealtime();
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

            TestCms.waitFor(() -> assets.isAssetCached("banner.png"));
            assertEquals(List.of("com.example.newplayer.PLAYLIST_UPDATED"), broadcasts());
            assertEquals("Assigned", playlistManager.getLocalPlaylist().name);
            assertEquals("portrait", playlistManager.getOrientation());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(assets.isAssetCached("old.png"));

            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertTrue(alarm.getTriggerAtMs() - start >= 100_000 && alarm.getTriggerAtMs() - start <= 105_000);
            alarms().fireAlarm(alarm);
            assertEquals("SYNC_PLAYLIST", shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test
    public void syncWithoutAnAssignedPlaylistClearsTheStoredOne() throws Exception {
        try (TestCms cms = new TestCms(0, "{\"playlist\": null}")) {
            TestCms.register(app);
            playlistManager.savePlaylist(PlayerActivityTest.playlist(true, "Old"));
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

            TestCms.waitFor(() -> !broadcasts().isEmpty());
            assertEquals(List.of("com.example.newplayer.NO_PLAYLIST"), broadcasts());
            assertNull(playlistManager.getLocalPlaylist());
        }
    }

    @Test
    public void rejectedTokenMakesThePlayerRegisterAgain() throws Exception {
        try (TestCms cms = new TestCms(0, "{}")) {
            playlistManager.saveToken("forgotten", 9);
            ShadowSettings.setCanDrawOverlays(true);
            Robolectric.buildActivity(PlayerActivity.class).setup();
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

            TestCms.waitFor(() -> broadcasts().contains(SyncService.ACTION_REREGISTER));
            TestCms.waitFor(() -> "Player registered".equals(ShadowToast.getTextOfLatestToast()));
            assertNotEquals("forgotten", playlistManager.getToken());
            assertEquals(1, playlistManager.getPlayerId());
        }
    }

    @Test
    public void unreachableServerKeepsThePlaylistAndRetriesInFiveMinutes() throws Exception {
        TestCms.pointPlayerAt(TestCms.freePort());
        playlistManager.saveToken("token", 1);
        playlistManager.savePlaylist(PlayerActivityTest.playlist(true, "Kept"));
        long start = SystemClock.elapsedRealtime();
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

        TestCms.waitFor(() -> logged("SyncService", "Playlist sync failed - continuing with last good playlist") == 1);
        assertEquals(start + 300_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Kept", playlistManager.getLocalPlaylist().scenes.get(0).name);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }
}
