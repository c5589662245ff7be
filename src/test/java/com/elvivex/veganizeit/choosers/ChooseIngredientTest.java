/*
 * Exercises the ingredient chooser, opened straight from the main activity. A search narrows the
 * list to a single row, and ticking that row opens a quantity dialog with a text field and a unit
 * spinner. The floating button then ends the screen. One test reads back the JSON list returned in
 * the result intent. The other checks that confirming an empty quantity does not dismiss the
 * dialog.
 */
package com.elvivex.veganizeit.choosers;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.model.IngredientQuantity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseIngredientTest {
    private ChooseIngredientActivity chooser;

    @Before
    public void openTheChooser() {
        MainActivity main = Launch.main();
        // Built from a plain intent with no extras. The looper is then idled so the list is loaded
        // before any search runs.
        chooser = Robolectric.buildActivity(ChooseIngredientActivity.class, new Intent(main, ChooseIngredientActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Searches the list, ticks the one row left and returns the quantity dialog it opens. */
    private AlertDialog pick(String query) {
        Toolbar toolbar = chooser.findViewById(R.id.choose_ingredient_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.choose_ingredient_action_search).getActionView()).setQuery(query, false);
        // Idling lets the filtering started by setQuery finish before the adapter count is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = chooser.findViewById(R.id.choose_ingredients_list);
        // A detached RecyclerView binds no view holders until it is measured and laid out. Without
        // this, findViewHolderForAdapterPosition(0) would return null. The 480 by 800 box only
        // needs room for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Each query used here must match exactly one ingredient, so position 0 is the intended
        // row.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ingredient_choose_checkbox).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSearchedIngredientReturnsWithItsQuantityAndUnit() throws Exception {
        // The quantity 1,5 uses a comma decimal and comes back as 1.5. Spinner position 2 comes
        // back unchanged as ingredientunity.
        AlertDialog dialog = pick("spin");
        ((EditText) dialog.findViewById(R.id.enter_textspinner_dialog_text)).setText("1,5");
        ((Spinner) dialog.findViewById(R.id.enter_textspinner_dialog_spinner)).setSelection(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        chooser.findViewById(R.id.fab_choose_ingredient).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result extra holds a JSON array string; here it holds one object for the single
        // ticked ingredient. That object is rebuilt with the JSONObject constructor of
        // IngredientQuantity.
        JSONArray result = new JSONArray(shadowOf(chooser).getResultIntent().getStringExtra("com.elvivex.veganizeit.return_ingredientdraft_list_key"));
        assertEquals(1, result.length());
        IngredientQuantity spinach = new IngredientQuantity(result.getJSONObject(0));
        assertEquals("spinach", spinach.ingredientkey);
        assertEquals(1.5, spinach.ingredientquantity, 0);
        assertEquals(2, spinach.ingredientunity);
    }

    @Test
    public void anEmptyQuantityKeepsTheDialogOpen() {
        AlertDialog dialog = pick("tof");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
    }
}
