/*
 * Tracks a sample count and the arithmetic mean of those samples without storing them, updating
 * the mean in place as samples are added, removed or replaced.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningMean {
    private long samples;
    private double mean;

    public RunningMean() {}
    public RunningMean(long samples, double mean) {
        this.samples = samples;
        this.mean = mean;
    }
    public RunningMean(JSONObject jsonObject) {
        initializeClass(jsonObject);
    }

    /**
     * Passing false leaves both fields at their Java defaults, which are also zero.
     */
    public RunningMean(boolean initialize) {
        if (initialize)
            initializeClass();
    }

    private void initializeClass() {
        samples = 0;
        mean = 0;
    }

    private void initializeClass(JSONObject jsonObject) {
        try {
            samples = jsonObject.getLong("samples");
            mean = jsonObject.getDouble("mean");
        } catch (JSONException e) {
            initializeClass();
        }
    }

    public void addSample(double sample) {
        // Rebuilds the sum from count times mean. With 2 samples at mean 3, adding 6 gives (6 + 6)
        // / 3 = 4 with 3 samples.
        mean = ((double) samples * mean + sample) / (double) (samples + 1);
        samples++;
    }

    public void eraseSample(double value) {
        // Removing from one sample or none resets to an empty mean. From 3 samples at mean 4,
        // erasing 6 gives (12 - 6) / 2 = 3.
        if (samples > 0 && samples - 1 > 0) {
            mean = ((double) samples * mean - value) / (double) (samples - 1);
            samples--;
        } else {
            initializeClass();
        }
    }

    public double getMean() {
        return mean;
    }

    public long getSamples() {
        return samples;
    }

    /**
     * Erasing comes first, so a mean with a single sample drops to zero and then becomes exactly
     * newValue. An empty mean ends with one sample.
     */
    public void modifySample(double newValue, double oldValue) {
        eraseSample(oldValue);
        addSample(newValue);
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public void setSamples(long samples) {
        this.samples = samples;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("samples", samples);
        jsonObject.put("mean", mean);

        return jsonObject;
    }
}
