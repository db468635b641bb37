package com.velradex.water.ripple.exitpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velradex.water.ripple.R;
import com.velradex.water.ripple.activity.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Promo loading and the exit page, against the promo server stand-in in stubs/promo-server. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    private static final String FOLDER = "stubs/promo-server";
    private HttpServer server;
    private String promoList;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Read once per test. Tests change this field, never the file.
        promoList = new String(Files.readAllBytes(Paths.get(FOLDER, "ads.json")), "UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash is the file name. Any name other than ads.json is
            // read from the folder.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = name.equals("ads.json") ? promoList.getBytes("UTF-8")
                    : Files.readAllBytes(Paths.get(FOLDER, name));
            // The exact body length is sent as the response length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File folder = new File(context.getFilesDir(), "ads");
        ExitActivity.adsUrl = "http://127.0.0.1:8765/ads.json";
        ExitActivity.adsJsonPath = folder + "/ads.json";
        ExitActivity.closeImagePrefix = folder + "/close_";
        ExitActivity.offline = false;
        // Both flags are static and earlier tests or loads set them, so each test starts from
        // false.
        AdLoader.dataSaved = false;
    }

    @After
    public void tearDown() {
        // Stops at once so the next test can bind port 8765 again.
        server.stop(0);
    }

    /** Loads as startLoad's thread does, then waits for saveAds' thread when it saves. */
    private boolean load() throws Exception {
        AdLoader.dataSaved = false;
        // Called by reflection. If nothing is saved within 200 x 10 ms, the result is false.
        ReflectionHelpers.callStaticMethod(AdLoader.class, "loadAds", ClassParameter.from(Context.class, context));
        for (int i = 0; i < 200 && !AdLoader.dataSaved; i++) {
            Thread.sleep(10);
        }
        return AdLoader.dataSaved;
    }

    private JSONObject cached(int slot) throws Exception {
        // slot is the index in the cached data array.
        return new JSONObject(ExitActivity.loadCachedAds()).getJSONArray("data").getJSONObject(slot);
    }

    @Test
    public void firstStartLoadsPromosAndExitPageShowsThem() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Camera and storage are requested under code 34.
        assertEquals(34, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        Robolectric.setupActivity(MainActivity.class); // recreated while the prompt is open: nothing is pending now

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Camera is denied (-1) and storage granted (0). Storage alone is enough for loading to
        // start, which the wait below sees through dataSaved.
        main.onRequestPermissionsResult(34, request.requestedPermissions, new int[] {-1, 0});
        for (int i = 0; i < 500 && !AdLoader.dataSaved; i++) {
            Thread.sleep(10);
        }
        assertEquals("Rain Sounds", cached(0).getString("app_name"));
        // The list's fourth icon is downloaded and its local path is cached.
        assertTrue(new File(cached(3).getString("local_url")).exists());

        // Cleared so that the next started activity is the one Back starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Intent exitIntent = shadowOf(main).getNextStartedActivity();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
        // With a cache present, the exit page stays open.
        assertFalse(exit.isFinishing());
        assertEquals("Ocean Waves", ((TextView) exit.findViewById(R.id.app_title_3)).getText().toString());
        ImageView icon = (ImageView) exit.findViewById(R.id.app_image_2);
        assertNotNull(icon.getDrawable());
        icon.performClick();
        assertEquals("market://details?id=com.example.promo2", shadowOf(exit).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.rateus).performClick();
        assertEquals(exit.getString(R.string.app_url), shadowOf(exit).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
    }

    @Test
    public void exitPageClosesAtOnceWithoutCache() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // No load ran in this test, so with no cache the page finishes during setup.
        assertTrue(exit.isFinishing());
    }

    @Test
    public void mergeKeepsSameListAndReplacesChangedSlots() throws Exception {
        assertTrue(load());
        // An identical second load finds nothing changed and saves nothing.
        assertFalse(load());

        File icon = new File(cached(1).getString("local_url"));
        // A deleted icon counts as a change, and the next load downloads it again.
        assertTrue(icon.delete());
        assertTrue(load());
        assertTrue(icon.exists());

        File third = new File(cached(2).getString("local_url"));
        // Overwrites the icon with one byte and bumps that slot's version to 2. The reload
        // replaces the icon, and a repeat load with the same version saves nothing.
        Files.write(third.toPath(), new byte[] {1});
        JSONObject list = new JSONObject(promoList);
        list.getJSONArray("data").getJSONObject(2).put("version", 2);
        promoList = list.toString();
        assertTrue(load());
        assertTrue(third.length() > 1);
        assertFalse(load());

        promoList = promoList.replace("com.example.promo4", "com.example.other");
        assertTrue(load());
        assertEquals("market://details?id=com.example.other", cached(3).getString("app_link"));
        assertFalse(load());
    }

    @Test
    public void shortListIsCachedAndMerged() throws Exception {
        JSONObject list = new JSONObject(promoList);
        // Without the fourth entry, the three-entry list is cached as it is and merges cleanly on
        // the next load.
        list.getJSONArray("data").remove(3);
        promoList = list.toString();
        assertTrue(load());
        assertEquals(3, new JSONObject(ExitActivity.loadCachedAds()).getJSONArray("data").length());
        assertFalse(load());
    }

    @Test
    public void offlineOrServerDownKeepsTheCache() throws Exception {
        assertTrue(load());
        String cache = ExitActivity.loadCachedAds();
        server.stop(0);
        // With the server stopped, the load fails, saves nothing and leaves the cache unchanged.
        assertFalse(load());
        assertEquals(cache, ExitActivity.loadCachedAds());

        // With no active network, loadAds sets offline and keeps the cache.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(load());
        assertTrue(ExitActivity.offline);
        assertEquals(cache, ExitActivity.loadCachedAds());
    }
}
