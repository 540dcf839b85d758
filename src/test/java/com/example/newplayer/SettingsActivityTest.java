/*
 * Checks the settings screen's first four views by position. They are the player id, a cached-file
 * summary, a clear-cache button, and a reset button that must finish the screen and lead to a new
 * registration on TestCms.
 */
package com.example.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.newplayer.storage.AssetManager;
import com.example.newplayer.storage.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlaylistManager playlistManager = new PlaylistManager(app);

    @Test
    public void showsThePlayerAndItsFilesAndClearsTheCache() {
        playlistManager.saveToken("token", 42);
        AssetManager assets = new AssetManager(app);
        // 2048 zero bytes, which the summary shows as 2 KB.
        assets.saveAsset("banner.png", new ByteArrayInputStream(new byte[2048]));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals("Player ID: 42", text(activity, 0));
        assertEquals("Cached files: 1 (2 KB)\nbanner.png", text(activity, 1));
        view(activity, 2).performClick();
        assertTrue(assets.getCachedAssets().isEmpty());
        // After clearing, the summary updates in place and lists no file names.
        assertEquals("Cached files: 0 (0 KB)", text(activity, 1));
    }

    @Test
    public void resetPlayerMakesThePlayerRegisterAnew() throws Exception {
        try (TestCms cms = new TestCms(0, "{}")) {
            TestCms.register(app);
            String oldToken = playlistManager.getToken();
            ShadowSettings.setCanDrawOverlays(true);
            Robolectric.buildActivity(PlayerActivity.class).setup();
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

            view(activity, 3).performClick();
            assertTrue(activity.isFinishing());
            // TestCms.register already took player id 1 on this server, so id 2 shows the reset
            // registered again.
            TestCms.waitFor(() -> playlistManager.getPlayerId() == 2);
            assertNotEquals(oldToken, playlistManager.getToken());
        }
    }

    private static TextView view(SettingsActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Views are found by index in the first child of the content frame, so reordering the
        // screen's views breaks these tests.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String text(SettingsActivity activity, int index) {
        return view(activity, index).getText().toString();
    }
}
