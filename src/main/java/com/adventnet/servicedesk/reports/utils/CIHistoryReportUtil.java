/*
 * Reuses AuditReportUtil's report generation for CI history. It swaps in the CI date filter table
 * and takes its fallback query from the CI query titles instead of querying QueryReport.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * CI history reports: like audit reports, over the CI history queries (the QueryReport rows that
 * CIQueryReport lists), with the date filter saved in CIQueryReport_DateFilter.
 */
public class CIHistoryReportUtil extends AuditReportUtil {

    public CIHistoryReportUtil(Long userId) {
        super(userId);
    }

    @Override
    protected String getDateFilterTable() {
        return "CIQueryReport_DateFilter"; //No I18N
    }

    /**
     * The CI history query of the edited report, else the first CI history query; null when none.
     */
    @Override
    public Long getHistoryReportId() throws Exception {
        // Same edited-report lookup as the parent; a mapped query is returned without checking
        // that it is a CI query.
        Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        Long queryId = reportId == null ? null : getMappedQueryId(reportId);
        if (queryId != null) {
            return queryId;
        }
        // Fallback: the smallest id among the CI title keys, each parsed from its text so that
        // Long and String keys both work; null when there are no titles.
        ArrayList<Long> ciQueries = new ArrayList<Long>();
        for (Object id : ReportUtil.getInstance().getCIQueryReportTitle().keySet()) {
            ciQueries.add(Long.valueOf(id.toString()));
        }
        return ciQueries.isEmpty() ? null : Collections.min(ciQueries);
    }
}
