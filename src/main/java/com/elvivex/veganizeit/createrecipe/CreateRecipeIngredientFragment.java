/*
 * Manages the ingredient list of the recipe being drafted. When its view is created, it rebuilds
 * the list from the application's current recipe state and shows it in a RecyclerView. The user
 * can then add, view, requantify or delete entries. Adding starts a chooser activity with request
 * code 80, and onActivityResult merges the JSON answer into the list. Tapping a row opens an
 * action menu, and performAction routes the choice. Each change to the list is also passed to the
 * host activity through IngredientListener, which is set in onAttach and cleared in onDetach. The
 * list, view and adapter exist only between onCreateView and onDestroyView.
 */
package com.elvivex.veganizeit.createrecipe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.choosers.ChooseIngredientActivity;
import com.elvivex.veganizeit.model.IngredientQuantity;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.ingredients.IngredientDetailActivity;
import com.elvivex.veganizeit.viewholder.IngredientDraftViewHolder;
import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateRecipeIngredientFragment extends Fragment implements View.OnClickListener
{
    /**
     * Callbacks the host activity must implement so it can mirror every add, quantity change and
     * removal made in this fragment.
     */
    public interface IngredientListener
    {
        void addIngredient(IngredientQuantity ingredient);
        void updateIngredient(IngredientQuantity ingredient);
        void removeIngredient(IngredientQuantity ingredient);
    }

    private RecyclerView ingredientsview;
    private RecyclerView.Adapter ingredientadapter;
    /**
     * Rows shown by the adapter, in display order, so an adapter position is also an index into
     * this list.
     */
    private ArrayList<IngredientQuantity> ingredients;
    public IngredientListener listener;

    /**
     * Unit abbreviations loaded in onCreate; an ingredient's unity value is an index into this
     * array, and the dialog spinner lists them in the same order.
     */
    private String[] unities;
    /**
     * Locale from the application, used to pick the displayed ingredient name.
     */
    private String locale;

    public CreateRecipeIngredientFragment() { }

    /**
     * The action index is the item index clicked in the menu built by showIngredientMenu, so 0, 1
     * and 2 follow that array's order: show, modify quantity, delete.
     */
    private void performAction(int position, int action)
    {
        switch (action)
        {
            case 0:
            {
                showIngredientDetail(position);
                break;
            }
            case 1:
            {
                showQuantityDialog(position);
                break;
            }
            case 2:
            {
                deleteIngredient(position);
                break;
            }
        }
    }

    /**
     * Linear scan by key, used to reject ingredients already in the list.
     */
    private boolean containsIngredient(String ingredientkey)
    {
        for(IngredientQuantity ingredient : ingredients)
        {
            if(ingredient.ingredientkey.equals(ingredientkey)) { return true; }
        }

        return false;
    }

    private void showIngredientMenu(final int position)
    {
        // The menu needs an attached activity for its strings and dialog; if detached, the tap
        // does nothing.
        if(getActivity() != null && isAdded())
        {
            final String[] menu = new String[]{
                    getActivity().getString(R.string.show_ingredient),
                    getActivity().getString(R.string.modify_quantity_unity),
                    getActivity().getString(R.string.delete_ingredient)
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getActivity().getResources().getString(R.string.choose_action))
                    .setItems(menu, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface menuDialog, int which)
                        {
                            performAction(position,which);
                            menuDialog.dismiss();
                        }
                    });

            alertDialog.setPositiveButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface menuDialog, int which)
                {
                    menuDialog.dismiss();
                }
            });

            alertDialog.create().show();
        }
    }

    private void showIngredientDetail(int position)
    {
        if(getActivity() != null && isAdded())
        {
            Intent show = new Intent(getActivity(), IngredientDetailActivity.class);
            // Passes only the ingredient key; the detail activity looks the rest up itself.
            show.putExtra("com.elvivex.veganizeitingredient_detail_for_activity_code",
                    ingredients.get(position).ingredientkey);
            startActivity(show);
        }
    }

    private void showQuantityDialog(final int position)
    {
        if (getActivity() != null && isAdded())
        {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view =
                    layoutInflater.inflate(R.layout.dialog_ingredient_quantity_unity, null, false);

            final EditText quantity =
                    (EditText) view.findViewById(R.id.enter_textspinner_dialog_text);
            final Spinner unity
                    = (Spinner) view.findViewById(R.id.enter_textspinner_dialog_spinner);

            quantity.setHint(getResources().getString(R.string.hint_ingredient_quantity));

            // The spinner is filled from unities in array order, so the selected position read
            // later is a valid unities index.
            ArrayAdapter<String> unityadapter
                    = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
            for(String arrayunity : unities)
            {
                unityadapter.add(arrayunity);
            }

            unity.setAdapter(unityadapter);

            AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());

            alertdialog.setTitle(getResources().getString(R.string.enter_quantity_unity))
                    .setView(view)
                    .setPositiveButton(getResources().getString(R.string.validate), null)
                    .setNegativeButton(getResources().getString(R.string.unsigned_user_comments_dlg_ng),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });

            final AlertDialog dialog = alertdialog.create();
            // The dialog cannot be cancelled by back or an outside touch; it closes only through
            // its buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The positive button is wired here so an empty quantity keeps the dialog open
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // getButton returns the button only after show(), so this override must come after
            // dialog.show(); it replaces the builder's default handler, which would always
            // dismiss.
            positive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!quantity.getText().toString().isEmpty())
                    {
                        double ingredientquantity;
                        // Text such as "1,5" makes Double.valueOf throw; the handler then returns
                        // and leaves the dialog open, while "2.5" parses to 2.5.
                        try
                        {
                            ingredientquantity = Double.valueOf(quantity.getText().toString());
                        }
                        catch (NumberFormatException e)
                        {
                            return;
                        }
                        int ingredientunity = unity.getSelectedItemPosition();
                        String ingredientkey = ingredients.get(position).ingredientkey;
                        // The row is replaced with a new object keeping the key, and the listener
                        // gets a separate instance with the same values.
                        ingredients.set(position, new IngredientQuantity(ingredientkey, ingredientquantity, ingredientunity));
                        listener.updateIngredient(new IngredientQuantity(ingredientkey, ingredientquantity, ingredientunity));
                        ingredientadapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private void deleteIngredient(int position)
    {
        // The listener is told before removal because after remove(position) get(position) would
        // return the next row.
        listener.removeIngredient(ingredients.get(position));
        ingredients.remove(position);
        ingredientadapter.notifyItemRemoved(position);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Gives the destroyed fragment to LeakCanary's watcher, obtained through the application,
        // so it reports if the fragment stays reachable.
        RefWatcher refWatcher = ThisApp.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view   = inflater.inflate(R.layout.fragment_create_recipe_ingredient, container, false);

        view.findViewById(R.id.create_recipe_add_ingredient).setOnClickListener(this);

        // Cached here and read in bindDraft for every row.
        locale = ((ThisApp)getActivity().getApplication()).getLocale();

        ingredientsview = (RecyclerView) view.findViewById(R.id.create_recipe_ingredients);
        ingredientsview.setLayoutManager(new LinearLayoutManager(getActivity()));

        ///Create the list

        ingredients = new ArrayList<>();

        EditText serving    = (EditText) view.findViewById(R.id.create_recipe_servings);
        Recipe state = ((ThisApp)getActivity().getApplication()).getCurrentRecipeState();
        // A state value above 0 means a draft exists, so servings and ingredients are restored;
        // otherwise the list starts empty.
        if(state.getState() > 0)
        {
            // Zero servings leaves the field empty rather than showing 0.
            if(state.getServings() > 0)
            {
                serving.setText(String.valueOf(state.getServings()));
            }

            // Quantity and unity are kept in two maps keyed by ingredient key; rows appear in the
            // quantity map's key iteration order.
            for(String ingredientkey : state.getIngredientsquantity().keySet())
            {
                ingredients.add(new IngredientQuantity(
                        ingredientkey,
                        state.getIngredientsquantity().get(ingredientkey),
                        state.getIngredientsunity().get(ingredientkey)));
            }
        }

        ingredientadapter  = new RecyclerView.Adapter()
        {
            @Override
            public int getItemCount()
            {
                // ingredients is nulled in onDestroyView, so a count of 0 is returned then instead
                // of failing.
                if (ingredients != null) { return ingredients.size(); }
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeview)
            {
                return createDraftViewHolder(parent,typeview);
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                bindDraft((IngredientDraftViewHolder) holder, position);
            }

            public void bindDraft(IngredientDraftViewHolder holder, int position)
            {
                // Row data needs the application for the ingredient's localized name; while
                // detached, the holder is left unbound.
                if(getActivity() != null && isAdded())
                {
                    // Quantity is shown with String.valueOf, so 2.0 displays as "2.0", and the
                    // unit is the abbreviation at the stored index.
                    holder.bind(((ThisApp) getActivity().getApplication())
                            .getIngredient(ingredients.get(position).ingredientkey)
                            .retrieveLocaleName(locale),
                            String.valueOf(ingredients.get(position).ingredientquantity),
                            unities[ingredients.get(position).ingredientunity]);
                }
            }

            /*Se crea este DraftViewHolder*/
            public IngredientDraftViewHolder createDraftViewHolder(ViewGroup parent, int type)
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_ingredient_draft, parent, false);
                IngredientDraftViewHolder holder = new IngredientDraftViewHolder(view);

                // A tap opens the action menu for the holder's reported position; long taps are
                // ignored.
                holder.setListener(new IngredientDraftViewHolder.IngredientDraftClickListener()
                {
                    @Override
                    public void onItemClick(View v, int position) { showIngredientMenu(position); }
                    @Override
                    public void onItemLongClick(View v, int position) { }
                });

                return holder;
            }
        };

        ingredientsview.setAdapter(ingredientadapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent result)
    {
        // Code 80 matches the request started from the add button in onClick.
        if(requestcode == 80)
        {
            if(resultcode == Activity.RESULT_OK)
            {
                String answer
                        = result.getStringExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key");

                ArrayList<IngredientQuantity> new_to_add = new ArrayList<>();

                JSONArray ingredientsarray;

                // An unparseable answer drops the whole result, and the list stays unchanged.
                try { ingredientsarray = new JSONArray(answer); }
                catch (JSONException e) { return; }

                // Entries that fail to parse are logged to Crashlytics and skipped, so the rest
                // are still added.
                for(int i=0;i<ingredientsarray.length();i++)
                {
                    IngredientQuantity ingredient;
                    try { ingredient = new IngredientQuantity(ingredientsarray.getJSONObject(i));
                        new_to_add.add(ingredient); }
                    catch (JSONException ec) { Crashlytics.logException(ec); }
                }

                for(IngredientQuantity ingredient : new_to_add)
                {
                    /* Do not add an existing Ingredient */
                    if(!containsIngredient(ingredient.ingredientkey))
                    {
                        ingredients.add(ingredient);
                        // The row was just appended, so its position is size minus 1.
                        ingredientadapter.notifyItemInserted(ingredients.size() - 1);
                        listener.addIngredient(ingredient);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement IngredientListener; if it does not, a
            // ClassCastException naming the activity is thrown on attach.
            listener = (IngredientListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FragmentCommunicator");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /* We are using the abbreviations */
        unities = getResources().getStringArray(R.array.unities_abbreviation);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Releases the activity reference once the fragment is detached.
        listener = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaching the adapter and dropping the list lets the view hierarchy be released;
        // onCreateView rebuilds both from the application state.
        ingredientsview.setAdapter(null);
        ingredientsview = null;
        ingredientadapter = null;
        if(ingredients != null && !ingredients.isEmpty())
        {
            ingredients.clear();
            ingredients.trimToSize();
        }
        ingredients = null;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // Only the add button uses this listener; its result comes back through
            // onActivityResult with code 80.
            case R.id.create_recipe_add_ingredient:
            {
                Intent startitem = new Intent(getActivity(), ChooseIngredientActivity.class);
                startActivityForResult(startitem, 80);
                break;
            }
        }
    }
}
