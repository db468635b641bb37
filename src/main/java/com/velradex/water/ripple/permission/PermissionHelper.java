/*
 * Handles Android runtime permission requests for camera and storage through static state shared
 * by its methods. init must run first: it puts the app name into the rationale messages, sets
 * needsRuntimeCheck from the SDK level, and on first launch, or when a rationale is due, asks for
 * the missing permissions under request code 34. requestStorage later asks for storage under code
 * 33, showing a rationale dialog built in code when the platform says one is due, or runs the
 * fallback when nothing is missing. The host activity must forward its permission results to
 * onRequestPermissionsResult, which tells the two codes apart, answers refusals with toasts or a
 * settings dialog, and starts AdLoader after a storage grant.
 */
package com.velradex.water.ripple.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velradex.water.ripple.exitpage.AdLoader;

import java.util.ArrayList;

public class PermissionHelper {
    /**
     * Kind of request in flight, mapped in showPermissionRationale as 1 read, 0 write, 2 camera;
     * in this class only requestStorage sets it, to 1, and the code 33 result handling reads it to
     * pick callbacks and messages.
     */
    private static int requestType;
    /**
     * False until init runs on API 23 or later, so before that requestStorage skips every check
     * and goes straight to the fallback.
     */
    private static boolean needsRuntimeCheck = false;
    /**
     * Batch gathered by init for the code 34 request; replaced with a new list on each init call.
     */
    private static ArrayList<PermissionType> pendingPermissions;
    /**
     * Name used in the rationale text and dialog titles until init replaces it.
     */
    private static String appName = "Funny Photo Editor";


    /**
     * Built from the default appName at class load; updateMessages rebuilds both messages so they
     * carry the name passed to init.
     */
    private static String storageRationale = "To Use Your Photos in this App, allow " + appName + " to Access Storage";
    private static String cameraRationale = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";


    /**
     * Must be called before requestStorage, because it sets needsRuntimeCheck; below API 23 it
     * only stores the name and messages.
     */
    public static void init(final Activity activity, String appName) {

        PermissionHelper.appName = appName;
        updateMessages();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key defaults to true, so the first launch counts as first time until the flag
        // is written back below.
        boolean isFirstTime = sharedPreferences.getBoolean("first_time", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needsRuntimeCheck = true;
        } else {
            needsRuntimeCheck = false;
        }

        pendingPermissions = new ArrayList<>();

        if (needsRuntimeCheck) {

            //camera
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // A missing permission is queued only on first launch or when a rationale is due;
                // after a refusal with "don't ask again" shouldShowRequestPermissionRationale
                // returns false, so it is not asked for here again.
                if (isFirstTime
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {

                    pendingPermissions.add(PermissionType.CAMERA);

                }
            }


            //storage

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Even when only write is missing, a single READ entry is queued, so the batch
                // names READ_EXTERNAL_STORAGE alone.
                if (isFirstTime
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    pendingPermissions.add(PermissionType.READ);

                }
            }


            // Example: camera granted, storage missing, first launch gives [READ], so one system
            // dialog asks for READ_EXTERNAL_STORAGE under code 34.
            if(pendingPermissions.size()>0){
                requestPermissions(activity,pendingPermissions);
            }





            // Cleared only inside the API 23+ branch, so on older devices the stored flag stays
            // true.
            if(isFirstTime) {
                sharedPreferences.edit().putBoolean("first_time", false).apply();
            }


        }

    }

    /**
     * Rebuilds both rationale strings from the current appName; the storage wording here differs
     * from the field initializer's.
     */
    private static void updateMessages() {
        storageRationale = "To Store/Get Photos from your device, allow " + appName + " to Access photos";
        cameraRationale = "To Capture Photos using your device Camera, allow " + appName + " to Capture photos";
    }

    /**
     * Opens this app's system details screen, where permissions can be switched on; a null
     * activity does nothing.
     */
    private static void openAppSettings(Activity activity) {
        if (activity != null) {

            Intent in = new Intent();
            in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.setData(Uri.parse("package:" + activity.getPackageName()));

            // These flags run the settings screen in its own task, keep it out of the back history
            // once left, and out of the recents list.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(in);
            Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Used when a refusal leaves no rationale due; OK opens app settings, Cancel only closes the
     * dialog.
     */
    private static void showSettingsDialog(final Activity activity, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle(appName)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Runs the fallback at once below API 23 or when both storage permissions are held; otherwise
     * it sets requestType 1 and starts the rationale or request flow, whose outcome arrives
     * through onRequestPermissionsResult instead of the fallback.
     */
    public static void requestStorage(final Activity activity, final FallbackCallback fallbackCallback) {

        if (needsRuntimeCheck) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestType = 1;
                showPermissionRationale(activity, requestType, storageRationale);
                return;
            }
        }
        fallbackCallback.onFallback();
    }

    /**
     * Maps requestType to the permission checked for a rationale and the toast shown on "Not Now";
     * any value other than 0, 1 or 2 falls back to read with empty text. The context must be an
     * Activity, or the cast throws.
     */
    private static void showPermissionRationale(Context context, final int requestType, String rationaleMessage) {
        final Activity activity = (Activity) context;
        final String permission;
        final String msg;
        if (requestType == 1) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            msg = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
        } else if (requestType == 0) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            msg = "Sorry.. images can not be stored, please allow storage permission in app settings";
        } else if (requestType == 2) {
            permission = Manifest.permission.CAMERA;
            msg = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            msg = "";
        }
        // images are read from the gallery and the chosen one is written to storage, so request 1 asks for both
        final String[] requested = requestType == 1
                ? new String[]{permission, Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[]{permission};


        // For request 1 only READ is checked here, although both read and write are then
        // requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);


            LinearLayout layout_whole = new LinearLayout(activity);
            layout_whole.setOrientation(LinearLayout.VERTICAL);
            layout_whole.setBackgroundColor(Color.WHITE);


            LinearLayout layout_main = new LinearLayout(activity);
            layout_main.setOrientation(LinearLayout.VERTICAL);
            layout_main.setBackgroundColor(Color.WHITE);
            // Padding and margins are raw pixels, so the spacing looks smaller on denser screens.
            layout_main.setPadding(20, 20, 20, 20);


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 20, 0, 10);


            final TextView tv = new TextView(activity);
            tv.setLayoutParams(params);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            layout_main.addView(tv);


            LinearLayout layout_buttons = new LinearLayout(activity);
            layout_buttons.setOrientation(LinearLayout.HORIZONTAL);
            layout_buttons.setBackgroundColor(Color.WHITE);
            // A weight sum of 2 with weight 1 and width 0 on each button splits the row into two
            // equal halves.
            layout_buttons.setWeightSum(2);


            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, 30, 0, 30);


            layout_buttons.setLayoutParams(params1);


            TextView txt_no = new TextView(activity);
            txt_no.setText("Not Now");
            Typeface font_no = Typeface.DEFAULT_BOLD;
            txt_no.setTextSize(20);
            txt_no.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            txt_no.setTextColor(Color.parseColor("#009688"));
            txt_no.setGravity(Gravity.CENTER);
            txt_no.setTypeface(font_no);
            layout_buttons.addView(txt_no);

            TextView txt_yes = new TextView(activity);
            txt_yes.setText("Continue");
            Typeface font_yes = Typeface.DEFAULT_BOLD;
            txt_yes.setTextSize(20);
            txt_yes.setTypeface(font_yes);
            txt_yes.setGravity(Gravity.CENTER);
            txt_yes.setTextColor(Color.parseColor("#009688"));
            txt_yes.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout_buttons.addView(txt_yes);

            layout_main.addView(layout_buttons);

            dialog.setContentView(layout_main);

            tv.setText(rationaleMessage);

            txt_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // "Not Now" only explains by toast; no permission is requested and no callback
                    // runs.
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });


            txt_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The finally still schedules the request if dismiss throws.
                    try {
                        dialog.dismiss();
                    } finally {

                        // The Handler is bound to the UI thread running this click, and the 100 ms
                        // delay lets the custom dialog close before the system permission dialog
                        // opens.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(activity, requested, 33);
                            }
                        }, 100);

                    }
                }
            });

            dialog.show();
        } else {
            // No rationale due means either a first request or "don't ask again"; in the second
            // case the system returns a denial without showing a dialog.
            ActivityCompat.requestPermissions(activity, requested, 33);
        }
    }


    /**
     * Turns the queued types into manifest strings in the same order and requests them under code
     * 34; an empty list requests nothing.
     */
    private static void requestPermissions(Activity activity, ArrayList<PermissionType> pendingPermissions) {

        if (pendingPermissions.size() > 0) {
            String[] permissions = new String[pendingPermissions.size()];
            for (int i = 0; i < permissions.length; i++) {
                PermissionType permissionType = pendingPermissions.get(i);
                if (permissionType == PermissionType.READ) {
                    permissions[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                } else if (permissionType == PermissionType.WRITE) {
                    permissions[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                } else if (permissionType == PermissionType.CAMERA) {
                    permissions[i] = Manifest.permission.CAMERA;
                }
            }
            ActivityCompat.requestPermissions(activity, permissions, 34);
        }


    }


    /**
     * Returns true for this class's codes 33 and 34 so the caller can stop there, and false for
     * any other code. Code 34 runs no callback; code 33 drives the callback by requestType.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionCallback permissionCallback) {

        if (requestCode == 34) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // Any permission that is neither camera nor write is treated as READ.
                PermissionType permissionType = permission.equals(Manifest.permission.CAMERA) ? PermissionType.CAMERA
                        : permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PermissionType.WRITE : PermissionType.READ;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if(permissionType==PermissionType.READ||permissionType==PermissionType.WRITE){
                        // AdLoader.startLoad is called for each granted storage entry while
                        // AdLoader.dataSaved is still false at that point.
                        if(!AdLoader.dataSaved){
                            AdLoader.startLoad(activity);
                        }
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Toasts only while a rationale is still due; denials after "don't ask again"
                    // pass without a message here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        switch (permissionType) {
                            case READ:
                                Toast.makeText(activity, "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();
                                break;
                            case WRITE:
                                Toast.makeText(activity, "Sorry.. images can not be stored, please allow storage permission in app settings", Toast.LENGTH_LONG).show();
                                break;
                            case CAMERA:
                                Toast.makeText(activity, "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings", Toast.LENGTH_LONG).show();
                                break;
                            default:
                        }

                    }

                }
            }
            return true;
        }


        if (requestCode == 33) {
            // the first refused result, or the last one when all are granted
            int index = 0;
            // Example: [GRANTED, DENIED] stops at 1; [GRANTED, GRANTED] also stops at 1 because of
            // the length minus one bound; [] leaves 0, which the length checks below guard.
            while (index < grantResults.length - 1 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                index++;
            }

            // An empty result array matches neither branch, so nothing runs and no callback fires.
            if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                // Storage requests (0 or 1) report through onGranted before the AdLoader check.
                if (requestType == 1 || requestType == 0) {
                    permissionCallback.onGranted();
                    if (!AdLoader.dataSaved) {
                        AdLoader.startLoad(activity);
                    }
                } else if (requestType == 2) {
                    permissionCallback.onDenied();
                }


            } else if (grantResults.length > 0 && grantResults[index] == PackageManager.PERMISSION_DENIED) {
                // A rationale still due means a plain refusal, answered with a toast; otherwise
                // the user chose not to be asked again, so a dialog points to app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
                    String msg = null;
                    // An unknown requestType leaves msg null, so no toast is shown.
                    switch (requestType) {
                        case 0:
                            msg = "Sorry.. images can not be stored, please allow storage permission in app settings";
                            break;
                        case 1:
                            msg = "Sorry.. images cannot be retrieved, please allow storage permission in app settings, to see images";
                            break;
                        case 2:
                            msg = "Sorry.. Camera can not be Accessed, please allow Camera permission in app settings";
                            break;
                        default:
                    }
                    if (msg != null) {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String str_msg = null;
                    switch (requestType) {
                        case 0:
                            str_msg = "You need to allow Access to Storage for Store images";
                            break;
                        case 1:
                            str_msg = "You need to allow Access to Storage to use your images in this App";
                            break;
                        case 2:
                            str_msg = "You need to allow Access to Camera to capture images in this App ";
                            break;
                        default:
                    }
                    if (str_msg != null) {

                        showSettingsDialog(activity, str_msg);
                    }
                }

            }
            return true;
        }


        // Lets the caller hand codes it owns to its own handling.
        return false;
    }

    public interface FallbackCallback {
        void onFallback();
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    private enum PermissionType {
        READ, WRITE, CAMERA
    }
}
