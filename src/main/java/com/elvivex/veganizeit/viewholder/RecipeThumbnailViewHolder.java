package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.RecipeData;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Holder for a single recipe thumbnail. Taps go to onItemClick and long presses to
 * onItemLongClick, so setListener must be called first.
 */
public class RecipeThumbnailViewHolder extends RecyclerView.ViewHolder {

    public ImageView image;
    private ImageItemListener listener;
    private Context context;

    public RecipeThumbnailViewHolder(View itemView) {
        super(itemView);

        image = (ImageView) itemView.findViewById(R.id.recipe_image);

        context = itemView.getContext();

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
                //true so we can consume the event
                return true;
            }
        });

    }

    public void bind(RecipeData recipeData) {

        // Any earlier load is cancelled and the image cleared first, so null data or a missing
        // thumbnail leaves the image empty rather than showing the previous picture.
        GlideApp.with(context.getApplicationContext()).clear(image);
        if (recipeData != null) {

            if (recipeData.getThumbnail() != null && !recipeData.getThumbnail().isEmpty()) {

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference pathReference = storage.getReference().child(recipeData.getThumbnail());

                // The application context keeps the load from being tied to an activity. The photo
                // version is the cache signature, so a changed version reloads the image.
                GlideApp.with(context.getApplicationContext())
                        .load(pathReference)
                        .withDontAnimate()
                        .withSignature(new ObjectKey(Integer.valueOf(recipeData.getPhotoversion())))
                        .into(image);


            }

        }


    }


    public void setListener(ImageItemListener listener) {
        this.listener = listener;
    }


    public interface ImageItemListener {

        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);

    }
}
