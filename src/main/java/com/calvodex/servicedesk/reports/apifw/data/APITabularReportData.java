/*
 * Loads the saved parts of a tabular report, one detail table per method, each read through the
 * inherited getReportRows. Column lists come back as arrays or lists in stored order, while totals
 * and summaries are pushed into a CoreReportDesigner as arrays and flags. Each of the five chart
 * setters builds an ordered map that starts with chartType and then adds fields from the first row
 * of its chart table; with no row, the map holds only chartType. Line, time and area charts share
 * getXYChart, which maps prefixed columns to prefixed keys. A missing row never fails: lists come
 * back empty and flags come back false.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

/**
 * Reads the saved parts of a tabular report into the designer: columns, grouping, sorting,
 * totals, summaries and the chart.
 */
public class APITabularReportData extends APIReportData {

    /**
     * This is the subclass's own singleton, separate from the APIReportData instance.
     */
    private static APITabularReportData apiTabularReportData = null;

    public static synchronized APITabularReportData getInstance() {
        if (apiTabularReportData == null) {
            apiTabularReportData = new APITabularReportData();
        }
        return apiTabularReportData;
    }

    /**
     * The ids (Long) of the report's display columns in column order. isAPI names a request of
     * the API; the ids are the same either way.
     */
    public Object[] getDisplayColumns(Long reportId, boolean isAPI) throws Exception {
        // Sorting by COLUMN_ORDER ascending fixes the array order. For example, rows stored with
        // orders 2, 0, 1 come out as the ids for orders 0, 1, 2.
        DataObject dObject = getReportRows("CustomReport_DisplayCols", reportId, "COLUMN_ORDER"); //No I18N
        return values(dObject, "CustomReport_DisplayCols", "COLUMN_ID", new ArrayList<Object>()); //No I18N
    }

    /**
     * The tabular group column (the grouping row without a GROUP_ORDER; ordered rows belong to a
     * metrics report), or null.
     */
    public Long getGroupColumn(Long reportId, boolean isAPI) throws Exception {
        // No sort is requested, so if several rows lack GROUP_ORDER, the one that happens to come
        // first wins.
        DataObject dObject = getReportRows("CustomReport_Grouping", reportId, null); //No I18N
        if (dObject.containsTable("CustomReport_Grouping")) { //No I18N
            Iterator it = dObject.getRows("CustomReport_Grouping"); //No I18N
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Rows that carry a GROUP_ORDER are skipped. Null is returned when every row has
                // one or when there are no rows.
                if (row.get("GROUP_ORDER") == null) { //No I18N
                    return (Long) row.get("COLUMN_ID"); //No I18N
                }
            }
        }
        return null;
    }

    /**
     * The report's sort columns (OrderDetails) in sort order.
     */
    public ArrayList getReportSortingInformation(Long reportId, boolean isAPI) throws Exception {
        ArrayList order = new ArrayList();
        // The SORT_ORDER sort is what puts the OrderDetails list in the report's sort sequence.
        DataObject dObject = getReportRows("CustomReport_Sorting", reportId, "SORT_ORDER"); //No I18N
        if (dObject.containsTable("CustomReport_Sorting")) { //No I18N
            Iterator it = dObject.getRows("CustomReport_Sorting"); //No I18N
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The flag is false only for a stored Boolean.FALSE; TRUE and null both give true,
                // so a missing SORT_TYPE counts as true.
                order.add(new OrderDetails((Long) row.get("COLUMN_ID"), !Boolean.FALSE.equals(row.get("SORT_TYPE")))); //No I18N
            }
        }
        return order;
    }

    /**
     * The columns totalled by count, sum, average, smallest and largest value.
     */
    public void setReportColsToTotal(Long reportId, CoreReportDesigner crd) throws Exception {
        DataObject dObject = getReportRows("CustomReport_ColsToTotal", reportId, null); //No I18N
        // There is one list per kind of total, and one column can land in several. For example, a
        // row with IS_SUM and IS_AVG both TRUE adds its id to sum and to avg.
        ArrayList<Object> count = new ArrayList<>(), sum = new ArrayList<>(), avg = new ArrayList<>(), min = new ArrayList<>(), max = new ArrayList<>();
        if (dObject.containsTable("CustomReport_ColsToTotal")) { //No I18N
            Iterator it = dObject.getRows("CustomReport_ColsToTotal"); //No I18N
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Object columnId = row.get("COLUMN_ID"); //No I18N
                // Boolean.TRUE.equals treats null and FALSE alike as not set.
                if (Boolean.TRUE.equals(row.get("IS_COUNT"))) { //No I18N
                    count.add(columnId);
                }
                if (Boolean.TRUE.equals(row.get("IS_SUM"))) { //No I18N
                    sum.add(columnId);
                }
                if (Boolean.TRUE.equals(row.get("IS_AVG"))) { //No I18N
                    avg.add(columnId);
                }
                if (Boolean.TRUE.equals(row.get("IS_SMALL"))) { //No I18N
                    min.add(columnId);
                }
                if (Boolean.TRUE.equals(row.get("IS_LARGE"))) { //No I18N
                    max.add(columnId);
                }
            }
        }
        // The setters run even when there are no rows, so the designer's earlier totals are
        // replaced by empty arrays.
        crd.setCountColumns(count.toArray());
        crd.setSumColumns(sum.toArray());
        crd.setAvgColumns(avg.toArray());
        crd.setMinColumns(min.toArray());
        crd.setMaxColumns(max.toArray());
    }

    /**
     * The group, page and report summary flags and the summary-only flag.
     */
    public void setReportSummaryDetails(Long reportId, CoreReportDesigner crd) throws Exception {
        DataObject dObject = getReportRows("CustomReport_Summary", reportId, null); //No I18N
        // Only the first summary row counts. With none, row stays null and every flag below
        // becomes false.
        Row row = dObject.containsTable("CustomReport_Summary") ? dObject.getFirstRow("CustomReport_Summary") : null; //No I18N
        crd.setGroupSummary(row != null && Boolean.TRUE.equals(row.get("GROUP_SUMMARY"))); //No I18N
        crd.setPageSummary(row != null && Boolean.TRUE.equals(row.get("PAGE_SUMMARY"))); //No I18N
        crd.setReportSummary(row != null && Boolean.TRUE.equals(row.get("REPORT_SUMMARY"))); //No I18N
        crd.showSummaryDetails(row != null && Boolean.TRUE.equals(row.get("SUMMARY_ONLY"))); //No I18N
    }

    /**
     * Pie chart map: chartType comes from chartId, then the group and data columns, display format
     * and summary kind come from the report's PieChartProperties row.
     */
    public void setPieChartProperties(Long reportId, long chartId, CoreReportDesigner crd) throws Exception {
        Row row = getChartRow("PieChartProperties", reportId); //No I18N
        HashMap hash = chart(chartId);
        if (row != null) {
            hash.put("group_column", row.get("FIRST_GROUP_COLUMNID")); //No I18N
            // The data column falls back to the first group column when no second one is stored;
            // FIRST 10 with SECOND null gives 10 for both keys.
            hash.put("data_column", row.get("SECOND_GROUP_COLUMNID") == null ? row.get("FIRST_GROUP_COLUMNID") : row.get("SECOND_GROUP_COLUMNID")); //No I18N
            hash.put("display_format", row.get("FORMAT_ID")); //No I18N
            // A missing summary type is passed on as "count".
            hash.put("summary_by", row.get("SUMMARY_TYPE") == null ? "count" : row.get("SUMMARY_TYPE")); //No I18N
        }
        crd.setChartProperties(hash);
    }

    /**
     * Bar chart map: chartType, then the two X groups, the Y column, the target range and the
     * chart-by value from BarChartProperties.
     */
    public void setBarChartProperties(Long reportId, long chartId, CoreReportDesigner crd) throws Exception {
        Row row = getChartRow("BarChartProperties", reportId); //No I18N
        HashMap hash = chart(chartId);
        if (row != null) {
            hash.put("barXGroup1", row.get("BARXGROUP1")); //No I18N
            // A missing second group was saved as null from the designer's -1.
            hash.put("barXGroup2", row.get("BARXGROUP2") == null ? Long.valueOf(-1L) : row.get("BARXGROUP2")); //No I18N
            // The column names here must match the stored column names exactly, or row.get finds
            // nothing.
            hash.put("barYCountColumn", row.get("BARYCOUNTCOULMN")); //No I18N
            hash.put("barYtargetFrom", row.get("BARYTARGETFROM")); //No I18N
            hash.put("barYtargetTo", row.get("BARYTARGETTO")); //No I18N
            hash.put("barChartBy", row.get("BARCHARTBY")); //No I18N
        }
        crd.setChartProperties(hash);
    }

    /**
     * Line chart map, read from LineChartProperties with column prefix LINE and key prefix line.
     */
    public void setLineChartProperties(Long reportId, long chartId, CoreReportDesigner crd) throws Exception {
        crd.setChartProperties(getXYChart("LineChartProperties", "LINE", "line", reportId, chartId)); //No I18N
    }

    /**
     * Time chart map, read from TimeChartProperties with column prefix TIME and key prefix time.
     */
    public void setTimeChartProperties(Long reportId, long chartId, CoreReportDesigner crd) throws Exception {
        crd.setChartProperties(getXYChart("TimeChartProperties", "TIME", "time", reportId, chartId)); //No I18N
    }

    /**
     * Area chart map, read from AreaChartProperties with column prefix AREA and key prefix area.
     */
    public void setAreaChartProperties(Long reportId, long chartId, CoreReportDesigner crd) throws Exception {
        crd.setChartProperties(getXYChart("AreaChartProperties", "AREA", "area", reportId, chartId)); //No I18N
    }

    /**
     * Line, time and area charts share their layout: columns &lt;P&gt;XDATE, &lt;P&gt;XGROUP,
     * &lt;P&gt;YCOUNTCOULMN and DATEFORMAT give the keys &lt;p&gt;XDate, &lt;p&gt;XGroup,
     * &lt;p&gt;YCountColumn and &lt;p&gt;DateFormat.
     */
    private HashMap getXYChart(String tableName, String columnPrefix, String keyPrefix, Long reportId, long chartId) throws Exception {
        Row row = getChartRow(tableName, reportId);
        HashMap hash = chart(chartId);
        if (row != null) {
            // With columnPrefix "TIME" and keyPrefix "time", this reads column TIMEXDATE into key
            // timeXDate.
            hash.put(keyPrefix + "XDate", row.get(columnPrefix + "XDATE")); //No I18N
            hash.put(keyPrefix + "XGroup", row.get(columnPrefix + "XGROUP")); //No I18N
            hash.put(keyPrefix + "YCountColumn", row.get(columnPrefix + "YCOUNTCOULMN")); //No I18N
            // DATEFORMAT has no prefix, so all three chart tables use the same column name for it.
            hash.put(keyPrefix + "DateFormat", row.get("DATEFORMAT")); //No I18N
        }
        return hash;
    }

    /**
     * A LinkedHashMap keeps insertion order, with chartType always first.
     */
    private HashMap chart(long chartId) {
        HashMap hash = new LinkedHashMap();
        hash.put("chartType", Long.valueOf(chartId)); //No I18N
        return hash;
    }

    /**
     * Returns the first row of the chart table for the report, or null when none is stored; the
     * chart setters test this null to skip their fields.
     */
    private Row getChartRow(String tableName, Long reportId) throws Exception {
        DataObject dObject = getReportRows(tableName, reportId, null);
        return dObject.containsTable(tableName) ? dObject.getFirstRow(tableName) : null;
    }
}
