/*
 * Shows an exit screen with four promoted apps read from the JSON cache that AdLoader fills, plus
 * rate and exit buttons. onCreate loads and parses the cache, finishes unless four entries and at
 * least one cached icon file exist, and binds each slot whose icon file is present. The static
 * members are shared with AdLoader: the feed URL and storage paths, the offline flag it sets,
 * loadCachedAds for reading the cache, and saveAds for writing it on a background thread.
 */
package com.velradex.water.ripple.exitpage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velradex.water.ripple.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends Activity {
    public static String adsUrl = "http://www.promo-host.example/promos/4ads/4ads.json";
    /**
     * The JSON cache and the icon files live in a hidden directory on external storage; each icon
     * is closeImagePrefix plus its slot index plus .png.
     */
    public static String adsJsonPath = Environment.getExternalStorageDirectory() + "/.Studio/ads/ads.json";
    public static String closeImagePrefix = Environment.getExternalStorageDirectory() + "/.Studio/ads/close_";

    private RelativeLayout progressLayout;
    /**
     * Written by AdLoader from the connectivity state; bindAd reads it to avoid loading remote
     * icon URLs without a network.
     */
    public static boolean offline = false;
    /**
     * One animation instance is started on every bound icon.
     */
    private Animation exitAnimation;

    private void hideProgress() {
        if (progressLayout != null) progressLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        if(progressLayout != null) progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Filled by parseAds from the cache; onCreate needs at least four entries.
     */
    ArrayList<AdItem> ads = new ArrayList<>();
    /**
     * Works synchronously from the cache and makes no network request, so the screen shows only
     * what AdLoader saved on an earlier run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit_net);
        progressLayout = (RelativeLayout) findViewById(R.id.mainadprogress);
        exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);
        // Overrides the duration from the animation resource with 1700 ms.
        exitAnimation.setDuration(1700);
        String json = loadCachedAds();

        if(json.length() > 0) {
            parseAds(json);
        } else {
            finish();
        }

        // Fewer than four parsed entries cannot fill the four slots, so the screen closes.
        if(ads.size() >= 4) {
            //bind ads
            Button rateus = (Button) findViewById(R.id.rateus);
            Button exit = (Button) findViewById(R.id.exit);

            rateus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URI from the app_url string resource with ACTION_VIEW.
                    Uri uri = Uri.parse(getString(R.string.app_url));
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
            });

            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            int[] imageIds = new int[] {R.id.app_image_1, R.id.app_image_2,
                    R.id.app_image_3, R.id.app_image_4};
            int[] titleIds = new int[] {R.id.app_title_1, R.id.app_title_2,
                    R.id.app_title_3, R.id.app_title_4};
            // The progress overlay is shown and hidden within this call, so it only covers the
            // synchronous binding below.
            showProgress();

            // Closes the screen when no cached icon file exists at all, since then no slot could
            // show an image.
            boolean foundCache = false;
            for(AdItem ad : ads) {
                foundCache = new File(ad.localUrl).exists() || foundCache;
            }
            if(!foundCache) {
                finish();
            }


            // Slots are filled in list order; a slot whose icon file is missing keeps its layout
            // defaults.
            for(int i = 0; i < 4; i++) {
                AdViewHolder vh = new AdViewHolder();
                vh.image = (ImageView) findViewById(imageIds[i]);
                vh.title = (TextView) findViewById(titleIds[i]);
                final AdItem item = ads.get(i);

                if(new File(item.localUrl).exists()) {
                    bindAd(vh, item);
                }
            }

            hideProgress();
        } else {
            finish();
        }
    }

    /**
     * Appends up to four entries from the data array to ads. Unlike AdLoader.parseAds, local_url
     * is required here, so an entry without it throws JSONException and stops parsing, keeping the
     * entries before it.
     */
    private void parseAds(String json) {
        try {
            JSONObject jobj = new JSONObject(json);

            if(jobj != JSONObject.NULL) {
                JSONArray ja = jobj.getJSONArray("data");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        if (item != JSONObject.NULL && i < 4) {
                            AdItem ad = new AdItem();
                            ad.link = item.getString("app_link");
                            ad.appName = item.getString("app_name");
                            ad.localUrl = item.getString("local_url");
                            ad.iconUrl = item.getString("app_icon");
                            // The package name comes from the link with the market prefix removed,
                            // as in AdLoader.
                            ad.packageName = ad.link.substring("market://details?id=".length());
                            ad.version = item.getInt("version");
                            ads.add(ad);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached JSON with its lines joined, or an empty string when the file does not
     * exist or reading fails; callers treat an empty string as no cache.
     */
    public static String loadCachedAds() {
        StringBuilder stringBuilder = new StringBuilder();
        File file = new File(adsJsonPath);

        if(file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));

                String line;

                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Partial content is dropped so that a half-read file is not parsed.
                if(stringBuilder.length() > 0)
                    stringBuilder.delete(0, stringBuilder.length());
            }  finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Serializes the entries on a new thread and overwrites the cache file. packageName is not
     * written because the parsers derive it from app_link. A null localUrl is stored as an empty
     * string, so AdLoader re-downloads that icon on its next run.
     */
    public static void saveAds(final ArrayList<AdItem> ads) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String json = null;
                JSONObject jobj = new JSONObject();
                JSONArray ja = new JSONArray();
                try {
                    // The list is read on the new thread after saveAds has returned, so it is
                    // shared with the caller rather than copied.
                    for (int i = 0; i < ads.size(); i++) {
                        AdItem item = ads.get(i);
                        JSONObject jo = new JSONObject();
                        jo.put("app_name", item.appName);
                        jo.put("local_url", item.localUrl == null ? "" : item.localUrl);
                        jo.put("app_link", item.link);
                        jo.put("app_icon", item.iconUrl);
                        jo.put("version", item.version);
                        ja.put(i, jo);
                    }

                    jobj.put("data", ja);

                    json = jobj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // json stays null if serialization failed, and the existing cache file is then
                // left untouched.
                if(json != null) {
                    FileOutputStream fos = null;
                    try {
                        File file = new File(adsJsonPath);
                        file.getParentFile().mkdirs();
                        // Deleting first means a failed write can leave no cache file, which
                        // readers treat as empty.
                        if (file.exists()) file.delete();
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        fos.write(json.getBytes());
                        // Set after the bytes are written but before the stream is closed in the
                        // finally block.
                        AdLoader.dataSaved = true;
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
                }
            }
        });
        t.start();
    }

    /**
     * Sets the title and a placeholder, then loads the icon from localUrl, or from iconUrl when
     * localUrl is empty; a URL containing http while offline gets the exit_progress drawable
     * instead. For example, an empty localUrl while offline shows exit_progress, and
     * .../close_1.png loads from the file.
     */
    private void bindAd(AdViewHolder vh, final AdItem item) {
        vh.title.setText(item.appName);
        vh.image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_loading));
        String url = item.localUrl == null || item.localUrl.length() == 0 ? item.iconUrl : item.localUrl;
        if(url.contains("http") && offline) {
            vh.image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exit_progress));
        } else {
            Uri uri = Uri.parse(url);
            vh.image.setImageURI(uri);
        }
        vh.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only market links are opened; a tap on any other link has no effect.
                if(item.link != null && item.link.startsWith("market://details?id=")) {
                    Uri uri = Uri.parse(item.link);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
            }
        });
        // Each bound icon starts the shared exit animation.
        vh.image.startAnimation(exitAnimation);
    }

    /**
     * Pairs the title and image views of one slot during binding.
     */
    class AdViewHolder {
        TextView title;
        ImageView image;
    }
}
