package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import jakarta.mail.Session;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    /**
     * Diffs are recorded only for "edit". Any failure is logged at INFO and the diffs added before
     * it stay in the list. Proxy is recorded as present or absent, not by its id.
     */
    public void addGraphDiffFields(boolean isIncoming, List<FieldDiff> fieldDiffs, DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) {
        try {
            if("edit".equals(paramsMap.get("operation"))) {
                Row oldRow = oldDO.getRow("GraphMailServer");
                Row newRow = newDO.getRow("GraphMailServer");
                addToFieldDiffs(fieldDiffs, "graph_endpoint", oldRow.getString("GRAPHENDPOINT"), newRow.getString("GRAPHENDPOINT"));
                // Both sides are sorted first, so a reordered address list does not count as a
                // change.
                addToFieldDiffs(fieldDiffs,( isIncoming ? "email_addresses" :  "reply_to"), sortEmailAddresses(oldRow.getString("EMAILID")), sortEmailAddresses(newRow.getString("EMAILID")));
                populateOauthFieldDiffs(fieldDiffs, paramsMap);
                addToFieldDiffs(fieldDiffs, "proxy", Boolean.valueOf(oldRow.getLong("PROXYID")!=null), Boolean.valueOf(newRow.getLong("PROXYID")!=null));
            }
        } catch(Exception ex) {
            logger.log(Level.INFO,"Failed to get GraphDiffFields",ex);
        }
    }

    
    /**
     * The module becomes "<incoming|outgoing>_<javamail|ewsmail|graphmail>", the same names
     * isIncomingMailEntity and isOutgoingMailEntity test for. Failures are logged and never thrown
     * to the caller.
     */
    void populateHistoryForConnectionProtocolChange(String mailServer, boolean isIncoming, Long entityId, Object oldValue, Object newValue) {
        try { 
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            String prefix = ( isIncoming ? "incoming" : "outgoing" );
            String entity = null;
            if("javamail".equals(mailServer)) {
                entity = prefix+"_javamail";
            } else if("ews".equals(mailServer)){
              entity = prefix+"_ewsmail";
            } else if("graph".equals(mailServer)) {
              entity = prefix+"_graphmail"; 
            }
            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);
            List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "connection_protocol", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Failed to populate history for connection protocol change",ex);
        }
    }
    
    /**
     * Two nulls, or two equal values, are not a change. A null on one side only is.
     */
    void addToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        if((oldValue != null && oldValue.equals(newValue)) || (oldValue == null && newValue == null)) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, oldValue, newValue);
        fieldDiffs.add(fieldDiff);
    }
    
    // Records only that the password changed, never its value
    void addPasswordToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        // A null old value is always recorded, so a caller passing null logs a change whenever it
        // calls this.
        if((oldValue != null && oldValue.equals(newValue) )) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, null, true);
        fieldDiffs.add(fieldDiff);
    }
    
    void populateOauthFieldDiffs(List<FieldDiff> fieldDiffs,HashMap<String, Object> paramsMap) {
        try {
            // remove() takes the old_/new_ keys out of paramsMap, so after this call the map no
            // longer carries them.
            addToFieldDiffs(fieldDiffs, "client_id", paramsMap.remove("old_client_id"), paramsMap.remove("new_client_id"));
            addToFieldDiffs(fieldDiffs, "auth_url", paramsMap.remove("old_auth_url"), paramsMap.remove("new_auth_url"));
            addToFieldDiffs(fieldDiffs, "token_url", paramsMap.remove("old_token_url"), paramsMap.remove("new_token_url"));
            addToFieldDiffs(fieldDiffs, "scope", paramsMap.remove("old_scope"), paramsMap.remove("new_scope"));
            // The secret is logged only when a new non-empty one is supplied. The old secret is
            // never compared.
            String newClientSecret = (String)paramsMap.remove("new_client_secret");
            if(!isNullOrEmptyString(newClientSecret)) {
                addPasswordToFieldDiffs(fieldDiffs, "client_secret", null, newClientSecret);
            }
        } catch(Exception ex) {
            logger.log(Level.INFO,"Exception while populating history for oauth");
        }
    }
    
    /**
     * Returns "" for a null iterator or on any failure. Otherwise it returns the EMAILID values
     * sorted and comma-joined, in the same form sortEmailAddresses gives.
     */
    String getEmailAddresses(Iterator rowIterator){
        try {
            if(rowIterator == null) {
                return "";
            }
            ArrayList<String> addressList = new ArrayList<>();
            while(rowIterator.hasNext()){
                Row aliasRow = (Row)rowIterator.next();
                addressList.add(aliasRow.getString("EMAILID"));
                Collections.sort(addressList);
            }
            return String.join(",", addressList);
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Failed to get email addresses", ex);
            return "";
        }
    }
    
    /**
     * Entries are not trimmed. "b@x, a@x" becomes " a@x,b@x", because the leading space sorts
     * first. A null argument throws NullPointerException.
     */
    String sortEmailAddresses(String emailAddresses) {
        List<String> addressList  = Arrays.asList(emailAddresses.split(","));
        Collections.sort(addressList);
        return String.join(",", addressList);
    }
    
    /**
     * Builds an IN filter on AdminAuditHistory.ENTITY. Incoming mail entities always pull in
     * common_mail_property, and outgoing ones do so only in an ESM directory. mail_schedule is
     * added only outside an ESM directory.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity)  {
        ArrayList<String> entities = new ArrayList<>();
        String entityName = entity.getName();
        if(includeCurrentEntity) {
            entities.add(entityName);
        }
        if( getInstance().isIncomingMailEntity(entity) || (MDHThreadLocal.isESMDirectory() && getInstance().isOutgoingMailEntity(entity)) )  {
            entities.add("common_mail_property");
        }
        if(!MDHThreadLocal.isESMDirectory()) {
            entities.add("mail_schedule");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), QueryConstants.IN);
    }
    
    public boolean isOutgoingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "outgoing_javamail".equals(entityName) || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName);
    }
    
    public boolean isIncomingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName) || "incoming_ewsmail".equals(entityName)  || "incoming_graphmail".equals(entityName);
    }
    
    public static boolean isMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName) || "incoming_ewsmail".equals(entityName)  || "incoming_graphmail".equals(entityName) ||
               "outgoing_javamail".equals(entityName) || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName) ||
               "spam_filter".equals(entityName)       || "email_parser".equals(entityName)      || "delimiter".equals(entityName) ;
    }
    
    /**
     * Changes the argument. Each authorized image is moved from unAuthorizedImageIdVsAPIUrls into
     * the returned map, and images that fail or are refused stay in the argument.
     */
    public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail,HashMap<Long, String> unAuthorizedImageIdVsAPIUrls){
        HashMap<Long, String> authorizedImageIdVsAPIUrls = new HashMap<>();
        String entityName = null;
        if("project".equals(mail.module)){
            entityName = "project";
        } else if("request".equalsIgnoreCase(mail.module)){
            entityName = "request_notification";
        } else if("release".equalsIgnoreCase(mail.module)){
            entityName = "release_notification";
        }
        HashMap<String, Boolean> moduleAuthorizationMap = new HashMap<>();
        boolean isValidURL;
        String imgToken;
        // The loop walks a copy of the keys, because entries are removed from the map during the
        // loop.
        Set<Long> imageIds = new HashSet<> (unAuthorizedImageIdVsAPIUrls.keySet());
        for(Long imageId : imageIds){
            imgToken = "";
            Map<String, String> imgSrcVsToken = new HashMap<>();
            try{    
                String imgSrc = unAuthorizedImageIdVsAPIUrls.get(imageId);
                if(imgSrc.contains("?")) {
                    // Everything after the first '=' is taken as the token, e.g.
                    // ".../image?token=abc" gives "abc".
                    imgToken = imgSrc.substring(imgSrc.indexOf("=")+1);
                    imgSrcVsToken.put(imgSrc, imgToken);
                }
                URI apiURI = new URI(imgSrc);
                String apiPath = apiURI.getPath();
                // If the path has no "/api/v3", indexOf gives -1 and substring throws. The image
                // is then skipped and stays unauthorized.
                apiPath = apiPath.substring(apiPath.indexOf("/api/v3"));
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if(userId == null) {
                    // With no current user, the check runs as the system user.
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(apiPath.replace("/api/v3", ""));
                APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName("media"), new Long[]{imageId});
                // Authorization is decided once per parent entity and reused for its other images
                String authorizationKey = mediaNavigationInfo.getParentEntity().getName()+"_"+mediaNavigationInfo.getParentId();
                if(!moduleAuthorizationMap.containsKey(authorizationKey)) {
                    if(entityName != null) {
                        Entity entity = Entity.getByName(entityName);
                        isValidURL = ((DefaultEntityHandler) entity.getHandlerInstance()).canCopyInlineMedia(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    } else {
                        isValidURL = InlineImageUtil.getInstance().canCopyInlineMediaForNotification(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    }
                    moduleAuthorizationMap.put(authorizationKey, isValidURL);
                } else {
                    isValidURL = moduleAuthorizationMap.get(authorizationKey);
                }
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Failed to authorize inline media", ex);
                // continue is needed both to skip the image and because isValidURL is not assigned
                // on this path.
                continue;
            }
            if(isValidURL) {
                authorizedImageIdVsAPIUrls.put(imageId, unAuthorizedImageIdVsAPIUrls.get(imageId));
                unAuthorizedImageIdVsAPIUrls.remove(imageId);
            }           
        }
        return authorizedImageIdVsAPIUrls;
    }
    
    public void preHookForSendMail(OutgoingMail mail)  {
        try {
            // If the description replacement fails, the title keeps its replaced value and the
            // mail goes on with the description as it was.
            mail.title = GlobalVariablesUtil.replace(mail.title, false, false);
            mail.description = GlobalVariablesUtil.replace(mail.description,false, true);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Failed to replace global variables", ex);
        }
    }
    
    
    public String getAliasesAsString(String aliases){
      StringTokenizer emails = new StringTokenizer(aliases, ", \n");
      StringBuilder sb = new StringBuilder();
      while(emails.hasMoreTokens()){
          String email = emails.nextToken().trim();
          if(!email.isEmpty()){
                sb.append(",").append(email.trim().toLowerCase());
          }
      }
      // substring(1) drops the leading comma added before the first entry.
      return sb.length() > 0 ? sb.substring(1) : "";
    }
    
    private Session getSession(SenderConnectionMap senderMap) throws Exception{
        Session session;
        logger.log(Level.INFO, "Inside getSession");
        // Protocol-specific properties are added to the same Properties before the authenticator
        // reads them, so this order matters.
        Properties smtpProps = getSmtpProperties(senderMap);
        checkAndAddMailProperties(senderMap.getProtocol(),smtpProps);
        SMTPAuthenticator smtpAuthenticator = getSMTPAuthenticator(senderMap, smtpProps);
        session = Session.getInstance(smtpProps, smtpAuthenticator);
        logger.log(Level.INFO, "debug Enabled :: {0}", senderMap.isDebugEnabled());
        session.setDebug(senderMap.isDebugEnabled());
        return session;
    }
    
    private Properties getSmtpProperties(SenderConnectionMap outgoingMap) throws Exception {
        Properties smtpProps = new Properties();
        // A null map yields empty Properties.
        if(outgoingMap!=null) {
            if(sendingUsingAlternateHost()){
                smtpProps.put("mail.host", outgoingMap.getAlternateHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getAlternateHost());
            } else {
                smtpProps.put("mail.host", outgoingMap.getHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getHost());
            }
            // JavaMail then sends to the valid recipients even when some addresses are rejected.
            smtpProps.put("mail.smtp.sendpartial", "true");
            addProtocolDetails(outgoingMap.getPortId(), smtpProps, outgoingMap.getAuthType());
            // Fixed name sent in the SMTP HELO/EHLO greeting.
            smtpProps.setProperty("mail.smtp.localhost", "sdp-localhost");
            if (outgoingMap.getProxyId() != null) {
                HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                if(proxyDetails != null) {
                    String proxyHost = proxyDetails.get("proxyHost");
                    String proxyPort = proxyDetails.get("proxyPort");
                    String proxyUsername = proxyDetails.get("proxyUsername");
                    String proxyPassword = proxyDetails.get("proxyPassword");
                    // The proxy is applied only when both host and port are non-empty. Credentials
                    // are added only when both username and password are set.
                    if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                        smtpProps.setProperty("mail.smtp.proxy.host", proxyHost);
                        smtpProps.setProperty("mail.smtp.proxy.port", proxyPort);
                        if (!proxyUsername.isEmpty() && !proxyPassword.isEmpty()) {
                            smtpProps.setProperty("mail.smtp.proxy.user", proxyUsername);
                            smtpProps.setProperty("mail.smtp.proxy.password", proxyPassword);
                        }
                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                    }
                }
            }
        }
        return smtpProps;
    }

    /**
     * Throws when portId has no MailPortDetails row, so a session is never built without a port.
     */
    private void addProtocolDetails(Long portId, Properties props, MailAuthType authType) throws Exception {
        DataObject mailPortDetails = getMailPortDetails().getDataObject("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL));
        if(!mailPortDetails.isEmpty()) {
            Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
            String  customTrustStoreModule = getCustomTrustStoreModuleName("outgoing", "javamail", authType);
            boolean isCustomTruststoreEnabled = MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule);
            // Stored as a String; e.g. a PORT of 587 is stored as "587".
            props.put("mail.smtp.port", String.valueOf(mailPortRow.getLong("PORT")));
            // STARTTLS and SMTPS each install the custom socket factory when a custom truststore
            // exists for this auth type's outgoing javamail module.
            if(mailPortRow.getBoolean("TLSENABLED")) {
                props.put("mail.smtp.starttls.enable", "true");
                if(isCustomTruststoreEnabled) {
                    props.put("mail.smtp.socketFactory",MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
            if("smtps".equalsIgnoreCase(mailPortRow.getString("EMAILTYPE"))) {
                props.setProperty("mail.smtp.ssl.enable", "true");
                if(isCustomTruststoreEnabled) {
                    props.put("mail.smtp.socketFactory",MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
        } else{
            throw new Exception("Protocol details unavailable");
        }
    }
    
    /**
     * A null server id selects the currently enabled server of that type.
     */
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws MailException {
        return getOutgoingConnectionMap(mailServer, (Long) null);
    }
    
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer,String mailAuthType) throws MailException {
        Row outgoingRow;
        try {
            outgoingRow = getMailServerRow(false, mailServer, MailAuthType.fromValue(mailAuthType));
        } catch (NullPointerException ex) {
            throw new MailException("No mail server found for given mailserver ::"+mailServer + " and mailauthtype ::"+mailAuthType, ex, 405);
        } catch (Exception ex) {
            throw new MailException("Failed to get mailserver row", ex);
        }
        if("graph".equals(mailServer)) {
            return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("ID"));
        }
        // Javamail rows are keyed by SERVERID, while EWS and Graph rows use ID.
        return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("javamail".equals(mailServer)?"SERVERID":"ID"));
    }
    
    private SenderConnectionMap getOutgoingConnectionMap(String mailServer,Long serverId) throws MailException {
        try {
            if("javamail".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingJavaMailServer() : getOutgoingJavaMailServer(serverId);
                return connectOutgoingJavaMail(outgoing);
            } else if("ews".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingEWSMailServer() : getOutgoingEWSMailServer(serverId);
                return connectOutgoingEWSMail(outgoing);
            } else if("graph".equals(mailServer)) {
                DataObject outgoing = serverId == null ? getEnabledOutgoingGraphMailServer() : getOutgoingGraphMailServer(serverId);
                return connectOutgoingGraphMail(outgoing);
            } else {
                throw new MailException("No mail server found", null, 405);
            }
        } catch(MailException mse) {
            throw mse;
        } catch(Exception ex) {
            throw new MailException("No mail server found for given mailserver ::"+mailServer + " and serverId ::"+serverId, ex);
        }
    }
    
    /**
     * Port, aliases, SMTP login and password rows are each optional and leave the matching fields
     * unset when absent.
     */
    private SenderConnectionMap connectOutgoingJavaMail(DataObject outgoing) throws Exception { 
        if(outgoing.containsTable("OutgoingMailServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("javamail");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingMailServerRow = outgoing.getRow("OutgoingMailServer");
            senderMap.setHost(outgoingMailServerRow.getString("HOSTNAME"));
            senderMap.setAlternateHost(outgoingMailServerRow.getString("ALTERNATEHOSTNAME"));
            Long portId = outgoingMailServerRow.getLong("PORTID");
            senderMap.setPortId(portId);
            if(portId!=null){
                Row mailPortDetailsRow = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL));
                senderMap.setPortNumber(mailPortDetailsRow.getLong("PORT"));
                senderMap.setProtocol(mailPortDetailsRow.getString("EMAILTYPE"));
            }
            senderMap.setOauthCredId(outgoingMailServerRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setProxyId(outgoingMailServerRow.getLong("PROXYID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingMailServerRow.getLong("AUTHTYPEID")));
            Row outgoingMailAliasesRow = outgoing.getRow("OutgoingMailAliases");
            if(outgoingMailAliasesRow != null) {
                senderMap.setFromAddress(outgoingMailAliasesRow.getString("FROMEMAILID"));
                senderMap.setFromName(outgoingMailAliasesRow.getString("SENDERNAME"));
            }
            senderMap.setSMTPAuthRequired(isSMTPAuthRequired(null));
            Row smtpAuthLoginRow = outgoing.getRow("SMTPAuthLoginInfo");
            if(smtpAuthLoginRow!=null){
                senderMap.setUsername(smtpAuthLoginRow.getString("LOGINNAME"));
            }
            Row passwordInfoRow = outgoing.getRow("PasswordInfo");
            if(passwordInfoRow != null) {
                senderMap.setPassword(passwordInfoRow.getString("DOMAINPASSWORD"));
            }
            // The session is built last because getSession reads the host, port, protocol, auth
            // type and proxy set above.
            senderMap.setSession(getSession(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get javamail outgoingmap");
        }
    }
    
    private SenderConnectionMap connectOutgoingEWSMail(DataObject outgoing) throws Exception { 
        if(outgoing.containsTable("OutgoingEWSServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("ews");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingEWSRow = outgoing.getRow("OutgoingEWSServer");
            // For EWS the host field holds the server URL.
            senderMap.setHost(outgoingEWSRow.getString("SERVERURL"));
            senderMap.setUsername(outgoingEWSRow.getString("USERNAME"));
            senderMap.setPassword(outgoingEWSRow.getString("USERPWD"));
            senderMap.setFromAddress(outgoingEWSRow.getString("FROMEMAILID"));
            senderMap.setFromName(outgoingEWSRow.getString("SENDERNAME"));
            senderMap.setProxyId(outgoingEWSRow.getLong("PROXYID"));
            senderMap.setOauthCredId(outgoingEWSRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingEWSRow.getLong("AUTHTYPEID")));
            // Built last, after the credentials, URL and auth type it may read have been set.
            senderMap.setExchangeService(getOutgoingExchangeService(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get ews outgoingmap");
       }
    }
    
}
