/*
 * Implementations return a query, not data. The caller is left to run it and read the notification
 * fields from the joined tables.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQueryImpl;

/**
 * The helpdesk's part of the notification content: the query that loads a record of a helpdesk
 * module (Request, Change, Request_FR, Leave) with the tables its notification fields come from.
 * NotificationFactory loads the implementation by name.
 */
public interface NotificationUtilInterface {
    public SelectQueryImpl getQuery4Notification(String moduleName, Object id) throws Exception;
}
