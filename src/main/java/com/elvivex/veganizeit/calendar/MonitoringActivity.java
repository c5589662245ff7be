package com.elvivex.veganizeit.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.Macronutrients;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.Minerals;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.Vitamins;
import com.elvivex.veganizeit.utilities.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day's planned intake against the targets the application holds, one row per nutrient in
 * the order of TargetIntakeActivity. The day comes as MealNutrients JSON under
 * "com.elvivex.veganizeitcode_string_key".
 */
public class MonitoringActivity extends AppCompatActivity {

    private LinearLayout rows;
    private String language;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        MealNutrients day;
        try {
            day = new MealNutrients(new JSONObject(getIntent().getStringExtra("com.elvivex.veganizeitcode_string_key")));
        } catch (JSONException e) {
            day = new MealNutrients(true);
        }
        NutrientRecommendation advised = ((ThisApp) getApplication()).getAdvised();
        language = ((ThisApp) getApplication()).getLocale();
        rows = (LinearLayout) findViewById(R.id.monitoring_activity_rows);

        addRow(R.string.energy_cal, day.retrieveTotalEnergy(), advised.getEnergy());

        Macronutrients macronutrients = day.getMacronutrients();
        Macronutrients macronutrientsTarget = advised.getMacronutrients();
        addRow(R.string.proteins, macronutrients.getProteins(), macronutrientsTarget.getProteins());
        addRow(R.string.fiber, macronutrients.getFibers(), macronutrientsTarget.getFibers());
        addRow(R.string.carbohydrates, macronutrients.getCarbohydrate(), macronutrientsTarget.getCarbohydrate());
        addRow(R.string.sugar, macronutrients.getSugar(), macronutrientsTarget.getSugar());
        addRow(R.string.fat, macronutrients.getFat(), macronutrientsTarget.getFat());
        addRow(R.string.saturated_fat, macronutrients.getSaturated(), macronutrientsTarget.getSaturated());

        Vitamins vitamins = day.getVitamins();
        Vitamins vitaminsTarget = advised.getVitamins();
        addRow(R.string.vitamin_a, vitamins.getVa(), vitaminsTarget.getVa());
        addRow(R.string.vitamin_b1, vitamins.getVb1(), vitaminsTarget.getVb1());
        addRow(R.string.vitamin_b2, vitamins.getVb2(), vitaminsTarget.getVb2());
        addRow(R.string.vitamin_b3, vitamins.getVb3(), vitaminsTarget.getVb3());
        addRow(R.string.vitamin_b5, vitamins.getVb5(), vitaminsTarget.getVb5());
        addRow(R.string.vitamin_b6, vitamins.getVb6(), vitaminsTarget.getVb6());
        addRow(R.string.vitamin_b9, vitamins.getVb9(), vitaminsTarget.getVb9());
        addRow(R.string.vitamin_c, vitamins.getVc(), vitaminsTarget.getVc());
        addRow(R.string.vitamin_d, vitamins.getVd(), vitaminsTarget.getVd());
        addRow(R.string.vitamin_e, vitamins.getVe(), vitaminsTarget.getVe());
        addRow(R.string.vitamin_k, vitamins.getVk(), vitaminsTarget.getVk());

        Minerals minerals = day.getMinerals();
        Minerals mineralsTarget = advised.getMinerals();
        addRow(R.string.calcium, minerals.getCalcium(), mineralsTarget.getCalcium());
        addRow(R.string.cooper, minerals.getCooper(), mineralsTarget.getCooper());
        addRow(R.string.iron, minerals.getIron(), mineralsTarget.getIron());
        addRow(R.string.iodine, minerals.getIodine(), mineralsTarget.getIodine());
        addRow(R.string.magnesium, minerals.getMagnesium(), mineralsTarget.getMagnesium());
        addRow(R.string.manganese, minerals.getManganese(), mineralsTarget.getManganese());
        addRow(R.string.phosphorus, minerals.getPhosphorus(), mineralsTarget.getPhosphorus());
        addRow(R.string.potassium, minerals.getPotassium(), mineralsTarget.getPotassium());
        addRow(R.string.selenium, minerals.getSelenium(), mineralsTarget.getSelenium());
        addRow(R.string.sodium, minerals.getSodium(), mineralsTarget.getSodium());
        addRow(R.string.zinc, minerals.getZinc(), mineralsTarget.getZinc());
    }

    /**
     * One row: the nutrient's name, then "value / target" in the app's language.
     */
    private void addRow(int nameId, double value, double target) {
        View row = getLayoutInflater().inflate(R.layout.item_list_monitoring, rows, false);
        ((TextView) row.findViewById(R.id.monitoring_item_name)).setText(nameId);
        ((TextView) row.findViewById(R.id.monitoring_item_value)).setText(getString(R.string.monitoring_value_target,
                AppUtils.formatNumber(value, language), AppUtils.formatNumber(target, language)));
        rows.addView(row);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rows = null;
    }
}
