/*
 * Robolectric tests of the settings' photo path: asking for storage access, picking a picture
 * through a content provider, cropping it and seeing it become the scene's background, plus the
 * cases where access is refused or the box is ticked with no photo. setUp makes a RippleScene the
 * renderer so each test can check the bitmap that the settings queue in pendingBackground. Gallery
 * answers the pick's content query, and picture writes the file that Gallery's path names.
 */
package com.velradex.water.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;

import com.velradex.water.ripple.activity.MainActivity;
import com.velradex.water.ripple.crop.CropImage;
import com.velradex.water.ripple.exitpage.ExitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** The gallery: one picture, whose file lies where its DATA column says; no such column while path is null. */
    public static class Gallery extends ContentProvider {
        /**
         * File path put in the DATA column; while it is null the cursor has no such column.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column and one row: DATA holding the path, or an _id column holding null, so a
            // reader that looks for DATA finds no path.
            MatrixCursor cursor = new MatrixCursor(new String[] {path == null ? "_id" : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private RipplewallpaperSettings settings;
    private RippleScene scene;

    @Before
    public void setUp() {
        // The scene and the wallpaper open their bundled backgrounds through MainWallpaper.assets.
        MainWallpaper.assets = RuntimeEnvironment.getApplication().getAssets();
        // Sets the source that ExitActivity loads its promo list from.
        ExitActivity.adsUrl = "http://127.0.0.1:8765/ads.json";
        scene = new RippleScene(RuntimeEnvironment.getApplication());
        // Settings changes reach this scene, so its pendingBackground shows what would be drawn
        // next.
        RippleScene.renderer = scene;
        Robolectric.setupActivity(MainActivity.class);
        // Forgets what the launcher started, so later checks see only what the settings start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        settings = Robolectric.setupActivity(RipplewallpaperSettings.class);
    }

    /**
     * A red PNG of the given size with a 10-pixel blue strip along its right edge, written to the
     * app's files directory.
     */
    public static File picture(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < height; y++) {
            for (int x = width - 10; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedPhotoIsCroppedSavedAndShown() throws Exception {
        settings.onPreferenceClick(settings.findPreference("bgImagePref"));
        // Clicking the photo row must ask for read storage first and write storage second.
        String[] requested = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, requested[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[1]);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both granted, the answer to request 33 must open a chooser, request code 3,
        // wrapping a pick intent.
        settings.onRequestPermissionsResult(33, requested, new int[] {0, 0});
        ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(3, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Robolectric.buildContentProvider(Gallery.class).create("gallery");
        // Async tasks run on the calling thread, so each pick is fully handled once the main
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent picked = new Intent().setData(Uri.parse("content://gallery/images/1"));
        // First pick: the gallery gives no file path, and the test expects no crop to start.
        Gallery.path = null;
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());
        // Second pick: a 300 x 400 picture whose path the gallery reports, which goes on to the
        // cropper with request code 1111.
        Gallery.path = picture("picked.png", 300, 400).getPath();
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1111, crop.requestCode);
        assertEquals(5, crop.intent.getIntExtra("aspectY", 0));
        // Runs the real cropper on the crop intent and saves the frame it opens with.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropImage.onSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        // Handing the crop result back should make the settings keep the photo and put it on the
        // water.
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The photo is expected as Wallpaper-1.jpg in a hidden folder on external storage, with
        // its path saved under imageKey.
        File saved = new File(Environment.getExternalStorageDirectory(), ".Ripple Wallpaper/Wallpaper-1.jpg");
        assertTrue(saved.exists());
        assertEquals(saved.getAbsolutePath(), settings.getSharedPreferences("photo_in_water_settings", 0)
                .getString(MainWallpaper.imageKey, null));
        assertTrue(((CheckBoxPreference) settings.findPreference("checkboxPref")).isChecked());
        assertFalse(settings.findPreference("back_ground").isEnabled());
        assertTrue(RippleScene.customImageEnabled);
        // The background bitmap is expected to be 1024 x 512, whatever shape the crop had.
        assertEquals(1024, RippleScene.customBitmap.getWidth());
        assertEquals(512, RippleScene.customBitmap.getHeight());
        // The scene's queued bitmap must be that very photo bitmap.
        assertSame(RippleScene.customBitmap, scene.pendingBackground);

        CheckBoxPreference checkbox = (CheckBoxPreference) settings.findPreference("checkboxPref");
        // Unticking the box queues a different background, and ticking it again queues the photo
        // once more.
        checkbox.setChecked(false);
        assertNotSame(RippleScene.customBitmap, scene.pendingBackground);
        checkbox.setChecked(true);
        assertSame(RippleScene.customBitmap, scene.pendingBackground);
    }

    @Test
    public void refusedStorageShowsSettingsDialogOrToast() {
        settings.onPreferenceClick(settings.findPreference("bgImagePref"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // An empty answer is sent first and must not throw.
        settings.onRequestPermissionsResult(33, new String[0], new int[0]);
        // With read granted and write refused (-1), a dialog explaining storage access should
        // appear.
        settings.onRequestPermissionsResult(33, new String[] {read, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {0, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("You need to allow Access to Storage to use your images in this App",
                shadowOf(dialog).getMessage().toString());

        // Once the system would show a rationale, refusing read gives a toast instead, and no
        // gallery is opened.
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(read, true);
        settings.onRequestPermissionsResult(33, new String[] {read}, new int[] {-1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry.. images cannot be retrieved"));
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void checkboxWithoutPhotoWarnsAndBackUnticksIt() {
        CheckBoxPreference checkbox = (CheckBoxPreference) settings.findPreference("checkboxPref");
        // Ticking the photo box with no saved photo should ask for one and disable the built-in
        // background row.
        checkbox.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo Selection", shadowOf(dialog).getTitle().toString());
        assertFalse(settings.findPreference("back_ground").isEnabled());

        // Back then unticks the box, turns the photo off in the scene and enables the background
        // row again.
        settings.onBackPressed();
        assertFalse(checkbox.isChecked());
        assertFalse(RippleScene.customImageEnabled);
        assertTrue(settings.findPreference("back_ground").isEnabled());
    }
}
