/*
 * Drives the login form of a running web app over raw sockets, so each request can come from a
 * chosen loopback address. It checks local, remember-me, one-time-password, LDAP and Active
 * Directory logins, bad-login counting, captcha, account locks and their notices, concurrent-login
 * blocking, the form token and last-login notices. Every test makes fresh users whose names end in
 * RUN, built straight in the database by createUser, and turns settings on only inside withSetting
 * blocks. login fetches the form for its session cookie and token, then posts it; loggedIn probes
 * that session, while the database and the captcha cache are read directly.
 */
package com.adventnet.servicedesk.authentication.internal;

import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static com.calvodex.servicedesk.Rows.withSetting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.MailSettings;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.WebAppServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The login jobs through the login entry (j_security_check) of the webapp. */
class LoginJobsTest {

    static WebAppServer web;
    /** The directory (LDAP and Active Directory) of the logins, without schema checks so that AD attributes are taken. */
    static InMemoryDirectoryServer directory;
    /**
     * A base-36 form of the clock, appended to every user and domain name so runs against the same
     * database do not meet earlier rows.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeAll
    static void start() throws Exception {
        web = new WebAppServer().start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        // The base entry must exist before the tests add their uid= and cn= entries beneath it.
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
        directory.shutDown(true);
    }

    /** Sends a request from the local address from; answers the raw response. */
    static String send(String from, String method, String path, String cookies, String body) throws IOException {
        // Binding the local side to from makes the server see that client address, which is how
        // the per-address lock and concurrent-login tests tell two clients apart.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), web.port(), InetAddress.getByName(from), 0)) {
            // HTTP/1.0 makes the server close the connection after one response, which is what
            // lets readAllBytes return. Content-Length counts chars, which equals bytes here
            // because the bodies are ASCII.
            String request = method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n" + (cookies == null ? "" : "Cookie: " + cookies + "\r\n")
                    + (body == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String body(String response) {
        // Drops the headers: everything after the first blank line.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    static int status(String response) {
        // Takes the three digits after the status line's 9-character prefix, e.g. "HTTP/1.1 302
        // Found" gives 302.
        return Integer.parseInt(response.substring(9, 12));
    }

    static String cookie(String response, String name) {
        // Answers "name=value" from the first matching Set-Cookie, ready for a Cookie header, or
        // null when the response sets none.
        Matcher m = Pattern.compile("Set-Cookie: (" + name + "=[^;]*)").matcher(response);
        return m.find() ? m.group(1) : null;
    }

    /** Posts the login form, from the address from, in a fresh session with the extra cookies; answers [session cookie, response]. */
    static String[] login(String from, String user, String password, String extra, String cookies) throws IOException {
        // The GET opens a new session and renders the form with its token; cookies lets a
        // remember-me cookie ride along.
        String form = send(from, "GET", "/j_security_check", cookies, null);
        String session = cookie(form, "JSESSIONID");
        Matcher token = Pattern.compile("name=\"sdplogincsrfparam\" value=\"([^\"]+)\"").matcher(form);
        assertTrue(token.find(), form);
        // extra is appended as is, so callers pass it starting with & and already encoded.
        String body = "j_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&j_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)
                + "&sdplogincsrfparam=" + token.group(1) + extra;
        // The session answered is the one from the GET; callers read cookies the POST sets with
        // cookie.
        return new String[]{session, send(from, "POST", "/j_security_check", session + (cookies == null ? "" : "; " + cookies), body)};
    }

    /** Whether the session passes the security filter (an anonymous request is sent to the login page). */
    static boolean loggedIn(String session) throws IOException {
        // Nope.cc lies behind the filter, which redirects an anonymous session with 302. Any other
        // status, even an error, means the session got through.
        return status(send("127.0.0.1", "GET", "/STATE_ID/1/Nope.cc", session, null)) != 302;
    }

    /** A local user of the help desk with the password (SHA-256 of it), its login in the domain and an e-mail address; answers its user id. */
    static long createUser(String name, String domain, String password) throws Exception {
        // One statement of data-modifying CTEs creates the user, its status, the help-desk user,
        // contact, login, account, hex SHA-256 password with empty salt and password status.
        // Parameters in order: name as first name, name as e-mail local part, name as login,
        // domain, password.
        return (Long) value("WITH u AS (INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 0) RETURNING USER_ID),"
                + " s AS (INSERT INTO AaaUserStatus (USER_ID) SELECT USER_ID FROM u),"
                + " d AS (INSERT INTO SDUser (USERID) SELECT USER_ID FROM u),"
                + " c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (? || '@example.com') RETURNING CONTACTINFO_ID),"
                + " uc AS (INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT USER_ID, CONTACTINFO_ID FROM u, c),"
                + " l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, ?, ? FROM u RETURNING LOGIN_ID),"
                + " a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) SELECT LOGIN_ID, SERVICE_ID FROM l, AaaService WHERE NAME = 'AdventNetServiceDesk' RETURNING ACCOUNT_ID),"
                + " p AS (INSERT INTO AaaPassword (PASSWORD, ALGORITHM, SALT) VALUES (encode(sha256(convert_to(?, 'UTF8')), 'hex'), 'SHA-256', '') RETURNING PASSWORD_ID),"
                + " ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT ACCOUNT_ID, PASSWORD_ID FROM a, p),"
                + " ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID) SELECT PASSWORD_ID FROM p)"
                + " SELECT USER_ID FROM u", name, name, name, domain, password);
    }

    /** The bad logins counted for the user from 127.0.0.1. */
    static long badLogins(String user) throws Exception {
        return ((Number) value("SELECT NUMOF_BADLOGIN FROM AaaAccBadLoginStatus b JOIN AaaAccount a ON a.ACCOUNT_ID = b.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
                + " WHERE l.NAME = ? AND b.HOST = '127.0.0.1'", user)).longValue();
    }

    @Test
    void localLoginWithRememberMe() throws Exception {
        // The administrator logs in and asks to be remembered.
        String[] admin = login("127.0.0.1", "administrator", "administrator", "&rememberMe=true", null);
        // 302 is the redirect of a successful login; a refused login answers 200 with the form
        // again.
        assertEquals(302, status(admin[1]), admin[1]);
        assertTrue(loggedIn(admin[0]));
        String remember = cookie(admin[1], "sdp_remember_me");
        assertTrue(remember != null, admin[1]);
        // A new session with the cookie logs in without the password, for the user it was given to only.
        String[] again = login("127.0.0.1", "administrator", "", "", remember);
        assertEquals(302, status(again[1]), again[1]);
        assertTrue(loggedIn(again[0]));
        String user = "jl1" + RUN;
        createUser(user, "-", "secret1");
        // The same cookie with another user name gets 200, the form, so it works only for the user
        // it was issued to.
        assertEquals(200, status(login("127.0.0.1", user, "", "", remember)[1]));
        // A wrong password is refused with the module's message, and no session is logged in.
        String[] wrong = login("127.0.0.1", user, "wrong", "", null);
        assertEquals(200, status(wrong[1]));
        assertTrue(wrong[1].contains("Invalid User Name or Password. Access denied !"), wrong[1]);
        assertTrue(!loggedIn(wrong[0]));
        assertEquals(302, status(login("127.0.0.1", user, "secret1", "", null)[1]));
        // A one-time password is no login while the licence does not allow it.
        sql("INSERT INTO LoginOTP (LOGINNAME, OTP, EXPIRYTIME) VALUES (?, '424242', ?)", user, System.currentTimeMillis() + 600000);
        assertEquals(200, status(login("127.0.0.1", user, "424242", "&OTPLogin=true", null)[1]));
        sql("DELETE FROM LoginOTP WHERE LOGINNAME = ?", user);
    }

    @Test
    void ldapLoginBySimpleBind() throws Exception {
        // A user whose entry (SDUser.USER_DN) is in the directory of an LDAPAdapter row logs in with the directory's password.
        String user = "jl2" + RUN;
        String dn = "uid=" + user + ",dc=example,dc=com";
        directory.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user, "sn: " + user, "userPassword: dir-pass");
        // The adapter's controller URL points at the in-memory directory's port; the id answered
        // becomes the user's LDAP_ID below.
        long ldapId = sql("INSERT INTO LDAPAdapter (DOMAINCONTROLLER) VALUES (?)", "ldap://127.0.0.1:" + directory.getListenPort());
        // The local password differs from dir-pass, so a 302 with dir-pass can only come from a
        // directory bind.
        sql("UPDATE SDUser SET LDAP_ID = ?, USER_DN = ? WHERE USERID = ?", ldapId, dn, createUser(user, "-", "local-" + RUN));
        withSetting("User_Login", "Enable_LDAP_Authentication", "true", () -> {
            String[] ok = login("127.0.0.1", user, "dir-pass", "", null);
            assertEquals(302, status(ok[1]), ok[1]);
            assertTrue(loggedIn(ok[0]));
            // A wrong password is refused by the directory.
            String[] wrong = login("127.0.0.1", user, "dir-wrong", "", null);
            assertEquals(200, status(wrong[1]));
            assertTrue(wrong[1].contains("Access denied"), wrong[1]);
        });
        // With LDAP authentication off the directory's password is no login.
        assertEquals(200, status(login("127.0.0.1", user, "dir-pass", "", null)[1]));
        // A user stored under a domain logs in with the domain typed in lower case.
        sql("UPDATE AaaLogin SET DOMAINNAME = ? WHERE NAME = ?", "JL2" + RUN.toUpperCase(), user);
        withSetting("User_Login", "Enable_LDAP_Authentication", "true", () -> assertEquals(302, status(login("127.0.0.1", user, "dir-pass", "&DOMAIN_NAME=jl2" + RUN, null)[1])));
    }

    @Test
    void activeDirectoryLoginWithUserImport() throws Exception {
        // The domain's controller is the directory (conf/ad-domains.conf); a user of the domain logs in with the directory's password.
        String domain = "JL" + RUN.toUpperCase();
        String known = "jl3k" + RUN;
        String unknown = "jl3u" + RUN;
        for (String user : new String[]{known, unknown}) {
            directory.add("dn: cn=" + user + ",dc=example,dc=com", "objectClass: user", "sAMAccountName: " + user, "displayName: AD " + user,
                    "mail: " + user + "@example.com", "userPassword: ad-pass");
        }
        createUser(known, domain, "local-" + RUN);
        // server.home defaults to the working directory. The domain's url and naming_context lines
        // are appended after whatever the file held.
        Path conf = Path.of(System.getProperty("server.home", "."), "conf", "ad-domains.conf");
        String before = Files.exists(conf) ? Files.readString(conf) : null;
        Files.writeString(conf, (before == null ? "" : before) + "\n" + domain + ".url=ldap://127.0.0.1:" + directory.getListenPort() + "\n" + domain + ".naming_context=dc=example,dc=com\n");
        try {
            withSetting("User_Login", "Enable_AD_Authentication", "true", () -> withSetting("Requester_Import", "Dynamic_User_Addition", "false", () -> {
                String[] ok = login("127.0.0.1", known, "ad-pass", "&DOMAIN_NAME=" + domain, null);
                assertEquals(302, status(ok[1]), ok[1]);
                assertTrue(loggedIn(ok[0]));
                // A wrong directory password for a known user gets the form back, not a login.
                assertEquals(200, status(login("127.0.0.1", known, "ad-wrong", "&DOMAIN_NAME=" + domain, null)[1]));
                // A directory user who is no user here is refused unless users are added at login; then it is imported and logged in.
                String[] refused = login("127.0.0.1", unknown, "ad-pass", "&DOMAIN_NAME=" + domain, null);
                assertTrue(refused[1].contains("Access denied"), refused[1]);
                // Import is turned on inside the block that turned it off, so the outer
                // withSetting still governs that key.
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("Dynamic_User_Addition", "Requester_Import", "true");
                assertEquals(200, status(login("127.0.0.1", unknown, "ad-wrong", "&DOMAIN_NAME=" + domain, null)[1]));
                // A failed bind while import is on must create no login row.
                assertEquals(0L, value("SELECT COUNT(*) FROM AaaLogin WHERE NAME = ?", unknown));
                String[] imported = login("127.0.0.1", unknown, "ad-pass", "&DOMAIN_NAME=" + domain.toLowerCase(), null);
                assertEquals(302, status(imported[1]), imported[1]);
                assertTrue(loggedIn(imported[0]));
                // The imported login keeps the domain as configured, upper case, though it was
                // typed lower case. Its first name comes from displayName.
                assertEquals(1L, value("SELECT COUNT(*) FROM AaaLogin l JOIN AaaUser u ON u.USER_ID = l.USER_ID WHERE l.NAME = ? AND l.DOMAINNAME = ? AND u.FIRST_NAME = ?",
                        unknown, domain, "AD " + unknown));
            }));
        } finally {
            // The file is restored exactly: deleted if the test created it, otherwise rewritten
            // with its earlier content.
            if (before == null) {
                Files.delete(conf);
            } else {
                Files.writeString(conf, before);
            }
        }
    }

    /** The captcha text the login page last showed for the user to the address (null: per user); a user reads it off the image. */
    static String captcha(long userId, String from) throws Exception {
        // The key is the user id alone for per-user locking, else id###address, e.g.
        // 42###127.0.0.1. Call it only after a response has shown the captcha, since it reads the
        // text the last page cached.
        return (String) CacheUtil.getLRUCacheAsLinkedHashMap("CAPTCHA_TEXT_CACHE").get(userId + (from == null ? "" : "###" + from));
    }

    /** Fails the login n times from the address; answers the last response. */
    static String fail(String from, String user, int n, String extra) throws IOException {
        String response = null;
        // With n of 0 the loop does not run and null is answered.
        for (int i = 0; i < n; i++) {
            response = login(from, user, "wrong", extra, null)[1];
        }
        return response;
    }

    /** Moves the user's failures back past the lock's interval, as if that time had passed. */
    static void age(String user) throws Exception {
        // UPDATEDTIME moves back by the interval plus one minute in milliseconds, so the lock has
        // surely expired; e.g. an interval of 30 gives 31 × 60000 = 1860000. The interval is read
        // from the AaaPasswordProfile row with id 2.
        sql("UPDATE AaaAccBadLoginStatus SET UPDATEDTIME = UPDATEDTIME - (SELECT (UPDATE_INTERVAL + 1) * 60000 FROM AaaPasswordProfile WHERE PASSWDPROFILE_ID = 2)"
                + " WHERE ACCOUNT_ID = (SELECT ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?)", user);
    }

    @Test
    void badLoginsAskCaptchaThenLockPerAddress() throws Exception {
        // Per client address (the default), 5 bad logins allowed: the 4th failure asks for the captcha.
        String user = "jl4" + RUN;
        long id = createUser(user, "-", "right4");
        // Three failures show no captcha; the fourth, on the next line, does.
        assertTrue(!fail("127.0.0.1", user, 3, "").contains("alt=\"captcha\""));
        assertTrue(fail("127.0.0.1", user, 1, "").contains("alt=\"captcha\""));
        // Without the captcha's text even the right password is refused; a wrong text is told; neither is counted.
        assertTrue(login("127.0.0.1", user, "right4", "", null)[1].contains("alt=\"captcha\""));
        assertTrue(fail("127.0.0.1", user, 1, "&captcha_text=nope").contains("The text does not match the image."));
        // Still 4: the right password without text and the wrong text were not counted.
        assertEquals(4, badLogins(user));
        // The 5th failure, with the captcha's text, locks the account for this address only.
        assertTrue(fail("127.0.0.1", user, 1, "&captcha_text=" + captcha(id, "127.0.0.1")).contains("The account is locked"));
        assertTrue(login("127.0.0.1", user, "right4", "", null)[1].contains("The account is locked"));
        // The other address logs in at once, so the lock is kept per address.
        assertEquals(302, status(login("127.0.0.2", user, "right4", "", null)[1]));
        // The lock ends UPDATE_INTERVAL minutes after the last failure.
        age(user);
        assertEquals(302, status(login("127.0.0.1", user, "right4", "", null)[1]));
        // Failures of a name that is no login are counted too.
        String unknown = "jl4u" + RUN;
        // A name with no login still builds up a count and gets the captcha.
        assertTrue(!fail("127.0.0.1", unknown, 3, "").contains("alt=\"captcha\""));
        assertTrue(fail("127.0.0.1", unknown, 1, "").contains("alt=\"captcha\""));
    }

    @Test
    void userBasedLockCountsEveryAddress() throws Exception {
        // Per user: the failures from every address count together, and the lock holds for every address.
        String user = "jl4b" + RUN;
        long id = createUser(user, "-", "right4");
        withSetting("SECURITY_SETTINGS", "IS_ACCOUNT_LOCK_USER_BASED", "true", () -> {
            fail("127.0.0.1", user, 2, "");
            // Two failures from each address make four, so the captcha shows on the second
            // address.
            assertTrue(fail("127.0.0.2", user, 2, "").contains("alt=\"captcha\""));
            // With user-based locking the captcha is cached without an address, hence null.
            assertTrue(fail("127.0.0.2", user, 1, "&captcha_text=" + captcha(id, null)).contains("The account is locked"));
            assertTrue(login("127.0.0.1", user, "right4", "", null)[1].contains("The account is locked"));
        });
    }

    @Test
    void lockIsToldToTechnicians() throws Exception {
        // The technicians chosen to hear of locked accounts get a mail and an in-app notification.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        // Created before the try so finally always closes it; while open it sets aside the other
        // mail servers.
        MailSettings settings = new MailSettings();
        long techId = createUser("jl5t" + RUN, "-", "tech5");
        // The technician, a user made just above, is listed to hear of locks; the row is deleted
        // in finally.
        sql("INSERT INTO NotifyLockedAccountTo (TECHNICIANID) VALUES (?)", techId);
        try {
            withSetting("SECURITY_SETTINGS", "EMAIL_NOTIFICATION", "true", () -> withSetting("SECURITY_SETTINGS", "TECHNICIAN_SPACE_NOTIFICATION", "true", () -> {
                settings.smtp("smtp", greenMail.getSmtp().getPort(), "helpdesk@example.com");
                String user = "jl5" + RUN;
                long id = createUser(user, "-", "right5");
                fail("127.0.0.1", user, 4, "");
                // Four failures only ask for the captcha, so no mail is sent before the lock.
                assertEquals(0, greenMail.getReceivedMessages().length);
                fail("127.0.0.1", user, 1, "&captcha_text=" + captcha(id, "127.0.0.1"));
                // The lock's id ties the mail's link to the in-app notice; only the row still
                // marked locked is read.
                long lockId = (Long) value("SELECT LOCK_ID FROM LockedAccountDetails d JOIN AaaAccount a ON a.ACCOUNT_ID = d.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
                        + " WHERE l.NAME = ? AND d.IS_ACCOUNT_LOCKED", user);
                MimeMessage[] mails = greenMail.getReceivedMessages();
                assertEquals(1, mails.length);
                assertEquals("jl5t" + RUN + "@example.com", mails[0].getAllRecipients()[0].toString());
                assertEquals("Account of " + user + " locked", mails[0].getSubject());
                String body = GreenMailUtil.getBody(mails[0]);
                assertTrue(body.contains("from 127.0.0.1") && body.contains("/jsp/lockeduserdetails.jsp?lockid=" + lockId), body);
                String notice = "SELECT COUNT(*) FROM DynamicNotifications n JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = n.DYNAMICNOTIFICATIONID"
                        + " WHERE n.MODULEID = ? AND n.NOTIFY_TYPE = 'account-locked' AND u.USERID = ?";
                // The notice is tied to the lock through MODULEID and sent to the technician.
                assertEquals(1L, value(notice, lockId, techId));
                // The notice goes when the account is unlocked.
                age(user);
                // A successful login after aging unlocks the account, which must remove the
                // notice.
                assertEquals(302, status(login("127.0.0.1", user, "right5", "", null)[1]));
                assertEquals(0L, value(notice, lockId, techId));
            }));
        } finally {
            sql("DELETE FROM NotifyLockedAccountTo WHERE TECHNICIANID = ?", techId);
            settings.close();
            greenMail.stop();
        }
    }

    @Test
    void concurrentLoginBlockedAndLoginPageTokenChecked() throws Exception {
        // With concurrent logins off, a user logged in from one address cannot log in from another; the same address may.
        String user = "jl6" + RUN;
        createUser(user, "-", "right6");
        withSetting("SECURITY_SETTINGS", "DISABLE_CONCURRENT_LOGIN", "true", () -> {
            assertEquals(302, status(login("127.0.0.1", user, "right6", "", null)[1]));
            String[] other = login("127.0.0.2", user, "right6", "", null);
            // The same address logs in again on the next line, so the refusal depends on the
            // address.
            assertTrue(other[1].contains("The user is already logged in from another address."), other[1]);
            assertEquals(302, status(login("127.0.0.1", user, "right6", "", null)[1]));
        });
        // With the setting off again, the second address logs in though the first session still
        // exists.
        assertEquals(302, status(login("127.0.0.2", user, "right6", "", null)[1]));
        // A login form posted without the token the page gave its session is refused, and is no bad login.
        String session = cookie(send("127.0.0.1", "GET", "/j_security_check", null, null), "JSESSIONID");
        String forged = send("127.0.0.1", "POST", "/j_security_check", session, "j_username=" + user + "&j_password=right6&sdplogincsrfparam=forged");
        assertTrue(forged.contains("Unauthorised access as the CSRF token is missing in request."), forged);
        assertTrue(!loggedIn(session));
        // No row with a positive count, so the refused post was no bad login.
        assertEquals(0L, value("SELECT COUNT(*) FROM AaaAccBadLoginStatus b JOIN AaaAccount a ON a.ACCOUNT_ID = b.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
                + " WHERE l.NAME = ? AND b.NUMOF_BADLOGIN > 0", user));
    }

    @Test
    void lastLoginIsNoticed() throws Exception {
        // With the notice on, the user's open pages are told of each failed and successful login.
        String user = "jl6n" + RUN;
        createUser(user, "-", "right6");
        withSetting("SECURITY_SETTINGS", "NOTIFY_LAST_LOGIN_DETAILS", "true", () -> {
            // The first login's session is kept to poll notices as an open page would.
            String page = login("127.0.0.1", user, "right6", "", null)[0];
            assertEquals("[]", body(send("127.0.0.1", "GET", "/servlet/NotificationServlet", page, null)));
            fail("127.0.0.1", user, 1, "");
            assertEquals(302, status(login("127.0.0.1", user, "right6", "", null)[1]));
            JSONArray notices = new JSONArray(body(send("127.0.0.1", "GET", "/servlet/NotificationServlet", page, null)));
            // Two notices in order: the failure, then the successful login's last-login details.
            assertEquals(2, notices.length(), notices.toString());
            JSONObject failed = new JSONObject(notices.getJSONObject(0).getString("content"));
            JSONObject last = new JSONObject(notices.getJSONObject(1).getString("content"));
            assertEquals("notify_last_login_time", notices.getJSONObject(1).getString("type"));
            assertTrue(failed.has("FAILED") && !failed.has("SUCCESS"), failed.toString());
            assertEquals("127.0.0.1", last.getString("HOSTNAME"), last.toString());
        });
    }

    @Test
    void captchaWithActiveDirectoryLoginOn() throws Exception {
        // With AD login on: the AD and the local login modules both check the captcha of one login, and give one verdict.
        String user = "jl4d" + RUN;
        long id = createUser(user, "-", "right4");
        withSetting("User_Login", "Enable_AD_Authentication", "true", () -> {
            // Four failures bring the captcha with AD login on as well.
            assertTrue(fail("127.0.0.1", user, 4, "").contains("alt=\"captcha\""));
            assertTrue(login("127.0.0.1", user, "right4", "&captcha_text=nope", null)[1].contains("The text does not match the image."));
            // The right password with the right text logs in, so both modules accepted the one
            // captcha.
            assertEquals(302, status(login("127.0.0.1", user, "right4", "&captcha_text=" + captcha(id, "127.0.0.1"), null)[1]));
        });
    }
}
