/*
 * Checks sign-up, sign-in, password reset and start-up against the local backend under
 * Robolectric. Setup starts the backend, signs out any user and sets the eula_accepted and
 * rate_us_answered flags in the main preferences before any activity is built. Each flow fills
 * fields with type, clicks and idles the main looper, then runs each IntentService the screen
 * started through runService, which also asserts the service's class. Results are read from the
 * app's cached records, from database paths keyed by uid, from FirebaseMessaging and FirebaseAuth
 * log lines and from the latest dialog.
 */
package com.elvivex.veganizeit.signin;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.backend.BackendServer;
import com.elvivex.veganizeit.services.CreateUserData;
import com.elvivex.veganizeit.services.CreateUserDataStandAlone;
import com.elvivex.veganizeit.services.GetUserCodename;
import com.elvivex.veganizeit.servicesgeotag.GeotagService;
import com.elvivex.veganizeit.servicesstartup.UserDataStartUpService;
import com.elvivex.veganizeit.signup.CreateUserActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void backendOnThisMachine() throws Exception {
        BackendServer.start();
        FirebaseAuth.getInstance().signOut();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elvivex.veganizeit.shared_main.xml", 0).edit()
                .putBoolean("eula_accepted", true).putBoolean("rate_us_answered", true).commit();
    }

    /** Runs the service that the app started last, as the system would. */
    private static void runService(Activity activity, Class<? extends IntentService> service) {
        // Takes only the next started service and fails on any other class, so runService calls
        // must follow the order in which the app starts its services.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // create then handleIntent runs the service's work on the test thread; the idle then lets
        // its posted callbacks finish.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }


    /**
     * Message text of the newest dialog, for comparing with string resources.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Every message logged under the FirebaseMessaging tag so far, in log order, such as
     * subscribed to favorites_ followed by the uid.
     */
    private static List<String> subscriptions() {
        List<String> topics = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            topics.add(item.msg);
        }
        return topics;
    }

    /**
     * Works for any view that is a TextView, including the genderSpinner field.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static CreateUserActivity signUpForm(SignInActivity signIn) {
        signIn.findViewById(R.id.sign_in_sign_up_button).performClick();
        // Sign-up is started for a result, so the form is built from the intent in that request.
        Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
        CreateUserActivity signUp = Robolectric.buildActivity(CreateUserActivity.class, intent).setup().get();
        // Fills a complete form that passes every check; each test changes single fields from
        // here.
        type(signUp, R.id.newemail, "ana@example.org");
        type(signUp, R.id.newpassword, "lentil-soup");
        type(signUp, R.id.confirmpassword, "lentil-soup");
        type(signUp, R.id.completename, "Ana Lopez");
        type(signUp, R.id.age, "34");
        type(signUp, R.id.nickname, "analopez");
        type(signUp, R.id.genderSpinner, "Female");
        return signUp;
    }

    private static SignInActivity signIn(String email, String password) {
        // A fresh sign-in screen on each call, so no state carries over from an earlier attempt.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        ShadowLooper.idleMainLooper();
        return signIn;
    }

    @Test
    public void signUpChecksTheNicknameCreatesTheAccountAndItsRecords() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        CreateUserActivity signUp = signUpForm(signIn);
        // The nickname check answers with a dialog before any account exists.
        signUp.findViewById(R.id.sign_up_check_nickname_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(signUp.getString(R.string.usernameNotUsedMsg), dialogMessage());

        signUp.findViewById(R.id.sign_up_button).performClick();
        ShadowLooper.idleMainLooper();
        // Signing up must start CreateUserData as the next service.
        runService(signUp, CreateUserData.class);

        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("ana@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // The form ends with RESULT_OK and finishes; the checks below cover the private, public,
        // content, topics and nickname records.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(signUp.isFinishing());
        ThisApp app = (ThisApp) signUp.getApplication();
        assertEquals("analopez", app.getUserPublic().nickname);
        assertEquals("Ana Lopez", app.getUserPrivate().usercompletename);
        assertFalse(app.getUserContent().getPremium().isPurchaseditem());
        assertTrue(app.getUserTopics().comments);
        assertEquals("Female", Launch.value("usersprivate/" + uid + "/usergender"));
        assertEquals(false, Launch.value("usercontentdistribution/" + uid + "/shoppingbuy/purchaseditem"));
        // The nickname index maps the chosen nickname to the new uid.
        assertEquals(uid, Launch.value("usersnicknames/analopez"));
        assertTrue(subscriptions().contains("subscribed to favorites_" + uid));

        // Handing the result back to sign-in makes sign-in end with RESULT_OK too.
        shadowOf(signIn).receiveResult(new Intent(signIn, CreateUserActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    @Test
    public void theSignUpFormRefusesWhatTheCodeForbids() {
        // Stores takenname for another user, so the taken-nickname case has a name to clash with.
        FirebaseDatabase.getInstance().getReference("usersnicknames/takenname").setValue("someone");
        CreateUserActivity signUp = signUpForm(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // Starts from a free nickname, so in each case only the field under test is wrong.
        type(signUp, R.id.nickname, "freename");
        // Each row gives a field id name, a bad value and the name of the string resource for the
        // expected dialog.
        String[][] cases = {
                {"confirmpassword", "lentil-stew", "wrong_passwords"},
                {"age", "12", "error_age_message"},
                {"nickname", "ana.lopez", "forbidden_username_message"},
                {"nickname", "takenname", "usernameUsedMsg"},
                {"completename", "", "fillallfields"},
        };
        // Each case sets one bad value, checks the dialog and then restores the kept text, so the
        // next case starts from a valid form.
        for (String[] field : cases) {
            // Resource ids are looked up by name, so field[0] must match the layout id.
            int id = signUp.getResources().getIdentifier(field[0], "id", signUp.getPackageName());
            EditText input = signUp.findViewById(id);
            String kept = input.getText().toString();
            input.setText(field[1]);
            signUp.findViewById(R.id.sign_up_button).performClick();
            ShadowLooper.idleMainLooper();
            int message = signUp.getResources().getIdentifier(field[2], "string", signUp.getPackageName());
            // The field name serves as the assert message, so a failure names the case that broke.
            assertEquals(field[0], signUp.getString(message), dialogMessage());
            input.setText(kept);
        }
        // No case may sign anyone in or start a service.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(signUp).getNextStartedService());
    }

    @Test
    public void theSignUpFormRefusesAnOverlongAgeAndASlashInTheNickname() {
        FirebaseDatabase.getInstance().getReference("usersnicknames/takenname").setValue("someone");
        CreateUserActivity signUp = signUpForm(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // Twenty digits exceed a long, whose maximum has 19; the form must still answer with the
        // age error.
        type(signUp, R.id.age, "99999999999999999999");
        signUp.findViewById(R.id.sign_up_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(signUp.getString(R.string.error_age_message), dialogMessage());

        type(signUp, R.id.age, "34");
        // With a slash, the check answers with the forbidden-name message, even though the part
        // before the slash is a taken name.
        type(signUp, R.id.nickname, "takenname/ana");
        signUp.findViewById(R.id.sign_up_check_nickname_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(signUp.getString(R.string.forbidden_username_message), dialogMessage());
    }

    @Test
    public void signInReadsTheRecordsThatTheBackendCreates() {
        // The account is made directly through the auth API and then signed out, so only the
        // sign-in screen uses it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bea@example.org", "oat-milk");
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();

        SignInActivity signIn = signIn("bea@example.org", "oat-milk");
        // The first sign-in starts CreateUserData, which writes the records checked below.
        runService(signIn, CreateUserData.class);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("bea@example.org", Launch.value("usersprivate/" + uid + "/useremail"));
        assertTrue(subscriptions().contains("subscribed to comments_" + uid));
        ThisApp app = (ThisApp) signIn.getApplication();
        assertEquals("bea@example.org", app.getUserPrivate().useremail);

        // The next sign-in reads the records that stand, with no call to the backend.
        FirebaseDatabase.getInstance().getReference("usersprivate/" + uid + "/usercompletename").setValue("Bea Ruiz");
        FirebaseAuth.getInstance().signOut();
        signIn = signIn("bea@example.org", "oat-milk");
        // On this sign-in no service is started, yet the changed full name still reaches the app's
        // cache.
        assertNull(shadowOf(signIn).getNextStartedService());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("Bea Ruiz", app.getUserPrivate().usercompletename);
    }

    @Test
    public void withTheBackendDownSignInMakesTheRecordsWithACodename() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("carla@example.org", "tofu-bowl");
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        // Appends /down to the veganizeit.functions system property; per the test's name, this is
        // how the backend counts as down.
        System.setProperty("veganizeit.functions", System.getProperty("veganizeit.functions") + "/down");

        SignInActivity signIn = signIn("carla@example.org", "tofu-bowl");
        // With the backend down, CreateUserData is followed by GetUserCodename, and the runService
        // calls must follow that order.
        runService(signIn, CreateUserData.class);
        runService(signIn, GetUserCodename.class);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        String codename = (String) Launch.value("usersprivate/" + uid + "/usercodename");
        // The stored codename has 12 characters and matches the one cached in the app.
        assertEquals(12, codename.length());
        assertEquals(codename, ((ThisApp) signIn.getApplication()).getUserPrivate().usercodename);
        assertEquals(false, Launch.value("usercontentdistribution/" + uid + "/premium/purchaseditem"));
    }

    @Test
    public void wrongPasswordUnknownAccountAndPasswordReset() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dani@example.org", "chickpea");
        FirebaseAuth.getInstance().signOut();

        // The password differs from the stored one by a trailing s, which gives the wrong-password
        // message; an unknown email gives the wrong-account message.
        SignInActivity signIn = signIn("dani@example.org", "chickpeas");
        assertEquals(signIn.getString(R.string.wrong_password), dialogMessage());
        signIn = signIn("nobody@example.org", "chickpea");
        assertEquals(signIn.getString(R.string.wrong_account), dialogMessage());
        // Neither attempt signs anyone in or closes the screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(signIn.isFinishing());

        signIn.findViewById(R.id.sign_in_reset_password_button).performClick();
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.dialog_create_shopping_list_listname)).setText("dani@example.org");
        // The reset dialog's field has the shopping-list name id; the first FirebaseAuth log line
        // records the reset mail.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("password reset e-mail to dani@example.org", ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg);
    }

    @Test
    public void atStartUpTheUsersDataIsRefreshedOrCreated() {
        // A first start after the sign-out in setup; the uid read after the idle belongs to
        // whoever that start signed in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String uid = FirebaseAuth.getInstance().getUid();
        // No private record exists until UserDataStartUpService and then CreateUserDataStandAlone
        // have run.
        assertNull(Launch.value("usersprivate/" + uid));
        runService(activity, UserDataStartUpService.class);
        runService(activity, CreateUserDataStandAlone.class);
        ThisApp app = (ThisApp) activity.getApplication();
        // The standalone creation stores the records without an email and subscribes to the admin
        // topic.
        assertEquals("", Launch.value("usersprivate/" + uid + "/useremail"));
        assertFalse(app.getUserContent().getNutrientsbuy().isPurchaseditem());
        assertTrue(subscriptions().contains("subscribed to admin_" + uid));

        // With the admin topic turned off in the database, the next start's start-up service goes
        // on to GeotagService rather than creating records.
        FirebaseDatabase.getInstance().getReference("userstopics/" + uid + "/admin").setValue(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        runService(activity, UserDataStartUpService.class);
        assertEquals(GeotagService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The same application object now caches the admin flag as false.
        assertFalse(app.getUserTopics().admin);
    }
}
