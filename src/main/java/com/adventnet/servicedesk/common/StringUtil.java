/*
 * Stateless text helpers: none of the instance methods reads or writes a field, so the shared
 * instance and new instances behave alike. Null input mostly comes back as null or -1 rather than
 * throwing, except in makeString, which needs a non-null collection.
 */
package com.adventnet.servicedesk.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

/**
 * String helpers for queries, file names, report expressions and notification text.
 */
public class StringUtil {

    private static StringUtil instance = null;

    public StringUtil() {
    }

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static synchronized StringUtil getInstance() {
        if (instance == null) {
            instance = new StringUtil();
        }
        return instance;
    }

    /** True for a non-empty run of digits, such as an id token of a URL path. */
    public static boolean isNumeric(String str) {
        // The whole string must be digits: "12a" and "" both give false.
        return str != null && str.matches("\\d+"); // No I18N
    }

    /**
     * Position of the first or last match of the pattern (a regular expression, matched ignoring
     * case) in str: where the match starts ("start") or ends ("end"); -1 when there is none.
     */
    public int getIndex(String str, String pattern, String occurrence, String position) {
        if (str == null || pattern == null) {
            return -1;
        }
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(str);
        int index = -1;
        // Scans every match and keeps the latest, so an occurrence of last returns the final match
        // while first breaks after one. In "abcabc" with pattern b, first with start gives 1, last
        // with start gives 4, and first with end gives 2.
        while (matcher.find()) {
            index = "end".equalsIgnoreCase(position) ? matcher.end() : matcher.start(); // No I18N
            if ("first".equalsIgnoreCase(occurrence)) { // No I18N
                break;
            }
        }
        return index;
    }

    /** The text cut to at most maxLength characters; a negative length keeps it whole. */
    public String getTrimmedString(String str, int maxLength) {
        // A maxLength of 0 gives an empty string; text that is already short enough is returned
        // unchanged.
        if (str == null || maxLength < 0 || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /** The text of an HTML fragment without its tags, cut to at most maxLength characters (-1: whole). */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        if (html == null) {
            return null;
        }
        // Jsoup text() drops the tags, decodes entities and collapses runs of whitespace before
        // the length cut is applied.
        return getTrimmedString(Jsoup.parse(html).text(), maxLength);
    }

    /** As {@link #getUnHTMLTrimmedString(String, int)}; the module only names the caller. */
    public String getUnHTMLTrimmedString(String html, int maxLength, String module) {
        return getUnHTMLTrimmedString(html, maxLength);
    }

    /** The elements joined by commas, e.g. a list of mail addresses. */
    public String makeString(Collection values) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = values.iterator(); it.hasNext();) {
            Object value = it.next();
            // Null elements are skipped without leaving an empty slot, so [a, null, b] gives
            // "a,b".
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value.toString().trim());
        }
        return sb.toString();
    }

    /** The tokens of str split at any of the delimiter characters, trimmed. */
    public Vector makeVector(String str, String delim) {
        Vector vector = new Vector();
        if (str != null) {
            // StringTokenizer treats each delimiter character on its own and drops empty tokens,
            // so "a,,b" with "," gives [a, b].
            StringTokenizer st = new StringTokenizer(str, delim);
            while (st.hasMoreTokens()) {
                vector.add(st.nextToken().trim());
            }
        }
        return vector;
    }

    /** Characters a file name may not hold are replaced by '_'. */
    public String replaceSpecialCharactersInFileName(String fileName) {
        // Covers backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe, so "a/b:c" becomes "a_b_c".
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|]", "_"); // No I18N
    }

    /**
     * Escapes the characters that would end or break out of a Java string literal (backslash and
     * double quote): names and values are placed inside the expressions of generated report
     * designs, which are compiled.
     */
    public String replaceVulnarableChar(String str) {
        if (str == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would itself be doubled and leave the quote unescaped.
        return str.replace("\\", "\\\\").replace("\"", "\\\""); // No I18N
    }
}
