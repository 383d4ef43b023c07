/*
 * Drives the report designer end to end against the webapp and rows that ReportFixture sets up.
 * Each test builds designer state, saves it inside an administrator request, and then checks both
 * the database rows written and the files the report generates. Every report carries the fixture's
 * filter on the run's tag, so only the three fixture requests appear in the output: printer 0
 * open/high, printer 1 closed/high and mail 2 open/low. All designer calls go through fx.run, and
 * each call starts from designer(ADMIN), which first clears the user's stored report properties.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.ADMIN;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.props;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.reportId;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.text;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Saving and loading a report definition; tabular, matrix (simple and advanced) and summary reports over the run's requests. */
class ReportDesignerJobsTest {

    /**
     * Registered statically so JUnit calls beforeAll once for the class; the folder, tag and
     * request ids it holds are shared by every test here.
     */
    @RegisterExtension
    static final ReportFixture fx = new ReportFixture();

    /** A tabular report of the run's requests: id, subject, created time, status, priority; subject descending. */
    Long saveTabular(String name) throws Exception {
        // The id comes from the DataObject that saveReport returns, so callers get REPORTID
        // without a query.
        return (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Tabular Reports", name);
            d.setDisplayColumnList(new Object[]{1L, 2L, 3L, 4L, 5L});
            // Column 2 with ascending false sorts by subject descending; the formats test expects
            // printer 1, then printer 0, then mail 2.
            d.setTabularOrder(new ArrayList(Arrays.asList(new OrderDetails(2L, false))));
            return reportId(d.saveReport(req));
        });
    }

    @Test
    void savedReportLoadsBackIntoTheDesignerAndAnEditKeepsItsId() throws Exception {
        Long rid = saveTabular("tabular");
        // The saved row must carry the admin as owner and the fixture's folder; the test expects
        // report type id 1 for a tabular report.
        assertEquals(1L, value("SELECT REPORTTYPE_ID::BIGINT FROM CustomReport_Details WHERE REPORTID = ? AND OWNERID = ? AND FOLDER_ID = ?", rid, ADMIN, fx.folder));
        assertEquals(5L, value("SELECT COUNT(*) FROM CustomReport_DisplayCols WHERE REPORTID = ?", rid));
        // The criterion from newReport is stored under column 2 with the run's tag as its value.
        assertEquals(fx.tag, value("SELECT VALUE FROM CustomReportFilterColumns WHERE REPORTID = ? AND COLUMN_ID = 2", rid));

        String loaded = (String) fx.run((req, res) -> {
            CoreReportDesigner d = ReportFixture.designer(ADMIN);
            d.editReport(rid, Locale.ENGLISH);
            assertArrayEquals(new Object[]{1L, 2L, 3L, 4L, 5L}, d.getDisplayColumnList());
            assertEquals(fx.tag, ((CriteriaDetails) d.getCriteriaDetails().get(0)).value);
            assertEquals(Boolean.FALSE, ((OrderDetails) d.getTabularOrder().get(0)).isAscending());
            // the edit page keeps the report's id; saving replaces the definition under it
            ReportUtil.getInstance().setUserReportProperties(ADMIN + "_reportId", rid);
            d.setReportName(fx.tag + " renamed");
            d.setDisplayColumnList(new Object[]{2L, 4L});
            // Getting the same id back shows the edit replaced the report instead of adding one;
            // the column count below then drops from 5 to 2.
            assertEquals(rid, reportId(d.saveReport(req)));
            return d.getReportType() + "|" + d.getReportVisibility() + "|" + d.getFolderId();
        });
        // Type, visibility and folder come back from the database load, not from anything
        // newReport set in this call.
        assertEquals("Tabular Reports|public|" + fx.folder, loaded);
        assertEquals(fx.tag + " renamed", value("SELECT REPORT_NAME FROM CustomReport_Details WHERE REPORTID = ?", rid));
        assertEquals(2L, value("SELECT COUNT(*) FROM CustomReport_DisplayCols WHERE REPORTID = ?", rid));

        // a tabular report without columns is refused before anything is written
        ReportException none = assertThrows(ReportException.class, () -> fx.run((req, res) -> fx.newReport("Tabular Reports", "empty").saveReport(req)));
        // newReport sets no display columns, so saveReport fails with error code 70001; the null
        // lookup by name shows no row was left behind.
        assertEquals(70001L, none.getErrorCode());
        assertNull(value("SELECT REPORTID FROM CustomReport_Details WHERE REPORT_NAME = ?", fx.tag + " empty"));
    }

    @Test
    void anEditFailingMidwayLeavesTheSavedReportWhole() throws Exception {
        // The report saved here is the one the failed edit must leave untouched.
        Long rid = saveTabular("kept");
        // the edit deletes the old definition, then its new row is refused (a name over 250 characters)
        Exception failed = assertThrows(Exception.class, () -> fx.run((req, res) -> {
            CoreReportDesigner d = ReportFixture.designer(ADMIN);
            d.editReport(rid, Locale.ENGLISH);
            ReportUtil.getInstance().setUserReportProperties(ADMIN + "_reportId", rid);
            // The tag is 10 characters, so the name reaches 260 characters.
            d.setReportName(fx.tag + "x".repeat(250));
            d.setDisplayColumnList(new Object[]{2L});
            return d.saveReport(req);
        }));
        // String.valueOf copes with a null message, and the whole exception is printed if the text
        // is missing.
        assertTrue(String.valueOf(failed.getMessage()).contains("too long"), String.valueOf(failed));
        // the transaction rolled the delete back: the report, its columns and its filter are as saved
        assertEquals(fx.tag + " kept", value("SELECT REPORT_NAME FROM CustomReport_Details WHERE REPORTID = ?", rid));
        assertEquals(5L, value("SELECT COUNT(*) FROM CustomReport_DisplayCols WHERE REPORTID = ?", rid));
        assertEquals(fx.tag, value("SELECT VALUE FROM CustomReportFilterColumns WHERE REPORTID = ? AND COLUMN_ID = 2", rid));
    }

    @Test
    void tabularReportInEveryFormatHoldsTheRequests() throws Exception {
        Long rid = saveTabular("formats");
        String csv = null;
        // Each format is produced in its own request with a fresh designer, then read back through
        // text(), which turns PDF, spreadsheet and document bytes into searchable text.
        for (String type : new String[]{"PDF", "XLS", "XLSX", "CSV", "HTML", "DOC", "DOCX"}) {
            ByteArrayOutputStream out = (ByteArrayOutputStream) fx.run((req, res) ->
                    ReportFixture.designer(ADMIN).generateReportCompiledJasper(null, props(type, rid)));
            String text = text(type, out);
            // "Status" checks the header row; the other values come from both ends of the sort and
            // include a status and a priority.
            for (String value : new String[]{fx.tag + " printer 0", fx.tag + " mail 2", "Closed", "Low", "Status"}) {
                assertTrue(text.contains(value), type + " lacks " + value + ": " + text);
            }
            // Only the CSV text is kept for the order checks below, since each of its records sits
            // on one line.
            csv = "CSV".equals(type) ? text : csv;
        }
        // the saved filter keeps the run's three requests, sorted by subject descending
        assertTrue(csv.contains("Total records : 3"), csv);
        // The rows run printer 1 (Closed, High), printer 0 (Open, High), mail 2 (Open, Low). The
        // created-time field matches either a quoted value or one without commas, so its exact
        // format is not pinned.
        assertTrue(csv.matches("(?s).*" + fx.requests[1] + "," + fx.tag + " printer 1,(\"[^\"]+\"|[^,]+),Closed,High\n" + fx.requests[0] + "," + fx.tag
                + " printer 0,(\"[^\"]+\"|[^,]+),Open,High\n" + fx.requests[2] + "," + fx.tag + " mail 2,(\"[^\"]+\"|[^,]+),Open,Low.*"), csv);
    }

    @Test
    void matrixReportCountsTheRequestsByPriorityAndStatus() throws Exception {
        Long rid = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Matrix Reports", "matrix");
            d.setMatrixReportType("simple");
            d.setSimpleTopColumn(4L);
            d.setSimpleLeftColumn(5L);
            // Top column 4 gives the status columns and left column 5 the priority rows, counted
            // over column 1, as the CSV below shows.
            d.setSimpleMatrixCountColumn(1L);
            return reportId(d.saveReport(req));
        });
        assertEquals(3L, value("SELECT REPORTTYPE_ID::BIGINT FROM CustomReport_Details WHERE REPORTID = ?", rid));
        String csv = text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> ReportFixture.designer(ADMIN).generateMatrixReportCompiledJasper(null, props("CSV", rid))));
        // Worked counts: the High row has printer 1 closed and printer 0 open (1, 1, 2); the Low
        // row has only mail 2 open (0, 1, 1); the totals row is 1, 2, 3.
        assertTrue(csv.contains(",Closed,Open,Total\nHigh,1,1,2\nLow,0,1,1\nTotal,1,2,3\n"), csv);

        // the advanced matrix (row and column groups) lays out the same counts
        Long advanced = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Matrix Reports", "advanced matrix");
            d.setMatrixReportType("advanced");
            d.setMatrixGroup1(5L);
            d.setMatrixGroupColumn1(4L);
            d.setMatrixCountColumn(1L);
            return reportId(d.saveReport(req));
        });
        // The advanced type is expected to be stored as 4, against 3 for the simple one.
        assertEquals(4L, value("SELECT REPORTTYPE_ID::BIGINT FROM CustomReport_Details WHERE REPORTID = ?", advanced));
        csv = text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> ReportFixture.designer(ADMIN).generateMatrixReportCompiledJasper(null, props("CSV", advanced))));
        assertTrue(csv.contains(",Closed,Open,Total\nHigh,1,1,2\nLow,0,1,1\nTotal,1,2,3\n"), csv);
    }

    @Test
    void summaryReportShowsEachRequestWithItsStatusSubReport() throws Exception {
        Long rid = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Summary Reports", "summary");
            // Only sub-report 1 is requested; the row check below shows it was saved as a display
            // item.
            d.setSubReportIds(new Long[]{1L});
            return reportId(d.saveReport(req));
        });
        assertEquals(1L, value("SELECT COUNT(*) FROM SubReportDisplayItems WHERE REPORTID = ? AND SUBREPORT_ID = 1", rid));
        String csv = text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> ReportFixture.designer(ADMIN).generateCompiledSummaryReport(null, props("CSV", rid))));
        // each request heads its section, with its created date and its own status and priority
        assertTrue(csv.matches("(?s).*" + fx.tag + " printer 1,+\n,Created time:,[^\n]*\\d{4}[^\n]*\n.*\n,Status,,Priority\n,Closed,,High\n.*"), csv);
        // The lines between mail 2's heading and its status row are left open, so only its Open,
        // Low row is pinned.
        assertTrue(csv.matches("(?s).*" + fx.tag + " mail 2,+\n.*\n,Open,,Low\n.*"), csv);
    }
}
