/*
 * Drives report schedules end to end against the started webapp and a GreenMail SMTP server on a
 * free local port. start() brings both up and seeds a folder, a list report filtered on the run's
 * tag, and three requests. Each test saves a schedule through save(), which runs
 * ReportRequestScheduler inside the administrator's request. Schedules that start now are fired by
 * the engine. Schedules that start a day later are run by the test itself through fire(). Results
 * are read back through mail(), which polls GreenMail, through attachments(), and through SQL on
 * the schedule tables. The static fields are shared by every test, so each subject and address
 * carries the tag to keep them apart.
 */
package com.adventnet.servicedesk.report.task;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.report;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.request;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.user;
import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static com.calvodex.servicedesk.Rows.withSetting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailSettings;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.taskengine.TaskContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.calvodex.servicedesk.WebAppServer;
import com.zoho.framework.utils.crypto.CryptoUtil;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;


import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report schedules saved, edited, suspended and deleted through ReportRequestScheduler inside a
 * logged-in request (its page action is not part of the project), fired by the task engine of the started
 * webapp, which runs ScheduledReportTask: the report is mailed to GreenMail and written to the schedule's folder.
 */
class ScheduledReportJobsTest {

    /**
     * Random eight-character suffix after "RS", put into every name, subject and address, so
     * lookups by name or subject find only this run's rows and mails.
     */
    static final String tag = "RS" + UUID.randomUUID().toString().substring(0, 8);
    static GreenMail greenMail;
    static MailSettings mailSettings;
    static WebAppServer web;
    static String admin;
    static String guest;
    /**
     * A user holding only ViewReports; when a schedule saved for this user is edited, deleted or
     * fails, the server mails this user.
     */
    static long owner;
    /**
     * Public list report owned by user 2 and filtered on the tag, so it lists the three requests
     * made in start().
     */
    static long listReport;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is known only after start(), so the
        // mail settings are filled in after that call.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        mailSettings = new MailSettings();
        mailSettings.smtp("smtp", greenMail.getSmtp().getPort(), "desk@example.com");
        // The administrator session manages every schedule; the guest session lacks the report
        // permissions and is used for the refused calls.
        web = new WebAppServer().start();
        admin = web.login("administrator", "administrator");
        guest = web.login("guest", "guest");
        owner = user(tag + "-owner", tag + "-owner@example.com", "ViewReports");
        // The folder is named after the tag, which is how the report home view is later recognised
        // by its key.
        long folder = sql("INSERT INTO CustomReport_Folder (FOLDER_NAME, OWNERID, HELPDESKID) VALUES (?, 2, 1)", tag);
        listReport = report(tag + " list", folder, 2L, true, tag);
        // 1 + i % 2 gives 1, 2, 1 for the three requests, which the CSV checks read back as Open,
        // Closed, Open.
        for (int i = 0; i < 3; i++) {
            request(tag + " printer " + i, 1 + i % 2, 1, null);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
        greenMail.stop();
        mailSettings.close();
    }

    /** The schedule parameter of the page: daily from start (ms). */
    static String daily(long start) throws Exception {
        // The JSON is URL-encoded because it goes as a form parameter; a period of 1 with unit
        // "days" puts each run one day after the last, which the first test checks through
        // SCHEDULE_TIME.
        return "schedule_api_json=" + URLEncoder.encode("{\"start_time\":" + start + ",\"time_period\":1,\"unit_of_time\":\"days\"}", "UTF-8");
    }

    /**
     * The report travels as its id in the name field; form(-1, null, null, null, null) gives the
     * empty form that the show, edit and delete actions are called with.
     */
    static ReportSchedulerForm form(long reportId, String format, String to, String subject, String location) {
        ReportSchedulerForm form = new ReportSchedulerForm();
        form.setReportName(String.valueOf(reportId));
        form.setFormat(format);
        form.setTo(to);
        form.setSubject(subject);
        form.setMessage("Requests of the week");
        form.setScheduleLocation(location);
        return form;
    }

    /** Saves the schedule as the page does for the owner; answers its task id. */
    static long save(long ownerId, ReportSchedulerForm form, long start) throws Exception {
        // The schedule JSON goes as request parameters and the form as the bound bean, as a page
        // post would send them; any reply body other than the success text means the save failed.
        web.inRequest(admin, daily(start), (req, res) -> new ReportRequestScheduler().handleSchedule("save", null, ownerId, null, req, res, form));
        assertEquals("Schedule information saved successfully!!!", web.lastBody);
        // The task is found by its subject, so every save in a run needs a distinct subject.
        return (Long) value("SELECT TASKID FROM ReportScheduleTask WHERE SUBJECT = ?", form.getSubject());
    }

    static Object taskInput(long taskId, String column) throws Exception {
        // Task_Input rows are tied to a schedule, not a task, so the task's schedule id is reached
        // through ReportToScheduleAPIMapping.
        return value("SELECT t." + column + " FROM Task_Input t JOIN ReportToScheduleAPIMapping m ON m.SCHEDULE_ID = t.SCHEDULE_ID WHERE m.TASKID = ?", taskId);
    }

    /** The mail to the address whose subject holds the text, waited for (the engine fires every second). */
    static MimeMessage mail(String to, String subject) throws Exception {
        // 250 rounds of 100 ms give the server about 25 seconds; matching on the subject as well
        // as the address keeps report mails and owner notices to one inbox apart.
        for (int i = 0; i < 250; i++) {
            for (MimeMessage m : greenMail.getReceivedMessages()) {
                if (m.getSubject().contains(subject) && m.getAllRecipients()[0].toString().equals(to)) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail to " + to + " about " + subject);
    }

    /** Attachment file name to its text. */
    static Map<String, String> attachments(MimeMessage mail) throws Exception {
        Map<String, String> files = new HashMap<>();
        // Expects a multipart message; the body part has no file name and is skipped, and each
        // attachment is decoded as UTF-8 text.
        Multipart parts = (Multipart) mail.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            if (part.getFileName() != null) {
                files.put(part.getFileName(), new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void savedScheduleFiresMailsAndWritesTheReport() throws Exception {
        // A fresh temporary folder, so the listing below can only hold this run's file.
        Path folder = Files.createTempDirectory("schedule");
        String to = tag + "-boss@example.com";
        // Starting now makes the schedule due at once, so the engine runs it without fire().
        long taskId = save(2L, form(listReport, "CSV", to, tag + " weekly", folder.toString()), System.currentTimeMillis());
        // One save fills several tables: the report mapping, a Schedule named after the task id,
        // and an active Task_Input row with ADMIN_STATUS 3, which suspending turns to 4 in the
        // next test.
        assertEquals(listReport, value("SELECT REPORTID FROM ReportScheduleMapping WHERE TASKID = ?", taskId));
        assertEquals("scheduled_report_" + taskId, value("SELECT s.SCHEDULE_NAME FROM Schedule s JOIN ReportToScheduleAPIMapping m ON m.SCHEDULE_ID = s.SCHEDULE_ID WHERE m.TASKID = ?", taskId));
        assertEquals(3, taskInput(taskId, "ADMIN_STATUS"));

        Map<String, String> files = attachments(mail(to, tag + " weekly"));
        String csv = files.get(tag + " list.csv");
        assertNotNull(csv, files.toString());
        assertTrue(csv.contains(tag + " printer 0,Open") && csv.contains(tag + " printer 1,Closed") && csv.contains(tag + " printer 2,Open"), csv);
        // The mail can arrive before the file is written, so this waits up to ten seconds for the
        // run's finish time before listing the folder.
        for (int i = 0; i < 100 && taskInput(taskId, "EXECUTION_FINISH_TIME") == null; i++) {
            Thread.sleep(100);
        }
        File[] written = folder.toFile().listFiles();
        assertEquals(1, written.length);
        // The written name is a number, an underscore and the report's CSV file name.
        assertTrue(written[0].getName().matches("\\d+_" + tag + " list\\.csv"), written[0].getName());
        // The mailed copy has CRLF line ends; once they are folded to LF it must equal the written
        // file exactly.
        assertEquals(csv.replace("\r\n", "\n"), Files.readString(written[0].toPath()));
        // The next run is a day later.
        assertTrue(((java.sql.Timestamp) taskInput(taskId, "SCHEDULE_TIME")).getTime() > System.currentTimeMillis() + 82800000L);
    }

    @Test
    void scheduleIsShownEditedSuspendedResumedAndDeleted() throws Exception {
        ReportRequestScheduler scheduler = new ReportRequestScheduler();
        // One day ahead, so the engine does not fire this schedule while the test shows, edits and
        // deletes it.
        long later = System.currentTimeMillis() + 86400000L;
        long taskId = save(owner, form(listReport, "PDF", tag + "-a@example.com", tag + " owned", null), later);

        // The "new" action with report_id preselects that report and fills the home view, which
        // must hold the tag-named folder.
        Object[] shown = (Object[]) web.inRequest(admin, "report_id=" + listReport, (req, res) -> new Object[] {scheduler.handleSchedule("new", null, 2L, null, req, res, form(-1, null, null, null, null)),
            req.getAttribute("selectedreport_id"), req.getAttribute("report_home_view")});
        assertEquals("schedule_page", shown[0]);
        assertEquals(String.valueOf(listReport), shown[1]);
        assertTrue(((Map) shown[2]).containsKey(tag), String.valueOf(shown[2]));

        // Edit loads the saved schedule: its task id, its general-info row with the recipients,
        // and the report ids as a comma-terminated list.
        shown = (Object[]) web.inRequest(admin, null, (req, res) -> new Object[] {scheduler.handleSchedule("edit", null, 2L, taskId, req, res, form(-1, null, null, null, null)),
            req.getAttribute("task_id"), req.getAttribute("schedule_general_info"), req.getAttribute("report_ids")});
        assertEquals("schedule_page", shown[0]);
        assertEquals(taskId, shown[1]);
        assertEquals(tag + "-a@example.com", ((Row) shown[2]).get("MAILID"));
        assertEquals(listReport + ",", shown[3]);
        // Details come from the task alone and show the owner the schedule was saved for, not the
        // administrator who saved it.
        Map details = scheduler.getScheduleReportDetails(taskId);
        assertEquals(owner, details.get("ownerid"));
        assertEquals(tag + " list", details.get("report_name"));

        // The administrator edits the owner's schedule: its rows change and the owner is told.
        web.inRequest(admin, daily(later), (req, res) -> scheduler.handleSchedule("update", null, 2L, taskId, req, res, form(listReport, "XLSX", tag + "-b@example.com", tag + " owned 2", null)));
        // The update rewrites the existing task row with the new format and recipient, and the
        // schedule keeps a single Task_Input row.
        assertEquals("XLSX", value("SELECT REPORT_TYPE FROM ReportScheduleTask WHERE TASKID = ? AND MAILID = ?", taskId, tag + "-b@example.com"));
        assertEquals(1L, value("SELECT COUNT(*) FROM Task_Input t JOIN ReportToScheduleAPIMapping m ON m.SCHEDULE_ID = t.SCHEDULE_ID WHERE m.TASKID = ?", taskId));
        MimeMessage edited = mail(tag + "-owner@example.com", "Scheduled Report updated by administrator");
        assertTrue(GreenMailUtil.getBody(edited).contains(tag + " list"));

        // TRUE suspends and FALSE resumes, moving ADMIN_STATUS from 3 to 4 and back.
        web.inRequest(admin, null, (req, res) -> {
            scheduler.changeScheduleStatus(taskId, Boolean.TRUE);
            return null;
        });
        assertEquals(4, taskInput(taskId, "ADMIN_STATUS"));
        web.inRequest(admin, null, (req, res) -> {
            scheduler.changeScheduleStatus(taskId, Boolean.FALSE);
            return null;
        });
        assertEquals(3, taskInput(taskId, "ADMIN_STATUS"));

        // Without the report permissions nothing is saved or deleted.
        assertEquals("failure", web.inRequest(guest, daily(later), (req, res) -> scheduler.handleSchedule("delete", null, 3L, taskId, req, res, form(-1, null, null, null, null))));
        // Deleting needs the delete permission, and the schedule's owner or an administrator of reports.
        assertNull(web.inRequest(admin, null, (req, res) -> scheduler.handleOperations("delete", null, 2L, taskId, req, res, form(-1, null, null, null, null), true, true, true, false)));
        // Even with all four flags set, the guest is refused: the body reads "false" and the task
        // row survives.
        web.inRequest(guest, null, (req, res) -> scheduler.handleOperations("delete", null, 3L, taskId, req, res, form(-1, null, null, null, null), true, true, true, true));
        assertEquals("false", web.lastBody);
        assertNotNull(value("SELECT TASKID FROM ReportScheduleTask WHERE TASKID = ?", taskId));
        // Read before deleting, so Task_Input can still be checked by schedule id once the task is
        // gone.
        Object scheduleId = value("SELECT SCHEDULE_ID FROM ReportToScheduleAPIMapping WHERE TASKID = ?", taskId);
        web.inRequest(admin, null, (req, res) -> scheduler.handleSchedule("delete", null, 2L, taskId, req, res, form(-1, null, null, null, null)));
        assertEquals("true", web.lastBody);
        assertNull(value("SELECT TASKID FROM ReportScheduleTask WHERE TASKID = ?", taskId));
        assertNull(value("SELECT SCHEDULE_ID FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId));
        // The owner is told of the deletion as well as the edit.
        mail(tag + "-owner@example.com", "Scheduled Report deleted by administrator");
    }

    /** Fires the schedule of the task as the engine does: a new task, on a thread of its own, given the Task_Input row. */
    static void fire(long taskId) throws Exception {
        Object scheduleId = value("SELECT SCHEDULE_ID FROM ReportToScheduleAPIMapping WHERE TASKID = ?", taskId);
        DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Thread run = new Thread(() -> new ScheduledReportTask().executeTask(new TaskContext(input)));
        run.start();
        // Joining makes the run finish before the test looks for its mail or files; the schedules
        // passed here start a day ahead, so the engine does not run them as well.
        run.join();
    }

    @Test
    void runWithoutDataOrAccessibleFolderTellsTheOwner() throws Exception {
        // The new report shares listReport's folder.
        long folder = (Long) value("SELECT FOLDER_ID FROM CustomReport_Details WHERE REPORTID = ?", listReport);
        // Its filter matches no request, so the run has no rows.
        long empty = report(tag + " none", folder, owner, true, tag + "-matches-nothing");
        long later = System.currentTimeMillis() + 86400000L;
        fire(save(owner, form(empty, "PDF", tag + "-c@example.com", tag + " empty", null), later));
        MimeMessage noData = mail(tag + "-c@example.com", tag + " empty");
        // The subject becomes the no-data text, a colon and the schedule's own subject.
        assertEquals("No survey data is available for this report.: " + tag + " empty", noData.getSubject());
        // With no data there is no attachment, so the message is not multipart.
        assertFalse(noData.isMimeType("multipart/*"), "no attachment");
        assertTrue(GreenMailUtil.getBody(noData).contains("The scheduled report has no data for this period."));

        // Inside the server home is no place for reports: the owner is told, nothing is written.
        File conf = new File(System.getProperty("server.home"), "conf");
        // No recipients, only a location under the server home's conf folder: the run refuses that
        // place and mails the owner instead.
        fire(save(owner, form(listReport, "PDF", null, tag + " inside", conf.getPath()), later));
        assertTrue(GreenMailUtil.getBody(mail(tag + "-owner@example.com", "Critical : Unable to generate scheduled report")).contains(tag + " list"));
        assertEquals(0, conf.listFiles((d, n) -> n.contains(tag)).length);

        // Neither recipients nor a location leaves nothing to deliver, so the owner gets the
        // invalid-schedule mail.
        fire(save(owner, form(listReport, "PDF", null, tag + " nowhere", null), later));
        mail(tag + "-owner@example.com", "Invalid Scheduled Report");
    }

    @Test
    void protectedReportsGoToEachRecipientInAnAesZip() throws Exception {
        // The two settings are nested, so file protection and the common password, stored
        // encrypted with CryptoUtil, are both in force while fire() runs.
        withSetting("PIICompliance", "FileProtection", "true", () -> withSetting("PIICompliance", "CommonFileProtectPassword", CryptoUtil.encrypt("common-pw"),
                () -> fire(save(2L, form(listReport, "CSV", tag + "-d@example.com, " + tag + "-e@example.com", tag + " protected", null), System.currentTimeMillis() + 86400000L))));
        // The two comma-separated recipients each get a mail of their own, with one recipient on
        // it.
        for (String to : new String[] {tag + "-d@example.com", tag + "-e@example.com"}) {
            MimeMessage mail = mail(to, tag + " protected");
            assertEquals(1, mail.getAllRecipients().length);
            assertTrue(GreenMailUtil.getBody(mail).contains("This report may hold confidential data."));
            Map.Entry<String, String> file = attachments(mail).entrySet().iterator().next();
            // The zip's name is "2_" and digits, not the report name; the entry inside keeps the
            // report's CSV name.
            assertTrue(file.getKey().matches("2_\\d+\\.zip"), file.getKey());
            Path zip = Files.createTempFile(tag, ".zip");
            // The raw bytes are read again from the last part because attachments() turned the zip
            // into text.
            Multipart parts = (Multipart) mail.getContent();
            Files.write(zip, parts.getBodyPart(parts.getCount() - 1).getInputStream().readAllBytes());
            // The zip is opened with the common password set above; its entry must be flagged
            // encrypted and decrypt to the report CSV.
            ZipFile protectedZip = new ZipFile(zip.toFile(), "common-pw".toCharArray());
            FileHeader entry = protectedZip.getFileHeaders().get(0);
            assertEquals(tag + " list.csv", entry.getFileName());
            assertTrue(entry.isEncrypted());
            assertTrue(new String(protectedZip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).contains(tag + " printer 1,Closed"));
        }
    }
}
