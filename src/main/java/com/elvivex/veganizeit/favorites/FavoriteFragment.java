/*
 * Shows the signed-in user's favorite recipes in a staggered grid, fed by a KeyedAdapter over that
 * user's favorites node in Firebase Realtime Database. Each card can open, unfavorite, share or
 * comment on its recipe. Opening a recipe fetches its description and merges it into a FullRecipe
 * cached on the application before the detail screen starts, behind a wait dialog that onResume
 * builds. Sharing downloads the thumbnail to a fixed public file, asks for storage permission when
 * needed, launches a chooser and deletes the file when the chooser returns.
 */
package com.elvivex.veganizeit.favorites;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.KeyedAdapter;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.comments.CommentsActivity;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.elvivex.veganizeit.viewholder.RecipeListViewHolder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;

public class FavoriteFragment extends Fragment {

    /**
     * Key of the last tapped card, set by the image and comment click handlers; openComments reads
     * it, so it must be set before that call.
     */
    public String recipeKey;

    private Context context;
    private ProgressBar progressBar;
    private CardView noDataView;
    private RecyclerView recipeList;
    private KeyedAdapter<RecipeListViewHolder> adapter;
    private FirebaseAnalytics analytics;
    private AlertDialog waitDialog;
    private StaggeredGridLayoutManager layoutManager;
    private DatabaseReference favoritesRef;
    /**
     * Counts failed thumbnail downloads across shareRecipe calls; reset to 0 in onCreateView and
     * when the retries give up.
     */
    private int retryCount;
    /**
     * Locale read from the application in onCreateView; it picks the localized recipe name when
     * binding cards and in the share text.
     */
    private String localeCode;
    /**
     * Recipe from the last shareRecipe call, kept so the permission callback can share it again
     * once the permission is granted.
     */
    private RecipeData pendingRecipe;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the application's ref watcher.
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Maps a screen width in dp to a column count: below 500 gives 1, from 500 up to 750 gives 2,
     * and 750 or more gives 3. For example 411 dp gives 1, 600 gives 2 and 1300 gives 3. Only a
     * NaN width fails every comparison and falls through to the final else, which returns 2.
     */
    public int columnsForWidth(float widthInDp) {
        if (widthInDp < 500) {
            return 1;
        }
        if (widthInDp >= 500 && widthInDp < 750) {
            return 2;
        }
        if (widthInDp >= 750 && widthInDp < 1000) {
            return 3;
        }
        if (widthInDp >= 1000 && widthInDp < 1250) {
            return 3;
        }
        if (widthInDp >= 1250) {
            return 3;
        } else {
            return 2;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        // Read before any card is bound, because bindItem and the share text both use it.
        localeCode = ((ThisApp) getActivity().getApplication()).getLocale();

        retryCount = 0;

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        // The application context is kept until onDestroyView clears it; onCreateViewHolder reads
        // display metrics from it.
        context = getActivity().getApplicationContext();

        progressBar = rootView.findViewById(R.id.favorite_progress_bar);
        noDataView = rootView.findViewById(R.id.favorite_no_data_available);
        // Both start hidden, so a signed-out user sees neither the spinner nor the empty-state
        // card.
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density gives dp: 1080 px at density 2.625 is about 411 dp, which
        // gives one column.
        float widthInDp = displayMetrics.widthPixels / displayMetrics.density;
        int numberOfColumns = columnsForWidth(widthInDp);

        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // The grid, the adapter and the analytics instance are set up only for a signed-in user;
        // otherwise favoritesRef and analytics stay null and the list gets no adapter.
        if (firebaseUser != null) {
            FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
            // Each user's favorites live under their own uid, and the favorite button removes
            // children of this same node.
            favoritesRef = mFirebaseDatabase.getReference("userfavoritesrecipes/" + firebaseUser.getUid());
            layoutManager = new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL);
            recipeList = rootView.findViewById(R.id.recipelist);
            recipeList.setLayoutManager(layoutManager);
            // The empty-state card stays up until the adapter reports that it is waiting for data
            // or that items are ready.
            if (noDataView != null)
                noDataView.setVisibility(View.VISIBLE);
            loadFavorites(favoritesRef);
            // analytics is set only on this signed-in path; the share success callback logs
            // through it.
            analytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3678 is the request code shareRecipe passes when it launches the share chooser.
        if (requestCode == 3678) {
            // Back from the share chooser: remove the temporary shared photo.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Veganized");
            // Same path that shareRecipe downloads into: the Veganized folder under the public
            // Pictures directory.
            File file = new File(dir.getPath() + File.separator + "share-photo.jpg");

            if (file.exists()) {
                // A failed delete is only recorded as an analytics event, and only while the
                // fragment is attached.
                if (!file.delete()) {
                    if ((getActivity() != null) && (isAdded())) {
                        AppUtils.logEvent("photo_erase_impossible",
                                FirebaseAnalytics.getInstance(getActivity().getApplicationContext()));
                    }
                }
            }
        } else {
            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // 45 is the request code shareRecipe passes to requestPermissions. An empty grantResults
        // array is treated the same as a refusal.
        if (requestCode == 45) {
            // Result of the write external storage request made when sharing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: retry sharing the pending recipe.
                shareRecipe(pendingRecipe);
            } else {
                if ((getActivity() != null) && (isAdded())) {
                    // The refusal dialog has a single close button and is shown only while the
                    // fragment is attached to an activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.dialog_permission_refusal_title))
                            .setMessage(getResources().getString(R.string.dialog_permission_refusal_msg_share));
                    builder.setPositiveButton(getResources().getString(R.string.dialog_permission_refusal_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Caches the merged recipe on the application for the detail screen and passes the key as an
     * extra, then dismisses the wait dialog. When the fragment is detached nothing runs, and the
     * dialog is left as it is.
     */
    public void openRecipe(FullRecipe recipe, String key) {
        if ((getActivity() != null) && (isAdded())) {
            ((ThisApp) getActivity().getApplication()).setCachedRecipe(recipe);
            Intent itn = new Intent(getActivity(), RecipeDetailActivity.class);
            itn.putExtra("com.elvivex.veganizeit.keyrefrecipe", key);
            startActivity(itn);
            dismissWaitDialog();
        }
    }

    public void shareRecipe(final RecipeData recipe) {
        // Stored before the permission check so that a later grant can share the same recipe.
        pendingRecipe = recipe;
        if ((getActivity() != null) && (isAdded())) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // With the permission the thumbnail is downloaded and shared; without it, the
            // permission is requested under code 45.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Veganized");
                // Starts as true when the folder already exists, and otherwise takes the mkdirs
                // result; if the folder can't be created the spinner is hidden and nothing is
                // shared.
                boolean success = true;
                if (!dir.exists()) {
                    success = dir.mkdirs();
                }

                if (success) {
                    // Every share writes to this same file name, so each download overwrites the
                    // previous photo.
                    File file = new File(dir.getPath() + File.separator + "share-photo.jpg");

                    // Two URIs point to the same file: the plain file URI is used below Android N,
                    // and from N on the FileProvider content URI is used, because file URIs can't
                    // be handed to other apps there. The authority has to match a provider
                    // declared in the manifest.
                    Uri uri = Uri.parse(file.toURI().toString());
                    final Uri contentUri = FileProvider.getUriForFile(getActivity(),
                            "com.elvivex.veganizeit.fileprovider",
                            file);

                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    // The recipe's thumbnail value is used as a path under the storage root and
                    // downloaded into the file; both callbacks run asynchronously.
                    storage.getReference().child(recipe.getThumbnail()).getFile(file)
                            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    // The download may finish after the fragment is detached, in
                                    // which case nothing is shown or launched.
                                    if ((getActivity() == null) || (!isAdded()))
                                        return;
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);

                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                                    // Both branches send the same type, subject and text; only the
                                    // stream URI and the read-grant flag differ.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        shareIntent.setType("image/jpg");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Veganized");
                                        // The text is the share prefix string, a newline, then the
                                        // recipe name in localeCode.
                                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                                getString(R.string.share_intent_recipe_prefix) + "\n" +
                                                        recipe.getRecipename().retrieveLocaleValue(localeCode));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                        // Lets the receiving app read the content URI.
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Started for a result so that onActivityResult can delete
                                        // the temporary photo when the chooser returns.
                                        startActivityForResult(
                                                Intent.createChooser(shareIntent,
                                                        getString(R.string.share_intent_title_chooser)),
                                                3678);
                                    } else {
                                        shareIntent.setType("image/jpg");
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Veganized");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                                getString(R.string.share_intent_recipe_prefix) + "\n" +
                                                        recipe.getRecipename().retrieveLocaleValue(localeCode));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        startActivityForResult(
                                                Intent.createChooser(shareIntent,
                                                        getString(R.string.share_intent_title_chooser)),
                                                3678);
                                    }
                                    // Log events.
                                    Bundle bundle = new Bundle();
                                    // One analytics event with value 1 per launched share.
                                    bundle.putLong("value", 1);
                                    analytics.logEvent("recipe_share_from_favorite", bundle);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Each failure reruns the whole shareRecipe. Starting from 0, failures
                            // one to three retry (counts 1, 2 and 3), and the fourth failure
                            // (count 4) hides the spinner and resets the counter, so a share makes
                            // at most four download attempts.
                            retryCount++;
                            if (retryCount <= 3) {
                                shareRecipe(recipe);
                            } else {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                retryCount = 0;
                            }
                        }
                    });
                } else {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
            } else {
                // The request uses code 45, which onRequestPermissionsResult checks before it
                // retries the share.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 45);
            }
        }
    }

    /**
     * Delegates straight to showRecipeList with the favorites reference.
     */
    public void loadFavorites(DatabaseReference reference) {
        showRecipeList(reference);
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so callers can call it
     * without checking first.
     */
    private void dismissWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing())
                waitDialog.dismiss();
        }
    }

    /**
     * One generic error dialog covers load, database and description failures. It can't be
     * cancelled, so the user has to press OK, and it is skipped when the fragment is detached.
     */
    private void showErrorDialog() {
        if ((getActivity() != null) && (isAdded())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.setting_contact_form_dialog_error_msg)
                    .setTitle(R.string.unexpected_error);
            builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Reads recipesdescription/key once and merges the list item with the fetched draft into a
     * FullRecipe for openRecipe. A missing node, a failed conversion or a cancelled read each
     * dismiss the wait dialog and show the error dialog.
     */
    private void loadRecipe(final RecipeData recipe, final String key) {
        // The wait dialog is shown, if it has been built, before the asynchronous read starts.
        resumeWaitDialog();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference descRef = database.getReference("recipesdescription/" + key);
        descRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                    // Maps the snapshot onto RecipeDraft; a null result is treated like a missing
                    // node.
                    RecipeDraft draft = dataSnapshot.getValue(RecipeDraft.class);
                    if (draft != null) {
                        openRecipe(new FullRecipe(recipe, draft), key);
                    } else {
                        dismissWaitDialog();
                        showErrorDialog();
                    }
                } else {
                    dismissWaitDialog();
                    showErrorDialog();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissWaitDialog();
                showErrorDialog();
            }
        });
    }

    /**
     * Builds the adapter over the favorites reference and wires its callbacks: onAwaitData swaps
     * the empty card for the spinner, and onItemsReady hides both. It runs only while attached, so
     * noDataView is not null here.
     */
    private void showRecipeList(final DatabaseReference reference) {
        if ((getActivity() != null) && (isAdded())) {
            noDataView.setVisibility(View.VISIBLE);
            adapter = new KeyedAdapter<RecipeListViewHolder>(reference, 15) {
                @Override
                protected void bindItem(RecipeListViewHolder viewHolder, String key, RecipeData item, int position) {
                    viewHolder.bind(item, localeCode);
                }

                @Override
                protected void onDatabaseError(DatabaseError snapshot) {
                    showErrorDialog();
                }

                @Override
                protected void onLoadError(FirebaseFirestoreException e) {
                    showErrorDialog();
                }

                @Override
                protected void onItemsReady() {
                    if (noDataView != null)
                        noDataView.setVisibility(View.GONE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                protected void onLoadRequested() {
                    // More data is requested from the shared LatestRecipesFeed, and only while the
                    // fragment is attached.
                    if ((getActivity() != null) && (isAdded()))
                        LatestRecipesFeed.getInstance().loadMore();
                }

                @Override
                protected void onAwaitData() {
                    if (noDataView != null)
                        noDataView.setVisibility(View.GONE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public RecipeListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list_image,
                                    parent, false);
                    RecipeListViewHolder holder = new RecipeListViewHolder(view);
                    StaggeredGridLayoutManager.LayoutParams layoutParams =
                            (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

                    // The column width is recomputed for each new holder from the current display
                    // metrics, using the same rule as onCreateView.
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    float widthInDp = displayMetrics.widthPixels / displayMetrics.density;
                    int numberOfColumns = columnsForWidth(widthInDp);

                    // Converting dp back to pixels gives widthPixels again.
                    float origWidth = widthInDp * displayMetrics.density;

                    if (numberOfColumns > 1) {
                        // The cast applies to the dimension before it is multiplied. For example,
                        // 1600 px at density 2 is 800 dp, which gives 3 columns; with a 10 px span
                        // the margin is 10 × 6 = 60, and each card is (1600 − 60) / 3 = 513 px
                        // wide.
                        int margin = (int) context.getResources().getDimension(R.dimen.list_span_horizontal) * (numberOfColumns * 2);
                        origWidth = origWidth - margin;
                        // Only a grid of more than one column gets a left margin on each card.
                        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.list_span_horizontal);
                    }

                    int width = (int) (origWidth / numberOfColumns);

                    layoutParams.height = StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = width;

                    ImageView image = holder.itemView.findViewById(R.id.list_recipe_image);

                    // The image is made square, width by width pixels.
                    image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

                    holder.itemView.setLayoutParams(layoutParams);

                    holder.setImageListener(new RecipeListViewHolder.RecipeListClickListener() {
                        @Override
                        public void onItemClick(View childView, int childPosition) {
                            // Shows the wait dialog, remembers the tapped key and fetches the
                            // description; the adapter resolves the position into both the key and
                            // the item.
                            resumeWaitDialog();
                            recipeKey = adapter.getKeyAt(childPosition);
                            loadRecipe(adapter.getItemAt(childPosition), recipeKey);
                        }

                        @Override
                        public void onItemLongClick(View childView, int childPosition) {

                        }
                    });

                    holder.setFavoriteListener(new RecipeListViewHolder.RecipeListClickListener() {
                        @Override
                        public void onItemClick(View childView, int childPosition) {
                            if ((getActivity() != null) && (isAdded())) {
                                String key = adapter.getKeyAt(childPosition);
                                // Deleting the child removes the favorite in the database; the
                                // list itself is not changed here.
                                favoritesRef.child(key).removeValue();
                            }
                        }

                        @Override
                        public void onItemLongClick(View childView, int childPosition) {

                        }
                    });

                    holder.setShareListener(new RecipeListViewHolder.RecipeListClickListener() {
                        @Override
                        public void onItemClick(View childView, int childPosition) {
                            // Shares the tapped item through the same permission, download and
                            // chooser path.
                            shareRecipe(adapter.getItemAt(childPosition));
                        }

                        @Override
                        public void onItemLongClick(View childView, int childPosition) {

                        }
                    });

                    holder.setCommentListener(new RecipeListViewHolder.RecipeListClickListener() {
                        @Override
                        public void onItemClick(View childView, int childPosition) {
                            if ((getActivity() != null) && (isAdded())) {
                                // The key is stored in the field first because openComments reads
                                // it from there.
                                recipeKey = adapter.getKeyAt(childPosition);
                                openComments();
                            }
                        }

                        @Override
                        public void onItemLongClick(View childView, int childPosition) {

                        }
                    });
                    return holder;
                }
            };

            recipeList.setAdapter(adapter);
            // Each load-more signal from the scroll listener reattaches the adapter.
            recipeList.addOnScrollListener(new PaginationScrollListener(layoutManager) {

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    adapter.reattach();
                }
            });
        }
    }

    /**
     * Builds a dialog that can't be cancelled and has a custom message view, but does not show it;
     * resumeWaitDialog shows it later. Any earlier dialog reference is replaced.
     */
    private void showWaitDialog(String message) {
        View titleView = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView titleText = titleView.findViewById(R.id.dialog_text_title);

        titleText.setText(message);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(titleView);
        waitDialog = mBuilder.create();
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the dialog only if it has been built and is hidden; before onResume or after
     * onDestroyView it does nothing.
     */
    private void resumeWaitDialog() {
        if (waitDialog != null) {
            if (!waitDialog.isShowing())
                waitDialog.show();
        }
    }

    /**
     * Opens the comments screen for recipeKey; this method doesn't check attachment itself, so its
     * caller checks.
     */
    public void openComments() {
        Intent itn = new Intent(getActivity(), CommentsActivity.class);
        itn.putExtra("com.elvivex.veganizeit.keyrefrecipe", recipeKey);
        startActivity(itn);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is detached from the list before cleanup. Every view and helper reference is
        // then cleared so the destroyed view isn't held, and the wait dialog is dismissed before
        // its reference is dropped.
        if (recipeList != null) recipeList.setAdapter(null);
        recipeList = null;
        if (adapter != null) adapter.cleanup();
        context = null;
        layoutManager = null;
        analytics = null;
        progressBar = null;
        noDataView = null;
        adapter = null;
        favoritesRef = null;
        dismissWaitDialog();
        waitDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((getActivity() != null) && (isAdded())) {
            // Texts come from a context set to the device locale.
            Context context = LocaleHelper.applyDeviceLocale(getActivity());
            TextView textView = noDataView.findViewById(R.id.favorite_no_data_available_text);
            textView.setText(context.getString(R.string.favorite_no_media));
            // A new wait dialog is built on each resume unless the current one is on screen, so a
            // showing dialog isn't replaced.
            if (waitDialog == null || !waitDialog.isShowing()) {
                showWaitDialog(context.getResources().getString(R.string.caching_information));
            }
        }
    }

}
