package com.elvivex.veganizeit.ingredients;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.FoodItem;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IngredientDetailActivity extends AppCompatActivity {
  private FoodItem ingredient;
  private PieChart macroChart;
  private String languageCode;

  private String getLocalizedName() {
    if (languageCode.equalsIgnoreCase("")){
      return ingredient.getEnglishname();
    }else if (languageCode.equalsIgnoreCase("")){
      return ingredient.getSpanishname();
    }else if (languageCode.equalsIgnoreCase("") || languageCode.equalsIgnoreCase("")){
      return ingredient.getFrenchname();
    }else if (languageCode.equalsIgnoreCase("")){
      return ingredient.getItalianname();
    }else if (languageCode.equalsIgnoreCase("")){
      return ingredient.getPortuname();
    }else if ( languageCode.equalsIgnoreCase("") || languageCode.equalsIgnoreCase("")){
      return ingredient.getGermanname();
    }else{
      return ingredient.getEnglishname();
    }
  }

  public String formatAmount(double amount) {
    String format;
    if (amount >= 0.01) {
      format = "";
    } else if (amount >= 0.0001) {
      format = "";
    } else {
      format = "";
    }
    return String.format(new Locale(languageCode), format, amount);
  }

  public void setupMacroChart(float proteins, float carbohydrates, float fat) {
    macroChart.setUsePercentValues(true);
    macroChart.getDescription().setEnabled(false);
    macroChart.setExtraOffsets(5, 10, 5, 5);

    macroChart.setDragDecelerationFrictionCoef(0.95f);

    macroChart.setDrawHoleEnabled(true);
    macroChart.setHoleColor(Color.WHITE);

    macroChart.setTransparentCircleColor(Color.WHITE);
    macroChart.setTransparentCircleAlpha(110);

    macroChart.setHoleRadius(20f);
    macroChart.setTransparentCircleRadius(20f+25f);

    macroChart.setDrawCenterText(false);

    macroChart.setRotationAngle(0);
    // disable rotation of the chart by touch
    macroChart.setRotationEnabled(false);
    macroChart.setHighlightPerTapEnabled(true);

    List<PieEntry> entries = new ArrayList<>();

    entries.add(new PieEntry(4f*proteins, getString(R.string.proteins)));
    entries.add(new PieEntry(4f*carbohydrates, getString(R.string.carbohydrates)));
    entries.add(new PieEntry(9f*fat, getString(R.string.fat)));

    PieDataSet dataSet = new PieDataSet(entries, "");
    dataSet.setSliceSpace(3f);
    dataSet.setSelectionShift(5f);

    ArrayList<Integer> colors = new ArrayList<>();
    colors.add(ColorTemplate.rgb(""));
    colors.add(ColorTemplate.rgb(""));
    colors.add(ColorTemplate.rgb(""));
    dataSet.setColors(colors);

    PieData pieData = new PieData(dataSet);
    pieData.setValueFormatter(new PercentFormatter());
    pieData.setValueTextSize(14f);
    pieData.setValueTextColor(Color.BLACK);
    macroChart.setData(pieData);


    // undo all highlights
    macroChart.highlightValues(null);

    macroChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

    Legend l = macroChart.getLegend();
    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
    l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
    l.setXEntrySpace(5f);
    l.setYEntrySpace(0f);
    l.setYOffset(0);
    l.setTextSize(12f);
    l.setWordWrapEnabled(true);

    macroChart.setDrawEntryLabels(false);

  }

    @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ingredient_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbaringredientdetail);
    setSupportActionBar(toolbar);
    Intent intent = getIntent();
    ingredient = ((ThisApp) getApplication()).getIngredient(intent.getStringExtra(""));
    languageCode = ((ThisApp) getApplication()).getLocale();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getLocalizedName());
    }

    macroChart = (PieChart) findViewById(R.id.chart_ingredient_detail);
    setupMacroChart((float) ingredient.getMacronutrients().getProteins(), (float) ingredient.getMacronutrients().getCarbohydrate(), (float) ingredient.getMacronutrients().getFat());

    String strenergy = formatAmount(ingredient.getEnergy());
    String strenergyjoules = formatAmount(ingredient.getEnergy() * 4.184f);
    String strproteins = formatAmount(ingredient.getMacronutrients().getProteins());
    String strfibers = formatAmount(ingredient.getMacronutrients().getFibers());
    String strcarbo = formatAmount(ingredient.getMacronutrients().getCarbohydrate());
    String strsugar = formatAmount(ingredient.getMacronutrients().getSugar());
    String strfats = formatAmount(ingredient.getMacronutrients().getFat());
    String strstafa = formatAmount(ingredient.getMacronutrients().getSaturated());

    String strbeta = formatAmount(ingredient.getVitamins().getVbetacarotene());
    String stra = formatAmount(ingredient.getVitamins().getVa());
    String strb1 = formatAmount(ingredient.getVitamins().getVb1());
    String strb2 = formatAmount(ingredient.getVitamins().getVb2());
    String strb3 = formatAmount(ingredient.getVitamins().getVb3());
    String strb5 = formatAmount(ingredient.getVitamins().getVb5());
    String strb6 = formatAmount(ingredient.getVitamins().getVb6());
    String strb9 = formatAmount(ingredient.getVitamins().getVb9());
    String strc = formatAmount(ingredient.getVitamins().getVc());
    String strd = formatAmount(ingredient.getVitamins().getVd());
    String stre = formatAmount(ingredient.getVitamins().getVe());
    String strk = formatAmount(ingredient.getVitamins().getVk());

    String strcal = formatAmount(ingredient.getMinerals().getCalcium());
    String strcoo = formatAmount(ingredient.getMinerals().getCooper());
    String striro = formatAmount(ingredient.getMinerals().getIron());
    String striod = formatAmount(ingredient.getMinerals().getIodine());
    String strmgs = formatAmount(ingredient.getMinerals().getMagnesium());
    String strmang = formatAmount(ingredient.getMinerals().getManganese());
    String strphosp = formatAmount(ingredient.getMinerals().getPhosphorus());
    String strpot = formatAmount(ingredient.getMinerals().getPotassium());
    String strsel = formatAmount(ingredient.getMinerals().getSelenium());
    String strsod = formatAmount(ingredient.getMinerals().getSodium());
    String strzn = formatAmount(ingredient.getMinerals().getZinc());
    double dds = 0.0025*ingredient.getMinerals().getSodium();
    String strsalt = formatAmount(dds);

    TextView tv_energy = (TextView) findViewById(R.id.detail_ingredient_energy);
    TextView tv_energyjoules = (TextView) findViewById(R.id.detail_ingredient_energy_joules);
    TextView tv_protein = (TextView) findViewById(R.id.detail_ingredient_proteins);
    TextView tv_carbohydrates = (TextView) findViewById(R.id.detail_ingredient_carbohydrates);
    TextView tv_sugar = (TextView) findViewById(R.id.detail_ingredient_sugar);
    TextView tv_fat = (TextView) findViewById(R.id.detail_ingredient_fat);
    TextView tv_safa = (TextView) findViewById(R.id.detail_ingredient_saturatedfat);
    TextView tv_fibers = (TextView) findViewById(R.id.detail_ingredient_fibers);

    TextView tv_vbeta = (TextView) findViewById(R.id.detail_ingredient_vitaminbeta);
    TextView tv_va = (TextView) findViewById(R.id.detail_ingredient_vitamina);
    TextView tv_vb1 = (TextView) findViewById(R.id.detail_ingredient_vitaminb1);
    TextView tv_vb2 = (TextView) findViewById(R.id.detail_ingredient_vitaminb2);
    TextView tv_vb3 = (TextView) findViewById(R.id.detail_ingredient_vitaminb3);
    TextView tv_vb5 = (TextView) findViewById(R.id.detail_ingredient_vitaminb5);
    TextView tv_vb6 = (TextView) findViewById(R.id.detail_ingredient_vitaminb6);
    TextView tv_vb9 = (TextView) findViewById(R.id.detail_ingredient_vitaminb9);
    TextView tv_vc = (TextView) findViewById(R.id.detail_ingredient_vitaminc);
    TextView tv_vd = (TextView) findViewById(R.id.detail_ingredient_vitamind);
    TextView tv_ve = (TextView) findViewById(R.id.detail_ingredient_vitamine);
    TextView tv_vk = (TextView) findViewById(R.id.detail_ingredient_vitamink);

    TextView tv_cal = (TextView) findViewById(R.id.detail_ingredient_calcium);
    TextView tv_coo = (TextView) findViewById(R.id.detail_ingredient_cooper);
    TextView tv_iro = (TextView) findViewById(R.id.detail_ingredient_iron);
    TextView tv_iod = (TextView) findViewById(R.id.detail_ingredient_iodine);
    TextView tv_mgs = (TextView) findViewById(R.id.detail_ingredient_magnesium);
    TextView tv_mang = (TextView) findViewById(R.id.detail_ingredient_manganese);
    TextView tv_phosp = (TextView) findViewById(R.id.detail_ingredient_phosphorus);
    TextView tv_pot = (TextView) findViewById(R.id.detail_ingredient_potassium);
    TextView tv_sel = (TextView) findViewById(R.id.detail_ingredient_selenium);
    TextView tv_sod = (TextView) findViewById(R.id.detail_ingredient_sodium);
    TextView tv_zn = (TextView) findViewById(R.id.detail_ingredient_zinc);
    TextView tv_salt = (TextView) findViewById(R.id.detail_ingredient_salt);

    tv_energy.setText(strenergy);
    tv_energyjoules.setText(strenergyjoules);
    tv_protein.setText(strproteins);
    tv_carbohydrates.setText(strcarbo);
    tv_sugar.setText(strsugar);
    tv_fat.setText(strfats);
    tv_safa.setText(strstafa);
    tv_fibers.setText(strfibers);

    tv_vbeta.setText(strbeta);
    tv_va.setText(stra);
    tv_vb1.setText(strb1);
    tv_vb2.setText(strb2);
    tv_vb3.setText(strb3);
    tv_vb5.setText(strb5);
    tv_vb6.setText(strb6);
    tv_vb9.setText(strb9);
    tv_vc.setText(strc);
    tv_vd.setText(strd);
    tv_ve.setText(stre);
    tv_vk.setText(strk);

    tv_cal.setText(strcal);
    tv_coo.setText(strcoo);
    tv_iro.setText(striro);
    tv_iod.setText(striod);
    tv_mgs.setText(strmgs);
    tv_mang.setText(strmang);
    tv_phosp.setText(strphosp);
    tv_pot.setText(strpot);
    tv_sel.setText(strsel);
    tv_sod.setText(strsod);
    tv_zn.setText(strzn);
    tv_salt.setText(strsalt);
  }



  @Override
  public void onDestroy() {
    super.onDestroy();
    ingredient = null;
    macroChart.destroyDrawingCache();
    macroChart = null;
    languageCode = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) finish();
    return super.onOptionsItemSelected(item);
  }
}
