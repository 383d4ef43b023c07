/*
 * Delivers real-time messages by polling. sendUserMessage appends to per-session queues that exist
 * only after a session's first GET, and doGet creates the queue, registers the session with
 * NotificationUtil and drains the queue into a JSON array. USER_INFO is static and concurrent,
 * shared by the servlet and every caller of the static methods.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;

/**
 * The notification channel of a user's pages. A page polls it (GET): the first call opens the
 * channel of its session, each call takes the messages sent to that session since the last one.
 */
public class NotificationServlet extends HttpServlet {
    // user id -> session id -> messages not yet taken
    private static final Map<String, Map<String, Queue<Message>>> USER_INFO = new ConcurrentHashMap<>();

    // Queues the message for every open session of the users, except excludedSessionId (may be null).
    public static void sendUserMessage(List<String> userIds, Message message, String excludedSessionId) {
        // Users who have no open channel are skipped, and the message is not kept for them.
        for (String userId : userIds) {
            Map<String, Queue<Message>> sessions = USER_INFO.get(userId);
            if (sessions != null) {
                sessions.forEach((sessionId, queue) -> {
                    // A null excludedSessionId equals no session id, so every session gets the
                    // message.
                    if (!sessionId.equals(excludedSessionId)) {
                        queue.add(message);
                    }
                });
            }
        }
    }

    /**
     * Drops the session's queue along with any messages not yet taken. The user's entry stays,
     * even when it is left empty.
     */
    public static void removeUserInfo(String userId, String sessionId) {
        Map<String, Queue<Message>> sessions = USER_INFO.get(userId);
        if (sessions != null) {
            sessions.remove(sessionId);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession(false) does not create a session, so a caller without a session gets 401.
        HttpSession session = request.getSession(false);
        Object userId = session == null ? null : session.getAttribute("userID"); // No I18N
        if (userId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // The first poll of a session creates its queue, and from then on it receives messages.
        Queue<Message> queue = USER_INFO.computeIfAbsent(userId.toString(), u -> new ConcurrentHashMap<>())
                .computeIfAbsent(session.getId(), s -> new ConcurrentLinkedQueue<>());
        // Registered on every poll; NotificationUtil keeps a set, so repeats change nothing.
        NotificationUtil.getInstance().addUserChannelInfo(session.getId(), userId.toString());
        JSONArray messages = new JSONArray();
        // Drains until poll returns null. A message added during the drain lands in this response
        // or the next one.
        for (Message message = queue.poll(); message != null; message = queue.poll()) {
            messages.put(message.toJSON());
        }
        response.setContentType("application/json"); // No I18N
        response.setCharacterEncoding("UTF-8"); // No I18N
        // An empty queue prints "[]".
        response.getWriter().print(messages);
    }
}
