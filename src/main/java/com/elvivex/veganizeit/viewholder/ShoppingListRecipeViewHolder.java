/*
 * Shows one recipe entry of the shopping list with its name, a servings line and the date it was
 * added. Only the delete button reports taps and long presses, to a ShoppingListRecipeListener.
 * bind looks the recipe name up locally first, in the public feed for public recipes or on the
 * application object for private ones, and falls back to a Firestore read when that lookup finds
 * nothing. Results of those reads arrive later and reach setDetails only if the holder still shows
 * the same RecipeServings, which boundRecipeServings records at the start of each bind.
 */
package com.elvivex.veganizeit.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeServings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShoppingListRecipeViewHolder extends RecyclerView.ViewHolder {

    private ShoppingListRecipeListener listener;
    private TextView date;
    private TextView servings;
    private TextView recipeName;
    /**
     * Holds the item last passed to bind; the asynchronous callbacks compare against it with == to
     * drop results meant for an earlier item.
     */
    private RecipeServings boundRecipeServings;

    public ShoppingListRecipeViewHolder(View view) {
        super(view);

        date = (TextView) view.findViewById(R.id.shopping_list_component_date);
        ImageButton delete = (ImageButton) view.findViewById(R.id.shopping_list_component_delete);
        servings = (TextView) view.findViewById(R.id.shopping_list_component_servings);
        recipeName = (TextView) view.findViewById(R.id.shopping_list_component_recipename);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick(v, getAdapterPosition());
            }
        });

        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                listener.onDeleteLongClick(view, getAdapterPosition());
                // Consuming the long press keeps onDeleteClick from firing after it.
                return true;
            }
        });

    }

    /**
     * locale picks both the language of a public recipe's name and the date format. The servings
     * line is the person label, a space and the count, so 4 servings read as the label followed by
     * " 4".
     */
    public void bind(final RecipeServings recipeServings, final String locale, Activity activity) {
        boundRecipeServings = recipeServings;


        final String persons = activity.getResources().getString(R.string.number_person);

        if (recipeServings.isPublicrecipe()) {

            RecipeData recipeData = LatestRecipesFeed.getInstance().getByKey(recipeServings.getKey());
            if (recipeData != null) {

                // A public recipe found in the feed fills the row at once, with its name chosen
                // for the given locale.
                setDetails(recipeData.getRecipename().retrieveLocaleValue(locale),
                        persons + " " + recipeServings.getServings(),
                        recipeServings.getTimestamp(),
                        locale);

            } else {

                // The result comes back asynchronously. It is dropped if this holder has been
                // bound to another item meanwhile.
                FirebaseFirestore.getInstance().collection("recipeslight").document(recipeServings.getKey()).get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult() != null) {

                                        RecipeData recipeData = task.getResult().toObject(RecipeData.class);
                                        // Because identity is compared, not content, a recycled
                                        // holder that was rebound to another entry ignores this
                                        // late result. A failed read, a missing document or a
                                        // failed conversion leaves the row untouched.
                                        if (recipeData != null && boundRecipeServings == recipeServings) {
                                        setDetails(recipeData.getRecipename().retrieveLocaleValue(locale),
                                                persons + " " + recipeServings.getServings(),
                                                recipeServings.getTimestamp(),
                                                locale);
                                        }
                                    }
                                }
                            }
                        });
            }

        } else {

            Recipe recipe = null;

            if (activity != null) {
                // Private recipes are first looked up by key on the application object.
                ThisApp app = (ThisApp) activity.getApplication();
                recipe = app.getRecipeById(recipeServings.getKey());
            }

            if (recipe != null) {

                setDetails(recipe.getRecipename(),
                        persons + " " + recipeServings.getServings(),
                        recipeServings.getTimestamp(),
                        locale);


            } else {

                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                FirebaseUser user = mAuth.getCurrentUser();
                // Private recipes are stored under the signed-in user's id, so with nobody signed
                // in no read is made and the row keeps whatever it showed before.
                if (user != null) {

                    FirebaseFirestore.getInstance().collection("privaterecipes").document(user.getUid()).collection("recipes").document(recipeServings.getKey()).get()
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null) {

                                            Recipe recipe = task.getResult().toObject(Recipe.class);
                                            if (recipe != null && boundRecipeServings == recipeServings) {
                                            setDetails(recipe.getRecipename(),
                                                    persons + " " + recipeServings.getServings(),
                                                    recipeServings.getTimestamp(),
                                                    locale);
                                            }

                                        }
                                    }

                                }

                            });


                }

            }

        }


    }

    public void setListener(ShoppingListRecipeListener listener) {
        this.listener = listener;
    }

    public void setDetails(String recipeNameStr,String servingsStr, long timestamp, String locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // The locale string is passed to Locale as the language, and that locale's short date
        // style formats the timestamp, read as milliseconds since the epoch, in the device's
        // default time zone.
        DateFormat shortdateformat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(locale));
        date.setText(shortdateformat.format(calendar.getTime()));

        recipeName.setText(recipeNameStr);
        servings.setText(servingsStr);

    }

    public interface ShoppingListRecipeListener {
        void onDeleteClick(View v, int pos);
        void onDeleteLongClick(View v, int pos);
    }
}
