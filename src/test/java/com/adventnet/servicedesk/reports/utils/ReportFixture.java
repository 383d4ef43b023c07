package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.servicedesk.WebAppServer;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The webapp (as web.xml joins it) with the administrator logged in, a report folder and three requests of this run
 * ("tag printer 0" open/high today, "tag printer 1" closed/high yesterday, "tag mail 2" open/low two days ago).
 * Report calls run inside a request of a session, as the report pages make them.
 */
final class ReportFixture {

    /** A call made inside a request of the webapp. */
    interface Call {
        Object call(HttpServletRequest req, HttpServletResponse res) throws Exception;
    }

    static final long ADMIN = 2L;
    static final long GUEST = 3L;
    private static Call pending;
    private static Object result;
    private static Exception failure;

    final WebAppServer web = new WebAppServer();
    final String tag = "RJ" + UUID.randomUUID().toString().substring(0, 8);
    final String admin;
    final long folder;
    final long[] requests = new long[3];

    ReportFixture() throws Exception {
        PersistenceInitializer.initialize();
        web.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                try {
                    result = pending.call(req, res);
                } catch (Exception e) {
                    failure = e;
                }
            }
        }), "/reportjob");
        web.start();
        admin = web.login("administrator", "administrator");
        folder = sql("INSERT INTO CustomReport_Folder (FOLDER_NAME, OWNERID) VALUES (?, ?)", tag, ADMIN);
        String[] titles = {" printer 0", " printer 1", " mail 2"};
        long day = 86400000L;
        for (int i = 0; i < 3; i++) {
            requests[i] = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME) VALUES (?, ?)", tag + titles[i], System.currentTimeMillis() - i * day);
            sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, PRIORITYID) VALUES (?, ?, ?)", requests[i], i == 1 ? 2L : 1L, i == 2 ? 2L : 1L);
        }
    }

    void stop() throws Exception {
        web.server.stop();
    }

    /** Runs the call inside a request (with the query string) of the session; answers what it returned, throws what it threw. */
    synchronized Object run(String session, String query, Call call) throws Exception {
        pending = call;
        result = null;
        failure = null;
        WebAppServer.body(web.open("/reportjob" + (query == null ? "" : "?" + query), session));
        if (failure != null) {
            throw failure;
        }
        return result;
    }

    Object run(Call call) throws Exception {
        return run(admin, null, call);
    }

    /** A designer of the user with nothing left from an earlier report. */
    static CoreReportDesigner designer(long userId) {
        ReportUtil.getInstance().clearUserProperties(userId);
        return DesignerObject.getDesignerObject(userId);
    }

    /** A new designer state for a report of the request module in the run's folder, with a filter keeping the run's requests. */
    CoreReportDesigner newReport(String type, String name) throws Exception {
        CoreReportDesigner d = designer(ADMIN);
        d.setModuleID(1L);
        d.setReportType(type);
        d.setReportName(tag + " " + name);
        d.setFolderId(folder);
        d.setReportVisibility("public");
        CriteriaDetails cd = new CriteriaDetails();
        cd.columnID = 2L;
        cd.criteriaID = "3";
        cd.criteriaName = "contains";
        cd.value = tag;
        cd.matchType = "and";
        java.util.ArrayList criteria = new java.util.ArrayList();
        criteria.add(cd);
        d.setCriteriaDetails(criteria);
        return d;
    }

    static Long reportId(com.adventnet.persistence.DataObject saved) throws Exception {
        return (Long) saved.getFirstValue("CustomReport_Details", "REPORTID");
    }

    static Properties props(String type, Object reportId) {
        Properties p = new Properties();
        p.setProperty("report_type", type);
        if (reportId != null) {
            p.setProperty("reportId", reportId.toString());
        }
        return p;
    }

    /** The text a file of the export type holds (PDF, XLS, the XML of XLSX/DOCX, or the file itself). */
    static String text(String type, ByteArrayOutputStream out) throws Exception {
        byte[] bytes = out.toByteArray();
        switch (type) {
            case "PDF":
                PdfReader reader = new PdfReader(bytes);
                StringBuilder pdf = new StringBuilder();
                for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                    pdf.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
                }
                // cells wrap their text over lines
                return pdf.toString().replaceAll("\\s+", " ");
            case "XLS":
                return new ExcelExtractor(new HSSFWorkbook(new ByteArrayInputStream(bytes))).getText();
            case "XLSX":
            case "DOC":
            case "DOCX":
                StringBuilder xml = new StringBuilder();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        if (e.getName().endsWith(".xml")) {
                            xml.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", " "));
                        }
                    }
                }
                return xml.toString();
            default:
                return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** Runs the statement; answers the generated key (or the update count). */
    static long sql(String sql, Object... args) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : count;
            }
        }
    }

    /** The first column of the first row, or null. */
    static Object value(String sql, Object... args) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
