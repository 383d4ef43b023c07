package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities {
 private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
   
    /**
     * Compares a new incoming EWS setup against other portals' JavaMail, EWS and Graph
     * configurations, in that order. It returns the HELPDESKID of the first portal found holding
     * the same mailbox, or -1 when none does.
     */
    private Long checkDuplicationForIncomingEWSMailServer(String ewsURL, String username, String emaildID) throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"},new String []{"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        // The candidate IDs are the comma-separated aliases plus the login username itself. This
        // way a login name that equals another portal's alias also counts as a duplicate.
        ArrayList<String> currentEwsMailIds = new ArrayList<>(Arrays.asList(getAliasesAsString(emaildID).split(",")));
        currentEwsMailIds.add(username);
        logger.log(Level.INFO, "Checking Duplication for Incoming EwsMailServer with Incoming JavaMailServer of other portals");
        if(!dobj.isEmpty()){
            String hostname = "";
            try {
                hostname = new URI(ewsURL).getHost();
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception while handling the EWS URL", e);
            }
            Iterator itr = dobj.getRows("IncomingMailServer");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String jUsername = (String)row.get("USERNAME");
                String jHostname = (String)row.get("HOSTNAME");
                if (hostname.equalsIgnoreCase(jHostname) && checkForDuplicateUsername(userDomainMap,jUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming JavaMailServer");
                    return row.getLong("HELPDESKID");
                }
                // The joined result holds aliases of every server, so it is narrowed to this
                // server's SERVERID. Otherwise an alias would be charged to the wrong portal.
                DataObject aliasesDO = dobj.getDataObject("IncomingMailAliases",new Criteria(new Column("IncomingMailAliases","SERVERID"), row.getLong("SERVERID"), 0));
                Iterator aliasesIterator = aliasesDO.getRows("IncomingMailAliases");
                while(aliasesIterator.hasNext()){
                    Row aliasesRow = (Row)aliasesIterator.next();
                    // The stored alias is lowercased and trimmed before lookup. The candidate IDs
                    // are matched exactly as they were built.
                    if(currentEwsMailIds.contains(aliasesRow.getString("EMAILID").toLowerCase().trim())) {
                        logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer");
                        return row.getLong("HELPDESKID");
                    }
                }
            }
        }

        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));

        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dobj.isEmpty()){
            Iterator itr = dobj.getRows("IncomingEWSServer");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                String serverurl = row.getString("SERVERURL");
                String loginname = row.getString("USERNAME");
                String ewsMailId = row.getString("EMAILID").toLowerCase().trim();
                // For EWS rows, the full server URL must match exactly and case-sensitively. This
                // is unlike the host-only, case-insensitive JavaMail comparison above.
                if (ewsURL.equals(serverurl) && checkForDuplicateUsername(userDomainMap,loginname)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Server URL and username is already configured in another portal for Incoming EWSMailServer");
                    return row.getLong("HELPDESKID");
                }
                // A stored EMAILID can hold several comma-separated addresses. Any single shared
                // address is enough to report a duplicate.
                List<String> ewsMailIds = Arrays.asList(ewsMailId.split(","));
                boolean containsDuplicate = currentEwsMailIds.stream().anyMatch(ewsMailIds::contains);
                if(containsDuplicate) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EWSMailServer");
                    return row.getLong("HELPDESKID");
                }
            }
        }
        // The Graph check runs last, and its result is returned unchanged, so -1 still means no
        // duplicate anywhere.
        Long responsecode = checkEmailIdsInOtherGraph(currentEwsMailIds);
        if(!responsecode.equals(-1L)){
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table. So returning false");
        } else {
            logger.log(Level.INFO, "No Duplicated configurations for Incoming EwsMailServer with other portals");
        }
        return responsecode;
    }

    /**
     * Same three-stage search as the EWS check, JavaMail aliases, then EWS, then Graph. Only email
     * addresses are compared here; no host, URL or username.
     */
    private Long checkDuplicationForIncomingGraph(String currentGraphMail) throws DataAccessException {
        ArrayList<String> currentGraphMails = new ArrayList<>(Arrays.asList(getAliasesAsString(currentGraphMail).split(",")));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[] {"SERVERID"}, new String[] {"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dataObject  = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dataObject.isEmpty()) {
            Iterator aliasesRows = dataObject.getRows("IncomingMailAliases");
            while (aliasesRows.hasNext()) {
                List<String> aliasesMailIds = new ArrayList<>();
                Row aliasRow = (Row) aliasesRows.next();
                aliasesMailIds.add(aliasRow.getString("EMAILID").toLowerCase().trim());
                boolean containsDuplicate = aliasesMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    // The alias row carries only SERVERID, so the matching server row is looked up
                    // in the same result to read its portal ID.
                    criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), aliasRow.getLong("SERVERID"), 0);
                    DataObject duplicateMailserver = dataObject.getDataObject("IncomingMailServer",criteria);
                    Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer", "HELPDESKID");
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID ({0}) is already configured in another portal for JavaMailServer with portal ID : {1}", new Object[]{aliasRow.getString("EMAILID"), portalID});
                    return portalID;
                }
            }
        }
        logger.log(Level.INFO, "No duplicate configurations in other portals' javamail");
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()) {
            Iterator aliasesRows = dataObject.getRows("IncomingEWSServer");
            while (aliasesRows.hasNext()) {
                Row aliasRow = (Row) aliasesRows.next();
                List<String> ewsMailIds = Arrays.asList(aliasRow.getString("EMAILID").toLowerCase().trim().split(","));
                boolean containsDuplicate = ewsMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO, "Duplicate configuration found in other portals ewsmail configuration");
                    return aliasRow.getLong("HELPDESKID");
                }
            }
        }
        logger.log(Level.INFO, "No duplicate configurations in other portals' ews");
        Long responseCode = checkEmailIdsInOtherGraph(currentGraphMails);
        if (!responseCode.equals(-1L)) {
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table");
            return responseCode;
        }
        logger.log(Level.INFO, "No Duplicated configurations for Incoming GraphMailServer with other portals");
        return -1L;
    }

    /**
     * Add select columns, joins and criteria which are required to leave retired portals out of the duplication check
     * @param sq
     * @param tableName
     */
    private void addRetiredPortalCriteria(SelectQuery sq, String tableName) {
        // These columns and joins exist so that the status name of the row's portal can be
        // filtered on.
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
        sq.addJoin(new Join(tableName, "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 2));
        // This ANDs onto whatever criteria the query already has. That is why every caller sets
        // its own criteria before calling. A setCriteria call afterwards would drop the
        // retired-portal condition.
        Criteria criteria = sq.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"Retired"}, 9));
        sq.setCriteria(criteria);
    }

    /**
     * To check whether the given aliases is duplicated in other portals graph map
     * @param emailIds
     * @return helpdesk id of the portal holding a duplicate, otherwise -1
     * @throws DataAccessException
     */
    private Long checkEmailIdsInOtherGraph (List<String> emailIds) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "ID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "HELPDESKID"));
        Criteria incomingCriteria = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), true, 0);
        incomingCriteria = incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1));
        incomingCriteria = incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(incomingCriteria);
        addRetiredPortalCriteria(sq, "GraphMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()) {
            Iterator graphRows = dataObject.getRows("GraphMailServer");
            while (graphRows.hasNext()) {
                Row graphRow = (Row) graphRows.next();
                List<String> otherGraphMailIds = Arrays.asList(graphRow.getString("EMAILID").split(","));
                boolean containsDuplicate = otherGraphMailIds.stream().anyMatch(emailIds::contains);
                if(containsDuplicate) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for GraphMailServer");
                    return graphRow.getLong("HELPDESKID");
                }
            }
        }
        return -1L;
    }

    /**
     * extract username and domain as hashmap from the username
     * @param username
     * @return
     */
    private HashMap<String, String> getUserAndDomain(String username){
        HashMap<String, String> userNameAndDomain = new HashMap<>();
        try {
            int startIndex = 0;
            int endIndex = username.length();
            int backslash = username.indexOf("\\");
            int atrate = username.indexOf('@');
            if (backslash != -1) {
                startIndex = backslash + 1;
            }
            if (atrate != -1) {
                endIndex = atrate;
            }
            // A backslash domain takes precedence over an "@" domain when both are present.
            if (backslash != -1) {
                userNameAndDomain.put("domain", username.substring(0, backslash));
            } else if (atrate != -1) {
                userNameAndDomain.put("domain", username.substring(atrate + 1));
            }
            userNameAndDomain.put("username", username.substring(startIndex, endIndex));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while splitting username and domain",ex);
        }
        return userNameAndDomain;
    }

    /**
     * Check whether the username is duplication by checking the domain
     * @param userAndDomin
     * @param otherUserName
     * @return
     */
    private boolean checkForDuplicateUsername(HashMap<String, String> userAndDomin, String otherUserName){
        if(!userAndDomin.isEmpty()){
            String currentDomain = userAndDomin.get("domain");
            String currentTrimmedUserName = userAndDomin.get("username");
            HashMap<String, String> split = getUserAndDomain(otherUserName);
            String otherDomain = split.get("domain");
            String otherTrimName = split.get("username");
            if(currentTrimmedUserName != null){
                if (currentDomain != null && otherDomain != null) {
                    // If the other name could not be split, otherTrimName is null and
                    // equalsIgnoreCase returns false.
                    return currentDomain.equalsIgnoreCase(otherDomain) && currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                } else {
                    return currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                }
            }
        }
        return false;
    }

    /**
     * Validates an incoming or outgoing mail form and throws MailException with a code for each
     * rejection. Any other mail type, including null, passes without checks.
     */
    public void validateEmailForm(EMailDefForm mailForm) throws Exception{
        String mailConfig = mailForm.getMailType();
        if(mailConfig != null && ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig))){
            boolean isIncoming = "incoming".equals(mailConfig);
            String mailOption = isIncoming ? mailForm.getIncomingMailOption() : mailForm.getOutgoingMailOption();
            MailAuthType authType = isIncoming ? MailAuthType.fromValue(mailForm.getIncAuthType()) : MailAuthType.fromValue(mailForm.getOutAuthType());

            //verify error folder
            if(isIncoming){
                Boolean isErrorFolderEnabled = Boolean.valueOf(mailForm.getErrorFolderOption());
                String incomingEmailType = mailForm.getIncomingEmailType().toLowerCase();
                // Incoming setups must enable the error folder. The only exemption is JavaMail
                // over a POP-type mailbox. This runs before any duplicate lookups.
                if ( !isErrorFolderEnabled && !( mailOption.equals("javamail") && incomingEmailType.contains("pop") ) ) {
                    throw new MailException("Configure error folder to ensure uninterrupted schedule", 423);
                }
            }

            Long responsecode;
            if("javamail".equals(mailOption) || "ews".equals(mailOption))  {
                //basic auth is not allowed for Office365 hosts
                if(MailAuthType.BASIC.equals(authType)){
                    String host;
                    if("incoming".equals(mailConfig)){
                        host = "javamail".equals(mailOption) ? mailForm.getIncomingHost() : mailForm.getIncomingEwsUrl();
                    }else {
						host = "javamail".equals(mailOption) ? mailForm.getOutgoingHost() : mailForm.getOutgoingEwsUrl();
					}
                    logger.log(Level.FINE, "host for {0} basic auth {1}", new String[]{isIncoming ? "incoming" : "outgoing", host});
                    // The check is a case-insensitive substring match on the host or EWS URL. Any
                    // value containing "office365" is rejected for basic auth, whether incoming or
                    // outgoing.
                    if(host != null && host.toLowerCase().contains("office365")){
                        throw new MailException("Configuring Office365 using Basic auth not allowed", 417);
                    }
                }
                //verify duplication
                if(isIncoming){
                    if ("javamail".equals(mailOption)) {
                        String host = null, userName = null, toEmail = null;
                        // Auth types other than BASIC and OAUTH leave host, user and email null,
                        // and they are passed on as null.
                        if (authType.equals(MailAuthType.BASIC)) {
                            host = mailForm.getIncomingHost();
                            userName = mailForm.getUserName();
                            toEmail = mailForm.getToEmail();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            host = mailForm.getIncJavaOauthHost();
                            userName = mailForm.getIncJavaOauthUsername();
                            toEmail = mailForm.getIncJavaOauthEmail();
                        }
                        // A result other than -1 is the owning portal's ID. It is resolved to a
                        // name so the exception can report which portal already has the mailbox.
                        Long responseCode = checkDuplicationForIncomingMailServer(host, userName, toEmail);
                        if (!responseCode.equals(-1L)) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    } else {
                        String incomingUrl = null, incomingUserName = null, incomingEwsEmailAddress = null;
                        if (authType.equals(MailAuthType.BASIC)) {
                            incomingUrl = mailForm.getIncomingEwsUrl();
                            incomingUserName = mailForm.getIncomingEwsUsername();
                            incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                            incomingUserName = mailForm.getIncEwsOauthUsername();
                            incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                        }
                        Long responseCode = checkDuplicationForIncomingEWSMailServer(incomingUrl, incomingUserName, incomingEwsEmailAddress);
                        if (!responseCode.equals(-1L)) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    }
                }
            } else if ("graph".equals(mailOption)) {
                String email = isIncoming ? mailForm.getIncGraphEmail() : mailForm.getOutGraphEmail();
                String clientId = isIncoming ? mailForm.getIncGraphOauthClientId() : mailForm.getOutGraphOauthClientId();
                // isUniqueGraph runs for both incoming and outgoing Graph setups. The
                // cross-protocol check below runs only for incoming ones.
                responsecode = isUniqueGraph(clientId, email, isIncoming);
                // null means the configuration clashes with the ESM directory
                if (responsecode == null || !responsecode.equals(-1L)) {
                    // The null test comes first, so getHelpdeskName is never called with a null
                    // ID.
                    throw new MailException(responsecode == null ? "ESMDir" : IAMEncoder.encodeHTML(MDHSettings.getInstance().getHelpdeskName(responsecode)), 415);
                }
                if (isIncoming) {
                    responsecode = checkDuplicationForIncomingGraph(email);
                    if (!responsecode.equals(-1L)) {
                        throw new MailException(MDHSettings.getInstance().getHelpdeskName(responsecode), 416);
                    }
                }
            }
        }

    }

    /**
     * Always false outside an MDH setup. Otherwise true when the per-thread flag set by
     * setEsmMailOperation is present, or when the current thread is in the ESM directory.
     */
    public static boolean isESMOperation(){
        if (MDHSettings.getInstance().isMDHSetup()) {
            return MDHThreadLocal.getAdditionalInfo("esm_mail_operation") != null || MDHThreadLocal.isESMDirectory();
        }
        return false;
    }

    /**
     * Set mail operation in mdh threadlocal
     */
    public static void setEsmMailOperation(){
        logger.log(Level.INFO, "Inside setEsmMailOperation");
        // The flag is written only on MDH setups, matching isESMOperation, which ignores it
        // elsewhere.
        if (MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("esm_mail_operation", "true");
        }
    }

    /**
     * Remove the mail operation flag from mdh threadlocal
     */
    public static void resetEsmMailOperation(){
        logger.log(Level.INFO, "Inside resetEsmMailOperation");

        // Removal does not depend on the MDH setup, so this can be called on every path. The flag
        // stays on the thread until it is removed.
        MDHThreadLocal.removeAdditionalInfo("esm_mail_operation");
    }

    private Criteria applyNotNullCriteria(String tableName) {
        return new Criteria(new Column(tableName,"HELPDESKID"), null, 1);
    }

    private Criteria applyNullCriteria(String tableName) {
        return  new Criteria(new Column(tableName,"HELPDESKID"), null , 0);
    }
}
