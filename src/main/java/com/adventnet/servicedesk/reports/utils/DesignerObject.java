/*
 * Caches designers in a concurrent map by user id, so repeated calls for one user return the same
 * object.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the report designer of a user: one CoreReportDesigner per user id, kept for later
 * calls (its per-user state lives in ReportUtil's user properties).
 */
public class DesignerObject {

    private static final ConcurrentHashMap<Long, CoreReportDesigner> designers = new ConcurrentHashMap<Long, CoreReportDesigner>();

    public static CoreReportDesigner getDesignerObject(Long userId) {
        if (userId == null) {
            // no user to keep it for
            return new CoreReportDesigner(null);
        }
        // computeIfAbsent creates at most one designer per id, even under concurrent calls; a null
        // id cannot be a key of a ConcurrentHashMap, so it is handled above.
        return designers.computeIfAbsent(userId, CoreReportDesigner::new);
    }
}
