/*
 * Holds, as strings, the chart settings the tabular report designer posts: the chart type plus one
 * group of column and format choices per chart kind. The class exposes only getters, and every
 * field stays null until the form is filled.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the tabular report designer: the chart chosen for the report and its columns, as the page sends them.
 */
public class CustomReportHandlerForm extends ActionForm {

    /**
     * Names the chart kind; each group of fields below belongs to the kind given by its prefix.
     */
    private String chartType = null;
    /**
     * Pie group: the column that splits the slices, the column measured, how it is summarised and
     * how the values are displayed.
     */
    private String pieChartGroupColumn = null;
    private String pieChartDataColumn = null;
    private String pieChartDataColumnSummary = null;
    private String pieChartDisplayFormat = null;
    /**
     * Bar group: up to two X-axis groupings, the column counted on Y, and the chartBy choice.
     */
    private String barXGroup1 = null;
    private String barXGroup2 = null;
    private String barYCountColumn = null;
    private String barChartBy = null;
    /**
     * The line, time and area groups share one shape: a date column on X, a grouping column, the
     * column counted on Y, and the format of the X dates.
     */
    private String lineXDate = null;
    private String lineXGroup = null;
    private String lineYCountColumn = null;
    private String lineXDateFormat = null;
    private String timeXDate = null;
    private String timeXGroup = null;
    private String timeYCountColumn = null;
    private String timeXDateFormat = null;
    private String areaXDate = null;
    private String areaXGroup = null;
    private String areaYCountColumn = null;
    private String areaXDateFormat = null;

    public String getChartType() {
        return chartType;
    }

    public String getPieChartGroupColumn() {
        return pieChartGroupColumn;
    }

    public String getPieChartDataColumn() {
        return pieChartDataColumn;
    }

    public String getPieChartDataColumnSummary() {
        return pieChartDataColumnSummary;
    }

    public String getPieChartDisplayFormat() {
        return pieChartDisplayFormat;
    }

    public String getBarXGroup1() {
        return barXGroup1;
    }

    public String getBarXGroup2() {
        return barXGroup2;
    }

    public String getBarYCountColumn() {
        return barYCountColumn;
    }

    public String getBarChartBy() {
        return barChartBy;
    }

    public String getLineXDate() {
        return lineXDate;
    }

    public String getLineXGroup() {
        return lineXGroup;
    }

    public String getLineYCountColumn() {
        return lineYCountColumn;
    }

    public String getLineXDateFormat() {
        return lineXDateFormat;
    }

    public String getTimeXDate() {
        return timeXDate;
    }

    public String getTimeXGroup() {
        return timeXGroup;
    }

    public String getTimeYCountColumn() {
        return timeYCountColumn;
    }

    public String getTimeXDateFormat() {
        return timeXDateFormat;
    }

    public String getAreaXDate() {
        return areaXDate;
    }

    public String getAreaXGroup() {
        return areaXGroup;
    }

    public String getAreaYCountColumn() {
        return areaYCountColumn;
    }

    public String getAreaXDateFormat() {
        return areaXDateFormat;
    }
}
