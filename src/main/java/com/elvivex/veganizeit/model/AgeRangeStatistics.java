/*
 * Keeps running means of one quantity, split into a global figure, a men figure, a women figure
 * and seven age buckets keyed by range labels. An instance is either built with zeroed means or
 * read back from the JSON that toJSON writes, using the same keys, and any JSON error falls back
 * to all zeros. Callers map an age to its label with retrieveAgeRangeForAge, or fetch that
 * bucket's RunningMean directly with retrieveMeanForAgeRange; both use the same cut-offs. The
 * getters hand out the stored RunningMean objects themselves, so updating a returned mean changes
 * this object.
 */
package com.elvivex.veganizeit.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgeRangeStatistics {
    //General means
    private RunningMean global;
    private RunningMean men;
    private RunningMean women;

    //Age Ranges
    private Map<String,RunningMean> agerange;

    /**
     * Leaves every field null, so the fields must be filled before toJSON or the lookup methods
     * are used.
     */
    public AgeRangeStatistics() {}
    public AgeRangeStatistics(JSONObject jsonObject) {
        initializeClass(jsonObject);
    }
    public AgeRangeStatistics(boolean empty) {
        initializeClass();
    }

    private void initializeClass() {
        global = new RunningMean(true);
        men = new RunningMean(true);
        women = new RunningMean(true);

        agerange = new HashMap<>();

        // These seven labels are the ones that both age lookup methods return or query.
        agerange.put("13-17", new RunningMean(true));
        agerange.put("18-24", new RunningMean(true));
        agerange.put("25-34", new RunningMean(true));
        agerange.put("35-44", new RunningMean(true));
        agerange.put("45-54", new RunningMean(true));
        agerange.put("55-64", new RunningMean(true));
        agerange.put("65+", new RunningMean(true));
    }

    private void initializeClass(JSONObject jsonObject) {
        try {
            global = new RunningMean(jsonObject.getJSONObject("global"));
            men = new RunningMean(jsonObject.getJSONObject("men"));
            women = new RunningMean(jsonObject.getJSONObject("women"));

            agerange = new HashMap<>();
            JSONObject range = jsonObject.getJSONObject("agerange");
            Iterator<String> keys = range.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // A malformed bucket entry does not throw here, because RunningMean turns it into
                // a zero mean on its own.
                RunningMean runningMean = new RunningMean(range.getJSONObject(key));
                agerange.put(key, runningMean);
            }
        } catch (JSONException e) {
            // A missing key discards whatever was already parsed and rebuilds every mean,
            // including all seven buckets, from zero.
            initializeClass();
        }
    }

    /**
     * Each bucket's upper bound is exclusive, so 17 gives 13-17, 18 gives 18-24 and 65 or more
     * gives 65+. Ages below 13 are counted in 18-24.
     */
    public static String retrieveAgeRangeForAge(int age) {
        String agerange;

        if (age < 13) {
            agerange = "18-24";
        } else if (age < 18) {
            agerange = "13-17";
        } else if (age < 25) {
            agerange = "18-24";
        } else if (age < 35) {
            agerange = "25-34";
        } else if (age < 45) {
            agerange = "35-44";
        } else if (age < 55) {
            agerange = "45-54";
        } else if (age < 65) {
            agerange = "55-64";
        } else if (age >= 65) {
            agerange = "65+";
        } else {
            agerange = "18-24";
        }

        return agerange;
    }

    public Map<String, RunningMean> getAgerange() {
        return agerange;
    }

    public RunningMean getGlobal() {
        return global;
    }

    public RunningMean getMen() {
        return men;
    }

    public RunningMean getWomen() {
        return women;
    }

    /**
     * Uses inclusive upper bounds that give the same buckets as retrieveAgeRangeForAge. For
     * example, age 34 returns the 25-34 mean and age 10 returns the 18-24 mean.
     */
    public RunningMean retrieveMeanForAgeRange(int age) {
        if (age < 13) {
            return agerange.get("18-24");
        } else if (age <= 17) {
            return agerange.get("13-17");
        } else if (age <= 24) {
            return agerange.get("18-24");
        } else if (age <= 34) {
            return agerange.get("25-34");
        } else if (age <= 44) {
            return agerange.get("35-44");
        } else if (age <= 54) {
            return agerange.get("45-54");
        } else if (age <= 64) {
            return agerange.get("55-64");
        } else {
            return agerange.get("65+");
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("global", global.toJSON());
        jsonObject.put("men", men.toJSON());
        jsonObject.put("women", women.toJSON());

        JSONObject agerange = new JSONObject();

        // Each bucket is written under its map key, so a loaded object is written back with the
        // same labels.
        for (String key : this.agerange.keySet()) {
            agerange.put(key, this.agerange.get(key).toJSON());
        }

        jsonObject.put("agerange", agerange);

        return jsonObject;
    }
}
