/*
 * Tests report settings, the report column catalogue and the syncing of request additional fields
 * into report columns. The settings test rebuilds the posted form from the current values, changes
 * only the chart height, checks the update and its log entry, and restores the original in finally
 * because the settings are shared by every test. The catalogue test reads module 1's column
 * metadata. The field test adds ColumnAliases rows through the persistence layer, calls
 * updateAdditionalFields to copy them into ReportColumnDetails under submodule 5, reports on the
 * synced column, then renames and deletes the field, syncing after each change.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.ADMIN;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.designer;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.props;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.reportId;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.text;
import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Report settings, the report catalogue's metadata, additional fields synced into report columns. */
class ReportSettingsJobsTest {

    /**
     * One fixture serves the whole class; it provides run, newReport, the tag and the fixture
     * requests.
     */
    @RegisterExtension
    static final ReportFixture fx = new ReportFixture();

    /** The settings form as it is posted: the current settings, with the chart height given. */
    static Properties settingsForm(Hashtable now, String chartHeight) {
        Properties p = new Properties();
        // Each pair is a form field name and the settings key it is read from; a key missing from
        // now makes toString throw.
        String[][] names = {{"SMALL_TEXT", "stext_field_size"}, {"LARGE_TEXT", "text_field_size"}, {"DATE", "date_field_size"}, {"TIME", "time_field_size"},
            {"NUMBER", "number_field_size"}, {"CELLWIDTH", "cell_width"}, {"CELLHEIGHT", "cell_height"}, {"maxColsBC", "maxColsBC"}, {"labelLengthSBC", "labelLengthSBC"},
            {"chartWidth", "chartWidth"}, {"COLUMNALIASLENGTH", "columnAliasLength"}, {"MAXSINGLESELECTABLECOLUMNS", "maxSingleSelectableColumns"},
            {"MAXMULTISELECTABLECOLUMNS", "maxMultiSelectableColumns"}, {"REMOVETITLE", "removeTitle"}, {"REPLACENULLAS", "replace_null_as"}, {"DATEFORMAT", "date_format"}};
        for (String[] name : names) {
            p.setProperty(name[0], now.get(name[1]).toString());
        }
        // Checkbox fields are set to "on" only when the stored value is the string "true"; leaving
        // one out posts it as off, just as a browser does.
        String[][] flags = {{"DISABLELINK", "disableLink"}, {"GROUPPERPAGE", "groupPerPage"}, {"INCLUDE_SHARE", "includeShare"}, {"CUSTOMIZE_EXCEL", "customizeExcel"}};
        for (String[] flag : flags) {
            if ("true".equals(now.get(flag[1]))) {
                p.setProperty(flag[0], "on");
            }
        }
        // The chart height is the only value that differs from the current settings.
        p.setProperty("chartHeight", chartHeight);
        return p;
    }

    @Test
    void settingsUpdateIsReadBackAndLogged() throws Exception {
        Hashtable before = ReportUtil.getInstance().getReportSettingVariables();
        String height = before.get("chartHeight").toString();
        // The new height is the current one plus 7, so a height of 300 becomes "307"; any change
        // would show.
        String taller = String.valueOf(Integer.parseInt(height) + 7);
        // The log count before the update lets the test demand exactly one new CUSTOM_SETTINGS
        // entry.
        long logs = (Long) value("SELECT COUNT(*) FROM SystemLog WHERE SUBMODULE = 'CUSTOM_SETTINGS'");
        try {
            assertEquals(Boolean.TRUE, fx.run((req, res) -> ReportUtil.getInstance().updateCustomSettings(settingsForm(before, taller))));
            Hashtable after = ReportUtil.getInstance().getReportSettingVariables();
            assertEquals(taller, after.get("chartHeight").toString());
            // An unchanged replace_null_as shows the other settings were carried over rather than
            // reset.
            assertEquals(before.get("replace_null_as"), after.get("replace_null_as"));
            assertEquals(logs + 1, value("SELECT COUNT(*) FROM SystemLog WHERE SUBMODULE = 'CUSTOM_SETTINGS'"));

            // a size that is no number changes nothing
            Properties bad = settingsForm(before, height);
            // The bad form asks for the original height, so a chart height still at taller proves
            // nothing was written.
            bad.setProperty("SMALL_TEXT", "wide");
            assertEquals(Boolean.FALSE, fx.run((req, res) -> ReportUtil.getInstance().updateCustomSettings(bad)));
            assertEquals(taller, ReportUtil.getInstance().getReportSettingVariables().get("chartHeight").toString());
        } finally {
            // Restores the original settings even when an assertion fails, since the other reports
            // of the run read them.
            fx.run((req, res) -> ReportUtil.getInstance().updateCustomSettings(settingsForm(before, height)));
        }
    }

    @Test
    void catalogueDescribesTheRequestModule() throws Exception {
        ReportUtil util = ReportUtil.getInstance();
        // Column details are keyed by Long column id: 4 is status and 3 is a date column.
        HashMap columns = util.getColumnDetails(1L, Locale.ENGLISH);
        ColumnData status = (ColumnData) columns.get(4L);
        assertEquals("Status|java.lang.String|STATUSNAME", status.DISPLAY_NAME + "|" + status.DATA_TYPE + "|" + status.COLUMN_NAME);
        assertEquals("java.util.Date", ((ColumnData) columns.get(3L)).DATA_TYPE);
        // getColumnTableDetails resolves each requested id to the table alias and column the
        // report query joins.
        TableColumn priority = (TableColumn) util.getColumnTableDetails(1L, new ArrayList(Arrays.asList(5L)), Locale.ENGLISH).get(5L);
        assertEquals("pd.PRIORITYNAME", priority.tableAlias + "." + priority.columnName);
        // Module ids are passed and returned as strings here.
        assertTrue(util.getAvailableModules("3").contains("1"));
        // Module 1 has exactly one summary sub-report, under key 1.
        assertEquals("[1]", util.getSummarySubReports(1L).keySet().toString());
        // The status column's values include the fixture statuses.
        assertTrue(util.getColumnData(1L, 4L, Locale.ENGLISH).containsAll(Arrays.asList("Open", "Closed")));
    }

    /** Adds a published additional field of the requests' first field table (through the persistence layer, as the field admin does). */
    static Long addField(String column, String label, String type) throws Exception {
        // The row goes to Request_Additional_Fields_1, the table whose fields the sync copies into
        // report columns.
        Row field = new Row("ColumnAliases");
        field.set("TABLENAME", "Request_Additional_Fields_1");
        field.set("COLUMNNAME", column);
        field.set("ALIASNAME", label);
        field.set("FIELD_TYPE", type);
        field.set("STATUS", 1L);
        DataObject fields = DataAccessUtil.getInstance().constructDataObject();
        fields.addRow(field);
        // The generated COLUMNALIASESID is read back from the DataObject that add returns, for the
        // cleanup in finally.
        return (Long) DataAccessUtil.getInstance().add(fields).getFirstValue("ColumnAliases", "COLUMNALIASESID");
    }

    static Object reportColumn(String column) throws Exception {
        // Returns null when the sync made no report column for that table column.
        return value("SELECT DISPLAY_NAME FROM ReportColumnDetails WHERE SUBMODULE_ID = 5 AND COLUMN_NAME = ?", column);
    }

    @Test
    void additionalFieldsAreSyncedIntoReportColumns() throws Exception {
        // Gives the first fixture request a value in UDF_CHAR1, so the synced column has something
        // to report.
        sql("INSERT INTO Request_Additional_Fields_1 (WORKORDERID, UDF_CHAR1) VALUES (?, ?)", fx.requests[0], "AT-" + fx.tag);
        // The ids of added fields; an entry is set to null once the test deletes that field, so
        // finally removes only what still exists.
        Long[] ids = new Long[2];
        try {
            ids[0] = (Long) fx.run((req, res) -> addField("UDF_CHAR1", "Asset tag " + fx.tag, "Single Line"));
            // An Html field is added as well, to show that the sync leaves that type out.
            ids[1] = (Long) fx.run((req, res) -> addField("UDF_CHAR2", "Notes " + fx.tag, "Html"));
            fx.run((req, res) -> {
                ReportUtil.getInstance().updateAdditionalFields();
                return null;
            });
            assertEquals("Asset tag " + fx.tag, reportColumn("UDF_CHAR1"));
            assertNull(reportColumn("UDF_CHAR2"));
            Long column = (Long) value("SELECT COLUMN_ID FROM ReportColumnDetails WHERE SUBMODULE_ID = 5 AND COLUMN_NAME = 'UDF_CHAR1'");
            // The synced column also reaches the catalogue of module 1 under its new column id,
            // typed as a string.
            assertEquals("java.lang.String", ((ColumnData) ReportUtil.getInstance().getColumnDetails(1L, Locale.ENGLISH).get(column)).DATA_TYPE);

            // the synced column reports the field's values
            Long rid = (Long) fx.run((req, res) -> {
                CoreReportDesigner d = fx.newReport("Tabular Reports", "fields");
                d.setDisplayColumnList(new Object[]{2L, column});
                return reportId(d.saveReport(req));
            });
            String csv = text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> designer(ADMIN).generateReportCompiledJasper(null, props("CSV", rid))));
            // The header takes the field's label; a request without a value in the field shows
            // "NA", and each row ends with a comma.
            assertTrue(csv.contains("Subject,Asset tag " + fx.tag + ",\n") && csv.contains(fx.tag + " printer 0,AT-" + fx.tag + ",\n") && csv.contains(fx.tag + " mail 2,NA,\n"), csv);

            // a renamed field renames its column; a deleted one takes its column along
            Criteria first = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids[0], 0);
            // Renames the field through the persistence layer and syncs again inside the same run.
            fx.run((req, res) -> {
                DataObject field = DataAccessUtil.getInstance().get("ColumnAliases", first);
                Row row = field.getFirstRow("ColumnAliases");
                row.set("ALIASNAME", "Tag " + fx.tag);
                field.updateRow(row);
                DataAccessUtil.getInstance().update(field);
                ReportUtil.getInstance().updateAdditionalFields();
                return null;
            });
            assertEquals("Tag " + fx.tag, reportColumn("UDF_CHAR1"));
            // Deleting by criteria removes the field row; setting the id to null afterwards keeps
            // finally from deleting it twice.
            fx.run((req, res) -> DataAccessUtil.getInstance().delete(first));
            ids[0] = null;
            fx.run((req, res) -> {
                ReportUtil.getInstance().updateAdditionalFields();
                return null;
            });
            assertNull(reportColumn("UDF_CHAR1"));
            // After the next sync the column is gone from the catalogue as well as from
            // ReportColumnDetails.
            assertFalse(ReportUtil.getInstance().getColumnDetails(1L, Locale.ENGLISH).containsKey(column));
        } finally {
            for (Long id : ids) {
                // Fields left over by a failed assertion are removed directly with SQL.
                if (id != null) {
                    sql("DELETE FROM ColumnAliases WHERE COLUMNALIASESID = ?", id);
                }
            }
        }
    }
}
