/*
 * Immutable record of one field change, set once in the constructor and read through getters.
 * Neither value is checked, so either may be null.
 */
package com.calvodex.sdpod.v3api;

/**
 * One changed field: its name with the value before and after the change.
 */
public class FieldDiff
{
    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue)
    {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
