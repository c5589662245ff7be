/*
 * Shows one ingredient statistics row with a photo, a name, a quantity and a sample count, all
 * passed to bind as ready text plus a Storage path. The holder itself is the click listener and is
 * registered only on an inner layout. It hands the adapter position to a StatisticsListener that
 * must be set first, and it does not handle long presses.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class ShoppingListStatisticsViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private CircularImageView photo;
    private TextView name;
    private TextView quantity;
    private TextView samples;
    private StatisticsListener listener;

    public ShoppingListStatisticsViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.item_list_shopping_list_statistics_name);
        samples = (TextView) view.findViewById(R.id.item_list_shopping_list_statistics_samples);
        photo = (CircularImageView) view.findViewById(R.id.item_list_shopping_list_statistics_photo);
        quantity = (TextView) view.findViewById(R.id.item_list_shopping_list_statistics_quantity);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.item_list_shopping_list_statistics_click_view);
        linearLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION if the row is tapped while its
        // adapter position cannot be determined, for example during a pending update, so the
        // listener may receive that value.
        listener.onItemClick(view, getAdapterPosition());
    }

    public interface StatisticsListener {
        void onItemClick(View v, int pos);
    }

    public void setListener(StatisticsListener listener) {
        this.listener = listener;
    }


    /**
     * The caller passes the context on each bind because the holder keeps no context field. Only
     * its application context is given to Glide, so loads follow the application's lifecycle
     * rather than that of one screen.
     */
    public void bind(
            final String s_name,
            String s_quantity,
            String s_samples,
            String ingredientPhoto,
            Context context
            )
    {

        // A null or empty photo path skips loading and clears any image left in a recycled row.
        if (ingredientPhoto == null || ingredientPhoto.isEmpty()) {
            // Clearing through Glide cancels any load still running for the previous item before
            // the drawable is removed.
            GlideApp.with(context.getApplicationContext()).clear(photo);
            photo.setImageDrawable(null);
        }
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

        samples.setText(s_samples);




    }
}
