/*
 * An immutable pair of report column id and sort direction.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * One sort entry of a tabular report: the report column and its direction. A column id of -1
 * marks an unused slot.
 */
public class OrderDetails {

    private Long columnId;
    private boolean ascending;

    public OrderDetails(Long columnId, boolean ascending) {
        this.columnId = columnId;
        this.ascending = ascending;
    }

    public Long getColumnId() {
        return columnId;
    }

    /**
     * The direction is boxed on every call and is never null.
     */
    public Boolean isAscending() {
        return Boolean.valueOf(ascending);
    }
}
