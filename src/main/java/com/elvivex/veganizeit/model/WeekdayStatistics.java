/*
 * Keeps a running mean over all values plus one per weekday, and routes each value by the day its
 * timestamp falls on. Adding, modifying and removing a value each update the total and then the
 * matching day, so the same timestamp must be passed for a value's whole life or the wrong day's
 * mean changes. Week and month figures are derived by summing the seven day means. The whole state
 * is written by toJSON and read back by the JSON constructor under the same keys.
 */
package com.elvivex.veganizeit.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekdayStatistics {
    /**
     * Mean over every value regardless of day. Its sample count equals the sum of the seven day
     * counts as long as all changes go through the value methods.
     */
    private RunningMean total;

    private RunningMean monday;
    private RunningMean tuesday;
    private RunningMean wednesday;
    private RunningMean thursday;
    private RunningMean friday;
    private RunningMean saturday;
    private RunningMean sunday;

    public WeekdayStatistics() {}
    public WeekdayStatistics(JSONObject jsonObject) {
        initializeClass(jsonObject);
    }

    /**
     * Passing false leaves all eight means null, so they must be set through the setters before
     * any value method or toJSON runs.
     */
    public WeekdayStatistics(boolean empty) {
        if (empty)
            initializeClass();
    }

    private void initializeClass() {
        total = new RunningMean(true);
        monday = new RunningMean(true);
        tuesday = new RunningMean(true);
        wednesday = new RunningMean(true);
        thursday = new RunningMean(true);
        friday = new RunningMean(true);
        saturday = new RunningMean(true);
        sunday = new RunningMean(true);
    }

    private void initializeClass(JSONObject jsonObject) {
        try {
            total = new RunningMean(jsonObject.getJSONObject("total"));
            monday = new RunningMean(jsonObject.getJSONObject("monday"));
            tuesday = new RunningMean(jsonObject.getJSONObject("tuesday"));
            wednesday = new RunningMean(jsonObject.getJSONObject("wednesday"));
            thursday = new RunningMean(jsonObject.getJSONObject("thursday"));
            friday = new RunningMean(jsonObject.getJSONObject("friday"));
            saturday = new RunningMean(jsonObject.getJSONObject("saturday"));
            sunday = new RunningMean(jsonObject.getJSONObject("sunday"));
        } catch (JSONException e) {
            // One missing day key resets all eight means, including those already parsed.
            initializeClass();
        }
    }

    public void addValue(double value, long timestamp) {
        // Calendar.getInstance uses the device's default time zone, so a timestamp near midnight
        // can fall on different days in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        total.addSample(value);

        // DAY_OF_WEEK yields one of the seven day constants, so exactly one branch below runs.
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == day) {
            monday.addSample(value);
        } else if (Calendar.TUESDAY == day) {
            tuesday.addSample(value);
        } else if (Calendar.WEDNESDAY == day) {
            wednesday.addSample(value);
        } else if (Calendar.THURSDAY == day) {
            thursday.addSample(value);
        } else if (Calendar.FRIDAY == day) {
            friday.addSample(value);
        } else if (Calendar.SATURDAY == day) {
            saturday.addSample(value);
        } else if (Calendar.SUNDAY == day) {
            sunday.addSample(value);
        }
    }

    public RunningMean getFriday() {
        return friday;
    }

    public RunningMean getMonday() {
        return monday;
    }

    public RunningMean getSaturday() {
        return saturday;
    }

    public RunningMean getSunday() {
        return sunday;
    }

    public RunningMean getThursday() {
        return thursday;
    }

    public RunningMean getTotal() {
        return total;
    }

    public RunningMean getTuesday() {
        return tuesday;
    }

    public RunningMean getWednesday() {
        return wednesday;
    }

    /**
     * Replaces oldValue with newValue in the total and in the timestamp's day. Sample counts stay
     * the same, except that an empty mean ends with one sample because the erase step resets it
     * first.
     */
    public void modifyValue(double newValue, double oldValue, long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        total.modifySample(newValue, oldValue);

        int day = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == day) {
            monday.modifySample(newValue, oldValue);
        } else if (Calendar.TUESDAY == day) {
            tuesday.modifySample(newValue, oldValue);
        } else if (Calendar.WEDNESDAY == day) {
            wednesday.modifySample(newValue, oldValue);
        } else if (Calendar.THURSDAY == day) {
            thursday.modifySample(newValue, oldValue);
        } else if (Calendar.FRIDAY == day) {
            friday.modifySample(newValue, oldValue);
        } else if (Calendar.SATURDAY == day) {
            saturday.modifySample(newValue, oldValue);
        } else if (Calendar.SUNDAY == day) {
            sunday.modifySample(newValue, oldValue);
        }
    }

    /**
     * Removing the last value of a day, or of the total, resets that mean to zero rather than
     * dividing by zero.
     */
    public void removeValue(double value, long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        total.eraseSample(value);

        int day = calendar.get(Calendar.DAY_OF_WEEK);

        if (Calendar.MONDAY == day) {
            monday.eraseSample(value);
        } else if (Calendar.TUESDAY == day) {
            tuesday.eraseSample(value);
        } else if (Calendar.WEDNESDAY == day) {
            wednesday.eraseSample(value);
        } else if (Calendar.THURSDAY == day) {
            thursday.eraseSample(value);
        } else if (Calendar.FRIDAY == day) {
            friday.eraseSample(value);
        } else if (Calendar.SATURDAY == day) {
            saturday.eraseSample(value);
        } else if (Calendar.SUNDAY == day) {
            sunday.eraseSample(value);
        }
    }

    /**
     * Treats a month as four weeks. With every day mean at 2.0 the week figure is 14.0, and this
     * returns 56.0.
     */
    public double retrieveMonthMean() {
        return (monday.getMean() + tuesday.getMean() + wednesday.getMean() + thursday.getMean()
                + friday.getMean() + saturday.getMean() + sunday.getMean()) * 4D;
    }

    /**
     * Adds one average value per weekday, so a day with no samples contributes 0 and lowers the
     * result.
     */
    public double retrieveWeekMean() {
        return monday.getMean() + tuesday.getMean() + wednesday.getMean() + thursday.getMean()
                + friday.getMean() + saturday.getMean() + sunday.getMean();
    }

    /**
     * The setters replace the shared reference only; the total is not recalculated from the days.
     */
    public void setFriday(RunningMean friday) {
        this.friday = friday;
    }

    public void setMonday(RunningMean monday) {
        this.monday = monday;
    }

    public void setSaturday(RunningMean saturday) {
        this.saturday = saturday;
    }

    public void setSunday(RunningMean sunday) {
        this.sunday = sunday;
    }

    public void setThursday(RunningMean thursday) {
        this.thursday = thursday;
    }

    public void setTotal(RunningMean total) {
        this.total = total;
    }

    public void setTuesday(RunningMean tuesday) {
        this.tuesday = tuesday;
    }

    public void setWednesday(RunningMean wednesday) {
        this.wednesday = wednesday;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // These keys must match the ones read by the JSON loader, or a reload falls back to zeros.
        jsonObject.put("total", total.toJSON());
        jsonObject.put("monday", monday.toJSON());
        jsonObject.put("tuesday", tuesday.toJSON());
        jsonObject.put("wednesday", wednesday.toJSON());
        jsonObject.put("thursday", thursday.toJSON());
        jsonObject.put("friday", friday.toJSON());
        jsonObject.put("saturday", saturday.toJSON());
        jsonObject.put("sunday", sunday.toJSON());

        return jsonObject;
    }
}
