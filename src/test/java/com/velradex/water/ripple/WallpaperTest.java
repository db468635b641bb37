/*
 * Tests RippleScene's water grid and the MainWallpaper service under Robolectric. setUp builds a
 * fresh 480x800 scene with touch and random ripples on, because those switches are static and some
 * tests turn them off. Helpers sum the grid's absolute heights and build a scene subclass that
 * only records drop sizes. startWallpaper, which StartApp also uses, runs the engine's lifecycle
 * calls in picker order. Grid indexes are row * 49 + column: at 480 px wide there are columns + 1
 * = 49 points per row.
 */
package com.velradex.water.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private Context context;
    private RippleScene scene;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RippleScene.touchRippleEnabled = true;
        RippleScene.randomRippleEnabled = true;
        scene = new RippleScene(context);
        // The assertions below place (240, 400) at row 40, column 24. That is 10 px per cell, with
        // rows counted from the bottom edge.
        scene.resize(480, 800);
    }

    private static float energy(RippleScene scene) {
        float sum = 0;
        // Absolute values make troughs and crests both count, so only a flat grid gives exactly 0.
        for (float height : scene.current) {
            sum += Math.abs(height);
        }
        return sum;
    }

    /** Starts the service and an engine on a surface of the given size, as the wallpaper picker does. */
    static WallpaperService.Engine startWallpaper(int width, int height) {
        MainWallpaper service = Robolectric.setupService(MainWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The order matters: create, surface created, surface changed to the given size (1 is the
        // pixel format), then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void wallpaperStartsWithSavedBackgroundAndRenders() throws Exception {
        // The stored value "4" is expected to select bg5.jpg below.
        context.getSharedPreferences("photo_in_water_settings", 0).edit().putString("bg_value", "4").commit();
        WallpaperService.Engine engine = startWallpaper(480, 800);
        // Polls for up to 500 x 10 ms and stops as soon as three frames are drawn.
        for (int i = 0; i < 500 && Gdx.graphics.getFrameId() < 3; i++) {
            Thread.sleep(10);
        }
        assertTrue(Gdx.graphics.getFrameId() >= 3);
        assertEquals("bg5.jpg", RippleScene.backgroundFile);
        assertNotNull(RippleScene.renderer);
        assertSame(RippleScene.renderer, Gdx.input.getInputProcessor());
        // Reads the engine's private window flags. FLAG_NOT_TOUCHABLE must be clear or the window
        // would get no touches.
        int windowFlags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(1000, RippleScene.camera.viewportHeight, 0);
        assertEquals(150, RippleScene.camera.position.z, 0);

        File photo = new File(context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a blank 30x50 PNG into the files folder as the chosen photo.
            Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.getSharedPreferences("photo_in_water_settings", 0).edit()
                .putBoolean("checkboxPref", true).putString(MainWallpaper.imageKey, photo.getPath()).commit();
        // Cleared so that the width check proves the new engine loaded the photo itself.
        RippleScene.customBitmap = null;
        // Only onCreateEngine runs, so the photo must load there, before any surface exists.
        Robolectric.setupService(MainWallpaper.class).onCreateEngine();
        assertEquals(30, RippleScene.customBitmap.getWidth());
        assertTrue(RippleScene.customImageEnabled);
    }

    @Test
    public void touchesDropOnlyWhileEnabled() {
        RippleScene.rippleSize = 2;
        RippleScene.touchRippleEnabled = false;
        scene.touchDown(240, 400, 0, 0);
        // With touch ripples off, a press leaves the grid flat.
        assertEquals(0, energy(scene), 0);
        RippleScene.touchRippleEnabled = true;
        // A drag drops a ripple just as a press does. The centre goes negative, so a drop pushes
        // the water down.
        scene.touchDragged(240, 400, 0);
        assertTrue(scene.current[40 * 49 + 24] < 0);
        // Screen y runs down, the grid's rows up.
        scene.touchDown(48, 760, 0, 0);
        // A touch at (48, 760) is 40 px above the bottom, so it lands in row 4. x = 48 is 4.8
        // cells, which the test expects at column 5.
        assertTrue(scene.current[4 * 49 + 5] < 0);
    }

    /** A scene that notes the size of each drop instead of making it. */
    private RippleScene recording(List<Integer> sizes) {
        // Overriding drop leaves the grid alone and records only the size argument.
        RippleScene recording = new RippleScene(context) {
            @Override
            void drop(int column, int row, int size) {
                sizes.add(size);
            }
        };
        recording.resize(480, 800);
        return recording;
    }

    @Test
    public void randomDropsFollowCountAndSize() {
        List<Integer> sizes = new ArrayList<>();
        RippleScene recording = recording(sizes);
        RippleScene.rippleCount = 3;
        RippleScene.randomRippleSize = 5;
        // Half an interval drops nothing. Once the elapsed time reaches DROP_INTERVAL, rippleCount
        // drops of randomRippleSize are made: 3 of size 5.
        recording.update(RippleScene.DROP_INTERVAL / 2);
        assertEquals(0, sizes.size());
        recording.update(RippleScene.DROP_INTERVAL / 2);
        assertEquals(List.of(5, 5, 5), sizes);
        RippleScene.randomRippleEnabled = false;
        // With random ripples off, even two full intervals drop nothing.
        recording.update(RippleScene.DROP_INTERVAL * 2);
        assertEquals(3, sizes.size());
    }

    @Test
    public void shakingDropsRipplesOnlyWhileOn() {
        List<Integer> sizes = new ArrayList<>();
        RippleScene recording = recording(sizes);
        RippleScene.rippleCount = 2;
        RippleScene.rippleSize = 4;
        RippleScene.rippleShakingEnabled = true;
        // A sideways reading of (0, 0.5) with 9.8 on the third axis drops nothing. (12, 3) drops
        // rippleCount ripples of rippleSize, the touch size, not randomRippleSize.
        recording.shake(0, 0.5f, 9.8f);
        assertEquals(0, sizes.size());
        recording.shake(12, 3, 9.8f);
        assertEquals(List.of(4, 4), sizes);
        RippleScene.rippleShakingEnabled = false;
        recording.shake(12, 3, 9.8f);
        assertEquals(2, sizes.size());
    }

    @Test
    public void dropSpreadsAndDiesDown() {
        // Random drops would add energy and spoil the decay check.
        RippleScene.randomRippleEnabled = false;
        // center + 6 is six columns to the right in the same row.
        int center = 40 * (scene.columns + 1) + 24;
        scene.drop(24, 40, 2);
        // Right after the drop, that point is still flat. After eight 0.01 s steps the wave
        // reaches it, and after 400 more the total falls below a hundredth.
        assertEquals(0, scene.current[center + 6], 0);
        for (int i = 0; i < 8; i++) {
            scene.update(0.01f);
        }
        assertNotEquals(0, scene.current[center + 6], 0);
        float early = energy(scene);
        for (int i = 0; i < 400; i++) {
            scene.update(0.01f);
        }
        assertTrue(energy(scene) < early / 100);
    }

    @Test
    public void reloadBackgroundPicksPhotoOrAsset() {
        // reloadBackground reads assets through this static, so it is set here.
        MainWallpaper.assets = context.getAssets();
        Bitmap photo = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        RippleScene.customBitmap = photo;
        RippleScene.customImageEnabled = true;
        scene.reloadBackground();
        // With the custom image on, the photo object itself becomes pending.
        assertSame(photo, scene.pendingBackground);

        RippleScene.customImageEnabled = false;
        RippleScene.backgroundFile = "bg3.jpg";
        scene.reloadBackground();
        Bitmap asset = scene.pendingBackground;
        // bg3.jpg decodes 200 px wide. The pixel check only shows that bg4.jpg gives a different
        // picture.
        assertEquals(200, asset.getWidth());
        RippleScene.backgroundFile = "bg4.jpg";
        scene.reloadBackground();
        assertNotEquals(asset.getPixel(1, 1), scene.pendingBackground.getPixel(1, 1));

        MainWallpaper.defaultBackground = photo;
        RippleScene.backgroundFile = "missing.jpg";
        scene.reloadBackground();
        // A missing asset falls back to defaultBackground.
        assertSame(photo, scene.pendingBackground);
    }

    @Test
    public void refreshRipplesClearsTheWater() {
        scene.drop(10, 10, 3);
        // The drop of size 3 leaves no height behind.
        scene.refreshRipples();
        assertEquals(0, energy(scene), 0);
    }
}
