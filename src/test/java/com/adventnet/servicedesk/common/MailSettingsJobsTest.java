/*
 * Tests how MailUtilities saves, audits and reads back helpdesk mail settings, and how it
 * validates the mail form, applies a custom trust store, runs the mail fetching schedule and
 * copies outgoing settings to the directory, meaning the rows with no helpdesk. The tests use a
 * live database and GreenMail SMTP and SMTPS servers on dynamic ports. Each test opens a fresh
 * MailSettings in configure, changes tables through its add, set, keep, common and smtp calls, and
 * closes it in restore. Audit effects are checked by counting AdminAuditHistory rows for an entity
 * before and after an action. Tests that switch the helpdesk in MDHThreadLocal set it back to 1 in
 * finally, because later tests expect helpdesk 1.
 */
package com.adventnet.servicedesk.common;

import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.WebAppServer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The mail settings, the mail fetching schedule and the outgoing settings shared with the directory. */
class MailSettingsJobsTest {

    /**
     * One GreenMail extension serves the class, with SMTP and SMTPS on dynamic ports so runs do
     * not clash over fixed ports. The JUnit 5 extension restarts its servers per test by default,
     * so each test reads getReceivedMessages()[0] as its own first mail.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS}));
    /**
     * A base-36 form of System.nanoTime(), added to helpdesk names, user names and addresses so
     * rows left by earlier runs cannot collide with this run's rows.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    MailSettings settings;
    /**
     * The tests expect the results of this singleton to change with the helpdesk set in
     * MDHThreadLocal.
     */
    final MailUtilities mu = MailUtilities.getInstance();

    @BeforeEach
    void configure() throws Exception {
        // A new MailSettings for every test, so one test's changes are not carried into the next.
        settings = new MailSettings();
    }

    @AfterEach
    void restore() throws Exception {
        // Runs after every test, pass or fail, and closes the MailSettings opened in configure.
        settings.close();
    }

    /**
     * Tests read this count before and after an action and compare the two, because rows left by
     * earlier tests or runs make an absolute count meaningless.
     */
    static long audits(String entity) throws Exception {
        return (Long) value("SELECT COUNT(*) FROM AdminAuditHistory WHERE ENTITY = ?", entity);
    }

    /** A second helpdesk (several helpdesks make the directory's settings apply); answers its id. */
    Long helpdesk(long status) throws Exception {
        // NAME and SHORTNAME carry RUN so they stay unique. The tests pass STATUSID 1 for a
        // working desk, and the validation test later sets it to 2 to retire the desk.
        Row helpdesk = MailSettings.row("HelpDeskDetails", "NAME", "Facilities " + RUN, "SHORTNAME", "fac" + RUN, "STATUSID", status);
        settings.add(helpdesk);
        // ID is read from the row after add, so add is expected to fill the generated key into the
        // Row.
        return (Long) helpdesk.get("ID");
    }

    /**
     * Builds a basic-auth incoming form. Option is the mail option ("javamail" or "graph" in these
     * tests), type is the protocol, and errorFolder is the error folder option as a string flag.
     */
    static EMailDefForm incomingForm(String option, String type, String errorFolder) {
        EMailDefForm form = new EMailDefForm();
        form.setMailType("incoming");
        form.setIncomingMailOption(option);
        form.setIncAuthType("basic");
        form.setIncomingEmailType(type);
        form.setErrorFolderOption(errorFolder);
        return form;
    }

    @Test
    void commonPropertiesAndPortsAreSavedAuditedAndReadBack() throws Exception {
        // Lists the columns of helpdesk 1's CommonMailProperties row that the two saves below
        // change.
        settings.keep("CommonMailProperties", "HELPDESKID", 1L, "MAILFETCHINTERVAL", "DISABLENEWREQUEST", "EXCEPTIONLIST", "MAILDEBUG", "ERROR_FOLDER_ENABLED",
                "ERROR_FOLDER_NAME", "ERROR_FOLDER_IDENTIFIER", "ERROR_MAILS_THRESHOLD", "ERROR_MAIL_NOTIFICATION_ENABLED");
        // Baseline, so the two saves below can be checked as exactly two new audit rows.
        long before = audits("common_mail_property");
        EMailDefForm form = incomingForm("javamail", "pop3", "true");
        form.setFetchInterval("5");
        form.setEnableDebug("true");
        form.setDisableNewRequest("true");
        form.setExceptionList("noreply@example.com");
        form.setErrorFolderName("Errors");
        form.setErrorFolderThreshold("50");
        form.setErrorNotification("true");
        // First save with POP3 as the incoming type.
        mu.setCommonMailProperties(form);
        HashMap<String, Object> props = mu.getCommonMailProperties();
        // The interval is entered as the string "5" and read back as the Long 5.
        assertEquals(5L, props.get("fetchinterval"));
        assertEquals(true, props.get("disablenewrequest"));
        assertEquals("noreply@example.com", mu.getCommonMailProperty("exceptionlist"));
        assertTrue(mu.isMailDebugEnabled());
        // POP3 has no folders: the error folder stays off.
        assertEquals(false, props.get("ERRORFOLDERENABLED"));

        // Switching to IMAP lets the error folder be enabled.
        form.setIncomingEmailType("imap");
        // A threshold of 5000 is expected back as 1000 below, so a larger value is stored as 1000.
        form.setErrorFolderThreshold("5000");
        mu.setCommonMailProperties(form);
        props = mu.getCommonMailProperties();
        assertEquals(true, props.get("ERRORFOLDERENABLED"));
        assertEquals("Errors", props.get("ERRORFOLDERNAME"));
        assertEquals(1000L, props.get("ERRORMAILSTHRESHOLD"));
        // Each setCommonMailProperties call writes one audit row: the POP3 save plus the IMAP save
        // gives before + 2.
        assertEquals(before + 2, audits("common_mail_property"));
        String diff = (String) value("SELECT DIFF FROM AdminAuditHistory WHERE ENTITY = 'common_mail_property' ORDER BY AUDITID DESC LIMIT 1");
        // The latest audit diff must name the stored threshold, 1000, and not the 5000 that was
        // entered.
        assertTrue(diff.contains("error_mails_threshold") && diff.contains("1000"), diff);

        // The IMAPS basic-auth port row of helpdesk 1 must already exist. Keep lists PORT and
        // TLSENABLED because applyPortDetails changes them.
        Long portId = (Long) value("SELECT PORTID FROM MailPortDetails WHERE EMAILTYPE = 'imaps' AND AUTHTYPEID = 1 AND HELPDESKID = 1");
        settings.keep("MailPortDetails", "PORTID", portId, "PORT", "TLSENABLED");
        // applyPortDetails updates the existing row in place, so it answers the same PORTID. Port
        // 1993 and TLS "true" are then read back three ways.
        assertEquals(portId, mu.applyPortDetails("imaps", 1993L, "true", MailAuthType.BASIC));
        assertEquals(1993L, mu.getPort("imaps", MailAuthType.BASIC, "javamail"));
        assertTrue(mu.getTLS("imaps", MailAuthType.BASIC, "javamail"));
        // The JSON groups ports by auth type, then by protocol.
        JSONObject imaps = mu.getMailPortDetailsJson(null).getJSONObject("basic").getJSONObject("imaps");
        assertEquals(1993L, imaps.getLong("port"));
        assertTrue(imaps.getBoolean("tls"));
        // A protocol with no port row gives null, not an exception.
        assertNull(mu.getPort("nntp", MailAuthType.BASIC, "javamail"));
    }

    @Test
    void formValidationAnswersEachCode() throws Exception {
        EMailDefForm imap = incomingForm("javamail", "imap", "false");
        // The test expects code 423 for this bare IMAP form, which has no host, user or address
        // set.
        assertEquals(423, assertThrows(MailException.class, () -> mu.validateEmailForm(imap)).getErrorCode());

        EMailDefForm office = new EMailDefForm();
        office.setMailType("outgoing");
        office.setOutgoingMailOption("javamail");
        office.setOutAuthType("basic");
        office.setOutgoingHost("smtp.office365.com");
        // An outgoing basic-auth javamail form with this host set is refused with 417.
        assertEquals(417, assertThrows(MailException.class, () -> mu.validateEmailForm(office)).getErrorCode());

        // The mailbox is fetched by another helpdesk already.
        Long other = helpdesk(1L);
        // The other helpdesk's enabled server has the same host and user name as the form below.
        // Its alias differs from the form's To address, so the clash is found without the
        // addresses matching.
        Row fetched = MailSettings.row("IncomingMailServer", "HOSTNAME", "imap.example.org", "USERNAME", "shared" + RUN, "USERPWD", "pw", "AUTHTYPEID", 1L,
                "ISENABLED", true, "HELPDESKID", other);
        settings.add(fetched, MailSettings.row("IncomingMailAliases", "SERVERID", fetched.get("SERVERID"), "EMAILID", "facilities." + RUN + "@example.org"));
        EMailDefForm shared = incomingForm("javamail", "imap", "true");
        shared.setIncomingHost("imap.example.org");
        shared.setUserName("shared" + RUN);
        shared.setToEmail("desk." + RUN + "@example.org");
        MailException duplicate = assertThrows(MailException.class, () -> mu.validateEmailForm(shared));
        assertEquals(416, duplicate.getErrorCode());
        // The message carries the name of the helpdesk that already owns the mailbox.
        assertEquals("Facilities " + RUN, duplicate.getMessage());
        // Unless that helpdesk is retired.
        settings.set("HelpDeskDetails", "ID", other, "STATUSID", 2L);
        // No exception once STATUSID is 2, so a retired helpdesk's servers are left out of the
        // duplicate check.
        mu.validateEmailForm(shared);

        // A Graph mailbox whose application sends this helpdesk's mails cannot be fetched too.
        mailservers.OAuthTokenServer tokens = new mailservers.OAuthTokenServer();
        // An outgoing Graph server of helpdesk 1 (ISINCOMING false) with the same address and
        // client id as the incoming form below.
        settings.add(MailSettings.row("GraphMailServer", "GRAPHENDPOINT", "https://graph.example.org/v1.0", "EMAILID", "desk." + RUN + "@example.org",
                "OAUTHCREDENTIALID", settings.oauth(tokens, "app-" + RUN), "ISINCOMING", false, "ISENABLED", true, "HELPDESKID", 1L));
        EMailDefForm graph = incomingForm("graph", "", "true");
        graph.setIncGraphEmail("desk." + RUN + "@example.org");
        graph.setIncGraphOauthClientId("app-" + RUN);
        MailException clash = assertThrows(MailException.class, () -> mu.validateEmailForm(graph));
        assertEquals(415, clash.getErrorCode());
        // The message names the helpdesk of the clashing server, which is helpdesk 1, named "IT
        // Helpdesk" in this database.
        assertEquals("IT Helpdesk", clash.getMessage());
        // With another client id the same address passes, so a clash needs both the address and
        // the application to match.
        graph.setIncGraphOauthClientId("another-app");
        mu.validateEmailForm(graph);
    }

    @Test
    void customTrustStoreLetsSmtpsThrough() throws Exception {
        // Points helpdesk 1's outgoing server at GreenMail's SMTPS port.
        settings.smtp("smtps", greenMail.getSmtps().getPort(), "helpdesk@example.com");
        // GreenMail's certificate does not name 127.0.0.1: the admin turns the name check off (a mail property).
        settings.add(MailSettings.row("MailProperties", "PROTOCOL", "smtps", "PROPNAME", "mail.smtp.ssl.checkserveridentity", "PROPVALUE", "false", "HELPDESKID", 1L));
        // The trust store module for basic-auth javamail outgoing mail. It is needed again in
        // finally to remove the store.
        String module = mu.getCustomTrustStoreModuleName("outgoing", "javamail", MailAuthType.BASIC);
        EMailDefForm form = new EMailDefForm();
        form.setMailType("outgoing");
        form.setOutgoingMailOption("javamail");
        form.setOutAuthType("basic");
        // Collects the request attributes that handleCustomTrustStore sets, such as
        // outFailedURLSet.
        Map<String, Object> attributes = new HashMap<>();
        try {
            // GreenMail's own certificate is trusted by nobody: the admin is told which hosts fail.
            mu.handleCustomTrustStore(form, WebAppServer.request(Map.of(), attributes));
            // Failed hosts are reported as "host : port" strings in a set.
            assertEquals(Set.of("127.0.0.1 : " + greenMail.getSmtps().getPort()), attributes.get("outFailedURLSet"));
            // Sending fails as well while the certificate is untrusted.
            assertThrows(Exception.class, () -> NotificationFactory.getInstance().sendMailNotification("a@example.com", "Untrusted", "body"));

            long before = audits("outgoing_javamail");
            // With outCustomTrustStore "on" the store is created, adding exactly one
            // outgoing_javamail audit row, and mail then reaches GreenMail.
            mu.handleCustomTrustStore(form, WebAppServer.request(Map.of("outCustomTrustStore", "on"), attributes));
            assertEquals(before + 1, audits("outgoing_javamail"));
            NotificationFactory.getInstance().sendMailNotification("a@example.com", "Trusted", "body");
            assertEquals("Trusted", greenMail.getReceivedMessages()[0].getSubject());

            // Checked again without the box: the store still makes the host pass, so it stays.
            attributes.clear();
            mu.handleCustomTrustStore(form, WebAppServer.request(Map.of(), attributes));
            // No failed hosts are reported, because the stored certificate is already in use.
            assertNull(attributes.get("outFailedURLSet"));
            assertTrue(MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module));
        } finally {
            // Runs whatever the outcome, so the trust store does not outlive this test.
            MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, 1L, new JSONObject());
        }
    }

    @Test
    void mailFetchingScheduleIsAddedStartedAndStopped() throws Exception {
        // The project has no mail fetcher task: the template stands here for the test's run.
        if (value("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'MailFetchingTemplate'") == null) {
            // Added only when it is missing, so a database that already has the template is left
            // as it is.
            settings.add(MailSettings.row("TaskEngine_Task", "TASK_NAME", "MailFetchingTemplate", "CLASS_NAME", "mail.fetching.NotInTheProject"));
        }
        String name = mu.getMailFetchingScheduleName();
        // The name ends in the helpdesk id, which is 1 here.
        assertEquals("MailFetchingSchedule_1", name);
        // The schedule period is taken from MAILFETCHINTERVAL: 3 here becomes TIME_PERIOD 3 below.
        settings.common("MAILFETCHINTERVAL", 3L);
        long before = audits("mail_schedule");
        try {
            // false adds the schedule without starting it.
            mu.addMailFetchingSchedule(false);
            assertFalse(mu.isMailFetchingScheduleRunning());
            DataObject schedule = mu.getMailFetchingScheduleDO();
            Long scheduleId = (Long) schedule.getFirstValue("Schedule", "SCHEDULE_ID");
            assertEquals(3L, schedule.getFirstValue("Periodic", "TIME_PERIOD"));
            // The schedule id maps back to helpdesk 1.
            assertEquals(1L, mu.getHelpdeskIdForScheduleId(scheduleId));

            settings.common("MAILFETCHINTERVAL", 10L);
            // The interval is changed in the table first, and this call reads it again, so
            // TIME_PERIOD becomes 10 and the schedule starts.
            mu.updateAndStartMailFetchingSchedule(schedule);
            assertTrue(mu.isMailFetchingScheduleRunning());
            assertEquals(10L, mu.getMailFetchingScheduleDO().getFirstValue("Periodic", "TIME_PERIOD"));

            // Stopping writes an audit diff with a reason, and the test expects the value 2 in
            // that diff.
            mu.stopMailFetchingSchedule("Fetching stopped due to configuration changes");
            assertFalse(mu.isMailFetchingScheduleRunning());
            String diff = (String) value("SELECT DIFF FROM AdminAuditHistory WHERE ENTITY = 'mail_schedule' ORDER BY AUDITID DESC LIMIT 1");
            assertTrue(diff.contains("reason") && diff.contains("2"), diff);

            // Added again, started at once: a new schedule in place of the old one.
            mu.addMailFetchingSchedule(true);
            assertTrue(mu.isMailFetchingScheduleRunning());
            assertFalse(scheduleId.equals(mu.getMailFetchingScheduleDO().getFirstValue("Schedule", "SCHEDULE_ID")));
            // Four audited steps (add, update-and-start, stop, and the second add) give before +
            // 4.
            assertEquals(before + 4, audits("mail_schedule"));
        } finally {
            // Deleted by name whatever the outcome, so later runs start without this schedule.
            CalendarScheduler.deleteSchedule(name);
        }
    }

    @Test
    void outgoingSettingsAreSharedWithTheDirectoryAndDeleted() throws Exception {
        // Only the second helpdesk's existence matters here, not its id.
        helpdesk(1L);
        settings.smtp("smtp", greenMail.getSmtp().getPort(), "helpdesk." + RUN + "@example.com");
        // The SMTP basic port row with no helpdesk belongs to the directory and must exist before
        // migration. Keep lists the columns that migration overwrites.
        Long esmPort = (Long) value("SELECT PORTID FROM MailPortDetails WHERE EMAILTYPE = 'smtp' AND AUTHTYPEID = 1 AND HELPDESKID IS NULL");
        settings.keep("MailPortDetails", "PORTID", esmPort, "PORT", "TLSENABLED");
        // Matches OutgoingMailServer rows whose HELPDESKID is null, which are the directory's
        // rows.
        Criteria directory = new Criteria(Column.getColumn("OutgoingMailServer", "HELPDESKID"), null, 0);
        try {
            // Copies helpdesk 1's outgoing server to the directory. The enabled copy points at the
            // directory's port row, that row's PORT becomes GreenMail's SMTP port, and
            // REQUIRE_AUTHENTICATION "false" is written with no helpdesk.
            mu.migrateDefaultOutgoingSettings();
            DataObject copied = DataAccessUtil.getInstance().get("OutgoingMailServer", directory);
            assertEquals(esmPort, copied.getValue("OutgoingMailServer", "PORTID", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, 0)));
            assertEquals((long) greenMail.getSmtp().getPort(), value("SELECT PORT FROM MailPortDetails WHERE PORTID = ?", esmPort));
            assertEquals("false", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SMTPOutgoingMail' AND PARAMETER = 'REQUIRE_AUTHENTICATION' AND HELPDESKID IS NULL"));

            // A notification of no helpdesk goes out through the directory's server.
            MDHThreadLocal.setHelpdeskId(null);
            // With no helpdesk in the thread, the send goes through the directory's server, and
            // its From address is the one copied from helpdesk 1.
            NotificationFactory.getInstance().sendMailNotification("all@example.com", "Directory notice", "body");
            // replaceAll strips a display name and the angle brackets, so "Desk <a@b>" becomes
            // "a@b".
            assertEquals("helpdesk." + RUN + "@example.com", greenMail.getReceivedMessages()[0].getFrom()[0].toString().replaceAll(".*<|>", ""));

            // Deleting removes the directory's server row and its GlobalConfig flag. After that, a
            // send with no helpdesk has no server and throws.
            mu.deleteESMOutgoingSettings();
            assertFalse(DataAccessUtil.getInstance().get("OutgoingMailServer", directory).containsTable("OutgoingMailServer"));
            assertNull(value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'SMTPOutgoingMail' AND PARAMETER = 'REQUIRE_AUTHENTICATION' AND HELPDESKID IS NULL"));
            assertThrows(Exception.class, () -> NotificationFactory.getInstance().sendMailNotification("all@example.com", "No server", "body"));
        } finally {
            // Puts helpdesk 1 back for later tests, then deletes again in case the test stopped
            // before its own delete, and clears any trust store left for the module.
            MDHThreadLocal.setHelpdeskId(1L);
            mu.deleteESMOutgoingSettings();
            MailPKIXPathUtil.getInstance().removeCustomTrustStore(mu.getCustomTrustStoreModuleName("outgoing", "javamail", MailAuthType.BASIC), null, new JSONObject());
        }
    }

    @Test
    void eachHelpdeskReadsAndSendsByItsOwnSettings() throws Exception {
        Long other = helpdesk(1L);
        int port = greenMail.getSmtp().getPort();
        settings.smtp("smtp", port, "it." + RUN + "@example.com");
        // Both helpdesks use the same GreenMail port with different From addresses, so the sender
        // shows which helpdesk's server sent each mail.
        settings.smtp("smtp", port, "facilities." + RUN + "@example.com", other);
        settings.common("MAILFETCHINTERVAL", 11L);
        // The other helpdesk gets its own CommonMailProperties row with interval 22, while
        // helpdesk 1's row is set to 11.
        settings.add(MailSettings.row("CommonMailProperties", "MAILFETCHINTERVAL", 22L, "HELPDESKID", other));
        Long esmPort = (Long) value("SELECT PORTID FROM MailPortDetails WHERE EMAILTYPE = 'smtp' AND AUTHTYPEID = 1 AND HELPDESKID IS NULL");
        settings.keep("MailPortDetails", "PORTID", esmPort, "PORT", "TLSENABLED");
        try {
            // Run from the other helpdesk, the directory still gets the default helpdesk's server, and loses it again.
            MDHThreadLocal.setHelpdeskId(other);
            mu.migrateDefaultOutgoingSettings();
            assertEquals((long) port, value("SELECT PORT FROM MailPortDetails WHERE PORTID = ?", esmPort));
            // Exactly one directory row points at that port row.
            assertEquals(1L, value("SELECT COUNT(*) FROM OutgoingMailServer WHERE HELPDESKID IS NULL AND PORTID = ?", esmPort));
            mu.deleteESMOutgoingSettings();
            // After the delete no directory row is left, even though the call came from the other
            // helpdesk.
            assertEquals(0L, value("SELECT COUNT(*) FROM OutgoingMailServer WHERE HELPDESKID IS NULL"));

            // Each entry holds a helpdesk id, its expected fetch interval and its From prefix.
            // Mail i is the i-th one GreenMail receives, because the sends happen in order.
            Object[][] desks = {{1L, 11L, "it."}, {other, 22L, "facilities."}};
            for (int i = 0; i < desks.length; i++) {
                MDHThreadLocal.setHelpdeskId((Long) desks[i][0]);
                assertEquals(desks[i][1], mu.getCommonMailProperties().get("fetchinterval"));
                NotificationFactory.getInstance().sendMailNotification("all@example.com", "Notice " + i, "body");
                assertEquals(desks[i][2] + RUN + "@example.com", greenMail.getReceivedMessages()[i].getFrom()[0].toString().replaceAll(".*<|>", ""));
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(1L);
            mu.deleteESMOutgoingSettings();
            MailPKIXPathUtil.getInstance().removeCustomTrustStore(mu.getCustomTrustStoreModuleName("outgoing", "javamail", MailAuthType.BASIC), null, new JSONObject());
        }
    }
}
