/*
 * Lists the device's images from the media store, newest first, in a grid of square cells and
 * shows the chosen one in a large preview that the user can turn in 90-degree steps. On upload it
 * shrinks, center-crops, rotates and JPEG-compresses that image and stores it in Firebase Storage
 * under the signed-in user's uid. onCreate fills imagePaths and preselects the first path, a grid
 * tap replaces selectedPath and resets rotation, and uploadProfileImage reads both along with
 * profileImageVersion. On success the app's public profile gets the storage path and the new
 * version, is synced, and the activity finishes; on failure an analytics event is logged and an
 * error dialog shown.
 */
package com.elvivex.veganizeit.choosers;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.UserProfile;
import com.elvivex.veganizeit.viewholder.RecipeImageViewHolder;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ChooseProfileImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Path of the image now in the preview. It is set to the newest image in onCreate, replaced on
     * each grid tap and decoded by uploadProfileImage.
     */
    private String selectedPath;
    private Context context;
    private RecyclerView photoGallery;
    private ImageView galleryThumbnail;
    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private ArrayList<String> imagePaths;
    private int spanCount;
    private ProgressBar progressBar;
    /**
     * Total degrees applied to the preview. It is never wrapped, so four taps give 360 and it
     * keeps growing; any nonzero value makes the upload rotate the pixels.
     */
    private int rotation;
    /**
     * Loaded from the public profile in onCreate and raised by one before each upload starts, so
     * it stays raised even if that upload fails.
     */
    private int profileImageVersion;

    /**
     * Builds a new rotated bitmap with filtering on; the source bitmap is left as it is.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns early on a finishing activity, because a dialog shown on a window that is going away
     * can fail. The dialog cannot be cancelled, so only its button closes it.
     */
    private void showErrorDialog() {
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_ecounter_unexpected_error_profile_image)
                .setTitle(R.string.unexpected_error);

        builder.setPositiveButton(R.string.setting_buy_nutrient_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Callers pass the width in dp, computed as pixels divided by density. Widths below 720 give 3
     * columns, 720 through 1080 give 4 and above 1080 give 5; for example, 411 dp gives 3 and 1100
     * gives 5. The last return is reached only for NaN.
     */
    public int spanCountForWidth(float widthPx) {
        if (widthPx < 480) {
            return 3;

        } else if (widthPx >= 480 && widthPx < 600) {
            return 3;

        } else if (widthPx >= 600 && widthPx < 720) {
            return 3;

        } else if (widthPx >= 720 && widthPx < 840) {
            return 4;

        } else if (widthPx >= 840 && widthPx < 960) {
            return 4;

        } else if (widthPx >= 960 && widthPx <= 1080) {
            return 4;

        } else if (widthPx > 1080 && widthPx < 1200) {
            return 5;

        } else if (widthPx >= 1200) {
            return 5;
        }

        return 3;
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so this activity's resources resolve through
        // the returned context.
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Only the view is turned here; the bitmap itself is rotated later, in uploadProfileImage.
     */
    public void rotatePhoto() {
        rotation = rotation + 90;
        galleryThumbnail.setRotation(rotation);
    }

    public void uploadProfileImage() {

        //Mostrar progress bar
        progressBar.bringToFront();
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }

        // With no signed-in user nothing is uploaded and the bar is hidden again in the else
        // branch.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null){

            //Redimensionar imagen
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels; w is the
            // shorter side. For an undecodable file the later decode yields null, extractThumbnail
            // passes the null through, and the null check below shows the error dialog.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedPath, bmOptions);
            int w = Math.min(bmOptions.outWidth, bmOptions.outHeight);

            bmOptions.inJustDecodeBounds = false;
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap finalbitmap;
            // Images whose shorter side is under 400 keep their full resolution and are only
            // cropped to a centered w-by-w square.
            if (w < 400) {
                Bitmap tempbitmap = BitmapFactory.decodeFile(selectedPath, bmOptions);
                finalbitmap = ThumbnailUtils.extractThumbnail(tempbitmap, w, w, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            } else {
                // The decoder rounds inSampleSize down to a power of two, and the decrement keeps
                // the decoded shorter side at 400 or more. Example: w=1800 gives 4, decremented to
                // 3, applied as 2, so the decoded shorter side is 900 before it is cropped and
                // scaled to 400x400. Any w from 400 to 799 decodes at full size.
                int scaleSize = w / 400;
                bmOptions.inSampleSize = scaleSize;
                if (bmOptions.inSampleSize <= 1) {
                    bmOptions.inSampleSize = 1;

                } else {
                    bmOptions.inSampleSize --;
                }

                Bitmap tempbitmap = BitmapFactory.decodeFile(selectedPath, bmOptions);
                finalbitmap = ThumbnailUtils.extractThumbnail(tempbitmap, 400, 400, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }

            if (finalbitmap == null) {
                progressBar.setVisibility(View.GONE);
                showErrorDialog();
                return;
            }

            //Codificar imagen
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //Si el usuario giró la foto, rotarla, sino solo comprimirla
            if(rotation != 0){
                // The preview rotation was only a view property, so the pixels are turned here
                // before JPEG compression at quality 80.
                Bitmap image = rotateBitmap(finalbitmap, rotation);
                image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                image.recycle();

            } else {
                finalbitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                finalbitmap.recycle();
            }

            // Wraps to 1 instead of overflowing. Every upload writes to the same
            // thumbnailProfile/<uid>.jpg object, so this number is what differs between uploads.
            if(profileImageVersion == Integer.MAX_VALUE){
                profileImageVersion = 1;

            } else {
                profileImageVersion = profileImageVersion + 1;
            }

            //Guardar imagen en firebase storage
            FirebaseStorage.getInstance().getReference().child("thumbnailProfile").child(user.getUid() + ".jpg").putBytes(baos.toByteArray()).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Failure path: logs the event, hides the bar and keeps the activity open, so
                    // the user can try again.
                    AppUtils.logEvent("problem_loading_profile_img", FirebaseAnalytics.getInstance(getApplicationContext()));

                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }

                    showErrorDialog();

                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    //Establecer URL publica del perfil
                    UserProfile up = ((ThisApp) getApplication()).getUserPublic();
                    // Stores the relative storage path, not a download URL, together with the new
                    // version, then saves the profile to the app and syncs it before finishing.
                    up.photoUrl = "thumbnailProfile/" + user.getUid() + ".jpg";
                    up.profileimageversion = profileImageVersion;
                    ((ThisApp)getApplication()).setUserPublic(up);
                    ((ThisApp) getApplication()).syncPublicProfile(true);

                    //Ocultar progress bar
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    //Terminar activity
                    finish();
                }
            });

        } else {
            // Reached only without a signed-in user.
            progressBar.setVisibility(View.GONE);
        }
    }

    public RecyclerView.Adapter createAdapter() {

        // The adapter reads the activity's imagePaths directly; the count treats null as empty
        // because onDestroy nulls that list.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<RecipeImageViewHolder>() {
            @Override
            public int getItemCount() {
                return imagePaths != null ? imagePaths.size() : 0;
            }

            @Override
            public RecipeImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItem(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecipeImageViewHolder holder, int position) {
                bindItem(holder, position);
            }

            public void bindItem(RecipeImageViewHolder holder, int position) {
                holder.loadImage(imagePaths.get(position));
            }

            public RecipeImageViewHolder createItem(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
                RecipeImageViewHolder holder = new RecipeImageViewHolder(view);

                // This cast relies on the grid using StaggeredGridLayoutManager, which onCreate
                // sets before attaching the adapter.
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

                DisplayMetrics dm = getResources().getDisplayMetrics();
                float dpWidth = dm.widthPixels / dm.density;
                int spanCount = spanCountForWidth(dpWidth);

                int cardSpan = (int) getResources().getDimension(R.dimen.card_span);
                // dpWidth times density is back in pixels; each column loses twice card_span for
                // margins. Example: 1080 px at density 2.625 is 411 dp, so 3 columns; with
                // card_span of 8 px that gives (1080 - 48) / 3 = 344 px per cell.
                float spacingPx = dpWidth * dm.density - (spanCount * 2 * cardSpan);

                lp.width = (int) (spacingPx / spanCount);
                // Height equals width, so each cell is square.
                lp.height = lp.width;

                holder.itemView.setLayoutParams(lp);

                holder.setListener(new RecipeImageViewHolder.RecipeImageClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        //Resetear rotacion
                        rotation = 0;
                        galleryThumbnail.setRotation(rotation);

                        //Obtener imagen
                        RequestOptions requestOptions = new RequestOptions().dontAnimate();
                        // selectedPath changes together with the preview, so the upload always
                        // uses the image on screen.
                        selectedPath = imagePaths.get(position);
                        Glide.with(context)
                                .load(imagePaths.get(position))
                                .apply(requestOptions)
                                .into(galleryThumbnail);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });

                return holder;
            }
        };

        return adapter;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch(id){
            // Both floating buttons share this listener; the rotate case is last, so it needs no
            // break.
            case R.id.choose_profile_image_fab_choose_photo:
                uploadProfileImage();
                break;

            case R.id.choose_profile_rotate_photo:
                rotatePhoto();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_profile_image);

        Toolbar toolbar = findViewById(R.id.activity_targetintake_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_choose_profile_image));
        }

        context = getApplicationContext();

        galleryThumbnail = findViewById(R.id.choose_profile_image_gallery_thumbnail);
        FloatingActionButton fabChoosePhoto = findViewById(R.id.choose_profile_image_fab_choose_photo);
        FloatingActionButton fabRotatePhoto = findViewById(R.id.choose_profile_rotate_photo);
        photoGallery = findViewById(R.id.choose_profile_image_photo_gallery);
        progressBar = findViewById(R.id.choose_profile_progress_bar);
        rotation = 0;

        progressBar.setVisibility(View.GONE);

        imagePaths = new ArrayList<>();

        fabChoosePhoto.setOnClickListener(this);
        fabRotatePhoto.setOnClickListener(this);

        //Obtener version de la imagen
        profileImageVersion = ((ThisApp)getApplication()).getUserPublic().profileimageversion;

        //Obtener instancia de firebase auth
        FirebaseAuth.getInstance();

        Uri allImagesuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // DATA holds the file path passed to Glide and BitmapFactory. Sorting by modification date
        // descending makes index 0 the newest image, which is preselected below.
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED};
        Cursor cursor = this.getContentResolver().query(allImagesuri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        if (cursor != null) {
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            // Every row adds one path, so grid positions match cursor order.
            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(columnIndexData);
                imagePaths.add(absolutePathOfImage);
            }

            cursor.close();
        }

        // With no images the preview, upload button and grid are hidden and a no-data message is
        // shown; the rotate button stays visible.
        if(imagePaths != null && imagePaths.size() > 0){
            //Fill main Image
            RequestOptions requestOptions = new RequestOptions().dontAnimate();

            Glide.with(ChooseProfileImageActivity.this)
                    .load(imagePaths.get(0))
                    .apply(requestOptions)
                    .into(galleryThumbnail);

            selectedPath = imagePaths.get(0);

            //Calcular tamaño de recycler view segun columnas
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float dpWidth = dm.widthPixels / dm.density;
            spanCount = spanCountForWidth(dpWidth);

            // The column count comes from the same width rule that createAdapter uses to size each
            // cell, so the cells fill the row.
            layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            photoGallery.setLayoutManager(layoutManager);
            adapter = createAdapter();
            photoGallery.setAdapter(adapter);

            findViewById(R.id.choose_profile_image_medias_no_data_available).setVisibility(View.GONE);

        } else {
            findViewById(R.id.choose_profile_image_medias_no_data_available).setVisibility(View.VISIBLE);
            galleryThumbnail.setVisibility(View.GONE);
            fabChoosePhoto.setVisibility(View.GONE);
            photoGallery.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Liberar los campos
        galleryThumbnail = null;
        photoGallery = null;
        adapter = null;
        layoutManager = null;
        context = null;
        progressBar = null;

        // The list is emptied and released only when it holds items; an empty list is kept as it
        // is.
        if (imagePaths != null && !imagePaths.isEmpty()) {
            imagePaths.clear();
            imagePaths.trimToSize();
            imagePaths = null;
        }

        selectedPath = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow simply closes the activity without uploading.
        if (id == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
