package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHUsers;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	public Criteria getSiteRestrictionCriteria(Long userID, String tableAlias) throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		// Admins, installs without sites, and users lacking "Restrict site access" get null, which
		// callers use as "no site filter". Restricted users get an IN on their sites, a SITEID =
		// null match, or both ORed.
		if (!cred.getRoles().contains("SDAdmin") && isSiteEnabled() && cred.getRoles().contains("Restrict site access")) {
			Criteria siteCriteria = null;
			Criteria noSiteCrit = null;
			if (cred.getRoles().contains("ViewAssociatedSiteData")) {
				Vector vec = new Vector();
				vec = getUserSiteMappingCache(userID);
				// Only a null site id is dropped here, so the IN list holds real ids. Rows without
				// a site are matched by the separate SITEID = null criterion below. Removing from
				// vec is allowed because the cache getter returns a copy.
				vec.remove(null);
				if (vec.size() != 0) {
					// 8: IN
					siteCriteria = new Criteria(Column.getColumn((tableAlias), "SITEID"), vec.toArray(), 8);
				}
			}
			if (cred.getRoles().contains("ViewRequestsNotInAnySite")) {
				// 0: EQUAL
				noSiteCrit = new Criteria(Column.getColumn((tableAlias), "SITEID"), null, 0);
				// With both roles, the result matches rows in the user's sites or in no site at
				// all.
				if (siteCriteria != null) {
					siteCriteria = siteCriteria.or(noSiteCrit);
				} else {
					siteCriteria = noSiteCrit;
				}
			}
			logger.log(Level.FINE, "siteCriteria >> " + siteCriteria);
			return siteCriteria;
		}
		return null;
	}

	/**
	 * Returns true if a user id can already be found for the request. Otherwise it rebuilds the
	 * credential from the session's JSESSIONIDSSO value and installs it through
	 * AuthUtil.setUserCredential. It returns false when there is no SSO id, when the rebuilt user
	 * id is -1, or on any exception.
	 */
	public boolean reloadCredentials(HttpServletRequest request) {
		try {
			logger.log(Level.FINE," Action : searchUser - loggeduserid is -1. Getting user id from session.");
			Long loggedUserID = getLoggedInUserID(request);
			if (loggedUserID != -1) {
				logger.log(Level.FINE," Action : searchUser - loggeduserid obtained = "+loggedUserID);
				return true;
			} else {
				logger.log(Level.SEVERE," Action : searchUser - from session - loggeduserid is -1. ** RELOADING **");
				String ssoID = (String) request.getSession().getAttribute("JSESSIONIDSSO");
				logger.log(Level.FINE,"Trying to reload the credentials for SSOID = "+ssoID);
				if (ssoID == null) {
					logger.log(Level.SEVERE," Action : searchUser - Reloading - ssoID is NULL - RETURNING");
					return false;
				}
				// This only reads and logs the AaaAccHttpSession row. Its exceptions are
				// swallowed, so it never stops the reload.
				checkACCHTTPSession(ssoID);
				DataObject accountDO = AuthDBUtil.getAccountDOForSSOID(ssoID, "AdventNetServiceDesk");
				logger.log(Level.FINE,"The account DO for SSO ID is "+accountDO);
				WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
				wcr.setHostName("localhost"); 
				// Roles are added to the writable credential before transform, so the installed
				// credential carries them.
				MDHUsers.getInstance().addRolesForUser(wcr);
				Credential c = AuthUtil.transform(wcr);
				AuthUtil.setUserCredential(c);
				Credential cred = AuthUtil.getUserCredential();
				logger.log(Level.FINE,"loggeduserid is CHECK THE RELOADED USER ID "+cred.getUserId());
				if (cred != null && cred.getUserId() == -1L) {
					logger.log(Level.SEVERE," Action : searchUser - ssoID credential is -1 - RETURNING FALSE");
					return false;
				} 
				logger.log(Level.FINE," Action : searchUser - Reloading - user id obtained - RETURNING TRUE");
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE," Action : searchUser - Exception when trying to reload user credentials "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

/**
 * Replaces the current credential with one built for the given login name in the domain found for
 * userId, and returns it.
 */
public Credential loadTechCredentials(Long userId,String loginName) throws Exception {
                Credential c = null;                            
                String domainName = getDomainNameForUserId(userId);             
                String serviceName = "AdventNetServiceDesk";            
                String hostName = "localhost";            
                Properties prop = new Properties();             
                WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, serviceName,domainName));                                     
                MDHUsers.getInstance().addRolesForUser(wcr);            
                c = AuthUtil.transform(wcr);
                AuthUtil.setUserCredential(c);
                return c;
   }
	
	private void checkACCHTTPSession(String ssoID) {
		logger.log(Level.FINE,"CHECK THE ACCHTTPSESSION FOR SSOID "+ssoID);
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoID, 0);
	        
	        DataObject DO = DataAccessUtil.getInstance().get("AaaAccHttpSession", crit); 
	        logger.log(Level.FINE,"CHECK DO IN HTTP SESSION "+DO);
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
	// All active sites, cached for admin technicians
	public Vector getUserSiteMappingCacheAdminTech() throws Exception {
		// A null or empty entry is rebuilt from every active site id. The result is a clone, so
		// callers can edit it without touching the cached copy.
		Vector sites = (Vector) CacheUtil.getFromCache("USERSITEMAPPING", "Admin_Tech");
		if (sites == null || sites.isEmpty()) {
			sites = new Vector();
			Map allSitesMap = getAllActiveSites();
			sites.addAll(allSitesMap.keySet());
			List tableList = new ArrayList(1);
			tableList.add("UserSiteMapping");
			tableList.add("PortalTechnicians");
			tableList.add("SiteDefinition");
			// The entry is stored together with the tables it was built from.
			CacheUtil.addToCache("USERSITEMAPPING", "Admin_Tech", sites, tableList);
		}
		return (Vector) sites.clone();
	}

	//	 Caching the UserSiteMapping table.
	public Vector getUserSiteMappingCache(long techID) throws Exception{
		Vector userSiteVec = (Vector)CacheUtil.getFromCache("USERSITEMAPPING",  Long.valueOf(techID));
		// An empty cached vector counts as a miss, so a technician with no site mappings triggers
		// a fresh query on every call.
		if(userSiteVec == null || userSiteVec.isEmpty()){
			List tableLst = new ArrayList(1);
			tableLst.add("UserSiteMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), Long.valueOf(techID), 0));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
			// join type 1: left join
			sq.addJoin(new Join("UserSiteMapping","SDOrganization",new String[] {"SITEID"},new String[] {"ORG_ID"},1));
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization","NAME"), true));
			DataObject userSiteDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE,"Adding UserSiteMappingDO to Cache:: DO is ::{0}", userSiteDO);
			userSiteVec= new Vector();
			Iterator userSiteItr = userSiteDO.getRows("UserSiteMapping");
			while(userSiteItr.hasNext()){
				// The original value is taken, not any pending change on the row.
				userSiteVec.add(((Row)userSiteItr.next()).getOriginalValue("SITEID"));
			}
			// The entry is stored together with UserSiteMapping, the table it was read from.
			CacheUtil.addToCache("USERSITEMAPPING", Long.valueOf(techID), userSiteVec, tableLst);
		}
		// Callers receive a clone so they can edit it, as getSiteRestrictionCriteria does with
		// remove(null), without changing the cached vector.
		Vector userSiteVec_Clone =(Vector)((Vector)userSiteVec).clone();
		return userSiteVec_Clone;

	}

	public String getReqCloseOption() throws Exception {
		Criteria c1;
		String retCloseReq = (String) CacheUtil.getFromCache("REQUESTER_CLOSE_OPTION");
		if (retCloseReq == null) {
			c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CloseOption", 0);
			c1 = c1.and(c2);

			// The value is looked up in the cached GlobalConfig object, not with a direct query.
			DataObject globaConfigDO = getGlobalConfigCache();
			String temp = null;
			Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);
			if (obj != null) {
				temp = obj.toString();
			}
			// A missing row, a null value or any text other than "true" in any case yields
			// "false". The result is cached as the string, not a Boolean.
			if ("true".equalsIgnoreCase(temp))
				retCloseReq = "true";
			else
				retCloseReq = "false";

			List tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheUtil.addToCache("REQUESTER_CLOSE_OPTION", retCloseReq, tableNames);

		}
		return retCloseReq;
	}

	public void setReqCloseOption(String reqCloseOption) throws Exception {

		Criteria crit1 = null;
		Criteria crit2 = null;
		Criteria criteria = null;
		Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");
		crit1 = new Criteria(column1, "RequesterFeatures", 0);
		crit2 = new Criteria(column2, "CloseOption", 0);
		criteria = crit1.and(crit2);

		DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		logger.log(Level.FINE,"serverDO  of setReqCloseOption : {0}", serverDO);

		// A null argument leaves the stored value alone, though the row is still read. Any value
		// other than exactly "true" is stored as "false", and the check is case-sensitive. So
		// "TRUE" is saved as "false", even though the getter reads case-insensitively.
		if (reqCloseOption != null) {
			if (reqCloseOption.equals("true"))
				reqCloseOption = "true";
			else
				reqCloseOption = "false";

			// If no row exists a new GlobalConfig row is inserted; otherwise the existing
			// PARAMVALUE is updated.
			if (serverDO.isEmpty()) {
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY", "RequesterFeatures");
				nameRow.set("PARAMETER", "CloseOption");
				nameRow.set("PARAMVALUE", reqCloseOption);
				serverDO.addRow(nameRow);
				ResourcesUtil.getInstance().add(serverDO);
			} else {
				serverDO.set("GlobalConfig", "PARAMVALUE", reqCloseOption);
				ResourcesUtil.getInstance().update(serverDO);
			}

		}
	}

	public String getReqReOpenOption() throws Exception {
		Criteria cReOpen1;
		String retReOpenReq = (String) CacheUtil.getFromCache("REQUESTER_REOPEN_OPTION");
		if (retReOpenReq == null) {
			cReOpen1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
			Criteria cReOpen2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ReOpenOption", 0);
			cReOpen1 = cReOpen1.and(cReOpen2);

			DataObject globaConfigReOpenDO = getGlobalConfigCache();
			String tempReOpen = null;
			Object objReOpen = globaConfigReOpenDO.getValue("GlobalConfig", "PARAMVALUE", cReOpen1);
			if (objReOpen != null) {
				tempReOpen = objReOpen.toString();
			}
			// As with the close option, anything but a case-insensitive "true" yields "false".
			if ("true".equalsIgnoreCase(tempReOpen))
				retReOpenReq = "true";
			else
				retReOpenReq = "false";

			List tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheUtil.addToCache("REQUESTER_REOPEN_OPTION", retReOpenReq, tableNames);

		}
		return retReOpenReq;
	}

	public void setReqReOpenOption(String reqReOpenOption) throws Exception {

		Criteria critReOpen1 = null;
		Criteria critReOpen2 = null;
		Criteria criteriaReOpen = null;
		Column columnReOpen1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column columnReOpen2 = Column.getColumn("GlobalConfig", "PARAMETER");
		critReOpen1 = new Criteria(columnReOpen1, "RequesterFeatures", 0);
		critReOpen2 = new Criteria(columnReOpen2, "ReOpenOption", 0);
		criteriaReOpen = critReOpen1.and(critReOpen2);

		DataObject serverReOpenDO = DataAccessUtil.getInstance().get("GlobalConfig", criteriaReOpen);
		logger.log(Level.FINE,"serverReOpenDO  of setReqReOpenOption : {0}", serverReOpenDO);

		// Same rules as setReqCloseOption: null changes nothing, and only an exact "true" is
		// stored as "true".
		if (reqReOpenOption != null) {
			if (reqReOpenOption.equals("true"))
				reqReOpenOption = "true";
			else
				reqReOpenOption = "false";

			if (serverReOpenDO.isEmpty()) {
				Row nameReOpenRow = new Row("GlobalConfig");
				nameReOpenRow.set("CATEGORY", "RequesterFeatures");
				nameReOpenRow.set("PARAMETER", "ReOpenOption");
				nameReOpenRow.set("PARAMVALUE", reqReOpenOption);
				serverReOpenDO.addRow(nameReOpenRow);
				ResourcesUtil.getInstance().add(serverReOpenDO);

			} else {
				serverReOpenDO.set("GlobalConfig", "PARAMVALUE", reqReOpenOption);
				ResourcesUtil.getInstance().update(serverReOpenDO);
			}

		}
	}

	public String getOnholdOption() throws Exception {
		Criteria co1;
		String retOnhold = (String) CacheUtil.getFromCache("GLOBAL_REQUEST_ONHOLD_OPTION");
		if (retOnhold == null) {
			// This option lives under category "RequestFeatures", not the "RequesterFeatures" used
			// by the close and reopen options.
			co1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
			Criteria co2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "OnHoldOption",0);
			co1 = co1.and(co2);

			DataObject globaConfigDO = getGlobalConfigCache();
			String tempo = null;
			Object objo = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", co1);
			if (objo != null) {
				tempo = objo.toString();
			}
			if ("true".equalsIgnoreCase(tempo))
				retOnhold = "true";
			else
				retOnhold = "false";

			List tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheUtil.addToCache("GLOBAL_REQUEST_ONHOLD_OPTION", retOnhold, tableNames);

		}
		return retOnhold;
	}

	public void setOnholdOption(String onholdOption) throws Exception {

		Criteria crito1 = null;
		Criteria crito2 = null;
		Criteria criteriao = null;
		Column columno1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column columno2 = Column.getColumn("GlobalConfig", "PARAMETER");
		crito1 = new Criteria(columno1, "RequestFeatures", 0);
		crito2 = new Criteria(columno2, "OnHoldOption", 0);
		criteriao = crito1.and(crito2);

		DataObject serveroDO = DataAccessUtil.getInstance().get("GlobalConfig", criteriao);
		logger.log(Level.FINE,"serveroDO  of setOnholdOption : {0}", serveroDO);

		// Null changes nothing. Only an exact "true" is stored as "true"; "True" becomes "false".
		if (onholdOption != null) {
			if (onholdOption.equals("true"))
				onholdOption = "true";
			else
				onholdOption = "false";

			if (serveroDO.isEmpty()) {
				Row nameoRow = new Row("GlobalConfig");
				nameoRow.set("CATEGORY", "RequestFeatures");
				nameoRow.set("PARAMETER", "OnHoldOption");
				nameoRow.set("PARAMVALUE", onholdOption);
				serveroDO.addRow(nameoRow);
				ResourcesUtil.getInstance().add(serveroDO);
			} else {
				serveroDO.set("GlobalConfig", "PARAMVALUE", onholdOption);
				ResourcesUtil.getInstance().update(serveroDO);
			}

		}
	}

	public String getGlobalReqReOpenOption() throws Exception {
		Criteria cgReOpen1;
		String returnValue = (String) CacheUtil.getFromCache("GLOBAL_REQUEST_REOPEN_OPTION");
		if (returnValue == null) {
			cgReOpen1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
			Criteria cgReOpen2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "GlobalReOpenOption", 0);
			cgReOpen1 = cgReOpen1.and(cgReOpen2);

			DataObject globaConfiggReOpenDO = getGlobalConfigCache();
			String tempgReOpen = null;
			Object objgReOpen = globaConfiggReOpenDO.getValue("GlobalConfig", "PARAMVALUE", cgReOpen1);
			if (objgReOpen != null) {
				tempgReOpen = objgReOpen.toString();
			}
			// The stored text is compared without regard to case and returned in its canonical
			// form, so "never" gives "Never". A missing row or any unknown text gives "Always".
			if ("Never".equalsIgnoreCase(tempgReOpen)) {
				returnValue = "Never";
			} 
			else if ("New".equalsIgnoreCase(tempgReOpen)) {
				returnValue = "New";
			} 
			else if ("TimePeriod".equalsIgnoreCase(tempgReOpen)) {
				returnValue = "TimePeriod";
			}
			else if ("Always".equalsIgnoreCase(tempgReOpen)) {
                returnValue = "Always";
            }
			else
				returnValue = "Always";

			List tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheUtil.addToCache("GLOBAL_REQUEST_REOPEN_OPTION", returnValue, tableNames);

		}
		return returnValue;
	}

		/**
		 * Writes go straight to the database with the same insert-or-update rule as the other
		 * setters.
		 */
		public void setGlobalReqReOpenOption(String reqGlobalReOpenOption) throws Exception {

		Criteria critgReOpen1 = null;
		Criteria critgReOpen2 = null;
		Criteria criteriagReOpen = null;
		Column columngReOpen1 = Column.getColumn("GlobalConfig", "CATEGORY");
		Column columngReOpen2 = Column.getColumn("GlobalConfig", "PARAMETER");
		critgReOpen1 = new Criteria(columngReOpen1, "RequestFeatures", 0);
		critgReOpen2 = new Criteria(columngReOpen2, "GlobalReOpenOption", 0);
		criteriagReOpen = critgReOpen1.and(critgReOpen2);

		DataObject servergReOpenDO = DataAccessUtil.getInstance().get("GlobalConfig", criteriagReOpen);
		logger.log(Level.FINE,"servergReOpenDO  of setGlobalReqReOpenOption : {0}", servergReOpenDO);

		if (reqGlobalReOpenOption != null) {
			// Each branch reassigns the value it matched, and unmatched text falls through as is.
			// The stored PARAMVALUE is therefore always the argument as given, even if it is not
			// one of the four options.
			if (reqGlobalReOpenOption.equals("New"))
				reqGlobalReOpenOption = "New";
			else if(reqGlobalReOpenOption.equals("Never"))
				reqGlobalReOpenOption = "Never";
			else if(reqGlobalReOpenOption.equals("TimePeriod"))
				
				reqGlobalReOpenOption = "TimePeriod";
			else if(reqGlobalReOpenOption.equals("Always"))
                reqGlobalReOpenOption = "Always";

			if (servergReOpenDO.isEmpty()) {
				Row namegReOpenRow = new Row("GlobalConfig");
				namegReOpenRow.set("CATEGORY", "RequestFeatures");
				namegReOpenRow.set("PARAMETER", "GlobalReOpenOption");
				namegReOpenRow.set("PARAMVALUE", reqGlobalReOpenOption);
				servergReOpenDO.addRow(namegReOpenRow);
				ResourcesUtil.getInstance().add(servergReOpenDO);
			} else {
				servergReOpenDO.set("GlobalConfig", "PARAMVALUE", reqGlobalReOpenOption);
				ResourcesUtil.getInstance().update(servergReOpenDO);
			}

		}
	}

	/*
	 * Methods relating to Approval Restrictions
	 */

	public String getGlobalApprovalRestrictionType() throws Exception {
		// A missing value defaults to "sysusers".
		String restrictionType = (String) getGlobalConfigParamValue("ApprovalRestriction", "RestrictionType");
		if (restrictionType == null)
			restrictionType = "sysusers";
		return restrictionType;
	}

	public String getAdvancedApprovalRestriction() throws Exception {
		// A missing value defaults to "true".
		String isAdvancedRestrictionEnabled = (String) getGlobalConfigParamValue("ApprovalRestriction", "AllowSelfApproval");
		if (isAdvancedRestrictionEnabled == null)
			isAdvancedRestrictionEnabled = "true";
		return isAdvancedRestrictionEnabled;
	}

	public void setGlobalApprovalRestrictionType(String approvalRestrictionType) throws Exception {
		// updateGlobalConfigValue takes the parameter name before the category, the reverse of the
		// getGlobalConfigParamValue calls above.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("RestrictionType", "ApprovalRestriction", approvalRestrictionType);
	}

	public void setAdvancedApprovalRestriction(String advancedApprovalRestriction) throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", advancedApprovalRestriction);
	}

	public String getReOpenAgingConf() throws Exception {
		Criteria cgReOpenconf1;
		String retAgeConf = (String) CacheUtil.getFromCache("GLOBAL_REQUEST_REOPEN_DAYS");
		if (retAgeConf == null) {
			cgReOpenconf1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ReOpenConfiguration", 0);
			Criteria cgReOpenconf2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ReOpenDays", 0);
			cgReOpenconf1 = cgReOpenconf1.and(cgReOpenconf2);

			DataObject globaConfiggReOpenADO = getGlobalConfigCache();
			
			// The stored text is returned unparsed, and a missing row yields "0".
			Object objgAReOpen = globaConfiggReOpenADO.getValue("GlobalConfig", "PARAMVALUE", cgReOpenconf1);
			if (objgAReOpen != null) {
				retAgeConf = objgAReOpen.toString();
			} else
				retAgeConf = "0";

			List tableNames = new ArrayList();
			tableNames.add("GlobalConfig");
			CacheUtil.addToCache("GLOBAL_REQUEST_REOPEN_DAYS", retAgeConf, tableNames);

		}
		return retAgeConf;
	}

}
