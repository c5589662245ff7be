/*
 * Profile data for a user held as nine public strings, including values such as age, size and
 * weight kept as text. The data converts to and from JSON with the same key names. The JSONObject
 * constructor never throws, but text that is not a JSON object still throws from the String
 * constructor before any field is read.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails {
    public String useremail;
    public String usercompletename;
    public String usergender;
    public String userage;
    public String usersize;
    public String userweight;
    public String userphysicalactivity;
    public String usercodename;
    public String userlocale;

    public UserDetails() {
    }

    /**
     * new JSONObject(json) throws on text that is not a JSON object; only errors after that point
     * are absorbed by the delegated constructor.
     */
    public UserDetails(String json) throws JSONException{
        this(new JSONObject(json));
    }

    /**
     * userlocale is not a parameter; it is always set to "eng" here.
     */
    public UserDetails(String useremail, String usercompletename, String usergender, String userage, String usersize, String userweight, String userphysicalactivity, String usercodename) {
        this.useremail = useremail;
        this.usercompletename = usercompletename;
        this.usergender = usergender;
        this.userage = userage;
        this.usersize = usersize;
        this.userweight = userweight;
        this.userphysicalactivity = userphysicalactivity;
        this.usercodename = usercodename;
        this.userlocale = "eng";
    }

    public UserDetails(JSONObject jsonObject){
        try {
            this.useremail = jsonObject.getString("useremail");
            this.usercompletename = jsonObject.getString("usercompletename");
            this.usergender = jsonObject.getString("usergender");
            this.userage = jsonObject.getString("userage");
            this.usersize = jsonObject.getString("usersize");
            this.userweight = jsonObject.getString("userweight");
            this.userphysicalactivity = jsonObject.getString("userphysicalactivity");
            this.usercodename = jsonObject.getString("usercodename");
            this.userlocale = jsonObject.getString("userlocale");
        } catch (JSONException e) {
            this.useremail = "";
            this.usercompletename = "";
            this.usergender = "";
            this.userage = "0";
            this.usersize = "0";
            this.userweight = "0";
            this.userphysicalactivity = "0";
            this.usercodename = "0";
            this.userlocale = "";
        }
    }

    /**
     * True gives empty strings for every field, including those the parse fallback sets to "0".
     * False leaves all fields null.
     */
    public UserDetails(boolean status){
        if (status) {
            this.useremail = "";
            this.usercompletename = "";
            this.usergender = "";
            this.userage = "";
            this.usersize = "";
            this.userweight = "";
            this.userphysicalactivity = "";
            this.usercodename = "";
            this.userlocale = "";
        }
    }

    /**
     * Null fields are dropped, because put removes the key for a null value. So the JSON from a
     * UserDetails(false) parses back to the fallback defaults.
     */
    public JSONObject toJSON() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("useremail",this.useremail);
        jsonObject.put("usercompletename",this.usercompletename);
        jsonObject.put("usergender",this.usergender);
        jsonObject.put("userage",this.userage);
        jsonObject.put("usersize",this.usersize);
        jsonObject.put("userweight",this.userweight);
        jsonObject.put("userphysicalactivity",this.userphysicalactivity);
        jsonObject.put("usercodename",this.usercodename);
        jsonObject.put("userlocale",this.userlocale);
        return jsonObject;
    }

    @Override
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            return "-1";
        }
    }
}
