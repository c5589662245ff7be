/*
 * A language picker offers seven rows: the device default plus six fixed languages. onCreate reads
 * the locale preferences and shows the checkmark for the saved choice. A row click passes through
 * onClick to applyLocale with a three-letter code or "default". applyLocale moves the checkmark,
 * sets the locale on ThisApp, persists it through LocaleHelper, and re-reads the toolbar title and
 * the default-row texts from the returned context. Back and up only close the screen, because each
 * choice is already saved when it is tapped.
 */
package com.elvivex.veganizeit.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;

/**
 * Activity for selecting the locale/language used by the application
 */

public class ChooseLanguageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView defaultCheck;

    private ImageView germanCheck;

    private ImageView englishCheck;

    private ImageView spanishCheck;

    private ImageView frenchCheck;

    private ImageView italianCheck;

    private ImageView portugueseCheck;

    private boolean useDefaultLocale;

    /**
     * Set only from preferences in onCreate; applyLocale does not update it.
     */
    private String selectedLocale;

    /**
     * The device's locale as last stored in preferences; the default row applies it.
     */
    private String deviceLocale;

    /**
     * Show the checkmark in front of the selected language
     *
     * @param lang 3-character representation of the locale set
     */
    private void showCheckmark(String lang) {
        // Each branch shows exactly one of the seven checkmarks and hides the other six.
        if (lang.equalsIgnoreCase("eng")) {
            englishCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            germanCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        } else if (lang.equalsIgnoreCase("spa")) {
            spanishCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            germanCheck.setVisibility(View.GONE);
            englishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        } else if (lang.equalsIgnoreCase("fre") || lang.equalsIgnoreCase("fra")) {
            frenchCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            germanCheck.setVisibility(View.GONE);
            englishCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        } else if (lang.equalsIgnoreCase("ita")) {
            italianCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            germanCheck.setVisibility(View.GONE);
            englishCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        } else if (lang.equalsIgnoreCase("por")) {
            portugueseCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            germanCheck.setVisibility(View.GONE);
            englishCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
        } else if (lang.equalsIgnoreCase("ger") || lang.equalsIgnoreCase("deu")) {
            germanCheck.setVisibility(View.VISIBLE);
            defaultCheck.setVisibility(View.GONE);
            englishCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        } else {
            englishCheck.setVisibility(View.GONE);
            defaultCheck.setVisibility(View.VISIBLE);
            germanCheck.setVisibility(View.GONE);
            spanishCheck.setVisibility(View.GONE);
            frenchCheck.setVisibility(View.GONE);
            italianCheck.setVisibility(View.GONE);
            portugueseCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Apply locale to the interface
     *
     * @param lang 3-character representation of the locale set; 'default' is for using locale of the device
     */
    private void applyLocale(String lang) {
        showCheckmark(lang);

        // "default" applies the stored device locale instead of a named language.
        if (lang.equalsIgnoreCase("default")) {
            // use the locale of the device
            ((ThisApp) getApplication()).setLocale(deviceLocale);

            // When the device default is already in use, only the checkmark and the app locale
            // change; nothing is persisted or re-read.
            if (!useDefaultLocale) {
                // The third argument is true here and false for an explicit language. The returned
                // context carries resources for the new locale.
                Context context = LocaleHelper.applyLocaleAndPersist(this, deviceLocale, true, true);

                Resources resources = context.getResources();

                if (getSupportActionBar() != null) {
                    // Only the title and the two default-row texts are re-read in the new
                    // language; the rest of the screen is not refreshed here.
                    getSupportActionBar().setTitle(resources.getString(R.string.language_locale));
                }

                ((TextView) findViewById(R.id.choose_language_default)).setText(resources.getString(R.string.default_language));
                ((TextView) findViewById(R.id.choose_language_default_help)).setText(resources.getString(R.string.default_language_help));
            }
        } else {
            ((ThisApp) getApplication()).setLocale(lang);
            // Cleared so that a later tap on the default row takes the persisting branch above.
            useDefaultLocale = false;

            Context context = LocaleHelper.applyLocaleAndPersist(this, lang, false, true);

            Resources resources = context.getResources();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(resources.getString(R.string.language_locale));
            }

            ((TextView) findViewById(R.id.choose_language_default)).setText(resources.getString(R.string.default_language));
            ((TextView) findViewById(R.id.choose_language_default_help)).setText(resources.getString(R.string.default_language_help));
        }
    }

    /**
     * Configure the language immediately during starting the activity
     *
     * @param newBase The base-context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the device locale to the base context before inflating, so the screen opens in
        // that language.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Nothing is saved on back, because each choice was persisted when it was tapped.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Maps each row's view id to the code passed to applyLocale. Clicks from any other view
        // fall to default and are ignored.
        switch (view.getId()) {
            case R.id.language_default:
                applyLocale("default");
                break;

            case R.id.language_english:
                applyLocale("eng");
                break;

            case R.id.language_french:
                applyLocale("fra");
                break;

            case R.id.language_german:
                applyLocale("ger");
                break;

            case R.id.language_italian:
                applyLocale("ita");
                break;

            case R.id.language_portuguese:
                applyLocale("por");
                break;

            case R.id.language_spanish:
                applyLocale("spa");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        Toolbar toolbar = findViewById(R.id.choose_language_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.language_locale));
        }

        // assign views for each locale
        LinearLayout languageDefault = findViewById(R.id.language_default);
        RelativeLayout languageGerman = findViewById(R.id.language_german);
        RelativeLayout languageEnglish = findViewById(R.id.language_english);
        RelativeLayout languageSpanish = findViewById(R.id.language_spanish);
        RelativeLayout languageFrench = findViewById(R.id.language_french);
        RelativeLayout languageItalian = findViewById(R.id.language_italian);
        RelativeLayout languagePortuguese = findViewById(R.id.language_portuguese);

        // assign respective checkmarks for each locale
        defaultCheck = findViewById(R.id.language_default_check);
        germanCheck = findViewById(R.id.language_german_check);
        englishCheck = findViewById(R.id.language_english_check);
        spanishCheck = findViewById(R.id.language_spanish_check);
        frenchCheck = findViewById(R.id.language_french_check);
        italianCheck = findViewById(R.id.language_italian_check);
        portugueseCheck = findViewById(R.id.language_portuguese_check);

        // This activity handles every row click through one onClick, which dispatches on the view
        // id.
        languageDefault.setOnClickListener(this);
        languageGerman.setOnClickListener(this);
        languageEnglish.setOnClickListener(this);
        languageSpanish.setOnClickListener(this);
        languageFrench.setOnClickListener(this);
        languageItalian.setOnClickListener(this);
        languagePortuguese.setOnClickListener(this);

        // All checkmarks start hidden; the preference check below shows exactly one.
        defaultCheck.setVisibility(View.GONE);
        germanCheck.setVisibility(View.GONE);
        englishCheck.setVisibility(View.GONE);
        spanishCheck.setVisibility(View.GONE);
        frenchCheck.setVisibility(View.GONE);
        italianCheck.setVisibility(View.GONE);
        portugueseCheck.setVisibility(View.GONE);

        // check locale preference
        final SharedPreferences settings = getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", Context.MODE_PRIVATE);
        // With no stored value, default_locale reads as true, so a first launch marks the
        // device-default row.
        useDefaultLocale = settings.getBoolean("default_locale", true);
        selectedLocale = settings.getString("locale_value", null);
        deviceLocale = settings.getString("locale_device", null);

        // For example, default_locale false with locale_value "spa" marks Spanish. A null or empty
        // value falls back to the default row.
        if (useDefaultLocale || selectedLocale == null) showCheckmark("default");
        else if (!selectedLocale.isEmpty()) {
            showCheckmark(selectedLocale);
        } else showCheckmark("default");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and string references once the activity is destroyed.
        defaultCheck = null;
        germanCheck = null;
        englishCheck = null;
        spanishCheck = null;
        frenchCheck = null;
        italianCheck = null;
        portugueseCheck = null;

        selectedLocale = null;
        deviceLocale = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen without saving, the same as back.
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
