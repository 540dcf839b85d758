/*
 * Robolectric tests that drive PlayerActivity on a 960x540 landscape mdpi screen, where dp equal
 * pixels. Simulated time advances through the paused main looper. Before each test a token is
 * saved and overlay drawing is allowed, so the player starts registered; the registration and
 * permission tests undo one of these first. Helpers do several jobs: they build and store
 * playlists of text scenes, find the scene container by index, tap the top-right corner to reach
 * the password dialog, and drain started activities and services from the shadow application.
 */
package com.example.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.newplayer.model.Layer;
import com.example.newplayer.model.Playlist;
import com.example.newplayer.model.Scene;
import com.example.newplayer.service.HeartbeatService;
import com.example.newplayer.service.SyncService;
import com.example.newplayer.storage.PlaylistManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerActivityTest {
    /**
     * The same application instance backs every PlaylistManager created here, so each manager sees
     * the data the others saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registeredWithOverlayAllowed() {
        new PlaylistManager(app).saveToken("token", 1);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void registersWithTheCmsAfterAnErrorAndStartsTheServices() throws Exception {
        new PlaylistManager(app).clearData();
        // Nothing listens on this port until the TestCms is opened below, so the first attempt is
        // expected to end in the error toast.
        int port = TestCms.freePort();
        TestCms.pointPlayerAt(port);
        launch(false);
        TestCms.waitFor(() -> "Registration error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new PlaylistManager(app).isRegistered());

        try (TestCms cms = new TestCms(port, "{}")) {
            // Sixty simulated seconds give the player's retry time to run now that a server
            // answers. waitFor then covers the reply, which arrives on a background thread.
            idle(Duration.ofSeconds(60));
            TestCms.waitFor(() -> "Player registered".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, new PlaylistManager(app).getPlayerId());
            assertTrue(startedServices().contains(HeartbeatService.class.getName()));
        }
    }

    @Test
    public void playsTheStoredPlaylistSceneBySceneInItsOrientationAndLoops() throws Exception {
        store(playlist(true, "First", "Second"));
        new PlaylistManager(app).saveOrientation("portrait");
        PlayerActivity activity = launch(false);
        // Portrait on this landscape screen is produced by rotating the container 270 degrees.
        assertEquals(270f, sceneContainer(activity).getRotation(), 0f);
        assertEquals("First", shownText(activity));
        // The secret corner is the top-right corner of the rotated container.
        assertEquals(540, sceneContainer(activity).getWidth());
        // A wrong password only costs the dialog; playback timing is not disturbed.
        enterPassword(activity, "wrong");
        // First lasts 2 s and Second 3 s. So after 2 s Second shows, and 3 s later looping brings
        // First back.
        idle(Duration.ofSeconds(2));
        assertEquals("Second", shownText(activity));
        idle(Duration.ofSeconds(3));
        assertEquals("First", shownText(activity));
    }

    @Test
    public void waitingScreenFollowsTheLastSceneChecksAgainAndOpensSettings() {
        store(playlist(false, "Only"));
        PlayerActivity activity = launch(false);
        // With looping off, the single 2-second scene ends and the waiting screen's text takes its
        // place.
        idle(Duration.ofSeconds(2));
        assertEquals("SpotlightSignage", shownText(activity));

        // A long click on the waiting screen's first view is what opens settings.
        sceneContainer(activity).getChildAt(0).performLongClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Thirty simulated seconds later the player has checked again and shows the stored scene
        // once more.
        idle(Duration.ofSeconds(30));
        assertEquals("Only", shownText(activity));
    }

    @Test
    public void truncatedStoredPlaylistShowsTheWaitingScreen() throws IOException {
        // Writes an unterminated JSON object straight into the playlist file, bypassing
        // savePlaylist. Launch must still reach the waiting screen.
        Files.writeString(new File(app.getFilesDir(), "current_playlist.json").toPath(), "{\"name\": \"Cut");
        assertEquals("SpotlightSignage", shownText(launch(false)));
    }

    @Test
    public void destroyedPlayerNeitherChecksAgainNorRetriesTheRegistration() throws Exception {
        new PlaylistManager(app).clearData();
        TestCms.pointPlayerAt(TestCms.freePort());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        TestCms.waitFor(() -> "Registration error".equals(ShadowToast.getTextOfLatestToast()));
        // Destroying the activity must cancel whatever it had posted. The log under its tag, which
        // must stay empty for 60 simulated seconds, serves as the detector.
        controller.pause().stop().destroy();
        // Cleared so that only entries made after destroy count.
        ShadowLog.clear();
        idle(Duration.ofSeconds(60));
        assertTrue(ShadowLog.getLogsForTag("PlayerActivity").isEmpty());
    }

    @Test
    public void offlineIconShowsWhileTheNetworkIsLostAndSyncIsRetried() {
        PlayerActivity activity = launch(false);
        // The offline icon is the container's sibling at index 1 in the root layout.
        View icon = ((ViewGroup) sceneContainer(activity).getParent()).getChildAt(1);
        // The first network callback the activity registered. Calling it by hand simulates losing
        // and regaining the network.
        ConnectivityManager.NetworkCallback callback = shadowOf((ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().iterator().next();
        assertFalse(icon.isShown());

        callback.onLost(ShadowNetwork.newInstance(1));
        // Cleared first, so the assertion below sees only the services started while offline.
        shadowOf(app).clearStartedServices();
        idle(Duration.ofSeconds(30));
        assertTrue(icon.isShown());
        // While offline the sync is still retried, and nothing else is started.
        assertEquals(List.of(SyncService.class.getName()), startedServices());

        callback.onAvailable(ShadowNetwork.newInstance(1));
        // Duration.ZERO runs only work already due, so hiding the icon and starting the sync
        // happen at once on reconnect.
        idle(Duration.ZERO);
        assertFalse(icon.isShown());
        assertEquals(List.of(SyncService.class.getName()), startedServices());
    }

    @Test
    public void kioskModeHoldsThePlayerUntilTheRightPassword() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("kiosk_mode", true)).setup();
        PlayerActivity activity = controller.get();
        // In kiosk mode back is swallowed and the activity keeps running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        // A true return means the recent-apps key was consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_APP_SWITCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH)));
        // After a pause, the player brings itself back within a second with REORDER_TO_FRONT.
        controller.pause();
        idle(Duration.ofSeconds(1));
        assertTrue((nextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        controller.resume();

        enterPassword(activity, "wrong");
        // The wrong password leaves kiosk mode on, so back is still swallowed below.
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        // Only after the exit password does back finish the activity.
        enterPassword(activity, "YOUR_EXIT_PASSWORD");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesThePlayerOutsideKioskMode() {
        PlayerActivity activity = launch(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressHeldThreeSecondsOpensTheWifiSettings() throws Exception {
        PlayerActivity activity = launch(false);
        // A zero-length press at the same spot starts nothing, so only the hold time decides.
        press(activity, 100, 500, 0);
        assertNull(nextStartedActivity());
        // Blocks the test for three real seconds, because the player times the hold by the wall
        // clock.
        press(activity, 100, 500, 3000);
        Intent wifi = nextStartedActivity();
        assertEquals(WifiSettingsActivity.class.getName(), wifi.getComponent().getClassName());

        // Creating the activity from the captured intent checks its side too: it launches the
        // system screen and finishes.
        WifiSettingsActivity screen = Robolectric.buildActivity(WifiSettingsActivity.class, wifi).create().get();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void asksForTheOverlayPermissionOnTheFirstRunOnly() {
        ShadowSettings.setCanDrawOverlays(false);
        launch(false);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Display over other apps"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStartedActivity().getAction());

        // Overlay drawing is still denied, yet this second launch starts no activity, because the
        // request is made on the first run only.
        launch(false);
        assertNull(nextStartedActivity());
    }

    @Test
    public void crashStartsThePlayerAgainAndHandsTheCrashOn() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before launch, so the handler the activity installs should pass crashes on to
        // this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            launch(false);
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever default handler is current after launch, which is the activity's.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            Intent restart = nextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertSame(crash, handedOn.get(0));
        } finally {
            // Restoring the original handler keeps the activity's handler from affecting later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private PlayerActivity launch(boolean kiosk) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("kiosk_mode", kiosk);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before the test reads them.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock and runs every task that falls due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private Intent nextStartedActivity() {
        // Removes and returns the oldest activity start not yet read, or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The class names of the services started since the last call. */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, and that is what limits the list
        // to new starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    static ViewGroup sceneContainer(PlayerActivity activity) {
        // The content frame's first child is the player's root layout, and that layout's first
        // child is the scene container. Reordering the activity's views changes what these indexes
        // reach.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) root.getChildAt(0);
    }

    private static String shownText(PlayerActivity activity) {
        // Assumes a TextView first child, which holds for text scenes and for the waiting screen.
        return ((TextView) sceneContainer(activity).getChildAt(0)).getText().toString();
    }

    /** The player times presses by the wall clock, so a press is held for real. */
    private static void press(PlayerActivity activity, float x, float y, long heldMillis) throws InterruptedException {
        ViewGroup container = sceneContainer(activity);
        // Both events go straight to the container in its own coordinates. Their event times are
        // 0, so the hold comes only from the sleep.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(heldMillis);
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void enterPassword(PlayerActivity activity, String password) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            // Five instant taps 10 px inside the container's top-right corner. In the rotated test
            // the width is 540, so each tap lands at (530, 10).
            press(activity, sceneContainer(activity).getWidth() - 10, 10, 0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // The click's effects are posted, and idling for zero runs them before the caller checks
        // the result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
    }

    private void store(Playlist playlist) {
        new PlaylistManager(app).savePlaylist(playlist);
    }

    /** Scenes of one text layer each, showing the scene's name; scene i lasts i + 2 seconds. */
    static Playlist playlist(boolean loop, String... names) {
        Playlist playlist = new Playlist();
        playlist.name = "Test";
        playlist.loop_playlist = loop;
        playlist.scenes = new ArrayList<>();
        for (String name : names) {
            Layer layer = new Layer();
            layer.layer_type = "text";
            layer.content = name;
            Scene scene = new Scene();
            scene.name = name;
            // The duration is stored as text and counted from the scenes already added. For names
            // First and Second it is "2", then "3".
            scene.duration = String.valueOf(playlist.scenes.size() + 2);
            scene.layers = new ArrayList<>(List.of(layer));
            playlist.scenes.add(scene);
        }
        return playlist;
    }
}
