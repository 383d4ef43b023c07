package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
        private JSONObject getApplicationFontList() throws Exception
    {
        //default font for Roboto, Arial
        String themefont = "Roboto, Arial";
        String RTAfont = "Roboto, Arial";
        String stroedthemefont = CSSUtil.getInstance().getAdminSetFontFamily();
        String storedRTAfont = GlobalConfigUtil.getInstance().getGlobalConfigValue("font-family", "rta");
        DataObject fontdataobject = getFontsObj();
        JSONObject fonts = new JSONObject();
        Iterator iterator = fontdataobject.getRows("Fonts");
        while (iterator.hasNext())
        {
            Row fontGroupRow = (Row) iterator.next();
            // A stored font is used only if it matches a STYLE in the Fonts table. Otherwise the
            // "Roboto, Arial" default is kept.
            if (fontGroupRow.get("STYLE").equals(stroedthemefont))
            {
                themefont = stroedthemefont;
            }
            if (fontGroupRow.get("STYLE").equals(storedRTAfont))
            {
                RTAfont = storedRTAfont;
            }
            JSONObject fontdata = new JSONObject();
            fontdata.put("id", fontGroupRow.get("FONTID")).put("name", fontGroupRow.get("FONTNAME")).put("style", fontGroupRow.get("STYLE")).put("text", fontGroupRow.get("FONTNAME"));
            // Fonts are keyed by the string form of FONTID, e.g. {"3":
            // {"id":3,"name":...,"style":...,"text":...}}.
            fonts.put(fontGroupRow.get("FONTID").toString(), fontdata);
        }
        JSONObject fontlists = new JSONObject();
        fontlists.put("fonts", fonts).put("themefont", themefont).put("RTAfont", RTAfont);
        return fontlists;
    }

    private JSONObject getAllUserPersonalization() throws Exception {

        String userId = (ServiceDeskUtil.getInstance().getUserId()).toString();
        // The personalization is looked up per user ID in the LRU cache and read fresh when
        // absent.
        JSONObject userPersonalizations = (JSONObject) CacheUtil.getFromLRUCache("USER_PERSONALIZE", userId);
        if (userPersonalizations == null) {
            userPersonalizations = PersonalizationUtil.getInstance().readAllUserPersonalization(userId);
        }
       
        if (userPersonalizations.has("userTheme"))
        {

            //Check the fontfamily is there in compelete font list other wise return defaultfont
            JSONObject userthe = (JSONObject) userPersonalizations.getJSONObject("userTheme");
            String perfontfamily = (String) userthe.optString("fontFamily");
            Boolean themefontfamily = false;
           DataObject fontdataobject = getFontsObj();
           JSONObject fonts = new JSONObject();
            Iterator iterator = fontdataobject.getRows("Fonts");
            while (iterator.hasNext())
            {
                 Row fontGroupRow = (Row) iterator.next();
                 if (fontGroupRow.get("STYLE").equals(perfontfamily))
                 {
                     themefontfamily = true;
                 }
            }
            //if the personalized font is not blank and not in the font list, fall back to the default font
            if (themefontfamily == false && !perfontfamily.equals(""))
            {
                 userthe.put("fontFamily", "Roboto, Arial");
                 userPersonalizations.put("userTheme", userthe);
            }
        }
        return userPersonalizations;
    }

	public void setMandateApprovalComments(boolean mandateApprovalComments)	throws Exception {
		// Stored as the string "true" or "false".
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("MandateApprovalComments", "ApprovalAction", Boolean.toString(mandateApprovalComments));
	}

	/**
	 * Returns the organization name, or "NA" if none is found
	 *
	 * @return Organization name
	 * @throws java.lang.Exception
	 */
	public String getOrganizationAddress() throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("SDOrganization");
		// The cached name is tied to the SDOrganization table.
		String orgName = (String) CacheManager.getCacheRepository().getFromCache("ORGNAME", tableName, true);
		if (orgName == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
                        // On postgres, a left join keeps organisations whose ORG_ID has no
                        // SiteDefinition row. On mssql, the same set is selected with a NOT IN
                        // sub-select. Other databases get no filter.
                        if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                            String sdorganisation[] = {"ORG_ID"};
                                String sitedefinition[] = {"SITEID"};
                                Join j2 = new Join("SDOrganization", "SiteDefinition", sdorganisation, sitedefinition, Join.LEFT_JOIN);
                                sql.addJoin(j2);
                                Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL);
                                sql.setCriteria(c);
                        } else if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                            List<DerivedColumn> list = getSiteInformation();
                            Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(0), QueryConstants.NOT_IN);
                            sql.setCriteria(cri);
                        }
			// Ascending ORG_ID makes the first row the lowest ID, and only that first row's NAME
			// is used.
			if (isMSPOrSCP()) {
				sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
			}
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SDOrganization")) {
				Iterator it = dObject.getRows("SDOrganization");
				if (it.hasNext()) {
					Row userRow = (Row) it.next();
					orgName = (String) userRow.get("NAME");
					CacheManager.getCacheRepository().addToCache("ORGNAME", orgName, tableName);
				}
			}
			// "NA" is never cached, so every call without a name queries again.
			if (orgName == null) {
				orgName = "NA";
			}
		}
		return orgName;
	}

    /**
     * This Method Implemented for SQLServer DB.
     */
    private List<DerivedColumn> getSiteInformation() throws Exception {
        // A one-element list: a sub-select of every SiteDefinition SITEID, used as the NOT IN
        // operand.
        List<DerivedColumn> list = new ArrayList();
        SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq1.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        list.add(new DerivedColumn("SITEID", sq1));
        return list;
    }

	public boolean isMandateApprovalComments() throws Exception {
		return getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "MandateApprovalComments");
	}

	public boolean isURLAllowed(String url) {
		boolean isAllowedUrl = false;
		try {
			String origin = null;
			String urlPath = new URL(url).getPath();
			int urlPathLength = urlPath.length();
			if (urlPathLength > 1) {
				origin = url.substring(0, url.indexOf(urlPath));
			} else {
				origin = url.substring(0, (url.length() - urlPathLength));
			}
			String[] allowedUrls = CommonUtil.getInstance().readFile(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "allowed_origins.txt").split("\n");
			if (allowedUrls != null) {
				for (int index = allowedUrls.length - 1; index >= 0; index--) {
					if (allowedUrls[index].endsWith("/")) {
						allowedUrls[index] = allowedUrls[index].substring(0, allowedUrls[index].length() - 1);
					}
					if (allowedUrls[index].equals(origin)) {
						isAllowedUrl = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAllowedUrl;
	}

	/**
	 * Returns the MSP user type of the currently logged-in user if MSP license, the user type otherwise
	 *
	 * @return User Type
	 * @throws java.lang.Exception
	 */
	public String getMSPUserType() throws Exception {
		if (isMSPLicense()) {
			return getMSPUserType(getUserId());
		}
		return getUserType();
	}

	/**
	 * Returns SDAccountManager for account managers under an MSP license, the user type otherwise
	 *
	 */
	public String getMSPUserType(Long userId) throws Exception {
		// The account-manager role counts only under an MSP license. Otherwise the plain user type
		// is returned.
		if (isMSPLicense() && isUserContainsRole("SDAccountManager", userId)) {
			return "SDAccountManager";
		}
		return getUserType(userId);
	}

	public DerivedColumn getAllReferSiteToParentSiteDC(Long siteId, Integer configID) throws Exception {
		SelectQuery sq = getPureReferedSitesSelectQueryWithoutColumns(configID);
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
		// A positive or null siteId restricts to sites referring to it. Zero or a negative value
		// adds no filter, so every referring site is returned.
		if (siteId != null && (siteId <= 0)) {
			// do nothing
		} else {
			// Any criteria already set by the base query are kept and ANDed with the site filter.
			Criteria crit = sq.getCriteria();
			if (crit != null) {
				crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, QueryConstants.EQUAL));
			} else {
				crit = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, QueryConstants.EQUAL);
			}
			sq.setCriteria(crit);
		}

		DerivedColumn dc = new DerivedColumn("SITEID", sq);
		return dc;
	}

	public void checkGlobalConfigOldAndNewBuildNumber() {
		Boolean isBuildNumberSame = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
			Row row = dob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "OLD_BUILD_NO", QueryConstants.EQUAL));
			if (row != null) {
				String oldBuildNum = (String) row.get("PARAMVALUE");
				if (oldBuildNum != null) {
					row = dob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NEW_BUILD_NO", QueryConstants.EQUAL));
					if (row != null) {
						String newBuildNum = (String) row.get("PARAMVALUE");
						// Equal old and new build numbers are read as a failed previous upgrade.
						if (oldBuildNum.equals(newBuildNum)) //Previous Upgrade Failed
						{
							isBuildNumberSame = true;
							logger.log(Level.INFO, "Shutting down");
							logger.log(Level.SEVERE, "Error: Previous Upgrade Failed");
							logger.log(Level.SEVERE, "S H U T D O W N CALLED: Previous Upgrade Failed and hence stopping Server");
							populateStartupFailure("SERVER SHUTDOWN - Previous Upgrade Failed and hence stopping the application");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error while checking globalconfig build number");
		}
		// The shutdown and throw sit outside the try, so the catch cannot swallow them. A failed
		// lookup is only logged and startup continues.
		if (isBuildNumberSame == true) {
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}
	}

	public void checkForBuildNumberMisMatch() {
		boolean isLatest = false;
		try {
			// If the build check throws, isLatest stays false and the server is shut down as for a
			// mismatch.
			isLatest = isLatestBuild();
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while getting build number." + exp.getMessage());
		}
		if (isLatest == false) {
			logger.log(Level.SEVERE, "Error: The build number in GlobalConfig and build xml does not match!!!");
			logger.log(Level.SEVERE, "S H U T D O W N CALLED: The build number in GlobalConfig and build xml does not match!!!");
			// A failure to write the startup-failure file does not stop the shutdown.
			try {
				populateStartupFailure("SERVER SHUTDOWN - The build number in GlobalConfig and build xml does not match");
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.INFO, "Error while writing startupfailure file");
			}
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}
	}

	public DataObject getServiceCIDO() throws Exception {
		// Holds only SERVICEID and CIID. The cache entry is tied to ServiceDefinition.
		DataObject serviceCIDO = (DataObject) CacheUtil.getFromCache("SERVICE_CI_DO");
		if (serviceCIDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
			sql.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
			serviceCIDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("SERVICE_CI_DO", serviceCIDO, Collections.singletonList("ServiceDefinition"));
		}
		return serviceCIDO;
	}

	public ArrayList<Long> getServiceIDsForCIs(ArrayList ciIdList) throws Exception {
		DataObject serviceCIDO = getServiceCIDO();
		// Filters the cached rows in memory. The order follows the rows, and a service linked to
		// several matching CIs can appear more than once.
		Iterator vals = serviceCIDO.getRows("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "CIID"), ciIdList.toArray(), QueryConstants.IN));
		ArrayList<Long> serviceIds = new ArrayList();
		while (vals.hasNext()) {
			Row row = (Row) vals.next();
			serviceIds.add((Long) row.get("SERVICEID"));
		}
		return serviceIds;
	}

	public ArrayList<Long> getCIIDsForServices(ArrayList serviceIdList) throws Exception {
		DataObject serviceCIDO = getServiceCIDO();
		// Same in-memory filter as above, mapping services to their CIs.
		Iterator vals = serviceCIDO.getRows("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIdList.toArray(), QueryConstants.IN));
		ArrayList<Long> ciIds = new ArrayList();
		while (vals.hasNext()) {
			Row row = (Row) vals.next();
			ciIds.add((Long) row.get("CIID"));
		}
		return ciIds;
	}

	public Long getSiteOfDepartment(Long deptID) throws Exception {
		return DepartmentApiUtil.getInstance().getSite(deptID);
	}

	public JSONArray getSiteHolidays(Long siteId, Long userID) {
		JSONArray siteHolidays = new JSONArray();
		JSONArray holidays = new JSONArray();
		try {
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("value", siteId);
			search_criteria.put("condition", "is");
			search_criteria.put("field", "site");

			JSONObject list_info = new JSONObject();
			list_info.put("search_criteria", search_criteria);

			JSONObject input_data = new JSONObject();
			input_data.put("list_info", list_info);

			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("holiday", null, EntityOperation.GET, input_data, null, null, null, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, userID, Boolean.valueOf(false), null, Boolean.valueOf(false));
			JSONArray entityObj = (JSONArray) apiRequest.result.getResultJSON(EntityOperation.GET).get("holidays");
			// Each result entry carries its own nested "holidays" array. These are flattened into
			// one list before conversion.
			for (int i = 0, entityObjLength = entityObj.length(); i < entityObjLength; i++) {
				JSONObject site_Holidays = (JSONObject) entityObj.get(i);
				JSONArray holidaysArray = (JSONArray) site_Holidays.get("holidays");
				for (int j = 0; j < holidaysArray.length(); j++) {
					siteHolidays.put((JSONObject) holidaysArray.get(j));
				}
			}
			if (siteHolidays.length() != 0) {
				for (int k = 0, siteHolidaysLength = siteHolidays.length(); k < siteHolidaysLength; k++) {
					JSONObject holidayObject = (JSONObject) siteHolidays.get(k);
					JSONObject holiday_date = (JSONObject) holidayObject.get("holiday_date");
					// The date is formatted as a calendar day in the user's time zone, then parsed
					// back in the JVM default zone. The result is midnight of that day on the
					// server. For example, 23:30 UTC on the 4th, seen by a UTC+2 user, becomes
					// midnight of the 5th.
					Long date = Long.parseLong(holiday_date.get("value").toString());
					JSONObject holiday = new JSONObject();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					String dateFormat = ServiceDeskUtil.getInstance().getDatePersonalized(date, "yyyy-MM-dd", userID);
					date = format.parse(dateFormat.toString()).getTime();
					holiday.put("holiday_date", date);
					holiday.put("description", holidayObject.get("description"));
					holiday.put("isrecurring", holidayObject.get("isrecurring"));
					holidays.put(holiday);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holidays;
	}

	public JSONArray getSiteOperationalHours(Long siteId) {
		ArrayList<String> weekdays = new ArrayList<>(Arrays.asList("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"));
		JSONArray days = new JSONArray();
		try {
			// The bridge is loaded by class name at run time.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			HashMap siteOperationalHours = sdpBridge.getOperData(siteId);
			// Days are emitted Sunday first. If a day is missing from the map, the exception ends
			// the loop and only the days before it are returned.
			for (int i = 0, weekdaysLength = weekdays.size(); i < weekdaysLength; i++) {
				JSONObject day = new JSONObject();
				day.put("weekday", weekdays.get(i));
				HashMap weekday = (HashMap) siteOperationalHours.get(weekdays.get(i));
				day.put("is_working", weekday.get("ISWORKING"));
				days.put(day);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return days;
	}

	public static String getDatePersonalized(Long millisecond, String format, Long userID) {
		DateFormat formatter = new SimpleDateFormat(format);
		String timeZone = null;
		try {
			// If the time zone lookup fails or returns null, the JVM default zone is used. An
			// unknown zone ID formats as GMT.
			timeZone = ResourcesUtil.getInstance().getUserTimeZone(userID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (timeZone != null) {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			formatter.setTimeZone(tz);
		}
		
		return formatter.format(new Date(millisecond));
	}

	public Iterator getAvailableDateFormat() throws Exception {
		Criteria crit = null;
		// Only a rebranded setup limits the rows to its allowed date formats.
		if(RebrandUtil.getInstance().isRebrand()){
			crit = new Criteria(Column.getColumn("DefaultDateFormat", "DATE_FORMAT"), RebrandUtil.getInstance().getAllowedDateFormats(), QueryConstants.IN);
		}
		DataObject daob = DataAccessUtil.getInstance().get("DefaultDateFormat", crit);
		Iterator dateIter = daob.getRows("DefaultDateFormat");
		return dateIter;
	}
	public Iterator getAvailableTimeFormat() throws Exception {
		Criteria crit = null;
		// Only a rebranded setup limits the rows to its allowed time formats.
		if(RebrandUtil.getInstance().isRebrand()){
			crit = new Criteria(Column.getColumn("DefaultTimeFormat", "TIME_FORMAT"), RebrandUtil.getInstance().getAllowedTimeFormats(), QueryConstants.IN);
		}
		DataObject daob = DataAccessUtil.getInstance().get("DefaultTimeFormat", crit);
		Iterator timeIter = daob.getRows("DefaultTimeFormat");
		return timeIter;
	}

	public static HashMap getUDFTypesDisplayNameMap() throws Exception {
		HashMap completeTypes = new HashMap();
		completeTypes.put("Single Line", "sline");
		completeTypes.put("Multi Line", "mline");
		completeTypes.put("Pick List", "pick");
		// Radio and Pick List share the "pick" type. Keys are display names.
		completeTypes.put("Radio", "pick");
		completeTypes.put("MultiSelect", "multiselect");
		completeTypes.put("Decimal", "decimal");
		completeTypes.put("Date/Time", "date");
		completeTypes.put("Numeric", "long");
		return completeTypes;
	}

	private static Map getParamMapForAudit(String module, Long entityId, String operation, boolean captureFullJsonValue) throws Exception {
		Map parameterMap = new HashMap();
		parameterMap.put("module", module);
		parameterMap.put("entityId", entityId);
		parameterMap.put("operation", operation);
		parameterMap.put("captureFullJsonValue", captureFullJsonValue);
		return parameterMap;
	}

public HashMap<Long, String> getAvailableCountry() throws Exception {
        DataObject countryDO;
        ArrayList tblName = new ArrayList();
        HashMap<Long, String> countryMap = null;
        tblName.add("CountryDefinition");
        countryMap = (HashMap<Long, String>) CacheUtil.getFromCache("COUNTRYDEFINITION_MAP");
        if (countryMap == null) {
            logger.log(Level.FINE, "Cached value for COUNTRYDEFINITION is null, extracting data from db");
            countryMap = new HashMap<Long, String>();
            countryDO = ResourcesUtil.getInstance().get("CountryDefinition", (Criteria) null);
            // An empty table is not cached, so each call queries it again.
            if (countryDO != null && !countryDO.isEmpty()) {
                Iterator countryIter = countryDO.getRows("CountryDefinition");
                while (countryIter.hasNext()) {
                    Row countryRow = (Row) countryIter.next();
                    countryMap.put((Long) countryRow.get("COUNTRY_ID"), (String) countryRow.get("NAME"));
                }
                CacheUtil.addToCache("COUNTRYDEFINITION_MAP", countryMap, tblName);
            }
        }
        return countryMap;
    }
 
    public HashMap<Long, String> getAvailableStateforUS() throws Exception {
       DataObject stateDO;
        ArrayList tblName = new ArrayList();
        HashMap<Long, String> stateMap = null;
        tblName.add("StateDefinition");
        stateMap = (HashMap<Long, String>) CacheUtil.getFromCache("STATEDEFINITION_MAP");
        if (stateMap == null) {
            logger.log(Level.FINE, "Cached value for STATEDEFINITION is null, extracting data from db");
            stateMap = new HashMap<Long, String>();
            stateDO = ResourcesUtil.getInstance().get("StateDefinition", (Criteria) null);
            Iterator stateIter = stateDO.getRows("StateDefinition");
            while (stateIter.hasNext()) {
                Row stateRow = (Row) stateIter.next();
                stateMap.put((Long) stateRow.get("STATE_ID"), (String) stateRow.get("NAME"));
            }
            // Unlike the country map, this is cached even when empty.
            CacheUtil.addToCache("STATEDEFINITION_MAP", stateMap, tblName);
        }
        return stateMap;
    }
	}
