/*
 * Exercises ReportUtil's export, zip and mail paths against one report and a GreenMail SMTP server
 * started once for the class. start() inserts a folder, a tabular report filtered on the run's
 * tag, and two requests, so every export holds exactly those rows. The zip checks write bytes to
 * temp files and reopen them with zip4j; the mail checks read whatever GreenMail received. Calls
 * act as user 2 through ReportFixture.actAs, and leave() clears that thread state after each test.
 */
package com.adventnet.servicedesk.reports.utils;

import static com.adventnet.servicedesk.reports.utils.ReportFixture.actAs;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.report;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.request;
import static com.adventnet.servicedesk.reports.utils.ReportFixture.user;
import static com.calvodex.servicedesk.Rows.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.MailSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.WebAppServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reports exported (CSV, JSON, SQL export), packed in AES zips (zip4j) and mailed to GreenMail; the owner of a
 * report another user edits or deletes is told, unless the administrator turned that notice off.
 */
class ReportExportMailJobsTest {

    /**
     * A random tag per run keeps this run's rows apart from those left by earlier runs, since all
     * filters and lookups match on it.
     */
    static final String tag = "RX" + UUID.randomUUID().toString().substring(0, 8);
    static final ReportUtil util = ReportUtil.getInstance();
    static GreenMail greenMail;
    static MailSettings mailSettings;
    /**
     * Id of the report that start() creates and both export calls read.
     */
    static long list;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the running
        // server for the mail settings.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        mailSettings = new MailSettings();
        mailSettings.smtp("smtp", greenMail.getSmtp().getPort(), "desk@example.com");
        // The folder and report are owned by user 2, the same user the tests act as.
        long folder = sql("INSERT INTO CustomReport_Folder (FOLDER_NAME, OWNERID, HELPDESKID) VALUES (?, 2, 1)", tag);
        list = report(tag + " list", folder, 2L, true, tag);
        request(tag + " printer 0", 1, 1, null);
        request(tag + " printer 1", 2, 1, null);
    }

    @AfterAll
    static void stop() throws Exception {
        greenMail.stop();
        mailSettings.close();
    }

    @AfterEach
    void leave() {
        // actAs stores the helpdesk and user on the thread; removing them stops one test's
        // identity from leaking into the next test run on the same thread.
        MDHThreadLocal.remove();
    }

    static ByteArrayOutputStream stream(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding as UTF-8 matches how the tests decode, so a string turned into a stream reads
        // back unchanged.
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /** The mails sent to the address (GreenMail keeps a copy per recipient: one each). */
    static List<MimeMessage> mails(String to) throws Exception {
        List<MimeMessage> found = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            // Skipping message ids already seen turns the per-recipient copies back into one entry
            // per sent mail, kept in the order received.
            if (GreenMailUtil.getAddressList(m.getAllRecipients()).contains(to) && !ids.contains(m.getMessageID())) {
                ids.add(m.getMessageID());
                found.add(m);
            }
        }
        return found;
    }

    @Test
    void reportsExportedZippedAndMailed() throws Exception {
        actAs(2L);
        // The report lists subject next to status, so each request shows up as subject,status.
        String csv = util.exportToCSV(list).toString(StandardCharsets.UTF_8.name());
        assertTrue(csv.contains(tag + " printer 0,Open") && csv.contains(tag + " printer 1,Closed"), csv);
        String json = util.getReportAsJson(list).toString();
        assertTrue(json.contains(tag + " printer 0") && json.contains("Closed"), json);
        // The exported CSV carries the title passed as the third argument, along with the matching
        // rows.
        String exported = util.export("select TITLE from WorkOrder where TITLE like '" + tag + "%' order by TITLE", "CSV", tag + " export", new DefaultReportCustomizer())
            .toString(StandardCharsets.UTF_8.name());
        assertTrue(exported.contains(tag + " export") && exported.contains(tag + " printer 0") && exported.contains(tag + " printer 1"), exported);

        // One AES-encrypted entry per report; a title leading out of the server's folder is left out.
        ByteArrayOutputStream zip = util.zipMultipleReports(new ArrayList<>(Arrays.asList(tag + " list", "../" + tag)),
            new ArrayList<>(Arrays.asList(stream(csv), stream("outside"))), "s3cret", "CSV");
        // zip4j opens archives from files, so the bytes are written to a temp file first.
        Path zipFile = Files.createTempFile(tag, ".zip");
        Files.write(zipFile, zip.toByteArray());
        List<FileHeader> entries = new ZipFile(zipFile.toFile(), "s3cret".toCharArray()).getFileHeaders();
        // Two names go in but only one entry comes out: the title starting with ../ is dropped,
        // together with its "outside" stream.
        assertEquals(1, entries.size());
        assertEquals(tag + " list.csv", entries.get(0).getFileName());
        assertEquals(EncryptionMethod.AES, entries.get(0).getEncryptionMethod());
        assertEquals(csv, new String(new ZipFile(zipFile.toFile(), "s3cret".toCharArray()).getInputStream(entries.get(0)).readAllBytes(), StandardCharsets.UTF_8));
        // Extracting with the wrong password fails with ZipException, which shows the entry really
        // is encrypted.
        assertThrows(ZipException.class, () -> new ZipFile(zipFile.toFile(), "wrong".toCharArray()).extractAll(Files.createTempDirectory(tag).toString()));
        // zipTheFile packs the existing zip again, under a new password, into a new temp folder.
        File packed = util.zipTheFile(zipFile.toString(), Files.createTempDirectory(tag) + File.separator + "again.zip", "other");
        assertTrue(new ZipFile(packed, "other".toCharArray()).isEncrypted());

        util.sendMailNotification(tag + "-to@example.com", tag + "-cc@example.com", null, tag + " reports", "Attached", "text/html",
            new ArrayList<>(Arrays.asList(tag + " list")), new ArrayList<>(Arrays.asList(util.zipTheStream(stream(csv), "s3cret", "CSV"))), "zip");
        // The first mail to the to-address is the report mail, and the cc address must have
        // received exactly one copy.
        MimeMessage mail = mails(tag + "-to@example.com").get(0);
        assertEquals(1, mails(tag + "-cc@example.com").size());
        // The zip is the second body part, named after the report with the zip extension.
        BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
        assertEquals(tag + " list.zip", attachment.getFileName());
        Path mailed = Files.createTempFile(tag, ".zip");
        Files.write(mailed, attachment.getInputStream().readAllBytes());
        ZipFile mailedZip = new ZipFile(mailed.toFile(), "s3cret".toCharArray());
        // The mailed zip opens with the password given to zipTheStream and holds the CSV
        // unchanged.
        assertEquals(csv, new String(mailedZip.getInputStream(mailedZip.getFileHeaders().get(0)).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void ownerToldOfEditAndDeleteUnlessTurnedOff() throws Exception {
        // The owner only has the ViewReports role and its own address, so any mail arriving there
        // comes from the notices below.
        long owner = user(tag + "-owner", tag + "-owner@example.com", "ViewReports");
        HashMap report = new HashMap();
        report.put("OWNERID", owner);
        report.put("REPORT_NAME", tag + " mine");
        report.put("IS_PUBLIC", true);
        actAs(2L);
        // true marks an update and false a deletion, both by user 2 here; the subjects checked
        // below follow the same order.
        util.sendMailNotification(report, true, 2L);
        util.sendMailNotification(report, false, 2L);
        // The owner's own changes tell nobody.
        util.sendMailNotification(report, true, owner);
        List<MimeMessage> told = mails(tag + "-owner@example.com");
        // Two mails arrive, for the update and the delete; the owner's own update added none.
        assertEquals(2, told.size());
        assertEquals("Public report updated by administrator", told.get(0).getSubject());
        assertTrue(GreenMailUtil.getBody(told.get(0)).contains(tag + " mine"));
        assertEquals("Public report deleted by administrator", told.get(1).getSubject());

        // A separate webapp is started because updateNotificationTemplatesStatus reads the setting
        // from a request.
        WebAppServer web = new WebAppServer().start();
        String admin = web.login("administrator", "administrator");
        try {
            // A null query has no Report_EditDelete_Notification parameter, and this turns the
            // notice off; the count then stays at 2.
            web.inRequest(admin, null, (req, res) -> {
                util.updateNotificationTemplatesStatus(req);
                return null;
            });
            util.sendMailNotification(report, true, 2L);
            assertEquals(2, mails(tag + "-owner@example.com").size());
        } finally {
            // This runs in finally so that a failure above cannot leave the notice switched off.
            web.inRequest(admin, "Report_EditDelete_Notification=on", (req, res) -> {
                util.updateNotificationTemplatesStatus(req);
                return null;
            });
            web.server.stop();
        }
        util.sendMailNotification(report, true, 2L);
        // With the notice back on, the same update mails the owner a third time.
        assertEquals(3, mails(tag + "-owner@example.com").size());
    }
}
