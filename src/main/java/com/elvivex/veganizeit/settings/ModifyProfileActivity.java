/*
 * Lets the signed-in user edit complete name, nickname, description and email, and opens the
 * profile image chooser. onCreate fills the fields from the public and private profile objects
 * cached in ThisApp and builds the wait dialog. onResume loads the avatar from Firebase Storage
 * through Glide. Pressing Up starts the save chain: checkNicknameAndSave checks the nickname
 * against usersnicknames, saveProfile writes the changed fields to the cache and database, and
 * updateEmail changes the email when needed. The success paths end by hiding the wait dialog and
 * finishing. The nickname button runs the same availability check without saving.
 */
package com.elvivex.veganizeit.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.choosers.ChooseProfileImageActivity;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.bumptech.glide.signature.ObjectKey;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ModifyProfileActivity extends AppCompatActivity implements View.OnClickListener {

    //UI Fields
    private CircularImageView avatarView;
    private Button addPhotoButton, checkNicknameButton;
    private EditText completeNameField, nicknameField, descriptionField, emailField;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * Storage reference to the current avatar, rebuilt in onResume from the cached photo path.
     */
    private StorageReference photoRef;
    /**
     * Image version taken from the cached public profile, or 1 when none is cached. It is used as
     * Glide's cache signature, so a changed version makes the avatar reload instead of coming from
     * a cached copy.
     */
    private int profileImageVersion;

    //UI Functions
    private AlertDialog waitDialog;
    /**
     * Only builds the wait dialog and stores it in waitDialog; it is not shown here. showProgress
     * and hideProgress show and dismiss this single instance.
     */
    private void showWaitDialog(String title){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_wait_information,
                null, false);
        TextView txtTitle = dialogView.findViewById(R.id.dialog_text_title);
        txtTitle.setText(title);
        AlertDialog.Builder builder = new AlertDialog.Builder(ModifyProfileActivity.this);
        builder.setView(dialogView);
        waitDialog = builder.create();
        // Neither the back key nor an outside touch closes it, so it stays up until a save path
        // calls hideProgress.
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Compares each non-empty field with its cached value, ignoring case. An empty field therefore
     * never clears stored data, and changing "anna" to "Anna" counts as no change. Only the
     * complete name goes into the database map; nickname and description go through setUserPublic
     * and syncPublicProfile(true). The email is handled last, either in the update's completion
     * listener or directly.
     */
    private void saveProfile(){

        String completeName = completeNameField.getText().toString();
        String nickname = nicknameField.getText().toString();
        String description = descriptionField.getText().toString();
        String email = emailField.getText().toString();

        boolean profileChanged = false, privateChanged = false;
        Map<String, Object> userProfileMap = new HashMap<>();

        UserDetails userDetails = ((ThisApp)getApplication()).getUserPrivate();
        UserProfile userProfile = ((ThisApp)getApplication()).getUserPublic();

        if(!completeName.isEmpty() && !completeName.equalsIgnoreCase(userDetails.usercompletename)){
            userDetails.usercompletename = completeName; //Save locally in cache
            // The key is a full path from the root, so updateChildren on the root reference writes
            // only this child.
            userProfileMap.put("usersprivate/" + user.getUid() + "/usercompletename", completeName); //Prepare for Server Save
            privateChanged = true;
        }

        if(!nickname.isEmpty() && !nickname.equalsIgnoreCase(userProfile.nickname)) {
            userProfile.nickname = nickname;
            // privateChanged is also set here, so the completion-listener path below runs even
            // when userProfileMap holds no entries.
            privateChanged = true;
            profileChanged = true;
        }

        if(!description.isEmpty() && !description.equalsIgnoreCase(userProfile.description)) {
            userProfile.description = description;
            privateChanged = true;
            profileChanged = true;
        }

        if(profileChanged) {
            ((ThisApp) getApplication()).setUserPublic(userProfile);
            ((ThisApp) getApplication()).syncPublicProfile(true);
        }

        //If any information changed
        if(privateChanged) {

            showProgress();

            //Update userdetails local cache
            ((ThisApp) getApplication()).setUserPrivate(userDetails);

            //If Email also changed: verify and if all OK, save email
            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
            // The email is examined only after this update completes. From there, updateEmail or
            // the else branch hides the progress dialog and finishes.
            dbRef.updateChildren(userProfileMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    //If the screen is still there, email changed and it's ok (not empty, not same as saved or logged and contains @ and .)
                     String emailStr = isDestroyed() ? "" : emailField.getText().toString();
                     // The email counts as new when it is non-empty, contains both "@" and ".",
                     // and differs (ignoring case) from either the cached email or the account
                     // email. Example: "me@site" fails because it has no dot.
                     if(!emailStr.isEmpty() && (!emailStr.equalsIgnoreCase( ((ThisApp)getApplication()).getUserPrivate().useremail) ||  !emailStr.equalsIgnoreCase(user.getEmail()) )  && emailStr.contains("@") && emailStr.contains(".")){
                         updateEmail();

                     }else{
                         ((ThisApp) getApplication()).saveUserPrivate(); //Something changed in the profile, so save again
                         hideProgress();
                         finish();
                     }
                }
            });

        }
       else{
            //If Email changed, then save the new one
            if(!email.isEmpty() && (!email.equalsIgnoreCase(userDetails.useremail) ||  !email.equalsIgnoreCase(user.getEmail()) )  && email.contains("@") && email.contains(".")){

                // Only the email changed here, so progress is shown now and updateEmail ends the
                // flow.
                showProgress();

                updateEmail();

            }else {
                //String may not have changed, so just exit (No restart)...
                hideProgress();
                finish();
            }
        }
    }

    /**
     * Reads the email from the field again instead of taking a parameter. Accounts that have a
     * facebook.com provider skip the account email change and get only the database and cache
     * update. Other accounts change the account email first, and the database and cache are
     * updated only if that task succeeds.
     */
    private void updateEmail(){

        final FirebaseUser user = this.user;
        final String email = emailField.getText().toString();
        final String userID = user.getUid();
        final String msg = "Email Update Error: " + userID + "::" + email ;

        boolean isFBProvider = false;

        if(user != null) {
            if (user.getProviders() != null)
                for (String provider : user.getProviders())
                    if (provider.equals("facebook.com"))
                        isFBProvider = true;
        }

        if(!isFBProvider) {
            user.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // On success it reloads the user and writes useremail without waiting for
                        // the result. It then updates and saves the cached private data and closes
                        // the screen.
                        user.reload();

                        Map<String, Object> userProfileMap = new HashMap<>();
                        userProfileMap.put("usersprivate/" + user.getUid() + "/useremail", email);

                        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
                        dbRef.updateChildren(userProfileMap);

                        UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
                        userDetails.useremail = email; //Save locally in cache

                        //Update userdetails local cache
                        ((ThisApp) getApplication()).setUserPrivate(userDetails);
                        //Preventively save the User Private into device cache
                        ((ThisApp) getApplication()).saveUserPrivate();

                        hideProgress();
                        finish();

                    } else {
                        // On failure the exception is logged and the cached private data is saved.
                        // The screen stays open with a toast so the user can try again.
                        Crashlytics.logException(task.getException());
                        ((ThisApp) getApplication()).saveUserPrivate();
                        hideProgress();
                        Toast.makeText(ModifyProfileActivity.this, R.string.setting_contact_form_dialog_error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            //If user is FB logged, then just modify the private information and save
            Map<String, Object> userProfileMap = new HashMap<>();
            userProfileMap.put("usersprivate/" + user.getUid() + "/useremail", email);

            DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
            dbRef.updateChildren(userProfileMap);

            UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
            userDetails.useremail = email; //Save locally in cache

            //Update userdetails local cache
            ((ThisApp) getApplication()).setUserPrivate(userDetails);
            //Preventively save the User Private into device cache
            ((ThisApp) getApplication()).saveUserPrivate();

            hideProgress();
            finish();
        }
    }

    //Dialog Functions
    private void showForbiddenUsernameDialog() {
        // Skips the dialog when the activity is finishing, so no dialog is attached to a screen
        // that is closing.
        if(isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.forbidden_username_message).setTitle(R.string.forbidden_username_title);
        builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    //Dialog Functions
    private void showUsernameTakenDialog(){
        // Besides the dialog this clears the nickname field. In the save flow,
        // checkNicknameAndSave puts the cached nickname back right after.
        if(isFinishing())
            return;

        //Reset entered text
        nicknameField.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.usernameUsedMsg).setTitle(R.string.usernameUsedTitle);
        builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
       builder.create().show();
    }

    //Dialog Functions
    private void showUsernameAvailableDialog(){
        if(isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.usernameNotUsedMsg).setTitle(R.string.username_available);
        builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    private void showProgress(){
        // The isShowing checks let both methods be called repeatedly by overlapping flows. Both do
        // nothing once onDestroy has set waitDialog to null.
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    private void hideProgress(){
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    //Custom Method to Check field presence without hardcoding the "has" method...
    public boolean hasField(String fieldName, Object getFromObject) {
        // getDeclaredFields lists only fields declared on the runtime class itself, not inherited
        // ones. Names are compared ignoring case, so "NickName" matches a field named nickname.
        Field[] declaredFields = getFromObject.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equalsIgnoreCase(fieldName))
                return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Entry point of the save flow. An empty nickname, or one equal to the cached one ignoring
     * case, skips the check and saves directly. Otherwise the nickname must pass the character
     * filter and be absent from usersnicknames before saveProfile runs.
     */
    public void checkNicknameAndSave(){
        String nickname = nicknameField.getText().toString();
        UserProfile userProfile = ((ThisApp)getApplication()).getUserPublic();

        if(!nickname.isEmpty() && !nickname.equalsIgnoreCase( userProfile.nickname) ) {
            // If it contains those characters...
            if (nickname.contains("#") || nickname.contains("@") || nickname.contains(".") || nickname.contains("$") || nickname.contains("[") || nickname.contains("]") || nickname.contains(" ") || nickname.contains("/")) {
                // The rejected characters include those that Realtime Database keys cannot
                // contain, and the nickname is used as a path segment below. The field is cleared
                // and nothing is saved.
                showForbiddenUsernameDialog();
                nicknameField.setText("");
            }
            else {

                // When the name is free, progress stays up through saveProfile, whose own
                // showProgress then has no effect.
                showProgress();

                //Check if username chosen is available
                DatabaseReference nicknameDBRef = FirebaseDatabase.getInstance().getReference("usersnicknames/" + nickname);
                nicknameDBRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (isDestroyed())
                            return;
                        //Check if data exists
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            // An existing node means the name is taken. The dialog clears the
                            // field, the next line restores the cached nickname, and the save is
                            // abandoned.
                            hideProgress();
                            showUsernameTakenDialog(); //Show Dialog that informs the username is taken
                            nicknameField.setText(((ThisApp)getApplication()).getUserPublic().nickname);
                        } else
                            saveProfile();
                    }

                    @Override
                    public void onCancelled(DatabaseError dataError) {
                        hideProgress();
                        // After a cancelled read nothing is saved and the activity stays open.
                        AppUtils.reportDatabaseError(ModifyProfileActivity.this);
                    }
                });
            }
        }else {
           saveProfile();
        }
    }

    public void pickProfileImage(){

        // Request code 45 links this request to onRequestPermissionsResult. That method calls back
        // here once permission is granted, and the chooser then opens.
        if( ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            startActivity(new Intent(ModifyProfileActivity.this, ChooseProfileImageActivity.class));
        }
        else{
            ActivityCompat.requestPermissions(ModifyProfileActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 45);
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches the two buttons registered in onCreate by view id.
        switch (v.getId()) {
            case R.id.modify_profile_check_nickname:
                verifyNickname(v);
                break;
            case R.id.modify_profile_add_photo:
                pickProfileImage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_profile);

        Toolbar toolbar = findViewById(R.id.activity_targetintake_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_modify_profile));
        }

        avatarView = findViewById(R.id.modify_profile_user_image);
        addPhotoButton = findViewById(R.id.modify_profile_add_photo);
        completeNameField = findViewById(R.id.modify_profile_completename);
        nicknameField = findViewById(R.id.modify_profile_nickname);
        descriptionField = findViewById(R.id.modify_profile_description);
        emailField = findViewById(R.id.modify_profile_email);
        checkNicknameButton = findViewById(R.id.modify_profile_check_nickname);

        // Makes the description a multi-line box that shows five lines, with text starting at the
        // top left.
        descriptionField.setSingleLine(false);
        descriptionField.setLines(5);
        descriptionField.setMinLines(2);
        descriptionField.setGravity(Gravity.START | Gravity.TOP);

        addPhotoButton.setOnClickListener(this);
        checkNicknameButton.setOnClickListener(this);

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();

        // Prefill comes from the app-level cache, not from a database read. Only non-empty values
        // are put into the fields, and saveProfile skips empty fields.
        UserProfile userProfile = ((ThisApp)getApplication()).getUserPublic();
        UserDetails userDetails = ((ThisApp)getApplication()).getUserPrivate();

        if(userProfile != null){
            profileImageVersion = userProfile.profileimageversion;

            if(hasField("nickname", userProfile) && userProfile.nickname != null && !userProfile.nickname.isEmpty() )
                nicknameField.setText(userProfile.nickname);

                if(hasField("description", userProfile) && userProfile.description != null && !userProfile.description.isEmpty() )
                    descriptionField.setText(userProfile.description);

        }
        else{
            // Without a cached public profile the version falls back to 1 and the case is logged.
            profileImageVersion = 1;
            Crashlytics.logException(new Exception("Unexpected User Behavior: " + user.getUid()));
        }

        if(userDetails != null){

            if(hasField("usercompletename", userDetails) && userDetails.usercompletename != null && !userDetails.usercompletename.isEmpty() )
                completeNameField.setText(userDetails.usercompletename);

                if(hasField("useremail", userDetails) && userDetails.useremail != null && !userDetails.useremail.isEmpty() )
                    emailField.setText(userDetails.useremail);

        }else
            Crashlytics.logException(new Exception("Unexpected User Behavior: " + user.getUid()));

        //Prepare dialog that will be show while saving data in background
        showWaitDialog(getResources().getString( R.string.saving_data));

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        avatarView = null;
        addPhotoButton = checkNicknameButton = null;
        completeNameField = nicknameField = descriptionField = emailField =  null;
        auth = null;
        user = null;
        photoRef = null;
        // Dismiss first: once waitDialog is null, hideProgress can no longer close a dialog that
        // is still showing.
        hideProgress();
        waitDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up saves instead of just closing. The activity finishes only when a save path
                // completes. It stays open on a taken or forbidden nickname, a failed read or a
                // failed email update.
                checkNicknameAndSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array means the request was cancelled, and it is handled as a
        // refusal.
        if (requestCode == 45) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickProfileImage();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(ModifyProfileActivity.this);
                builder.setTitle(getResources().getString(R.string.dialog_permission_refusal_title)).setMessage(getResources().getString(R.string.dialog_permission_refusal_msg_share));
                builder.setPositiveButton(getResources().getString(R.string.dialog_permission_refusal_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        UserProfile userProfile = ((ThisApp) getApplication()).getUserPublic();

        // Read again on every resume, so an image changed in the chooser shows with its new
        // version.
        if(userProfile != null)
            profileImageVersion = userProfile.profileimageversion;
        else
            profileImageVersion = 1;

        if(hasField("photoUrl", userProfile) && userProfile != null && userProfile.photoUrl != null && !userProfile.photoUrl.isEmpty()) {
            photoRef = FirebaseStorage.getInstance().getReference().child(userProfile.photoUrl);

            // The signature comes from profileImageVersion. The same path with version 3 and then
            // version 4 gives two different cache keys, so the new image is fetched.
            GlideApp.with(this.getApplicationContext()).load(photoRef)
                    .withDontAnimate()
                    .withSignature( new ObjectKey(profileImageVersion))
                    .into(avatarView);

        }
    }

    /**
     * Check-only counterpart of checkNicknameAndSave: it uses the same character filter and
     * usersnicknames lookup but only reports the result and never saves. An empty nickname or the
     * current one is reported as available without a query.
     */
    public void verifyNickname(View view) {

        UserProfile userProfile = ((ThisApp) getApplication()).getUserPublic();
        String nickname = nicknameField.getText().toString();

        // If it contains those characters...
        if(nickname.contains("#") || nickname.contains("@") || nickname.contains(".") || nickname.contains("$") || nickname.contains("[") || nickname.contains("]") || nickname.contains(" ") || nickname.contains("/") ) {
            showForbiddenUsernameDialog();
            nicknameField.setText("");
        }
        else if( nickname.isEmpty() || nickname.equalsIgnoreCase( userProfile.nickname) )
            showUsernameAvailableDialog();
        else {

            showProgress();

            //Check if username chosen is available
            DatabaseReference nicknameDBRef = FirebaseDatabase.getInstance().getReference("usersnicknames/" + nickname);
            nicknameDBRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Progress is hidden first, and the result is then dropped if the activity is
                    // already destroyed.
                    hideProgress();
                    if (isDestroyed())
                        return;

                    //Check if data exists
                    if (dataSnapshot != null && dataSnapshot.exists())
                        showUsernameTakenDialog(); //Show Dialog that informs the username is taken
                    else
                        showUsernameAvailableDialog();
                }

                @Override
                public void onCancelled(DatabaseError dataError) {
                    hideProgress();
                    AppUtils.reportDatabaseError(ModifyProfileActivity.this);
                }
            });

        }
    }


}
