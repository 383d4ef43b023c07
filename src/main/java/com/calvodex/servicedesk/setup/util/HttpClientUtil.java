/*
 * Reads the one NetworkProxyDetails row and turns it into a map of strings, which
 * MailPKIXPathUtil.connect uses to open a socket through an HTTP proxy. Read failures are logged
 * and returned as null, so a caller first checks for null and then for an empty proxyHost.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The network proxy the server's outbound connections go through (NetworkProxyDetails).
 */
public class HttpClientUtil {
    private static final Logger logger = Logger.getLogger(HttpClientUtil.class.getName());

    /**
     * Keys proxyHost, proxyPort, proxyUsername, proxyPassword; an unset value is "". Null when no
     * proxy is configured or the settings cannot be read.
     */
    public static HashMap<String, String> fetchProxyDetails() {
        Row row;
        try {
            // No criteria is given, so the whole table is fetched and a single row is taken from
            // it.
            row = DataAccessUtil.getInstance().get("NetworkProxyDetails", (Criteria) null).getRow("NetworkProxyDetails"); // No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to read the proxy details", ex);
            return null;
        }
        if (row == null) {
            return null;
        }
        HashMap<String, String> proxyDetails = new HashMap<>();
        proxyDetails.put("proxyHost", valueOf(row.get("PROXYHOST"))); // No I18N
        proxyDetails.put("proxyPort", valueOf(row.get("PROXYPORT"))); // No I18N
        proxyDetails.put("proxyUsername", valueOf(row.get("USERNAME"))); // No I18N
        proxyDetails.put("proxyPassword", valueOf(row.get("PASSWORD"))); // No I18N
        return proxyDetails;
    }

    /**
     * Turns a missing column value into "" so that all four keys are always present and callers
     * can test isEmpty() instead of null. For example, a null PROXYPORT becomes "" and not "null".
     */
    private static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }
}
