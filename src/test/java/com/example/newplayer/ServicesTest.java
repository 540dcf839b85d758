/*
 * Runs the heartbeat and sync services under Robolectric against an in-process TestCms and checks
 * what they log, broadcast, store and schedule. Results arrive asynchronously, so the tests poll
 * with TestCms.waitFor, which also idles the main looper. Timed behaviour is checked by advancing
 * that looper and reading the shadow AlarmManager. PLAYLIST is the reply most tests serve: one
 * image scene that needs banner.png, portrait orientation and valid_seconds 100.
 */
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
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String PLAYLIST = "{\"orientation\": \"portrait\", \"valid_seconds\": 100, \"playlist\": "
            + "{\"id\": 1, \"name\": \"Assigned\", \"scenes\": [{\"name\": \"Scene\", \"layers\": "
            + "[{\"id\": 1, \"layer_type\": \"image\", \"filename\": \"banner.png\"}]}]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistManager playlistManager = new PlaylistManager(app);

    @Test
    public void heartbeatServiceRunsInTheForegroundWithTheOtherServicesAndReachesTheCms() throws Exception {
        // Port 0 lets the server pick any free port. The "{}" playlist file plays no part in this
        // test.
        try (TestCms cms = new TestCms(0, "{}")) {
            TestCms.register(app);
            HeartbeatService service = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1).get();

            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Player is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The sync service and then the watchdog service are expected to have been started
            // along with it, in that order.
            assertEquals(List.of(SyncService.class.getName(), WatchdogService.class.getName()),
                    PlayerActivityTest.startedServices());
            TestCms.waitFor(() -> logged("HeartbeatService", "Heartbeat sent successfully") == 1);
            // Two minutes of looper time should bring a second heartbeat; 120 seconds is also the
            // heartbeat_interval the CMS server hands out at registration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            TestCms.waitFor(() -> logged("HeartbeatService", "Heartbeat sent successfully") == 2);
        }
    }

    @Test
    public void syncStoresThePlaylistFetchesItsFilesDropsOldOnesAndSchedulesTheNext() throws Exception {
        try (TestCms cms = new TestCms(0, PLAYLIST)) {
            TestCms.register(app);
            AssetManager assets = new AssetManager(app);
            // A one-byte file that PLAYLIST does not name, so the sync is expected to delete it.
            assets.saveAsset("old.png", new ByteArrayInputStream(new byte[] {1}));
            long start = SystemClock.elapsedRealtime();
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

            // Polls until banner.png is downloaded. By then the playlist must be stored and
            // exactly one update broadcast sent.
            TestCms.waitFor(() -> assets.isAssetCached("banner.png"));
            assertEquals(List.of("com.example.newplayer.PLAYLIST_UPDATED"), broadcasts());
            assertEquals("Assigned", playlistManager.getLocalPlaylist().name);
            assertEquals("portrait", playlistManager.getOrientation());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(assets.isAssetCached("old.png"));

            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            // The CMS returns valid_until 100 seconds after its own clock, so the next alarm
            // should fall 100 to 105 seconds after start. The 5 seconds allow for wall-clock time
            // passing during the test.
            assertTrue(alarm.getTriggerAtMs() - start >= 100_000 && alarm.getTriggerAtMs() - start <= 105_000);
            alarms().fireAlarm(alarm);
            // Firing the alarm should start SyncService again with the SYNC_PLAYLIST action.
            assertEquals("SYNC_PLAYLIST", shadowOf(app).getNextStartedService().getAction());
        }
    }

    @Test
    public void syncWithoutAnAssignedPlaylistClearsTheStoredOne() throws Exception {
        // The CMS answers with a null playlist while a playlist is already stored, which must then
        // be removed.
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
            // This fresh CMS never issued the token, so it answers 401.
            playlistManager.saveToken("forgotten", 9);
            ShadowSettings.setCanDrawOverlays(true);
            // The player activity is set up first, with overlay permission granted, and the test
            // then expects a toast from the new registration.
            Robolectric.buildActivity(PlayerActivity.class).setup();
            Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

            TestCms.waitFor(() -> broadcasts().contains(SyncService.ACTION_REREGISTER));
            TestCms.waitFor(() -> "Player registered".equals(ShadowToast.getTextOfLatestToast()));
            assertNotEquals("forgotten", playlistManager.getToken());
            // Player id 1 shows the registration went to this fresh CMS, which numbers players
            // from 1.
            assertEquals(1, playlistManager.getPlayerId());
        }
    }

    @Test
    public void unreachableServerKeepsThePlaylistAndRetriesInFiveMinutes() throws Exception {
        // The port was free a moment ago, so nothing is expected to answer there and requests
        // fail.
        TestCms.pointPlayerAt(TestCms.freePort());
        playlistManager.saveToken("token", 1);
        playlistManager.savePlaylist(PlayerActivityTest.playlist(true, "Kept"));
        long start = SystemClock.elapsedRealtime();
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

        TestCms.waitFor(() -> logged("SyncService", "Playlist sync failed - continuing with last good playlist") == 1);
        // Robolectric's clock moves only when the looper is advanced, so despite the real waiting
        // the retry is exactly 300 000 ms after start.
        assertEquals(start + 300_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Kept", playlistManager.getLocalPlaylist().scenes.get(0).name);
    }

    @Test
    public void cleanupAfterALateDownloadKeepsTheFilesOfTheNewerPlaylist() throws Exception {
        // PLAYLIST now names late.png, which the content folder lacks; the handler below serves it
        // instead.
        try (TestCms cms = new TestCms(0, PLAYLIST.replace("banner.png", "late.png"))) {
            CountDownLatch release = new CountDownLatch(1);
            // HttpServer picks the longest matching context, so this path overrides /api/player/
            // for late.png. Its handler answers on a new thread only once release is counted down,
            // keeping that download open.
            cms.server.createContext("/api/player/assets/late.png", exchange -> new Thread(() -> {
                try {
                    release.await();
                    // A one-byte body, with its length declared up front.
                    exchange.sendResponseHeaders(200, 1);
                    exchange.getResponseBody().write(1);
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    exchange.close();
                }
            }).start());
            TestCms.register(app);
            ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
            TestCms.waitFor(() -> logged("SyncService", "Asset summary - Total: 1, Cached: 0, Downloading: 1") == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // While the download is open, the service is expected to postpone cleanup rather than
            // delete anything.
            assertEquals(1, logged("SyncService", "Downloads still active (1), postponing cleanup"));

            // The CMS rereads playlist.json on every request, so the second sync gets "Newer",
            // which names banner.png again.
            Files.writeString(cms.content.resolve("playlist.json"), PLAYLIST.replace("Assigned", "Newer"));
            // A second start command, with the SYNC_PLAYLIST action, on the same service instance.
            sync.withIntent(new Intent(app, SyncService.class).setAction("SYNC_PLAYLIST")).startCommand(0, 2);
            AssetManager assets = new AssetManager(app);
            TestCms.waitFor(() -> assets.isAssetCached("banner.png"));
            // Lets late.png finish only after the newer playlist is in place.
            release.countDown();
            TestCms.waitFor(() -> logged("SyncService", "Active downloads remaining: 0") == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(assets.isAssetCached("banner.png"));
            // The cleanup after the late download must go by the newer playlist: banner.png stays,
            // and late.png, no longer named, is deleted.
            assertFalse(assets.isAssetCached("late.png"));
        }
    }

    @Test
    public void syncWithoutANetworkTriesAgainInFiveMinutes() {
        playlistManager.saveToken("token", 1);
        // With no active network, a single idle should already leave a retry alarm 300 seconds
        // out.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = SystemClock.elapsedRealtime();
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start + 300_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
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
        // Counts exact message matches only, so the same message logged twice gives 2.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.equals(message)).count();
    }
}
