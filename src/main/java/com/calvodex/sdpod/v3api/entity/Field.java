/*
 * Holds one field's parsed metadata, which Entity builds from either a bare column string or a
 * spec object. It converts values between their API form and their stored form through the
 * optional "values" map. Handlers read its column, reference and link settings to decide how the
 * field is stored and fetched.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One field of an entity, as declared in the entity metadata: the column it is stored in, the
 * entity it refers to, its default value, whether it is internal (never sent to clients) and the
 * stored value of each API value when they differ. A reference without a column names the records
 * of the other entity whose "module" and "module_id" point at this record (all of them when
 * "many", else the first), or, with a "link" {table, column, ref_column}, the records a link table
 * pairs with this record.
 */
public class Field
{
    private final String name;
    private final String column;
    private final String refEntityName;
    private final Object defaultValue;
    private final boolean internal;
    private final boolean many;
    private final JSONObject values;
    private final JSONObject link;

    Field(String name, Object spec)
    {
        this.name = name;
        // An object spec reads every option, and opt calls leave missing keys null or false.
        if (spec instanceof JSONObject) {
            JSONObject json = (JSONObject) spec;
            this.column = json.optString("column", null);// No I18N
            this.refEntityName = json.optString("ref", null);// No I18N
            this.defaultValue = json.opt("default");// No I18N
            this.internal = json.optBoolean("internal");// No I18N
            this.many = json.optBoolean("many");// No I18N
            this.values = json.optJSONObject("values");// No I18N
            this.link = json.optJSONObject("link");// No I18N
        } else {
            // A bare string is taken as the column, with every other option off or null.
            this.column = (String) spec;
            this.refEntityName = null;
            this.defaultValue = null;
            this.internal = false;
            this.many = false;
            this.values = null;
            this.link = null;
        }
    }

    public String getName()
    {
        return name;
    }

    public String getColumn()
    {
        return column;
    }

    public String getRefEntityName()
    {
        return refEntityName;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public boolean isInternal()
    {
        return internal;
    }

    public boolean isReference()
    {
        // Any field that names a ref entity counts as a reference, with or without a column of its
        // own.
        return refEntityName != null;
    }

    public JSONObject getLink()
    {
        return link;
    }

    public boolean isMany()
    {
        return many;
    }

    /**
     * The stored value of an API value.
     */
    public Object toColumnValue(Object value)
    {
        // Looks up the value's string form as a key of "values". With {"open": 1}, "open" becomes
        // 1. A value that is not a key passes through unchanged, and so does every value when
        // there is no map.
        return (values != null && value != null && values.has(value.toString())) ? values.get(value.toString()) : value;
    }

    /**
     * The API value of a stored value.
     */
    public Object fromColumnValue(Object value)
    {
        if (values != null && value != null) {
            // This is a reverse search over the keys: with {"open": 1}, a stored 1 gives "open".
            // The first key whose mapped value equals the stored one wins, and an unmatched value
            // is returned as it is.
            for (String key : values.keySet()) {
                if (value.equals(values.get(key))) {
                    return key;
                }
            }
        }
        return value;
    }
}
