package com.adventnet.servicedesk.utils;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.security.Encoder;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ServiceDeskUtil {
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static LicenseHandler instance = null;
    public String getUserPassword() {
        String userPassword = "";
        try {
            userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(userPassword != null && !userPassword.equals("")) {
                // In random mode a fresh password is generated on every call instead of reading a
                // stored one. Two calls never return the same value.
                userPassword = getUserRandomPassword();
            }
            else {
                userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED","LA_PASS");
                userPassword = AuthUtil.decryptString(userPassword);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching a user password {0}", ex);
        }
        return userPassword;
    }
    public String getUserExactPassword() {
        String userPassword = "";
        try {
            userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(userPassword != null && !userPassword.equals("")) {
                userPassword = getUserRandomPassword();
            }
            else {
                userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED","LA_PASS");
                // Differs from getUserPassword only in how the predefined value is decoded. Here
                // it goes through Encoder.convertFromBase instead of AuthUtil.decryptString.
                userPassword = Encoder.convertFromBase(userPassword);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching a user password {0}", ex);
        }
        return userPassword;
    }
    public String getUserRandomPassword() {
        String password = "";
        try {
          if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy","LocalAuth"))){ 
           final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+{}[]<>=";
           Class SecuritySettingsUtil = Class.forName("com.calvodex.servicedesk.setup.util.SecuritySettingsUtil");
           Method method = SecuritySettingsUtil.getMethod("getPasswordPolicy");
           JSONObject pwdPolicy = (JSONObject)method.invoke(method);
           int min_length = pwdPolicy.getInt("min_length");
           // The length never drops below 30. A policy minimum of 8 gives 30, and 40 gives 40.
           if(min_length <= 30){ min_length=30; }
           password = generateString(source, min_length);
          } else {
          // Used when the LocalAuth policy flag is not exactly "true". A random UUID string is
          // always 36 characters.
          password =  UUID.randomUUID().toString();
          }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception is getting while generating the random password {0}",ex);
        }
        return password;
    }
      private String generateString(String characters, int length)
    {
       char[] text = new char[length];
       for (int i = 0; i < length; i++)
       {
        // Each character is drawn independently and uniformly from the source string, with the
        // index in [0, characters.length()).
        text[i] = characters.charAt(new SecureRandom().nextInt(characters.length()));
       }
    return new String(text);
    }
    
    
    public JSONObject getUpdateLocalAuthPass(HttpServletRequest request)throws Exception {
        JSONObject jsonResponse = new JSONObject();
        String status = "Success";
        String message = "sdp.admin.ad.localauth.successmessage";    
        try {
            String passWordType = request.getParameter("randomPass");
            logger.log(Level.FINE, "passWordType is calling {0}", passWordType);
            // A "true" request while random mode is already on falls through to the final branch
            // and reports no changes. A missing parameter does the same.
            if("true".equalsIgnoreCase(passWordType) && !isRandomPasswordEnabled()) {
                UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LA_PASS", 0));
                // Moves the row under RANDOM with a non-empty value, which is the only thing
                // isRandomPasswordEnabled tests.
                uquery.setUpdateColumn("PARAMETER", "RANDOM");
                uquery.setUpdateColumn("PARAMVALUE", "true");
                ResourcesUtil.getInstance().update(uquery);
                getInstance().populateSystemLog("Admin", "Local Authentication password configuration", "Predefined password changed to Random", null, 2, 2);
                List<FieldDiff> historyDiffValues =  new ArrayList<FieldDiff>();
                historyDiffValues.add(new FieldDiff("is_random_password", false, true));
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "local_auth_password_type", 1L, null, null, true));
            }
            else if ("false".equalsIgnoreCase(passWordType)){
                String previousPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED", "LA_PASS");
                if (previousPassword != null && !"".equals(previousPassword)) {
                    previousPassword = previousPassword.trim();
                }
                String currentPassword = request.getParameter("preDefinedPassValue");
                currentPassword.trim();
                if ("".equals(currentPassword)) {
                    status = "warning";
                    message = "sdp.admin.ad.localauth.predefpassword.empty";
                } else {
                    String pwdRuleCheck = "success";
                    // The submitted value arrives RSA-encrypted and must be decrypted before the
                    // rule check, or the check would run on cipher text.
                    currentPassword = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(currentPassword);
                    Class SecuritySettingsUtil = Class.forName("com.calvodex.servicedesk.setup.util.SecuritySettingsUtil");
                    Method method = SecuritySettingsUtil.getMethod("validateForPasswordRule",String.class,String.class);
                    pwdRuleCheck = (String) method.invoke(method,"-",currentPassword);
                    currentPassword = AuthUtil.encryptString(currentPassword);
                    // Compared in encrypted form, the same form in which the stored value is kept.
                    // A rule-check failure blocks the update even when the value differs. A null
                    // previous value means the row is currently under RANDOM, so any valid value
                    // is written.
                    if ((previousPassword == null || !previousPassword.equals(currentPassword)) && "success".equals(pwdRuleCheck)) {
                        UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                        // Both modes share the LA_PASS rows and differ only in PARAMETER.
                        // Rewriting PARAMETER here is what makes isRandomPasswordEnabled report
                        // false afterwards.
                        uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LA_PASS", 0));
                        uquery.setUpdateColumn("PARAMETER", "PREDEFINED");
                        uquery.setUpdateColumn("PARAMVALUE", currentPassword);
                        ResourcesUtil.getInstance().update(uquery);
                        String logMessage = "";
                        List<FieldDiff> historyDiffValues =  new ArrayList<FieldDiff>();
                        if(previousPassword == null) {
                            logMessage = "Random password changed to Predefined";
                            historyDiffValues.add(new FieldDiff("is_random_password", true, false));
                        }
                        else {
                            logMessage = "Predefined password updated";
                        }
                        getInstance().populateSystemLog("Admin", "Local Authentication password configuration", logMessage, null, 2, 2);
                        // The audit entry records that the predefined password changed, but masks
                        // both sides so no password reaches the history.
                        historyDiffValues.add(new FieldDiff("predefined_password", "xxxxxxx", "xxxxxxx"));
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "local_auth_password_type", 1L, null, null, true));
                    }else{
                         if("success".equals(pwdRuleCheck)){
                        status = "Info";
                        message = "sdp.common.nochangestosave";
                      }else{ 
                        status = "Warning";
                        message = pwdRuleCheck;
                      }     
                    }
                }
            }
            else {
                status = "Info";
                message = "sdp.common.nochangestosave";
            }
            jsonResponse.put("status", status);
            // Keys resolve through the resource bundle unless the status is exactly "Warning",
            // whose message is already rule-check text. The empty-password case sets lowercase
            // "warning" on purpose, so its bundle key still gets resolved.
            if(!"Warning".equals(status)){
               jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString(message));
            }else{
               jsonResponse.put("message", message);
            }
            
            
        }
        catch(Exception ex) {
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.localauth.failuremessage"));
            logger.log(Level.SEVERE, "Exception is getting while updating LA_PASS in GlobalConfig {0}", ex);
            getInstance().populateSystemLog("Admin", "Local Authentication password configuration", ex.getMessage(), null, 1, 2);
        }
        return jsonResponse;
    }
    /**
     * Random mode means any non-empty value under RANDOM/LA_PASS, whatever its text. A lookup
     * failure is reported as false.
     */
    public boolean isRandomPasswordEnabled() {
        boolean isRandomPWD = false;
        try {
            String randPwd = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(randPwd != null && !randPwd.equals("")) {
                isRandomPWD = true;
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching random password {0}", ex);
        }
        return isRandomPWD;
    }

    public Map getAllRequestersToSelect(int noOfResultsToFetch, String searchText) {
        // This is an immutable shared map. It is returned unchanged to requesters, and to everyone
        // when the capacity computation below throws.
        Map allRequesterMap = Collections.EMPTY_MAP;
        try {
            if("Requester".equals(getInstance().getUserType())) {
                return allRequesterMap;
            }
            // A negative count makes the capacity negative, and the constructor throws. The catch
            // then returns the empty map above.
            allRequesterMap = new LinkedHashMap(noOfResultsToFetch*2);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
            Join sdUserToAAAUserJoin = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
            sq.addJoin(sdUserToAAAUserJoin);
            sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 2));
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            // Adding (Many-to-1) join to get the email details of the user
            Join userToUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
            sq.addJoin(userToUserContactInfoJoin);
            Join aaaUserContactToContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 1);
            sq.addJoin(aaaUserContactToContactInfoJoin);
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            Criteria c =new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
            c = c.and(new Criteria(Column.getColumn("PortalTechnicians","ID"),(Object)null,0));
            if (searchText != null && !"".equals(searchText)) {
                // The search text is wrapped in wildcards so it can match anywhere in the first
                // name or the email.
                Criteria search =  new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"*"+searchText+"*",2,false);
                search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),"*"+searchText+"*",2,false));
                c = c.and(search);
            }
            // Zero or a negative count leaves the query unbounded.
            if (noOfResultsToFetch > 0) {
                Range range = new Range(1, noOfResultsToFetch);
                sq.setRange(range);
            }
            sq.setCriteria(c);
            DataObject dobj = ResourcesUtil.getInstance().get(sq);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator sdUserItr = dobj.getRows("SDUser");
                while(sdUserItr.hasNext()){
                    Row sdUserRow = (Row) sdUserItr.next();
                    boolean isVIPUser = (Boolean) sdUserRow.get("ISVIPUSER");
                    Long requesterUserId = (Long)sdUserRow.get("USERID");
                    Row aaaUserRow = (Row) dobj.getRow("AaaUser",sdUserRow,sdUserToAAAUserJoin);
                    if(aaaUserRow != null){
                        StringBuilder userInfoBuffer = new StringBuilder();
                        // Each value has the form "name,email,isVIP", for example "Ann,,true" when
                        // no email is found. A null first name is appended as "null".
                        userInfoBuffer.append(aaaUserRow.get("FIRST_NAME")).append(",");
                        Row userContactRow = dobj.getRow("AaaUserContactInfo", aaaUserRow, userToUserContactInfoJoin);
                        if (userContactRow != null) {
                            Row aaaContactInfoRow = dobj.getRow("AaaContactInfo", userContactRow, aaaUserContactToContactInfoJoin);
                            if (aaaContactInfoRow != null) {
                                Object mail = aaaContactInfoRow.get("EMAILID");
                                if (mail != null) {
                                    userInfoBuffer.append(mail);
                                }
                            }
                        }
                        userInfoBuffer.append(",").append(isVIPUser);
                        allRequesterMap.put(requesterUserId,userInfoBuffer.toString());
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return allRequesterMap;
    }

    /**
     * For a particular siteID, only support groups associated with the site will be returned. For -1 or null, only support groups without a site will be returned.
     * @param siteID - ID of the site.
     * @param noOfResultsToFetch - number of groups needs to be returned.
     * @param searchTxt - fetches groups contains the searchTxt.
     * @return map of the matching support groups
     * @throws Exception
     */
    public Map getAllSupportGroupsToSelect(Long siteID, int noOfResultsToFetch, String searchTxt) throws Exception {
        DataObject cachedQueueDO = getAllQueuesDOFromCache();

        if(cachedQueueDO == null){
            return Collections.EMPTY_MAP;
        }

        Criteria queueCriteria = null;
        boolean groupByQueueName = false;
        Column queueDefnSiteColumn = Column.getColumn("QueueDefinition", "SITEID");
        Criteria nullCri = new Criteria(queueDefnSiteColumn, null, 0);
        Long userId = getUserId();
        boolean isQueueScoped = (isUserContainsRole("ViewScopedReq", userId) || isUserContainsRole("ViewQueueReq", userId));
        Join techOwnGroupJoin = null;
        boolean  shouldIncludeQueueIdColumnInQuery = false;
        // Queue-scoped users are limited to groups they are listed on in Queue_Technician. That
        // limit replaces the site restriction for the -2 case.
        if(isQueueScoped){
            techOwnGroupJoin = new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 2);
        }

        // Applying site criteria
        if (siteID != null && !siteID.equals(-1L)) {
            // All-access technicians skip this branch and fall to the final else, so they get
            // groups from every site, grouped by name.
            if ((siteID.equals(-2L)) && (!getInstance().getSDAllAccessTechnicians(null).containsKey(userId))) {
                Map sites = getUserSites(userId);
                groupByQueueName = true;
                if(isQueueScoped){
                    // No impact
                }else if ((sites != null) && (!sites.isEmpty())) {
                    // Without queue scoping, -2 means groups from every site the user belongs to.
                    // Unassigned groups are added only with the ViewRequestsNotInAnySite role.
                    ArrayList siteIds = new ArrayList();
                    Iterator sitesIter = sites.keySet().iterator();
                    while (sitesIter.hasNext()) {
                        siteIds.add(sitesIter.next());
                    }
                    queueCriteria = new Criteria(queueDefnSiteColumn, siteIds.toArray(), 8);
                    if (getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        queueCriteria = queueCriteria.or(nullCri);
                    }
                } else if (getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    queueCriteria = nullCri;
                }
            } else if (siteID > 0L) {

                Long referedSiteID = getReferedSiteID(siteID, 7);
                // A refer site is replaced by the site it refers to, so groups come from the
                // referenced site. A null lookup makes the criterion match a null SITEID.
                if(referedSiteID == null || siteID.longValue() != referedSiteID.longValue()){
                    logger.log(Level.INFO,"In getAllSupportGroupsToSelect, given SiteID : {0} seems be a refer site. Its refered SiteID : {1}",new Object[]{siteID,referedSiteID});
                    siteID = referedSiteID;
                }

                queueCriteria = new Criteria(queueDefnSiteColumn, siteID, 0);
                shouldIncludeQueueIdColumnInQuery = isQueueScoped;
            }else{
                groupByQueueName = true;
            }
        } else {
            queueCriteria = nullCri;
            shouldIncludeQueueIdColumnInQuery = isQueueScoped;
        }

        if (searchTxt != null && !searchTxt.isEmpty()) {
            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*"+searchTxt+"*", 2, false);
            queueCriteria = (queueCriteria!=null)?queueCriteria.and(queueNameCrit):queueNameCrit;
        }
        // Deleted groups are always excluded. This is ANDed last so it applies on top of the site
        // and search criteria.
        Criteria isNotDeletedCriteria =  new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0);
        queueCriteria = (queueCriteria!=null)?queueCriteria.and(isNotDeletedCriteria):isNotDeletedCriteria;

        Map resultMap = null;
        // The cached DataObject is used only for a plain single-site or unassigned listing.
        // Grouping and the technician join need a database query.
        if(!groupByQueueName && techOwnGroupJoin == null){
            resultMap = new LinkedHashMap();
            Iterator queueRowItr = (techOwnGroupJoin!=null) ?cachedQueueDO.getRows("QueueDefinition",queueCriteria, techOwnGroupJoin) : cachedQueueDO.getRows("QueueDefinition", queueCriteria);
            // Stops at noOfResultsToFetch. Zero or a negative count yields an empty map.
            for(int itrCount=0; queueRowItr.hasNext() && itrCount < noOfResultsToFetch; itrCount++){
                Row queueRow = (Row)queueRowItr.next();
                resultMap.put((Long) queueRow.get("QUEUEID"),(String) queueRow.get("QUEUENAME"));
            }
        }else{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));

            Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
            sq.addSelectColumn(queueNameCol);
            sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));

            // QUEUEID is selected only when results are not grouped by name. The same flag tells
            // executeRelationalAPIQuery whether that column is present.
            if(shouldIncludeQueueIdColumnInQuery){
                sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
            }

            // Grouping by name collapses same-named groups from different sites into one entry.
            if(groupByQueueName){
                List groupList = new ArrayList();
                groupList.add(queueNameCol);
                GroupByClause grClause = new GroupByClause(groupList);
                sq.setGroupByClause(grClause);
            }

            sq.setRange(new Range(0, noOfResultsToFetch));

            if(techOwnGroupJoin !=null){
                sq.addJoin(techOwnGroupJoin);
                // Restricts the joined rows to the current user's assignments, so only that
                // technician's groups remain.
                Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),userId,0);
                queueCriteria = queueCriteria!=null? queueCriteria.and(userCrit):userCrit;
            }

            if (queueCriteria != null) {
                sq.setCriteria(queueCriteria);
            }

            resultMap = executeRelationalAPIQuery(sq, "SupportGroups Grouping", shouldIncludeQueueIdColumnInQuery);
        }
        return resultMap;
    }

    public Map getAllSupportGroupsToSelect(Object[] siteID, Integer noOfDeptsToFetch, String searchText, String selectedElementIds, boolean isDeparmentSiteNeeded) throws Exception {

        Map allGroups = new LinkedHashMap();
        DataObject deptDO = DataAccessUtil.getInstance().get(getInstance().getGroupQuery(siteID,noOfDeptsToFetch,searchText,selectedElementIds,isDeparmentSiteNeeded));
        if (deptDO != null) {
            Iterator it = deptDO.getRows("QueueDefinition");
            // Without the site suffix, each entry maps QUEUEID to QUEUENAME as stored.
            if(!isDeparmentSiteNeeded) {
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    allGroups.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
                }
            } else {
                it.hasNext();
                while (it.hasNext()) {
                    if (deptDO.containsTable("QueueDefinition")) {
                        Row deptRow = (Row) it.next();
                        Long deptSiteId = (Long) deptRow.get("SITEID");
                        String groupSiteName ="";
                        // Groups with a site get ", <site name>" appended, and under an MSP
                        // license also ", <account name>". An example is "Network, Site A, Account
                        // B".
                        if (deptSiteId != null && deptDO.containsTable("SDOrganization")) {
                            Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), deptSiteId, 0);
                            Row sdOrganizationRow = deptDO.getRow("SDOrganization", sdOrganizationCriteria);
                            groupSiteName = ", "+(String) sdOrganizationRow.get("NAME");
                            if(getInstance().isMSPLicense()){
                                String accountName = MSPFactory.getAccountUtil().getAccountNameFromSite(deptSiteId);
                                groupSiteName = groupSiteName + ", "+accountName;
                            }
                        }
                        String deptName = (String) deptRow.get("QUEUENAME");
                        allGroups.put((Long) deptRow.get("QUEUEID"), (String) deptRow.get("QUEUENAME")+groupSiteName);
                    }
                }
            }
        }
        return allGroups;
    }
     /**
      * Delegates with false as the flag.
      */
     public LinkedHashMap<Long,HashMap> getAllUniqueSupportGroupsToSelect() throws Exception {
        return getAllUniqueSupportGroupsToSelect(false);
    }
    
}
