/*
 * Tracks the open notification channels per user: NotificationServlet adds a session on each poll,
 * callers remove it, and isUserLoggedIn asks whether any session is left. The map and each user's
 * set are concurrent, so these calls may come from different threads.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which users have a page open for notifications: user id -> ids of the sessions that opened the
 * notification channel (NotificationServlet).
 */
public class NotificationUtil {
    private static NotificationUtil notificationUtil = null;
    private final Map<String, Set<String>> channels = new ConcurrentHashMap<>();

    public static synchronized NotificationUtil getInstance() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    void addUserChannelInfo(String sessionId, String userId) {
        // The set is created on first use. Adding a session that is already present is a no-op.
        channels.computeIfAbsent(userId, u -> ConcurrentHashMap.newKeySet()).add(sessionId);
    }

    public void removeUserChannelInfo(String sessionId, String userId) {
        Set<String> sessions = channels.get(userId);
        if (sessions != null) {
            sessions.remove(sessionId);
            if (sessions.isEmpty()) {
                // The two-argument remove deletes the entry only while it still maps to this set,
                // so a set another thread has just reused is not dropped.
                channels.remove(userId, sessions);
            }
        }
    }

    public boolean isUserLoggedIn(String userId) {
        Set<String> sessions = channels.get(userId);
        // True only while at least one session of the user has polled and has not been removed.
        return sessions != null && !sessions.isEmpty();
    }
}
