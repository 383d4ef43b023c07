/*
 * Escapes text for the context it is written into. Each encoder is a stateless method on one
 * shared instance, and all except encodeHTML pass null through as null.
 */
package com.calvodex.servicedesk.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.parser.Parser;

import com.adventnet.iam.xss.IAMEncoder;

/**
 * Encodes text for the place it is written to: HTML, JavaScript strings or URL parameters.
 */
public class XSSEncoder {

    private static XSSEncoder instance = null;

    public static synchronized XSSEncoder getInstance() {
        if (instance == null) {
            instance = new XSSEncoder();
        }
        return instance;
    }

    /** The characters with a meaning in HTML as entities. */
    public String encodeHTML(String text) {
        return IAMEncoder.encodeHTML(text);
    }

    /** The text with its HTML entities turned back into characters. */
    public String decodeHTML(String text) {
        // The inverse of encodeHTML for entities, with the text read as lying outside an
        // attribute.
        return text == null ? null : Parser.unescapeEntities(text, false);
    }

    /** The text safe inside a JavaScript string literal: quotes, backslashes, line breaks and angle brackets escaped. */
    public String encodeJS(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c)); // No I18N
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text as a URL parameter value (UTF-8). */
    public String encodeURL(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Form encoding: a space becomes "+" and other reserved bytes become %XX of their
            // UTF-8 value.
            return URLEncoder.encode(text, "UTF-8"); // No I18N
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
