package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities
{
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Collects the changed fields of a mail configuration module and writes them
     * to the admin audit history.
     */
    public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap, List<FieldDiff> fieldDiffs){
        // paramsMap is changed in place: transient keys are removed, and "entityId",
        // "currentValue" or "entity" may be added, before it is passed to the audit call. Any
        // exception is caught and logged at INFO, so nothing is thrown to the caller.
        try {
            String module = (String)paramsMap.get("module");
            String operation = (String)paramsMap.get("operation");
            // These keys are removed before the module check, so they are stripped from paramsMap
            // even when no history is written.
            String oldMailOption = (String)paramsMap.remove("old_mail_option");
            String newMailOption = (String)paramsMap.remove("new_mail_option");
            MailAuthType oldAuthType = (MailAuthType)paramsMap.remove("old_auth_type");
            MailAuthType newAuthType = (MailAuthType)paramsMap.remove("new_auth_type");
            if (module != null) {
                // A list created here is local only. A caller that passed null never sees the
                // diffs collected below.
                if (fieldDiffs == null) {
                    fieldDiffs = new ArrayList<FieldDiff>();
                }
                try {
                    switch (module) {
                        case "incoming_javamail":
                        {
                            // The new auth type's id is both the audit entity id and the
                            // AUTHTYPEID value used below to find the server rows.
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    // On a switch of connection option, the old option's history
                                    // is recorded separately. The second argument is true in the
                                    // incoming cases and false in the outgoing ones.
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    // The old auth type belonged to the previous option, so it is
                                    // recorded with a null old value.
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            // For "add", only the auth type and currentValue are recorded, since
                            // there are no old server rows to compare.
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), entityId, 0);
                            // The same AUTHTYPEID criteria is applied to both objects. If either
                            // getRow returns null, the dereference throws; the catch below logs
                            // it, and the diffs gathered so far are still audited.
                            final Row newIncomingRow = newDO.getRow("IncomingMailServer", serverIdCriteria);
                            final Long serverId = newIncomingRow.getLong("SERVERID");
                            final Row oldIncomingRow = oldDO.getRow("IncomingMailServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "hostname", oldIncomingRow.getString("HOSTNAME"), newIncomingRow.getString("HOSTNAME"));
                            this.addToFieldDiffs(fieldDiffs, "username", oldIncomingRow.getString("USERNAME"), newIncomingRow.getString("USERNAME"));
                            // The password is taken out of paramsMap and recorded only when
                            // non-empty, and only as a new value. The old password is never
                            // compared.
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            final DataObject oldAliasesDO = oldDO.getDataObject("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"), serverId, 0));
                            // New aliases come from DataAccessUtil rather than newDO, so they
                            // reflect what it returns at call time, not the passed-in object.
                            final DataObject newAliasesDO = DataAccessUtil.getInstance().get("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"), serverId, 0));
                            this.addToFieldDiffs(fieldDiffs, "email_addresses", this.getEmailAddresses(oldAliasesDO.getRows("IncomingMailAliases")), this.getEmailAddresses(newAliasesDO.getRows("IncomingMailAliases")));
                            // Only the new port row is looked up. The old protocol, TLS flag and
                            // port must come from paramsMap.
                            final Row newPortRow = this.getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), newIncomingRow.getLong("PORTID"), 0));
                            this.addToFieldDiffs(fieldDiffs, "protocol", paramsMap.remove("old_protocol"), newPortRow.getString("EMAILTYPE"));
                            this.addToFieldDiffs(fieldDiffs, "tls_enabled", paramsMap.remove("old_tls_enabled"), newPortRow.getBoolean("TLSENABLED"));
                            this.addToFieldDiffs(fieldDiffs, "port", paramsMap.remove("old_port"), newPortRow.getLong("PORT"));
                            // Proxy is compared by presence only, so moving from one proxy id to
                            // another records no change.
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldIncomingRow.getLong("PROXYID") != null, newIncomingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "incoming_ewsmail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), entityId, 0);
                            final Row newIncomingRow = newDO.getRow("IncomingEWSServer", serverIdCriteria);
                            final Row oldIncomingRow = oldDO.getRow("IncomingEWSServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "connect_url", oldIncomingRow.getString("SERVERURL"), newIncomingRow.getString("SERVERURL"));
                            // Both address lists go through sortEmailAddresses so that old and new
                            // are compared in the same form.
                            this.addToFieldDiffs(fieldDiffs, "email_addresses", this.sortEmailAddresses(oldIncomingRow.getString("EMAILID")), this.sortEmailAddresses(newIncomingRow.getString("EMAILID")));
                            this.addToFieldDiffs(fieldDiffs, "username", oldIncomingRow.getString("USERNAME"), newIncomingRow.getString("USERNAME"));
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldIncomingRow.getLong("PROXYID") != null, newIncomingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "incoming_graphmail":
                        {
                            if (oldMailOption != null && !oldMailOption.equals(newMailOption)) {
                                this.populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType), true, false);
                                this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                            }
                            // The entity id is the ID of the first GraphMailServer row in newDO,
                            // taken with no criteria.
                            paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria)null));
                            if ("add".equals(operation)) {
                                // For "add", the diff list is dropped. The size check further down
                                // is skipped because operation is not "edit", so the audit call
                                // gets null.
                                fieldDiffs = null;
                                break;
                            }
                            this.addGraphDiffFields(true, fieldDiffs, oldDO, newDO, paramsMap);
                            break;
                        }
                        case "common_mail_property":
                        {
                            // Both objects present means a property edit. Otherwise the call is
                            // treated as an action identified by the "action" key.
                            if (oldDO != null && newDO != null) {
                                final Row oldCommonRow = oldDO.getRow("CommonMailProperties", (Criteria)null);
                                final Row newCommonRow = newDO.getRow("CommonMailProperties", (Criteria)null);
                                // The entity id is taken from the old row's PROPID.
                                paramsMap.put("entityId", oldCommonRow.getLong("PROPID"));
                                this.addToFieldDiffs(fieldDiffs, "fetch_interval", oldCommonRow.getLong("MAILFETCHINTERVAL"), newCommonRow.getLong("MAILFETCHINTERVAL"));
                                this.addToFieldDiffs(fieldDiffs, "mail_debug", oldCommonRow.getBoolean("MAILDEBUG"), newCommonRow.getBoolean("MAILDEBUG"));
                                this.addToFieldDiffs(fieldDiffs, "disable_new_request", oldCommonRow.getBoolean("DISABLENEWREQUEST"), newCommonRow.getBoolean("DISABLENEWREQUEST"));
                                this.addToFieldDiffs(fieldDiffs, "exception_list", oldCommonRow.getString("EXCEPTIONLIST"), newCommonRow.getString("EXCEPTIONLIST"));
                                this.addToFieldDiffs(fieldDiffs, "error_folder", oldCommonRow.getBoolean("ERROR_FOLDER_ENABLED"), newCommonRow.getBoolean("ERROR_FOLDER_ENABLED"));
                                this.addToFieldDiffs(fieldDiffs, "error_folder_name", oldCommonRow.getString("ERROR_FOLDER_NAME"), newCommonRow.getString("ERROR_FOLDER_NAME"));
                                this.addToFieldDiffs(fieldDiffs, "error_mails_threshold", oldCommonRow.getLong("ERROR_MAILS_THRESHOLD"), newCommonRow.getLong("ERROR_MAILS_THRESHOLD"));
                                this.addToFieldDiffs(fieldDiffs, "error_mail_notification", oldCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"), newCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"));
                                break;
                            }
                            else {
                                // "action" is removed whether or not it matches.
                                if ("movemails".equals(paramsMap.remove("action"))) {
                                    paramsMap.put("entityId", 1L);
                                    // movemails_result must be present as an Integer. If it is
                                    // missing, unboxing throws and the catch below handles it.
                                    final int movemails_result = (Integer)paramsMap.remove("movemails_result");
                                    this.addToFieldDiffs(fieldDiffs, "move_mails", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "move_mails_result", null, movemails_result);
                                    break;
                                }
                                // Both branches of this case break, so control never falls through
                                // into "outgoing_javamail".
                                break;
                            }
                        }
                        case "outgoing_javamail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else if (!oldAuthType.equals(newAuthType)) {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), entityId, 0);
                            final Row newOutgoingRow = newDO.getRow("OutgoingMailServer", serverIdCriteria);
                            final Long serverId = newOutgoingRow.getLong("SERVERID");
                            final Row oldRow = oldDO.getRow("OutgoingMailServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "hostname", oldRow.getString("HOSTNAME"), newOutgoingRow.getString("HOSTNAME"));
                            this.addToFieldDiffs(fieldDiffs, "alternate_hostname", oldRow.getString("ALTERNATEHOSTNAME"), newOutgoingRow.getString("ALTERNATEHOSTNAME"));
                            // Sender name and reply-to come from the alias row with the new row's
                            // SERVERID, looked up in both objects.
                            final Row newAliasRow = newDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
                            final Row oldAliasRow = oldDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
                            this.addToFieldDiffs(fieldDiffs, "sender_name", oldAliasRow.getString("SENDERNAME"), newAliasRow.getString("SENDERNAME"));
                            this.addToFieldDiffs(fieldDiffs, "reply_to", oldAliasRow.getString("FROMEMAILID"), newAliasRow.getString("FROMEMAILID"));
                            final Row newPortRow = this.getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), newOutgoingRow.getLong("PORTID"), 0));
                            this.addToFieldDiffs(fieldDiffs, "protocol", paramsMap.remove("old_protocol"), newPortRow.getString("EMAILTYPE"));
                            this.addToFieldDiffs(fieldDiffs, "tls_enabled", paramsMap.remove("old_tls_enabled"), newPortRow.getBoolean("TLSENABLED"));
                            this.addToFieldDiffs(fieldDiffs, "port", paramsMap.remove("old_port"), newPortRow.getLong("PORT"));
                            // Both authentication flags must be present as Booleans. A missing one
                            // throws on unboxing and is caught below.
                            final Boolean oldRequiresAuthentication = ((Boolean)paramsMap.remove("old_authentication_required")).booleanValue();
                            final Boolean newRequiresAuthentication = ((Boolean)paramsMap.remove("new_authentication_required")).booleanValue();
                            this.addToFieldDiffs(fieldDiffs, "requires_authentication", oldRequiresAuthentication, newRequiresAuthentication);
                            String oldUsername = null;
                            String oldPassword = null;
                            // Old credentials are read from oldDO only when the old setting
                            // required authentication. Otherwise they stay null.
                            if (oldRequiresAuthentication) {
                                final Row smtpAuthLoginRow = oldDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
                                if (smtpAuthLoginRow != null) {
                                    oldUsername = smtpAuthLoginRow.getString("LOGINNAME");
                                    final Row passwordRow = oldDO.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), smtpAuthLoginRow.getLong("PASSWORDID"), 0));
                                    if (passwordRow != null) {
                                        oldPassword = passwordRow.getString("DOMAINPASSWORD");
                                    }
                                }
                            }
                            String newUsername = null;
                            if (newRequiresAuthentication) {
                                final Row newSmtpAuthLoginRow = newDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
                                if (newSmtpAuthLoginRow != null) {
                                    newUsername = newSmtpAuthLoginRow.getString("LOGINNAME");
                                }
                            }
                            // Username and password are recorded only when authentication is now
                            // required. Turning it off records only the requires_authentication
                            // change.
                            if (newRequiresAuthentication) {
                                this.addToFieldDiffs(fieldDiffs, "username", oldUsername, newUsername);
                                final String newPassword = (String)paramsMap.remove("new_password");
                                if (!isNullOrEmptyString(newPassword)) {
                                    this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                                }
                            }
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldRow.getLong("PROXYID") != null, newOutgoingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "outgoing_ewsmail":
                        {
                            final Long entityId = MailAuthType.getId(newAuthType);
                            paramsMap.put("entityId", entityId);
                            if (oldMailOption != null) {
                                if (!oldMailOption.equals(newMailOption)) {
                                    this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                    this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                }
                                else {
                                    this.addToFieldDiffs(fieldDiffs, "auth_type", oldAuthType.toString(), newAuthType.toString());
                                }
                            }
                            if ("add".equals(operation)) {
                                this.addToFieldDiffs(fieldDiffs, "auth_type", null, newAuthType.toString());
                                paramsMap.put("currentValue", newAuthType.toString());
                                break;
                            }
                            final Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), entityId, 0);
                            final Row newOutgoingRow = newDO.getRow("OutgoingEWSServer", serverIdCriteria);
                            final Row oldOutgoingRow = oldDO.getRow("OutgoingEWSServer", serverIdCriteria);
                            this.addToFieldDiffs(fieldDiffs, "connect_url", oldOutgoingRow.getString("SERVERURL"), newOutgoingRow.getString("SERVERURL"));
                            this.addToFieldDiffs(fieldDiffs, "username", oldOutgoingRow.getString("USERNAME"), newOutgoingRow.getString("USERNAME"));
                            final String newPassword = (String)paramsMap.remove("new_password");
                            if (!isNullOrEmptyString(newPassword)) {
                                this.addPasswordToFieldDiffs(fieldDiffs, "password", null, newPassword);
                            }
                            this.addToFieldDiffs(fieldDiffs, "sender_name", oldOutgoingRow.getString("SENDERNAME"), newOutgoingRow.getString("SENDERNAME"));
                            this.addToFieldDiffs(fieldDiffs, "reply_to", oldOutgoingRow.getString("FROMEMAILID"), newOutgoingRow.getString("FROMEMAILID"));
                            this.addToFieldDiffs(fieldDiffs, "proxy", oldOutgoingRow.getLong("PROXYID") != null, newOutgoingRow.getLong("PROXYID") != null);
                            if (MailAuthType.OAUTH.equals(newAuthType)) {
                                this.populateOauthFieldDiffs(fieldDiffs, paramsMap);
                                break;
                            }
                            break;
                        }
                        case "outgoing_graphmail":
                        {
                            if (oldMailOption != null && !oldMailOption.equals(newMailOption)) {
                                this.populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType), true, false);
                                this.addToFieldDiffs(fieldDiffs, "connection_protocol", null, true);
                            }
                            paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria)null));
                            if ("add".equals(operation)) {
                                fieldDiffs = null;
                                break;
                            }
                            this.addGraphDiffFields(false, fieldDiffs, oldDO, newDO, paramsMap);
                            break;
                        }
                        case "email_parser":
                        {
                            // Email parser history always uses the fixed entity id 1L.
                            paramsMap.put("entityId", 1L);
                            // Boolean.valueOf(String) yields false for null, so a missing flag is
                            // recorded as disabled.
                            final Boolean emailParserEnabled = Boolean.valueOf((String)paramsMap.remove("email_parser_enabled"));
                            final String oldParserSubject = (String)paramsMap.remove("old_parser_subject");
                            final String parserSubject = (String)paramsMap.remove("parser_subject");
                            final String oldParserDelimiter = (String)paramsMap.remove("old_parser_delimiter");
                            final String parserDelimiter = (String)paramsMap.remove("parser_delimiter");
                            this.addToFieldDiffs(fieldDiffs, "email_parser", Boolean.valueOf((String)paramsMap.remove("old_email_parser_enabled")), emailParserEnabled);
                            this.addToFieldDiffs(fieldDiffs, "email_parser_subject", oldParserSubject, parserSubject);
                            this.addToFieldDiffs(fieldDiffs, "email_parser_delimiter", oldParserDelimiter, parserDelimiter);
                            break;
                        }
                        case "delimiter":
                        {
                            paramsMap.put("entityId", 1L);
                            // No field diffs are added here, so for "edit" the empty-list check
                            // below skips the audit entirely.
                            paramsMap.put("entity", Entity.getByName(module));
                            MailUtilities.logger.log(Level.INFO, "delimiter history populate");
                            break;
                        }
                        case "mail_schedule":
                        {
                            // is_start must be present, or unboxing throws. The old value is
                            // recorded as its opposite, so every call records a toggle.
                            final boolean isStart = (Boolean)paramsMap.remove("is_start");
                            final String stopReason = (String)paramsMap.remove("stop_reason");
                            this.addToFieldDiffs(fieldDiffs, "mail_schedule", !isStart, isStart);
                            if (!isNullOrEmptyString(stopReason)) {
                                // Reason codes: 1 other, 2 configuration change, 3 error, 4 helpdesk state
                                int reason = 1;
                                // Matching is by prefix. Any non-empty reason that matches none of
                                // these stays 1, and an empty reason adds no entry.
                                if (stopReason.startsWith("The current helpdesk ")) {
                                    reason = 4;
                                }
                                else if (stopReason.startsWith("Fetching stopped due to configuration changes")) {
                                    reason = 2;
                                }
                                else if (stopReason.startsWith("Fetching stopped due to an error")) {
                                    reason = 3;
                                }
                                this.addToFieldDiffs(fieldDiffs, "reason", null, reason);
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (final Exception ex) {
                    MailUtilities.logger.log(Level.SEVERE, "Failed to populate history for mail config", ex);
                }
                // Only an "edit" with no diffs is skipped. Other operations are audited even with
                // an empty list. A null list occurs only for "add", so size() is never called on
                // it.
                if ("edit".equals(operation) && fieldDiffs.size() == 0) {
                    return;
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
            }
            else {
                // With no module, nothing is audited, but the transient keys were already removed
                // above.
                MailUtilities.logger.log(Level.INFO, "Module passed for history is null. History isn't added");
            }
        }
        catch (final Exception ex2) {
            MailUtilities.logger.log(Level.INFO, "Failed to store history", ex2);
        }
    }
}
