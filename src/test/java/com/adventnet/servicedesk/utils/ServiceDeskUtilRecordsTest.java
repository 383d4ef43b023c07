/*
 * Exercises ServiceDeskUtil against a live persistence layer set up once in start(), sharing one
 * instance, sdu, with the administrator's credential loaded on the running thread. Every row the
 * tests create carries TAG, so clean() can remove them all by pattern after the last test and
 * reset the thread-local user and helpdesk. The tests cover system and error log rows, links from
 * a notification to contracts, orders and requests, and recent items. Requesters' recent items are
 * kept as rows, while technicians' are kept in memory until flushed. They also cover moving
 * uploaded inline images into per-record folders and matching a work order against a helpdesk
 * filter's stored query, with workOrder and newUser building the inputs.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.Rows.sql;
import static com.calvodex.servicedesk.Rows.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.WebAppServer;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** System log and notification links, recent items, inline images, helpdesk filter. */
class ServiceDeskUtilRecordsTest {

    /**
     * The nanosecond suffix gives each run its own tag, so counts and lookups filtered by it see
     * only rows made in this run.
     */
    static final String TAG = "sdub" + System.nanoTime();
    static ServiceDeskUtil sdu;

    @BeforeAll
    static void start() throws Exception {
        // Persistence is initialised once for the class; every later Rows.sql and Rows.value call
        // and every sdu method works against it.
        PersistenceInitializer.initialize();
        sdu = ServiceDeskUtil.getInstance();
        // The administrator's credential on this thread, as a scheduled task loads it.
        sdu.loadTechCredentials(2L, "administrator");
    }

    @AfterAll
    static void clean() throws Exception {
        // Rows are matched by the tag prefix, so only data from this run is deleted.
        sql("DELETE FROM SystemLog WHERE MESSAGE LIKE ?", TAG + "%");
        sql("DELETE FROM Notification WHERE NOTIFICATIONTITLE = ?", TAG);
        // RecentItems are found through a subquery on AaaUser, so they must go before the next
        // statement deletes those users.
        sql("DELETE FROM RecentItems WHERE USERID IN (SELECT USER_ID FROM AaaUser WHERE FIRST_NAME LIKE ?)", TAG + "%");
        sql("DELETE FROM AaaUser WHERE FIRST_NAME LIKE ?", TAG + "%");
        sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Helpdesk_Filter' AND PARAMETER LIKE ?", TAG + "%");
        // The tag sits inside the criteria text of the stored query, hence the pattern with % on
        // both sides.
        sql("DELETE FROM StoredSelectQuery WHERE CRITERIA LIKE ?", "%" + TAG + "%");
        MDHThreadLocal.setUserId(null);
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @Test
    void systemLogAndNotificationLinks() throws Exception {
        // The six-argument form takes no user; its USERID of 2 in the check below comes from the
        // credential loaded in start(). The seven-argument form stores the given 3 instead.
        sdu.populateSystemLog("Admin", "Probe", TAG + " six", "cause", 2, 1);
        sdu.populateSystemLog("Admin", "Probe", TAG + " seven", null, 2, 2, 3L);
        sdu.populateErrorLog("Probe", TAG + " error", "why");
        // All six columns are joined with '|' into one string so a single comparison checks a row;
        // COALESCE shows a null CAUSE as '-'.
        String cols = "SELECT MODULE||'|'||SUBMODULE||'|'||COALESCE(CAUSE,'-')||'|'||TYPE||'|'||ACTION||'|'||USERID FROM SystemLog WHERE MESSAGE = ?";
        assertEquals("Admin|Probe|cause|2|1|2", value(cols, TAG + " six"));
        assertEquals("Admin|Probe|-|2|2|3", value(cols, TAG + " seven"));
        // populateErrorLog stores the module as MODULE, leaves SUBMODULE empty and fixes TYPE at 1
        // and ACTION at 4, giving "Probe||why|1|4|2".
        assertEquals("Probe||why|1|4|2", value(cols, TAG + " error"));

        // RETURNING hands back the generated id, so the three links below point at a notification
        // that exists.
        Long id = (Long) value("INSERT INTO Notification (NOTIFICATIONTITLE) VALUES (?) RETURNING NOTIFICATIONID", TAG);
        sdu.populateNotifyMC(id, 501L);
        sdu.populateNotifyPO(id, 502L, false);
        sdu.populateNotifyPR(id, 503L);
        assertEquals(501L, value("SELECT CONTRACTID FROM Notify_Contract WHERE NOTIFICATIONID = ?", id));
        assertEquals(502L, value("SELECT PURCHASEORDERID FROM Notify_PO WHERE NOTIFICATIONID = ?", id));
        assertEquals(503L, value("SELECT REQUESTID FROM Notify_PR WHERE NOTIFICATIONID = ?", id));
        // A link to a notification that does not exist: contract and order links fail with their codes, the request link is only logged.
        assertEquals(18018, assertThrows(ServiceDeskException.class, () -> sdu.populateNotifyMC(-1L, 501L)).getErrorCode());
        assertEquals(18019, assertThrows(ServiceDeskException.class, () -> sdu.populateNotifyPO(-1L, 502L, true)).getErrorCode());
        sdu.populateNotifyPR(-1L, 503L);
        // The request link failed quietly, so no Notify_PR row exists for the missing id.
        assertEquals(0L, value("SELECT COUNT(*) FROM Notify_PR WHERE NOTIFICATIONID = -1"));

        // The type definitions are read as a DataObject and searched for the row whose
        // NOTIFYTYPENAME is E-Mail.
        DataObject types = sdu.getNotifyTypeDefDO();
        assertTrue(types.getRow("NotifyTypeDef", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME"), "E-Mail", 0)) != null);
    }

    @Test
    void recentItemsOfRequestersInTheTableOfTechniciansInMemory() throws Exception {
        Long requester = newUser("r", false);
        Long tech = newUser("t", true);
        // Taking the clock modulo 10^9 keeps the item id below ten digits while making a clash
        // with existing DETAILIDs unlikely.
        long item = System.nanoTime() % 1000000000L;
        try {
            // A requester's visits are rows, one per item, the latest first.
            MDHThreadLocal.setUserId(requester);
            DataObject added = sdu.updateRecentItemsList(item, "PurchaseRequest", requester);
            Row row = added.getFirstRow("RecentItems");
            // The URL and display text are built from the module name and the item id.
            assertEquals("PurchaseRequest.do?task=viewPR&requestId=" + item + "&sectionLoad=false", row.get("URL"));
            assertEquals("Purchase Request #" + item, row.get("DISPLAYSTR"));
            // Visiting the same item again adds no row: three visits to two distinct items leave
            // the count at 2.
            sdu.updateRecentItemsList(item, "PurchaseRequest", requester);
            sdu.updateRecentItemsList(item + 1, "PurchaseRequest", requester);
            assertEquals(2L, value("SELECT COUNT(*) FROM RecentItems WHERE USERID = ?", requester));
            Vector items = sdu.getAllRecentItems(requester, null);
            assertEquals(2, items.size());
            // item + 1 was visited last, so it comes first; the id is returned as a String.
            assertEquals(String.valueOf(item + 1), ((HashMap) items.get(0)).get("RECENTITEMS_DETAILID"));
            // Items of another helpdesk are not listed.
            MDHThreadLocal.setHelpdeskId(77L);
            // newUser places users in helpdesk 1, so switching the thread to another helpdesk
            // hides their items.
            assertEquals(0, sdu.getAllRecentItems(requester, null).size());
            MDHThreadLocal.setHelpdeskId(1L);

            // A technician's visits stay in memory until the periodic flush writes them.
            MDHThreadLocal.setUserId(tech);
            // For a technician nothing is written, so the method has no DataObject to return.
            assertNull(sdu.updateRecentItemsList(item, "PurchaseRequest", tech));
            assertEquals(0L, value("SELECT COUNT(*) FROM RecentItems WHERE USERID = ?", tech));
            assertEquals("Purchase Request #" + item, ((HashMap) sdu.getAllRecentItems(tech, null).get(0)).get("RECENTITEMS_TITLE"));
            // The flush writes the in-memory visits as rows, after which the DETAILID lookup finds
            // the item.
            sdu.pushRecentItemsToDB();
            assertEquals(item, value("SELECT DETAILID FROM RecentItems WHERE USERID = ? AND MODULENAME = 'PurchaseRequest'", tech));

            // Deleting an item removes it from memory and from every user's rows.
            sdu.deleteRecentItems(item, tech, "PurchaseRequest");
            assertEquals(0, sdu.getAllRecentItems(tech, null).size());
            assertEquals(0L, value("SELECT COUNT(*) FROM RecentItems WHERE DETAILID = ?", item));
            // The requester's row for item + 1 is a different item, so it survives the delete.
            assertEquals(1L, value("SELECT COUNT(*) FROM RecentItems WHERE USERID = ?", requester));
        } finally {
            // The thread-local user and helpdesk are reset even when an assertion fails, so later
            // tests start from helpdesk 1 with no user.
            MDHThreadLocal.setUserId(null);
            MDHThreadLocal.setHelpdeskId(1L);
        }
    }

    @Test
    void inlineImagesMoveToTheirRecordsFolder() throws Exception {
        File home = Files.createTempDirectory("sdub-inline").toFile();
        // server.dir points at a temporary folder, so both the upload folder and the inlineimages
        // target are created under it.
        System.setProperty("server.dir", home.getPath());
        File upload = new File(home, "webapps/ROOT/inline/request/2");
        upload.mkdirs();
        byte[] image = {1, 2, 3, 4};
        Files.write(new File(upload, "pic.png").toPath(), image);
        Files.write(new File(upload, "map.png").toPath(), image);

        String html = "<p>see <img src=\"/inline/request/2/pic.png\"></p>";
        // The image named in the list moves from the upload folder to
        // inlineimages/<module>/<record id>, and the src in the HTML is rewritten to match, as the
        // next three checks show.
        String saved = sdu.updateImageURLInData(html, 42L, new String[] {"pic.png"}, "request", null, "ignored");
        assertTrue(saved.contains("src=\"/inlineimages/request/42/pic.png\""), saved);
        assertArrayEquals(image, Files.readAllBytes(new File(home, "inlineimages/request/42/pic.png").toPath()));
        assertFalse(new File(upload, "pic.png").exists());
        // A sub-module folder, the upload kept; names cannot leave the upload folder.
        saved = sdu.updateImageURLInData("<img src=\"/inline/request/2/map.png\">", 42L, new String[] {"../map.png"}, "request", "notes", "ignored", false);
        assertTrue(saved.contains("src=\"/inlineimages/request/42/notes/map.png\""), saved);
        assertTrue(new File(home, "inlineimages/request/42/notes/map.png").exists());
        assertTrue(new File(upload, "map.png").exists());
        // An image that was never uploaded.
        assertThrows(FileNotFoundException.class, () -> sdu.updateImageURLInData("x", 43L, new String[] {"none.png"}, "request", null, "ignored"));

        // A notification's inline image is copied through that notification, not another record with its id.
        long notification = System.nanoTime() % 1000000000L;
        // The FileInfo row is first filed under module request, with the notification's id as
        // MODULEID, so its id matches but its module is wrong; copying is refused until the module
        // is changed below.
        long media = sql("INSERT INTO FileInfo (FILENAME, PATH, MODULE, MODULEID, CREATEDBY) VALUES ('pic.png', 'pic.png', 'request', ?, 2)", notification);
        NavigationInfo through = new NavigationInfo(Entity.getByName("request_notification"), notification);
        assertFalse(InlineImageUtil.getInstance().canCopyInlineMediaForNotification(null, null, media, null, through, 3L));
        sql("UPDATE FileInfo SET MODULE = 'request_notification' WHERE FILEID = ?", media);
        assertTrue(InlineImageUtil.getInstance().canCopyInlineMediaForNotification(null, null, media, null, through, 3L));
        sql("DELETE FROM FileInfo WHERE FILEID = ?", media);
    }

    @Test
    void helpdeskFilterMatchesTheStoredQuery() throws Exception {
        // The criteria uses * wildcards around the tag and also requires REQUESTERID 3, so a work
        // order matches only with both.
        Long query = (Long) value("INSERT INTO StoredSelectQuery (TABLENAME, CRITERIA) VALUES ('WorkOrder', ?) RETURNING QUERYID",
                "WorkOrder.TITLE LIKE '*" + TAG + "*' AND WorkOrder.REQUESTERID = 3");
        // The filter's value is the stored query's id as text; the "bad" filter's value 'x' names
        // no query.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Helpdesk_Filter', ?, ?)", TAG + "f", query.toString());
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Helpdesk_Filter', ?, 'x')", TAG + "bad");
        // A mail that matches the filter is kept out (false); the others pass.
        assertFalse(sdu.checkHlpDskFilter(workOrder("re: " + TAG + " offer", 3L), TAG + "f"));
        assertTrue(sdu.checkHlpDskFilter(workOrder("re: " + TAG + " offer", 2L), TAG + "f"));
        // No such filter, or a filter that names no query.
        assertTrue(sdu.checkHlpDskFilter(workOrder("re: " + TAG, 3L), TAG + "none"));
        assertTrue(sdu.checkHlpDskFilter(workOrder("re: " + TAG, 3L), TAG + "bad"));
    }

    static DataObject workOrder(String title, Long requester) throws Exception {
        // An unsaved DataObject with one WorkOrder row, holding only the two columns the filter's
        // criteria reads.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("WorkOrder");
        row.set("TITLE", title);
        row.set("REQUESTERID", requester);
        dob.addRow(row);
        return dob;
    }

    /** A user of the default helpdesk, a technician or a requester. */
    static Long newUser(String suffix, boolean technician) throws Exception {
        Long id = (Long) value("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", TAG + suffix);
        // Each user gets a PortalUsers row in helpdesk 1, and technicians also get a
        // PortalTechnicians row keyed by that portal-user id.
        Long portalUser = (Long) value("INSERT INTO PortalUsers (USERID, HELPDESKID) VALUES (?, 1) RETURNING ID", id);
        if (technician) {
            sql("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", portalUser, id);
        }
        return id;
    }

    @Test
    void aTechniciansRecentItemsAreWrittenWhenTheWebApplicationStops() throws Exception {
        long item = System.nanoTime() % 1000000000L;
        WebAppServer web = new WebAppServer().start();
        try {
            // The visit happens inside a logged-in request as user 2, a technician, so it is only
            // held in memory.
            web.inRequest(web.login("administrator", "administrator"), null, (req, res) -> sdu.updateRecentItemsList(item, "PurchaseRequest", 2L));
            assertEquals(0L, value("SELECT COUNT(*) FROM RecentItems WHERE DETAILID = ?", item));
        } finally {
            // Stopping the server writes the held items, which is why the row exists only after
            // this line.
            web.server.stop();
        }
        assertEquals(2L, value("SELECT USERID FROM RecentItems WHERE DETAILID = ? AND MODULENAME = 'PurchaseRequest'", item));
        sql("DELETE FROM RecentItems WHERE DETAILID = ?", item);
    }
}
