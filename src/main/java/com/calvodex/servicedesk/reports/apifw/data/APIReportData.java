/*
 * Base reader of saved report definitions for the designer-facing data classes.
 * getReportInformation flattens the report's main row into a map, and setDateFilterData copies the
 * date filter into a CoreReportDesigner. The protected getReportRows and values helpers give
 * subclasses a one-table query by REPORTID and a way to collect one column from its rows. Queries
 * run through ResourcesUtil; the date filter query is built by ReportUtil so that the report table
 * is joined in. The shared instance is created lazily on the first getInstance call.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Reads a saved report definition for the designer: the report itself and its date filter.
 */
public class APIReportData {

    /**
     * This instance is shared by all callers of this class's getInstance; each subclass keeps its
     * own.
     */
    private static APIReportData apiReportData = null;

    public static synchronized APIReportData getInstance() {
        if (apiReportData == null) {
            apiReportData = new APIReportData();
        }
        return apiReportData;
    }

    /**
     * The report's CustomReport_Details values: MODULE_ID, FOLDER_ID, OWNERID and CHART_ID as
     * Longs, REPORTTYPE_ID as text ("1", "2", ...), REPORT_NAME, REPORT_TITLE, REPORT_DESC, and
     * IS_PUBLIC as a Boolean. Empty when there is no such report (for this helpdesk).
     */
    public HashMap getReportInformation(Long reportId) throws Exception {
        // The map is filled only when a row is found, so callers test for an empty map, never for
        // null.
        HashMap hash = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details")); //No I18N
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*")); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0)); //No I18N
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Details")) { //No I18N
            Row row = dObject.getFirstRow("CustomReport_Details"); //No I18N
            hash.put("REPORTID", row.get("REPORTID")); //No I18N
            hash.put("MODULE_ID", row.get("MODULE_ID")); //No I18N
            hash.put("REPORT_NAME", row.get("REPORT_NAME")); //No I18N
            hash.put("REPORT_TITLE", row.get("REPORT_TITLE")); //No I18N
            hash.put("REPORT_DESC", row.get("REPORT_DESC")); //No I18N
            hash.put("FOLDER_ID", row.get("FOLDER_ID")); //No I18N
            // REPORTTYPE_ID is turned into text with toString whatever type the column returns;
            // for example, a stored 2 becomes "2".
            hash.put("REPORTTYPE_ID", row.get("REPORTTYPE_ID") == null ? null : row.get("REPORTTYPE_ID").toString()); //No I18N
            // CHART_ID passes through toString and Long.valueOf, so any numeric type becomes a
            // Long (an Integer 5 becomes 5L). Non-numeric text would throw NumberFormatException.
            hash.put("CHART_ID", row.get("CHART_ID") == null ? null : Long.valueOf(row.get("CHART_ID").toString())); //No I18N
            hash.put("IS_PUBLIC", row.get("IS_PUBLIC")); //No I18N
            hash.put("OWNERID", row.get("OWNERID")); //No I18N
        }
        return hash;
    }

    /**
     * A query over the reports table joined (inner) to the given child table on its report id
     * column, so that the report's own scoping applies to the child rows.
     */
    public SelectQueryImpl getBaseTableAsJoinInSQ(String childTableName, String childColumnName) throws Exception {
        return ReportUtil.getInstance().getBaseTableAsJoininSQ(childTableName, childColumnName);
    }

    /**
     * Puts the report's date filter (the first CustomReport_DateFilter row) into the designer:
     * the column, and either the predefined time choice or the custom from/to dates. Without a
     * row the designer keeps what it had.
     */
    public void setDateFilterData(Long reportId, CoreReportDesigner crd) throws Exception {
        // The builder returns a query that already joins the report table to
        // CustomReport_DateFilter on REPORTID; only the report filter and the select columns are
        // added here.
        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReport_DateFilter", "REPORTID"); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, 0)); //No I18N
        sql.addSelectColumn(Column.getColumn("CustomReport_DateFilter", "*")); //No I18N
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_DateFilter")) { //No I18N
            Row row = dObject.getFirstRow("CustomReport_DateFilter"); //No I18N
            // The column is set before the type test, so both branches carry it.
            crd.setDateFilterColumn((Long) row.get("COLUMN_ID"));
            // Only the exact text "predefined" takes this branch; any other DATEFILTERTYPE, null
            // included, is treated as customized.
            if ("predefined".equals(row.get("DATEFILTERTYPE"))) { //No I18N
                crd.setDateFilterType(row.get("TIME_CHOICE").toString());
                crd.setPreDateFilterType("predefined"); //No I18N
            } else {
                crd.setPreDateFilterType("customized"); //No I18N
                // The from and to dates are passed as their toString text, with null kept as null.
                // The predefined branch leaves the designer's dates as they were.
                crd.setPreFromDate(row.get("FROM_DATE") == null ? null : row.get("FROM_DATE").toString());
                crd.setPreToDate(row.get("TO_DATE") == null ? null : row.get("TO_DATE").toString());
            }
        }
    }

    /**
     * The rows of a table of report details for one report, sorted ascending by orderColumn when
     * given.
     */
    protected DataObject getReportRows(String tableName, Long reportId, String orderColumn) throws Exception {
        // Single-table read by REPORTID, shared by the subclasses. tableName and orderColumn go
        // straight into the query, so they must name a real table and column.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, "REPORTID"), reportId, 0)); //No I18N
        // With a null orderColumn no sort is added, and the row order is left to the database.
        if (orderColumn != null) {
            sql.addSortColumn(new SortColumn(tableName, orderColumn, true));
        }
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * The values of one column over the given rows, as an array (empty when there are none).
     */
    protected Object[] values(DataObject dObject, String tableName, String column, List<Object> list) throws Exception {
        // Rows are appended to the caller's list, so items already in it stay at the front of the
        // returned array.
        if (dObject.containsTable(tableName)) {
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
                // A null column value is appended as null, so the array stays aligned with the
                // rows.
                list.add(((Row) it.next()).get(column));
            }
        }
        return list.toArray();
    }
}
