/*
 * Turns the notifications just saved in a DataObject into JSON entries. Each entry is cached under
 * its user and pushed to that user's open pages through NotificationServlet. Each
 * UserNotifications row gives one entry and one message, joined to its DynamicNotifications row by
 * DYNAMICNOTIFICATIONID. The cache lives in this singleton and entries are only ever added to it
 * here.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * The technicians' in-app notifications (DynamicNotifications shown to the users of their
 * UserNotifications rows): the cached list of each user's notifications, which new ones join and
 * are pushed to the user's open pages.
 */
public class NotificationOperationHandler {
    private static NotificationOperationHandler handler = null;
    // user id -> notifications, newest last
    private final Map<Long, List<JSONObject>> userNotifications = new ConcurrentHashMap<>();

    public static synchronized NotificationOperationHandler getInstance() {
        if (handler == null) {
            handler = new NotificationOperationHandler();
        }
        return handler;
    }

    // Takes the just added DynamicNotifications and UserNotifications rows of the data object.
    public void updateUserNotificationsCache(DataObject notifyDO) throws Exception {
        // getRows may return null, which the loop treats as no rows.
        Iterator userRows = notifyDO.getRows("UserNotifications"); // No I18N
        while (userRows != null && userRows.hasNext()) {
            Row userRow = (Row) userRows.next();
            // The notification row is looked up inside this DataObject, not in the database.
            Row notifyRow = notifyDO.getRow("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), // No I18N
                    userRow.get("DYNAMICNOTIFICATIONID"), 0)); // No I18N
            // A user row whose notification row is not in the object is skipped: it is neither
            // cached nor sent.
            if (notifyRow == null) {
                continue;
            }
            JSONObject notification = new JSONObject();
            notification.put("id", notifyRow.get("DYNAMICNOTIFICATIONID")); // No I18N
            notification.put("module", notifyRow.get("MODULE")); // No I18N
            notification.put("module_id", notifyRow.get("MODULEID")); // No I18N
            notification.put("type", notifyRow.get("NOTIFY_TYPE")); // No I18N
            notification.put("time", notifyRow.get("NOTIFY_TIME")); // No I18N
            notification.put("owner", notifyRow.get("OWNERID")); // No I18N
            Long userId = userRow.getLong("USERID");
            // The per-user list is synchronized so concurrent appends do not interfere, and each
            // entry goes at the end.
            userNotifications.computeIfAbsent(userId, u -> Collections.synchronizedList(new ArrayList<>())).add(notification);
            // One message per user row, so a notification for three users takes three rows and
            // sends three messages.
            List<String> recipients = Collections.singletonList(userId.toString());
            // A null display time leaves display_time out. String.valueOf turns a null OWNERID or
            // NOTIFY_TYPE into the text "null". A null excluded session reaches all of the user's
            // sessions.
            NotificationServlet.sendUserMessage(recipients, new Message(notification.toString(), null, String.valueOf(notifyRow.get("OWNERID")),
                    "UserNotifications", String.valueOf(notifyRow.get("NOTIFY_TYPE")), userId.toString()), null); // No I18N
        }
    }
}
