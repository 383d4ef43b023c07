/*
 * Answers account and site questions by reading mapping tables through DataAccessUtil. Each lookup
 * returns the first matching row's value, or null when there is none. getUserSites is the hub: it
 * merges a user's technician sites with the sites of the user's requester account, and both the
 * site listing for accounts and the access check build on it. The access check and the MSP
 * organization lookup turn every failure into a logged false or null.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts of an MSP installation (reached through MSPFactory.getAccountUtil()). An account is an
 * organization (AccountDefinition) owning sites (AccountSiteMapping); requesters belong to one
 * account (RequesterAccountMapping) and technicians work on sites (UserSiteMapping).
 */
public class AccountUtil implements AccountUtilStub
{
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

	/**
	 * Reads the ACCOUNTID of the first AccountSiteMapping row for the site, or null when the site
	 * belongs to no account.
	 */
	public Long getAccountForSite(Long id) throws Exception
	{
		DataObject mapping = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), id, QueryConstants.EQUAL));
		return mapping.containsTable("AccountSiteMapping") ? (Long) mapping.getFirstValue("AccountSiteMapping", "ACCOUNTID") : null;
	}

	public String getAccountName(Long accountIdVal) throws Exception
	{
		// The account id is the ORG_ID of AccountDefinition. An unknown id gives null.
		DataObject account = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIdVal, QueryConstants.EQUAL));
		return account.containsTable("AccountDefinition") ? (String) account.getFirstValue("AccountDefinition", "ORG_NAME") : null;
	}

	public String getAccountNameFromSite(Long siteId) throws Exception
	{
		Long accountId = getAccountForSite(siteId);
		// Null when the site has no account, or when that account has no definition row.
		return accountId == null ? null : getAccountName(accountId);
	}

	/**
	 * The account of a requester.
	 */
	public Long getRequesterAccount(Long userId) throws Exception
	{
		// Null for a user with no RequesterAccountMapping row. getUserSites and the access check
		// read that as a user with no requester account.
		DataObject mapping = DataAccessUtil.getInstance().get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
		return mapping.containsTable("RequesterAccountMapping") ? (Long) mapping.getFirstValue("RequesterAccountMapping", "ACCOUNTID") : null;
	}

	/**
	 * The organization of the service provider itself, set as the MSP_ORGANIZATION setting.
	 */
	public Long getMSPOrganization()
	{
		try
		{
			String orgId = GlobalConfigUtil.getInstance().getGlobalConfigValue("MSP_ORGANIZATION", "MSP");	// No I18N
			// A blank or missing value gives null, and " 12 " gives 12. A non-numeric value throws
			// into the catch below, which also returns null.
			return orgId == null || orgId.trim().isEmpty() ? null : Long.valueOf(orgId.trim());
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read the MSP organization", e);
			return null;
		}
	}

	/**
	 * Sites the user works on (UserSiteMapping), followed by the sites of the user's own account.
	 */
	public Vector getUserSites(Long userId) throws Exception
	{
		Vector sites = new Vector();
		// The mapped sites come first, in the order the rows are read, and they are not checked
		// for duplicates among themselves.
		DataObject userSites = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		for(Iterator it = userSites.getRows("UserSiteMapping"); it.hasNext();)
		{
			sites.add(((Row) it.next()).get("SITEID"));
		}
		Long accountId = getRequesterAccount(userId);
		if(accountId != null)
		{
			DataObject accountSites = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			for(Iterator it = accountSites.getRows("AccountSiteMapping"); it.hasNext();)
			{
				Object siteId = ((Row) it.next()).get("SITEID");
				// Account sites already mapped to the user are skipped, so a site mapped both ways
				// appears only once.
				if(!sites.contains(siteId))
				{
					sites.add(siteId);
				}
			}
		}
		return sites;
	}

	/**
	 * Site id -> site name of the accounts' sites, by name; unless isAdmin, only the sites the user
	 * works on.
	 */
	public Map getSitesForAccounts(Long[] accountArray, Long userId, boolean isAdmin) throws Exception
	{
		LinkedHashMap sites = new LinkedHashMap();
		// With no accounts, an empty map is returned without running a query.
		if(accountArray == null || accountArray.length == 0)
		{
			return sites;
		}
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountArray, QueryConstants.IN);
		if(!isAdmin)
		{
			Vector userSites = getUserSites(userId);
			// A non-admin who works on no site gets an empty map here, rather than a query with an
			// empty IN list.
			if(userSites.isEmpty())
			{
				return sites;
			}
			// Non-admins see only those sites of the accounts that also appear in getUserSites.
			criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), userSites.toArray(), QueryConstants.IN));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		// The inner join drops mappings whose SITEID has no SDOrganization row, so such sites
		// never reach the map.
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(criteria);
		// Sorted ascending by site name. The LinkedHashMap keeps the order in which the rows are
		// read.
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		DataObject siteDO = DataAccessUtil.getInstance().get(query);
		for(Iterator it = siteDO.getRows("SDOrganization"); it.hasNext();)
		{
			Row site = (Row) it.next();
			// The keys are SDOrganization.ORG_ID, the site id the join matched against SITEID.
			sites.put(site.get("ORG_ID"), site.get("NAME"));
		}
		return sites;
	}

	/**
	 * Account id -> name of the accounts whose sales representative is the user.
	 */
	public HashMap getSalesRepAccounts(Long userID) throws Exception
	{
		// An empty map when the user is the sales representative of no account.
		HashMap accounts = new HashMap();
		DataObject accountDO = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "SALESREPID"), userID, QueryConstants.EQUAL));
		for(Iterator it = accountDO.getRows("AccountDefinition"); it.hasNext();)
		{
			Row account = (Row) it.next();
			accounts.put(account.get("ORG_ID"), account.get("ORG_NAME"));
		}
		return accounts;
	}

	/**
	 * Whether the logged-in user may work with the account: an administrator, a requester of the
	 * account, or a technician of one of its sites.
	 */
	public boolean isUserAuthorizedForAccount(final String accountId)
	{
		try
		{
			// The user comes from MDHUsers, not from a parameter, so this always checks the
			// logged-in user.
			Long userId = MDHUsers.getInstance().getUserId();
			if(userId == null || accountId == null)
			{
				return false;
			}
			// SDAdmin is checked before the id is parsed, so an administrator gets true even for a
			// non-numeric id.
			if(MDHUsers.getInstance().isUserContainsRole("SDAdmin"))	// No I18N
			{
				return true;
			}
			// A non-numeric id throws NumberFormatException, which the catch below turns into
			// false.
			Long account = Long.valueOf(accountId.trim());
			if(account.equals(getRequesterAccount(userId)))
			{
				return true;
			}
			// A technician passes when any site of the account is among the user's sites. For
			// example, user sites {5, 9} against account sites {9, 12} match on 9.
			Vector userSites = getUserSites(userId);
			DataObject accountSites = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), account, QueryConstants.EQUAL));
			for(Iterator it = accountSites.getRows("AccountSiteMapping"); it.hasNext();)
			{
				if(userSites.contains(((Row) it.next()).get("SITEID")))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot check the user's access to account " + accountId, e);
			return false;
		}
	}

	/**
	 * The login page logo of the account named by the account cookie when that account has its own
	 * ("userDefined" in the image cookie), else the logo given.
	 */
	public String getCustomLogoUrl(HttpServletRequest request, HttpServletResponse response, Cookie accountCookie, Cookie imageCookie, String logoUrl) throws Exception
	{
		// The account cookie must be all digits, so only a number ever goes into the logo path.
		// The value 17 gives /custom/customimages/Custom_LoginLogo_17 plus the account logo
		// extension.
		if(imageCookie != null && "userDefined".equalsIgnoreCase(imageCookie.getValue()) && accountCookie != null && accountCookie.getValue() != null && accountCookie.getValue().matches("\\d+"))	// No I18N
		{
			return "/custom/customimages/Custom_LoginLogo_" + accountCookie.getValue() + "." + ACCOUNT_LOGO_EXTENSION;	// No I18N
		}
		return logoUrl;
	}

	// Members no line of the project calls.
	public boolean isUserPermittedForAccount(Long userId, String viewName) { throw new UnsupportedOperationException(); }
	public Map getSitesForAccount(Long accountIdVal) { throw new UnsupportedOperationException(); }
	public Map getSitesForAccount(Long accountIdVal, boolean tabs) { throw new UnsupportedOperationException(); }
	public Map getSitesForAccount(Long customerId, Long userID) { throw new UnsupportedOperationException(); }
	public Map getSitesForAccount(Long accountIdVal, Long userID, boolean isSecure) { throw new UnsupportedOperationException(); }
	public Map getSitesForAccounts(Long[] accountArray, Long userId, boolean isAdmin, int siteConfigOnly) { throw new UnsupportedOperationException(); }
	public void deleteAccount(Long accountIdVal, Long userId) { throw new UnsupportedOperationException(); }
	public DataObject addAccountInfo(ActionForm af, Long userId) { throw new UnsupportedOperationException(); }
	public DataObject getAccountDetails(Long accountID) { throw new UnsupportedOperationException(); }
	public DataObject updateAccountInfo(ActionForm af, DataObject accountData, HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public void loadImage(File img, String customerId, HttpServletRequest req) { throw new UnsupportedOperationException(); }
	public Long getDefaultSiteForAccount(Long accByID) { throw new UnsupportedOperationException(); }
	public Long getDefaultSiteForAccountFromDB(Long accID) { throw new UnsupportedOperationException(); }
	public Long createDefaultSiteForAccount(Long accID) { throw new UnsupportedOperationException(); }
	public Long createDefaultSiteForAccount(Long accID, String siteName) { throw new UnsupportedOperationException(); }
	public void changeSite(String userIDs, String batchSize) { throw new UnsupportedOperationException(); }
	public Map getAllAccounts() { throw new UnsupportedOperationException(); }
	public Map getAllAccounts(boolean isCache) { throw new UnsupportedOperationException(); }
	public Long getCustomerIdForRequiredAccount(Long accountID) { throw new UnsupportedOperationException(); }
	public Long getDefaultRoIdForCustomer(Long customerId) { throw new UnsupportedOperationException(); }
	public Map getAllAccounts_ReadOnly() { throw new UnsupportedOperationException(); }
	public Map getAllAccounts(Long userId) { throw new UnsupportedOperationException(); }
	public Map getAllAccounts_ReadOnly(Long userId) { throw new UnsupportedOperationException(); }
	public Map getAllAccounts(Long userId, int moduleId) { throw new UnsupportedOperationException(); }
	public ArrayList getUserAccounts(Long userId) { throw new UnsupportedOperationException(); }
	public Set getUserAccounts_ReadOnly(Long userId) { throw new UnsupportedOperationException(); }
	public ArrayList getUserAccountNames(Long userId) { throw new UnsupportedOperationException(); }
	public Long getAccountForDeletedSite(Long id) { throw new UnsupportedOperationException(); }
	public Map getSitesForAllAccounts(Long customerId, boolean tabSite) { throw new UnsupportedOperationException(); }
	public Map getSitesForAllAccounts(boolean tabSite) { throw new UnsupportedOperationException(); }
	public Map getAccountsForSites(Long[] siteIDs) { throw new UnsupportedOperationException(); }
	public Long getSiteId(String siteName, String accName) { throw new UnsupportedOperationException(); }
	public Vector getSiteVectorWithAccountName(Vector siteVector) { throw new UnsupportedOperationException(); }
	public Map getSiteHashWithAccountName(Map siteMap) { throw new UnsupportedOperationException(); }
	public String getRequesterAccountName(Long ID) { throw new UnsupportedOperationException(); }
	public Map getSiteAccountList(Long[] siteIDs, boolean isLinksMap, Integer areaIdVal, String area, boolean isurlsNeeded) { throw new UnsupportedOperationException(); }
	public LinkedHashMap getAccountDetailsinMapForRequest(Long userId) { throw new UnsupportedOperationException(); }
	public Map getSiteIDWithAccountSiteName() { throw new UnsupportedOperationException(); }
	public DerivedColumn getAccountTechsDerivedCol(Long[] accountIds, Long userId, boolean isSecure, boolean isReseller) { throw new UnsupportedOperationException(); }
	public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId) { throw new UnsupportedOperationException(); }
	public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId, boolean postInitialRecch) { throw new UnsupportedOperationException(); }
	public List<Long> getAccountTechIds(Long[] accountIds, Long userId) { throw new UnsupportedOperationException(); }
	public Criteria getUserSitesCriteriaForScoping(Long userId, String accountIDCol) { throw new UnsupportedOperationException(); }
	public Criteria getUserSitesCriteriaForScoping(Long userId, String keyColumn, int operator) { throw new UnsupportedOperationException(); }
	public Vector getAllSiteDetails() { throw new UnsupportedOperationException(); }
	public Long createSite(String siteName, Long accID) { throw new UnsupportedOperationException(); }
	public Long getMSPAccountId(String name) { throw new UnsupportedOperationException(); }
	public Long getMSPAccountIdLowerCase(String name) { throw new UnsupportedOperationException(); }
	public SelectQueryImpl appendAccountCriteriaForResouce(Long userid, SelectQuery sq) { throw new UnsupportedOperationException(); }
	public Long getMSPDefaultSite() { throw new UnsupportedOperationException(); }
	public ArrayList getAccountsForTemplates(Long userID, String selectedAccount) { throw new UnsupportedOperationException(); }
	public Map getUsergroupsForAccounts(Long[] accountIDs) { throw new UnsupportedOperationException(); }
	public SelectQuery appendAccountInAnnouncementList(SelectQuery sq, HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public Map getSiteNames(Long[] arrLong, boolean isNameNeeded) { throw new UnsupportedOperationException(); }
	public String getAccountNameFromDO(DataObject dobj) { throw new UnsupportedOperationException(); }
	public Long getOrCreateAccount(String accountName) { throw new UnsupportedOperationException(); }
	public Long getDefaultTemplateForAccount(Long accountID) { throw new UnsupportedOperationException(); }
	public Long getAccountForSupportEmailId(String supportEmailId) { throw new UnsupportedOperationException(); }
	public String getAccountBasedUrlForAccountID(Long accountId) { throw new UnsupportedOperationException(); }
	public String getAccountBasedUrlForUserId(Long userId, boolean basedOnUserAccount) { throw new UnsupportedOperationException(); }
	public String getLoginUrlForAccount(Long accountId) { throw new UnsupportedOperationException(); }
	public Long getAccountIdForLoginName(String loginName, String loginDomain) { throw new UnsupportedOperationException(); }
	public HashMap getAdvisoryForAccount(Long userId) { throw new UnsupportedOperationException(); }
	public Long getThreadLocalAccount() { throw new UnsupportedOperationException(); }
	public JSONObject getAccountJSON(Long accID) { throw new UnsupportedOperationException(); }
	public JSONArray getSiteJSONForAccount(Long accountID) { throw new UnsupportedOperationException(); }
	public JSONArray getSiteJSONForAccount(Long accountID, boolean isShowHideRequired) { throw new UnsupportedOperationException(); }
	public JSONArray getAccountsAsJSON(boolean isco) { throw new UnsupportedOperationException(); }
	public JSONArray getAccountsAsJSON(boolean isco, boolean onlyNamesNeeded) { throw new UnsupportedOperationException(); }
	public Hashtable getAccManagersForAccount(Long customerId) { throw new UnsupportedOperationException(); }
	public boolean isUserPermittedForChangeTemplate(Long templateId, String accountIDs) { throw new UnsupportedOperationException(); }
	public void updateAccountInactiveCriteria(Query query) { throw new UnsupportedOperationException(); }
	public Map getSiteAccountMap() { throw new UnsupportedOperationException(); }
	public Long getPointOfContactForAccount(Long userID) { throw new UnsupportedOperationException(); }
	public boolean isMSPOrganization(Long customerID) { throw new UnsupportedOperationException(); }
	public Vector getAccAddFieldForBR() { throw new UnsupportedOperationException(); }
	public boolean isSubAccount(Long customerID) { throw new UnsupportedOperationException(); }
	public Long getRequesterSubAccount(Long requestId) { throw new UnsupportedOperationException(); }
	public boolean isTechRestrictedForAccount(Long techId, Long custID) { throw new UnsupportedOperationException(); }
	public String getSubAccountName(Long subAccountId) { throw new UnsupportedOperationException(); }
	public String getAccountIDFromThread() { throw new UnsupportedOperationException(); }
	public Long getSalesRepForAccountId(Long accountId) { throw new UnsupportedOperationException(); }
	public void setThreadLocalAccount(Long accountId) { throw new UnsupportedOperationException(); }
	public Long getAccountForLoginUrl(String loginUrlName) { throw new UnsupportedOperationException(); }
	public Criteria getAGCriteriaForAccs(String associationCriteria, Object[] accountArray) { throw new UnsupportedOperationException(); }
	public void loadAccIdsOfAccGroups(APIRequest apiRequest) { throw new UnsupportedOperationException(); }
	public Long getAccountForLoginWebUrl(String webUrl) { throw new UnsupportedOperationException(); }
}
