/*
 * A notification message that NotificationServlet queues per session and serializes to JSON when a
 * page polls. Its fields cannot change, so one instance can sit in many queues at once.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * One real time notification for a user's open pages: its content, how long it stays shown (ms),
 * who sent it, the channel and type the page dispatches on, and to whom it goes.
 */
public class Message {
    private final String content;
    /**
     * May be null, as NotificationOperationHandler passes.
     */
    private final Long displayTime;
    private final String senderId;
    private final String channel;
    private final String type;
    private final String recipientId;

    public Message(String content, Long displayTime, String senderId, String channel, String type, String recipientId) {
        this.content = content;
        this.displayTime = displayTime;
        this.senderId = senderId;
        this.channel = channel;
        this.type = type;
        this.recipientId = recipientId;
    }

    /**
     * org.json's put drops the key for a null value, so a null field such as displayTime is simply
     * missing from the page's JSON.
     */
    JSONObject toJSON() {
        return new JSONObject().put("content", content).put("display_time", displayTime).put("sender", senderId) // No I18N
                .put("channel", channel).put("type", type).put("recipient", recipientId); // No I18N
    }
}
