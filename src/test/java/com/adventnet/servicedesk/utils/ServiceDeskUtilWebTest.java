/*
 * Drives ServiceDeskUtil calls that need a servlet request, session or thread state by running
 * each lambda inside a request of an embedded web server, logged in as either the administrator or
 * the guest. Rows these tests add carry the per-run TAG prefix or are recorded in sessions, so
 * stop() can delete only them after shutting the server down. Values are read inside a request and
 * returned as an array or object, then asserted outside. A helpdesk id set on the thread in one
 * request does not carry into the next, as the cache and preference reads show.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calls made on a request of a logged-in user (thread and session as the security and encoding
 * filters set them): messages and errors, service/impact admin, session cache and
 * preferences, UI bootstrap JSON, one-time keys and sessions.
 */
class ServiceDeskUtilWebTest {

    /**
     * System.nanoTime makes the prefix differ between runs, so names cannot collide with leftovers
     * and cleanup matches only this run's rows.
     */
    static final String TAG = "sdubw" + System.nanoTime();
    static WebAppServer web;
    /**
     * Login handles returned by the server, passed to inRequest and status to act as that user.
     */
    static String admin;
    static String guest;
    static ServiceDeskUtil sdu;
    /** The login sessions this run added. */
    static final List<Long> sessions = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        web = new WebAppServer().start();
        admin = web.login("administrator", "administrator");
        guest = web.login("guest", "guest");
    }

    @AfterAll
    static void stop() throws Exception {
        web.server.stop();
        // Matrix rows pointing at the TAG urgency go first, before the urgency they reference is
        // deleted.
        sql("DELETE FROM PriorityMatrix WHERE URGENCYID IN (SELECT URGENCYID FROM UrgencyDefinition WHERE NAME = ?)", TAG);
        sql("DELETE FROM UrgencyDefinition WHERE NAME = ?", TAG);
        sql("DELETE FROM ImpactDefinition WHERE NAME LIKE ?", TAG + "%");
        sql("DELETE FROM ServiceDefinition WHERE NAME LIKE ?", TAG + "%");
        // Audit rows are matched by TAG inside CURRENTVALUE, since their own columns carry no
        // prefix.
        sql("DELETE FROM AdminAuditHistory WHERE ENTITY = 'impact' AND CURRENTVALUE LIKE ?", "%" + TAG + "%");
        sql("DELETE FROM ACUserPreference WHERE PREFNAME LIKE ?", TAG + "%");
        for (Long session : sessions) {
            sql("DELETE FROM AaaAccSession WHERE SESSION_ID = ?", session);
        }
    }

    @Test
    void messagesI18nAndErrors() throws Exception {
        // The lambda runs while the request is live; attributes are copied into an array because
        // they cannot be read after it ends.
        Object[] messages = (Object[]) web.inRequest(admin, null, (req, res) -> {
            ServiceDeskUtil.addSuccessMessage(req, "saved");
            ServiceDeskUtil.addInfoMessage(req, "note");
            ServiceDeskUtil.addWarningMessage(req, "careful");
            ServiceDeskUtil.addFailureMessage(req, "broken", true);
            // This message goes to the session under "operation_failed_1" and, with false, carries
            // no error code.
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
        Object[] handled = (Object[]) web.inRequest(admin, null, (req, res) -> {
            Object[] out = new Object[3];
            Hashtable table = new Hashtable();
            table.put("ER_NO_DATA_EXISTS", "Nothing to show");
            sdu.handleException(1001, req, table);
            out[0] = req.getAttribute("operation_failed");
            table.clear();
            table.put("Default_Message", "Could not save");
            // With only Default_Message present, the text becomes "Could not save : No data
            // exists." followed by an error code.
            sdu.handleException(1001, req, table);
            out[1] = req.getAttribute("operation_failed");
            // Removed first so the read below shows whether an empty table sets anything, instead
            // of seeing the previous message.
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
        // The argument 7 fills the placeholder in the user's locale, giving "Error code: 7".
        assertEquals("Error code: 7", web.inRequest(admin, null, (req, res) -> sdu.getI18nMessageUserLocale("sdp.error", new Object[] {7})));
        assertEquals("No data exists.", sdu.getAdventNetErrorMsg(1001));
        assertEquals("ER_NO_DATA_EXISTS", sdu.getAdventNetErrorString(1001));
        assertEquals(1001, sdu.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));

        UserTransaction tx = ResourcesUtil.getInstance().getUserTransaction();
        tx.begin();
        // Rolling back ends the open transaction, so the status reads as no transaction.
        ServiceDeskUtil.rollback("test");
        assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());
        // A second rollback with nothing active must not throw.
        ServiceDeskUtil.rollback("none active");
        // Trace: &nbsp; becomes a space, the closing paragraph and the br each give a newline, and
        // &lt; and &gt; are decoded, giving "Hi there\n\nx <y>".
        assertEquals("Hi there\n\nx <y>", sdu.getHTMLStrippedValue("<p>Hi&nbsp;there</p><br>x &lt;y&gt;"));
        assertEquals("&lt;a&amp;b&gt;", sdu.replaceSPLChar("<a&b>"));
    }

    @Test
    void serviceAndImpactAdministration() throws Exception {
        // The query string becomes request parameters, which addAdminConfiguration maps onto the
        // impact's columns.
        DataObject added = (DataObject) web.inRequest(admin, "NAME=" + TAG + "i&DESCRIPTION=first", (req, res) -> sdu.addAdminConfiguration("impact", req));
        Long impact = (Long) added.getFirstValue("ImpactDefinition", "IMPACTID");
        assertEquals(TAG + "i|first|false", value("SELECT NAME||'|'||DESCRIPTION||'|'||ISDELETED FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        // The add is audited against user 2, the logged-in administrator.
        assertEquals(2L, value("SELECT USERID FROM AdminAuditHistory WHERE ENTITY = 'impact' AND ENTITYID = ? AND OPERATION = 'add'", impact));
        // The static impact map is refreshed on add, so the new id is visible without a reload.
        assertEquals(TAG + "i", ServiceDeskUtil.getImpactHash().get(impact));
        // The edit form returns column values plus a display name taken from the resource bundle.
        HashMap form = sdu.editAdminConfiguration("impact", impact.toString(), new SDResourceBundle(Locale.US));
        assertEquals("first", form.get("DESCRIPTION"));
        assertEquals("Impact details", form.get("DISPLAYNAME"));

        web.inRequest(admin, "NAME=" + TAG + "i&DESCRIPTION=second", (req, res) -> sdu.updateAdminConfiguration("impact", impact.toString(), req));
        assertEquals("second", value("SELECT DESCRIPTION FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        // The audit DIFF names the changed column qualified by its table.
        assertTrue(((String) value("SELECT DIFF FROM AdminAuditHistory WHERE ENTITY = 'impact' AND ENTITYID = ? AND OPERATION = 'edit'", impact)).contains("ImpactDefinition.DESCRIPTION"));
        // Updating an id that does not exist raises an exception instead of inserting a row.
        assertThrows(Exception.class, () -> web.inRequest(admin, "NAME=x", (req, res) -> sdu.updateAdminConfiguration("impact", "-1", req)));

        DataObject service = (DataObject) web.inRequest(admin, "NAME=" + TAG + "s&DESCRIPTION=mail", (req, res) -> {
            // The CIID request attribute, not a parameter, is what gets stored on the service row.
            req.setAttribute("CIID", 99L);
            return sdu.addAdminConfiguration("service", req);
        });
        Long serviceId = (Long) service.getFirstValue("ServiceDefinition", "SERVICEID");
        assertEquals(99L, value("SELECT CIID FROM ServiceDefinition WHERE SERVICEID = ?", serviceId));

        // An impact the priority matrix uses is only marked deleted, and leaves the matrix; an unused record goes.
        Long urgency = (Long) value("INSERT INTO UrgencyDefinition (NAME) VALUES (?) RETURNING URGENCYID", TAG);
        sql("INSERT INTO PriorityMatrix (URGENCYID, IMPACTID) VALUES (?, ?)", urgency, impact);
        // The impact is used by a priority-matrix row, so it is only flagged deleted while the
        // matrix row is removed.
        sdu.deleteBulkAdminConfiguration(new String[] {impact.toString()}, "impact");
        assertEquals(Boolean.TRUE, value("SELECT ISDELETED FROM ImpactDefinition WHERE IMPACTID = ?", impact));
        assertEquals(0L, value("SELECT COUNT(*) FROM PriorityMatrix WHERE IMPACTID = ?", impact));
        // The flagged impact is also dropped from the cached impact map.
        assertFalse(ServiceDeskUtil.getImpactHash().containsKey(impact));
        // The service has no such references, so its row is deleted outright.
        sdu.deleteBulkAdminConfiguration(new String[] {serviceId.toString()}, "service");
        assertEquals(0L, value("SELECT COUNT(*) FROM ServiceDefinition WHERE SERVICEID = ?", serviceId));
    }

    @Test
    void sessionCacheAndPreferencesPerHelpdesk() throws Exception {
        web.inRequest(admin, null, (req, res) -> {
            // This value is cached for the default helpdesk; the later set under helpdesk 5 is
            // kept apart.
            sdu.setToLocalCache(TAG, "one", req);
            sdu.setUserPreference(req, TAG + "view", "list");
            sdu.setUserPreference(req, TAG + "none", null);
            // Switching the thread's helpdesk id makes later cache and preference calls in this
            // request use helpdesk 5.
            MDHThreadLocal.setHelpdeskId(5L);
            sdu.setToLocalCache(TAG, "five", req);
            sdu.setUserPreference(req, TAG + "view", "grid");
            return null;
        });
        Object[] read = (Object[]) web.inRequest(admin, null, (req, res) -> {
            // A new request starts without helpdesk 5 set, so the first two reads see the default
            // helpdesk's values.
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
        assertEquals("one", web.inRequest(admin, null, (req, res) -> sdu.getFromLocalCache(TAG, req)));
        // The guest's cache is separate, so the administrator's value is not visible to him.
        assertNull(web.inRequest(guest, null, (req, res) -> sdu.getFromLocalCache(TAG, req)));
        assertEquals("list", value("SELECT VALUE FROM ACUserPreference WHERE ACCOUNT_ID = 2 AND PREFNAME = ?", TAG + "view"));
        // A preference set under helpdesk 5 is stored with the suffix "-5" on its name.
        assertEquals("grid", value("SELECT VALUE FROM ACUserPreference WHERE ACCOUNT_ID = 2 AND PREFNAME = ?", TAG + "view-5"));
        assertNull(sdu.getUserPreference(2L, TAG + "none"));
        assertNull(web.inRequest(guest, null, (req, res) -> sdu.getUserPreference(req, TAG + "view")));

        // Removing by name and value deletes the default helpdesk row while the "-5" row keeps its
        // different name.
        sdu.removeUserPreference(TAG + "view", "list");
        assertEquals(0L, value("SELECT COUNT(*) FROM ACUserPreference WHERE PREFNAME = ?", TAG + "view"));
        assertNull(sdu.getUserPreference(2L, TAG + "view"));
    }

    @Test
    void uiBootstrapJson() throws Exception {
        JSONObject app = (JSONObject) web.inRequest(admin, null, (req, res) -> {
            JSONObject first = sdu.getSDPDetails(req);
            // A second call in the same request returns the same object, so the details are built
            // once per request.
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
        // The unregistered licence allows no custom helpdesks.
        assertEquals(0L, app.getLong("MAX_CUSTOM_HELPDESK_COUNT"));
        // Built to the end, not stopped by an error.
        assertTrue(app.has("IS_FIPS_MODE"), app.toString());

        JSONObject user = (JSONObject) web.inRequest(admin, null, (req, res) -> sdu.getSDPObject(req));
        assertEquals(2L, user.getLong("LOGGEDIN_USERID"));
        assertEquals("administrator", user.get("LOGINNAME"));
        assertEquals("Technician", user.get("USERTYPE"));
        assertEquals(2L, user.getLong("ACCOUNT_ID"));
        assertTrue(user.getJSONArray("ROLES").toList().contains("SDAdmin"));
        assertEquals(0, user.getInt("pending_approvals_count"));
        assertTrue(user.has("whatsnew_tours"), user.toString());
        // A technician of a listed portal is one while the thread works for another helpdesk too.
        assertTrue((Boolean) web.inRequest(admin, null, (req, res) -> {
            MDHThreadLocal.setHelpdeskId(5L);
            // Helpdesk 5 is set on the thread while the administrator's accessible portals are
            // passed in, and the role check still returns true.
            return WhatsNewUtil.getInstance().checkForUserRolesinESM(null, 2L, "", MDHSettings.getInstance().getAccessiblePortals(2L), true);
        }));
        JSONObject requester = (JSONObject) web.inRequest(guest, null, (req, res) -> sdu.getSDPObject(req));
        assertEquals("Requester", requester.get("USERTYPE"));
        // The guest is a requester with no roles, yet still gets the isOperational flag.
        assertEquals(0, requester.getJSONArray("ROLES").length());
        assertTrue(requester.has("isOperational"), requester.toString());

        List<String> tabs = tabIds((JSONArray) web.inRequest(admin, null, (req, res) -> sdu.getModulesJson(req, false)));
        assertEquals("home", tabs.get(0));
        assertTrue(tabs.contains("admin") && tabs.contains("support") && tabs.contains("reports"), tabs.toString());
        // With the flag set, the reports tab is left out of the module list.
        assertFalse(tabIds((JSONArray) web.inRequest(admin, null, (req, res) -> sdu.getModulesJson(req, true))).contains("reports"));
        JSONArray requesterTabs = (JSONArray) web.inRequest(guest, null, (req, res) -> sdu.getModulesJson(req, false));
        // A requester's list holds only the home tab, with the plain home URL.
        assertEquals("[{\"i18n_key\":\"sdp.header.home\",\"id\":\"home\",\"url\":\"/HomePage.do\"}]", requesterTabs.toString());
        // For the technician, the home tab's URL opens the "my_view" view type.
        assertEquals("/HomePage.do?view_type=my_view", ((JSONArray) web.inRequest(admin, null, (req, res) -> sdu.getModulesJson(req, false))).getJSONObject(0).get("url"));
    }

    /**
     * Collects the id of each tab in order, so tests can check membership and position.
     */
    static List<String> tabIds(JSONArray tabs) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tabs.length(); i++) {
            ids.add(tabs.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    void oneTimeKeysAndSessions() throws Exception {
        // A random double gives a key no earlier run could have cached.
        Double key = Math.random();
        String module = TAG + "export";
        // Before any key is cached, checking fails.
        assertFalse(sdu.checkAuthorizationKey(key, module, false));
        // The key as its issuer caches it, for its module.
        com.adventnet.servicedesk.util.CacheUtil.addToLRUCache("ONE_TIME_AUTH_KEY_" + module, key, module, null);
        // The key is cached under its module, so checking it for another module fails.
        assertFalse(sdu.checkAuthorizationKey(key, TAG + "other", false));
        assertFalse(sdu.checkAuthorizationKey(null, module, false));
        assertTrue(sdu.checkAuthorizationKey(key, module, false));
        assertTrue(sdu.checkAuthorizationKey(key, module, true));
        assertFalse(sdu.checkAuthorizationKey(key, module, true));
        com.adventnet.servicedesk.util.CacheUtil.addToLRUCache("ONE_TIME_AUTH_KEY_" + module, key, module, null);
        // Removal deletes a key cached again without checking it.
        sdu.removeAuthorizationKey(key, module);
        assertFalse(sdu.checkAuthorizationKey(key, module, false));

        // Only the STATUS differs between the two sessions, so the inactive listing is decided by
        // that column.
        Long inactive = (Long) value("INSERT INTO AaaAccSession (ACCOUNT_ID, OPENTIME, STATUS) VALUES (3, -7, 'INACTIVE') RETURNING SESSION_ID");
        Long active = (Long) value("INSERT INTO AaaAccSession (ACCOUNT_ID, OPENTIME, STATUS) VALUES (3, -7, 'ACTIVE') RETURNING SESSION_ID");
        sessions.addAll(List.of(inactive, active));
        sql("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (?, ?), (?, ?)", inactive, TAG + "old", active, TAG + "live");
        // The result holds SSO ids from AaaAccHttpSession, not numeric session ids.
        List<String> ids = sdu.getAllInactiveSessionIDs();
        assertTrue(ids.contains(TAG + "old") && !ids.contains(TAG + "live"), ids.toString());
        // Only the HTTP session row with this SSO id is deleted; the active one remains.
        sdu.removeSession(TAG + "old");
        assertEquals(0L, value("SELECT COUNT(*) FROM AaaAccHttpSession WHERE SSO_ID = ?", TAG + "old"));
        assertEquals(1L, value("SELECT COUNT(*) FROM AaaAccHttpSession WHERE SSO_ID = ?", TAG + "live"));

        // Logging a session out closes its notification channel.
        assertEquals(200, web.status("/servlet/NotificationServlet", admin));
        assertTrue(NotificationUtil.getInstance().isUserLoggedIn("2"));
        String sessionId = (String) web.inRequest(admin, null, (req, res) -> req.getSession().getId());
        // Logging out the administrator's HTTP session closes that notification channel, so user
        // "2" is no longer reported as logged in.
        sdu.logOutUserFromSession(sessionId, "2");
        assertFalse(NotificationUtil.getInstance().isUserLoggedIn("2"));
    }
}
