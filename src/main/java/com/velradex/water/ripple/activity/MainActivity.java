/*
 * Launcher screen. On start it creates the shared AdHelper, sets up PermissionHelper with the app
 * name and starts AdLoader. Its buttons open the system live-wallpaper preview for MainWallpaper
 * or the settings screen, and Back leaves through ExitActivity.
 */
package com.velradex.water.ripple.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velradex.water.ripple.MainWallpaper;
import com.velradex.water.ripple.R;
import com.velradex.water.ripple.RipplewallpaperSettings;
import com.velradex.water.ripple.exitpage.AdLoader;
import com.velradex.water.ripple.exitpage.ExitActivity;
import com.velradex.water.ripple.permission.PermissionHelper;

/**
 * The launcher: asks for the permissions, starts the promo loading, and opens the wallpaper's
 * preview or its settings.
 */
public class MainActivity extends Activity {

    public static boolean adFlag = false;
    public static int adCounter = 0;
    public static AdHelper adHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adHelper = new AdHelper();
        PermissionHelper.init(this, getString(R.string.app_name));
        AdLoader.startLoad(this);
    }

    public void openPreview(View view) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // Naming the component makes the system open straight on this wallpaper's preview instead
        // of the list of all wallpapers.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, MainWallpaper.class));
        startActivity(intent);
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, RipplewallpaperSettings.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers are passed on to PermissionHelper, with null as the last argument.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, null);
    }

    @Override
    public void onBackPressed() {
        // The exit page opens and this activity finishes, so leaving the exit page does not come
        // back here.
        startActivity(new Intent(this, ExitActivity.class));
        finish();
    }
}
