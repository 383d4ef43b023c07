/*
 * Answers questions about a module's report columns from the column map that ReportUtil returns
 * for a module and locale, keyed by column id with ColumnData values. getColumnType looks up one
 * column's DATA_TYPE. getDateColumns filters the map down to the columns typed java.util.Date.
 * Each call fetches the map again.
 */
package com.calvodex.servicedesk.reports.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

/**
 * What the report catalogue says about the columns of a report module.
 */
public class ReportConfig {

    private static ReportConfig reportConfig = null;

    public static synchronized ReportConfig getInstance() {
        if (reportConfig == null) {
            reportConfig = new ReportConfig();
        }
        return reportConfig;
    }

    /**
     * The Java class name of the column's values ("java.util.Date", "java.lang.String", ...), or
     * null when the module has no such column.
     */
    public String getColumnType(Long columnId, Long moduleId, Locale locale) throws Exception {
        // A column id missing from the module's map gives null rather than an exception.
        ColumnData cd = (ColumnData) ReportUtil.getInstance().getColumnDetails(moduleId, locale).get(columnId);
        return cd == null ? null : cd.DATA_TYPE;
    }

    /**
     * The module's date columns: column id -> ColumnData.
     */
    public HashMap getDateColumns(Long moduleId, Locale locale) throws Exception {
        // A LinkedHashMap keeps the date columns in the order the column map iterates them.
        HashMap dateColumns = new LinkedHashMap();
        Iterator it = ReportUtil.getInstance().getColumnDetails(moduleId, locale).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ColumnData cd = (ColumnData) entry.getValue();
            // Only the exact class name matches; any other date-like type is left out.
            if ("java.util.Date".equals(cd.DATA_TYPE)) { //No I18N
                dateColumns.put(entry.getKey(), cd);
            }
        }
        return dateColumns;
    }
}
