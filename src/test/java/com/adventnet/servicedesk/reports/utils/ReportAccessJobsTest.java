/*
 * Exercises the ReportUtil singleton against a database initialised once for the class. Every
 * user, report and folder name starts with a random tag, so listings are checked only for this
 * run's rows. Each test picks the acting user through actAs before calling code that depends on
 * it. The AfterEach hook clears that thread-local identity so the next test starts without one.
 * One folder created up front is shared by all tests. The stability test also holds per-user
 * "running" slots, which it releases itself.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.actAs;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.report;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.request;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.user;
import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report list, folders and permissions by role; database helper functions and the read-only report user;
 * request drill-down and chart click to list view; stability limits. Their callers (the report pages)
 * are not part of the project: the public calls run on a thread acting as the user, as the program sets it up.
 */
class ReportAccessJobsTest {

    /**
     * "RA" plus the first eight characters of a random UUID, used as the prefix of every name
     * created here.
     */
    static final String tag = "RA" + UUID.randomUUID().toString().substring(0, 8);
    static final ReportUtil util = ReportUtil.getInstance();
    /**
     * Set once in rows() and read by every test as the folder of the reports it creates.
     */
    static long folder;

    @BeforeAll
    static void rows() throws Exception {
        // Must run before any sql() call, since the folder insert below needs the persistence
        // layer up.
        PersistenceInitializer.initialize();
        // The folder is owned by user 2 in helpdesk 1, named with the tag and described as 'Weekly
        // lists'. The folder-details assertion later expects exactly these two values.
        folder = sql("INSERT INTO CustomReport_Folder (FOLDER_NAME, FOLDER_DESC, OWNERID, HELPDESKID) VALUES (?, 'Weekly lists', 2, 1)", tag);
    }

    @AfterEach
    void leave() {
        // Removes the identity set by actAs, so a test that never calls actAs does not run as the
        // previous test's user.
        MDHThreadLocal.remove();
    }

    @Test
    void reportListFoldersAndPermissionsByRole() throws Exception {
        // A plain technician with only ViewReports, and a second user who also holds
        // ReportConfigAdmin.
        long tech = user(tag + "-tech", tag + "-tech@example.com", "ViewReports");
        long config = user(tag + "-config", tag + "-config@example.com", "ViewReports", "ReportConfigAdmin");
        // Four reports in the shared folder: a public and a private one owned by user 2, and one
        // private report each for the technician and the configuration administrator.
        long open = report(tag + " public", folder, 2L, true, tag);
        long closed = report(tag + " private", folder, 2L, false, tag);
        long own = report(tag + " own", folder, tech, false, tag);
        long configs = report(tag + " config", folder, config, false, tag);
        // The technician's saved order names the open, closed and own reports for this folder.
        // This includes the private report he cannot see, so the listing check below shows that a
        // saved order grants no access.
        String order = new JSONObject().put("0", new JSONObject().put("folderID", folder)
            .put("reportJSON", new JSONObject().put("0", open).put("1", closed).put("2", own))).toString();
        sql("INSERT INTO UserPersonalization (USERID, MODULENAME, PROPNAME, PROPVALUE) VALUES (?, 'report-reorder', 'reorderJSON', ?)", tech, order);

        // User 2 sees both of his reports but not the technician's private one. He may still
        // schedule it when the last flag is true, which returns the report id as a string.
        actAs(2L);
        List allowed = util.getAllowedReportForUser(2L);
        assertTrue(allowed.containsAll(Arrays.asList(open, closed)) && !allowed.contains(own), allowed.toString());
        assertEquals(String.valueOf(own), util.canDeleteOrScheduleReport(own, 2L, true));
        assertEquals(Arrays.asList(tag, "Weekly lists"), util.getFolderDetails(folder, Locale.ENGLISH));

        // The technician sees the public report and his own but not user 2's private one.
        // canDeleteOrScheduleReport answers the id when allowed and "-1" when not.
        actAs(tech);
        allowed = util.getAllowedReportForUser(tech);
        assertTrue(allowed.containsAll(Arrays.asList(open, own)) && !allowed.contains(closed), allowed.toString());
        assertEquals(String.valueOf(open), util.canDeleteOrScheduleReport(open, tech, false));
        assertEquals("-1", util.canDeleteOrScheduleReport(closed, tech, false));
        // The home JSON lists folders under FOLDER and their reports under REPORT, keyed by the
        // folder id as a string.
        JSONObject home = util.getReportDetailsJSON();
        assertEquals(tag, home.getJSONArray("FOLDER").getJSONObject(0).getString("FOLDER_TITLE"));
        String listed = home.getJSONObject("REPORT").getJSONArray(String.valueOf(folder)).toString();
        assertTrue(listed.contains(tag + " public") && listed.contains(tag + " own") && !listed.contains(tag + " private"), listed);

        // A report configuration administrator generates only what the report list lets him edit.
        actAs(config);
        // The folder details from ReportDataUtil are what validateIfReportAdminAllowed checks
        // against. His own report passes, while user 2's public report raises
        // ERRORCODE_NOT_ALLOWED_GENERATION.
        HashMap folders = ReportDataUtil.getInstance().getReportFolderDetails("REPORTS", folder, config);
        util.validateIfReportAdminAllowed(String.valueOf(configs), folders);
        ReportException refused = assertThrows(ReportException.class, () -> util.validateIfReportAdminAllowed(String.valueOf(open), folders));
        assertEquals(ReportException.ERRORCODE_NOT_ALLOWED_GENERATION, refused.getErrorCode());
        // He schedules his own report; asked for another one, he gets no report of his in its place.
        assertEquals(String.valueOf(configs), util.canDeleteOrScheduleReport(configs, config, false));
        assertEquals("-1", util.canDeleteOrScheduleReport(open, config, false));
    }

    @Test
    void helperFunctionsAndReadOnlyUser() throws Exception {
        actAs(2L);
        // The database helper functions are expected to exist before any query report runs.
        assertTrue(util.isPOSTGRESQLFunctionsAlreadyCreated());
        // The read-only user is made at the first query report, as the designer does it.
        if (!Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser"))) {
            // Only runs when the ROUser/Use_ROUser report config value does not parse as true.
            util.revokeTableAccessPermissions();
        }
        // Both the connection and the statement are closed by try-with-resources, including when
        // an assertion fails.
        try (Connection con = util.getReadOnlyUserConnection(); Statement st = con.createStatement()) {
            // Worked values: from_unixtime(86400) is one day after the epoch, read back as
            // '1970-01-02 00:00:00'. unix_timestamp of that gives 86400 again, and HOUR of
            // from_unixtime(3600) is 1. The query needs at least one WorkOrder row, since it reads
            // from that table with LIMIT 1.
            java.sql.ResultSet rs = st.executeQuery("SELECT current_user, from_unixtime(86400), unix_timestamp(from_unixtime(86400)), HOUR(from_unixtime(3600)) FROM WorkOrder LIMIT 1");
            rs.next();
            assertEquals(ReportFixture.reportingUser(), rs.getString(1));
            assertEquals("1970-01-02 00:00:00", rs.getString(2));
            assertEquals(86400L, rs.getLong(3));
            assertEquals(1, rs.getInt(4));
            // A password table read, a write to WorkOrder and a call to version() must each fail
            // with a message containing "permission denied".
            for (String refused : new String[] {"SELECT * FROM AaaPassword", "INSERT INTO WorkOrder (TITLE) VALUES ('x')", "SELECT version()"}) {
                SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(refused), refused);
                assertTrue(e.getMessage().contains("permission denied"), e.getMessage());
            }
        }
    }

    @Test
    void drillDownAndChartClickListView() throws Exception {
        long tech = user(tag + "-drill", tag + "-drill@example.com", "ViewReports");
        // Three requests for one technician. The second argument is the status (1 Open, 2 Closed)
        // and the third the priority (1 High, 2 Low), as the assertions below bear out.
        request(tag + " printer 0", 1, 1, tech);
        request(tag + " printer 1", 2, 1, tech);
        request(tag + " printer 2", 1, 2, tech);
        actAs(2L);
        // Drill-down keys read "name;id". The technician has two Open requests (printers 0 and 2)
        // and one Closed (printer 1). With STAT=1 added, the Open pair splits into one High and
        // one Low.
        assertEquals(Map.of("Open;1", 2, "Closed;2", 1), util.getData4DrillDownRpt("Status", "TECH=" + tech));
        assertEquals(Map.of("High;1", 1, "Low;2", 1), util.getData4DrillDownRpt("Priority", "TECH=" + tech + "&STAT=1"));
        // Insertion order is kept, so the ticket query sees TECH before STAT, matching the
        // drill-down string.
        LinkedHashMap filter = new LinkedHashMap();
        filter.put("TECH", String.valueOf(tech));
        filter.put("STAT", "1");
        String tickets = util.getTicketDetails(filter).toString();
        // Status 1 selects printers 0 and 2 only.
        assertTrue(tickets.contains(tag + " printer 0") && tickets.contains(tag + " printer 2") && !tickets.contains(tag + " printer 1"), tickets);

        // A public chart report owned by user 2 on module 1, with CHART_ID 1, inserted directly
        // rather than through the designer.
        long chart = sql("INSERT INTO CustomReport_Details (REPORT_NAME, REPORT_TITLE, MODULE_ID, FOLDER_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID, HELPDESKID, CHART_ID)"
            + " VALUES (?, ?, 1, ?, 1, TRUE, 2, 1, 1)", tag + " by status", tag + " by status", folder);
        // Display columns 1 and 4. A filter on column 5 with value 'High' and a count pie grouped
        // by column 4 follow.
        sql("INSERT INTO CustomReport_DisplayCols (REPORTID, COLUMN_ID, COLUMN_ORDER) VALUES (?, 1, 1), (?, 4, 2)", chart, chart);
        sql("INSERT INTO CustomReportFilterColumns (REPORTID, COLUMN_ID, CRITERIA_ID, MATCH_TYPE, VALUE) VALUES (?, 5, '1', 'and', 'High')", chart);
        sql("INSERT INTO PieChartProperties (REPORTID, FIRST_GROUP_COLUMNID, SUMMARY_TYPE) VALUES (?, 4, 'count')", chart);
        // The click names the group label and value, here Status = Open.
        Map<String, String> click = new HashMap<>();
        click.put("Status", "Open");
        JSONObject listView = util.getListViewJSON(chart, click);
        assertEquals("requests", listView.getString("module"));
        assertEquals(tag + " by status", listView.getString("title"));
        org.json.JSONArray criteria = listView.getJSONObject("customReportFilters").getJSONObject("list_info").getJSONArray("search_criteria");
        // The clicked value comes first as "status.name is Open", followed by the report's own
        // filter as "priority.name is High".
        assertEquals("status.name is Open, priority.name is High", criteria.getJSONObject(0).getString("field") + " " + criteria.getJSONObject(0).getString("condition") + " "
            + criteria.getJSONObject(0).get("value") + ", " + criteria.getJSONObject(1).getString("field") + " " + criteria.getJSONObject(1).getString("condition") + " " + criteria.getJSONObject(1).get("value"));
    }

    @Test
    void stabilityLimitsRefuseOversizedReports() throws Exception {
        ReportStabilityUtil stability = ReportStabilityUtil.getInstance();
        // Six users, enough to pass the description-report slot count asserted below.
        long[] users = new long[6];
        for (int i = 0; i < users.length; i++) {
            users[i] = user(tag + "-run" + i, tag + "-run" + i + "@example.com", "ViewReports");
        }
        String described = "select wo.TITLE, wo.DESCRIPTION from WorkOrder wo";
        // A query report's SQL is read from the user property "<userId>_qreport_query".
        util.setUserReportProperties(users[0] + "_qreport_query", described);
        // A report with request descriptions is capped at the description row limit.
        assertEquals(described + " limit " + stability.getDescRowLimit(), stability.applyReportStabilityRestriction(users[0], ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, false));
        assertEquals(1, util.getUserReportProperties(users[0] + "_report_complexity_level"));
        // A second run for the same user while the first is still open is refused with
        // ERRORCODE_REPORT_ALREADY_RUNNING.
        ReportException again = assertThrows(ReportException.class, () -> stability.applyReportStabilityRestriction(users[0], ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, false));
        assertEquals(ReportException.ERRORCODE_REPORT_ALREADY_RUNNING, again.getErrorCode());
        // Description reports get a quarter of the report slots; the next one is refused until one ends.
        int running = 1;
        ReportException full = null;
        // The loop stops at the first refusal. `full` must be set by then, or the error-code
        // assertion cannot read it.
        for (int i = 1; i < users.length && full == null; i++) {
            // A query with its own "limit 10, 90000" keeps the offset 10 but has its row count
            // replaced by the description row limit. Whitespace is collapsed before that
            // comparison.
            util.setUserReportProperties(users[i] + "_qreport_query", described + " limit 10, 90000");
            try {
                String capped = stability.applyReportStabilityRestriction(users[i], ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, false);
                assertEquals(described + " limit 10, " + stability.getDescRowLimit(), capped.replaceAll("\\s+", " "));
                running++;
            } catch (ReportException e) {
                full = e;
            }
        }
        assertEquals(ReportException.ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED, full.getErrorCode());
        // Worked number: 15 / 4 is 3 in integer division. So users 0, 1 and 2 run, and user 3 gets
        // ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED.
        assertEquals(Math.max(1, 15 / 4), running);
        // Every slot taken here is released, so later runs are not counted against the limits.
        for (int i = 0; i < running; i++) {
            stability.endReportOperation(users[i]);
        }
        // users[running] is the user refused above. A query without descriptions gets the general
        // max row limit instead.
        util.setUserReportProperties(users[running] + "_qreport_query", "select TITLE from SDOrganization");
        assertEquals("select TITLE from SDOrganization limit " + stability.getMaxRowLimit(), stability.applyReportStabilityRestriction(users[running], ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, false));
        stability.endReportOperation(users[running]);
    }

    @Test
    void chartClickOnAReportFilteredOnSubject() throws Exception {
        // The report is made by the fixture with tag + " printer" as its last argument. The list
        // view must turn that into a "subject contains" criterion, read at index 1.
        long chart = report(tag + " subject chart", folder, 2L, true, tag + " printer");
        sql("UPDATE CustomReport_Details SET CHART_ID = 1 WHERE REPORTID = ?", chart);
        sql("INSERT INTO PieChartProperties (REPORTID, FIRST_GROUP_COLUMNID, SUMMARY_TYPE) VALUES (?, 4, 'count')", chart);
        // A custom date filter with only a to date.
        sql("INSERT INTO CustomReport_DateFilter (REPORTID, COLUMN_ID, DATEFILTERTYPE, TO_DATE) VALUES (?, 3, 'customized', '2026-12-01')", chart);
        actAs(2L);
        org.json.JSONArray criteria = util.getListViewJSON(chart, Map.of("Status", "Closed")).getJSONObject("customReportFilters").getJSONObject("list_info").getJSONArray("search_criteria");
        // The subject criterion carries its text in a "values" array rather than a single "value".
        assertEquals("subject contains " + tag + " printer", criteria.getJSONObject(1).getString("field") + " " + criteria.getJSONObject(1).getString("condition") + " " + criteria.getJSONObject(1).getJSONArray("values").get(0));
        // The to date becomes a "lesser or equal" bound on created_time, equal to getDateLongValue
        // of that date at "DayEnd". No lower bound is added.
        assertEquals("created_time lesser or equal " + util.getDateLongValue("2026-12-01", "DayEnd"), criteria.getJSONObject(2).getString("field") + " " + criteria.getJSONObject(2).getString("condition") + " " + criteria.getJSONObject(2).get("value"));
    }
}
