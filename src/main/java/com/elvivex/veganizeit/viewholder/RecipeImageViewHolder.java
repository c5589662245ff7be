/*
 * Shows one recipe image loaded from a URL string. Clicks and long clicks, with the adapter
 * position, go to the listener set by setListener, which must be set before the first tap.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvivex.veganizeit.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class RecipeImageViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    public ImageView image;
    private RecipeImageClickListener listener;

    /**
     * The field is static, so one dontAnimate options object is shared by every holder and applied
     * to every load.
     */
    private static final RequestOptions requestOptions = new RequestOptions().dontAnimate();

    public RecipeImageViewHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.recipe_image);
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
                return true;
            }
        });
    }

    /*
     * Instance of this interface is used to tell click actions in each item of the recycler view
     * */
    public interface RecipeImageClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setListener(RecipeImageClickListener listener) {
        this.listener = listener;
    }

    public void loadImage(String url){
        // Uses the view's own context rather than the application context, so Glide ties the
        // request to the lifecycle of the Activity or Fragment it resolves from that context.
        Glide.with(context).load(url).apply(requestOptions).into(image);
    }
}
