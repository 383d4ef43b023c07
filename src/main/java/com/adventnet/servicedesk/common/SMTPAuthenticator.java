/*
 * Supplies a fixed user name and password to JavaMail whenever the mail session asks for
 * credentials; both are stored once by the constructor and returned unchanged on every call.
 */
package com.adventnet.servicedesk.common;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Hands JavaMail the SMTP login of the outgoing mail server (for OAuth the password is the access
 * token).
 */
public class SMTPAuthenticator extends Authenticator {
    private final String username;
    private final String password;

    public SMTPAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
