/*
 * Tells whether a user has a login account by looking up AaaLogin rows for the user id. It is
 * reached through a lazily created shared instance.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Small report helpers about users.
 */
public class ReportUtilities {

    private static ReportUtilities reportUtilities = null;

    /**
     * The instance is created on the first call. Because the method is synchronized, concurrent
     * first calls still get one shared object.
     */
    public static synchronized ReportUtilities getInstance() {
        if (reportUtilities == null) {
            reportUtilities = new ReportUtilities();
        }
        return reportUtilities;
    }

    /**
     * True when the user has a login account (an AaaLogin row), so that a password of their own
     * can protect the reports mailed to them.
     */
    public boolean isUserLoginEnabled(Long userId) throws Exception {
        // A missing id means no user can be looked up, so it answers false without querying.
        if (userId == null) {
            return false;
        }
        DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)); //No I18N
        // The answer is true only when the lookup returned a DataObject that actually holds an
        // AaaLogin row. A null result or one without that table gives false.
        return loginDO != null && loginDO.containsTable("AaaLogin"); //No I18N
    }
}
