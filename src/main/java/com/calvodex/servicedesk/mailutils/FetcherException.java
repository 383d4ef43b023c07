/*
 * Built from a message only, so it has no cause and carries MailException's error code -1.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A failure the mail fetcher reports about a mail it could not process. Without a cause it carries
 * no stack worth logging (see MailUtilities.getRootCauseAsString).
 */
public class FetcherException extends MailException {
    public FetcherException(String message) {
        super(message, null);
    }
}
