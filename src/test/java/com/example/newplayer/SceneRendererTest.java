/*
 * Drives the scene renderer under Robolectric on a 960×540 dp landscape mdpi screen and reads back
 * the views it adds to the container. cache() copies files from stubs/cms/content into the
 * player's asset cache, so image and video layers find them. The tests fix several behaviours:
 * z-order and visibility of children, halving of layer coordinates and sizes, text styling and
 * gravity, and webpage reloads. They also cover drawing a scene again once its missing file
 * arrives, and a texture surface for video when the container is rotated.
 */
package com.example.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.example.newplayer.model.Layer;
import com.example.newplayer.model.Scene;
import com.example.newplayer.renderer.SceneRenderer;
import com.example.newplayer.storage.AssetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SceneRendererTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AssetManager assets = new AssetManager(app);
    private RelativeLayout container;
    private SceneRenderer renderer;

    @Before
    public void halfTheDesignSize() {
        container = new RelativeLayout(app);
        // The layer values below are all expected at half their size in this 960×540 container,
        // and mdpi keeps one dp equal to one pixel.
        container.setLayoutParams(new ViewGroup.LayoutParams(960, 540));
        renderer = new SceneRenderer(app, container);
    }

    @After
    public void release() {
        // Runs after every test, so whatever the renderer created does not carry over to the next
        // one.
        renderer.cleanup();
    }

    @Test
    public void drawsEachVisibleLayerInZOrderScaledFromTheDesignSize() throws IOException {
        cache("banner.png");
        cache("clip.mp4");
        Layer text = layer("text", "3", 200, 100);
        text.content = "{\"text\": \"Hello\", \"fontSize\": 40, \"color\": \"#FF0000\"}";
        Layer image = layer("image", "1", 0, 0);
        image.filename = "banner.png";
        Layer video = layer("video", "2", 0, 0);
        video.filename = "clip.mp4";
        Layer page = layer("webpage", "4", 0, 0);
        page.url = "http://localhost/page";
        page.reload_interval = "5";
        Layer hidden = layer("text", "5", 0, 0);
        hidden.content = "Hidden";
        hidden.is_visible = "0";

        renderer.renderScene(scene("Scene", text, image, video, page, hidden));

        // Five layers go in, but the one with is_visible "0" is left out. Children follow z_index
        // (image 1, video 2, text 3, webpage 4), not the order in which the layers were listed.
        assertEquals(4, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof ImageView);
        assertTrue(container.getChildAt(1) instanceof PlayerView);
        TextView shown = (TextView) container.getChildAt(2);
        assertEquals("Hello", shown.getText().toString());
        // fontSize 40 comes out as 40 pixels: unlike position and size, it is not halved.
        assertEquals(40f, shown.getTextSize(), 0.01f);
        assertEquals(Color.RED, shown.getCurrentTextColor());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) shown.getLayoutParams();
        // x 200 and y 100 become margins 100 and 50, and the 800×300 size from layer() becomes
        // 400×150.
        assertEquals(List.of(100, 50, 400, 150), List.of(place.leftMargin, place.topMargin, place.width, place.height));
        WebView web = (WebView) container.getChildAt(3);
        assertEquals("http://localhost/page", web.getUrl());
        // With reload_interval "5", ten seconds of looper time should bring two reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void textKeepsItsHorizontalAlignmentAndTakesTheVerticalOne() {
        Layer middle = layer("text", "1", 0, 0);
        middle.content = "Middle";
        middle.verticalAlign = "middle";
        Layer bottom = layer("text", "2", 0, 0);
        bottom.content = "Bottom";
        bottom.textAlign = "right";
        bottom.verticalAlign = "bottom";
        renderer.renderScene(scene("Scene", middle, bottom));
        // Without textAlign, text keeps START, and "middle" adds CENTER_VERTICAL. "right" with
        // "bottom" gives END | BOTTOM.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, ((TextView) container.getChildAt(0)).getGravity());
        assertEquals(Gravity.END | Gravity.BOTTOM, ((TextView) container.getChildAt(1)).getGravity());
    }

    @Test
    public void sceneWithAMissingFileIsDrawnAgainOnTheNextPass() throws IOException {
        Layer image = layer("image", "1", 0, 0);
        image.filename = "banner.png";
        Scene scene = scene("Scene", image);
        renderer.renderScene(scene);
        // banner.png is not cached yet, so the first pass adds nothing.
        assertEquals(0, container.getChildCount());

        cache("banner.png");
        // The same Scene object is rendered again, now with the file cached, and this time it must
        // be drawn.
        renderer.renderScene(scene);
        assertEquals(1, container.getChildCount());
        ImageView drawn = (ImageView) container.getChildAt(0);
        renderer.renderScene(scene);
        // A third pass with nothing changed keeps the very same ImageView instead of building a
        // new one.
        assertSame(drawn, container.getChildAt(0));
    }

    @Test
    public void rotatedContainerPlaysVideoOnATextureView() throws IOException {
        cache("clip.mp4");
        // A container rotated by 270 degrees is the case in which the video surface is expected to
        // be a TextureView.
        container.setRotation(270);
        Layer video = layer("video", "1", 0, 0);
        video.filename = "clip.mp4";
        renderer.renderScene(scene("Scene", video));
        assertTrue(((PlayerView) container.getChildAt(0)).getVideoSurfaceView() instanceof TextureView);
    }

    private void cache(String name) throws IOException {
        // A relative path, resolved against the working directory, so the tests must run from the
        // project root.
        try (InputStream in = new FileInputStream("stubs/cms/content/assets/" + name)) {
            assets.saveAsset(name, in);
        }
    }

    private static Layer layer(String type, String zIndex, int x, int y) {
        Layer layer = new Layer();
        layer.layer_type = type;
        layer.z_index = zIndex;
        layer.x = x;
        layer.y = y;
        // Every layer gets an 800×300 size, given as strings because Layer holds width and height
        // as text.
        layer.width = "800";
        layer.height = "300";
        return layer;
    }

    private static Scene scene(String name, Layer... layers) {
        Scene scene = new Scene();
        scene.name = name;
        scene.layers = new ArrayList<>(List.of(layers));
        return scene;
    }
}
