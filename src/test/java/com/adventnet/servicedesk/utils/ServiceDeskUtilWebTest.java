package com.adventnet.servicedesk.utils;

import static com.adventnet.servicedesk.utils.ServiceDeskUtilRecordsTest.exec;
import static com.adventnet.servicedesk.utils.ServiceDeskUtilRecordsTest.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calls made on a request of a logged-in user (thread and session as the security and encoding
 * filters set them): U11 messages and errors, U15 service/impact admin, U16 session cache and
 * preferences, U19 UI bootstrap JSON, U20 one-time keys and sessions.
 */
class ServiceDeskUtilWebTest {

    interface Call {
        Object apply(HttpServletRequest request) throws Exception;
    }

    static final String TAG = "sdubw" + System.nanoTime();
    static volatile Call call;
    static volatile Object result;
    static volatile Throwable failure;
    static WebAppServer web;
    static String admin;
    static String guest;
    static ServiceDeskUtil sdu;

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        web = new WebAppServer();
        // Runs the test's call on the request, after the webapp's filters.
        web.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                try {
                    result = call.apply(req);
                    failure = null;
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    MDHThreadLocal.setHelpdeskId(1L);
                }
            }
        }), "/sdutilb/*");
        web.start();
        admin = web.login("administrator", "administrator");
        guest = web.login("guest", "guest");
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
        exec("DELETE FROM PriorityMatrix WHERE URGENCYID IN (SELECT URGENCYID FROM UrgencyDefinition WHERE NAME = ?)", TAG);
        exec("DELETE FROM UrgencyDefinition WHERE NAME = ?", TAG);
        exec("DELETE FROM ImpactDefinition WHERE NAME LIKE ?", TAG + "%");
        exec("DELETE FROM ServiceDefinition WHERE NAME LIKE ?", TAG + "%");
        exec("DELETE FROM AdminAuditHistory WHERE ENTITY = 'impact' AND CURRENTVALUE LIKE ?", "%" + TAG + "%");
        exec("DELETE FROM ACUserPreference WHERE PREFNAME LIKE ?", TAG + "%");
        exec("DELETE FROM AaaAccSession WHERE OPENTIME = -7");
    }

    /** The call's answer on a request of the session (query: its parameters). */
    static Object run(String session, String query, Call c) throws Exception {
        call = c;
        assertEquals(200, web.status("/sdutilb/x?" + query, session));
        if (failure instanceof Error) {
            throw (Error) failure;
        } else if (failure != null) {
            throw (Exception) failure;
        }
        return result;
    }

    @Test
    void messagesI18nAndErrors() throws Exception {
        Object[] messages = (Object[]) run(admin, "", req -> {
            ServiceDeskUtil.addSuccessMessage(req, "saved");
            ServiceDeskUtil.addInfoMessage(req, "note");
            ServiceDeskUtil.addWarningMessage(req, "careful");
            ServiceDeskUtil.addFailureMessage(req, "broken", true);
            ServiceDeskUtil.addFailureMessageToSession(req, "lost", false);
            return new Object[] {req.getAttribute("operation_success"), req.getAttribute("operation_info"), req.getAttribute("operation_warning"),
                req.getAttribute("operation_failed"), req.getSession().getAttribute("operation_failed_1")};
        });
        assertEquals("Success:saved", messages[0]);
        assertEquals("Information:note", messages[1]);
        assertEquals("Warning:careful", messages[2]);
        assertTrue(((String) messages[3]).matches("Failure:broken<br><br> Error code: [0-9,]+"), (String) messages[3]);
        assertEquals("Failure:lost", messages[4]);

        // A framework error: its own text when the table names it, else the default with the error's message and a reference.
        Object[] handled = (Object[]) run(admin, "", req -> {
            Object[] out = new Object[3];
            Hashtable table = new Hashtable();
            table.put("ER_NO_DATA_EXISTS", "Nothing to show");
            sdu.handleException(1001, req, table);
            out[0] = req.getAttribute("operation_failed");
            table.clear();
            table.put("Default_Message", "Could not save");
            sdu.handleException(1001, req, table);
            out[1] = req.getAttribute("operation_failed");
            req.removeAttribute("operation_failed");
            sdu.handleException(1001, req, new Hashtable());
            out[2] = req.getAttribute("operation_failed");
            return out;
        });
        assertEquals("Failure:Nothing to show", handled[0]);
        assertTrue(((String) handled[1]).startsWith("Failure:Could not save : No data exists.<br><br> Error code: "), (String) handled[1]);
        assertNull(handled[2]);

        assertEquals("Success:", sdu.getI18nMessage("sdp.success"));
        assertNull(sdu.getI18nMessage("no.such.key"));
        assertEquals("Error code: 7", run(admin, "", req -> sdu.getI18nMessageUserLocale("sdp.error", new Object[] {7})));
        assertEquals("No data exists.", sdu.getAdventNetErrorMsg(1001));
        assertEquals("ER_NO_DATA_EXISTS", sdu.getAdventNetErrorString(1001));
        assertEquals(1001, sdu.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));

        UserTransaction tx = ResourcesUtil.getInstance().getUserTransaction();
        tx.begin();
        ServiceDeskUtil.rollback("test");
        assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());
        ServiceDeskUtil.rollback("none active");
        assertEquals("Hi there\n\nx <y>", sdu.getHTMLStrippedValue("<p>Hi&nbsp;there</p><br>x &lt;y&gt;"));
        assertEquals("&lt;a&amp;b&gt;", sdu.replaceSPLChar("<a&b>"));
    }

    @Test
    void serviceAndImpactAdministration() throws Exception {
        DataObject added = (DataObject) run(admin, "NAME=" + TAG + "i&DESCRIPTION=first", req -> sdu.addAdminConfiguration("impact", req));
        Long impact = (Long) added.getFirstValue("ImpactDefinition", "IMPACTID");
        assertEquals(TAG + "i|first|false", one("SELECT NAME||'|'||DESCRIPTION||'|'||ISDELETED FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        assertEquals(2L, one("SELECT USERID FROM AdminAuditHistory WHERE ENTITY = 'impact' AND ENTITYID = ? AND OPERATION = 'add'", impact));
        assertEquals(TAG + "i", ServiceDeskUtil.getImpactHash().get(impact));
        HashMap form = sdu.editAdminConfiguration("impact", impact.toString(), new SDResourceBundle(Locale.US));
        assertEquals("first", form.get("DESCRIPTION"));
        assertEquals("Impact details", form.get("DISPLAYNAME"));

        run(admin, "NAME=" + TAG + "i&DESCRIPTION=second", req -> sdu.updateAdminConfiguration("impact", impact.toString(), req));
        assertEquals("second", one("SELECT DESCRIPTION FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        assertTrue(((String) one("SELECT DIFF FROM AdminAuditHistory WHERE ENTITY = 'impact' AND ENTITYID = ? AND OPERATION = 'edit'", impact)).contains("ImpactDefinition.DESCRIPTION"));
        assertThrows(Exception.class, () -> run(admin, "NAME=x", req -> sdu.updateAdminConfiguration("impact", "-1", req)));

        DataObject service = (DataObject) run(admin, "NAME=" + TAG + "s&DESCRIPTION=mail", req -> {
            req.setAttribute("CIID", 99L);
            return sdu.addAdminConfiguration("service", req);
        });
        Long serviceId = (Long) service.getFirstValue("ServiceDefinition", "SERVICEID");
        assertEquals(99L, one("SELECT CIID FROM ServiceDefinition WHERE SERVICEID = ?", serviceId));

        // An impact the priority matrix uses is only marked deleted, and leaves the matrix; an unused record goes.
        Long urgency = (Long) one("INSERT INTO UrgencyDefinition (NAME) VALUES (?) RETURNING URGENCYID", TAG);
        exec("INSERT INTO PriorityMatrix (URGENCYID, IMPACTID) VALUES (?, ?)", urgency, impact);
        sdu.deleteBulkAdminConfiguration(new String[] {impact.toString()}, "impact");
        assertEquals(Boolean.TRUE, one("SELECT ISDELETED FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        assertEquals(0L, one("SELECT COUNT(*) FROM PriorityMatrix WHERE IMPACTID = ?", impact));
        assertFalse(ServiceDeskUtil.getImpactHash().containsKey(impact));
        sdu.deleteBulkAdminConfiguration(new String[] {serviceId.toString()}, "service");
        assertEquals(0L, one("SELECT COUNT(*) FROM ServiceDefinition WHERE SERVICEID = ?", serviceId));
    }

    @Test
    void sessionCacheAndPreferencesPerHelpdesk() throws Exception {
        run(admin, "", req -> {
            sdu.setToLocalCache(TAG, "one", req);
            sdu.setUserPreference(req, TAG + "view", "list");
            sdu.setUserPreference(req, TAG + "none", null);
            MDHThreadLocal.setHelpdeskId(5L);
            sdu.setToLocalCache(TAG, "five", req);
            sdu.setUserPreference(req, TAG + "view", "grid");
            return null;
        });
        Object[] read = (Object[]) run(admin, "", req -> {
            Object[] out = {sdu.getFromLocalCache(TAG, req), sdu.getUserPreference(req, TAG + "view"), null, null, null};
            MDHThreadLocal.setHelpdeskId(5L);
            out[2] = sdu.getFromLocalCache(TAG, req);
            out[3] = sdu.getUserPreference(req, TAG + "view");
            sdu.clearFromLocalCache(TAG, req);
            out[4] = sdu.getFromLocalCache(TAG, req);
            return out;
        });
        assertEquals("one", read[0]);
        assertEquals("list", read[1]);
        assertEquals("five", read[2]);
        assertEquals("grid", read[3]);
        assertNull(read[4]);
        assertEquals("one", run(admin, "", req -> sdu.getFromLocalCache(TAG, req)));
        assertNull(run(guest, "", req -> sdu.getFromLocalCache(TAG, req)));
        assertEquals("list", one("SELECT VALUE FROM ACUserPreference WHERE ACCOUNT_ID = 2 AND PREFNAME = ?", TAG + "view"));
        assertEquals("grid", one("SELECT VALUE FROM ACUserPreference WHERE ACCOUNT_ID = 2 AND PREFNAME = ?", TAG + "view-5"));
        assertNull(sdu.getUserPreference(2L, TAG + "none"));
        assertNull(run(guest, "", req -> sdu.getUserPreference(req, TAG + "view")));

        sdu.removeUserPreference(TAG + "view", "list");
        assertEquals(0L, one("SELECT COUNT(*) FROM ACUserPreference WHERE PREFNAME = ?", TAG + "view"));
        assertNull(sdu.getUserPreference(2L, TAG + "view"));
    }

    @Test
    void uiBootstrapJson() throws Exception {
        JSONObject app = (JSONObject) run(admin, "", req -> {
            JSONObject first = sdu.getSDPDetails(req);
            assertSame(first, sdu.getSDPDetails(req));
            return first;
        });
        assertEquals(SDDataManager.getInstance().getBuildNumber(), app.get("BUILD_NUMBER"));
        assertTrue(app.getBoolean("IS_SDP"));
        // The unregistered licence: no MSP or SCP edition.
        assertFalse(app.getBoolean("IS_MSP"));
        assertFalse(app.getBoolean("IS_SCP"));
        assertEquals(1L, app.getLong("PORTAL_ID"));
        assertEquals("Roboto, Arial", app.getJSONObject("themes").get("FONT_FAMILY"));
        assertEquals("name", app.getJSONObject("CLIENT_CONF").getJSONArray("user_search_options").get(0));
        assertEquals(0L, app.getLong("MAX_CUSTOM_HELPDESK_COUNT"));
        // Built to the end, not stopped by an error.
        assertTrue(app.has("IS_FIPS_MODE"), app.toString());

        JSONObject user = (JSONObject) run(admin, "", sdu::getSDPObject);
        assertEquals(2L, user.getLong("LOGGEDIN_USERID"));
        assertEquals("administrator", user.get("LOGINNAME"));
        assertEquals("Technician", user.get("USERTYPE"));
        assertEquals(2L, user.getLong("ACCOUNT_ID"));
        assertTrue(user.getJSONArray("ROLES").toList().contains("SDAdmin"));
        assertEquals(0, user.getInt("pending_approvals_count"));
        assertTrue(user.has("whatsnew_tours"), user.toString());
        JSONObject requester = (JSONObject) run(guest, "", sdu::getSDPObject);
        assertEquals("Requester", requester.get("USERTYPE"));
        assertEquals(0, requester.getJSONArray("ROLES").length());
        assertTrue(requester.has("isOperational"), requester.toString());

        List<String> tabs = tabIds((JSONArray) run(admin, "", req -> sdu.getModulesJson(req, false)));
        assertEquals("home", tabs.get(0));
        assertTrue(tabs.contains("admin") && tabs.contains("support") && tabs.contains("reports"), tabs.toString());
        assertFalse(tabIds((JSONArray) run(admin, "", req -> sdu.getModulesJson(req, true))).contains("reports"));
        JSONArray requesterTabs = (JSONArray) run(guest, "", req -> sdu.getModulesJson(req, false));
        assertEquals("[{\"i18n_key\":\"sdp.header.home\",\"id\":\"home\",\"url\":\"/HomePage.do\"}]", requesterTabs.toString());
        assertEquals("/HomePage.do?view_type=my_view", ((JSONArray) run(admin, "", req -> sdu.getModulesJson(req, false))).getJSONObject(0).get("url"));
    }

    static List<String> tabIds(JSONArray tabs) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tabs.length(); i++) {
            ids.add(tabs.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    void oneTimeKeysAndSessions() throws Exception {
        Double key = Math.random();
        String module = TAG + "export";
        assertFalse(sdu.checkAuthorizationKey(key, module, false));
        // The key as its issuer caches it, for its module.
        com.adventnet.servicedesk.util.CacheUtil.addToLRUCache("ONE_TIME_AUTH_KEY_" + module, key, module, null);
        assertFalse(sdu.checkAuthorizationKey(key, TAG + "other", false));
        assertFalse(sdu.checkAuthorizationKey(null, module, false));
        assertTrue(sdu.checkAuthorizationKey(key, module, false));
        assertTrue(sdu.checkAuthorizationKey(key, module, true));
        assertFalse(sdu.checkAuthorizationKey(key, module, true));
        com.adventnet.servicedesk.util.CacheUtil.addToLRUCache("ONE_TIME_AUTH_KEY_" + module, key, module, null);
        sdu.removeAuthorizationKey(key, module);
        assertFalse(sdu.checkAuthorizationKey(key, module, false));

        Long inactive = (Long) one("INSERT INTO AaaAccSession (ACCOUNT_ID, OPENTIME, STATUS) VALUES (3, -7, 'INACTIVE') RETURNING SESSION_ID");
        Long active = (Long) one("INSERT INTO AaaAccSession (ACCOUNT_ID, OPENTIME, STATUS) VALUES (3, -7, 'ACTIVE') RETURNING SESSION_ID");
        exec("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (?, ?), (?, ?)", inactive, TAG + "old", active, TAG + "live");
        List<String> ids = sdu.getAllInactiveSessionIDs();
        assertTrue(ids.contains(TAG + "old") && !ids.contains(TAG + "live"), ids.toString());
        sdu.removeSession(TAG + "old");
        assertEquals(0L, one("SELECT COUNT(*) FROM AaaAccHttpSession WHERE SSO_ID = ?", TAG + "old"));
        assertEquals(1L, one("SELECT COUNT(*) FROM AaaAccHttpSession WHERE SSO_ID = ?", TAG + "live"));

        // Logging a session out closes its notification channel.
        assertEquals(200, web.status("/servlet/NotificationServlet", admin));
        assertTrue(NotificationUtil.getInstance().isUserLoggedIn("2"));
        String sessionId = (String) run(admin, "", req -> req.getSession().getId());
        sdu.logOutUserFromSession(sessionId, "2");
        assertFalse(NotificationUtil.getInstance().isUserLoggedIn("2"));
    }
}
