/*
 * Grid holder for a draft recipe, showing its title and a thumbnail loaded from Firebase Storage
 * or a built-in placeholder. The constructor routes whole-item clicks and long clicks to a
 * DraftRecipeClickListener, which setListener must supply before the first tap. bind picks the
 * image source from the url and sets the title.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class DraftRecipeViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView titleView;
    private DraftRecipeClickListener listener;
    private Context context;

    public DraftRecipeViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.draft_recipe_item_image);
        titleView = (TextView) itemView.findViewById(R.id.draft_recipe_item_title);
        context = itemView.getContext();

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes getAdapterPosition(), so the listener gets the holder's current adapter
                // position.
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, getAdapterPosition());
                return true;
            }
        });
    }

    public void setListener(DraftRecipeClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty url shows the stew drawable. Otherwise thumbnailVersion becomes the Glide
     * signature, so bumping it forces a fresh load of the same path.
     */
    public void bind(String url, String title, int thumbnailVersion) {

        if (url != null && !url.isEmpty()) {
            StorageReference reference = FirebaseStorage.getInstance().getReference().child(url);
            GlideApp.with(context.getApplicationContext()).load(reference)
                    .withDontAnimate()
                    .withSignature(new ObjectKey(thumbnailVersion))
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.stew);
        }

        titleView.setText(title);
    }

    /**
     * Receives clicks and long clicks on an item.
     */
    public interface DraftRecipeClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

}
