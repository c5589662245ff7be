/*
 * Drives the recipe screens end to end under Robolectric. Each test starts the main activity and
 * seeds Realtime Database or Firestore paths. It then opens a recipe through the favourites
 * fragment, reads and clicks views, and follows each started intent by building the next activity
 * by hand. The open helper builds one fixed tofu recipe whose author key and image path carry the
 * given key, so each test's writes under that key stay apart. Steps that wait on data are followed
 * by ShadowLooper.idleMainLooper. The tests cover the description and making tabs, a live author
 * rename, comment sending rules and the category grids.
 */
package com.elvivex.veganizeit.recipes;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.categories.CategoriesActivity;
import com.elvivex.veganizeit.categories.CategoryDetailActivity;
import com.elvivex.veganizeit.comments.CommentsActivity;
import com.elvivex.veganizeit.favorites.FavoriteFragment;
import com.elvivex.veganizeit.ingredients.IngredientDetailActivity;
import com.elvivex.veganizeit.model.Comment;
import com.elvivex.veganizeit.model.LocalizedText;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeSteps;
import com.elvivex.veganizeit.publicprofile.PublicProfileActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipeDetailTest {
    /**
     * Recreated before every test by startApp, so no activity state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        main = Launch.main();
    }

    /**
     * Only the English slot is filled and the other five are null, so every displayed-text
     * assertion compares against the English value.
     */
    static LocalizedText text(String english) {
        return new LocalizedText(english, null, null, null, null, null);
    }

    /**
     * The returned task is not awaited; a value becomes visible to screens only after the test
     * idles the main looper.
     */
    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** Opens the recipe as the favourites tab does: the recipe handed to ThisApp, the key in the intent. */
    private RecipeDetailActivity open(String key) {
        FullRecipe recipe = new FullRecipe();
        recipe.setRecipename(text("Tofu scramble"));
        recipe.setDescription(text("Quick and soft"));
        // Empty texts fill the six unused step slots; with stepnumber 2, only the first two steps
        // are expected in the list.
        LocalizedText none = text("");
        recipe.setSteps(new RecipeSteps(text("Crumble the tofu"), text("Fry it"), none, none, none, none, none, none));
        recipe.setStepnumber(2);
        recipe.setServings(2);
        // 200.0 of tofu for 2 servings is the base quantity that the making tab rescales in the
        // tests below.
        recipe.setIngredientsquantity(Collections.singletonMap("tofu", 200.0));
        recipe.setIngredientsunity(Collections.singletonMap("tofu", 4));
        // The author key derives from the recipe key, so the nickname written on the next line
        // belongs to this recipe only.
        recipe.setUsersource("author-" + key);
        recipe.setSourceUrl("www.example.com/tofu");
        recipe.setFullsize("recipes/" + key + ".jpg");
        write("userspublic/author-" + key + "/nickname", "Ana");
        // The favourites tab must be selected and the looper idled before the cast below, or
        // main_container may not hold a FavoriteFragment yet.
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_favorites);
        ShadowLooper.idleMainLooper();
        ((FavoriteFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).openRecipe(recipe, key);
        // openRecipe only records a started intent, which Robolectric does not launch, so the
        // detail activity is built from that intent here.
        RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, next(main)).setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    /**
     * Removes and returns the latest intent the activity started, or null if there is none; a
     * second call does not see the same intent again.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in an account whose address is verified, as its mail's link would make it. */
    static void signInVerified(String email) {
        // getCurrentUser is read on the next line right away, so this call must leave the new
        // account signed in without waiting.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        com.google.firebase.auth.FirebaseUser.followVerificationLink(email);
    }

    @Test
    public void theDescriptionTabShowsTheRecipeItsAuthorAndLastComment() {
        write("recipescomments/r1/c1", new Comment(1L, "reader-r1", "Lovely"));
        write("userspublic/reader-r1/nickname", "Ben");
        write("userspublic/author-r1/description", "Cook");
        RecipeDetailActivity detail = open("r1");

        assertEquals("Tofu scramble", shown(detail, R.id.detail_recipe_title));
        // The author line resolves the nickname written for author-r1 and appends a fixed phrase.
        assertEquals("Ana shares this recipe", shown(detail, R.id.detail_username));
        // The last comment is shown as the commenter's nickname, resolved from the comment's uid,
        // then a colon and the comment text.
        assertEquals("Ben: Lovely", shown(detail, R.id.last_comment_text));
        assertEquals("www.example.com/tofu", shown(detail, R.id.source_url_text));
        assertEquals("Quick and soft", shown(detail, R.id.detail_description_text));

        detail.findViewById(R.id.detail_comments).performClick();
        // The comments button passes the recipe key to the next screen under this extra.
        assertEquals("r1", next(detail).getStringExtra("com.elvivex.veganizeit.keyrefrecipe"));
        detail.findViewById(R.id.detail_username).performClick();
        // The author click reads the author's description written above before it starts the
        // profile screen, so the looper must run first.
        ShadowLooper.idleMainLooper();
        Intent profile = next(detail);
        assertEquals(PublicProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Cook", profile.getStringExtra("com.elvivex.veganizeit.recipe_user_description_key"));
    }

    @Test
    public void theMakingTabRescalesSwitchesUnitsAndOpensAnIngredient() {
        RecipeDetailActivity detail = open("r2");
        ViewGroup steps = detail.findViewById(R.id.making_fragment_stepslisttext);
        assertEquals("Fry it", ((TextView) steps.getChildAt(1)).getText().toString());
        TextView tofu = (TextView) ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.making_fragment_ingredientlisttext)).getChildAt(0)).getChildAt(0);
        // The stored quantity 200.0 is printed with two decimals, followed by the unit and the
        // capitalised ingredient name.
        assertEquals("200.00 g Tofu", tofu.getText().toString());

        // Clicking this spinner opens a number dialog for the servings rather than a dropdown
        // list.
        detail.findViewById(R.id.ingredient_spinner).performClick();
        AlertDialog servings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) servings.findViewById(R.id.enter_number_dialog_text)).setText("3");
        servings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Scaling from 2 to 3 servings: 200 × 3 / 2 = 300 g.
        assertEquals("300.00 g Tofu", tofu.getText().toString());
        Spinner units = detail.findViewById(R.id.unities_type_spinner);
        // Position 3 switches the list to pounds: 300 g / 453.59 ≈ 0.661, shown as 0.66.
        units.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals("0.66 lb Tofu", tofu.getText().toString());

        tofu.performClick();
        // With nobody signed in, tapping an ingredient starts no activity; the same tap opens the
        // ingredient once a verified user is signed in.
        assertEquals(null, next(detail));
        signInVerified("cook@example.com");
        tofu.performClick();
        Intent ingredient = next(detail);
        assertEquals(IngredientDetailActivity.class.getName(), ingredient.getComponent().getClassName());
        assertEquals("tofu", ingredient.getStringExtra("com.elvivex.veganizeitingredient_detail_for_activity_code"));
        // Opening the ingredient also leaves it in ThisApp under its key, with a capitalised
        // English name.
        assertEquals("Tofu", ((ThisApp) detail.getApplication()).getIngredient("tofu").getEnglishname());
    }

    @Test
    public void theAuthorLineFollowsARenamedAuthor() {
        RecipeDetailActivity detail = open("r4");
        // The nickname is written after the screen is open, so the author line must follow later
        // changes to that path.
        write("userspublic/author-r4/nickname", "Anna");
        ShadowLooper.idleMainLooper();
        assertEquals("Anna shares this recipe", shown(detail, R.id.detail_username));
    }

    @Test
    public void aServingsNumberThatDoesNotParseLeavesTheQuantitiesAsTheyWere() {
        RecipeDetailActivity detail = open("r5");
        TextView tofu = (TextView) ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.making_fragment_ingredientlisttext)).getChildAt(0)).getChildAt(0);
        detail.findViewById(R.id.ingredient_spinner).performClick();
        AlertDialog servings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) servings.findViewById(R.id.enter_number_dialog_text)).setText(",");
        servings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((Spinner) detail.findViewById(R.id.unities_type_spinner)).setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals("0.44 lb Tofu", tofu.getText().toString());
    }

    @Test
    public void commentsListTheirAuthorsAndTakeAVerifiedUsersText() {
        write("recipescomments/r3/c1", new Comment(1L, "reader-r3", "Lovely"));
        write("userspublic/reader-r3/nickname", "Ben");
        RecipeDetailActivity detail = open("r3");
        detail.findViewById(R.id.detail_comments).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, next(detail)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = comments.findViewById(R.id.comments_list);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ben", ((TextView) row.findViewById(R.id.comment_user_name)).getText().toString());
        assertEquals("Lovely", ((TextView) row.findViewById(R.id.comment_user_text)).getText().toString());

        TextView field = comments.findViewById(R.id.send_comment_text);
        View send = comments.findViewById(R.id.send_comment_button);
        field.setText("Nice");
        // Sending first asks for confirmation; the test accepts through the positive button.
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With nobody signed in, a confirmed send starts an activity for result with request code
        // 25 instead of posting.
        assertEquals(25, shadowOf(comments).getNextStartedActivityForResult().requestCode);
        // An account that exists but is not verified gets the same request code 25 as having no
        // account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("unverified@example.com", "secret1");
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(25, shadowOf(comments).getNextStartedActivityForResult().requestCode);

        signInVerified("reader@example.com");
        // Two sends follow, but the list grows only from one row to two, so only one of them adds
        // a comment, and the field ends up cleared.
        field.setText("x");
        send.performClick();
        field.setText("Great");
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void categoriesShowThumbnailsAndOpenTheirGrids() {
        // Both Firestore documents use the same map, so two recipes land in breakfast and none in
        // any other category.
        java.util.Map<String, Object> light = new java.util.HashMap<>();
        light.put("thumbnail", "thumbnails/b1.jpg");
        light.put("categories", Collections.singletonMap("breakfast", 5L));
        FirebaseFirestore.getInstance().collection("recipeslight").document("b1").set(light);
        FirebaseFirestore.getInstance().collection("recipeslight").document("b2").set(light);
        main.findViewById(R.id.fragment_bottomnavigation_search_categories).performClick();
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, next(main)).setup().get();
        ShadowLooper.idleMainLooper();
        // Only a category with at least one recipe gets a thumbnail tag, so breakfast has one and
        // soup has none.
        assertNotNull(categories.findViewById(R.id.categories_activity_breakfast_image).getTag());
        assertNull(categories.findViewById(R.id.categories_activity_soup_image).getTag());

        String[] keys = {"starter", "breakfast", "salad", "soup", "appetizer", "maindish", "dessert", "snack", "drink",
                "smoothie", "lowcalories", "glutenfree", "soyfree", "grainfree"};
        for (String key : keys) {
            // The view ids spell lowcalorie while the extra keeps lowcalories, so the card name is
            // adjusted before the lookup.
            String card = "categories_activity_" + key.replace("lowcalories", "lowcalorie");
            categories.findViewById(categories.getResources().getIdentifier(card, "id", categories.getPackageName())).performClick();
            // peekNextStartedActivity leaves each intent queued, so all fourteen clicks stay
            // recorded.
            assertEquals(key, shadowOf(categories).peekNextStartedActivity().getStringExtra("com.elvivex.veganizeitcode_string_key"));
        }
        // next takes the intent from the last card clicked, grainfree, which the title assertion
        // below confirms.
        CategoryDetailActivity grid = Robolectric.buildActivity(CategoryDetailActivity.class, next(categories)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(categories.getString(R.string.categories_grainfree), grid.getSupportActionBar().getTitle());
        // No seeded recipe is in grainfree, so its grid adapter holds zero items.
        assertEquals(0, ((RecyclerView) grid.findViewById(R.id.category_detail_activity_recycler)).getAdapter().getItemCount());
    }
}
