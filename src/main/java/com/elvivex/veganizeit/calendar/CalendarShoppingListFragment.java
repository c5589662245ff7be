/*
 * Shows the signed-in user's shopping lists for one calendar month and lets the user move between
 * months, create, open and delete lists. The displayed month lives in displayedCalendar, mirrored
 * in the year and month fields, and each change goes through showMonthTitle and then loadMonth.
 * loadMonth points listQuery at the Realtime Database node for that user and month, and
 * setupAdapter builds a FirebaseListAdapter on that query. Item taps open ShoppingListActivity,
 * long taps delete after a confirmation, and the options menu creates a list or opens statistics.
 * onDestroyView releases the adapter and drops every view and state reference.
 */
package com.elvivex.veganizeit.calendar;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.firebase.FirebaseListAdapter;
import com.elvivex.veganizeit.firebase.PaginationScrollListener;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.ShoppingList;
import com.elvivex.veganizeit.statistics.StatisticsShoppingListActivity;
import com.elvivex.veganizeit.viewholder.CalendarViewHolder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;

public class CalendarShoppingListFragment extends Fragment implements View.OnClickListener{

    private CardView noDataCard;
    private TextView noDataText;
    private RecyclerView recyclerView;
    private DatabaseReference listQuery;
    private FirebaseListAdapter<ShoppingList, CalendarViewHolder> listAdapter;
    private LinearLayoutManager layoutManager;
    private AlertDialog waitDialog;
    private ImageButton previousMonthButton;
    private ImageButton nextMonthButton;
    private TextView monthTitle;
    /**
     * Holds the month on screen; only the arrow buttons move it, and year and month are re-read
     * from it after each move.
     */
    private Calendar displayedCalendar;
    private Calendar todayCalendar;
    private Context context;
    /**
     * Together with month, forms the "year-month" part of every database path and intent id built
     * here. Month is zero based, so January is stored under a key ending in "-0" and December
     * under "-11".
     */
    private int year;
    private int month;
    private FirebaseAuth auth;
    private FirebaseUser user;
    /**
     * Becomes true once loadMonth has built an adapter, so later calls and onDestroyView know
     * there is an adapter to clean up.
     */
    private boolean listenerAttached;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_list, container, false);
        setHasOptionsMenu(true);
        listenerAttached = false;
        // This locale-adjusted context supplies the strings for the month title, the list rows and
        // the dialogs, so it must be set before showMonthTitle runs below.
        context = LocaleHelper.applyDeviceLocale(getActivity());
        recyclerView = rootView.findViewById(R.id.calendar_list_shopping_recycler);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        displayedCalendar = Calendar.getInstance();
        todayCalendar = Calendar.getInstance();
        previousMonthButton = rootView.findViewById(R.id.calendar_list_previous_month);
        nextMonthButton = rootView.findViewById(R.id.calendar_list_next_month);
        monthTitle = rootView.findViewById(R.id.calendar_list_current_month);
        noDataCard = rootView.findViewById(R.id.shopping_list_no_data_available);
        noDataText = rootView.findViewById(R.id.shopping_list_no_data_available_text);
        // Read year and month before showMonthTitle and loadMonth, because both read these fields
        // rather than the calendar.
        year = displayedCalendar.get(Calendar.YEAR);
        month = displayedCalendar.get(Calendar.MONTH);
        showMonthTitle(displayedCalendar);
        previousMonthButton.setOnClickListener(this);
        nextMonthButton.setOnClickListener(this);
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        // loadMonth dereferences user, so a signed-in user is needed by this point.
        loadMonth(year, month);
        return rootView;
    }

    /**
     * ShoppingListActivity is started with request code 543, but this override does nothing with
     * the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shopping_list_fragment, menu);
        super.onCreateOptionsMenu( menu, inflater );
    }


    /**
     * Maps the zero-based Calendar.MONTH to the month_1 to month_12 strings and appends the year
     * field. For example, MONTH 4 shows month_5 followed by the year. A value outside 0 to 11
     * leaves the title unchanged.
     */
    public void showMonthTitle(Calendar calendar){
        switch(calendar.get(Calendar.MONTH)){
            case 0:
                monthTitle.setText(context.getResources().getString(R.string.month_1)+" "+year);
                break;
            case 1:
                monthTitle.setText(context.getResources().getString(R.string.month_2)+" "+year);
                break;
            case 2:
                monthTitle.setText(context.getResources().getString(R.string.month_3)+" "+year);
                break;
            case 3:
                monthTitle.setText(context.getResources().getString(R.string.month_4)+" "+year);
                break;
            case 4:
                monthTitle.setText(context.getResources().getString(R.string.month_5)+" "+year);
                break;
            case 5:
                monthTitle.setText(context.getResources().getString(R.string.month_6)+" "+year);
                break;
            case 6:
                monthTitle.setText(context.getResources().getString(R.string.month_7)+" "+year);
                break;
            case 7:
                monthTitle.setText(context.getResources().getString(R.string.month_8)+" "+year);
                break;
            case 8:
                monthTitle.setText(context.getResources().getString(R.string.month_9)+" "+year);
                break;
            case 9:
                monthTitle.setText(context.getResources().getString(R.string.month_10)+" "+year);
                break;
            case 10:
                monthTitle.setText(context.getResources().getString(R.string.month_11)+" "+year);
                break;
            case 11:
                monthTitle.setText(context.getResources().getString(R.string.month_12)+" "+year);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.fragment_planning_shoppinglist_action_create_list:
                showCreateListDialog();
                return true;

            case R.id.fragment_planning_shoppinglist_action_statistics:
                openStatistics();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Shows the no-data card first, so an empty month keeps it until onDataChanged reports data.
     * The previous adapter is cleaned up and old scroll listeners are cleared before the new one
     * is added, so listeners from an earlier month cannot keep firing. The path is
     * usershoppinglistadvanced/<uid>/<year>-<month>.
     */
    public void loadMonth(int year, int month){
        noDataCard.setVisibility(View.VISIBLE);
        if(listenerAttached) {
            listAdapter.cleanup();
        }
        listenerAttached = true;
        listQuery = FirebaseDatabase.getInstance()
                .getReference("usershoppinglistadvanced/" + user.getUid() + "/" + String.valueOf(year)+"-"+String.valueOf(month));
        // setupAdapter adds a fresh PaginationScrollListener, so without this clear every month
        // switch would stack another listener.
        recyclerView.clearOnScrollListeners();
        setupAdapter();
    }

    /**
     * Cleans up the adapter before the views are nulled. The adapter's onDataChanged checks
     * noDataCard for null, so a late callback does not touch a released view.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(listenerAttached) {
            listAdapter.cleanup();
        }
        previousMonthButton = null;
        nextMonthButton = null;
        monthTitle = null;
        recyclerView = null;
        listAdapter = null;
        noDataCard = null;
        noDataText = null;
        context = null;
        waitDialog = null;
        displayedCalendar = null;
        todayCalendar = null;
        auth = null;
        user = null;
        listQuery = null;
        layoutManager = null;
    }
    @Override
    public void onClick(View view){

        switch(view.getId()){

            case R.id.calendar_list_previous_month:
                // Calendar.add rolls across year boundaries. Stepping back from MONTH 0 gives
                // MONTH 11 and decrements YEAR, and stepping forward from 11 gives 0 of the next
                // year.
                displayedCalendar.add(Calendar.MONTH, -1);
                year = displayedCalendar.get(Calendar.YEAR);
                month = displayedCalendar.get(Calendar.MONTH);
                showMonthTitle(displayedCalendar);
                loadMonth(year,month);
                break;

            case R.id.calendar_list_next_month:
                displayedCalendar.add(Calendar.MONTH, 1);
                year = displayedCalendar.get(Calendar.YEAR);
                month = displayedCalendar.get(Calendar.MONTH);
                showMonthTitle(displayedCalendar);
                loadMonth(year,month);
                break;
        }
    }

    /**
     * Reapplies the device locale each time the fragment starts and refreshes the no-data text. It
     * also builds the wait dialog into waitDialog, but only while attached to an activity.
     */
    @Override
    public void onStart(){
        super.onStart();
        if(getActivity() != null && isAdded()) {
            context = LocaleHelper.applyDeviceLocale(getActivity());
            noDataText.setText(context.getString(R.string.shopping_list_no_media));
            showWaitDialog();
        }
    }

    /**
     * Packs three values into one string extra, joined by the "#µ#" separator: the list's push
     * key, the year-month id taken from the current fields, and list.toString().
     * ShoppingListActivity receives them as a single string.
     */
    private void openShoppingList(ShoppingList list, String fullDatabaseId){
        if(getActivity() != null && isAdded()) {
            Intent intent = new Intent(getActivity(), ShoppingListActivity.class);
            String databaseId = String.valueOf(year)+"-"+String.valueOf(month);
            intent.putExtra("com.elvivex.veganizeitcode_string_key", fullDatabaseId+"#\u00b5#"+databaseId + "#\u00b5#" + list.toString());
            startActivityForResult(intent, 543);
        }
    }

    /**
     * Reached from a long press on a row. Only the positive button calls deleteList; the negative
     * button just dismisses the dialog.
     */
    private void confirmDeleteList(final DatabaseReference dbref,
                                             final ShoppingList list){

        if(getActivity() != null && isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(context.getResources().getString(R.string.delete_list_dialog_msg))
                    .setTitle(context.getResources().getString(R.string.delete_list_dialog_title));

            builder.setPositiveButton(context.getResources().getString(R.string.delete_list_dialog_positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteList(dbref, list);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.delete_list_dialog_negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_wait_information with a caching title, and stores
     * it in waitDialog without calling show.
     */
    private void showWaitDialog(){

        if(getActivity()!=null && isAdded()) {
            View dialogContainer = getActivity().getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
            TextView title = dialogContainer.findViewById(R.id.dialog_text_title);
            // set the title
            title.setText(context.getResources().getString(R.string.caching_information));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(context.getResources().getString(R.string.title_activity_shopping_list))
                    .setView(dialogContainer);

            waitDialog = builder.create();
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void openStatistics(){
        Intent intent = new Intent(getActivity(), StatisticsShoppingListActivity.class);
        startActivity(intent);
    }

    /**
     * When IngredientStatistics loads without error, first lets the list undo its effect on the
     * ingredient statistics, using the app-wide ingredient list, then saves the statistics. The
     * database node is removed whether or not the statistics step ran.
     */
    private void deleteList(DatabaseReference dbref, ShoppingList list){

        IngredientStatistics stats = new IngredientStatistics(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
        if(!stats.isError()){
            if(getActivity() != null) {
                list.safeDeleteList(((ThisApp) getActivity().getApplication()).getIngredients(), stats);
                stats.saveClass(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
            }
        }
        dbref.removeValue();
    }

    /**
     * push().getKey() makes a unique child key on the client, and setValue writes the new list
     * under that key in the current month's node. The list opens at once with that key, without
     * waiting for the write. The adapter listening on the same node picks the list up as a new
     * row. If no user is signed in, nothing is written.
     */
    private void createList(String name){
        String databaseId = String.valueOf(year)+"-"+String.valueOf(month);
        ShoppingList list = new ShoppingList(name);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null) {
            String key = FirebaseDatabase.getInstance().getReference("usershoppinglistadvanced/" + user.getUid() + "/" + databaseId).push().getKey();
            FirebaseDatabase.getInstance().getReference("usershoppinglistadvanced/" + user.getUid() + "/" + databaseId + "/" + key).setValue(list);
            openShoppingList(list, key);
        }
    }

    /**
     * Cleans up any previous adapter before building a new one on listQuery. The anonymous
     * subclass wires row clicks, row text and the no-data card.
     */
    private void setupAdapter() {
        if (listAdapter != null) {
            listAdapter.cleanup();
        }
        listAdapter = new FirebaseListAdapter<ShoppingList, CalendarViewHolder>(ShoppingList.class,
                R.layout.item_list_calendar_shopping_list,
                CalendarViewHolder.class,
                listQuery,
                10) {
            @Override
            public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_calendar_shopping_list, parent, false);
                CalendarViewHolder holder = new CalendarViewHolder(view);
                holder.setListener(new CalendarViewHolder.CalendarListener() {
                    @Override
                    public void onItemClick(View v, int pos) {
                        // Reads listAdapter when the click happens, so the row resolves against
                        // whichever adapter is current. The ref's key is the push key that
                        // openShoppingList passes on.
                        openShoppingList(listAdapter.getItem(pos), listAdapter.getItemRef(pos).getKey());
                    }
                    @Override
                    public void onItemLongClick(View v, int pos) {
                        confirmDeleteList(listAdapter.getItemRef(pos), listAdapter.getItem(pos));
                    }
                });
                return holder;
            }

            @Override
            protected void populateViewHolder(CalendarViewHolder viewHolder, ShoppingList model, int position, DataSnapshot dbSnapShot) {
                // The second line reads "bought/total" plus a suffix, for example "3/10 " followed
                // by items_buyer_sufix.
                viewHolder.bind(model.getListname(),
                        model.getBuyedItems()+"/"+model.getTotalItems()+" "+context.getResources().getString(R.string.items_buyer_sufix));
            }

            @Override
            protected void onDataChanged(boolean isEmpty){
                if (isEmpty) {
                    if(noDataCard!=null) {
                        noDataCard.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(noDataCard!=null) {
                        noDataCard.setVisibility(View.GONE);
                    }
                }
            }
        };
        recyclerView.setAdapter(listAdapter);
        // On each onLoadMore callback, the scroll listener calls startListening on the adapter
        // held in the field at that moment.
        recyclerView.addOnScrollListener(new PaginationScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentItems, int totalItemCount,  RecyclerView recyclerView) {
                listAdapter.startListening();
            }
        });
    }

    /**
     * The positive button is given a null listener in the builder and replaced after show().
     * getButton only returns the button once the dialog is shown, and the builder's handler would
     * dismiss the dialog even for an empty name. With this listener, the dialog closes only after
     * a non-empty name has been passed to createList.
     */
    private void showCreateListDialog(){

        View dialogContainer = getLayoutInflater().inflate(R.layout.dialog_create_shopping_list, null, false);
        final EditText listNameInput = dialogContainer.findViewById(R.id.dialog_create_shopping_list_listname);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.title_activity_shopping_list))
                .setView(dialogContainer)
                // Add action buttons
                .setPositiveButton(getResources().getString(R.string.validate), null)
                .setNegativeButton(getResources().getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // Only the negative button or a valid name closes the dialog; back presses and outside
        // touches do not.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!listNameInput.getText().toString().isEmpty()) {
                    createList(listNameInput.getText().toString());
                    dialog.dismiss();
                }
            }
        });
    }

}
