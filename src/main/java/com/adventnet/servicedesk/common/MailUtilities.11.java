package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    // Utility method to add audit history
    private void addESMHistory(final String entityName) {
        try {
            final HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("module", entityName);
            paramsMap.put("operation", "edit");
            paramsMap.put("entityId", 1L);
            paramsMap.put("isCommonData", "true");
            paramsMap.put("userId", ServiceDeskUtil.getInstance().getSystemUser());

            final List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "copied_from", null, MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getDefaultHelpdeskId()));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to add ESM history", ex);
        }
    }

    // Copies the portal's value and enabled state of a mail property to the ESM row when they differ from the defaults
    private void updateMailProperties(DataObject mailPropertiesDO, Criteria portalCriteria, Criteria esmCriteria, final String propName, final String defaultPropValue) {

        try {
            final Criteria propCriteria = new Criteria(Column.getColumn("MailProperties", "PROPNAME"), propName, 0, false);
            final Row portalRow = mailPropertiesDO.getRow("MailProperties", propCriteria.and(portalCriteria));
            Boolean updateFlag = false;
            final UpdateQuery uq = new UpdateQueryImpl("MailProperties");
            uq.setCriteria(propCriteria.and(esmCriteria));
            final String ITPortalValue = portalRow.getString("PROPVALUE");
            final Boolean ITPortalEnabled = portalRow.getBoolean("ENABLED");
            // The portal value is copied only when it differs from the default, ignoring case. A
            // null portal value never equals the default, so it is written through.
            if (!defaultPropValue.equalsIgnoreCase(ITPortalValue)) {
                uq.setUpdateColumn("PROPVALUE", ITPortalValue);
                updateFlag = true;
            }
            // Only a disabled state is copied. An enabled portal row leaves the ESM ENABLED value
            // unchanged. A null ENABLED fails on unboxing and is logged like any other failure.
            if (!ITPortalEnabled) {
                uq.setUpdateColumn("ENABLED", ITPortalEnabled);
                updateFlag = true;
            }
            if (updateFlag) {
                MDHSettings.getInstance().updateAllHelpdeskData(uq);
            }
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to update mail properties", ex);
        }

    }

    // Copies port and TLS settings of the given portal port to the matching ESM port row and returns the ESM port id
    private Long getPort(final Long portId) throws Exception {

        logger.log(Level.INFO, "inside getPort with portid :: {0}", portId);

        // One fetch loads both the default helpdesk's rows and the ESM rows, those with a null
        // HELPDESKID. The given portId must be among them with an EMAILTYPE matching "smtp*".
        Criteria cri = new Criteria(new Column("MailPortDetails", "HELPDESKID"), new Long[] { MDHSettings.getInstance().getDefaultHelpdeskId(), null }, 8);

        cri = cri.and(new Criteria(new Column("MailPortDetails", "EMAILTYPE"), "smtp*", 2));

        final DataObject mailPortDO = MDHSettings.getInstance().getAllHelpdeskData("MailPortDetails", cri);

        final Row portalRow = mailPortDO.getRow("MailPortDetails", new Criteria(new Column("MailPortDetails", "PORTID"), portId, 0));

        cri = new Criteria(new Column("MailPortDetails", "EMAILTYPE"), portalRow.getString("EMAILTYPE"), 0);
        cri = cri.and(new Criteria(new Column("MailPortDetails", "AUTHTYPEID"), portalRow.getLong("AUTHTYPEID"), 0));

        // The ESM counterpart is found by the same EMAILTYPE and AUTHTYPEID with no helpdesk. The
        // returned id is this ESM PORTID, not the portId passed in.
        cri = cri.and(new Criteria(new Column("MailPortDetails", "HELPDESKID"), null, 0));

        final Row esmRow = mailPortDO.getRow("MailPortDetails", cri);

        esmRow.set("PORT", portalRow.getLong("PORT"));
        esmRow.set("TLSENABLED", portalRow.getBoolean("TLSENABLED"));

        final Long esmPortId = (Long) esmRow.getLong("PORTID");
        mailPortDO.updateRow(esmRow);
        MDHSettings.getInstance().updateAllHelpdeskData(mailPortDO);
        return esmPortId;
    }

    // Function to add credential & token to ESM

    private Long getOAuthCredentialId(final Long credId) throws Exception {

        // A null credential id gives a null ESM id, and nothing is copied.
        if (credId == null) {
            logger.log(Level.INFO, "inside getOauth credentialid returning null");
            return null;
        }

        final SelectQuery sq = new SelectQueryImpl(Table.getTable("OauthCredential"));
        sq.addSelectColumn(Column.getColumn("OauthCredential", "*"));
        sq.addSelectColumn(Column.getColumn("OauthToken", "*"));
        final Join join = new Join("OauthCredential", "OauthToken", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, 1);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(new Column("OauthCredential", "CREDENTIALID"), credId, 0));
        final DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
        final DataObject esmOauthDO = new WritableDataObject();
        Row esmRow = new Row("OauthCredential");
        Row portalRow = portalDO.getRow("OauthCredential");

        esmRow.set("CLIENTID", portalRow.getString("CLIENTID"));

        esmRow.set("CLIENTSECRET", portalRow.getString("CLIENTSECRET"));
        esmRow.set("AUTHURL", portalRow.getString("AUTHURL"));
        esmRow.set("TOKENURL", portalRow.getString("TOKENURL"));

        esmRow.set("SCOPE", portalRow.getString("SCOPE"));
        esmOauthDO.addRow(esmRow);
        // The token row is optional. Without it, only the credential is copied to ESM.
        portalRow = portalDO.getRow("OauthToken");
        if (portalRow != null) {
            final Row esmtokenrow = new Row("OauthToken");
            // The token is linked through the new credential row's CREDENTIALID, so the credential
            // row must be built first.
            esmtokenrow.set("CREDENTIALID", esmRow.get("CREDENTIALID"));
            esmtokenrow.set("ACCESSTOKEN", portalRow.getString("ACCESSTOKEN"));
            esmtokenrow.set("ACCESSTOKENEXPIRY", portalRow.getLong("ACCESSTOKENEXPIRY"));
            esmtokenrow.set("REFRESHTOKEN", portalRow.getString("REFRESHTOKEN"));
            esmOauthDO.addRow(esmtokenrow);
        } else {
            logger.log(Level.INFO, "Corresponding oauthtoken row not available. So, not creating oauthtoken row");
        }
        MDHSettings.getInstance().updateAllHelpdeskData(esmOauthDO);
        // The id is read back only after the write, from the data object that was written.
        return (Long) esmOauthDO.getValue("OauthCredential", "CREDENTIALID", (Criteria) null);
    }

    /**
     * The returned row is not stored here and has no SERVERID set. The caller must attach and
     * persist it.
     */
    private Row getAliasesRow(final DataObject portalDO, final Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAliasesRow");
        final Row portalRow = portalDO.getRow("OutgoingMailAliases", new Criteria(new Column("OutgoingMailAliases", "SERVERID"), serverId, 0));
        final Row esmRow = new Row("OutgoingMailAliases");
        esmRow.set("FROMEMAILID", portalRow.getString("FROMEMAILID"));
        esmRow.set("SENDERNAME", portalRow.getString("SENDERNAME"));
        esmRow.set("MODULENAME", portalRow.getString("MODULENAME"));
        return esmRow;
    }

    /**
     * This returns null when the server has no SMTPAuthLoginInfo row. Only one such row is copied.
     */
    private Row getAuthRow(final DataObject outgoingDO, final Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAuthRow");
        final DataObject portalAuthDO = outgoingDO.getDataObject("SMTPAuthLoginInfo", new Criteria(new Column("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
        if (portalAuthDO.containsTable("SMTPAuthLoginInfo")) {
            final Row portalRow = portalAuthDO.getRow("SMTPAuthLoginInfo");
            final Row esmRow = new Row("SMTPAuthLoginInfo");
            esmRow.set("LOGINNAME", portalRow.getString("LOGINNAME"));
            // The password is copied into a new PasswordInfo row and stored at once, although the
            // auth row itself is returned unsaved.
            esmRow.set("PASSWORDID", getPasswordId(portalRow.getLong("PASSWORDID")));
            return esmRow;
        } else {
            logger.log(Level.INFO, "Returning :: null");
            return null;
        }
    }

    private Long getPasswordId(final Long passwordId) throws Exception {
        logger.log(Level.INFO, "Inside getPasswordId");
        if (passwordId == null) {
            logger.log(Level.INFO, "inside getPasswordId passwordId returning null");
            return null;
        }

        final DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData("PasswordInfo", new Criteria(new Column("PasswordInfo", "PASSWORDID"), passwordId, 0));
        final Row portalRow = portalDO.getRow("PasswordInfo");

        DataObject esmDO = new WritableDataObject();
        final Row esmRow = new Row("PasswordInfo");
        esmRow.set("DOMAINPASSWORD", portalRow.getString("DOMAINPASSWORD"));
        esmDO.addRow(esmRow);
        // The id is taken from the data object returned by the add, not from esmDO as built.
        esmDO = MDHSettings.getInstance().addAllHelpdeskData(esmDO);
        return (Long) esmDO.getValue("PasswordInfo", "PASSWORDID", (Criteria) null);
    }

    // Method to delete ESM outgoing server settings

    public void deleteESMOutgoingSettings() {
        final Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            logger.log(Level.INFO, "!@#!@# __debug__: inside deleteESMOutgoingSettings");
            // Clearing the thread-local helpdesk makes the deletes below act on the ESM-level
            // rows, those with a null HELPDESKID. The caller's helpdesk is put back in the finally
            // block, even when a delete fails.
            MDHThreadLocal.setHelpdeskId((Long) null);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingMailServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingEWSServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("GraphMailServer", "HELPDESKID"), null, 0));

            // Removing audit history of the ESM outgoing mail settings
            DeleteQuery dq = new DeleteQueryImpl("AdminAuditHistory");
            // These names match the history entity names built in handleCustomTrustStore, for
            // example "outgoing" + "_" + "java" + "mail". Renaming either side leaves audit rows
            // behind.
            final String[] entities = new String[] { "outgoing_javamail", "outgoing_ewsmail", "outgoing_graphmail", "common_mail_property" };

            Criteria directoryMailHistory = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities, 8, false);
            directoryMailHistory = directoryMailHistory.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 0));

            dq.setCriteria(directoryMailHistory);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);

            dq = new DeleteQueryImpl("GlobalConfig");

            Criteria directorySMTPAuthCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0, false);
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION", 0, false));
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), null, 0));

            dq.setCriteria(directorySMTPAuthCriteria);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
        } catch (final Exception ex) {
            try {
                // The flag is set only for this system log entry and is always removed in the
                // inner finally, so it cannot leak into later work on this thread.
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while deleting ESM directory outgoing settings", sw.toString(), 1, 3);
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to log exception", e);
            } finally {
                MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
            }
            logger.log(Level.SEVERE, "Failed to delete ESM directory outgoing settings", ex);
        } finally {
            // This runs on both success and failure, so the caller never keeps the null helpdesk
            // set above.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    // Logs sender statistics for the common portal (-1) and every helpdesk
    public void logSendingStats() {
        final List<Long> portals = new ArrayList<>();
        // -1 is always logged first. The helpdesks follow in the map's iteration order.
        portals.add(Long.valueOf(-1L));
        final HashMap<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        helpdeskDetails.forEach((id, name) -> portals.add(id));
        portals.forEach(SenderStatistics::logStats);
    }

    public void populateAdminAuditHistoryForCustomTrustStore(final String entity, final Long entityId, final Object oldValue, final Object newValue) throws Exception {
        // Errors are logged and not rethrown, so callers see no failure from the audit write
        // despite the throws clause.
        try {
            final HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);
            final List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "is_custom_truststore_enabled", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, "Failed to log custom truststore history", ex);
        }
    }

    public String getCustomTrustStoreModuleName(final String mailConfig, final String mailType, final MailAuthType auth) throws Exception {
        // Example: "outgoing", "ews" and an auth value of "oauth" give
        // "OUTGOING_EWS_OAUTH_MAIL_SERVER". The same name is used to add, fetch and remove the
        // module's trust store.
        return mailConfig.toUpperCase() + "_" + mailType.toUpperCase() + "_" + auth.getValue().toUpperCase() + "_" + "MAIL_SERVER";
    }

    public void handleCustomTrustStore(EMailDefForm mailForm, HttpServletRequest request) throws Exception {
        String mailConfig = mailForm.getMailType(), mailOption;

        MailAuthType authType;

        if ("incoming".equals(mailConfig)) {
            mailOption = mailForm.getIncomingMailOption();
            authType = MailAuthType.fromValue(mailForm.getIncAuthType());
        } else {
            mailOption = mailForm.getOutgoingMailOption();
            authType = MailAuthType.fromValue(mailForm.getOutAuthType());
        }

        handleCustomTrustStore(mailConfig, authType, mailOption, request);
    }

    private void handleCustomTrustStore(String mailConfig, MailAuthType auth, String mailOption, HttpServletRequest request) throws Exception {
        // Example: "javamail" gives "Java", "ews" gives "Ews" and "GRAPH" gives "Graph".
        // mailOption must not be empty.
        final var mailType = "javamail".equals(mailOption) ? "Java" : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        // mailConfig must have at least three characters. "incoming" gives "inc", so the checkbox
        // parameter read below is "incCustomTrustStore".
        final var mailServerType = mailConfig.substring(0, 3); // "inc" or "out"
        final var authType = auth.getValue().substring(0, 1).toUpperCase() + auth.getValue().substring(1).toLowerCase();

        final String module = getInstance().getCustomTrustStoreModuleName(mailConfig, mailOption, auth);

        boolean isProxyEnabled = Boolean.valueOf(isProxyEnabled(mailConfig.equals("incoming"), mailOption, auth));
        boolean isCustomTruststoreNeeded = Boolean.valueOf(request.getParameter(mailServerType + "CustomTrustStore") != null);

        JSONObject paramMap = new JSONObject();
        paramMap.put("ip_address", request.getRemoteAddr());
        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
        // Example: "outgoing" with "javamail" gives "outgoing_javamail". "ews" gives
        // "outgoing_ewsmail".
        final var historyEntityName = mailConfig + "_" + mailType.toLowerCase() + "mail";
        final var historyEntityId = MailAuthType.getId(auth);
        Properties oauthDetails = null;
        if (MailAuthType.OAUTH.equals(auth)) {
            final String mailPrefix = mailServerType + mailType + authType;
            oauthDetails = extractOauthPropsFromRequest(request, mailPrefix);
        }

        final JSONArray hostArray = getURLsForTrustStore(mailConfig, mailOption, oauthDetails);
        if (isCustomTruststoreNeeded) {
            boolean addNewCST = true;
            for (int i = 0; i < hostArray.length(); i++) {
                final JSONObject hostJson = hostArray.getJSONObject(i);
                paramMap.put("connect_with_proxy", isProxyEnabled);
                try {
                    MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(module, hostJson.getString("host"), hostJson.getInt("port"), addNewCST, paramMap, hostJson.optBoolean("starttls"));
                } catch (final Exception e) {
                    throw new MailException("Failed to add custom truststore for " + hostJson.getString("host") + ":" + hostJson.getInt("port"), e, 422);
                }
                // Only the first host creates the store with addNewCST true; later hosts are added
                // to it. If one host fails, the loop stops with a MailException, and stores
                // already added for earlier hosts stay in place.
                addNewCST = false;
            }
            final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);

            getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, null, moduleDetails.get("truststoreid"));
        } else {
            // Without the checkbox, hosts are first tried with the default trust. If every host
            // passes, any custom store left for this module is removed. If some fail PKIX, an
            // existing custom store is kept only when it makes every host pass. Otherwise it is
            // removed and the failed set goes back as a request warning.
            Set<String> pkixFailedURLSet = new HashSet<>();
            pkixFailedURLSet = checkHandshakeForTrustStore(hostArray, isProxyEnabled);
            if (pkixFailedURLSet.isEmpty()) {
                final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                if (!moduleDetails.isEmpty()) {
                    paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                    MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                    getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                }
            } else {
                boolean throwWarning = true;
                if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module)) {
                    // This is the second check, using the module's custom store. A non-PKIX error
                    // here throws instead of adding to the warning set.
                    if (!checkHandshakeForTrustStore(hostArray, module, isProxyEnabled).isEmpty()) {
                        final JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                        paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                        MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                        getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                    } else {
                        throwWarning = false;
                    }
                }
                if (throwWarning) {
                    // The attribute name follows the server type, for example "outFailedURLSet" or
                    // "incFailedURLSet".
                    request.setAttribute(mailServerType + "FailedURLSet", pkixFailedURLSet);
                }
            }
        }
    }

    private Set<String> checkHandshakeForTrustStore(final JSONArray hostArray, final boolean isProxyEnabled) throws Exception {
        final Set<String> pkixFailedURLSet = new HashSet<>();

        for (int i = 0; i < hostArray.length(); i++) {
            final JSONObject hostJson = hostArray.getJSONObject(i);
            final boolean supportStartTLS = hostJson.optBoolean("starttls");
            final JSONObject responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatus(hostJson.getString("host"), hostJson.getInt("port"), isProxyEnabled, supportStartTLS);
            // A PKIX failure is collected so every host gets tried. Any other error response stops
            // the whole check with a MailException.
            if ((responseJson.has("code")) && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                // Entries have the form "host : port", for example "host : 587". The set keeps
                // repeated hosts only once.
                pkixFailedURLSet.add(hostJson.getString("host") + " : " + hostJson.getInt("port"));
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\nERROR_JSON:: " + responseJson.toString(), 421);
            }
        }

        return pkixFailedURLSet;
    }

    private Set<String> checkHandshakeForTrustStore(final JSONArray hostArray, final String module, final boolean isProxyEnabled) throws Exception {
        final Set<String> pkixFailedURLSet = new HashSet<>();

        for (int i = 0; i < hostArray.length(); i++) {
            final JSONObject hostJson = hostArray.getJSONObject(i);
            final boolean supportStartTLS = hostJson.optBoolean("starttls");
            final JSONObject responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatusWithCustomTrustStore(hostJson.getString("host"), hostJson.getInt("port"), module, isProxyEnabled, supportStartTLS);
            if ((responseJson.has("code")) && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                pkixFailedURLSet.add(hostJson.getString("host") + " : " + hostJson.getInt("port"));
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\nERROR_JSON:: " + responseJson.toString(), 421);
            }
        }

        return pkixFailedURLSet;
    }
}
