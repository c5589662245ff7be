/*
 * Tests the recipe editor against a cached published recipe. Only changed fields, the new photo
 * and the remaining tags may be written under modifiedrecipes, and an unchanged recipe finishes
 * without writing. An unparsable quantity must keep its dialog open, and without a camera the
 * photo chooser offers one entry. open caches a FullRecipe built from RecipeData and RecipeDraft
 * in ThisApp, then builds ModifyRecipeActivity with the recipe key as an extra. pickPhoto answers
 * the photo request with the extras the photo screens return, and each key also names the account
 * the test signs in with.
 */
package com.elvivex.veganizeit.recipes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.model.RecipeSteps;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.elvivex.veganizeit.recipes.RecipeDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyRecipeTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void startApp() {
        Launch.main();
    }

    /** Hands the published recipe to ThisApp and opens the editor as the profile's recipe grid does. */
    private ModifyRecipeActivity open(String key) {
        // Each key gets its own account, and the written changes are read back under that user's
        // UID.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(key + "@example.com", "secret1");
        RecipeData data = new RecipeData(true);
        data.setRecipename(text("Tofu scramble"));
        // The starting photo version is 1, against which the saved photoversion of 3 is checked.
        data.setPhotoversion(1);
        data.setServings(2);
        data.setIngredientsquantity(Collections.singletonMap("tofu", 200.0));
        // Tofu starts at quantity 200 and unit 4; the edit below must save 300 and 0.
        data.setIngredientsunity(Collections.singletonMap("tofu", 4));
        data.setThumbnail("thumbnails/" + key + ".jpg");
        RecipeDraft draft = new RecipeDraft();
        draft.setDescription(text("Quick and soft"));
        // Two real steps and six empty ones with stepnumber 2, so child 1 of the steps container
        // holds the second step.
        draft.setSteps(new RecipeSteps(text("Crumble the tofu"), text("Fry it"), text(""), text(""), text(""), text(""), text(""), text("")));
        draft.setStepnumber(2);
        Map<String, Long> tags = new HashMap<>();
        // Two tags, so that removing soup can be checked.
        tags.put("soup", 1L);
        tags.put("quick", 1L);
        data.setTags(tags);
        ((ThisApp) RuntimeEnvironment.getApplication()).setCachedRecipe(new FullRecipe(data, draft));
        // The recipe key travels in the same extra the profile tab's row check reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyRecipeActivity.class)
                .putExtra("com.elvivex.veganizeit.keyrefrecipe", key);
        ModifyRecipeActivity edit = Robolectric.buildActivity(ModifyRecipeActivity.class, intent).setup().get();
        // Idles so that the editor's posted work runs before any field is read or changed.
        ShadowLooper.idleMainLooper();
        return edit;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a photo through the chooser; the photo screen's answer is given as it gives it. */
    private static void pickPhoto(ModifyRecipeActivity edit, File photo, boolean temp) {
        edit.findViewById(R.id.modify_recipe_change_photo).performClick();
        // Entry 0 of the chooser starts the photo screen for a result, and the answer is fed back
        // with its path and temporary flag.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("com.elvivex.veganizeit.photo_for_recipe_draft_key", photo.getPath())
                .putExtra("com.elvivex.veganizeit.photo_type_key", temp));
    }


    @Test
    public void onlyTheChangedFieldsAndTheNewPhotoAreSaved() throws Exception {
        ModifyRecipeActivity edit = open("m1");
        ((EditText) edit.findViewById(R.id.modify_recipe_description)).setText("Silky");
        ((EditText) ((ViewGroup) edit.findViewById(R.id.modify_recipe_steps_container)).getChildAt(1)).setText("Fry it well");
        RecyclerView list = edit.findViewById(R.id.modify_recipe_ingredients);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Entry 1 of the ingredient's dialog leads to a quantity dialog, where 300 is entered and
        // confirmed.
        dialog().getListView().performItemClick(null, 1, 1);
        ((EditText) dialog().findViewById(R.id.enter_textspinner_dialog_text)).setText("300");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Saving is tested with the storage write permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File gallery = dir.newFile("gallery.jpg");
        File taken = dir.newFile("taken.png");
        // These are real 8 by 8 images, so each file decodes as a picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", gallery);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", taken);
        pickPhoto(edit, gallery, false);
        // A temporary taken photo replaces the kept gallery pick, and the gallery file must still
        // exist after that replacement.
        pickPhoto(edit, taken, true);
        assertTrue(gallery.exists());
        shadowOf(edit).clickMenuItem(R.id.create_recipe_action_validate);
        ShadowLooper.idleMainLooper();

        Map<String, Object> expected = new HashMap<>();
        expected.put("description", "Silky");
        expected.put("step2", "Fry it well");
        // Integral numbers come back from the database as Long, so 300 and 0 are compared as Long.
        expected.put("ingredientsquantity", Collections.singletonMap("tofu", 300L));
        expected.put("ingredientsunity", Collections.singletonMap("tofu", 0L));
        expected.put("photoversion", 3L);
        expected.put("fullsize", "modifyrecipephoto/m1.jpg");
        expected.put("language", "eng");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(expected, Launch.value("modifiedrecipes/" + uid + "/m1"));
        // Reads at most 1 << 20 bytes (1 MiB) of the uploaded photo, and idling lets the task
        // finish before getResult.
        Task<byte[]> photo = FirebaseStorage.getInstance().getReference().child("modifyrecipephoto/m1.jpg").getBytes(1 << 20);
        ShadowLooper.idleMainLooper();
        assertTrue(photo.getResult().length > 0);
        // After saving, the gallery file is kept and the temporary photo is deleted.
        assertTrue(gallery.exists() && !taken.exists());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aQuantityThatDoesNotParseKeepsTheQuantityDialogOpen() {
        ModifyRecipeActivity edit = open("m4");
        RecyclerView list = edit.findViewById(R.id.modify_recipe_ingredients);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        AlertDialog quantity = dialog();
        ((EditText) quantity.findViewById(R.id.enter_textspinner_dialog_text)).setText(".");
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(quantity.isShowing());
    }

    @Test
    public void aRemovedTagIsRemovedFromTheRecipe() {
        ModifyRecipeActivity edit = open("m5");
        ((EditText) edit.findViewById(R.id.modify_recipe_tags)).setText("quick,");
        shadowOf(edit).clickMenuItem(R.id.create_recipe_action_validate);
        ShadowLooper.idleMainLooper();
        Object tags = Launch.value("modifiedrecipes/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/m5/tags");
        assertEquals(Collections.singleton("quick"), ((Map<?, ?>) tags).keySet());
    }

    @Test
    public void nothingChangedFinishesWithoutWriting() {
        ModifyRecipeActivity edit = open("m2");
        shadowOf(edit).clickMenuItem(R.id.create_recipe_action_validate);
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        // Nothing at all may be written for the user.
        assertNull(Launch.value("modifiedrecipes/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }

    @Test
    public void withoutACameraThePhotoComesFromTheGallery() {
        // With the camera feature turned off before the editor opens, the chooser must list a
        // single entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ModifyRecipeActivity edit = open("m3");
        edit.findViewById(R.id.modify_recipe_change_photo).performClick();
        ListView choices = dialog().getListView();
        // The list is laid out so that its child views exist and can be counted.
        choices.measure(0, 0);
        choices.layout(0, 0, 480, 800);
        assertEquals(1, choices.getChildCount());
    }
}
