/*
 * Declares constants and method signatures for account and site operations. The operations cover
 * looking up account names, IDs and default sites, and listing accounts and sites per user. They
 * also cover building Criteria, DerivedColumn and SelectQuery pieces for scoping, reading and
 * writing account records through ActionForm and DataObject, and getting or setting an account
 * bound to the current thread. The type holds only constants and abstract signatures, so every
 * result comes from the implementing class. Most methods declare throws Exception, so callers must
 * catch or rethrow it. The few without that clause cannot throw checked exceptions from any
 * implementation.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementations must supply every method below. Fields here are implicitly public static final
 * even where those modifiers are left out, as from BYPASS_ACCOUNT_INACTIVE_HANDLING onward.
 */
public interface AccountUtilStub {
    public static final String MSP_DEFAULT_SITE_NAME        = "Common Site";
    public static final String ACCOUNT_LOGO_EXTENSION       = "gif";
    /**
     * ALL_ACCOUNTS and ALL_ACCOUNTS_LONG hold the same value 0 in String and Long form, so
     * comparisons must use the matching type. For example, "0".equals(s) works for strings, while
     * ALL_ACCOUNTS_LONG.equals(Integer.valueOf(0)) is false because Long.equals rejects an
     * Integer.
     */
    public static final String ALL_ACCOUNTS                 = "0";
    public static final Long ALL_ACCOUNTS_LONG              =0L;
    public static final int EMPTY_SITE_CONFIG               =0;
    /**
     * A static final String initialized from a literal is a compile-time constant, so its value is
     * inlined into callers, and changing it requires recompiling them; the int codes below behave
     * the same way.
     */
    String BYPASS_ACCOUNT_INACTIVE_HANDLING = "BypassAccInactive";
    /**
     * Seven int codes run consecutively from 600 (ACCOUNT_CRITERIA) to 606 (COUNTRY_CRITERIA). As
     * plain ints they get no type check, so any int, including one outside 600 to 606, compiles
     * where one of them is expected.
     */
    int ACCOUNT_CRITERIA = 600;
    int INDUSTRY_CRITERIA = 601;
    int TIMEZONE_CRITERIA = 602;
    int SUBACCOUNT_CRITERIA = 603;
    int TECH_CRITERIA = 604;
    int PRODUCT_CRITERIA = 605;
    int COUNTRY_CRITERIA = 606;

    public boolean isUserPermittedForAccount(Long userId, String viewName) throws Exception;

    /**
     * Four overloads share this name, varying by a boolean flag, a second Long, or both. All
     * return a raw Map, so callers cast keys and values with no compile-time check of their types.
     */
    public Map getSitesForAccount(Long accountIdVal) throws Exception;

    public Map getSitesForAccount(Long accountIdVal, boolean tabs) throws Exception;

    public Map getSitesForAccount(Long customerId, Long userID) throws Exception;

    public Map getSitesForAccount(Long accountIdVal, Long userID, boolean isSecure) throws Exception;

    /**
     * Array-based form covering several accounts at once; the four-argument overload below adds an
     * int siteConfigOnly argument.
     */
    public Map getSitesForAccounts(Long[] accountArray, Long userId, boolean isAdmin) throws Exception;

    public Map getSitesForAccounts(Long[] accountArray, Long userId, boolean isAdmin, int siteConfigOnly) throws Exception;

    public void deleteAccount(Long accountIdVal, Long userId) throws Exception;

    public String getAccountName(Long accountIdVal) throws Exception;

    public String getAccountNameFromSite(Long siteId) throws Exception;

    public DataObject addAccountInfo(ActionForm af, Long userId) throws Exception;

    public DataObject getAccountDetails(Long accountID) throws Exception;

    public DataObject updateAccountInfo(ActionForm af, DataObject accountData, HttpServletRequest request) throws Exception;

    public void loadImage(File img, String customerId, HttpServletRequest req) throws Exception;

    public Long getDefaultSiteForAccount(Long accByID) throws Exception;

    public Long getDefaultSiteForAccountFromDB(Long accID) throws Exception;

    public Long createDefaultSiteForAccount(Long accID) throws Exception;

    public Long createDefaultSiteForAccount(Long accID, String siteName) throws Exception;

    public void changeSite(String userIDs, String batchSize) throws Exception;

    /**
     * getAllAccounts(boolean) and getAllAccounts(Long) are distinct overloads. A call with a null
     * Long selects the Long form, because null cannot convert to boolean.
     */
    public Map getAllAccounts() throws Exception;

    public Map getAllAccounts(boolean isCache) throws Exception;

    public Long getCustomerIdForRequiredAccount(Long accountID) throws Exception;

    public Long getDefaultRoIdForCustomer(Long customerId) throws Exception;

    public Map getAllAccounts_ReadOnly() throws Exception;

    public Map getAllAccounts(Long userId) throws Exception;

    public Map getAllAccounts_ReadOnly(Long userId) throws Exception;

    public Map getAllAccounts(Long userId, int moduleId) throws Exception;

    /**
     * getUserAccounts returns an ArrayList while getUserAccounts_ReadOnly returns a Set, so call
     * sites cannot swap one for the other without changing types.
     */
    public ArrayList getUserAccounts(Long userId) throws Exception;

    public Set getUserAccounts_ReadOnly(Long userId) throws Exception;

    public ArrayList getUserAccountNames(Long userId) throws Exception;

    public Long getAccountForSite(Long id) throws Exception;

    public Long getAccountForDeletedSite(Long id) throws Exception;

    public Map getSitesForAllAccounts(Long customerId, boolean tabSite) throws Exception;

    public Map getSitesForAllAccounts(boolean tabSite) throws Exception;

    public Long getRequesterAccount(Long requestID) throws Exception;

    public Map getAccountsForSites(Long[] siteIDs) throws Exception;

    public Long getSiteId(String siteName, String accName) throws Exception;

    public Vector getSiteVectorWithAccountName(Vector siteVector) throws Exception;

    public Map getSiteHashWithAccountName(Map siteMap) throws Exception;

    public String getRequesterAccountName(Long ID) throws Exception;

    public Map getSiteAccountList(Long[] siteIDs, boolean isLinksMap, Integer areaIdVal, String area, boolean isurlsNeeded) throws Exception;

    public LinkedHashMap getAccountDetailsinMapForRequest(Long userId) throws Exception;

    public Map getSiteIDWithAccountSiteName() throws Exception;

    /**
     * Returns a query-building piece rather than data, for callers to embed in their own query;
     * the same holds for the Criteria methods further down.
     */
    public DerivedColumn getAccountTechsDerivedCol(Long[] accountIds, Long userId, boolean isSecure, boolean isReseller) throws Exception;

    /**
     * Unlike the raw Map methods, both getAccountTechs overloads are typed Map<Long, String>, so
     * their keys and values need no casts.
     */
    public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId) throws Exception;

    public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId, boolean postInitialRecch) throws Exception;

    public List<Long> getAccountTechIds(Long[] accountIds, Long userId) throws Exception;

    public Criteria getUserSitesCriteriaForScoping(Long userId, String accountIDCol) throws Exception;

    public Criteria getUserSitesCriteriaForScoping(Long userId, String keyColumn, int operator) throws Exception;

    public Vector getAllSiteDetails() throws Exception;

    public Long createSite(String siteName, Long accID) throws Exception;

    public Long getMSPAccountId(String name) throws Exception;

    public Long getMSPAccountIdLowerCase(String name) throws Exception;

    /**
     * Has no throws clause, unlike its neighbours, so implementations must handle checked
     * exceptions internally. It returns the concrete SelectQueryImpl while accepting the
     * SelectQuery interface.
     */
    public SelectQueryImpl appendAccountCriteriaForResouce(Long userid, SelectQuery sq);

    public Long getMSPOrganization();

    public Long getMSPDefaultSite();

    public ArrayList getAccountsForTemplates(Long userID, String selectedAccount) throws Exception;

    public Map getUsergroupsForAccounts(Long[] accountIDs) throws Exception;

    public SelectQuery appendAccountInAnnouncementList(SelectQuery sq, HttpServletRequest request) throws Exception;

    public Map getSiteNames(Long[] arrLong, boolean isNameNeeded) throws Exception;

    public String getAccountNameFromDO(DataObject dobj) throws Exception;

    public Long getOrCreateAccount(String accountName) throws Exception;

    public Vector getUserSites(Long accountID) throws Exception;

    public Long getDefaultTemplateForAccount(Long accountID) throws Exception;

    public Long getAccountForSupportEmailId(String supportEmailId) throws Exception;

    public String getAccountBasedUrlForAccountID(Long accountId) throws Exception;

    public String getAccountBasedUrlForUserId(Long userId, boolean basedOnUserAccount) throws Exception;

    public String getLoginUrlForAccount(Long accountId) throws Exception;

    public Long getAccountIdForLoginName(String loginName, String loginDomain) throws Exception;

    public HashMap getAdvisoryForAccount(Long userId) throws Exception;

    /**
     * Declares throws Exception, while setThreadLocalAccount does not, so reads must sit inside
     * exception handling but calls to the setter need not.
     */
    public Long getThreadLocalAccount() throws Exception;

    public JSONObject getAccountJSON(Long accID) throws Exception;

    public JSONArray getSiteJSONForAccount(Long accountID) throws Exception;

    public JSONArray getSiteJSONForAccount(Long accountID, boolean isShowHideRequired) throws Exception;

    /**
     * Both getAccountsAsJSON overloads declare no checked exceptions, so JSON building failures
     * inside an implementation cannot surface as checked exceptions.
     */
    public JSONArray getAccountsAsJSON(boolean isco);

    public JSONArray getAccountsAsJSON(boolean isco, boolean onlyNamesNeeded);

    public Hashtable getAccManagersForAccount(Long customerId) throws Exception;

    public boolean isUserPermittedForChangeTemplate(Long templateId, String accountIDs) throws Exception;

    /**
     * Takes a Query and returns void, so any result reaches the caller only through changes to the
     * passed query or to other state.
     */
    void updateAccountInactiveCriteria(Query query);

    public Map getSiteAccountMap() throws Exception;

    public Long getPointOfContactForAccount(Long userID) throws Exception;

    public boolean isMSPOrganization(Long customerID) throws Exception;

    public Vector getAccAddFieldForBR() throws Exception;

    public boolean isSubAccount(Long customerID) throws Exception;

    public Long getRequesterSubAccount(Long requestId) throws Exception;

    public boolean isTechRestrictedForAccount(Long techId, Long custID) throws Exception;

    /**
     * Takes the user id as a String, not the Long used elsewhere, and declares no checked
     * exception.
     */
    public boolean isUserAuthorizedForAccount(final String userId);

    public String getSubAccountName(Long subAccountId) throws Exception;

    /**
     * Returns a String, whereas getThreadLocalAccount returns a Long; the two are declared
     * independently, with no type link between them.
     */
    public String getAccountIDFromThread();

    public HashMap getSalesRepAccounts(Long userID) throws Exception;

    public Long getSalesRepForAccountId(Long accountId) throws Exception;

    public void setThreadLocalAccount(Long accountId);

    public Long getAccountForLoginUrl(String loginUrlName) throws Exception;

    public String getCustomLogoUrl(HttpServletRequest request, HttpServletResponse response, Cookie jSessionId, Cookie accountCookie, String action) throws Exception;

    /**
     * The accounts arrive as Object[], so element types are not checked at compile time.
     */
    public Criteria getAGCriteriaForAccs(String associationCriteria, Object[] accountArray) throws Exception;

    public void loadAccIdsOfAccGroups(APIRequest apiRequest) throws Exception;

    public Long getAccountForLoginWebUrl(String webUrl) throws Exception;
}
