/*
 * Runs the recipe editor end to end from the drafts tab of the main activity. It checks what lands
 * in the signed-in user's privaterecipes collection and in Firebase Storage. Setup first runs the
 * service that main started. Each editor is then built from the last activity intent started, so a
 * new recipe or a draft row must be clicked before editor() is called. The first test saves a full
 * draft, reopens it from the list and validates it. The second checks the dialogs shown for empty
 * and incomplete recipes.
 */
package com.elvivex.veganizeit.createrecipe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.photo.PhotoActivity;
import com.elvivex.veganizeit.servicesstartup.UserDataStartUpService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateRecipeTest {
    private MainActivity main;
    private CollectionReference recipes;

    @Before
    public void startApp() {
        main = Launch.main();
        // Runs the intent service main started synchronously, so its work is done before the
        // drafts tab is opened.
        Robolectric.buildIntentService(UserDataStartUpService.class, shadowOf(main).getNextStartedService()).create().handleIntent();
        recipes = FirebaseFirestore.getInstance().collection("privaterecipes")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection("recipes");
        main.<BottomNavigationView>findViewById(R.id.main_navigation).setSelectedItemId(R.id.navigation_drafts);
        ShadowLooper.idleMainLooper();
    }

    private CreateRecipeActivity editor() {
        // Each call takes and consumes one activity intent started by main.
        CreateRecipeActivity editor = Robolectric.buildActivity(CreateRecipeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles the main looper so callbacks queued for the task have run before its result is read.
     */
    private static <T> T result(Task<T> task) {
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNewRecipeIsSavedAsADraftThenReopenedAndSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.add_fragment_action_new);
        CreateRecipeActivity editor = editor();
        ((Spinner) editor.findViewById(R.id.input_language_spinner)).setSelection(2);
        // With the language spinner at position 2, the saved draft is expected to carry eng. The
        // soup click is checked later through retrieveCategory.
        click(editor, R.id.createrecipe_categories_soup);
        type(editor, R.id.create_recipe_title, "Lentil soup");
        type(editor, R.id.create_recipe_description, "Warming");
        // Tags are typed comma-separated with a trailing comma. The saved draft must still hold
        // quick and warm as keys.
        type(editor, R.id.create_recipe_tags, "quick, warm,");

        // The first item of the photo dialog leads to PhotoActivity. Its reply is faked with a 40
        // by 30 PNG written to the cache directory and passed back by path.
        click(editor, R.id.create_recipe_add_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
        File photo = new File(editor.getCacheDir(), "soup.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("com.elvivex.veganizeit.photo_for_recipe_draft_key", photo.getPath()));
        // One right rotation sets the photo view's rotation to 90 degrees.
        click(editor, R.id.createrecipe_rotate_right_photo);
        assertEquals(90f, editor.findViewById(R.id.create_recipe_photo).getRotation(), 0f);

        type(editor, R.id.create_recipe_servings, "2");
        click(editor, R.id.create_recipe_add_ingredient);
        // Fakes the ingredient chooser's reply with the same JSON-array extra it returns: 200 of
        // unit 4 lentils and 2 of unit 0 tomato.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key",
                        "[{\"ingredientkey\":\"lentils\",\"ingredientquantity\":200,\"ingredientunity\":4},"
                                + "{\"ingredientkey\":\"tomato\",\"ingredientquantity\":2,\"ingredientunity\":0}]"));
        type(editor, R.id.create_recipe_step_1, "Simmer the lentils");
        // Save closes the editor and writes one document with state 2 and photoversion 1. The
        // document holds the paths of the thumbnail and full-size images.
        shadowOf(editor).clickMenuItem(R.id.create_recipe_action_save);
        ShadowLooper.idleMainLooper();

        assertTrue(editor.isFinishing());
        List<DocumentSnapshot> saved = result(recipes.get()).getDocuments();
        assertEquals(1, saved.size());
        Recipe draft = saved.get(0).toObject(Recipe.class);
        assertEquals(2, draft.getState());
        assertEquals("eng", draft.getLanguage());
        assertTrue(draft.retrieveCategory("soup"));
        assertTrue(draft.getTags().containsKey("quick") && draft.getTags().containsKey("warm"));
        assertEquals(200.0, draft.getIngredientsquantity().get("lentils"), 0);
        assertEquals(1, draft.getPhotoversion());
        // 1 << 20 caps each download at 1 MiB. A non-empty byte array shows the image was
        // uploaded.
        assertTrue(result(FirebaseStorage.getInstance().getReference().child(draft.getThumbnail()).getBytes(1 << 20)).length > 0);
        assertTrue(result(FirebaseStorage.getInstance().getReference().child(draft.getFullsize()).getBytes(1 << 20)).length > 0);

        RecyclerView own = main.findViewById(R.id.add_recipe_draft_list);
        // Laid out by hand so the drafts list binds its first row, which must show the saved
        // title.
        own.measure(0, 0);
        own.layout(0, 0, 480, 800);
        assertEquals("Lentil soup", ((TextView) own.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.private_recipe_item_title)).getText().toString());
        own.findViewHolderForAdapterPosition(0).itemView.performClick();
        editor = editor();
        assertEquals("Lentil soup", ((TextView) editor.findViewById(R.id.create_recipe_title)).getText().toString());
        type(editor, R.id.create_recipe_title, "Red lentil soup");
        // Validate updates the same document rather than adding one. The count stays at 1 while
        // the state moves from 2 to 3 and the new title is stored.
        shadowOf(editor).clickMenuItem(R.id.create_recipe_action_validate);
        ShadowLooper.idleMainLooper();

        saved = result(recipes.get()).getDocuments();
        assertEquals(1, saved.size());
        assertEquals(3, saved.get(0).toObject(Recipe.class).getState());
        assertEquals("Red lentil soup", saved.get(0).toObject(Recipe.class).getRecipename());
    }

    @Test
    public void anEmptyOrIncompleteRecipeIsRefused() {
        shadowOf(main).clickMenuItem(R.id.add_fragment_action_new);
        CreateRecipeActivity editor = editor();
        // Saving with nothing entered shows the create_recipe_empty message. With only a title,
        // validate shows create_recipe_incomplete, the editor stays open and nothing is written.
        shadowOf(editor).clickMenuItem(R.id.create_recipe_action_save);
        ShadowLooper.idleMainLooper();
        assertEquals(editor.getString(R.string.create_recipe_empty), message());

        type(editor, R.id.create_recipe_title, "Soup");
        shadowOf(editor).clickMenuItem(R.id.create_recipe_action_validate);
        ShadowLooper.idleMainLooper();
        assertEquals(editor.getString(R.string.create_recipe_incomplete), message());
        assertFalse(editor.isFinishing());
        assertTrue(result(recipes.get()).isEmpty());
    }
}
