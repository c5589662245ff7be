/*
 * Binds one shopping list ingredient row with a name, a quantity text, a checked flag and an
 * optional photo path in Firebase Storage. The checkbox and a separate clickable layout each
 * report clicks and long presses to an IngredientListener through four distinct callbacks carrying
 * the adapter position, so the owner can tell a tick from a row tap. setListener must be called
 * before either view is touched.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class ShoppingListIngredientViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private CheckBox checkbox;
    private CircularImageView photo;
    private TextView quantity;
    private IngredientListener listener;
    private Context context;

    public ShoppingListIngredientViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.shopping_list_ingredient_name);
        checkbox = (CheckBox) view.findViewById(R.id.shopping_list_ingredient_checkbox);
        photo = (CircularImageView) view.findViewById(R.id.shopping_list_ingredient_photo);
        quantity = (TextView) view.findViewById(R.id.shopping_list_ingredient_quantity);

        context = view.getContext();

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onCheckClick(v, getAdapterPosition());
            }
        });

        checkbox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                listener.onCheckLongClick(view, getAdapterPosition());
                // Returning true consumes the long press, so onCheckClick does not also fire and
                // the long press does not toggle the box.
                return true;
            }
        });

        // The row callbacks are wired to this inner layout, not to the root item view, which has
        // no listener of its own here.
        LinearLayout clickView = (LinearLayout) view.findViewById(R.id.shopping_list_click_view);

        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRowClick(v, getAdapterPosition());

            }
        });

        clickView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onRowLongClick(v, getAdapterPosition());
                return true;
            }
        });

    }

    public void setListener(IngredientListener listener) {
        this.listener = listener;
    }

    public interface IngredientListener {
        void onCheckClick(View v, int pos);
        void onCheckLongClick(View v, int pos);
        void onRowClick(View v, int pos);
        void onRowLongClick(View v, int pos);
    }//end of IngredientListener

    public void bind(
            String s_name,
            String s_quantity,
            boolean s_ischecked,
            String ingredientPhoto)
    {

        // A null or empty photo path skips loading and clears any image left in a recycled row.
        if (ingredientPhoto == null || ingredientPhoto.isEmpty()) {
            // Clearing through Glide cancels any load still running for the previous item before
            // the drawable is removed.
            GlideApp.with(context.getApplicationContext()).clear(photo);
            photo.setImageDrawable(null);
        }
        // A non-empty path is resolved against the storage root and loaded without a fade, so no
        // animation plays each time a recycled row is rebound.
        if (ingredientPhoto != null) {
            if (!ingredientPhoto.isEmpty()) {
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference pathReference = storage.getReference().child(ingredientPhoto);
                GlideApp.with(context.getApplicationContext())
                        .load(pathReference)
                        .withDontAnimate()
                        .into(photo);
            }
        }

        name.setText(s_name);

        quantity.setText(s_quantity);

        // setChecked does not trigger the checkbox's click listener, so rebinding a row never
        // reports onCheckClick.
        checkbox.setChecked(s_ischecked);

    }


}
