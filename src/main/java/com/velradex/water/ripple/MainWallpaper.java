/*
 * Runs the ripple scene as a libGDX live wallpaper. When the system asks for an engine,
 * createListener copies the ripple settings from the shared settings file into RippleScene's
 * static fields. It also chooses between a custom image file and one of the bundled bgN.jpg
 * assets, records the orientation, and returns a new RippleScene. The WallpaperEngine constructor
 * stores that listener and the config in this service's fields, and onCreateApplication hands them
 * to initialize. Each surface change rewrites the static surface size, scale factors and
 * RippleScene.camera, so those always describe the latest surface.
 */
package com.velradex.water.ripple;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.graphics.PerspectiveCamera;

import java.io.File;
import java.io.FileInputStream;

public class MainWallpaper extends AndroidLiveWallpaperService {
    
    public Context context;
    
    /**
     * Settings key under which the file path of the user's custom image is stored.
     */
    public static String imageKey = "vani_image";
    
    /**
     * Called from onCreateEngine for each new engine. Because it writes static fields, a later
     * engine overwrites the values an earlier one set.
     */
    public ApplicationListener createListener() {
        // Kept in the static assets field, so it can be reached through the class once the first
        // engine has been created.
        assets = this.getAssets();
        context = this;
        
        SharedPreferences settings = getSharedPreferences("photo_in_water_settings", MODE_PRIVATE);

        // Numeric settings are stored as strings and parsed here. A default applies when its key
        // was never written, and a non-numeric value throws NumberFormatException.
        RippleScene.rippleSize = Integer.parseInt(settings.getString("ripple_size1", "3"));
        RippleScene.randomRippleSize = Integer.parseInt(settings.getString("ripple_size_random", "3"));
        RippleScene.rippleShakingEnabled = settings.getBoolean("rippleshaking", false);
        RippleScene.customImageEnabled = settings.getBoolean("checkboxPref", false);
        RippleScene.randomRippleEnabled = settings.getBoolean("randomrippleonoff", true);
        RippleScene.touchRippleEnabled = settings.getBoolean("rippletouchonoff", true);
        defaultBackground = BitmapFactory.decodeResource(getResources(), R.drawable.defalt_bg);
        RippleScene.rippleCount = Integer.parseInt(settings.getString("ripple_count", "2"));

        int orientation = 0;
        
        // A missing index is treated as index 0, which selectBackground maps to bg1.jpg.
        String backgroundValue = settings.getString(RippleConfig.backgroundValueKey, null);
        if(backgroundValue == null) {
            BackgroundState.backgroundIndex = 0;
        } else {
            BackgroundState.backgroundIndex = Integer.valueOf(backgroundValue);
        }

        String imageString = settings.getString(imageKey, null);
        
        // The custom image is used only when the option is on and the file loads; otherwise the
        // asset chosen by backgroundIndex is used. When the custom image does load, backgroundFile
        // keeps whatever value it already had.
        if (RippleScene.customImageEnabled  ) {
                Bitmap temp = loadBitmapFromFile(imageString);
                if (temp != null) {
                    RippleScene.customBitmap = temp;
                } else {
                    selectBackground();
                }
            } else {
                selectBackground();
            }
        // Orientation comes from the display metrics at the moment the listener is built, not from
        // the surface. Width >= height gives 0: a square 1080x1080 display counts as 0, and a
        // 1080x1920 display as 1.
        int screenwidth =
                getResources().getDisplayMetrics().widthPixels;
        int screenheight =
                getResources().getDisplayMetrics().heightPixels;


        if (screenwidth >= screenheight) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        RippleScene.orientation = orientation;
        return new RippleScene(context);
        
    }
    
    public static AssetManager assets = null;

    /**
     * Turns GLES 3.0 off and asks the backend to pass touch events on to the listener while it
     * runs as a wallpaper.
     */
    public AndroidApplicationConfiguration createConfig() {
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useGL30 = false;
        cfg.getTouchEventsForLiveWallpaper = true;
        
        return cfg;
    }

    public void offsetChange(ApplicationListener listener, float xOffset, float yOffset,
            float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

    }
    
    @Override
    public WallpaperService.Engine onCreateEngine() {
        ApplicationListener listener = createListener();
        AndroidApplicationConfiguration config = createConfig();
        WallpaperEngine engine = new WallpaperEngine(listener, config);
        return engine;
    }



    /**
     * Written by WallpaperEngine's constructor and read in onCreateApplication. Both stay null
     * until an engine has been constructed, and each later engine overwrites them.
     */
    private ApplicationListener listener;
    private AndroidApplicationConfiguration config;

    @Override
    public void onCreateApplication() {
        initialize(listener, config);
    }

    class WallpaperEngine extends AndroidWallpaperEngine {
        WallpaperEngine(ApplicationListener listener, AndroidApplicationConfiguration options) {
            MainWallpaper.this.listener = listener;
            MainWallpaper.this.config = options;
        }

        @Override
        public void onCreate(SurfaceHolder s) {
            super.onCreate(s);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder sh, int format, int w, int h) {
            super.onSurfaceChanged(sh, format, w, h);
             // The surface size is kept in statics, so the most recent surface change wins for
             // every engine.
             RippleConfig.surfaceWidth= w;
            
             RippleConfig.surfaceHeight= h;
            
             // Scale factors relative to a 480x800 reference screen
             if( RippleConfig.surfaceWidth < RippleConfig.surfaceHeight) {
                     // For a 960x1600 portrait surface, this gives widthFactor 2 and heightFactor
                     // 2. A landscape surface divides its width by 800 and its height by 480
                     // instead, so 1600x960 also yields 2 and 2.
                     RippleConfig.widthFactor = RippleConfig.surfaceWidth / 480;
                     RippleConfig.heightFactor= RippleConfig.surfaceHeight/800;
             } else {
                     RippleConfig.widthFactor= RippleConfig.surfaceWidth/800;
                     RippleConfig.heightFactor= RippleConfig.surfaceHeight/480;
             }
                      
            if( RippleConfig.surfaceWidth < RippleConfig.surfaceHeight) {
                    // The camera gets a vertical field of view of 150 and a viewport enlarged by
                    // 120 and 200 scaled units. For a 960x1600 surface that is a 1200x2000
                    // viewport, with the camera centred at (480, 800) and 300 units out.
                    RippleScene.camera= new PerspectiveCamera(150,  RippleConfig.surfaceWidth +( 120 * RippleConfig.widthFactor),  RippleConfig.surfaceHeight + ( 200 *  RippleConfig.heightFactor));
                    RippleScene.camera.position.set( RippleConfig.surfaceWidth/2,  RippleConfig.surfaceHeight/2, (150 *  RippleConfig.widthFactor));
                    RippleScene.camera.near=1;
                    RippleScene.camera.far=1000;
            } else {
                    RippleScene.camera = new PerspectiveCamera(150,  RippleConfig.surfaceWidth + (  RippleConfig.widthFactor * 120),  RippleConfig.surfaceHeight + (  RippleConfig.heightFactor * 200));
                    
                    // The landscape camera uses the same viewport formula but sits closer, at 70
                    // scaled units. A 1600x960 surface gives a 1840x1360 viewport and the position
                    // (800, 480, 140).
                    RippleScene.camera.position.set( RippleConfig.surfaceWidth/2,  RippleConfig.surfaceHeight/2,  (70 *  RippleConfig.widthFactor));
                    RippleScene.camera.near=1;
                    RippleScene.camera.far=1000;
            }
            
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder sh) {
            super.onSurfaceCreated(sh);
        }

    }
    
    /**
     * Decoded again from the default background drawable on every createListener call.
     */
    public static Bitmap defaultBackground = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // A starting value for before any engine exists; createListener() may replace it
        // through selectBackground.
        RippleScene.backgroundFile="bg1.jpg";
    }
        
    /**
     * Maps indexes 0 through 17 to bg1.jpg through bg18.jpg, the same order as the selection
     * activity's pages. Any other index leaves backgroundFile unchanged.
     */
    private void selectBackground() {
        switch (BackgroundState.backgroundIndex) {

        case 0:
            RippleScene.backgroundFile="bg1.jpg";
            break;

        case 1:
            RippleScene.backgroundFile="bg2.jpg";
            break;
        case 2:
            RippleScene.backgroundFile="bg3.jpg";
            break;
        case 3:
            RippleScene.backgroundFile="bg4.jpg";
            break;
        case 4:
            RippleScene.backgroundFile="bg5.jpg";
            break;
        case 5:
            RippleScene.backgroundFile="bg6.jpg";
            break;
        case 6:
            RippleScene.backgroundFile="bg7.jpg";
            break;
        case 7:
            RippleScene.backgroundFile="bg8.jpg";
            break;
        case 8:
            RippleScene.backgroundFile="bg9.jpg";
            break;
        case 9:
            RippleScene.backgroundFile="bg10.jpg";
            break;
        case 10:
            RippleScene.backgroundFile="bg11.jpg";
            break;
        case 11:
            RippleScene.backgroundFile="bg12.jpg";
            break;
        case 12:
            RippleScene.backgroundFile="bg13.jpg";
            break;
        case 13:
            RippleScene.backgroundFile="bg14.jpg";
            break;
        case 14:
            RippleScene.backgroundFile="bg15.jpg";
            break;
        case 15:
            RippleScene.backgroundFile="bg16.jpg";
            break;
        case 16:
            RippleScene.backgroundFile="bg17.jpg";
            break;
        case 17:
            RippleScene.backgroundFile="bg18.jpg";
            break;
           }
        
    }
    




    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Returns null in three cases: a missing file, a file BitmapFactory cannot decode, or a null
     * path. A null path fails because new File(null) throws NullPointerException, which the catch
     * absorbs. On a null result, createListener falls back to the bundled background.
     */
    private Bitmap loadBitmapFromFile(String strPath) {
        try {
            File f = new File(strPath);
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                Bitmap bm = BitmapFactory.decodeStream(fis);
                fis.close();
                return bm;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
