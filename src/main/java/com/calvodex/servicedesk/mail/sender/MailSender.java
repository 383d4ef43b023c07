/*
 * sendMail picks the sender for the selected outgoing server kind and runs the send. It turns any
 * failure into one ServiceDeskException and counts every outcome in SenderStatistics. Each of the
 * three senders first calls getParts, which collects attachment and inline parts and rewrites
 * data: images in the description into cid: links. Each sender then builds the message for its API
 * from those parts and the shared helpers parse, getFrom and newMessageId. Because getParts
 * changes mail.description, it must run before the body is read, and only once per mail.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.File;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import org.eclipse.angus.mail.smtp.SMTPMessage;

/**
 * Sends an OutgoingMail over the outgoing connection MailUtilities builds for the selected server
 * (SMTP through JavaMail, EWS or Graph) and returns the message id of the sent mail.
 */
public class MailSender {
    private static final Logger logger = Logger.getLogger(MailSender.class.getName());
    /**
     * Created lazily by getInstance; the class keeps no per-mail fields, so each call works only
     * on its arguments.
     */
    private static MailSender mailSender = null;
    // data: images in an HTML description, e.g. src="data:image/png;base64,iVBOR..."
    private static final Pattern BASE64_IMAGE = Pattern.compile("src\\s*=\\s*([\"'])data:(image/[\\w.+-]+);base64,([^\"']+)\\1"); // No I18N
    /**
     * Property ids written as String extended properties on EWS messages: one carries the message
     * id, the other the reply reference.
     */
    private static final int PR_INTERNET_MESSAGE_ID = 0x1035;
    private static final int PR_IN_REPLY_TO_ID = 0x1042;

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized MailSender getInstance() {
        if (mailSender == null) {
            mailSender = new MailSender();
        }
        return mailSender;
    }

    /**
     * Every failure is logged to the system log and rethrown as ServiceDeskException 18009.
     */
    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        MailUtilities mailUtil = MailUtilities.getInstance();
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // Statistics go under portal -1 for system notifications or when the thread has no
        // helpdesk, and otherwise under the current helpdesk id.
        Long portal = (mail.systemNotification || helpdeskId == null) ? Long.valueOf(-1L) : helpdeskId;
        try {
            // The pre-hook runs before sanitizing, so any description it sets is sanitized too.
            // Sanitizing in turn happens before the senders' getParts turns data: images into cid:
            // links.
            mailUtil.preHookForSendMail(mail);
            if (mail.description != null) {
                mail.description = mailUtil.sanitizeContent(mail.description);
            }
            String mailServer = mailUtil.getSelectedOutgoingServer();
            // A missing server is thrown as MailException 405, but like every failure in this
            // block it leaves sendMail as ServiceDeskException 18009.
            if (mailServer == null) {
                throw new MailException("No outgoing mail server is configured", 405); // No I18N
            }
            SenderConnectionMap connMap = mailUtil.getOutgoingConnectionMap(mailServer);
            String messageId;
            // Any value other than "ews" or "graph" goes through the SMTP path.
            if ("ews".equals(mailServer)) { // No I18N
                messageId = sendEWSMail(connMap, mail);
            } else if ("graph".equals(mailServer)) { // No I18N
                messageId = sendGraphMail(connMap, mail);
            } else {
                // mailUtil is passed so the SMTP path can switch to the alternate host and fetch a
                // new connection map.
                messageId = sendJavaMail(connMap, mail, mailUtil);
            }
            // Counted only after the send returned, so a failure anywhere above is counted once,
            // as failed, in the catch.
            SenderStatistics.record(portal, true);
            logger.log(Level.INFO, "Mail sent through {0} with message id {1}", new Object[]{mailServer, messageId});
            return messageId;
        } catch (Exception ex) {
            SenderStatistics.record(portal, false);
            logger.log(Level.SEVERE, "Exception while sending mail", ex);
            mailUtil.logSendingError(mail, ex);
            // The original exception stays as the cause, so its message and stack survive under
            // the single code 18009.
            ServiceDeskException sde = new ServiceDeskException("Exception while sending mail", ex); // No I18N
            sde.setErrorCode(18009);
            throw sde;
        }
    }

    /**
     * When the host cannot be reached and the server has an alternate host, the alternate host is
     * flagged in MailUtilities (later sessions use it too) and the mail is sent once more.
     */
    private String sendJavaMail(SenderConnectionMap connMap, OutgoingMail mail, MailUtilities mailUtil) throws Exception {
        // Parts are gathered once, outside the retry. getParts has already replaced the data:
        // images in the description by cid: links, so a second call would find none and the
        // retried mail would lose those inline images.
        List<MailPart> parts = getParts(mail);
        try {
            return sendJavaMail(connMap, mail, parts);
        } catch (MessagingException me) {
            String alternateHost = connMap.getAlternateHost();
            // A retry needs three things: a connect failure somewhere in the cause chain, a
            // non-blank alternate host, and no alternate host already in use. Any other
            // MessagingException is rethrown unchanged.
            if (!isConnectFailure(me) || isEmpty(alternateHost) || mailUtil.sendingUsingAlternateHost()) {
                throw me;
            }
            logger.log(Level.WARNING, "Mail server {0} is not reachable, sending through the alternate host {1}", new Object[]{connMap.getHost(), alternateHost});
            mailUtil.setSendingUsingAlternateHost(alternateHost);
            // A fresh javamail connection map is fetched after the flag is set, instead of reusing
            // connMap. The retry is not caught here again, so a second failure goes on to
            // sendMail.
            return sendJavaMail(mailUtil.getOutgoingConnectionMap("javamail"), mail, parts); // No I18N
        }
    }

    /**
     * Builds an SMTPMessage from the mail and the given parts, sends it with Transport.send and
     * returns the Message-ID header of the sent message.
     */
    private String sendJavaMail(SenderConnectionMap connMap, OutgoingMail mail, List<MailPart> parts) throws Exception {
        Session session = connMap.getSession();
        SMTPMessage msg = new SMTPMessage(session);
        // With sendPartial true, the SMTP transport still delivers to the valid recipients when
        // some addresses are rejected; OutgoingMail defaults it to true.
        msg.setSendPartial(mail.sendPartial);
        InternetAddress from = getFrom(connMap, mail);
        msg.setFrom(from);
        // parse returns an empty array for a blank list, so a missing Cc or Bcc sets no header.
        msg.setRecipients(MimeMessage.RecipientType.TO, parse(mail.toAddress));
        msg.setRecipients(MimeMessage.RecipientType.CC, parse(mail.ccAddress));
        msg.setRecipients(MimeMessage.RecipientType.BCC, parse(mail.bccAddress));
        // A null title becomes an empty subject; the subject is encoded as UTF-8 only when it is
        // not plain ASCII.
        msg.setSubject(mail.title == null ? "" : mail.title, "UTF-8"); // No I18N
        msg.setSentDate(new Date());
        if (!isEmpty(mail.inReplyTo)) {
            // The same id goes into both headers so that mail clients can place the reply under
            // the original.
            msg.setHeader("In-Reply-To", mail.inReplyTo); // No I18N
            msg.setHeader("References", mail.inReplyTo); // No I18N
        }
        String subtype = isHtml(mail) ? "html" : "plain"; // No I18N
        String text = mail.description == null ? "" : mail.description;
        // Without parts the message is a single text part. Otherwise the layout is
        // mixed(related(text, inline images...), attachments...): for example, one inline image
        // and one file give a mixed part with the related part first and the file second.
        if (parts.isEmpty()) {
            msg.setText(text, "UTF-8", subtype); // No I18N
        } else {
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "UTF-8", subtype); // No I18N
            MimeMultipart related = new MimeMultipart("related"); // No I18N
            related.addBodyPart(textPart);
            MimeMultipart mixed = new MimeMultipart("mixed"); // No I18N
            for (MailPart part : parts) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(part.data, part.contentType)));
                // encodeText leaves ASCII names as they are and MIME-encodes the others, such as
                // non-Latin file names.
                bodyPart.setFileName(MimeUtility.encodeText(part.name, "UTF-8", null)); // No I18N
                if (part.contentId != null) {
                    // The header value needs angle brackets, while the cid: link in the
                    // description uses the bare id.
                    bodyPart.setContentID("<" + part.contentId + ">");
                    bodyPart.setDisposition(Part.INLINE);
                    related.addBodyPart(bodyPart);
                } else {
                    bodyPart.setDisposition(Part.ATTACHMENT);
                    mixed.addBodyPart(bodyPart);
                }
            }
            MimeBodyPart relatedPart = new MimeBodyPart();
            relatedPart.setContent(related);
            // Inserted at index 0 so the body and its images come before the attachments, whatever
            // order the parts were in.
            mixed.addBodyPart(relatedPart, 0);
            msg.setContent(mixed);
        }
        // saveChanges fills in the headers, Message-ID included, that getMessageID reads after the
        // send.
        msg.saveChanges();
        Transport.send(msg);
        return msg.getMessageID();
    }

    private String sendEWSMail(SenderConnectionMap connMap, OutgoingMail mail) throws Exception {
        ExchangeService service = connMap.getExchangeService();
        // getParts runs before the body is built, so the description handed to EWS already has
        // cid: links in place of data: images.
        List<MailPart> parts = getParts(mail);
        EmailMessage msg = new EmailMessage(service);
        msg.setSubject(mail.title == null ? "" : mail.title);
        // HTML mails go through getMessageBodyFromText, while any other content type becomes an
        // explicit Text body. A null description is sent as an empty body.
        MessageBody body = isHtml(mail) ? MessageBody.getMessageBodyFromText(mail.description == null ? "" : mail.description) : new MessageBody(microsoft.exchange.webservices.data.core.enumeration.property.BodyType.Text, mail.description == null ? "" : mail.description);
        msg.setBody(body);
        InternetAddress from = getFrom(connMap, mail);
        // The display name passed is null when the from address has none.
        msg.setFrom(new microsoft.exchange.webservices.data.property.complex.EmailAddress(from.getPersonal(), from.getAddress()));
        for (InternetAddress address : parse(mail.toAddress)) {
            msg.getToRecipients().add(address.getPersonal(), address.getAddress());
        }
        for (InternetAddress address : parse(mail.ccAddress)) {
            msg.getCcRecipients().add(address.getPersonal(), address.getAddress());
        }
        for (InternetAddress address : parse(mail.bccAddress)) {
            msg.getBccRecipients().add(address.getPersonal(), address.getAddress());
        }
        // EWS reports no message id on send, so the id is set on the mail before it goes.
        String messageId = newMessageId(from.getAddress());
        msg.setExtendedProperty(new ExtendedPropertyDefinition(PR_INTERNET_MESSAGE_ID, MapiPropertyType.String), messageId);
        if (!isEmpty(mail.inReplyTo)) {
            // The reply reference is set only for replies, under the second property id.
            msg.setExtendedProperty(new ExtendedPropertyDefinition(PR_IN_REPLY_TO_ID, MapiPropertyType.String), mail.inReplyTo);
        }
        for (MailPart part : parts) {
            // Every part is added as a file attachment. Parts with a content id are flagged inline
            // and keep that id, so the cid: links in the body resolve to them.
            microsoft.exchange.webservices.data.property.complex.FileAttachment attachment = msg.getAttachments().addFileAttachment(part.name, part.data);
            attachment.setContentType(part.contentType);
            if (part.contentId != null) {
                attachment.setIsInline(true);
                attachment.setContentId(part.contentId);
            }
        }
        // sendAndSaveCopy sends the mail and keeps a copy in the mailbox's Sent Items.
        msg.sendAndSaveCopy();
        return messageId;
    }

    /**
     * Builds a Graph Message from the same parts and address helpers as the other senders, and
     * reads the description only after getParts has rewritten it.
     */
    private String sendGraphMail(SenderConnectionMap connMap, OutgoingMail mail) throws Exception {
        List<MailPart> parts = getParts(mail);
        Message message = new Message();
        message.subject = mail.title == null ? "" : mail.title;
        message.body = new ItemBody();
        message.body.contentType = isHtml(mail) ? BodyType.HTML : BodyType.TEXT;
        message.body.content = mail.description == null ? "" : mail.description;
        InternetAddress from = getFrom(connMap, mail);
        message.from = toRecipient(from);
        message.toRecipients = toRecipients(mail.toAddress);
        message.ccRecipients = toRecipients(mail.ccAddress);
        message.bccRecipients = toRecipients(mail.bccAddress);
        String messageId = newMessageId(from.getAddress());
        // Set on the message so that the returned id is the one the sent mail carries.
        message.internetMessageId = messageId;
        if (!parts.isEmpty()) {
            List<Attachment> attachments = new ArrayList<>();
            for (MailPart part : parts) {
                FileAttachment attachment = new FileAttachment();
                // The @odata.type tells Graph that this is a file attachment. contentBytes holds
                // the raw bytes, and isInline follows whether the part has a content id.
                attachment.oDataType = "#microsoft.graph.fileAttachment"; // No I18N
                attachment.name = part.name;
                attachment.contentType = part.contentType;
                attachment.contentBytes = part.data;
                attachment.isInline = part.contentId != null;
                attachment.contentId = part.contentId;
                attachments.add(attachment);
            }
            // Wrapped as a single page with no next-page request.
            message.attachments = new AttachmentCollectionPage(attachments, null);
        }
        // The mailbox is the configured Graph address (its first one when several are listed).
        String mailbox = connMap.getFromAddress().split(",")[0].trim();
        connMap.getGraphServiceClient().users(mailbox).sendMail(UserSendMailParameterSet.newBuilder()
                .withMessage(message).withSaveToSentItems(Boolean.TRUE).build()).buildRequest().post();
        return messageId;
    }

    /**
     * One attachment or inline image held fully in memory; contentId decides whether the senders
     * treat it as inline or as an attachment.
     */
    private static final class MailPart {
        final String name;
        final String contentType;
        final byte[] data;
        final String contentId; // null for an attachment

        MailPart(String name, String contentType, byte[] data, String contentId) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
            this.contentId = contentId;
        }
    }

    /**
     * Gathers the attachments (files, stored attachments, generated reports) and the inline images
     * (the given ones and the data: images of the description, which are swapped for cid: links).
     */
    private List<MailPart> getParts(OutgoingMail mail) throws Exception {
        // Parts are added in a fixed order: file paths, stored attachments, generated reports,
        // given inline images, then description images. A file that cannot be read throws and
        // fails the whole send.
        List<MailPart> parts = new ArrayList<>();
        if (mail.attachments != null) {
            for (String path : mail.attachments) {
                parts.add(filePart(new File(path), null));
            }
        }
        if (mail.attachmentIds != null && !mail.attachmentIds.isEmpty()) {
            // One query fetches all requested rows with an IN criterion; ids that have no row are
            // skipped without error.
            DataObject attachmentDO = DataAccessUtil.getInstance().get("SDeskAttachment", // No I18N
                    new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), mail.attachmentIds.toArray(), QueryConstants.IN));
            Iterator rows = attachmentDO.getRows("SDeskAttachment");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                File file = new File(row.getString("ATTACHMENTPATH"));
                // Relative stored paths are resolved against the server.home system property, or
                // against the working directory when that property is unset.
                if (!file.isAbsolute()) {
                    file = new File(System.getProperty("server.home", "."), file.getPath()); // No I18N
                }
                MailPart part = filePart(file, null);
                // The part takes the stored ATTACHMENTNAME as its file name instead of the name on
                // disk, while its content type still comes from the disk name.
                parts.add(new MailPart(row.getString("ATTACHMENTNAME"), part.contentType, part.data, null));
            }
        }
        if (mail.generatedReports != null) {
            for (int i = 0; i < mail.generatedReports.size(); i++) {
                // reportTitles is read at the same index, so it needs at least as many entries as
                // generatedReports. A title Summary with type PDF gives Summary.pdf. With a null
                // type the name has no extension, and contentTypeOf falls back to
                // application/octet-stream.
                String name = mail.reportTitles.get(i) + (mail.attachmentDataSourceType == null ? "" : "." + mail.attachmentDataSourceType.toLowerCase());
                parts.add(new MailPart(name, contentTypeOf(name), mail.generatedReports.get(i).toByteArray(), null));
            }
        }
        if (mail.inlineAttachments != null) {
            for (Object entry : mail.inlineAttachments.entrySet()) {
                Map.Entry inline = (Map.Entry) entry;
                // The map key becomes the part's content id and the value is the path of the image
                // file.
                parts.add(filePart(new File(String.valueOf(inline.getValue())), String.valueOf(inline.getKey())));
            }
        }
        // Runs only when the flag is set; with the flag set but no matching data: image, the
        // description comes back unchanged.
        if (mail.hasBase64InlineImage && mail.description != null) {
            Matcher matcher = BASE64_IMAGE.matcher(mail.description);
            StringBuffer description = new StringBuffer();
            int count = 0;
            while (matcher.find()) {
                // Ids are numbered per mail and carry the current time. For example, the first
                // match of an image/png gives the content id inlineimage1.<millis>@sdp and a part
                // named image1.png.
                String contentId = "inlineimage" + (++count) + "." + System.currentTimeMillis() + "@sdp"; // No I18N
                String type = matcher.group(2);
                parts.add(new MailPart("image" + count + "." + type.substring(type.indexOf('/') + 1), type, // No I18N
                        Base64.getMimeDecoder().decode(matcher.group(3)), contentId));
                // quoteReplacement keeps '$' and '\' from being read as group references. The
                // whole src attribute is replaced, so the new value always uses double quotes.
                matcher.appendReplacement(description, Matcher.quoteReplacement("src=\"cid:" + contentId + "\"")); // No I18N
            }
            // appendTail copies the text after the last match, and the rewritten text becomes the
            // body that every sender reads.
            matcher.appendTail(description);
            mail.description = description.toString();
        }
        return parts;
    }

    /**
     * Reads the whole file into memory; a missing or unreadable file throws an IOException, which
     * sendMail wraps.
     */
    private MailPart filePart(File file, String contentId) throws Exception {
        return new MailPart(file.getName(), contentTypeOf(file.getName()), Files.readAllBytes(file.toPath()), contentId);
    }

    private static String contentTypeOf(String name) {
        // Guesses from the extension of the name only, never from the content; an unknown or
        // missing extension gives application/octet-stream.
        String type = java.net.URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type; // No I18N
    }

    /**
     * mail.sender wins and is parsed as a full address, display name included. Otherwise the first
     * entry of the server's comma separated from address is used, with the configured from name
     * encoded as UTF-8. A blank sender together with a blank from address fails with MailException
     * 405.
     */
    private InternetAddress getFrom(SenderConnectionMap connMap, OutgoingMail mail) throws Exception {
        if (!isEmpty(mail.sender)) {
            return new InternetAddress(mail.sender);
        }
        if (isEmpty(connMap.getFromAddress())) {
            throw new MailException("No from address is configured for the outgoing mail server", 405); // No I18N
        }
        String address = connMap.getFromAddress().split(",")[0].trim();
        return isEmpty(connMap.getFromName()) ? new InternetAddress(address) : new InternetAddress(address, connMap.getFromName(), "UTF-8"); // No I18N
    }

    // Addresses may be separated by commas or semicolons.
    private static InternetAddress[] parse(String addresses) throws Exception {
        // Null or blank lists give an empty array, so callers can loop or set recipients without a
        // null check.
        if (isEmpty(addresses)) {
            return new InternetAddress[0];
        }
        // InternetAddress.parse splits only on commas, hence the replace; with strict false it
        // parses the list leniently.
        return InternetAddress.parse(addresses.replace(';', ','), false);
    }

    /**
     * A blank address string gives an empty list, so Graph receives no recipients of that kind.
     */
    private static List<Recipient> toRecipients(String addresses) throws Exception {
        List<Recipient> recipients = new ArrayList<>();
        for (InternetAddress address : parse(addresses)) {
            recipients.add(toRecipient(address));
        }
        return recipients;
    }

    private static Recipient toRecipient(InternetAddress address) {
        Recipient recipient = new Recipient();
        recipient.emailAddress = new EmailAddress();
        recipient.emailAddress.address = address.getAddress();
        // Null when the address carries no display name.
        recipient.emailAddress.name = address.getPersonal();
        return recipient;
    }

    private static String newMessageId(String fromAddress) {
        // The domain is the text after the first '@' of the from address, or localhost when there
        // is none; an address x@d gives <random-uuid.millis@d>. The UUID and the time keep ids
        // distinct across mails.
        String domain = fromAddress != null && fromAddress.contains("@") ? fromAddress.substring(fromAddress.indexOf('@') + 1) : "localhost"; // No I18N
        return "<" + UUID.randomUUID() + "." + System.currentTimeMillis() + "@" + domain + ">";
    }

    private static boolean isConnectFailure(MessagingException me) {
        // Walks the whole cause chain because the socket error can sit wrapped inside other
        // exceptions; MailConnectException is what the SMTP transport throws when it cannot
        // connect.
        for (Throwable cause = me; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConnectException || cause instanceof UnknownHostException
                    || cause instanceof org.eclipse.angus.mail.util.MailConnectException) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHtml(OutgoingMail mail) {
        // A case-insensitive substring test, so text/html and text/HTML; charset=UTF-8 both count
        // as HTML, while null means plain text.
        return mail.contentType != null && mail.contentType.toLowerCase().contains("html"); // No I18N
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty.
        return s == null || s.trim().isEmpty();
    }
}
