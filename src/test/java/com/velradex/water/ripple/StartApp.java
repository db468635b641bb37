/*
 * Walks one Robolectric run through the app in a fixed order and prints what each screen shows
 * instead of asserting: the main screen and its permission prompt, the settings screen, the live
 * wallpaper with one touch, and then Back to the exit page. Two recursive helpers turn a view tree
 * or a preference tree into indented lines. The wallpaper's state is read from RippleScene's
 * static fields.
 */
package com.velradex.water.ripple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.velradex.water.ripple.activity.MainActivity;
import com.velradex.water.ripple.exitpage.ExitActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric and prints what each part shows.
 * Run it by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void printTexts(String indent, View view) {
        // Only non-empty TextViews print. A ViewGroup is walked child by child at the same indent,
        // so the output is flat, and any other view prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(indent, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printPreferences(String indent, PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // A Pictext_Preference row prints its text field; every other row prints its title.
            System.out.println(indent + preference.getKey() + ": " + (preference instanceof Pictext_Preference
                    ? ((Pictext_Preference) preference).text : preference.getTitle()));
            // Categories and screens recurse with two more spaces, so nesting shows as indent.
            if (preference instanceof PreferenceGroup) {
                printPreferences(indent + "  ", (PreferenceGroup) preference);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Points promo loading at the local address that PromoTest's server uses.
        ExitActivity.adsUrl = "http://127.0.0.1:8765/ads.json";
        Activity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity shows:");
        printTexts("  ", main.findViewById(android.R.id.content));
        // These same permissions are granted and then echoed back as granted, so the flow goes on
        // as if the user accepted them all.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        System.out.println("  and asks for " + Arrays.toString(asked));
        shadowOf(main.getApplication()).grantPermissions(asked);
        // 34 is the request code MainActivity uses, which PromoTest asserts. A new int array is
        // all zeros, one PERMISSION_GRANTED per permission.
        main.onRequestPermissionsResult(34, asked, new int[asked.length]);

        RipplewallpaperSettings settings = Robolectric.setupActivity(RipplewallpaperSettings.class);
        System.out.println("Settings show:");
        printPreferences("  ", settings.getPreferenceScreen());
        printTexts("  ", settings.findViewById(R.id.promos));

        WallpaperTest.startWallpaper(480, 800);
        // Gives the render thread a second to draw before the frame count is read.
        Thread.sleep(1000);
        System.out.println("MainWallpaper on a 480x800 surface shows " + RippleScene.backgroundFile
                + " under water, camera at " + RippleScene.camera.position + ", "
                + Gdx.graphics.getFrameId() + " frames drawn in a second");
        // Calls the touch handler directly at the centre of the 480x800 surface, with pointer 0.
        RippleScene.renderer.touchDown(240, 400, 0, 0);
        System.out.println("A touch at the centre drops a ripple of size " + RippleScene.rippleSize
                + (RippleScene.touchRippleEnabled ? "" : " (touch ripples are off)"));

        Thread.sleep(1000);
        main.onBackPressed();
        // Robolectric records started activities without launching them, so the exit page is built
        // by hand from the intent that Back started.
        Activity exit = Robolectric.buildActivity(ExitActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // ExitActivity finishes during setup when it finds no cached promos.
        if (exit.isFinishing()) {
            System.out.println("Back closes the app: no promos are cached");
        } else {
            System.out.println("Back shows the exit page:");
            printTexts("  ", exit.findViewById(android.R.id.content));
        }
    }
}
