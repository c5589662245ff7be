/*
 * Shows one user's created recipes as a grid of square thumbnails, read in pages from
 * "usercreatedrecipes/<uid>" through a KeyedAdapter, and lets the user view or modify a tapped
 * recipe. onCreate reads the uid and column count from the arguments. onCreateView builds the
 * database reference, the grid, the adapter and the scroll paging. onResume builds the wait dialog
 * and sets the empty-state text. A tap runs showActionDialog, then loadRecipe, which reads
 * "recipesdescription/<key>" once and either calls openRecipe or shows an error dialog.
 * selectedAction carries the chosen option across that async read, and onDestroyView releases the
 * views, adapter and dialog.
 */
package com.elvivex.veganizeit.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.KeyedAdapter;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.recipes.ModifyRecipeActivity;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.viewholder.RecipeThumbnailViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

public class ProfileRecipesFragment extends Fragment {

    /**
     * Used only as the tag of the load-more log call.
     */
    private static final String TAG = "d";

    private String userUid;
    /**
     * Serves as both the grid span count and the divisor in the thumbnail size formula.
     */
    private int columns;

    /**
     * Built, but not shown, by showWaitDialog from onResume. loadRecipe shows it, openRecipe or
     * the error paths dismiss it, and onDestroyView drops it.
     */
    private AlertDialog waitDialog;

    private RecyclerView recyclerView;
    private KeyedAdapter<RecipeThumbnailViewHolder> adapter;
    private DatabaseReference reference;
    private CardView noDataCard;
    private ProgressBar progressBar;

    /**
     * Index of the option tapped in the action dialog: 0 means show and any other value means
     * modify. openRecipe reads it only after the async load, so a second tap before the reply
     * arrives overwrites the first choice.
     */
    private int selectedAction;

    /**
     * Does nothing unless getActivity() is non-null and isAdded() holds. The option order here must stay in step
     * with the index check in openRecipe.
     */
    private void showActionDialog(final String key, final RecipeData recipe) {

        if (getActivity() != null && isAdded()) {
            // The array index of each entry is the `which` value the item listener receives.
            final String optios[] = new String[2];
            // Labels come from a context with the device locale applied, not from the fragment's
            // own resources.
            Resources resources = LocaleHelper.applyDeviceLocale(getActivity()).getResources();
            optios[0] = resources.getString(R.string.show_recipe);
            optios[1] = resources.getString(R.string.modify_recipe);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(resources.getString(R.string.choose_action)).setItems(optios, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stored in a field because the choice is only used once the async read in
                    // loadRecipe completes.
                    selectedAction = which;
                    loadRecipe(key, recipe);
                    dialog.dismiss();
                }
            });

            // This button only closes the dialog and starts no load.
            builder.setPositiveButton(resources.getString(R.string.setting_signal_problem_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * The combined FullRecipe is put into ThisApp before the activity starts; only the key travels in
     * the intent.
     */
    private void openRecipe(String key, RecipeData recipeData, RecipeDraft draft) {
        if (getActivity() != null && isAdded()) {
            FullRecipe r = new FullRecipe(recipeData, draft);
            ((ThisApp) getActivity().getApplication()).setCachedRecipe(r);
            Intent intent;
            // 0 (show_recipe) opens the detail screen; 1 (modify_recipe) falls into the else
            // branch.
            if (selectedAction == 0) {
                intent = new Intent(getActivity(), RecipeDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), ModifyRecipeActivity.class);
            }
            intent.putExtra("com.elvivex.veganizeit.keyrefrecipe", key);
            startActivity(intent);
            // The wait dialog stays up until the next activity has been started.
            dismissWaitDialog();
        }
    }

    /**
     * Does nothing when the dialog was never built, was already dropped by onDestroyView, or is
     * hidden.
     */
    private void dismissWaitDialog() {
        if (this.waitDialog != null && this.waitDialog.isShowing()) {
            this.waitDialog.dismiss();
        }
    }

    private void showErrorDialog() {

        if (getActivity() != null && isAdded()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.setting_contact_form_dialog_error_msg).setTitle(R.string.unexpected_error);

            builder.setPositiveButton(R.string.dialogOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            // Not cancelable by back or an outside touch, so only the OK button closes it.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Only builds the dialog. Showing it is left to showWaitDialogIfHidden, which loadRecipe
     * calls.
     */
    private void showWaitDialog(String information) {

        // Inflated with no parent because the AlertDialog supplies its own container.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView title = (TextView) dialoglayout.findViewById(R.id.dialog_text_title);
        title.setText(information);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialoglayout);
        this.waitDialog = builder.create();
        this.waitDialog.setCancelable(false);
        this.waitDialog.setCanceledOnTouchOutside(false);

    }

    private void loadRecipe(final String key, final RecipeData recipe) {
        // If onResume() has not built the dialog yet, the load still goes on, just without one.
        showWaitDialogIfHidden();
        // A single-value read of the recipe's description. Its RecipeDraft is joined with the
        // RecipeData already held by the tapped thumbnail.
        FirebaseDatabase.getInstance().getReference("recipesdescription/" + key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node and a value that fails to convert both end in the same
                // dismiss-then-error path.
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    RecipeDraft draft = dataSnapshot.getValue(RecipeDraft.class);
                    if (draft != null) {
                        openRecipe(key, recipe, draft);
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
                // A cancelled read also closes the wait dialog, so it is never left stuck on
                // screen.
                dismissWaitDialog();
                showErrorDialog();
            }

        });
    }

    /**
     * The isShowing check keeps a second tap from calling show on a dialog that is already
     * visible.
     */
    private void showWaitDialogIfHidden() {
        if (this.waitDialog != null && !waitDialog.isShowing()) {
            this.waitDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        userUid = null;
        // Hands the destroyed fragment to the watcher that ThisApp returns for this activity.
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Needs userUid and columns from onCreate(Bundle) first. A null uid turns the path into
     * "usercreatedrecipes/null" through string concatenation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_recipes, container, false);

        String path = "usercreatedrecipes/" + userUid;
        reference = FirebaseDatabase.getInstance().getReference(path);

        // The same manager is also given to PaginationScrollListener, which needs it to tell how
        // far the list has scrolled.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.profile_recipes);
        noDataCard = (CardView) rootView.findViewById(R.id.recipes_created_no_data_available);
        progressBar = (ProgressBar) rootView.findViewById(R.id.recipes_progress_bar);
        recyclerView.setLayoutManager(manager);
        // The no-data card is visible at first. onAwaitData and onItemsReady change it once the
        // adapter reports progress.
        noDataCard.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Anonymous subclass that supplies view creation, binding, error handling and the
        // view-state callbacks for this screen.
        adapter = new KeyedAdapter(reference, 40) {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return createImageViewHolder(viewGroup, i);
            }

            @Override
            protected void bindItem(RecyclerView.ViewHolder viewHolder, String key, RecipeData item, int returnedPosition) {
                // createImageViewHolder is the only creator of holders here, so the cast always
                // holds.
                bindItem((RecipeThumbnailViewHolder) viewHolder, key, item, returnedPosition);
            }

            protected void bindItem(RecipeThumbnailViewHolder recipeImageViewHolder, String key, RecipeData item, int returnedPosition) {
                recipeImageViewHolder.bind(item);
            }

            @Override
            protected void onDatabaseError(DatabaseError e) {
                // Database errors and load errors both lead to the same generic error dialog.
                showErrorDialog();
            }

            @Override
            protected void onLoadError(FirebaseFirestoreException e) {
                showErrorDialog();
            }

            public RecipeThumbnailViewHolder createImageViewHolder(ViewGroup viewGroup, int i) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grid_image, viewGroup, false);
                // Configuring grid layout parameters.
                RecipeThumbnailViewHolder recipeImageViewHolder = new RecipeThumbnailViewHolder(v);
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams) recipeImageViewHolder.itemView.getLayoutParams();
                DisplayMetrics metrics = ProfileRecipesFragment.this.getResources().getDisplayMetrics();
                // Dividing by density and multiplying it back yields widthPixels as a float.
                float width = metrics.widthPixels / metrics.density * metrics.density;
                // Each card is square, with side (width - 2 × columns × card_span) / columns. For
                // example, with 1080 px, 2 columns and a card_span of 8 px, this gives (1080 - 32)
                // / 2 = 524 px.
                int size = (int) ((width - 2 * columns * (int) ProfileRecipesFragment.this.getResources().getDimension(R.dimen.card_span)) / columns);
                layoutParams.width = size;
                layoutParams.height = size;
                recipeImageViewHolder.itemView.setLayoutParams(layoutParams);
                recipeImageViewHolder.setListener(new RecipeThumbnailViewHolder.ImageItemListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // The key and item are read from the adapter at click time, using the
                        // position the holder reports.
                        showActionDialog(adapter.getKeyAt(position), adapter.getItemAt(position));
                    }

                    // Long clicks are ignored.
                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });


                return recipeImageViewHolder;
            }

            @Override
            protected void onItemsReady() {
                // These views are nulled by onDestroyView(), so the callbacks check before touching them.
                if (noDataCard != null) {
                    noDataCard.setVisibility(View.GONE);
                }

                if (progressBar != null) {
                    // Once items are ready, both the empty card and the spinner are hidden.
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onAwaitData() {
                if (noDataCard != null) {
                    noDataCard.setVisibility(View.GONE);
                }

                if (progressBar != null) {
                    // While data is awaited, the spinner shows and the empty card is hidden.
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onLoadRequested() {
                // Requests for more data are forwarded to the LatestRecipesFeed singleton, not to
                // this adapter's reference.
                LatestRecipesFeed.getInstance().loadMore();
            }

        };

        recyclerView.setAdapter(adapter);

        // Scrolling toward the end triggers adapter.reattach(). The page counts passed to
        // onLoadMore are not used.
        recyclerView.addOnScrollListener(new PaginationScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                Log.e(TAG, "onLoadMore");
                // Fetch new entries from the database
                adapter.reattach();
            }
        });

        return rootView;
    }

    /**
     * Reads the uid and column count from getArguments(); both must be there before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userUid = getArguments().getString("com.elvivex.veganizeit.current_user_uid_key");
        columns = getArguments().getInt("com.elvivex.veganizeit.current_numer_columns_key");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached from the list before cleanup, and fields are nulled afterwards
        // so late adapter callbacks find null views.
        recyclerView.setAdapter(null);
        recyclerView = null;
        adapter.cleanup();
        reference = null;
        adapter = null;
        noDataCard = null;
        // Dismissed before the reference is cleared, so a showing dialog is not left on screen
        // without an owner.
        dismissWaitDialog();
        waitDialog = null;
        progressBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && isAdded()) {
            Context contextLocale = LocaleHelper.applyDeviceLocale(getActivity());
            String text = contextLocale.getString(R.string.recipes_created_no_media);
            // noDataCard was set in onCreateView, which runs before onResume.
            TextView view = noDataCard.findViewById(R.id.recipes_created_no_data_available_text);
            view.setText(text);

            // A new dialog replaces any hidden one on each resume; a dialog already showing is
            // kept.
            if (waitDialog == null || !waitDialog.isShowing()) {
                showWaitDialog(contextLocale.getResources().getString(R.string.caching_information));
            }

        }
    }
}
