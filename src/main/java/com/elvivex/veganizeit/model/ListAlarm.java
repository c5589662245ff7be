package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder for one shopping list: type (2 for lists), the request id of its PendingIntent, the
 * time it fires in milliseconds and the list's key.
 */
public class ListAlarm {
    private int type, requestid;
    private long timestamp;
    private String listref;

    public ListAlarm(int type, int requestid, long timestamp) {
        this.type = type;
        this.requestid = requestid;
        this.timestamp = timestamp;
    }

    public ListAlarm(JSONObject json) throws JSONException {
        this(json.getInt("type"), json.getInt("requestid"), json.getLong("timestamp"));
        this.listref = json.getString("listref");
    }

    public boolean isListalarms(String listkey) {
        return listkey.equals(listref);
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
        json.put("listref", listref);
        return json;
    }

    public int getRequestid() { return requestid; }
    public String getListref() { return listref; }
    public void setListref(String listref) { this.listref = listref; }
}
