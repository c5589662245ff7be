/*
 * Fills one recipe row with a picture from Firebase Storage or a bundled fallback, a title, a text
 * for the recipe's numeric state and a shortened review message. Taps and long presses on the
 * whole row go to a RecipeItemListener with the adapter position, so setListener must be called
 * before the row is touched.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.Recipe;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class RecipeViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private ImageView image;
    private TextView title;
    private TextView state;
    private RecipeItemListener listener;
    private TextView rejectedMessage;

    public RecipeViewHolder(View view) {
        super(view);

        context = view.getContext();

        image = (ImageView) view.findViewById(R.id.private_recipe_item_image);
        title = (TextView) view.findViewById(R.id.private_recipe_item_title);
        state = (TextView) view.findViewById(R.id.private_recipe_item_state);
        rejectedMessage = (TextView) view.findViewById(R.id.private_recipe_rejected_message);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                listener.onItemLongClick(view, getAdapterPosition());
                // Consuming the long press keeps a click from firing after it.
                return true;
            }
        });

    }


    /**
     * position is used only to build a fallback title when the recipe has no name.
     */
    public void bind(Recipe recipe, int position) {

        if (recipe.getFullsize() != null && !recipe.getFullsize().isEmpty()) {

            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference pathReference = storage.getReference().child(recipe.getFullsize());

            // The photo version is the Glide cache signature, so raising it after a new upload
            // loads the new picture instead of the cached one for the same path.
            GlideApp.with(context.getApplicationContext())
                    .load(pathReference)
                    .withDontAnimate()
                    .withSignature(new ObjectKey(Integer.valueOf(recipe.getPhotoversion())))
                    .into(image);


        } else {
            image.setImageResource(R.drawable.stew);
        }

        if (recipe.getRecipename() != null && !recipe.getRecipename().isEmpty()) {
            title.setText(recipe.getRecipename());
        } else {
            // An unnamed recipe gets the recipe label, a colon and the position, so row 3 reads as
            // the label followed by ": 3".
            String firstpart = context.getResources().getString(R.string.recipe)+": ";
            String full = firstpart + String.valueOf(position);
            title.setText(full);
        }


        // State codes 1 to 5 map to the draft, private, submitted, inspection and rejected texts;
        // any other value matches no case, and the state text is not set.
        switch (recipe.getState()) {
            case 1:
                state.setText(context.getResources().getString(R.string.draft_recipe));
                break;
            case 2:
                state.setText(context.getResources().getString(R.string.private_recipe));
                break;
            case 3:
                state.setText(context.getResources().getString(R.string.recipe_submitted));
                break;
            case 4:
                state.setText(context.getResources().getString(R.string.recipe_inspection));
                break;
            case 5:
                state.setText(context.getResources().getString(R.string.recipe_rejected));
                break;
        }


        // Submitted, inspected and rejected recipes show their error cause cut to at most 57
        // characters, so a 60-character cause keeps characters 0 to 56. Every other state clears
        // the message so a recycled row shows none.
        if (recipe.getState() == 3 || recipe.getState() == 4 || recipe.getState() == 5) {
            if (recipe.getErrorcause().length() <= 57) {
                rejectedMessage.setText(recipe.getErrorcause());
            } else {
                rejectedMessage.setText(recipe.getErrorcause().substring(0, 57));
            }

        } else {
            rejectedMessage.setText("");
        }


    }

    public void setListener(RecipeItemListener listener) {
        this.listener = listener;
    }

    public interface RecipeItemListener {

        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);

    }



}
