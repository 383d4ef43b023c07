// Stand-in for the maker's security framework (com.adventnet.iam.xss): output encoding for HTML.
package com.adventnet.iam.xss;

public class IAMEncoder {

    /** The text with the characters that have a meaning in HTML written as entities; null stays null. */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; // No I18N
                case '<': sb.append("&lt;"); break; // No I18N
                case '>': sb.append("&gt;"); break; // No I18N
                case '"': sb.append("&quot;"); break; // No I18N
                case '\'': sb.append("&#39;"); break; // No I18N
                case '/': sb.append("&#x2F;"); break; // No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
