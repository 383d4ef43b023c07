/*
 * Tests MailUtilities against real mail servers: GreenMail SMTP, POP3 and IMAP on dynamic ports,
 * plus the test's own EWS, Graph and OAuth token servers, which share one RemoteMailbox.
 * checkIncomingConnectivity answers a JSON object with a type and a message, and writes counts
 * into request attributes, which request() captures in the shared attributes map.
 * getIncomingConnectionMap gives an open fetch connection, and getOutgoingConnectionMap gives the
 * session that mail is sent with. Each test starts with a fresh MailSettings and the GreenMail
 * user fetch/secret, and closes the settings afterwards. Remote servers are started before use and
 * stopped in finally.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.WebAppServer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import mailservers.EwsServer;
import mailservers.GraphServer;
import mailservers.OAuthTokenServer;
import mailservers.RemoteMailbox;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The incoming connectivity test, the fetch connection and the outgoing connection. */
class MailUtilitiesTest {

    /**
     * SMTP, POP3 and IMAP on dynamic ports: SMTP delivers test mail, and the other two are fetched
     * from.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
    static final String RUN = Long.toString(System.nanoTime(), 36);
    MailSettings settings;
    final MailUtilities mu = MailUtilities.getInstance();
    /**
     * One map per test instance. request() clears it, so each connectivity check is read from its
     * own attributes.
     */
    final Map<String, Object> attributes = new HashMap<>();

    @BeforeEach
    void configure() throws Exception {
        settings = new MailSettings();
        greenMail.setUser("fetch@example.com", "fetch", "secret");
    }

    @AfterEach
    void restore() throws Exception {
        settings.close();
    }

    /** The admin's request as the connectivity test gets it, its attributes cleared. */
    HttpServletRequest request() {
        // Cleared before each request so that counts from an earlier check cannot pass for this
        // one's.
        attributes.clear();
        return WebAppServer.request(Map.of(), attributes);
    }

    /** A mail in the Inbox and one in the folder Errors of the GreenMail mailbox. */
    void fillMailbox() throws Exception {
        GreenMailUtil.sendTextEmail("fetch@example.com", "a@example.com", "one", "body", greenMail.getSmtp().getServerSetup());
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "fetch", "secret");
        Folder errors = store.getFolder("Errors");
        // Errors is created and filled over IMAP directly, because SMTP delivery only reaches the
        // Inbox.
        errors.create(Folder.HOLDS_MESSAGES);
        errors.appendMessages(new Message[] {GreenMailUtil.createTextEmail("x@example.com", "y@example.com", "bad", "bad", greenMail.getSmtp().getServerSetup())});
        store.close();
    }

    void errorFolder(String name) throws Exception {
        // Turns the error folder on by name and clears ERROR_FOLDER_IDENTIFIER, so the next check
        // must look the folder up by name.
        settings.common("ERROR_FOLDER_ENABLED", true);
        settings.common("ERROR_FOLDER_NAME", name);
        settings.common("ERROR_FOLDER_IDENTIFIER", null);
    }

    @Test
    void incomingTestAnswersForImapAndPop3Mailboxes() throws Exception {
        fillMailbox();
        Row imap = settings.incoming("imap", greenMail.getImap().getPort(), "fetch", "secret");
        // The lower-case name "errors" still finds the folder "Errors", as the stored identifier
        // below shows.
        errorFolder("errors");
        JSONObject answer = mu.checkIncomingConnectivity(request(), "javamail");
        assertEquals("success", answer.getString("type"));
        assertEquals("The mail server settings have been saved and verified.\nThe error folder exists.", answer.getString("message"));
        // Counts are given as strings: one mail in the Inbox and one in Errors.
        assertEquals("1", attributes.get("pendingMailCount"));
        assertEquals("1", attributes.get("errorMailsCount"));
        // The folder found is kept for the helpdesk, and found by it the next time.
        assertEquals("Errors", DataAccessUtil.getInstance().get("CommonMailProperties", new Criteria(Column.getColumn("CommonMailProperties", "HELPDESKID"), 1L, 0))
                .getFirstValue("CommonMailProperties", "ERROR_FOLDER_IDENTIFIER"));
        // The second check runs with the stored identifier instead of the name.
        assertEquals("success", mu.checkIncomingConnectivity(request(), "javamail").getString("type"));

        // A POP3 mailbox has no folders: it is checked without the error folder.
        settings.set("IncomingMailServer", "SERVERID", imap.get("SERVERID"), "ISENABLED", false);
        // The IMAP row was disabled above, so this POP3 row is the enabled incoming server that
        // gets checked.
        settings.incoming("pop3", greenMail.getPop3().getPort(), "fetch", "secret");
        settings.common("ERROR_FOLDER_ENABLED", false);
        answer = mu.checkIncomingConnectivity(request(), "javamail");
        assertEquals("success", answer.getString("type"));
        // The message has no error folder sentence when the error folder is off.
        assertEquals("The mail server settings have been saved and verified.", answer.getString("message"));
        assertEquals("1", attributes.get("pendingMailCount"));
    }

    @Test
    void incomingTestAnswersForEwsAndGraphMailboxes() throws Exception {
        OAuthTokenServer tokens = new OAuthTokenServer();
        RemoteMailbox box = new RemoteMailbox("desk@example.com");
        // The Inbox holds 4 mails and a child folder Errors holds 2. EWS and Graph both read this
        // one mailbox.
        box.find("Inbox").totalCount = 4;
        box.addFolder(box.find("Inbox"), "Errors", 2);
        // EWS accepts user desk with password pw and takes its tokens from this token server.
        EwsServer ews = new EwsServer(box, tokens, "desk", "pw");
        GraphServer graph = new GraphServer(box, tokens);
        tokens.start();
        ews.start();
        graph.start();
        try {
            errorFolder("Errors");
            // USERNAME carries a domain prefix, CORP\\desk, and the check is still expected to
            // pass against the server set up for desk.
            settings.add(MailSettings.row("IncomingEWSServer", "SERVERURL", ews.getUrl(), "USERNAME", "CORP\\desk", "USERPWD", "pw",
                    "EMAILID", "desk@example.com", "AUTHTYPEID", 1L, "ISENABLED", true, "HELPDESKID", 1L));
            JSONObject answer = mu.checkIncomingConnectivity(request(), "ews");
            assertEquals("success", answer.getString("type"), answer.toString());
            assertTrue(answer.getString("message").endsWith("The error folder exists."));
            assertEquals("4", attributes.get("pendingMailCount"));
            assertEquals("2", attributes.get("errorMailsCount"));

            // Cleared so that the Graph check looks the folder up by name again instead of using
            // the identifier the EWS check stored.
            settings.common("ERROR_FOLDER_IDENTIFIER", null);
            settings.add(MailSettings.row("GraphMailServer", "GRAPHENDPOINT", graph.getEndpoint(), "EMAILID", "desk@example.com",
                    "OAUTHCREDENTIALID", settings.oauth(tokens, "app-" + RUN), "ISINCOMING", true, "ISENABLED", true, "HELPDESKID", 1L));
            answer = mu.checkIncomingConnectivity(request(), "graph");
            assertEquals("success", answer.getString("type"), answer.toString());
            assertTrue(answer.getString("message").endsWith("The error folder exists."));
            assertEquals("4", attributes.get("pendingMailCount"));
            assertEquals("2", attributes.get("errorMailsCount"));
        } finally {
            tokens.stop();
            ews.stop();
            graph.stop();
        }
    }

    @Test
    void incomingTestErrors() throws Exception {
        fillMailbox();
        Row imap = settings.incoming("imap", greenMail.getImap().getPort(), "fetch", "wrong");
        assertEquals("{\"type\":\"failure\",\"message\":\"Authentication with the mail server failed. Check the user name and password.\"}",
                mu.checkIncomingConnectivity(request(), "javamail").toString());
        // A failed connection gives "-" in place of a count.
        assertEquals("-", attributes.get("pendingMailCount"));
        settings.set("IncomingMailServer", "SERVERID", imap.get("SERVERID"), "USERPWD", "secret");
        // The right password is back, but no folder has this name, so only the error folder part
        // fails.
        errorFolder("NoSuchFolder");
        JSONObject answer = mu.checkIncomingConnectivity(request(), "javamail");
        assertEquals("failure", answer.getString("type"));
        assertTrue(answer.getString("message").endsWith("The error folder cannot be checked: No folder of the error folder's name was found."));
        settings.common("ERROR_FOLDER_ENABLED", false);
        // Takes a free port and releases it when the block ends, so nothing listens there and the
        // host cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.set("IncomingMailServer", "SERVERID", imap.get("SERVERID"), "ISENABLED", false);
            settings.incoming("imap", socket.getLocalPort(), "fetch", "secret");
        }
        assertEquals("The mail server host cannot be reached.", mu.checkIncomingConnectivity(request(), "javamail").getString("message"));

        OAuthTokenServer tokens = new OAuthTokenServer();
        // A second token server. The Graph server was built with tokens, not with this one.
        OAuthTokenServer otherTokens = new OAuthTokenServer();
        RemoteMailbox box = new RemoteMailbox("desk@example.com");
        EwsServer ews = new EwsServer(box, tokens, "desk", "pw");
        GraphServer graph = new GraphServer(box, tokens);
        // All four servers must be running before the checks, and finally stops all four.
        for (Runnable start : new Runnable[] {tokens::start, otherTokens::start, ews::start, graph::start}) {
            start.run();
        }
        try {
            settings.add(MailSettings.row("IncomingEWSServer", "SERVERURL", ews.getUrl(), "USERNAME", "desk", "USERPWD", "bad", "EMAILID", "desk@example.com",
                    "AUTHTYPEID", 1L, "ISENABLED", true, "HELPDESKID", 1L));
            // A wrong password over EWS gives the same message as the IMAP login failure.
            assertEquals("Authentication with the mail server failed. Check the user name and password.",
                    mu.checkIncomingConnectivity(request(), "ews").getString("message"));
            // A token the mailbox's own token server did not issue.
            settings.add(MailSettings.row("GraphMailServer", "GRAPHENDPOINT", graph.getEndpoint(), "EMAILID", "desk@example.com",
                    "OAUTHCREDENTIALID", settings.oauth(otherTokens, "app-" + RUN), "ISINCOMING", true, "ISENABLED", true, "HELPDESKID", 1L));
            // The Graph server refuses a token from otherTokens, and the reason is added to the
            // message.
            assertEquals("The mail server settings could not be verified: the application is not authorized",
                    mu.checkIncomingConnectivity(request(), "graph").getString("message"));
        } finally {
            for (Runnable stop : new Runnable[] {tokens::stop, otherTokens::stop, ews::stop, graph::stop}) {
                stop.run();
            }
        }
    }

    @Test
    void fetchConnectionHoldsTheOpenMailbox() throws Exception {
        fillMailbox();
        settings.incoming("imap", greenMail.getImap().getPort(), "fetch", "secret");
        // Opens the enabled IMAP server with javamail. The map holds the connected store and the
        // open Inbox.
        FetcherConnectionMap map = mu.getIncomingConnectionMap(false, "javamail");
        // Connection result 1 with one pending mail, the one fillMailbox sent.
        assertEquals(1L, map.getConnectionResult());
        assertEquals(1L, map.getPendingCount());
        Folder inbox = (Folder) map.getDefaultFolder();
        // The Inbox is opened read-write.
        assertEquals(Folder.READ_WRITE, inbox.getMode());
        assertEquals("one", inbox.getMessage(1).getSubject());
        // Closes the folder and disconnects the store that the map holds.
        mu.closeResources(map);
        assertFalse(inbox.isOpen());
        assertFalse(map.getStoreObject().isConnected());
        // No incoming server of that kind.
        MailException none = assertThrows(MailException.class, () -> mu.getIncomingConnectionMap(true, "ews", "basic"));
        assertEquals(405, none.getErrorCode());
    }

    @Test
    void outgoingConnectionSendsThroughSmtpWithItsLogin() throws Exception {
        // A separate GreenMail login, sender/s3cret, that the outgoing server must log in with.
        greenMail.setUser("sender@example.com", "sender", "s3cret");
        Row server = settings.smtp("smtp", greenMail.getSmtp().getPort(), "helpdesk@example.com");
        Row password = MailSettings.row("PasswordInfo", "DOMAINPASSWORD", "s3cret");
        // The SMTP login refers to its password through PASSWORDID, so the password row is added
        // first.
        settings.add(password, MailSettings.row("SMTPAuthLoginInfo", "SERVERID", server.get("SERVERID"), "LOGINNAME", "sender", "PASSWORDID", password.get("PASSWORDID")));
        settings.config("REQUIRE_AUTHENTICATION", "SMTPOutgoingMail", "false");
        // The stored flag is "false", and this call turns authentication on, as mail.smtp.auth
        // "true" shows.
        mu.setSMTPAuthentication(true);
        Properties props = mu.getOutgoingConnectionMap("javamail").getSession().getProperties();
        assertEquals("true", props.getProperty("mail.smtp.auth"));
        assertEquals("127.0.0.1", props.getProperty("mail.smtp.host"));
        assertEquals(String.valueOf(greenMail.getSmtp().getPort()), props.getProperty("mail.smtp.port"));
        NotificationFactory.getInstance().sendMailNotification("to@example.com", "Logged in", "body");
        assertEquals("Logged in", greenMail.getReceivedMessages()[0].getSubject());
        // Changing the stored password makes the next send fail to log in, so still only one mail
        // arrives.
        settings.set("PasswordInfo", "PASSWORDID", password.get("PASSWORDID"), "DOMAINPASSWORD", "wrong");
        assertThrows(Exception.class, () -> NotificationFactory.getInstance().sendMailNotification("to@example.com", "Refused", "body"));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void outgoingConnectionSendsThroughEwsAndGraph() throws Exception {
        OAuthTokenServer tokens = new OAuthTokenServer();
        RemoteMailbox box = new RemoteMailbox("desk@example.com");
        EwsServer ews = new EwsServer(box, tokens, "desk", "pw");
        GraphServer graph = new GraphServer(box, tokens);
        tokens.start();
        ews.start();
        graph.start();
        try {
            Row ewsRow = MailSettings.row("OutgoingEWSServer", "SERVERURL", ews.getUrl(), "USERNAME", "desk", "USERPWD", "pw", "FROMEMAILID", "desk@example.com",
                    "SENDERNAME", "Desk", "AUTHTYPEID", 1L, "ISENABLED", true, "HELPDESKID", 1L);
            settings.add(ewsRow);
            // An HTML body with a CC address, sent through the enabled EWS server.
            NotificationFactory.getInstance().sendMailNotification("a@example.com", "By EWS", "<b>hi</b>", "b@example.com", "text/html");
            JSONObject sent = box.getSentMails().get(0);
            assertEquals("By EWS", sent.getString("subject"));
            assertEquals("a@example.com", sent.getJSONArray("to").getString(0));
            assertEquals("b@example.com", sent.getJSONArray("cc").getString(0));

            // With EWS disabled and an outgoing Graph server enabled, getSelectedOutgoingServer
            // answers "graph".
            settings.set("OutgoingEWSServer", "ID", ewsRow.get("ID"), "ISENABLED", false);
            settings.add(MailSettings.row("GraphMailServer", "GRAPHENDPOINT", graph.getEndpoint(), "EMAILID", "desk@example.com",
                    "OAUTHCREDENTIALID", settings.oauth(tokens, "out-" + RUN), "ISINCOMING", false, "ISENABLED", true, "HELPDESKID", 1L));
            assertEquals("graph", mu.getSelectedOutgoingServer());
            NotificationFactory.getInstance().sendMailNotification("c@example.com", "By Graph", "plain");
            sent = box.getSentMails().get(1);
            assertEquals("By Graph", sent.getString("subject"));
            // Graph's sent JSON nests each recipient and the sender under emailAddress.address.
            assertEquals("c@example.com", sent.getJSONArray("toRecipients").getJSONObject(0).getJSONObject("emailAddress").getString("address"));
            assertEquals("desk@example.com", sent.getJSONObject("from").getJSONObject("emailAddress").getString("address"));
        } finally {
            tokens.stop();
            ews.stop();
            graph.stop();
        }
    }
}
