/*
 * Holds one sub-query record as plain public String fields, each null until set; it has no
 * behaviour, so callers fill and read the fields directly.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A row of SubQueryReport: a sub-query shown under a built-in query report.
 */
public class SubQueryReport {

    public String SUBQUERYID = null;
    public String QUERYID = null;
    public String QUERY = null;
    public String MAP2 = null;
    public String TITLE = null;
    public String GROUPBY = null;
    public String ORDERBY = null;

    public SubQueryReport() {
    }
}
