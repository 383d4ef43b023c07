/*
 * Runs query reports through the designer's generateSQLReport inside sessions of the shared
 * ReportFixture, which supplies the tag, sessions, folder and seeded requests. run() sends the SQL
 * the way the query editor does and turns the output into text for the requested format. One test
 * checks the rows, the saving of the query, and that the query runs as the reporting database
 * user. The other test checks the three refusals.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.ADMIN;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.GUEST;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.designer;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.props;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.reportId;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.text;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.reports.utils.ReportType;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Query (SQL) reports, run as the read-only reporting user, refused when they write, read reserved tables or the user lacks the role. */
class QueryReportJobsTest {

    /**
     * One fixture for the class; both tests use its tag, sessions, web server and folder.
     */
    @RegisterExtension
    static final ReportFixture fx = new ReportFixture();

    /** The query editor's run: the SQL comes as the request parameter "query". */
    String run(String session, long userId, String sql, String type) throws Exception {
        // The SQL is URL-encoded because it goes in the "query" parameter; fx.run returns what the
        // lambda returns, here the output stream, which text() renders for the format.
        return text(type, (ByteArrayOutputStream) fx.run(session, "query=" + URLEncoder.encode(sql, StandardCharsets.UTF_8),
                (req, res) -> designer(userId).generateSQLReport(req, fx.tag + " query", true, props(type, null))));
    }

    @Test
    void queryReportRunsAsTheReportingUserAndRunsAgainOnceSaved() throws Exception {
        // Left joins keep requests that have no state row; the title filter on the tag limits the
        // rows to this run's requests.
        String sql = "select wo.TITLE \"Subject\", std.STATUSNAME \"Status\" from WorkOrder wo left join WorkOrderStates wos on wo.WORKORDERID = wos.WORKORDERID"
                + " left join StatusDefinition std on wos.STATUSID = std.STATUSID where wo.TITLE like '" + fx.tag + "%'";
        String csv = run(fx.admin, ADMIN, sql, "CSV");
        // Each CSV line, header included, ends with a trailing comma.
        assertTrue(csv.contains("Subject,Status,\n") && csv.contains(fx.tag + " printer 1,Closed,\n") && csv.contains(fx.tag + " mail 2,Open,\n"), csv);

        // the designer keeps the last query; saved, a run without a request (as a schedule makes it) reads it back
        Long rid = (Long) fx.run((req, res) -> {
            // The administrator's designer still holds the query just run, which saveReport
            // stores.
            CoreReportDesigner d = DesignerObject.getDesignerObject(ADMIN);
            d.setReportType(ReportType.QUERY_REPORT.getName());
            d.setReportName(fx.tag + " saved query");
            d.setFolderId(fx.folder);
            d.setReportVisibility("private");
            return reportId(d.saveReport(req));
        });
        // The query is stored verbatim in REPORT_QUERY_POSTGRESQL.
        assertEquals(sql, value("SELECT REPORT_QUERY_POSTGRESQL FROM CustomReportQuery WHERE REPORTID = ?", rid));
        // With a null request and the saved id in the properties, the query can only come from the
        // stored row.
        String pdf = text("PDF", (ByteArrayOutputStream) fx.run((req, res) -> designer(ADMIN).generateSQLReport(null, fx.tag + " saved query", true, props("PDF", rid))));
        assertTrue(pdf.contains(fx.tag + " saved query") && pdf.contains(fx.tag + " printer 0") && pdf.contains("Closed"), pdf);

        String user = run(fx.admin, ADMIN, "select current_user \"Reporter\"", "CSV");
        // The pattern allows trailing commas and any text around the two lines, and it requires
        // the value to be the reporting user rather than the application's own database user.
        assertTrue(user.matches("(?s).*\nReporter,*\n" + ReportFixture.reportingUser() + ",*\n.*"), user);
    }

    @Test
    void queriesThatWriteOrReadReservedTablesOrLackTheRoleAreRefused() throws Exception {
        // SELECT INTO would create a table, so the query is refused as invalid.
        Exception writes = assertThrows(Exception.class, () -> run(fx.admin, ADMIN, "select * into " + fx.tag + "_copy from WorkOrder", "CSV"));
        assertEquals("The query is not valid.", writes.getMessage());
        // to_regclass gives null for a missing table; the name is lowercased because unquoted
        // identifiers are folded to lower case by the database.
        assertNull(value("SELECT to_regclass(?)::TEXT", fx.tag.toLowerCase() + "_copy"));

        Exception reserved = assertThrows(Exception.class, () -> run(fx.admin, ADMIN, "select PASSWORD from AaaPassword", "CSV"));
        // The message names the restricted tables, and is compared in lower case.
        assertTrue(reserved.getMessage().startsWith("Restricted table(s) found in query: ") && reserved.getMessage().toLowerCase().contains("aaapassword"), reserved.getMessage());
        // the database's own catalogue tables are reserved as well
        Exception catalogue = assertThrows(Exception.class, () -> run(fx.admin, ADMIN, "select usename from pg_user", "CSV"));
        assertTrue(catalogue.getMessage().startsWith("Restricted table(s) found in query: pg_user"), catalogue.getMessage());

        String guest = fx.web.login("guest", "guest");
        // The guest logs in here; without the query-report role the run is refused before any SQL
        // is executed.
        Exception role = assertThrows(Exception.class, () -> run(guest, GUEST, "select TITLE from WorkOrder", "CSV"));
        assertEquals("you do not have permission to generate query report", role.getMessage());
    }
}
