/*
 * Shows one calendar row with a recipe name and a state text, both passed to bind already
 * formatted, and forwards taps and long presses on the whole row to a CalendarListener along with
 * the row's adapter position. setListener must be called before the row can be touched.
 */
package com.elvivex.veganizeit.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvivex.veganizeit.R;

public class CalendarViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView state;
    private CalendarListener listener;

    public CalendarViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.calendar_list_item_name);
        state = (TextView) view.findViewById(R.id.calendar_list_item_state);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v,getAdapterPosition());
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                listener.onItemLongClick(view, getAdapterPosition());
                // Returning true marks the long press as handled, so no ordinary click follows it.
                return true;
            }
        });


    }



    public interface CalendarListener {

        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);

    }

    public void setListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void bind(String recipeName, String stateStr) {

        name.setText(recipeName);

        state.setText(stateStr);


    }


}
