/*
 * The only shared state is a cached network flag and at most one loading and one progress dialog,
 * each closed before a new one opens. The rest are stateless helpers the screens call: locale
 * switching, snackbars and toasts, a confirm dialog, the last stored coordinates as strings, time
 * and distance formatting, and reverse geocoding.
 */
package com.smart.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: network state, locale, dialogs, messages, the stored
 * location and the text and distance sums the screens show.
 */
public class SmartUtils {

    /**
     * Updated only by setNetworkStateAvailability; false until it has run once.
     */
    private static boolean isNetworkAvailable;
    private static ProgressDialog loadingDialog;
    private static ProgressDialog progressDialog;

    public static void setNetworkStateAvailability(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        isNetworkAvailable = networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public static void ForcefullyLocaleChange(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the process-wide default locale, which getAddressFromLatLong and any
        // Locale.getDefault formatting then use, besides this context's resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void showLoadingDialog(Context context) {
        hideLoadingDialog();
        // Indeterminate and not cancelable, so only hideLoadingDialog closes it.
        loadingDialog = ProgressDialog.show(context, null, null, true, false);
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show starts fresh.
        loadingDialog = null;
    }

    public static void showProgressDialog(Context context, String message, boolean cancelable) {
        hideProgressDialog();
        // When cancelable is true the user can dismiss it; the reference is still kept until
        // hideProgressDialog.
        progressDialog = ProgressDialog.show(context, null, message, true, cancelable);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showSnackBar(Activity activity, String message, int duration) {
        // android.R.id.content is the root of the activity's content, so any started activity can
        // show one.
        Snackbar.make(activity.findViewById(android.R.id.content), message, duration).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A two-button dialog: positiveText labels the button that calls PositiveMethod, negativeText
     * the one that calls NegativeMethod.
     */
    public static void getConfirmDialog(Context context, String title, String message, String positiveText, String negativeText, boolean cancelable, final AlertMagnatic target) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog closes itself after either button, so the target need not
                        // dismiss it.
                        target.PositiveMethod(dialog, id);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        target.NegativeMethod(dialog, id);
                    }
                })
                .show();
    }

    /**
     * The latitude of the last stored fix, "0" before any.
     */
    public static String getLatitude() {
        // Stored by TrackerActivity as String.valueOf of the fix's double.
        return SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userLatitude", "0");
    }

    public static String getLongitude() {
        return SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("userLongitude", "0");
    }

    /**
     * Seconds as the screens show a time: under an hour "25\nMin", else "1:05\nHrs".
     */
    public static String getMinSecondHrs(int seconds) {
        if (seconds < 3600) {
            // Minutes are truncated: 45 s gives "0\nMin" and 1500 s gives "25\nMin".
            return (seconds / 60) + "\nMin";
        }
        // 3900 s: 3900 / 3600 = 1 hour, and (3900 % 3600) / 60 = 5 minutes, so "1:05\nHrs"; 7199 s
        // gives "1:59\nHrs".
        return String.format(Locale.ENGLISH, "%d:%02d\nHrs", seconds / 3600, (seconds % 3600) / 60);
    }

    /**
     * The first address the Geocoder knows for the place, or an empty Address.
     */
    public static Address getAddressFromLatLong(Context context, double latitude, double longitude) {
        try {
            // Blocking lookup of at most one result; an IOException is logged and falls through to
            // the empty Address.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Has no address lines, so callers get empty values rather than null.
        return new Address(Locale.getDefault());
    }

    /**
     * The distance between two places in metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // With a one-element array only the distance is filled, not the bearings.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }
}
