/*
 * Implements the MSP help desk hooks of MSPDeskUtilStub: technician lists per site, account
 * lookups for records, per-account notification switches and one-time-password logins. Most
 * methods run one SelectQuery or single-table read through DataAccessUtil or DBUtilities and turn
 * the rows into a map, an id or a flag. Account checks always start from the site: a record's
 * SITEID is read, then MSPFactory.getAccountUtil() maps the site to its account and checks the
 * user's access. The OTP helpers share getOTPRow, which swallows read failures, so callers see
 * null or 0 instead of an exception. The technician lookup is scoped by the helpdesk in
 * MDHThreadLocal, so its result depends on the calling thread.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The help desk of an MSP installation (reached through MSPFactory.getMSPDeskUtil()): technicians
 * per site, records per account, notification rules per account, and one-time-password logins
 * (LoginOTP: the password issued for a login name and when it expires).
 */
public class MSPDeskUtil implements MSPDeskUtilStub
{
	/**
	 * Receives SEVERE entries when OTP reads, OTP removal or the report sub-module read fail;
	 * those methods log the failure instead of throwing.
	 */
	private static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());
	/** module -> table and key column of its records, which carry the SITEID of their account */
	private static final Map<String, String[]> MODULE_TABLES = Map.of("Contract", new String[]{"MaintenanceContract", "CONTRACTID"});	// No I18N

	/**
	 * Technician id -> name of the technicians of the site; a null site gives those of the global
	 * site (mapped with no site).
	 */
	public Map getTechniciansForSite(Long site) throws Exception
	{
		// Wraps the single site in a list so that a null site reaches getTechniciansForSites as
		// the global-site marker, with addGlobalTechs false.
		List sites = new ArrayList();
		sites.add(site);
		return getTechniciansForSites(sites, false);
	}

	/**
	 * Technician id -> name of the technicians of the sites, by name; with addGlobalTechs also
	 * those of the global site.
	 */
	public Map getTechniciansForSites(Collection sites, boolean addGlobalTechs) throws Exception
	{
		// Copies sites so the null removal below does not change the caller's collection; without
		// addGlobalTechs, remove(null) drops one null entry and returns whether it found one, and
		// that result turns on the global-site match.
		List siteIds = new ArrayList(sites);
		boolean global = addGlobalTechs || siteIds.remove(null);
		Criteria criteria = null;
		// Example: sites {3, null} give SITEID IN (3) OR the global match; sites {null} give the
		// global match alone; an empty collection without addGlobalTechs gives no criteria, and an
		// empty map is returned with no query run.
		if(!siteIds.isEmpty())
		{
			criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN);
		}
		if(global)
		{
			Criteria globalCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
			criteria = criteria == null ? globalCrit : criteria.or(globalCrit);
		}
		LinkedHashMap technicians = new LinkedHashMap();
		if(criteria == null)
		{
			return technicians;
		}
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// A thread with no helpdesk uses the default helpdesk; a negative id is made positive, so
		// -12 and 12 select the same PortalUsers rows.
		helpdeskId = helpdeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : Math.abs(helpdeskId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		// The inner joins drop mappings whose user has no PortalUsers or PortalTechnicians row, so
		// only technicians of that helpdesk remain.
		query.addJoin(new Join("UserSiteMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// The helpdesk filter is ANDed onto the whole site condition, so it applies to the site
		// list and to the global branch alike.
		query.setCriteria(criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		// One query returns the mappings and the users together; only the AaaUser rows are read
		// back.
		DataObject techDO = DataAccessUtil.getInstance().get(query);
		for(Iterator it = techDO.getRows("AaaUser"); it.hasNext();)
		{
			Row user = (Row) it.next();
			// A technician mapped to several matching sites appears once: the later put replaces
			// the value, but LinkedHashMap keeps the position of the first insertion.
			technicians.put(user.get("USER_ID"), user.get("FIRST_NAME"));
		}
		return technicians;
	}

	/**
	 * The account of the purchase order's site.
	 */
	public Long getPOAccountId(Long poId) throws Exception
	{
		// A missing purchase order and one with no SITEID both return null without calling
		// AccountUtil; a SITEID that is present is cast to Long.
		Object siteId = DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL), "SITEID");
		return siteId == null ? null : MSPFactory.getAccountUtil().getAccountForSite((Long) siteId);
	}

	/**
	 * Whether the logged-in user may see the module's record: one with no account is shared, one
	 * of an account needs access to that account.
	 */
	public boolean isUserAuthorised(String id, String module) throws Exception
	{
		String[] table = MODULE_TABLES.get(module);
		// Modules without an entry in MODULE_TABLES, where only Contract is listed, are always
		// denied, and so is a null id.
		if(table == null || id == null)
		{
			return false;
		}
		// id must parse as a long, or NumberFormatException is thrown. A missing record, a record
		// with no SITEID, or a site with no account all leave accountId null, and the record is
		// then allowed.
		Object siteId = DBUtilities.getInstance().getResultObject(table[0], new Criteria(Column.getColumn(table[0], table[1]), Long.valueOf(id), QueryConstants.EQUAL), "SITEID");
		Long accountId = siteId == null ? null : MSPFactory.getAccountUtil().getAccountForSite((Long) siteId);
		// Example: a contract on a site of account 40 is allowed only if
		// isUserAuthorizedForAccount("40") returns true.
		return accountId == null || MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accountId.toString());
	}

	/**
	 * Whether the notification is on for the account: the account's own rule (NotifyRulesAccountMapping)
	 * wins over the rule for all accounts.
	 */
	public boolean isNotificationEnabled(String notificationType, Long accountId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// The left join keeps rules that have no account mapping; their NotifyRulesAccountMapping
		// columns are null, and they act as the rule for all accounts.
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
		// Every rule of the type is fetched in one query; the rule for the account is chosen in
		// the loop below, not in SQL.
		query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
		DataObject rules = DataAccessUtil.getInstance().get(query);
		Boolean enabled = null;
		for(Iterator it = rules.getRows("NotificationContent"); it.hasNext();)
		{
			Row rule = (Row) it.next();
			// The mapping is looked up inside the fetched DataObject by the rule's id, so each
			// rule is paired with its own account, or with null.
			Row mapping = rules.getRow("NotifyRulesAccountMapping", new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"), rule.get("NOTIFICATIONCONTENTID"), QueryConstants.EQUAL));
			Object ruleAccount = mapping == null ? null : mapping.get("ACCOUNTID");
			// A rule for the given account decides at once; rules with no mapping only set a
			// fallback, and when there are several of them the last one iterated wins.
			if(accountId != null && accountId.equals(ruleAccount))
			{
				// Boolean.TRUE.equals makes a null ISENABLED count as disabled.
				return Boolean.TRUE.equals(rule.get("ISENABLED"));
			}
			if(ruleAccount == null)
			{
				// The cast keeps a null ISENABLED as null, and the final check reads that as
				// false.
				enabled = (Boolean) rule.get("ISENABLED");
			}
		}
		// Example: for account 7, with an unmapped enabled rule and a disabled rule mapped to 7,
		// the result is false; for account 8 it is true. No rule at all also gives false.
		return Boolean.TRUE.equals(enabled);
	}

	/**
	 * The user logging in with a one-time password: the user of that e-mail address, else of that
	 * login name.
	 */
	public Long getUserIdForOTPLogin(String loginName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		// The login name is first treated as an e-mail address; the inner join returns only
		// contact rows that are tied to a user.
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), loginName, QueryConstants.EQUAL, false));
		DataObject contact = DataAccessUtil.getInstance().get(query);
		if(contact.containsTable("AaaUserContactInfo"))
		{
			// When several users share the address, the first USER_ID in the DataObject is
			// returned.
			return (Long) contact.getFirstValue("AaaUserContactInfo", "USER_ID");
		}
		// Reached only when no user has that e-mail address; returns null when the login name is
		// also unknown.
		DataObject login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
		return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "USER_ID") : null;
	}

	/**
	 * The domain of the login of the user logging in with a one-time password.
	 */
	public String getDomainNameforLogin(String loginName) throws Exception
	{
		// Resolves the name the same way as the OTP login does, trying the e-mail address first.
		Long userId = getUserIdForOTPLogin(loginName);
		if(userId == null)
		{
			return null;
		}
		// The login row is found by user id, not by the typed name, so a login with an e-mail
		// address still gives the domain of the user's AaaLogin row.
		DataObject login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		return login.containsTable("AaaLogin") ? (String) login.getFirstValue("AaaLogin", "DOMAINNAME") : null;
	}

	public String getOTPforLogin(String loginName)
	{
		Row otp = getOTPRow(loginName);
		// Null when there is no OTP row or the read failed, because getOTPRow hides errors.
		return otp == null ? null : (String) otp.get("OTP");
	}

	/**
	 * When the login's one-time password expires, in epoch milliseconds; 0 when it has none.
	 */
	public Long getOTPExpiryTime(String loginName)
	{
		Row otp = getOTPRow(loginName);
		// 0 covers three cases: no row, a row without EXPIRYTIME, and a failed read. Compared with
		// System.currentTimeMillis(), 0 always lies in the past.
		return otp == null || otp.get("EXPIRYTIME") == null ? 0L : (Long) otp.get("EXPIRYTIME");
	}

	public void removeOTPforLogin(String loginName)
	{
		try
		{
			// delete(Criteria) removes every LoginOTP row matching the name; a failure is logged
			// and not rethrown, so the caller cannot tell whether the row is gone.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("LoginOTP", "LOGINNAME"), loginName, QueryConstants.EQUAL, false));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot remove the one-time password", e);
		}
	}

	/**
	 * Shared by getOTPforLogin and getOTPExpiryTime; each call rereads the table, so two calls can
	 * see different rows if the OTP changes in between.
	 */
	private Row getOTPRow(String loginName)
	{
		try
		{
			// When a login name has more than one row, only the first matching row is used.
			DataObject otp = DataAccessUtil.getInstance().get("LoginOTP", new Criteria(Column.getColumn("LoginOTP", "LOGINNAME"), loginName, QueryConstants.EQUAL, false));
			return otp.containsTable("LoginOTP") ? otp.getFirstRow("LoginOTP") : null;
		}
		catch(Exception e)
		{
			// Returning null here makes a database failure look the same as a login that has no
			// OTP.
			logger.log(Level.SEVERE, "Cannot read the one-time password", e);
			return null;
		}
	}

	/**
	 * Adds to the request metrics report the sub modules of the account tables.
	 */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> aliases)
	{
		try
		{
			// Reads the sub-module rows of the three account tables in one IN query.
			DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), new String[]{"AccountDefinition", "AccountSiteMapping", "RequesterAccountMapping"}, QueryConstants.IN));	// No I18N
			for(Iterator it = subModules.getRows("ReportSubModules"); it.hasNext();)
			{
				String alias = (String) ((Row) it.next()).get("TABLE_ALIAS");
				// Null aliases are skipped and aliases already in the list are not added again, so
				// repeated calls leave the list unchanged.
				if(alias != null && !aliases.contains(alias))
				{
					aliases.add(alias);
				}
			}
		}
		catch(Exception e)
		{
			// On failure the list keeps whatever aliases had already been appended.
			logger.log(Level.SEVERE, "Cannot read the account sub modules of the reports", e);
		}
	}

	/**
	 * Scopes the scheduled API report to the schedule's site and account ("null" for none).
	 */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String siteId, String accountId)
	{
		// The literal string "null" becomes a real null, which scopes the report to no site; any
		// other value, a real null included, is stored as given.
		apiReportConfig.setSiteId("null".equals(siteId) ? null : siteId);
		apiReportConfig.setAccountId("null".equals(accountId) ? null : accountId);
	}

	/**
	 * Adds the accounts the user works with (USER_ACCOUNTS: id and name of each) to the
	 * application settings sent to the client.
	 */
	public void updateSDPAppObj(JSONObject appObj, Long sitesId, HttpServletRequest request) throws Exception
	{
		// Every account lookup below goes through this one AccountUtil instance from MSPFactory.
		AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
		JSONArray accounts = new JSONArray();
		// accountIds tracks the accounts already added, because several sites may share one
		// account.
		List<Long> accountIds = new ArrayList<Long>();
		// Each site is mapped to its account; sites without an account are skipped, and each
		// account is added once, in the order its first site appears.
		for(Object siteId : accountUtil.getUserSites(sitesId))
		{
			Long accountId = accountUtil.getAccountForSite((Long) siteId);
			if(accountId != null && !accountIds.contains(accountId))
			{
				accountIds.add(accountId);
				// Example: sites s1 and s2 of account 5 plus s3 with no account give a
				// USER_ACCOUNTS array with a single entry holding account 5 and its name.
				accounts.put(new JSONObject().put("id", accountId).put("name", accountUtil.getAccountName(accountId)));
			}
		}
		// USER_ACCOUNTS is always set, as an empty array when none of the user's sites has an
		// account.
		appObj.put("USER_ACCOUNTS", accounts);
	}

	// Members no line of the project calls.
	public DataObject getEnabledCategories(Long accountId,boolean enabledOnly) { throw new UnsupportedOperationException(); }
	/**
	 * Every method from here on throws UnsupportedOperationException, an unchecked exception, on
	 * any call and whatever the arguments.
	 */
	public ArrayList getAccountsForItem(String itemType,String itemId,String siteName,String accountName) { throw new UnsupportedOperationException(); }
	public boolean showMSPProblems() { throw new UnsupportedOperationException(); }
	public boolean showMSPRequestsForProblemAssociation() { throw new UnsupportedOperationException(); }
	public void changeSite(String fromSite,String toSite) { throw new UnsupportedOperationException(); }
	public void moveDependencies(Long entityId,Long oldSiteId,Long newSiteId) { throw new UnsupportedOperationException(); }
	public void checkLatestVersion(ResourceBundle msgResources) { throw new UnsupportedOperationException(); }
	public JSONObject getMSPAssociationJSON(String module,String action,Long entityId) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForRequester(String requesterName) { throw new UnsupportedOperationException(); }
	public Long getWOAccountId(Long workOrderId) { throw new UnsupportedOperationException(); }
	public Long getEntityAccountID(String moduleName,Long entityId) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForEmailAddress(String emailAddress) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForEmailAddresses(String emailAddresses) { throw new UnsupportedOperationException(); }
	public Map sortMapByValue(Map map) { throw new UnsupportedOperationException(); }
	public Long getAccountForDomain(Long domainId) { throw new UnsupportedOperationException(); }
	public Long getAccountForCAB(Long wID) { throw new UnsupportedOperationException(); }
	public DataObject getAccountActiveUsers(Long accountId) { throw new UnsupportedOperationException(); }
	public Map getUserSites(Long userId) { throw new UnsupportedOperationException(); }
	public Long getUserIdForUserNameSite(Long name, String login, Long siteId) { throw new UnsupportedOperationException(); }
	public Map getTechsWithRole(String role) { throw new UnsupportedOperationException(); }
	public Map getTechsWithRole(String role,Long siteID) { throw new UnsupportedOperationException(); }
	public Map getTechsWithImpliedRole(String role) { throw new UnsupportedOperationException(); }
	public Map getTechsWithImpliedRole(String role, Long siteID) { throw new UnsupportedOperationException(); }
	public Map getViewAllTechs() { throw new UnsupportedOperationException(); }
	public Map getViewAllTechs(Long siteID) { throw new UnsupportedOperationException(); }
	public String getSiteFromXML(Document doc) { throw new UnsupportedOperationException(); }
	public void handleECMSPSyncRemoval() { throw new UnsupportedOperationException(); }
	public void setMspEnableCallMadeForECMSP(boolean made) { throw new UnsupportedOperationException(); }
	public Hashtable getLoginCookies(Long accountId) { throw new UnsupportedOperationException(); }
	public Long getAssetAccountID(Long wID) { throw new UnsupportedOperationException(); }
	public String getAccountName(Long wID) { throw new UnsupportedOperationException(); }
	public boolean hasPermissionToAssociateContract() { throw new UnsupportedOperationException(); }
	public boolean hasPermissionToMarkAWorklogBilled() { throw new UnsupportedOperationException(); }
	public Long getAccountIdFromQueueMail(String emailID) { throw new UnsupportedOperationException(); }
	public void backUpIntegrations(boolean newCopy) { throw new UnsupportedOperationException(); }
	public void restoreIntegrations(boolean newCopy) { throw new UnsupportedOperationException(); }
	public void updateMEIntegrationConfiguration(String area, String optionXMLPath) { throw new UnsupportedOperationException(); }
	public Criteria getSitesRestrictionCriteriaForResources(String tableName) { throw new UnsupportedOperationException(); }
	public Criteria getShareAssetCriteria(Long userId, String module) { throw new UnsupportedOperationException(); }
	public Vector<Long> getSharedAssets(Long accountId, Object[] userSites, Object[] userDepartments) { throw new UnsupportedOperationException(); }
	public Long getAgreementAccount(Long agrId) { throw new UnsupportedOperationException(); }
	public Map getAgreementSites(Long agrId) { throw new UnsupportedOperationException(); }
	public HashMap getMSPSenderInfo(Long accountID) { throw new UnsupportedOperationException(); }
	public HashMap getMSPSenderInfo(String email) { throw new UnsupportedOperationException(); }
	public HashMap getMSPSenderInfo(String email, String name) { throw new UnsupportedOperationException(); }
	public boolean showRecentItems() { throw new UnsupportedOperationException(); }
	public DataObject getNotDeletedSites(String[] siteNames) { throw new UnsupportedOperationException(); }
	public long getUnassignedDepartmentForSite(long site) { throw new UnsupportedOperationException(); }
	public boolean hasImpliedRole(Long userId, String role) { throw new UnsupportedOperationException(); }
	public Long getSiteForWorkOrder(Long wId) { throw new UnsupportedOperationException(); }
	public String getAccountURLForLoginName(String loginName, String account) { throw new UnsupportedOperationException(); }
	public LinkedHashMap getQueuesForSite(Long siteId) { throw new UnsupportedOperationException(); }
	public boolean checkSecondaryReqEmail(Long siteId, String[] roles) { throw new UnsupportedOperationException(); }
	public String getNotificationContent(String type, Column column, Long accID) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForLoginName(String loginName, String domain) { throw new UnsupportedOperationException(); }
	public boolean overrideUserSite() { throw new UnsupportedOperationException(); }
	public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long siteId) { throw new UnsupportedOperationException(); }
	public LinkedHashMap<Long, String> getTechPeers(Long techId, Long roleId) { throw new UnsupportedOperationException(); }
	public boolean isFirstRespChecked(String moduleName) { throw new UnsupportedOperationException(); }
	public List<Long> getTechReferSites(Long userId, int roleId) { throw new UnsupportedOperationException(); }
	public List<Long> getTechAccountReferSites(Long userId, int roleId) { throw new UnsupportedOperationException(); }
	public DataObject getMSPUserDO(DataObject userDO) { throw new UnsupportedOperationException(); }
	public boolean checkZRStaticDO(long zrid, String type1, String type2, String matchO1, String o1, String o2, Long accountID) { throw new UnsupportedOperationException(); }
	public void handleUserSiteMappingForReferSite(Long ticketId, DataObject dissociatedSitesDO, Long siteId) { throw new UnsupportedOperationException(); }
	public void handleConfigurationImport(Properties props) { throw new UnsupportedOperationException(); }
	public Long getSiteAccountModelTimestamp() { throw new UnsupportedOperationException(); }
	public List getAllAccountManagers(Long account, Long site) { throw new UnsupportedOperationException(); }
	public Long getAccountManagersRoleId() { throw new UnsupportedOperationException(); }
	public Long getPointOfContactRoleId() { throw new UnsupportedOperationException(); }
	public Criteria getAdLoginDomainsCriteria(Long scopeId, boolean byDomain) { throw new UnsupportedOperationException(); }
	public SelectQueryImpl getSqlToGetAllAdDomains(Long domainId) { throw new UnsupportedOperationException(); }
	public String getLogoUrl() { throw new UnsupportedOperationException(); }
	public boolean isChangeSharedToUser(Long userID, Long changeID) { throw new UnsupportedOperationException(); }
	public ArrayList getAccountsForTemplate(Long templateID, String isConfig) { throw new UnsupportedOperationException(); }
	public boolean isMSPRequester(Long userId) { throw new UnsupportedOperationException(); }
	public boolean canSetAccountCookies(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public boolean isMSPRequester(Long requestId, String application) { throw new UnsupportedOperationException(); }
	public void modifyGetAllUserJson(DataObject userRows, Row user, List<String> selectFields, HashMap jsonMap) { throw new UnsupportedOperationException(); }
	public boolean isAccInfoIconEnabledForUser(Long userId) { throw new UnsupportedOperationException(); }
	public boolean isGoogleAnalyticsEnabled() { throw new UnsupportedOperationException(); }
	public String getOptionName(String requestUri) { throw new UnsupportedOperationException(); }
	public HashMap getSCPPlaceholderMap(HashMap placeholderMap) { throw new UnsupportedOperationException(); }
	public JSONObject getSurveyHeaderDetails(String surveyId) { throw new UnsupportedOperationException(); }
	public boolean isChangeAccessibletoUser(Long userId, Long changeId, boolean showErrorPage) { throw new UnsupportedOperationException(); }
	public boolean canModifyIsBillableWorkLogField() { throw new UnsupportedOperationException(); }
	public boolean isCXPortalAccessible(Long accountID) { throw new UnsupportedOperationException(); }
	public boolean isLoginEnabledForPortal(Long wID) { throw new UnsupportedOperationException(); }
	public Criteria getAccessibleProjectsCriteria(Long userId, String project) { throw new UnsupportedOperationException(); }
	public boolean checkAccessForViewAllProjects() { throw new UnsupportedOperationException(); }
	public void modifyProjectScopeSQL(SelectQuery selectQueryScope, String properties) { throw new UnsupportedOperationException(); }
	public Criteria getAllowedProjectMembersCriteria(Long accountId) { throw new UnsupportedOperationException(); }
	public Criteria getAllowedProjectTemplateMembersCriteria(Long accountId) { throw new UnsupportedOperationException(); }
	public boolean isTFA_ApplicableforUser(Long userId) { throw new UnsupportedOperationException(); }
	public void retainDefaultAccessRuleOnlyForMSP(JSONObject accessRule) { throw new UnsupportedOperationException(); }
	public boolean isDefaultCABFeatureEnabled() { throw new UnsupportedOperationException(); }
	public JSONObject getAccountJSON(Long accID) { throw new UnsupportedOperationException(); }
	public Long getCurrentAccountForECMSP() { throw new UnsupportedOperationException(); }
	public boolean validateChangeAccountAndCAB(Long accID, Long module) { throw new UnsupportedOperationException(); }
	public boolean isUserEligibleForMail(Long userId, Long changeId, String Constants) { throw new UnsupportedOperationException(); }
	public List getDepartmentIDsForAccounts(Long[] accID) { throw new UnsupportedOperationException(); }
	public boolean checkproblemincidentaccountrestriction(Long problemID, Long requestID) { throw new UnsupportedOperationException(); }
	public boolean checkproblemchangeaccountrestriction(Long problemID, Long changeID) { throw new UnsupportedOperationException(); }
	public void automationbundleLicenseChange() { throw new UnsupportedOperationException(); }
	public boolean hasPermissionToViewAssociatedBillingContract() { throw new UnsupportedOperationException(); }
	public Boolean getGeneralTaskAccountMandatory() { throw new UnsupportedOperationException(); }
	public Criteria modifyCriteriaforReportFolders(Criteria crit) { throw new UnsupportedOperationException(); }
	public String handleAccountSiteFilterInReportTitle(String title, String conn_name, String siteName) { throw new UnsupportedOperationException(); }
	public String[] validateChangeIncidentsAccountRestriction(Long reqId, String[] accountID) { throw new UnsupportedOperationException(); }
	public void modifyIntegrationJSONForMSP(String name, Long wId, JSONObject json) { throw new UnsupportedOperationException(); }
	public boolean is_AD_SSP_ApplicableForUser(String loginName, String domainName) { throw new UnsupportedOperationException(); }
	public boolean showMSPRequestsForChangeAssociation() { throw new UnsupportedOperationException(); }
	public boolean isOutgoingConfigured(Long userId) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForEntityId(String moduleName, Long wId) { throw new UnsupportedOperationException(); }
	public ArrayList<String> mspVariablesSupportedNotifType() { throw new UnsupportedOperationException(); }
	public HashMap addMSPVariables(HashMap array, ResourceBundle msgResources) { throw new UnsupportedOperationException(); }
	public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm notifForm, EntityBeanObject entityObj) { throw new UnsupportedOperationException(); }
	public Long getAccountIdOfOutgoingServer(String fromAddress, String configPath, Long wID) { throw new UnsupportedOperationException(); }
	public String setAccountInThreadLocal(String loginName) { throw new UnsupportedOperationException(); }
	public List handleThreadLocalForWFNotification(String type, EntityDOHolder entityDOHolder) { throw new UnsupportedOperationException(); }
	public Long getColumnModuleID(Long resourceId) { throw new UnsupportedOperationException(); }
	public boolean checkcolumnModIdIsParent(Long parentId, Long customId) { throw new UnsupportedOperationException(); }
	public Criteria getTemplateCritBasedOnAccount(Criteria mainCrit) { throw new UnsupportedOperationException(); }
	public boolean checkRequesterAndAccount(Long reqId, Long accountId, boolean throwWebApplicationException,boolean webapperror) { throw new UnsupportedOperationException(); }
	public boolean roleCanbeAdded(Long userId, Long defaultAccountRoleId) { throw new UnsupportedOperationException(); }
	public String getColumnIdForSurveyCrit(String paramName) { throw new UnsupportedOperationException(); }
	public Column getSurveyRuleCrit(int critType) { throw new UnsupportedOperationException(); }
	public void createSelectQueryForSCP(SelectQueryImpl query) { throw new UnsupportedOperationException(); }
	public boolean isSurveyLoginInvalid(Long resId, HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public void getCritValuesForMSP(int type, ArrayList critColumns, JSONArray array) { throw new UnsupportedOperationException(); }
	public boolean isSurveyLoginRequired() { throw new UnsupportedOperationException(); }
	public Object[] getRuleCritForSurvey(int type) { throw new UnsupportedOperationException(); }
	public Criteria getPOCCrit(String paramName,Column column) { throw new UnsupportedOperationException(); }
	public boolean isTechnicianCheckBasedOnLogin() { throw new UnsupportedOperationException(); }
	public ArrayList getMSPUsers(Long templateId, EntityBeanObject entityObject, ArrayList siteIds, ArrayList deptIds) { throw new UnsupportedOperationException(); }
	public String[] modifyNotificationContentForMSP(String[] params, String type,Long accId, Entity entity) { throw new UnsupportedOperationException(); }
	public ArrayList getallUserForOrgRolePerformanceSettingsSCP(String[] roles,JSONObject inputObj) { throw new UnsupportedOperationException(); }
	public String getJobSheetFileName(Long jobSheetId) { throw new UnsupportedOperationException(); }
	public boolean isBundlingFeatureEnabledForMSP() { throw new UnsupportedOperationException(); }
	public Long getAccountIdFromResourceMapping(String accountId) { throw new UnsupportedOperationException(); }
	public void scheduleScanAccountSpecific() { throw new UnsupportedOperationException(); }
	public void setThreadLocal(Long accId) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForDomain(Long domainId) { throw new UnsupportedOperationException(); }
	public Long getCustomerIdForAPICall() { throw new UnsupportedOperationException(); }
	public Long getSamlMappingIdForAccount(Long accountId) { throw new UnsupportedOperationException(); }
	public boolean isSAMLEnabledForSP(Long accountId) { throw new UnsupportedOperationException(); }
}
