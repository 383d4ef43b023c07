/*
 * Calls NotificationFactory directly, without the webapp, and checks the outcome in the GreenMail
 * inbox, the Notification tables read through DataAccessUtil, the template rows and an SMS gateway
 * test server. Before each test, fresh MailSettings point the outgoing server at GreenMail, and
 * the factory singleton is fetched; after each test the settings are closed. Templates, users and
 * escalation lists are added as rows through settings and are named with the run token, so runs do
 * not collide.
 */
package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailSettings;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import smsgateway.SmsGatewayServer;

/** Mail and SMS notifications, the records of sent ones and the templates. */
class NotificationFactoryTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
    static final String RUN = Long.toString(System.nanoTime(), 36);
    MailSettings settings;
    NotificationFactory nf;

    @BeforeEach
    void configure() throws Exception {
        settings = new MailSettings();
        settings.smtp("smtp", greenMail.getSmtp().getPort(), "helpdesk@example.com");
        nf = NotificationFactory.getInstance();
    }

    @AfterEach
    void restore() throws Exception {
        settings.close();
    }

    static String mail(String name) {
        // Adds the run token, so addresses from earlier runs never match.
        return name + "." + RUN + "@example.com";
    }

    /** An escalation list of the users; answers its id. */
    long escalationList(Long... users) throws Exception {
        // System.nanoTime serves as an id no other list uses; every user gets one EscalateToN row
        // under that same id, which sendNotification then resolves to recipients.
        long id = System.nanoTime();
        for (Long user : users) {
            settings.add(MailSettings.row("EscalateToN", "ESCALATETOID", id, "USERID", user));
        }
        return id;
    }

    @Test
    void mailNotificationArrivesWithItsAttachment() throws Exception {
        File file = File.createTempFile("report", ".csv");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "a,b\n1,2");
        // The CC address also gets a copy, and GreenMail stores one message per recipient, so two
        // arrive. The returned id is the Message-ID.
        String id = nf.sendMailNotification(mail("joe"), "Weekly report", "<p>See the file</p>", mail("cc"), "text/html", new String[] {file.getPath()});
        MimeMessage[] got = greenMail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("Weekly report", got[0].getSubject());
        assertEquals(id, got[0].getMessageID());
        assertEquals("Help Desk <helpdesk@example.com>", got[0].getFrom()[0].toString());
        assertEquals(mail("cc"), got[0].getHeader("Cc")[0]);
        Multipart parts = (Multipart) got[0].getContent();
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("<p>See the file</p>"));
        assertEquals(file.getName(), parts.getBodyPart(1).getFileName());
        // CR is removed because SMTP carries lines as CRLF.
        assertEquals("a,b\n1,2", GreenMailUtil.getBody(parts.getBodyPart(1)).replace("\r", ""));
    }

    @Test
    void templateNotificationReachesTheEscalationList() throws Exception {
        Long ann = settings.user("Ann", mail("ann"));
        Long bob = settings.user("Bob", mail("bob"));
        String template = "Test_Template_" + RUN;
        // $PurchaseRequest.REQUESTID is taken from the PurchaseRequest row passed with the call.
        // The <br> in the subject comes out as ", ", so "PR 77<br>is due" becomes "PR 77, is due".
        settings.add(MailSettings.row("NotificationContent", "NOTIFICATIONTYPE", template, "ISENABLED", true,
                "SUBJECT", "PR $PurchaseRequest.REQUESTID<br>is due", "CONTENT", "Purchase request $REQUESTID is due."));
        DataObject record = new WritableDataObject();
        record.addRow(MailSettings.row("PurchaseRequest", "REQUESTID", 77L));
        // One id per recipient is returned: two users give two ids and two mails.
        Vector ids = nf.sendNotification(template, record, escalationList(ann, bob));
        assertEquals(2, ids.size());
        MimeMessage[] got = greenMail.getReceivedMessages();
        assertEquals(2, got.length);
        for (MimeMessage m : got) {
            assertEquals("PR 77, is due", m.getSubject());
            assertEquals("Purchase request 77 is due.", GreenMailUtil.getBody(m));
        }
        // One record a recipient, sent to that user.
        DataObject rows = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), ids.toArray(), 8));
        assertEquals(2, rows.size("Notification"));
        for (Row row : Arrays.asList(rows.getRow("Notification", new Criteria(Column.getColumn("Notification", "RECIPIENTID"), ann, 0)),
                rows.getRow("Notification", new Criteria(Column.getColumn("Notification", "RECIPIENTID"), bob, 0)))) {
            assertEquals(template, row.get("NOTIFICATIONTYPE"));
            assertEquals("PR 77, is due", row.get("NOTIFICATIONTITLE"));
        }
    }

    @Test
    void conversationIsRecordedAndReadBack() throws Exception {
        JSONObject note = new JSONObject().put("to", new JSONArray().put(mail("ann"))).put("cc", new JSONArray().put(mail("bob")))
                .put("title", "Change+window").put("description", "Starts%20at%20six").put("type", "change_reply");
        long changeId = System.nanoTime();
        // fromID 2 is stored as SENDERID, and the change id ties the record to the Change module
        // for the reads below.
        HashMap<String, Object> ids = nf.persistNotificationJSON(new JSONObject().put("notification", note).put("fromID", 2L), "Change", changeId);
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Change window", sent.getSubject());
        assertEquals(ids.get("messageId"), sent.getMessageID());

        DataObject list = nf.getDefaultSetOfConversationDO("Change", changeId, false, true);
        assertEquals(1, list.size("Notification"));
        assertEquals(ids.get("notificationId"), list.getFirstValue("Notification", "NOTIFICATIONID"));
        DataObject one = nf.getSingleNotificationnDO("Change", changeId, (Long) ids.get("notificationId"));
        // The type change_reply is stored as CHG_REPLY.
        assertEquals("CHG_REPLY", one.getFirstValue("Notification", "NOTIFICATIONTYPE"));
        assertEquals(2L, one.getFirstValue("Notification", "SENDERID"));
        assertEquals("Starts at six", one.getFirstValue("NotificationToDesc", "DESCRIPTION"));
        assertEquals("CC", one.getValue("Notification_Recipients", "TO_CC_BCC",
                new Criteria(Column.getColumn("Notification_Recipients", "RECIPIENT_EMAIL"), mail("bob"), 0)));
        // A system notification (sent by the system user) is left out unless asked for.
        Long system = nf.populateNotificationWithModule(new com.calvodex.servicedesk.mailutils.OutgoingMailBuilder().setTitle("Auto").setDescription("d")
                .setNotificationType("CHG_AUTO").setModule("Change").setModuleId(changeId).buildForNotification());
        assertEquals(1, nf.getDefaultSetOfConversationDO("Change", changeId, false, true).size("Notification"));
        // Called with other flags and the range 0 to 1, the list does include the system
        // notification, which comes first.
        DataObject all = nf.getGivenRangeOfConversationDO("Change", changeId, 0L, 1L, true, false);
        assertEquals(system, all.getFirstValue("Notification", "NOTIFICATIONID"));
    }

    @Test
    void editedTemplateIsSentAndDisabledOneIsOff() throws Exception {
        String template = "Test_Template_Edit_" + RUN;
        settings.add(MailSettings.row("NotificationContent", "NOTIFICATIONTYPE", template, "ISENABLED", true, "SUBJECT", "Old", "CONTENT", "Old"));
        // The configured subject and content are read back from the template row.
        assertEquals("Old", nf.getSubjectConfiguration(template));
        // After the update the new subject is used when sending, so "PR 5 ends" proves the edit
        // took effect.
        nf.updateNotificationContent(template, "PR $PurchaseRequest.REQUESTID ends", "Renew it");
        assertEquals("Renew it", nf.getContentConfiguration(template));
        DataObject record = new WritableDataObject();
        record.addRow(MailSettings.row("PurchaseRequest", "REQUESTID", 5L));
        nf.sendNotification(template, record, escalationList(settings.user("Cy", mail("cy"))));
        assertEquals("PR 5 ends", greenMail.getReceivedMessages()[0].getSubject());
        // Senders ask whether the template is on before they send it.
        nf.setNotificationStatus(template, false);
        // The parser and the factory read the same status, so both see each change.
        assertFalse(NotificationStringParser.getInstance().isNotificationEnabled(template));
        nf.setNotificationStatus(template, true);
        assertTrue(nf.isNotificationEnabled(template));
    }

    @Test
    void smsGoesThroughTheGatewayAndLowCreditsWarnByMail() throws Exception {
        // The gateway accepts only this key and starts with 10 credits; one send leaves 9.
        SmsGatewayServer gateway = new SmsGatewayServer("K-" + RUN, 10);
        gateway.start();
        try {
            Row service = MailSettings.row("SMSGatewayService", "NAME", "Gateway " + RUN);
            // Action order 0 sends the message. $recipients and $message are filled in, and a send
            // counts as a success when the JSON status field equals success, with error holding
            // the reason.
            Row send = MailSettings.row("SMSGatewayAction", "SERVICEID", service.get("SERVICEID"), "ACTIONORDER", 0, "URL", gateway.getUrl() + "/send",
                    "PARAMETERS", "{\"key\":\"K-" + RUN + "\",\"to\":\"$recipients\",\"text\":\"$message\"}",
                    "RESPONSE_FORMAT", "{\"format\":\"json\",\"field\":\"status\",\"value\":\"success\",\"error_field\":\"error\"}");
            // Action order 1 reads the balance with a GET, and its balance field becomes the
            // credits value in the result.
            Row credits = MailSettings.row("SMSGatewayAction", "SERVICEID", service.get("SERVICEID"), "ACTIONORDER", 1, "URL", gateway.getUrl() + "/balance",
                    "HTTPMETHOD", "GET", "PARAMETERS", "{\"key\":\"K-" + RUN + "\"}", "RESPONSE_FORMAT", "{\"format\":\"json\",\"field\":\"balance\"}");
            settings.add(service, send, credits);
            // SMSConfiguration points at the send action; the system-error settings route warnings
            // by mail to an escalation list holding one admin user.
            settings.config("ACTIONID", "SMSConfiguration", send.get("ACTIONID").toString());
            settings.config("EmailSystemError", "SystemErrorNotification", "on");
            settings.config("ESCALATETOID", "SystemErrorNotification", Long.toString(escalationList(settings.user("Admin", mail("admin")))));

            JSONObject result = new JSONObject(nf.sendSMSNotification("Request", 5L, "+1 (555) 010-2000", "Request 5", "<b>Assigned</b> to you", 2L));
            assertEquals("success", result.getJSONObject("data").getString("status"));
            assertEquals("9", result.getString("credits"));
            JSONObject sms = gateway.getSentMessages().get(0);
            // The number loses its plus, parentheses and hyphen but keeps its spaces: "+1 (555)
            // 010-2000" becomes "1 555 0102000".
            assertEquals("1 555 0102000", sms.getString("to"));
            // HTML tags are stripped, and the subject and text are joined by a literal
            // backslash-n.
            assertEquals("Request 5\\nAssigned to you", sms.getString("text"));
            // 9 credits left: below 10, the system error list is warned.
            MimeMessage warning = greenMail.getReceivedMessages()[0];
            assertEquals(mail("admin"), warning.getAllRecipients()[0].toString());
            assertEquals("Warning :  SMS Notification Credits -9.0", warning.getSubject());

            // The gateway refuses a wrong key: no result for a notification, the reason for the API.
            settings.set("SMSGatewayAction", "ACTIONID", send.get("ACTIONID"), "PARAMETERS", "{\"key\":\"wrong\",\"to\":\"$recipients\",\"text\":\"$message\"}");
            // For an ordinary module a refused send answers null.
            assertNull(nf.sendSMSNotification("Request", 5L, "5550100", "t", "d", 2L));
            // For Send_SMS_API the refusal is answered as JSON, with is_sms_sent false and the
            // gateway's own reply.
            JSONObject refused = new JSONObject(nf.sendSMSNotification("Send_SMS_API", 5L, "5550100", "t", "d", 2L));
            assertFalse(refused.getBoolean("is_sms_sent"));
            assertEquals("invalid key", new JSONObject(refused.getString("response")).getString("description"));
            // Still one message: the refused sends added nothing at the gateway.
            assertEquals(1, gateway.getSentMessages().size());
        } finally {
            gateway.stop();
        }
    }

    @Test
    void sendAndTemplateErrors() throws Exception {
        // No recipient, or an attachment that cannot be read: nothing is sent.
        ServiceDeskException e = assertThrows(ServiceDeskException.class, () -> nf.sendMailNotification("", "t", "d"));
        // The empty recipient, the unreadable attachment and the stopped server all raise the same
        // error code, 18009.
        assertEquals(18009, e.getErrorCode());
        e = assertThrows(ServiceDeskException.class, () -> nf.sendMailNotification(mail("a"), "t", "d", null, null, new String[] {"/no/such/file"}));
        assertEquals(18009, e.getErrorCode());
        assertEquals(0, greenMail.getReceivedMessages().length);
        // A template that does not exist.
        Exception unknown = assertThrows(Exception.class, () -> nf.getSubjectConfiguration("No_Such_Template_" + RUN));
        assertEquals("Invalid template name", unknown.getMessage());
        // The mail server is down.
        greenMail.stop();
        e = assertThrows(ServiceDeskException.class, () -> nf.sendMailNotification(mail("a"), "t", "d"));
        assertEquals(18009, e.getErrorCode());
    }
}
