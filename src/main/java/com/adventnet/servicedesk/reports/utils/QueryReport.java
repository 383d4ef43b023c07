/*
 * A plain holder with one public field per column of a QueryReport row, each null until set.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A row of QueryReport: the main query of a built-in query report.
 */
public class QueryReport {

    public String QUERYID = null;
    public String QUERY = null;
    public String PARAMCOLUMN = null;
    public String ICON_FILE = null;
    public String HEADERCOLUMN = null;
    public String TITLE = null;

    public QueryReport() {
    }
}
