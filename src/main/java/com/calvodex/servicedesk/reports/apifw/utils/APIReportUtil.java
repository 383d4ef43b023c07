/*
 * Two helpers for the API report code. convertToArrayList turns a designer's id array into a list
 * of Longs. isAPISupported checks a module's report column catalogue for columns without an API
 * name. The class holds no state beyond its lazily created shared instance.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import java.util.ArrayList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Helpers of the API report framework.
 */
public class APIReportUtil {

    private static APIReportUtil apiReportUtil = null;

    public static synchronized APIReportUtil getInstance() {
        if (apiReportUtil == null) {
            apiReportUtil = new APIReportUtil();
        }
        return apiReportUtil;
    }

    /**
     * The ids of a designer list as Longs, in order; never null. Unless keepUnset is true, the
     * unset entries (null and -1) are left out.
     */
    public ArrayList convertToArrayList(Object[] ids, boolean keepUnset) {
        ArrayList list = new ArrayList();
        if (ids == null) {
            return list;
        }
        for (Object id : ids) {
            // Each id is trimmed and parsed as a Long, so " 7 " becomes 7 and blank text becomes
            // null. Non-numeric text throws NumberFormatException.
            Long value = (id == null || id.toString().trim().isEmpty()) ? null : Long.valueOf(id.toString().trim());
            // With keepUnset false, [3, null, -1, 5] gives [3, 5]. With keepUnset true it gives
            // [3, null, -1, 5], keeping positions aligned with the input.
            if (keepUnset || (value != null && value.longValue() != -1L)) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * The API report generators can build a module's reports when every report column of the
     * module has an API name (ReportColumnDetails.APIDISPLAY_NAME) to address it by.
     */
    public boolean isAPISupported(Long moduleId) throws Exception {
        // A null module returns false without running a query.
        if (moduleId == null) {
            return false;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails")); //No I18N
        sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2)); //No I18N
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID")); //No I18N
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "APIDISPLAY_NAME")); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0)); //No I18N
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // A module with no report columns at all counts as unsupported.
        if (!dObject.containsTable("ReportColumnDetails")) { //No I18N
            return false;
        }
        // The catalogue rows already fetched are filtered in memory by the null-API-name
        // criterion; a single match is enough to return false.
        return !dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "APIDISPLAY_NAME"), null, 0)).hasNext(); //No I18N
    }
}
