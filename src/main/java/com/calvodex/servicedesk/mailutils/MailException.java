/*
 * A checked exception with an error code fixed at construction; the two-argument constructors fill
 * in the missing cause or code.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail configuration or connection failure. The error code tells the caller which failure it was
 * (for example 405: no mail server, 416: mailbox used by another helpdesk); -1 when none is given.
 */
public class MailException extends Exception {
    private final int errorCode;

    public MailException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MailException(String message, Throwable cause) {
        this(message, cause, -1);
    }

    /**
     * No cause, for failures the mail code detects itself, such as MailSender's 405.
     */
    public MailException(String message, int errorCode) {
        this(message, null, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
