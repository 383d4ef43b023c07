package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.perf.SDTableLogger;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {
	
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	/**
	 * These flags are false unless assigned elsewhere; getModulesJson reads them for the billing,
	 * timesheet and maps tabs.
	 */
	public static boolean IS_TIMESHEET_ENABLED;
	public static boolean IS_WORKLOGLISTVIEW_ENABLED;	
	public static boolean IS_MAPS_ENABLED;
	
	/**
	 * @param mickey_ColumnName: mapped column column(sub-column column name). e.g: requesttemplate.name
	 * @param value: mickey_ColumnName value
	 * @return the configured color, or an empty string
	 * @throws Exception
	 */
	public String getColumnTypeColor(JSONObject tableColorSettingsObj, JSONObject colorColumnTransformer, String type, String mickey_ColumnName, Object value) throws Exception {
		// Stays empty when the settings are null, lack "columns", or a lookup throws; exceptions
		// are printed and swallowed.
		String color = "";
		String current_value = "";
		String api_column_name = "";
		// A null value is looked up as "0", that is, under "mapping_0".
		if (value == null ) {
			value = "0";	
		}
		try {			
			if(tableColorSettingsObj != null && tableColorSettingsObj.has("columns")) {
				JSONArray columnArray = tableColorSettingsObj.getJSONArray("columns");					
				// Without a transformer entry, api_column_name stays "", so only an "all_columns"
				// entry can enable per-value colors.
				if (colorColumnTransformer.has(mickey_ColumnName)) {
					api_column_name = colorColumnTransformer.getString(mickey_ColumnName);
				}
				String mapped_column = tableColorSettingsObj.getString("mapped_column"); 
				// Emergency columns carry a boolean-like value: "false" maps to "2" and anything
				// else maps to "1", so a null value ("0" by then) also ends up under "mapping_1".
				if("emergency".equals(mapped_column)) {
					current_value = value.toString();
					value = "1";
					if("false".equals(current_value)) {
						value = "2";
					}
				}
				if(isValueContainsInJSONArray(columnArray,"all_columns") || isValueContainsInJSONArray(columnArray,api_column_name) ) {					
					// The key comes from the value's string form; for example, value 3 looks up
					// "mapping_3". If the mapping exists but lacks this type, the color stays
					// empty; a missing mapping falls back to "default_background".
					if(tableColorSettingsObj.has("mapping_"+value)) {
						JSONObject colorObj = tableColorSettingsObj.getJSONObject("mapping_"+value);
						if(colorObj.has(type)) {
							color = colorObj.getString(type);
						}						
					} else {
						color = tableColorSettingsObj.getString("default_background");
					}					
				} else {
					// Columns not listed in "columns" get the flat background color, whatever
					// their value.
					color = tableColorSettingsObj.getString("background_color");
				}
				
			}			
        }
		catch (Exception e) {
            e.printStackTrace();		
		}				
		return color;
	}	
	
	/**
	 * A null array yields false. The value must be non-null whenever the array has elements.
	 */
	public boolean isValueContainsInJSONArray(JSONArray array, String value) {
		boolean isContains = false;
		if(array != null) {
			int len = array.length();
			for (int j = 0; j < len; j++) {
				String array_val = array.getString(j);
				if(value.equals(array_val)) {
					isContains = true;
					break;
				}
			}
		}
		return isContains;
	}
	
	public ArrayList<JSONObject> getAllActiveDepartments() throws Exception {
		return DepartmentApiUtil.getInstance().getAllActiveDepartment();
	}
	
	/**
	 * Any failure reading the config counts as disabled.
	 */
	public boolean isDomainDropDownEnabled() {
		try {
			String domainDropDownEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown","LoginInfo");
			return "true".equalsIgnoreCase(domainDropDownEnabled);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public void updateDomainDropDownSettings(String enableDomainDropdown) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("enableDomainDropdown","LoginInfo",enableDomainDropdown);
	}
	
	/**
	 * Produces {"columns":[names], "data":[[cells]]} with 1-based DataSet indexes. Blank or
	 * whitespace-only cells become null. On failure the partial object is returned, possibly
	 * without "data".
	 */
	public static JSONObject serializeDataSetAsJSON(DataSet ds) throws SQLException {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			int count = ds.getColumnCount();
			for (int i = 1; i <= count; i++) {
				jsonArray.put(ds.getColumnName(i));
			}
			jsonObject.put("columns", jsonArray);
			
			jsonArray = new JSONArray();
			while(ds.next()){
				JSONArray row = new JSONArray();
				for (int i = 1; i <= count; i++) {
					String string = ds.getAsString(i);
					row.put(StringUtils.trimToNull(string));
				}
				jsonArray.put(row);
			}
			jsonObject.put("data", jsonArray);
		} catch(Exception e){
			logger.info("Exception while serializing DataSet as JSON");
			e.printStackTrace();
		}
		finally {
			// The DataSet is always closed here, even after an error, so callers must not reuse
			// it.
			if(ds != null) {
				try {
					ds.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return jsonObject;
	}

	/**
	 * Every top-level value must be a JSONObject, or getJSONObject throws. The raw JSON goes to
	 * FINE and the table layout to INFO. Empty tables are skipped, and underscores in keys become
	 * spaces, e.g. "open_requests" becomes "open requests".
	 */
	public static void logSerializedJSON(JSONObject jsonObject, Logger logger) {
		logger.fine(jsonObject.toString());
		String lineSeparator = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		for(Object key : jsonObject.keySet()){
			JSONObject table = jsonObject.getJSONObject((String) key);
			if(table.length() > 0){
				String tableHeader = key.toString().replaceAll("_", " ");
				sb.append(lineSeparator);
				sb.append(new SDTableLogger(tableHeader, table).getTableContent());
				sb.append(lineSeparator);
			}
		}
		sb.append(lineSeparator).append(lineSeparator);
		logger.info(sb.toString());
	}

	/**
	 * Tabs are appended in the order of the checks below, so reordering them reorders the array.
	 * Any exception stops the build and returns the tabs collected so far. isRemote is unboxed, so
	 * it must not be null.
	 */
	public JSONArray getModulesJson(HttpServletRequest request, Boolean isRemote) {
		JSONArray tabsArray = new JSONArray();
		try {
            getSDAuthorizationUtil();
			String utype = getUserType();
			AeSdpBridgeInterface sdpBridge =null;
			if(isServiceDeskBuild()) {
				sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
			}
			// Boolean.parseBoolean treats anything but "true" (any case), including null, as
			// disabled.
			boolean isMapsEnabledInProd = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps"));
			JSONObject hometabDetails = new JSONObject();
			Boolean isAssetbuild = isAssetBuild();
			// Sales-rep users get no home tab at all.
			if(!isSalesRepSDUserType()) {
				if (!isAssetbuild) {
					String HomeTabParams = "";
					// Technicians get their saved home view. A missing value or the literal string
					// "null" falls back to my_view, giving "/HomePage.do?view_type=my_view". Other
					// user types get a bare "/HomePage.do".
					if ("Technician".equals(utype)) {
						HomeTabParams = PersonalizationUtil.getInstance().getUserPersonalization("home_view", "view");
						if (HomeTabParams == null || "null".equals(HomeTabParams)) {
							HomeTabParams = "my_view";
						}
						HomeTabParams = "?view_type=" + HomeTabParams;
					} 
					hometabDetails.put("url", "/HomePage.do" + HomeTabParams);
				} else {
					hometabDetails.put("url", "/AssetHomePage.do");
				}
				hometabDetails.put("id", "home");
				hometabDetails.put("i18n_key", "sdp.header.home");
				tabsArray.put(hometabDetails);
			}
			if (!isAssetbuild) {
				if(isModuleEnabled("Dashboard") && ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab()) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/DashBoard.do");
					tabDetails.put("id", "dashboard");
					tabDetails.put("i18n_key", "sdp.header.dashboard");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("Requests") && isUserContainsRole("ViewRequests")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/WOListView.do");
					tabDetails.put("id", "requests");
					tabDetails.put("i18n_key", "sdp.header.requests");
					tabsArray.put(tabDetails);
				}
				// Problems need ViewProblems, plus either the Technician type or an MSP license
				// with the SDAccountManager role.
				if(isModuleEnabled("ProblemModule") && ("Technician".equals(utype) || (isMSPLicense() && request.isUserInRole("SDAccountManager"))) && isUserContainsRole("ViewProblems")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/problems?mode=list");
					tabDetails.put("id", "problems");
					tabDetails.put("i18n_key", "sdp.header.problems");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("ChangeModule") && sdpBridge.toAccessChangeModule()) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/Changes.cc");
					tabDetails.put("id", "changes");
					tabDetails.put("i18n_key", "sdp.header.changes");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("Projects") && sdpBridge.isUserAllowedToViewProjectsTab()) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/projects?mode=list");
					tabDetails.put("id", "projects");
					tabDetails.put("i18n_key", "sdp.header.projects");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("ChangeModule") && sdpBridge.toAccessReleaseModule()) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/releases?mode=get");
					tabDetails.put("id", "releases");
					tabDetails.put("i18n_key", "admin.module.releases");
					tabsArray.put(tabDetails);
				}
				// The requester branch passes unless the user is both MSP/SCP and a sales rep.
				if((isModuleEnabled("Solutions") && ("Technician".equals(utype)) && isUserContainsRole("ViewSolutions")) || (isModuleEnabled("Solutions") && "Requester".equals(utype) && sdpBridge.canRequesterAccessSolution() && ((!isMSPOrSCP()) || (!isSalesRepSDUserType())))) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/solutions?mode=list");
					tabDetails.put("id", "solutions");
					tabDetails.put("i18n_key", "sdp.header.solutions");
					tabsArray.put(tabDetails);
				}
				if (isModuleEnabled("Maintenance") && "Technician".equals(utype) && isUserContainsRole("ViewRequestMaintenances")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/maintenances?mode=list");
					tabDetails.put("id", "maintenances");
					tabDetails.put("i18n_key", "common.maintenance");
					tabsArray.put(tabDetails);
				}
				
				// The spaces tab appears only on a helpdesk whose portal short name is "facility".
				if("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled("Space") && isUserContainsRole("ViewSpace")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ui/space?mode=list&module=campus&fromPage=details");
					tabDetails.put("id", "spaces");
					tabDetails.put("i18n_key", "sdp.header.spaces");
					tabsArray.put(tabDetails);
				}
			}
			if (isMSPOrSCP()) {
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/AccountView.do");
					tabDetails.put("id", "accounts");
					tabDetails.put("i18n_key", "sdp.msp.account");
					tabsArray.put(tabDetails);
				}
				if(isSCPLicense()) {
					JSONObject tabDetails = new JSONObject();
					// This "contracts" id is also used by the contracts tab below; on an SCP
					// license both can be added.
					if(request.isUserInRole("ViewBillingContract") && isModuleEnabled("BillingContract")) {
						tabDetails.put("url", "/AccountContract.do?mode=listView");
						tabDetails.put("id", "contracts");
						tabDetails.put("i18n_key", "sdp.header.contracts");
						tabsArray.put(tabDetails);
					}
					if (request.isUserInRole("SDAdmin")) {
						// A fresh object per tab, so entries already put in the array are not
						// overwritten.
						tabDetails = new JSONObject();
						tabDetails.put("url", "/SetUpWizard.do?forwardTo=requester");
						tabDetails.put("id", "contacts");
						tabDetails.put("i18n_key", "scp.header.contacts");
						tabsArray.put(tabDetails);
					}
					if(isModuleEnabled("Product") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProduct")) {
						tabDetails = new JSONObject();
						tabDetails.put("url", "/ProductDef.do");
						tabDetails.put("id", "products");
						tabDetails.put("i18n_key", "sdp.header.newproduct");
						tabsArray.put(tabDetails);
					}
				}
			}
			if(isModuleEnabled("Assets") && isUserContainsRole("ViewInventoryWS")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/InventoryHome.do");
				tabDetails.put("id", "assets");
				tabDetails.put("i18n_key", "sdp.header.inventory");
				tabsArray.put(tabDetails);
			}
			// Remote sessions never get the software, CMDB, purchase or contract tabs, nor the
			// reports tab further down.
			if(!isRemote) {
				if(isAssetBuild() && isModuleEnabled("Assets") && isUserContainsRole("ViewInventoryWS")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/SoftwareHome.do?operation=showhomepage");
					tabDetails.put("id", "software");
					tabDetails.put("i18n_key", "sdp.header.software");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("CMDBModule") && isUserContainsRole("EnableCMDB")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/BusinessView.do?operation=openBusinessView");
					tabDetails.put("id", "cmdb");
					tabDetails.put("i18n_key", "sdp.header.cmdb");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("Purchase") && (isUserContainsRole("ViewPurchaseOrder") || isPurchaseRequestEnabled())) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/PurchaseOrderList.do");
					tabDetails.put("id", "purchase");
					tabDetails.put("i18n_key", "sdp.header.purchase");
					tabsArray.put(tabDetails);
				}
				if(isModuleEnabled("Contracts") && isUserContainsRole("ViewContract")) {
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("url", "/ContractView.do?contractMode=contractListView");
					tabDetails.put("id", "contracts");
					tabDetails.put("i18n_key", "sdp.header.contracts");
					tabsArray.put(tabDetails);
				}			
			}			
			// A site admin gets the admin tab only when getSites returns at least one site for the
			// header.
			if(isUserContainsRole("SDAdmin") || (isUserContainsRole("SDSiteAdmin") && !getSites(null,"ForHeader").isEmpty()) || isUserContainsRole("HelpdeskConfig") || isUserContainsRole("ConfigureSpace") || isUserContainsRole("ReportConfigAdmin")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/app#/admin");
				tabDetails.put("id", "admin");
				tabDetails.put("i18n_key", "sdp.header.admin");
				tabsArray.put(tabDetails);
			}
			// Billing needs MSP/SCP with either the worklog flag or the BillingContract module,
			// and the SDAdmin role on the request.
			if(((isMSPOrSCP() && IS_WORKLOGLISTVIEW_ENABLED)||(isModuleEnabled("BillingContract") && isMSPOrSCP())) && request.isUserInRole("SDAdmin")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/BillingReport.do");
				tabDetails.put("id", "billing");
				tabDetails.put("i18n_key", "sdp.msp.header.billing");
				tabsArray.put(tabDetails);
			}
			if(isMSPOrSCP() && IS_TIMESHEET_ENABLED && ServiceDeskUtil.getInstance().isTechnician() && sdpBridge.isTimesheetEnabled()) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/Timesheet.do");
				tabDetails.put("id", "timesheet");
				tabDetails.put("i18n_key", "msp.header.timesheet");
				tabsArray.put(tabDetails);
			}
			// Maps needs the static flag, the module, the global "Maps"/"Enabled" config and the
			// EnableMaps role together.
			if(isMSPOrSCP()&& IS_MAPS_ENABLED && isModuleEnabled("MapsModule")&&isMapsEnabledInProd&&request.isUserInRole("EnableMaps")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/ViewMap.do");
				tabDetails.put("id", "map");
				tabDetails.put("i18n_key", "sdp.header.maps");
				tabsArray.put(tabDetails);
			}
			if(CustomModuleUtil.isCustomModuleEnabled()) {
				List<SDModuleDetail> customModules = CustomModuleUtil.getWebTabCustomModules();
				for(SDModuleDetail module : customModules) {
					JSONObject tabDetails = new JSONObject();
					// Custom modules use their display name in i18n_key rather than a key, are
					// marked is_dynamic, and get a 50x50 icon URL or JSON null when they have no
					// icon.
					tabDetails.put("url", "/ui/custom_module?module=" + module.getApiPluralName() + "&mode=list");
					tabDetails.put("i18n_key", module.getDisplayPluralName());
					tabDetails.put("id", module.getApiPluralName());
					tabDetails.put("is_dynamic", true);
					tabDetails.put("icon", module.getIcon() != null ? module.getIconURL() + "?res=50x50" : JSONObject.NULL);
					tabsArray.put(tabDetails);
				}
			}
			if (!isRemote && isModuleEnabled("Reports") && isUserContainsRole("ViewReports")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/CustomReportHandler.do");
				tabDetails.put("id", "reports");
				tabDetails.put("i18n_key", "sdp.header.reports");
				tabsArray.put(tabDetails);
			}
			if(isUserContainsRole("SDAdmin")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("url", "/app#/support");
				tabDetails.put("id", "support");
				tabDetails.put("i18n_key", "sdp.header.community");
				tabsArray.put(tabDetails);
			}
			if (utype.equalsIgnoreCase("Requester") && sdpBridge.isMEAppIntegrated("ADSelfService Plus") && sdpBridge.isMEAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ")) {
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("i18n_key", "sdp.admin.adselfservice");
				tabDetails.put("id", "admpssp");
				String appURL = sdpBridge.getMEAppURL("ADSelfService Plus");
				tabDetails.put("url", appURL);
				tabsArray.put(tabDetails);
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
		return tabsArray;
	}

	/**
	 * Returns "<helpdeskId>" plus the file separator for a non-negative helpdesk other than the
	 * default, for example "5/" on Unix for helpdesk 5 with default 1. Otherwise it returns "".
	 */
	public String getPortalBasedPath() {
		return (MDHThreadLocal.getHelpdesk() != null && (MDHThreadLocal.getHelpdesk() >= 0L) && !MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())) ? MDHThreadLocal.getHelpdesk() + File.separator : "";
	}

	// Getting SDAdmin details for ITDesk case
	public ArrayList getSDAdminListForITDesk() throws Exception {
		// Only the user ids (the map keys) are kept, in the map's key order; the values are
		// ignored.
		Map<Long, Long> sdAdminUsersList = MDHUtil.getInstance().getSDAdminList(MDHSettings.getInstance().getDefaultHelpdeskId());
		ArrayList<Long> sdAdminList = new ArrayList<>();
		for (Long userId : sdAdminUsersList.keySet()) {
			sdAdminList.add(userId);
		}
		return sdAdminList;
	}
	
	/**
	 * Only the first matching row is used; null is returned when no zone has this code.
	 */
	public Long getTimeZoneId(String code) throws Exception
    {
    	
    	Long timeZoneId = null;
    	SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
    	sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
        Criteria crit = new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONECODE"), code,0);
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
     	Iterator itr = dataObject.getRows("TimeZoneDefinition");
		if(itr.hasNext()) 
		{
			Row idRow = (Row)itr.next();
			 timeZoneId = (Long) idRow.get("TIMEZONEID");
		}
		
		return timeZoneId;
    }
    
	
	/**
	 * Several zones can share an offset, and only the first row returned is used. Failures are
	 * logged and give null.
	 */
	public Long getTimeZoneId(int offset)
    {
    	Long zoneId=null;
    	try 
    	
    	{
    		SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
    		sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
    		Criteria crit = new Criteria(Column.getColumn("TimeZoneDefinition", "GMTOFFSET"), offset,0);
    		sql.setCriteria(crit);
    		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
    		Iterator itr = dataObject.getRows("TimeZoneDefinition");
    		if(itr.hasNext()) 
    		{
    			Row idRow = (Row)itr.next();
    			zoneId = (Long) idRow.get("TIMEZONEID");
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.INFO,"Exception in calculating zoneId",e);
    	}
    	
    	
    	return zoneId;
    }

	/**
	 * The whole NotificationContent type-to-module table is cached under one key and registered
	 * against that table. It is cached only when rows came back, so an empty table is queried
	 * again on every call.
	 */
	public static String getNotificationModule(String notifType) throws Exception {
		DataObject moduleMapDo = (DataObject)CacheUtil.getFromCache("NOTIFICATION_MODULE_DO");
		if (moduleMapDo == null) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NotificationContent"));
			selectQuery.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			selectQuery.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
			selectQuery.addSelectColumn(Column.getColumn("NotificationContent", "MODULE"));
			moduleMapDo = DataAccessUtil.getInstance().get(selectQuery);
			if (moduleMapDo.containsTable("NotificationContent")) {
				CacheUtil.addToCache("NOTIFICATION_MODULE_DO", moduleMapDo, Arrays.asList(new String[] {"NotificationContent"}));
			}
		}
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0);
		Row r = moduleMapDo.getRow("NotificationContent", criteria);
		return (String) r.get("MODULE");
	}


}
