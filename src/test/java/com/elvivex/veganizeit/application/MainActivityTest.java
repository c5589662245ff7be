/*
 * Drives MainActivity under Robolectric through its start, the terms and rating dialogs, the
 * search field, and the favourites and own-recipes tabs, checking what each screen shows. Every
 * test first runs termsAccepted, which marks the terms and the rating as answered and signs out. A
 * test that wants a dialog must therefore change the preferences before calling start(). After
 * each action that posts work, the main looper is idled so that listeners, sign-in callbacks and
 * fragment transactions finish before the asserts read the views. The helpers tab and
 * runStartUpService select a bottom-navigation item and run the queued start-up service by hand.
 */
package com.elvivex.veganizeit.application;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivex.searchautocompleteview.SearchAutoCompleteView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.base.PagedQuery;
import com.elvivex.veganizeit.createrecipe.CreateRecipeActivity;
import com.elvivex.veganizeit.favorites.DraftsFragment;
import com.elvivex.veganizeit.favorites.FavoriteFragment;
import com.elvivex.veganizeit.favorites.SearchFragment;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.servicesstartup.UserDataStartUpService;
import com.elvivex.veganizeit.utilities.DialogRateApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The preferences file the app reads its start flags from, kept so a test can change a flag
     * before start() builds the activity.
     */
    private SharedPreferences preferences;

    @Before
    public void termsAccepted() {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.elvivex.veganizeit.shared_main.xml", 0);
        // commit writes synchronously, so the activity built later in the test already sees both
        // flags as true.
        preferences.edit().putBoolean("eula_accepted", true).putBoolean("rate_us_answered", true).commit();
        // With nobody signed in, the app signs in anonymously on start, which the first test
        // asserts.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * setup() takes the activity through create, start and resume; idling afterwards lets the
     * posted sign-in and fragment work complete.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the start-up service that MainActivity started, as the system would. */
    private static void runStartUpService(MainActivity activity) {
        // getNextStartedService removes the intent the activity queued, so this runs at most once
        // per start; handleIntent then runs the service's work on the test thread.
        Robolectric.buildIntentService(UserDataStartUpService.class, shadowOf(activity).getNextStartedService()).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Selecting the item fires the navigation listener; the looper is idled so its fragment
     * transaction commits before the container is read.
     */
    private Fragment tab(MainActivity activity, int item) {
        activity.<android.support.design.widget.BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(item);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void nobodySignedInStartsAnonymousOnTheSearchTab() {
        MainActivity activity = start();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UserDataStartUpService.class.getName(), service.getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void termsStayUntilBothBoxesAreTicked() {
        // Clearing removes both flags, so the terms dialog shows and the rating flag reads as
        // unanswered.
        preferences.edit().clear().commit();
        MainActivity activity = start();
        Dialog terms = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eula")).getDialog();
        terms.findViewById(R.id.checkbox_user_terms).performClick();
        // One ticked box is not enough: accept stays disabled until the privacy box is ticked too.
        assertFalse(terms.findViewById(R.id.button_accept).isEnabled());
        terms.findViewById(R.id.checkbox_privacy_policy).performClick();
        terms.findViewById(R.id.button_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(terms.isShowing());
        // A second launch finds no "eula" fragment, which shows the acceptance was stored and not
        // just dismissed.
        assertNull(start().getSupportFragmentManager().findFragmentByTag("eula"));
    }

    @Test
    public void theRatingIsAskedAgainAfterLaterAndAnsweredByStars() {
        // Only the rating is left unanswered, so the "rate_us" dialog is the one shown.
        preferences.edit().putBoolean("rate_us_answered", false).commit();
        MainActivity activity = start();
        Dialog rateUs = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rate_us")).getDialog();
        rateUs.findViewById(R.id.dialog_rate_us_yes_button).performClick();
        // The intent of the rating screen is captured once and reused to build it for both rounds
        // of the loop.
        Intent rate = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first round presses later and expects the flag to stay false; the second presses
        // four stars and expects it to become true.
        for (int button : new int[]{R.id.dialog_rate_app_later, R.id.dialog_rate_app_four_star}) {
            DialogRateApp stars = Robolectric.buildActivity(DialogRateApp.class, rate).setup().get();
            stars.findViewById(button).performClick();
            // The clock is moved 80 ms forward because the test expects the rating screen to
            // finish after a short delay, not at once.
            ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
            assertTrue(stars.isFinishing());
            // Hands the rating screen's result back to MainActivity as its activity result, which
            // is where the flag gets written.
            shadowOf(activity).receiveResult(rate, shadowOf(stars).getResultCode(), shadowOf(stars).getResultIntent());
            assertEquals(button != R.id.dialog_rate_app_later, preferences.getBoolean("rate_us_answered", false));
        }
    }

    @Test
    public void aPickedSuggestionRunsTheSearch() throws Exception {
        MainActivity activity = start();
        SearchAutoCompleteView search = activity.findViewById(R.id.fragment_bottomnavigation_search_textview);
        SearchAutoCompleteView.SearchAdapter suggestions = (SearchAutoCompleteView.SearchAdapter) search.getAdapter();
        // The suggestion list is built in: "Tofu" is found by its label and "Breakfast" belongs to
        // category 2.
        assertEquals("Tofu", suggestions.findItem("Tofu").getLabel());
        assertEquals(2, suggestions.findItem("Breakfast").getCategory());

        search.setText("Tof");
        ShadowLooper.idleMainLooper();
        // The filter on "Tof" puts the lowercase value "tofu" first.
        assertEquals("tofu", suggestions.getItemValue(0));
        ListView popup = new ListView(activity);
        popup.setAdapter(suggestions);
        // A ListView over the same adapter is given to onItemClick to act as the popup, so
        // position 0 picks the "tofu" suggestion.
        search.onItemClick(popup, null, 0, 0);
        // Touches land one pixel inside the right edge; the first such tap runs the search on the
        // picked suggestion.
        int right = search.getWidth() - 1;
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 1, 0));
        ShadowLooper.idleMainLooper();
        // With no recipes stored, the search ends on the no-recipe message.
        assertEquals(activity.getString(R.string.no_recipe_found_search), text(activity.getWindow().getDecorView(), R.id.fragment_bottomnavigation_search_no_item_text));

        // Cleared, then typed: the typed text is searched, not the earlier pick.
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 1, 0));
        search.setText("Soy milk");
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 1, 0));
        ShadowLooper.idleMainLooper();
        // filterValue is private to PagedQuery, so reflection reads it on the LatestRecipesFeed
        // instance.
        Field filter = PagedQuery.class.getDeclaredField("filterValue");
        filter.setAccessible(true);
        // "Soy milk" comes through as "soymilk": the typed text is lowercased and its space
        // removed before it becomes the filter.
        assertEquals("soymilk", filter.get(LatestRecipesFeed.getInstance()));
    }

    @Test
    public void favouritesFollowTheUsersList() {
        MainActivity activity = start();
        View favourites = tab(activity, R.id.navigation_favorites).getView();
        // A new anonymous user has no favourites, so the empty card shows.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.favorite_no_data_available).getVisibility());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Writing key r1 under the user's favourites node hides the card; the progress bar then
        // shows because the key is known but its recipe data has not arrived.
        FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/" + uid).child("r1").setValue(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, favourites.findViewById(R.id.favorite_no_data_available).getVisibility());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.favorite_progress_bar).getVisibility());
    }

    @Test
    public void leavingFavouritesWhileTheSharedPhotoDownloadsStartsNoShare() {
        MainActivity activity = start();
        // Granting the storage permission and setting the external directory let the share tap go
        // past its permission check and start the download.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // One byte is uploaded so the thumbnail path exists in storage.
        FirebaseStorage.getInstance().getReference().child("thumbs/r1.jpg").putBytes(new byte[]{1});
        FirebaseDatabase.getInstance().getReference("userfavoritesrecipes/" + FirebaseAuth.getInstance().getUid()).child("r1").setValue(true);
        View favourites = tab(activity, R.id.navigation_favorites).getView();
        RecipeData recipe = new RecipeData(true);
        recipe.setThumbnail("thumbs/r1.jpg");
        // Feeding r1's data into the feed by hand lets the favourites list build a row for it.
        LatestRecipesFeed.getInstance().onItemEvent(0, "r1", recipe, 0, -1);
        RecyclerView list = favourites.findViewById(R.id.recipelist);
        // measure and layout make the RecyclerView create holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shareImageButton).performClick();
        // The tab is changed straight after the tap, so the download completes only after the
        // favourites fragment has been left.
        tab(activity, R.id.navigation_search);
        // No activity started means no share screen was opened for the finished download.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownRecipesOpenExplainAndDelete() {
        MainActivity activity = start();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        CollectionReference recipes = FirebaseFirestore.getInstance().collection("privaterecipes").document(uid).collection("recipes");
        // "old" has timestamp 1 and "new" timestamp 2, and only "new" carries an error cause.
        recipes.document("old").set(recipe(1, 1L, ""));
        recipes.document("new").set(recipe(4, 2L, "Too salty"));
        // The drafts tab shows nothing until the start-up service has run.
        runStartUpService(activity);

        View own = tab(activity, R.id.navigation_drafts).getView();
        assertEquals(View.GONE, own.findViewById(R.id.add_no_data_available).getVisibility());
        RecyclerView list = own.findViewById(R.id.add_recipe_draft_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Position 0 holds "new", because its larger timestamp sorts first.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Too salty", text(newest, R.id.private_recipe_rejected_message));
        newest.performClick();
        ShadowLooper.idleMainLooper();
        // A tap on the row opens a dialog whose message is the recipe's error cause.
        assertEquals("Too salty", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A long press on "old" asks for confirmation; the positive button deletes it, leaving one
        // row.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());

        // The menu action for a new recipe opens CreateRecipeActivity.
        shadowOf(activity).clickMenuItem(R.id.add_fragment_action_new);
        assertEquals(CreateRecipeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOwnRecipeShowsTheEmptyCard() {
        MainActivity activity = start();
        runStartUpService(activity);
        View own = tab(activity, R.id.navigation_drafts).getView();
        // With no private recipes stored, the empty card shows after the service has run.
        assertEquals(View.VISIBLE, own.findViewById(R.id.add_no_data_available).getVisibility());
    }

    /**
     * Builds a private recipe with only the state, timestamp and error cause set, for writing to
     * Firestore.
     */
    private static Recipe recipe(int state, long timestamp, String errorcause) {
        Recipe recipe = new Recipe(true);
        recipe.setState(state);
        recipe.setTimestamp(timestamp);
        recipe.setErrorcause(errorcause);
        return recipe;
    }
}
