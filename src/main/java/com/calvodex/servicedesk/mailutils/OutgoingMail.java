/*
 * Plain public fields with no checks of their own; only OutgoingMailBuilder.build validates the
 * recipients. MailSender reads these fields and also writes description, which getParts rewrites
 * when data: images become cid: links.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * One mail to send, or one sent mail to record as a notification. Built by OutgoingMailBuilder;
 * the sender and NotificationFactory read the fields directly.
 */
public class OutgoingMail {
    // What is sent
    public String sender;                 // overrides the outgoing server's from address
    public String toAddress;              // comma separated lists
    public String ccAddress;
    public String bccAddress;
    public String title;
    /**
     * Rewritten by MailSender before sending: it is sanitized, and data: images are replaced by
     * cid: links when hasBase64InlineImage is set.
     */
    public String description;
    public String contentType;            // "text/html" or plain text when null
    public Long userId;
    public Long queueId;
    public String inReplyTo;
    public String reportTitle;
    public HashMap inlineAttachments;     // content id -> file path of an inline image
    /**
     * True means the mail still goes to the valid recipients when the server rejects some.
     */
    public boolean sendPartial = true;
    public String[] attachments;          // file paths
    public ArrayList<Long> attachmentIds; // SDeskAttachment ids
    public boolean hasBase64InlineImage;  // data: images in the description go as inline parts
    public String attachmentDataSourceType; // extension of the generated reports
    /**
     * Read by index alongside generatedReports: entry i names report i.
     */
    public ArrayList<String> reportTitles;
    public ArrayList<ByteArrayOutputStream> generatedReports;
    /**
     * When true, the sending statistics are counted under portal -1 instead of under the current
     * helpdesk.
     */
    public boolean systemNotification;

    // What is recorded
    public String module;
    public Long moduleId;
    public Long senderId;
    public Long recipientId;
    public Long createdTime;
    public String notificationType;
    public String messageId;
    public boolean isPublic;
    public JSONObject notificationJson;
    public String notificationAttachmentAPIUrl;
    public String notificationEntity;
    public String notificationAttachmentFieldName;
    public boolean hasNotificationInlineImage;
    public HashMap notificationInlineImageMap;
}
