/*
 * Turns each login's User-Agent into a browser family and keeps one counter row per family, adding
 * one to it or creating it at 1.
 */
package com.calvodex.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Counts the logins by browser (BrowserLoginCount: BROWSER, LOGINCOUNT).
 */
public class BrowserCountUtil {

    private static BrowserCountUtil instance = null;

    public static synchronized BrowserCountUtil getInstance() {
        if (instance == null) {
            instance = new BrowserCountUtil();
        }
        return instance;
    }

    /** The browser family of the User-Agent header. */
    String getBrowser(String userAgent) {
        if (userAgent == null) {
            return "Other"; // No I18N
        }
        // Order matters because user agents name several browsers. Edge and Opera agents also
        // contain "Chrome" and "Safari", and Chrome's contains "Safari", so the more specific
        // tokens are tested first. An agent ending in "Chrome/120 Safari/537.36 Edg/120" gives
        // Edge.
        String[][] families = {{"Edg", "Edge"}, {"OPR", "Opera"}, {"Firefox", "Firefox"}, {"Chrome", "Chrome"}, {"Safari", "Safari"}, {"Trident", "Internet Explorer"}}; // No I18N
        for (String[] family : families) {
            if (userAgent.contains(family[0])) {
                return family[1];
            }
        }
        return "Other"; // No I18N
    }

    /** Counts one more login with the request's browser. */
    public synchronized void storeBrowserLogin(HttpServletRequest request) throws DataAccessException {
        String browser = getBrowser(request.getHeader("User-Agent")); // No I18N
        // The method is synchronized on the one instance so that two logins in this JVM cannot
        // both read the same count and write back the same value.
        DataObject countDO = DataAccessUtil.getInstance().get("BrowserLoginCount", new Criteria(Column.getColumn("BrowserLoginCount", "BROWSER"), browser, 0)); // No I18N
        // containsTable is false when no row matched, which is the first login from this browser.
        if (countDO.containsTable("BrowserLoginCount")) { // No I18N
            Row row = countDO.getFirstRow("BrowserLoginCount"); // No I18N
            // The value is cast through Number so any numeric column type works, and widened to
            // long before one is added.
            row.set("LOGINCOUNT", ((Number) row.get("LOGINCOUNT")).longValue() + 1); // No I18N
            countDO.updateRow(row);
            DataAccessUtil.getInstance().update(countDO);
        } else {
            Row row = new Row("BrowserLoginCount"); // No I18N
            row.set("BROWSER", browser); // No I18N
            row.set("LOGINCOUNT", 1L); // No I18N
            countDO.addRow(row);
            DataAccessUtil.getInstance().add(countDO);
        }
    }
}
