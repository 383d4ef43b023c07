/*
 * A singleton instance serves only as the factory: getAPIReportConfig checks that the report
 * exists and returns a new config holding its id. The caller then sets the MSP account and site on
 * that config. Values set on one config never reach another.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import java.util.HashMap;

import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

/**
 * The configuration the API report generators build a saved report from: the report and (for MSP)
 * the account and site it is scoped to.
 */
public class APIReportConfig {

    private static APIReportConfig apiReportConfig = null;

    private Long reportId = null;
    private String accountId = null;
    private String siteId = null;

    public static synchronized APIReportConfig getInstance() {
        if (apiReportConfig == null) {
            apiReportConfig = new APIReportConfig();
        }
        return apiReportConfig;
    }

    /**
     * A new configuration of the saved report.
     */
    public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
        // An empty information map means the report does not exist, and no config is built.
        HashMap info = APIReportData.getInstance().getReportInformation(reportId);
        if (info.isEmpty()) {
            throw new Exception("No report with id " + reportId); //No I18N
        }
        // A fresh object per call, so the account and site set for one report stay separate from
        // other reports. The singleton's own fields stay null.
        APIReportConfig config = new APIReportConfig();
        config.reportId = reportId;
        return config;
    }

    public Long getReportId() {
        return reportId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Stored as given, without any check.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
