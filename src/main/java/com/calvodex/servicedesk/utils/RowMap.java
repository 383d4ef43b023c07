package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * One row of a query: column name to value, in column order, with typed reads.
 */
public class RowMap<K, V> extends LinkedHashMap<K, V> {

    public Long getLong(Object key) {
        Object value = get(key);
        return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    public String getString(Object key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(Object key) {
        Object value = get(key);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /** The value as JSON (a JSONObject, or its text). */
    public JSONObject getJSONObject(Object key) {
        Object value = get(key);
        return value == null ? null : value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
    }
}
