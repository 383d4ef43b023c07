/*
 * Replaces $NAME and $TABLE.COLUMN variables in notification subjects and bodies with values from
 * a DataObject and an optional caller map, rendered as HTML-encoded text or as user-formatted
 * dates. Callers fetch a template through the NotificationFactory lookups and pass it to
 * fillVariables. fillVariables scans the template with VARIABLE, getValue resolves each match, and
 * format renders the value. mailRequesterOnLoginInfo chains these steps and sends the result as an
 * HTML mail, while NotifyUtil reuses fillVariables with no map. The single shared instance keeps
 * no per-call state.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the notification templates (NotificationContent SUBJECT and CONTENT). A variable is
 * written $TABLE.COLUMN (a column of the record's table) or $NAME (a value the caller passes, else
 * a column of the record's main table or of any table the record holds). A variable with no value
 * stays as written, so callers can fill their own (e.g. $Link).
 */
public class NotificationStringParser {
    private static final Logger logger = Logger.getLogger(NotificationStringParser.class.getName());
    private static NotificationStringParser parser = null;
    /**
     * group(1) is the name or table and group(2) is the column after a dot, or null:
     * "$WorkOrder.TITLE" gives WorkOrder and TITLE, and "$Link" gives Link and null. A name must
     * start with a letter or underscore, so "$5" stays as text, and a trailing dot with no
     * identifier after it is not consumed.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)(?:\\.([A-Za-z_][A-Za-z0-9_]*))?"); // No I18N

    /**
     * Creates the shared instance lazily; the method is synchronized so that two first callers
     * cannot build two instances.
     */
    public static synchronized NotificationStringParser getInstance() {
        if (parser == null) {
            parser = new NotificationStringParser();
        }
        return parser;
    }

    public String getSubjectConfiguration(String notificationType) throws Exception {
        return NotificationFactory.getInstance().getSubjectConfiguration(notificationType);
    }

    public String getContentConfiguration(String notificationType) throws Exception {
        return NotificationFactory.getInstance().getContentConfiguration(notificationType);
    }

    public boolean isNotificationEnabled(String notificationType) throws Exception {
        return NotificationFactory.getInstance().isNotificationEnabled(notificationType);
    }

    // module "Contract" reads MaintenanceContract, "PurchaseOrder" PurchaseOrder first.
    public String getPO_ContractNotificationString(DataObject dobj, String template, String module) throws Exception {
        // Any other module name is used as the table name itself; the map is null, so only record
        // columns fill the template.
        String mainTable = "Contract".equals(module) ? "MaintenanceContract" : module; // No I18N
        return fillVariables(template, dobj, mainTable, null);
    }

    /**
     * Mails the requester the "EMail_Requester_On_Login_Info" template filled from the record and
     * the user's details (the map's keys are variables too); the address is the map's EMAILID or
     * the record's AaaContactInfo EMAILID. False when there is no address.
     */
    public boolean mailRequesterOnLoginInfo(HashMap userMap, DataObject dObj) throws Exception {
        String template = "EMail_Requester_On_Login_Info"; // No I18N
        Object toAddress = userMap == null ? null : userMap.get("EMAILID"); // No I18N
        // The record's address is read only when the map gives none, so a map EMAILID always wins.
        if (toAddress == null && dObj != null && dObj.containsTable("AaaContactInfo")) { // No I18N
            toAddress = dObj.getFirstValue("AaaContactInfo", "EMAILID"); // No I18N
        }
        if (toAddress == null || toAddress.toString().trim().isEmpty()) {
            logger.log(Level.INFO, "No mail address for the login information mail");
            return false;
        }
        // No main table is passed, so a bare $NAME is looked up in the map first and then in the
        // first row of each table of dObj.
        String subject = fillVariables(getSubjectConfiguration(template), dObj, null, userMap);
        String content = fillVariables(getContentConfiguration(template), dObj, null, userMap);
        // Returns true only when the mail call gives back a non-null result.
        return NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress.toString(), subject, content, null) != null;
    }

    /**
     * A null template gives null. Otherwise every match is replaced in one left-to-right pass, so
     * text inserted for one variable is never scanned again.
     */
    String fillVariables(String template, DataObject dobj, String mainTable, Map values) throws Exception {
        if (template == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = getValue(matcher.group(1), matcher.group(2), dobj, mainTable, values);
            // quoteReplacement keeps a $ or \ inside a value literal; without it,
            // appendReplacement would read "$1" in a value as a group reference. An unresolved
            // variable is written back exactly as matched.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String getValue(String name, String column, DataObject dobj, String mainTable, Map values) throws Exception {
        if (column != null) {
            // With a column, only that table is consulted. If the table is in the record, the
            // result is never null, because format turns a null column into "", so the variable
            // becomes empty instead of staying as written.
            return dobj != null && dobj.containsTable(name) ? format(column, dobj.getFirstRow(name).get(column.toUpperCase())) : null;
        }
        // A map value wins over every column; a key mapped to null falls through to the record.
        if (values != null && values.get(name) != null) {
            return format(name, values.get(name));
        }
        if (dobj == null) {
            return null;
        }
        // The main table is tried before the others, so its column wins when several tables share
        // a column name.
        if (mainTable != null && dobj.containsTable(mainTable)) {
            Object value = dobj.getFirstRow(mainTable).get(name.toUpperCase());
            if (value != null) {
                return format(name, value);
            }
        }
        // The remaining tables are tried in getTableNames order, reading only their first rows,
        // and the first non-null value wins.
        Iterator tables = dobj.getTableNames().iterator();
        while (tables.hasNext()) {
            Row row = dobj.getFirstRow((String) tables.next());
            Object value = row == null ? null : row.get(name.toUpperCase());
            if (value != null) {
                return format(name, value);
            }
        }
        return null;
    }

    // Dates (a DATE or TIME column holding epoch milliseconds) in the user's format; text HTML-encoded.
    private String format(String column, Object value) throws Exception {
        if (value == null) {
            return "";
        }
        String upper = column.toUpperCase();
        // The DATE/TIME test is on the variable or column name: a Long under DUEBYTIME becomes a
        // date in the current user's format, while a Long under REQUESTID is shown as its digits.
        if (value instanceof Long && (upper.contains("DATE") || upper.contains("TIME"))) {
            return ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) value, "N/A"); // No I18N
        }
        // Everything else, map values included, is HTML-encoded before it enters the template.
        return XSSEncoder.getInstance().encodeHTML(value.toString());
    }
}
