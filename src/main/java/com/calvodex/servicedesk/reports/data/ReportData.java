/*
 * Reads a report's saved filter conditions from CustomReportFilterColumns and returns one
 * CriteriaDetails per stored row. The list is empty, never null, when the report has no filters.
 * The lazily created shared instance holds no state.
 */
package com.calvodex.servicedesk.reports.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Reads the saved parts of a report definition.
 */
public class ReportData {

    private static ReportData reportData = null;

    public static synchronized ReportData getInstance() {
        if (reportData == null) {
            reportData = new ReportData();
        }
        return reportData;
    }

    /**
     * The report's filters (CustomReportFilterColumns) in the order they were saved. Values are
     * kept as stored: dates as epoch milliseconds, times in milliseconds.
     */
    public ArrayList getCriteriaFrom(Long reportId, Locale locale) throws Exception {
        ArrayList criteriaList = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns")); //No I18N
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*")); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, 0)); //No I18N
        // The ascending FILTER_ID sort is what gives the list its saved order; without it, row
        // order would be up to the database.
        sql.addSortColumn(new SortColumn("CustomReportFilterColumns", "FILTER_ID", true)); //No I18N
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReportFilterColumns")) { //No I18N
            Iterator it = dObject.getRows("CustomReportFilterColumns"); //No I18N
            while (it.hasNext()) {
                Row row = (Row) it.next();
                CriteriaDetails cd = new CriteriaDetails();
                cd.columnID = (Long) row.get("COLUMN_ID");
                // CRITERIA_ID is turned into text with toString whatever type the column returns,
                // so 3 becomes "3"; null stays null.
                cd.criteriaID = row.get("CRITERIA_ID") == null ? null : row.get("CRITERIA_ID").toString();
                cd.matchType = (String) row.get("MATCH_TYPE");
                // MATCH_TYPE and VALUE are cast straight to String, so a non-text stored value
                // throws ClassCastException.
                cd.value = (String) row.get("VALUE");
                criteriaList.add(cd);
            }
        }
        return criteriaList;
    }
}
