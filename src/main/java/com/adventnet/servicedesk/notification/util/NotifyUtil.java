/*
 * Returns a template's subject and body with every $ variable filled from a record alone, by
 * calling NotificationStringParser.fillVariables with no main table and no value map.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;

/**
 * The subject and body of a template notification, filled from the record it is about.
 */
public class NotifyUtil {
    private static NotifyUtil notifyUtil = null;

    public static synchronized NotifyUtil getInstance() {
        if (notifyUtil == null) {
            notifyUtil = new NotifyUtil();
        }
        return notifyUtil;
    }

    // {subject, content}
    public String[] getNotificationcontent(String templateName, DataObject dObj) throws Exception {
        NotificationStringParser parser = NotificationStringParser.getInstance();
        return new String[]{
                parser.fillVariables(parser.getSubjectConfiguration(templateName), dObj, null, null),
                parser.fillVariables(parser.getContentConfiguration(templateName), dObj, null, null)};
    }
}
