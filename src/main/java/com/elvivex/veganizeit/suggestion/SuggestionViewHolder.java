/*
 * Row holder for search-autocomplete suggestions, with three ways to fill one row: a tag with its
 * use count, a category, or a title with an image from Firebase Storage. Each bind method writes
 * into the same title TextView and circular image, and the type is passed on to the base holder.
 */
package com.elvivex.veganizeit.suggestion;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivex.circularimageview.CircularImageView;
import com.elvivex.searchautocompleteview.SearchAutoCompleteView;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.model.ValueCount;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class SuggestionViewHolder extends SearchAutoCompleteView.ViewHolder {

    private CircularImageView image;
    private TextView title;
    private Context context;

    public SuggestionViewHolder(View itemView, int type) {
        super(itemView, type);
        // The view's context is kept for string lookups and for reaching the application context
        // that Glide uses.
        this.context = itemView.getContext();
        image = (CircularImageView) itemView.findViewById(R.id.item_image);
        title = (TextView) itemView.findViewById(R.id.item_first_line);
    }

    public void bindTag(ValueCount valueCount) {
        // The title is the tag value, a line break, then the used_times template filled with the
        // count. For example, a value "soup" with count 7 gives "soup", a newline, and used_times
        // formatted with 7.
        String text = valueCount.getValue()
                + System.getProperty("line.separator")
                + String.format(context.getString(R.string.used_times), valueCount.getCount());
        title.setText(text);
        // Small icons are centered without scaling up.
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageResource(R.drawable.ic_hashtag_grey_18dp);
    }

    public void bindCategory(String category) {
        String text = category + System.getProperty("line.separator") + context.getString(R.string.categories);
        title.setText(text);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageResource(R.drawable.ic_categories_grey_18dp);
    }

    /**
     * A null title keeps the current text, and a null or empty path skips loading, leaving the
     * current image.
     */
    public void bindImage(String path, long timestamp, String titleNew) {
        if (titleNew != null) {
            title.setText(titleNew);
        }
        if (path != null && !path.isEmpty()) {
            StorageReference reference = FirebaseStorage.getInstance().getReference().child(path);
            // The timestamp becomes the Glide cache signature, so a new timestamp forces a reload
            // from the same path.
            GlideApp.with(context.getApplicationContext()).load(reference)
                    .withFitCenter()
                    .withSignature(new ObjectKey(timestamp))
                    .into(image);
        }
    }
}
