/*
 * Covers registration, playlist fetch, heartbeat and asset download, and each reduces to one call
 * through the private call method. That method opens an HttpURLConnection on a new thread named
 * after the class. It adds a bearer token when given one and writes any request body as
 * Gson-serialized JSON. It then maps the outcome onto the callback: 401 goes to onInvalidToken,
 * other non-2xx codes and I/O or JSON failures go to onError, and a 2xx body goes to onSuccess,
 * either parsed into the requested type or as the raw stream. PlayerHost finds calls in flight by
 * that thread name.
 */
package com.example.newplayer.api;

import android.util.Log;

import com.example.newplayer.model.HeartbeatRequest;
import com.example.newplayer.model.HeartbeatResponse;
import com.example.newplayer.model.PlaylistResponse;
import com.example.newplayer.model.RegistrationRequest;
import com.example.newplayer.model.RegistrationResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client for the CMS. The server's base address is the system property "player.server"
 * (default http://localhost:8000). Each call runs on a background thread of its own and calls back
 * on that thread; callers switch to the UI thread themselves.
 */
public class PlayerApiClient {
    private static final String TAG = "PlayerApiClient";
    /**
     * A connect or read timeout surfaces as an IOException and reaches onError.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    public interface ApiCallback<T> {
        void onSuccess(T result);

        void onError(String error);

        /**
         * The server rejected the token (HTTP 401).
         */
        default void onInvalidToken() {
            // Unless a caller overrides this method, a 401 is reported through onError with this
            // fixed text.
            onError("Invalid token");
        }
    }

    /**
     * Read once, when the client is constructed. Setting the property later does not affect
     * clients that already exist.
     */
    private final String baseUrl = System.getProperty("player.server", "http://localhost:8000");
    private final Gson gson = new Gson();

    public void registerPlayer(RegistrationRequest request, ApiCallback<RegistrationResponse> callback) {
        call("POST", "/api/player/register", null, request, RegistrationResponse.class, callback);
    }

    public void getPlaylist(String token, ApiCallback<PlaylistResponse> callback) {
        call("GET", "/api/player/playlist", token, null, PlaylistResponse.class, callback);
    }

    public void sendHeartbeat(HeartbeatRequest request, ApiCallback<HeartbeatResponse> callback) {
        // No token is passed, so the heartbeat carries no Authorization header; only the request
        // body reaches the server.
        call("POST", "/api/player/heartbeat", null, request, HeartbeatResponse.class, callback);
    }

    /**
     * Hands the file's bytes to onSuccess as a stream, which is closed once onSuccess returns.
     */
    public void downloadAsset(String filename, String token, ApiCallback<InputStream> callback) {
        String path;
        try {
            // URLEncoder encodes for form data and turns spaces into "+", so those are swapped for
            // "%20" to suit a path. For example, "my clip.mp4" becomes "my%20clip.mp4". A literal
            // "+" in a name is already "%2B" before the swap, and "/" becomes "%2F", so a name
            // stays one path segment.
            path = "/api/player/assets/" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // This is the only outcome reported synchronously on the caller's thread rather than
            // on a background one.
            callback.onError(e.toString());
            return;
        }
        call("GET", path, token, null, InputStream.class, callback);
    }

    private <T> void call(String method, String path, String token, Object body, Class<T> type,
                          ApiCallback<T> callback) {
        // Each request gets a fresh thread, with no pool or limit. The thread name is the same as
        // TAG.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // A null token sends no Authorization header. Registration and heartbeat always
                // pass null.
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Closing the stream completes the request body before the status code is
                    // read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }

                // Sends the request if it has not been sent yet, and blocks until the status line
                // arrives or the read timeout expires.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.w(TAG, method + " " + path + " -> 401");
                    callback.onInvalidToken();
                    return;
                }
                // Any 3xx that HttpURLConnection did not follow itself lands here as an error.
                if (code < 200 || code >= 300) {
                    callback.onError("HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                // The stream is closed as this block exits, so a downloadAsset caller must finish
                // reading inside onSuccess.
                try (InputStream in = connection.getInputStream()) {
                    if (type == InputStream.class) {
                        // type.cast only satisfies the generic signature. This branch is taken
                        // only when the caller asked for InputStream.class.
                        callback.onSuccess(type.cast(in));
                    } else {
                        T result = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
                        // Gson returns null for an empty body or a literal null. That case gets
                        // its own error instead of a null success.
                        if (result == null) {
                            callback.onError("Empty response");
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, method + " " + path + " failed: " + e);
                callback.onError(e.toString());
            } finally {
                // Runs on every path, including the early returns after a 401 or a non-2xx code.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, TAG).start();
    }
}
