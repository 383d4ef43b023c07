/*
 * Stores the MSP account and site a user chose for reports in ReportUtil's per-user report
 * properties.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.utils.ReportUtil;

/**
 * Entry of the report requests of a user.
 */
public class ReportRequestHandler {

    public ReportRequestHandler() {
    }

    /**
     * Keeps the MSP account and site a user's next reports are scoped to, as the user's report
     * properties "&lt;userId&gt;_account_id" and "&lt;userId&gt;_site_id".
     */
    public void setMSPReportProperties(Long userId, String accountId, String siteId) throws Exception {
        // Keys are the user id plus a suffix, so user 5 gives "5_account_id"; a later call for the
        // same user replaces both values.
        ReportUtil.getInstance().setUserReportProperties(userId + "_account_id", accountId); //No I18N
        ReportUtil.getInstance().setUserReportProperties(userId + "_site_id", siteId); //No I18N
    }
}
