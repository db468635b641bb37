/*
 * Lets the user pick one of eighteen bundled background images by paging through tinted, blurred
 * previews. onCreate decodes assets bg1.jpg through bg18.jpg into the array that feeds the inner
 * pager adapter. It then opens on the page whose index is saved in the shared settings file.
 * Tapping a preview does three things: it saves that index to the settings and to BackgroundState,
 * caches the unfiltered bitmap in BackgroundState, and closes the activity. Pressing back caches
 * the bitmap of the page on screen and leaves the saved index alone.
 */
package com.velradex.water.ripple;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;

public class BackgroundSelectionActivity extends Activity {
    ViewPager pager;
    PagerAdapter pagerAdapter;

    CirclePageIndicator indicator;
    private SharedPreferences preferences;
    
    /**
     * There is one field per asset, and bgN.jpg ends up in backgroundN after the matrix transform.
     * A field stays null if loading stops before its asset is reached.
     */
    public Bitmap background1;
    public Bitmap background2;
    public Bitmap background3;
    public Bitmap background4;
    public Bitmap background5;
    public Bitmap background6;
    public Bitmap background7;
    public Bitmap background8;
    public Bitmap background9;
    public Bitmap background10;
    public Bitmap background11;
    public Bitmap background12;
    public Bitmap background13;
    public Bitmap background14;
    public Bitmap background15;
    public Bitmap background16;
    public Bitmap background17;
    public Bitmap background18;
    /**
     * Reused for every asset opened in onCreate, so afterwards it refers to the stream of the last
     * asset opened.
     */
    InputStream inputStream = null;
    /**
     * An entry's position in this array is the background index written to the settings. It
     * therefore has to follow the bg1..bg18 order that MainWallpaper.selectBackground maps indexes
     * to.
     */
    Bitmap[] bitmaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clocks);
        getWindow().setBackgroundDrawableResource(R.drawable.sample_final);
        
        // This is the same private settings file MainWallpaper reads when it builds the wallpaper,
        // so the index saved here decides the wallpaper's background.
        preferences = getApplicationContext().getSharedPreferences(
                "photo_in_water_settings", Context.MODE_PRIVATE);
        
        // Rotates and mirrors each background asset
        Matrix matrix = new Matrix();
        // preScale is applied before the rotation, so each image is first flipped top to bottom
        // and then turned 90 degrees. Because of the turn, a 600x1000 asset comes out 1000x600.
        matrix.postRotate(90);
        matrix.preScale(1.0f, -1.0f);
        AssetManager assets = this.getAssets(); 
          
        
        // All eighteen loads share one try block, so an IOException on any asset skips every later
        // one. Those fields stay null, yet the array built below still has eighteen entries.
        try {
            inputStream = assets.open("bg1.jpg");
            background1 = BitmapFactory.decodeStream(inputStream);
            // createBitmap applies the matrix to the whole decoded image and returns a new bitmap.
            // The field is then pointed at that new bitmap, so the untransformed decode is no
            // longer referenced here.
            background1 = Bitmap.createBitmap(background1, 0, 0, background1.getWidth(), background1.getHeight(), matrix, false);  
           
            inputStream = assets.open("bg2.jpg");
            background2 = BitmapFactory.decodeStream(inputStream);
            background2 = Bitmap.createBitmap(background2, 0, 0, background2.getWidth(), background2.getHeight(), matrix, false);  
           
            inputStream = assets.open("bg3.jpg");
            background3 = BitmapFactory.decodeStream(inputStream);
            background3 = Bitmap.createBitmap(background3, 0, 0, background3.getWidth(), background3.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg4.jpg");
            background4 = BitmapFactory.decodeStream(inputStream);
            background4 = Bitmap.createBitmap(background4, 0, 0, background4.getWidth(), background4.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg5.jpg");
            background5 = BitmapFactory.decodeStream(inputStream);
            background5 = Bitmap.createBitmap(background5, 0, 0, background5.getWidth(), background5.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg6.jpg");
            background6 = BitmapFactory.decodeStream(inputStream);
            background6 = Bitmap.createBitmap(background6, 0, 0, background6.getWidth(), background6.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg7.jpg");
            background7 = BitmapFactory.decodeStream(inputStream);
            background7 = Bitmap.createBitmap(background7, 0, 0, background7.getWidth(), background7.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg8.jpg");
            background8 = BitmapFactory.decodeStream(inputStream);
            background8 = Bitmap.createBitmap(background8, 0, 0, background8.getWidth(), background8.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg9.jpg");
            background9 = BitmapFactory.decodeStream(inputStream);
            background9 = Bitmap.createBitmap(background9, 0, 0, background9.getWidth(), background9.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg10.jpg");
            background10 = BitmapFactory.decodeStream(inputStream);
            background10 = Bitmap.createBitmap(background10, 0, 0, background10.getWidth(), background10.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg11.jpg");
            background11 = BitmapFactory.decodeStream(inputStream);
            background11 = Bitmap.createBitmap(background11, 0, 0, background11.getWidth(), background11.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg12.jpg");
            background12 = BitmapFactory.decodeStream(inputStream);
            background12 = Bitmap.createBitmap(background12, 0, 0, background12.getWidth(), background12.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg13.jpg");
            background13 = BitmapFactory.decodeStream(inputStream);
            background13 = Bitmap.createBitmap(background13, 0, 0, background13.getWidth(), background13.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg14.jpg");
            background14 = BitmapFactory.decodeStream(inputStream);
            background14 = Bitmap.createBitmap(background14, 0, 0, background14.getWidth(), background14.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg15.jpg");
            background15 = BitmapFactory.decodeStream(inputStream);
            background15 = Bitmap.createBitmap(background15, 0, 0, background15.getWidth(), background15.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg16.jpg");
            background16 = BitmapFactory.decodeStream(inputStream);
            background16 = Bitmap.createBitmap(background16, 0, 0, background16.getWidth(), background16.getHeight(), matrix, false);  
           
            inputStream = assets.open("bg17.jpg");
            background17 = BitmapFactory.decodeStream(inputStream);
            background17 = Bitmap.createBitmap(background17, 0, 0, background17.getWidth(), background17.getHeight(), matrix, false);  
            
            inputStream = assets.open("bg18.jpg");
            background18 = BitmapFactory.decodeStream(inputStream);
            background18= Bitmap.createBitmap(background18, 0, 0, background18.getWidth(), background18.getHeight(), matrix, false);  
            
        } catch (IOException e) {
            e.printStackTrace();
        }
       
        // Array index n holds bg(n+1).jpg; for example, index 0 holds bg1.jpg and index 17 holds
        // bg18.jpg.
        bitmaps = new Bitmap[] {
                background1,
                background2,
                background3,
                background4,
                background5,
                background6,
                background7,
                background8,
                background9,
                background10,
                background11,
                background12,
                background13,
                background14,
                background15,
                background16,
                background17,
                background18
        };

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets this activity as its context and the same array, so the pager has one
        // page per array entry, eighteen in all.
        pagerAdapter = new BackgroundPagerAdapter(this, bitmaps);
        pager.setAdapter(pagerAdapter);
        
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
        // The index is stored as a string. With no saved value, the default "0" opens the first
        // page; a stored value that is not a number makes parseInt throw NumberFormatException.
        String backgroundValue = preferences.getString(RippleConfig.backgroundValueKey, "0");
        pager.setCurrentItem(Integer.parseInt(backgroundValue));


    }

    /**
     * Builds one page per bitmap, and the view returned by instantiateItem is itself the key the
     * pager tracks.
     */
    public class BackgroundPagerAdapter extends PagerAdapter {

        Context context;
        Bitmap[] bitmaps;
        LayoutInflater inflater;

        public BackgroundPagerAdapter(Context context, Bitmap[] bitmaps) {
            this.context = context;
            this.bitmaps = bitmaps;
        }

        @Override
        public int getCount() {
            return bitmaps.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // The view is inflated with attachToRoot false and added to the container by hand
            // further down, which is what PagerAdapter expects of instantiateItem.
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.viewpager_item, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.flag);
            // The filters run again every time a page is instantiated. Only the displayed copy is
            // tinted and blurred; the array entry stays as it was loaded.
            Bitmap filterBitmap = BitmapFilter.applyFilter(bitmaps[position], BitmapFilter.WATER_TINT);
            Bitmap blurredBitmap = BitmapFilter.applyBlur(filterBitmap, 8, 6, Color.WHITE);
            imageView.setImageBitmap(blurredBitmap);
            
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final so the click handler captures the page it was built for.
                    // The bitmap cached here is the unfiltered array entry, not the blurred
                    // preview.
                    BackgroundState.cachedBitmap = bitmaps[position];
                    // Same file name as in onCreate and MainWallpaper.
                    SharedPreferences settings = getSharedPreferences("photo_in_water_settings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The index is written as a decimal string, the form that onCreate reads with
                    // parseInt and MainWallpaper reads with Integer.valueOf. For example, the
                    // third page saves "2", which selectBackground turns into bg3.jpg.
                    editor.putString(RippleConfig.backgroundValueKey, position + "").apply();
                    
                    BackgroundState.backgroundIndex = position;

                    finish();
                }
            });
            
            container.addView(itemView);


            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast assumes the root view of viewpager_item is a RelativeLayout; any other root
            // type throws ClassCastException here.
            container.removeView((RelativeLayout) object);
        }

    }
    
    @Override
    public void onBackPressed() {
        // Only cachedBitmap follows the visible page; backgroundIndex and the saved setting are
        // left as they were. If that page's entry was never loaded, cachedBitmap becomes null.
        BackgroundState.cachedBitmap = bitmaps[pager.getCurrentItem()];
        finish();
        super.onBackPressed();
    }
}
