/*
 * Declares the contract through which account- and site-scoped helpers are reached: shared string
 * and integer constants plus abstract method signatures, with no bodies. Callers work against an
 * implementation of this interface. Interfaces hold no instance state, so the constants are the
 * only shared values here. Most methods declare a broad checked Exception, which every caller must
 * catch or propagate. No call order is fixed by these signatures.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public interface MSPDeskUtilStub {
    
    /**
     * The action keys are all lowercase with no separators, so BULK_ and GLOBAL_ variants differ
     * from the plain keys only by prefix. Interface fields are implicitly public static final, so
     * the explicit modifiers change nothing.
     */
    public static final String ASSOCIATE = "associate";
    public static final String DISSOCIATE = "dissociate";
    public static final String BULK_ASSOCIATE = "bulkassociate";
    public static final String BULK_DISSOCIATE = "bulkdissociate";
    public static final String GLOBAL_ASSOCIATE = "globalassociate";
    /**
     * Unlike the action keys above, this value is mixed case.
     */
    public static final String SDCHANGEMANAGER = "SDChangeManager";
    
    /**
     * Java inlines these int compile-time constants into each class that reads them, so changing a
     * value here has no effect on other classes until they are recompiled.
     */
    public static final int SDADMIN = 3;
    public static final int SDACCOUNTADMIN = 2;
    public static final int SDSITEADMIN = 1;
    /**
     * These codes are distinct from one another and from the 1 to 3 values above. The values 200,
     * 201 and 203 are used here and 202 is not. A new code that reuses an existing value could not
     * be told apart from that code by an integer comparison.
     */
    public static final int POCCRIT = 200;
    public static final int ACC_ADD_CRIT = 201;
    public static final int REQ_PRODUCT_CRIT = 203;
    public static final int ACCOUNTMANAGERCRIT = 301;
    public static final int ACCOUNTCRIT = 401;
    /**
     * From here on, any method declaring throws Exception forces callers to handle a checked
     * exception even when an implementation never throws one.
     */
    public DataObject getEnabledCategories(Long accountId,boolean enabledOnly)throws Exception;
    public ArrayList getAccountsForItem(String itemType,String itemId,String siteName,String accountName)throws Exception;
    /**
     * These two methods declare no checked exception, so under Java's override rules no
     * implementation may throw one from them.
     */
    public boolean showMSPProblems();
    public boolean showMSPRequestsForProblemAssociation();
    public void changeSite(String fromSite,String toSite)throws Exception;
    public void moveDependencies(Long entityId,Long oldSiteId,Long newSiteId)throws Exception;
    public boolean isNotificationEnabled(String notificationType,Long accountId)throws Exception;
    public void checkLatestVersion(ResourceBundle msgResources)throws Exception;
    public JSONObject getMSPAssociationJSON(String module,String action,Long entityId);
    public Long getAccountIdForRequester(String requesterName)throws Exception;
    public Long getWOAccountId(Long workOrderId)throws Exception;
    public Long getEntityAccountID(String moduleName,Long entityId) throws Exception;
    /**
     * The parameter and return types are raw Collection and Map, so element types are not checked
     * at compile time and callers must cast what they read out.
     */
    public Map getTechniciansForSites(Collection sites, boolean shuffleToAssign) throws Exception;

	public Map getTechniciansForSite(Long site) throws Exception;
    
    public Long getAccountIdForEmailAddress(String emailAddress)throws Exception;
    public Long getAccountIdForEmailAddresses(String emailAddresses)throws Exception;
    /**
     * Takes and returns a raw Map and declares no exception, so implementations cannot signal a
     * checked failure here.
     */
    public Map sortMapByValue(Map map);
    public Long getAccountForDomain(Long domainId)throws Exception;
    public Long getAccountForCAB(Long wID)throws Exception;
    public DataObject getAccountActiveUsers(Long accountId) throws Exception;
    public Map getUserSites(Long userId)throws Exception;
    public Long getUserIdForUserNameSite(Long name, String login, Long siteId) throws Exception;
    /**
     * Each method in this group comes in two overloads, one without a site and one with a trailing
     * Long siteID. The call is resolved by argument count, so passing null as siteID still selects
     * the two-argument form.
     */
    public Map getTechsWithRole(String role)throws Exception;
    public Map getTechsWithRole(String role,Long siteID)throws Exception;
    public Map getTechsWithImpliedRole(String role)throws Exception;
    public Map getTechsWithImpliedRole(String role, Long siteID)throws Exception;
    public Map getViewAllTechs()throws Exception;
    public Map getViewAllTechs(Long siteID)throws Exception;
    public String getSiteFromXML(Document doc) throws Exception;
    public void handleECMSPSyncRemoval();
    public void setMspEnableCallMadeForECMSP(boolean made);
    public Hashtable getLoginCookies(Long accountId);
    public Long getAssetAccountID(Long wID)throws Exception;
    public String getAccountName(Long wID)throws Exception;
    public boolean hasPermissionToAssociateContract() throws Exception;
    public boolean hasPermissionToMarkAWorklogBilled() throws Exception;
    public Long getAccountIdFromQueueMail(String emailID) throws Exception;
    public void backUpIntegrations(boolean newCopy) throws Exception;
    public void restoreIntegrations(boolean newCopy) throws Exception;
    public void updateMEIntegrationConfiguration(String area, String optionXMLPath) throws Exception;
    public Criteria getSitesRestrictionCriteriaForResources(String tableName)throws Exception;
    public Criteria getShareAssetCriteria(Long userId, String module) throws Exception;
    /**
     * Unlike most collection-returning methods here, this one uses a generic Vector<Long>, so the
     * element type is checked at compile time.
     */
    public Vector<Long> getSharedAssets(Long accountId, Object[] userSites, Object[] userDepartments) throws Exception;
    public Long getAgreementAccount(Long agrId)throws Exception;
    public Map getAgreementSites(Long agrId)throws Exception;
    /**
     * Three overloads exist: one takes a Long and two take Strings. A call with a bare null
     * literal as the single argument would be ambiguous between the Long and String one-argument
     * forms and would not compile unless the null is cast.
     */
    public HashMap getMSPSenderInfo(Long accountID) throws Exception;
    public HashMap getMSPSenderInfo(String email)throws Exception;
    public HashMap getMSPSenderInfo(String email, String name) throws Exception;
    public boolean showRecentItems() throws Exception;
    public DataObject getNotDeletedSites(String[] siteNames) throws Exception;
    /**
     * Both the parameter and the result are primitive long, so passing a null Long auto-unboxes
     * and throws NullPointerException before the implementation runs.
     */
    public long getUnassignedDepartmentForSite(long site) throws Exception;
    public boolean hasImpliedRole(Long userId, String role) throws Exception;
    public Long getSiteForWorkOrder(Long wId) throws Exception;
    public String getAccountURLForLoginName(String loginName, String account) throws Exception;
    public LinkedHashMap getQueuesForSite(Long siteId) throws Exception;
    public boolean checkSecondaryReqEmail(Long siteId, String[] roles) throws Exception;
    public String getNotificationContent(String type, Column column, Long accID) throws Exception;
    public Long getAccountIdForLoginName(String loginName, String domain) throws Exception;
	public boolean overrideUserSite() throws Exception;
	public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long siteId) throws Exception;
    /**
     * roleId is a Long here, but the two methods that follow take a primitive int roleId, so
     * callers holding a Long must convert and must not pass null.
     */
    public LinkedHashMap<Long, String> getTechPeers(Long techId, Long roleId) throws Exception;
    public boolean isFirstRespChecked(String moduleName) throws Exception;
    public List<Long> getTechReferSites(Long userId, int roleId) throws Exception;
    public List<Long> getTechAccountReferSites(Long userId, int roleId) throws Exception;
    public Long getPOAccountId(Long poId) throws Exception;
    public DataObject getMSPUserDO(DataObject userDO) throws Exception;
    /**
     * zrid is a primitive long, while accountID is a boxed Long that can be null.
     */
    public boolean checkZRStaticDO(long zrid, String type1, String type2, String matchO1, String o1, String o2, Long accountID) throws Exception;
    public void  handleUserSiteMappingForReferSite(Long ticketId, DataObject dissociatedSitesDO, Long siteId) throws Exception;
    public void handleConfigurationImport(Properties props) throws Exception;
    public Long getSiteAccountModelTimestamp() throws Exception;
    public List getAllAccountManagers(Long account, Long site) throws Exception;
    public Long getAccountManagersRoleId() throws Exception;
    public Long getPointOfContactRoleId() throws Exception;
    public Criteria getAdLoginDomainsCriteria(Long scopeId, boolean byDomain) throws Exception;
    public SelectQueryImpl getSqlToGetAllAdDomains(Long domainId) throws Exception;
    public String getLogoUrl();
    public boolean isChangeSharedToUser(Long userID, Long changeID) throws Exception;
    public ArrayList getAccountsForTemplate(Long templateID, String isConfig) throws Exception;
    /**
     * The two overloads differ in argument count, so the single-Long form and the Long-plus-String
     * form never compete during overload resolution.
     */
    public boolean isMSPRequester(Long userId) throws Exception;
    public boolean canSetAccountCookies(HttpServletRequest request) throws Exception;
    public boolean isMSPRequester(Long requestId, String application) throws Exception;
    public void modifyGetAllUserJson(DataObject userRows, Row user, List<String> selectFields, HashMap jsonMap)throws Exception;
    public boolean isAccInfoIconEnabledForUser(Long userId)throws Exception;
    /**
     * It declares no exception, so an implementation must report failures through the returned
     * boolean or an unchecked exception.
     */
    public boolean isGoogleAnalyticsEnabled(); 
    public String getOptionName(String requestUri);
    public HashMap getSCPPlaceholderMap(HashMap placeholderMap);
    public JSONObject getSurveyHeaderDetails(String surveyId) throws Exception;
    public boolean isChangeAccessibletoUser(Long userId, Long changeId, boolean showErrorPage) throws Exception;
    public boolean canModifyIsBillableWorkLogField() throws Exception;
    /**
     * Of the OTP methods keyed by loginName, only this one declares a checked exception. The get,
     * expiry and remove methods that follow declare none.
     */
    public Long getUserIdForOTPLogin(String loginName) throws Exception;
    public String getOTPforLogin(String loginName);
    /**
     * The result is a boxed Long, so callers that unbox it must first rule out null.
     */
    public Long getOTPExpiryTime(String loginName);
    public void removeOTPforLogin(String loginName);
    public String getDomainNameforLogin(String loginName) throws Exception;
    public boolean isCXPortalAccessible(Long accountID) throws Exception;
    public boolean isLoginEnabledForPortal(Long wID) throws Exception;
    public Criteria getAccessibleProjectsCriteria(Long userId, String project) throws Exception;
    public boolean checkAccessForViewAllProjects()throws Exception;
    public void modifyProjectScopeSQL(SelectQuery selectQueryScope, String properties) throws Exception;
    public Criteria getAllowedProjectMembersCriteria(Long accountId) throws Exception;
    public Criteria getAllowedProjectTemplateMembersCriteria(Long accountId) throws Exception;
    /**
     * Unlike most user checks here, this one declares no checked exception.
     */
    public boolean isTFA_ApplicableforUser(Long userId);
    public void retainDefaultAccessRuleOnlyForMSP(JSONObject accessRule);
    public boolean isDefaultCABFeatureEnabled();
    public JSONObject getAccountJSON(Long accID) throws Exception;
    public Long getCurrentAccountForECMSP() throws Exception;
    public boolean validateChangeAccountAndCAB(Long accID, Long module) throws Exception;
    public boolean isUserEligibleForMail(Long userId, Long changeId, String Constants) throws Exception;
    public void updateSDPAppObj(JSONObject appObj, Long sitesId, HttpServletRequest request) throws Exception;
    public List getDepartmentIDsForAccounts(Long[] accID) throws Exception;
    public boolean checkproblemincidentaccountrestriction(Long problemID, Long requestID) throws Exception;
    public boolean checkproblemchangeaccountrestriction(Long problemID, Long changeID) throws Exception;
    public void automationbundleLicenseChange() throws Exception;
    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception;
    /**
     * The return type is boxed Boolean rather than boolean, so a null result would throw
     * NullPointerException if unboxed in a condition. Callers should compare it with Boolean.TRUE
     * or test for null first.
     */
    public Boolean getGeneralTaskAccountMandatory() throws Exception;
    public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> aliases);
    public Criteria modifyCriteriaforReportFolders(Criteria crit) throws Exception;
    public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String conn_name, String siteName);
    public String handleAccountSiteFilterInReportTitle(String title, String conn_name, String siteName);
    public String[] validateChangeIncidentsAccountRestriction(Long reqId, String[] accountID) throws Exception;
    /**
     * Returns nothing, so any changes reach the caller only through the passed JSONObject.
     */
    public void modifyIntegrationJSONForMSP(String name, Long wId, JSONObject json);
    public boolean is_AD_SSP_ApplicableForUser(String loginName, String domainName);
	public boolean showMSPRequestsForChangeAssociation();
	public boolean isOutgoingConfigured(Long userId)throws Exception;
	public Long getAccountIdForEntityId(String moduleName, Long wId) throws Exception;
	public ArrayList<String> mspVariablesSupportedNotifType() throws Exception;
	public HashMap addMSPVariables(HashMap array, ResourceBundle msgResources) throws Exception;
	public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm notifForm, EntityBeanObject entityObj) throws Exception;
	public Long getAccountIdOfOutgoingServer(String fromAddress, String configPath, Long wID) throws Exception;
	/**
	 * The String result and the absence of a throws clause are the only failure signals available
	 * to callers.
	 */
	public String setAccountInThreadLocal(String loginName);
	public List handleThreadLocalForWFNotification(String type, EntityDOHolder entityDOHolder)throws Exception;
	public Long getColumnModuleID(Long resourceId) throws Exception;
	public boolean checkcolumnModIdIsParent(Long parentId, Long customId) throws Exception;
    public Criteria getTemplateCritBasedOnAccount(Criteria mainCrit) throws Exception;
    public boolean isUserAuthorised(String apikey, String portal) throws Exception;
    /**
     * The two trailing boolean flags sit next to each other in the signature and have the same
     * type, so the compiler cannot catch a swap of their order at call sites.
     */
    public boolean checkRequesterAndAccount(Long reqId, Long accountId, boolean throwWebApplicationException,boolean webapperror) throws Exception;
    public boolean roleCanbeAdded(Long userId, Long defaultAccountRoleId) throws Exception;
    public String getColumnIdForSurveyCrit(String paramName) throws Exception;
    public Column getSurveyRuleCrit(int critType) throws Exception;
    public void createSelectQueryForSCP(SelectQueryImpl query) throws Exception;
    public boolean isSurveyLoginInvalid(Long resId, HttpServletRequest request) throws Exception;
    public void getCritValuesForMSP(int type, ArrayList critColumns, JSONArray array) throws Exception;
    public boolean isSurveyLoginRequired() throws Exception;
    /**
     * The result is an untyped Object[], so callers must know each element's runtime type and cast
     * it.
     */
    public Object[] getRuleCritForSurvey(int type) throws Exception;
    public Criteria getPOCCrit(String paramName,Column column) throws Exception;
    public boolean isTechnicianCheckBasedOnLogin() throws Exception;
    public ArrayList getMSPUsers(Long templateId, EntityBeanObject entityObject, ArrayList siteIds, ArrayList deptIds) throws Exception;
    public String[] modifyNotificationContentForMSP(String[] params, String type,Long accId, Entity entity) throws Exception;
    public ArrayList getallUserForOrgRolePerformanceSettingsSCP(String[] roles,JSONObject inputObj);
    public String getJobSheetFileName(Long jobSheetId);
    public boolean isBundlingFeatureEnabledForMSP() throws Exception;
    /**
     * The account id arrives as a String and the result is a Long, so parsing is left to
     * implementations. No checked exception is declared for a malformed value.
     */
    public Long getAccountIdFromResourceMapping(String accountId);
    public void scheduleScanAccountSpecific() throws Exception;
    /**
     * Takes only a Long and returns nothing, and no matching getter or clear method appears in
     * this interface.
     */
    public void setThreadLocal(Long accId);
    public Long getAccountIdForDomain(Long domainId) throws Exception;
    public Long getCustomerIdForAPICall();
    public Long getSamlMappingIdForAccount(Long accountId) throws Exception;
    /**
     * Like getSamlMappingIdForAccount above, it takes a boxed Long accountId and declares a
     * checked exception.
     */
    public boolean isSAMLEnabledForSP(Long accountId) throws Exception;
}
