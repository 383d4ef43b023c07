/*
 * Maps each authentication kind to its stored id and its text value, with lookups in both
 * directions.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server authenticates: AUTHTYPEID in the server and port tables holds the id, the
 * forms and trust store module names hold the value.
 */
public enum MailAuthType {
    BASIC(1L, "basic"), // No I18N
    OAUTH(2L, "oauth"); // No I18N

    private final Long id;
    private final String value;

    MailAuthType(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // An unknown or null id gives null.
    public static MailAuthType fromId(Long id) {
        for (MailAuthType type : values()) {
            // type.id is never null, so a null argument simply matches nothing.
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    // Matched ignoring case; an unknown or null value gives null.
    public static MailAuthType fromValue(String value) {
        for (MailAuthType type : values()) {
            // equalsIgnoreCase returns false for null, so a null value finds nothing; OAUTH
            // matches oauth as well as OAuth.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    public static Long getId(MailAuthType type) {
        // The inverse of fromId: for example, BASIC gives 1.
        return type.id;
    }

    public static Long oauthId() {
        return OAUTH.id;
    }
}
