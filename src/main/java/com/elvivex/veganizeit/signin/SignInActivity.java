/*
 * Signs a user in with email and password, then loads that user's stored records into the
 * application object in a fixed chain before returning RESULT_OK to the caller. After
 * authentication, each step reads one database node once and calls the next: content distribution,
 * private details, session setup and topics, then recommended intake, with finishSignIn at the
 * end. A missing content, private or topics node starts a background service to fetch the user's
 * data instead. Its result either fills the application directly or leads to a codename request,
 * whose result writes fresh default records and restarts the chain. The two result receivers share
 * currentUser, newUser and failedAttempts with the activity, so requestCodename must run before
 * createUserRecords.
 */
package com.elvivex.veganizeit.signin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.services.CreateUserData;
import com.elvivex.veganizeit.services.GetUserCodename;
import com.elvivex.veganizeit.signup.CreateUserActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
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

public class SignInActivity extends AppCompatActivity {

    /**
     * Filled from the two input fields each time firebaseSignInUser runs.
     */
    private String email;
    private String password;
    private EditText emailInput;
    private EditText passwordInput;
    private ProgressBar progressBar;

    /**
     * Copied into blank email and complete-name fields of the private record, but only while
     * shouldSyncProfile is true; onCreate sets that flag to false.
     */
    private String pendingEmail;
    private String pendingCompleteName;
    private boolean shouldSyncProfile;
    /**
     * Counts non-271 codename results in a row; it goes back to zero when the fourth one falls
     * back to codename "0".
     */
    private int failedAttempts;
    /**
     * Set in requestCodename and read by createUserRecords for the email and display name, so
     * requestCodename must have run first.
     */
    private FirebaseUser currentUser;
    /**
     * Set by UserDataResultReceiver: true when the service gave no data or unparsable data, false
     * when it gave another result code. createUserRecords writes the newusernotification entry
     * only when it is false.
     */
    private boolean newUser;

    /**
     * Built in onCreate and passed inside service intents, so the services can report back to this
     * activity.
     */
    private VerificationResultReceiver verificationReceiver;
    private UserDataResultReceiver userDataReceiver;

    /**
     * Handles the codename service's reply: on 271 it creates the user records with the returned
     * codename, otherwise it asks again a limited number of times.
     */
    private class VerificationResultReceiver extends ResultReceiver {

        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public VerificationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A 271 result carries a verification code and a codename; both go straight into
            // createUserRecords, which writes the default records keyed by that code.
            if(resultCode == 271){
                String verificationCode = resultData.getString("com.elvivex.veganizeit.purchase_verification_code1");
                String codename = resultData.getString("com.elvivex.veganizeit.codename_code_key");
                createUserRecords(verificationCode, codename);

            }else{
                //Purchase could not be verified
                //After more than three failures, proceed with current verification code
                failedAttempts ++;
                // Worked count: non-271 results one to three each start another requestCodename.
                // The fourth makes failedAttempts 4, passes the test, resets it to 0 and creates
                // the records with codename "0", using the code from this result.
                String verificationCode = resultData.getString("com.elvivex.veganizeit.purchase_verification_code1");

                if(failedAttempts > 3) {
                    failedAttempts = 0;
                    createUserRecords(verificationCode, "0");
                } else {
                    requestCodename();
                }
            }
        }
    }

    /**
     * Handles the reply of the user-data service started by startUserCreation: loads the returned
     * records into the application or, failing that, falls back to the codename path.
     */
    private class UserDataResultReceiver extends ResultReceiver {

        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public UserDataResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            FirebaseAuth auth = FirebaseAuth.getInstance();

            if(resultCode == 271){

                // On a 271 result with nobody signed in, nothing happens and the activity stays
                // open.
                if (auth.getCurrentUser() != null) {

                    String uid = auth.getCurrentUser().getUid();

                    // Topic names are these five prefixes followed by the uid, the same prefixes
                    // createUserRecords subscribes with its code.
                    FirebaseMessaging.getInstance().subscribeToTopic ("comments_" + uid );
                    FirebaseMessaging.getInstance().subscribeToTopic ("message_" + uid );
                    FirebaseMessaging.getInstance().subscribeToTopic ("admin_" + uid );
                    FirebaseMessaging.getInstance().subscribeToTopic ("recipecreated_" + uid );
                    FirebaseMessaging.getInstance().subscribeToTopic ("favorites_" + uid );

                    // The response is a JSON object holding four nested objects, one for each
                    // database node the read chain would otherwise load.
                    String jsonServerResponse = resultData.getString("com.elvivex.veganizeitcud_result_key");

                    if(jsonServerResponse != null){
                        try {
                            JSONObject userDataJson = new JSONObject(jsonServerResponse);
                            // getJSONObject throws JSONException when a key is missing, so one
                            // missing section sends the whole response to the codename path
                            // instead of giving a partial load.
                            PurchaseSet userContentDistribution = new PurchaseSet(userDataJson.getJSONObject("usercontentdistribution"));
                            NotificationSettings userTopics = new NotificationSettings(userDataJson.getJSONObject("userstopics"));
                            UserProfile userProfile = new UserProfile(userDataJson.getJSONObject("userspublic"));
                            UserDetails userDetails = new UserDetails(userDataJson.getJSONObject("usersprivate"));

                            ((ThisApp)getApplication()).setUserContent(userContentDistribution);
                            ((ThisApp)getApplication()).setUserTopics(userTopics);
                            ((ThisApp)getApplication()).setUserPrivate(userDetails);
                            ((ThisApp)getApplication()).setUserPublic(userProfile);

                            // All four records are now set, so the step-by-step database reads are
                            // skipped and sign-in ends here.
                            finishSignIn();

                        } catch (JSONException e) {
                            // With newUser true, createUserRecords leaves out the
                            // newusernotification entry.
                            newUser = true;
                            requestCodename();
                        }
                    }else{
                        //No user data. Go through user creation
                        newUser = true;
                        requestCodename();
                    }
                }

            }else{
                // Any result code other than 271, with a user signed in, goes to the codename path
                // with newUser false, so the newusernotification entry gets written.
                if(auth.getCurrentUser() != null){
                    newUser = false;
                    requestCodename();
                }
            }
        }
    }

    //Helper method to show this dialog
    private void showWrongAccountDialog() {

        // Don't show this if the activity is stopping.
        if (isFinishing()) {
            return;
        }

        // Shows the wrong-account text under the shared error title; the single button only
        // dismisses, so the user stays on the form.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Set up dialog builder.
        dialogBuilder.setMessage(R.string.wrong_account).
                setTitle(R.string.setting_contact_form_dialog_error_title);

        dialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Set up and show dialog.
        dialogBuilder.create().show();
    }

    /**
     * Shown when the sign-in task fails with a network exception and when the multi-path write in
     * createUserRecords fails.
     */
    private void showNetworkErrorDialog() {

        // Don't show this if the activity is stopping.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.network_error).
                setTitle(R.string.setting_contact_form_dialog_error_title);

        dialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Set up and show dialog.
        dialogBuilder.create().show();
    }

    //Helper method to show this dialog
    private void showWrongPasswordDialog() {

        // Don't show this if the activity is stopping.
        if (isFinishing()) {
            return;
        }

        // Shown for invalid-credential failures; like the other dialogs, it leaves the form open
        // for another try.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Set up dialog builder.
        dialogBuilder.setMessage(R.string.wrong_password).
                setTitle(R.string.setting_contact_form_dialog_error_title);

        dialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Set up and show dialog.
        dialogBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        shouldSyncProfile = false;
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);
        // The returned instance is discarded; each method fetches FirebaseAuth again when it needs
        // it.
        FirebaseAuth.getInstance();
        progressBar = findViewById(R.id.progressBar);
        // Stays hidden until firebaseSignInUser shows it.
        progressBar.setVisibility(View.GONE);
        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // the receivers' callbacks run there and may touch views and start services.
        verificationReceiver = new VerificationResultReceiver(new Handler());
        userDataReceiver = new UserDataResultReceiver(new Handler());

        // Each new activity instance starts its retry count at zero.
        failedAttempts = 0;

        newUser = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Because these references are dropped here, the later callbacks check progressBar for
        // null before using it.
        emailInput = null;
        passwordInput = null;
        progressBar = null;
        currentUser = null;
        verificationReceiver = null;
        userDataReceiver = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up button closes the screen without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * First link of the read chain: reads usercontentdistribution/uid once. If a PurchaseSet can
     * be read, it stores it and moves on to loadPrivateProfile; a missing or unreadable node
     * starts user creation instead.
     */
    private void loadContentDistribution(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // With nobody signed in it returns at once, and the progress bar is left as it was.
        if(auth.getCurrentUser() == null) return;

        final String uid = auth.getCurrentUser().getUid();
        ((ThisApp)getApplication()).startPrivateRecipes();

        FirebaseDatabase.getInstance().getReference("usercontentdistribution/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the activity is already finishing, the result is ignored, so no further
                // step or service is started for a closed screen.
                if(!isFinishing()) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {

                        final PurchaseSet content = dataSnapshot.getValue(PurchaseSet.class);
                        if (content != null) {
                            ((ThisApp) getApplication()).setUserContent(content);

                            loadPrivateProfile();

                        } else {
                            startUserCreation();
                        }
                    } else {
                        startUserCreation();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read only reports the error; the chain stops there.
                AppUtils.reportDatabaseError(SignInActivity.this);
            }
        });
    }

    /**
     * Second link: reads usersprivate/uid, may fill in a blank email and full name, stores the
     * record and calls initializeSession. A missing or unreadable node starts user creation.
     */
    private void loadPrivateProfile(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth.getCurrentUser() == null) return;
        final String uid = auth.getCurrentUser().getUid();
        //initialize userdetails

        DatabaseReference db = FirebaseDatabase.getInstance().getReference("usersprivate/"+uid);
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!isFinishing()) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {

                        //user is already created
                        UserDetails profile = dataSnapshot.getValue(UserDetails.class);
                        if (profile != null) {

                            FirebaseAuth aut = FirebaseAuth.getInstance();

                            // Syncing needs the flag set and a signed-in user; the uid in the
                            // update paths comes from this fresh FirebaseAuth lookup.
                            if (shouldSyncProfile && aut != null && aut.getCurrentUser() != null) {
                                Map<String, Object> chaMap = new HashMap<>();

                                // Example: a stored useremail of "" and a non-empty pendingEmail
                                // give profile.useremail that value and one map entry,
                                // usersprivate/<uid>/useremail. A non-empty stored value is never
                                // overwritten.
                                if (profile.useremail.isEmpty() && pendingEmail != null && !pendingEmail.isEmpty()) {
                                    profile.useremail = pendingEmail;
                                    chaMap.put("usersprivate/" + aut.getCurrentUser().getUid() + "/useremail", profile.useremail);
                                }

                                if (profile.usercompletename.isEmpty() && pendingCompleteName != null && !pendingCompleteName.isEmpty()) {
                                    profile.usercompletename = pendingCompleteName;
                                    chaMap.put("usersprivate/" + aut.getCurrentUser().getUid() + "/usercompletename", profile.usercompletename);
                                }

                                // Only the changed fields go out, in one multi-path update with no
                                // completion listener; the local profile is updated whether or not
                                // that write succeeds.
                                if (!chaMap.isEmpty())
                                    FirebaseDatabase.getInstance().getReference().updateChildren(chaMap);
                            }

                            ((ThisApp) getApplication()).setUserPrivate(profile);

                            initializeSession();

                        } else {
                            startUserCreation();
                        }
                    } else {
                        startUserCreation();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.reportDatabaseError(SignInActivity.this);
            }
        });
    }

    /**
     * Third link: attaches the application's profile listener for the signed-in user, then
     * continues with loadTopics.
     */
    private void initializeSession(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth.getCurrentUser() == null) return;

        ((ThisApp)getApplication()).attachProfileListener();
        loadTopics();
    }

    private void loadTopics(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth.getCurrentUser() == null) return;
        final String uid = auth.getCurrentUser().getUid();

        // Reads userstopics/uid once. Settings that are found go to the application and lead to
        // loadRecommendedIntake; a missing or unreadable node starts user creation.
        FirebaseDatabase.getInstance ().getReference ( "userstopics/"+uid ).addListenerForSingleValueEvent ( new ValueEventListener () {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!isFinishing()) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {

                        NotificationSettings settings = dataSnapshot.getValue(NotificationSettings.class);

                        if (settings != null) {
                            ((ThisApp) getApplication()).setUserTopics(settings);
                            loadRecommendedIntake();

                        } else {
                            startUserCreation();
                        }
                    } else {
                        startUserCreation();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.reportDatabaseError(SignInActivity.this);
            }
        } );
    }


    /**
     * Last read. Unlike the earlier steps, a missing node does not start user creation: the
     * application's current advised values are written to that path instead. finishSignIn runs
     * whenever onDataChange is called.
     */
    private void loadRecommendedIntake(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth.getCurrentUser() == null) return;

        final String uid = auth.getCurrentUser().getUid();

        FirebaseDatabase.getInstance ().getReference ( "userrecommendedintakeadvanced/"+uid ).addListenerForSingleValueEvent ( new ValueEventListener () {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.exists()) {

                        NutrientRecommendation recommendation = dataSnapshot.getValue(NutrientRecommendation.class);

                        if (recommendation != null) {
                            ((ThisApp) getApplication()).setAdvised(recommendation);
                        }

                    } else {
                        // setValue has no listener, so sign-in goes on without waiting for this
                        // default write.
                        FirebaseDatabase.getInstance().getReference("userrecommendedintakeadvanced/" + uid).setValue(((ThisApp) getApplication()).getAdvised());
                    }

                finishSignIn();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppUtils.reportDatabaseError(SignInActivity.this);
            }
        } );
    }

    /**
     * Ends sign-in: hides the progress bar, saves the user's data, updates two flags in shared
     * preferences, then returns RESULT_OK and closes.
     */
    private void finishSignIn(){
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if(user != null) {
            // Anonymous users skip the save and the preference updates but still get RESULT_OK.
            if(!user.isAnonymous()){

                ((ThisApp)getApplication()).saveUserData(auth.getCurrentUser().getUid());
                PurchaseSet pSet = ((ThisApp)getApplication()).getUserContent();
                SharedPreferences mPref = getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0);
                boolean isLifetime = mPref.getBoolean("com.elvivex.veganizeit.code_boolean", false);
                // Both flags read as false when they have never been stored.
                boolean isCodeNamed = mPref.getBoolean("com.elvivex.veganizeitcode_string_key", false);

                // Any one of the three purchased items sets the code_boolean flag. pSet comes from
                // the application, set earlier by the read chain, the service result or
                // createUserRecords.
                if(pSet != null && (pSet.getPremium().isPurchaseditem() || pSet.getShoppingbuy().isPurchaseditem() || pSet.getNutrientsbuy().isPurchaseditem())) {
                    SharedPreferences.Editor mEdit = mPref.edit();
                    mEdit.putBoolean("com.elvivex.veganizeit.code_boolean", true);
                    // commit writes synchronously and returns false on failure; in that case apply
                    // queues an asynchronous write of the same edit.
                    if(!mEdit.commit())
                        mEdit.apply();
                    // Updating the local copy makes the next check skip the codename flag when a
                    // purchase was just found.
                    isLifetime = true;
                }
                // Example: an email user with no purchases and neither flag stored gets the
                // codename flag set to true. Once code_boolean is true, whether stored or just
                // set, this flag is left unchanged.
                if(user.getEmail() != null && !user.getEmail().isEmpty() && !isCodeNamed && !isLifetime){
                    SharedPreferences.Editor mEdit = mPref.edit();
                    mEdit.putBoolean("com.elvivex.veganizeitcode_string_key", true);
                    if(!mEdit.commit())
                        mEdit.apply();
                }
            }
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Starts the CreateUserData service with this activity's userDataReceiver, the uid and the
     * email; its reply arrives in UserDataResultReceiver.
     */
    private void startUserCreation(){

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth.getCurrentUser() == null) return;

        Intent startIntent = new Intent(this, CreateUserData.class);
        startIntent.putExtra("com.elvivex.veganizeitcud_result_receiver_key", userDataReceiver);
        startIntent.putExtra("com.elvivex.veganizeit.cud_uid_key", auth.getCurrentUser().getUid());
        startIntent.putExtra("com.elvivex.veganizeit.cud_email_key", auth.getCurrentUser().getEmail());
        // From Android O (API 26) on, background service starts are restricted, so a foreground
        // start is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }



    }

    /** The backend could not give the user's data: the records are made here with a codename. */
    private void requestCodename(){
        // Refreshed here, so createUserRecords uses the user who was current when the request was
        // made.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        Intent codenameIntent = new Intent(this, GetUserCodename.class);
        codenameIntent.putExtra("com.elvivex.veganizeit.codename_code_getter", verificationReceiver);
        // The uid goes under the verification-code key, the same key VerificationResultReceiver
        // reads back from the result.
        codenameIntent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
        startService(codenameIntent);
    }

    /**
     * Builds default records for the user under the given code and places them in the application,
     * then writes them in one multi-path update. Success restarts the read chain so the new nodes
     * get loaded.
     */
    public void createUserRecords(final String mVerificaCode, final String mCodenameString){

        // regid and username both take the display name, which FirebaseUser may return as null.
        final String user=currentUser.getEmail();
        final String regid=currentUser.getDisplayName();
        final String username=currentUser.getDisplayName();

        // These topics use the code rather than the uid, with the same five prefixes as in
        // UserDataResultReceiver.
        FirebaseMessaging.getInstance().subscribeToTopic ("comments_" + mVerificaCode );
        FirebaseMessaging.getInstance().subscribeToTopic ("message_" + mVerificaCode );
        FirebaseMessaging.getInstance().subscribeToTopic ("admin_" + mVerificaCode );
        FirebaseMessaging.getInstance().subscribeToTopic ("recipecreated_" + mVerificaCode );
        FirebaseMessaging.getInstance().subscribeToTopic ("favorites_" + mVerificaCode );


        // Apart from the name, email, display name and codename, the constructor arguments are
        // fixed defaults: empty strings, "0" and 1 for the profile, and "0" for the details.
        final UserProfile person_one=new UserProfile(username,"","","0","0","0","0",1);
        final UserDetails person_two=new UserDetails(user,regid,"0","0","0","0","0",mCodenameString);
        PurchaseSet shop_set = new PurchaseSet(true);
        NotificationSettings topics = new NotificationSettings(true);

        // Keying one map by full paths lets updateChildren write all four nodes atomically, so the
        // read chain does not find some of them without the others.
        final Map<String, Object> map=new HashMap<>();
        map.put("userspublic/"+mVerificaCode,person_one);
        map.put("usersprivate/"+mVerificaCode,person_two);
        map.put("usercontentdistribution/"+mVerificaCode,shop_set);
        map.put("userstopics/"+mVerificaCode,topics);
        if(!newUser){
            map.put("newusernotification/"+mVerificaCode,true);
        }

        ((ThisApp)getApplication()).setUserContent(shop_set);
        ((ThisApp)getApplication()).setUserTopics(topics);
        ((ThisApp)getApplication()).setUserPrivate(person_two);
        ((ThisApp)getApplication()).setUserPublic(person_one);
        ((ThisApp)getApplication()).saveUserData(mVerificaCode);


        // The application state was set and saved before this write, so it holds the new records
        // even if the write fails.
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On success the chain restarts at loadContentDistribution, reads back the nodes
                // just written and reaches finishSignIn through the intake step.
                if(databaseError == null){
                    if(!isFinishing())
                        loadContentDistribution();
                }else{
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    showNetworkErrorDialog();
                }
            }
        });

    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale from LocaleHelper, so this activity's resources
        // resolve in that locale.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    /**
     * Click handler for the reset link: asks for an email in a dialog and sends a password-reset
     * mail to that address.
     */
    public void firebaseResetPassword(final View view){
        final LayoutInflater inflater = getLayoutInflater();

        // Reuses the shopping-list dialog layout; only its name field is used, with the hint
        // changed to ask for an email.
        final View dialoglayout = inflater.inflate(R.layout.dialog_create_shopping_list, null);

        final EditText listNameInput = dialoglayout.findViewById(R.id.dialog_create_shopping_list_listname);
        listNameInput.setHint(getString(R.string.email_hint_reset_password));

        AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
        builder.setTitle(getResources().getString(R.string.email_enter_to_send_reset_password)).setView(dialoglayout);

        builder.setPositiveButton(getResources().getString(R.string.send_button_reset_password), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                FirebaseAuth auth = FirebaseAuth.getInstance();

                // An empty field sends nothing; the dialog is dismissed either way.
                if (auth != null && listNameInput.getText() != null && !listNameInput.getText().toString().isEmpty()) {

                    auth.sendPasswordResetEmail(listNameInput.getText().toString())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Only a successful send gives feedback, as a Snackbar on the
                                    // clicked view; a failed send shows nothing.
                                    if (task.isSuccessful()) {
                                        Snackbar.make(view, R.string.reset_password_send_message, Snackbar.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Click handler for sign-in: checks the network and the input, signs in with email and
     * password, and on success starts the read chain at loadContentDistribution.
     */
    public void firebaseSignInUser(final View view){


        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        email = emailInput.getText().toString();
        password = passwordInput.getText().toString();
        FirebaseAuth auth = FirebaseAuth.getInstance();

        // With no network the activity closes at once with result code 150 instead of showing an
        // error.
        if(AppUtils.isNetworkAvailable(this)) {

            // An empty email or password shows the incorrect-sign-in dialog without contacting the
            // server.
            if (email != null && password != null) {
                if (!email.isEmpty() && !password.isEmpty()) {

                    if (auth != null) {
                        // Passing this activity scopes the listener to it, so the listener is
                        // removed when the activity stops.
                        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {

                                    // Logs the uid to the crash reporter, so later reports can be
                                    // matched to this user.
                                    Crashlytics.log(FirebaseAuth.getInstance().getUid());

                                    loadContentDistribution();
                                } else {

                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);

                                    try {
                                        // Rethrowing the task's exception lets the catch clauses
                                        // pick a dialog by exception type; the final Exception
                                        // clause takes everything the three specific types miss.
                                        throw task.getException();
                                    } catch (FirebaseAuthInvalidUserException e) {
                                        showWrongAccountDialog();
                                    } catch (FirebaseAuthInvalidCredentialsException e) {
                                        showWrongPasswordDialog();
                                    } catch (FirebaseNetworkException e) {
                                        showNetworkErrorDialog();
                                    } catch (Exception e) {
                                        // Other failures are reported with the uid added to the
                                        // message when a user is still signed in, then shown as a
                                        // general sign-in error.
                                        FirebaseAuth auth = FirebaseAuth.getInstance();
                                        if (auth.getCurrentUser() != null) {
                                            Crashlytics.logException(new Exception(e.getMessage() + "::" + auth.getCurrentUser().getUid()));
                                        } else {
                                            Crashlytics.logException(e);
                                        }
                                        showIncorrectSignInDialog();
                                    }


                                }
                            }
                        });
                    }
                } else {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    showIncorrectSignInDialog();
                }
            } else {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                showIncorrectSignInDialog();
            }
        }else{
            //No network. Exit with code 150
            setResult(150, new Intent());
            finish();
        }
    }

    /**
     * Opens the account-creation screen with request code 25, the code onActivityResult checks.
     */
    public void firebaseSignUpUser(View view){
                Intent signUpIntent = new Intent(this, CreateUserActivity.class);
                startActivityForResult(signUpIntent, 25);
    }

    public void showIncorrectSignInDialog(){

        // Don't show this if the activity is stopping.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInActivity.this);
        // Set up dialog builder.
        dialogBuilder.setMessage(R.string.incorrectUserSignInMsg).
                setTitle(R.string.incorrectUserSignInTitle);

        dialogBuilder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Set up and show dialog.
        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-up is passed on as RESULT_OK and closes this screen too; any other
        // result leaves the form open with the progress bar hidden.
        if(requestCode == 25){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK, new Intent());
                finish();
            }else{
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        }else if(requestCode == 500){
            AppUtils.logEvent("using_smartlock", FirebaseAnalytics.getInstance(getApplicationContext()));
        }
    }

}
