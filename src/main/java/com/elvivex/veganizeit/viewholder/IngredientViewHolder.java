/*
 * List holder for a selectable ingredient: a name and a checkbox whose clicks and long clicks go
 * to an IngredientClickListener. bind sets both views from the caller's data, and setListener must
 * run before the checkbox is first touched.
 */
package com.elvivex.veganizeit.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvivex.veganizeit.R;

public class IngredientViewHolder extends RecyclerView.ViewHolder {

    public TextView nameView;
    public CheckBox checkBox;
    private IngredientClickListener listener;

    public IngredientViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.ingredient_choose_item_name);
        checkBox = (CheckBox) itemView.findViewById(R.id.ingredient_choose_checkbox);
        // Only the checkbox reacts, and it toggles its own checked state on click. bind later
        // resets that state from the data.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, getAdapterPosition());
            }
        });

        checkBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, getAdapterPosition());
                return true;
            }
        });
    }

    public void setListener(IngredientClickListener listener) {
        this.listener = listener;
    }

    /**
     * The checked state always comes from the caller, so a recycled row doesn't keep another
     * item's tick.
     */
    public void bind(String name, boolean checked) {
        nameView.setText(name);
        checkBox.setChecked(checked);
    }

    /**
     * Receives clicks and long clicks on an item.
     */
    public interface IngredientClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

    }

}
