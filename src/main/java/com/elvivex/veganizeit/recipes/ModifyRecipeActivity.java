/*
 * Lets the user edit a cached recipe in the current app language and saves only the fields that
 * changed under a per-user "modifiedrecipes" node in Firebase. onCreate sets up the tabbed pager
 * and copies the cached recipe into two snapshots: a baseline and a working copy. Fragment
 * callbacks and a final read of the form fields change only the working copy. A new photo comes
 * back from the gallery or camera screens after any needed permission requests. Saving compares
 * the two snapshots, uploads a re-encoded photo to Storage first if one was picked, and then
 * writes the changed fields in one multi-path update.
 */
package com.elvivex.veganizeit.recipes;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.customviews.ChipsEditText;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.modifyrecipe.ModifyPreparationFragment;
import com.elvivex.veganizeit.modifyrecipe.ModifyRecipeDescriptionFragment;
import com.elvivex.veganizeit.modifyrecipe.ModifyRecipeIngredientsFragment;
import com.elvivex.veganizeit.modifyrecipe.ModifyRecipePagerAdapter;
import com.elvivex.veganizeit.photo.PhotoActivity;
import com.elvivex.veganizeit.photo.PhotoTakeActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The two listener interfaces let the description and ingredients fragments push category,
 * ingredient, photo and rotation changes straight into editedRecipe.
 */
public class ModifyRecipeActivity extends AppCompatActivity
                                   implements ModifyRecipeDescriptionFragment.DescriptionListener,
        ModifyRecipeIngredientsFragment.IngredientsListener {

    /**
     * Baseline for change detection; only copyRecipeData assigns it, so later comparisons show
     * what the user altered. It stays null when no cached recipe exists at start-up.
     */
    private Recipe originalRecipe;
    /**
     * Working copy that fragment callbacks, onPhotoTaken and readFormFields change; saving
     * compares it with originalRecipe.
     */
    private Recipe editedRecipe;
    /**
     * Locale code from the application, used to pick the localized text values and written with
     * every non-empty update.
     */
    private String language;
    /**
     * File path of the most recently returned photo; null until a photo comes back from
     * PhotoActivity or PhotoTakeActivity.
     */
    private String photoPath;
    private String recipeKey;
    private Bitmap photoBitmap;
    private Bitmap scaledBitmap;
    private AlertDialog waitDialog;
    /**
     * Cumulative preview rotation in steps of 90 degrees. It may go negative or past 360; the same
     * value is applied to the pixels at upload time.
     */
    private int rotation;
    /**
     * Records which photo source was asked for, so onRequestPermissionsResult can resume the right
     * flow after a storage permission grant.
     */
    private boolean useCamera;
    /**
     * True from the moment a save starts; back and up navigation are ignored while it is set, and
     * only showErrorDialog clears it.
     */
    private boolean saveRequested;
    /**
     * True when photoPath is a temporary file that this activity deletes once it is replaced or
     * uploaded; gallery files are left alone.
     */
    private boolean isTempPhoto;


    /**
     * Returns a new bitmap turned by the given degrees using a rotation matrix with filtering. The
     * source is left as is, so the caller must recycle it. A 90 or 270 turn swaps width and
     * height.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degrees){
        Bitmap bmOut;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bmOut = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), matrix,true);

        return bmOut;
    }

    /**
     * Fills two separate Recipe objects with the same values, so that edits to editedRecipe do not
     * show in originalRecipe. Text fields are resolved to the current language through
     * retrieveLocaleValue. When recipe is null, both stay freshly constructed and empty.
     */
    private void copyRecipeData(FullRecipe recipe){
        originalRecipe= new Recipe(true);
        editedRecipe = new Recipe(true);
        if (recipe!=null){
            editedRecipe.setPhotoversion(recipe.getPhotoversion());
            editedRecipe.setStepnumber(recipe.getStepnumber());
            editedRecipe.setServings(recipe.getServings());
            editedRecipe.setLanguage(language);
            editedRecipe.setThumbnail(recipe.getThumbnail());
            editedRecipe.setFullsize(recipe.getFullsize());
            editedRecipe.setSourceUrl(recipe.getSourceUrl());
            editedRecipe.setRecipename(recipe.getRecipename().retrieveLocaleValue(language));
            editedRecipe.setDescription(recipe.getDescription().retrieveLocaleValue(language));
            editedRecipe.setStep1(recipe.getSteps().getStep1().retrieveLocaleValue(language));
            editedRecipe.setStep2(recipe.getSteps().getStep2().retrieveLocaleValue(language));
            editedRecipe.setStep3(recipe.getSteps().getStep3().retrieveLocaleValue(language));
            editedRecipe.setStep4(recipe.getSteps().getStep4().retrieveLocaleValue(language));
            editedRecipe.setStep5(recipe.getSteps().getStep5().retrieveLocaleValue(language));
            editedRecipe.setStep6(recipe.getSteps().getStep6().retrieveLocaleValue(language));
            editedRecipe.setStep7(recipe.getSteps().getStep7().retrieveLocaleValue(language));
            editedRecipe.setStep8(recipe.getSteps().getStep8().retrieveLocaleValue(language));
            editedRecipe.setIngredientsquantity(recipe.getIngredientsquantity());
            editedRecipe.setIngredientsunity(recipe.getIngredientsunity());
            editedRecipe.setCategories(recipe.getCategories());
            editedRecipe.setTags(recipe.getTags());
            editedRecipe.setTimestamp(recipe.getTimestamp());

            originalRecipe.setPhotoversion(recipe.getPhotoversion());
            originalRecipe.setStepnumber(recipe.getStepnumber());
            originalRecipe.setServings(recipe.getServings());
            originalRecipe.setLanguage(language);
            originalRecipe.setThumbnail(recipe.getThumbnail());
            originalRecipe.setFullsize(recipe.getFullsize());
            originalRecipe.setSourceUrl(recipe.getSourceUrl());
            originalRecipe.setRecipename(recipe.getRecipename().retrieveLocaleValue(language));
            originalRecipe.setDescription(recipe.getDescription().retrieveLocaleValue(language));
            originalRecipe.setStep1(recipe.getSteps().getStep1().retrieveLocaleValue(language));
            originalRecipe.setStep2(recipe.getSteps().getStep2().retrieveLocaleValue(language));
            originalRecipe.setStep3(recipe.getSteps().getStep3().retrieveLocaleValue(language));
            originalRecipe.setStep4(recipe.getSteps().getStep4().retrieveLocaleValue(language));
            originalRecipe.setStep5(recipe.getSteps().getStep5().retrieveLocaleValue(language));
            originalRecipe.setStep6(recipe.getSteps().getStep6().retrieveLocaleValue(language));
            originalRecipe.setStep7(recipe.getSteps().getStep7().retrieveLocaleValue(language));
            originalRecipe.setStep8(recipe.getSteps().getStep8().retrieveLocaleValue(language));
            originalRecipe.setIngredientsquantity(recipe.getIngredientsquantity());
            originalRecipe.setIngredientsunity(recipe.getIngredientsunity());
            originalRecipe.setCategories(recipe.getCategories());
            originalRecipe.setTags(recipe.getTags());
            originalRecipe.setTimestamp(recipe.getTimestamp());
        }
    }

    /**
     * Builds the wait dialog but does not show it; showWait and hideWaitDialog toggle it later.
     * onCreate calls this once.
     */
    private void showWaitDialog(String inMessage ){
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_wait_information, null, false);
        TextView messageContent = (TextView) dialogLayout.findViewById(R.id.dialog_text_title);
        messageContent.setText(inMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        waitDialog = builder.create();

        // Not cancelable, so the user cannot dismiss it while an upload or database write is in
        // progress.
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Handles a photo returned by the picker or camera screen: it deletes the previous temporary
     * file, stores the new path and temp flag, previews the photo, and marks the recipe so the
     * photo gets uploaded on save.
     */
    private void onPhotoTaken(Intent data){
        // Runs before photoPath is overwritten, because afterwards the old temporary file could no
        // longer be reached. A failed delete is only logged as an analytics event.
        if (photoPath!=null && !photoPath.isEmpty() && isTempPhoto){
            File imgFile = new File(photoPath);
            if(imgFile.exists()){
                if (!imgFile.delete()){
                    AppUtils.logEvent("photo_erase_impossible", FirebaseAnalytics.getInstance(getApplicationContext()));
                }
            }
        }
        ImageButton rotateRight =  (ImageButton) findViewById(R.id.modifyrecipe_rotate_right_photo);
        ImageButton rotateLeft =  (ImageButton) findViewById(R.id.modifyrecipe_rotate_left_photo);
        rotateRight.setVisibility(View.VISIBLE);
        rotateLeft.setVisibility(View.VISIBLE);
        // A new image starts unrotated, so any rotation left from the previous photo must not
        // carry over.
        rotation = 0;
        photoPath =  data.getStringExtra("com.elvivex.veganizeit.photo_for_recipe_draft_key");
        isTempPhoto = data.getBooleanExtra("com.elvivex.veganizeit.photo_type_key", false);

        ImageView newRecipePhoto= (ImageView) findViewById(R.id.modify_recipe_photo);
        RequestOptions placeHolderOptions = new RequestOptions().dontAnimate();
        Glide.with(getApplicationContext())
                .load(photoPath)
                .apply(placeHolderOptions)
                .into(newRecipePhoto);
        // Raising photoversion is what sends saveRecipe down the upload path. For example, an
        // original version of 3 becomes 4, and 4 > 3 triggers uploadPhoto. Picking a second photo
        // makes it 5, which is still greater.
        editedRecipe.setPhotoversion(editedRecipe.getPhotoversion()+1);
        // The Storage path depends only on recipeKey, so each upload for this recipe writes to the
        // same object.
        editedRecipe.setFullsize("modifyrecipephoto/"+recipeKey+".jpg");
    }

    /**
     * Reads the form first so that text fields not pushed by callbacks are included in the
     * comparison. It then either closes (when Recipe.equals reports no difference), uploads the
     * photo and then the fields, or uploads only the fields.
     */
    private void saveRecipe(){
        // Set before any network work so that back presses during the upload are ignored.
        saveRequested = true;
        readFormFields();
        if (editedRecipe.equals(originalRecipe)){
            finish();
        } else if (editedRecipe.getPhotoversion()> originalRecipe.getPhotoversion()){
            uploadPhoto();
        } else {
            uploadRecipeChanges();
        }

    }

    /**
     * Copies the title, description, source, servings, step texts and tags from the on-screen
     * views into editedRecipe.
     */
    private void readFormFields(){
        EditText recipenameView = (EditText) findViewById(R.id.modify_recipe_title);
        EditText descriptionView = (EditText) findViewById(R.id.modify_recipe_description);
        EditText sourceUrlView = (EditText) findViewById(R.id.modify_recipe_source_url);
        EditText servingsView = (EditText) findViewById(R.id.modify_recipe_servings);
        ChipsEditText tagsView = (ChipsEditText) findViewById(R.id.modify_recipe_tags);
        editedRecipe.setRecipename(recipenameView.getText().toString());
        editedRecipe.setDescription(descriptionView.getText().toString());
        editedRecipe.setSourceUrl(sourceUrlView.getText().toString());
        // Servings change only for a non-empty, positive value; otherwise the previous value is
        // kept. The text must parse as an int, because Integer.valueOf throws on anything else.
        if (!servingsView.getText().toString().isEmpty() && Integer.valueOf(servingsView.getText().toString()) > 0){
            editedRecipe.setServings(Integer.valueOf(servingsView.getText().toString()));
        }
        // The cast assumes the preparation fragment is the third entry in the fragment manager's
        // list; a different page order or an extra fragment would break it.
        ModifyPreparationFragment fragment = (ModifyPreparationFragment) getSupportFragmentManager().getFragments().get(2);
        ArrayList<EditText> steps = fragment.getStepInputs();
        // Each step input's list index is passed as its position, so the order of the inputs
        // decides which step each text lands in.
        for (int i=0; i< steps.size();i++) {
            editedRecipe.modifyStepByPosition(steps.get(i).getText().toString(), i);
        }
        // Tags are cleared and rebuilt from the chips, so a removed chip disappears from the
        // recipe. Each tag is stamped with the recipe timestamp rather than the current time.
        editedRecipe.getTags().clear();
        if (!tagsView.getValues().isEmpty()){
            Iterator iterator = tagsView.getValues().iterator();
            while (iterator.hasNext()) {
                editedRecipe.addTag((String)iterator.next(),editedRecipe.getTimestamp());
            }
        }
    }

    /**
     * Builds a map whose keys are absolute database paths under modifiedrecipes/<uid>/<recipeKey>,
     * holding only the changed fields. A single updateChildren call then writes all of them
     * together and leaves sibling fields untouched. With no signed-in user it returns right after
     * showing the wait dialog.
     */
    private void uploadRecipeChanges(){
        showWait();
        FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mFirebaseUser == null) {
            return;
        } else {
            Map<String, Object> modifiedRecipe = new HashMap<>();
            // Photo fields are written only after uploadPhoto has succeeded and bumped the
            // version, so the database never points at a photo that was not uploaded.
            if (editedRecipe.getPhotoversion()>originalRecipe.getPhotoversion()){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/photoversion",editedRecipe.getPhotoversion());
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/fullsize",editedRecipe.getFullsize());
            }
            if (!AppUtils.equalStrings(editedRecipe.getRecipename(), originalRecipe.getRecipename())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/recipename",editedRecipe.getRecipename());
            }
            if (!AppUtils.equalStrings(editedRecipe.getDescription(), originalRecipe.getDescription())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/description",editedRecipe.getDescription());
            }
            if (!AppUtils.equalStrings(editedRecipe.getSourceUrl(), originalRecipe.getSourceUrl())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/sourceUrl",editedRecipe.getSourceUrl());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep1(), originalRecipe.getStep1())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step1",editedRecipe.getStep1());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep2(), originalRecipe.getStep2())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step2",editedRecipe.getStep2());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep3(), originalRecipe.getStep3())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step3",editedRecipe.getStep3());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep4(), originalRecipe.getStep4())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step4",editedRecipe.getStep4());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep5(), originalRecipe.getStep5())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step5",editedRecipe.getStep5());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep6(), originalRecipe.getStep6())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step6",editedRecipe.getStep6());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep7(), originalRecipe.getStep7())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step7",editedRecipe.getStep7());
            }
            if (!AppUtils.equalStrings(editedRecipe.getStep8(), originalRecipe.getStep8())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/step8",editedRecipe.getStep8());
            }
            // Categories, tags and the two ingredient maps are compared with the Recipe helper
            // methods, not with equals.
            if (!Recipe.equalMapKeys(editedRecipe.getCategories(),originalRecipe.getCategories())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/categories",editedRecipe.getCategories());
            }
            if (!Recipe.equalMapKeys(editedRecipe.getTags(),originalRecipe.getTags())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/tags",editedRecipe.getTags());
            }
            if (!Recipe.equalMapDouble(editedRecipe.getIngredientsquantity(),originalRecipe.getIngredientsquantity())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/ingredientsquantity",editedRecipe.getIngredientsquantity());
            }
            if (!Recipe.equalMapInteger(editedRecipe.getIngredientsunity(),originalRecipe.getIngredientsunity())){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/ingredientsunity",editedRecipe.getIngredientsunity());
            }
            if (editedRecipe.getServings()!=originalRecipe.getServings()){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/servings",editedRecipe.getServings());
            }
            if (editedRecipe.getStepnumber()!=originalRecipe.getStepnumber()){
                modifiedRecipe.put("modifiedrecipes/"+mFirebaseUser.getUid()+"/"+recipeKey+"/stepnumber",editedRecipe.getStepnumber());
            }

            // The language is added only when another field changed, so that a save with no real
            // changes writes nothing and just closes.
            if (!modifiedRecipe.isEmpty()){
                modifiedRecipe.put("modifiedrecipes/" + mFirebaseUser.getUid() + "/" + recipeKey + "/language", language);
                // On success the activity closes. On failure the error dialog clears
                // saveRequested, so the user can retry or leave.
                FirebaseDatabase.getInstance().getReference().updateChildren(modifiedRecipe)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                               @Override
                               public void onSuccess(Void voids) {
                                   hideWaitDialog();
                                   finish();
                               }
                           }
                        )
                        .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    hideWaitDialog();
                                    showErrorDialog();
                                }
                            }
                        );
            } else {
                finish();
            }
        }
    }

    /**
     * Decodes the chosen file at a reduced size, center-crops it to 1000x1000, applies the preview
     * rotation, and compresses it as JPEG at quality 75. It uploads the bytes to the fullsize path
     * and, on success, deletes the temporary file and writes the database changes.
     */
    private void uploadPhoto(){
        showWait();
        StorageReference mStorageRef= FirebaseStorage.getInstance().getReference();
        BitmapFactory.Options op = new BitmapFactory.Options();
        // A first pass reads only the dimensions, so the sample size can be chosen without loading
        // the full image into memory.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, op);
        // The sample size is floor(shortest side / 1000) - 1, with a minimum of 1, which keeps the
        // decoded shortest side above 1000. For example, a 4000x3000 photo gives 3000/1000 = 3,
        // decremented to 2, so it decodes at 2000x1500. A 1500x1200 photo gives 1. The decoder may
        // round the value down to a power of two, which only raises the resolution.
        int typeofScale = Math.min(op.outWidth, op.outHeight);
        op.inJustDecodeBounds = false;
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        op.inSampleSize = typeofScale / 1000;
        if(op.inSampleSize <= 1){
            op.inSampleSize =1;
        } else {
            op.inSampleSize--;
        }
        Bitmap uploadbmp = BitmapFactory.decodeFile(photoPath, op);
        // OPTIONS_RECYCLE_INPUT frees the decoded bitmap once it is cropped. An undecodable file
        // gives null here and leads to the error dialog.
        uploadbmp = ThumbnailUtils.extractThumbnail(uploadbmp, 1000, 1000, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (uploadbmp == null) {
            hideWaitDialog();
            showErrorDialog();
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The preview rotation only turns the ImageView, so the pixels must be rotated here to
        // match. A square 1000x1000 image stays the same size, and -90 gives the same result as
        // 270.
        if (rotation != 0){
            Bitmap rotatedFullsize = rotateBitmap(uploadbmp,rotation);
            uploadbmp.recycle();
            rotatedFullsize.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
            rotatedFullsize.recycle();
        } else {
            uploadbmp.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
            uploadbmp.recycle();
        }
        byte[] bitmapData = outputStream.toByteArray();
        // Uploads to the path set in onPhotoTaken, which uploadRecipeChanges then writes as the
        // fullsize field.
        UploadTask uploadTask = mStorageRef.child(editedRecipe.getFullsize()).putBytes(bitmapData);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideWaitDialog();
                showErrorDialog();
            }
        }).addOnSuccessListener( new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                deleteTempPhoto();
                uploadRecipeChanges();
            }
        });
    }

    /**
     * Removes the uploaded file only when it was a temporary capture; a failed delete is logged to
     * analytics. It expects photoPath to be non-null, which holds after a photo has been uploaded.
     */
    private void deleteTempPhoto(){
        if (!photoPath.isEmpty() && isTempPhoto){
            File tempPhoto = new File(photoPath);
            if(tempPhoto.exists()){
                if (!tempPhoto.delete()){
                    AppUtils.logEvent("photo_erase_impossible", FirebaseAnalytics.getInstance(getApplicationContext()));
                }
            }
        }
    }

    /**
     * Shared by the back button and the toolbar home button, so neither can close the screen while
     * a save is running.
     */
    private void exitIfNotSaving(){
        if (!saveRequested) {
            finish();
        }
    }

    /**
     * The guards make showing and hiding repeatable without harm, and turn both into no-ops after
     * onDestroy has set waitDialog to null.
     */
    private void showWait(){
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    private void hideWaitDialog(){
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Clears saveRequested so that, after a failure, the user can save again or leave the screen.
     * The dialog can only be closed with its OK button.
     */
    private void showErrorDialog(){
        saveRequested = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.setting_contact_form_dialog_error_msg)
                .setTitle(R.string.unexpected_error);
        builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Taking a photo needs the camera permission and then the storage permission, each requested
     * on its own with codes 36 and 45. onRequestPermissionsResult calls this method again after
     * each grant, so the chain goes camera, then storage, then launch. Both photo sources use
     * request code 135.
     */
    private void requestCameraPhoto(){
        useCamera =true;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                Intent intent = new Intent(this, PhotoTakeActivity.class);
                startActivityForResult(intent, 135);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        45);
            }

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    36);
        }

    }

    /**
     * The gallery flow needs only the storage permission; useCamera is cleared so that a storage
     * grant resumes this flow and not the camera.
     */
    private void requestGalleryPhoto(){
        useCamera =false;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PhotoActivity.class);
            startActivityForResult(intent, 135);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    45);
        }

    }

    /**
     * Ingredient callbacks forward key, quantity and unit straight to the working copy;
     * originalRecipe is left untouched for the later comparison.
     */
    @Override
    public void onIngredientAdded(IngredientQuantity ingredient){
        editedRecipe.addIngredient(ingredient.ingredientkey, ingredient.ingredientquantity, ingredient.ingredientunity);
    }


    /**
     * Checks current membership first, so that checking an existing category does not re-add it
     * and unchecking a missing one is ignored. New categories are stamped with the current time.
     */
    @Override
    public void onCategoryChecked(String categoryKey, boolean addedCategory){
        if (addedCategory){  //Adding category
            if (!editedRecipe.retrieveCategory(categoryKey)){
                editedRecipe.addCategory(categoryKey, Calendar.getInstance().getTimeInMillis());
            }
        } else {    //Removing category
            if (editedRecipe.retrieveCategory(categoryKey)){
                editedRecipe.removeCategory(categoryKey);
            }
        }
    }

    /**
     * Wraps the base context with the device locale before the activity inflates any resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    public void onIngredientRemoved(IngredientQuantity ingredient){
        editedRecipe.removeIngredient(ingredient.ingredientkey);
    }

    @Override
    public void onIngredientUpdated(IngredientQuantity ingredient){
        editedRecipe.modifyIngredient(ingredient.ingredientkey, ingredient.ingredientquantity, ingredient.ingredientunity);
    }

    /**
     * The choices array has two entries only when the device has a camera. Index 0 is always the
     * gallery, so the else branch (camera) is reachable only when the second entry exists.
     */
    @Override
    public void onChangePhoto() {
        String[] choices = new String[getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? 2 : 1];
        choices[0] = getString(R.string.choose_existing_photo);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            choices[1] = getString(R.string.choose_photo_take);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.how_recipe_photo))
                .setItems(choices,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    requestGalleryPhoto();
                                } else {
                                    requestCameraPhoto();
                                }
                                dialog.dismiss();
                            }
                        });
        alertDialog.setPositiveButton(getResources().getString(R.string.setting_signal_problem_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Only the preview view is turned; the angle adds up, so two right turns give 180, which
     * uploadPhoto later applies to the pixels.
     */
    @Override
    public void onRotateRight() {
        rotation+=90;
        ImageView recipePhoto= (ImageView) findViewById(R.id.modify_recipe_photo);
        recipePhoto.setRotation(rotation);
    }

    @Override
    public void onRotateLeft() {
        rotation-=90;
        ImageView recipePhoto= (ImageView) findViewById(R.id.modify_recipe_photo);
        recipePhoto.setRotation(rotation);
    }

    /**
     * Only request 135 is handled; a cancelled result keeps the current photo and photoversion
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 135) {
            if (resultCode == RESULT_OK) {
                onPhotoTaken(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does not call super, so back never closes the activity while saveRequested is true.
     */
    @Override
    public void onBackPressed() {
        exitIfNotSaving();
    }

    /**
     * Sets up the toolbar, the tabbed pager and the two recipe snapshots, then builds the wait
     * dialog. The offscreen page limit keeps the pager's pages loaded so readFormFields can find
     * their views by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_recipe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.modify_recipe_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
            getSupportActionBar().setTitle(getString(R.string.modify_recipe));
        }

        // Create the adapter that will return a fragment for each section of the activity.
        ModifyRecipePagerAdapter modifyRecipePagerAdapter = new ModifyRecipePagerAdapter(getSupportFragmentManager(), getApplicationContext());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.modify_recipe_container);
        viewPager.setAdapter(modifyRecipePagerAdapter);
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.modify_recipe_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // recipeKey forms part of both the database paths and the Storage path of the photo.
        recipeKey = getIntent().getStringExtra("com.elvivex.veganizeit.keyrefrecipe");
        isTempPhoto = false;
        language = ((ThisApp)getApplication()).getLocale();
        // The recipe to edit comes from the application cache, not from the intent; when it is
        // absent both snapshots stay null.
        FullRecipe recipeFromCache = ((ThisApp)getApplication()).getCachedRecipe();
        if (recipeFromCache != null){
            copyRecipeData(recipeFromCache);
        }
        photoPath = null;
        photoBitmap = null;
        scaledBitmap = null;
        rotation = 0;
        useCamera = false;
        saveRequested = false;
        showWaitDialog(getResources().getString(R.string.saving_data));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_modify_recipe, menu);
        return true;
    }

    /**
     * Recycles any held bitmaps and dismisses the wait dialog before dropping it, so the dialog
     * does not outlive its window.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        recipeKey = null;
        if (photoBitmap != null){
            photoBitmap.recycle();
            photoBitmap = null;
        }
        if (scaledBitmap != null){
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        hideWaitDialog();
        waitDialog = null;
    }

    /**
     * The home arrow acts like back and is ignored while saving; the validate action starts
     * saveRecipe.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                exitIfNotSaving();
                return true;
            case R.id.create_recipe_action_validate:
                saveRecipe();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Code 45 is the storage request and 36 is the camera request. A grant re-runs the matching
     * request method, which checks the permissions again. A denial, or an empty result array from
     * an interrupted request, shows an explanation dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 45: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // useCamera decides whether a storage grant resumes the camera chain or the
                    // gallery flow.
                    if (useCamera) {
                        requestCameraPhoto();
                    } else {
                        requestGalleryPhoto();
                    }
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getResources().getString(R.string.dialog_permission_refusal_title))
                            .setMessage(getResources().getString(R.string.dialog_permission_refusal_msg));
                    alertDialog.setPositiveButton(getResources().getString(R.string.dialog_permission_refusal_close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
                return;
            }
            case 36: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    requestCameraPhoto();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getResources().getString(R.string.dialog_permission_refusal_title))
                            .setMessage(getResources().getString(R.string.dialog_camera_permission_refusal_msg));
                    alertDialog.setPositiveButton(getResources().getString(R.string.dialog_permission_refusal_close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
