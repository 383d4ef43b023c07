/*
 * Extends LinkedHashMap so that a lookup by a String key falls back to a case-insensitive scan
 * when the exact key is absent, and adds readers that convert values to Long, String or Boolean.
 */
package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a query: column name to value, in column order, with typed reads. Column names are
 * matched ignoring case, as databases fold the case of unquoted names.
 */
public class RowMap<K, V> extends LinkedHashMap<K, V> {

    @Override
    public V get(Object key) {
        // The exact hash lookup comes first. Only when it misses does a linear scan return the
        // first key, in insertion order, that is equal ignoring case. Example: a row holding "ID"
        // answers get("id").
        if (key instanceof String && !super.containsKey(key)) {
            for (Map.Entry<K, V> entry : entrySet()) {
                if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase((String) key)) {
                    return entry.getValue();
                }
            }
        }
        return super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        if (super.containsKey(key)) {
            return true;
        }
        if (key instanceof String) {
            for (K name : keySet()) {
                if (name instanceof String && ((String) name).equalsIgnoreCase((String) key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Long getLong(Object key) {
        Object value = get(key);
        // Numbers are narrowed with longValue and other values are parsed from text, so "12" gives
        // 12 while "x" throws NumberFormatException.
        return value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    public String getString(Object key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(Object key) {
        Object value = get(key);
        // A value that is not a Boolean gives TRUE only for the text "true" in any case; any other
        // text gives FALSE.
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }
}
