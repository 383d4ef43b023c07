/*
 * Decides, through a single shared instance, whether the header shows the Dashboard tab, based on
 * the current user's type.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.calvodex.mdh.MDHUsers;

/**
 * The managerial dashboards, which technicians see.
 */
public class ManagerialDashBoardUtil {

    private static ManagerialDashBoardUtil dashBoardUtil = null;

    public static synchronized ManagerialDashBoardUtil getInstance() {
        if (dashBoardUtil == null) {
            dashBoardUtil = new ManagerialDashBoardUtil();
        }
        return dashBoardUtil;
    }

    /** The Dashboard tab shows in the header for technicians, not for requesters. */
    public boolean doShowDashboardHeaderTab() throws Exception {
        // The comparison is exact and case-sensitive, and a null user type gives false.
        return "Technician".equals(MDHUsers.getInstance().getUserType()); // No I18N
    }
}
