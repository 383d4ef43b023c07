/*
 * Builds a chart's JSON from its query rows. Each row is folded into an ordered table of category
 * to series to value, and that table is then flattened into a category list and one value array
 * per series. constructChartData picks the chart family and decides which result columns hold the
 * value, the category and the series. add accumulates each cell, label turns raw cell values into
 * display text, and number reads values leniently. Categories and series keep the order in which
 * they first appear, and a category that has no value for a series gets 0.
 */
package com.calvodex.servicedesk.reports.zchart;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Turns the rows of a report's chart query into the chart data the chart scripts draw.
 * The chart query's columns depend on the chart family (see CoreReportDesigner.getQuery):
 * pie (value, label); bar (count, x group, stack group); line, time and area (y value, date in
 * milliseconds, group). The result:
 * {"chart_type", "type" (pie|bar|line|area), "title", "x_label", "y_label", "categories": [..],
 *  "series": [{"name", "values": [..]}], "report_id", "listview_enabled"}.
 */
public class DataConstructor {

    private static DataConstructor dataConstructor = null;

    public static synchronized DataConstructor getInstance() {
        if (dataConstructor == null) {
            dataConstructor = new DataConstructor();
        }
        return dataConstructor;
    }

    /**
     * isChartView marks the interactive chart page and isWidget a dashboard widget; both are
     * recorded in the result for the page scripts. Null when the report has no chart.
     */
    public JSONObject constructChartData(ResultSet rs, HashMap colDetails, HashMap chartProperties, boolean isChartView, boolean isWidget, Locale locale, Long reportId, boolean isListViewEnabled) throws Exception {
        // With no rows, no properties or no chart type there is nothing to draw, so null is
        // returned rather than an empty chart.
        if (rs == null || chartProperties == null || chartProperties.get("chartType") == null) {
            return null;
        }
        ReportUtil reportUtil = ReportUtil.getInstance();
        Long chartType = Long.valueOf(chartProperties.get("chartType").toString());
        // The null text and the user id are fetched once per call and reused for every row. The
        // user id lets dates be written in that user's time zone.
        String nullLabel = getNullLabel(locale);
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        // category -> series -> value, in the order the rows come
        LinkedHashMap<String, LinkedHashMap<String, Double>> table = new LinkedHashMap<>();
        // Series names are kept in first-seen order. Each series later gets one value per category
        // in this order, so all value arrays have the length of the category list.
        List<String> seriesNames = new ArrayList<>();
        String type;
        ColumnData xColumn;
        ColumnData yColumn;
        // For a pie chart, column 1 is the value and column 2 is the slice label. All slices sit
        // under a single series named after the data column.
        if (reportUtil.isSingleSeriesChart(chartType)) {
            type = "pie"; //No I18N
            xColumn = (ColumnData) colDetails.get(chartProperties.get("group_column"));
            yColumn = (ColumnData) colDetails.get(chartProperties.get("data_column"));
            String series = yColumn != null ? yColumn.DISPLAY_NAME : ""; //No I18N
            while (rs.next()) {
                add(table, seriesNames, label(rs.getObject(2), xColumn, "dd MMM yyyy", nullLabel, userId), series, number(rs.getObject(1))); //No I18N
            }
        } else if (reportUtil.isBarChartFamily(chartType)) {
            type = "bar"; //No I18N
            xColumn = (ColumnData) colDetails.get(chartProperties.get("barXGroup1"));
            yColumn = (ColumnData) colDetails.get(chartProperties.get("barYCountColumn"));
            Object group2 = chartProperties.get("barXGroup2");
            // The chart is stacked only when a second group is set, is not -1 and differs from the
            // first group. For example, barXGroup2 equal to barXGroup1 gives a plain bar chart
            // with one series.
            boolean stacked = group2 != null && !Long.valueOf(-1L).equals(group2) && !group2.equals(chartProperties.get("barXGroup1"));
            ColumnData stackColumn = stacked ? (ColumnData) colDetails.get(group2) : null;
            // The column count is checked so that a stacked chart whose query returns only two
            // columns falls back to a single series named after the count column.
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String series = (stacked && columns > 2) ? label(rs.getObject(3), stackColumn, "dd MMM yyyy", nullLabel, userId) : (yColumn != null ? yColumn.DISPLAY_NAME : ""); //No I18N
                add(table, seriesNames, label(rs.getObject(2), xColumn, "dd MMM yyyy", nullLabel, userId), series, number(rs.getObject(1))); //No I18N
            }
        } else {
            // The time check comes before the area check. The prefix selects the property keys,
            // for example "timeXDate" or "areaXGroup", and time charts are drawn with the "line"
            // type.
            String prefix = reportUtil.isTimeSeriesChart(chartType) ? "time" : (reportUtil.isAreaChart(chartType) ? "area" : "line"); //No I18N
            type = "area".equals(prefix) ? "area" : "line"; //No I18N
            xColumn = (ColumnData) colDetails.get(chartProperties.get(prefix + "XDate"));
            ColumnData groupColumn = (ColumnData) colDetails.get(chartProperties.get(prefix + "XGroup"));
            // Each point counts records; a chart that names its count column shows its name.
            yColumn = (ColumnData) colDetails.get(chartProperties.get(prefix + "YCountColumn"));
            Object dateFormat = chartProperties.get(prefix + "DateFormat");
            // A missing or blank date format falls back to "dd MMM yyyy".
            String pattern = dateFormat == null || dateFormat.toString().trim().isEmpty() ? "dd MMM yyyy" : dateFormat.toString().trim(); //No I18N
            // Rows with the same date label and group label add up. Three such rows give a value
            // of 3 for that cell.
            while (rs.next()) {
                // Each row is one record: it counts once under its date and its group.
                add(table, seriesNames, label(rs.getObject(2), xColumn, pattern, nullLabel, userId), label(rs.getObject(3), groupColumn, pattern, nullLabel, userId), 1d);
            }
        }

        JSONArray categories = new JSONArray();
        // Categories come out in the order they were first added to the LinkedHashMap.
        for (String category : table.keySet()) {
            categories.put(category);
        }
        JSONArray series = new JSONArray();
        for (String name : seriesNames) {
            JSONArray values = new JSONArray();
            // A category without a value for this series gets 0. For example, with categories Jan
            // and Feb where series A appears only in Jan, A's values are [n, 0].
            for (Map<String, Double> row : table.values()) {
                Double value = row.get(name);
                values.put(value == null ? 0d : value);
            }
            series.put(new JSONObject().put("name", name).put("values", values)); //No I18N
        }
        JSONObject chart = new JSONObject();
        chart.put("chart_type", chartType); //No I18N
        chart.put("type", type); //No I18N
        chart.put("x_label", xColumn != null ? xColumn.DISPLAY_NAME : ""); //No I18N
        chart.put("y_label", yColumn != null ? yColumn.DISPLAY_NAME : ""); //No I18N
        chart.put("categories", categories); //No I18N
        chart.put("series", series); //No I18N
        // JSONObject.NULL keeps the key present. In org.json, putting a plain null removes the key
        // instead.
        chart.put("display_format", chartProperties.get("display_format") == null ? JSONObject.NULL : chartProperties.get("display_format")); //No I18N
        chart.put("report_id", reportId == null ? JSONObject.NULL : reportId); //No I18N
        chart.put("listview_enabled", isListViewEnabled); //No I18N
        chart.put("chart_view", isChartView); //No I18N
        chart.put("widget", isWidget); //No I18N
        return chart;
    }

    /**
     * Registers the series the first time it is seen. It then sums into the cell, so repeated
     * category/series pairs accumulate; for example, (Open, Count, 2) followed by (Open, Count, 3)
     * gives 5.
     */
    private static void add(LinkedHashMap<String, LinkedHashMap<String, Double>> table, List<String> seriesNames, String category, String series, double value) {
        if (!seriesNames.contains(series)) {
            seriesNames.add(series);
        }
        LinkedHashMap<String, Double> row = table.computeIfAbsent(category, k -> new LinkedHashMap<>());
        row.merge(series, value, Double::sum);
    }

    /**
     * Numbers are used directly and other values are parsed from their text. Null or unparsable
     * text gives 0, so a bad cell becomes a zero rather than failing the chart.
     */
    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? 0d : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * The text a value is shown with: dates (milliseconds; 0 or less means none) in the user's time
     * zone with the pattern, booleans and numbers as they are, nulls as the report's null text.
     */
    private static String label(Object value, ColumnData column, String datePattern, String nullLabel, Long userId) {
        if (value == null) {
            return nullLabel;
        }
        if (column != null && "java.util.Date".equals(column.DATA_TYPE)) { //No I18N
            // A date that comes as text is parsed with number. Unparsable text gives 0, which
            // shows as the null text.
            long millis = (value instanceof Number) ? ((Number) value).longValue() : (long) number(value);
            return millis <= 0 ? nullLabel : TimeZoneUtil.getDatePersonalized(millis, datePattern, userId);
        }
        String text = value.toString();
        // An empty string is treated like a null, so blank labels are grouped under the null text.
        return text.isEmpty() ? nullLabel : text;
    }

    /**
     * Starts from the replace_null_as report setting, or "NA" when it is unset. That text is then
     * used as a key into the locale's resource bundle, and single quotes are stripped from the
     * translation.
     */
    private static String getNullLabel(Locale locale) {
        String nullLabel = "NA"; //No I18N
        try {
            Object setting = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as");
            if (setting != null) {
                nullLabel = setting.toString();
            }
            nullLabel = new SDResourceBundle(locale).getString(nullLabel).replaceAll("'", ""); //No I18N
        } catch (Exception e) {
            // the setting text itself is shown
        }
        return nullLabel;
    }
}
