/*
 * Plain holder of one report column's table, column and display names and their aliases; every
 * field is a public String that stays null until a caller fills it.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A report column together with the table it is selected from. dataType holds the Java class
 * name of the values.
 */
public class TableColumn {

    public String tableName = null;
    public String tableAlias = null;
    public String columnName = null;
    public String columnAlias = null;
    public String displayName = null;
    public String apiDisplayName = null;
    public String dataType = null;

    public TableColumn() {
    }
}
