package com.calvodex.servicedesk.utils;

/**
 * Features switched on for the whole installation at start, by system properties of the same
 * names (off by default).
 */
public class FeatureConfigurator {

    /** Login with a one-time password sent by mail. */
    public static final boolean IS_OTP_LOGIN_ENABLED = Boolean.getBoolean("IS_OTP_LOGIN_ENABLED"); // No I18N

    /** Requesters who sign up wait for approval (status UNAPPROVED). */
    public static final boolean IS_UNAPPROVED_REQUESTER_ENABLED = Boolean.getBoolean("IS_UNAPPROVED_REQUESTER_ENABLED"); // No I18N
}
