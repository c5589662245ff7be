/*
 * Binds one meal-plan entry into an image, a title and a quantity line. The entry is a public
 * recipe, a private recipe or a single ingredient. bind checks a local source first, either the
 * LatestRecipesFeed cache or the ThisApp object reached through the passed Activity. For recipes
 * it falls back to a one-time Cloud Firestore read. boundMeal records the meal last passed to
 * bind, and each Firestore callback binds only if its meal is still that object. Clicks and long
 * clicks go to the listener from setListener.
 */
package com.elvivex.veganizeit.viewholder;

import android.app.Activity;
import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class PlanningViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView image;
    private TextView titleText;
    private TextView quantityText;
    private PlanningClickListener listener;
    /**
     * Compared by reference, not equals(). For example, a holder bound to meal X and then recycled
     * to meal Y ignores X's Firestore reply, because X != Y.
     */
    private MealItem boundMeal;

    public PlanningViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();

        image = itemView.findViewById(R.id.planning_recipe_image);
        titleText = itemView.findViewById(R.id.planning_recipe_title);
        quantityText = itemView.findViewById(R.id.planning_recipe_quantity);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, getAdapterPosition());
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
    }

    /**
     * The thumbnail path must be non-null, since it is passed straight to child(). The photo
     * version is the Glide signature, so a new version is fetched again. Servings prints as a
     * double, so 2 gives "<label>: 2.0".
     */
    private void bindPublicRecipe(RecipeData firebase_recipe, double servings, String locale){
        StorageReference imageref = FirebaseStorage.getInstance().getReference().child(firebase_recipe.getThumbnail());
        GlideApp.with(context.getApplicationContext()).load(imageref).withDontAnimate()
                .withSignature(new ObjectKey(firebase_recipe.getPhotoversion())).into(image);

        titleText.setText(firebase_recipe.getRecipename().retrieveLocaleValue(locale));
        String servingsText = context.getString(R.string.associate_servings_number_to_date) + ": " + servings;
        quantityText.setText(servingsText);
    }

    private void bindPrivateRecipe(Recipe private_recipe, double servings){
        // Returning on null leaves the row as it was. The Firestore path relies on this, because
        // toObject yields null for a missing document.
        if (private_recipe == null) return;

        // A missing or empty thumbnail shows the bundled stew drawable instead of loading from
        // Storage.
        if (private_recipe.getThumbnail() != null && !private_recipe.getThumbnail().isEmpty()) {
            StorageReference imageref = FirebaseStorage.getInstance().getReference().child(private_recipe.getThumbnail());
            GlideApp.with(context.getApplicationContext()).load(imageref)
                    .withDontAnimate()
                    .withSignature(new ObjectKey(private_recipe.getPhotoversion()))
                    .into(image);
        }
        else {
            image.setImageResource(R.drawable.stew);
        }

        titleText.setText(private_recipe.getRecipename());

        String servingsText = context.getString(R.string.associate_servings_number_to_date)
                + ": " + servings;
        quantityText.setText(servingsText);
    }

    /**
     * food must be non-null. unity indexes R.array.unities_abbreviation and must be within its
     * bounds, or ArrayIndexOutOfBoundsException is thrown. For example, quantity 1.5, unity 0 and
     * servings 4 give "<quantity label>: 1.5 <abbr 0>    <person label> 4.0".
     */
    private void bindIngredient(FoodItem food, int unity, double quantity, double servings,
                             String locale){
        if (food.getPhotourl() != null && !food.getPhotourl().isEmpty()){
            StorageReference imageref = FirebaseStorage.getInstance().getReference().child(food.getPhotourl());
            GlideApp.with(context.getApplicationContext()).load(imageref)
                    .withDontAnimate()
                    .into(image);
        }
        else {
            image.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.stew));
        }

        titleText.setText(food.retrieveLocaleName(locale));

        String[] unities = context.getResources().getStringArray(R.array.unities_abbreviation);
        String servingsText = context.getString(R.string.hint_ingredient_quantity) + ": "
                + quantity + " " + unities[unity]
                + "    " + context.getString(R.string.number_person) + " " + servings;

        quantityText.setText(servingsText);
    }

    /**
     * locale selects the title language. activity may be null, in which case private recipes go
     * straight to Firestore and ingredients are not bound at all.
     */
    public void bind(MealItem meal, String locale, Activity activity){
        // Stored before any lookup starts, so replies from earlier binds already fail the meal ==
        // boundMeal check.
        boundMeal = meal;

        if (meal.isRecipe()){ // recipe

            if (meal.isPublicrecipe()){ // public
                // The feed is checked first by meal key, and the recipeslight document is read
                // from Firestore only on a miss. Until that reply arrives, the row keeps its
                // previous image, title and quantity.
                final RecipeData publicrecipe = LatestRecipesFeed.getInstance().getByKey(meal.getKey());
                if (publicrecipe != null) {
                    // Found in latest recipe feed
                    bindPublicRecipe(publicrecipe, meal.getServings(), locale);
                }
                else {
                    // Look up in FireStore recipeslight
                    FirebaseFirestore.getInstance().collection("recipeslight")
                            .document(meal.getKey())
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    // Binds only when both task checks pass and the holder still
                                    // shows this meal; otherwise the row keeps its content. meal and locale are captured by
                                    // this callback, so they must stay effectively final.
                                    if (task.isSuccessful() && task.getResult() != null && meal == boundMeal) {
                                        // toObject returns null for a missing document, which is
                                        // why the result is checked before binding.
                                        RecipeData lightrecipe = task.getResult().toObject(RecipeData.class);
                                        if (lightrecipe != null) {
                                            bindPublicRecipe(lightrecipe, meal.getServings(), locale);
                                        }
                                    }
                                }
                            });
                }
            }
            else { // private recipe

                final Recipe privaterecipe;

                if (activity != null) { // Find recipe first in application class
                    // The Activity's Application is cast to ThisApp, so the Activity must belong
                    // to that application class.
                    privaterecipe = ((ThisApp) activity.getApplication()).getRecipeById(meal.getKey());
                }
                else {
                    privaterecipe = null;
                }

                if (privaterecipe != null) {
                    bindPrivateRecipe(privaterecipe, meal.getServings());
                }
                else {
                    // Look up in FireStore privaterecipes
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // Without a signed-in user the private-recipe path cannot be built, so the row
                    // is left as it is.
                    if (user == null) return;
                    // Private recipes are read from privaterecipes/<user.getUid()>/recipes/<meal key>.
                    FirebaseFirestore.getInstance().collection("privaterecipes")
                            .document(user.getUid())
                            .collection("recipes")
                            .document(meal.getKey())
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful() && task.getResult() != null && meal == boundMeal) {
                                        Recipe privateRecipe = task.getResult().toObject(Recipe.class);
                                        // privateRecipe may be null here, and bindPrivateRecipe
                                        // returns early in that case.
                                        bindPrivateRecipe(privateRecipe, meal.getServings());
                                    }
                                }
                            });
                }
            }

        } else { // is ingredient
            // Ingredients come only from ThisApp, with no Firestore fallback.
            if (activity != null) {
                FoodItem ingredient = ((ThisApp) activity.getApplication()).getIngredient(meal.getKey());
                bindIngredient(ingredient, meal.getUnity(), meal.getQuantity(), meal.getServings(), locale);
            }
        }
    }

    public void setListener(PlanningClickListener listener) {
        this.listener = listener;
    }

    /*
     * Instance of this interface is used to tell click actions in each item of the recycler view
     * */
    public interface PlanningClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
