/*
 * Grid holder for a badge, showing its title in a chosen language and its icon loaded from
 * Firebase Storage. The constructor wires whole-item clicks and long clicks to a
 * BadgeClickListener set through setListener. bindBadge picks the title variant from a language
 * code and loads the icon through Glide.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.BadgeInfo;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class BadgeViewHolder extends RecyclerView.ViewHolder {
    public CircularImageView image;
    public TextView title;
    private Context context;

    /**
     * Stays null until setListener runs, and the click handlers call it without checking.
     */
    private BadgeClickListener listener;

    public BadgeViewHolder(View itemView) {
        super(itemView);
        this.image = (CircularImageView) itemView.findViewById(R.id.badge_item_image);
        this.title = (TextView) itemView.findViewById(R.id.badge_item_title);
        context = itemView.getContext();
        // setListener must run before the first click, because the listener is used without a null
        // check. getAdapterPosition() is passed as the position.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, getAdapterPosition());
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
    }

    public void setListener(BadgeClickListener listener) {
        this.listener = listener;
    }

    /**
     * The language is matched case-insensitively against three-letter codes, with two spellings
     * accepted for French and German. Any other code, for example "jpn", falls back to English. A
     * null language would throw on the first equalsIgnoreCase call.
     */
    public void bindBadge(String language, BadgeInfo mBadgeInfo) {

        if (language.equalsIgnoreCase("eng")) {
            title.setText(mBadgeInfo.titlebadge.getEnglish());
        } else if (language.equalsIgnoreCase("spa")) {
            title.setText(mBadgeInfo.titlebadge.getSpanish());
        } else if (language.equalsIgnoreCase("fre") || language.equalsIgnoreCase("fra")) {
            title.setText(mBadgeInfo.titlebadge.getFrench());
        } else if (language.equalsIgnoreCase("ita")) {
            title.setText(mBadgeInfo.titlebadge.getItalian());
        } else if (language.equalsIgnoreCase("por")) {
            title.setText(mBadgeInfo.titlebadge.getPortuguese());
        } else if (language.equalsIgnoreCase("ger") || language.equalsIgnoreCase("deu")) {
            title.setText(mBadgeInfo.titlebadge.getGerman());
        } else {
            title.setText(mBadgeInfo.titlebadge.getEnglish());
        }

        // thumbanilicon is a path below the storage root, and the image loads without a fade
        // animation.
        StorageReference reference = FirebaseStorage.getInstance().getReference().child(mBadgeInfo.thumbanilicon);
        GlideApp.with(context.getApplicationContext()).load(reference)
                .withDontAnimate()
                .into(image);
    }


    /**
     * Receives clicks and long clicks on an item.
     */
    public interface BadgeClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

}
