/*
 * Covers the rows of the settings screen: invitations, navigation to sub-screens, password reset,
 * the public profile switch, problem reports, ingredient requests, legal pages, unit system,
 * opt-out and sign-out. Setup only launches the main screen. Each test calls open or openAs
 * itself, so it can change the package manager or the signed-in user first. Helpers click a row
 * and return the newest dialog, then confirm or pick in it, and they idle the main looper after
 * each step so posted work runs before the asserts.
 */
package com.elvivex.veganizeit.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.UnitSystemPrefs;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept for the whole test, so open can be called on it more than once, as the invite test
     * does.
     */
    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void startApp() {
        main = Launch.main();
    }

    /** The settings screen as the main menu opens it, for the user signed in now. */
    private String open() {
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        // The intent the menu click started is passed to the builder, so settings gets the extras
        // the app sent.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The uid at this moment; after openAs it belongs to the account just created.
        return FirebaseAuth.getInstance().getUid();
    }

    private String openAs(String email) {
        // The new account is the one whose uid open returns; every account made here has the same
        // password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "chickpea-curry");
        return open();
    }

    /**
     * Returns the newest dialog whichever row was clicked, so callers use it only for rows that
     * show one.
     */
    private AlertDialog click(int id) {
        settings.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pick(AlertDialog dialog, int item) {
        // Simulates a tap on the list row, with the position and the id both set to the item
        // index.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless the next started activity has the expected class, and returns its intent for
     * building or for reading extras.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void invitesByMailAndBySmsWhereTheDeviceCan() {
        PackageManager packages = main.getPackageManager();
        // Without telephony, the SMS row must be GONE.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        open();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_activity_group_1_item_1).getVisibility());

        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Registers one compose handler for mail and one for MMS SENDTO intents, so the resolver
        // finds an app for each.
        for (String app : new String[]{"mailto:", "mmsto:"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example." + app.replace(":", "");
            info.activityInfo.name = "Compose";
            shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(app)), info);
        }
        // Opened again so the rows are laid out under the new feature flag and handlers.
        open();
        // Both invitations must begin with the invite message, a newline and the link prefix; what
        // follows is left open.
        String invite = settings.getString(R.string.settings_invite_message) + "\nhttps://your-link-prefix.app.goo.gl/?link=";
        click(R.id.settings_activity_group_1_item_2);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Mail goes out as SENDTO to a bare mailto: address, with the subject Veganized.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Veganized", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(invite));

        // Group 1 item 1 is the SMS row, shown now that telephony is on; its text travels in the
        // sms_body extra.
        click(R.id.settings_activity_group_1_item_1);
        Intent sms = shadowOf(settings).getNextStartedActivity();
        assertEquals("mmsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith(invite));
    }

    @Test
    public void eachRowOpensItsScreen() {
        open();
        // rows and screens run in parallel; started checks that each click opens exactly the class
        // at the same index.
        int[] rows = {R.id.settings_activity_group_1_item_3, R.id.settings_activity_group_3_item_1,
                R.id.settings_activity_group_3_item_2, R.id.settings_activity_group_3_item_4};
        Class<?>[] screens = {ChooseLanguageActivity.class, ModifyProfileActivity.class,
                AdvancedProfileActivity.class, NotificationsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // Building each screen from the sent intent checks that it can be created with those
            // extras.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started(screens[i])).setup();
        }
    }

    @Test
    public void sendsThePasswordResetMail() {
        openAs("reset.settings@example.org");
        // The reset row asks for confirmation; its result appears in a snackbar, found by the
        // design library's text id.
        confirm(click(R.id.settings_activity_group_3_item_3));
        TextView snackbar = settings.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(settings.getString(R.string.reset_password_send_message), snackbar.getText().toString());
    }

    @Test
    public void thePublicProfileSwitchWritesTheListing() {
        String uid = open();
        // Each click flips the listing: on stores true under the uid, and off removes the entry.
        click(R.id.settings_activity_group_3_item_5);
        assertEquals(true, Launch.value("publicprofileformessages/" + uid));
        click(R.id.settings_activity_group_3_item_5);
        assertNull(Launch.value("publicprofileformessages/" + uid));
    }

    @Test
    public void aReportedProblemOpensTheContactFormOfItsType() {
        open();
        AlertDialog types = click(R.id.settings_activity_group_4_item_1);
        // The type dialog lists exactly three kinds; item 1 reaches the form as the int extra,
        // where -1 would mean the extra is missing.
        assertEquals(3, types.getListView().getCount());
        pick(types, 1);
        assertEquals(1, started(ContactFormActivity.class).getIntExtra("com.elvivex.veganizeit.contact_form_type_key", -1));
    }

    @Test
    public void requestsAnIngredientAndRefusesAnEmptyRequest() {
        String uid = openAs("request.settings@example.org");
        AlertDialog request = click(R.id.settings_activity_group_4_item_2);
        ((EditText) request.findViewById(R.id.dialog_create_shopping_list_listname)).setText("Seitan");
        confirm(request);
        // The request is stored under the uid and the ingredient name, with the user's email as
        // value.
        assertEquals("request.settings@example.org", Launch.value("ingredientrequest/" + uid + "/Seitan"));

        // A second confirm with the field left empty must change nothing, so the Seitan entry
        // still holds the same email.
        confirm(click(R.id.settings_activity_group_4_item_2));
        assertEquals("request.settings@example.org", Launch.value("ingredientrequest/" + uid + "/Seitan"));
    }

    @Test
    public void opensThePrivacyPolicyAndTheTerms() {
        open();
        click(R.id.settings_activity_group_4_item_3);
        // Each legal page opens in WebViewActivity with its URL as an extra; both URLs carry the
        // English suffix in this run.
        assertEquals("https://plantkitchen.example/privacy_policy_en.html",
                started(WebViewActivity.class).getStringExtra("com.elvivex.veganizeit.web_view_url_key"));
        click(R.id.settings_activity_group_4_item_4);
        assertEquals("https://plantkitchen.example/terms_of_use_en.html",
                started(WebViewActivity.class).getStringExtra("com.elvivex.veganizeit.web_view_url_key"));
    }

    @Test
    public void choosesTheUnitSystem() {
        // The finally block sets the stored type back to -1 even when an assert fails, so later
        // tests start from the same state.
        try {
            open();
            // Before any choice, the row text shows the imperial system.
            assertEquals(settings.getString(R.string.imperial_system_unities), text(R.id.preferences_activity_unities_systems_text));
            // Item 1 picks the international system and item 0 the imperial one; the stored type
            // and the row text follow each pick.
            pick(click(R.id.preferences_activity_unities_systems), 1);
            assertEquals(UnitSystemPrefs.INTERNATIONAL_SYSTEM, UnitSystemPrefs.getInstance(settings).getType());
            assertEquals(settings.getString(R.string.international_system_unities), text(R.id.preferences_activity_unities_systems_text));
            pick(click(R.id.preferences_activity_unities_systems), 0);
            assertEquals(UnitSystemPrefs.IMPERIAL_SYSTEM, UnitSystemPrefs.getInstance(settings).getType());
        } finally {
            UnitSystemPrefs.getInstance(main).setType(-1);
        }
    }

    @Test
    public void cancelsAnonymousDataAfterConfirmation() {
        open();
        AlertDialog dialog = click(R.id.settings_activity_opt_out);
        String flag = "com.elvivex.veganizeit.code_boolean";
        // The flag in the shared_mbi file stays false while the dialog is only shown, and becomes
        // true once it is confirmed.
        assertFalse(settings.getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0).getBoolean(flag, false));
        confirm(dialog);
        assertTrue(settings.getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0).getBoolean(flag, false));
    }

    @Test
    public void signingOutGoesOnAsANewAnonymousUser() {
        String uid = openAs("out.settings@example.org");
        ThisApp app = (ThisApp) settings.getApplication();
        // Fills the private record, the public profile and the sign-up preferences so the test can
        // see sign-out clear each one.
        app.setUserPrivate(new UserDetails("out.settings@example.org", "Out", "", "", "", "", "", ""));
        app.saveUserPrivate();
        app.setUserPublic(new UserProfile("Outie", "", "", "0", "0", "0", "0", 0));
        app.syncPublicProfile(false);
        SharedPreferences signUp = app.getSharedPreferences("com.elvivex.veganizeit.shared_create_user.xml", 0);
        // commit writes synchronously, so the file holds entries before sign-out.
        signUp.edit().putString("user_email", "out.settings@example.org").putString("user_nickanme", "Outie").commit();

        // After confirming, the user is a new anonymous account with a different uid, the cached
        // records and the sign-up file are emptied, and settings finishes.
        confirm(click(R.id.settings_activity_sign_out));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        assertNotEquals(uid, user.getUid());
        assertEquals("", app.getUserPrivate().useremail);
        assertNull(app.getUserPublic().nickname);
        assertTrue(signUp.getAll().isEmpty());
        assertTrue(settings.isFinishing());
    }
}
