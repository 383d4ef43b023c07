package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {	
		
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	
	public String getUserName() throws Exception
	{
		long userId = getUserId();
		String userName = getUserName(new Long(userId));
		return userName;
	}

	public String getUserType() throws Exception
	{
		return MDHUsers.getInstance().getUserType();
	}

	public String getUserTypeFromAPIContext() throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			return getUserType(apiRequest.userId);
		}
		return getUserType();
	}
	
	public boolean isTechnicianCheck(Long techID) throws Exception
	{
		Hashtable techHash = getInstance().getAllTechnician();
		return techHash.containsKey(techID);
	}

	public boolean isTechnician() throws Exception
	{
		String userType = getUserType();
		if("Technician".equals(userType))
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public boolean isTechnicianInAPIContext() throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			String userType = getUserType(apiRequest.userId);
			if("Technician".equals(userType)){
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return isTechnician();
	}
	
	/**
	 * Membership is checked against a shared cache of active portal requester CI ids, which is
	 * filled on first use and then topped up one id at a time. A null id is never looked up and
	 * gives false.
	 */
	public boolean isRequester(Long ciId) throws Exception
	{
		if(ciId!= null) {
			ArrayList<String> tableNames = new ArrayList<>();
			tableNames.add("PortalUsers");
			Integer size = CacheUtil.getLRUCacheSize("PORTAL_REQUESTER_CI_CACHE");
			if(size == null){
				// The second size check inside the lock stops concurrent first callers from each
				// running the preload. String literals are interned, so every caller locks the
				// same object.
				synchronized ("PORTAL_REQUESTER_CI_CACHE") {
					size = CacheUtil.getLRUCacheSize("PORTAL_REQUESTER_CI_CACHE");
					if(size == null){
						int maxSize = CacheUtil.getLRUCacheMaxSizeForUser();//this cache holds the CI ids of active portal requesters
						SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
						sqlImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
						sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
						sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","CIID"));
						sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
						sqlImpl.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
						Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"),MDHThreadLocal.getHelpdesk(),0);
						cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), ("ACTIVE"), 0));
						sqlImpl.setCriteria(cri);
						// The preload is capped at the per-user LRU maximum. Requesters beyond
						// that cap are not preloaded and are found instead by the single-id query
						// below.
						sqlImpl.setRange(new Range(0, maxSize));
						DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
						Iterator<Row> itr = dObj.getRows("PortalUsers");
						ArrayList<Long> ciList = new ArrayList<>();
						while(itr.hasNext()){
							Row row = itr.next();
							ciList.add((Long) row.get("CIID"));
						}
						// Nothing is added when the helpdesk has no active portal users.
						if(ciList.size() > 0){
							MDHUsers.getInstance().addToUserCache("PORTAL_REQUESTER_CI_CACHE","PortalUsers",ciList,tableNames,false);
						}
					}
				}
			}

			// On a miss the database decides. A requester left out of the preload, or one added
			// later, is found by the query below.
			Long cacheCIId = (Long) MDHUsers.getInstance().getFromUserCache("PORTAL_REQUESTER_CI_CACHE", "PortalUsers", ciId, false);
			if(cacheCIId == null){
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
				sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
				sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","CIID"));
				sqlImpl.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
				sqlImpl.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"),MDHThreadLocal.getHelpdesk(),0);
				cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), ("ACTIVE"), 0));
				cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "CIID"), ciId, 0));
				sqlImpl.setCriteria(cri);
				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
				// The CI id is cached only when a matching active portal user exists. An id that
				// is not a requester is queried again on every call.
				if (dObj.containsTable("SDUser")) {
					cacheCIId = ciId;
					ArrayList<Long> ciList = new ArrayList<>();
					ciList.add(ciId);
					MDHUsers.getInstance().addToUserCache("PORTAL_REQUESTER_CI_CACHE","PortalUsers",ciList,tableNames,false);

				}
			}
			// True only when the id came from the cache or was just confirmed by the query.
			return cacheCIId != null;
		} else {
			return false;
		}
	}

	public String getUserType(Long id) throws Exception
	{
		return MDHUsers.getInstance().getUserType(id);
	}

	public boolean getShowLoginInfo() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		
		Boolean result = (Boolean)CacheUtil.getFromCache("SHOW_LOGIN_INFO", tableNames, true);
		logger.log(Level.FINE, "Show login info from cache {0}", new Object[]{result});
		if(result==null){
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LoginInfo", 0);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_LoginInfo_In_LoginScreen", 0));
			DataObject serverDO = getGlobalConfigCache();
			Row r = serverDO.getRow("GlobalConfig",crit1);
			logger.log(Level.FINE, "serverDO : {0}", serverDO);
			if(r!=null){
				// Boolean.valueOf(String) gives TRUE only for "true" in any letter case. Any other
				// text, or null, gives FALSE.
				Boolean showLoginInfoInDB = Boolean.valueOf((String)r.get("PARAMVALUE"));
				if(showLoginInfoInDB!=null){
					result = showLoginInfoInDB;
				} else {
					result = Boolean.FALSE;
				}
			}
			CacheUtil.addToCache("SHOW_LOGIN_INFO", result, tableNames);
			
		}
		logger.log(Level.FINE, "Result for  : {0}", result);
		return result;

	}
	/**
	 * Sets the login-info flag to "false" on the existing GlobalConfig row. No row is inserted
	 * when it is absent, and "success" is returned either way.
	 */
	public String hideLoginDetails() throws Exception{
		String gconCategory = "LoginInfo";
		String gconParameter = "Show_LoginInfo_In_LoginScreen";
		String data = "false";

		String table = "GlobalConfig";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addSelectColumn(Column.getColumn(table, "*"));
			Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), gconCategory, 0);
			Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
			ct1= ct1.and(ct2);
			sq.setCriteria(ct1);
			DataObject dObject = DataAccessUtil.getInstance().get(sq);
			if (!dObject.isEmpty()){

				Row row = dObject.getFirstRow(table);
				row.set("PARAMVALUE", data);
				dObject.updateRow(row);
				ResourcesUtil.getInstance().update(dObject);
				ResourcesUtil.getInstance().update(dObject);
			}

		return  "success";

	}

	/**
	 * False when no NotificationContent row exists for the type. A row whose ISENABLED is null
	 * counts as enabled only for the four purchase-order SRT types listed below.
	 */
	public boolean getAssetNotification(String assetNotificationName) throws Exception
	{
		boolean result = false;

		String table = "NotificationContent";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addSelectColumn(Column.getColumn(table, "*"));
			Criteria ct1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 0);
			sq.setCriteria(ct1);
			DataObject dObject = DataAccessUtil.getInstance().get(sq);
			if (!dObject.isEmpty()){
				logger.log(Level.FINE, "DO for Asset Notification : {0}", dObject);
				Boolean resultData = (Boolean) dObject.getValue("NotificationContent", "ISENABLED", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 0));
				if(resultData != null) {
					result = resultData.booleanValue();
				}
				else if("PORejectedNotificationForSRT".equals(assetNotificationName) || "POReceivedNotificationForSRT".equals(assetNotificationName)
						|| "POPartiallyReceivedNotificationForSRT".equals(assetNotificationName) || "POCanceledNotificationForSRT".equals(assetNotificationName))
				{
					result = true;
				}
			}

		return result;
	}

	/**
	 * Only the exact lowercase value "true" of the MSP system property counts.
	 */
	public boolean isMSPBuild(){
		String sysValue = System.getProperty("MSP");
		if(sysValue!= null && sysValue.equals("true")){
			return true;
		}
		
		return false;
	}

	/**
	 * ITIL is treated as enabled exactly when the problem module is enabled.
	 */
	public boolean isITILEnabled() {
		return isModuleEnabled(PROBLEM_MODULE);
	}

	public boolean isAssetBuild(){
        String productName = MDHLicense.getInstance().getProductName();
        // The product name must match exactly. Any other name, or null, means not an asset build.
        if(productName!= null && productName.equals("AdventNet CalvoDex AssetExplorer")){
        	return true;
        }
        
        return false;
	}

	public boolean isServiceDeskBuild(){
		String productName = MDHLicense.getInstance().getProductName();
		// An SCP or MSP license counts as a ServiceDesk build whatever the product name is.
		if(isSCPLicense()|| isMSPLicense()||(productName!= null && productName.equals("AdventNet CalvoDex ServiceDesk Plus")) ){
			return true;
		}
		return false;
	}

	
	public boolean isCMDBEnabled(HttpServletRequest request) throws Exception{
		// Asset builds skip the CMDB module check, so the EnableCMDB permission alone decides.
		if(isAssetBuild()){
			return getSDAuthorizationUtil().isUserPermitted(request, "EnableCMDB");
		}
		else{
			return isModuleEnabled("CMDBModule") && getSDAuthorizationUtil().isUserPermitted(request, "EnableCMDB");
		}
	}
	
	public boolean isCMDBEnabled(java.util.List roles){
		if(isAssetBuild()){
			return roles.contains("EnableCMDB");
		}
		else{
			return isModuleEnabled("CMDBModule") && roles.contains("EnableCMDB");
		}
	}
	
	public DataObject getSitesForUser(Long userID, int configID) throws Exception
	{
		return getSitesForUser(userID, configID, false);
	}
	
	public DataObject getSitesForUser(Long userID, int configID, boolean restrictReferSites) throws Exception
	{
		Integer configValue = new Integer(configID);
		SelectQuery sq;
		Criteria cri=null;
		DataObject doWO ;
        // A null user gets null rather than a DataObject, so callers must check for it.
        if(userID==(null))
        {
            return null;
        }
        
		// SCP licenses return the result of constructDataObject and no sites are queried.
		if(isSCPLicense()) 			{return ResourcesUtil.getInstance().constructDataObject();}
		
		sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
    	sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
    	sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
    	sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        // The SiteConfigSettings join and the config filter are left out for asset builds and for
        // org admins in an MDH setup. In those cases cri stays null until the role check below.
        if(!isAssetBuild() && !(MDHSettings.getInstance().isMDHSetup() && isUserContainsRole("SDOrgAdmin"))){
        	sq.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
        	sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
        	// With restrictReferSites the SETTINGDETAIL test on "refer" replaces the role-based
        	// refer filter in the else branch.
        	if(restrictReferSites){
				cri = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1,false);
				cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configValue, 0));
        	}
        	else{
        		cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configValue, 0);
	    		// This is the same role condition as the UserSiteMapping restriction below. For a
	    		// HelpdeskConfig holder who is not SDAdmin it applies only when configID is at
	    		// most 4 or at least 7. For example, configID 5 or 6 skips it.
	    		if((isUserContainsRole("SDSiteAdmin") && !isUserContainsRole("HelpdeskConfig")) || ((!isUserContainsRole("SDAdmin") &&  isUserContainsRole("HelpdeskConfig")) && (configID<=4 || configID>=7)))
	    		{
		    			Criteria cri1 = null;
		    			Criteria cri2 = null;
		    			cri1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0);
		    			cri1 = cri1.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, 1));
		    			cri2 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
		    			cri = cri.and(cri1.or(cri2));
	    		}
        	}
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"),true));
    	// Users matching this condition see only the sites mapped to them in UserSiteMapping.
    	if((isUserContainsRole("SDSiteAdmin") && !isUserContainsRole("HelpdeskConfig")) || ((!isUserContainsRole("SDAdmin") &&  isUserContainsRole("HelpdeskConfig")) && (configID<=4 || configID>=7)))
		{
    		sq.addJoin(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
    		// cri can still be null here when the SiteConfigSettings join was skipped above.
    		if(cri!=null)
			{
    			cri = cri.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0));
			}
    		else
			{
    			cri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0);
			}
		}
    	// The not-deleted filter is always applied, so deleted sites are never returned from here.
    	if(cri != null)
		{
    		cri = cri.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
		}
    	else
		{
    		cri = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
		}

		sq.setCriteria(cri);  				
		doWO = DataAccessUtil.getInstance().get(sq);
		return doWO;
	}	
	
	public HashSet getSiteAdminPermittedSettings() throws Exception
	{
		SelectQuery sq;
		DataObject doWO;
		HashSet hashSet;ArrayList tblName;
		Long userID = getUserId();
		// Returns null for SDAdmin or when there is no user id. Otherwise it returns the CONFIGIDs
		// from that user's mapped sites, cached per user id against the two tables listed.
		if(userID!=null && !isUserContainsRole("SDAdmin"))
        {
			hashSet = (HashSet)CacheUtil.getFromCache("SITE_ADMIN_PERMITTED_SETTINGS", userID);
			if(hashSet==null)
			{
				tblName = new ArrayList();
				tblName.add("SiteConfigSettings");
				tblName.add("UserSiteMapping");
				sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
				sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
				Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
				sq.addJoin(new Join("SiteConfigSettings", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
				cri = cri.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0));
				sq.setCriteria(cri);
				sq.setDistinct(true);
				doWO = DataAccessUtil.getInstance().get(sq);
				hashSet = new HashSet();
				Iterator itr = doWO.getRows("SiteConfigSettings");
				while(itr.hasNext())
				{
					hashSet.add(((Row)itr.next()).get("CONFIGID"));
				}
				CacheUtil.addToCache("SITE_ADMIN_PERMITTED_SETTINGS", userID, hashSet, tblName);
			}
			return hashSet;
        }
		return null;
	}

	public Map getAllActiveSites() throws Exception{
		return getAllSite(true);
	}

	public Map getAllSite() throws Exception{
		return getAllSite(false);
	}

	public Map getAllSite(boolean isActiveSitesAlone) throws Exception
	{
        // SCP licenses get an empty map and no site lookup.
        if(isSCPLicense()) 			{return new LinkedHashMap();}
		List tableNames = new ArrayList();
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
        Map allSiteName = new LinkedHashMap();
        if(isActiveSitesAlone){
            allSiteName = (LinkedHashMap)CacheUtil.getFromCache("ALLACTIVESITE_NAME", tableNames, true);
        }else{
            allSiteName = (LinkedHashMap)CacheUtil.getFromCache("ALLSITE_NAME", tableNames, true);
        }
        
        // A cache miss builds both the active and the all-sites maps in one pass, so the next call
        // for either mode is served from cache.
        if(allSiteName == null)
        {
			DataObject doWO = getAllSiteDoFromCache();
            Map allSitesName = new LinkedHashMap();
            Map allActiveSitesName = new LinkedHashMap();
            if(doWO!=null){
                allSiteName = new LinkedHashMap();
                String siteName = null;
                HashMap orgDetails = new HashMap();
                Long orgid;
                String orgName;
                for(Iterator it=doWO.getRows("SDOrganization"); it.hasNext();)
                {
                    Row row = (Row) it.next();
                    orgid = (Long)row.get("ORG_ID");
                    orgName = (String)row.get("NAME");
                    orgDetails.put(orgid, orgName);
                }
                Boolean isdeletedsite;
                for(Iterator it=doWO.getRows("SiteDefinition"); it.hasNext();){
                    Row row = (Row) it.next();
                    isdeletedsite = (Boolean) row.get("ISDELETED");
                    long siteID = Long.parseLong(row.get("SITEID").toString());
                    // The join maps SITEID to ORG_ID, so a site's name is its organization's NAME.
                    // A site with no organization row is stored with a null name.
                    siteName = (String) orgDetails.get(siteID);
                    allSitesName.put((Long)row.get("SITEID"), siteName);
                    if (!isdeletedsite) {
                    	allActiveSitesName.put((Long)row.get("SITEID"), siteName);
                    }
                }
                CacheUtil.addToCache("ALLACTIVESITE_NAME", allActiveSitesName, tableNames);
                CacheUtil.addToCache("ALLSITE_NAME", allSitesName, tableNames);
                if(isActiveSitesAlone){
                    allSiteName = (LinkedHashMap)CacheUtil.getFromCache("ALLACTIVESITE_NAME", tableNames, true);
                }else{
                    allSiteName = (LinkedHashMap)CacheUtil.getFromCache("ALLSITE_NAME", tableNames, true);
                }                
            }
            
        }
        // A copy is returned so that callers who change the map do not change the cached map.
        return (Map)((LinkedHashMap)allSiteName).clone();
    }


	/**
	 * Works on the cached site DataObject and filters in memory rather than querying the database.
	 */
	public Map getAllMatchingSites(boolean isActiveSitesAlone, Integer noOfSiteToBeFetched, String siteSearchText) throws Exception
	{
		DataObject doWO = getAllSiteDoFromCache();
		Map allSite = new LinkedHashMap();
		if(doWO!=null){
			Criteria cri = null;
			if(isActiveSitesAlone) {
				cri = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
			}
            if(siteSearchText != null && !"".equals(siteSearchText.trim()))
            {
                // The search text is wrapped in "*" on both sides and matched against organization
                // names. Sites are then kept by SITEID among the matching ORG_IDs.
                Criteria sdCri = new Criteria(Column.getColumn("SDOrganization", "NAME"),"*"+siteSearchText+"*",2,false);
                List<Long> orgIdList = new ArrayList<>();
                Long org=0L;
                for(Iterator it=doWO.getRows("SDOrganization",sdCri);it.hasNext();){
                    Row row = (Row) it.next();
                    org  = (Long)row.get("ORG_ID");
                    orgIdList.add(org);
                }
                if(cri != null) {
                    cri = cri.and(new Column("SiteDefinition", "SITEID"), orgIdList.toArray(), 8);
                } else {
                    cri = new Criteria(new Column("SiteDefinition", "SITEID"), orgIdList.toArray(), 8);
                }
            }
			// count is 1-based and is checked after each put. With a limit of 3, the method
			// returns after the third site. A limit of 0 or less still returns one site.
			int count = 1;
			String siteName = null;
			for(Iterator it=doWO.getRows("SiteDefinition", cri); it.hasNext();){
				Row row = (Row) it.next();

				siteName = (String) doWO.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Long)row.get("SITEID"), 0)).get("NAME");
				allSite.put((Long)row.get("SITEID"), siteName);
				if(noOfSiteToBeFetched != null && count >= noOfSiteToBeFetched){
					return allSite;
				}
				count++;
			}
		}
		return allSite;
	}
	
	
	/**
	 * Holds every site, deleted ones included, joined to its organization and sorted by
	 * organization name. It is cached under ALL_SITEDO against SiteDefinition and SDOrganization.
	 */
	public DataObject getAllSiteDoFromCache() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("SiteDefinition");
		tableNames.add("SDOrganization");
		DataObject doWO= (DataObject)CacheUtil.getFromCache("ALL_SITEDO", tableNames, true);
		if(doWO == null)
		{
	    	SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
	    	sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 2));
	    	sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        	sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"),true));
			doWO = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("ALL_SITEDO", doWO, tableNames);
		}
		return doWO;
	}

	private String requestScheme=null;
	/**
	 * Defaults to 8080.
	 */
	private Integer port = 8080;
	public Integer getPort(){return port;}
	
	
	private static final Integer SDAUTHINT;
	private static LicenseHandler instance;
	private static Integer licenseInteger;

	public static final String REQUEST_MODULE = "Requests";
	public static final String PROBLEM_MODULE = "ProblemModule";
	public static final String CHANGE_MODULE = "ChangeModule";
	public static final String RELEASE_MODULE = "ChangeModule";
	public static final String PROJECT_MODULE = "Projects";
	public static final String VENDOR_MODULE = "Vendors";
	public static final String SOLUTION_MODULE = "Solutions";
	public static final String ASSET_MODULE = "Assets";	
	public static final String PURCHASE_MODULE = "Purchase";
	public static final String CONTRACT_MODULE = "Contracts";
	public static final String REPORT_MODULE = "Reports";
	public static final String REMOTEDESK_MODULE = "RemoteDesktop";

}
