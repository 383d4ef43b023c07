/*
 * Builds the keys that tag report-design elements by element type and column name.
 */
package com.calvodex.servicedesk.reports.utils;

/**
 * Keys given to the elements of a report design, so that an exporter can tell the group headers,
 * column headers and detail cells of a column apart.
 */
public class ReportExporterConstants {

    /**
     * For example getKey("ReportColumnHeader", "Subject") gives "ReportColumnHeader_Subject".
     */
    public static String getKey(String elementType, String columnName) {
        // A null argument appears as the text null in the key.
        return elementType + "_" + columnName;
    }
}
