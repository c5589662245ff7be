/*
 * Shows fourteen recipe category cards, each of which opens a detail screen for one category key,
 * and fills each card's image with a thumbnail from Firebase Storage. onCreate routes every card's
 * clicks to the shared onClick and makes every image a square sized from the screen width.
 * onResume registers this activity with the CategoryThumbnailLoader singleton, which calls back
 * once per category with a storage path. Each callback looks up that category's ImageView and
 * hands the path to Glide, and onDestroy releases the listener again.
 */
package com.elvivex.veganizeit.categories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.glide.GlideApp;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class CategoriesActivity extends AppCompatActivity implements View.OnClickListener, CategoryThumbnailLoader.ThumbnailListener{

    private static final String TAG = "CategoriesActivity";

    /**
     * Runs before onCreate, so every layout, string and dimension this activity resolves comes
     * from the context returned by LocaleHelper.applyDeviceLocale rather than the raw base
     * context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Makes the image a square of the given pixel size. The cast requires the ImageView to sit
     * directly inside a RelativeLayout; any other parent throws ClassCastException.
     * setLayoutParams is called again so the changed size triggers a new layout pass.
     */
    private void resizeImage(ImageView image, int size){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.height = size;
        params.width = size;
        image.setLayoutParams(params);
    }

    /**
     * The string is a path below the storage root, not a full URL: child() appends it to the root
     * reference. Glide can only load a StorageReference if the app's Glide module registers a
     * loader for that type. Using the application context ties the request to the application's
     * lifecycle rather than to this activity's.
     */
    private void loadImage(ImageView imageView, String url){
        StorageReference imageReference = FirebaseStorage.getInstance().getReference().child(url);
        GlideApp.with(getApplicationContext())
                .load(imageReference)
                .withCenterCrop()
                .into(imageView);
    }

    /**
     * The two extra names must match exactly the ones CategoryDetailActivity reads in its
     * onCreate. The key becomes that screen's feed query and the title becomes its toolbar title.
     */
    private void openCategory(String key, String title) {

        final Intent mIntent = new Intent(CategoriesActivity.this, CategoryDetailActivity.class);

        mIntent.putExtra("com.elvivex.veganizeitcode_string_key", key);
        mIntent.putExtra("com.elvivex.veganizeit.string_extra", title);

        startActivity(mIntent);

    }

    /**
     * Called on every resume, so the singleton points back at this activity each time it returns
     * to the foreground.
     */
    private void observeCategories(){
        CategoryThumbnailLoader.getInstance().setListener(this);
    }

    /**
     * Each thumbnail callback repeats this pattern: find the category's image by id, then load the
     * path. The views exist because registration only happens in onResume, which runs after
     * setContentView.
     */
    @Override
    public void onStarterThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_starter_image);
        loadImage(image, uri);
    }

    @Override
    public void onBreakfastThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_breakfast_image);
        loadImage(image, uri);
    }

    @Override
    public void onSaladThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_salad_image);
        loadImage(image, uri);
    }

    @Override
    public void onSoupThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_soup_image);
        loadImage(image, uri);
    }

    @Override
    public void onAppetizerThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_appetizer_image);
        loadImage(image, uri);
    }

    @Override
    public void onMainDishThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_maindish_image);
        loadImage(image, uri);
    }

    @Override
    public void onDessertThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_dessert_image);
        loadImage(image, uri);
    }

    @Override
    public void onSnackThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_snack_image);
        loadImage(image, uri);
    }

    @Override
    public void onDrinkThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_drink_image);
        loadImage(image, uri);
    }

    @Override
    public void onSmoothieThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_smoothie_image);
        loadImage(image, uri);
    }

    @Override
    public void onLowCaloriesThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_lowcalorie_image);
        loadImage(image, uri);
    }

    @Override
    public void onGlutenFreeThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_glutenfree_image);
        loadImage(image, uri);
    }

    @Override
    public void onSoyFreeThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_soyfree_image);
        loadImage(image, uri);
    }

    @Override
    public void onGrainFreeThumbnail(String uri) {
        ImageView image = findViewById(R.id.categories_activity_grainfree_image);
        loadImage(image, uri);
    }

    /**
     * Maps the clicked card's id to the category key sent to the detail screen and a localized
     * title. An id not listed here does nothing. The key strings are what the next screen searches
     * by, so they must stay exactly as written.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.categories_activity_starter:
                openCategory("starter", getString(R.string.categories_entree));
                break;

            case R.id.categories_activity_breakfast:
                openCategory("breakfast", getString(R.string.breakfast));
                break;

            case R.id.categories_activity_salad:
                openCategory("salad", getString(R.string.categories_salad));
                break;

            case R.id.categories_activity_soup:
                openCategory("soup", getString(R.string.categories_soup));
                break;

            case R.id.categories_activity_appetizer:
                openCategory("appetizer", getString(R.string.categories_appetizer));
                break;

            case R.id.categories_activity_maindish:
                openCategory("maindish", getString(R.string.categories_dish));
                break;

            case R.id.categories_activity_dessert:
                openCategory("dessert", getString(R.string.categories_dessert));
                break;

            case R.id.categories_activity_snack:
                openCategory("snack", getString(R.string.snacks));
                break;

            case R.id.categories_activity_drink:
                openCategory("drink", getString(R.string.categories_drink));
                break;

            case R.id.categories_activity_smoothie:
                openCategory("smoothie", getString(R.string.categories_smoothie));
                break;

            case R.id.categories_activity_lowcalorie:
                // The key sent is "lowcalories", with an s, even though the view ids use
                // "lowcalorie".
                openCategory("lowcalories", getString(R.string.categories_lowcalorie));
                break;

            case R.id.categories_activity_glutenfree:
                openCategory("glutenfree", getString(R.string.categories_glutenfree));
                break;

            case R.id.categories_activity_soyfree:
                openCategory("soyfree", getString(R.string.categories_soyfree));
                break;

            case R.id.categories_activity_grainfree:
                openCategory("grainfree", getString(R.string.categories_grainfree));
                break;
        }



    }

    /**
     * Finds all fourteen cards, installs the toolbar, wires the cards to onClick and sizes their
     * images. Thumbnails are loaded later, once onResume registers for them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        Toolbar toolbar = findViewById(R.id.categories_activity_toolbar);

        RelativeLayout cardView_breakfast    = findViewById(R.id.categories_activity_breakfast);
        RelativeLayout cardView_entrees      = findViewById(R.id.categories_activity_starter);
        RelativeLayout cardView_salads       = findViewById(R.id.categories_activity_salad);
        RelativeLayout cardView_soups        = findViewById(R.id.categories_activity_soup);
        RelativeLayout cardView_appetizers   = findViewById(R.id.categories_activity_appetizer);
        RelativeLayout cardView_maindish     = findViewById(R.id.categories_activity_maindish);
        RelativeLayout cardView_dessert      = findViewById(R.id.categories_activity_dessert);
        RelativeLayout cardView_snacks       = findViewById(R.id.categories_activity_snack);
        RelativeLayout cardView_drinks       = findViewById(R.id.categories_activity_drink);
        RelativeLayout cardView_smoothie     = findViewById(R.id.categories_activity_smoothie);
        RelativeLayout cardView_lowcalorie   = findViewById(R.id.categories_activity_lowcalorie);
        RelativeLayout cardView_glutenfree   = findViewById(R.id.categories_activity_glutenfree);
        RelativeLayout cardView_soyfree      = findViewById(R.id.categories_activity_soyfree);
        RelativeLayout cardView_grainfree    = findViewById(R.id.categories_activity_grainfree);

        setSupportActionBar(toolbar);

        // The action bar can be null here, so the up arrow and the title are only set when it
        // exists.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.categories));
        }

        cardView_breakfast.setOnClickListener(this);
        cardView_entrees.setOnClickListener(this);
        cardView_salads.setOnClickListener(this);
        cardView_soups.setOnClickListener(this);
        cardView_appetizers.setOnClickListener(this);
        cardView_maindish.setOnClickListener(this);
        cardView_dessert.setOnClickListener(this);
        cardView_snacks.setOnClickListener(this);
        cardView_drinks.setOnClickListener(this);
        cardView_smoothie.setOnClickListener(this);
        cardView_lowcalorie.setOnClickListener(this);
        cardView_glutenfree.setOnClickListener(this);
        cardView_soyfree.setOnClickListener(this);
        cardView_grainfree.setOnClickListener(this);

        //Calculate the size of the category images based on the screen width
        int margins = (int)getResources().getDimension(R.dimen.activity_horizontal_margin);
        // Worked example: a 16px margin gives 64px of horizontal margin. On a 1080px-wide screen
        // that leaves 1016px, so each image becomes 508px square.
        int horizontalMargins = margins * 4;
        int breakfastWidth = getResources().getDisplayMetrics().widthPixels - horizontalMargins;
        // Float division, then truncation to int. An odd remaining width loses half a pixel, for
        // example 1017 becomes 508.
        int breakfastSize = (int) (breakfastWidth / 2f);

        resizeImage(findViewById(R.id.categories_activity_breakfast_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_starter_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_salad_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_soup_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_appetizer_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_maindish_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_dessert_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_snack_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_drink_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_smoothie_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_lowcalorie_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_glutenfree_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_soyfree_image), breakfastSize);
        resizeImage(findViewById(R.id.categories_activity_grainfree_image), breakfastSize);

    }

    /**
     * Undoes the registration made in onResume. Registration happens on every resume, but release
     * happens only here.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        CategoryThumbnailLoader.releaseListener();
    }

    /**
     * The up arrow finishes this activity and returns to whatever started it, rather than going to
     * a declared parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        observeCategories();
    }

}
