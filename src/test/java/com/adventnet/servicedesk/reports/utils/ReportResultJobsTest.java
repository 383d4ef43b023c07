/*
 * Saves reports through CoreReportDesigner inside the fixture's server calls, then regenerates,
 * pages, exports and charts them. fx.run executes a call with a request and response and returns
 * its result. Report definitions and result state are carried between calls through the designer
 * objects of ADMIN, as the paging and chart tests assume. Assertions read the rendered text, the
 * raw PDF bytes or the request attribute graph_data.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Paging through and re-exporting the last result of a report; the report's chart. */
class ReportResultJobsTest {

    /**
     * Registered on a static field, so one fixture (with its tag and admin) serves every test in
     * the class.
     */
    @RegisterExtension
    static final ReportFixture fx = new ReportFixture();

    @Test
    void lastResultPagesAndExportsAgain() throws Exception {
        // sixty requests of their own (the other reports of the run filter on its tag)
        String rows = "PG" + fx.tag.substring(2) + " row ";
        // Sixty titles ending 00 to 59, padded to two digits by lpad, all with the same created
        // time. The padding puts "row 09" before "row 10" in text order, which the first and last
        // page checks rely on.
        sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME) SELECT ? || lpad(g::TEXT, 2, '0'), ? FROM generate_series(0, 59) g", rows, System.currentTimeMillis());
        Long rid = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Tabular Reports", "pages");
            ((CriteriaDetails) d.getCriteriaDetails().get(0)).value = rows;
            d.setDisplayColumnList(new Object[]{1L, 2L});
            // The rows are ordered on display column 2.
            d.setTabularOrder(new ArrayList(Arrays.asList(new OrderDetails(2L, true))));
            return reportId(d.saveReport(req));
        });
        // the report page shows the first page; the others are read from the kept result
        String pages = (String) fx.run((req, res) -> {
            CoreReportDesigner d = designer(ADMIN);
            // Generating the HTML keeps the result for ADMIN. getPage then reads another page from
            // it by a zero-based PAGE_INDEX, here the last.
            String first = d.generateReportCompiledJasper(req, props("HTML", rid)).toString(StandardCharsets.UTF_8.name());
            Properties page = new Properties();
            page.setProperty("PAGE_INDEX", String.valueOf(d.getNumberOfPages() - 1));
            // Packs the page count, the first page and the last page into one string separated by
            // "\n=====\n" for the checks below.
            return d.getNumberOfPages() + "\n" + first + "\n=====\n" + d.getPage(req, page).toString(StandardCharsets.UTF_8.name());
        });
        String[] parts = pages.split("\n=====\n");
        assertTrue(Integer.parseInt(pages.substring(0, pages.indexOf('\n'))) > 1, pages);
        // The first page must start the sequence and the last must end it, with neither holding
        // the other's end row.
        assertTrue(parts[0].contains(rows + "00") && !parts[0].contains(rows + "59"), parts[0]);
        assertTrue(parts[1].contains(rows + "59") && !parts[1].contains(rows + "00"), parts[1]);

        // Exporting the kept result to CSV gives all rows at once, ending with a total of 60.
        String all = text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> DesignerObject.getDesignerObject(ADMIN).export("CSV")));
        assertTrue(all.contains(rows + "00") && all.contains(rows + "59") && all.contains("Total records : 60"), all);
        // the kept design filled again for another format
        String preview = text("XLS", (ByteArrayOutputStream) fx.run((req, res) -> DesignerObject.getDesignerObject(ADMIN).generateTabularReportPreview(props("XLS", rid))));
        assertTrue(preview.contains(rows + "37"), preview);
    }

    /** The chart properties of a pie counting the requests by the report column. */
    private static HashMap pieCountBy(Long groupColumn) {
        HashMap chart = new HashMap();
        chart.put("chartType", "1");
        chart.put("group_column", groupColumn);
        chart.put("data_column", -1L);
        chart.put("summary_by", "count");
        chart.put("display_format", "1");
        return chart;
    }

    @Test
    void chartOfTheReportCountsTheRequestsByStatus() throws Exception {
        Long rid = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Tabular Reports", "chart");
            // Display columns 2 and 4, with the pie grouped on column 4, which the saved
            // PieChartProperties row must record with SUMMARY_TYPE 'count'.
            d.setDisplayColumnList(new Object[]{2L, 4L});
            d.setChartProperties(pieCountBy(4L));
            return reportId(d.saveReport(req));
        });
        assertEquals(4L, value("SELECT FIRST_GROUP_COLUMNID FROM PieChartProperties WHERE REPORTID = ? AND SUMMARY_TYPE = 'count'", rid));

        // on the report page the chart data goes with the request; the chart view reads it again
        String charts = (String) fx.run(fx.admin, "module_id=1", (req, res) -> {
            CoreReportDesigner d = designer(ADMIN);
            d.generateReportCompiledJasper(req, props("HTML", rid));
            String page = req.getAttribute("graph_data").toString();
            // The attribute is removed after page generation, so its reappearance proves that
            // getChart wrote it again.
            req.removeAttribute("graph_data");
            return page + "\n" + d.getChart(req, res) + "\n" + req.getAttribute("graph_data");
        });
        String[] lines = charts.split("\n");
        JSONObject pie = new JSONObject(lines[0]);
        assertEquals("pie", pie.getString("type"));
        assertEquals("[\"Open\",\"Closed\"]", pie.getJSONArray("categories").toString());
        // Expected counts per status: two Open and one Closed among the requests this report
        // selects.
        assertEquals("[2,1]", pie.getJSONArray("series").getJSONObject(0).getJSONArray("values").toString());
        assertEquals("true", lines[1]);
        assertEquals(pie.getJSONArray("categories").toString(), new JSONObject(lines[2]).getJSONArray("categories").toString());

        // a run without a request (a schedule's) draws the chart into the file
        ByteArrayOutputStream pdf = (ByteArrayOutputStream) fx.run((req, res) -> designer(ADMIN).generateReportCompiledJasper(null, props("PDF", rid)));
        assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
        assertTrue(text("PDF", pdf).contains(fx.tag + " mail 2"));
        // a report without a chart has no image
        Long plain = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Tabular Reports", "no chart");
            d.setDisplayColumnList(new Object[]{2L});
            return reportId(d.saveReport(req));
        });
        // The same run for a report without chart properties must produce no image object.
        ByteArrayOutputStream none = (ByteArrayOutputStream) fx.run((req, res) -> designer(ADMIN).generateReportCompiledJasper(null, props("PDF", plain)));
        assertFalse(new String(none.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
        // a custom date filter with only a to date
        sql("INSERT INTO CustomReport_DateFilter (REPORTID, COLUMN_ID, DATEFILTERTYPE, TO_DATE) VALUES (?, 3, 'customized', '2999-12-31')", plain);
        assertTrue(text("CSV", (ByteArrayOutputStream) fx.run((req, res) -> designer(ADMIN).generateReportCompiledJasper(null, props("CSV", plain)))).contains(fx.tag + " mail 2"));
    }

    @Test
    void chartViewOfASavedReportDrawsItsStoredChartQuery() throws Exception {
        // The same map is reused and changed to column 5 in the edit below.
        HashMap chart = pieCountBy(4L);
        Long rid = (Long) fx.run((req, res) -> {
            CoreReportDesigner d = fx.newReport("Tabular Reports", "stored chart");
            d.setDisplayColumnList(new Object[]{2L, 4L});
            d.setChartProperties(chart);
            return reportId(d.saveReport(req));
        });
        // the chart view by report id, with nothing of the report kept for the user but its loaded definition
        WebAppServer.Call view = (req, res) -> {
            CoreReportDesigner d = designer(ADMIN);
            d.editReport(rid, Locale.ENGLISH);
            return d.getChart(req, res) + " " + req.getAttribute("graph_data");
        };
        String drawn = (String) fx.run(fx.admin, "module_id=1&reportId=" + rid, view);
        // getChart answers true, and the graph JSON follows after the five characters "true ".
        assertTrue(drawn.startsWith("true "), drawn);
        assertEquals("[\"Open\",\"Closed\"]", new JSONObject(drawn.substring(5)).getJSONArray("categories").toString());

        // an edit grouping by priority stores its own chart query under the same id
        fx.run((req, res) -> {
            CoreReportDesigner d = designer(ADMIN);
            d.editReport(rid, Locale.ENGLISH);
            // The user property names the report being saved, so the edited chart is stored under
            // rid.
            ReportUtil.getInstance().setUserReportProperties(ADMIN + "_reportId", rid);
            chart.put("group_column", 5L);
            d.setChartProperties(chart);
            return d.saveReport(req);
        });
        drawn = (String) fx.run(fx.admin, "module_id=1&reportId=" + rid, view);
        // After the edit the categories come from priority, High then Low, instead of status.
        assertEquals("[\"High\",\"Low\"]", new JSONObject(drawn.substring(5)).getJSONArray("categories").toString());
    }
}
