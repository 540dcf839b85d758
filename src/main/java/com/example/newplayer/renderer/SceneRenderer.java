/*
 * Draws a Scene into a RelativeLayout by turning each visible layer into a positioned child view:
 * an image, a looping video player, a styled text label or a web page. renderScene first works out
 * X and Y scale factors from the container size and the scene's design size, and every layer
 * method then reads those shared factors to place and size its view. Image and video layers whose
 * file is not cached set assetsMissing, which makes the next renderScene call for the same scene
 * rebuild everything instead of returning early. Video players, their views and web views are kept
 * in lists so that releaseActivePlayers can stop and free them before each rebuild and when
 * cleanup is called. All of this touches views, so calls belong on the main thread.
 */
package com.example.newplayer.renderer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.example.newplayer.R;
import com.example.newplayer.model.Layer;
import com.example.newplayer.model.Scene;
import com.example.newplayer.storage.AssetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SceneRenderer {
    private static final String TAG = "SceneRenderer";
    
    private final Context context;
    private final AssetManager assetManager;
    private RelativeLayout sceneContainer;
    /**
     * Scene last rebuilt in full. renderScene compares only its name with the incoming scene to
     * decide whether to skip the rebuild, and cleanup sets it back to null so the next call always
     * rebuilds.
     */
    private Scene currentScene;
    
    // Coordinate scaling factors to match backend dimensions
    private float coordinateScaleX = 1.0f;
    private float coordinateScaleY = 1.0f;
    private float densityScale = 1.0f;
    
    // Track active players for proper release
    private final List<ExoPlayer> activePlayers = new ArrayList<>();
    private final List<PlayerView> activePlayerViews = new ArrayList<>();
    /**
     * WebViews created by renderWebpageLayer. Being in this list is also what a pending reload
     * task checks before it reloads, so clearing the list ends every reload loop.
     */
    private final List<WebView> activeWebViews = new ArrayList<>();
    /**
     * Bound to the main looper, so reload tasks run on the UI thread where WebView calls must
     * happen. In this class it carries only those reload tasks, which lets releaseActivePlayers
     * cancel all of them with one call.
     */
    private final Handler reloadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the image and video layer methods when a file is not cached yet, and reset at the
     * start of each full render. While it is true, a call with the same scene name rebuilds
     * instead of keeping the current views.
     */
    private boolean assetsMissing = false;
    
    /**
     * Only stores its arguments, creates the asset lookup and logs the display metrics. The scale
     * factors stay at 1.0 until renderScene measures the container.
     */
    public SceneRenderer(Context context, RelativeLayout sceneContainer) {
        this.context = context;
        this.assetManager = new AssetManager(context);
        this.sceneContainer = sceneContainer;
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Log.d(TAG, "SceneRenderer initialized - Display: " + metrics.widthPixels + "x" + metrics.heightPixels + 
              ", Density: " + metrics.density + ", Using density scale: " + densityScale);
    }
    
    /**
     * Either returns early, leaving the current views in place, or tears down every tracked player
     * and view and rebuilds the container from the scene's layers in z-index order. The scale
     * factors are recomputed before the same-scene check, so they are fresh for the layer methods
     * called at the end.
     */
    public void renderScene(Scene scene) {
        Log.d(TAG, "Rendering scene: " + scene.name);
        
        // Get actual container dimensions to match backend scene size
        // Use layout params to get the exact dimensions we want to match
        ViewGroup.LayoutParams containerLayoutParams = sceneContainer.getLayoutParams();
        // An explicit positive width in the layout params wins over the measured width.
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so they fall back to getWidth,
        // which is still 0 before the first layout pass.
        int containerWidth = (containerLayoutParams != null && containerLayoutParams.width > 0) 
            ? containerLayoutParams.width 
            : sceneContainer.getWidth();
        int containerHeight = (containerLayoutParams != null && containerLayoutParams.height > 0) 
            ? containerLayoutParams.height 
            : sceneContainer.getHeight();
        
        int designWidth = scene.getDesignWidth();
        int designHeight = scene.getDesignHeight();
        
        Log.d(TAG, "Scene container dimensions: " + containerWidth + "x" + containerHeight);
        
        // Example: a 1280x720 container with a 1920x1080 design gives 0.6667 on both axes. If
        // either side measures 0, the factors keep the values from the previous call, which is 1.0
        // on the first call.
        if (containerWidth != 0 && containerHeight != 0) {
            // Calculate scaling factors to match backend design resolution with actual container size
            coordinateScaleX = (float) containerWidth / designWidth;
            coordinateScaleY = (float) containerHeight / designHeight;
            
            Log.d(TAG, "Coordinate scaling - Design: " + designWidth + "x" + designHeight + 
                  ", Actual: " + containerWidth + "x" + containerHeight);
            Log.d(TAG, "Scaling factors - X: " + coordinateScaleX + ", Y: " + coordinateScaleY);
            
            // Log if scaling is needed
            if (coordinateScaleX != 1.0f || coordinateScaleY != 1.0f) {
                Log.i(TAG, "Applying coordinate scaling to match container size");
            }
        } else {
            Log.w(TAG, "Scene container dimensions are 0 - layout may not be complete");
        }
        
        // Check if this is a scene change or same scene update
        if (currentScene != null && scene.name.equals(currentScene.name) && !assetsMissing) {
            Log.d(TAG, "Same scene, keeping existing players");
            return;
        }
        
        // Scene is changing or assets are missing, release all active players
        Log.d(TAG, "Scene changed, releasing existing players");
        // Players and web views are stopped, destroyed and detached first. removeAllViews then
        // drops the remaining text and image views.
        releaseActivePlayers();
        sceneContainer.removeAllViews();
        currentScene = scene;
        
        // Set background color
        if (scene.background_color != null) {
            try {
                int color = Color.parseColor(scene.background_color);
                sceneContainer.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid background color: " + scene.background_color);
                sceneContainer.setBackgroundColor(Color.BLACK);
            }
        }
        
        // Sort layers by z-index
        scene.layers.sort((a, b) -> Integer.compare(a.getZIndex(), b.getZIndex()));
        
        Log.d(TAG, "*** RENDERING SCENE: " + scene.name + " with " + scene.layers.size() + " layers ***");
        
        // Reset before the layers run, so only misses from this pass count. Any image or video
        // layer without a cached file sets it again.
        assetsMissing = false;
        
        // Render each layer
        for (Layer layer : scene.layers) {
            // The sort above reorders scene.layers in place by ascending z-index. Since a
            // RelativeLayout draws later children over earlier ones, layers with a higher z-index
            // end up on top, and layers with equal values keep their list order.
            renderLayer(layer);
        }
    }
    
    /**
     * Invisible layers add no view. The layer_type string chooses the renderer, and unknown types
     * are only logged.
     */
    private void renderLayer(Layer layer) {
        Log.d(TAG, "Processing layer " + layer.id + " of type: " + layer.layer_type);

        if (!layer.isVisible()) {
            Log.d(TAG, "Skipping invisible layer: " + layer.id);
            return;
        }
        
        switch (layer.layer_type) {
            case "image":
                renderImageLayer(layer);
                break;
            case "video":
                renderVideoLayer(layer);
                break;
            case "text":
                renderTextLayer(layer);
                break;
            case "webpage":
                renderWebpageLayer(layer);
                break;
            default:
                Log.w(TAG, "Unknown layer type: " + layer.layer_type);
                break;
        }
    }
    
    /**
     * Builds one TextView, styles it from the layer's text properties, places it with the shared
     * scale factors and adds it to the container. If the content is null or only whitespace,
     * nothing is added.
     */
    private void renderTextLayer(Layer layer) {
        TextView textView = new TextView(context);
        Log.d(TAG, "=== RENDERING TEXT LAYER " + layer.id + " ===");
        
        String text = layer.getContent();
        Log.d(TAG, "Text layer content: " + text);
        
        if (text == null || text.trim().isEmpty()) {
            Log.w(TAG, "Text layer has no content, skipping");
            return;
        }
        
        Log.d(TAG, "Text Properties for Layer " + layer.id + ":");
        Log.d(TAG, "  - text: " + text);
        Log.d(TAG, "  Raw coordinate strings - x: '" + layer.x + "' / position_x: '" + layer.position_x + "'");
        Log.d(TAG, "  Raw coordinate strings - y: '" + layer.y + "' / position_y: '" + layer.position_y + "'");
        Log.d(TAG, "  Raw dimension strings - width: '" + layer.width + "' / height: '" + layer.height + "'");
        Log.d(TAG, "  Parsed values - x: " + layer.getX() + ", y: " + layer.getY() + ", width: " + layer.getWidth() + ", height: " + layer.getHeight());
        Log.d(TAG, "  - fontSize: " + layer.getFontSize());
        Log.d(TAG, "  - fontFamily: " + layer.getFontFamily());
        Log.d(TAG, "  - fontWeight: " + layer.getFontWeight());
        Log.d(TAG, "  - fontStyle: " + layer.getFontStyle());
        Log.d(TAG, "  - textAlign: " + layer.getTextAlign());
        Log.d(TAG, "  - verticalAlign: " + layer.getVerticalAlign());
        Log.d(TAG, "  - lineHeight: " + layer.getLineHeight());
        Log.d(TAG, "  - letterSpacing: " + layer.getLetterSpacing());
        Log.d(TAG, "  - textDecoration: " + layer.getTextDecoration());
        Log.d(TAG, "  - textShadow: " + layer.getTextShadow());
        Log.d(TAG, "  - color: " + layer.getColor());
        Log.d(TAG, "  - backgroundColor: " + layer.getBackgroundColor());
        Log.d(TAG, "  - z_index: " + layer.getZIndex());
        Log.d(TAG, "  - opacity: " + layer.getOpacity());
        Log.d(TAG, "  - rotation: " + layer.getRotation());
        
        textView.setText(text);
        
        // Set font size
        Integer fontSize = layer.getFontSize();
        if (fontSize != null && fontSize > 0) {
            // The size is taken as sp and is not multiplied by the coordinate scale factors, so
            // text keeps its size when the container shrinks. Null, zero or negative sizes fall
            // back to 24.
            textView.setTextSize(fontSize);
        } else {
            textView.setTextSize(24); // Default
        }
        
        // Set text color
        String color = layer.getColor();
        // A missing or unparsable color gives white text.
        if (color != null && !color.isEmpty()) {
            try {
                textView.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid text color: " + color);
                textView.setTextColor(Color.WHITE);
            }
        } else {
            textView.setTextColor(Color.WHITE);
        }
        
        // Set font family and style
        String fontFamily = layer.getFontFamily();
        String fontWeight = layer.getFontWeight();
        String fontStyle = layer.getFontStyle();
        
        int typefaceStyle = Typeface.NORMAL;
        // Only the exact lowercase words "bold" and "italic" are recognised; for example "700" or
        // "Bold" stays normal. When both are given, the style becomes BOLD_ITALIC.
        if ("bold".equals(fontWeight)) {
            typefaceStyle = Typeface.BOLD;
        }
        if ("italic".equals(fontStyle)) {
            typefaceStyle = typefaceStyle == Typeface.BOLD ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
        }
        
        if (fontFamily != null && !fontFamily.isEmpty()) {
            Typeface typeface = Typeface.create(fontFamily, typefaceStyle);
            textView.setTypeface(typeface);
        } else {
            Typeface typeface = Typeface.create(Typeface.DEFAULT, typefaceStyle);
            textView.setTypeface(typeface);
        }
        
        // Set background color
        String backgroundColor = layer.getBackgroundColor();
        // An empty value, "transparent" or an unparsable color adds no background, so the
        // container shows through.
        if (backgroundColor != null && !backgroundColor.isEmpty() && !backgroundColor.equals("transparent")) {
            try {
                textView.setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid background color: " + backgroundColor);
            }
        }
        
        // Set text alignment
        String textAlign = layer.getTextAlign();
        // Sets both the alignment and the horizontal gravity. Any value other than "center" or
        // "right", including null, aligns to the start.
        if ("center".equals(textAlign)) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if ("right".equals(textAlign)) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            textView.setGravity(Gravity.END);
        } else {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            textView.setGravity(Gravity.START);
        }
        
        // Set vertical alignment
        String verticalAlign = layer.getVerticalAlign();
        // Only the horizontal part is kept: setGravity above already added an implicit TOP, which
        // would otherwise be OR-ed with the vertical flag.
        int currentGravity = textView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        // Any value other than "middle" or "bottom", including null, keeps the text at the top.
        if ("middle".equals(verticalAlign)) {
            textView.setGravity(currentGravity | Gravity.CENTER_VERTICAL);
        } else if ("bottom".equals(verticalAlign)) {
            textView.setGravity(currentGravity | Gravity.BOTTOM);
        } else {
            textView.setGravity(currentGravity | Gravity.TOP);
        }
        
        // Set line height
        Float lineHeight = layer.getLineHeight();
        if (lineHeight != null && lineHeight > 0) {
            // The value is used as a multiplier with no extra spacing added, so 1.5 gives lines
            // one and a half times their normal height.
            textView.setLineSpacing(0, lineHeight);
        }
        
        // Set letter spacing
        Integer letterSpacing = layer.getLetterSpacing();
        if (letterSpacing != null) {
            // setLetterSpacing takes ems, and the value is read as thousandths of an em, so 50
            // becomes 0.05 em. Dividing by 1000f keeps small values from being truncated to 0.
            textView.setLetterSpacing(letterSpacing / 1000f);
        }
        
        // Set text decoration
        String textDecoration = layer.getTextDecoration();
        // Only one decoration is applied. The flag is OR-ed into the existing paint flags so the
        // flags already set stay in place.
        if ("underline".equals(textDecoration)) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else if ("line-through".equals(textDecoration)) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        // Set text shadow
        String textShadow = layer.getTextShadow();
        // The shadow string's contents are not parsed. Any non-null value other than "none" gives
        // the same black shadow with radius 2, offset 2,2.
        if (textShadow != null && !textShadow.equals("none")) {
            // Simple shadow implementation - could be enhanced
            textView.setShadowLayer(2, 2, 2, Color.BLACK);
        }
        
        // Set layout parameters with proper scaling to match backend positioning
        int layerX = layer.getX();
        int layerY = layer.getY();
        int layerW = layer.getWidth();
        int layerH = layer.getHeight();
        
        // Apply coordinate scaling to match exact positions and sizes
        int scaledX = Math.round(layerX * coordinateScaleX);
        int scaledY = Math.round(layerY * coordinateScaleY);
        // Example at a scale of 0.6667: x 300 becomes 200, and a width of 12 rounds to 8 and is
        // then raised to the 10 pixel minimum.
        int width = Math.max(Math.round(layerW * coordinateScaleX), 10);
        int height = Math.max(Math.round(layerH * coordinateScaleY), 10);
        
        // This only logs a warning; the values are still treated as pixels and scaled the same
        // way.
        if (layerX <= 100 && layerY <= 100 && layerW <= 100 && layerH <= 100) {
            // Looks like percentages instead of pixels
            Log.w(TAG, "Coordinates appear to be percentages - scaling may not be appropriate");
        }
        
        // Add size info for debug
        Log.d(TAG, "Layer positioning debug:");
        Log.d(TAG, "  Raw values - X: " + layerX + ", Y: " + layerY + ", W: " + layerW + ", H: " + layerH);
        Log.d(TAG, "  Scaling factors - X: " + coordinateScaleX + ", Y: " + coordinateScaleY);
        Log.d(TAG, "  Scaled values - X: " + scaledX + ", Y: " + scaledY + ", W: " + width + ", H: " + height);
        Log.d(TAG, "  Container size: " + sceneContainer.getWidth() + "x" + sceneContainer.getHeight());
        
        if (scaledX < 0 || scaledY < 0) {
            Log.w(TAG, "Negative coordinates detected - X: " + scaledX + ", Y: " + scaledY);
        }
        
        if (scaledX > 2000 || scaledY > 2000) {
            Log.w(TAG, "Very large coordinates detected - X: " + scaledX + ", Y: " + scaledY);
        }
        
        // No alignment rules are added, so RelativeLayout places the view at the container's
        // top-left corner offset by these margins.
        RelativeLayout.LayoutParams textParams = 
            new RelativeLayout.LayoutParams(width, height);
        textParams.leftMargin = scaledX;
        textParams.topMargin = scaledY;
        
        // Opacity and rotation are applied unscaled, and the rotation pivot is the view's center
        // by default.
        textView.setAlpha(layer.getOpacity());
        textView.setRotation(layer.getRotation());
        
        sceneContainer.addView(textView, textParams);
        Log.d(TAG, "=== TEXT LAYER " + layer.id + " RENDERED SUCCESSFULLY ===");
    }
    
    /**
     * Shows a cached image file stretched to the layer's scaled rectangle. It returns without
     * adding a view when there is no filename, and also when the file is not cached, in which case
     * it marks assets as missing.
     */
    private void renderImageLayer(Layer layer) {
        String filename = layer.getFilename();
        Log.d(TAG, "Rendering image layer - ID: " + layer.id + ", filename: " + filename + ", asset_id: " + layer.asset_id);
        Log.d(TAG, "Layer raw data - position_x: '" + layer.position_x + "', position_y: '" + layer.position_y + "', width: '" + layer.width + "', height: '" + layer.height + "'");
        Log.d(TAG, "Layer parsed values - X: " + layer.getX() + ", Y: " + layer.getY() + ", Width: " + layer.getWidth() + ", Height: " + layer.getHeight());
        
        // A missing filename does not set assetsMissing, so it never triggers a rebuild on its
        // own.
        if (filename == null) {
            Log.w(TAG, "Image layer missing filename/asset_id - Layer ID: " + layer.id);
            return;
        }
        
        boolean isCached = assetManager.isAssetCached(filename);
        File assetFile = assetManager.getAssetFile(filename);
        
        Log.d(TAG, "Asset check - File: " + filename + ", Cached: " + isCached + ", Exists: " + assetFile.exists() + 
              ", Size: " + (assetFile.exists() ? assetFile.length() : "N/A") + ", Path: " + assetFile.getAbsolutePath());
        
        // No placeholder is drawn. The missing flag makes the next renderScene call rebuild this
        // scene, so the image can appear once its file is cached.
        if (!isCached) {
            Log.w(TAG, "Image asset not cached: " + filename + " - Layer ID: " + layer.id);
            assetsMissing = true;
            return;
        }
        
        ImageView imageView = new ImageView(context);
        
        // Load image from file
        Log.d(TAG, "Creating ImageView for layer " + layer.id + " - Position: (" + layer.getX() + "," + layer.getY() + ") - Size: " + layer.getWidth() + "x" + layer.getHeight() + 
              " - Opacity: " + layer.getOpacity() + " - Rotation: " + layer.getRotation() + " - Z-index: " + layer.getZIndex());
        // Loads the file through a file URI. FIT_XY below then stretches the image to the view
        // without keeping its aspect ratio.
        imageView.setImageURI(Uri.fromFile(assetFile));
        
        // Set scale type to match the expected behavior (stretch to fit the layer dimensions)
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // Set layout parameters with proper scaling to match backend positioning
        int layerX = layer.getX();
        int layerY = layer.getY();
        int layerW = layer.getWidth();
        int layerH = layer.getHeight();
        
        // Apply coordinate scaling to match exact positions and sizes
        int scaledX = Math.round(layerX * coordinateScaleX);
        int scaledY = Math.round(layerY * coordinateScaleY);
        int width = Math.max(Math.round(layerW * coordinateScaleX), 10);
        int height = Math.max(Math.round(layerH * coordinateScaleY), 10);
        
        // Create layout params with explicit sizing
        RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = scaledX;
        params.topMargin = scaledY;
        
        Log.d(TAG, "ImageView scaled params - Position: (" + params.leftMargin + "," + params.topMargin + ") - Size: " + 
              params.width + "x" + params.height + " - Density: " + densityScale);
        
        // Ensure the ImageView has a valid size before adding it
        if (params.width > 0 && params.height > 0) {
            Log.d(TAG, "Container size info - adding ImageView to container");
        } else {
            Log.e(TAG, "Invalid image dimensions: " + params.width + "x" + params.height + " - Skipping layer " + layer.id);
            return;
        }
        
        // The view is added after the smaller layers have been added and before the larger ones,
        // following the z-index order set in renderScene.
        imageView.setAlpha(layer.getOpacity());
        imageView.setRotation(layer.getRotation());
        
        sceneContainer.addView(imageView, params);
        Log.d(TAG, "ImageView added to container for layer " + layer.id);
    }
    
    /**
     * Creates a looping ExoPlayer for a cached video file, binds it to a PlayerView, registers
     * both for release and adds the view at the layer's scaled position. Missing files set
     * assetsMissing and add nothing.
     */
    private void renderVideoLayer(Layer layer) {
        String filename = layer.getFilename();
        Log.d(TAG, "Rendering video layer - ID: " + layer.id + ", filename: " + filename);
        Log.d(TAG, "Video layer raw data - position_x: '" + layer.position_x + "', position_y: '" + layer.position_y + "', width: '" + layer.width + "', height: '" + layer.height + "'");
        Log.d(TAG, "Video layer parsed values - X: " + layer.getX() + ", Y: " + layer.getY() + ", Width: " + layer.getWidth() + ", Height: " + layer.getHeight());
        
        if (filename == null) {
            Log.w(TAG, "Video layer missing filename/asset_id");
            return;
        }
        
        // Same rule as for images: an uncached file marks the scene for rebuild and skips the
        // layer.
        if (!assetManager.isAssetCached(filename)) {
            Log.w(TAG, "Video asset not cached: " + filename);
            assetsMissing = true;
            return;
        }
        
        // A SurfaceView-backed player view is composited separately and does not follow the
        // container's rotation, which is why the rotated case uses the TextureView layout. That
        // layout is inflated with attachToRoot false, so it is only added by the addView call
        // further down with the scaled params.
        PlayerView playerView;
        // Use TextureView-based layout when scene is rotated
        if (sceneContainer.getRotation() != 0) {
            // Build playerView with TextureView surface
            playerView = (PlayerView) LayoutInflater.from(context)
                    .inflate(R.layout.player_view_texture, sceneContainer, false);
        } else {
            // Default surface view path for unrotated scenes
            playerView = new PlayerView(context);
        }
        // No controls and no buffering spinner are shown; the black shutter covers the view until
        // the first frame is drawn.
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerView.setShutterBackgroundColor(Color.BLACK); // Black background instead of transparent
        playerView.setKeepScreenOn(false); // Don't keep screen on
        
        // Create ExoPlayer with custom buffering configuration
        ExoPlayer player = new ExoPlayer.Builder(context)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    15000,  // minBufferMs - Buffer for 15 seconds minimum
                    60000,  // maxBufferMs - Buffer up to 60 seconds maximum  
                    2500,   // bufferForPlaybackMs - Start playing with 2.5 seconds buffered
                    5000    // bufferForPlaybackAfterRebufferMs - Resume with 5 seconds after rebuffer
                )
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build())
            .build();
        
        playerView.setPlayer(player);
        
        // Track the player for proper release later
        activePlayers.add(player);
        // Both lists are filled as soon as the player exists, so releaseActivePlayers reaches this
        // player on the next scene change or cleanup.
        activePlayerViews.add(playerView);
        
        // Create media item from the cached asset file
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(assetManager.getAssetFile(filename)));
        // The same MediaItem instance is reused by the error handler below to restart playback.
        player.setMediaItem(mediaItem);
        
        // Loop the video
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        
        // Add error handling and recovery
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Recovery stops the player, clears its items, sets the same file again, prepares
                // it and plays, so playback restarts from the beginning. This runs again on each
                // later error.
                Log.e(TAG, "Video playback error for " + filename + ": " + error.getMessage());
                
                // Don't immediately give up - clear and retry the video
                player.stop();
                player.clearMediaItems();
                player.setMediaItem(mediaItem);
                player.prepare();
                player.play();
            }
            
            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d(TAG, "Video playback state changed to: " + state + " for " + filename);
                if (state == Player.STATE_ENDED) {
                    Log.d(TAG, "Video ended, should loop automatically");
                }
            }
        });
        
        // Loading and playback start here, before the view has been added to the container.
        player.prepare();
        // Start playing immediately
        player.play();
        
        // Set layout parameters with proper scaling to match backend positioning
        int layerX = layer.getX();
        int layerY = layer.getY();
        int layerW = layer.getWidth();
        int layerH = layer.getHeight();
        
        // Apply coordinate scaling to match exact positions and sizes
        int scaledX = Math.round(layerX * coordinateScaleX);
        int scaledY = Math.round(layerY * coordinateScaleY);
        int width = Math.max(Math.round(layerW * coordinateScaleX), 10);
        int height = Math.max(Math.round(layerH * coordinateScaleY), 10);
        
        RelativeLayout.LayoutParams videoParams = 
            new RelativeLayout.LayoutParams(width, height);
        videoParams.leftMargin = scaledX;
        videoParams.topMargin = scaledY;
        
        Log.d(TAG, "VideoView scaled params - Position: (" + videoParams.leftMargin + "," + videoParams.topMargin + ") - Size: " + 
              videoParams.width + "x" + videoParams.height + " - Density: " + densityScale);
        
        // Validate video dimensions before adding
        if (videoParams.width > 0 && videoParams.height > 0) {
            // Opacity and rotation apply to the whole PlayerView, including its black shutter.
            playerView.setAlpha(layer.getOpacity());
            playerView.setRotation(layer.getRotation());
            
            sceneContainer.addView(playerView, videoParams);
        } else {
            Log.e(TAG, "Invalid video dimensions: " + videoParams.width + "x" + videoParams.height + " - Skipping layer " + layer.id);
            return;
        }
    }
    
    /**
     * Adds a WebView that loads the layer's URL and, when an interval is set, reloads it on a
     * repeating timer. A missing URL, or a device where WebView cannot be created, skips the
     * layer.
     */
    private void renderWebpageLayer(Layer layer) {
        if (layer.url == null || layer.url.isEmpty()) {
            Log.w(TAG, "Webpage layer " + layer.id + " has no URL");
            return;
        }

        WebView webView;
        try {
            // The WebView constructor can throw when no WebView provider is available, so any
            // exception skips the layer without adding a view.
            webView = new WebView(context);
        } catch (Exception e) {
            Log.e(TAG, "WebView is not available on this device", e);
            return;
        }

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the page's scripts. Media may start without a
        // user tap, since the screen has no player controls.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Together these lay the page out at its own viewport width and zoom it out to fit the
        // view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.loadUrl(layer.url);
        // Tracked before the reload task is scheduled, because the task checks this list each time
        // it runs.
        activeWebViews.add(webView);

        int reloadIntervalSeconds = layer.getReloadIntervalSeconds();
        if (reloadIntervalSeconds > 0) {
            // Periodically reload while the web view is still active
            Runnable reloadTask = new Runnable() {
                @Override
                public void run() {
                    // Stops the loop once releaseActivePlayers has cleared the list, even if a
                    // task was already running when it cancelled the pending callbacks.
                    if (!activeWebViews.contains(webView)) {
                        return;
                    }
                    Log.d(TAG, "Reloading webpage layer " + layer.id + ": " + layer.url);
                    webView.reload();
                    // Reschedules itself after each reload. The 1000L multiplier keeps the math in
                    // long: for example, 3,000,000 seconds is 3,000,000,000 ms, which is above the
                    // int maximum of 2,147,483,647.
                    reloadHandler.postDelayed(this, reloadIntervalSeconds * 1000L);
                }
            };
            // The first reload comes one full interval after the initial load. An interval of 0 or
            // less schedules nothing.
            reloadHandler.postDelayed(reloadTask, reloadIntervalSeconds * 1000L);
        }

        int layerX = layer.getX();
        int layerY = layer.getY();
        int layerW = layer.getWidth();
        int layerH = layer.getHeight();
        // Same scaling and 10 pixel minimum as the other layer types.
        int scaledX = Math.round(layerX * coordinateScaleX);
        int scaledY = Math.round(layerY * coordinateScaleY);
        int width = Math.max(Math.round(layerW * coordinateScaleX), 10);
        int height = Math.max(Math.round(layerH * coordinateScaleY), 10);

        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(width, height);
        webParams.leftMargin = scaledX;
        webParams.topMargin = scaledY;
        webView.setAlpha(layer.getOpacity());
        webView.setRotation(layer.getRotation());

        sceneContainer.addView(webView, webParams);
        Log.d(TAG, "Webpage layer " + layer.id + " added: " + layer.url +
              " (reload every " + reloadIntervalSeconds + "s)");
    }

    /**
     * Frees everything the video and web page layers created and empties the tracking lists. Each
     * item sits in its own try block, so one failure is logged and the rest are still released.
     * Text and image views are not touched here; renderScene removes them with removeAllViews.
     */
    private void releaseActivePlayers() {
        Log.d(TAG, "Releasing " + activePlayers.size() + " active players and " + activePlayerViews.size() + " player views");
        
        // Release all active players
        for (ExoPlayer player : activePlayers) {
            if (player != null) {
                try {
                    // Stops playback and drops the media before release frees the player's
                    // decoders and threads.
                    player.stop();
                    player.clearMediaItems();
                    player.release();
                } catch (Exception e) {
                    Log.w(TAG, "Error releasing player", e);
                }
            }
        }
        activePlayers.clear();
        
        // Clear player views
        for (PlayerView playerView : activePlayerViews) {
            if (playerView != null) {
                try {
                    // Detaches the released player before the view is removed from the container.
                    playerView.setPlayer(null);
                    if (playerView.getParent() != null) {
                        sceneContainer.removeView(playerView);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error releasing player view", e);
                }
            }
        }
        activePlayerViews.clear();
        // Cancels every pending reload before the WebViews are destroyed, so no reload runs on a
        // destroyed view.
        reloadHandler.removeCallbacksAndMessages(null);

        for (WebView webView : activeWebViews) {
            try {
                // Each view is detached from the container before destroy is called on it.
                if (webView.getParent() != null) {
                    sceneContainer.removeView(webView);
                }
                webView.stopLoading();
                webView.destroy();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing web view", e);
            }
        }
        // With the list empty, any reload task that still runs fails the membership check and
        // stops.
        activeWebViews.clear();
        
        // Force garbage collection to help release resources
        System.gc();
    }
    
    /**
     * Frees players, player views and web views, and forgets the current scene so the next
     * renderScene call rebuilds even for the same scene name. Text and image views stay in the
     * container until that next rebuild.
     */
    public void cleanup() {
        releaseActivePlayers();
        currentScene = null;
    }
}
