/*
 * Runs the email sign-up screen: it checks the typed form, creates a Firebase Auth account, then
 * hands off to two background services through ResultReceivers before loading or writing the
 * user's database records. createUserSingUp validates age and nickname and checks usersnicknames,
 * and only then calls submitSignUp, which creates the account and starts CreateUserData.
 * UserDataReceiver either loads the returned JSON into ThisApp and finishes, or asks
 * GetUserCodename for a codename. CodenameReceiver passes that codename to createUserAccount,
 * which writes four records in one multi-path update and reads them back in a chain of single
 * reads ending in finishWithResult. The fields, retryCount and newUser are shared by these
 * callbacks, and onDestroy nulls the views, so late callbacks test them before use.
 */
package com.elvivex.veganizeit.signup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.services.CreateUserData;
import com.elvivex.veganizeit.services.GetUserCodename;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserActivity extends AppCompatActivity {

    /**
     * Form inputs read at submit time and again in createUserAccount; onDestroy nulls all of them
     * except confirmPassword, so code reached from async callbacks checks for null first.
     */
    private EditText email, password, confirmPassword, completeName, age, nickname;
    private ProgressBar progressBar;
    /**
     * destroyed is set in onDestroy and tested, together with isFinishing, by every dialog helper.
     * newUser is written by UserDataReceiver and read by createUserAccount, where false adds a
     * newusernotification entry to the update.
     */
    private boolean destroyed, newUser;
    private AutoCompleteTextView genderSpinner;
    /**
     * Both receivers are built in onCreate and passed to services inside Intents; after onDestroy
     * they are null, so requestCodename does nothing.
     */
    private CodenameReceiver codenameReceiver;
    private UserDataReceiver userDataReceiver;
    /**
     * Number of failed codename requests in a row; CodenameReceiver resets it to 0 only when it
     * gives up and falls back.
     */
    private int retryCount;

    /**
     * Last link of the read-back chain. If the node is missing or the activity is finishing,
     * finishWithResult is not reached and the screen stays open; a cancelled read shows an error.
     */
    private void fetchUserTopics() {
        // With no signed-in user the chain stops here, leaving the progress bar visible and the
        // screen open.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            return;
        }
        String UID = auth.getCurrentUser().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // A single-value read fires once with the current node and then detaches, so each link of
        // the chain runs at most once per call.
        database.getReference("userstopics/" + UID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (isFinishing() || snapshot == null || !snapshot.exists()) {
                    return;
                }
                // Firebase maps the snapshot onto NotificationSettings by field name; a null
                // result keeps ThisApp's earlier value, but the flow still finishes.
                NotificationSettings settings = snapshot.getValue(NotificationSettings.class);
                if (settings != null) {
                    ((ThisApp) getApplication()).setUserTopics(settings);
                }
                finishWithResult();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                showUnexpectedErrorDialog();
            }
        });
    }

    /**
     * Shared exit for both the JSON path and the end of the read-back chain: it hides the progress
     * bar, asks ThisApp to save data for the current UID, and returns RESULT_OK with an empty
     * Intent before closing.
     */
    private void finishWithResult() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Intent resultIntent = new Intent();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth == null) {
            auth = FirebaseAuth.getInstance();
        }
        if (auth.getCurrentUser() != null) {
            ((ThisApp) getApplication()).saveUserData(auth.getCurrentUser().getUid());
        }
        // The caller only gets RESULT_OK; no extras are added, so it must read user state from
        // ThisApp.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Gets the result of CreateUserData. Code 271 with parsable JSON loads all four user records
     * and finishes; code 271 with a missing or unparsable string, or any other code, goes on to
     * request a codename and create the records here.
     */
    private class UserDataReceiver extends ResultReceiver {
        public UserDataReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            // User has data already
            if (resultCode == 271) {
                // Nothing happens for a signed-out user, so the progress bar stays and no codename
                // is requested.
                if (auth.getCurrentUser() != null) {
                    String UID = auth.getCurrentUser().getUid();
                    // Five per-user topics, each the prefix plus the UID; createUserAccount
                    // subscribes to the same five on the other path.
                    FirebaseMessaging.getInstance().subscribeToTopic("comments_" + UID);
                    FirebaseMessaging.getInstance().subscribeToTopic("message_" + UID);
                    FirebaseMessaging.getInstance().subscribeToTopic("admin_" + UID);
                    FirebaseMessaging.getInstance().subscribeToTopic("recipecreated_" + UID);
                    FirebaseMessaging.getInstance().subscribeToTopic("favorites_" + UID);


                    // Read from the result Bundle; a missing key gives null and takes the else
                    // branch below.
                    String userDataString = resultData.getString("com.elvivex.veganizeitcud_result_key");
                    if (userDataString != null) {
                        try {
                            // Any of the four getJSONObject calls throws JSONException if its key
                            // is absent, which sends the whole load to the catch block, though
                            // startPrivateRecipes may already have run.
                            JSONObject userData = new JSONObject(userDataString);
                            ((ThisApp) getApplication()).startPrivateRecipes();
                            // Each model is built from its own sub-object, keyed by the same node
                            // names createUserAccount writes under.
                            PurchaseSet purchaseSet = new PurchaseSet(
                                    userData.getJSONObject("usercontentdistribution"));
                            NotificationSettings notificationSettings = new NotificationSettings(
                                    userData.getJSONObject("userstopics"));
                            UserProfile userProfile = new UserProfile(
                                    userData.getJSONObject("userspublic"));
                            UserDetails userDetails = new UserDetails(
                                    userData.getJSONObject("usersprivate"));
                            ((ThisApp) getApplication()).setUserContent(purchaseSet);
                            ((ThisApp) getApplication()).setUserTopics(notificationSettings);
                            ((ThisApp) getApplication()).setUserPrivate(userDetails);
                            ((ThisApp) getApplication()).setUserPublic(userProfile);
                            // Returns without any database read; the JSON from the service is the
                            // only source on this path.
                            finishWithResult();
                        } catch (JSONException e) {
                            // Unreadable user data: request a codename instead
                            requestCodename(auth.getCurrentUser().getUid());
                            // Set after requestCodename, which is still in time: the codename
                            // result is posted to the main-thread Handler and can't run until this
                            // callback returns.
                            newUser = true;
                        }
                    } else {
                        // Same outcome as the catch block: newUser becomes true, so
                        // createUserAccount writes no newusernotification entry.
                        newUser = true;
                        requestCodename(auth.getCurrentUser().getUid());
                    }
                }
            } else {
                // There is no data, create it.
                if (auth.getCurrentUser() != null) {
                    // Only this branch leaves newUser false, which makes createUserAccount add the
                    // newusernotification path.
                    newUser = false;
                    requestCodename(auth.getCurrentUser().getUid());
                }
            }
        }
    }

    /**
     * Gets the result of GetUserCodename and always ends in createUserAccount, either with the
     * returned codename or, after repeated failures, with "0".
     */
    private class CodenameReceiver extends ResultReceiver {
        public CodenameReceiver(Handler handler) {
            super(handler);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 271) {
                // The UID requestCodename sent under this key is read back here and passed on as
                // createUserAccount's UID argument.
                String vendorID = resultData.getString("com.elvivex.veganizeit.purchase_verification_code1");
                String codename = resultData.getString("com.elvivex.veganizeit.codename_code_key");
                createUserAccount(vendorID, codename);
            } else {
                String vendorID = resultData.getString("com.elvivex.veganizeit.purchase_verification_code1");
                // Trace: failures one, two and three raise retryCount to 1, 2 and 3 and each asks
                // again; failure four makes it 4, so the else branch runs after four requests in
                // all.
                retryCount += 1;
                if (retryCount <= 3) {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    if (auth != null) {
                        FirebaseUser firebaseUser = auth.getCurrentUser();
                        if (firebaseUser != null) {
                            requestCodename(firebaseUser.getUid());
                        }
                    }
                } else {
                    retryCount = 0;
                    // Fallback codename "0"; retryCount goes back to 0 so a later sign-up starts a
                    // fresh count.
                    createUserAccount(vendorID, "0");
                }
            }
        }
    }

    /**
     * Starts GetUserCodename with the receiver and the UID; after onDestroy codenameReceiver is
     * null and no request is sent.
     */
    public void requestCodename(String UID) {
        if (codenameReceiver != null) {
            Intent codenameIntent = new Intent(this, GetUserCodename.class);
            codenameIntent.putExtra("com.elvivex.veganizeit.codename_code_getter", codenameReceiver);
            codenameIntent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", UID);
            startService(codenameIntent);
        }
    }

    /**
     * Builds the new user's four records from the form plus the codename, caches them in ThisApp,
     * writes them in one update, then reads them back through fetchUserContentDistribution.
     */
    public void createUserAccount(String UID, String codename) {
        // Returns silently once onDestroy has nulled the views, so nothing is written and no
        // dialog appears.
        if (email == null || completeName == null || age == null || genderSpinner == null
                || nickname == null) {
            return;
        }
        String emailAddress = email.getText().toString();
        String newusername = completeName.getText().toString();
        String newuserage = age.getText().toString();
        String newusergener = genderSpinner.getText().toString();
        String nickName = nickname.getText().toString();

        // Subscribed before the write, so the topics stay subscribed even if updateChildren fails.
        FirebaseMessaging.getInstance().subscribeToTopic("comments_" + UID);
        FirebaseMessaging.getInstance().subscribeToTopic("message_" + UID);
        FirebaseMessaging.getInstance().subscribeToTopic("admin_" + UID);
        FirebaseMessaging.getInstance().subscribeToTopic("recipecreated_" + UID);
        FirebaseMessaging.getInstance().subscribeToTopic("favorites_" + UID);

        // Only nickname, email, full name, gender, age and codename come from the user; every
        // other constructor argument is a fixed literal.
        UserProfile userProfile = new UserProfile(nickName, "", "", "0",
                "0", "0", "0", 1);
        UserDetails userDetails = new UserDetails(emailAddress, newusername,
                newusergener, newuserage, "0", "0", "0"
                , codename);
        PurchaseSet purchaseSet = new PurchaseSet(true);
        NotificationSettings notificationSettings = new NotificationSettings(true);

        // Create a new map to save user data
        Map<String, Object> userUpdates = new HashMap<>();
        // Each key is a full path under the root, so updateChildren writes all four nodes, and the
        // optional fifth, in one multi-path update that applies together or not at all.
        userUpdates.put("userspublic/" + UID, userProfile);
        userUpdates.put("usersprivate/" + UID, userDetails);
        userUpdates.put("usercontentdistribution/" + UID, purchaseSet);
        userUpdates.put("userstopics/" + UID, notificationSettings);
        // Added only when UserDataReceiver took the non-271 branch; with newUser true this node is
        // left out.
        if(!newUser) {
            userUpdates.put("newusernotification/" + UID, true);
        }

        ((ThisApp) getApplication()).setUserContent(purchaseSet);
        ((ThisApp) getApplication()).setUserTopics(notificationSettings);
        ((ThisApp) getApplication()).setUserPrivate(userDetails);
        ((ThisApp) getApplication()).setUserPublic(userProfile);
        ((ThisApp) getApplication()).saveUserData(UID);

        // Update database with user data
        FirebaseDatabase.getInstance().getReference().updateChildren(userUpdates, new DatabaseReference.CompletionListener() {
            // Runs on the main thread once the server accepts or rejects the whole update.
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On any error the flow ends here: there is no read-back and no finishWithResult;
                // the progress bar is hidden and an error is shown.
                if (databaseError == null) {
                    // Get content distribution
                    fetchUserContentDistribution();
                } else {
                    // ThisApp already holds the unsaved records at this point, since they were set
                    // before the write.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    showUnexpectedErrorDialog();
                }
            }
        });

    }

    /**
     * Wraps the base context before the activity uses it, so resources load from the context
     * LocaleHelper returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Standalone nickname check with the same character rules as createUserSingUp; it only reports
     * availability and never submits.
     */
    public void checkUserNameAvailability(View view) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Not null-checked: this runs from the UI, while the views still exist.
        final String nickname_String = nickname.getText().toString();

        // The nickname becomes a path segment below, and Realtime Database keys may not contain .
        // $ # [ ] or /; @ and space are also refused. For "ann.b" the "." test fires, the field is
        // cleared and no query is made.
        if (nickname_String.contains("/")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("#")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("@")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains(".")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("$")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("[")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("]")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains(" ")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }

        // Looks up a child named after the nickname; any existing value there, whatever it holds,
        // counts as taken.
        FirebaseDatabase.getInstance().getReference("usersnicknames/" + nickname_String).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.exists()) {
                    showUsernameUsedDialog();
                } else {
                    showUsernameAvailableDialog();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or denied read is treated the same as a taken nickname, so the field is
                // cleared.
                showUsernameUsedDialog();
            }
        });
    }

    /**
     * Sign-up entry point: age, then nickname characters, then an availability read, and only an
     * absent nickname reaches submitSignUp.
     */
    public void createUserSingUp(View view) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Checking age
        String comparable_age = age.getText().toString();
        // An empty age skips the check entirely, and submitSignUp doesn't require it either.
        if (!comparable_age.isEmpty()) {
            Long age_long;
            try {
                // Parsed as Long first so very long inputs reach the range test instead of failing
                // as int; "abc" or "1.5" throws here and shows the age dialog.
                age_long = Long.valueOf(comparable_age);
            } catch (NumberFormatException e) {
                showAgeErrorDialog();
                return;
            }
            // Example: "5000000000" fits in a Long but exceeds Integer.MAX_VALUE, so it is
            // rejected before the int conversion.
            if (age_long < Integer.MIN_VALUE || age_long > Integer.MAX_VALUE) {
                showAgeErrorDialog();
                return;
            } else {
                int age_int = age_long.intValue();
                // Example: "12" gives 12, which is under 13 and rejected; "13" passes. Negative
                // values also fail here.
                if (age_int < 13) {
                    showAgeErrorDialog();
                    return;
                }
            }
        }
        // Same rules as checkUserNameAvailability, repeated so an unchecked nickname can't reach
        // the database path below.
        String nickname_String = nickname.getText().toString();

        if (nickname_String.contains("/")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("#")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("@")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains(".")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("$")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("[")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains("]")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }
        if (nickname_String.contains(" ")) {
            showForbiddenUsernameDialog();
            nickname.setText(""); // Deleting typed nickname
            return;
        }

        // Read against the same usersnicknames path, but success goes on to submitSignUp instead
        // of showing a dialog.
        FirebaseDatabase.getInstance().getReference("usersnicknames/" + nickname_String).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.exists()) {
                    showUsernameUsedDialog();
                } else {
                    submitSignUp();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showUsernameUsedDialog();
            }
        });
    }

    /**
     * Final form checks, then Firebase account creation; on success it records the user and starts
     * CreateUserData.
     */
    void submitSignUp() {
        // Any view nulled by onDestroy ends here with the error dialog instead of a
        // NullPointerException.
        if (email == null || password == null || completeName == null || nickname == null
                || age == null || genderSpinner == null || confirmPassword == null) {
            showUnexpectedErrorDialog();
            return;
        }
        String emailAddress = email.getText().toString();
        String pw = password.getText().toString();
        String newusername = completeName.getText().toString();
        String nicknameSignUp = nickname.getText().toString();
        String newuserage = age.getText().toString();
        String newusergener = genderSpinner.getText().toString();
        String confirmPassword_String = confirmPassword.getText().toString();

        boolean allowed = true;
        // Age and gender are not part of the required set, so they may be empty.
        if (emailAddress.isEmpty() || pw.isEmpty() || newusername.isEmpty() ||
                nicknameSignUp.isEmpty() || confirmPassword_String.isEmpty()) {
            showFillAllFieldsDialog();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            allowed = false;
        } else if (!emailAddress.contains("@") || !emailAddress.contains(".")) {
            // Only checks that both characters appear somewhere: "ann@mail" fails for lack of a
            // dot, while "a.b@c" passes.
            showInvalidEmailDialog();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            allowed = false;
        } else if (!pw.equals(confirmPassword_String)) {
            // Exact string comparison, so case and trailing spaces count.
            showWrongPasswordDialog();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            allowed = false;
        }

        if (!allowed) {
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth != null) {

            // The form values are stored in private prefs before the account is created, so they
            // are kept even if creation fails.
            SharedPreferences infoToCreateUser = getSharedPreferences("com.elvivex.veganizeit.shared_create_user.xml", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = infoToCreateUser.edit();
            editor.putString("user_email", emailAddress);
            editor.putString("user_name", newusername);
            editor.putString("user_nickanme", nicknameSignUp);
            editor.putString("user_age", newuserage);
            editor.putString("user_sex", newusergener);

            // commit writes synchronously and returns false on failure; only then is apply tried
            // as well.
            if (!editor.commit()) {
                editor.apply(); //Commit returns false iff there's a disk write error
            }

            // Activity-scoped listener: it is removed when the activity stops, so leaving the
            // screen before the task ends skips this callback.
            auth.createUserWithEmailAndPassword(emailAddress, pw).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        try {
                            // Rethrowing lets the catch clauses pick the dialog by exception type;
                            // the progress bar is already hidden for all of them.
                            throw task.getException();
                        } catch (FirebaseAuthException e) {
                            // An auth error code outside these four cases shows no dialog.
                            switch (e.getErrorCode()) {
                                case "ERROR_WEAK_PASSWORD":
                                    showWeakPasswordDialog();
                                    break;
                                case "ERROR_INVALID_EMAIL":
                                    showInvalidEmailDialog();
                                    break;
                                case "ERROR_EMAIL_ALREADY_IN_USE":
                                case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                                    showExistingAccountDialog();
                                    break;
                            }
                        } catch (FirebaseNetworkException e) {
                            // Caught separately because a network failure is not a
                            // FirebaseAuthException.
                            showNetworkErrorDialog();
                        } catch (Exception e) {
                            // Everything else gets the generic dialog and is also reported to
                            // Crashlytics.
                            showUnexpectedErrorDialog();
                            Crashlytics.logException(e);
                        }
                    } else {
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        if (auth == null) {
                            auth = FirebaseAuth.getInstance();
                        }
                        FirebaseUser user = auth.getCurrentUser();
                        if (user != null) {
                            String emailAddressUpdate = email.getText().toString();

                            // Both writes are sent without a completion listener; the flow goes on
                            // whether or not they succeed.
                            FirebaseDatabase.getInstance().getReference("allusers/" + user.getUid() + "/present").setValue(true);
                            FirebaseDatabase.getInstance().getReference("allusers/" + user.getUid() + "/email").setValue((Object) emailAddressUpdate);

                            // The verification mail is requested but not awaited, so its failure
                            // doesn't stop sign-up.
                            user.sendEmailVerification();
                            startCreateUserService();

                        } else {
                            // Without a current user after a successful create, the flow just
                            // stops with the progress bar hidden.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts CreateUserData for the current user; its reply arrives in UserDataReceiver.
     */
    private void startCreateUserService() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            SharedPreferences sharedPreferences_MBI = getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", Context.MODE_PRIVATE);
            boolean isRecipeViewed = sharedPreferences_MBI.getBoolean("com.elvivex.veganizeitcode_string_key", false);
            boolean noRestore = sharedPreferences_MBI.getBoolean("com.elvivex.veganizeit.code_boolean", false);
            // The flag is set only for a non-anonymous user with a non-empty email when neither
            // preference is set yet; once true it is not written again here.
            if (!user.isAnonymous() && user.getEmail() != null && !user.getEmail().isEmpty()
                    && !isRecipeViewed && !noRestore) {
                SharedPreferences.Editor editor = sharedPreferences_MBI.edit();
                editor.putBoolean("com.elvivex.veganizeitcode_string_key", true);
                if (!editor.commit()) {
                    editor.apply(); //Commit returns false iff there's a disk write error
                }
            }
            Intent createUserIntent = new Intent(this, CreateUserData.class);
            // The receiver travels in the Intent, so the service replies through the Handler it
            // was built with.
            createUserIntent.putExtra("com.elvivex.veganizeitcud_result_receiver_key", userDataReceiver);
            createUserIntent.putExtra("com.elvivex.veganizeit.cud_uid_key", user.getUid());
            createUserIntent.putExtra("com.elvivex.veganizeit.cud_email_key", user.getEmail());
            // From Android 8.0 background starts of plain services are restricted, so
            // startForegroundService is used, and the service is then expected to call
            // startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(createUserIntent);
            } else {
                startService(createUserIntent);
            }
        }
    }

    /**
     * Every result is dropped, and super is not called, so nothing is forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and receivers are bound here; every other method relies on these fields being set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        genderSpinner = (AutoCompleteTextView) findViewById(R.id.genderSpinner);
        String[] genderStatus = getResources().getStringArray(R.array.gender_array);

        // The gender list comes from a string-array resource; the text field keeps whatever value
        // is picked and submitSignUp sends it as typed.
        ArrayAdapter<String> adapterStatus = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.item_list_spinner, genderStatus);
        genderSpinner.setAdapter(adapterStatus);
        // Returning true consumes the touch, so the field opens the list instead of taking typed
        // input.
        genderSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                genderSpinner.showDropDown();
                return true;
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBarSignUp);
        progressBar.setVisibility(View.GONE);
        completeName = (EditText) findViewById(R.id.completename);
        age = (EditText) findViewById(R.id.age);
        nickname = (EditText) findViewById(R.id.nickname);
        email = (EditText) findViewById(R.id.newemail);
        password = (EditText) findViewById(R.id.newpassword);
        confirmPassword = (EditText) findViewById(R.id.confirmpassword);
        // Handlers made here belong to the main thread, so both receivers run their callbacks on
        // the UI thread.
        codenameReceiver = new CodenameReceiver(new Handler());
        userDataReceiver = new UserDataReceiver(new Handler());
        retryCount = 0;
        newUser = false;
        destroyed = false;
    }

    /**
     * Marks the activity destroyed and drops views and receivers, so callbacks that arrive later
     * find nulls and dialogs are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        completeName = null;
        age = null;
        nickname = null;
        email = null;
        password = null;
        progressBar = null;
        genderSpinner = null;
        codenameReceiver = null;
        userDataReceiver = null;
    }

    private void showNetworkErrorDialog() {
        if(!isFinishing() && !destroyed) {
            // Each dialog helper shows only while the activity is alive, since showing a dialog on
            // a finishing or destroyed activity can fail.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.network_error)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showFillAllFieldsDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.fillallfields)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showInvalidEmailDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.correctemail)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showExistingAccountDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.existing_acocunt_email)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showWeakPasswordDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.weak_password)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showWrongPasswordDialog() {
        // Can't be dismissed by back or an outside tap; only the button closes it.
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.wrong_passwords)
                    .setTitle(R.string.setting_contact_form_dialog_error_title);
            // A null listener here, then the real one is set after show, because getButton returns
            // the button only once the dialog is shown.
            alertDialogBuilder.setPositiveButton(R.string.unsigned_user_comments_dlg_ng, null);

            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            Button ng = dialog.getButton(Dialog.BUTTON_POSITIVE);
            ng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void showUnexpectedErrorDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.setting_contact_form_dialog_error_msg)
                    .setTitle(R.string.unexpected_error);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = alertDialogBuilder.create();
            // Non-cancelable, like the age dialog, so the user must press OK.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    private void showAgeErrorDialog() {
        if(!isFinishing() && !destroyed) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.error_age_message)
                    .setTitle(R.string.error_age);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = alertDialogBuilder.create();
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    private void showForbiddenUsernameDialog() {
        // Hides the progress bar here, because the nickname checks return right after calling
        // this.
        if(!isFinishing() && !destroyed) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.forbidden_username_message)
                    .setTitle(R.string.forbidden_username_title);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showUsernameUsedDialog() {
        // Also clears the nickname field, so a taken or unverified name can't be sent again
        // unchanged.
        if(!isFinishing() && !destroyed) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (nickname != null) {
                nickname.setText("");
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.usernameUsedMsg)
                    .setTitle(R.string.usernameUsedTitle);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    private void showUsernameAvailableDialog() {
        // Only reports availability; the user must still press sign-up, which checks the nickname
        // again.
        if(!isFinishing() && !destroyed) {
            if (progressBar!= null) {
                progressBar.setVisibility(View.GONE);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.usernameNotUsedMsg)
                    .setTitle(R.string.username_available);
            alertDialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }


    /**
     * First read after the new records are written; startPrivateRecipes runs before it. Each step
     * of the chain stops silently if its node is missing or the activity is finishing, and shows
     * an error if the read is cancelled.
     */
    private void fetchUserContentDistribution() {
        // Returns with no dialog and a visible progress bar if nobody is signed in.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            return;
        }
        String UID = auth.getCurrentUser().getUid();

        ((ThisApp) getApplication()).startPrivateRecipes();
        // First read-back, of the same node createUserAccount wrote the PurchaseSet to.
        DatabaseReference contentDistributionReference = FirebaseDatabase.getInstance().getReference("usercontentdistribution/" + UID);
        contentDistributionReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (isFinishing() || snapshot == null || !snapshot.exists()) {
                    return;
                }
                // A null mapping keeps ThisApp's cached value, but the chain still goes on to
                // fetchUserPrivate.
                PurchaseSet content_distribution = snapshot.getValue(PurchaseSet.class);
                if (content_distribution != null) {
                    ((ThisApp) getApplication()).setUserContent(content_distribution);
                }
                fetchUserPrivate();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                showUnexpectedErrorDialog();
            }
        });
    }

    /**
     * Second link, called only from fetchUserContentDistribution after its node exists.
     */
    private void fetchUserPrivate() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            return;
        }
        String UID = auth.getCurrentUser().getUid();

        DatabaseReference userPrivateReference = FirebaseDatabase.getInstance().getReference("usersprivate/" + UID);
        userPrivateReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (isFinishing() || snapshot == null || !snapshot.exists()) {
                    return;
                }
                // Replaces the UserDetails cached by createUserAccount with the server copy when
                // it maps.
                UserDetails details = snapshot.getValue(UserDetails.class);
                if (details != null) {
                    ((ThisApp) getApplication()).setUserPrivate(details);
                }
                // The chain reads no userspublic node; the next step goes to loadUserData.
                loadUserData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                showUnexpectedErrorDialog();
            }
        });
    }

    /**
     * Third link: calls ThisApp.attachProfileListener, then starts the final topics read.
     */
    private void loadUserData () {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            return;
        }
        ((ThisApp) getApplication()).attachProfileListener();
        // fetchUserTopics is the only step that reaches finishWithResult on this path.
        fetchUserTopics();
    }
}
