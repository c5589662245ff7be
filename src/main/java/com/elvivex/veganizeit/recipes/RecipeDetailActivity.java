package com.elvivex.veganizeit.recipes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.Recipe2;

/**
 * Shows the recipe that the opening screen handed to ThisApp (setCachedRecipe) before starting it
 * with the key in com.elvivex.veganizeit.keyrefrecipe. Its tabs come with the recipe-detail issue.
 */
public class RecipeDetailActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_detail);
        Toolbar toolbar = findViewById(R.id.recipe_detail_toolbar);
        setSupportActionBar(toolbar);
        Recipe2 recipe = ((ThisApp) getApplication()).getCachedRecipe();
        if (recipe != null && recipe.getRecipename() != null)
            toolbar.setTitle(recipe.getRecipename().retrieveLocaleValue(((ThisApp) getApplication()).getLocale()));
    }
}
