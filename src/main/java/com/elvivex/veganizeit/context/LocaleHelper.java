/*
 * Chooses a language code, maps it to a Locale and returns a Context whose resources use that
 * locale. getSavedLocale picks the code, preferring values in private SharedPreferences over the
 * code passed in, and applyLocale also records the choice through persistLocale.
 * applyLocaleAndPersist then uses createConfigurationContext on API 24 and up, or updates the
 * existing Resources on older releases. Both wrap methods also change the process-wide default
 * Locale.
 */
package com.elvivex.veganizeit.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {


    /**
     * Reads but does not save. The current default language is used only when nothing has been
     * stored yet.
     */
    public static Context applyDeviceLocale(Context context) {
        String chosenLocale = getSavedLocale(context, Locale.getDefault().getLanguage());
        return applyLocaleAndPersist(context, chosenLocale, false, false);
    }


    public static Context applyLocale(Context context, String locale) {
        String chosenLocale = getSavedLocale(context, locale);
        // If the requested code matches what getSavedLocale returned, it is saved as the device
        // locale. Otherwise the stored choice is applied and written back as an explicit one. For
        // example, with empty storage, applyLocale(ctx, "fra") gets "fra" back, so it stores
        // default_locale true, locale_device "fra" and locale_value "".
        if( chosenLocale.equalsIgnoreCase(locale)) {
            return applyLocaleAndPersist(context, chosenLocale, true, true);
        } else {
            return applyLocaleAndPersist(context, chosenLocale, false, true);
        }
    }


    public static Context applyLocaleAndPersist(Context context, String locale, boolean deviceLocal, boolean save) {
        if( save)
            persistLocale(context, locale, deviceLocal);
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return wrapContextApi24(context, locale);
        } else {
            return wrapContextLegacy(context, locale);
        }
    }


    private static void persistLocale( Context context, String locale, boolean deviceLocale) {
        SharedPreferences pref = context.getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A device locale blanks locale_value so that getSavedLocale falls through to
        // locale_device. An explicit locale clears the flag and leaves locale_device as it was.
        if( deviceLocale) {
            editor.putBoolean("default_locale", true);
            editor.putString("locale_device", locale);
            editor.putString("locale_value", "");
        } else {
            editor.putString("locale_value", locale);
            editor.putBoolean("default_locale", false);
        }
        editor.apply();
    }


    private static String getSavedLocale(Context context, String localeCode) {
        SharedPreferences pref = context.getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", Context.MODE_PRIVATE);
        // The flag defaults to true, so storage that holds only locale_device resolves to that
        // value.
        boolean defaultLocale = pref.getBoolean("default_locale", true);
        String savedLocale = pref.getString("locale_value", null);
        String savedDeviceLocale = pref.getString("locale_device", null);

        if( savedLocale == null && savedDeviceLocale == null ) {
            return localeCode;
        } else if( defaultLocale || savedLocale == null || savedLocale.isEmpty() ) {
            return savedDeviceLocale;
        } else {
            return savedLocale;
        }
    }


    @TargetApi(Build.VERSION_CODES.N)
    private static Context wrapContextApi24(Context context, String localeCode) {
        Configuration conf = context.getResources().getConfiguration();
        Locale locale;
        // Codes are compared ignoring case. Any code other than these six falls back to English,
        // United States.
        if( localeCode.equalsIgnoreCase("fra"))
            locale = new Locale( "fr", "FR");
        else if( localeCode.equalsIgnoreCase("eng"))
            locale = new Locale( "en", "US");
        else if( localeCode.equalsIgnoreCase("ger"))
            locale = new Locale( "de", "DE");
        else if( localeCode.equalsIgnoreCase("spa"))
            locale = new Locale( "es", "ES");
        else if( localeCode.equalsIgnoreCase("ita"))
            locale = new Locale( "it", "IT");
        else if( localeCode.equalsIgnoreCase("por"))
            locale = new Locale( "pt", "PT");
        else
            locale = new Locale( "en", "US");

        // This changes the default for the whole process, not just for the returned context.
        Locale.setDefault(locale);
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);
        return context.createConfigurationContext(conf);
    }




    @SuppressWarnings("deprecation")
    private static Context wrapContextLegacy(Context context, String localeCode) {
        Locale locale;
        if( localeCode.equalsIgnoreCase("fra"))
            locale = new Locale( "fr", "FR");
        else if( localeCode.equalsIgnoreCase("eng"))
            locale = new Locale( "en", "US");
        else if( localeCode.equalsIgnoreCase("ger"))
            locale = new Locale( "de", "DE");
        else if( localeCode.equalsIgnoreCase("spa"))
            locale = new Locale( "es", "ES");
        else if( localeCode.equalsIgnoreCase("ita"))
            locale = new Locale( "it", "IT");
        else if( localeCode.equalsIgnoreCase("por"))
            locale = new Locale( "pt", "PT");
        else
            locale = new Locale( "en", "US");

        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(locale);
        }
        // This changes the existing Resources in place, which is why the same context is returned
        // instead of a new one.
        resources.updateConfiguration(conf, resources.getDisplayMetrics());

        return context;
    }

}
