/*
 * Checks ServiceDeskUtil's server-level behaviour against a persistence layer set up once in
 * start(). It covers server facts read from conf files and GlobalConfig, build-number checks that
 * stop the server, and licence gating of modules. It also covers reading and writing GlobalConfig
 * settings, the directory users' password setting, logo URLs, and the mail send option that
 * rewrites notification templates. Most tests run their assertions inside withSetting with the
 * category, parameter and value under test; others save the original row and put it back in
 * finally. reset() clears the user credential and the MDH thread-local after each test, so a
 * credential loaded by one test does not carry into the next.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.Rows.withSetting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Rows;
import com.calvodex.servicedesk.WebAppServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server facts and bootstrap; edition and licence gating; GlobalConfig settings and admin writes; branding. */
class ServiceDeskUtilServerTest {

    /**
     * One shared instance, got after persistence is initialised, is used by every test and by the
     * set and get helpers.
     */
    static ServiceDeskUtil sdu;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
    }

    @AfterEach
    void reset() {
        AuthUtil.setUserCredential(null);
        MDHThreadLocal.remove();
    }

    @Test
    void serverFactsComeFromTheConfFilesAndGlobalConfig() throws Exception {
        // conf/TrayIconInfo.xml: port and scheme; the web URL is the configured DNS name, else this host and port.
        assertTrue(sdu.getServerHomeDir().endsWith(File.separator));
        assertEquals("http 8080", sdu.getScheme() + " " + sdu.getPort());
        withSetting("SDDnsName", "WEB_URL", "", () -> assertEquals(InetAddress.getLocalHost().getHostName() + ":8080", sdu.getSDWebUrl()));
        withSetting("SDDnsName", "WEB_URL", "desk.example.com", () -> assertEquals("http://desk.example.com", sdu.getSDWebUrlWithProtocol()));

        long started = System.currentTimeMillis();
        sdu.setServerStartTime(started);
        assertEquals(started, sdu.getServerStartTime());

        // Attachments: the folder (FileAttachments is the server home) and the size limit in MB (10 when unset).
        withSetting("FileAttachment", "Attachment_Path", "FileAttachments", () -> assertEquals(new File(sdu.getServerHomeDir()).getCanonicalPath(), sdu.getAttachmentPath()));
        withSetting("FileAttachment", "Attachment_Path", "/data/files", () -> assertEquals("/data/files", sdu.getAttachmentPath()));
        withSetting("FileAttachment", "AttachmentSize", "25", () -> assertEquals("25", sdu.getFileAttachmentSize()));

        // The report cache is cleared only under <home>/reports.
        File reports = new File(sdu.getServerHomeDir() + "reports" + File.separator + Rows.unique("cache"));
        Files.createDirectories(reports.toPath().resolve("page"));
        Files.writeString(reports.toPath().resolve("page").resolve("1.jrpxml"), "x");
        File outside = Files.createTempFile("report", ".jrpxml").toFile();
        // A folder under reports is removed with its nested files and true is returned; a file
        // elsewhere is refused with false and left for the test to delete.
        assertTrue(sdu.clearReportCache(reports));
        assertFalse(reports.exists());
        assertFalse(sdu.clearReportCache(outside));
        assertTrue(outside.delete());

        // When the helpdesk's mail fetching schedule last ran.
        MDHThreadLocal.setHelpdeskId(900000000L + (System.nanoTime() % 1000000));
        assertNull(sdu.getLastMailFetchedTime());
        // The schedule is found by the name MailFetchingSchedule_ followed by the helpdesk id, and
        // its task's EXECUTION_START_TIME is what comes back.
        long schedule = Rows.sql("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "MailFetchingSchedule_" + MDHThreadLocal.getHelpdesk());
        try {
            Rows.sql("INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS, EXECUTION_START_TIME) VALUES (?, 4, ?)", schedule, new Timestamp(started));
            assertEquals(started, sdu.getLastMailFetchedTime().getTime());
        } finally {
            Rows.sql("DELETE FROM Schedule WHERE SCHEDULE_ID = ?", schedule);
        }
    }

    @Test
    void aBuildMismatchOrAFailedUpgradeStopsTheServer() throws Exception {
        String build = SDDataManager.getInstance().getBuildNumber();
        File failure = new File(sdu.getServerHomeDir() + "startupfailure.txt");
        // Scheduler's private engine field is read by reflection to learn whether it was running,
        // since a mismatch clears it, and the finally block restarts it only in that case.
        Field engine = Scheduler.class.getDeclaredField("engine");
        engine.setAccessible(true);
        boolean engineRunning = engine.get(Scheduler.getInstance()) != null;
        try {
            // The first start stores the build of conf/BuildInfo.xml; the same build is the latest.
            assertTrue(sdu.isLatestBuild());
            assertEquals(build, Rows.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'BuildNumber' AND PARAMETER = 'NEW_BUILD_NO'"));
            // Matching build numbers pass without an exception.
            sdu.checkForBuildNumberMisMatch();

            // A stored build of 1 differs from the running one, so the check writes the shutdown
            // message to startupfailure.txt, clears the scheduler engine and throws.
            withSetting("BuildNumber", "NEW_BUILD_NO", "1", () -> {
                assertFalse(sdu.isLatestBuild());
                assertThrows(IllegalStateException.class, () -> sdu.checkForBuildNumberMisMatch());
                assertEquals("SERVER SHUTDOWN - The build number in GlobalConfig and build xml does not match", Files.readString(failure.toPath()));
                assertNull(engine.get(Scheduler.getInstance()));
            });
            // An upgrade that left the old build number equal to the new one failed.
            withSetting("BuildNumber", "OLD_BUILD_NO", build, () -> {
                assertThrows(IllegalStateException.class, () -> sdu.checkGlobalConfigOldAndNewBuildNumber());
                assertEquals("SERVER SHUTDOWN - Previous Upgrade Failed and hence stopping the application", Files.readString(failure.toPath()));
            });
        } finally {
            // The marker file written by the failing checks is removed whether or not they passed.
            failure.delete();
            if (engineRunning) {
                Scheduler.getInstance().start();
            }
        }
    }

    @Test
    void theUnregisteredLicenceGatesTheModules() throws Exception {
        assertEquals("Standard", sdu.getLicenseType());
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", sdu.getProductName());
        // The unregistered licence is neither an MSP nor an SCP licence in any of its forms.
        assertFalse(ServiceDeskUtil.isMSPLicense() || ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.isSCPGlobalTechCountLicense());
        assertTrue(sdu.isServiceDeskBuild());
        assertFalse(sdu.isAssetBuild() || sdu.isMSPBuild() || sdu.IsSasBuild());
        assertTrue(sdu.getLicenseProperties().isEmpty());

        // Standard edition: always on, left out, or on only with a licence that has the module (none here).
        for (String module : List.of("Requests", "Solutions", "Reports", "Dashboard")) {
            assertTrue(sdu.isModuleEnabled(module), module);
        }
        for (String module : List.of("Assets", "Purchase", "Contracts", "RemoteDesktop", "CMDBModule", "Space",
                "ChangeModule", "ProblemModule", "ServiceCatalog", "Fos", "Projects", "Custom_Modules", "Associations")) {
            assertFalse(sdu.isModuleEnabled(module), module);
        }
        assertFalse(sdu.checkModuleInLicense("ChangeModule"));
        assertFalse(sdu.isITILEnabled());
        assertFalse(sdu.isSCPModuleEnabled("Chat"));
        assertTrue(sdu.isSCPModuleEnabled("Requests"));

        // CMDB needs the module and the permission; behind the gate, the permission is the user's role.
        long userId = Rows.user(Rows.unique("cmdb"), "EnableCMDB");
        sdu.loadTechCredentials(userId, (String) Rows.value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId));
        // The role alone is not enough: without the module in the licence, CMDB stays off.
        assertFalse(sdu.isCMDBEnabled(List.of("EnableCMDB")));
        assertEquals(HdSDAuthorizationUtil.class, ServiceDeskUtil.getSDAuthorizationUtil().getClass());
        // The permission check answers from the loaded user's role, granting EnableCMDB and
        // refusing SDAdmin.
        assertTrue(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(null, "EnableCMDB"));
        assertFalse(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(null, "SDAdmin"));
    }

    @Test
    void settingsAreReadFromGlobalConfigAndWritten() throws Exception {
        // Each setter stores "true" only for exactly "true"; each getter reads any case.
        for (String[] option : new String[][] {{"RequesterFeatures", "CloseOption"}, {"RequestFeatures", "StopTimer"}, {"RequestFeatures", "ShowApprovalTab"}}) {
            withSetting(option[0], option[1], "false", () -> {
                set(option[1], "true");
                assertEquals("true", get(option[1]));
                set(option[1], "TRUE");
                assertEquals("false", get(option[1]));
                set(option[1], null);
                assertEquals("false", get(option[1]));
            });
        }
        withSetting("StopTimer", "StopTimerStatus", "1", () -> {
            sdu.setStopTimerStatus(3L);
            assertEquals(3L, sdu.getStopTimerStatus());
        });

        // Admin writes add the setting or change it; the readers see the new value.
        String category = Rows.unique("Test");
        try {
            ServiceDeskUtil.addOrUpdateGlobalConfig(category, "Flag", "true");
            // The category is given in upper case and the parameter in lower case, yet the stored
            // "true" is found and read as true.
            assertTrue(sdu.getGlobalConfigParamValueAsBooleanLiteral(category.toUpperCase(), "flag"));
            ServiceDeskUtil.addOrUpdateGlobalConfig(category, "Flag", "no");
            assertEquals("no", sdu.getGlobalConfigParamValue(category, "Flag"));
            assertFalse(sdu.getGlobalConfigParamValueAsBooleanLiteral(category, "Flag"));
            // The GlobalConfig cache already holds the updated value after the write.
            assertEquals("no", sdu.getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)));
        } finally {
            Rows.sql("DELETE FROM GlobalConfig WHERE CATEGORY = ?", category);
        }
        withSetting("ApprovalAction", "MandateApprovalComments", "false", () -> {
            sdu.setMandateApprovalComments(true);
            assertTrue(sdu.isMandateApprovalComments());
        });
        withSetting("CONFIGURED_WEEK_START_DAY", "WEEK_START_DAY", "2", () -> assertEquals("2", sdu.getWeekStartDay()));
        assertThrows(Exception.class, () -> sdu.toggleDefaultCredentialBanner(true, true, null));
        // The Zoom access token is saved so it can be put back; a null token means not configured,
        // while any value means configured.
        Object token = Rows.value("SELECT PARAMVALUE FROM ZoomIntegration WHERE PARAMETER = 'access_token'");
        try {
            Rows.sql("UPDATE ZoomIntegration SET PARAMVALUE = NULL WHERE PARAMETER = 'access_token'");
            assertFalse(sdu.isZoomConfigured());
            Rows.sql("UPDATE ZoomIntegration SET PARAMVALUE = 'token-1' WHERE PARAMETER = 'access_token'");
            assertTrue(sdu.isZoomConfigured());
        } finally {
            Rows.sql("UPDATE ZoomIntegration SET PARAMVALUE = ? WHERE PARAMETER = 'access_token'", token);
        }

        // The login details shown on the login screen, hidden by the administrator.
        withSetting("LoginInfo", "Show_LoginInfo_In_LoginScreen", "true", () -> {
            assertTrue(sdu.getShowLoginInfo());
            // Hiding returns "success" and turns the stored setting off, which the next read
            // shows.
            assertEquals("success", sdu.hideLoginDetails());
            assertFalse(sdu.getShowLoginInfo());
        });
        // Without the setting the login details are not shown.
        Object shown = Rows.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'LoginInfo' AND PARAMETER = 'Show_LoginInfo_In_LoginScreen'");
        Rows.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'LoginInfo' AND PARAMETER = 'Show_LoginInfo_In_LoginScreen'");
        try {
            assertFalse(sdu.getShowLoginInfo());
        } finally {
            Rows.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LoginInfo', 'Show_LoginInfo_In_LoginScreen', ?)", shown);
        }

        // The requester home page: the selected page of the builder, disabled until the builder is on.
        MDHThreadLocal.setHelpdeskId(900000000L + (System.nanoTime() % 1000000));
        long page = Rows.sql("INSERT INTO CreatorDashboard (ISSELECTED) VALUES (TRUE)");
        try {
            JSONObject home = sdu.getZCRequesterHomepageSettings();
            // The three values are joined into one string: the inserted page's id, not enabled,
            // header needed.
            assertEquals(page + " false true", home.getLong("PAGE_ID") + " " + home.getBoolean("IS_ENABLED") + " " + home.getBoolean("NEED_HEADER"));
        } finally {
            Rows.sql("DELETE FROM CreatorDashboard WHERE ID = ?", page);
        }
    }

    @Test
    void theDirectoryUsersPasswordIsRandomOrPredefined() throws Exception {
        // The LA_PASS row's PARAMETER and PARAMVALUE are saved and restored in finally; PARAMETER
        // holds the mode, set to RANDOM here.
        Object[] before = {Rows.value("SELECT PARAMETER FROM GlobalConfig WHERE CATEGORY = 'LA_PASS'"), Rows.value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'LA_PASS'")};
        long since = System.currentTimeMillis();
        try {
            Rows.sql("UPDATE GlobalConfig SET PARAMETER = 'RANDOM', PARAMVALUE = 'true' WHERE CATEGORY = 'LA_PASS'");
            // The administrator sets a predefined password, sent encrypted with the server's public key.
            JSONObject saved = sdu.getUpdateLocalAuthPass(form("false", encrypt("Secret-Pass-1")));
            assertEquals("Success The local authentication password has been updated.", saved.getString("status") + " " + saved.getString("message"));
            assertFalse(sdu.isRandomPasswordEnabled());
            assertEquals("Secret-Pass-1", sdu.getUserPassword());
            // Both the system log entry and the admin audit row are counted only from the time
            // this test began.
            assertEquals(1L, Rows.value("SELECT COUNT(*) FROM SystemLog WHERE LOGTIME >= ? AND MESSAGE = 'Random password changed to Predefined'", since));
            assertEquals(1L, Rows.value("SELECT COUNT(*) FROM AdminAuditHistory WHERE AUDITTIME >= ? AND DIFF LIKE '%predefined_password%'", since));

            // Refused: too short for the password policy, empty; nothing asked for.
            assertEquals("Warning The password must have at least 8 characters.", text(sdu.getUpdateLocalAuthPass(form("false", encrypt("abc")))));
            // An empty value is refused before any decryption, and that answer's status is the
            // lower-case "warning".
            assertEquals("warning The predefined password cannot be empty.", text(sdu.getUpdateLocalAuthPass(form("false", ""))));
            // With both parameters absent there is nothing to change, and the earlier password
            // stays in place.
            assertEquals("Info There are no changes to save.", text(sdu.getUpdateLocalAuthPass(form(null, null))));
            assertEquals("Secret-Pass-1", sdu.getUserPassword());

            // Back to a random password, a new one each time.
            assertEquals("Success", sdu.getUpdateLocalAuthPass(form("true", null)).getString("status"));
            assertTrue(sdu.isRandomPasswordEnabled());
            // In random mode each read produces a new 36-character password, so two calls differ.
            assertEquals(36, sdu.getUserPassword().length());
            assertFalse(sdu.getUserPassword().equals(sdu.getUserPassword()));
        } finally {
            Rows.sql("UPDATE GlobalConfig SET PARAMETER = ?, PARAMVALUE = ? WHERE CATEGORY = 'LA_PASS'", before[0], before[1]);
        }
    }

    static String text(JSONObject answer) {
        return answer.getString("status") + " " + answer.getString("message");
    }

    /** The settings form: randomPass and preDefinedPassValue. */
    static HttpServletRequest form(String randomPass, String preDefined) {
        Map<String, String> params = new HashMap<>();
        params.put("randomPass", randomPass);
        params.put("preDefinedPassValue", preDefined);
        return WebAppServer.request(params, new HashMap<>());
    }

    /**
     * RSA with PKCS#1 padding under the server's Base64 X.509 public key; the ciphertext is
     * Base64-encoded again so it fits in a form parameter.
     */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(com.calvodex.servicedesk.security.SecurityUtil.getInstance().getPublicKey()))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Option names map to setter and getter pairs; any name other than the first two falls to the
     * ShowApprovalTab methods.
     */
    static void set(String option, String value) throws Exception {
        switch (option) {
            case "CloseOption": sdu.setReqCloseOption(value); break;
            case "StopTimer": sdu.setStopTimer(value); break;
            default: sdu.setShowApprovalTab(value);
        }
    }

    static String get(String option) throws Exception {
        switch (option) {
            case "CloseOption": return sdu.getReqCloseOption();
            case "StopTimer": return sdu.getStopTimer();
            default: return sdu.getShowApprovalTab();
        }
    }

    @Test
    void logosFollowTheBrandingSettings() throws Exception {
        // A dynamic proxy stands in for the request, answering only getCookies, with
        // limg=userDefined and cli=7; every other method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getCookies".equals(method.getName()) ? new Cookie[] {new Cookie("limg", "userDefined"), new Cookie("cli", "7")} : null);
        withSetting("SetLoglogo", "LogLogo", "Default", () -> {
            assertEquals("Default", sdu.showLogo("SetLoglogo", "LogLogo"));
            // With the Default login logo the fixed custom login path is used; UserDefined
            // switches both the login logo URL and the logo location to the custom image.
            assertEquals("/custom/login/log-logo.png", sdu.getLoginLogoUrl(request));
        });
        withSetting("SetLoglogo", "LogLogo", "UserDefined", () -> {
            assertEquals("/custom/customimages/Custom_LoginLogo.gif", sdu.getLoginLogoUrl(request));
            assertEquals("/custom/customimages/Custom_LoginLogo.gif", sdu.getLogoLocation(request, null, null, null));
        });
        withSetting("SetHeadLogo", "HeadLogo", "Default", () -> assertEquals("/images/default-logo.png", sdu.getHeadLogoUrl(request)));
        // The user-defined head logo URL ends with ?digits, as the pattern requires.
        withSetting("SetHeadLogo", "HeadLogo", "UserDefined", () -> assertTrue(sdu.getHeadLogoUrl(request).matches("/custom/customimages/Custom_HeadLogo\\.gif\\?\\d+")));
        assertEquals("7", sdu.getCookie(request, "cli").getValue());
        // Cookie names are matched with exact case, so CLI finds nothing.
        assertNull(sdu.getCookie(request, "CLI"));
    }

    @Test
    void theMailSendOptionTurnsTheTemplatesToHtmlAndBack() throws Exception {
        // The contract notification template is saved first, so switching to HTML and back can be
        // compared with the original.
        String contract = "SELECT CONTENT FROM NotificationContent WHERE NOTIFICATIONTYPE = 'Contract_Notification'";
        Object plain = Rows.value(contract);
        try {
            sdu.setMailSendOptionForNotification("HTML");
            assertTrue(sdu.isHtmlEnabledForNotification());
            // In HTML mode, line breaks in the template appear as the escaped tag &lt;br&gt;.
            assertTrue(Rows.value(contract).toString().contains("&lt;br&gt;"));
        } finally {
            sdu.setMailSendOptionForNotification("PLAIN");
        }
        assertFalse(sdu.isHtmlEnabledForNotification());
        // Switching back to PLAIN restores exactly the content saved before.
        assertEquals(plain, Rows.value(contract));
    }

    @Test
    void theProgramsStartRecordsTheStartTime() throws Exception {
        long before = System.currentTimeMillis();
        // Starting the web application records the start time, so after an immediate stop it is no
        // earlier than the time taken just before.
        new WebAppServer().start().server.stop();
        assertTrue(sdu.getServerStartTime() >= before);
    }
}
