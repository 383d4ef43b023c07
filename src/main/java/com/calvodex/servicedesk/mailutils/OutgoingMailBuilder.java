/*
 * Each setter writes one field of a single OutgoingMail and returns the builder for chaining, and
 * the build methods hand out that same object rather than a copy. A setter called after a build
 * therefore changes the mail already returned. Checks happen only in the build methods:
 * buildWithAttachments checks the files and then calls build, which checks the recipients.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.ServiceDeskException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Fluent builder of an OutgoingMail. build() and buildWithAttachments() make a mail to send and
 * need a recipient; buildForNotification() makes a record of a sent mail and checks nothing.
 */
public class OutgoingMailBuilder {
    /**
     * Starts with OutgoingMail's defaults, such as sendPartial true, until a setter changes them.
     */
    private final OutgoingMail mail = new OutgoingMail();

    public OutgoingMailBuilder setSender(String sender) { mail.sender = sender; return this; }
    public OutgoingMailBuilder setToAddress(String toAddress) { mail.toAddress = toAddress; return this; }
    public OutgoingMailBuilder setCcAddress(String ccAddress) { mail.ccAddress = ccAddress; return this; }
    public OutgoingMailBuilder setBccAddress(String bccAddress) { mail.bccAddress = bccAddress; return this; }
    public OutgoingMailBuilder setTitle(String title) { mail.title = title; return this; }
    public OutgoingMailBuilder setDescription(String description) { mail.description = description; return this; }
    public OutgoingMailBuilder setContentType(String contentType) { mail.contentType = contentType; return this; }
    public OutgoingMailBuilder setUserId(Long userId) { mail.userId = userId; return this; }
    public OutgoingMailBuilder setQueueId(Long queueId) { mail.queueId = queueId; return this; }
    public OutgoingMailBuilder setInReplyTo(String inReplyTo) { mail.inReplyTo = inReplyTo; return this; }
    public OutgoingMailBuilder setReportTitle(String reportTitle) { mail.reportTitle = reportTitle; return this; }
    public OutgoingMailBuilder setModule(String module) { mail.module = module; return this; }
    public OutgoingMailBuilder setModuleId(Long moduleId) { mail.moduleId = moduleId; return this; }
    public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) { mail.inlineAttachments = inlineAttachments; return this; }
    /**
     * OutgoingMail defaults this to true, so only a call with false changes it.
     */
    public OutgoingMailBuilder setSendPartial(boolean sendPartial) { mail.sendPartial = sendPartial; return this; }
    public OutgoingMailBuilder setAttachmentIds(ArrayList<Long> attachmentIds) { mail.attachmentIds = attachmentIds; return this; }
    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) { mail.hasBase64InlineImage = hasBase64InlineImage; return this; }
    public OutgoingMailBuilder setAttachmentDataSourceType(String type) { mail.attachmentDataSourceType = type; return this; }
    public OutgoingMailBuilder setReportTitles(ArrayList<String> reportTitles) { mail.reportTitles = reportTitles; return this; }
    public OutgoingMailBuilder setGeneratedReports(ArrayList<ByteArrayOutputStream> reports) { mail.generatedReports = reports; return this; }
    public OutgoingMailBuilder setRecipientId(Long recipientId) { mail.recipientId = recipientId; return this; }
    public OutgoingMailBuilder setSenderId(Long senderId) { mail.senderId = senderId; return this; }
    public OutgoingMailBuilder setNotificationType(String notificationType) { mail.notificationType = notificationType; return this; }
    public OutgoingMailBuilder setMessageId(String messageId) { mail.messageId = messageId; return this; }
    public OutgoingMailBuilder setPublic(boolean isPublic) { mail.isPublic = isPublic; return this; }
    public OutgoingMailBuilder setCreatedTime(Long createdTime) { mail.createdTime = createdTime; return this; }
    public OutgoingMailBuilder setNotificationJson(JSONObject notificationJson) { mail.notificationJson = notificationJson; return this; }

    public OutgoingMail build() throws ServiceDeskException {
        // All three lists blank or whitespace-only counts as no recipient, and a single non-blank
        // Cc or Bcc is enough. The address text is not parsed here, so a malformed address shows
        // up only when the mail is sent.
        if (isEmpty(mail.toAddress) && isEmpty(mail.ccAddress) && isEmpty(mail.bccAddress)) {
            // 18009 is also the code MailSender uses for send failures, so callers see one code
            // for both.
            ServiceDeskException sde = new ServiceDeskException("No recipient address given for the mail"); // No I18N
            sde.setErrorCode(18009);
            throw sde;
        }
        return mail;
    }

    public OutgoingMail buildForNotification() throws ServiceDeskException {
        return mail;
    }

    // Every file must be readable, or nothing is sent; no files makes a mail without attachments.
    public OutgoingMail buildWithAttachments(String[] attachments) throws ServiceDeskException {
        // A null array is treated as empty. The loop stops at the first null path, or the first
        // file canRead rejects, and puts that path in the message; a null entry gives "Attachment
        // not found: null".
        for (String path : attachments == null ? new String[0] : attachments) {
            if (path == null || !new File(path).canRead()) {
                ServiceDeskException sde = new ServiceDeskException("Attachment not found: " + path); // No I18N
                sde.setErrorCode(18009);
                throw sde;
            }
        }
        // Set only after every path has passed, so a failed check leaves attachments unset. The
        // array is stored as given, and a null array stays null, which MailSender treats as no
        // files.
        mail.attachments = attachments;
        // Recipients are checked after the files, so an unreadable file is reported even when the
        // mail also has no recipient.
        return build();
    }

    private static boolean isEmpty(String s) {
        // The same rule MailSender uses: whitespace-only counts as empty.
        return s == null || s.trim().isEmpty();
    }
}
