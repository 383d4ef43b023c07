/*
 * Answers two questions for the technician space: whether it is turned on, read from GlobalConfig
 * on each call, and how many chat notifications a user has, counted with a database query. The
 * singleton holds no state.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * The technician space (the technicians' notification and chat panel): whether it is on (GlobalConfig
 * TechnicianSpace/IS_ENABLED, on unless "false") and a user's chat notifications.
 */
public class TechnicianSpaceUtil {
    private static TechnicianSpaceUtil technicianSpaceUtil = null;

    public static synchronized TechnicianSpaceUtil getInstance() {
        if (technicianSpaceUtil == null) {
            technicianSpaceUtil = new TechnicianSpaceUtil();
        }
        return technicianSpaceUtil;
    }

    public boolean isTSEnabled() throws Exception {
        // A missing value or anything other than "false" in any case means enabled.
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "TechnicianSpace")); // No I18N
    }

    // {count}: the user's notifications of the "chat" module.
    public JSONObject getChatNotificationCount(Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserNotifications")); // No I18N
        // The join brings in DynamicNotifications so the criteria can test its MODULE column.
        sq.addJoin(new Join("UserNotifications", "DynamicNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 2)); // No I18N
        // Only UserNotifications columns are selected, because only its rows are counted.
        sq.addSelectColumn(Column.getColumn("UserNotifications", "*")); // No I18N
        sq.setCriteria(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0) // No I18N
                .and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "chat", 0))); // No I18N
        DataObject notifyDO = DataAccessUtil.getInstance().get(sq);
        int count = 0;
        // Counts by stepping through the rows, and a null iterator gives 0. For example, three
        // matching rows give {"count":3}.
        for (Iterator rows = notifyDO.getRows("UserNotifications"); rows != null && rows.hasNext(); rows.next()) { // No I18N
            count++;
        }
        return new JSONObject().put("count", count); // No I18N
    }
}
