/*
 * Copies a matrix report's saved layout into a CoreReportDesigner from one of two detail tables.
 * updateReportForm reads the simple layout and updateAdvancedReportForm reads the advanced one.
 * Both set the designer's matrix type first, load the report's rows through the inherited
 * getReportRows, and copy the first row's values field by field. The class keeps one lazily built
 * shared instance, separate from the one its parent holds.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;

/**
 * Reads the saved layout of a matrix report into the designer.
 */
public class APIMatrixReportData extends APIReportData {

    /**
     * This is the subclass's own field, so getInstance here returns an APIMatrixReportData rather
     * than the APIReportData held by the parent.
     */
    private static APIMatrixReportData apiMatrixReportData = null;

    /**
     * The method is synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized APIMatrixReportData getInstance() {
        if (apiMatrixReportData == null) {
            apiMatrixReportData = new APIMatrixReportData();
        }
        return apiMatrixReportData;
    }

    /**
     * A simple matrix (MatrixReportDetails): left and top columns, the summarised column and the
     * summary type.
     */
    public void updateReportForm(Long reportId, CoreReportDesigner crd) throws Exception {
        // The type is set before the lookup, so a report with no saved row still switches the
        // designer to simple mode and leaves its earlier column values in place.
        crd.setMatrixReportType("simple"); //No I18N
        DataObject dObject = getReportRows("MatrixReportDetails", reportId, null); //No I18N
        if (dObject.containsTable("MatrixReportDetails")) { //No I18N
            // Only the first row is read; any further rows for the same REPORTID are ignored.
            Row row = dObject.getFirstRow("MatrixReportDetails"); //No I18N
            // The casts expect Long and String values. A different stored type throws
            // ClassCastException partway through, and the setters already called stay applied.
            crd.setSimpleLeftColumn((Long) row.get("GROUP_LEFT_COLUMN")); //No I18N
            crd.setSimpleTopColumn((Long) row.get("GROUP_TOP_COLUMN")); //No I18N
            crd.setSimpleMatrixCountColumn((Long) row.get("SUMMARY_COLUMN")); //No I18N
            crd.setSimpleMatrixSummaryType((String) row.get("SUMMARY_TYPE")); //No I18N
        }
    }

    /**
     * An advanced matrix (AdvMatrixReportDetails): up to five row groups, up to five column groups
     * with their date grouping, the summarised column and the summary type.
     */
    public void updateAdvancedReportForm(Long reportId, CoreReportDesigner crd) throws Exception {
        // As in the simple form, the type is fixed before reading, so an empty result still leaves
        // the designer in advanced mode.
        crd.setMatrixReportType("advanced"); //No I18N
        DataObject dObject = getReportRows("AdvMatrixReportDetails", reportId, null); //No I18N
        if (dObject.containsTable("AdvMatrixReportDetails")) { //No I18N
            Row row = dObject.getFirstRow("AdvMatrixReportDetails"); //No I18N
            // All five slots are copied as stored, null included, so a slot the row leaves empty
            // overwrites whatever the designer held for it.
            crd.setMatrixGroup1((Long) row.get("ROW_GROUP1")); //No I18N
            crd.setMatrixGroup2((Long) row.get("ROW_GROUP2")); //No I18N
            crd.setMatrixGroup3((Long) row.get("ROW_GROUP3")); //No I18N
            crd.setMatrixGroup4((Long) row.get("ROW_GROUP4")); //No I18N
            crd.setMatrixGroup5((Long) row.get("ROW_GROUP5")); //No I18N
            crd.setMatrixGroupColumn1((Long) row.get("COLUMN_GROUP")); //No I18N
            crd.setMatrixGroupColumn2((Long) row.get("COLUMN_GROUP2")); //No I18N
            crd.setMatrixGroupColumn3((Long) row.get("COLUMN_GROUP3")); //No I18N
            crd.setMatrixGroupColumn4((Long) row.get("COLUMN_GROUP4")); //No I18N
            crd.setMatrixGroupColumn5((Long) row.get("COLUMN_GROUP5")); //No I18N
            // Each group-by value goes to the setter with the same slot number as the column group
            // copied above it; the unnumbered COLUMN_GROUP_BY is slot 1.
            crd.setMatrixColumnGroupBy1((String) row.get("COLUMN_GROUP_BY")); //No I18N
            crd.setMatrixColumnGroupBy2((String) row.get("COLUMN_GROUP_BY2")); //No I18N
            crd.setMatrixColumnGroupBy3((String) row.get("COLUMN_GROUP_BY3")); //No I18N
            crd.setMatrixColumnGroupBy4((String) row.get("COLUMN_GROUP_BY4")); //No I18N
            crd.setMatrixColumnGroupBy5((String) row.get("COLUMN_GROUP_BY5")); //No I18N
            crd.setMatrixCountColumn((Long) row.get("SUMMARY_COLUMN")); //No I18N
            crd.setMatrixSummaryType((String) row.get("SUMMARY_TYPE")); //No I18N
        }
    }
}
