/*
 * Declares a contract of method signatures with no bodies, plus two String constants, that one
 * implementing class must fulfil in full. The type holds no state and imposes no call order of its
 * own; any shared state, ordering or side effects belong to the implementation. Data crosses the
 * boundary as persistence DataObject and Row values, query Criteria and SelectQuery objects,
 * org.json objects and arrays, servlet request and response objects, and the project's UDFForm,
 * ActionForm, EntityBeanObject and ReadOnlyMap types. Most methods declare throws Exception, so
 * each caller must catch or rethrow it; some declare no checked exception and two declare
 * MailException.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * None of the methods has a default or static body, so every concrete implementing class must
 * define all of them. Adding a method here stops every existing implementer from compiling until
 * it supplies that method as well.
 */
public interface AeSdpBridgeInterface {
    /**
     * Interface fields are implicitly public, static and final, and these two are initialised from
     * string literals, so they are compile-time constants that the compiler copies into each class
     * that reads them. After changing a value, recompile those classes too, or they keep the old
     * text.
     */
    public static final String JSON_REQUEST_TEMPLATES = "request_templates";
    public static final String JSON_SERVICE_CATEGORIES = "service_categories";
	
	/**
	 * The overloads of addUserDetails differ by parameter count and types, and the compiler picks
	 * one at each call site. For example, three String arguments bind to the three-String variant
	 * and four bind to the mobile variant. Calling addUserDetails(null, "a", "b") does not
	 * compile, because a bare null fits both String and UDFForm in the first position. Cast the
	 * null to choose a variant.
	 */
	DataObject addUserDetails(String firstName, String lastName, String emailId, String mobile, Long siteid) throws Exception;
	DataObject addUserDetails(String firstName, String lastName, String emailId, String mobile) throws Exception;
	DataObject addUserDetails(String firstName, String lastName, String emailId) throws Exception;
	/**
	 * This overload and the three-String one have the same arity. Only the first parameter type
	 * tells them apart, so a literal null in that position needs a cast.
	 */
	DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName) throws Exception;
	/**
	 * This overload has the same shape as the four-String variant except for its first parameter.
	 * For example, addUserDetails(form, "A", "B", "a@x") binds here, while the same call with a
	 * String in place of form binds to the mobile variant.
	 */
	DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName, String emailId) throws Exception;
	/**
	 * The boolean isVIP sits before emailId, unlike saveUserDetails, where it comes last. An
	 * argument list of (form, "A", "B", true, "a@x") binds here, and the boolean cannot be moved
	 * to the end.
	 */
	DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName, boolean isVIP, String emailId) throws Exception;
	/**
	 * The loginName parameter comes third, before emailId, so every argument after lastName shifts
	 * one place compared with the shorter overloads. Passing values in the shorter overloads'
	 * order still compiles because all seven are Strings, but the values then land in the wrong
	 * fields.
	 */
	DataObject addUserDetails(String firstName, String lastName, String loginName, String emailId, String mobile, String dept, String jobTitle) throws Exception;
	/**
	 * The only difference from the seven-String variant is the trailing Long siteId. That is a
	 * boxed type, so a call can pass null here.
	 */
	DataObject addUserDetails(String firstName, String lastName, String loginName, String emailId, String mobile, String dept, String jobTitle,Long siteId) throws Exception;
	/**
	 * The user is identified by a String here, whereas most other methods take a Long id. A caller
	 * holding a Long must convert it to text before calling.
	 */
	DataObject saveUserDetails(UDFForm udfForm, String userId) throws Exception;
	DataObject saveUserDetails(UDFForm udfForm, String userId, String emailId) throws Exception;
	/**
	 * The boolean isVIP is the last parameter here, the reverse of the UDFForm addUserDetails
	 * overload that takes isVIP before emailId.
	 */
	DataObject saveUserDetails(UDFForm udfForm, String userId, String emailId, boolean isVIP) throws Exception;
	boolean isCustomWidgetEnabled() throws Exception;
	boolean userHasWidgetAccess(Long loginId) throws Exception;
    /**
     * The same kind of Long key yields a Long from this method and a String from
     * getUserDefaultProjectRoleString, so callers choose the return form they need.
     */
    Long getUserDefaultProjectRole(Long userID)throws Exception; 
	void updateProjectMembers(String[] tecIds) throws Exception;
    /**
     * The result is a boxed Boolean. Using it directly in a condition unboxes it, which throws
     * NullPointerException if the returned reference is null.
     */
    Boolean setUserDefaultProjectRole(ActionForm form, DataObject dataObject) throws Exception;
    String getUserDefaultProjectRoleString(Long operationId) throws Exception;
    Boolean updateProjectRoleForUsers(String[] userId, String roleId) throws Exception;
	/**
	 * Hashtable, like several other returns in this type, is raw, so its keys and values come back
	 * as Object. Callers must cast them, and a wrong cast fails only at runtime with
	 * ClassCastException.
	 */
	Hashtable serviceDefinition() throws Exception;
	/**
	 * An existing Criteria and a connector string are passed in alongside a column and two table
	 * names, and a Criteria is returned. Callers get the combined result only through the return
	 * value declared here.
	 */
	Criteria getCriteria(String clmn,String tblNme,Criteria cr, String connector, String tblNme2)throws Exception;
	/**
	 * The userId is a primitive long, unlike the Long ids taken by most methods. Passing a Long
	 * that is null throws NullPointerException during unboxing before the call is made.
	 */
	ArrayList getUserGroupsForUser(long userId) throws Exception;
    Object[] getUserQueueIDs(long userId) throws Exception;
	/**
	 * The parameter is a primitive long named longValue, so the same unboxing rule applies: a null
	 * Long argument fails at the call site.
	 */
	public JSONObject getOrgRolesForUserId(long longValue)throws Exception;
	void addApproverDetails(Long requestId,Double level,Long userId,boolean isProjectMAnager,String comments)throws Exception;
	void renameTemplateToGroupMapping(ActionForm actionForm,DataObject dataObject)throws Exception;
    /**
     * The Boolean parameter is boxed, so the signature accepts null as well as true and false.
     */
    SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria,Boolean relationalOperatorForQueue)throws Exception;
	SDPBaseForm getAttachmentEntityForm(Long fileAttachmentID, String fileAttachmentMode)throws Exception;
	void workOrderAssessment(DataObject dataObject)throws Exception;
    void unmarkFCRStatus(DataObject dataObject)throws Exception;
	void updateGroupInfoAssessment(Long supportGroup) throws Exception;
	Boolean isValidCategory(Long categoryId)throws Exception;
	Boolean isGTRelated(Long supportGroupId,Long technicianId)throws Exception;
	Boolean isSGRelated(Long supportGroupId,Long siteGroupId)throws Exception;
    Boolean isValidSite(Long userId)throws Exception;
    Boolean isSIAssociated(Long userSiteId,Long associatedSiteId)throws Exception;
    /**
     * The primitive long dueByTime cannot be null, while the Long requestId can. The result is a
     * boxed Boolean, unlike checkOperationalTime, which returns a primitive boolean.
     */
    public Boolean isOperationalTime(long dueByTime,Long requestId, boolean operation)throws Exception;
    public Boolean isCSAssociated(Long associatedCategoryId, Long userCategoryId) throws Exception;
    Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteIdColumn,String groupColumnName)throws Exception;
    DataObject getChgTpltConfiguration()throws Exception;
    void updateUDFFieldsInChgClosureRules(DataObject dataObject)throws Exception;
    
    /**
     * The two isUserAllowedToViewEntity overloads differ by arity: three arguments bind here and
     * four bind to the variant with filterRequired. Both end with the boolean resourceExist.
     */
    boolean isUserAllowedToViewEntity(String rule,Long userId,boolean resourceExist)throws Exception;
    boolean isUSerAllowedToViewAttachment(Long resourceId,Long attachmentId)throws Exception;
    boolean isUserAllowedToViewEntity(String roleId,Long resourceId,boolean filterRequired,boolean resourceExist)throws Exception;
    boolean isUserAllowedToEditEntity(String roleId,Long resourceId,boolean resourceExist)throws Exception;
    boolean isParentEntityExists(String parentEntity, Long parentEntityId)throws Exception;
    void updateRulesForRemovedFields(String removedFields, Long entityId, ArrayList suggestions)throws Exception;
    String getSuggestionsForNotification(DataObject dataObject)throws Exception;
    void stopTechMarkTimer(Long techId,Long markRequestId) throws Exception;
    void deleteTimerEntriesForTechnicians(String[] techIds) throws Exception;
    public void moveScheduledReportsOwnership(Long[] toRemoveSet, Long newUser) throws Exception;
    boolean matchesRule(DataObject dataObject,Criteria criteria)throws Exception;
    /**
     * The two checkOperationalTime overloads differ only by the trailing eCommTimeZone String. A
     * call with three arguments binds here and a call with four binds to the time-zone variant.
     */
    boolean checkOperationalTime(long time, Long siteId, boolean isResponseTime)throws Exception;
    public boolean checkOperationalTime(long time, Long siteId, boolean isResponseTime, String eCommTimeZone)throws Exception;
    void notifySystemError(String computerName,String message)throws Exception;
    void updateWOTablesOnAssetDeletion(ArrayList assetIds)throws Exception;

    
	public JSONObject getSiteTechModel()throws Exception;
	public JSONObject getGroupTechModel()throws Exception;
	/**
	 * Callers pass a reminder JSONObject in and receive a JSONObject back. The ID parameter is a
	 * Long, so the signature allows null for it.
	 */
	JSONObject executeAction(Long actionId, JSONObject reminderJson, String tableName, Long ID, Long userId)throws Exception;
	Long getServiceID(Long requestID)throws Exception;
	JSONObject getServiceDetails(Long serviceID)throws Exception;
	ArrayList getAllActionIDsInAService(Long serviceID)throws Exception;
    /**
     * The map is raw HashMap, so entries must be cast by the caller.
     */
    public HashMap checkSmsConfigDetails()throws Exception;	
    Boolean isSMSGatewayConfigured()throws Exception;
	public JSONObject getServiceActionReqConfigDetails(Long serviceID)throws Exception;    
    Criteria getRestrictionRoleCriteria(String restrictionRole,String restrictionColumn, String restrictionUserDetails)throws Exception;
    void deleteFromTemplateGroupMapping(String id) throws Exception;    
    void handleGroupDeletion(Long groupId)throws Exception;
    public Boolean setTechAvailabilityStatus(Long userId, Long operationId, String mode) throws Exception;
    public Boolean deleteTechAvailabilityStatus(Long userId) throws Exception;
    /**
     * This overload and the next differ by the trailing accountTimeZone String. A single-argument
     * call binds here.
     */
    public JSONObject getTechAvailabilityInfo(Long user_ID) throws Exception;
    public JSONObject getTechAvailabilityInfo(Long user_ID, String accountTimeZone) throws Exception;
    public Boolean isUserAllowedToViewProjectsTab() throws Exception;
    public Boolean isUserPermittedTo(final String str) throws Exception;
    boolean hasNotificationAuthorization(String mode,Long userId,String editorMode,String actionType,Long fileAttachmentId)throws Exception;
    boolean isValidEntity(String tableName,Long entityId,String type)throws Exception;
    String getLogoURL(HttpServletRequest request)throws Exception;
    Boolean isUserAssociatedToChange(Long changeId,Long userId)throws Exception;
    /**
     * The declared value type is raw Hashtable nested in a typed HashMap, so the outer keys are
     * Strings but the inner entries are untyped Objects.
     */
    HashMap<String, Hashtable> getUIPermissionsForChange(DataObject doUser,String permissionType,String listPermission, Long editPermission, Long superAdminPermission)throws Exception;
    Long getChangeStageID(String stageName) throws Exception; 
    /**
     * The result is the project's ReadOnlyMap keyed by Long with String values, not a
     * java.util.Map, so code expecting a java.util.Map must work through this type's own API.
     */
    ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception;
    void populateChangeUDFMappedValues(HashMap<String, JSONArray> mappedUDFValues, HashMap<String, Long> mappingConfigurationMap)throws Exception;
    boolean isSuperUserInChange(String mode,String change)throws Exception;
    public void updateResolutionAttachmentDeleteHistory(Long accountId,String username) throws Exception;
    Criteria getShareRequestCriteria(Long userId, String ID) throws Exception;
    public Boolean checkTrash(Long userId) throws Exception;
    public boolean isChatEnabledForTheUser(Long userID, String messagePlatform) throws Exception;
    public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception;
    public int removeExpiredChatMemoryMessages(Long groupId) throws Exception;
    public void updateChatNotifCount(Long updatedClientID, Long updatedGroupID,Long requiredClientID) throws Exception;
    public boolean isAutoReqCreateEnabled() throws Exception;
    public Boolean showChangePW(HttpServletRequest request) throws Exception;
    Long addWorkOrderNotes(Long workOrderId,String type,Long addedBy, String notes, String mode,Boolean self)throws Exception;
    public Boolean checkUserAccessPersmission(Long user_ID) throws Exception;
    public Boolean checkArcPersmission(Long userID)throws Exception;
    /**
     * No throws clause is declared, so callers need no handler for checked exceptions here. An
     * implementation may still throw unchecked ones.
     */
    public Long[] getAssociatedASSETIDs(Long userId);
    public Long getParentWOId(Long userId) throws Exception;
    public HashMap getUDFFieldsForRequest() throws Exception;
    public Boolean validateRequestUserField(DataObject processingDO, Field fieldVal, Long userId) throws Exception;
    public void resetReorderData() throws Exception;
    public boolean checkChangeDefaultFieldNames(String tableName) throws Exception;
    public ActionInterface getActionInterface(String type) throws Exception;
    public Boolean hasChangeNonloginAuthorization(String mode, Long changeId, Long accountId) throws Exception;
    public Long getParentArchivedRequest(Long requestId) throws Exception;
    public Long getMergedArchivedRequest(Long originalRequestId) throws Exception;
    public boolean isSDPChatEnabled() throws Exception;
    public boolean isNewReqChatEnabled() throws Exception;
    /**
     * This isTechnicianOnline overload takes an extra String and declares no checked exception,
     * while the one-argument overload declares throws Exception. Switching a call from one form to
     * the other changes whether a try block is required.
     */
    public Boolean isTechnicianOnline(Long requesterUserId, String accountID);
    public void handleSpecialCasesForUserMerge(Long originalUserId, Long duplicateUserId, ArrayList<Long> resourceIds) throws Exception;
    public HashMap getExcludeColumns(String tableName)throws Exception;
    public HashMap getAppendColumns(String tableName)throws Exception;
    public void deleteOrphanEntriesForRequester(Long userId)throws Exception;
    /**
     * The result is a boxed Integer, so unboxing it to int throws NullPointerException if the
     * returned reference is null.
     */
    public Integer getMANAGERROLE_OWN_REQUEST()throws Exception;
    public void registerExtension(String dcPluginExtn) throws Exception;
    public Boolean isDCSeverAndPluginEnabled()throws Exception;
	public JSONObject getDCLoginDetails(Long accountId)throws Exception;
	public JSONObject setMDMPIntegrationDetails(Long userId)throws Exception;
	public void removeRegisteredDevices(String[] deviceIDs)throws Exception;
    /**
     * This overload returns a String, not a DataObject. Java never uses the return type to choose
     * an overload, so it is told apart from the others only by its (DataObject, JSONObject)
     * parameters.
     */
    public String addUserDetails(DataObject dObj, JSONObject additionalFnParamObj)throws Exception;
    /**
     * The user id is a String here as in saveUserDetails, and the record is supplied as a
     * DataObject together with a JSONObject of extra values.
     */
    public String updateUserDetails(String userId, DataObject dObj, JSONObject additionalFnParamObj)throws Exception;
    /**
     * The rows come in as a List of persistence Row objects, typed by the generic parameter, so no
     * cast is needed when iterating.
     */
    public void deleteUserDetails(List<Row> userRowList)throws Exception;
    public void moveTechniciansAsRequesters(String[] technicianId, Long markAllToNewGroup)throws Exception;
    public void deleteTechnicians(String[] technicianId, Long dataBelongsToTech, Boolean forceDelete)throws Exception;
    public Criteria getQueueCriteria(Long queueId,String userColumnName,String techColumnName)throws Exception;
    public void updateHasPRForWorkOrder(Long workOrderId,boolean isPurchaseRequisitionAttached)throws Exception;
    public void updateHasPOForWorkOrder(Long workOrderId,boolean isPurchaseOrderAttached)throws Exception;
    public boolean checkUserPermission(Long accountId)throws Exception;
    /**
     * The parameter named prodName is declared as an SDPAPIForm, not a String, so callers must
     * pass a form object in that position.
     */
    public JSONObject getDetails(Long creationTimeInSeconds, Long tenantID, SDPAPIForm prodName, String exclusionlist)throws Exception;
    public Long allowedToModifyRequest(Long requestID)throws Exception;
    public boolean isEditor(Long accountID) throws Exception;
    public void deleteCustomNotificationActions(Long[] serviceReqActionIds)throws Exception;
    /**
     * Unlike most methods here, this one declares no checked exception and reports back through
     * the returned JSONObject. The isForce flag is a primitive boolean and cannot be null.
     */
    public JSONObject deleteServiceCategories(String[] categoryIDs, boolean isForce);
    public Boolean toAccessReleaseModule() throws Exception;
    public Boolean renderReleaseTabCIAssoc(long releaseId) throws Exception;
    public JSONArray getReleaseVariables(Long releaseId, String roleDoId, boolean isCustomNotification) throws Exception;
    public Boolean canEditRelease(Long releaseId, Long user_id, boolean isDuplicate) throws Exception;
    public EntityBeanObject getReleaseRoleBeanFromCache(String roleName, String roleTypeFlag) throws Exception;
	public Boolean toAccessChangeModule() throws Exception;
    public JSONArray getAllReleaseStageDataFromCache() throws Exception;
    public String getLicenseTypeInEnglish() throws Exception;
    /**
     * The method receives a StringBuffer and returns one. Callers should use the returned
     * reference, since the signature does not say whether it is the same object passed in.
     */
    public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer resourceSB) throws Exception;
    public int fetchNumberofDaysToExpiry()throws Exception;
    public int getSSLRenewalThresholdInDays()throws Exception;
    public String getDCPluginOption()throws Exception;
    public Boolean isWindows() throws Exception;
    public Boolean isServiceCatalogModuleEnabled() throws Exception;
    public Boolean isIncidentTemplatesAvailable() throws Exception;
    public Boolean isServiceTemplatesAvailable() throws Exception;  
    public Boolean isRedirectedToNewRequest() throws Exception;
    public Boolean isDefaultTemplateAssocToSCategory() throws Exception;
    public JSONObject getUserServiceTemplates(Long technicianID, Long categoryID, String allTemplateFlag)throws Exception;
    /**
     * This one-argument overload declares throws Exception, while the two-argument
     * isTechnicianOnline does not.
     */
    public Boolean isTechnicianOnline(Long technicianID)throws Exception;
    public Boolean isTechAvailabilityMarkingEnabled()throws Exception;
    public Boolean showStandardFreeLicenseUrl()throws Exception;
    public Boolean isIncidentAndServiceMerged()throws Exception;
    public Boolean isDefaultRequestTemplateDisabled()throws Exception;
    public String showTask()throws Exception;
    public Boolean isRecentItemsDisabled()throws Exception;
    public Boolean isQuickCreateEnabled()throws Exception;
    /**
     * The result is a raw Vector, so elements must be cast by the caller.
     */
    public Vector getAllRecentItems(Long loginID, HttpServletRequest request)throws Exception;
    public JSONObject getMDMPMenuJson(HttpServletRequest request)throws Exception;
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer resourceSB)throws Exception;
    public Boolean isDCMDMPSame()throws Exception;
    public Boolean isChatEnabled(Long accountId, String messagePlatform)throws Exception;
    /**
     * No checked exception is declared, unlike the MDMP methods around it, so callers need no try
     * block for this one.
     */
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request);
    public boolean isRLCConfigured()throws Exception;
    public boolean checkNotifyEnabled(String alarmMsg, String firstParam, Long notifyUserId)throws Exception;
    public void sendNotificationUsingAPI(Long accountId, Long loginId, String username, String apiKey)throws Exception;
    public String getApprovalStatusDisplayName(String string, SDResourceBundle resourceBundleLoader)throws Exception;
	public Long getApprovalReminderTime(Long approvalID, Long userId) throws Exception;
	public boolean isApprovalReminderEnabled()throws Exception;
	public boolean isApprovalClarificationReminderEnabled()throws Exception;
	public Long getApprovalClarificationReminderTime(Long approvalID, Long accountId) throws Exception;
    public boolean isSDPExtChatEnabled()throws Exception;
    public Long getDefaultTemplateID() throws Exception;
    public JSONArray getUserToursToLoad(Long userID) throws Exception;
    public Long getApprovalIdForUser(Long requestID)throws Exception;
    /**
     * Both this method and isSite24x7Integrated declare no checked exception, so they can be
     * called where Exception cannot be propagated.
     */
    public String getDCAPIKey();
    public Boolean canRequesterAccessSolution()throws Exception;
    public void setSolutionToRequester(Boolean flag) throws Exception;
    public Boolean canRequesterAccessForward()throws Exception;
    public void setForwardSolutionToRequester(Boolean flag) throws Exception;
    public boolean validateVideoUrl(Long videoId, Long accId)throws Exception;
    public Boolean isSite24x7Integrated();
    public Boolean isPMTaskAssociated(Long globalUserId) throws Exception;
    public JSONObject siteReferringEntities(Long globalUserId)throws Exception;
    public Boolean isRequestTemplateAssociated(Long globalUserId)throws Exception;
    public JSONObject inActiveEntityUsedInPortalCriteria()throws Exception;
    public Boolean siteUsedInPortalCriteria(Long loginId)throws Exception;
    public void updatePortalUserCriteria(JSONObject site_json)throws Exception;
    public void validatePortalUserCriteria(JSONObject siteJson, HashMap<String, Object> removedList)throws Exception;
    public void fetchSiteReferringConfigsSiteForValidation(JSONObject removedDetails, HashMap<String, Object> removedList, String siteFilter)throws Exception;
    public void moveEntityToAnotherSite(String fromSiteDoName, Long fromSiteId, Long toSiteId)throws Exception;
    public JSONObject getValidSiteForConfigEntity(DataObject dataObject)throws Exception;
    /**
     * In this group, the two initialisation queries and the two disable methods declare no checked
     * exception, while the two training methods declare throws Exception. Callers must handle them
     * differently even though they sit side by side.
     */
    public boolean isAIConfigurationsInitialized();
    public void disableAllPredictionsAndNotifyUsers();
    public void addDefaultAITraining()throws Exception;
    public boolean isMLAPInitialized();
    public void addApprovalPredictionTraining()throws Exception;
    public void disableApprovalPredictionsAndNotifyUsers();
    JSONObject getZiaClientInfo(Long userId, HttpServletRequest request)throws Exception;
    JSONObject getPlatformAIClientInfo()throws Exception;
    public String getApprovalPrediction()throws Exception;
    public void updateApprovalPrediction(String approvalMode)throws Exception;
    Boolean isZiaApprovalEnabled()throws Exception;
    JSONObject getNotificationsCount(String actionName, Long userId, String colName)throws Exception;
    void updatePendingApprovalsCountCache(DataObject dataObject)throws Exception;
    void deleteZiaNotification(DataObject dataObject)throws Exception;
    void loadZiaBotInStartup()throws Exception;
    void loadZiaBot(Long botID)throws Exception;
    void defaultTrainingForApprovalPrediction()throws Exception;
    /**
     * The id is a primitive long here and in deleteZiaBotAction, and neither declares a checked
     * exception.
     */
    JSONObject getCustomFunctionUsedInBot(long deletedId);
    void deleteZiaBotAction(long ziaBotActionId);
    void updateZiaBotAction(JSONObject botJSON)throws Exception;
    Boolean isZiaBotActionButtonEntity(final Entity entity)throws Exception;
    /**
     * Both parameters are final, which affects only the implementation's own reassignment of them,
     * not callers.
     */
    Criteria getAdditionalEntityCriteria(final Entity fetchEntity,final boolean isSelectQuery)throws Exception;
    Boolean isConfigurationReferenced(Long confId)throws Exception;
    /**
     * The primitive boolean addTrashStatus cannot be null. The returned HashMap is raw.
     */
    public HashMap getAllCompletedStatus(boolean addTrashStatus)throws Exception;
    public Hashtable getAllActiveRequestClosureCodes()throws Exception;
    public Long getStatusId(String statusColumn)throws Exception;
    public void renameOLAName(String newName,String oldName,Long userId)throws Exception;
    public void deleteFromOLA(String olaName,Long userId)throws Exception;
    public Boolean canUserAddOrEditProject(Long userID)throws Exception;
    public Boolean canShowUnverifiedNotification() throws Exception;
    /**
     * The paramsTable is a raw HashMap, so the compiler does not check what is put into or read
     * from it.
     */
    SelectQuery getSelectQuery(String entityName, String notProcessed, String searchKey, HashMap paramsTable, HttpServletRequest request)throws Exception;
    void applyRequesterCriteria(SelectQuery selectQuery, Long ID)throws Exception;
    SelectQuery getSolutionsSelectQuery()throws Exception;
    Boolean checkRoleTOPermisson(Long permissionID,String resourceID)throws Exception;
    /**
     * These two announcement methods declare no checked exception. limitedLength is a primitive
     * int, so it can be zero or negative as far as the signature is concerned.
     */
    JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean isNew);
    ArrayList<Long> getAnnouncementIds(String accountID, int limitedLength, Long targetMessageId);
    /**
     * The added and excluded client ids travel as raw Hashtables, so their key and value types are
     * not checked by the compiler.
     */
    void updateUsersForGroupChat(Long chatId, Long groupClientID, Hashtable addedClientIds, Hashtable excludedClientids)throws Exception;
    public JSONObject fetchChangeEntityAsJson(Long changeId)throws Exception;
    void deleteSupportGroupChat(Long chatId, Long operation)throws Exception;
    public void endCollaboratorsChat(Long chatId) throws Exception;
    public Hashtable getQueueTechnicians(String collabo)throws Exception;
    public boolean isSupportGroupMandate()throws Exception;
    public boolean isTechnicianChatEnabled()throws Exception;
    public boolean isClosedChatEnabled()throws Exception;
    public boolean isChatDuringOpHoursEnabled()throws Exception;
    public boolean isRequeterChatEnabledForTech(Long chatID)throws Exception;
    public boolean isCollaboratorsChatEnabled()throws Exception;
    public void addOrRemoveUserFromChats(JSONObject jsonobj, APIRequest apiRequest, String operation)throws Exception;
    public void handleUserChannels(String action, Long userId, EntityBeanObject localBean, EntityBeanObject relatedDO)throws Exception;
    public void checkUserParticipatedChannelsOnGroupEdit(Hashtable group, Hashtable selectedQueueMembers) throws Exception;
    public void reloadChatCacheOnUsermerge(Long chatId)throws Exception;
	/**
	 * An array of Long ids goes in and a single DataObject comes back.
	 */
	DataObject getRequestersWO(Long[] id) throws Exception;
	void addEmailToRejectedEmail(ArrayList uncompletedWO)throws Exception;
	void deleteWOOnUnknownUserRejection(Long[] deletedRecords)throws Exception;
	/**
	 * The two activateUnknownUsersWO overloads differ by their first parameter (Long[] versus
	 * DataObject) and by arity, since the DataObject variant adds subjectFLIs. Passing a null
	 * first argument still resolves because the argument counts differ.
	 */
	void activateUnknownUsersWO(Long[] ids, Long emailtable,Long toEmailId, Long fromEmailFLIs)throws Exception;
	void activateUnknownUsersWO(DataObject dataObject, Long emailtable,Long toEmailId, Long fromEmailFLIs, Long subjectFLIs)throws Exception;
	/**
	 * The second parameter is a boxed Boolean named b, so a null argument is accepted by the
	 * signature.
	 */
	ListResponse getActivityList(JSONObject requestJSONObject, Boolean b)throws Exception;
	public boolean validateAssociatedAssetsForRequester(Long chatId)throws Exception;
	public Criteria getGroupRestrictionCriteria(String key)throws Exception;
	public String getQueueName(Long assocGroupID)throws Exception;
	public Long getSiteIDForQueueID(Long siteGroupIds)throws Exception;
	public void deleteUnresolvedOrgRoleApprovals(Long ownerID)throws Exception;
	public void handleEntityDelete(String doName, Long[] idsToDelete)throws Exception;
	/**
	 * No checked exception is declared. The deleted record and the request are both passed as
	 * EntityBeanObject values, so argument order is the only thing telling them apart.
	 */
	public void handleEntityForIntegration(String apiJSON, Long id, EntityBeanObject deletedRecord, EntityBeanObject apiRequest);
	public ReadOnlyMap<Long, String> getAllTemplates() throws Exception;
	public String getOauthCredentialIDForOpOdMigration() throws Exception;
	public JSONObject getLocationObject(final String inputSiteName) throws Exception;
	/**
	 * The third parameter is typed Object, so any value compiles, and the first two are both Long.
	 * Swapping them is not caught by the compiler.
	 */
	public void addHistoryForSpaceAssetAsso(Long fileAttachmentId, Long fileAttachmentID, Object key);
	public void addHistoryForChildEntity(String dorootusersec, final String id, DataObject dataObject)throws Exception;
	public String getNameForSpace(Long spaceId) throws Exception;
	public JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId);
	public JSONArray getAssociatedASSETsAsJSON(Long assetGroupIds);
    public void attachSReqAndTaskInput(Long requestId, DataObject dataObject) throws Exception;
    /**
     * The eight-argument and six-argument findTime overloads differ only by arity; the shorter one
     * has no endMin and no day. For example, a call with six Long and Boolean values binds to the
     * shorter form. All parameters are boxed, so null compiles in any position.
     */
    public Long findTime(final Long startHour, final Long startMinute, final Long endHour, final Long endMin, final Long day, final Boolean is24Hr, final Boolean isSchedule, final Boolean consensus) throws Exception;
    public Long findTime(final Long startHour, final Long startMinute, final Long endHour, final Boolean is24Hr, final Boolean isSchedule, final Boolean consensus) throws Exception;
    /**
     * All six parameters are boxed Long or Boolean, so the signature accepts null for any of them.
     */
    public Long getTimeDuration(Long bHours,Long bMinutes,Long day,Boolean is24Hr,Boolean isSchedule,Boolean consensus)throws Exception;
    /**
     * This method and the two after it declare no checked exception, so callers need no try block
     * for them.
     */
    public void checkAndHandleInactiveFieldForWF(String fieldName, final DataObject dataObject, String status, String fieldType, String nodeids);
    public void checkAndHandleDeletedFieldForWF(String tableName, Row deletedRow);
    public void checkAndHandleUDFDeletedFieldForWF(String tableName, Long deletedRowId, String instanceName);
    public JSONObject getIntegrationService(String string);
    public boolean isTelephonyEnabled(Long userId) throws Exception;
    public boolean isCallActive(Long techId);
    public void handleUserDeleteForTelephony(Long userDetails) throws Exception;
    public void deregisterExtension(String message)throws Exception;
    public void initApnsClient(HashMap hm)throws Exception;
    public String getMSTeamsDynamicThrottleKey() throws Exception;
    public String getWhatsAppDynamicThrottleKey() throws Exception;
    public JSONObject importProject(final JSONObject jsonObject)throws Exception;
    public String getFullPath(final String parentDDId,final Long projectId)throws Exception;
    public boolean isTimesheetEnabled()throws Exception;
    public void transformDateFields(JSONObject projectJSON,Entity entityObj)throws Exception;
    public boolean isApproverOfRequest(Long userId, String messageID)throws Exception;
    public String getMSOutlookDynamicThrottleKey(HttpServletRequest request)throws Exception;
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request)throws Exception;
    /**
     * From here through initBotCommands, none of these methods declares a checked exception.
     */
    public boolean isMDMPKeyValid(final String appKey, final String requestString);
    /**
     * Results are not returned; the method has void return and takes the MessageUtil and JSON
     * objects as parameters, so any output must flow through those arguments.
     */
    public void testConnectionAndSyncMenus(final Boolean testConnection, final JSONObject jsonObj, final JSONObject requestJSON, final List orderedMenus, final SDPAPIForm servicedeskApiForm, final MessageUtil responseMessage, final Long userId);
    public void SDPMenuAPIGetResponse(final Object response);
    public void loadSite24x7Configuration();
    void updateDCMDMPSameParam();
    public void initBotCommands(Long sdOrgAccId);
    public String getMEAppURL(String appName)throws Exception;
    public boolean isMEAppIntegrated(String appName)throws Exception;
    public boolean isMEAppEnabled(String appName, String configName)throws Exception;
    public Boolean msSubscriptionAction(String action)throws Exception;
    public Criteria getCriteriaForModuleReports(String moduleType, String userAction)throws Exception;
    public void invokeProjectCustomTrigger(final String eventName, final String deletedColumn, final EntityBeanObject oldBeanObject, final EntityBeanObject newBeanObject, final Map<String, FieldDiff> masterTypeMap, final String functionName, final JSONObject function_input_json)throws Exception;
    public EntityBeanObject getReleaseBeanWithReqFields(final Long ID, final List<String> req_field, final boolean isAPIRequest, final Long peopleId) throws Exception;
    public HashMap getOperData(Long mailId) throws Exception;
    public boolean validateProfilePicURLForMentions(String url,  Long siteId, Long privateCommentID, Long parentNotesId, Long notesId,String mirror)throws Exception;
    public JSONArray getSupportGroupsMapping(String versionNumber)throws Exception;
    public void deleteSupportGroupMapping(Long mappingId)throws Exception;
    public Hashtable getAllUserAssets()throws Exception;
    public Object getDefaultConfigValue(String slaName)throws Exception;
    public void mapSupportGroups(String velocityPublicKey, JSONObject inputJSON)throws Exception;
    public String getIntegProdName();
    public String getEntityNameOfCustomModuleRecord(final Long creditors);
    /**
     * These two declare MailException in place of Exception, so a handler written for them need
     * not catch the broader Exception type.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException;
    public HashMap<String, String> getSampleMail(String subject, String mailContent) throws MailException;
    public ArrayList<String> getImageSupportedNotifyTypeFromRules();
    public void clearOutOfQuotaFlag();
    public void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData executorData, JSONObject originalJSON, JSONObject inputJSON)throws Exception;
    public void assoDependentRequests(Long requestId, Long[] markedRequests, final Long modifiedTimeList) throws Exception;
    public JSONObject getTemplateFieldsJSON(final Long userId, final String id, final String session)throws Exception;
    public Long getTemplateID(String userId)throws Exception;
    /**
     * The six get…SearchObject methods share the (ArrayList, int) shape, with a raw list of ids
     * and a primitive indexType, and each returns a JSONArray.
     */
    public JSONArray getWOSearchObject(ArrayList ids, int indexType)throws Exception;
    public JSONArray getArcWOSearchObject(ArrayList ids, int indexType)throws Exception;
    public JSONArray getSolutionSearchObject(ArrayList ids, int indexType)throws Exception;
    public JSONArray getUserSearchObject(ArrayList ids, int indexType)throws Exception;
    public JSONArray getChangeSearchObject(ArrayList ids, int indexType)throws Exception;
    public JSONArray getAssetSearchObject(ArrayList ids, int indexType)throws Exception;
    public ArrayList getSearchedIdsList(String workOrderKey, final String entityKey)throws Exception;
    /**
     * These indexing methods take raw ArrayLists and return a JSONArray, so the element types of
     * the lists are not checked at compile time.
     */
    public JSONArray getWODataToIndex(ArrayList string)throws Exception;
    public JSONArray getUserDataToIndex(ArrayList woIds)throws Exception;
    public JSONArray getAssetDataToIndex(ArrayList technicianIds)throws Exception;
    public JSONArray getConversationDataToIndex(ArrayList woIds)throws Exception;
    public JSONArray getArcConversationDataToIndex(ArrayList woIds)throws Exception;
	public ArrayList<String> getConversationIndexKeyId(ArrayList woIds)throws Exception;
	/**
	 * Both List and the entity and table names are passed in; the List is raw, so its elements are
	 * untyped.
	 */
	public JSONArray getAdditionalFieldsColumns(final List selectColumns, final String entity, final String tableaname)throws Exception;
    public Object getApprovalStatusId(String string)throws Exception;
    /**
     * The method declares no checked exception and returns a raw HashMap.
     */
    public HashMap ChannelDetailsOpsFromCache(Long chatGroupId, String cacheId);
    JSONObject sendPluginNotification(JSONObject channelJSON, Long userId)throws Exception;
    public Integer getADMPBuildNumber()throws Exception;
    public String testPamConnection(String systemNsme, String systemType, String encryptedPassword, Long systemId, String encryptedKeyType)throws Exception;
    Map<String, String> getActiveChangeRolesVariables() throws Exception;
    public Boolean checkIfINCLUDEEXCLUDESGConfigured()throws Exception;
    public DataObject getCredProtocolsDO()throws Exception;
    /**
     * The result is typed Object, so callers must cast it to the expected column type.
     */
    Object getResultObject(String tableName, Criteria filterCriteria, String selectColumn)throws Exception;
    Boolean isAvayaJarPresent()throws Exception;
    void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse path)throws Exception;
    /**
     * No checked exception is declared, so the access control manager can be obtained without a
     * try block.
     */
    public DefaultAccessControlManager getSDAccessControlManager();
    public void resetChangeThreadLocal() throws Exception;
    boolean solutionAuthorizationForNonLogin(Long resourceId)throws Exception;
    void modifySolutionResultForNonLoginUser(Long resourceId, URIParseResult recSolutionsResult, APIRequest request)throws Exception;
    /**
     * The result is a primitive boolean, so it can never be null, unlike the many
     * Boolean-returning methods above.
     */
    public boolean getIsIntegrationServiceEnabled(String integrationServiceName)throws Exception;
}
