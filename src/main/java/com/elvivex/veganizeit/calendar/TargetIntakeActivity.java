/*
 * Lets the user edit daily targets for energy, macronutrients, vitamins and minerals, one value at
 * a time. onCreate binds a clickable row and a value TextView for each nutrient, then builds the
 * working `intake` from the application's advised recommendation, or from `new
 * NutrientRecommendation(true)` when none is stored. Clicking a row opens a number dialog
 * prefilled with the current value; accepting it goes through saveNutrient into `intake`, and
 * refreshValues redraws every value. Cancel only finishes the activity, while validate hands
 * `intake` to the application, saves it there, writes it to Firebase Realtime Database for a
 * signed-in user and then finishes.
 */
package com.elvivex.veganizeit.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

public class TargetIntakeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Working recommendation that the dialogs edit. refreshValues reads it to fill the screen, and
     * it reaches the application and Firebase only through validate.
     */
    private NutrientRecommendation intake;
    /**
     * Locale string taken from the application. AppUtils.formatNumber uses it both for the
     * on-screen values and for the text prefilled in the dialog.
     */
    private String language;

    /**
     * Value views, one per nutrient row. They are stored as fields because refreshValues rewrites
     * them after every edit and on each resume; onDestroy sets them back to null.
     */
    private TextView energyValueView;
    private TextView proteinsValueView;
    private TextView fibersValueView;
    private TextView carbohydratesValueView;
    private TextView sugarValueView;
    private TextView fatValueView;
    private TextView saturatedFatValueView;
    private TextView vitaminAValueView;
    private TextView vitaminB1ValueView;
    private TextView vitaminB2ValueView;
    private TextView vitaminB3ValueView;
    private TextView vitaminB5ValueView;
    private TextView vitaminB6ValueView;
    private TextView vitaminB9ValueView;
    private TextView vitaminCValueView;
    private TextView vitaminDValueView;
    private TextView vitaminEValueView;
    private TextView vitaminKValueView;
    private TextView calciumValueView;
    private TextView cooperValueView;
    private TextView ironValueView;
    private TextView iodineValueView;
    private TextView magnesiumValueView;
    private TextView manganeseValueView;
    private TextView phosphorusValueView;
    private TextView potassiumValueView;
    private TextView seleniumValueView;
    private TextView sodiumValueView;
    private TextView zincValueView;

    /*
     ****************************************************************************
     * Activity lifecycle
     ****************************************************************************
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate. The activity therefore works on the context
        // returned by LocaleHelper.applyDeviceLocale, and the getString lookups for dialog titles
        // and button labels resolve through that context.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // After super.onDestroy, the finished activity is passed to the application's ref watcher.
        ThisApp.getRefWatcher(this).watch(this);

        // Clearing each view field means the destroyed activity keeps no references to its views.
        // Any call to refreshValues after this point would throw, so it must stay limited to the
        // onCreate–onDestroy span.
        energyValueView=null;
        proteinsValueView=null;
        fibersValueView=null;
        carbohydratesValueView=null;
        sugarValueView=null;
        fatValueView=null;
        saturatedFatValueView=null;
        vitaminAValueView=null;
        vitaminB1ValueView=null;
        vitaminB2ValueView=null;
        vitaminB3ValueView=null;
        vitaminB5ValueView=null;
        vitaminB6ValueView=null;
        vitaminB9ValueView=null;
        vitaminCValueView=null;
        vitaminDValueView=null;
        vitaminEValueView=null;
        vitaminKValueView=null;
        calciumValueView=null;
        cooperValueView=null;
        ironValueView=null;
        iodineValueView=null;
        magnesiumValueView=null;
        manganeseValueView=null;
        phosphorusValueView=null;
        potassiumValueView=null;
        seleniumValueView=null;
        sodiumValueView=null;
        zincValueView=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById below, otherwise every lookup
        // returns null and the setOnClickListener calls would throw.
        setContentView(R.layout.activity_target_intake);

        // Rows are looked up as LinearLayouts because the whole row is the click target. Their ids
        // are the keys that both onClick and saveNutrient switch on, so adding a nutrient means
        // adding the same id in both switches.
        Button buttonCancel=findViewById(R.id.intake_target_activity_button_cancel);
        Button buttonValidate=findViewById(R.id.intake_target_activity_button_validate);
        LinearLayout tvEnergy=findViewById(R.id.intake_target_activity_energy);
        LinearLayout tvProteins=findViewById(R.id.intake_target_activity_proteins);
        LinearLayout tvFibers=findViewById(R.id.intake_target_activity_fibers);
        LinearLayout tvCarbohydrates=findViewById(R.id.intake_target_activity_carbohydrates);
        LinearLayout tvSugar=findViewById(R.id.intake_target_activity_sugar);
        LinearLayout tvFat=findViewById(R.id.intake_target_activity_fat);
        LinearLayout tvSaturatedFat=findViewById(R.id.intake_target_activity_saturatedfat);
        LinearLayout tvVA=findViewById(R.id.intake_target_activity_vitaminA);
        LinearLayout tvVB1=findViewById(R.id.intake_target_activity_vitaminB1);
        LinearLayout tvVB2=findViewById(R.id.intake_target_activity_vitaminB2);
        LinearLayout tvVB3=findViewById(R.id.intake_target_activity_vitaminB3);
        LinearLayout tvVB5=findViewById(R.id.intake_target_activity_vitaminB5);
        LinearLayout tvVB6=findViewById(R.id.intake_target_activity_vitaminB6);
        LinearLayout tvVB9=findViewById(R.id.intake_target_activity_vitaminB9);
        LinearLayout tvVC=findViewById(R.id.intake_target_activity_vitaminC);
        LinearLayout tvVD=findViewById(R.id.intake_target_activity_vitaminD);
        LinearLayout tvVE=findViewById(R.id.intake_target_activity_vitaminE);
        LinearLayout tvVK=findViewById(R.id.intake_target_activity_vitaminK);
        LinearLayout tvCalcium=findViewById(R.id.intake_target_activity_calcium);
        LinearLayout tvCooper=findViewById(R.id.intake_target_activity_cooper);
        LinearLayout tvIron=findViewById(R.id.intake_target_activity_iron);
        LinearLayout tvIodine=findViewById(R.id.intake_target_activity_iodine);
        LinearLayout tvMagnesium=findViewById(R.id.intake_target_activity_magnesium);
        LinearLayout tvManganese=findViewById(R.id.intake_target_activity_manganese);
        LinearLayout tvPhosphorus=findViewById(R.id.intake_target_activity_phosphorus);
        LinearLayout tvPotassium=findViewById(R.id.intake_target_activity_potassium);
        LinearLayout tvSelenium=findViewById(R.id.intake_target_activity_selenium);
        LinearLayout tvSodium=findViewById(R.id.intake_target_activity_sodium);
        LinearLayout tvZinc=findViewById(R.id.intake_target_activity_zinc);
        // Only the value TextViews are kept in fields; the row layouts above are needed only long
        // enough to attach listeners.
        energyValueView=findViewById(R.id.intake_target_activity_energy_value);
        proteinsValueView=findViewById(R.id.intake_target_activity_proteins_value);
        fibersValueView=findViewById(R.id.intake_target_activity_fibers_value);
        carbohydratesValueView=findViewById(R.id.intake_target_activity_carbohydrates_value);
        sugarValueView=findViewById(R.id.intake_target_activity_sugar_value);
        fatValueView=findViewById(R.id.intake_target_activity_fat_value);
        saturatedFatValueView=findViewById(R.id.intake_target_activity_saturatedfat_value);
        vitaminAValueView=findViewById(R.id.intake_target_activity_vitaminA_value);
        vitaminB1ValueView=findViewById(R.id.intake_target_activity_vitaminB1_value);
        vitaminB2ValueView=findViewById(R.id.intake_target_activity_vitaminB2_value);
        vitaminB3ValueView=findViewById(R.id.intake_target_activity_vitaminB3_value);
        vitaminB5ValueView=findViewById(R.id.intake_target_activity_vitaminB5_value);
        vitaminB6ValueView=findViewById(R.id.intake_target_activity_vitaminB6_value);
        vitaminB9ValueView=findViewById(R.id.intake_target_activity_vitaminB9_value);
        vitaminCValueView=findViewById(R.id.intake_target_activity_vitaminC_value);
        vitaminDValueView=findViewById(R.id.intake_target_activity_vitaminD_value);
        vitaminEValueView=findViewById(R.id.intake_target_activity_vitaminE_value);
        vitaminKValueView=findViewById(R.id.intake_target_activity_vitaminK_value);
        calciumValueView=findViewById(R.id.intake_target_activity_calcium_value);
        cooperValueView=findViewById(R.id.intake_target_activity_cooper_value);
        ironValueView=findViewById(R.id.intake_target_activity_iron_value);
        iodineValueView=findViewById(R.id.intake_target_activity_iodine_value);
        magnesiumValueView=findViewById(R.id.intake_target_activity_magnesium_value);
        manganeseValueView=findViewById(R.id.intake_target_activity_manganese_value);
        phosphorusValueView=findViewById(R.id.intake_target_activity_phosphorus_value);
        potassiumValueView=findViewById(R.id.intake_target_activity_potassium_value);
        seleniumValueView=findViewById(R.id.intake_target_activity_selenium_value);
        sodiumValueView=findViewById(R.id.intake_target_activity_sodium_value);
        zincValueView=findViewById(R.id.intake_target_activity_zinc_value);

        // This activity is the one listener for both buttons and all nutrient rows, so onClick
        // must tell them apart by view id.
        buttonCancel.setOnClickListener(this);
        buttonValidate.setOnClickListener(this);
        tvEnergy.setOnClickListener(this);
        tvProteins.setOnClickListener(this);
        tvFibers.setOnClickListener(this);
        tvCarbohydrates.setOnClickListener(this);
        tvSugar.setOnClickListener(this);
        tvFat.setOnClickListener(this);
        tvSaturatedFat.setOnClickListener(this);
        tvVA.setOnClickListener(this);
        tvVB1.setOnClickListener(this);
        tvVB2.setOnClickListener(this);
        tvVB3.setOnClickListener(this);
        tvVB5.setOnClickListener(this);
        tvVB6.setOnClickListener(this);
        tvVB9.setOnClickListener(this);
        tvVC.setOnClickListener(this);
        tvVD.setOnClickListener(this);
        tvVE.setOnClickListener(this);
        tvVK.setOnClickListener(this);
        tvCalcium.setOnClickListener(this);
        tvCooper.setOnClickListener(this);
        tvIron.setOnClickListener(this);
        tvIodine.setOnClickListener(this);
        tvMagnesium.setOnClickListener(this);
        tvManganese.setOnClickListener(this);
        tvPhosphorus.setOnClickListener(this);
        tvPotassium.setOnClickListener(this);
        tvSelenium.setOnClickListener(this);
        tvSodium.setOnClickListener(this);
        tvZinc.setOnClickListener(this);

        // getAdvised may return null. In that case the error is logged under tag "ITA", and a
        // NutrientRecommendation built with `true` stands in, so `intake` is never null.
        NutrientRecommendation goal=((ThisApp)getApplication()).getAdvised();
        if(goal==null){
            Log.e("ITA", "Error::UserGoal::Null");
            goal= new NutrientRecommendation(true);
        }

        // `intake` is built with the NutrientRecommendation(goal) constructor, and all edits below
        // go to `intake`. The application only receives it in validate.
        intake=new NutrientRecommendation(goal);

        // The language is read in onCreate, which comes before onResume, so it is already set when
        // refreshValues first formats numbers.
        language=((ThisApp)getApplication()).getLocale();
    }

    @Override
    public void onResume(){
        super.onResume();

        // onResume always follows onCreate, so the views and `intake` are ready here. The values
        // are also redrawn each time the activity comes back to the foreground.
        refreshValues();
    }

    /*
     ****************************************************************************
     * Implement click listener for button
     ****************************************************************************
     */
    @Override
    public void onClick(View v){
        // Each nutrient case passes three things to showNumberDialog: the clicked row's id, a
        // localized title and the nutrient's current value from `intake`. The id comes back later
        // in saveNutrient to choose the matching setter. Ids not listed here do nothing.
        switch(v.getId()){
            case R.id.intake_target_activity_energy:
                // Energy is stored on NutrientRecommendation itself; the other nutrients go
                // through the getMacronutrients, getVitamins and getMinerals sub-objects.
                showNumberDialog(v.getId(),getString(R.string.energy_cal),intake.getEnergy());
                break;
            case R.id.intake_target_activity_proteins:
                showNumberDialog(v.getId(),getString(R.string.proteins),intake.getMacronutrients().getProteins());
                break;
            case R.id.intake_target_activity_fibers:
                showNumberDialog(v.getId(),getString(R.string.fiber),intake.getMacronutrients().getFibers());
                break;
            case R.id.intake_target_activity_carbohydrates:
                showNumberDialog(v.getId(),getString(R.string.carbohydrates),intake.getMacronutrients().getCarbohydrate());
                break;
            case R.id.intake_target_activity_sugar:
                showNumberDialog(v.getId(),getString(R.string.sugar),intake.getMacronutrients().getSugar());
                break;
            case R.id.intake_target_activity_fat:
                showNumberDialog(v.getId(),getString(R.string.fat),intake.getMacronutrients().getFat());
                break;
            case R.id.intake_target_activity_saturatedfat:
                showNumberDialog(v.getId(),getString(R.string.saturated_fat),intake.getMacronutrients().getSaturated());
                break;

            case R.id.intake_target_activity_vitaminA:
                showNumberDialog(v.getId(),getString(R.string.vitamin_a),intake.getVitamins().getVa());
                break;
            case R.id.intake_target_activity_vitaminB1:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b1),intake.getVitamins().getVb1());
                break;
            case R.id.intake_target_activity_vitaminB2:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b2),intake.getVitamins().getVb2());
                break;
            case R.id.intake_target_activity_vitaminB3:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b3),intake.getVitamins().getVb3());
                break;
            case R.id.intake_target_activity_vitaminB5:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b5),intake.getVitamins().getVb5());
                break;
            case R.id.intake_target_activity_vitaminB6:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b6),intake.getVitamins().getVb6());
                break;
            case R.id.intake_target_activity_vitaminB9:
                showNumberDialog(v.getId(),getString(R.string.vitamin_b9),intake.getVitamins().getVb9());
                break;
            case R.id.intake_target_activity_vitaminC:
                showNumberDialog(v.getId(),getString(R.string.vitamin_c),intake.getVitamins().getVc());
                break;
            case R.id.intake_target_activity_vitaminD:
                showNumberDialog(v.getId(),getString(R.string.vitamin_d),intake.getVitamins().getVd());
                break;
            case R.id.intake_target_activity_vitaminE:
                showNumberDialog(v.getId(),getString(R.string.vitamin_e),intake.getVitamins().getVe());
                break;
            case R.id.intake_target_activity_vitaminK:
                showNumberDialog(v.getId(),getString(R.string.vitamin_k),intake.getVitamins().getVk());
                break;

            case R.id.intake_target_activity_calcium:
                showNumberDialog(v.getId(),getString(R.string.calcium),intake.getMinerals().getCalcium());
                break;
            case R.id.intake_target_activity_cooper:
                showNumberDialog(v.getId(),getString(R.string.cooper),intake.getMinerals().getCooper());
                break;
            case R.id.intake_target_activity_iron:
                showNumberDialog(v.getId(),getString(R.string.iron),intake.getMinerals().getIron());
                break;
            case R.id.intake_target_activity_iodine:
                showNumberDialog(v.getId(),getString(R.string.iodine),intake.getMinerals().getIodine());
                break;
            case R.id.intake_target_activity_magnesium:
                showNumberDialog(v.getId(),getString(R.string.magnesium),intake.getMinerals().getMagnesium());
                break;
            case R.id.intake_target_activity_manganese:
                showNumberDialog(v.getId(),getString(R.string.manganese),intake.getMinerals().getManganese());
                break;
            case R.id.intake_target_activity_phosphorus:
                showNumberDialog(v.getId(),getString(R.string.phosphorus),intake.getMinerals().getPhosphorus());
                break;
            case R.id.intake_target_activity_potassium:
                showNumberDialog(v.getId(),getString(R.string.potassium),intake.getMinerals().getPotassium());
                break;
            case R.id.intake_target_activity_selenium:
                showNumberDialog(v.getId(),getString(R.string.selenium),intake.getMinerals().getSelenium());
                break;
            case R.id.intake_target_activity_sodium:
                showNumberDialog(v.getId(),getString(R.string.sodium),intake.getMinerals().getSodium());
                break;
            case R.id.intake_target_activity_zinc:
                showNumberDialog(v.getId(),getString(R.string.zinc),intake.getMinerals().getZinc());
                break;

            case R.id.intake_target_activity_button_cancel:
                // Cancel leaves the application's stored recommendation untouched; edits made to
                // `intake` end with the activity.
                close();
                break;
            case R.id.intake_target_activity_button_validate:
                // Validate is the only path that hands the edited `intake` to the application and
                // to Firebase.
                validate();
                break;
        }
    }

    /*
     ****************************************************************************
     * Private methods
     ****************************************************************************
     */
    //show dialog on number click
    private void showNumberDialog(final int viewId, String title, double value){
        // The dialog body is inflated with no parent and attachToRoot false, because AlertDialog
        // places it through setView.
        View view=getLayoutInflater().inflate(R.layout.dialog_enter_number,null,false);
        final EditText editText=view.findViewById(R.id.enter_number_dialog_text);
        // The prefill is formatted with `language`, so it may show a comma as the decimal
        // separator. The positive-button handler below accounts for this when parsing.
        editText.setText(AppUtils.formatNumber(value,language));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.validate), null)
                .setNegativeButton(getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // create() comes before show(), and the non-cancelable settings are applied in between.
        // After this, the back key and taps outside the dialog cannot close it; only its two
        // buttons can.
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //the positive button only closes the dialog once a value has been entered
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after dialog.show(), so this step must stay after it.
        // Setting the listener directly on the button overrides AlertDialog's automatic dismiss,
        // which is why empty or unparsable text leaves the dialog open.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is ignored: nothing is saved and the dialog stays open.
                if(!editText.getText().toString().isEmpty()) {
                    double value;
                    try {
                        // Commas become dots before parsing, which lets a comma-decimal entry pass
                        // Double.valueOf. For example, "12,5" becomes "12.5" and parses as 12.5.
                        // "1.234,5" becomes "1.234.5", throws NumberFormatException and is
                        // rejected.
                        value = Double.valueOf(editText.getText().toString().replaceAll(",","."));
                    } catch (NumberFormatException e) {
                        // An unparsable entry returns without saving or dismissing, so the user
                        // can correct the text in place.
                        return;
                    }
                    // The value is stored and the screen redrawn before the dialog closes.
                    saveNutrient(viewId,value);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses the same row-id set as onClick to write `value` into the matching field of `intake`. An
     * id with no case changes nothing, but the full refresh still runs. No range check is made
     * here, so any double that parsed, including a negative one, is stored.
     */
    private void saveNutrient(int viewId,double value){
        switch (viewId){
            case R.id.intake_target_activity_energy:
                intake.setEnergy(value);
                break;
            case R.id.intake_target_activity_proteins:
                intake.getMacronutrients().setProteins(value);
                break;
            case R.id.intake_target_activity_fibers:
                intake.getMacronutrients().setFibers(value);
                break;
            case R.id.intake_target_activity_carbohydrates:
                intake.getMacronutrients().setCarbohydrate(value);
                break;
            case R.id.intake_target_activity_sugar:
                intake.getMacronutrients().setSugar(value);
                break;
            case R.id.intake_target_activity_fat:
                intake.getMacronutrients().setFat(value);
                break;
            case R.id.intake_target_activity_saturatedfat:
                intake.getMacronutrients().setSaturated(value);
                break;

            case R.id.intake_target_activity_vitaminA:
                intake.getVitamins().setVa(value);
                break;
            case R.id.intake_target_activity_vitaminB1:
                intake.getVitamins().setVb1(value);
                break;
            case R.id.intake_target_activity_vitaminB2:
                intake.getVitamins().setVb2(value);
                break;
            case R.id.intake_target_activity_vitaminB3:
                intake.getVitamins().setVb3(value);
                break;
            case R.id.intake_target_activity_vitaminB5:
                intake.getVitamins().setVb5(value);
                break;
            case R.id.intake_target_activity_vitaminB6:
                intake.getVitamins().setVb6(value);
                break;
            case R.id.intake_target_activity_vitaminB9:
                intake.getVitamins().setVb9(value);
                break;
            case R.id.intake_target_activity_vitaminC:
                intake.getVitamins().setVc(value);
                break;
            case R.id.intake_target_activity_vitaminD:
                intake.getVitamins().setVd(value);
                break;
            case R.id.intake_target_activity_vitaminE:
                intake.getVitamins().setVe(value);
                break;
            case R.id.intake_target_activity_vitaminK:
                intake.getVitamins().setVk(value);
                break;

            case R.id.intake_target_activity_calcium:
                intake.getMinerals().setCalcium(value);
                break;
            case R.id.intake_target_activity_cooper:
                intake.getMinerals().setCooper(value);
                break;
            case R.id.intake_target_activity_iron:
                intake.getMinerals().setIron(value);
                break;
            case R.id.intake_target_activity_iodine:
                intake.getMinerals().setIodine(value);
                break;
            case R.id.intake_target_activity_magnesium:
                intake.getMinerals().setMagnesium(value);
                break;
            case R.id.intake_target_activity_manganese:
                intake.getMinerals().setManganese(value);
                break;
            case R.id.intake_target_activity_phosphorus:
                intake.getMinerals().setPhosphorus(value);
                break;
            case R.id.intake_target_activity_potassium:
                intake.getMinerals().setPotassium(value);
                break;
            case R.id.intake_target_activity_selenium:
                intake.getMinerals().setSelenium(value);
                break;
            case R.id.intake_target_activity_sodium:
                intake.getMinerals().setSodium(value);
                break;
            case R.id.intake_target_activity_zinc:
                intake.getMinerals().setZinc(value);
                break;
        }

        // Every value view is redrawn, not just the edited one. This keeps the screen in step with
        // `intake` after any single change.
        refreshValues();
    }

    //update values
    private void refreshValues(){
        // Formats each field of `intake` with `language` into its TextView. It needs `intake` set
        // and the views bound, which holds only between onCreate and onDestroy.
        energyValueView.setText(AppUtils.formatNumber(intake.getEnergy(),language));
        proteinsValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getProteins(),language));
        fibersValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getFibers(),language));
        carbohydratesValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getCarbohydrate(),language));
        sugarValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getSugar(),language));
        fatValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getFat(),language));
        saturatedFatValueView.setText(AppUtils.formatNumber(intake.getMacronutrients().getSaturated(),language));

        vitaminAValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVa(),language));
        vitaminB1ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb1(),language));
        vitaminB2ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb2(),language));
        vitaminB3ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb3(),language));
        vitaminB5ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb5(),language));
        vitaminB6ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb6(),language));
        vitaminB9ValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVb9(),language));
        vitaminCValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVc(),language));
        vitaminDValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVd(),language));
        vitaminEValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVe(),language));
        vitaminKValueView.setText(AppUtils.formatNumber(intake.getVitamins().getVk(),language));

        calciumValueView.setText(AppUtils.formatNumber(intake.getMinerals().getCalcium(),language));
        cooperValueView.setText(AppUtils.formatNumber(intake.getMinerals().getCooper(),language));
        ironValueView.setText(AppUtils.formatNumber(intake.getMinerals().getIron(),language));
        iodineValueView.setText(AppUtils.formatNumber(intake.getMinerals().getIodine(),language));
        magnesiumValueView.setText(AppUtils.formatNumber(intake.getMinerals().getMagnesium(),language));
        manganeseValueView.setText(AppUtils.formatNumber(intake.getMinerals().getManganese(),language));
        phosphorusValueView.setText(AppUtils.formatNumber(intake.getMinerals().getPhosphorus(),language));
        potassiumValueView.setText(AppUtils.formatNumber(intake.getMinerals().getPotassium(),language));
        seleniumValueView.setText(AppUtils.formatNumber(intake.getMinerals().getSelenium(),language));
        sodiumValueView.setText(AppUtils.formatNumber(intake.getMinerals().getSodium(),language));
        zincValueView.setText(AppUtils.formatNumber(intake.getMinerals().getZinc(),language));
    }

    //Close activity without saving modifications
    private void close(){
        // Only finishes the activity. Neither the application nor Firebase is given the working
        // `intake`.
        finish();
    }

    //Save modifications
    private void validate(){
        //keep in the application
        ((ThisApp)getApplication()).setAdvised(intake);
        ((ThisApp)getApplication()).saveAdvised();

        //Save in Firebase
        FirebaseUser firebaseUser=FirebaseAuth.getInstance().getCurrentUser();
        // The remote write happens only when a user is signed in; otherwise the recommendation is
        // kept only through setAdvised and saveAdvised. It is stored at
        // "userrecommendedintakeadvanced/" plus the user's uid. setValue is asynchronous and its
        // result is not awaited, so finish runs right away whether or not the write succeeds.
        if(firebaseUser!=null){
            FirebaseDatabase.getInstance().getReference("userrecommendedintakeadvanced/"+firebaseUser.getUid()).setValue(intake);

        }

        //Close
        finish();
    }
}
