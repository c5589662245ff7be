/*
 * Exercises the screens opened from settings: the language chooser, the notification switches, the
 * contact forms and the privacy-policy web view. Setup launches the main screen, opens settings
 * from its menu and records the signed-in uid. open then taps a row and builds the screen from the
 * intent that tap started, so each screen receives the extras settings sent. Checks read stored
 * values back by uid, or inspect shared preferences, the newest log line for a tag, or the latest
 * dialog.
 */
package com.elvivex.veganizeit.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Rebuilt for every test by openSettings; every row is clicked on this instance.
     */
    private SettingsActivity settings;
    private String uid;

    @Before
    public void openSettings() {
        MainActivity main = Launch.main();
        // Throws if no user is signed in after Launch.main; the uid keys every database path
        // checked below.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup() takes the screen through create, start and resume, so the listeners its layout wires
     * are live before the caller clicks.
     */
    private <T extends Activity> T open(int row, Class<T> screen) {
        settings.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eachLanguageAndTheDeviceOneAreAppliedKeptAndUsedAtTheNextStart() {
        ChooseLanguageActivity chooser = open(R.id.settings_activity_group_1_item_3, ChooseLanguageActivity.class);
        // The preferences file the chooser writes; mode 0 is private mode.
        SharedPreferences prefs = chooser.getSharedPreferences("com.elvivex.veganizeit.shared_locale.xml", 0);
        int[] rows = {R.id.language_german, R.id.language_english, R.id.language_spanish, R.id.language_french,
                R.id.language_italian, R.id.language_portuguese, R.id.language_default};
        int[] checks = {R.id.language_german_check, R.id.language_english_check, R.id.language_spanish_check,
                R.id.language_french_check, R.id.language_italian_check, R.id.language_portuguese_check,
                R.id.language_default_check};
        // Parallel to rows: the code each row is expected to store under locale_value.
        String[] codes = {"ger", "eng", "spa", "fra", "ita", "por", ""};
        // The language a fresh main screen must use after each choice; the device-language row
        // expects en in this run.
        String[] languages = {"de", "en", "es", "fr", "it", "pt", "en"};
        for (int i = 0; i < rows.length; i++) {
            chooser.findViewById(rows[i]).performClick();
            // Only the check beside the clicked row may be visible; for example, at i = 2
            // (Spanish) only checks[2] is VISIBLE.
            for (int j = 0; j < checks.length; j++) {
                assertEquals(i == j, chooser.findViewById(checks[j]).getVisibility() == View.VISIBLE);
            }
            assertEquals(codes[i], prefs.getString("locale_value", null));
            // Only the last row, index 6, sets the default_locale flag.
            assertEquals(i == 6, prefs.getBoolean("default_locale", false));
            // For the device row the app reports eng, while every other row reports its own code.
            assertEquals(i == 6 ? "eng" : codes[i], ((ThisApp) chooser.getApplication()).getLocale());
            // A fresh MainActivity shows whether the choice carries into the configuration of the
            // next start.
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(languages[i], next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
    }

    @Test
    public void theDeviceLanguageIsTheDevicesOwnAfterARestart() {
        open(R.id.settings_activity_group_1_item_3, ChooseLanguageActivity.class).findViewById(R.id.language_portuguese).performClick();
        ThisApp app = (ThisApp) settings.getApplication();
        app.setLocale(null); // the next start reads the language again
        // After the reset, getLocale yields por again, so the choice is read back from storage.
        assertEquals("por", app.getLocale());
        open(R.id.settings_activity_group_1_item_3, ChooseLanguageActivity.class).findViewById(R.id.language_default).performClick();
        // Choosing the device row gives eng at once, with no reset.
        assertEquals("eng", app.getLocale());
    }

    @Test
    public void eachSwitchFollowsItsTopicItsRecordAndTheAppsSettings() {
        NotificationsActivity screen = open(R.id.settings_activity_group_3_item_4, NotificationsActivity.class);
        // The comments switch appears twice, at indexes 0 and 5, so the loop toggles it back.
        int[] ids = {R.id.notifications_activity_group_1_item_1, R.id.notifications_activity_group_2_item_1,
                R.id.notifications_activity_group_3_item_1, R.id.notifications_activity_group_4_item_1,
                R.id.notifications_activity_group_5_item_1, R.id.notifications_activity_group_1_item_1};
        String[] kinds = {"comments", "favorites", "recipecreated", "admin", "message", "comments"};
        // State per distinct switch; i % 5 sends the sixth click (i = 5) back to slot 0, the
        // comments switch.
        boolean[] on = new boolean[5];
        for (int i = 0; i < ids.length; i++) {
            Switch toggle = screen.findViewById(ids[i]);
            toggle.performClick();
            ShadowLooper.idleMainLooper();
            // Read after the click and the looper idle, so this is the state the switch settled
            // in.
            on[i % 5] = toggle.isChecked();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
            // The newest FirebaseMessaging line must name the topic with the uid suffix, for
            // example subscribed to comments_ followed by the uid when the switch is on.
            assertEquals((on[i % 5] ? "subscribed to " : "unsubscribed from ") + kinds[i] + "_" + uid,
                    logs.get(logs.size() - 1).msg);
            // The stored per-user topic flag equals the switch state as a Boolean.
            assertEquals(on[i % 5], Launch.value("userstopics/" + uid + "/" + kinds[i]));
        }
        ThisApp app = (ThisApp) screen.getApplication();
        // Once cleared, getUserTopics still returns a value, and it must print the same as a
        // NotificationSettings built from the final five switch states.
        app.setUserTopics(null);
        assertEquals(new NotificationSettings(on[0], on[1], on[2], on[3], on[4]).toString(), app.getUserTopics().toString());
    }

    @Test
    public void eachContactFormSendsItsMessageAndRefusesAnEmptyOne() {
        // Indexed by the item picked in the type dialog: item 0 is stored under recipeproblem, 1
        // under featureproblem and 2 under userfeedback.
        String[] paths = {"recipeproblem/", "featureproblem/", "userfeedback/"};
        for (int type = 0; type < paths.length; type++) {
            // Each pass reopens the type dialog from the same settings screen.
            settings.findViewById(R.id.settings_activity_group_4_item_1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class, intent).setup().get();
            ((EditText) form.findViewById(R.id.contact_form_subject)).setText("Soup");
            form.findViewById(R.id.fabcontactform).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(form.getString(R.string.setting_contact_form_diaglo_msg),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // Null shows that nothing was stored for this type.
            assertNull(Launch.value(paths[type] + uid));

            ((EditText) form.findViewById(R.id.contact_form_message)).setText("Too salty " + type);
            // With a message filled in, sending finishes the form and stores an entry whose text
            // starts with the message, for example Too salty 1 for type 1.
            form.findViewById(R.id.fabcontactform).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(form.isFinishing());
            Map<?, ?> sent = (Map<?, ?>) Launch.value(paths[type] + uid);
            // Only the first stored value is checked, and startsWith allows more text after the
            // message.
            assertTrue(sent.values().iterator().next().toString().startsWith("Too salty " + type));
        }
    }

    @Test
    public void theFeedbackIsSentWithItsSubject() {
        settings.findViewById(R.id.settings_activity_group_4_item_1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.contact_form_subject)).setText("Soup");
        ((EditText) form.findViewById(R.id.contact_form_message)).setText("Too salty");
        form.findViewById(R.id.fabcontactform).performClick();
        ShadowLooper.idleMainLooper();
        Map<?, ?> sent = (Map<?, ?>) Launch.value("userfeedback/" + uid);
        // The first stored entry's text must include the subject as well as the message.
        assertTrue(sent.values().iterator().next().toString().contains("Soup"));
    }

    @Test
    public void thePrivacyPolicyOpensInTheWebViewWithItsTitle() {
        settings.findViewById(R.id.settings_activity_group_4_item_3).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view_activity_show_web);
        // The URL the web view last loaded is exactly the one carried in the intent extra.
        assertEquals(intent.getStringExtra("com.elvivex.veganizeit.web_view_url_key"), shadowOf(web).getLastLoadedUrl());
        // Only the privacy-policy prefix is checked; the part after it is left open.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://plantkitchen.example/privacy_policy_"));
        // The action bar title is the privacy-policy string resource.
        assertEquals(settings.getString(R.string.setting_confidentiality_politics), page.getSupportActionBar().getTitle());
    }
}
