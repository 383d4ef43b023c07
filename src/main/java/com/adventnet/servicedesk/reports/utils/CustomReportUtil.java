/*
 * A lazily created singleton that reads report restrictions from the report configuration through
 * ReportDataUtil. Each call reads the setting again; nothing is cached here.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calvodex.servicedesk.reports.data.ReportDataUtil;

/**
 * Report rules kept in the report configuration.
 */
public class CustomReportUtil {

    private static CustomReportUtil customReportUtil = null;

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized CustomReportUtil getInstance() {
        if (customReportUtil == null) {
            customReportUtil = new CustomReportUtil();
        }
        return customReportUtil;
    }

    /**
     * The API keys of the user fields no report may show (for example the key of "user.key"),
     * from the report configuration Report_Restrictions / Restricted_User_API_Keys, a comma
     * separated list. Empty when none are configured.
     */
    public Set<String> getRestrictedAPIKeys() throws Exception {
        Set<String> keys = new LinkedHashSet<String>();
        String value = ReportDataUtil.getInstance().getReportConfigParamValue("Report_Restrictions", "Restricted_User_API_Keys"); //No I18N
        if (value != null) {
            // Entries are trimmed, blanks are dropped and duplicates collapse, with first-seen
            // order kept: " a, ,b,a" gives a, b.
            for (String key : value.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }
}
