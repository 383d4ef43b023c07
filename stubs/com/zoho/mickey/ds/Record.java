// Stand-in for the maker's record store (com.zoho.mickey.ds): one record, its values keyed by column name.
package com.zoho.mickey.ds;

import java.util.Map;

public class Record {

    public enum Type { IN_MEMORY }

    private final Map<String, Object> values;

    public Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    /** The value as text; numbers and booleans are rendered, null stays null. */
    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
