package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * @param mailConfig incoming/outgoing
     * @param mailOption javamail/ews/graph
     * @param oauthDetails contains entries of OAuth URLs. This method can assume that this is not null.
     */
    private JSONArray getURLsForOauth(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostArray = new JSONArray();
        // Builds the property key prefix. "javamail" becomes "Java" and any other option is
        // capitalised, so "ews" gives "Ews" and "graph" gives "Graph". The config is cut to its
        // first three letters, so "incoming" with "ews" looks up "incEwsOauthTokenUrl". An empty
        // option, or a config shorter than three characters, throws
        // StringIndexOutOfBoundsException.
        String mailServerTypePrefix   = "javamail".equals(mailOption) ? "Java"  : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        String mailConfigTypePrefix = mailConfig.substring(0, 3); // inc || out

        List<String> urlKeyList = Arrays.asList("OauthTokenUrl", "OauthAuthUrl", "OauthConnectUrl");// no i18n

        for(String urlKey : urlKeyList) {
            String urlString = oauthDetails.getProperty(mailConfigTypePrefix+mailServerTypePrefix+urlKey);
            if(urlString != null) {
                try {
                    URL urlObj = new URL(urlString);

                    if(isSecuredProtocol(urlObj.getProtocol())) { //Only URLs with a secured protocol are collected
                        JSONObject hostJson = new JSONObject();
                        hostJson.put("host", urlObj.getHost());
                        // getPort() returns -1 when the URL has no explicit port, so the protocol
                        // default is used instead, e.g. 443 for https.
                        hostJson.put("port", (urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort()));
                        hostArray.put(hostJson);
                    }
                }
                catch (MalformedURLException e) {
                    logger.log(Level.WARNING,"URL object not formed for urlKey :: urlString ---> {0} :: {1}", new Object[]{urlKey, urlString}); // no i18n
                    // Rethrown after logging, so one malformed URL aborts the whole truststore
                    // host collection.
                    throw e;
                }
            }
        }
        return hostArray;
    }

    private JSONArray getURLsForTrustStore(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostsArray = new JSONArray();
        if(oauthDetails != null) {
            hostsArray = getURLsForOauth(mailConfig, mailOption, oauthDetails);
        }
        // Basic or OAuth server row is chosen by whether OAuth details were passed. Any config
        // other than "incoming" is treated as outgoing.
        Row mailRow = MailUtilities.getMailServerRow("incoming".equals(mailConfig), mailOption,oauthDetails != null ? MailAuthType.OAUTH : MailAuthType.BASIC); // no i18n
        if(! ("ews".equals(mailOption) || "graph".equals(mailOption))) { //javamail
            DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
            Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), mailRow.getLong("PORTID"), 0);

            int port = Integer.parseInt(portDO.getValue("MailPortDetails","PORT",portCriteria).toString());
            String protocol = portDO.getValue("MailPortDetails", "EMAILTYPE",portCriteria).toString();
            boolean isTLS = Boolean.parseBoolean(portDO.getValue("MailPortDetails", "TLSENABLED",portCriteria).toString());//no i18n
            // STARTTLS applies only when TLS is enabled on a plain protocol. For example, "imap"
            // with TLSENABLED true gives starttls, while "imaps" is already secured and is not
            // marked.
            boolean isStartTLS = isTLS && !isSecuredProtocol(protocol);

            ArrayList<String> hostList = new ArrayList();
            hostList.add(mailRow.getString("HOSTNAME"));

            // Only outgoing server rows carry an alternate host name.
            if("OutgoingMailServer".equals(mailRow.getTableName())) {
                String altHost = mailRow.getString("ALTERNATEHOSTNAME");
                if(altHost != null && !altHost.isEmpty()) {
                    hostList.add(altHost);
                }
            }
            // A plain protocol without TLS contributes no hosts at all.
            if (isSecuredProtocol(protocol) || isStartTLS) {
                for(String host : hostList) {
                    JSONObject hostJson = new JSONObject();
                    hostJson.put("host",host);
                    hostJson.put("port", port);

                    if(isStartTLS) {
                        hostJson.put("starttls",isTLS);
                    }
                    hostsArray.put(hostJson);
                }
            }
        }
        else { //EWS or Graph
            URL serverUrl = mailOption.equals("ews") ? new URL(mailRow.getString("SERVERURL")) : new URL(mailRow.getString("GRAPHENDPOINT"));
            if(isSecuredProtocol(serverUrl.getProtocol())) {
                JSONObject hostJson = new JSONObject();
                hostJson.put("host", serverUrl.getHost());
                hostJson.put("port", (serverUrl.getPort() != -1 ? serverUrl.getPort() : serverUrl.getDefaultPort()));
                hostsArray.put(hostJson);
            }
        }
        return hostsArray;
    }

    public String getEnabledCustomTrustStoreModules() throws Exception {
        List<String> mailConfigs = Arrays.asList("incoming", "outgoing");
        List<String> mailOptions = Arrays.asList("javamail", "ews", "graph");
        List<String> authTypes = Arrays.asList("basic", "oauth");
        StringBuilder enabledCustomTrustStoreModules = new StringBuilder();

        mailConfigs.forEach(mailConfig -> mailOptions.forEach(mailOption -> authTypes.forEach(authType -> {
            try {
                //Skipping combo for Graph + Basic
                if(!mailOption.equals("graph") || !authType.equals("basic")){
                    String moduleName = getCustomTrustStoreModuleName(mailConfig, mailOption, MailAuthType.fromValue(authType));
                    if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
                        enabledCustomTrustStoreModules.append(moduleName).append(",");
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Exception while checking for custom truststore for mailConfig :: mailOption :: authType ---> {0} :: {1} :: {2}", new Object[]{mailConfig, mailOption, authType}); // no i18n
                logger.log(Level.WARNING,"Exception trace - ",e);
            }
        })));
        // Drops only the trailing comma, e.g. "a,b," becomes "a,b". An empty result stays "".
        return enabledCustomTrustStoreModules.indexOf(",") != -1 ? enabledCustomTrustStoreModules.deleteCharAt(enabledCustomTrustStoreModules.lastIndexOf(",")).toString() : enabledCustomTrustStoreModules.toString();
    }

    /*
        @Returns true for protocols https, smtps, pop3s, imaps (Java supported secured protocols)
        @protocol - A protocol string.
    */
    private boolean isSecuredProtocol(String protocol) throws Exception {
        // Exact, case-sensitive match, so "HTTPS" is not treated as secured.
        List<String> secured_protocols = Arrays.asList("https","smtps","pop3s","imaps"); // no i18n
        return secured_protocols.contains(protocol);
    }

    public Long getInlineImageMaxSizeUploadForMail() {
        Long maxSize = 3L;
        try {
            String paramvalue = MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "INLINEIMAGE_MAX_SIZE");
            maxSize = Long.parseLong(paramvalue);
            // Values below -1 are clamped to -1, e.g. "-5" gives -1. A missing or unparsable value
            // throws, and the default of 3 is kept.
            maxSize=Math.max(maxSize,-1L);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting the inlineimage max size. So proceeding with 3MB size limit", ex);
        }
        return maxSize;
    }

    /**
     * This method will return the boolean value of the maildebug common mail property.
     */
    public boolean isMailDebugEnabled(){
        // The property must hold a Boolean. A null value throws NullPointerException on unboxing.
        return (Boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");
    }

    public void notifyTechSpace(String notifyType){
        try {
            if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
                Row dynamicNotifyRow = getDynamicNotifyRow(notifyType,getOwnerForNotifyType(notifyType));
                notifyDO.addRow(dynamicNotifyRow);
                addUserNotifications(notifyDO, getTechIDsToBeNotified(notifyType));
                DataAccessUtil.getInstance().add(notifyDO);
                // The cache is refreshed only when the notification table is present after the
                // add.
                if(notifyDO.containsTable("DynamicNotifications")) {
                    NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifyDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending Technician space notifications", ex);
        }
    }

    private Row getDynamicNotifyRow(String notifyType, Long ownerId) throws Exception{
        Row dynamicNotifyRow = new Row("DynamicNotifications");
        dynamicNotifyRow.set("MODULE", "MAIL_FETCHING");
        Long moduleId=null;
        // MODULEID is the first key of the allowed range map, or null when the map is empty.
        Iterator iterator = MDHSettings.getInstance().getAllowedRange().keySet().iterator();
        if (iterator.hasNext()) {
            Long start = (Long) iterator.next();
            moduleId = start;
        }
        dynamicNotifyRow.set("MODULEID", moduleId);
        dynamicNotifyRow.set("NOTIFY_TYPE", notifyType);
        dynamicNotifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
        dynamicNotifyRow.set("OWNERID", ownerId);
        return dynamicNotifyRow;
    }

    private Long getOwnerForNotifyType(String notifyType){
        try{
            if("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)) {
                return ServiceDeskUtil.getInstance().getSystemUser();
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting owner for notifyType", ex);
        }
        // Fallback owner for other notify types, or when looking up the system user fails.
        return 1L;
    }

    private ArrayList<Long> getTechIDsToBeNotified(String notifyType){
        try{
            // "mailfetching-recoverable-quota" notifies admins, but its owner falls back to 1.
            if("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mailfetching-recoverable-quota".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)) {
                return getSDAdmins();
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting techIDs to be notified", ex);
        }
        return new ArrayList<>();
    }

    public ArrayList<Long> getSDAdmins(){
        ArrayList<Long> sdAdmins = new ArrayList<>();
        try{
            sdAdmins = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting SDAdmins", ex);
        }
        // On failure an empty list is returned, so no user notification rows are added.
        return sdAdmins;
    }

    private void addUserNotifications(DataObject notifyDO, ArrayList<Long> techList) {
        try {
            // Nothing is added when there is no DynamicNotifications table or no technician.
            if (notifyDO != null && notifyDO.containsTable("DynamicNotifications") && techList != null && !techList.isEmpty())
            {
                for (Long techId : techList)
                {
                    Row userNotifyRow = new Row("UserNotifications");
                    // Every user row links to the first DynamicNotifications row in this
                    // DataObject.
                    userNotifyRow.set("DYNAMICNOTIFICATIONID", notifyDO.getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
                    userNotifyRow.set("USERID", techId);
                    notifyDO.addRow(userNotifyRow);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while adding user notifications", ex);
        }
    }
    public boolean getSkipInlineValidation() throws Exception {
        // A null value parses to false.
        return Boolean.parseBoolean(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "SKIP_INLINE_VALIDATION"));
    }
}
