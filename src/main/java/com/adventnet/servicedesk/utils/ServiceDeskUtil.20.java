package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.me.tools.zcutil.METrack;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * This file holds one section of a larger utility class. The section covers ME Tracker control,
 * configuration flags read from global settings, site and language lookups, and string helpers
 * for building JSON-like output. The members below are declared in other sections and are used here:
 *
 *   public static boolean isMSPLicense()
 *   public static boolean isSCPLicense()
 *   public static boolean isMSPOrSCP()
 *   public Long getUserId()
 *   public Vector getSites(Long userId) throws Exception
 *   public boolean isSiteEnabled() throws Exception
 *   public DataObject getGlobalConfigCache() throws Exception
 *   private Properties getProxyData() throws Exception
 */
public class ServiceDeskUtil
{
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    public static HashMap<Long, String> userTabMap = new HashMap<>();
    public static boolean IS_DASHBOARD_FULLSCREEN_ENABLED;
    public static boolean IS_DASHBOARD_SHARED_ORGROLE_ENABLED;
    public static boolean IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED;
    public static boolean IS_EMAIL_BASED_FORGOTPASSWORD;
    public static boolean IS_PRODUCT_ADDITIONALFIELDS_ENABLED;
    public static boolean IS_PRODUCT_ATTACHMENTS_ENABLED;
    public static boolean IS_PRODUCT_CSV_IMPORT_ENABLED;
    public static boolean IS_PRODUCT_ROLES_ENABLED;
    public static boolean IS_TIMESHEET_ENABLED;
    public static boolean IS_SLA_SCP;
    public static boolean IS_REQUESTTYPE_ENABLED;
    public static boolean IS_SIGNOFF_ENABLED;
    public static boolean IS_NOTIFY_CC_USERS_ENABLED;
    public static boolean IS_WOHISTORY_SORT_ENABLED;
    public static boolean IS_REQUESTLIST_EXPORT_ENABLED;
    public static boolean IS_SCRIBBLEPAD_ENABLED;
    public static boolean IS_HEALTHMETER_ENABLED;
    public static boolean IS_CUSTOM_TRIGGER_ENHAN_ENABLED;
    public static boolean IS_SCATAGORY_REORDER_ENABLED;
    public static boolean IS_MOBILE_APP_REDIRECTION_ENABLED;
    public static boolean IS_WORKLOGLISTVIEW_ENABLED;
    public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED;
    public static boolean SHARE_REQUEST_TO_REQUESTER;
    public static boolean IS_HELP_VIDEOS_ENABLED;
    public static boolean IS_MAPS_ENABLED;
    private static Integer syncInt;
    private static HashMap<Long, HashMap> udfDynamicTableDetails;
    private static HashMap<Long, HashMap> dynamicEntityDetails;
    private static MessageUtil messageUtil;
    public static String webContenPath;
    public static JSONObject zcRequesterHompage;
    public static final Pattern SIGNOFF_ATTACHMENT_URL_PATTERN;
    private static final Integer SDAUTHINT;
    private static LicenseHandler instance;
    private static Integer licenseInteger;
    private static String[] standardSCPExcluded;
    private static String[] professionalSCPExcluded;
    private static Boolean dcSettingsEnabled;
    private static Boolean jumptoSettingsEnabled;
    
    public void stopMETracker()
    {
        // Failures are logged and not rethrown, so callers cannot tell whether the tracker
        // stopped.
        try {
            Properties proxyProp = getProxyData();
            METrack.shutdown(proxyProp);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while stopping ME tracker.", e);
        }
    }
    
    public String getMETrackerID(){
    	String meTrackID=null;
    	try{
    		// "conf" is appended without a separator, so the root directory is expected to end
    		// with one.
    		String confDir=SDDataManager.getInstance().getRootDir()+"conf";
	        getProxyData();
	        String framework="mickeylite";
	        String formConfigXml=confDir+File.separator+"sdptrack.xml";
	        // The tracker is constructed before the customer ID is read. Any failure is logged and
	        // null is returned.
	        new METrack(confDir,SDDataManager.getInstance().getRootDir(),framework,formConfigXml);
	        meTrackID=METrack.getCustomerID();
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE, "exception in getMETrackerID()",e);
    	}
    	return meTrackID;
    }
    
    public void disableMETracker(){
    	// As with stopMETracker, errors are only logged.
    	try {
    		logger.log(Level.FINE, "Going to disable ME Tracker.");
	        Properties proxyProp = getProxyData();
	        METrack.disable(proxyProp);
	        logger.log(Level.FINE, "ME Tracker disabled.");
    	}
    	catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while disabling ME Tracker", e);
        }
    }
    
    public void enableMETracker(){
    	// As with stopMETracker, errors are only logged.
    	try {
    		logger.log(Level.FINE, "Going to enable ME Tracker.");
	        Properties proxyProp = getProxyData();
	        METrack.enable(proxyProp);
	        logger.log(Level.FINE, "ME Tracker enabled.");
    	}
    	catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while enabling ME Tracker", e);
        }
    }
    
    public boolean isMETrackerEnabled(){
    	boolean enabled=false;
    	try{
    		DataObject dobj = getGlobalConfigCache();
    		Criteria crit1=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "METRACKER", 2,false);
    		Criteria crit2=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLED", 2,false);
    		crit1=crit1.and(crit2);
    		// Unlike the UI_Settings flags, this defaults to off. A missing row, a null value,
    		// anything other than "true" in any case, or a lookup error all give false. The result
    		// is not cached, so every call reads the global config again.
    		Row row=dobj.getRow("GlobalConfig", crit1);
    		if(row!=null){
    			String str=(String)row.get("PARAMVALUE");
    			if("true".equalsIgnoreCase(str))
    				enabled=true;
    		}
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE, "Exception when getting METracker enabled / disabled.",e);
    	}
    	logger.log(Level.FINE, "ME Tracker enabled : "+enabled);
    	return enabled;
    }
    
    public boolean isDCSettingsEnabled() throws Exception{
    	// After the first call the result is kept in a static field. It is shared by all
    	// instances, and later GlobalConfig changes are not seen by this method, including those
    	// made through addOrUpdateGlobalConfig. Only "false", in any case, disables the setting; a
    	// missing row or a null value enables it.
    	if(dcSettingsEnabled == null)
    	{
	    	DataObject dObj=getGlobalConfigCache();
	    	Criteria c1=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"UI_Settings",2,false);
	    	Criteria c2=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DesktopCentral_Settings",2,false);
	    	c1=c1.and(c2);
	    	Row row=dObj.getRow("GlobalConfig",c1);
	    	if(row != null)
	    	{
	    		String value=(String)row.get("PARAMVALUE");
	    		if((value != null) && value.equalsIgnoreCase("false"))
	    		{
	    			dcSettingsEnabled =  Boolean.FALSE;
	    		}
	    		else
	    		{
	    			dcSettingsEnabled =  Boolean.TRUE;
	    		}
	    	}
	    	else
	    	{
	    		dcSettingsEnabled =  Boolean.TRUE; // Enabled by default
	    	}
    	}
    	return dcSettingsEnabled;
    }
    
    public boolean isJumptoSettingsEnabled() throws Exception{
    	// Cached the same way as isDCSettingsEnabled: the first read wins, and only "false", in
    	// any case, turns it off.
    	if(jumptoSettingsEnabled == null)
    	{
	    	DataObject dObj=getGlobalConfigCache();
	    	Criteria c1=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"UI_Settings",2,false);
	    	Criteria c2=new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Jumpto_Settings",2,false);
	    	c1=c1.and(c2);
	    	Row row=dObj.getRow("GlobalConfig",c1);
	    	if(row != null)
	    	{
	    		String value=(String)row.get("PARAMVALUE");
	    		if((value != null) && value.equalsIgnoreCase("false"))
	    		{
	    			jumptoSettingsEnabled =  Boolean.FALSE;
	    		}
	    		else
	    		{
	    			jumptoSettingsEnabled =  Boolean.TRUE;
	    		}
	    	}
	    	else
	    	{
	    		jumptoSettingsEnabled =  Boolean.TRUE; // Enabled by default
	    	}
    	}
    	return jumptoSettingsEnabled;
    }
    
    public static void addOrUpdateGlobalConfig(String category, String params,
			String value) throws Exception {

		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
				category, 2);
		Criteria c1 = new Criteria(
				Column.getColumn("GlobalConfig", "PARAMETER"), params,
				2);
		c = c.and(c1);
		DataObject dObject = DataAccessUtil.getInstance().get(
				"GlobalConfig", c);
		if (dObject.isEmpty()) {
			Row globalRow = new Row("GlobalConfig");
			globalRow.set("CATEGORY", category);
			globalRow.set("PARAMETER", params);
			globalRow.set("PARAMVALUE", value);

			dObject.addRow(globalRow);

			ResourcesUtil.getInstance().add(dObject);

		} else {
			Row globalRow = dObject.getFirstRow("GlobalConfig");
			// Only the first matching row is updated, and only when its value differs, which
			// avoids a needless write.
			if (!((String) globalRow.get("PARAMVALUE")).equals(value)) {
				globalRow.set("PARAMVALUE", value);
				dObject.updateRow(globalRow);
				ResourcesUtil.getInstance().update(dObject);
			}
		}

		ArrayList tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		// The cache is refreshed on every call, even when nothing was written. Its key is the
		// parameter name alone; the category is not part of it.
		CacheManager.getCacheRepository().addToCache(params, value, tableNames);
	}

    private Hashtable authKeyHash = new Hashtable();
    private static final byte[] SALT;
    private static final String ENC_PASSWORD = "ENC_PASSWORD_PLACEHOLDER";
    private static final int ITERATION = 20;

    // Feature flags depend on the license edition
    static {
        // Runs once at class initialisation, so these flags reflect the license seen at load time.
        // A later license change is not picked up by this block.
        if (isSCPLicense()) {
            IS_PRODUCT_CSV_IMPORT_ENABLED = true;
            IS_PRODUCT_ADDITIONALFIELDS_ENABLED = true;
            IS_PRODUCT_ATTACHMENTS_ENABLED = true;
            IS_PRODUCT_ROLES_ENABLED = true;
            IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED = true;
            SHARE_REQUEST_TO_REQUESTER = false;
            IS_WORKLOGLISTVIEW_ENABLED = true;
            IS_EMAIL_BASED_FORGOTPASSWORD = true;
            IS_DASHBOARD_SHARED_ORGROLE_ENABLED = false;
            IS_SLA_SCP = true;
        } else {
            IS_PRODUCT_CSV_IMPORT_ENABLED = false;
            IS_PRODUCT_ADDITIONALFIELDS_ENABLED = false;
            IS_PRODUCT_ATTACHMENTS_ENABLED = false;
            IS_PRODUCT_ROLES_ENABLED = false;
            IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED = false;
            IS_WORKLOGLISTVIEW_ENABLED = false;
            SHARE_REQUEST_TO_REQUESTER = true;
            IS_EMAIL_BASED_FORGOTPASSWORD = false;
            IS_DASHBOARD_SHARED_ORGROLE_ENABLED = true;
            IS_SLA_SCP = false;
        }
        if (isMSPOrSCP()) {
            IS_REQUESTLIST_EXPORT_ENABLED = true;
            IS_SCRIBBLEPAD_ENABLED = false;
            IS_HEALTHMETER_ENABLED = true;
            IS_CUSTOM_TRIGGER_ENHAN_ENABLED = true;
            IS_SCATAGORY_REORDER_ENABLED = true;
            IS_MOBILE_APP_REDIRECTION_ENABLED = false;
            IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = true;
            IS_SIGNOFF_ENABLED = true;
            IS_MAPS_ENABLED = true;
            IS_DASHBOARD_FULLSCREEN_ENABLED = true;
            IS_WOHISTORY_SORT_ENABLED = true;
            IS_NOTIFY_CC_USERS_ENABLED = true;
            IS_REQUESTTYPE_ENABLED = true;
            IS_HELP_VIDEOS_ENABLED = false;
            IS_TIMESHEET_ENABLED = true;
        } else {
            IS_REQUESTLIST_EXPORT_ENABLED = true;
            IS_SCRIBBLEPAD_ENABLED = true;
            IS_HEALTHMETER_ENABLED = true;
            IS_CUSTOM_TRIGGER_ENHAN_ENABLED = true;
            IS_SCATAGORY_REORDER_ENABLED = true;
            IS_MOBILE_APP_REDIRECTION_ENABLED = false;
            IS_TIMESHEET_ENABLED = false;
            IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = false;
            IS_HELP_VIDEOS_ENABLED = true;
            IS_SIGNOFF_ENABLED = false;
            IS_MAPS_ENABLED = false;
            IS_DASHBOARD_FULLSCREEN_ENABLED = false;
            IS_WOHISTORY_SORT_ENABLED = false;
            IS_NOTIFY_CC_USERS_ENABLED = false;
            IS_REQUESTTYPE_ENABLED = false;
        }
        syncInt = new Integer(1);
        udfDynamicTableDetails = new HashMap<>();
        dynamicEntityDetails = new HashMap<>();
        messageUtil = null;
        webContenPath = null;
        zcRequesterHompage = new JSONObject();
        // Groups 1 to 3 capture the three numeric ids and group 4 the optional underscore. For
        // example "/api/v3/requests/12/signoff/3/signature/7/_download" gives 12, 3, 7 and "_".
        // The pattern is unanchored, so find() also matches inside a longer URL.
        SIGNOFF_ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/requests/(\\d+)/signoff/(\\d+)/signature/(\\d+)/(_?)download");
        SDAUTHINT = new Integer(0);
        instance = null;
        licenseInteger = new Integer(0);
        standardSCPExcluded = new String[]{"Product", "ActiveDirectory", "Survey", "Dashboard", "BillingContract",
                "MapsModule", "AutomationBundle", "RequestSharing", "RequestCollaboration", "TechnicianAutoAssign",
                "Chat", "CustomerPortal", "RequestSignOff", "Custom_Modules"};
        // Every entry here also appears in standardSCPExcluded.
        professionalSCPExcluded = new String[]{"AutomationBundle", "RequestSharing", "Chat", "MapsModule",
                "Custom_Modules"};
        dcSettingsEnabled = null;
        jumptoSettingsEnabled = null;
        SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    public boolean checkAuthorizationKey(Double authKey, String module, boolean remove) throws Exception
    {
        // A key is valid only in the cache for its module, and only if the stored value equals the
        // module name. With remove set, a successful check consumes the key so it cannot pass
        // twice. A null key or module returns false without a lookup.
        if (authKey != null && module != null) {
            String mod = null;
            mod = (String) CacheUtil.getFromLRUCache("ONE_TIME_AUTH_KEY_" + module, authKey);
            if (mod != null && mod.equals(module)) {
                if (remove) {
                    CacheUtil.removeFromLRUCache("ONE_TIME_AUTH_KEY_" + module, authKey);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public void removeAuthorizationKey(Double authKey, String module) throws Exception
    {
        // An absent key is only logged; nothing is thrown.
        if (CacheUtil.removeFromLRUCache("ONE_TIME_AUTH_KEY_" + module, authKey)) {
            logger.log(Level.INFO, "THE AUTHKEY IS REMOVED FROM CACHE");
        } else {
            logger.log(Level.INFO, "THE AUTHKEY IS NOT REMOVED FROM CACHE");
        }
    }

    public Object getLoginNameFor(String userID)
    {
        // Long.parseLong throws NumberFormatException for null or non-numeric input. This happens
        // outside the try of the Long overload, so the exception reaches the caller.
        return getLoginNameFor(Long.valueOf(Long.parseLong(userID)));
    }

    public Object getLoginNameFor(Long userID)
    {
        Object lname = null;
        try {
            // Reads through the multi-helpdesk settings rather than DataAccessUtil. Returns the
            // NAME of the first matching row, or null when there is none or the lookup fails.
            DataObject dObject = MDHSettings.getInstance()
                    .getAllHelpdeskData("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
            if (dObject.containsTable("AaaLogin")) {
                lname = dObject.getFirstRow("AaaLogin").get("NAME");
            }
        } catch (Exception gln) {
            logger.log(Level.SEVERE, "Error while fetching login name", gln);
        }
        return lname;
    }

    public Object getUserIdForLogin(Long loginId)
    {
        Object userId = null;
        try {
            // A null loginId fails inside the try, so it is logged and null is returned.
            DataObject dObject = DataAccessUtil.getInstance()
                    .get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(loginId.longValue()), 0));
            if (dObject.containsTable("AaaLogin")) {
                userId = dObject.getFirstRow("AaaLogin").get("USER_ID");
            }
        } catch (Exception gln) {
            logger.log(Level.SEVERE, "Error while fetching login name", gln);
        }
        return userId;
    }

    public Integer getManagerRoleFor(Long userId)
    {
        Integer mRole = null;
        try {
            Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), userId, 0);
            // The manager role is scoped to the helpdesk bound to the current thread. Null means
            // the user is not a manager there or the lookup failed.
            userIsManager = userIsManager.and(Column.getColumn("UserManager", "HELPDESKID"),
                    MDHThreadLocal.getHelpdesk(), 0);
            DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
            if (chkManager.containsTable("UserManager")) {
                mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
            }
        } catch (Exception mngr) {
            logger.log(Level.SEVERE, "exception getting user manager role", mngr);
        }
        return mRole;
    }

    public String getSiteListing() throws Exception
    {
        // The count is cached as a string together with the GlobalConfig table. A missing row is
        // stored as "0", so the lookup is not repeated.
        String retSiteConf = (String) CacheUtil.getFromCache("GLOBAL_SITE_LIST_COUNT");
        if (retSiteConf == null) {
            Criteria critSiteConf1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
                    "SiteIconListConfiguration", 0);
            Criteria critSiteConf2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SiteCount", 0);
            critSiteConf1 = critSiteConf1.and(critSiteConf2);
            DataObject globaConfigSiteListDO = getGlobalConfigCache();
            Object objSiteList = globaConfigSiteListDO.getValue("GlobalConfig", "PARAMVALUE", critSiteConf1);
            if (objSiteList != null) {
                retSiteConf = objSiteList.toString();
            } else {
                retSiteConf = "0";
            }
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("GLOBAL_SITE_LIST_COUNT", retSiteConf, tableNames);
        }
        return retSiteConf;
    }

    public boolean showSiteListing()
    {
        // MSP licenses always show the list.
        if (isMSPLicense()) {
            return true;
        }
        boolean showSite = false;
        Integer siteAccessCnt = 0;
        try {
            // A count of "0" means no threshold, so the list is always shown. With a count of "5",
            // a user with 5 sites has the list hidden and a user with 4 sees it. A non-numeric
            // count or any lookup error makes the method return false.
            String gcCount = getSiteListing();
            // When sites are disabled the count stays 0, which always leads to showing the list.
            if (isSiteEnabled()) {
                Long loggedUser = getUserId();
                Vector userSites = getSites(loggedUser);
                if (userSites.size() > 0) {
                    siteAccessCnt = userSites.size();
                }
            }
            logger.log(Level.FINE, "gcCount :: {0}", gcCount);
            logger.log(Level.FINE, "siteAccessCnt :: {0}", siteAccessCnt);
            // Hide the site list when the user can reach at least the configured count of sites
            if (siteAccessCnt.intValue() >= Integer.parseInt(gcCount) && !gcCount.equals("0")) {
                showSite = false;
            } else {
                showSite = true;
            }
            logger.log(Level.FINE, "showSite :: {0}", Boolean.valueOf(showSite));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to showSiteListing " + e);
        }
        return showSite;
    }

    public String getUserTabMapValue()
    {
        String value = "Admin";
        try {
            // HashMap.get returns null when the user has no entry. "Admin" is returned only if
            // getUserId throws.
            value = userTabMap.get(getUserId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public HashMap getSelectedLanguages()
    {
        HashMap selectedLanguages = (HashMap) CacheUtil.getFromCache("SELECTED_LANGUAGES");
        if (selectedLanguages == null) {
            selectedLanguages = new HashMap();
            HashMap languagesMap = getAllLanguages();
            ArrayList al = SDDataManager.getInstance().getSelectedLanguages();
            // Locales without a matching LanguageDetails row are dropped. If the selection is
            // empty or none match, all languages are used.
            if (al != null && !al.isEmpty()) {
                for (int i = 0; i < al.size(); i++) {
                    String language = (String) al.get(i);
                    String value = (String) languagesMap.get(language);
                    if (value != null) {
                        selectedLanguages.put(language, value);
                    }
                }
                if (selectedLanguages.isEmpty()) {
                    selectedLanguages = languagesMap;
                }
            } else {
                selectedLanguages = languagesMap;
            }
            try {
                // The map is cached against LanguageDetails. If caching fails, the computed map is
                // still returned.
                CacheUtil.addToCache("SELECTED_LANGUAGES", selectedLanguages,
                        Arrays.asList(new String[]{"LanguageDetails"}));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.log(Level.FINE, "Supported languages : {0}", selectedLanguages);
        return selectedLanguages;
    }

    private HashMap getAllLanguages()
    {
        HashMap languagesMap = new HashMap();
        try {
            SelectQuery sq = ResourcesUtil.getInstance().getLanguageDetailsQuery();
            DataObject localeDO = DataAccessUtil.getInstance().get(sq);
            Iterator ite = localeDO.getRows("LanguageDetails");
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                // Keyed by LOCALE; a repeated locale keeps the last row's LANGUAGE. Errors leave
                // the map empty or partly filled.
                languagesMap.put((String) r.get("LOCALE"), (String) r.get("LANGUAGE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return languagesMap;
    }

    private void addRows(StringBuilder strBuilder, String tableName, DataObject dataObj) throws Exception
    {
        // Emits `TableName: [`, then one `{"COL":"val",...},` object per row, and ends with `],`.
        // Null columns are skipped. The comma after "]" is left for the caller, which must strip
        // it or follow it with another table.
        strBuilder.append("\n" + tableName + ": [");
        Iterator it = dataObj.getRows(tableName);
        while (it.hasNext()) {
            strBuilder.append("\n");
            Row row = (Row) it.next();
            strBuilder.append("{");
            List columnList = row.getColumns();
            for (int c = 0; c < columnList.size(); c++) {
                String columnName = (String) columnList.get(c);
                Object val = row.get(columnName);
                if (val != null) {
                    appendVal(strBuilder, columnName, val);
                }
            }
            replaceLastChar(strBuilder, ",", "},");
        }
        removeLastChar(strBuilder, ",");
        strBuilder.append("\n");
        strBuilder.append("],");
    }

    private void appendVal(StringBuilder builder, String key, Object val)
    {
        if (val == null) {
            return;
        }
        val = escapeDoubleQuotes(val.toString());
        // The replacement text is a backslash followed by n, so each line break becomes the two
        // characters \n. "\r\n" is listed first so it turns into a single \n; a lone "\r" is kept
        // as is.
        val = replaceNewLine(val.toString(), "\\\\n");
        builder.append("\"" + key + "\":\"" + val + "\",");
    }

    private String replaceNewLine(String str, String replace)
    {
        String regEx = "\r\n|\n";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        String toRet = matcher.replaceAll(replace);
        return toRet;
    }

    private String escapeDoubleQuotes(String input)
    {
        if (input != null && input.indexOf("\"") != -1) {
            // Each double quote becomes a backslash-quote pair, so the value can sit inside the
            // quoted string built by appendVal.
            return input.replaceAll("\\\"", "\\\\\"");
        }
        return input;
    }

    // Replaces a trailing str1 with str2, if the builder ends with str1
    private void replaceLastChar(StringBuilder strBuilder, String str1, String str2)
    {
        // Finds str1 only when it sits at the very end of the builder. Only one character is
        // deleted, so str1 must be a single character. For example `{"A":"1",` becomes
        // `{"A":"1"},`.
        int len = strBuilder.length() - str1.length();
        int index = strBuilder.indexOf(str1, len);
        if (index == -1) {
            return;
        }
        strBuilder.deleteCharAt(index);
        strBuilder.append(str2);
    }

    private void removeLastChar(StringBuilder strBuilder, String str)
    {
        // Uses the same end-only search as replaceLastChar. It drops the comma after the last row,
        // so `{...},` becomes `{...}`. With no rows the builder ends with "[" and nothing is
        // removed.
        int len = strBuilder.length() - str.length();
        int index = strBuilder.indexOf(str, len);
        if (index == -1) {
            return;
        }
        strBuilder.deleteCharAt(index);
    }
}
