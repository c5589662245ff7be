/*
 * Holds two RealNutrition figures, one for a country and one for the world, and keeps them in
 * app-private SharedPreferences as Base64 of their JSON text. saveClass writes that string and the
 * Context constructor reads it back, so both must use the same file name and key. Any failure on
 * load yields empty figures and sets the error flag, which callers read through isError: nothing
 * stored, the "-1" marker, unparsable text or a missing key.
 */
package com.elvivex.veganizeit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryWorldStatistics {
    private boolean error;
    private RealNutrition country;
    private RealNutrition world;

    public CountryWorldStatistics() {}
    public CountryWorldStatistics(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.elvivex.veganizeit." +
                "shared_global_statistics.xml", Context.MODE_PRIVATE);

        String data = prefs.getString("com.elvivex.veganizeit.string_extra", null);

        // toString returns "-1" when serialisation fails, so that stored value is treated the same
        // as nothing stored.
        if (data != null && !data.equalsIgnoreCase("-1")) {
            // Decodes with the platform default charset, the same one getBytes uses in saveClass,
            // so the text comes back unchanged.
            data = new String(Base64.decode(data, Base64.DEFAULT));

            try {
                initializeClass(new JSONObject(data));
            } catch (JSONException e) {
                error = true;
                initializeClass();
            }
        } else {
            error = true;
            initializeClass();
        }
    }
    public CountryWorldStatistics(JSONObject jsonObject) {
        initializeClass(jsonObject);
    }
    public CountryWorldStatistics(boolean empty) {
        initializeClass();
    }

    private void initializeClass() {
        world = new RealNutrition(true);
        country = new RealNutrition(true);
    }

    /**
     * Unlike the other JSON loaders in this package, this one records the failure in the error
     * flag as well as resetting to empty figures.
     */
    private void initializeClass(JSONObject jsonObject) {
        try {
            world = new RealNutrition(jsonObject.getJSONObject("world"));
            country = new RealNutrition(jsonObject.getJSONObject("country"));
        } catch (JSONException e) {
            error = true;
            initializeClass();
        }
    }

    public RealNutrition getCountry() {
        return country;
    }

    public RealNutrition getWorld() {
        return world;
    }

    public boolean isError() {
        return error;
    }

    public void saveClass(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.elvivex.veganizeit." +
                "shared_global_statistics.xml", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        // Stores the Base64 of toString, so a failed serialisation is saved as the encoded "-1"
        // marker.
        edit.putString("com.elvivex.veganizeit.string_extra", Base64.encodeToString(toString().getBytes(),
                Base64.DEFAULT));

        // The asynchronous apply is tried only when the synchronous commit reports failure.
        if (!edit.commit()) {
            edit.apply();
        }
    }

    public void setCountry(RealNutrition country) {
        this.country = country;
    }

    public void setWorld(RealNutrition world) {
        this.world = world;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("world", world.toJSON());
        jsonObject.put("country", country.toJSON());

        return jsonObject;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "-1";
        }
    }
}
