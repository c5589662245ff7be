/*
 * Exercises the three pager pages of the profile tab: the user's own recipes at page 0, news items
 * at page 1 and badges at page 2. Each test writes FirebaseDatabase or Firestore data under the
 * current user, opens a page and a row through row, and acts on that row. It then checks the
 * started intent, the dialog shown, the recipe cached in ThisApp or what stays stored. Every path
 * is built from uid, which is read once after Launch.main.
 */
package com.elvivex.veganizeit.profile;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.model.BadgeInfo;
import com.elvivex.veganizeit.model.LocalizedText;
import com.elvivex.veganizeit.model.NewsItem;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.model.RecipeSteps;
import com.elvivex.veganizeit.recipes.ModifyRecipeActivity;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.utilities.NewsDetailActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    private MainActivity main;
    private String uid;

    @Before
    public void startApp() {
        main = Launch.main();
        // uid is read after Launch.main has run, and every seeded and checked path below is built
        // from it.
        uid = FirebaseAuth.getInstance().getUid();
    }

    /**
     * Only the English slot is filled; the other five are null.
     */
    private static LocalizedText text(String english) {
        return new LocalizedText(english, null, null, null, null, null);
    }

    private static RecipeSteps steps() {
        LocalizedText t = text("Stir");
        // The same text fills all eight step slots.
        return new RecipeSteps(t, t, t, t, t, t, t, t);
    }

    private static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** Opens the profile tab's page and returns the row at position in its list. */
    private View row(int page, int list, int position) {
        // Selects the profile tab and then the pager page, idling after each, so the fragment and
        // its list are attached before the RecyclerView is looked up.
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_profile);
        ShadowLooper.idleMainLooper();
        main.<ViewPager>findViewById(R.id.main_profile_pager).setCurrentItem(page);
        ShadowLooper.idleMainLooper();
        if (page == 0) // the feed's collection is hidden, so it is handed the recipe's data
            LatestRecipesFeed.getInstance().onItemEvent(0, "own1", new RecipeData(true), 0, -1);
        RecyclerView rv = main.findViewById(list);
        rv.measure(0, 0);
        // Measuring and laying out within 480 by 800 binds the visible holders; a row outside that
        // area would have none, and the call would fail on null.
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog posted by the click is already showing when the latest one is
        // taken.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent next() {
        // Idles first, so an activity started from posted work is already recorded.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void ownRecipesOpenToShowOrModify() {
        write("usercreatedrecipes/" + uid + "/own1", true);
        RecipeDraft draft = new RecipeDraft();
        // The step number 3 is what the cache check reads back after each choice.
        draft.setStepnumber(3);
        draft.setDescription(text("Hearty"));
        draft.setSteps(steps());
        write("recipesdescription/own1", draft);
        View recipe = row(0, R.id.profile_recipes, 0);
        Class<?>[] screens = {RecipeDetailActivity.class, ModifyRecipeActivity.class};
        // Choice 0 in the row's dialog list must open the detail screen and choice 1 the editor;
        // both must carry own1 and leave the draft cached in ThisApp.
        for (int choice = 0; choice < 2; choice++) {
            recipe.performClick();
            dialog().getListView().performItemClick(null, choice, choice);
            Intent opened = next();
            assertEquals(screens[choice].getName(), opened.getComponent().getClassName());
            assertEquals("own1", opened.getStringExtra("com.elvivex.veganizeit.keyrefrecipe"));
            assertEquals(3, ThisApp.get(main).getCachedRecipe().getStepnumber());
        }
    }

    private void news(String key, String type, String data) {
        write("usernews/" + uid + "/" + key, new NewsItem(type, "1 May", text(type + " title"), text(type + " short"), text(type + " text"), data));
    }

    private static void writeSoup() {
        FullRecipe soup = new FullRecipe();
        soup.setRecipename(text("Lentil soup"));
        soup.setDescription(text("Warm"));
        soup.setSteps(steps());
        FirebaseFirestore.getInstance().collection("recipes").document("soup1").set(soup);
    }

    @Test
    public void newsOpenByTheirType() {
        // Four news types, one per row in this order. Maintenance opens a detail screen, favoris
        // opens the recipe named in its data, and newuser shows its short text in a dialog.
        // Comment points at a key with no recipe and must show the error dialog.
        news("n1", "maintenance", null);
        news("n2", "favoris", "soup1");
        news("n3", "newuser", null);
        news("n4", "comment", "gone");
        // The favoris news points at this Firestore document, and its English name is checked in
        // the cache.
        writeSoup();

        row(1, R.id.profile_news_recycler, 0).performClick();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next()).setup().get();
        assertEquals("maintenance title", ((TextView) detail.findViewById(R.id.activity_news_detail_title)).getText().toString());
        assertEquals("maintenance text", ((TextView) detail.findViewById(R.id.activity_news_detail_description)).getText().toString());
        detail.findViewById(R.id.activity_news_detail_close).performClick();
        // The close button finishes the detail screen.
        assertTrue(detail.isFinishing());

        row(1, R.id.profile_news_recycler, 1).performClick();
        Intent recipe = next();
        assertEquals(RecipeDetailActivity.class.getName(), recipe.getComponent().getClassName());
        assertEquals("soup1", recipe.getStringExtra("com.elvivex.veganizeit.keyrefrecipe"));
        assertEquals("Lentil soup", ThisApp.get(main).getCachedRecipe().getRecipename().getEnglish());

        row(1, R.id.profile_news_recycler, 2).performClick();
        assertEquals("newuser short", message(dialog()));
        row(1, R.id.profile_news_recycler, 3).performClick();
        // No screen starts for the comment news whose target is missing.
        assertNull(next());
        assertEquals(main.getString(R.string.setting_contact_form_dialog_error_msg), message(dialog()));
    }

    @Test
    public void aWaitDialogShownThroughAPauseClosesAsTheRecipeOpens() {
        news("n1", "favoris", "soup1");
        writeSoup();
        row(1, R.id.profile_news_recycler, 0).performClick();
        // Keeps the dialog shown by the click, to check later that it has been dismissed.
        Dialog wait = ShadowDialog.getLatestDialog();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming main while the dialog is up must neither stop the recipe from
        // opening nor leave the dialog showing.
        system.callActivityOnPause(main);
        system.callActivityOnResume(main);
        assertEquals(RecipeDetailActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(wait.isShowing());
    }

    @Test
    public void newsDeleteOneThenAllAfterConfirming() {
        news("d1", "admin", null);
        news("d2", "update", null);
        news("d3", "error", null);
        // Deleting the middle row must remove only d2, leaving d1 and d3.
        row(1, R.id.profile_news_recycler, 1).findViewById(R.id.news_item_delete_news).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[d1, d3]", ((Map<?, ?>) Launch.value("usernews/" + uid)).keySet().toString());

        // A long click asks for confirmation, and its positive button must remove the user's whole
        // usernews node.
        row(1, R.id.profile_news_recycler, 0).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Launch.value("usernews/" + uid));
    }

    @Test
    public void aBadgeShowsWhatItIsFor() {
        BadgeInfo badge = new BadgeInfo();
        badge.titlebadge = text("First recipe");
        badge.descriptionbadge = text("You shared a recipe");
        badge.thumbanilicon = "badges/first.png";
        write("badges/first", badge);
        // The user's badge entry refers to badges/first, and tapping its row must show that
        // badge's description.
        write("userbadges/" + uid + "/first", true);

        row(2, R.id.profile_badges_recycler, 0).performClick();
        assertEquals("You shared a recipe", message(dialog()));
    }
}
