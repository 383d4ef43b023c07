/*
 * Turns an additional field status name into the id stored for it.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.Arrays;
import java.util.List;

/**
 * Additional field helpers. ColumnAliases.STATUS holds the id of the field's status.
 */
public class AdditionalFieldUtil {

    /** Status names in the order of their ids, from 1. */
    private static final List<String> FIELD_STATUSES = Arrays.asList("published", "suspended", "draft"); // No I18N

    /** The id of the named field status, or -1 for an unknown name. */
    public static long getFieldStatusId(String statusName) {
        int index = FIELD_STATUSES.indexOf(statusName);
        // "suspended" is at index 1 and so gives id 2; names are matched exactly, so "Draft" or
        // null gives -1.
        return index < 0 ? -1L : index + 1L;
    }
}
