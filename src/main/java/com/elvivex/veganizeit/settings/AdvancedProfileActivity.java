/*
 * A settings screen edits age, size, weight, gender and physical-activity level, and from them
 * derives the daily energy target. onCreate fills the inputs from the application's cached
 * UserDetails. Back and up both call saveProfile, which compares each input with the cached value
 * and gathers only the changed ones into one multi-path update. When age, size and weight are all
 * filled, it also recomputes energy through calculateDailyEnergy and adds the nutrient
 * recommendation to the same update. A single updateChildren call sends everything; its completion
 * saves the profile locally, hides the wait dialog and closes the screen.
 */
package com.elvivex.veganizeit.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.UserDetails;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for setting the advanced profile used for the nutrient recommendation
 */

public class AdvancedProfileActivity extends AppCompatActivity {

    private EditText ageInput;

    private EditText sizeInput;

    private EditText weightInput;

    private Spinner genderSpinner;

    /**
     * The five exercise buttons stand for levels 0 to 4, both when saveProfile reads them and when
     * onCreate restores them.
     */
    private RadioButton littleExerciseButton;

    private RadioButton lightExerciseButton;

    private RadioButton moderateExerciseButton;

    private RadioButton heavyExerciseButton;

    private RadioButton veryHeavyExerciseButton;

    /**
     * Loaded from the same array resource as the spinner adapter, so a spinner position indexes
     * straight into this array.
     */
    private String[] genderOptions;

    /**
     * Built once in onCreate and then only shown or hidden by saveProfile, so it is never rebuilt
     * on each save.
     */
    private AlertDialog savingDialog;

    /**
     * Despite the name, this only builds the non-cancellable dialog; showWaitDialog is what
     * displays it.
     */
    private void showSavingDialog(String title) {
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_wait_information, null, false);
        TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_text_title);
        dialogTitle.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        savingDialog = builder.create();
        savingDialog.setCancelable(false);
        savingDialog.setCanceledOnTouchOutside(false);
    }

    private void showWaitDialog() {
        // The null and isShowing checks make repeated show calls no-ops; the same checks guard
        // hide.
        if (savingDialog != null && !savingDialog.isShowing())
            savingDialog.show();
    }

    private void hideWaitDialog() {
        if (savingDialog != null && savingDialog.isShowing())
            savingDialog.dismiss();
    }

    /**
     * Calculate energy requirements based on age, size, weight, and physical activity level
     *
     * @param age           Age of a person
     * @param size          Size of a person
     * @param weight        Weight of a person
     * @param gender        Gender of a person
     * @param physicalLevel Physical activity level of person
     * @return Daily energy
     */
    public double calculateDailyEnergy(String gender, double age, double size, double weight, int physicalLevel) {
        // 2000 is the fallback. Any zero input returns it unscaled, and a gender other than
        // "female" or "male" keeps it as the base before the activity factor.
        double energy = 2000;
        if (age == 0 || size == 0 || weight == 0) return energy;

        // Example for a female, age 30, size 165, weight 60: 600 + 1031.25 - 150 - 161 = 1320.25.
        // The male formula differs only by +5 instead of -161, which is 166 more.
        if (gender.equalsIgnoreCase("female"))
            energy = (10 * weight) + ((6.25) * (size)) - (5 * age) - 161;
        else if (gender.equalsIgnoreCase("male"))
            energy = (10 * weight) + ((6.25) * (size)) - (5 * age) + 5;

        // Scales by activity level. The example above at level 2 gives 1320.25 × 1.55 = 2046.39.
        // Levels outside 0 to 4 hit default and stay unscaled.
        switch (physicalLevel) {
            case 0:
                energy = 1.2 * energy;
                break;
            case 1:
                energy = 1.375 * energy;
                break;
            case 2:
                energy = 1.55 * energy;
                break;
            case 3:
                energy = 1.725 * energy;
                break;
            case 4:
                energy = 1.9 * energy;
                break;
            default:
                break;
        }
        return energy;
    }

    /**
     * Find the index of corresponding gender inside the array
     *
     * @param gender gender to look for
     * @return index, or the array length if not found
     */
    public int findGenderIndex(String gender) {
        int i = 0;
        // Linear case-insensitive search. With three options and no match, the loop ends with i =
        // 3, one past the last index.
        for (String genderOption : genderOptions) {
            if (genderOption.equalsIgnoreCase(gender)) break;
            i++;
        }
        return i;
    }

    /**
     * Check if the class of an object declares a field with the given name (case-insensitive)
     *
     * @param fieldName Name of the attribute
     * @param target    Object operator
     * @return true if the attribute is available, false otherwise
     */
    public boolean hasField(String fieldName, Object target) {
        // getDeclaredFields lists only fields declared on the runtime class itself, so fields
        // inherited from a superclass are not found.
        Field[] fields = target.getClass().getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(fieldName)) return true;
        }

        return false;
    }

    /**
     * Configure the language immediately during starting the activity
     *
     * @param newBase The base-context
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the device locale before the views inflate, so the layout's
        // strings use that language.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Save the changed user profile on the server, then close the activity
     */
    public void saveProfile() {
        Map<String, Object> childUpdates = new HashMap<>();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user the method returns without finishing, so the screen stays open.
        if (currentUser == null) return;
        int physicalActivityLevel = 0;
        boolean isChanged = false;
        // The checks run in order and the last checked button wins; if none is checked, the level
        // stays 0.
        if (littleExerciseButton.isChecked()) physicalActivityLevel = 0;
        if (lightExerciseButton.isChecked()) physicalActivityLevel = 1;
        if (moderateExerciseButton.isChecked()) physicalActivityLevel = 2;
        if (heavyExerciseButton.isChecked()) physicalActivityLevel = 3;
        if (veryHeavyExerciseButton.isChecked()) physicalActivityLevel = 4;

        UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
        // Without a cached profile, a fresh UserDetails is used, so every field compares as
        // changed.
        if (userDetails == null) userDetails = new UserDetails(true);

        // check physical activity
        if (userDetails.userphysicalactivity == null || userDetails.userphysicalactivity.isEmpty() ||
                !userDetails.userphysicalactivity.equalsIgnoreCase(String.valueOf(physicalActivityLevel))) {
            // Keys are full paths from the database root because updateChildren is later called on
            // the root reference.
            childUpdates.put("usersprivate/" + currentUser.getUid() + "/userphysicalactivity", String.valueOf(physicalActivityLevel));
            userDetails.userphysicalactivity = String.valueOf(physicalActivityLevel);
            isChanged = true;
        }

        // check age
        if (!ageInput.getText().toString().isEmpty() && (userDetails.userage == null || userDetails.userage.isEmpty() ||
                !userDetails.userage.equalsIgnoreCase(ageInput.getText().toString()))) {
            childUpdates.put("usersprivate/" + currentUser.getUid() + "/userage", ageInput.getText().toString());
            userDetails.userage = ageInput.getText().toString();
            isChanged = true;
        }

        // check gender
        if (userDetails.usergender == null || userDetails.usergender.isEmpty() ||
                !userDetails.usergender.equalsIgnoreCase(genderOptions[genderSpinner.getSelectedItemPosition()])) {
            childUpdates.put("usersprivate/" + currentUser.getUid() + "/usergender", genderOptions[genderSpinner.getSelectedItemPosition()]);
            userDetails.usergender = genderOptions[genderSpinner.getSelectedItemPosition()];
            isChanged = true;
        }

        // check size
        if (!sizeInput.getText().toString().isEmpty() && (userDetails.usersize == null || userDetails.usersize.isEmpty() ||
                !userDetails.usersize.equalsIgnoreCase(sizeInput.getText().toString()))) {
            childUpdates.put("usersprivate/" + currentUser.getUid() + "/usersize", sizeInput.getText().toString());
            userDetails.usersize = sizeInput.getText().toString();
            isChanged = true;
        }

        // check weight
        if (!weightInput.getText().toString().isEmpty() && (userDetails.userweight == null || userDetails.userweight.isEmpty() ||
                !userDetails.userweight.equalsIgnoreCase(weightInput.getText().toString()))) {
            childUpdates.put("usersprivate/" + currentUser.getUid() + "/userweight", weightInput.getText().toString());
            userDetails.userweight = weightInput.getText().toString();
            isChanged = true;
        }

        // Nothing is sent, and the screen closes at once, when no field differs from the cache.
        if (isChanged) {
            showWaitDialog();

            // Energy is recomputed only when all three numeric fields are filled. Text that does
            // not parse, such as a lone ".", keeps the screen open unsaved.
            if (!ageInput.getText().toString().isEmpty() && !sizeInput.getText().toString().isEmpty() && !weightInput.getText().toString().isEmpty()) {
                // recalculate energy and save it
                double energy;
                try {
                    energy = calculateDailyEnergy(genderOptions[genderSpinner.getSelectedItemPosition()],
                        Double.valueOf(ageInput.getText().toString()),
                        Double.valueOf(sizeInput.getText().toString()),
                        Double.valueOf(weightInput.getText().toString()),
                        physicalActivityLevel);
                } catch (NumberFormatException e) {
                    hideWaitDialog();
                    return;
                }
                // The shared recommendation gets its energy updated, is set back and saved
                // locally, then is also added to the upload under its own path.
                NutrientRecommendation nutrientRecommendation = ((ThisApp) getApplication()).getAdvised();
                nutrientRecommendation.setEnergy(energy);
                ((ThisApp) getApplication()).setAdvised(nutrientRecommendation);
                ((ThisApp) getApplication()).saveAdvised();
                // Both the private-profile fields and the recommendation go into one
                // updateChildren call, so Firebase applies all the paths together or none of them.
                childUpdates.put("userrecommendedintakeadvanced/" + currentUser.getUid(), nutrientRecommendation);
            }

            ((ThisApp) getApplication()).setUserPrivate(userDetails);

            // The completion listener does not check databaseError; on success and on error alike
            // it saves the profile locally, hides the dialog and finishes.
            FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    ((ThisApp) getApplication()).saveUserPrivate();
                    hideWaitDialog();
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through saveProfile, which calls finish itself once any save has
        // completed.
        saveProfile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_profile);
        Toolbar toolbar = findViewById(R.id.activity_targetintake_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_advanced_profile));
        }

        ageInput = findViewById(R.id.advanced_profile_age);
        sizeInput = findViewById(R.id.advanced_profile_size);
        weightInput = findViewById(R.id.advanced_profile_weight);
        genderSpinner = findViewById(R.id.advanced_profile_gender);
        littleExerciseButton = findViewById(R.id.advanced_profile_little_exercise);
        lightExerciseButton = findViewById(R.id.advanced_profile_light_exercise);
        moderateExerciseButton = findViewById(R.id.advanced_profile_moderate_exercise);
        heavyExerciseButton = findViewById(R.id.advanced_profile_heavy_exercise);
        veryHeavyExerciseButton = findViewById(R.id.advanced_profile_very_heavy_exercise);

        genderOptions = getResources().getStringArray(R.array.gender_array);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genderSpinner.setAdapter(adapter);
        // Defaults the gender to the first option; a stored gender below overrides it.
        genderSpinner.setSelection(0);

        // All buttons start unchecked, so with no stored level saveProfile would read level 0.
        littleExerciseButton.setChecked(false);
        lightExerciseButton.setChecked(false);
        moderateExerciseButton.setChecked(false);
        heavyExerciseButton.setChecked(false);
        veryHeavyExerciseButton.setChecked(false);

        UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
        if (userDetails != null) {

            // check age
            if (hasField("userage", userDetails) && userDetails.userage != null && !userDetails.userage.isEmpty() && !userDetails.userage.equalsIgnoreCase("0"))
                ageInput.setText(userDetails.userage);

            // check size
            if (hasField("usersize", userDetails) && userDetails.usersize != null && !userDetails.usersize.isEmpty() && !userDetails.usersize.equalsIgnoreCase("0"))
                sizeInput.setText(userDetails.usersize);

            // check weight
            if (hasField("userweight", userDetails) && userDetails.userweight != null && !userDetails.userweight.isEmpty() && !userDetails.userweight.equalsIgnoreCase("0"))
                weightInput.setText(userDetails.userweight);

            // check gender
            if (hasField("usergender", userDetails) && userDetails.usergender != null && !userDetails.usergender.isEmpty() && !userDetails.usergender.equalsIgnoreCase("0"))
                genderSpinner.setSelection(Math.min(findGenderIndex(userDetails.usergender), genderOptions.length - 1));

            // check physical activity
            if (hasField("userphysicalactivity", userDetails) && userDetails.userphysicalactivity != null && !userDetails.userphysicalactivity.isEmpty()) {
                // The stored level is a string and is parsed here; values outside 0 to 4 leave
                // every button unchecked.
                switch (Integer.valueOf(userDetails.userphysicalactivity)) {
                    case 0:
                        littleExerciseButton.setChecked(true);
                        break;
                    case 1:
                        lightExerciseButton.setChecked(true);
                        break;
                    case 2:
                        moderateExerciseButton.setChecked(true);
                        break;
                    case 3:
                        heavyExerciseButton.setChecked(true);
                        break;
                    case 4:
                        veryHeavyExerciseButton.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        } else {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                // A missing cached profile is reported to Crashlytics with the uid; the screen
                // still opens with default values.
                Crashlytics.logException(new Exception("Unexpected User Behavior: " + currentUser.getUid()));
            }
        }

        // Builds the wait dialog now so it exists before saveProfile can run.
        showSavingDialog(getResources().getString(R.string.saving_data));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the view references after destruction so the fields no longer point at this
        // screen's views.
        ageInput = null;
        sizeInput = null;
        weightInput = null;
        genderSpinner = null;
        littleExerciseButton = null;
        lightExerciseButton = null;
        moderateExerciseButton = null;
        heavyExerciseButton = null;
        veryHeavyExerciseButton = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through the same save path as back, instead of plain navigation.
            saveProfile(); // up button on the toolbar
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
