/*
 * Expands ${GV.name} placeholders in a text using the GlobalVariables table. It reads every
 * variable once per call, scans them for each placeholder it finds, and writes the replaced text
 * into a buffer; unknown names are either removed or left in place.
 */
package com.calvodex.servicedesk.common.util;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

/**
 * The administrator's global variables (GlobalVariables: NAME, VALUE), written in texts as
 * ${GV.name}.
 */
public class GlobalVariablesUtil {

    /**
     * Only letters, digits and underscores count as a name, so a text like ${GV.my-var} never
     * matches and stays as it is whatever removeUnknown says.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{GV\\.([A-Za-z0-9_]+)\\}"); // No I18N

    /**
     * The text with each placeholder replaced by the variable's value (HTML-encoded when the text
     * is HTML). A placeholder of an unknown variable is removed when removeUnknown is set, else
     * kept.
     */
    public static String replace(String text, boolean removeUnknown, boolean isHtml) throws DataAccessException {
        // Texts with no placeholder return before any database read; a null text comes back as
        // null.
        if (text == null || !text.contains("${GV.")) { // No I18N
            return text;
        }
        // A null criteria reads every row of the table.
        DataObject variables = DataAccessUtil.getInstance().get("GlobalVariables", (Criteria) null); // No I18N
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = null;
            // A linear scan of all variables for each placeholder; when two rows share a name, the
            // one met later wins.
            for (Iterator it = variables.getRows("GlobalVariables"); it.hasNext();) { // No I18N
                Row row = (Row) it.next();
                if (matcher.group(1).equals(row.get("NAME"))) { // No I18N
                    value = (String) row.get("VALUE"); // No I18N
                }
            }
            if (value == null) {
                value = removeUnknown ? "" : matcher.group();
            } else if (isHtml) {
                value = XSSEncoder.getInstance().encodeHTML(value);
            }
            // quoteReplacement makes '$' and '\' in a value appear literally instead of being read
            // as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
