/*
 * Formats a JSON object as text lines for a log: the header, a dash rule, then one padded "key |
 * value" line per key. Key order is whatever JSONObject.keySet gives, so it is not guaranteed to
 * be stable.
 */
package com.calvodex.servicedesk.perf;

import org.json.JSONObject;

/**
 * A JSON object written as a text table for logs: a title line, then one "name | value" line per
 * key, the names padded to one width.
 */
public class SDTableLogger {

    private final String header;
    private final JSONObject table;

    public SDTableLogger(String header, JSONObject table) {
        this.header = header;
        this.table = table;
    }

    public String getTableContent() {
        // Width of the longest key, used to pad every key to the same width.
        int width = 0;
        for (String key : table.keySet()) {
            width = Math.max(width, key.length());
        }
        String separator = System.lineSeparator();
        StringBuilder sb = new StringBuilder(header).append(separator);
        // For example, header "Perf" with keys "a" and "query" gives width 5 and a rule of max(4,
        // 8) = 8 dashes.
        for (int i = 0; i < Math.max(header.length(), width + 3); i++) {
            sb.append('-');
        }
        for (String key : table.keySet()) {
            // The width is at least 1 because "%-0s" is not a valid format; that case arises when
            // every key is empty.
            sb.append(separator).append(String.format("%-" + Math.max(width, 1) + "s | %s", key, table.get(key))); // No I18N
        }
        return sb.toString();
    }
}
