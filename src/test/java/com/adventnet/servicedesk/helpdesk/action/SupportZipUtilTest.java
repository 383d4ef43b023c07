/*
 * Builds a throwaway server home in a temporary folder: a copy of conf, a log, a wrapper config, a
 * licence that holds a secret key, and an uploaded note. It points the server.home property at
 * that folder, starts the webapp and logs in as administrator. Each test runs SupportZipUtil
 * inside a request of that session through app.inRequest, then reads the result from the home
 * folder or from the GreenMail SMTP server. The home, session, mail settings and server are
 * static, set once before all tests and undone after them, and the earlier server.home value is
 * put back at the end.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.MailSettings;
import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;


import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The support page that calls SupportZipUtil is not part of this program: its calls run here inside a request of
 * the administrator's session, behind the webapp's filters, on a server home of their own.
 */
class SupportZipUtilTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);
    /**
     * System.nanoTime in base 36 gives a short token for this run, written into files and subjects
     * so the assertions can only match data from this run.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    static MailSettings settings;
    static Path home;
    static String serverHome;
    static WebAppServer app;
    static String session;

    @BeforeAll
    static void start() throws Exception {
        settings = new MailSettings();
        settings.smtp("smtp", greenMail.getSmtp().getPort(), "helpdesk@example.com");
        home = Files.createTempDirectory("server-home");
        FileUtils.copyDirectory(new File("conf"), home.resolve("conf").toFile());
        // These files carry known contents, so the zip entries can later be compared with them
        // byte for byte.
        write("logs/serverout0.txt", "Server started " + RUN);
        write("conf/wrapper.conf", "wrapper.java.maxmemory=1024");
        // The key holds the run token, so its absence from the zipped licence proves it was
        // removed, not merely never copied.
        write("lib/AdventNetLicense.xml", "<License>\n<Component Name=\"Desk\">\n<LicenseKey>SECRET-" + RUN + "</LicenseKey>\n</Component>\n</License>");
        write("bin/Attachments/Support/2/notes.txt", "What the administrator uploaded");
        // System.setProperty returns the previous value, which stop() uses to restore the
        // property, or to clear it when there was none.
        serverHome = System.setProperty("server.home", home.toString());
        // Started after server.home is set, so paths such as support/2 resolve under the temporary
        // home.
        app = new WebAppServer().start();
        session = app.login("administrator", "administrator");
    }

    @AfterAll
    static void stop() throws Exception {
        app.server.stop();
        if (serverHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", serverHome);
        }
        settings.close();
        FileUtils.deleteDirectory(home.toFile());
    }

    static void write(String path, String text) throws Exception {
        // The parent folders are created first, because Files.writeString fails when the folder is
        // missing.
        Files.createDirectories(home.resolve(path).getParent());
        Files.writeString(home.resolve(path), text);
    }

    /** The entries of the user's support file, by the end of their names. */
    static Map<String, String> supportFile(String name) throws Exception {
        Map<String, String> entries = new HashMap<>();
        // The support file is a zip inside gzip. Entry names start with the full home path, so
        // cutting its length plus one for the separator leaves, for example, logs/serverout0.txt.
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(home.resolve("support/2/" + name + ".zip.gz").toFile())))) {
            // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
            // value holds exactly one file.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries.put(e.getName().substring(home.toString().length() + 1), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void supportFileHoldsTheLogsConfAndDiagnostics() throws Exception {
        String name = SupportZipUtil.getFileName();
        // The name is a three-letter month, then numbers joined by underscores, then the fixed
        // suffix _sd_14100_logs.
        assertTrue(name.matches("[A-Z][a-z]{2}_\\d+_\\d{4}_\\d+_\\d+_\\d+_sd_14100_logs"), name);
        // The lambda returns null because only the written file matters; the call still runs
        // within the administrator's request.
        app.inRequest(session, null, (req, res) -> {
            SupportZipUtil.createSupportZip(name);
            return null;
        });
        Map<String, String> entries = supportFile(name);
        assertEquals("Server started " + RUN, entries.get("logs/serverout0.txt"));
        assertEquals("wrapper.java.maxmemory=1024", entries.get("conf/wrapper.conf"));
        assertTrue(entries.get("logs/systemInfo.xml").contains("<db_name>"), entries.keySet().toString());
        // These diagnostics are generated while the zip is built, so their presence shows that
        // each generator ran.
        for (String diagnostics : new String[] {"logs/ScheduleList.html", "logs/upgradeDetails.html", "logs/sps/TableDataCount.html", "logs/sps/threaddump0.txt", "logs/DBAnalyzerDiff.txt"}) {
            assertTrue(entries.containsKey(diagnostics), diagnostics + " in " + entries.keySet());
        }
        // The licence goes in without its keys.
        String licence = entries.get("conf/temp_license.xml");
        assertTrue(licence.contains("<Component Name=\"Desk\">"), licence);
        assertFalse(licence.contains("SECRET"), licence);
        // Only the .zip.gz remains; the plain .zip used along the way is gone.
        assertFalse(home.resolve("support/2/" + name + ".zip").toFile().exists());
    }

    @Test
    void supportFormFilledWithTheUserAndInstallation() throws Exception {
        SupportRequestBean form = (SupportRequestBean) app.inRequest(session, null, (req, res) -> {
            // fillSupportBean leaves the form as the request attribute supportRequestForm, and the
            // lambda returns it so the test can read it after the request.
            SupportZipUtil.getInstance().fillSupportBean(new SDRequestWrapper(req));
            return req.getAttribute("supportRequestForm");
        });
        assertEquals("administrator", form.getUserName());
        assertEquals("14100", form.getBuildNo());
        assertEquals("Free", form.getLicenseType());
        // At least the administrator's own session counts as a logged-in user.
        assertTrue(form.getLogInUser() >= 1);
        assertTrue(form.getDbVersion() != null && form.getDbName() != null);
    }

    @Test
    void supportFilesMailed() throws Exception {
        String to = "support." + RUN + "@example.com";
        // The query becomes the request parameters. fileName names the note uploaded under
        // bin/Attachments/Support/2, and defaultFile=true adds the support file as a further
        // attachment.
        Object answer = app.inRequest(session, "fromAddress=admin@example.com&toAddress=" + to + "&subject=Logs+" + RUN + "&description=Slow+pages&fileName=notes.txt&defaultFile=true",
                (req, res) -> SupportZipUtil.getInstance().sendMail(new SDRequestWrapper(req)));
        assertEquals("Sent Successfully", answer);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Logs " + RUN, mail.getSubject());
        assertEquals(to, mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        // Part 0 is the text, part 1 the uploaded note, part 2 the support file.
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertTrue(parts.getBodyPart(2).getFileName().endsWith("_sd_14100_logs.zip.gz"), parts.getBodyPart(2).getFileName());

        // Only files of the user's upload folder go: a path elsewhere, or none, sends nothing.
        for (String query : new String[] {"toAddress=" + to + "&subject=x&fileName=../../../../logs/serverout0.txt", "toAddress=" + to + "&subject=x"}) {
            // Each of the two queries is rejected with an answer that starts "Something went
            // wrong". The count of 1 below then shows that neither sent a message.
            assertTrue(app.inRequest(session, query, (req, res) -> SupportZipUtil.getInstance().sendMail(new SDRequestWrapper(req))).toString().startsWith("Something went wrong"));
        }
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void schemaCheckNamesOnlyRealDifferences() throws Exception {
        app.inRequest(session, null, (req, res) -> {
            SupportZipUtil.createSupportZip("schema_" + RUN);
            return null;
        });
        // Reads the schema diff from a second support file, named after the run.
        String diff = supportFile("schema_" + RUN).get("logs/DBAnalyzerDiff.txt");
        // Tables whose statements declare ON DELETE SET NULL are read too.
        assertFalse(diff.contains("accountdefinition") || diff.contains("reportsubmodule_mapping"), diff);
    }
}
