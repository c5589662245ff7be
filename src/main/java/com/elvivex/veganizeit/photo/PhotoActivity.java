/*
 * Queries the media store once, in onCreate, for the file paths of external images sorted by
 * modification date descending, and keeps them in imagePaths. The anonymous RecyclerView adapter
 * reads that same list for its item count, for binding (Glide loads each path into the holder's
 * image) and for click lookup. So the list must be filled before the adapter is set, and a
 * position always maps to the same query row. A tap passes the path to returnPhoto, which sets the
 * result and finishes.
 */
package com.elvivex.veganizeit.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.glide.GlideApp;
import com.elvivex.veganizeit.viewholder.RecipeThumbnailViewHolder;

import java.util.ArrayList;

/**
 * Lets the user pick a picture already on the device: the media store's images, newest first, in
 * a grid. A tap finishes with the picture's path; the file is not a temporary one.
 */
public class PhotoActivity extends AppCompatActivity {

    /**
     * Filled only in onCreate; the adapter's count, bind and click all index into this list, so
     * they agree on positions.
     */
    private ArrayList<String> imagePaths;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the device locale before any resource is read, so the title
        // and other strings resolve in that language.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        setTitle(R.string.choose_existing_photo);

        imagePaths = new ArrayList<>();
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // The resolver may return null; the list then stays empty and the grid shows no cells.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            // Throws if DATA is missing from the result instead of returning -1, so getString
            // never reads a bad index.
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            while (cursor.moveToNext()) {
                imagePaths.add(cursor.getString(columnIndexData));
            }
            // Closed once every path is copied into the list, since nothing reads the cursor
            // afterwards.
            cursor.close();
        }

        RecyclerView photoGallery = (RecyclerView) findViewById(R.id.photo_gallery);
        // Three columns match the cell height set in onCreateViewHolder: on a 1080 px wide screen
        // each cell is 360 px wide and high.
        photoGallery.setLayoutManager(new GridLayoutManager(this, 3));
        photoGallery.setAdapter(new RecyclerView.Adapter<RecipeThumbnailViewHolder>() {
            @Override
            public int getItemCount() {
                return imagePaths.size();
            }

            @Override
            public RecipeThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
                // Square cells, three to a row.
                view.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 3;
                RecipeThumbnailViewHolder holder = new RecipeThumbnailViewHolder(view);
                holder.setListener(new RecipeThumbnailViewHolder.ImageItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The holder reports the adapter position, which is also the index into
                        // imagePaths used for binding.
                        returnPhoto(imagePaths.get(position));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecipeThumbnailViewHolder holder, int position) {
                // Glide loads the file path asynchronously and ties the request to this activity's
                // lifecycle.
                GlideApp.with(PhotoActivity.this).load(imagePaths.get(position)).into(holder.image);
            }
        });
    }

    private void returnPhoto(String path) {
        Intent data = new Intent();
        data.putExtra("com.elvivex.veganizeit.photo_for_recipe_draft_key", path);
        // false marks a user's existing picture, in contrast to the true that PhotoTakeActivity
        // sends for its cache file.
        data.putExtra("com.elvivex.veganizeit.photo_type_key", false);
        setResult(RESULT_OK, data);
        finish();
    }
}
