/*
 * Collects a recipe problem report, a feature problem report or general feedback, and pushes it to
 * Firebase Realtime Database under a path that depends on the form type. onCreate reads the form
 * type from the launching intent. For types 0 and 1 it hides the subject field and fills the
 * spinner. For type 2 it hides the spinner instead. The send button calls sendForm with that type.
 * sendForm needs a signed-in user, checks the required text and writes one new child under the
 * user's uid. The activity closes only when the write succeeds.
 */
package com.elvivex.veganizeit.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class ContactFormActivity extends AppCompatActivity{

    private Spinner typeSpinner;
    private EditText subjectField, messageField;

    /**
     * Parallel arrays that are loaded only for form types 0 and 1. The spinner shows problemTypes,
     * and position i sets problemHints[i] as the message hint, so the hint array needs at least as
     * many entries as the type array.
     */
    private String[] problemTypes, problemHints;

    /**
     * Form type from the launching intent, defaulting to 0. It decides the layout in onCreate and
     * the database path in sendForm.
     */
    private int formType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleHelper.applyDeviceLocale before attaching it, so
        // the resources this activity loads come from the returned context.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Reads both fields, appends the sender's email, checks the fields required for the given type
     * and pushes the resulting text to recipeproblem, featureproblem or userfeedback under the
     * user's uid. Any other index matches no case, so nothing is sent.
     */
    public void sendForm(int problemTypeIndex){

       String subjectInfo = subjectField.getText().toString();
       String messageInfo = messageField.getText().toString();

        FirebaseAuth userAuth  = FirebaseAuth.getInstance();
        FirebaseUser currentUser = userAuth.getCurrentUser();

        // Without a signed-in user there is no uid for the path, so the error dialog is shown and
        // nothing is written.
        if(currentUser == null){
            showSendErrorDialog();
            return;
        }

        if (!messageInfo.isEmpty()) messageInfo += System.getProperty("line.separator") + "UserEmail: " + userAuth.getCurrentUser().getEmail() + System.getProperty("line.separator");

         switch (problemTypeIndex){
             case 0:

                 if(messageInfo.isEmpty()){
                     showEmptyFormDialog();
                     return;
                 }

                 // push() adds a child with a generated key under the uid, so repeated reports are
                 // stored side by side instead of overwriting each other. The activity finishes
                 // only after the write completes without error; otherwise it stays open with the
                 // text intact.
                 FirebaseDatabase.getInstance().getReference("recipeproblem/" + currentUser.getUid()).push().setValue(messageInfo, new DatabaseReference.CompletionListener() {
                     @Override
                     public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                         if(databaseError == null)
                            finish();
                         else
                             showSendErrorDialog();
                     }
                 });
                 break;
             case 1:

                 if(messageInfo.isEmpty()){
                     showEmptyFormDialog();
                     return;
                 }

                 FirebaseDatabase.getInstance().getReference("featureproblem/" + currentUser.getUid()).push().setValue(messageInfo, new DatabaseReference.CompletionListener() {
                     @Override
                     public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                         if(databaseError == null)
                             finish();
                         else
                             showSendErrorDialog();
                     }
                 });
                 break;
             case 2:

                 if(messageInfo.isEmpty() || subjectInfo.isEmpty()){
                     showEmptyFormDialog();
                     return;
                 }
                 messageInfo += "Subject: " + subjectInfo + System.getProperty("line.separator");

                 FirebaseDatabase.getInstance().getReference("userfeedback/" + currentUser.getUid()).push().setValue(messageInfo, new DatabaseReference.CompletionListener() {
                     @Override
                     public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                         if(databaseError == null)
                             finish();
                         else
                             showSendErrorDialog();
                     }
                 });
                 break;
         }
    }

    /**
     * Modal notice for missing required text; the form stays open so the user can complete it.
     */
    public void showEmptyFormDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.setting_contact_form_diaglo_msg).setTitle(R.string.setting_contact_form_diaglo_title);
        builder.setPositiveButton(R.string.setting_contact_form_diaglo_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    /**
     * Shown both when no user is signed in and when a database write fails.
     */
    public void showSendErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.setting_contact_form_dialog_error_msg).setTitle(R.string.setting_contact_form_dialog_error_title);
        builder.setPositiveButton(R.string.setting_contact_form_dialog_error_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        formType = getIntent().getIntExtra("com.elvivex.veganizeit.contact_form_type_key", 0);

        Toolbar toolbar = findViewById(R.id.toolbarcontactform);
        setSupportActionBar(toolbar);

        typeSpinner = findViewById(R.id.contact_form_spinner);
        subjectField = findViewById(R.id.contact_form_subject);
        messageField = findViewById(R.id.contact_form_message);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_contact_form));
        }

        FloatingActionButton sendFormFab = findViewById(R.id.fabcontactform);
        sendFormFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Passes the form type, not the spinner position, so the chosen problem type only
                // changes the hint and is not part of the stored message.
                sendForm(formType);
            }

        });

        // Types 0 and 1 hide the subject and load a matching pair of type and hint arrays. Type 2
        // hides the spinner and uses one fixed hint, leaving problemTypes null.
        switch (formType)
        {
            case 0:
                subjectField.setVisibility(View.GONE);
                problemTypes = getResources().getStringArray(R.array.setting_contact_form_recipes_problem_types);
                problemHints = getResources().getStringArray(R.array.setting_contact_form_recipes_problem_hints);
                getSupportActionBar().setTitle(getString(R.string.setting_contact_form_title_recipe_problem));
                break;
            case 1:
                subjectField.setVisibility(View.GONE);
                problemTypes = getResources().getStringArray(R.array.setting_contact_form_feature_problem_types);
                problemHints = getResources().getStringArray(R.array.setting_contact_form_feature_problem_hints);
                getSupportActionBar().setTitle(getString(R.string.setting_contact_form_title_feature_problem));
                break;
            case 2:
                typeSpinner.setVisibility(View.GONE);
                messageField.setHint(getString(R.string.setting_contact_form_feedback_hint));
                getSupportActionBar().setTitle(getString(R.string.setting_contact_form_title_feedback));
                break;
        }

        // The adapter is built only when problemTypes was loaded, that is for types 0 and 1.
        if(formType == 0 || formType == 1) {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this.getApplicationContext(), R.layout.item_list_spinner, problemTypes);
            // Drop down layout style - list view with radio button
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            typeSpinner.setAdapter(spinnerAdapter);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    messageField.setHint(problemHints[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Selects the first type so that its hint is the starting hint.
            typeSpinner.setSelection(0);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the view and array references once the activity is destroyed.
        typeSpinner = null;
        subjectField = messageField = null;
        problemTypes = problemHints = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation closes the form without sending it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
