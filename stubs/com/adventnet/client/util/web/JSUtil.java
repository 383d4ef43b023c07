// Stand-in for the maker's web client framework (com.adventnet.client): JavaScript string escaping.
package com.adventnet.client.util.web;

public class JSUtil {

    /** Escapes the text for use inside a quoted JavaScript string. */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
