package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder for one meal of one day: type (1 for meals), the request id of its PendingIntent,
 * the time it fires in milliseconds, the meal type and the meal's date.
 */
public class MealAlarm {
    private int type, requestid;
    private long timestamp;
    private String mealtype, mealdate;

    public MealAlarm(int type, int requestid, long timestamp) {
        this.type = type;
        this.requestid = requestid;
        this.timestamp = timestamp;
    }

    public MealAlarm(JSONObject json) throws JSONException {
        this(json.getInt("type"), json.getInt("requestid"), json.getLong("timestamp"));
        this.mealtype = json.getString("mealtype");
        this.mealdate = json.getString("mealdate");
    }

    /**
     * True for the alarm of this meal type on this date; callers pass the meal type first.
     */
    public boolean isCorrectMeal(String mealtype, String mealdate) {
        return mealtype.equalsIgnoreCase(this.mealtype) && mealdate.equals(this.mealdate);
    }

    /**
     * True when the alarm is due at the given time: its time has come, however late it fires (an
     * RTC alarm waits for the device to wake, and alarms put back after a reboot may be past).
     */
    public boolean isTimestampAlarm(long timestamp) {
        return this.timestamp <= timestamp;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("requestid", requestid);
        json.put("timestamp", timestamp);
        json.put("mealtype", mealtype);
        json.put("mealdate", mealdate);
        return json;
    }

    public int getRequestid() { return requestid; }
    public long getTimestamp() { return timestamp; }
    public String getMealtype() { return mealtype; }
    public void setMealtype(String mealtype) { this.mealtype = mealtype; }
    public String getMealdate() { return mealdate; }
    public void setMealdate(String mealdate) { this.mealdate = mealdate; }
}
