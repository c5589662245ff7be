/*
 * Lists the signed-in user's news from the Realtime Database node "usernews/<uid>" in a vertical
 * list, with an empty-state card shown while there is no data. A tap dispatches on the item's
 * typenews to a detail activity, a dialog or a recipe. A long press offers to delete all news, and
 * an item's delete control removes only that entry. Opening a recipe uses the LatestRecipesFeed
 * entry plus its description node, or else the Firestore recipes document. Meanwhile a wait dialog
 * built in onResume stays up until the detail activity starts or an error dialog appears.
 */
package com.elvivex.veganizeit.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseListAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.NewsItem;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.RecipeDraft;
import com.elvivex.veganizeit.recipes.RecipeDetailActivity;
import com.elvivex.veganizeit.utilities.NewsDetailActivity;
import com.elvivex.veganizeit.viewholder.NewsViewHolder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class NewsFragment extends Fragment {
    /**
     * Points at "usernews/<uid>"; it stays null when no user is signed in.
     */
    private DatabaseReference newsRef;
    private FirebaseListAdapter<NewsItem, NewsViewHolder> adapter;
    /**
     * Holds the application's locale value, not a user id; the text lookups compare against it.
     */
    private String uid;
    /**
     * Built in onResume and null before that; showWaitDialog does nothing while it is null.
     */
    private AlertDialog waitDialog;
    private CardView noDataView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the wait dialog if it is showing before dropping it, and clears the
        // view-scoped fields that onCreateView sets again.
        adapter.cleanup();
        noDataView = null;
        adapter = null;
        newsRef = null;
        hideWaitDialog();
        waitDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ThisApp.getRefWatcher(getActivity()).watch(this);

        uid = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile_news, container, false);
        uid = ((ThisApp)getActivity().getApplication()).getLocale();

        FirebaseAuth currentAuth = FirebaseAuth.getInstance();
        if (currentAuth.getCurrentUser() != null) {
            newsRef = FirebaseDatabase.getInstance().getReference("usernews/" + currentAuth.getCurrentUser().getUid());
        }

        RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.profile_news_recycler);
        // Kept in mManager because the pagination scroll listener below is built from the same
        // layout manager.
        LinearLayoutManager mManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recycler.setLayoutManager(mManager);

        noDataView = (CardView) rootView.findViewById(R.id.news_no_data_available);
        // The empty-state card starts visible and is hidden only when onDataChanged reports data.
        noDataView.setVisibility(View.VISIBLE);

        adapter = new FirebaseListAdapter<NewsItem, NewsViewHolder>(NewsItem.class, R.layout.item_list_news, NewsViewHolder.class, newsRef, 100) {
            @Override
            public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createNewsViewHolder(parent, viewType);
            }

            @Override
            protected void populateViewHolder(NewsViewHolder viewHolder, final NewsItem model, final int position, final DataSnapshot snapshot) {
                bindItem(viewHolder, model, position, snapshot);
            }

            protected void bindItem(final NewsViewHolder viewHolder, final NewsItem recipe, final int position, final DataSnapshot snapshot) {
                viewHolder.bind(uid, recipe);
            }

            @Override
            protected void onDataChanged(boolean isEmpty) {
                if (isEmpty) {
                    if (noDataView != null) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            }

            public NewsViewHolder createNewsViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_news, parent, false);

                NewsViewHolder viewHolder = new NewsViewHolder(view);
                viewHolder.setClickListener(new NewsViewHolder.NewsClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Dispatches on typenews, ignoring case. Admin, update, error and
                        // maintenance open the detail screen with the title and full description.
                        // Comment, recipecreated and favoris open the recipe whose key is in
                        // datanews. Buycontent and newuser show a dialog with the short
                        // description, and freecontent shows one with the full description. Any
                        // other type does nothing.
                        final NewsItem newsItem = adapter.getItem(position);
                        if (newsItem.typenews.equalsIgnoreCase("admin") || newsItem.typenews.equalsIgnoreCase("update") || newsItem.typenews.equalsIgnoreCase("error")||
                                newsItem.typenews.equalsIgnoreCase("maintenance")) {
                            openNewsDetail(getNewsTitle(uid, newsItem), getNewsDescription(uid, newsItem));
                        } else if (newsItem.typenews.equalsIgnoreCase("comment")) {
                            openItem(newsItem.datanews);
                        } else if (newsItem.typenews.equalsIgnoreCase("recipecreated") || newsItem.typenews.equalsIgnoreCase("favoris")) {
                            openItem(newsItem.datanews);
                        } else if (newsItem.typenews.equalsIgnoreCase("buycontent") || newsItem.typenews.equalsIgnoreCase("newuser")) {
                            showDialog(getNewsTitle(uid, newsItem), getNewsShortDescription(uid, newsItem));
                        } else if (newsItem.typenews.equalsIgnoreCase("freecontent")) {
                            showDialog(getNewsTitle(uid, newsItem), getNewsDescription(uid, newsItem));
                        }
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                        // A long press on any entry asks to delete the whole news list, not just
                        // that entry.
                        showDeleteConfirm();
                    }
                });
                viewHolder.setDeleteListener(new NewsViewHolder.NewsClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Removes only the tapped entry's node, found through the adapter by its
                        // position.
                        DatabaseReference ddr = adapter.getItemRef(position);
                        ddr.removeValue();
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                    }
                });

                return viewHolder;
            }
        };

        recycler.setAdapter(adapter);

        recycler.addOnScrollListener(new PaginationScrollListener(mManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                adapter.startListening();
            }
        });

        return rootView;
    }

    /**
     * Follows the same code chain as the badge title lookup: the first matching branch picks the
     * language, English is the fallback, and currentUid must be non-null.
     */
    public String getNewsTitle(String currentUid, final NewsItem newsItem) {
        if (currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getEnglish();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getSpanish();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getFrench();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getItalian();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getPortuguese();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.titlenews.getGerman();
        }
        return newsItem.titlenews.getEnglish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Show a confirmation dialog when clearing all data
     */
    private void showDeleteConfirm() {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_all_items).setTitle(R.string.delete);
        builder.setPositiveButton(R.string.delete_draft_dialog_positive, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Deletes the current user's whole usernews node in one call.
                newsRef.removeValue();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.delete_draft_dialog_negative, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void openNewsDetail(final String title, final String message) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        final Intent newsDetail = new Intent(getActivity(), NewsDetailActivity.class);
        // The title and message travel to NewsDetailActivity as string extras under these keys.
        newsDetail.putExtra("com.elvivex.veganizeitnews_detail_title_key", title);
        newsDetail.putExtra("com.elvivex.veganizeitnews_detail_description_key", message);
        startActivity(newsDetail);
    }

    /**
     * Same chain, returning the full description.
     */
    public String getNewsDescription(String currentUid, final NewsItem newsItem) {
        if (currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getEnglish();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getSpanish();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getFrench();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getItalian();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getPortuguese();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.descriptionnews.getGerman();
        }
        return newsItem.descriptionnews.getEnglish();
    }

    /**
     * Shows the wait dialog, then uses the feed's entry for the key when there is one and loads
     * its description. Otherwise it reads the Firestore document "recipes/<key>", which finishes
     * in recipeLookupListener.
     */
    public void openItem(String key) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        showWaitDialog();
        // A non-null entry from the shared feed skips the Firestore document read.
        RecipeData recipe = LatestRecipesFeed.getInstance().getByKey(key);
        if (recipe != null) {
            loadRecipeDetails(recipe, key);
        }  else {
            FirebaseFirestore.getInstance().collection("recipes").document(key).get()
                    .addOnCompleteListener(recipeLookupListener);
        }
    }

    /**
     * Show a dialog
     */
    public void showDialog(final String title, final String info) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(info).setTitle(title);
        builder.setPositiveButton(R.string.setting_buy_dialog_positive, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same chain, returning the short description used by the buycontent and newuser dialogs.
     */
    public String getNewsShortDescription(String currentUid, final NewsItem newsItem) {
        if (currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getEnglish();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getSpanish();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getFrench();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getItalian();
        } else if (currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getPortuguese();
        } else if (currentUid.equalsIgnoreCase("") || currentUid.equalsIgnoreCase("")) {
            return newsItem.shortdescriptionnews.getGerman();
        }
        return newsItem.shortdescriptionnews.getEnglish();
    }

    /**
     * Handles the Firestore read. An existing document is converted to FullRecipe and opened under
     * its document id, while a failed task or a missing document hides the wait dialog and shows
     * the error dialog.
     */
    OnCompleteListener<DocumentSnapshot> recipeLookupListener = new OnCompleteListener<DocumentSnapshot>() {
        @Override
        public void onComplete(Task<DocumentSnapshot> task) {

            if (task.isSuccessful()) {
                DocumentSnapshot snapshot = task.getResult();
                // toObject maps the document's fields onto FullRecipe; the key passed on is the
                // document id, not one of those fields.
                if (snapshot != null && snapshot.exists()) {

                    FullRecipe refrecipe = snapshot.toObject(FullRecipe.class);
                    openRecipeDetail(refrecipe, snapshot.getId());

                } else {
                    hideWaitDialog();
                    showErrorDialog();
                }
            } else {
                hideWaitDialog();
                showErrorDialog();
            }
        }
    };

    /**
     * Reads "recipesdescription/<key>" once and joins it with the feed entry into a FullRecipe. A
     * missing node, a value that maps to a null draft, or a cancelled read each ends in the error
     * dialog. Calling showWaitDialog again here has no effect when openItem has already shown it.
     */
    private void loadRecipeDetails(final RecipeData recipe, final String key) {
        showWaitDialog();
        DatabaseReference explorekeysRef = FirebaseDatabase.getInstance().getReference("recipesdescription/" + key);
        explorekeysRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null && snapshot.exists()) {
                    RecipeDraft draft = snapshot.getValue(RecipeDraft.class);
                    if (draft != null) {
                        // Built from the feed's RecipeData plus the RecipeDraft read from the
                        // description node.
                        FullRecipe refrecipe = new FullRecipe(recipe, draft);
                        openRecipeDetail(refrecipe, key);
                    } else {
                        hideWaitDialog();
                        showErrorDialog();
                    }
                } else {
                    // Show errors dialog
                    hideWaitDialog();
                    showErrorDialog();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Show errors dialog
                hideWaitDialog();
                showErrorDialog();
            }
        });
    }

    /**
     * The full recipe goes to the application through setCachedRecipe, and the intent carries only
     * the key.
     */
    public void openRecipeDetail(final FullRecipe refrecipe2, final String key) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        ((ThisApp)getActivity().getApplication()).setCachedRecipe(refrecipe2);
        Intent detailActivity = new Intent(getActivity(), RecipeDetailActivity.class);
        detailActivity.putExtra("com.elvivex.veganizeit.keyrefrecipe", key);
        // Hidden only after startActivity, so the wait dialog covers the whole lookup.
        startActivity(detailActivity);
        hideWaitDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && isAdded()) {
            Context context = LocaleHelper.applyDeviceLocale(getActivity());
            TextView data = (TextView) noDataView.findViewById(R.id.news_no_data_available_text);
            data.setText(context.getString(R.string.news_no_media));
            if (waitDialog == null || !waitDialog.isShowing()) {
                createWaitDialog(context.getResources().getString(R.string.caching_information));
            }
        }
    }

    private void showErrorDialog() {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Like the delete prompt, this dialog is not cancelable and closes only through its
        // button.
        builder.setMessage(R.string.setting_contact_form_dialog_error_msg).setTitle(R.string.unexpected_error);
        builder.setPositiveButton(R.string.dialogOkButton, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Does nothing when the dialog is null, as before the first onResume, or when it is already
     * showing, so repeated calls show it once.
     */
    private void showWaitDialog() {
        if (waitDialog != null) {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        }
    }

    private void createWaitDialog(String textString) {
        // Inflated with no parent because the view becomes the dialog's content; the dialog is
        // only built here, and showWaitDialog is what displays it.
        View view = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView infoDetail = (TextView) view.findViewById(R.id.dialog_text_title);
        infoDetail.setText(textString);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        waitDialog = builder.create();
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses only when the dialog exists and is showing, so the error paths and onDestroyView
     * can call it unconditionally.
     */
    private void hideWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }
}
