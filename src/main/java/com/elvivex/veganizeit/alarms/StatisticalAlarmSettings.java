/*
 * Keeps two values, a flag and an integer id for a statistical alarm, and stores them in private
 * SharedPreferences as Base64 text of a JSON object. The Context constructor reads and decodes
 * that entry, and the setters change the fields in memory only. save writes the fields back under
 * the same file and key, so a change is lost unless save is called. A missing entry or a parse
 * failure leaves the fields at false and 0.
 */
package com.elvivex.veganizeit.alarms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticalAlarmSettings {

    private boolean statisticalAlarmSet;
    private int statisticalAlarmId;

    /**
     * Both keys must be present. If the second key is missing, reset also clears the flag already
     * read from the first.
     */
    private void loadFromJson(JSONObject json) {
        try {
            statisticalAlarmSet = json.getBoolean("statisticalarmset");
            statisticalAlarmId = json.getInt("statisticalarmid");
        } catch (JSONException e){
            reset();
        }
    }

    private void reset() {
        statisticalAlarmId = 0;
        statisticalAlarmSet = false;
    }

    /**
     * Leaves the fields at their Java defaults, false and 0, and does not read storage.
     */
    public StatisticalAlarmSettings() {
    }

    public StatisticalAlarmSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
        String encodedAlarmsWeek = pref.getString("features_alarms_set", null);
        if (encodedAlarmsWeek != null) {
            // Decoding uses the platform default charset, as the getBytes call in save does.
            String decodedAlarmsWeek = new String(Base64.decode(encodedAlarmsWeek, Base64.DEFAULT));
            JSONObject alarmsObject = null;
            try {
                alarmsObject = new JSONObject(decodedAlarmsWeek);
                loadFromJson(alarmsObject);
            } catch (JSONException jsone) {
                reset();
            }
        } else {
            reset();
        }
    }

    public void setStatisticalAlarmId(int statisticalAlarmId) {
        this.statisticalAlarmId = statisticalAlarmId;
    }

    public void save( Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.elvivex.veganizeitshared_planning_alarms.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stores the Base64 of toString. If toJson fails, the stored text is "-1", which is not a
        // JSON object, so the constructor later resets.
        editor.putString("features_alarms_set", Base64.encodeToString(toString().getBytes(), Base64.DEFAULT));
        // commit writes synchronously and reports success. When it returns false, the same edits
        // are queued again with apply.
        boolean success = editor.commit();
        if (!success) {
            editor.apply();
        }
    }

    public void setStatisticalAlarmSet(boolean statisticalAlarmSet) {
        this.statisticalAlarmSet = statisticalAlarmSet;
    }

    public boolean isStatisticalAlarmSet() {
        return statisticalAlarmSet;
    }

    public int getStatisticalAlarmId() {
        return statisticalAlarmId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("statisticalarmset", statisticalAlarmSet);
        json.put("statisticalarmid", statisticalAlarmId);
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException je) {
            return "-1";
        }
    }
}
