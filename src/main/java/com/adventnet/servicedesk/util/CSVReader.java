/*
 * Splits one record per call into a Vector of Strings. It walks the characters of the line with a
 * single quoted flag. When multi-line fields are allowed and a line ends while a quote is open,
 * the next line of the same reader is pulled in as part of the record.
 */
package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads comma separated values line by line. A quoted field may hold the separator, doubled quote
 * characters and (when allowed) line breaks.
 */
public class CSVReader {

    private final BufferedReader reader;
    private final char separator;
    private final char quote;
    private final boolean allowMultiLineFields;
    private final boolean trimFields;

    public CSVReader(Reader input, char separator, char quote, boolean allowMultiLineFields, boolean trimFields) {
        this.reader = new BufferedReader(input);
        this.separator = separator;
        this.quote = quote;
        this.allowMultiLineFields = allowMultiLineFields;
        this.trimFields = trimFields;
    }

    /**
     * The fields of the next line, as Strings.
     * @throws EOFException when no line is left
     */
    public Vector getAllFieldsInLine() throws IOException {
        // EOFException comes only when no line is left at the start of a call. An empty line
        // yields one empty field.
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException();
        }
        Vector fields = new Vector();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (true) {
            if (i >= line.length()) {
                // With multi-line fields, an unclosed quote joins the next line with '\n'. At the
                // end of input, or when multi-line fields are off, the open field ends with what
                // it already holds.
                if (quoted && allowMultiLineFields) {
                    String next = reader.readLine();
                    if (next != null) {
                        field.append('\n');
                        line = next;
                        i = 0;
                        continue;
                    }
                }
                break;
            }
            char c = line.charAt(i++);
            if (quoted) {
                // A doubled quote inside quotes is one literal quote. For a,"b,""c""",d the fields
                // are a, then b,"c", then d.
                if (c == quote && i < line.length() && line.charAt(i) == quote) {
                    field.append(quote);
                    i++;
                } else if (c == quote) {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == quote) {
                // A quote may open anywhere in a field, so ab"c,d" gives the single field abc,d.
                quoted = true;
            } else if (c == separator) {
                // Trimming applies to the whole field, so spaces inside quotes are removed too.
                fields.add(trimFields ? field.toString().trim() : field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(trimFields ? field.toString().trim() : field.toString());
        return fields;
    }

    public void close() throws IOException {
        reader.close();
    }
}
