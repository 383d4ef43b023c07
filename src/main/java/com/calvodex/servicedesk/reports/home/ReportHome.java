/*
 * Fixed key strings for saving and reading the user's report-home order; each value is spelled
 * exactly as its field name.
 */
package com.calvodex.servicedesk.reports.home;

/**
 * Names used in the user's saved report-home order: the personalization key of the order and,
 * in each folder entry, the keys of the folder id and of its ordered reports.
 */
public class ReportHome {

    /**
     * Each constant's value equals its field name, so a saved order is read back with the same
     * keys.
     */
    public static final String reorderJSON = "reorderJSON"; //No I18N
    public static final String reportJSON = "reportJSON"; //No I18N
    public static final String folderID = "folderID"; //No I18N
}
