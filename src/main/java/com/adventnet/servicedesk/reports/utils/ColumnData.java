/*
 * A plain holder of one report column's metadata, kept in public fields that callers read and
 * write directly.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * One column of a generated report: where it comes from, how it is shown and what kind of value
 * it holds. DATA_TYPE is a Java class name ("java.lang.Long", ...), or "javax.lang.Text" /
 * "javax.lang.Memory" for long text. COLUMN_INDEX is 1-based.
 */
public class ColumnData {

    public String COLUMN_ID = null;
    public String SMID = null;
    public String COLUMN_NAME = null;
    public String DISPLAY_NAME = null;
    public String DATA_TYPE = null;
    public String DISPLAY_STATUS = null;
    public String MAP2SUBMODULE = null;
    public String URL = null;
    public String client_meta_info_type = null;
    /**
     * Stays 0 until set, a value that no 1-based column uses.
     */
    public int COLUMN_INDEX = 0;

    public ColumnData() {
    }

    @Override
    public String toString() {
        // Joins the id, name, display name and data type with ':'; unset fields print as "null".
        return COLUMN_ID + ":" + COLUMN_NAME + ":" + DISPLAY_NAME + ":" + DATA_TYPE; //No I18N
    }
}
