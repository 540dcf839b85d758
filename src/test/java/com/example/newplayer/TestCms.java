/*
 * Test helper that builds a temporary content folder, starts the CMS server on it, and sets the
 * player.server system property to that server's port. register gets a token through the player's
 * own PlayerApiClient, and waitFor polls a condition while idling the main looper. Tests add
 * routes through the exposed server or rewrite files under content, and close() stops the server.
 */
package com.example.newplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.newplayer.api.PlayerApiClient;
import com.example.newplayer.model.RegistrationRequest;
import com.example.newplayer.model.RegistrationResponse;
import com.example.newplayer.storage.PlaylistManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cms.CmsServer;

/** The CMS stand-in, in-process on the given port with the given playlist.json; the player points at it. */
final class TestCms implements AutoCloseable {
    final Path content;
    final HttpServer server;

    TestCms(int port, String playlistJson) throws IOException {
        content = Files.createTempDirectory("cms");
        Files.createDirectories(content.resolve("assets"));
        Files.writeString(content.resolve("playlist.json"), playlistJson);
        // Only banner.png is copied; a test that needs another file must serve it itself.
        Files.copy(Paths.get("stubs/cms/content/assets/banner.png"), content.resolve("assets/banner.png"));
        server = CmsServer.start(port, content);
        // Reading the port back from the started server resolves port 0 to the port actually
        // bound.
        pointPlayerAt(server.getAddress().getPort());
    }

    static void pointPlayerAt(int port) {
        // A system property applies to the whole process and outlasts this server; each new
        // TestCms overwrites it.
        System.setProperty("player.server", "http://localhost:" + port);
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed before returning, so the port
        // is only likely to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Registers through the player's own client and stores the token as the player does. */
    static void register(Context context) {
        PlaylistManager playlistManager = new PlaylistManager(context);
        new PlayerApiClient().registerPlayer(new RegistrationRequest("Test", "960x540", "landscape", "", "UTC", "1.0.0"),
                new PlayerApiClient.ApiCallback<RegistrationResponse>() {
                    @Override
                    public void onSuccess(RegistrationResponse response) {
                        playlistManager.saveToken(response.token, response.player_id);
                    }

                    @Override
                    public void onError(String error) {
                        // Any refusal from the CMS fails the test.
                        throw new AssertionError(error);
                    }
                });
        waitFor(playlistManager::isRegistered);
    }

    /** Runs the main looper until the condition holds, giving other threads real time. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of about 20 ms each, so roughly ten seconds before timing out.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
        // One last idle runs main-thread work queued by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }
}
