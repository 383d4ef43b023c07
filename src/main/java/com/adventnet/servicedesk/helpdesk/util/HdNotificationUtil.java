/*
 * Builds, for a module name and record id, a select query that loads every column of that record
 * for notification text. The query is only built here; nothing is run.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.NotificationUtilInterface;

/**
 * Queries of the helpdesk modules for notification content: a request (also for its first
 * response) with its requester, a change, a leave.
 */
public class HdNotificationUtil implements NotificationUtilInterface {

    public SelectQueryImpl getQuery4Notification(String moduleName, Object id) throws Exception {
        SelectQueryImpl sq;
        // Request_FR gets exactly the same query as Request.
        if ("Request".equals(moduleName) || "Request_FR".equals(moduleName)) { // No I18N
            sq = new SelectQueryImpl(Table.getTable("WorkOrder")); // No I18N
            // Joins the requester's user row on WorkOrder.REQUESTERID = AaaUser.USER_ID, so one
            // result row carries both the request columns and the requester columns.
            sq.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1)); // No I18N
            sq.addSelectColumn(Column.getColumn("WorkOrder", "*")); // No I18N
            sq.addSelectColumn(Column.getColumn("AaaUser", "*")); // No I18N
            // The id goes into the Criteria as given, with no conversion.
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0)); // No I18N
        } else if ("Change".equals(moduleName)) { // No I18N
            sq = new SelectQueryImpl(Table.getTable("ChangeDetails")); // No I18N
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "*")); // No I18N
            sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, 0)); // No I18N
        } else if ("Leave".equals(moduleName)) { // No I18N
            sq = new SelectQueryImpl(Table.getTable("LeaveDetails")); // No I18N
            sq.addSelectColumn(Column.getColumn("LeaveDetails", "*")); // No I18N
            sq.setCriteria(new Criteria(Column.getColumn("LeaveDetails", "LEAVEID"), id, 0)); // No I18N
        } else {
            // Module names are matched exactly and case-sensitively; any other name, including
            // null, throws.
            throw new Exception("No notification query for module " + moduleName); // No I18N
        }
        return sq;
    }
}
