package com.elvivex.veganizeit.model;

import java.util.Map;

import com.elvivex.veganizeit.base.JsonModel;

/**
 * A search tag and how many recipes use it.
 */
public class ValueCount extends JsonModel {
    private String value;
    private long count;

    public ValueCount() {
    }

    public ValueCount(Map<String, Object> map) {
        super(map);
    }

    public String getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }
}
