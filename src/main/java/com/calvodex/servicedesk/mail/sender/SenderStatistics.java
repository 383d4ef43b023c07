/*
 * MailSender calls record once per send attempt, and logStats writes the totals of one portal to
 * the log.
 */
package com.calvodex.servicedesk.mail.sender;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the mails MailSender sent and failed to send since the start, per portal (helpdesk id, -1
 * for the common portal).
 */
public class SenderStatistics {
    private static final Logger logger = Logger.getLogger(SenderStatistics.class.getName());
    // index 0: sent, 1: failed
    private static final ConcurrentHashMap<Long, AtomicLongArray> STATS = new ConcurrentHashMap<>();

    static void record(Long portal, boolean sent) {
        // A null portal is counted under -1.
        STATS.computeIfAbsent(portal == null ? -1L : portal, p -> new AtomicLongArray(2)).incrementAndGet(sent ? 0 : 1);
    }

    public static void logStats(Long portal) {
        // A portal with no attempts logs zero for both counts.
        AtomicLongArray counts = STATS.get(portal);
        long sent = counts == null ? 0 : counts.get(0);
        long failed = counts == null ? 0 : counts.get(1);
        logger.log(Level.INFO, "Mail sending statistics for portal {0} : sent {1}, failed {2}", new Object[]{portal, sent, failed});
    }
}
