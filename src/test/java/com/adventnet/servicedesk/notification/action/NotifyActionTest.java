/*
 * Seeds an SMTP server row, an owner user, a vendor, a maintenance contract and a purchase order
 * through MailSettings. It then starts the webapp with a servlet at Notify.jsp and AuthError.jsp
 * that answers as JSON the NotifyForm in the session and the attributes the action put on the
 * request. Tests open Notify.do or PONotify.do to compose a notice, post to Notify.do to send it,
 * and check the GreenMail inbox and, through SQL, the Notification tables. smtpPort rewrites the
 * seeded server row to the GreenMail port or to a closed one, so every test that sends sets the
 * port first.
 */
package com.adventnet.servicedesk.notification.action;

import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailSettings;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.calvodex.servicedesk.WebAppServer;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.jsoup.Connection.KeyVal;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Notify.do and PONotify.do as web.xml and mvc-config.xml join them; the pages they forward to answer what they were given. */
class NotifyActionTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
    static final String RUN = Long.toString(System.nanoTime(), 36);
    static MailSettings settings;
    static WebAppServer app;
    static String session;
    static Object portId;
    static Long owner;
    static Long contract;
    static Long order;

    @BeforeAll
    static void start() throws Exception {
        settings = new MailSettings();
        // The row is created with port 1; its PORTID is kept so smtpPort can later rewrite the
        // port on this same row.
        Row server = settings.smtp("smtp", 1, "helpdesk@example.com");
        portId = server.get("PORTID");
        owner = settings.user("Carol " + RUN, "carol." + RUN + "@example.com");
        // The vendor's address is the recipient for notifyTo=Vendor, and the owner's address is
        // the recipient for notifyTo=Owner.
        Row vendor = MailSettings.row("VendorDefinition", "NAME", "Acme " + RUN, "EMAILID", "sales." + RUN + "@acme.example");
        Row mc = MailSettings.row("MaintenanceContract", "CONTRACTNAME", "Copier care " + RUN, "CREATEDBY", owner);
        mc.set("MAINTENANCEVENDOR", vendor.get("VENDORID"));
        Row po = MailSettings.row("PurchaseOrder", "POCUSTOMID", "PO-" + RUN, "OWNERID", owner);
        po.set("VENDORID", vendor.get("VENDORID"));
        settings.add(vendor, mc, po);
        // The generated ids are read after add and later used as the id parameter of the compose
        // requests.
        contract = (Long) mc.get("CONTRACTID");
        order = (Long) po.get("PURCHASEORDERID");

        app = new WebAppServer();
        // One servlet instance serves both paths and reports getServletPath, so a test can tell
        // whether the action forwarded to the compose page or to the error page.
        HttpServlet page = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // The action keeps NotifyForm in the session. Its fields pass through
                // String.valueOf, so an unset field reads as "null" instead of dropping the key.
                NotifyForm f = (NotifyForm) req.getSession().getAttribute("NotifyForm");
                JSONObject seen = new JSONObject().put("page", req.getServletPath()).put("to", String.valueOf(f.getTo())).put("subject", String.valueOf(f.getSubject()))
                        .put("desc", String.valueOf(f.getDesc())).put("notifyModule", String.valueOf(f.getNotifyModule())).put("userID", String.valueOf(f.getUserID()));
                for (String name : new String[] {"status", "toNotify", "actionClass", "isPurchaseOrder", "operation_info"}) {
                    seen.put(name, String.valueOf(req.getAttribute(name)));
                }
                res.getWriter().write(seen.toString());
            }
        };
        app.context.addServlet(new ServletHolder(page), "/jsp/Notify.jsp");
        app.context.addServlet(new ServletHolder(page), "/jsp/AuthError.jsp");
        app.start();
        session = app.login("administrator", "administrator");
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
        settings.close();
    }

    static JSONObject open(String path) throws Exception {
        return new JSONObject(WebAppServer.body(app.open(path, session)));
    }

    static JSONObject send(String session, String notifyModule, String subject) throws Exception {
        // desc carries a <br> that is URL-encoded like the subject, so the mail body receives the
        // markup unchanged.
        return new JSONObject(WebAppServer.body(app.post("/Notify.do", session, "submit=Send&notifyModule=" + notifyModule
                + "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&desc=" + URLEncoder.encode("Renewal due<br>next month", "UTF-8"))));
    }

    /** The port of the outgoing server: the test's mail server, or one nobody listens on. */
    static void smtpPort(int number) throws Exception {
        // The port is stored as a long, matching the column type the settings row expects.
        settings.set("MailPortDetails", "PORTID", portId, "PORT", (long) number);
    }

    @Test
    void contractOwnerNotifiedAndRecorded() throws Exception {
        smtpPort(greenMail.getSmtp().getPort());
        // notifyTo=Vendor fills the form with the vendor's address and the module
        // notifyContractVendor.
        JSONObject vendor = open("/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Vendor&id=" + contract);
        assertEquals("sales." + RUN + "@acme.example", vendor.getString("to"));
        assertEquals("notifyContractVendor", vendor.getString("notifyModule"));

        JSONObject composed = open("/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Owner&id=" + contract);
        assertEquals("/jsp/Notify.jsp", composed.getString("page"));
        assertEquals("toNotify", composed.getString("toNotify"));
        assertEquals("carol." + RUN + "@example.com", composed.getString("to"));
        assertEquals(owner.toString(), composed.getString("userID"));
        assertEquals("notifyContractOwner", composed.getString("notifyModule"));
        // The Contract_Notification template filled from the contract.
        assertEquals("Contract " + contract, composed.getString("subject"));
        assertEquals("Contract: " + contract + "<br>Vendor: Acme " + RUN, composed.getString("desc"));

        String subject = "Contract " + contract + " renewal " + RUN;
        assertEquals("success", send(session, "notifyContractOwner", subject).getString("status"));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals(subject, mail.getSubject());
        assertEquals("carol." + RUN + "@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("Renewal due"));
        // The columns are joined with || into one string, so a single value call checks sender 2,
        // the recipient user, the Message-ID, the address and the lowered TO_CC_BCC kind. The
        // query finds the row through Notify_Contract and the unique subject.
        assertEquals("2|" + owner + "|" + mail.getMessageID() + "|carol." + RUN + "@example.com|to",
                value("SELECT n.SENDERID || '|' || n.RECIPIENTID || '|' || n.MESSAGEID || '|' || r.RECIPIENT_EMAIL || '|' || lower(r.TO_CC_BCC) FROM Notification n"
                        + " JOIN Notify_Contract c ON c.NOTIFICATIONID = n.NOTIFICATIONID JOIN Notification_Recipients r ON r.NOTIFICATIONID = n.NOTIFICATIONID"
                        + " WHERE c.CONTRACTID = ? AND n.NOTIFICATIONTITLE = ?", contract, subject));
    }

    @Test
    void purchaseOrderOwnerComposedOnItsOwnPage() throws Exception {
        JSONObject composed = open("/PONotify.do?notifyModule=PurchaseOrder&mode=E-Mail&notifyTo=Owner&id=" + order);
        assertEquals("carol." + RUN + "@example.com", composed.getString("to"));
        assertEquals("Notification for PurchaseOrder # PO-" + RUN, composed.getString("subject"));
        assertEquals("true", composed.getString("isPurchaseOrder"));
        assertEquals("PONotify.do", composed.getString("actionClass"));
        assertTrue(composed.getString("operation_info").length() > 0);
    }

    @Test
    void refusedOrFailedSendsRecordNothing() throws Exception {
        // Its own session: a refused send leaves the session's form as it was.
        String refused = app.login("administrator", "administrator");
        // An unknown notifyModule forwards to AuthError.jsp.
        assertEquals("/jsp/AuthError.jsp", send(refused, "notifyNobody", "x").getString("page"));
        // Composing in the shared session first leaves a contract-owner form in the session for
        // the failed send below.
        open("/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Owner&id=" + contract);
        int dead;
        // new ServerSocket(0) takes a free port and closes it at the end of the try block, so
        // nothing listens there and the send fails with its connection refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        smtpPort(dead);
        try {
            String subject = "Unsent " + RUN;
            assertEquals("failed", send(session, "notifyContractOwner", subject).getString("status"));
            // The failed send must leave no Notification row with its title.
            assertEquals(0L, value("SELECT COUNT(*) FROM Notification WHERE NOTIFICATIONTITLE = ?", subject));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests with the
            // closed port.
            smtpPort(greenMail.getSmtp().getPort());
        }
    }

    @Test
    void loanAndBookingNoticesComposedFromTheirRowsSentAndRecorded() throws Exception {
        smtpPort(greenMail.getSmtp().getPort());
        Long borrower = settings.user("Dan " + RUN, "dan." + RUN + "@example.com");
        Row loan = MailSettings.row("Loan", "LOANCUSTOMID", 701L, "USERID", borrower);
        Row booking = MailSettings.row("AssetBooking", "DISPLAYID", 801L, "USERID", borrower);
        settings.add(loan, booking);
        // Each entry holds the module, the row id, the expected notifyModule and the label used in
        // the subject, e.g. Loan 701 from LOANCUSTOMID.
        String[][] notices = {{"Loan", loan.get("LOANID").toString(), "notifyLoanUser", "Loan 701"}, {"Booking", booking.get("BOOKINGID").toString(), "notifyBookingUser", "Booking 801"}};
        for (String[] notice : notices) {
            // notifyTo is empty; the recipient comes from the row's USERID.
            JSONObject composed = open("/Notify.do?notifyModule=" + notice[0] + "&mode=E-Mail&notifyTo=&id=" + notice[1]);
            assertEquals("dan." + RUN + "@example.com", composed.getString("to"));
            assertEquals("Notification about " + notice[3], composed.getString("subject"));
            assertEquals(notice[2], composed.getString("notifyModule"));
            String subject = notice[3] + " due back " + RUN;
            assertEquals("success", send(session, notice[2], subject).getString("status"));
            String history = "Loan".equals(notice[0]) ? "LoanHistory" : "AssetBookingHistory";
            // The history table follows the module. The join matches the diff's CURRENT_VALUE, a
            // text column, to the notification id cast to TEXT, so each send must add one history
            // entry that points to its notification.
            assertEquals("Notification", value("SELECT h.OPERATION FROM " + history + " h JOIN " + history + "Diff d ON d.HISTORYID = h.HISTORYID"
                    + " JOIN Notification n ON CAST(n.NOTIFICATIONID AS TEXT) = d.CURRENT_VALUE WHERE n.NOTIFICATIONTITLE = ?", subject));
        }
        // Index 1 is the booking's mail, the second message of this test.
        assertEquals("dan." + RUN + "@example.com", greenMail.getReceivedMessages()[1].getAllRecipients()[0].toString());
    }

    @Test
    void composePagePostsTheTemplatesHtmlAsHtml() throws Exception {
        // The compose page itself, not the stand-in: its form, posted as it stands, sends the Contract_Notification template.
        WebAppServer pages = new WebAppServer();
        // The Jasper initializer lets this second server render the real Notify.jsp.
        pages.context.addServletContainerInitializer(new JettyJasperInitializer());
        pages.start();
        try {
            smtpPort(greenMail.getSmtp().getPort());
            String own = pages.login("administrator", "administrator");
            FormElement form = (FormElement) Jsoup.parse(WebAppServer.body(pages.open("/Notify.do?notifyModule=Contract&mode=E-Mail&notifyTo=Owner&id=" + contract, own))).selectFirst("form");
            StringBuilder fields = new StringBuilder();
            // formData collects the fields as a browser would submit them; each key and value is
            // URL-encoded and joined with &.
            for (KeyVal field : form.formData()) {
                fields.append(URLEncoder.encode(field.key(), "UTF-8")).append('=').append(URLEncoder.encode(field.value(), "UTF-8")).append('&');
            }
            WebAppServer.body(pages.post("/Notify.do", own, fields.toString()));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
            // The body equals the template's text with its <br> intact, and the content type says
            // HTML, so the posted form kept the markup as HTML.
            assertEquals("Contract: " + contract + "<br>Vendor: Acme " + RUN, GreenMailUtil.getBody(mail));
        } finally {
            // The second server is stopped in finally, so a failed assertion cannot leave it
            // running.
            pages.server.stop();
        }
    }
}
