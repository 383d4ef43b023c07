/*
 * Builds a matrix report design by packing its arguments into the keyed settings table that the
 * inherited getJasperDesign(Hashtable, ...) reads, and then delegating to it.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Hashtable;
import java.util.Locale;

import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * The design of a simple matrix report: the left column down, the top column across (a date
 * column by month), each cell summarising one column by the summary type, with totals.
 */
public class SetupMatrixReportPage extends SetupAdvancedMatrixReportPage {

    public SetupMatrixReportPage() {
    }

    public JasperDesign getJasperDesign(ColumnData top, ColumnData left, ColumnData summary, String summaryType, String sql, Locale locale, boolean isWidget) throws Exception {
        Hashtable hash = new Hashtable();
        // Hashtable rejects null values, so left must be non-null or this put throws
        // NullPointerException. Top and summary are guarded below instead.
        hash.put("group-1", left); //No I18N
        if (top != null) {
            hash.put("column-group-1", top); //No I18N
            // With no top column, neither the column group nor the Year,Month grouping is put into
            // the table.
            hash.put("column_groupby-1", "Year,Month"); //No I18N
        }
        if (summary != null) {
            hash.put("count_column", summary); //No I18N
        }
        // A null summary type falls back to Count.
        hash.put("summary_type", summaryType == null ? "Count" : summaryType); //No I18N
        return getJasperDesign(hash, sql, locale, isWidget);
    }
}
