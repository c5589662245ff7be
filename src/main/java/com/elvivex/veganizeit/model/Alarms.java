package com.elvivex.veganizeit.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class retains two different types of alarms: planning meals alarms and shopping
 * lists alarms.
 */
public class Alarms {

    // List of planning meals alarms
    private ArrayList<MealAlarm> planningalarms = new ArrayList<>();

    // List of shopping lists alarms
    private ArrayList<ListAlarm> shoppinglistalarms = new ArrayList<>();

    /**
     * Empty constructor
     */
    public Alarms() { }

    /**
     * Create class from a string
     * @param alarms JSON string representation
     */
    public Alarms(String alarms) {
        // A null string yields two empty lists, the same state as the empty constructor.
        if (alarms == null) {
            this.planningalarms = new ArrayList<>();
            this.shoppinglistalarms = new ArrayList<>();
            return;
        }

        // Any parse failure clears both lists, including alarms already read from the other key,
        // so a partly valid string never yields a partial set.
        try {

            JSONObject jsonalarms = new JSONObject(alarms);

            // Read planning meals alarms
            if (!jsonalarms.isNull("planningalarms")) {
                // isNull is true for a missing key and for an explicit JSON null, so either means
                // no alarms of this kind. A value that is not an array throws and clears
                // everything.
                JSONArray jsonplanalarms = jsonalarms.getJSONArray("planningalarms");
                for (int i = 0; i < jsonplanalarms.length(); i++) {
                    planningalarms.add(new MealAlarm(jsonplanalarms.getJSONObject(i)));
                }
            }

            // Read shopping lists alarms
            if (!jsonalarms.isNull("shoppinglistalarms")) {
                JSONArray jsonslalarms = jsonalarms.getJSONArray("shoppinglistalarms");
                for (int i = 0; i < jsonslalarms.length(); i++) {
                    shoppinglistalarms.add(new ListAlarm(jsonslalarms.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            this.planningalarms = new ArrayList<>();
            this.shoppinglistalarms = new ArrayList<>();
        }
    }

    /**
     * Create class from JSONObject
     * @param jsonalarms JSONObject representation
     */
    public Alarms(JSONObject jsonalarms) {
        // Same parsing and all-or-nothing reset as the string constructor.
        try {

            // Read planning meals alarms
            if (!jsonalarms.isNull("planningalarms")) {
                JSONArray jsonplanalarms = jsonalarms.getJSONArray("planningalarms");
                for (int i = 0; i < jsonplanalarms.length(); i++) {
                    planningalarms.add(new MealAlarm(jsonplanalarms.getJSONObject(i)));
                }
            }

            // Read shopping lists alarms
            if (!jsonalarms.isNull("shoppinglistalarms")) {
                JSONArray jsonslalarms = jsonalarms.getJSONArray("shoppinglistalarms");
                for (int i = 0; i < jsonslalarms.length(); i++) {
                    shoppinglistalarms.add(new ListAlarm(jsonslalarms.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            this.planningalarms = new ArrayList<>();
            this.shoppinglistalarms = new ArrayList<>();
        }
    }

    /**
     * Add meal alarm
     * @param ma meal alarm
     */
    public void addPlanningAlarm (MealAlarm ma) {
        planningalarms.add(ma);
    }

    /**
     * Add new shopping list alarm
     * @param slalarm list alarm
     */
    public void addShoppinglistAlarm (ListAlarm slalarm) {
        shoppinglistalarms.add(slalarm);
    }

    /**
     * Request id for a new meal alarm: one more than the highest stored, so that it never takes
     * the id, and with it the pending intent, of an alarm still set
     * @return            the new request id
     */
    public int nextPlanningRequestid() {
        int last = 0;
        for (MealAlarm ma : planningalarms)
            last = Math.max(last, ma.getRequestid());
        return last + 1;
    }

    /**
     * Request id for a new shopping list alarm, as nextPlanningRequestid does for meals
     * @return            the new request id
     */
    public int nextShoppinglistRequestid() {
        int last = 0;
        for (ListAlarm la : shoppinglistalarms)
            last = Math.max(last, la.getRequestid());
        return last + 1;
    }

    /**
     * Get alarm for a specific meal
     * @param date        day of the meal
     * @param session     session of the meal
     * @return            alarm found or null if no alarm was found
     */
    public MealAlarm getAlarmForPlanningMeal (String date, String session) {
        // Only the first alarm matching the meal is returned; later duplicates are never reached.
        for (MealAlarm ma : planningalarms) {
            if (ma.isCorrectMeal(date, session))
                return ma;
        }

        return null;
    }

    /**
     * Get alarm for a specific shopping list
     * @param listkey     alarm for this shopping list
     * @return            alarm found or null if no alarm was found
     */
    public ListAlarm getAlarmForShoppingList (String listkey) {
        for (ListAlarm sla : shoppinglistalarms) {
            if (sla.isListalarms(listkey))
                return sla;
        }

        return null;
    }

    /**
     * Get meal alarm for a specific hour
     * @param timestamp hour to check in milliseconds
     * @return          alarm found or null if no alarm was found
     */
    public MealAlarm getCurrentAlarmPlanning (long timestamp) {
        // The first alarm whose isTimestampAlarm accepts the time wins, so list order decides
        // between overlapping alarms.
        for (MealAlarm ma : planningalarms) {
            if (ma.isTimestampAlarm(timestamp))
                return ma;
        }

        return null;
    }

    /**
     * Get alarm for the specified date and time
     * @param date         date to check
     * @return             list alarm found or null when no alarm was found
     */
    public ListAlarm getCurrentAlarmShoppingList(long date) {
        for (ListAlarm ma : shoppinglistalarms) {
            if (ma.isTimestampAlarm(date))
                return ma;
        }

        return null;
    }

    /**
     * Get list of planning meals alarms
     * @return meals alarms list
     */
    public ArrayList<MealAlarm> getPlanningalarms() {
        // Returns the live list, so changes by the caller alter this object and what toJSON
        // writes.
        return planningalarms;
    }

    /**
     * Get list of shopping list alarms
     * @return list alarms
     */
    public ArrayList<ListAlarm> getShoppinglistalarms() {
        return shoppinglistalarms;
    }

    /**
     * Is exist alarm for specified shopping list
     * @param listkey     alarm for this shopping list
     * @return            true if alarm was found, otherwise false
     */
    public boolean isAlarmForShoppingList (String listkey) {

        if (shoppinglistalarms == null || shoppinglistalarms.isEmpty())
            return false;

        for (ListAlarm sla : shoppinglistalarms) {
            if (sla.isListalarms(listkey))
                return true;
        }

        return false;
    }

    /**
     * Is exist alarm for specific meal
     * @param date        day of the meal
     * @param session     session of the meal
     * @return            true if alarm was found, otherwise false
     */
    public boolean isAlarmsForPlanningMeal (String date, String session) {

        if (planningalarms == null || planningalarms.isEmpty())
            return false;

        for (MealAlarm ma2 : planningalarms) {
            if (ma2.isCorrectMeal(date, session))
                return true;
        }

        return false;
    }

    /**
     * Remove meal alarm
     * @param date        day of the meal
     * @param session     session of the meal
     */
    public void removeAlarmForPlanningMeal (String date, String session) {

        // removethis counts the entries before the first match. With no match it ends equal to the
        // size, e.g. three alarms and none matching give 3, and nothing is removed. Only the first
        // match is ever removed.
        int removethis = 0;
        for (MealAlarm ma : planningalarms) {
            if (ma.isCorrectMeal(date, session))
                break;

            removethis++;
        }

        if (removethis < planningalarms.size())
            planningalarms.remove(removethis);
    }

    /**
     * Remove shopping shared list alarm
     * @param listkey     alarm for this shopping list
     */
    public void removeAlarmForShoppingList (String listkey) {

        // Same index scheme: only the first matching list alarm goes, and no match leaves the list
        // untouched.
        int removethis = 0;
        for (ListAlarm sla : shoppinglistalarms) {
            if (sla.isListalarms(listkey))
                break;

            removethis++;
        }

        if (removethis < shoppinglistalarms.size())
            shoppinglistalarms.remove(removethis);
    }

    /**
     * Transform this class in to its correspondent JSONObject representation
     * @return  JSONObject contains all alarms
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {

        JSONObject jobject = new JSONObject();

        JSONArray jalarms = new JSONArray();
        JSONArray jslists = new JSONArray();
        // An empty list writes no key at all. The constructors read a missing key as an empty
        // list, so the round trip still holds.
        if (this.planningalarms != null && !this.planningalarms.isEmpty()) {
            for (int i = 0; i < this.planningalarms.size(); i++) {
                jalarms.put(i, this.planningalarms.get(i).toJSON());
            }
            jobject.put("planningalarms", jalarms);
        }
        if (this.shoppinglistalarms != null && !this.shoppinglistalarms.isEmpty()) {
            for (int i = 0; i < this.shoppinglistalarms.size(); i++) {
                jslists.put(i, this.shoppinglistalarms.get(i).toJSON());
            }
            jobject.put("shoppinglistalarms", jslists);
        }

        return jobject;
    }

    /**
     * Transform class in to its correspondent string representation
     * @return string that represent this class
     */
    @Override
    public String toString() {

        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            // "-1" marks a serialization failure. It is not a JSON object, so passing it back to
            // the string constructor gives empty lists.
            return "-1";
        }
    }
}
