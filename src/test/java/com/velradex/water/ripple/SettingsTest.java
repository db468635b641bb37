/*
 * Robolectric tests of the settings screen and the code it drives. They check that each preference
 * is saved and reaches RippleScene's static fields at once, and that the background chooser and
 * MainWallpaper map a page index to the same asset file. They also check the share row, the promo
 * buttons and BitmapFilter's output. setUp gives the scene a 480 x 800 grid so drops have buffers
 * to write, and turns the custom photo off so the backgrounds come from assets.
 */
package com.velradex.water.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velradex.water.ripple.activity.MainActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private RipplewallpaperSettings settings;
    private RippleScene scene;

    @Before
    public void setUp() {
        MainWallpaper.assets = RuntimeEnvironment.getApplication().getAssets();
        scene = new RippleScene(RuntimeEnvironment.getApplication());
        // At 480 x 800 the grid is 49 points wide and 81 high, which is why a point's index below
        // is row * 49 + column.
        scene.resize(480, 800);
        RippleScene.renderer = scene;
        // The static flag outlives each test, so it is reset here.
        RippleScene.customImageEnabled = false;
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        settings = Robolectric.setupActivity(RipplewallpaperSettings.class);
    }

    @Test
    public void rippleSettingsAreSavedAndAppliedLive() {
        // Opening the settings must not start another activity, and the list shows eleven rows.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(11, settings.getListView().getAdapter().getCount());

        ((ListPreference) settings.findPreference("ripple_size1")).setValue("5");
        ((ListPreference) settings.findPreference("ripple_size_random")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("rippletouchonoff")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("rippleshaking")).setChecked(true);
        // A size-3 drop sinks point (10, 10) by 12; the test expects it back at 0 after the ripple
        // count changes, so that change calms the water.
        scene.drop(10, 10, 3);
        ((ListPreference) settings.findPreference("ripple_count")).setValue("4");

        assertEquals(5, RippleScene.rippleSize);
        assertEquals(1, RippleScene.randomRippleSize);
        assertFalse(RippleScene.touchRippleEnabled);
        assertTrue(RippleScene.rippleShakingEnabled);
        assertEquals(4, RippleScene.rippleCount);
        assertEquals(0, scene.current[10 * 49 + 10], 0);
        // Values are kept as strings in the photo_in_water_settings file.
        assertEquals("5", settings.getSharedPreferences("photo_in_water_settings", 0).getString("ripple_size1", null));
    }

    @Test
    public void randomSizeRowHidesWhileRandomDropsAreOff() {
        PreferenceCategory category = (PreferenceCategory) settings.findPreference("cate101");
        CheckBoxPreference random = (CheckBoxPreference) settings.findPreference("randomrippleonoff");
        // Turning timer drops off removes the size row from its category, and the row stays gone
        // when the screen is opened again.
        random.setChecked(false);
        assertFalse(RippleScene.randomRippleEnabled);
        assertNull(category.findPreference("ripple_size_random"));
        RipplewallpaperSettings reopened = Robolectric.setupActivity(RipplewallpaperSettings.class);
        assertNull(reopened.findPreference("ripple_size_random"));
        random.setChecked(true);
        assertTrue(RippleScene.randomRippleEnabled);
        assertNotNull(category.findPreference("ripple_size_random"));
    }

    @Test
    public void chosenBackgroundGoesOnTheWallpaper() {
        settings.onPreferenceClick(settings.findPreference("back_ground"));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // The background row starts the chooser for a result with request code 4.
        assertEquals(4, request.requestCode);
        // A page saved beforehand, here 2, is where the chooser should open.
        settings.getSharedPreferences("photo_in_water_settings", 0).edit().putString("bg_value", "2").commit();

        BackgroundSelectionActivity chooser = Robolectric.buildActivity(BackgroundSelectionActivity.class,
                request.intent).setup().get();
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.pager);
        assertEquals(18, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(((CirclePageIndicator) chooser.findViewById(R.id.indicator)));
        // Tapping page 7's picture picks it and closes the chooser, and a new chooser then opens
        // on page 7.
        ImageView flag = (ImageView) ((View) pager.getAdapter().instantiateItem(pager, 7)).findViewById(R.id.flag);
        assertNotNull(flag.getDrawable());
        flag.performClick();
        assertTrue(chooser.isFinishing());
        BackgroundSelectionActivity again = Robolectric.buildActivity(BackgroundSelectionActivity.class).setup().get();
        assertEquals(7, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(9, false);
        again.onBackPressed();
        assertEquals("7", settings.getSharedPreferences("photo_in_water_settings", 0).getString("bg_value", null));

        // Even a cancelled result applies the saved choice: pages count from 0 and files from 1,
        // so page 7 is bg8.jpg, and its bitmap is queued for the scene.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("bg8.jpg", RippleScene.backgroundFile);
        assertEquals(200, scene.pendingBackground.getWidth());
    }

    @Test
    public void indexMapsToTheSameFileAtBothEnds() {
        // For every page from 0 to 17, the settings and the wallpaper's createListener must land
        // on the same file, bg1.jpg to bg18.jpg.
        MainWallpaper wallpaper = Robolectric.setupService(MainWallpaper.class);
        for (int index = 0; index < 18; index++) {
            BackgroundState.backgroundIndex = index;
            settings.onActivityResult(4, Activity.RESULT_CANCELED, null);
            String chosen = RippleScene.backgroundFile;
            assertEquals("bg" + (index + 1) + ".jpg", chosen);
            settings.getSharedPreferences("photo_in_water_settings", 0).edit().putString("bg_value", "" + index).commit();
            // Cleared so the check shows that createListener set the file from bg_value.
            RippleScene.backgroundFile = null;
            wallpaper.createListener();
            assertEquals(chosen, RippleScene.backgroundFile);
        }
    }

    @Test
    public void shareRowShowsIconAndTextAndShares() {
        Pictext_Preference sharing = (Pictext_Preference) settings.findPreference("sharing");
        // Builds the row the way the list would and checks its text and icon.
        View row = sharing.getView(null, settings.getListView());
        assertEquals(settings.getString(R.string.paper_share_to),
                ((TextView) row.findViewById(R.id.recommend_text)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.recommend_image)).getDrawable());

        settings.onPreferenceClick(sharing);
        // Sharing opens a chooser around an ACTION_SEND carrying the app's subject and a text made
        // of the prefix followed by the app's web address.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.share_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(settings.getString(R.string.share_text_prefix) + settings.getString(R.string.app_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("screen: http"));
    }

    @Test
    public void promoButtonsOpenStorePages() {
        ViewGroup promos = (ViewGroup) settings.findViewById(R.id.promos);
        // Six promo buttons, the i-th opening a store page whose address ends in app followed by
        // its number, counting from 1.
        assertEquals(6, promos.getChildCount());
        for (int i = 0; i < 6; i++) {
            promos.getChildAt(i).performClick();
            Intent store = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getData().toString().endsWith("app" + (i + 1)));
        }
    }

    @Test
    public void blurSmoothsAnEdgeAndFilterTints() {
        Bitmap edge = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                edge.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        // With radius 8, sigma 6 and a white tint, the pixels on either side of the black-white
        // edge at x = 20 land just below and just above mid-grey, while x = 0 stays black because
        // edge clamping only repeats black there.
        Bitmap blurred = BitmapFilter.applyBlur(edge, 8, 6, Color.WHITE);
        assertEquals(40, blurred.getWidth());
        int left = Color.red(blurred.getPixel(19, 5));
        int right = Color.red(blurred.getPixel(20, 5));
        assertTrue(left > 40 && left < 128 && right > 128 && right < 215);
        assertEquals(Color.BLACK, blurred.getPixel(0, 5));

        // Tinting black gives red 0 and blue (0 + 255) / 4 = 63, so blue exceeds red.
        int tinted = BitmapFilter.applyFilter(edge, BitmapFilter.WATER_TINT).getPixel(0, 0);
        assertTrue(Color.blue(tinted) > Color.red(tinted));
        assertSame(edge.getConfig(), blurred.getConfig());
    }
}
