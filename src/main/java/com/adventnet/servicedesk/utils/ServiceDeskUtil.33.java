package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ServiceDeskUtil {

	private Long siteId = null;

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	/**
	 * Read by isSignoffEnabled only for non-SCP licences.
	 */
	public static boolean IS_SIGNOFF_ENABLED;

	/**
	 * Takes a comma-separated list of site ids and returns it with each site id replaced by the
	 * site it refers to. Any error in the loop still returns the partly rewritten string.
	 */
	public String replaceReferredSiteIds(String selectedSiteIds) throws Exception {
		try {
			// -1 marks an unset site. It is swapped for the token "null" so those entries can be
			// recognised and skipped in the loop below. For example, "-1,5" becomes "null,5".
			selectedSiteIds = selectedSiteIds.replaceAll("-1", "null");
			ArrayList siteList = new ArrayList(Arrays.asList(selectedSiteIds.split(",")));
			int len = siteList.size();
			Long refSiteId = null;
			String siteId = null;
			for (int i = 0; i < len; i++) {
				siteId = (String) siteList.get(i);
				refSiteId = null;
				if (!"null".equals(siteId)) {
					// A null referred site is written as "null" below, so it comes back as -1.
					refSiteId = getReferedSiteID(new Long(siteId), 4);
					if (refSiteId != new Long(siteId)) {
						String refSiteIdStr = "null";
						if (refSiteId != null) {
							refSiteIdStr = refSiteId.toString();
						}
						selectedSiteIds = selectedSiteIds.replaceAll(siteId, refSiteIdStr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every "null" token becomes -1 again, whether it was an original -1 or a site with no
		// referred site. This also runs when the loop threw, because that exception is only
		// printed.
		selectedSiteIds = selectedSiteIds.replaceAll("null", "-1");
		return selectedSiteIds;
	}

	/**
	 * Enabling the banner requires a login id, which is only checked for presence. The stored flag
	 * is inverted: enabling writes "false" to the PASSWORD_CHANGED setting.
	 */
	public void toggleDefaultCredentialBanner(boolean canEnable, boolean forGuestUser, Long loginId) throws Exception {
		if (canEnable && loginId == null) {
			throw new Exception("Invalid login id");
		}
		if (forGuestUser) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", canEnable ? "false" : "true");
		} else {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", canEnable ? "false" : "true");
		}
	}

	/**
	 * Returns the queues the technician belongs to, keyed by queue id. The order is by queue name,
	 * since a LinkedHashMap keeps insertion order. An error returns the entries gathered so far.
	 */
	public LinkedHashMap<Long, HashMap> getUserAssociatedGroups(Long userId) throws Exception {
		LinkedHashMap<Long, HashMap> allGroupDetails = new LinkedHashMap();
		try {
			DataObject dobj = getQueueTechnicianCache();
			DataObject queueObj = getAllQueuesDOFromCache();

			Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0);
			Iterator iter = dobj.getRows("Queue_Technician", userCrit);
			ArrayList queueList = new ArrayList();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long queueId = (Long) row.get("QUEUEID");
				queueList.add(queueId);
			}
			int len = queueList.size();
			// A user in no queue gets an empty map without reading the queue definitions.
			if (len > 0) {
				Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueList.toArray(), 8);
				List tableList = new ArrayList(1);
				tableList.add("QueueDefinition");
				// Sorting before the filtered read fixes the order in which groups are put into
				// the map.
				queueObj.sortRows("QueueDefinition", new SortColumn[] { new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true) });
				Row queueRow = null;
				Iterator iter1 = queueObj.getRows("QueueDefinition", crit);
				while (iter1.hasNext()) {
					queueRow = (Row) iter1.next();
					Long queueId = (Long) queueRow.get("QUEUEID");
					String queueName = (String) queueRow.get("QUEUENAME");
					Long siteId = (Long) queueRow.get("SITEID");
					HashMap groupDetails = new HashMap();
					groupDetails.put("id", queueId);
					String siteName = "";
					// A queue without a site gets an empty site name, not null.
					if (siteId != null) {
						siteName = getSiteName(siteId);
					}
					groupDetails.put("name", queueName);
					groupDetails.put("site", siteName);
					allGroupDetails.put(queueId, groupDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allGroupDetails;
	}

	public static boolean isUnapprovedRequesterEnabled() {
		return FeatureConfigurator.IS_UNAPPROVED_REQUESTER_ENABLED;
	}

	/**
	 * Only applies to MSP or SCP with the unapproved-requester feature on. The computed answer is
	 * cached, so later calls skip the queries.
	 */
	public boolean showUnapprovedRequesterInfo() throws Exception {
		if (isMSPOrSCP() && isUnapprovedRequesterEnabled()) {
			ArrayList tableList = new ArrayList();
			tableList.add("SDUser");
			tableList.add("GlobalConfig");
			Boolean showUnapprovedUserInfo = (Boolean) CacheUtil.getFromCache("SHOW_UNAPPROVED_USER_INFO", tableList, true);
			if (showUnapprovedUserInfo == null) {
				String requesterWithoutApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL", "SSP_TERNARY_VIEW");
				// With the approval setting "0", the info is shown only if at least one UNAPPROVED
				// user exists. Any other value, including null, always shows it.
				if ("0".equals(requesterWithoutApproval)) {
					Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0);
					DataObject userDobj = DataAccessUtil.getInstance().get("SDUser", crit);
					showUnapprovedUserInfo = userDobj.containsTable("SDUser");
					CacheUtil.addToCache("SHOW_UNAPPROVED_USER_INFO", showUnapprovedUserInfo, tableList);
				} else {
					showUnapprovedUserInfo = true;
					CacheUtil.addToCache("SHOW_UNAPPROVED_USER_INFO", showUnapprovedUserInfo, tableList);
				}
			}
			return showUnapprovedUserInfo;
		}
		return false;
	}

	/**
	 * Under an SCP licence the module setting decides; otherwise the static flag does.
	 */
	public boolean isSignoffEnabled() {
		if (ServiceDeskUtil.isSCPLicense()) {
			return isModuleEnabled("RequestSignOff");
		} else {
			return IS_SIGNOFF_ENABLED;
		}
	}

	public Boolean canShowUnverifiedNotification() throws Exception {
		// The implementation is loaded by class name and a new instance is made on every call.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		return sdpBridge.canShowUnverifiedNotification();

	}

	public JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception {
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		return sdpBridge.getNotificationsCount(module, entityId, action);
	}

	/**
	 * Returns the first row's value of columnName for the attachment. Returns null when no row
	 * matches or when an error is logged.
	 */
	public Long getModuleId(String tableName, String columnName, String attachmentId) {
		Long modID = null;
		try {
			Criteria cr = new Criteria(Column.getColumn(tableName, "ATTACHMENTID"), attachmentId, 0);
			DataObject daob = ResourcesUtil.getInstance().get(tableName, cr);
			if (daob.containsTable(tableName)) {
				modID = (Long) daob.getFirstValue(tableName, columnName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception occurred while getting {0} from table {1}: {2}", new Object[] { columnName, tableName, e });
		}
		return modID;
	}

	/**
	 * The parent is joined to the child on childColumn and filtered by the child's ATTACHMENTID.
	 * The first parent value is returned, or null when nothing matches or an error is logged.
	 */
	public Long getModuleId(String parentTable, String parentColumn, String childTable, String childColumn, String attachmentId) {
		Long modID = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(parentTable));
			sql.addSelectColumn(Column.getColumn(parentTable, parentColumn));
			sql.addSelectColumn(Column.getColumn(parentTable, childColumn));
			Join join = new Join(parentTable, childTable, new String[] { childColumn }, new String[] { childColumn }, 2);
			sql.addJoin(join);
			Criteria attCrit = new Criteria(Column.getColumn(childTable, "ATTACHMENTID"), attachmentId, 0);
			sql.setCriteria(attCrit);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable(parentTable)) {
				modID = (Long) dataObject.getFirstValue(parentTable, parentColumn);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception occurred while getting {0} from table {1}: {2}", new Object[] { parentTable, childTable, e });
		}
		return modID;
	}

	/**
	 * A criteria is built only for ErrorLog; for any other table name none is set.
	 */
	public Object getModuleName(String tableName, String columnName, Object tablePK) {
		Object moduleName = null;
		try {
			Criteria cr = null;
			if (tableName.equals("ErrorLog")) {
				cr = new Criteria(Column.getColumn(tableName, "ERRORLOGID"), tablePK, 0);
			}
			DataObject daob = ResourcesUtil.getInstance().get(tableName, cr);
			if (daob.containsTable(tableName)) {
				moduleName = daob.getFirstValue(tableName, columnName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception occurred while getting {0} from table {1}: {2}", new Object[] { columnName, tableName, e });
		}
		return moduleName;
	}

	/**
	 * Only the SystemLog module can grant access here; every other module gets false. The
	 * attachment leads to its error log, and three sub modules of it are limited to organisation
	 * admins. Any exception gives false.
	 */
	public boolean hasPermission(String module, String id) {

		boolean viewPermission = Boolean.FALSE;
		try {
			if ("SystemLog".equals(module)) {
				Object errorlogID = getModuleId("ErrorLogAttachments", "ERRORLOGID", id);
				Object moduleName = getModuleName("ErrorLog", "SUBERRORMODULE", errorlogID);
				if (moduleName.equals("UserMerge") || moduleName.equals("AD User Delete Sync") || moduleName.equals("Active Directory")) {
					viewPermission = MDHSettings.getInstance().isOrganizationAdmin() ? Boolean.TRUE : Boolean.FALSE;
				} else {
					viewPermission = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception occurred while checking the permission {0}", new Object[] { e });
		}
		return viewPermission;
	}

	/**
	 * All of these must hold: SCP licence, feature flag, the OTPBasedLogin config and local
	 * authentication. Errors give false.
	 */
	public static boolean isOTPLoginEnabled() {
		boolean isenabled = false;
		try {
			if (ServiceDeskUtil.isSCPLicense()) {
				if (FeatureConfigurator.IS_OTP_LOGIN_ENABLED) {
					boolean isOTPLoginEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("OTPBasedLogin", "isOTPLoginEnabled");
					if (isOTPLoginEnabled && ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
						isenabled = true;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "exception occurred while checking the OTP login enabled {0}", new Object[] { ex });
		}
		return isenabled;
	}

	/**
	 * A licence user type of "T" means trial.
	 */
	public boolean isTrialLicense() throws Exception {
		Wield wield = ResourcesUtil.getInstance().getWield();
		String licenseType = wield.getUserType();
		boolean trialLicense = licenseType.equals("T");
		return trialLicense;
	}

	/**
	 * The first call reads the stored access token and caches the answer. A null or empty token
	 * means not configured.
	 */
	public Boolean isZoomConfigured() throws Exception {
		List tables = new ArrayList();
		tables.add("ZoomIntegration");
		Object isZoomConfigured = CacheUtil.getFromCache("IS_ZOOM_INTEGRATED", tables, false);
		if(isZoomConfigured == null) {
			String accessToken = (String) DataAccessUtil.getInstance().get("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "access_token", 2)).getRow("ZoomIntegration").get("PARAMVALUE");
			isZoomConfigured = (null != accessToken && !"".equals(accessToken)) ? true : false;
			CacheUtil.addToCache("IS_ZOOM_INTEGRATED", (Boolean)isZoomConfigured, tables);
		}
		return (Boolean) isZoomConfigured;
	}
	/**
	 * Same rule as isZoomConfigured, for the ZohoAssist table.
	 */
	public Boolean isZohoAssistConfigured() throws Exception {
		List tables = new ArrayList();
		tables.add("ZohoAssist");
		Object isZohoAssistConfigured = CacheUtil.getFromCache("IS_ZOHO_ASSIST_INTEGRATED", tables, false);
		if(isZohoAssistConfigured == null) {
			String accessToken = (String) DataAccessUtil.getInstance().get("ZohoAssist", new Criteria(Column.getColumn("ZohoAssist", "PARAMETER"), "access_token", 2)).getRow("ZohoAssist").get("PARAMVALUE");
			isZohoAssistConfigured = (null != accessToken && !"".equals(accessToken)) ? true : false;
			CacheUtil.addToCache("IS_ZOHO_ASSIST_INTEGRATED", (Boolean)isZohoAssistConfigured, tables);
		}
		return (Boolean) isZohoAssistConfigured;
	}

	/**
	 * Returns null when the user is not in the cache result.
	 */
	public Long getSDUserTypeID(Long userID) throws Exception {
		DataObject userDO = getInstance().getUserFromLRUCache(userID);
		if (!userDO.isEmpty() && userDO.containsTable("SDUser")) {
			Row row = userDO.getFirstRow("SDUser");
			return row.getLong("TYPEID");
		}
		return null;
	}

	/**
	 * The type table is read once and cached, then searched in memory by type name.
	 */
	public Long getSDUserTypeID(String userType) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("SDUserType");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("SDUSERTYPE_DO", tableNames, true);
		if (dObj == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUserType"));
			sql.addSelectColumn(Column.getColumn("SDUserType", "TYPEID"));
			sql.addSelectColumn(Column.getColumn("SDUserType", "TYPE"));
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("SDUSERTYPE_DO", dObj, tableNames);
		}
		Row row = dObj.getRow("SDUserType", new Criteria(Column.getColumn("SDUserType", "TYPE"), userType, 0));
		return row.getLong("TYPEID");
	}

	public boolean isSalesRepSDUserType() throws Exception {
		return isSalesRepSDUserType(getInstance().getUserId());
	}

	/**
	 * The licence check runs first, so the type lookups only happen under an SCP licence.
	 */
	public boolean isSalesRepSDUserType(Long userID) throws Exception {
		return ServiceDeskUtil.isSCPLicense() && getSDUserTypeID("AccountManager").equals(getSDUserTypeID(userID));
	}

	/**
	 * Returns null when the placeholder or its table is absent.
	 */
	public String getPlaceHolderName(Long placeHolderId, String columnName) throws Exception {
		DataObject placeHolderDO = getPlaceHoldersDO();
		if (placeHolderDO != null && placeHolderDO.containsTable("PlaceHolders")) {
			Criteria idCriteria = new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, 0);
			Row placeHolderRow = placeHolderDO.getRow("PlaceHolders", idCriteria);
			if (placeHolderRow != null) {
				return (String) placeHolderRow.get(columnName);
			}
		}
		return null;
	}

	/**
	 * Loads every PlaceHolders column once and caches it against that table.
	 */
	public DataObject getPlaceHoldersDO() throws Exception {
		ArrayList phTables = new ArrayList();
		phTables.add("PlaceHolders");
		DataObject placeHolderDO = (DataObject) CacheUtil.getFromCache("PLACEHOLDERS_DO");
		if (placeHolderDO == null) {
			placeHolderDO = (DataObject) CacheUtil.getFromCache("PLACEHOLDERS_DO");
			if (placeHolderDO == null) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("PlaceHolders"));
				sql.addSelectColumn(Column.getColumn("PlaceHolders", "*"));
				placeHolderDO = DataAccessUtil.getInstance().get(sql);
				CacheUtil.addToCache("PLACEHOLDERS_DO", placeHolderDO, phTables);
			}
		}
		return placeHolderDO;
	}

	public boolean isDefaultBackupPwdChanged() throws Exception {
		SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
		DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
		String isPwdChanged = isDefaultBackupPwdChanged(passwordDO);
		// A null result, meaning no stored row, counts as not changed.
		if (isPwdChanged != null && "true".equalsIgnoreCase(isPwdChanged)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "false" when the stored backup password, trimmed, equals the default one and "true"
	 * when it differs. Returns null when passwordDO is null or has no row for the configured
	 * password id.
	 */
	public String isDefaultBackupPwdChanged(DataObject passwordDO) throws Exception {
		String isPassWordChanged = null;
		// The password id is read from global config and must parse as a long, or
		// NumberFormatException is thrown.
		Long passwordId = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD"));
		String defaultBackupPassword = BackUp.getInstance().getDefaultBackupPassword();
		Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, 0);
		if (passwordDO != null) {
			Row curRow = passwordDO.getRow("PasswordInfo", passwordCr);
			if (curRow != null) {
				String backupPassword = ((String) curRow.get("DOMAINPASSWORD")).trim();
				if (defaultBackupPassword.equals(backupPassword)) {
					return "false";
				} else {
					return "true";
				}
			}
		}
		return isPassWordChanged;
	}

	/**
	 * A configured DNS name wins; a blank or missing one falls back to the local host name.
	 */
	public String getSDHostName() throws Exception {
		String dnsName = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SDDnsName");
		if (dnsName == null || dnsName.trim().equals("")) {
			dnsName = InetAddress.getLocalHost().getHostName();
		}
		return dnsName;
	}

	/**
	 * Keys are "role_" plus the role id, so id 3 gives "role_3".
	 */
	public HashMap<String, String> getAllGroupRoles() throws Exception {
		HashMap<String, String> groupRoles = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OrgRoles"));
		selectQuery.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		Criteria roleCrit = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"),
				"GROUP", 0);
		selectQuery.setCriteria(roleCrit);
		DataObject roleDo = DataAccessUtil.getInstance().get(selectQuery);
		if (roleDo.containsTable("OrgRoles")) {
			Row roleRow = null;
			Long roleID;
			String roleName;
			Iterator it = roleDo.getRows("OrgRoles");
			while (it.hasNext()) {
				roleRow = (Row) it.next();
				roleID = roleRow.getLong("ORGROLEID");
				roleName = (String) roleRow.get("ORGROLENAME");
				groupRoles.put("role_" + roleID, roleName);
			}
		}
		return groupRoles;
	}

	/**
	 * True only when the header flag is on and at least one rule has IS_CONVERSION_COMPLETED
	 * false.
	 */
	public Boolean showInvalidRequestRulesInfo() throws Exception {
		Boolean canShow = false;
		if (getGlobalConfigParamValueAsBooleanLiteral("header", "ShowInvalidRequestRulesInfo")) {
			// Selecting rules from WFRuleToQueryIDMapping Table
			// for which IS_CONVERSION_COMPLETED is false
			SelectQuery sqi = new SelectQueryImpl(Table.getTable("WFRuleToQueryIDMapping"));
			sqi.addSelectColumn(Column.getColumn("WFRuleToQueryIDMapping", "*"));
			Criteria crit = new Criteria(Column.getColumn("WFRuleToQueryIDMapping", "IS_CONVERSION_COMPLETED"),
					(Object) false, 0);
			sqi.setCriteria(crit);
			DataObject rulesObj = ResourcesUtil.getInstance().get(sqi);
			if (rulesObj != null && !rulesObj.isEmpty() && rulesObj.containsTable("WFRuleToQueryIDMapping")) {
				int totalRows = rulesObj.size("WFRuleToQueryIDMapping");
				if (totalRows > 0) {
					canShow = true;
				}
			}
		}
		return canShow;
	}

	/**
	 * The thread-local helpdesk is switched to each accessible portal in turn, so each permission
	 * check runs against that portal. A module is added if any portal allows it. "announcement" is
	 * always in the list.
	 */
	public ArrayList<String> getGlobalSearchModuleNames() {
		Long oldHelpdeskid = MDHThreadLocal.getHelpdesk();
		ArrayList<String> moduleNames = new ArrayList<>(Arrays.asList("announcement"));
		try {
			List<Long> accessiblePortalIds = new ArrayList<>(MDHSettings.getInstance().getAccessiblePortals().keySet());
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			for (Long portalId : accessiblePortalIds) {
				MDHThreadLocal.loadHelpdeskDetails(portalId);
				// The contains checks keep each module name in the list once across all portals.
				if (!moduleNames.contains("project") && sdpBridge.isUserAllowedToViewProjectsTab()) {
					moduleNames.add("project");
				}
				if (!moduleNames.contains("solution")
						&& (("Technician".equals(this.getUserType())
								&& this.isUserContainsRole("ViewSolutions"))
								|| ("Requester".equals(this.getUserType()) && sdpBridge.canRequesterAccessSolution()))) {
					moduleNames.add("solution");
				}
				if (!moduleNames.contains("request") && this.isUserContainsRole("ViewRequests")) {
					moduleNames.add("request");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The caller's helpdesk is restored even when a check throws. Otherwise the thread
			// would stay on the last portal visited.
			MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskid);
		}
		return moduleNames;

	}

	public String[] getScriptRestrictedWords() throws Exception {
			String restrictedWords = GlobalConfigUtil.getInstance().getGlobalConfigValue("Restricted_Words", "Execute_Script");
			// Spaces around the commas are kept as part of each word.
			return restrictedWords.split(",");
	}

	/**
	 * Matching is case-insensitive because both sides are lowercased. It is also by substring, so
	 * the word "rm" is found in "format". The returned set holds each word once, spelled as
	 * configured.
	 */
	public Set containsScriptRestrictedWords(String input) throws Exception {
		input = input.toLowerCase();
		Set restrictedWordsInInput = new HashSet();
		// Get restricted words from global configs
		String[] restrictedWords = getScriptRestrictedWords();
		for (String restrictedWord : restrictedWords) {
			if (input.contains(restrictedWord.toLowerCase())) {
				restrictedWordsInInput.add(restrictedWord);
			}
		}
		return restrictedWordsInInput;
	}
	/**
	 * Only enabled fonts are loaded, and the result is cached under CUSTOM_FONTS_KEY.
	 */
	private DataObject getFontsObj() throws Exception{
        DataObject fontObj=(DataObject)CacheUtil.getFromCache("CUSTOM_FONTS_KEY");
        if(fontObj==null){
            SelectQueryImpl sq= new SelectQueryImpl(new Table("Fonts"));
            sq.addSelectColumn(Column.getColumn("Fonts", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("Fonts","IS_ENABLED"),true,0));
            fontObj=ResourcesUtil.getInstance().get(sq);
            ArrayList list=new ArrayList();
            list.add("Fonts");
            CacheUtil.addToCache("CUSTOM_FONTS_KEY",fontObj,list);
        }    
        return fontObj;
	}
}
