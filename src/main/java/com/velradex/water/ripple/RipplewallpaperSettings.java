/*
 * Runs the wallpaper's settings screen. It binds a preference list to the
 * "photo_in_water_settings" file, copies each changed value into static RippleScene fields, then
 * asks the live renderer, if any, to reload its background or refresh its ripples. A custom photo
 * goes through storage permission, an image picker, LoadImageTask (small decode and a temporary
 * file), CropImage, then a second decode that is scaled, mirrored, rotated, saved and recorded
 * under MainWallpaper.imageKey. Built-in backgrounds come from a separate activity whose return
 * maps BackgroundState.backgroundIndex to an asset name. "checkboxPref" chooses between the two
 * sources and disables the built-in list while it is on.
 */
package com.velradex.water.ripple;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.velradex.water.ripple.activity.MainActivity;
import com.velradex.water.ripple.permission.PermissionHelper;
import com.velradex.water.ripple.crop.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RipplewallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Starts null and is set from getAssets() at the start of each preference change event.
     */
    public static AssetManager assetManager = null;
    /**
     * Built-in background asset name, "bg1.jpg" until a selection returns. Because it is static it
     * outlasts this activity, and RippleScene falls back to it whenever the custom photo is turned
     * off or cannot be produced.
     */
    public static String backgroundFileName = "bg1.jpg";
    SharedPreferences prefs;
    Uri storeUri;
    Pictext_Preference sharePreference;
    Pictext_Preference sharePreferenceAlt;
    Pictext_Preference sharePreferenceThird;
    Preference bgImagePreference = null;
    Preference backgroundPreference;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout progressLayout;
    /**
     * File-system path of the picked image, read from the media DATA column; stays null when the
     * provider gives no such column or no row.
     */
    private String pickedImagePath;
    /**
     * Holds the reduced-size decode of the picked image, and later the reduced-size decode of the
     * cropped temp file.
     */
    Bitmap pickedBitmap;
    /**
     * Intermediate file shared by three steps: LoadImageTask writes the pick to it, startCropImage
     * passes its path to CropImage, and the 1111 result decodes it again.
     */
    private File tempPhotoFile;
    private PreferenceCategory rippleCategory;
    private CheckBoxPreference photoSelectionCheckBox;
    private ListPreference rippleSizeRandomPref;
    /**
     * Content URI of the last picked image; it is also passed as the picker's EXTRA_OUTPUT and,
     * after a code 2 result, used as the path of a file to delete.
     */
    Uri pickedImageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name has to be set before addPreferencesFromResource so the inflated
        // preferences read and write "photo_in_water_settings" instead of the default preferences
        // file.
        this.getPreferenceManager().setSharedPreferencesName("photo_in_water_settings");
        addPreferencesFromResource(R.xml.ripple_settings);
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Shows the ad when adFlag is off and adCounter is 0, or when adFlag is on and adCounter
        // is positive, and in both cases only if the helper exists and reports ready. For example,
        // adFlag true with adCounter 0 shows nothing.
        if ((!MainActivity.adFlag && MainActivity.adCounter == 0 || MainActivity.adFlag && MainActivity.adCounter > 0) && MainActivity.adHelper != null && MainActivity.adHelper.isReady()) {
            MainActivity.adHelper.show();
        }
        setContentView(R.layout.main_list_preferences);


        // A second handle on the same named preference file, used for the reads and writes in this
        // class; the listener is registered on it as well.
        prefs = getApplicationContext().getSharedPreferences("photo_in_water_settings", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        photoSelectionCheckBox = (CheckBoxPreference) findPreference("checkboxPref");
        backgroundPreference = findPreference("back_ground");
        backgroundPreference.setOnPreferenceClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // Progress overlay from the content layout, shown while LoadImageTask runs.
        progressLayout = (RelativeLayout) findViewById(R.id.dotsysmbol);
        CheckBoxPreference randomRipplePref = (CheckBoxPreference) findPreference("randomrippleonoff");
        this.rippleSizeRandomPref = (ListPreference) findPreference("ripple_size_random");
        CheckBoxPreference shakingPref = (CheckBoxPreference) findPreference("rippleshaking");
        ListPreference rippleCountPref = (ListPreference) findPreference("ripple_count");
        ListPreference rippleSize1Pref = (ListPreference) findPreference("ripple_size1");
        rippleCategory = ((PreferenceCategory) findPreference("cate101"));
        // The random-size list stays out of category "cate101" while random ripples are off. The
        // field keeps the reference so onSharedPreferenceChanged can add the list back later.
        if (!randomRipplePref.isChecked()) {
            rippleCategory.removePreference(this.rippleSizeRandomPref);
        }
        // Seeds the renderer flags from the stored values, since change events fire only for later
        // edits.
        RippleScene.touchRippleEnabled = prefs.getBoolean("rippletouchonoff", true);
        RippleScene.customImageEnabled = prefs.getBoolean("checkboxPref", false);


        // The temp file lives on external storage when that is mounted, otherwise in the app's
        // files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
        }


        // Custom photo and built-in list are mutually exclusive: the list is disabled while the
        // checkbox is on.
        if (prefs.getBoolean("checkboxPref", false)) {
            photoSelectionCheckBox.setChecked(true);
            backgroundPreference.setEnabled(false);
        } else {
            photoSelectionCheckBox.setChecked(false);
            backgroundPreference.setEnabled(true);
        }

        bgImagePreference = findPreference("bgImagePref");
        bgImagePreference.setOnPreferenceClickListener(this);

        sharePreference = (Pictext_Preference) findPreference("sharing");
        sharePreference.setOnPreferenceClickListener(this);
        // The share row's text and icon are handed to the custom preference through its fields.
        sharePreference.text = getResources().getString(R.string.paper_share_to);
        sharePreference.imageResource = R.mipmap.water_ripple_live_wallpaper;


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        assetManager = getAssets();

        // List preferences store their values as strings, so they are parsed, with "3" as the
        // default size; for example, a stored "5" sets rippleSize to 5.
        if (key.equals("ripple_size1")) {

            RippleScene.rippleSize = Integer.parseInt(sharedPreferences.getString(key, "3"));

        } else if (key.equals("ripple_size_random")) {
            RippleScene.randomRippleSize = Integer.parseInt(sharedPreferences.getString(key, "3"));

        } else if (key.equals("randomrippleonoff")) {

            RippleScene.randomRippleEnabled = sharedPreferences.getBoolean(key, true);
            // Adding or removing the random-size list keeps its visibility in step with the
            // switch.
            if (RippleScene.randomRippleEnabled) {
                rippleCategory.addPreference(this.rippleSizeRandomPref);
            } else {
                rippleCategory.removePreference(this.rippleSizeRandomPref);
            }

        } else if (key.equals("rippletouchonoff")) {
            RippleScene.touchRippleEnabled = sharedPreferences.getBoolean(key, true);
        } else if (key.equals("rippleshaking")) {
            RippleScene.rippleShakingEnabled = sharedPreferences.getBoolean(key, false);
        } else if (key.equals("checkboxPref")) {
            // Turning the photo on with no saved image file leaves the flag set but shows a prompt
            // to pick one. With a file present, the renderer reloads to show it.
            RippleScene.customImageEnabled = prefs.getBoolean("checkboxPref", false);
            if (RippleScene.customImageEnabled) {
                photoSelectionCheckBox.setChecked(true);
                backgroundPreference.setEnabled(false);
                boolean hasImage = !hasNoCustomImage();
                if (!hasImage) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Photo Selection");
                    alertDialog.setMessage("Please Click Photo Selection to Select Image From Gallery");
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                } else if (RippleScene.renderer != null) {
                    RippleScene.renderer.reloadBackground();
                }
            } else {
                // Turning the photo off points RippleScene back at the built-in asset name and
                // reloads.
                photoSelectionCheckBox.setChecked(false);
                backgroundPreference.setEnabled(true);
                RippleScene.customImageEnabled = false;

                RippleScene.backgroundFile = backgroundFileName;
                if (RippleScene.renderer != null) {
                    RippleScene.renderer.reloadBackground();
                }
            }
        } else if (key.equals("ripple_count")) {
            // Ripple count defaults to "2"; a change also asks the renderer to rebuild its
            // ripples.
            RippleScene.rippleCount = Integer.parseInt(sharedPreferences.getString(key, "2"));
            refreshRippleView();
        }
    }

    /**
     * Returns true when no path is stored under MainWallpaper.imageKey, when the stored file is
     * missing, or when the check throws. It returns false only when the file exists.
     */
    private boolean hasNoCustomImage() {
        String imagePath = prefs.getString(MainWallpaper.imageKey, null);
        boolean hasNoCustomImage = imagePath == null;
        if (imagePath != null) {
            try {
                hasNoCustomImage = !new File(imagePath).exists();
            } catch (Exception ex) {
                ex.printStackTrace();
                hasNoCustomImage = true;
            }
        }
        return hasNoCustomImage;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 records the resolved path under "image_custom" through getPathFromUri.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            SharedPreferences settings = getSharedPreferences("photo_in_water_settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("image_custom", getPathFromUri(selectedImage));
            editor.apply();
        }


        // Code 4 runs whatever the result code, so a cancelled selection still reapplies the
        // current BackgroundState.backgroundIndex.
        if (requestCode == 4)

        {
            // Index n from 0 to 17 selects "bg(n+1).jpg", so 4 gives "bg5.jpg"; any other index
            // keeps the previous name.
            switch (BackgroundState.backgroundIndex) {
                case 0:
                    backgroundFileName = "bg1.jpg";
                    break;
                case 1:
                    backgroundFileName = "bg2.jpg";
                    break;
                case 2:
                    backgroundFileName = "bg3.jpg";
                    break;
                case 3:
                    backgroundFileName = "bg4.jpg";
                    break;
                case 4:
                    backgroundFileName = "bg5.jpg";
                    break;
                case 5:
                    backgroundFileName = "bg6.jpg";
                    break;
                case 6:
                    backgroundFileName = "bg7.jpg";
                    break;
                case 7:
                    backgroundFileName = "bg8.jpg";
                    break;
                case 8:
                    backgroundFileName = "bg9.jpg";
                    break;
                case 9:
                    backgroundFileName = "bg10.jpg";
                    break;
                case 10:
                    backgroundFileName = "bg11.jpg";
                    break;
                case 11:
                    backgroundFileName = "bg12.jpg";
                    break;
                case 12:
                    backgroundFileName = "bg13.jpg";
                    break;
                case 13:
                    backgroundFileName = "bg14.jpg";
                    break;
                case 14:
                    backgroundFileName = "bg15.jpg";
                    break;
                case 15:
                    backgroundFileName = "bg16.jpg";
                    break;
                case 16:
                    backgroundFileName = "bg17.jpg";
                    break;
                case 17:
                    backgroundFileName = "bg18.jpg";
                    break;
            }
            // A built-in choice clears RippleConfig.useCustomImage before the renderer reloads
            // with the new file name.
            RippleConfig.useCustomImage = false;
            RippleScene.backgroundFile = backgroundFileName;
            if (RippleScene.renderer != null) {
                RippleScene.renderer.reloadBackground();
            }
        }

        // Codes 3, 1111 and 2 run only on RESULT_OK and carry a custom photo through loading,
        // cropping and saving.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // Code 3 resolves the picked URI to a file path through the media DATA column,
                    // then decodes it off the main thread.
                    pickedImageUri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(pickedImageUri, projection, null, null, null);
                    // column is -1 when the query returns no cursor or lacks the column, and the
                    // path stays null when there is no first row.
                    int column = cursor == null ? -1 : cursor.getColumnIndex(projection[0]);
                    pickedImagePath = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
                    if (cursor != null) cursor.close();
                    // The task's constructor shows the progress overlay on this thread before
                    // execute schedules the background work.
                    LoadImageTask loadImageTask = new LoadImageTask();
                    loadImageTask.execute();
                    break;
                case 1111:
                    // Code 1111 fires when the crop activity returns; the temp file is decoded
                    // again at reduced size and applied.
                    pickedBitmap = decodeScaledBitmap(tempPhotoFile.getPath());
                    applyPickedBitmap();
                    break;
                case 2:
                    // Code 2 receives the cropped image as a Bitmap in the "data" extra.
                    Bundle extras = data.getExtras();
                    // get the cropped bitmap
                    if (extras != null) {
                        Bitmap selectedBitmap = extras.getParcelable("data");
                        if (selectedBitmap != null) {
                            int w = 512;
                            int h = 1024;
                            // Forces a 512 x 1024 size regardless of the source aspect ratio.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(selectedBitmap, w, h, true);
                            RippleConfig.useCustomImage = true;

                            // mirror and rotate the image into the wallpaper's orientation
                            Matrix matrix = new Matrix();
                            // Mirroring and then turning by -90 degrees makes a 1024 x 512 bitmap
                            // from the 512 x 1024 one.
                            matrix.postScale(-1, 1);
                            matrix.postRotate(-90);
                            RippleScene.customBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                            // Saved into the app-private directory, whereas applyPickedBitmap
                            // writes to external storage.
                            String fullPath = saveBitmapToInternal(RippleScene.customBitmap);


                            prefs.edit().putString(MainWallpaper.imageKey, fullPath).apply();
                            backgroundPreference.setEnabled(false);
                            photoSelectionCheckBox.setChecked(true);
                            // Re-reads the checkbox. If it is on but no bitmap was produced, it
                            // falls back to the built-in file and re-enables the list.
                            RippleScene.customImageEnabled = prefs.getBoolean("checkboxPref", false);
                            if (RippleScene.customImageEnabled) {
                                if (RippleScene.customBitmap == null) {
                                    RippleScene.backgroundFile = backgroundFileName;
                                    RippleScene.customImageEnabled = false;
                                    photoSelectionCheckBox.setChecked(false);
                                    backgroundPreference.setEnabled(true);
                                }
                            }
                            if (RippleScene.renderer != null) {
                                RippleScene.renderer.reloadBackground();
                            }

                            // Both intermediate bitmaps are recycled once the rotated copy exists;
                            // errors here are only logged.
                            try {
                                selectedBitmap.recycle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                scaledBitmap.recycle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Deletes whatever file sits at the picked URI's path component, if one
                    // exists.
                    File deletePickedFile = new File(pickedImageUri.getPath());
                    if (deletePickedFile.exists()) {
                        deletePickedFile.delete();
                    }
                    break;
            }
        }
    }

    /**
     * Uses the same scale, mirror and rotate steps as the code 2 branch, but saves through
     * saveBitmapToStorage. pickedBitmap must already hold a decoded image.
     */
    private void applyPickedBitmap() {
        int w = 512;
        int h = 1024;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(pickedBitmap, w, h, true);

        // mirror and rotate the image into the wallpaper's orientation
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        matrix.postRotate(-90);
        RippleScene.customBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        String fullPath = saveBitmapToStorage(RippleScene.customBitmap);


        prefs.edit().putString(MainWallpaper.imageKey, fullPath).apply();
        backgroundPreference.setEnabled(false);
        photoSelectionCheckBox.setChecked(true);
        // The renderer reloads whether or not the checkbox was on, so it picks up either the new
        // bitmap or the built-in file.
        RippleScene.customImageEnabled = prefs.getBoolean("checkboxPref", false);
        if (RippleScene.customImageEnabled) {
            if (RippleScene.customBitmap == null) {
                RippleScene.backgroundFile = backgroundFileName;
                RippleScene.customImageEnabled = false;
                photoSelectionCheckBox.setChecked(false);
                backgroundPreference.setEnabled(true);
            }
        }
        if (RippleScene.renderer != null) {
            RippleScene.renderer.reloadBackground();
        }
    }

    /**
     * Writes a JPEG at quality 90 to a fixed "Wallpaper-1.jpg" inside
     * RippleConfig.wallpaperDirName on external storage. It deletes any earlier copy first, so
     * only the latest pick is kept. Returns the absolute path, or null if opening or writing the
     * file throws.
     */
    private String saveBitmapToStorage(Bitmap bitmap) {


        File myDir = new File(Environment.getExternalStorageDirectory(), RippleConfig.wallpaperDirName);
        myDir.mkdirs();
        String fname = "Wallpaper-1.jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Makes the checkbox follow whether a custom image file exists: no file turns it off and
     * restores the built-in asset, and an existing file turns it on. The preference write fires
     * onSharedPreferenceChanged when the value changes, which can reload the renderer a second
     * time.
     */
    private void togglePhotoSelection() {
        boolean hasImage = !hasNoCustomImage();
        if (!hasImage) {
            prefs.edit().putBoolean("checkboxPref", false).apply();
            photoSelectionCheckBox.setChecked(false);
            backgroundPreference.setEnabled(true);
            RippleScene.customImageEnabled = false;
            RippleScene.backgroundFile = backgroundFileName;
        } else {
            prefs.edit().putBoolean("checkboxPref", true).apply();
            photoSelectionCheckBox.setChecked(true);
            backgroundPreference.setEnabled(false);
            RippleScene.customImageEnabled = true;
        }
        if (RippleScene.renderer != null) {
            RippleScene.renderer.reloadBackground();
        }
    }

    @Override
    public void onBackPressed() {
        // This code runs after the activity starts finishing. With no stored image path,
        // hasNoCustomImage is true, so togglePhotoSelection turns the photo option off.
        super.onBackPressed();
        String imagePath = prefs.getString(MainWallpaper.imageKey, null);
        if (imagePath == null) {
            togglePhotoSelection();
        }
    }

    /**
     * Writes the bitmap as PNG, which ignores the quality value, to "wallpaper.jpg" in the
     * app-private "imageDir" directory. Returns that path built from the directory.
     */
    private String saveBitmapToInternal(Bitmap bitmap) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        File directory = contextWrapper.getDir("imageDir", MODE_PRIVATE);
        File file = new File(directory, "wallpaper.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return directory.getAbsolutePath() + "/wallpaper.jpg";
    }


    /**
     * Looks up the media DATA column for the URI and returns its first row; getColumnIndexOrThrow
     * throws IllegalArgumentException when that column is absent.
     */
    public String getPathFromUri(Uri selectedImage) {

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }


    @Override
    protected void onDestroy() {
        // Unregisters the listener that onCreate registered through the preference manager.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {


        if (preference == sharePreference) {
            shareApp();

        }
        if (preference == sharePreferenceAlt) {
            shareApp();

        }
        if (preference == sharePreferenceThird) {
            shareApp();

        }
        if (preference == bgImagePreference) {
            // Storage permission is requested through PermissionHelper. Both its fallback and
            // onRequestPermissionsResult lead to pickImage.
            PermissionHelper.requestStorage(this, new PermissionHelper.FallbackCallback() {
                @Override
                public void onFallback() {
                    pickImage();
                }
            });
        }
        if (preference == backgroundPreference) {
            // Request code 4 routes the selection back to the background-name switch in
            // onActivityResult.
            Intent intent = new Intent(this, BackgroundSelectionActivity.class);
            startActivityForResult(intent, 4);
        }
        return false;
    }

    private void refreshRippleView() {
        if (RippleScene.renderer != null) {
            RippleScene.renderer.refreshRipples();
        }
    }

    private void pickImage() {
        Intent i;
        // Below API 19 the picker uses ACTION_GET_CONTENT, and from 19 on it uses ACTION_PICK;
        // both report back under request code 3.
        if (Build.VERSION.SDK_INT < 19) {
            i = new Intent();
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "Complete action using"), 3);
        } else {
            i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            i.putExtra(MediaStore.EXTRA_OUTPUT, pickedImageUri);
            startActivityForResult(Intent.createChooser(i, "Complete action using"), 3);
        }
    }

    /**
     * Sends a plain-text share whose subject is share_title and whose body is share_text_prefix
     * followed by app_url, through a chooser titled with the activity title.
     */
    private void shareApp() {
        String title = getString(R.string.share_title);
        String textPrefix = getString(R.string.share_text_prefix);
        String appUrl = getString(R.string.app_url);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, textPrefix + appUrl);
        startActivity(Intent.createChooser(share, getTitle()));

    }

    /**
     * Each on_add_ handler opens a fixed store listing with ACTION_VIEW. The View parameter fits
     * the signature of a layout onClick handler, and storeUri keeps the last address opened.
     */
    public void on_add_1(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app1");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    public void on_add_2(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app2");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    public void on_add_3(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app3");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    public void on_add_4(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app4");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    public void on_add_5(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app5");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    public void on_add_6(View view) {
        storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app6");
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(storeUri);
        startActivity(storeIntent);

    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * sample size that brings the longer side near 400 px on a 320 x 480 screen and near 1000 px
     * elsewhere.
     */
    private Bitmap decodeScaledBitmap(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        if (screenWidth == 320 && screenHeight == 480) {
            options.inSampleSize = calculateSampleSize(options, 400);
        } else {
            options.inSampleSize = calculateSampleSize(options, 1000);
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so callers
     * own closing them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Opens CropImage on the temp file with scaling and a 3:5 aspect ratio; its result comes back
     * as request code 1111.
     */
    private void startCropImage() {
        Intent intent = new Intent(getApplicationContext(), CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 5);
        startActivityForResult(intent, 1111);
    }

    /**
     * Divides the longer side by the target and rounds: a 3000 x 4000 image with size 1000 gives
     * round(4.0) = 4, and a 1400 x 900 image gives round(1.4) = 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int size) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (width >= height) {
            return Math.round((float) width / size);
        } else {
            return Math.round((float) height / size);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates to PermissionHelper; a grant opens the picker and a denial does nothing.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                pickImage();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * Runs the load step of the custom-photo flow. The constructor shows the progress overlay,
     * doInBackground decodes the image, writes the temp file and starts the crop, and
     * onPostExecute hides the overlay.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Void> {
        public LoadImageTask() {
            progressLayout.setVisibility(RelativeLayout.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return processPickedImage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgress(result);
        }

        protected Void processPickedImage(Void... params) {
            try {
                // Decodes at reduced size and re-encodes as PNG in memory, where the 0 quality is
                // ignored. Those bytes are then copied into tempPhotoFile, whose path is handed to
                // CropImage.
                pickedBitmap = decodeScaledBitmap(pickedImagePath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                pickedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] byteArray = stream.toByteArray();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
                OutputStream output = new FileOutputStream(tempPhotoFile);
                try {
                    copyStream(inputStream, output);
                } finally {
                    output.close();
                }
                inputStream.close();
                // The crop starts only after the temp file is fully written and closed. Any
                // exception before this point skips the crop, and onPostExecute still hides the
                // overlay.
                startCropImage();
            } catch (Exception e) {
            }
            return null;
        }

        protected void hideProgress(Void result) {
            progressLayout.setVisibility(RelativeLayout.INVISIBLE);
        }
    }
}
