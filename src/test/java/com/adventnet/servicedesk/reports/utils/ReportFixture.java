/*
 * Acts as a JUnit class extension. Before a class's tests it starts the webapp, logs in as
 * administrator and inserts one folder and three tagged requests; after them it stops the server.
 * Tests build designer state with designer and newReport and execute it through run, which wraps
 * each call in a request of the admin session. Static helpers insert report, user and request rows
 * directly with SQL, set the thread's user and helpdesk, and turn generated report bytes into text
 * for assertions. The fields belong to each instance, so every test class that registers one gets
 * its own tag, folder and requests.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.calvodex.servicedesk.Rows.sql;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Rows;
import com.calvodex.servicedesk.WebAppServer;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The report job tests' rows and files. As a test class's extension it is, for its tests, the webapp (as web.xml joins
 * it) with the administrator logged in, a report folder and three requests of this run ("tag printer 0" open/high, "tag
 * printer 1" closed/high, "tag mail 2" open/low); report calls run inside a request of a session, as the report pages make them.
 */
public final class ReportFixture implements BeforeAllCallback, AfterAllCallback {

    /**
     * ADMIN is 2, the user whose designer, folder and reports the designer tests use.
     */
    public static final long ADMIN = 2L;
    public static final long GUEST = 3L;

    final WebAppServer web = new WebAppServer();
    /**
     * Every title and report name starts with this tag, so filters and lookups pick out only this
     * run's rows.
     */
    final String tag = "RJ" + UUID.randomUUID().toString().substring(0, 8);
    String admin;
    long folder;
    /**
     * Ids of the three requests in title order; the tabular test's CSV pattern refers to them by
     * index.
     */
    final long[] requests = new long[3];

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        PersistenceInitializer.initialize();
        web.start();
        admin = web.login("administrator", "administrator");
        folder = sql("INSERT INTO CustomReport_Folder (FOLDER_NAME, OWNERID) VALUES (?, ?)", tag, ADMIN);
        String[] titles = {" printer 0", " printer 1", " mail 2"};
        for (int i = 0; i < 3; i++) {
            // Index 1 gets status 2 and index 2 gets priority 2, giving printer 0 Open/High,
            // printer 1 Closed/High and mail 2 Open/Low, all with no technician.
            requests[i] = request(tag + titles[i], i == 1 ? 2L : 1L, i == 2 ? 2L : 1L, null);
        }
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        web.server.stop();
    }

    /** Runs the call inside a request (with the query string) of the session; answers what it returned, throws what it threw. */
    Object run(String session, String query, WebAppServer.Call call) throws Exception {
        return web.inRequest(session, query, call);
    }

    Object run(WebAppServer.Call call) throws Exception {
        // Every designer test call goes through the session logged in by beforeAll, with no query
        // string.
        return run(admin, null, call);
    }

    /** A designer of the user with nothing left from an earlier report. */
    static CoreReportDesigner designer(long userId) {
        // Clearing first stops properties from an earlier call, such as a report id set for an
        // edit, from carrying into this designer.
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
        // The criterion is stored as column 2, criteria "3", "contains", with the tag as value;
        // the saved-report test reads this value back from CustomReportFilterColumns.
        cd.value = tag;
        cd.matchType = "and";
        java.util.ArrayList criteria = new java.util.ArrayList();
        criteria.add(cd);
        d.setCriteriaDetails(criteria);
        return d;
    }

    static Long reportId(com.adventnet.persistence.DataObject saved) throws Exception {
        // Takes REPORTID from the first CustomReport_Details row of the returned DataObject; the
        // cast fails if that value is not a Long.
        return (Long) saved.getFirstValue("CustomReport_Details", "REPORTID");
    }

    static Properties props(String type, Object reportId) {
        Properties p = new Properties();
        p.setProperty("report_type", type);
        // With a null id, only report_type is set.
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
                // PDF pages are numbered from 1, so the loop runs up to getNumberOfPages
                // inclusive.
                for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                    pdf.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
                }
                // cells wrap their text over lines
                return pdf.toString().replaceAll("\\s+", " ");
            case "XLS":
                // XLS is the binary format, read through POI's HSSF workbook and its extractor.
                return new ExcelExtractor(new HSSFWorkbook(new ByteArrayInputStream(bytes))).getText();
            case "XLSX":
            case "DOC":
            case "DOCX":
                StringBuilder xml = new StringBuilder();
                // XLSX, DOC and DOCX output are all read as zip archives; every .xml entry has its
                // tags replaced by spaces so the cell and paragraph text can be searched.
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        if (e.getName().endsWith(".xml")) {
                            xml.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", " "));
                        }
                    }
                }
                return xml.toString();
            default:
                // CSV, HTML and any other type are decoded as UTF-8 text.
                return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The read-only reporting user of conf/database_params.conf. */
    static String reportingUser() throws Exception {
        Properties conf = new Properties();
        // An unset server.home or a missing file raises an exception here, while a missing key
        // makes the method return null.
        try (FileInputStream in = new FileInputStream(System.getProperty("server.home") + "/conf/database_params.conf")) {
            conf.load(in);
        }
        return conf.getProperty("rodatasource.username");
    }

    /** A user of the default helpdesk with a login (named as the user), the mail address and the roles. */
    public static long user(String name, String email, String... roles) throws Exception {
        // Rows.user creates the user with its roles; the rows below add an active portal user in
        // helpdesk 1 and link the mail address through a contact info row.
        long userId = Rows.user(name, roles);
        sql("INSERT INTO PortalUsers (USERID, STATUS, HELPDESKID) VALUES (?, 'ACTIVE', 1)", userId);
        long contact = sql("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", email);
        sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contact);
        return userId;
    }

    /** This thread acts as the user in the default helpdesk, as a scheduled report does for its owner. */
    public static void actAs(long userId) throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(userId);
        // Technician credentials are loaded for the user's login name after the thread-local ids
        // are set.
        ServiceDeskUtil.getInstance().loadTechCredentials(userId, String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId)));
    }

    /** A request titled as given, with its status and priority (1 Open/High, 2 Closed/Low) and technician. */
    public static long request(String title, long status, long priority, Long technician) throws Exception {
        // CREATEDTIME is the current time in epoch milliseconds.
        long id = sql("INSERT INTO WorkOrder (TITLE, CREATEDTIME, ISPARENT) VALUES (?, ?, TRUE)", title, System.currentTimeMillis());
        // A null technician leaves OWNERID null.
        sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, PRIORITYID, OWNERID) VALUES (?, ?, ?, ?)", id, status, priority, technician);
        return id;
    }

    /**
     * A tabular report of the request module in the folder listing request id, subject and status of the
     * requests whose subject contains the filter text.
     */
    public static long report(String name, long folder, long owner, boolean isPublic, String filter) throws Exception {
        long id = sql("INSERT INTO CustomReport_Details (REPORT_NAME, REPORT_TITLE, MODULE_ID, FOLDER_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID, HELPDESKID)"
            + " VALUES (?, ?, 1, ?, 1, ?, ?, 1)", name, name, folder, isPublic, owner);
        // Display columns 1, 2 and 4, in that order, are inserted in a single statement.
        sql("INSERT INTO CustomReport_DisplayCols (REPORTID, COLUMN_ID, COLUMN_ORDER) VALUES (?, 1, 1), (?, 2, 2), (?, 4, 3)", id, id, id);
        // The filter row has the same shape as the designer's criterion in newReport: column 2,
        // criteria "3", match type "and".
        sql("INSERT INTO CustomReportFilterColumns (REPORTID, COLUMN_ID, CRITERIA_ID, MATCH_TYPE, VALUE) VALUES (?, 2, '3', 'and', ?)", id, filter);
        return id;
    }
}
