package com.elvivex.veganizeit.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.elvivex.veganizeit.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Small helpers shared by the screens and services.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** Null-safe equality of two strings. */
    public static boolean equalStrings(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * The device's language as the app's three-letter code (eng, spa, fra, ita, por, ger); English
     * for any other language. Reads the system's configuration, which the app's chosen language
     * does not change, so it works before a context is attached.
     */
    public static String getDeviceLocale(Context context) {
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (language.equals("es"))
            return "spa";
        if (language.equals("fr"))
            return "fra";
        if (language.equals("it"))
            return "ita";
        if (language.equals("pt"))
            return "por";
        if (language.equals("de"))
            return "ger";
        return "eng";
    }

    /** Logs an analytics event with the value 1. */
    public static void logEvent(String event, FirebaseAnalytics analytics) {
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.VALUE, 1);
        analytics.logEvent(event, bundle);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSmsAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A number with two decimals, in the decimal format of the app's three-letter language. */
    public static String formatNumber(double value, String language) {
        return String.format(new Locale(language), "%.2f", value);
    }

    /** A nutrient amount as formatNumber gives it. */
    public static String formatNutrient(double value, String language) {
        return formatNumber(value, language);
    }

    /** The first run of the daily statistics alarm, an hour from now on the elapsed-time clock. */
    public static long getFirstTriggerTime() {
        return SystemClock.elapsedRealtime() + 3600000L;
    }

    public static void reportDatabaseError(Activity activity) {
        Toast.makeText(activity, R.string.database_error, Toast.LENGTH_LONG).show();
    }
}
