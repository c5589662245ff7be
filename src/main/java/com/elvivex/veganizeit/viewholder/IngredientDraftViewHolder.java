/*
 * Shows one draft ingredient as a name line and a quantity line. Clicks and long clicks, with the
 * adapter position, go to the listener set by setListener, which must be set before the first tap.
 */
package com.elvivex.veganizeit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvivex.veganizeit.R;

public class IngredientDraftViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private IngredientDraftClickListener listener;
    public TextView nameText, servingsText;

    public IngredientDraftViewHolder(View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.ingredient_draft_item_name);
        servingsText = itemView.findViewById(R.id.ingredient_draft_item_servings);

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
    public interface IngredientDraftClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setListener(IngredientDraftClickListener listener) {
        this.listener = listener;
    }

    /**
     * All three arguments are shown as given. For example, foodname "Rice", quantity "200" and
     * unity "g" give "Rice" and "<quantity label>: 200 g", where the label is the
     * hint_ingredient_quantity string.
     */
    public void bind(String foodname, String quantity, String unity){
        nameText.setText(foodname);
        String servings_text = context.getResources().getString(R.string.hint_ingredient_quantity) + ": " + quantity + " " + unity;
        servingsText.setText(servings_text);
    }
}
