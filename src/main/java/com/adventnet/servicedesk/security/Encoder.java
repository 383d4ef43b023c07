/*
 * Decodes standard base 64 text back into a UTF-8 string.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Values stored in base 64 form, such as the predefined local authentication password.
 */
public class Encoder {

    /** The text a base 64 value stands for; null stays null. */
    public static String convertFromBase(String value) {
        // Input that is not valid base 64 makes the decoder throw IllegalArgumentException.
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
