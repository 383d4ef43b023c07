package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import okhttp3.Request;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    private static final List<String> OUTGOINGTABLENAMES = Arrays.asList(new String[]{"OutgoingMailServer",
            "OutgoingMailAliases", "SMTPAuthLoginInfo", "PasswordInfo"});

    // Result codes: 1 success, 50 no folder name, 51 no folder found, 52 several folders found,
    // 53 folder could not be opened, 54 exception while checking
    private void checkErrorFolderConnectivity(Object object, FetcherConnectionMap connMap) {
        // Returns without storing a result code when there is no connection object or map, so the
        // previous result stays in place.
        if (object == null || connMap == null){
            return;
        }
        HashMap<String, Object> commonMap;
        try {
            commonMap = connMap.getCommonMailProperties();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get commonMailProperties and so failed to check error folder connectivity", ex);
            // 54 is stored here too, so a caller reads the same code whether the properties could
            // not be read or the check itself threw.
            connMap.setErrorConnectionResult(54L);
            return;
        }
        if ((Boolean) commonMap.get("ERRORFOLDERENABLED")) {
            // 0 means "not decided yet". A name lookup sets 51 or 52 to skip opening the folder.
            // Only a single match leaves 0, so the identifier is opened and counted below.
            long errRes = 0;
            try {
                String folderName = (String) commonMap.get("ERRORFOLDERNAME");
                String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
                if (!isNullOrEmptyString(folderName)) {
                    if (object instanceof Store) {
                        Store store = (Store) object;
                        // A stored identifier is used directly. The name search runs only when
                        // none is stored, and a single match is saved so later checks can skip the
                        // listing.
                        if (isNullOrEmptyString(folderId)) {
                            ArrayList<Folder> errorFolders = new ArrayList<>();
                            // The "*" pattern lists folders at every level below the default
                            // folder. Because names are compared case-insensitively, "Errors"
                            // under two different parents counts as two matches and gives 52.
                            for (Folder f : store.getDefaultFolder().list("*")) {
                                if (folderName.equalsIgnoreCase(f.getName())) {
                                    errorFolders.add(f);
                                }
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The full name is the identifier that store.getFolder takes back
                                // below.
                                folderId = errorFolders.get(0).getFullName();
                                updateFolderIdentifier(folderId);
                            }
                        }
                        if (errRes == 0) {
                            try {
                                // The folder is not opened here. A name that no longer exists
                                // fails on getMessageCount with a MessagingException and is
                                // reported as 53.
                                Folder errorFolder = store.getFolder(folderId);
                                Long errorMailsCount = (long) errorFolder.getMessageCount();
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            } catch (MessagingException me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count. Folder ID : {0}", folderId);
                                logger.log(Level.SEVERE, "Exception trace - ", me);
                                errRes = 53L;
                            }
                        }
                    }
                    else if (object instanceof ExchangeService) {
                        ExchangeService service = (ExchangeService) object;
                        if (isNullOrEmptyString(folderId)) {
                            ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<>();
                            // Only the first page of at most 10 matches is read. Two matches
                            // already give 52, so the cap does not change the outcome.
                            FolderView fv = new FolderView(10);
                            // Asks only for the id and display name, which are all the loop below
                            // reads.
                            PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
                            ps.add(FolderSchema.DisplayName);
                            fv.setPropertySet(ps);
                            fv.setTraversal(FolderTraversal.Deep);
                            // The server filter is an exact match; the loop repeats the check
                            // case-insensitively before counting.
                            SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
                            FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
                            for (microsoft.exchange.webservices.data.core.service.folder.Folder f : ffr.getFolders()) {
                                if (folderName.equalsIgnoreCase(f.getDisplayName())) {
                                    errorFolders.add(f);
                                }
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The unique id is saved and later bound through new
                                // FolderId(...).
                                folderId = errorFolders.get(0).getId().getUniqueId();
                                updateFolderIdentifier(folderId);
                            }
                        }
                        if (errRes == 0) {
                            try {
                                microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
                                Long errorMailsCount = (long) errorFolder.getTotalCount();
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            } catch (Exception me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                errRes = 53L;
                            }
                        }
                    }
                    else if (object instanceof GraphServiceClient) {
                        GraphServiceClient<Request> graphServiceClient = (GraphServiceClient<Request>) object;
                        List<MailFolder> errorFolders = new ArrayList<>();
                        List<String> innerChildFoldersList = new LinkedList<>(); // ids of child folders whose own children are still to be searched
                        if (isNullOrEmptyString(folderId)) {
                            // The first request returns up to 25 top-level folders per page, each
                            // with its direct children expanded. Deeper levels are fetched through
                            // the queue below.
                            MailFolderCollectionPage mailFoldersPage = 
                                    graphServiceClient.me().mailFolders().buildRequest().top(25).expand("childFolders").get();
                            if (mailFoldersPage != null) {
                                List<MailFolder> mailFoldersList = mailFoldersPage.getCurrentPage();
                                while (mailFoldersList != null){
                                    for (MailFolder mailFolder : mailFoldersList) {
                                        searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, false);
                                    }
                                    // Pages are followed until no next page exists or a page
                                    // request returns null.
                                    if(mailFoldersPage.getNextPage() != null){
                                        mailFoldersPage = mailFoldersPage.getNextPage().buildRequest().get();
                                        if(mailFoldersPage != null){
                                            mailFoldersList = mailFoldersPage.getCurrentPage();
                                        }
                                        else{
                                            mailFoldersList = null;
                                        }
                                    }
                                    else{
                                        mailFoldersList = null;
                                    }
                                }
                            }
                            // The queue is worked oldest first. Each fetched folder can add its
                            // own children with subfolders, so the search goes one level deeper
                            // per round until the queue is empty.
                            while (innerChildFoldersList.size() > 0) {
                                MailFolder mailFolder = graphServiceClient.me().mailFolders(innerChildFoldersList.remove(0)).buildRequest().expand("childFolders").get();
                                // The fetched folder is passed with ignoreCurrentFolder set
                                // because it was already compared when it appeared as a child of
                                // its parent. Comparing it again would count it twice and give 52.
                                searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, true);
                            }
                            if (errorFolders.isEmpty()) {
                                errRes = 51L;
                            } else if (errorFolders.size() > 1) {
                                errRes = 52L;
                            } else {
                                // The count comes from the listing already fetched, and errRes
                                // becomes 1, so the single-folder request below is skipped.
                                MailFolder errorFolder = errorFolders.get(0);
                                updateFolderIdentifier(errorFolder.id);
                                errRes = 1L;
                                connMap.setErrorFolder(errorFolder);
                                connMap.setErrorMailsCount(errorFolder.totalItemCount.longValue());
                            }
                        }
                        if(errRes == 0){
                            try {
                                MailFolder mailFolder = graphServiceClient.me().mailFolders(folderId).buildRequest().get();
                                // A missing totalItemCount fails when unboxed and ends as 53.
                                long errorMailsCount = mailFolder.totalItemCount;
                                errRes = 1L;
                                connMap.setErrorFolder(mailFolder);
                                connMap.setErrorMailsCount(errorMailsCount);
                            }
                            catch (Exception me) {
                                logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                errRes = 53L;
                            }
                        }
                    }
                } else {
                    errRes = 50L;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to check error folder connectivity.", ex);
                errRes = 54L;
            }
            connMap.setErrorConnectionResult(errRes);
        }
    }
    
    /**
     * Matches the folder itself unless told not to, then its expanded children. Children that
     * report subfolders are queued by id for a later fetch.
     */
    private void searchFolderForName(MailFolder mailFolder, String folderName, List<MailFolder> errorFolders, List<String> innerChildFoldersList, boolean ignoreCurrentFolder){
        if(mailFolder != null){
            if(!ignoreCurrentFolder && folderName.equalsIgnoreCase(mailFolder.displayName)) {
                errorFolders.add(mailFolder);
            }
            // Only the page of children returned with the folder is read.
            List<MailFolder> childFolders = mailFolder.childFolders == null ? null : mailFolder.childFolders.getCurrentPage();
            if(childFolders == null){
                return;
            }
            for (MailFolder childFolder : childFolders) {
               if (folderName.equalsIgnoreCase(childFolder.displayName)) {
                   errorFolders.add(childFolder);
               }
               if (childFolder.childFolderCount > 0){
                   innerChildFoldersList.add(childFolder.id);
               }
            }
        }
    }
    /**
     * Saves the identifier in the first CommonMailProperties row. Failures are only logged, so the
     * connectivity check goes on with the identifier it just found. An empty table leaves nothing
     * saved.
     */
    private void updateFolderIdentifier(String folderId) {
        try {
            if (!isNullOrEmptyString(folderId)) {
                DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties", (Criteria) null);
                if (!commonDO.isEmpty()) {
                    Row r = commonDO.getFirstRow("CommonMailProperties");
                    r.set("ERROR_FOLDER_IDENTIFIER", folderId);
                    commonDO.updateRow(r);
                    ResourcesUtil.getInstance().update(commonDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update error folder identifier.", ex);
        }
    }

    // get the additional mail properties for the protocol and add them to the properties object
    public void checkAndAddMailProperties(String protocol,Properties props) throws Exception {
        // Rows lacking a name or a value are skipped. A name given twice ends with the last row's
        // value.
        Iterator iter = getAdditionalMailProperties(protocol);
        if (iter != null) {
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                String propName = (String) tempRow.get("PROPNAME");
                String propValue = (String) tempRow.get("PROPVALUE");
                if (propName != null && propValue != null) {
                    logger.log(Level.INFO, "Property to be added : {0}, value : {1}", new String[]{propName, propValue});
                    props.setProperty(propName, propValue);
                }
            }
        }
    }

    public void closeResources(Folder folder, Store store) {
        try {
            logger.log(Level.INFO, "Before closing folder in closeResources");
            // close(true) expunges messages marked deleted. The folder is closed before the store
            // because a folder cannot outlive its store's connection.
            if (folder != null &&  folder.isOpen()) {
                logger.log(Level.INFO, "folder is open so closing...");
                folder.close(true);
            }
            logger.log(Level.INFO, "before closing store");
            if (store != null) {
                if ((store.isConnected())) {
                    logger.log(Level.INFO, "store is connected so closing...");
                    store.close();
                }
            }
        } catch (Exception xcep) {
            logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
        }
    }

    public void closeResources(FetcherConnectionMap connMap) {
        // Only the "javamail" type holds Jakarta Mail folders, so the casts below hold for it. The
        // error folder is passed without a store so the store stays connected until the default
        // folder is closed last.
        if (connMap != null && "javamail".equals(connMap.getMailServer())) {
            closeResources((Folder) connMap.getErrorFolder(), null);
            closeResources((Folder) connMap.getDefaultFolder(), connMap.getStoreObject());
        }
    }

    public boolean isSMTPAuthRequired(Long accountId) throws Exception {
        return isSMTPAuthRequired(accountId, null);
    }

    public boolean isSMTPAuthRequired(Long accountId, Long helpdeskID) throws Exception {
        String data = "false";
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        // The cached global config is narrowed to the rows of the current mode before the lookup.
        globalDO = globalDO.getDataObject("GlobalConfig", isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));

        String gconParameter = "REQUIRE_AUTHENTICATION";
        // Under an MSP license a nonzero account gets its own key. Account 5 reads
        // "REQUIRE_AUTHENTICATIONFOR_ACC_5"; null or 0 reads "REQUIRE_AUTHENTICATION".
        if(ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)){
            gconParameter += "FOR_ACC_"+accountId;
        }
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"SMTPOutgoingMail",0);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),gconParameter,0);
        ct1 = ct1.and(ct2);
        if(helpdeskID != null){
        	ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID,0);
        }
        // No matching row leaves "false". Boolean.parseBoolean is true only for "true" in any
        // case.
        Object obj = globalDO.getValue("GlobalConfig","PARAMVALUE",ct1);
        if(obj!= null){
            data = obj.toString();
        }
        logger.log(Level.INFO, " Is SMTP Authentication Required : {0}",data);
        return Boolean.parseBoolean(data);
    }

    public void setSMTPAuthentication(boolean isRequired) throws Exception{
        setSMTPAuthentication(isRequired, null);
    }
    
    public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception{
        try{
            String gconCategory ="SMTPOutgoingMail";
            String gconParameter = "REQUIRE_AUTHENTICATION";
            // Builds the same key as isSMTPAuthRequired so the value written here is the one read
            // there.
            if(ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)){
                gconParameter += "FOR_ACC_"+accountId;
            }
            String data = isRequired +"";
            String table = "GlobalConfig";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table, "*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),gconCategory,0);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),gconParameter,0);
            ct1 = ct1.and(ct2);
            ct1 = ct1.and(isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));
            sq.setCriteria(ct1);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            // Adds the row when it is missing, otherwise updates the first match.
            if(dObject.isEmpty()){
                Row row = new Row(table);
                row.set("CATEGORY", gconCategory);
                row.set("PARAMETER", gconParameter);
                row.set("PARAMVALUE", data);
                dObject.addRow(row);
                ResourcesUtil.getInstance().add(dObject);
            }
            else{
                Row row = dObject.getFirstRow(table);
                row.set("PARAMVALUE",data);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication", e);
            // The exception is logged and then passed on to the caller.
            throw(e);
        }
      }

    public DataObject getIncomingMailServerDetails() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        // An empty result is still a non-null DataObject and is cached, so the table is not read
        // again on each call.
        if(mailDO == null){
             mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
             CacheUtil.addToCache("INCOMING_MAIL_SERVER",mailDO, tableNames);
        }
        return mailDO;
    }

    public DataObject getIncomingEWSServerDetails() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if(mailDO == null){
             mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
             CacheUtil.addToCache("INCOMING_EWS_SERVER",mailDO, tableNames);
        }
        return mailDO;
    }

    public DataObject getMailPortDetails() throws Exception {
        List<String> tableNames = Arrays.asList(new String[] { "MailPortDetails" });
        DataObject portDO = (DataObject) getFromCache("MAIL_PORT_DETAILS", tableNames);
        if (portDO == null) {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
            // Narrowed to the current mode before caching, so the cached object holds only those
            // rows.
            portDO = portDO.getDataObject("MailPortDetails", isESMOperation() ? applyNullCriteria("MailPortDetails") : applyNotNullCriteria("MailPortDetails"));
            addToCache("MAIL_PORT_DETAILS", portDO, tableNames);
        }
        return portDO;
    }
    
    public JSONObject getMailPortDetailsJson(Long accountId) {
        List<String> tableNames = Arrays.asList(new String[] { "MailPortDetails" });
        String cacheKey = "MAIL_PORT_DETAILS_JSON";
        // Under an MSP license each account gets its own entry, and 0 is folded into null. Account
        // 7 uses "MAIL_PORT_DETAILS_JSON_7"; 0 or null uses "MAIL_PORT_DETAILS_JSON_null".
        if(ServiceDeskUtil.isMSPLicense() && accountId != null){
            accountId = accountId.equals(0L) ? null : accountId;
            cacheKey = cacheKey+"_"+accountId;
        }
        JSONObject mailPortDetailsJson = (JSONObject) getFromCache(cacheKey, tableNames);
        if (mailPortDetailsJson == null) {
            mailPortDetailsJson = new JSONObject();
            try {
                DataObject mailPortDetailsDO = getMailPortDetails();
                if (mailPortDetailsDO != null && !mailPortDetailsDO.isEmpty()) {
                    JSONObject basicJson = new JSONObject();
                    JSONObject oauthJson = new JSONObject();
                    Criteria cri = null;
                    if(ServiceDeskUtil.isMSPLicense()){
                        // Under an MSP license only rows of that account, or rows with a null
                        // account for null or 0, are read. Otherwise every row is read.
                        cri = new Criteria(new Column("MailPortDetails","ACCOUNTID"), accountId, 0);
                    }
                    Iterator mailPortDetailsRows = mailPortDetailsDO.getRows("MailPortDetails",cri);
                    while (mailPortDetailsRows.hasNext()) {
                        Row mailPortDetailRow = (Row) mailPortDetailsRows.next();
                        JSONObject protocolDetail = new JSONObject();
                        protocolDetail.put("port", mailPortDetailRow.getLong("PORT"));
                        protocolDetail.put("tls", mailPortDetailRow.getBoolean("TLSENABLED"));
                        // Any auth type other than BASIC goes under "oauth". The result looks like
                        // {"basic":{"<EMAILTYPE>":{"port":..,"tls":..}},"oauth":{..}}, and a
                        // repeated EMAILTYPE keeps the last row.
                        if (MailAuthType.BASIC == MailAuthType.fromId(mailPortDetailRow.getLong("AUTHTYPEID"))) {
                            basicJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        } else {
                            oauthJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        }
                    }
                    mailPortDetailsJson.put("basic", basicJson);
                    mailPortDetailsJson.put("oauth", oauthJson);
                }
                // An empty JSON object is cached when there are no rows. After an exception the
                // object built so far is returned but not cached.
                addToCache(cacheKey, mailPortDetailsJson, tableNames);
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting mail port details as JSON.", ex);
            }
        }
        return mailPortDetailsJson;
    }

    public DataObject getOutgoingJavaMailServer() throws Exception {
        // The entry is tied to all four tables the query reads.
        DataObject mailDO = (DataObject) getFromCache("OUTGOING_MAIL_SERVER", OUTGOINGTABLENAMES);
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get(getOutgoingJavaMailServerQuery());
            addToCache("OUTGOING_MAIL_SERVER", mailDO, OUTGOINGTABLENAMES);
        }
        return mailDO;
    }

    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
        sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
        sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        // Each alias yields its own row for the server.
        Join join1 = new Join("OutgoingMailServer", "OutgoingMailAliases", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
        sq.addJoin(join1);
        Join join2 = new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[] { "SERVERID" }, new String[] { "SERVERID" }, 1);
        sq.addJoin(join2);
        // PasswordInfo is reached through SMTPAuthLoginInfo, so this join must come after join2.
        Join join3 = new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[] { "PASSWORDID" }, new String[] { "PASSWORDID" }, 1);
        sq.addJoin(join3);
        Criteria portalOrEsmCriteria = isESMOperation() ? applyNullCriteria("OutgoingMailServer") : applyNotNullCriteria("OutgoingMailServer");
        sq.setCriteria(portalOrEsmCriteria);
        return sq;
    }
    
}
