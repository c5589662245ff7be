/*
 * Takes the recipe from ThisApp's cache for the toolbar title and the profile tap, and the recipe
 * key from the intent for the tabs and the comments screen. The pager adapter builds the tabs from
 * that key, and the TabLayout mirrors the pager. The activity is the listener for the fragments'
 * comment, profile and ingredient callbacks, and it turns each one into a new screen.
 */
package com.elvivex.veganizeit.recipes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.comments.CommentsActivity;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.ingredients.IngredientDetailActivity;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.nutrition.RecipeDescriptionFragment;
import com.elvivex.veganizeit.nutrition.RecipeMakingFragment;
import com.elvivex.veganizeit.nutrition.RecipePagerAdapter;

/**
 * Shows the recipe that the opening screen handed to ThisApp (setCachedRecipe) before starting it
 * with the key in com.elvivex.veganizeit.keyrefrecipe: description, making and nutrients tabs.
 */
public class RecipeDetailActivity extends AppCompatActivity implements RecipeDescriptionFragment.CommentsClickListener,
        RecipeDescriptionFragment.ProfileClickListener, RecipeMakingFragment.IngredientClickListener {
    /**
     * Read from the intent extra, then given to the pager adapter and forwarded to
     * CommentsActivity under the same extra name.
     */
    private String recipeKey;
    /**
     * Null when ThisApp holds no cached recipe; the title and the profile tap are then skipped.
     */
    private FullRecipe recipe;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_detail);
        Toolbar toolbar = findViewById(R.id.recipe_detail_toolbar);
        recipe = ((ThisApp) getApplication()).getCachedRecipe();
        if (recipe != null && recipe.getRecipename() != null)
            toolbar.setTitle(recipe.getRecipename().retrieveLocaleValue(((ThisApp) getApplication()).getLocale()));
        setSupportActionBar(toolbar);
        // Null when the theme supplies no action bar, in which case no up arrow is shown.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getStringExtra gives null if the caller left out the extra.
        recipeKey = getIntent().getStringExtra("com.elvivex.veganizeit.keyrefrecipe");
        ViewPager pager = findViewById(R.id.recipe_detail_pager);
        pager.setAdapter(new RecipePagerAdapter(getSupportFragmentManager(), this, recipeKey));
        ((TabLayout) findViewById(R.id.recipe_detail_tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, returning to whichever screen started this one rather than to a fixed
        // parent.
        finish();
        return true;
    }

    @Override
    public void onCommentsClick() {
        startActivity(new Intent(this, CommentsActivity.class).putExtra("com.elvivex.veganizeit.keyrefrecipe", recipeKey));
    }

    /** Opens the author's public profile, as a comment's author opens. */
    @Override
    public void onProfileClick() {
        // Without a cached recipe the tap does nothing.
        if (recipe != null)
            CommentsActivity.loadUserProfile(this, recipe.getUsersource());
    }

    @Override
    public void onIngredientClick(String ingredientKey) {
        // The extra name must match the one IngredientDetailActivity reads for the key.
        startActivity(new Intent(this, IngredientDetailActivity.class)
                .putExtra("com.elvivex.veganizeitingredient_detail_for_activity_code", ingredientKey));
    }
}
