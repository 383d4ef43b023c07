/*
 * Carries an API status code. The one-argument constructor takes its message from a fixed table,
 * and getHttpStatus maps API codes to HTTP statuses for EntityOrRelationshipResponse.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

/**
 * An API failure with its API status code. The message is either given (often a resource key) or
 * the default text of the code.
 */
public class SDPAPIException extends Exception
{
    /**
     * Default message for each API status code, filled once in the static block and only read
     * afterwards.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(4000, "Failed to process the request");// No I18N
        MESSAGES.put(4001, "Invalid or missing input");// No I18N
        MESSAGES.put(4002, "Not authorized to perform this operation");// No I18N
        MESSAGES.put(4004, "Internal error while processing the request");// No I18N
        MESSAGES.put(4007, "Invalid URL");// No I18N
        MESSAGES.put(4008, "Record not found");// No I18N
        MESSAGES.put(4012, "Mandatory field missing");// No I18N
        MESSAGES.put(12000, "API framework is not initialized");// No I18N
    }

    private final int errorCode;

    public SDPAPIException(int errorCode)
    {
        // An unknown code keeps its own number but takes the 4000 message. For example, code 4100
        // gives the generic failure text with getErrorCode 4100.
        this(MESSAGES.getOrDefault(errorCode, MESSAGES.get(4000)), errorCode);
    }

    public SDPAPIException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * HTTP status answered for an API status code: the code itself when it is already an HTTP
     * status, otherwise 403 for no permission, 404 for a bad URL or missing record, 500 for internal
     * errors and 400 for the rest.
     */
    public static int getHttpStatus(int code)
    {
        // Codes 100 to 599 pass through unchanged, so 404 stays 404, while 4008 maps to 404 in the
        // switch below.
        if (code >= 100 && code < 600) {
            return code;
        }
        switch (code) {
            case 4002:
                return 403;
            case 4007:
            case 4008:
                return 404;
            case 4004:
            case 12000:
                return 500;
            default:
                return 400;
        }
    }
}
