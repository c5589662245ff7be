/*
 * Shows the planned nutrient totals for one calendar day and lets the user step to another day or
 * pick one. From the same screen the user can open per-meal planning or the monitoring screen, set
 * or cancel a reminder alarm for each meal, and copy one meal's planned items into a shopping list
 * for that month. onCreateView builds the views and the wait dialog, onActivityCreated loads the
 * stored alarm list, and onResume calls refreshDay. refreshDay attaches nutrientsListener to the
 * day's "nutrients" node in the Firebase Realtime Database, and each callback passes a
 * MealNutrients to showNutrients. The shopping-list path runs from chooseShoppingList through a
 * chooser or creation dialog to syncShoppingList, which loads the meal's items and hands them to
 * processPlanningItems, a loop that calls itself until the list is written. selectedDate,
 * dailyNutrients, planningAlarms and the shopping-list fields are shared by these steps, and
 * onDestroyView clears the views and detaches the live listener.
 */
package com.elvivex.veganizeit.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.broadcastreceivers.PlanningAlarmReceiver;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.Alarms;
import com.elvivex.veganizeit.model.FoodItem;
import com.elvivex.veganizeit.model.IngredientStat;
import com.elvivex.veganizeit.model.IngredientStatistics;
import com.elvivex.veganizeit.model.MealAlarm;
import com.elvivex.veganizeit.model.MealItem;
import com.elvivex.veganizeit.model.MealNutrients;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.Recipe;
import com.elvivex.veganizeit.model.FullRecipe;
import com.elvivex.veganizeit.model.RecipeData;
import com.elvivex.veganizeit.model.ShoppingList;
import com.elvivex.veganizeit.servicesgeotag.GeotagService;
import com.elvivex.veganizeit.statistics.StatisticsNutrientsActivity;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarMonitoringFragment extends Fragment implements View.OnClickListener {

    private SeekBar seekBar;
    private TextView dateText;
    private TextView energyValue;
    private TextView proteinsTitle;
    private TextView proteinsValue;
    private TextView carbohydrateTitle;
    private TextView carbohydrateValue;
    private TextView fatTitle;
    private TextView fatValue;
    private TextView breakfastTitle;
    private TextView breakfastValues;
    private TextView lunchTitle;
    private TextView lunchValues;
    private TextView dinerTitle;
    private TextView dinerValues;
    private TextView snacksTitle;
    private TextView snacksValues;
    private Button monitorButton;
    /**
     * Last nutrient totals given to showNutrients; starts as new MealNutrients(true) in
     * onCreateView. openMonitoring, showTimePicker, chooseShoppingList and openMealPlanning read
     * it to decide whether a meal has any planned energy.
     */
    private MealNutrients dailyNutrients;
    /**
     * The day on screen. Every database path and alarm date in this class is built from its year,
     * its zero-based Calendar month and its day of month, so January is written as 0.
     */
    private Calendar selectedDate;
    /**
     * Copy of selectedDate taken when refreshDay last attached the nutrients listener. refreshDay
     * compares year and day of year against it so it does not reattach for the same day. It is
     * null before the first load and after onDestroyView.
     */
    private Calendar loadedDate;
    /**
     * Reference that the live nutrientsListener is attached to. It is kept so the listener can be
     * removed before moving to another day, and again in onDestroyView.
     */
    private DatabaseReference planningNutrientsQuery;
    private ImageButton breakfastAlarmButton;
    private ImageButton snacksAlarmButton;
    private ImageButton dinerAlarmButton;
    private ImageButton lunchAlarmButton;
    /**
     * These four flags mirror whether planningAlarms holds an alarm for that meal on the selected
     * day. toggleMealAlarm uses them to choose between scheduling and cancelling, and each change
     * also swaps the matching button icon.
     */
    private boolean breakfastAlarmSet;
    private boolean snackAlarmSet;
    private boolean lunchAlarmSet;
    private boolean dinerAlarmSet;
    /**
     * In-memory alarm list, built in onActivityCreated from the stored "alarms_set" string. It is
     * written back whole after each successful schedule or cancel.
     */
    private Alarms planningAlarms;
    /**
     * Non-cancellable wait dialog built by showWaitDialog. showProgress and hideProgress open and
     * close it around the database round trips.
     */
    private AlertDialog progressDialog;
    /**
     * Work queue for processPlanningItems, which takes index 0, adds it to shoppingList, removes
     * it and calls itself again until the queue is empty.
     */
    private ArrayList<MealItem> planningItems;
    /**
     * Child key of the target list under the user's month node. It is either picked in the chooser
     * or a fresh push key from createShoppingList.
     */
    private String shoppingListKey;
    private ShoppingList shoppingList;
    /**
     * Created lazily in syncShoppingList. While it reports an error, its ingredient statistics are
     * reloaded through ingredientsListener before the meal's items are read.
     */
    private IngredientStatistics shoppingListManager;
    /**
     * Meal whose items are being copied. chooseShoppingList sets it and syncShoppingList reads it
     * to build the planning path; it is separate from the method parameters that share the name.
     */
    private String mealType;

    /**
     * Live listener on the selected day's nutrients node. A missing node, a value that does not
     * map to MealNutrients and a cancelled read all fall back to new MealNutrients(true), so every
     * callback hands showNutrients a non-null object and closes the wait dialog.
     */
    ValueEventListener nutrientsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            hideProgress();
            if (dataSnapshot != null && dataSnapshot.exists()) {
                MealNutrients nutrients = dataSnapshot.getValue(MealNutrients.class);
                if (nutrients != null) {
                    showNutrients(nutrients);
                } else {
                    showNutrients(new MealNutrients(true));
                }
            } else {
                showNutrients(new MealNutrients(true));
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            hideProgress();
            showNutrients(new MealNutrients(true));
        }
    };

    /**
     * One-shot reader for the user's shopping-list statistics. Each child that maps to an
     * IngredientStat is added to shoppingListManager under its key. On success and on cancel
     * alike, the error flag is cleared, the manager is saved when an activity is attached, and
     * syncShoppingList runs again. That second run branches on isError, so it goes on to the
     * meal's planning items.
     */
    ValueEventListener ingredientsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null && dataSnapshot.exists()) {
                for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                    IngredientStat stat = childDataSnapshot.getValue(IngredientStat.class);
                    if (stat != null) {
                        shoppingListManager.addIngredient(childDataSnapshot.getKey(), stat);
                    }
                }
            }
            shoppingListManager.setError(false);
            if (getActivity() != null) {
                shoppingListManager.saveClass(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
            }
            syncShoppingList();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            shoppingListManager.setError(false);
            if (getActivity() != null) {
                shoppingListManager.saveClass(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
            }
            syncShoppingList();
        }
    };

    /**
     * Month is zero-based, as DatePicker returns it. Calendar.set with three fields keeps
     * selectedDate's time of day, and refreshDay then reloads the nutrients if the day changed.
     */
    private void setSelectedDate(int year, int month, int dayOfMonth) {
        selectedDate.set(year, month, dayOfMonth);
        refreshDay();
    }

    /**
     * Starts from now and overwrites date, hour and minute, so seconds and milliseconds stay those
     * of the current instant. Picking 12:30 while the clock reads 11:45:20 gives 12:30:20 on the
     * selected day. A time that is not after now shows showInvalidTimeDialog and stores nothing.
     */
    private void scheduleMealAlarm(int day, int month, int year, int hour, int minute, String mealType) {
        if (getActivity() != null && isAdded()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            Calendar currDate = Calendar.getInstance();
            if (currDate.getTimeInMillis() >= calendar.getTimeInMillis()) {
                showInvalidTimeDialog();
                return;
            }
            // The request id is one more than the highest stored. cancelMealAlarm rebuilds the
            // PendingIntent from this stored id and the same receiver intent, and that pair is how
            // AlarmManager matches and cancels it.
            MealAlarm alarm = new MealAlarm(1, planningAlarms.nextPlanningRequestid(), calendar.getTimeInMillis());
            // The meal type has already passed through showTimePicker. Only "lunch", "diner",
            // "breakfast" and "snack" (ignoring case) go on; any other value returns before the
            // alarm is added or saved.
            alarm.setMealtype(mealType);
            // Uses the same unpadded format with a zero-based month that refreshDay and
            // toggleMealAlarm build, so the lookups by meal and date can match it. The fifth day
            // of the first month ends in "-0-5".
            alarm.setMealdate(year + "-" + month + "-" + day);
            if (mealType.equalsIgnoreCase("lunch")) {
                lunchAlarmSet = true;
                lunchAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else if (mealType.equalsIgnoreCase("diner")) {
                dinerAlarmSet = true;
                dinerAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else if (mealType.equalsIgnoreCase("breakfast")) {
                breakfastAlarmSet = true;
                breakfastAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else if(mealType.equalsIgnoreCase("snack")) {
                snackAlarmSet = true;
                snacksAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else {
                return;
            }
            // The list is saved before AlarmManager is called, so the stored set and the button
            // icon reflect the request even when getSystemService returns null.
            planningAlarms.addPlanningAlarm(alarm);
            // The whole alarm list is saved as one string under "alarms_set". onActivityCreated reads it back
            // from this same file name.
            SharedPreferences.Editor planningAlarmsEditor = getActivity().getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE).edit();
            planningAlarmsEditor.putString("alarms_set", planningAlarms.toString());
            planningAlarmsEditor.apply();
            AlarmManager alarmManager = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActivity().getApplicationContext(), PlanningAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), alarm.getRequestid(), intent, 0);
            if (alarmManager != null) {
                // RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep; set()
                // registers one non-repeating alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it stores the totals as dailyNutrients
     * and fills every value widget, taking strings from the device-locale resources given by
     * LocaleHelper.
     */
    private void showNutrients(MealNutrients nutrients) {
        if (getActivity() != null && isAdded()) {
            dailyNutrients = nutrients;
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            String goalDay;
            String dayEnergy;
            String dayProteins;
            String dayCarbohydrate;
            String dayFat;
            String breakfasEnergy;
            String lunchEnergy;
            String dinerEnergy;
            String snacksEnergy;
            NutrientRecommendation advised = ((ThisApp)getActivity().getApplication()).getAdvised();
            // Day energy is the sum of the four meal energies, and it is compared with the advised
            // energy from ThisApp.
            double day = nutrients.getBreakfastenergy()
                    + nutrients.getSnackenergy()
                    + nutrients.getLunchenergy()
                    + nutrients.getDinerenergy();
            goalDay = String.format(resources.getString(R.string.monitor_kcal_day),
                    day,
                    advised.getEnergy());

            // The percentage is clamped to the range 0 to 100 for the disabled seek bar. For
            // example, 1500 kcal against 2000 advised gives 1500*100/2000 = 75. 2600 against 2000
            // gives 130, which is shown as 100.
            int percent = Math.round((float)((day * 100) / advised.getEnergy()));
            percent = Math.max(percent, 0);
            percent = Math.min(percent, 100);
            dayEnergy = goalDay;
            // A negative macronutrient total is printed as 0.0 g, not as a negative figure; the
            // same rule is applied to carbohydrate and fat below.
            if (nutrients.getMacronutrients().getProteins() >= 0) {
                dayProteins = String.format(resources.getString(R.string.monitor_g_day),
                        nutrients.getMacronutrients().getProteins());
            } else {
                dayProteins = String.format(resources.getString(R.string.monitor_g_day),
                        0.0f);
            }
            if (nutrients.getMacronutrients().getCarbohydrate() >= 0) {
                dayCarbohydrate = String.format(resources.getString(R.string.monitor_g_day),
                        nutrients.getMacronutrients().getCarbohydrate());
            } else {
                dayCarbohydrate = String.format(resources.getString(R.string.monitor_g_day),
                        0.0f);
            }
            if (nutrients.getMacronutrients().getFat() >= 0) {
                dayFat = String.format(resources.getString(R.string.monitor_g_day),
                        nutrients.getMacronutrients().getFat());
            } else {
                dayFat = String.format(resources.getString(R.string.monitor_g_day),
                        0.0f);
            }
            breakfasEnergy = String.format(resources.getString(R.string.monitor_kcal_meal_day),
                    nutrients.getBreakfastenergy());
            lunchEnergy = String.format(resources.getString(R.string.monitor_kcal_meal_day),
                    nutrients.getLunchenergy());
            dinerEnergy = String.format(resources.getString(R.string.monitor_kcal_meal_day),
                    nutrients.getDinerenergy());
            snacksEnergy = String.format(resources.getString(R.string.monitor_kcal_meal_day),
                    nutrients.getSnackenergy());
            seekBar.setProgress(percent);
            energyValue.setText(dayEnergy);
            proteinsValue.setText(dayProteins);
            carbohydrateValue.setText(dayCarbohydrate);
            fatValue.setText(dayFat);
            breakfastValues.setText(breakfasEnergy);
            lunchValues.setText(lunchEnergy);
            dinerValues.setText(dinerEnergy);
            snacksValues.setText(snacksEnergy);
        }
    }

    /**
     * Looks up the stored alarm for this meal and date. When there is none, it returns without
     * touching the flags or icons, so the button keeps its current state.
     */
    private void cancelMealAlarm(String mealType, String mealDate) {
        MealAlarm alarm = planningAlarms.getAlarmForPlanningMeal(mealType, mealDate);
        if (alarm == null) {
            return;
        }
        if (mealType.equalsIgnoreCase("lunch")) {
            lunchAlarmSet = false;
            lunchAlarmButton.setImageResource(R.drawable.ic_notifications);
        } else if (mealType.equalsIgnoreCase("diner")) {
            dinerAlarmSet = false;
            dinerAlarmButton.setImageResource(R.drawable.ic_notifications);
        } else if (mealType.equalsIgnoreCase("breakfast")) {
            breakfastAlarmSet = false;
            breakfastAlarmButton.setImageResource(R.drawable.ic_notifications);
        } else if(mealType.equalsIgnoreCase("snack")) {
            snackAlarmSet = false;
            snacksAlarmButton.setImageResource(R.drawable.ic_notifications);
        } else {
            return;
        }
        // Rebuilds a PendingIntent with the stored request id and the same receiver intent so
        // AlarmManager can match the scheduled one. The entry is removed and the list saved again
        // only when an AlarmManager is available.
        AlarmManager alarmManager = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity().getApplicationContext(), PlanningAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), alarm.getRequestid(), intent, 0);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            planningAlarms.removeAlarmForPlanningMeal(mealType, mealDate);
            SharedPreferences.Editor planningAlarmsEditor = getActivity().getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE).edit();
            planningAlarmsEditor.putString("alarms_set", planningAlarms.toString());
            planningAlarmsEditor.apply();
        }
    }

    /**
     * listNames holds the database keys in the same order as shoppingLists, so index `which` picks
     * both the key and the list. The wait dialog shown by chooseShoppingList is closed first.
     */
    private void showShoppingListChooser(final ArrayList<ShoppingList> shoppingLists, final ArrayList<String> listNames) {
        hideProgress();
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();

            String[] listNamesItems = new String[shoppingLists.size()];
            for (int i = 0; i < shoppingLists.size(); i++) {
                listNamesItems[i] = shoppingLists.get(i).getListname();
            }

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(resources.getString(R.string.title_activity_shopping_list))
                    .setItems(listNamesItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting both fields before syncShoppingList is required, because
                            // processPlanningItems writes shoppingList at shoppingListKey once the
                            // queue is empty.
                            shoppingListKey = listNames.get(which);
                            shoppingList = shoppingLists.get(which);
                            syncShoppingList();
                            dialog.dismiss();
                        }
                    });
            // Instead of choosing an existing list, the user can create a new one, which goes
            // through showCreateShoppingListDialog and createShoppingList before syncing.
            builder.setPositiveButton(resources.getString(R.string.positive_create), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showCreateShoppingListDialog();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(resources.getString(R.string.negative_create), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void goToNextDay() {
        // Calendar.add carries over into the month and year, so the last day of a month steps to
        // the first day of the next; the day before a month's first day works the same way
        // backwards.
        selectedDate.add(Calendar.DATE, 1);
        refreshDay();
    }

    private void goToPreviousDay() {
        selectedDate.add(Calendar.DATE, -1);
        refreshDay();
    }

    /**
     * The dialog opens on selectedDate. Its own date-set callback is empty, and the positive
     * button reads the picker instead, so the day changes only when that button is pressed.
     */
    private void showDatePicker() {
        if (getActivity() != null && isAdded()) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker pView, int pYear, int pMonth, int pDay) {
                }
            }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.validate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();
                    setSelectedDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The monitoring screen opens only when the four meal energies add up to more than 0.1 kcal.
     * dailyNutrients is passed to it as its toString() form. Request code 2356 is matched again in
     * onActivityResult.
     */
    private void openMonitoring() {
        if (dailyNutrients != null) {
            if (dailyNutrients.getDinerenergy() + dailyNutrients.getLunchenergy() + dailyNutrients.getSnackenergy() + dailyNutrients.getBreakfastenergy() > 0.1) {
                String code = dailyNutrients.toString();
                Intent monitoringActivityIntent = new Intent(getActivity(), MonitoringActivity.class);
                monitoringActivityIntent.putExtra("com.elvivex.veganizeitcode_string_key", code);
                startActivityForResult(monitoringActivityIntent, 2356);
                boolean isprivilegeOn = isItemPurchased("planning_nutrients_content");
                if (!isprivilegeOn) {
                    isItemPurchased("planning_premium_access");
                    // the request event is never logged
                    if (1 == 0) {
                        AppUtils.logEvent("interstitial_request", FirebaseAnalytics.getInstance(getActivity().getApplicationContext()));
                    }
                }
            } else {
                showNoNutrientDataDialog();
            }
        } else {
            showNoNutrientDataDialog();
        }
    }

    private void openTargetIntake() {
        Intent targetActivity = new Intent(getActivity(), TargetIntakeActivity.class);
        startActivity(targetActivity);
    }

    private void openStatistics() {
        Intent statisticsNutrientsIntent = new Intent(getActivity(), StatisticsNutrientsActivity.class);
        startActivity(statisticsNutrientsIntent);
    }

    /**
     * The positive button is created with a null listener and replaced after show(), because
     * getButton returns the button only once the dialog is shown. The replacement does not dismiss
     * on an empty name, so the dialog stays open until a name is typed or it is closed.
     */
    private void showCreateShoppingListDialog() {
        hideProgress();
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            View root = getLayoutInflater().inflate(R.layout.dialog_create_shopping_list, null, false);
            final EditText listNameView = (EditText) root.findViewById(R.id.dialog_create_shopping_list_listname);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(resources.getString(R.string.title_activity_shopping_list))
                    .setView(root)
                    .setPositiveButton(resources.getString(R.string.validate),
                            null)
                    .setNegativeButton(resources.getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The name is checked only for being non-empty; spaces alone pass and
                            // become the list name.
                            if (!listNameView.getText().toString().isEmpty()) {
                                createShoppingList(listNameView.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Copies the current mealType's planned items into shoppingList, so shoppingListKey,
     * shoppingList and mealType must already be set. With no signed-in user it shows the error
     * dialog and no wait dialog.
     */
    private void syncShoppingList() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            showProgress();
            if (shoppingListManager == null) {
                shoppingListManager = new IngredientStatistics(getActivity(), FirebaseAuth.getInstance().getCurrentUser());
            }
            // While the statistics manager is in its error state, the statistics are read once
            // more. ingredientsListener then calls back into this method, and this return stops
            // the current pass.
            if (shoppingListManager.isError()) {
                DatabaseReference ingredientsListQuery;
                ingredientsListQuery = FirebaseDatabase.getInstance().getReference("usershoppingliststatistics" + "/" +currentUser.getUid());
                ingredientsListQuery.addListenerForSingleValueEvent(ingredientsListener);
                return;
            }
            // Same unpadded year-month-day key with a zero-based month that refreshDay uses for
            // the nutrients node, so both read the same day.
            String rawDate = selectedDate.get(Calendar.YEAR) + "-"
                    + selectedDate.get(Calendar.MONTH) + "-"
                    + selectedDate.get(Calendar.DAY_OF_MONTH);
            DatabaseReference planning = FirebaseDatabase.getInstance().getReference(
                    "userplanningadvanced" + "/" + currentUser.getUid() +"/" + rawDate +"/" + mealType);
            planning.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child becomes a MealItem in a fresh planningItems list. A missing node
                    // or a cancelled read closes the wait dialog and shows the error dialog.
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        planningItems = new ArrayList<>();
                        for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                            planningItems.add(childDataSnapshot.getValue(MealItem.class));
                        }
                        processPlanningItems();
                    } else {
                        hideProgress();
                        showErrorDialog();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    hideProgress();
                    showErrorDialog();
                }
            });
        } else {
            showErrorDialog();
        }
    }

    // Adds the planned items one by one to the chosen shopping list, then saves it
    private void processPlanningItems() {
        // The activity is captured once so the asynchronous callbacks below use the same context
        // to reach ThisApp.
        final Activity actionContext = getActivity();
        if (actionContext != null && isAdded()) {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) {
                hideProgress();
                showErrorDialog();
                return;
            }
            // Shopping lists are grouped per month under a year-month key with a zero-based month;
            // the first month of year Y is "Y-0".
            String path = selectedDate.get(Calendar.YEAR) + "-" + selectedDate.get(Calendar.MONTH);
            // An empty queue is the loop's only successful exit. It writes the whole shoppingList
            // object at its key, saves the statistics manager, and reports success to the user.
            if (planningItems.isEmpty()) {
                DatabaseReference shoppingListQuery = FirebaseDatabase
                        .getInstance()
                        .getReference("usershoppinglistadvanced" + "/" + currentUser.getUid() + "/" + path + "/" + shoppingListKey);
                shoppingListQuery.setValue(shoppingList);
                shoppingListManager.saveClass(actionContext, currentUser);
                hideProgress();
                showMealsInShoppingListDialog();
                return;
            }
            // Items are always taken from the head. Each branch removes index 0 only after
            // handling the item and then calls this method again. For remote fetches the next call
            // happens in the completion callback, so only one fetch is in flight at a time.
            final MealItem item = planningItems.get(0);
            if (item.isRecipe()) {
                // push().getKey() generates a new unique child key under the list's components
                // without writing anything; addComponent receives it as the component's path.
                final String componentsPath = FirebaseDatabase
                        .getInstance().getReference("usershoppinglistadvanced" + "/" + currentUser.getUid() + "/" + path + "/" + shoppingListKey + "/components")
                        .push().getKey();
                // Public recipes are looked up first in the LatestRecipesFeed instance and, when
                // not found there, fetched from the Firestore "recipes" collection by the same
                // key.
                if (item.isPublicrecipe()) {
                    RecipeData recipeData = LatestRecipesFeed.getInstance().getByKey(item.getKey());
                    if (recipeData != null) {
                        final FullRecipe recipe = new FullRecipe(recipeData);
                        shoppingList.addComponent(componentsPath, recipe, item.getKey(), item.getServings(), selectedDate.getTimeInMillis(), ((ThisApp)actionContext.getApplication()).getIngredients(), shoppingListManager);
                        planningItems.remove(0);
                        processPlanningItems();
                    } else {
                        FirebaseFirestore.getInstance().collection("recipes").document(item.getKey()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                // A failed fetch stops the whole copy: the rest of planningItems
                                // stays queued and nothing is written. A document that does not
                                // map to a recipe is skipped while the loop continues.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    FullRecipe recipe = task.getResult().toObject(FullRecipe.class);
                                    if (recipe != null) shoppingList.addComponent(componentsPath, recipe, item.getKey(), item.getServings(), selectedDate.getTimeInMillis(), ((ThisApp)actionContext.getApplication()).getIngredients(), shoppingListManager);
                                    planningItems.remove(0);
                                    processPlanningItems();
                                } else {
                                    hideProgress();
                                    showErrorDialog();
                                }
                            }
                        });
                    }
                } else {
                    // Private recipes are looked up in ThisApp first and otherwise fetched from
                    // the user's own "recipes" subcollection under "privaterecipes".
                    ThisApp thisApp = (ThisApp)actionContext.getApplication();
                    Recipe recipe = thisApp.getRecipeById(item.getKey());
                    if (recipe != null) {
                        shoppingList.addComponent(componentsPath, recipe, item.getKey(), item.getServings(), selectedDate.getTimeInMillis(), ((ThisApp)actionContext.getApplication()).getIngredients(), shoppingListManager);
                        planningItems.remove(0);
                        processPlanningItems();
                    } else {
                        FirebaseFirestore.getInstance().collection("privaterecipes").document(currentUser.getUid()).collection("recipes").document(item.getKey())
                                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful() && task.getResult() != null) {
                                            Recipe recipe = task.getResult().toObject(Recipe.class);
                                            if (recipe != null) shoppingList.addComponent(componentsPath, recipe, item.getKey(), item.getServings(), selectedDate.getTimeInMillis(), ((ThisApp)actionContext.getApplication()).getIngredients(), shoppingListManager);
                                            planningItems.remove(0);
                                            processPlanningItems();
                                        } else {
                                            hideProgress();
                                            showErrorDialog();
                                        }
                                    }
                                });
                    }
                }
            } else {
                // Plain ingredients must be known to ThisApp by key. An unknown key stops the copy
                // with the error dialog, and the remaining items are not processed.
                ThisApp thisApp = (ThisApp)actionContext.getApplication();
                FoodItem ingredient = thisApp.getIngredient(item.getKey());
                if (ingredient != null) {
                    shoppingList.addIngredient(item.getKey(), item.getUnity(), item.getQuantity(), ingredient, shoppingListManager);
                    planningItems.remove(0);
                    processPlanningItems();
                } else {
                    hideProgress();
                    showErrorDialog();
                }
            }
        }
    }

    /**
     * Shown by openMonitoring when the day has no energy, and by showTimePicker when the chosen
     * meal has none.
     */
    private void showNoNutrientDataDialog() {
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(resources.getString(R.string.hint_no_nutrient_data))
                    .setTitle(resources.getString(R.string.title_tab_1_calendar));
            builder.setPositiveButton(resources.getString(R.string.unsigned_user_comments_dlg_ng), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Shown by chooseShoppingList when the chosen meal's energy is not above 0.1 kcal, so there is
     * nothing to copy.
     */
    private void showNoPlannedItemsDialog() {
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(resources.getString(R.string.no_planned_items_message))
                    .setTitle(resources.getString(R.string.no_planned_items_title));
            builder.setPositiveButton(resources.getString(R.string.unsigned_user_comments_dlg_ng), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void showProgress() {
        // progressDialog is null before showWaitDialog has run and again after onDestroyView(). Both helpers
        // do nothing then.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Can be called when nothing is shown, so every failure path can call it without first
     * checking whether showProgress ran.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Back and outside touches cannot close this dialog; only its OK button does.
     */
    private void showErrorDialog() {
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(resources.getString(R.string.setting_contact_form_dialog_error_msg))
                    .setTitle(resources.getString(R.string.unexpected_error));
            builder.setPositiveButton(resources.getString(R.string.dialogOkButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void showMealsInShoppingListDialog() {
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(resources.getString(R.string.meals_items_in_shopping_list))
                    .setTitle(resources.getString(R.string.title_activity_shopping_list));
            builder.setPositiveButton(resources.getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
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
     * Called on every onResume. It returns when ACCESS_FINE_LOCATION is already granted, or when
     * either stored flag is true. "boolean_extra" is set as soon as the explanation dialog
     * appears, so the prompt is shown at most once while that preference survives.
     */
    private void requestLocationPermission() {
        if (getActivity() != null && isAdded()) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            final SharedPreferences pref = getActivity().getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0);
            boolean already = pref.getBoolean("com.elvivex.veganizeit.boolean_extra", false);
            boolean blocked = pref.getBoolean("com.elvivex.veganizeit.code_boolean", false);
            if (already || blocked) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.position_request_message)
                    .setTitle(R.string.position_request);
            builder.setPositiveButton(R.string.quit_conversation_dialog_positive, null);
            builder.setNegativeButton(R.string.quit_conversation_dialog_negative, null);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // As in the list-name dialog, the listeners are attached after show(). The positive
            // button asks for the permission with request code 1020, which
            // onRequestPermissionsResult checks.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity() != null && isAdded()) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1020);
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean("com.elvivex.veganizeit.boolean_extra", true);
            // commit writes synchronously and returns false if the write failed; apply then queues
            // the same change to be written asynchronously.
            if (!prefEditor.commit()) {
                prefEditor.apply();
            }
        }
    }

    private void showInvalidTimeDialog() {
        if (getActivity() != null && isAdded()) {
            Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
            Resources resources = actionContext.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(resources.getString(R.string.time_not_correct))
                    .setTitle(resources.getString(R.string.alarm_error));
            builder.setPositiveButton(resources.getString(R.string.content_no_available_need_to_buy_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Defaults dailyNutrients so the string below can always be built. The planning screen gets
     * one string of date, meal and nutrients joined by "#". For example, lunch on the fifth day of
     * the first month of year Y starts with "Y-0-5#lunch#".
     */
    private void openMealPlanning(String mealType) {
        if (dailyNutrients == null) {
            dailyNutrients = new MealNutrients(true);
        }
        String rawDate = selectedDate.get(Calendar.YEAR) + "-"
                + selectedDate.get(Calendar.MONTH) + "-"
                + selectedDate.get(Calendar.DAY_OF_MONTH);
        String code = rawDate + "#" + mealType + "#" + dailyNutrients.toString();
        Intent mealPlanningActivityIntent = new Intent(getActivity(), MealPlanningActivity.class);
        mealPlanningActivityIntent.putExtra("com.elvivex.veganizeitcode_string_key", code);
        startActivity(mealPlanningActivityIntent);
    }

    /**
     * Runs in onResume so the labels follow the device locale given by LocaleHelper. The date line
     * instead uses the locale stored in ThisApp, inside refreshDay.
     */
    private void setLabels() {
        Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
        Resources resources = actionContext.getResources();
        proteinsTitle.setText(resources.getString(R.string.proteins));
        carbohydrateTitle.setText(resources.getString(R.string.carbohydrates));
        fatTitle.setText(resources.getString(R.string.fat));
        breakfastTitle.setText(resources.getString(R.string.breakfast));
        lunchTitle.setText(resources.getString(R.string.planning_lunch_title));
        dinerTitle.setText(resources.getString(R.string.planning_diner_title));
        snacksTitle.setText(resources.getString(R.string.snacks));
        monitorButton.setText(resources.getString(R.string.title_tab_1_calendar));
    }

    /**
     * Stores mealType for syncShoppingList before anything else. It needs a signed-in user and
     * meal energy above 0.1 kcal, then reads every list of the selected month once. Existing lists
     * go to the chooser, with keys in the same order; no lists leads straight to the creation
     * dialog.
     */
    private void chooseShoppingList(String mealType) {
        this.mealType = mealType;
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        String path = selectedDate.get(Calendar.YEAR) + "-" + selectedDate.get(Calendar.MONTH);
        if (currentUser != null) {
            if (dailyNutrients.retrieveMealEnergy(mealType) > 0.1) {
                showProgress();
                DatabaseReference shoppingListQuery = FirebaseDatabase.getInstance()
                        .getReference("usershoppinglistadvanced" + "/" + currentUser.getUid() + "/" + path);
                shoppingListQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            ArrayList<ShoppingList> shoppingLists = new ArrayList<>();
                            ArrayList<String> keys = new ArrayList<>();
                            for (DataSnapshot childDataSnapshot : dataSnapshot.getChildren()) {
                                shoppingLists.add(childDataSnapshot.getValue(ShoppingList.class));
                                keys.add(childDataSnapshot.getKey());
                            }
                            showShoppingListChooser(shoppingLists, keys);
                        } else {
                            // showCreateShoppingListDialog closes the wait dialog opened just
                            // above.
                            showCreateShoppingListDialog();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        hideProgress();
                        showErrorDialog();
                    }
                });
            } else {
                showNoPlannedItemsDialog();
            }
        } else {
            showErrorDialog();
        }
    }

    /**
     * The date text is updated on every call. The database work stops when there is no signed-in
     * user, or when the day matches loadedDate. Resuming on the same day keeps the live listener,
     * while stepping to the next day detaches it from the old node and attaches it to the new one.
     */
    private void refreshDay() {
        if (getActivity() != null && isAdded()) {
            String locale = ((ThisApp)getActivity().getApplication()).getLocale();
            dateText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM,
                    new Locale(locale)).format(selectedDate.getTime()));
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) return;
            if (loadedDate != null && (selectedDate.get(Calendar.DAY_OF_YEAR) == loadedDate.get(Calendar.DAY_OF_YEAR)
                    && selectedDate.get(Calendar.YEAR) == loadedDate.get(Calendar.YEAR))) {
                return;
            }
            loadedDate = Calendar.getInstance();
            loadedDate.setTimeInMillis(selectedDate.getTimeInMillis());
            String rawDate = selectedDate.get(Calendar.YEAR) + "-"
                    + selectedDate.get(Calendar.MONTH) + "-"
                    + selectedDate.get(Calendar.DAY_OF_MONTH);
            // start tracking nutrients changes for this day
            if (planningNutrientsQuery != null) {
                // Removing the listener from the old reference first keeps a previous day's
                // updates from overwriting the new day's figures.
                planningNutrientsQuery.removeEventListener(nutrientsListener);
            }
            planningNutrientsQuery = FirebaseDatabase
                    .getInstance()
                    .getReference("userplanningadvanced" + "/" + currentUser.getUid() +"/" + rawDate +"/" + "nutrients");
            planningNutrientsQuery.addValueEventListener(nutrientsListener);
            // The alarm flags and icons are recomputed only when a new day is loaded, using the
            // same date key format that scheduleMealAlarm stores.
            breakfastAlarmSet =  planningAlarms.isAlarmsForPlanningMeal("breakfast", rawDate);
            lunchAlarmSet =  planningAlarms.isAlarmsForPlanningMeal("lunch", rawDate);
            dinerAlarmSet =  planningAlarms.isAlarmsForPlanningMeal("diner", rawDate);
            snackAlarmSet =  planningAlarms.isAlarmsForPlanningMeal("snack", rawDate);
            if (breakfastAlarmSet) {
                breakfastAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else {
                breakfastAlarmButton.setImageResource(R.drawable.ic_notifications);
            }
            if (lunchAlarmSet) {
                lunchAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else {
                lunchAlarmButton.setImageResource(R.drawable.ic_notifications);
            }
            if (dinerAlarmSet) {
                dinerAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else {
                dinerAlarmButton.setImageResource(R.drawable.ic_notifications);
            }
            if (snackAlarmSet) {
                snacksAlarmButton.setImageResource(R.drawable.ic_notifications_off);
            } else {
                snacksAlarmButton.setImageResource(R.drawable.ic_notifications);
            }
        }
    }

    /**
     * push().getKey() only reserves a new unique key under the month node. Nothing is stored until
     * processPlanningItems reaches an empty queue and writes shoppingList there.
     */
    private void createShoppingList(String listName) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        final String path = selectedDate.get(Calendar.YEAR) + "-" + selectedDate.get(Calendar.MONTH);
        if (currentUser != null) {
            DatabaseReference shoppingListQuery = FirebaseDatabase
                    .getInstance()
                    .getReference("usershoppinglistadvanced" + "/" + currentUser.getUid() + "/" + path);
            shoppingListKey = shoppingListQuery.push().getKey();
            shoppingList = new ShoppingList(listName);
            syncShoppingList();
        } else {
            showErrorDialog();
        }
    }

    /**
     * Builds the wait dialog without showing it, and onCreateView calls it. Until then
     * showProgress and hideProgress find a null dialog and do nothing.
     */
    private void showWaitDialog(String message) {
        View root = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);
        TextView titleView = (TextView)root.findViewById(R.id.dialog_text_title);
        titleView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * For a known meal, the matching flag decides whether to open the time picker or cancel that
     * day's alarm; any other meal type does nothing.
     */
    private void toggleMealAlarm(String mealType) {
        String rawDate = selectedDate.get(Calendar.YEAR) + "-"
                + selectedDate.get(Calendar.MONTH) + "-"
                + selectedDate.get(Calendar.DAY_OF_MONTH);
        if (mealType.equalsIgnoreCase("lunch")) {
            if (!lunchAlarmSet) {
                showTimePicker(mealType);
            } else {
                cancelMealAlarm(mealType, rawDate);
            }
        } else if (mealType.equalsIgnoreCase("diner")) {
            if (!dinerAlarmSet) {
                showTimePicker(mealType);
            } else {
                cancelMealAlarm(mealType, rawDate);
            }
        } else if (mealType.equalsIgnoreCase("breakfast")) {
            if (!breakfastAlarmSet) {
                showTimePicker(mealType);
            } else {
                cancelMealAlarm(mealType, rawDate);
            }
        } else if(mealType.equalsIgnoreCase("snack")) {
            if (!snackAlarmSet) {
                showTimePicker(mealType);
            } else {
                cancelMealAlarm(mealType, rawDate);
            }
        }
    }

    /**
     * A meal with under 0.001 kcal planned gets the no-data dialog instead of a picker. Any meal
     * type other than breakfast, lunch or diner reads the snack energy.
     */
    private void showTimePicker(final String mealType) {
        double energyValue;
        if (mealType.equals("breakfast")) {
            energyValue = dailyNutrients.getBreakfastenergy();
        } else if (mealType.equals("lunch")) {
            energyValue = dailyNutrients.getLunchenergy();
        } else if (mealType.equals("diner")) {
            energyValue = dailyNutrients.getDinerenergy();
        } else {
            energyValue = dailyNutrients.getSnackenergy();
        }
        if (energyValue < 0.001) {
            showNoNutrientDataDialog();
            return;
        }
        Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
        Resources resources = actionContext.getResources();
        View view = getLayoutInflater().inflate(R.layout.dialog_time_picker, null);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.dialog_timepicker);
        // setHour and setMinute exist from API 23 (M). Older devices use the setCurrentHour and
        // setCurrentMinute forms, which are deprecated from that level on. The getters in the
        // positive button are split the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(Calendar.getInstance().get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
        }
        timePicker.setIs24HourView(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(resources.getString(R.string.validate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picked time is combined with selectedDate, so choosing an earlier hour on
                // today's date is turned away by scheduleMealAlarm's check against now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scheduleMealAlarm(selectedDate.get(Calendar.DAY_OF_MONTH),
                            selectedDate.get(Calendar.MONTH),
                            selectedDate.get(Calendar.YEAR),
                            timePicker.getHour(),
                            timePicker.getMinute(),
                            mealType);
                } else {
                    scheduleMealAlarm(selectedDate.get(Calendar.DAY_OF_MONTH),
                            selectedDate.get(Calendar.MONTH),
                            selectedDate.get(Calendar.YEAR),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute(),
                            mealType);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.close_button_reset_password), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns false when the fragment is detached or when ThisApp holds no purchase set.
     */
    private boolean isItemPurchased(String itemKey) {
        if (getActivity() != null && isAdded()) {
            PurchaseSet purchaseSet = ((ThisApp) getActivity().getApplication()).getUserContent();
            if (purchaseSet == null) {
                return false;
            }
            // the nutrients purchase answers for every key
            if (itemKey.equals("planning_nutrients_content") || true) {
                if (purchaseSet.getNutrientsbuy() == null) {
                    return false;
                }
                return purchaseSet.getNutrientsbuy().isPurchaseditem();
            } else if (itemKey.equals("planning_shopping_list_content")) {
                if (purchaseSet.getShoppingbuy() == null) {
                    return false;
                }
                return purchaseSet.getShoppingbuy().isPurchaseditem();
            } else if (itemKey.equals("planning_premium_access")) {
                if (purchaseSet.getPremium() == null) {
                    return false;
                }
                purchaseSet.getPremium().isPurchaseditem();
                return true;
            } else return false;
        } else return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThisApp.getRefWatcher(getActivity()).watch(this);
    }

    /**
     * Each new view starts on today. loadedDate is set to null so the next refreshDay attaches a
     * fresh nutrients listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_monitoring, container, false);
        setHasOptionsMenu(true);
        selectedDate = Calendar.getInstance();
        loadedDate = null;
        // initialize views
        seekBar = (SeekBar) rootView.findViewById(R.id.monitoring_fragment_seekbar);
        dateText = (TextView)rootView.findViewById(R.id.monitoring_fragment_date);
        energyValue = (TextView) rootView.findViewById(R.id.monitoring_fragment_energy_value);
        breakfastTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_breakfast_title);
        breakfastValues = (TextView) rootView.findViewById(R.id.monitoring_fragment_breakfast_values);
        lunchTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_lunch_title);
        lunchValues = (TextView) rootView.findViewById(R.id.monitoring_fragment_lunch_values);
        dinerTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_diner_title);
        dinerValues = (TextView) rootView.findViewById(R.id.monitoring_fragment_diner_values);
        snacksTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_snacks_title);
        snacksValues = (TextView) rootView.findViewById(R.id.monitoring_fragment_snacks_values);
        proteinsTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_proteins_title);
        proteinsValue = (TextView)rootView.findViewById(R.id.monitoring_fragment_proteins_value);
        carbohydrateTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_carbohydrate_title);
        carbohydrateValue = (TextView) rootView.findViewById(R.id.monitoring_fragment_carbohydrate_value);
        fatTitle = (TextView) rootView.findViewById(R.id.monitoring_fragment_fat_title);
        fatValue = (TextView) rootView.findViewById(R.id.monitoring_fragment_fat_value);
        monitorButton = (Button) rootView.findViewById(R.id.monitoring_fragment_monitor_button);
        ImageButton nextDayButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_next_day);
        ImageButton previousDayButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_previous_day);
        CardView breakfastCard = (CardView) rootView.findViewById(R.id.monitoring_fragment_breakfast);
        CardView lunchCard = (CardView) rootView.findViewById(R.id.monitoring_fragment_lunch);
        CardView dinerCard = (CardView) rootView.findViewById(R.id.monitoring_fragment_diner);
        CardView snacksCard = (CardView) rootView.findViewById(R.id.monitoring_fragment_snacks);
        ImageButton breakfastShoppingButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_breakfast_shopping_button);
        ImageButton lunchShoppingButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_lunch_shopping_button);
        ImageButton dinerShoppingButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_diner_shopping_button);
        ImageButton snacksShoppingButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_snacks_shopping_button);
        breakfastAlarmButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_breakfast_alarm_button);
        snacksAlarmButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_snacks_alarm_button);
        dinerAlarmButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_diner_alarm_button);
        lunchAlarmButton = (ImageButton) rootView.findViewById(R.id.monitoring_fragment_lunch_alarm_button);
        // Raises the shopping and alarm buttons to the top of their parents' drawing order, so
        // they draw above overlapping views and receive the touches first.
        breakfastShoppingButton.bringToFront();
        breakfastAlarmButton.bringToFront();
        lunchShoppingButton.bringToFront();
        lunchAlarmButton.bringToFront();
        dinerShoppingButton.bringToFront();
        dinerAlarmButton.bringToFront();
        snacksShoppingButton.bringToFront();
        snacksAlarmButton.bringToFront();
        // setup listeners
        seekBar.setEnabled(false);
        dateText.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        previousDayButton.setOnClickListener(this);
        monitorButton.setOnClickListener(this);
        breakfastCard.setOnClickListener(this);
        lunchCard.setOnClickListener(this);
        dinerCard.setOnClickListener(this);
        snacksCard.setOnClickListener(this);
        breakfastShoppingButton.setOnClickListener(this);
        breakfastAlarmButton.setOnClickListener(this);
        lunchShoppingButton.setOnClickListener(this);
        lunchAlarmButton.setOnClickListener(this);
        dinerShoppingButton.setOnClickListener(this);
        dinerAlarmButton.setOnClickListener(this);
        snacksShoppingButton.setOnClickListener(this);
        snacksAlarmButton.setOnClickListener(this);
        // prepare UI
        Context actionContext = LocaleHelper.applyDeviceLocale(getActivity());
        Resources resources = actionContext.getResources();
        // The wait dialog and default nutrients exist before any data arrives, so the meal buttons
        // have a MealNutrients to read even before the first callback.
        showWaitDialog(resources.getString(R.string.caching_information));
        dailyNutrients = new MealNutrients(true);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2356 && !isItemPurchased("planning_nutrients_content")) {
            isItemPurchased("planning_premium_access");
        }
    }

    /**
     * Acts only on request 1020 with the first result granted. It records the grant in the same
     * preferences file used by requestLocationPermission, then schedules GeotagService through
     * FirebaseJobDispatcher using the Google Play driver.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1020 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (getActivity() == null) return;
                final SharedPreferences pref = getActivity().getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", 0);
                SharedPreferences.Editor prefEditor = pref.edit();
                prefEditor.putBoolean("com.elvivex.veganizeit.code_location_boolean", true);
                if (!prefEditor.commit()) {
                    prefEditor.apply();
                }
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getActivity().getApplicationContext()));
            // mustSchedule throws when the job cannot be scheduled instead of returning a status
            // code.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(GeotagService.class)
                    .setTag("GeotagService")
                    .build());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_monitoring_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment_planning_monitoring_action_goal:
                openTargetIntake();
                return true;
            case R.id.fragment_planning_monitoring_action_statistics:
                openStatistics();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each onCreateView and before onResume, so planningAlarms exists when refreshDay
     * reads it. A missing "alarms_set" key passes null to the Alarms constructor.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            SharedPreferences planningAlarmsSetting = getActivity().getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
            String storedPlanningAlarmsPreference = planningAlarmsSetting.getString("alarms_set", null);
            planningAlarms = new Alarms(storedPlanningAlarmsPreference);
        }
    }

    /**
     * Clears the view references, selectedDate, loadedDate and planningAlarms; the next
     * onCreateView and onActivityCreated rebuild them. The live nutrients listener is removed so a
     * late update cannot reach views that are already gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        seekBar = null;
        dateText = null;
        energyValue = null;
        proteinsTitle = null;
        proteinsValue = null;
        carbohydrateTitle = null;
        carbohydrateValue = null;
        fatTitle = null;
        fatValue = null;
        breakfastTitle = null;
        breakfastValues = null;
        lunchTitle = null;
        lunchValues = null;
        dinerTitle = null;
        dinerValues = null;
        snacksTitle = null;
        snacksValues = null;
        monitorButton = null;
        selectedDate = null;
        loadedDate = null;
        breakfastAlarmButton = null;
        snacksAlarmButton = null;
        dinerAlarmButton = null;
        lunchAlarmButton = null;
        planningAlarms = null;
        hideProgress();
        progressDialog = null;
        if (planningNutrientsQuery != null) {
            planningNutrientsQuery.removeEventListener(nutrientsListener);
        }
        planningNutrientsQuery = null;
    }

    /**
     * The meal strings passed here, "breakfast", "lunch", "diner" and "snack", are the same keys
     * used in the planning database paths and in alarm matching.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.monitoring_fragment_next_day:
                goToNextDay();
                break;
            case R.id.monitoring_fragment_monitor_button:
                openMonitoring();
                break;
            case R.id.monitoring_fragment_date:
                showDatePicker();
                break;
            case R.id.monitoring_fragment_previous_day:
                goToPreviousDay();
                break;
            case R.id.monitoring_fragment_breakfast:
                openMealPlanning("breakfast");
                break;
            case R.id.monitoring_fragment_lunch:
                openMealPlanning("lunch");
                break;
            case R.id.monitoring_fragment_diner:
                openMealPlanning("diner");
                break;
            case R.id.monitoring_fragment_snacks:
                openMealPlanning("snack");
                break;
            case R.id.monitoring_fragment_snacks_shopping_button:
                chooseShoppingList("snack");
                break;
            case R.id.monitoring_fragment_diner_shopping_button:
                chooseShoppingList("diner");
                break;
            case R.id.monitoring_fragment_lunch_shopping_button:
                chooseShoppingList("lunch");
                break;
            case R.id.monitoring_fragment_snacks_alarm_button:
                toggleMealAlarm("snack");
                break;
            case R.id.monitoring_fragment_diner_alarm_button:
                toggleMealAlarm("diner");
                break;
            case R.id.monitoring_fragment_breakfast_shopping_button:
                chooseShoppingList("breakfast");
                break;
            case R.id.monitoring_fragment_breakfast_alarm_button:
                toggleMealAlarm("breakfast");
                break;
            case R.id.monitoring_fragment_lunch_alarm_button:
                toggleMealAlarm("lunch");
                break;
            default:
                break;
        }
    }

    /**
     * Labels come first. refreshDay then needs planningAlarms, which onActivityCreated has already
     * loaded, and the location prompt runs last, over the refreshed screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLabels();
        refreshDay();
        requestLocationPermission();
    }
}
