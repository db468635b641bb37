/*
 * Refreshes the cached list of promoted apps on a background thread and keeps a local PNG copy of
 * each app's icon. startLoad checks storage permission and starts loadAds. loadAds records
 * connectivity in ExitActivity.offline, reads the cached JSON, gets a fresh list from the network
 * (or from the cache when offline or when the request fails), and hands both lists to mergeAds.
 * mergeAds decides for each entry whether an icon must be downloaded and written, then persists
 * the result through ExitActivity.saveAds. ExitActivity's static paths and offline flag are the
 * state shared between the two classes.
 */
package com.velradex.water.ripple.exitpage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
    /**
     * Becomes true once ExitActivity.saveAds has written the ads JSON to disk.
     */
    public static boolean dataSaved = false;

    /**
     * Does nothing unless read or write access to external storage is granted, because both the
     * JSON cache and the icons live there; the work then runs off the calling thread because it
     * does network and file I/O.
     */
    public static void startLoad(final Context context) {
        if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAds(context);
                }
            });

            t.start();
        }
    }

    /**
     * Runs on the worker thread. The offline flag must be set first, because fetchAds and
     * downloadBitmap both branch on it.
     */
    private static void loadAds(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Offline when there is no active network, or when it is neither connected nor connecting.
        ExitActivity.offline = !(networkInfo != null && networkInfo.isConnectedOrConnecting());

        ArrayList<AdItem> cachedAds = new ArrayList<>();
        String savedAdsJson = ExitActivity.loadCachedAds();
        // An empty string means no cache file or a failed read, which leaves cachedAds empty so
        // that mergeAds rebuilds from the fetched list.
        if(savedAdsJson.length() > 0) {
            cachedAds = parseAds(savedAdsJson, false);
        }

        ArrayList<AdItem> newAds = fetchAds();

        mergeAds(cachedAds, newAds);
    }

    /**
     * Updates oldAds in place to match newAds and saves it when anything changed. If both lists
     * are non-empty and the same length, entries are paired by index and refreshed; otherwise
     * oldAds is replaced by copies of newAds and always saved, even when newAds is empty. Icon
     * files are named by index, so entry i writes close_i.png.
     */
    private static void mergeAds(ArrayList<AdItem> oldAds, ArrayList<AdItem> newAds) {
        boolean needSave = false;
        if(oldAds.size() > 0 && oldAds.size() == newAds.size()) {
            if(oldAds.size() != newAds.size()) {
                needSave = false;
            } else {
                for(int i = 0; i < newAds.size(); i++) {
                    AdItem newItem = newAds.get(i);
                    AdItem old = oldAds.get(i);
                    // The remote icon URL is copied without marking a save, so it is only
                    // persisted if another change on this run sets needSave.
                    old.iconUrl = newItem.iconUrl;
                    String packageName = newItem.link.substring("market://details?id=".length());
                    // A changed name alone needs no download but still forces a save.
                    if(!old.appName.equals(newItem.appName)) {
                        old.appName = newItem.appName;
                        needSave = true;
                    }
                    // The branches below are exclusive and checked in order: a different app
                    // replaces link, version, package and icon; a higher version refreshes the
                    // icon; an empty or missing local file re-downloads it. For example, old
                    // version 2 and new version 3 with the same package re-downloads into
                    // close_i.png and stores 3.
                    if(!packageName.equals(old.packageName)){
                        try {
                            Bitmap bitmap = downloadBitmap(newItem.iconUrl);
                            // A failed download yields a null bitmap, so saveBitmap returns an
                            // empty path; the next run then takes the empty-localUrl branch and
                            // retries.
                            old.localUrl = saveBitmap(bitmap, i);
                            old.link = newItem.link;
                            old.version = newItem.version;
                            old.packageName = packageName;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        needSave = true;
                        continue;
                    }
                    else if(newItem.version > old.version) {
                        try {
                            Bitmap bitmap = downloadBitmap(newItem.iconUrl);
                            old.localUrl = saveBitmap(bitmap, i);
                            old.version = newItem.version;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        needSave = true;
                        continue;
                    } else if(old.localUrl == null || old.localUrl.length() == 0) {
                        try {
                            Bitmap bitmap = downloadBitmap(newItem.iconUrl);
                            old.localUrl = saveBitmap(bitmap, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        needSave = true;
                        continue;
                    } else if(!new File(old.localUrl).exists()) {
                        try {
                            Bitmap bitmap = downloadBitmap(newItem.iconUrl);
                            old.localUrl = saveBitmap(bitmap, i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        needSave = true;
                        continue;
                    }
                }
            }
        } else {
            // A length mismatch or an empty cache discards all cached entries.
            oldAds.clear();
            needSave = true;
            if(newAds.size() > 0) {
                for(int i = 0; i < newAds.size(); i++) {
                    AdItem newi = newAds.get(i);
                    AdItem ai = new AdItem();
                    try {
                        ai.link = newi.link;
                        ai.appName = newi.appName;
                        ai.iconUrl = newi.iconUrl;
                        String packageName = newi.link.substring("market://details?id=".length());
                        ai.packageName = packageName;
                        ai.version = newi.version;
                        // The entry is added before its icon download, so it is kept with a null
                        // localUrl if that step throws; saveAds writes the null as an empty
                        // string.
                        oldAds.add(ai);
                        Bitmap bitmap = downloadBitmap(newi.iconUrl);
                        ai.localUrl = saveBitmap(bitmap, i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(needSave) {
            ExitActivity.saveAds(oldAds);
        }
    }

    /**
     * Returns the decoded image, or null when offline, when the request fails with an IOException,
     * or when the data cannot be decoded as an image. The finally block disconnects the connection
     * and closes the stream.
     */
    private static Bitmap downloadBitmap(String urlString) throws ExecutionException, InterruptedException {
        InputStream in = null;
        Bitmap bitmap = null;
        HttpURLConnection urlConnection = null;

        if (!ExitActivity.offline) {
            try {
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();
                in = urlConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Writes the bitmap as a quality-100 PNG to closeImagePrefix plus index plus .png, replacing
     * any existing file; for example, index 2 gives .../close_2.png. Returns the absolute path,
     * null if the write fails, or an empty string for a null bitmap.
     */
    private static String saveBitmap(Bitmap bitmap, int index) {
        String path = null;
        if(bitmap != null) {
            FileOutputStream fos = null;
            try {
                File file = new File(ExitActivity.closeImagePrefix + index + ".png");
                // Creates the hidden ads directory on first use; the prefix is an absolute path,
                // so it has a parent.
                file.getParentFile().mkdirs();
                if(file.exists()) file.delete();
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                path = file.getAbsolutePath();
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

            return path;
        }

        return "";
    }

    /**
     * Returns the ads to merge. When offline, this is the cached list; otherwise it is the network
     * list, falling back to the cache when the request fails or returns nothing. The result is an
     * empty list when neither source yields JSON.
     */
    private static ArrayList<AdItem> fetchAds() {
        String json = null;

        if(ExitActivity.offline) {
            json = ExitActivity.loadCachedAds();
            ArrayList<AdItem> ads = new ArrayList<>();

            if (json.length() > 0) {
                // Offline, mergeAds then compares the cache with itself, so only empty or missing
                // icon paths can trigger work.
                ads = parseAds(json, true);
            }

            return ads;
        }

        StringBuilder stringBuilder = new StringBuilder();

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(ExitActivity.adsUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Ten-second connect and read limits keep the worker thread from waiting without end
            // on a slow host.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            in = new BufferedInputStream(urlConnection.getInputStream());

            reader = new BufferedReader(new InputStreamReader(in));

            String line;

            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();

            // A partial body is discarded so that a truncated response is not parsed; the cache is
            // used instead below.
            if(stringBuilder.length() > 0)
                stringBuilder.delete(0, stringBuilder.length());
        }  finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        json = stringBuilder.toString();

        boolean fromNet = true;
        // An empty body, from a failure or an empty response, switches to the cached JSON, which
        // is parsed with fromNet false.
        if(json.length() == 0) {
            fromNet = false;
            json = ExitActivity.loadCachedAds();
        }

        ArrayList<AdItem> ads = new ArrayList<>();

        if (json.length() > 0) {
            ads = parseAds(json, fromNet);
        }

        return ads;
    }

    /**
     * Builds at most four AdItems from the data array. local_url is optional, and its absence is
     * logged only for network data. app_name, app_icon, app_link and version are required; a
     * missing one, or a non-object element, throws JSONException, which ends parsing and returns
     * the items built so far.
     */
    private static ArrayList<AdItem> parseAds(String jsonString, boolean fromNet) {
        ArrayList<AdItem> ads = new ArrayList<>();

        try {
            JSONObject jobj = new JSONObject(jsonString);

            if(jobj != JSONObject.NULL) {
                JSONArray ja = jobj.getJSONArray("data");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject item = ja.getJSONObject(i);
                        // Elements past index 3 are skipped, matching the four slots on the exit
                        // screen.
                        if (item != JSONObject.NULL && i < 4) {
                            AdItem ad = new AdItem();
                            ad.appName = item.getString("app_name");
                            ad.iconUrl = item.getString("app_icon");
                            try {
                                ad.localUrl = item.getString("local_url");
                            } catch (Exception e) {
                                if(fromNet)
                                    e.printStackTrace();
                            }
                            ad.link = item.getString("app_link");
                            ad.version = item.getInt("version");
                            // The package name is derived from the link rather than stored in the
                            // JSON.
                            ad.packageName = ad.link.substring("market://details?id=".length());
                            ads.add(ad);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ads;
    }
}
