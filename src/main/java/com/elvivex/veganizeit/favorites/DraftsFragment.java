/*
 * Lists the signed-in user's private recipe drafts and lets the user open, inspect or delete them.
 * The list comes from the application object, which also pushes row events through the
 * PagedQueryListener callbacks. onChanged turns those events into adapter notifications by index,
 * and onDataChanged refreshes the empty-state card. A row's click or long click reads the draft's
 * numeric state to choose between the recipe editor, an info dialog and a delete confirmation, and
 * deletion writes straight to Firestore. The listener is set in onCreateView and cleared in
 * onDestroyView, where the view references are dropped too.
 */
package com.elvivex.veganizeit.favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.PagedQueryList;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.createrecipe.CreateRecipeActivity;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.viewholder.RecipeViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;
import java.util.List;

public class DraftsFragment extends Fragment implements PagedQueryList.PagedQueryListener {
    // UI Components
    private RecyclerView draftList;
    /**
     * Card shown in place of the list when drafts is empty; null once onDestroyView has run.
     */
    private CardView emptyView;

    // adapter
    private List<DocumentSnapshot> drafts;
    /**
     * Reads rows from drafts at bind and click time; it is null before onCreateView has run with a
     * signed-in user, and again after onDestroyView.
     */
    private RecyclerView.Adapter<RecipeViewHolder> draftAdapter;

    /**
     * Builds a dialog titled errorMsg with errorCause as its body. A close button is always added,
     * and when noEdit is true a second button opens draft in the editor.
     */
    private void showDraftDialog(boolean noEdit, String errorCause, String errorMsg, DocumentSnapshot draft) {
        // Each dialog helper returns early when the fragment has no activity or is not added,
        // because the builder needs a live activity context.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorCause).setTitle(errorMsg);
        builder.setPositiveButton(R.string.close_same_recipe_found, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Offer to open the draft in the editor.
        if (noEdit) {
            builder.setNegativeButton(R.string.setting_modify_profile_chage_photo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openRecipeEditor(draft);
                    dialog.dismiss();
                }
            });
        }
        builder.create().show();
    }

    private void showCannotModifyDialog() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cannot_modify_submitted_recipe).setTitle(R.string.recipe_submitted);
        builder.setPositiveButton(R.string.close_same_recipe_found, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showCannotDeleteDialog() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cannot_delete_submitted_recipe).setTitle(R.string.recipe_submitted);
        builder.setPositiveButton(R.string.close_same_recipe_found, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Routes a tap by draft state. States 1 and 2 open the editor, and 3 shows the cannot-modify
     * dialog. State 4 shows the inspection notice with no edit button, 5 shows the rejection cause
     * with an edit button, and any other state does nothing.
     */
    private void handleDraftClick(DocumentSnapshot document) {
        Recipe draft = document.toObject(Recipe.class);
        int recipeState = draft.getState();
        switch (recipeState) {
            case 1:
                openRecipeEditor(document);
                break;
            case 2:
                openRecipeEditor(document);
                break;
            // Cannot be edited
            case 3:
                showCannotModifyDialog();
                break;
            // Warning Dialog: "Cannot edit"
            case 4:
                String errorMsg1 = getString(R.string.recipe_inspection);
                showDraftDialog(false, draft.getErrorcause(), errorMsg1, document);
                break;
            case 5:
                String errorMsg2 = getString(R.string.recipe_rejected);
                showDraftDialog(true, draft.getErrorcause(), errorMsg2, document);
                break;
            default:
        }
    }

    /**
     * Text is read from a device-locale context while the builder uses the activity. The dialog
     * cannot be closed by back or by an outside touch, so only OK dismisses it.
     */
    private void showUnexpectedError() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        Context context = LocaleHelper.applyDeviceLocale(getActivity());
        Resources resources = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(resources.getString(R.string.setting_contact_form_dialog_error_msg))
                .setTitle(resources.getString(R.string.unexpected_error));
        builder.setPositiveButton(resources.getString(R.string.dialogOkButton), new DialogInterface.OnClickListener() {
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

    /**
     * Long-press path: states 1, 2 and 5 ask to confirm deletion, and 3 and 4 show the
     * cannot-delete dialog. With no default branch, any other state does nothing.
     */
    private void showDraftOptions(DocumentSnapshot document) {
        Recipe draft = document.toObject(Recipe.class);
        switch(draft.getState()) {
            case 1:
                confirmDeleteDraft(document);
                break;
            case 2:
                confirmDeleteDraft(document);
                break;
            // cannot delete recipes that have been submitted
            case 3:
                showCannotDeleteDialog();
                break;
            case 4:
                showCannotDeleteDialog();
                break;
            case 5:
                confirmDeleteDraft(document);
                break;
        }
    }

    private void openRecipeEditor(DocumentSnapshot draft) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        Intent intent = new Intent(getActivity(), CreateRecipeActivity.class);
        // The recipe and its document id reach the editor through the application object rather
        // than the intent. A null draft stores new Recipe(true) with a null id, which is what the
        // menu's new action uses.
        if (draft != null) {
            ((ThisApp)getActivity().getApplication()).setCurrentRecipe(draft.toObject(Recipe.class), draft.getId());
        } else {
            // clear draft
            ((ThisApp)getActivity().getApplication()).setCurrentRecipe(new Recipe(true), null);
        }
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getActivity() to reach the application object, so this relies on the fragment still
        // having its activity at this point.
        ThisApp.get(getActivity()).registerFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_add, container, false);

        setHasOptionsMenu(true);

        emptyView = (CardView) rootView.findViewById(R.id.add_no_data_available);

        emptyView.setVisibility(View.GONE);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // Without a signed-in user the list, adapter and listener are never set up, and the empty
        // card stays hidden.
        if (user != null) {
            draftList = (RecyclerView) rootView.findViewById(R.id.add_recipe_draft_list);
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            draftList.setLayoutManager(mLinearLayoutManager);

            // When the application is already listening, its documents are used. Otherwise drafts
            // starts as an empty list that onDataChanged later replaces with the application's
            // documents.
            if (((ThisApp)getActivity().getApplication()).isRecipesListening()) {
                drafts = ((ThisApp)getActivity().getApplication()).getRecipeDocuments();
            } else {
                drafts = new ArrayList<>();
            }

            draftAdapter = new RecyclerView.Adapter<RecipeViewHolder>() {
                @Override
                public RecipeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View itemView =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_private_recipe,
                                    parent,
                                    false);

                    RecipeViewHolder draft = new RecipeViewHolder(itemView);
                    draft.setListener(new RecipeViewHolder.RecipeItemListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // The snapshot is looked up at click time, so it reflects drafts as it
                            // is when the row is tapped.
                            handleDraftClick(drafts.get(position));
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            showDraftOptions(drafts.get(position));
                        }
                    });
                    return draft;
                }

                @Override
                public void onBindViewHolder(RecipeViewHolder holder, int position) {
                    holder.bind(drafts.get(position).toObject(Recipe.class), position);
                }
                @Override
                public int getItemCount() {
                    return drafts != null ? drafts.size() : 0;
                }
            };

            draftList.setAdapter(draftAdapter);
            // notify activity
            ((ThisApp)getActivity().getApplication()).setPagedQueryListener(this);
            // Scroll listener
            draftList.addOnScrollListener(new PaginationScrollListener(mLinearLayoutManager) {
                // page, totalItemsCount and view are ignored; each load-more request asks the
                // application to restart its private recipe query.
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    ((ThisApp)getActivity().getApplication()).restartPrivateRecipes();
                }
            });
            // Sets the card from the initial list; for example, it becomes visible when drafts
            // started as a new empty list.
            updateEmptyView();
        }
        return rootView;
    }

    @Override
    public void onChanged(int type, DocumentSnapshot snapshot, int newIndex, int oldIndex) {
        // Type codes: 0 inserts at newIndex, 1 changes newIndex, 2 removes oldIndex, and 3 moves
        // oldIndex to newIndex. drafts itself is not edited here, so its contents must already
        // match the event. The adapter null checks cover events arriving with no view or no
        // signed-in user.
        switch(type) {
            case 0:
                if (draftAdapter != null) {
                    draftAdapter.notifyItemInserted(newIndex);
                }
                // Only inserts and removals change the row count, so only they can flip the empty
                // card.
                updateEmptyView();
                break;
            case 1:
                if (draftAdapter != null) {
                    draftAdapter.notifyItemChanged(newIndex);
                }
                break;
            case 2:
                if (draftAdapter != null) {
                    draftAdapter.notifyItemRemoved(oldIndex);
                }
                updateEmptyView();
                break;
            case 3:
                if (draftAdapter != null) {
                    draftAdapter.notifyItemMoved(oldIndex, newIndex);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_fragment_toolbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The draft is deleted only from the positive button; the negative button just closes the
     * dialog.
     */
    public void confirmDeleteDraft(final DocumentSnapshot document) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_draft_dialog_msg).setTitle(R.string.delete_draft_dialog_title);
        builder.setPositiveButton(R.string.delete_draft_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDraft(document);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.delete_draft_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.add_fragment_action_new) {
            openRecipeEditor((DocumentSnapshot)null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onQueryError(FirebaseFirestoreException e) {
        // something went wrong
        showUnexpectedError();
    }

    /**
     * Deletes privaterecipes/{user.getUid()}/recipes/{draft id}. Nothing happens when no user is signed
     * in, and the outcome of the delete is not handled here.
     */
    public void deleteDraft(DocumentSnapshot document) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("privaterecipes")
                    .document(user.getUid())
                    .collection("recipes")
                    .document(document.getId())
                    .delete();
        }
    }

    /**
     * Fills an empty drafts list from the application only while the fragment is attached, for
     * example the list created in onCreateView when the application was not yet listening. A
     * non-empty list is kept as it is.
     */
    @Override
    public void onDataChanged() {
        // updating UI
        if (drafts.isEmpty() && getActivity() != null && isAdded()) {
            drafts = ((ThisApp)getActivity().getApplication()).getRecipeDocuments();
        }
        updateEmptyView();
    }

    /**
     * emptyView is null after onDestroyView, so the visibility change is skipped then; drafts must
     * be non-null here.
     */
    public void updateEmptyView() {
        if (drafts.isEmpty()) {
            if ( emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the application's listener so later events no longer reach this fragment, then drops
     * the view and adapter references.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ThisApp)getActivity().getApplication()).setPagedQueryListener((PagedQueryList.PagedQueryListener) null);
        draftList = null;
        emptyView = null;
        draftAdapter = null;
    }

    /**
     * Refreshes every row and the empty card, then resets the empty-card text from a device-locale
     * context so it follows the current device language.
     */
    @Override
    public void onResume() {
        if (getActivity() != null && isAdded()) {
            if (draftAdapter != null) {
                draftAdapter.notifyDataSetChanged();
                updateEmptyView();
            }
            // Apply current locale
            Context ctx = LocaleHelper.applyDeviceLocale(getActivity());
            TextView emptyText = (TextView) emptyView.findViewById(R.id.add_no_data_available_text);
            emptyText.setText(ctx.getString(R.string.add_no_media));
        }
        super.onResume();
    }
}
