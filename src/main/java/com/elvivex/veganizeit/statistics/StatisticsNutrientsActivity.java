/*
 * Shows a signed-in user's nutrient statistics beside world and country averages. onResume runs
 * loadStatistics, which fills the user's energy, macronutrient, vitamin and mineral views from the
 * application-level store, fetching them once from Firebase when that store reports an error. The
 * comparison sections need a country: an enabled session GeoTag is used directly, otherwise the
 * device location (last known, else live updates) is reverse geocoded and the resulting country
 * code drives two one-shot reads of world and country averages. Both reads must finish before
 * tryShowStatistics renders and saves them, and a shared errorCode tells the "missing" buttons
 * whether to open sign-in or ask for the location permission.
 */
package com.elvivex.veganizeit.statistics;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.customviews.CircularTextProgressView;
import com.elvivex.veganizeit.model.AgeRangeStatistics;
import com.elvivex.veganizeit.model.CountryWorldStatistics;
import com.elvivex.veganizeit.model.GeoTag;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.NutrientTotals;
import com.elvivex.veganizeit.model.RealNutrition;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserStatistics;
import com.elvivex.veganizeit.servicesgeotag.ReverseGeocodeTask;
import com.elvivex.veganizeit.signin.SignInActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Acts as click listener for the three "missing" buttons, as receiver of reverse-geocode results,
 * and as connection callback for the GoogleApiClient that is built only when no last known
 * location exists.
 */
public class StatisticsNutrientsActivity extends AppCompatActivity implements View.OnClickListener, ReverseGeocodeTask.OnAddressResolvedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Why the "missing" panels are shown: -1 after onCreate, 5 when no Firebase user is signed in,
     * 10 when fine location permission is missing. onMissingAction dispatches on this value.
     */
    private int errorCode;
    /**
     * Locale string from ThisApp, passed to every AppUtils.formatNutrient call here to choose how
     * nutrient amounts are written.
     */
    private String units;
    /**
     * Set by handleWorldResult. Together with countryLoaded it gates tryShowStatistics, so
     * rendering waits for both Firebase reads whichever arrives first. Neither flag is reset after
     * onCreate.
     */
    private boolean worldLoaded;
    private boolean countryLoaded;
    private boolean initialized;
    private CircularTextProgressView totalEnergyProgress;
    private CircularTextProgressView mondayEnergyProgress;
    private CircularTextProgressView tuesdayEnergyProgress;
    private CircularTextProgressView wednesdayEnergyProgress;
    private CircularTextProgressView thursdayEnergyProgress;
    private CircularTextProgressView fridayEnergyProgress;
    private CircularTextProgressView saturdayEnergyProgress;
    private CircularTextProgressView sundayEnergyProgress;
    private TextView worldGlobalEnergy;
    private TextView worldGenderEnergy;
    private TextView worldAgeEnergy;
    private TextView worldGenderLabel;
    private TextView worldAgeLabel;
    private TextView countryGlobalEnergy;
    private TextView countryGenderEnergy;
    private TextView countryAgeEnergy;
    private TextView worldCountryGenderLabel;
    private TextView countryAgeLabel;
    private PieChart globalMacroPie;
    private PieChart countryMacroPie;
    private PieChart genderMacroPie;
    private PieChart ageMacroPie;
    private TextView proteinsValue;
    private TextView carbohydratesValue;
    private TextView fatValue;
    private TextView genderMacroTitle;
    private TextView ageMacroTitle;
    private TextView sugarValue;
    private TextView fibersValue;
    private TextView saturatedFatValue;
    private TextView worldSugar;
    private TextView worldFiber;
    private TextView worldSaturatedFat;
    private TextView countrySugar;
    private TextView countryFiber;
    private TextView countrySaturatedFat;
    private TextView vitaminAValue;
    private TextView vitaminB1Value;
    private TextView vitaminB2Value;
    private TextView vitaminB3Value;
    private TextView vitaminB5Value;
    private TextView vitaminB6Value;
    private TextView vitaminB9Value;
    private TextView vitaminCValue;
    private TextView vitaminDValue;
    private TextView vitaminEValue;
    private TextView vitaminKValue;
    private TextView calciumValue;
    private TextView copperValue;
    private TextView ironValue;
    private TextView iodineValue;
    private TextView magnesiumValue;
    private TextView manganeseValue;
    private TextView phosphorusValue;
    private TextView potassiumValue;
    private TextView seleniumValue;
    private TextView sodiumValue;
    private TextView zincValue;
    private TextView missing1Text;
    private TextView missing2Text;
    private TextView missing3Text;
    private Button missing1Button;
    private Button missing2Button;
    private Button missing3Button;
    /**
     * World and country averages. loadStatistics replaces it with an instance built from this
     * context, the two Firebase listeners fill it, and tryShowStatistics saves it.
     */
    private CountryWorldStatistics globalStatistics;
    /**
     * The application's account store object itself; userStatsListener fills it and writes it back
     * to ThisApp.
     */
    private UserStatistics userStatistics;
    /**
     * Created in fetchLastLocation. startLocationUpdates, locationUpdateCallback and onDestroy use
     * it, so fetchLastLocation must have run before live updates are requested.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Built only when the last known location is null; its onConnected callback starts the
     * location settings check.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set by createLocationRequest before startLocationUpdates passes it to the provider client.
     */
    private LocationRequest locationRequest;
    /**
     * Built once in onCreate but not shown there; showProgress and hideProgress toggle it.
     */
    private AlertDialog waitDialog;

    /**
     * Configures a donut PieChart with three slices for one population's macronutrient mix and
     * starts its animation. Grams go in and are converted to energy, then shown as percentages of
     * their sum. Example: 50 g proteins, 250 g carbohydrates and 70 g fat give 200, 1000 and 630
     * kcal, a total of 1830, shown as about 10.9 %, 54.6 % and 34.4 %. Legend, description, slice
     * labels and tap highlighting are turned off, so only the percentages appear.
     */
    private void drawMacroPie(double _proteins, double _carbohydrates, double _fat, PieChart _pieChart){

        // Percent mode makes the library divide each slice by the total, which PercentFormatter
        // then prints with a percent sign.
        _pieChart.setUsePercentValues(true);
        Description description = _pieChart.getDescription();
        description.setEnabled(false);

        // Extra padding around the pie: 5 left, 10 top, 5 right, 5 bottom.
        _pieChart.setExtraOffsets(5f, 10f, 5f, 5f);

        _pieChart.setDragDecelerationFrictionCoef(0.95f);

        _pieChart.setDrawHoleEnabled(true);
        _pieChart.setHoleColor(Color.WHITE);

        _pieChart.setTransparentCircleColor(Color.WHITE);
        _pieChart.setTransparentCircleAlpha(110);

        // Hole at 20 % of the radius, with the translucent white ring reaching out to 45 %.
        _pieChart.setHoleRadius(20f);
        _pieChart.setTransparentCircleRadius(45f);

        _pieChart.setDrawCenterText(false);

        _pieChart.setRotationAngle(0);
        // disable rotation of the chart by touch
        _pieChart.setRotationEnabled(false);
        _pieChart.setHighlightPerTapEnabled(false);

        ArrayList<PieEntry> entries = new ArrayList<>();

        // energy share: 4 kcal per gram of proteins and carbohydrates, 9 kcal per gram of fat
        entries.add(new PieEntry((float) _proteins*4));
        entries.add(new PieEntry((float) _carbohydrates*4));
        entries.add(new PieEntry((float) _fat*9));

        // The data set label stays blank because the legend is disabled below.
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(com.github.mikephil.charting.utils.ColorTemplate.rgb(""));
        colors.add(com.github.mikephil.charting.utils.ColorTemplate.rgb(""));
        colors.add(com.github.mikephil.charting.utils.ColorTemplate.rgb(""));
        // One color per entry, in the same order as the proteins, carbohydrates and fat entries.
        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(14f);
        data.setValueTextColor(Color.BLACK);
        _pieChart.setData(data);

        Legend l = _pieChart.getLegend();
        l.setEnabled(false);

        // Clears any highlight left from earlier data, since the same chart is redrawn each time
        // showPieCharts runs again.
        _pieChart.highlightValues(null);
        // A 1400 ms vertical ease-in-out animation runs every time new data is set.
        _pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        _pieChart.setDrawEntryLabels(false);
    }

    /**
     * Starts an asynchronous reverse geocode of the coordinates with the application context. The
     * result comes back through onAddressResolved on this activity, which checks isDestroyed
     * because the screen may be gone by then.
     */
    private void requestGeotag(Location location){

        ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask(location.getLatitude(), location.getLongitude(), getApplicationContext());
        reverseGeocodeTask.setListener(this);
        reverseGeocodeTask.execute();

    }

    /**
     * Stores the world averages, marks them loaded and lets tryShowStatistics render if the
     * country averages have also arrived; the world and country reads may complete in either
     * order.
     */
    private void handleWorldResult(RealNutrition realNutrition){
        this.globalStatistics.setWorld(realNutrition);
        this.worldLoaded = true;
        tryShowStatistics();
    }

    /**
     * Writes the world and country means for sugars, fibers and saturated fat, using the global
     * bucket of each series and the same units as the user's own values.
     */
    private void showWorldCountryAverages(CountryWorldStatistics data){

        worldSugar.setText(AppUtils.formatNutrient(data.getWorld().getRealsugars().getGlobal().getMean(), this.units));
        worldFiber.setText(AppUtils.formatNutrient(data.getWorld().getRealfibers().getGlobal().getMean(), this.units));
        worldSaturatedFat.setText(AppUtils.formatNutrient(data.getWorld().getRealsaturated().getGlobal().getMean(), this.units));

        countrySugar.setText(AppUtils.formatNutrient(data.getCountry().getRealsugars().getGlobal().getMean(), this.units));
        countryFiber.setText(AppUtils.formatNutrient(data.getCountry().getRealfibers().getGlobal().getMean(), this.units));
        countrySaturatedFat.setText(AppUtils.formatNutrient(data.getCountry().getRealsaturated().getGlobal().getMean(), this.units));

    }

    /**
     * Fills the six comparison energy views: the global mean, the mean for the profile's gender
     * and the mean for the profile's age, each for world and country. A missing or empty age
     * becomes "0" in the profile and, when a user is signed in, is also written to
     * usersprivate/<uid>/userage. The age string is then parsed with Integer.valueOf, which throws
     * NumberFormatException on non-numeric text, and used for the age-range lookups.
     */
    private void showEnergy(CountryWorldStatistics data, UserDetails profile){

        worldGlobalEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getWorld().getRealintake().getGlobal().getMean()));

        countryGlobalEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getCountry().getRealintake().getGlobal().getMean()));


        // Calling equalsIgnoreCase on the literal keeps a null usergender from throwing. Any value
        // other than "female" in some letter case, null included, takes the men branch.
        if("female".equalsIgnoreCase(profile.usergender)) {
            worldGenderEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getWorld().getRealintake().getWomen().getMean()));
            worldGenderLabel.setText(getString(R.string.women));
            countryGenderEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getCountry().getRealintake().getWomen().getMean()));
            worldCountryGenderLabel.setText(getString(R.string.women));
        }
        else {
            worldGenderEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getWorld().getRealintake().getMen().getMean()));
            worldGenderLabel.setText(getString(R.string.men));
            countryGenderEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getCountry().getRealintake().getMen().getMean()));
            worldCountryGenderLabel.setText(getString(R.string.men));
        }

        if(profile.userage == null || profile.userage.isEmpty()){


            profile.userage = "0";
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if(user != null) {

                DatabaseReference userprivate = FirebaseDatabase.getInstance().getReference("usersprivate/" + user.getUid() + "/userage");
                userprivate.setValue((Object) profile.userage);

            }
        }

        // The raw age is passed as the range key. retrieveMeanForAgeRange and
        // retrieveAgeRangeForAge map it to a bucket and its label, so an age of 34 goes in as 34.
        int age = Integer.valueOf(profile.userage);
        int agerange = age;
        worldAgeEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getWorld().getRealintake().retrieveMeanForAgeRange(agerange).getMean()));
        worldAgeLabel.setText(AgeRangeStatistics.retrieveAgeRangeForAge(agerange));
        countryAgeEnergy.setText(String.format(getString(R.string.monitor_kcal_meal_day), data.getCountry().getRealintake().retrieveMeanForAgeRange(agerange).getMean()));
        countryAgeLabel.setText(AgeRangeStatistics.retrieveAgeRangeForAge(agerange));

    }

    /**
     * Sets each of the eight progress rings to the recommended daily energy as target and a mean
     * intake as value: one ring for the overall mean and one per weekday. When the recommendation
     * is zero or negative, a 2000 kcal target is used instead. A user with a 1500 kcal Monday mean
     * and no recommendation therefore sees 1500 against 2000.
     */
    private void showEnergyProgress(NutrientRecommendation recommendation, UserStatistics userStatistics){


        if(recommendation.getEnergy() > 0.0) {
            totalEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getTotal().getMean());
            mondayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getMonday().getMean());
            tuesdayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getTuesday().getMean());
            wednesdayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getWednesday().getMean());
            thursdayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getThursday().getMean());
            fridayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getFriday().getMean());
            saturdayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getSaturday().getMean());
            sundayEnergyProgress.setValues(recommendation.getEnergy(), userStatistics.getNutrients().getIntake().getSunday().getMean());
        }
        else{
            totalEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getTotal().getMean());
            mondayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getMonday().getMean());
            tuesdayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getTuesday().getMean());
            wednesdayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getWednesday().getMean());
            thursdayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getThursday().getMean());
            fridayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getFriday().getMean());
            saturdayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getSaturday().getMean());
            sundayEnergyProgress.setValues(2000.0, userStatistics.getNutrients().getIntake().getSunday().getMean());
        }

    }

    /**
     * Starts two independent one-shot reads, globalstatistics/world and globalstatistics/<country
     * code>, whose listeners call handleWorldResult and handleCountryResult. A holder built with
     * true is created only when none exists. That can happen when this is reached from
     * onAddressResolved before loadStatistics has built one.
     */
    private void loadGlobalStatistics(GeoTag geoTag){

        if(this.globalStatistics == null)
            this.globalStatistics = new CountryWorldStatistics(true);

        DatabaseReference globalstats = FirebaseDatabase.getInstance().getReference("globalstatistics/world");
        globalstats.addListenerForSingleValueEvent(worldStatsListener);

        // The node key is the GeoTag's country code as given; a node that does not exist is
        // handled in countryStatsListener.
        DatabaseReference countrystats = FirebaseDatabase.getInstance().getReference("globalstatistics/"+geoTag.getCountrycode());
        countrystats.addListenerForSingleValueEvent(countryStatsListener);


    }

    /**
     * Shows the user's overall mean for each macronutrient and for sugars, fibers and saturated
     * fat, taken from the total bucket of each nutrient series.
     */
    private void showMacronutrients(UserStatistics data){

        proteinsValue.setText(AppUtils.formatNutrient(data.getNutrients().getProteins().getTotal().getMean(), this.units));
        carbohydratesValue.setText(AppUtils.formatNutrient(data.getNutrients().getCarbohydrates().getTotal().getMean(), this.units));
        fatValue.setText(AppUtils.formatNutrient(data.getNutrients().getFats().getTotal().getMean(), this.units));
        sugarValue.setText(AppUtils.formatNutrient(data.getNutrients().getSugar().getTotal().getMean(), this.units));
        fibersValue.setText(AppUtils.formatNutrient(data.getNutrients().getFibers().getTotal().getMean(), this.units));
        saturatedFatValue.setText(AppUtils.formatNutrient(data.getNutrients().getSaturatedfats().getTotal().getMean(), this.units));

    }

    /**
     * Inflates the wait layout with the caption and keeps the resulting dialog in waitDialog. Back
     * presses and outside touches cannot close it, so it stays up until hideProgress dismisses it.
     */
    private void showWaitDialog(String caption){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_wait_information, null, false);

        TextView title = (TextView) layout.findViewById(R.id.dialog_text_title);
        title.setText(caption);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        this.waitDialog = builder.create();
        this.waitDialog.setCancelable(false);
        this.waitDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Switches between the data sections and the three "missing" panels. true shows the energy and
     * both macronutrient containers and hides the panels. false hides the containers and shows all
     * three panels with the same message. Callers pass an empty message while data loads behind
     * the wait dialog, and an explanation when the user must act. The views are looked up on every
     * call.
     */
    private void setContentVisible(boolean status, String message){

        LinearLayout energyLayout = (LinearLayout) findViewById(R.id.statistics_nutrients_activity_global_app_energy_container);
        TableLayout macroLayout = (TableLayout) findViewById(R.id.statistics_nutrients_activity_global_app_macronutrient_container);
        LinearLayout macroLayoutBis = (LinearLayout) findViewById(R.id.statistics_nutrients_activity_global_app_macronutrientbis_container);
        RelativeLayout missing1Type = (RelativeLayout) findViewById(R.id.statistics_nutrients_activity_global_app_missing_1);
        RelativeLayout missing2Type = (RelativeLayout) findViewById(R.id.statistics_nutrients_activity_global_app_missing_2);
        RelativeLayout missing3Type = (RelativeLayout) findViewById(R.id.statistics_nutrients_activity_global_app_missing_3);

        if(status) {

            energyLayout.setVisibility(View.VISIBLE);
            macroLayout.setVisibility(View.VISIBLE);
            macroLayoutBis.setVisibility(View.VISIBLE);
            missing1Type.setVisibility(View.GONE);
            missing2Type.setVisibility(View.GONE);
            missing3Type.setVisibility(View.GONE);
        }
        else {
            energyLayout.setVisibility(View.GONE);
            macroLayout.setVisibility(View.GONE);
            macroLayoutBis.setVisibility(View.GONE);
            missing1Type.setVisibility(View.VISIBLE);
            missing2Type.setVisibility(View.VISIBLE);
            missing3Type.setVisibility(View.VISIBLE);
            missing1Text.setText(message);
            missing2Text.setText(message);
            missing3Text.setText(message);

        }

    }

    /**
     * Country counterpart of handleWorldResult; whichever of the two handlers runs second triggers
     * the render.
     */
    private void handleCountryResult(RealNutrition realNutrition){

        this.globalStatistics.setCountry(realNutrition);
        this.countryLoaded = true;
        tryShowStatistics();

    }

    /**
     * Draws the four macronutrient pies: the world mix for the profile's gender, the world and
     * country global mixes, and the world mix for the profile's age range. Empty age and gender
     * are first defaulted to "0", so the parse and the equalsIgnoreCase call below never see null.
     * A gender of "0" falls to the men branch. Unlike in showEnergy, these defaults are not
     * written to Firebase.
     */
    private void showPieCharts(CountryWorldStatistics data, UserDetails profile) {

        if(profile.userage == null || profile.userage.isEmpty())
            profile.userage = "0";

        if(profile.usergender == null || profile.usergender.isEmpty())
            profile.usergender = "0";

        int age = Integer.valueOf(profile.userage);
        int agerange = age;

        if (profile.usergender.equalsIgnoreCase("female")) {
            genderMacroTitle.setText(getString(R.string.women));
            drawMacroPie(data.getWorld().getRealproteins().getWomen().getMean(), data.getWorld().getRealcarbohydrates().getWomen().getMean(), data.getWorld().getRealfats().getWomen().getMean(), genderMacroPie);
        } else {
            genderMacroTitle.setText(getString(R.string.men));
            drawMacroPie(data.getWorld().getRealproteins().getMen().getMean(), data.getWorld().getRealcarbohydrates().getMen().getMean(), data.getWorld().getRealfats().getMen().getMean(), genderMacroPie);
        }


        ageMacroTitle.setText(AgeRangeStatistics.retrieveAgeRangeForAge(agerange));

        drawMacroPie(data.getWorld().getRealproteins().getGlobal().getMean(), data.getWorld().getRealcarbohydrates().getGlobal().getMean(), data.getWorld().getRealfats().getGlobal().getMean(), globalMacroPie);

        drawMacroPie(data.getCountry().getRealproteins().getGlobal().getMean(), data.getCountry().getRealcarbohydrates().getGlobal().getMean(), data.getCountry().getRealfats().getGlobal().getMean(), countryMacroPie);

        // The age pie uses world data only; no country breakdown by age is drawn.
        drawMacroPie(data.getWorld().getRealproteins().retrieveMeanForAgeRange(agerange).getMean(), data.getWorld().getRealcarbohydrates().retrieveMeanForAgeRange(agerange).getMean(), data.getWorld().getRealfats().retrieveMeanForAgeRange(agerange).getMean(), ageMacroPie);

    }

    /**
     * Vitamins and minerals read one mean per nutrient directly, without the total or weekday
     * buckets used for energy and macronutrients.
     */
    private void showVitamins(UserStatistics data){
        vitaminAValue.setText(AppUtils.formatNutrient(data.getNutrients().getVitamina().getMean(), this.units));
        vitaminB1Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb1().getMean(), this.units));
        vitaminB2Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb2().getMean(), this.units));
        vitaminB3Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb3().getMean(), this.units));
        vitaminB5Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb5().getMean(), this.units));
        vitaminB6Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb6().getMean(), this.units));
        vitaminB9Value.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminb9().getMean(), this.units));
        vitaminCValue.setText(AppUtils.formatNutrient(data.getNutrients().getVitaminc().getMean(), this.units));
        vitaminDValue.setText(AppUtils.formatNutrient(data.getNutrients().getVitamind().getMean(), this.units));
        vitaminEValue.setText(AppUtils.formatNutrient(data.getNutrients().getVitamine().getMean(), this.units));
        vitaminKValue.setText(AppUtils.formatNutrient(data.getNutrients().getVitamink().getMean(), this.units));
    }

    private void showMinerals(UserStatistics data){
        calciumValue.setText(AppUtils.formatNutrient(data.getNutrients().getCalcium().getMean(), this.units));
        copperValue.setText(AppUtils.formatNutrient(data.getNutrients().getCooper().getMean(), this.units));
        ironValue.setText(AppUtils.formatNutrient(data.getNutrients().getIron().getMean(), this.units));
        iodineValue.setText(AppUtils.formatNutrient(data.getNutrients().getIodine().getMean(), this.units));
        magnesiumValue.setText(AppUtils.formatNutrient(data.getNutrients().getMagnesium().getMean(), this.units));
        manganeseValue.setText(AppUtils.formatNutrient(data.getNutrients().getManganese().getMean(), this.units));
        phosphorusValue.setText(AppUtils.formatNutrient(data.getNutrients().getPhosphorus().getMean(), this.units));
        potassiumValue.setText(AppUtils.formatNutrient(data.getNutrients().getPotassium().getMean(), this.units));
        seleniumValue.setText(AppUtils.formatNutrient(data.getNutrients().getSelenium().getMean(), this.units));
        sodiumValue.setText(AppUtils.formatNutrient(data.getNutrients().getSodium().getMean(), this.units));
        zincValue.setText(AppUtils.formatNutrient(data.getNutrients().getZinc().getMean(), this.units));
    }

    /**
     * Central refresh, run from onResume and again after each asynchronous step. If the app-level
     * statistics are flagged as errored and a user is signed in, it only shows the wait dialog and
     * requests userstatistics/<uid>; userStatsListener clears the flag and calls back here.
     * Otherwise it shows the user's own sections and then handles the comparisons: no user sets
     * errorCode 5, no permission sets errorCode 10, an enabled session GeoTag shows or fetches
     * world and country data, and no usable GeoTag starts the location lookup.
     */
    private void loadStatistics(){

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        this.userStatistics = ((ThisApp)getApplication()).getAccountStore();
        // Without a signed-in user the fetch is skipped even when errored, so the branch below
        // runs and shows the sign-in panel.
        if(this.userStatistics.isError() && user != null) {

            showProgress();
            DatabaseReference userstats = FirebaseDatabase.getInstance().getReference("userstatistics/"+user.getUid());
            userstats.addListenerForSingleValueEvent(userStatsListener);
        }
        else {

            GeoTag geoTag = ((ThisApp)getApplication()).getSession();
            UserDetails details = ((ThisApp)getApplication()).getUserPrivate();

            // getAdvised supplies the recommendation. The user's own sections are filled before
            // the permission and location checks, so they appear even when comparisons cannot.
            showEnergyProgress(((ThisApp)getApplication()).getAdvised(), this.userStatistics);

            showMacronutrients(this.userStatistics);

            showVitamins(this.userStatistics);

            showMinerals(this.userStatistics);

            if (user != null) {

                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    this.errorCode = 10;
                    setContentVisible(false,getString(R.string.missing_permission_for_statistics));
                } else {

                    if(geoTag != null && geoTag.enabled()) {

                        setContentVisible(true, null);

                        // Built from this context on every pass. If this instance reports no
                        // error, the averages it holds are shown without any Firebase read.
                        // tryShowStatistics saves the instance with saveClass(this) before calling
                        // back here.
                        this.globalStatistics = new CountryWorldStatistics(this);
                        if(this.globalStatistics.isError()) {
                            showProgress();
                            // Hides the sections until tryShowStatistics re-enters loadStatistics,
                            // which then reaches the no-error branch and turns them back on.
                            setContentVisible(false, "");
                            loadGlobalStatistics(geoTag);
                        }
                        else {
                           showEnergy(this.globalStatistics, details);
                           showWorldCountryAverages(this.globalStatistics);
                           showPieCharts(this.globalStatistics, details);
                        }

                    } else {
                        showProgress();
                        setContentVisible(false, "");
                        // Location path: fetchLastLocation leads, through reverse geocoding, to
                        // onAddressResolved. That method stores the GeoTag in ThisApp and starts
                        // loadGlobalStatistics.
                        fetchLastLocation();
                    }
                }
            }
            else {

                // Without a user no comparison data is requested at all, and the panel buttons
                // then open sign-in.
                this.errorCode = 5;
                setContentVisible(false,getString(R.string.missing_connection_for_statistics));

            }
        }
    }

    /**
     * Runs for any of the three panel buttons; with errorCode -1 it does nothing.
     */
    private void onMissingAction(){

        if(this.errorCode == 5){
            openSignIn();

        }
        else if(this.errorCode == 10){
            requestLocationPermission();
        }
    }

    /**
     * finish removes this screen from the back stack, so it is not resumed when sign-in returns.
     */
    private void openSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    /**
     * 1020 is the request code that onRequestPermissionsResult checks; the two values must stay
     * equal.
     */
    private void requestLocationPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1020);
    }

    /**
     * Renders the comparisons only once both world and country data are in. It then persists
     * globalStatistics with saveClass(this) and re-enters loadStatistics. If saveClass stored the
     * data, the instance built there takes the no-error branch and makes the sections visible. The
     * wait dialog is hidden last.
     */
    private void tryShowStatistics(){
        if(this.worldLoaded && this.countryLoaded){
            UserDetails userDetails = ((ThisApp)getApplication()).getUserPrivate();
            showEnergy(this.globalStatistics, userDetails);
            showWorldCountryAverages(this.globalStatistics);
            showPieCharts(this.globalStatistics, userDetails);
            this.globalStatistics.saveClass(this);
            loadStatistics();
            hideProgress();

        }
    }

    /**
     * First step of the location path. It does nothing without fine location permission. A null
     * last location falls back to live updates through buildApiClient.
     */
    private void fetchLastLocation(){

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

            this.fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(lastLocationListener);

        }


    }

    /**
     * Connects a GoogleApiClient with the location API. onConnected continues with
     * createLocationRequest, while onConnectionSuspended and onConnectionFailed end the attempt
     * with the error dialog.
     */
    private void buildApiClient(){
        this.googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
        this.googleApiClient.connect();
    }

    /**
     * Describes the wanted updates (every 10 s, at most every 5 s) and asks the settings client
     * whether the device's location settings satisfy them. Success starts updates through
     * locationSettingsSuccessListener, and a resolvable failure asks the user to change the
     * settings.
     */
    private void createLocationRequest() {

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            this.locationRequest = LocationRequest.create();
            this.locationRequest.setInterval(10000L);
            this.locationRequest.setFastestInterval(5000L);
            this.locationRequest.setPriority(102);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(this.locationRequest);
            LocationSettingsRequest mLocationSettingsRequest = builder.build();

            SettingsClient client = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(mLocationSettingsRequest);

            task.addOnSuccessListener(this.locationSettingsSuccessListener);
            task.addOnFailureListener(this.locationSettingsFailureListener);
        }


    }

    /**
     * Requests updates delivered on the calling thread's looper; locationUpdateCallback stops them
     * after the first non-null fix. fetchLastLocation and createLocationRequest must already have
     * set fusedLocationClient and locationRequest.
     */
    private void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            this.fusedLocationClient.requestLocationUpdates(this.locationRequest, this.locationUpdateCallback, Looper.myLooper());
        }
    }

    /**
     * The checks make repeated calls harmless: an already visible dialog is not shown again, a
     * hidden one is not dismissed, and nothing happens before onCreate has built the dialog.
     */
    private void showProgress(){
        if(this.waitDialog != null && !this.waitDialog.isShowing()) {
            this.waitDialog.show();
        }
    }

    private void hideProgress(){

        if(this.waitDialog != null && this.waitDialog.isShowing())
            this.waitDialog.dismiss();
    }

    /**
     * Shows a new non-cancelable error dialog with strings resolved through the device-locale
     * context; its only button dismisses it. The failure paths of the location, geocoding and
     * statistics reads all end here.
     */
    private void showErrorDialog() {

        Context localeContext = LocaleHelper.applyDeviceLocale(this);
        Resources res = localeContext.getResources();


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.app_ecounter_unexpected_error_profile_image)).setTitle(res.getString(R.string.unexpected_error));



        builder.setPositiveButton(res.getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });



        AlertDialog loadDialog = builder.create();
        loadDialog.setCancelable(false);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.show();

    }

    @Override
    public void onAddressResolved(int resultCode, GeoTag geoTag) {

        // The task reports asynchronously and may finish after onDestroy has set the views to
        // null.
        if(isDestroyed())
            return;

        switch (resultCode) {

            case ReverseGeocodeTask.ADDRESS_LOOKUP_SUCCEEDED:

                if (geoTag.enabled()) {


                    ((ThisApp) getApplication()).setSession(geoTag);

                    loadGlobalStatistics(geoTag);

                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {

                        DatabaseReference usergeotag = FirebaseDatabase.getInstance().getReference("usergeotag/" + user.getUid());
                        usergeotag.setValue(geoTag);
                    }

                } else {
                    hideProgress();
                    showErrorDialog();
                }

                break;
            default:
                hideProgress();
                showErrorDialog();
                break;
        }

    }

    /**
     * One-shot listener for globalstatistics/world. An absent node, or a snapshot that does not
     * map to RealNutrition, is replaced by new RealNutrition(true). worldLoaded is therefore still
     * set and rendering can go ahead.
     */
    ValueEventListener worldStatsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if(isDestroyed())
                return;
            if (dataSnapshot != null && dataSnapshot.exists()) {

                RealNutrition realNutrition = dataSnapshot.getValue(RealNutrition.class);

                if (realNutrition != null)
                    handleWorldResult(realNutrition);
                else
                    handleWorldResult(new RealNutrition(true));


            } else
                handleWorldResult(new RealNutrition(true));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            // worldLoaded stays false here, so tryShowStatistics does not render from this read;
            // the user sees the error dialog instead.
            if(isDestroyed())
                return;
            hideProgress();
            showErrorDialog();

        }
    };

    /**
     * Handles globalstatistics/<country code> the same way worldStatsListener handles the world
     * node. A missing country node also logs a non-fatal exception to Crashlytics with the
     * session's country name and code, when the session tag is enabled.
     */
    ValueEventListener countryStatsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if(isDestroyed())
                return;
            if (dataSnapshot != null && dataSnapshot.exists()) {

                RealNutrition realNutrition = dataSnapshot.getValue(RealNutrition.class);

                if (realNutrition != null)
                    handleCountryResult(realNutrition);
                else
                    handleCountryResult(new RealNutrition(true));

            } else {
                handleCountryResult(new RealNutrition(true));
                ThisApp thisApp = (ThisApp)getApplication();
                GeoTag tag = thisApp.getSession();

                if(tag.enabled())
                    Crashlytics.logException(new Exception("The Following Country does not have any data:" + tag.getCountry() + "::" + tag.getCountrycode()));
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            if(isDestroyed())
                return;
            hideProgress();
            showErrorDialog();

        }
    };

    /**
     * One-shot listener for userstatistics/<uid>. Found data replaces the nutrients of the shared
     * userStatistics. Found or not, the error flag is cleared and the object is written back to
     * ThisApp before the isDestroyed check, so the app-level store is updated even if this screen
     * has closed. Clearing the flag stops loadStatistics from fetching again when it is
     * re-entered.
     */
    ValueEventListener userStatsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null && dataSnapshot.exists()) {

                NutrientTotals nutrientTotals = dataSnapshot.getValue(NutrientTotals.class);
                userStatistics.setNutrients(nutrientTotals);

            }

            userStatistics.setError(false);
            ((ThisApp)getApplication()).setAccountStore(userStatistics);

            if(isDestroyed())
                return;
            loadStatistics();
            hideProgress();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            // A cancelled read also clears the flag, so loadStatistics continues with whatever the
            // store already held and does not retry.
            userStatistics.setError(false);
            ((ThisApp)getApplication()).setAccountStore(userStatistics);
            if(isDestroyed())
                return;
            loadStatistics();
            hideProgress();

        }
    };


    /**
     * Result of the last-known-location query. A non-null fix goes straight to reverse geocoding,
     * and null starts the GoogleApiClient route to live updates.
     */
    OnSuccessListener<Location> lastLocationListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            if(location != null) {

                requestGeotag(location);

            }
            else {

                buildApiClient();
            }
        }
    };


    /**
     * Called once the client from buildApiClient connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequest();

    }

    @Override
    public void onConnectionSuspended(int i) {
        hideProgress();
        showErrorDialog();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        hideProgress();
        showErrorDialog();
    }

    /**
     * Receives live updates. The first result with a non-null location removes this callback
     * before geocoding, so one update request leads to a single reverse geocode. Results without a
     * location leave updates running.
     */
    LocationCallback locationUpdateCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {


            Location location = locationResult.getLastLocation();

            if(location != null) {

                fusedLocationClient.removeLocationUpdates(locationUpdateCallback);

                requestGeotag(location);
            }


        }
    };

    /**
     * Settings are satisfied: logs the response and requests updates with the stored
     * locationRequest.
     */
    OnSuccessListener<LocationSettingsResponse> locationSettingsSuccessListener = new OnSuccessListener<LocationSettingsResponse>() {

        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            Log.e("Statistics", locationSettingsResponse.toString());
            startLocationUpdates();
        }
    };

    OnFailureListener locationSettingsFailureListener = new OnFailureListener() {
        // Called when location settings are unavailable
        @Override
        public void onFailure(Exception e) {

            // A resolvable failure opens the system dialog that lets the user change location
            // settings, using request code 130 on this activity. If that dialog cannot be started,
            // the wait dialog is closed and the error dialog shown.
            if(e instanceof ResolvableApiException){

                try {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    rae.startResolutionForResult((StatisticsNutrientsActivity.this), 130);

                } catch (android.content.IntentSender.SendIntentException sendEx) {
                    hideProgress();
                    showErrorDialog();
                }

            }
        }
    };

    /**
     * Wraps the base context with the device locale so that resources in this activity resolve in
     * that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Each of the three "missing" panels has a button, and all of them lead to onMissingAction.
     * The action depends on errorCode, not on which button was pressed.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        switch (id) {


             case R.id.statistics_nutrients_activity_global_app_missing_1_button:{

                  onMissingAction();
                  break;
              }
             case R.id.statistics_nutrients_activity_global_app_missing_2_button:{

                  onMissingAction();
                  break;
              }

             case R.id.statistics_nutrients_activity_global_app_missing_3_button:{

                  onMissingAction();

                  break;
              }
        }
    }

    /**
     * Binds all views, wires the three buttons, resets errorCode and the load flags, reads the
     * units from ThisApp and builds the wait dialog. No data is loaded here; onResume runs
     * loadStatistics.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_nutrients);

        this.totalEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_progress);
        this.mondayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_monday);
        this.tuesdayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_tuesday);
        this.wednesdayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_wednesday);
        this.thursdayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_thursday);
        this.fridayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_friday);
        this.saturdayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_saturday);
        this.sundayEnergyProgress = (CircularTextProgressView) findViewById(R.id.statistics_nutrients_activity_mean_energy_sunday);

        this.worldGlobalEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_global);
        this.worldGenderEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_gender);
        this.worldAgeEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_age);

        this.worldGenderLabel = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_gender_h1);
        this.worldAgeLabel = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_age_h1);

        this.countryGlobalEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_country_global);
        this.countryGenderEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_country_gender);
        this.countryAgeEnergy = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_country_age);

        this.worldCountryGenderLabel = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_world_country_gender_h1);
        this.countryAgeLabel = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_energy_country_age_h1);

        this.globalMacroPie = (PieChart)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_global);
        this.countryMacroPie = (PieChart)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_country);
        this.genderMacroPie = (PieChart)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_gender);
        this.ageMacroPie = (PieChart)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_age);

        this.proteinsValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_proteins_value);
        this.carbohydratesValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_carbohydrates_value);
        this.fatValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_fat_value);
        this.genderMacroTitle = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_gender_title);
        this.ageMacroTitle = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_macronutrients_pie_age_title);

        this.sugarValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_sugar_value);
        this.fibersValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_fibers_value);
        this.saturatedFatValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_saturatedfat_value);

        this.worldSugar = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_sugar_world);
        this.worldFiber = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_fiber_world);
        this.worldSaturatedFat = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_saturated_fat_world);

        this.countrySugar = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_sugar_country);
        this.countryFiber = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_fiber_country);
        this.countrySaturatedFat = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_saturated_fat_country);

        this.vitaminAValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminA_value);
        this.vitaminB1Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB1_value);
        this.vitaminB2Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB2_value);
        this.vitaminB3Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB3_value);
        this.vitaminB5Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB5_value);
        this.vitaminB6Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB6_value);
        this.vitaminB9Value = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminB9_value);
        this.vitaminCValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminC_value);
        this.vitaminDValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminD_value);
        this.vitaminEValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminE_value);
        this.vitaminKValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_vitaminK_value);

        this.calciumValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_calcium_value);
        this.copperValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_cooper_value);
        this.ironValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_iron_value);
        this.iodineValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_iodine_value);
        this.magnesiumValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_magnesium_value);
        this.manganeseValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_manganese_value);
        this.phosphorusValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_phosphorus_value);
        this.potassiumValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_potassium_value);
        this.seleniumValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_selenium_value);
        this.sodiumValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_sodium_value);
        this.zincValue = (TextView)findViewById(R.id.statistics_nutrients_activity_mean_zinc_value);


        this.missing1Text = (TextView)findViewById(R.id.statistics_nutrients_activity_global_app_missing_1_text);
        this.missing2Text = (TextView)findViewById(R.id.statistics_nutrients_activity_global_app_missing_2_text);
        this.missing3Text = (TextView)findViewById(R.id.statistics_nutrients_activity_global_app_missing_3_text);

        this.missing1Button = (Button)findViewById(R.id.statistics_nutrients_activity_global_app_missing_1_button);
        this.missing2Button = (Button)findViewById(R.id.statistics_nutrients_activity_global_app_missing_2_button);
        this.missing3Button = (Button)findViewById(R.id.statistics_nutrients_activity_global_app_missing_3_button);
        this.missing1Button.setOnClickListener(this);
        this.missing2Button.setOnClickListener(this);
        this.missing3Button.setOnClickListener(this);

        // -1 keeps onMissingAction a no-op until loadStatistics records a reason.
        this.errorCode = -1;
        this.worldLoaded = false;
        this.countryLoaded = false;

        this.initialized = false;

        this.units = ((ThisApp)getApplication()).getLocale();

        showWaitDialog(getResources().getString(R.string.caching_information));

    }

    /**
     * Hands this activity to the watcher from ThisApp, then drops the view references, stops
     * location updates and disconnects the API client. The asynchronous listeners check
     * isDestroyed before touching views because these fields become null here.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        ThisApp.getRefWatcher(this).watch(this);

        this.totalEnergyProgress = null;
        this.mondayEnergyProgress = null;
        this.tuesdayEnergyProgress = null;
        this.wednesdayEnergyProgress = null;
        this.thursdayEnergyProgress = null;
        this.fridayEnergyProgress = null;
        this.saturdayEnergyProgress = null;
        this.sundayEnergyProgress = null;

        this.worldGlobalEnergy = null;
        this.worldGenderEnergy = null;
        this.worldAgeEnergy = null;

        this.worldGenderLabel = null;
        this.worldAgeLabel = null;

        this.countryGlobalEnergy = null;
        this.countryGenderEnergy = null;
        this.countryAgeEnergy = null;

        this.worldCountryGenderLabel = null;
        this.countryAgeLabel = null;

        this.globalMacroPie = null;
        this.countryMacroPie = null;
        this.genderMacroPie = null;
        this.ageMacroPie = null;

        this.proteinsValue = null;
        this.carbohydratesValue = null;
        this.fatValue = null;
        this.genderMacroTitle = null;
        this.ageMacroTitle = null;

        this.sugarValue = null;
        this.fibersValue = null;
        this.saturatedFatValue = null;

        this.worldSugar = null;
        this.worldFiber = null;
        this.worldSaturatedFat = null;

        this.countrySugar = null;
        this.countryFiber = null;
        this.countrySaturatedFat = null;

        this.vitaminAValue = null;
        this.vitaminB1Value = null;
        this.vitaminB2Value = null;
        this.vitaminB3Value = null;
        this.vitaminB5Value = null;
        this.vitaminB6Value = null;
        this.vitaminB9Value = null;
        this.vitaminCValue = null;
        this.vitaminDValue = null;
        this.vitaminEValue = null;
        this.vitaminKValue = null;

        this.calciumValue = null;
        this.copperValue = null;
        this.ironValue = null;
        this.iodineValue = null;
        this.magnesiumValue = null;
        this.manganeseValue = null;
        this.phosphorusValue = null;
        this.potassiumValue = null;
        this.seleniumValue = null;
        this.sodiumValue = null;
        this.zincValue = null;


        this.missing1Text = null;
        this.missing2Text = null;
        this.missing3Text = null;

        this.missing1Button = null;
        this.missing2Button = null;
        this.missing3Button = null;

        // Removing the callback here stops updates that are still running if the screen closes
        // before a fix arrives.
        if(this.fusedLocationClient != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationUpdateCallback);
            this.fusedLocationClient = null;
        }

        if(this.googleApiClient != null) {
            this.googleApiClient.disconnect();
            this.googleApiClient = null;
        }

        this.locationRequest = null;

        this.globalStatistics = null;



    }

    @Override
    public void onPause(){
        super.onPause();


    }

    /**
     * Answers the request made by requestLocationPermission. When permission is granted, it shows
     * the wait dialog and writes true under the code_location_boolean key when code_boolean reads
     * false. It then starts the location path. A denial leaves the permission panel as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {

        if (requestcode == 1020) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                showProgress();
                SharedPreferences sharedpreferences = getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", Context.MODE_PRIVATE);
                boolean code_boolean = sharedpreferences.getBoolean("com.elvivex.veganizeit.code_boolean", false);
                if (!code_boolean) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("com.elvivex.veganizeit.code_location_boolean", true);
                    // commit returns false when the write fails; apply is then used as an
                    // asynchronous second attempt.
                    if (!editor.commit()) {
                        editor.apply();
                    }
                }

                fetchLastLocation();

            }
        }
    }

    /**
     * Runs on first start and on every return to this screen, so loadStatistics re-checks the
     * store, the permission and the GeoTag each time.
     */
    @Override
    public void onResume(){
        super.onResume();

        loadStatistics();

    }

}
