/*
 * Shows one recipe's nutrition facts as a pie chart of macronutrient energy, a list of formatted
 * amounts and an ad banner. onCreateView inflates the layout, builds a RecipeNutrients from the
 * recipe cached on the application and keeps references to the chart and text views. onResume
 * creates the banner the first time, requests a new ad, draws the chart through setupPieChart and
 * fills every text view through formatAmount. onDestroyView releases the banner and clears the
 * view references, so the lifecycle order create view, resume, destroy view is what keeps these
 * fields valid.
 */
package com.elvivex.veganizeit.nutrition;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.RecipeNutrients;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This fragment displays the nutrition information on each recipe.
 */
public class NutrientsFragment extends Fragment {

    /**
     * Built in onCreateView and read only in onResume; unlike the view fields it is not cleared in
     * onDestroyView.
     */
    private RecipeNutrients nutrients;
    /**
     * View references below are set in onCreateView, written in onResume and nulled in
     * onDestroyView, so they are valid only while the fragment's view exists.
     */
    private PieChart chart;
    private TextView energy;
    private TextView energyRequired;
    private TextView proteins;
    private TextView carbohydrates;
    private TextView sugar;
    private TextView fat;
    private TextView saturatedFat;
    private TextView fibers;
    private TextView vitaminBeta;
    private TextView vitaminA;
    private TextView vitaminB1;
    private TextView vitaminB2;
    private TextView vitaminB3;
    private TextView vitaminB5;
    private TextView vitaminB6;
    private TextView vitaminB9;
    private TextView vitaminC;
    private TextView vitaminD;
    private TextView vitaminE;
    private TextView vitaminK;
    private TextView calcium;
    private TextView copper;
    private TextView iron;
    private TextView iodine;
    private TextView magnesium;
    private TextView manganese;
    private TextView phosphorus;
    private TextView potassium;
    private TextView selenium;
    private TextView sodium;
    private TextView zinc;
    private TextView salt;

    /**
     * Created lazily in onResume rather than with the layout, so it stays null until the first
     * resume and every teardown path has to check for null.
     */
    private AdView adView;
    /**
     * Layout slot that receives the banner; onResume adds the AdView here only when it creates a
     * new one.
     */
    private LinearLayout adContainer;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy so the fragment is handed to the application's ref watcher
        // only once its own teardown is done.
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /* When the fragment view is created. The facts are initialized
    * * *
    * * Args:
    * *     inflater: layout inflater to extend the view
    * *     container: layout
    * *     savedInstanceState: check if there is a previous instance
    * *
    * * Returns:
            view extended*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recipe_detail_nutrients, container, false);
        // The same application locale is read again in onResume for formatting, so both places
        // must agree on where it comes from.
        String locale = ((ThisApp) getActivity()
                .getApplication()).getLocale();
        // Depends on a recipe having been cached on the application before this fragment is shown;
        // the unit abbreviations array and the activity are passed along for the nutrient
        // calculation.
        nutrients = new RecipeNutrients(((ThisApp) getActivity()
                .getApplication()).getCachedRecipe(),
                locale,
                getResources().getStringArray(R.array.unities_abbreviation),
                getActivity());

        chart = (PieChart) rootView.findViewById(R.id.chart1);

        energy = (TextView) rootView.findViewById(R.id.detail_energy);
        energyRequired = (TextView) rootView.findViewById(R.id.detail_energy_required);
        proteins = (TextView) rootView.findViewById(R.id.detail_proteins);
        carbohydrates = (TextView) rootView.findViewById(R.id.detail_carbohydrates);
        sugar = (TextView) rootView.findViewById(R.id.detail_sugar);
        fat = (TextView) rootView.findViewById(R.id.detail_fat);
        saturatedFat = (TextView) rootView.findViewById(R.id.detail_saturatedfat);
        fibers = (TextView) rootView.findViewById(R.id.detail_fibers);
        vitaminBeta = (TextView) rootView.findViewById(R.id.detail_vitaminbeta);
        vitaminA = (TextView) rootView.findViewById(R.id.detail_vitamina);
        vitaminB1 = (TextView) rootView.findViewById(R.id.detail_vitaminb1);
        vitaminB2 = (TextView) rootView.findViewById(R.id.detail_vitaminb2);
        vitaminB3 = (TextView) rootView.findViewById(R.id.detail_vitaminb3);
        vitaminB5 = (TextView) rootView.findViewById(R.id.detail_vitaminb5);
        vitaminB6 = (TextView) rootView.findViewById(R.id.detail_vitaminb6);
        vitaminB9 = (TextView) rootView.findViewById(R.id.detail_vitaminb9);
        vitaminC = (TextView) rootView.findViewById(R.id.detail_vitaminc);
        vitaminD = (TextView) rootView.findViewById(R.id.detail_vitamind);
        vitaminE = (TextView) rootView.findViewById(R.id.detail_vitamine);
        vitaminK = (TextView) rootView.findViewById(R.id.detail_vitamink);
        calcium = (TextView) rootView.findViewById(R.id.detail_calcium);
        // The copper view is bound to the layout id spelled detail_cooper, so the id and the
        // layout file must match as they stand.
        copper = (TextView) rootView.findViewById(R.id.detail_cooper);
        iron = (TextView) rootView.findViewById(R.id.detail_iron);
        iodine = (TextView) rootView.findViewById(R.id.detail_iodine);
        magnesium = (TextView) rootView.findViewById(R.id.detail_magnesium);
        manganese = (TextView) rootView.findViewById(R.id.detail_manganese);
        phosphorus = (TextView) rootView.findViewById(R.id.detail_phosphorus);
        potassium = (TextView) rootView.findViewById(R.id.detail_potassium);
        selenium = (TextView) rootView.findViewById(R.id.detail_selenium);
        sodium = (TextView) rootView.findViewById(R.id.detail_sodium);
        zinc = (TextView) rootView.findViewById(R.id.detail_zinc);
        salt = (TextView) rootView.findViewById(R.id.detail_salt);

        /*
        *
        * Banner initialization
        *
         */

        adContainer = (LinearLayout) rootView.findViewById(R.id.recipe_detail_nutrients_fragment_ad_container);

        return rootView;
    }

    /* This function formats a given amount in the given locale's language.
    * * *
    * * Args:
    * *     amount: double. Amount to format
    * *     locale: string. The locale to use
    * *
    * * Returns:
            The formatted amount*/

    public String formatAmount(double amount, String locale) {

        String formattedAmount;

        // Three magnitude bands choose the format: 0.5 takes the first branch, 0.005 the second,
        // and 0.00005, zero or any negative value fall through to the last.
        if (amount >= 0.01) {
            formattedAmount = String.format(new Locale(locale), "",
                    amount);
        } else if (amount >= 0.0001) {
            formattedAmount = String.format(new Locale(locale), "",
                    amount);
        } else {
            formattedAmount = String.format(new Locale(locale), "",
                    amount);
        }

        return formattedAmount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* This function creates a pie chart with repice macronutrients
    * * *
    * * Args:
    * *     chart: The chart manager to be used
    * *     proteins: amount of proteins in the recipe
    * *     carbohydrates: amount of carbohydrates in the recipe
    * *     fat: amount of fat in the recipe
    * *
    * * Returns:
    * *     void. Nothing is returned*/

    public void setupPieChart(PieChart chart, float proteins, float carbohydrates, float fat) {

        // With percent values on, each slice shows its share of the total rather than its raw
        // value, so only the ratio of the three inputs matters.
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(5, 10, 5, 5);

        chart.setDragDecelerationFrictionCoef(0.95f);

        // The inner hole radius of 20 sits inside the translucent ring of 45, both given as
        // percentages of the chart radius.
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(Color.WHITE);
        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);

        chart.setHoleRadius(20);
        chart.setTransparentCircleRadius(45);

        chart.setDrawCenterText(false);

        chart.setRotationAngle(0);
        // disable rotation of the chart by touch
        chart.setRotationEnabled(false);
        // Tapping still highlights a slice even though touch rotation is turned off.
        chart.setHighlightPerTapEnabled(true);

        ArrayList<PieEntry> entries = new ArrayList<>();
        // Grams are weighted by the usual energy factors, 4 for protein and carbohydrate and 9 for
        // fat, so slices compare calories. For example 10 g protein, 20 g carbohydrate and 5 g fat
        // give 40, 80 and 45, shown as about 24.2%, 48.5% and 27.3% of 165.
        entries.add(new PieEntry(proteins*4,getActivity().getString(R.string.proteins)));
        entries.add(new PieEntry(carbohydrates*4,getActivity().getString(R.string.carbohydrates)));
        entries.add(new PieEntry(fat*9,getActivity().getString(R.string.fat)));

        // The data set label is empty so the legend lists only the three entry labels.
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);

        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Three colors are added in entry order, one per slice; adding a fourth entry would need a
        // fourth color here.
        colors.add(ColorTemplate.rgb(""));
        colors.add(ColorTemplate.rgb(""));
        colors.add(ColorTemplate.rgb(""));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // PercentFormatter turns the percent values produced by setUsePercentValues into text with
        // a percent sign.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(14f);
        data.setValueTextColor(Color.BLACK);
        chart.setData(data);

        // undo all highlights
        chart.highlightValues(null);

        // Animates the slices in over 1400 ms after data is set and highlights are cleared, so the
        // chart is redrawn from scratch on every resume.
        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = chart.getLegend();
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setXEntrySpace(5f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        l.setTextSize(12f);
        l.setWordWrapEnabled(true);

        // entry label styling
        chart.setDrawEntryLabels(false);

    }

    /* When the fragment is destroyed. The views are also destroyed
    * *
    * * Args:
    * *     (None)
    * *
    * * Returns:
    * *     void. Nothing is returned*/

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The banner exists only if onResume ran, so it is released only when present: its
        // listener is cleared and it is detached from the container before being destroyed.
        if (adView != null) {
            adView.setAdListener(null);
            adContainer.removeAllViews();
            adView.destroyDrawingCache();
            adView.destroy();
            adView = null;
        }
        // The container is cleared even when no banner was created, since it belongs to the view
        // being destroyed.
        adContainer = null;

        // Unlike the banner, the chart is used without a null check, which relies on onCreateView
        // having run before this method.
        chart.destroyDrawingCache();

        chart = null;
        energy = null;
        energyRequired = null;
        proteins = null;
        carbohydrates = null;
        sugar = null;
        fat = null;
        saturatedFat = null;
        fibers = null;
        vitaminBeta = null;
        vitaminA = null;
        vitaminB1 = null;
        vitaminB2 = null;
        vitaminB3 = null;
        vitaminB5 = null;
        vitaminB6 = null;
        vitaminB9 = null;
        vitaminC = null;
        vitaminD = null;
        vitaminE = null;
        vitaminK = null;
        calcium = null;
        copper = null;
        iron = null;
        iodine = null;
        magnesium = null;
        manganese = null;
        phosphorus = null;
        potassium = null;
        selenium = null;
        sodium = null;
        zinc = null;
        salt = null;
    }

    /* When the fragment returns to the view. The ad is loaded and the facts are shown
    * * *
    * * Args:
    * *     (None)
    * *
    * * Returns:
    * *     void. Nothing is returned*/

    @Override
    public void onResume() {
        super.onResume();

        // Returns before touching the banner or views when the fragment is no longer attached to
        // an activity.
        if(getActivity() == null) {
            return;
        }

        // The banner is built once per view and reused on later resumes; only a fresh ad request
        // is made each time.
        if (adView == null) {
            adView = new AdView(getActivity().getApplicationContext());
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Screen width is converted to density-independent units: 1080 px at density 3 is 360,
            // so it gets the large banner, while 2048 px at density 2 is 1024 and gets the
            // leaderboard.
            if (displayMetrics.widthPixels / displayMetrics.density < 710) {
                adView.setAdSize(AdSize.LARGE_BANNER);
            } else {
                adView.setAdSize(AdSize.LEADERBOARD);
            }
            adView.setAdUnitId("");
            adContainer.addView(adView);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        String locale = ((ThisApp) getActivity()
                .getApplication()).getLocale();

        // Macronutrient amounts are narrowed to float because the chart entries take float values;
        // the chart is set up before the text views are filled.
        setupPieChart(chart,(float) nutrients.mRecipeMacronutrients.getProteins(),(float) nutrients.mRecipeMacronutrients.getCarbohydrate(),(float) nutrients.mRecipeMacronutrients.getFat());

        // 4.184 converts kilocalories to kilojoules
        String mEnergy = formatAmount(Float.valueOf(nutrients.mRecipeEnergy), locale);
        // A recipe energy of 500 gives 500 × 4.184 = 2092 for the energyRequired view.
        String mEnergyRequired = formatAmount(Float.valueOf(nutrients.mRecipeEnergy) * 4.184f, locale);
        String mProteins = formatAmount(nutrients.mRecipeMacronutrients.getProteins(), locale);
        String mCarbohydrates = formatAmount(nutrients.mRecipeMacronutrients.getCarbohydrate(), locale);
        String mSugar = formatAmount(nutrients.mRecipeMacronutrients.getSugar(), locale);
        String mFat = formatAmount(nutrients.mRecipeMacronutrients.getFat(), locale);
        String mSaturatedFat = formatAmount(nutrients.mRecipeMacronutrients.getSaturated(), locale);

        String mVitaminBeta = formatAmount(nutrients.mRecipeVitamins.getVbetacarotene(), locale);
        String mVitaminA = formatAmount(nutrients.mRecipeVitamins.getVa(), locale);
        String mVitaminB1 = formatAmount(nutrients.mRecipeVitamins.getVb1(), locale);
        String mVitaminB2 = formatAmount(nutrients.mRecipeVitamins.getVb2(), locale);
        String mVitaminB3 = formatAmount(nutrients.mRecipeVitamins.getVb3(), locale);
        String mVitaminB5 = formatAmount(nutrients.mRecipeVitamins.getVb5(), locale);
        String mVitaminB6 = formatAmount(nutrients.mRecipeVitamins.getVb6(), locale);
        String mVitaminB9 = formatAmount(nutrients.mRecipeVitamins.getVb9(), locale);
        String mVitaminC = formatAmount(nutrients.mRecipeVitamins.getVc(), locale);
        String mVitaminD = formatAmount(nutrients.mRecipeVitamins.getVd(), locale);
        String mVitaminE = formatAmount(nutrients.mRecipeVitamins.getVe(), locale);
        String mVitaminK = formatAmount(nutrients.mRecipeVitamins.getVk(), locale);

        String mCalcium = formatAmount(nutrients.mRecipeMinerals.getCalcium(), locale);
        String mCopper = formatAmount(nutrients.mRecipeMinerals.getCooper(), locale);
        String mIron = formatAmount(nutrients.mRecipeMinerals.getIron(), locale);
        String mIodine = formatAmount(nutrients.mRecipeMinerals.getIodine(), locale);
        String mMagnesium = formatAmount(nutrients.mRecipeMinerals.getMagnesium(), locale);
        String mManganese = formatAmount(nutrients.mRecipeMinerals.getManganese(), locale);
        String mPhosphorus = formatAmount(nutrients.mRecipeMinerals.getPhosphorus(), locale);
        String mPotassium = formatAmount(nutrients.mRecipeMinerals.getPotassium(), locale);
        String mSelenium = formatAmount(nutrients.mRecipeMinerals.getSelenium(), locale);
        String mSodium = formatAmount(nutrients.mRecipeMinerals.getSodium(), locale);
        String mZinc = formatAmount(nutrients.mRecipeMinerals.getZinc(), locale);

        this.energy.setText(mEnergy);
        this.energyRequired.setText(mEnergyRequired);
        this.proteins.setText(mProteins);
        this.carbohydrates.setText(mCarbohydrates);
        this.sugar.setText(mSugar);
        this.fat.setText(mFat);
        this.saturatedFat.setText(mSaturatedFat);
        // Fibers are formatted inline instead of through a local variable like the other
        // macronutrients.
        this.fibers.setText(formatAmount(nutrients.mRecipeMacronutrients.getFibers(), locale));

        this.vitaminBeta.setText(mVitaminBeta);
        this.vitaminA.setText(mVitaminA);
        this.vitaminB1.setText(mVitaminB1);
        this.vitaminB2.setText(mVitaminB2);
        this.vitaminB3.setText(mVitaminB3);
        this.vitaminB5.setText(mVitaminB5);
        this.vitaminB6.setText(mVitaminB6);
        this.vitaminB9.setText(mVitaminB9);
        this.vitaminC.setText(mVitaminC);
        this.vitaminD.setText(mVitaminD);
        this.vitaminE.setText(mVitaminE);
        this.vitaminK.setText(mVitaminK);

        this.calcium.setText(mCalcium);
        this.copper.setText(mCopper);
        this.iron.setText(mIron);
        this.iodine.setText(mIodine);
        this.magnesium.setText(mMagnesium);
        this.manganese.setText(mManganese);
        this.phosphorus.setText(mPhosphorus);
        this.potassium.setText(mPotassium);
        this.selenium.setText(mSelenium);
        this.sodium.setText(mSodium);
        this.zinc.setText(mZinc);
        // salt estimated from the sodium amount
        this.salt.setText(formatAmount(nutrients.mRecipeMinerals.getSodium() * 0.0025f, locale));

    }
}
