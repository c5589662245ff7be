/*
 * Binds one recipe card with a title for the given locale and the full-size photo from Firebase
 * Storage. The photo version is the Glide signature, so a new version is fetched again. The image,
 * favorite, share and comment controls each report clicks and long clicks, with the adapter
 * position, to their own listener. Each listener must be set through its setter before that
 * control is tapped. Taps on the card outside these four controls are not handled here.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.RecipeData;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class RecipeListViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView titleText;
    public ImageButton favoriteButton, shareButton, commentButton;
    private Context context;
    private RecipeListClickListener imageListener, favoriteListener, shareListener, commentListener;

    public RecipeListViewHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.list_recipe_image);
        titleText = itemView.findViewById(R.id.list_text_title);
        favoriteButton = itemView.findViewById(R.id.favoriteImageButton);
        shareButton = itemView.findViewById(R.id.shareImageButton);
        commentButton = itemView.findViewById(R.id.commentImageButton);

        context = itemView.getContext();

        // Only the image is clickable here, not the whole item view as in the other holders.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can return NO_POSITION (-1) while the item is being removed
                // or awaits layout.
                imageListener.onItemClick(view, getAdapterPosition());
            }
        });
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                imageListener.onItemLongClick(view, getAdapterPosition());
                // Returning true consumes the long press, so the control does not also deliver a
                // click.
                return true;
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteListener.onItemClick(view, getAdapterPosition());
            }
        });
        favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                favoriteListener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareListener.onItemClick(view, getAdapterPosition());
            }
        });
        shareButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                shareListener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentListener.onItemClick(view, getAdapterPosition());
            }
        });
        commentButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                commentListener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
        });
    }

    public void bind(RecipeData recipe, String locale){
        // recipe and the object returned by getRecipename() must be non-null.
        titleText.setText(recipe.getRecipename().retrieveLocaleValue(locale));

        // getFullsize() must return a non-null path for child(). This card loads the full-size
        // image, while the planning row loads the thumbnail.
        StorageReference imageref = FirebaseStorage.getInstance().getReference().child(recipe.getFullsize());
        GlideApp.with(context.getApplicationContext()).load(imageref).withDontAnimate()
                .withSignature(new ObjectKey(recipe.getPhotoversion())).into(image);
    }

    public void setImageListener(RecipeListClickListener listener) {
        this.imageListener = listener;
    }

    public void setFavoriteListener(RecipeListClickListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setShareListener(RecipeListClickListener shareListener) {
        this.shareListener = shareListener;
    }

    public void setCommentListener(RecipeListClickListener commentListener) {
        this.commentListener = commentListener;
    }

    /*
     * Instance of this interface is used to tell click actions in each item of the recycler view
     * */
    public interface RecipeListClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
