/*
 * A plain form bean that carries the chart settings of the tabular report designer as strings. It
 * holds one chart type plus separate groups of fields for pie, bar, line, time and area charts.
 * Each setter stores its argument as given and each getter returns it, with no parsing, checks or
 * defaults other than null. A field the page never sets therefore stays null, and any format or
 * range rule must be enforced by whatever reads the form.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of the tabular report designer: the chart chosen for the report and its columns, as the page sends them.
 */
public class CustomReportHandlerForm extends ActionForm {

    /**
     * The form does not tie this value to the chart groups below. Fields of the other chart kinds
     * keep whatever values were last set, whichever type is chosen here.
     */
    private String chartType = null;
    /**
     * Pie settings: the grouping column, the data column, how that column is summarised and the
     * display format, each kept as the raw string value.
     */
    private String pieChartGroupColumn = null;
    private String pieChartDataColumn = null;
    private String pieChartDataColumnSummary = null;
    private String pieChartDisplayFormat = null;
    /**
     * Bar settings: two X-axis group columns, the Y-axis count column and barChartBy, each an
     * independent string.
     */
    private String barXGroup1 = null;
    private String barXGroup2 = null;
    private String barYCountColumn = null;
    private String barChartBy = null;
    /**
     * Line, time and area charts share one shape: an X date column, an X group column, a Y count
     * column and a date format. They are stored in three parallel field sets, so choosing another
     * chart type leaves the other sets untouched.
     */
    private String lineXDate = null;
    private String lineXGroup = null;
    private String lineYCountColumn = null;
    /**
     * The format is stored verbatim and is neither parsed nor checked in this class.
     */
    private String lineXDateFormat = null;
    /**
     * Time-chart counterparts of the line fields above.
     */
    private String timeXDate = null;
    private String timeXGroup = null;
    private String timeYCountColumn = null;
    private String timeXDateFormat = null;
    /**
     * Area-chart counterparts of the line fields above.
     */
    private String areaXDate = null;
    private String areaXGroup = null;
    private String areaYCountColumn = null;
    private String areaXDateFormat = null;

    public String getChartType() {
        return chartType;
    }

    /**
     * Accepts null or any string; nothing here validates it against the chart kinds.
     */
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getPieChartGroupColumn() {
        return pieChartGroupColumn;
    }

    public void setPieChartGroupColumn(String pieChartGroupColumn) {
        this.pieChartGroupColumn = pieChartGroupColumn;
    }

    public String getPieChartDataColumn() {
        return pieChartDataColumn;
    }

    public void setPieChartDataColumn(String pieChartDataColumn) {
        this.pieChartDataColumn = pieChartDataColumn;
    }

    public String getPieChartDataColumnSummary() {
        return pieChartDataColumnSummary;
    }

    public void setPieChartDataColumnSummary(String pieChartDataColumnSummary) {
        this.pieChartDataColumnSummary = pieChartDataColumnSummary;
    }

    public String getPieChartDisplayFormat() {
        return pieChartDisplayFormat;
    }

    public void setPieChartDisplayFormat(String pieChartDisplayFormat) {
        this.pieChartDisplayFormat = pieChartDisplayFormat;
    }

    public String getBarXGroup1() {
        return barXGroup1;
    }

    public void setBarXGroup1(String barXGroup1) {
        this.barXGroup1 = barXGroup1;
    }

    public String getBarXGroup2() {
        return barXGroup2;
    }

    public void setBarXGroup2(String barXGroup2) {
        this.barXGroup2 = barXGroup2;
    }

    public String getBarYCountColumn() {
        return barYCountColumn;
    }

    public void setBarYCountColumn(String barYCountColumn) {
        this.barYCountColumn = barYCountColumn;
    }

    public String getBarChartBy() {
        return barChartBy;
    }

    public void setBarChartBy(String barChartBy) {
        this.barChartBy = barChartBy;
    }

    public String getLineXDate() {
        return lineXDate;
    }

    public void setLineXDate(String lineXDate) {
        this.lineXDate = lineXDate;
    }

    public String getLineXGroup() {
        return lineXGroup;
    }

    public void setLineXGroup(String lineXGroup) {
        this.lineXGroup = lineXGroup;
    }

    public String getLineYCountColumn() {
        return lineYCountColumn;
    }

    public void setLineYCountColumn(String lineYCountColumn) {
        this.lineYCountColumn = lineYCountColumn;
    }

    public String getLineXDateFormat() {
        return lineXDateFormat;
    }

    public void setLineXDateFormat(String lineXDateFormat) {
        this.lineXDateFormat = lineXDateFormat;
    }

    public String getTimeXDate() {
        return timeXDate;
    }

    public void setTimeXDate(String timeXDate) {
        this.timeXDate = timeXDate;
    }

    public String getTimeXGroup() {
        return timeXGroup;
    }

    public void setTimeXGroup(String timeXGroup) {
        this.timeXGroup = timeXGroup;
    }

    public String getTimeYCountColumn() {
        return timeYCountColumn;
    }

    public void setTimeYCountColumn(String timeYCountColumn) {
        this.timeYCountColumn = timeYCountColumn;
    }

    public String getTimeXDateFormat() {
        return timeXDateFormat;
    }

    public void setTimeXDateFormat(String timeXDateFormat) {
        this.timeXDateFormat = timeXDateFormat;
    }

    public String getAreaXDate() {
        return areaXDate;
    }

    public void setAreaXDate(String areaXDate) {
        this.areaXDate = areaXDate;
    }

    public String getAreaXGroup() {
        return areaXGroup;
    }

    public void setAreaXGroup(String areaXGroup) {
        this.areaXGroup = areaXGroup;
    }

    public String getAreaYCountColumn() {
        return areaYCountColumn;
    }

    public void setAreaYCountColumn(String areaYCountColumn) {
        this.areaYCountColumn = areaYCountColumn;
    }

    public String getAreaXDateFormat() {
        return areaXDateFormat;
    }

    public void setAreaXDateFormat(String areaXDateFormat) {
        this.areaXDateFormat = areaXDateFormat;
    }
}
