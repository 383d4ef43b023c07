package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.ImplAssistUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class
			.getName());
	public static long descsize = 0;
	public static long convnotifsize = 0;

	private Long siteId = null;

	public JSONObject getSDPObject(HttpServletRequest request) {
		JSONObject jsonObj = new JSONObject();
		try {
			String timeZoneCode =null;
			try {
				// The finished object is cached on the request, so later calls in the same request
				// return it without rebuilding. It is stored even after a failure, so the partial
				// object is reused too.
				if(request.getAttribute("sdp_user_obj")!=null){
					jsonObj = (JSONObject)request.getAttribute("sdp_user_obj");
					return jsonObj;
				}
				HttpSession session = request.getSession();
				Long userID = (Long)session.getAttribute("userID");
				if(userID==null){
					userID = getInstance().getUserId();
				}
			    String loginName = (String)session.getAttribute("loginName");
			    String userName = getUserNameFromCache(userID);
			    String DomainName = getInstance().getDomainNameForUserId(userID);
			    List<String> roleList = new ArrayList<String>();
				roleList.addAll(getRolesForUser());
			    Long accountID = (Long)session.getAttribute("accountID");
				String sdpUserType = getUserType(userID);
				String isReqViewPageOpened="false";
				if(session.getAttribute("isReqViewPageOpened")!=null){
					isReqViewPageOpened="true";
				}
				if(isServiceDeskBuild()){
				    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
				    String projectRole = sdpBridge.getUserDefaultProjectRoleString(userID);
				    if(! "-".equals(projectRole)){
				    	roleList.add(projectRole);
				    }

				    JSONArray toursArray = new JSONArray();
				    toursArray = sdpBridge.getUserToursToLoad(userID);
					jsonObj.put("TOURS_TOLOAD", toursArray);

					if(!MDHThreadLocal.isESMDirectory() && sdpBridge.isSDPChatEnabled()) {
						JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userID);
						Integer chatCount = chatCountObj.getInt("count");
						if(chatCount > 0) {
							jsonObj.put("MISSED_CHAT_COUNT", chatCount);
						}
					}
					Long deptID = getInstance().getUserDeptID(userID);
					// This also sets the instance field siteId as a side effect. It stays null
					// when the user has no department.
					siteId = deptID!=null?getSiteOfDepartment(deptID):null;
					Long referedSite = getInstance().getReferedSiteID(siteId, 1);
				    jsonObj.put("holidays", getSiteHolidays(referedSite,userID));
				    jsonObj.put("operationalHours", getSiteOperationalHours(referedSite));
					jsonObj.put("pending_approvals_count" , MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(userID , "my_pending_approvals"));
												
					
					if(!MDHThreadLocal.isESMDirectory()){
						if("Requester".equalsIgnoreCase(sdpUserType)) {
							boolean isOperational = sdpBridge.isOperationalTime(System.currentTimeMillis(), siteId, true);
							jsonObj.put("isOperational", isOperational);
						}
					}
				}
				String loggedInUserEmail = getUserEMailID(userID);
				jsonObj.put("LOGGEDIN_USERID", userID);
				jsonObj.put("USERNAME", userName);
				jsonObj.put("DOMAINNAME", DomainName);
				jsonObj.put("USERTYPE", sdpUserType);
				jsonObj.put("LOGINNAME", loginName);
				jsonObj.put("EMAILID", loggedInUserEmail);
				jsonObj.put("ROLES", roleList);
				jsonObj.put("ACCOUNT_ID",accountID);
				jsonObj.put("SYSTEM_USERID",getInstance().getSystemUser());
				jsonObj.put("KB_SHORTCUTS", getKbStatusForUser());
				jsonObj.put("IS_REQ_PAGE_OPENED",isReqViewPageOpened );
				try{
					jsonObj.put("CLIENT_CONF", getAllUserPersonalization());
				}catch (Exception e) {
					logger.log(Level.INFO,"Error ignored while getting client configurations {0}",e.getMessage());
				}
				if("Technician".equals(sdpUserType)){
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
					 jsonObj.put("IS_TECH_ONLINE",sdpBridge.isTechnicianOnline(userID,"Technician"));
				}
				timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userID);
			}
			catch (Exception e) {
				logger.log(Level.INFO,"Error ignored when setting user details in json {0}, non-loggedin user",e.getMessage());
			}
			// The stored zone may be missing or the literal string "null". Both mean the server's
			// default zone is used.
			if (timeZoneCode==null || "null".equals(timeZoneCode)) {
				TimeZone defaultTime = TimeZone.getDefault();
				timeZoneCode = defaultTime.getID();
			}
			boolean isRTLEnabled = I18NUtil.getInstance().isRTLEnabled();
			Locale loc = ResourcesUtil.getInstance().getLocale(request);
			String direction = "LTR";
			// RTL needs the setting to be on and a locale string containing "ar" or "iw". Any
			// other locale stays LTR even when RTL is enabled.
			if(isRTLEnabled && (loc.toString().indexOf("ar") > -1 || loc.toString().indexOf("iw") > -1))
			{
				direction = "RTL";
			}
			TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
			TimeZone defaultZone=TimeZone.getDefault();
			// These are millisecond offsets taken at the current instant, so they include daylight
			// saving. For example, a zone at UTC+5:30 gives 19800000.
			Integer offset = stm.getOffset(System.currentTimeMillis());
			Integer serverOffset = defaultZone.getOffset(System.currentTimeMillis());
			jsonObj.put("DIRECTION", direction);
			jsonObj.put("LOCALE",loc.toString());
			jsonObj.put("USERTIMEZONECODE", timeZoneCode);
			jsonObj.put("isDSTTimezone", stm.useDaylightTime());
			jsonObj.put("OFFSET",offset);
			jsonObj.put("SERVER_OFFSET",serverOffset);
			jsonObj.put("date_format",getDateFormatForUser(getInstance().getUserId()));
			jsonObj.put("time_format",getTimeFormatForUser(getInstance().getUserId()));
			WhatsNewUtil wnUtil = WhatsNewUtil.getInstance();
			HttpSession session = request.getSession();
			// The portal check runs once per session. After that the value kept in the session is
			// reused.
			if(session.getAttribute("IS_USER_TECH_INANYPORTAL")==null){
				Long userId = getUserId();
				Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
				session.setAttribute("IS_USER_TECH_INANYPORTAL",wnUtil.checkForUserRolesinESM(null,userId,"",portals,true));
			}
			Boolean istechinanyportal = (Boolean)session.getAttribute("IS_USER_TECH_INANYPORTAL");

			jsonObj.put("IS_USER_TECH_INANYPORTAL",istechinanyportal );
			// TOURS_TOLOAD is only put in a service desk build after the user block succeeds. If
			// it is absent, getJSONArray throws and the outer catch skips the remaining keys.
			if(istechinanyportal && wnUtil.isWhatsNewTourRequired( getUserId() ) && isServiceDeskBuild()){
				jsonObj.getJSONArray("TOURS_TOLOAD").put("WHATS_NEW");
			}
			if(isServiceDeskBuild()){
				jsonObj.put("has_impl_tour", ImplAssistUtil.getInstance().checkIfImplTourisConfigured()!=null);
				jsonObj.put("whatsnew_latest", WhatsNewUtil.getWhatsNewLatestVersion());
				jsonObj.put("whatsnew_tours", wnUtil.getToursToDisplay());
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Error ignored when setting user details in json {0}",e.getMessage());
		}
		request.setAttribute("sdp_user_obj", jsonObj);
		return jsonObj;
	}
	public void modifyFieldAndFormRulesForRemoveFields(String module,Long serviceCategoryId,ArrayList fieldIds){
		try{
		// An empty list skips loading the bridge class.
		if(fieldIds.size() != 0){
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)(Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
			sdpBridge.updateRulesForRemovedFields(module, serviceCategoryId, fieldIds);
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If no row matches, 0L is returned, not null, and the miss is logged. If several rows match,
	 * only the first is used.
	 */
	public Long getIDFromParentTable(String parentTable,String parentStringColumn,String parentBigIntColumn,String criteriaString) throws Exception{
		SelectQuery query = new SelectQueryImpl(new Table(parentTable));
		query.addSelectColumn(new Column(parentTable,parentBigIntColumn));
		Criteria cr = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, 2);
		query.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Long nameNo = 0L;
		if(dObj.containsTable(parentTable)) {
			Row r = dObj.getFirstRow(parentTable);
			nameNo = (Long) r.get(parentBigIntColumn);
		}
		else {
			logger.log(Level.SEVERE,"Data not found for :"+parentTable+"."+parentStringColumn+"for value "+criteriaString);
		}
		return nameNo;
	}

	public static ArrayList getAllViewConfigurationIdsIncludingPersonalized(String viewName) throws Exception {
		viewName = MDHSettings.getInstance().getPortalViewName(viewName);
		ArrayList<Long> ids= new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(new Table("ViewConfiguration"));
		query.addSelectColumn(new Column("ViewConfiguration","VIEWNAME_NO"));
		// This matches the exact name (comparator 0) or the "_PERSVIEW*" pattern (comparator 2),
		// so personalized copies are returned as well.
		Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, 0);
		cr = cr.or(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName+"_PERSVIEW*", 2));
		query.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Iterator it = dObj.getRows("ViewConfiguration");
		while(it.hasNext()) {
			Row r = (Row)it.next();
			ids.add((Long)r.get("VIEWNAME_NO"));
		}
		return ids;
	}

	public static HashMap getAllViewConfigurationMapIncludingPersonalized(String viewName) throws Exception {
	    HashMap<Long, String> idNameMap = new HashMap<Long, String>();
	    SelectQuery query = new SelectQueryImpl(new Table("ViewConfiguration"));
	    query.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
	    query.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME"));
	    // Here viewName is used as given. The portal mapping applied in
	    // getAllViewConfigurationIdsIncludingPersonalized is not applied.
	    Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, 0);
	    cr = cr.or(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName + "_PERSVIEW*", 2));
	    query.setCriteria(cr);
	    DataObject dObj = DataAccessUtil.getInstance().get(query);
	    Iterator it = dObj.getRows("ViewConfiguration");
	    while (it.hasNext()) {
	        Row r = (Row) it.next();
	        idNameMap.put((Long) r.get("VIEWNAME_NO"), (String) r.get("VIEWNAME"));
	    }
	    return idNameMap;
	}
	public  ArrayList getAllColumnConfigListIdsIncludingPersonalized(String vName) throws Exception {
		ArrayList<Long> ids= new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(new Table("ACColumnConfigurationList"));
		query.addSelectColumn(new Column("ACColumnConfigurationList","NAME_NO"));
		Criteria cr = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), vName, 0);
		cr = cr.or(Column.getColumn("ACColumnConfigurationList", "NAME"), vName+"_PERSVIEW*", 2);
		query.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Iterator it = dObj.getRows("ACColumnConfigurationList");
		while(it.hasNext()) {
			Row r = (Row)it.next();
			ids.add((Long)r.get("NAME_NO"));
		}
		return ids;
	}

	public  Long getColumnConfigListId(String configListName) throws Exception {
		// If no row matches, 0 is returned, not null.
		Long columnConfigId =  0l;
		DataObject columnConfigDO = DataAccessUtil.getInstance().get("ACColumnConfigurationList",new Criteria(Column.getColumn("ACColumnConfigurationList","NAME"),configListName, 2));
		if(columnConfigDO.containsTable("ACColumnConfigurationList")){
			Row r = columnConfigDO.getFirstRow("ACColumnConfigurationList");
			columnConfigId = (Long)r.get("NAME_NO");
		}
		return columnConfigId;
	}

	public String getColumnConfigListName(Long colConfigListId) throws Exception {
		String colConfListName = (String) CacheUtil.getFromCache("COLUMN_CONFIGURATION_LIST_NAME", colConfigListId);
		if(colConfListName == null){
			ArrayList tableName = new ArrayList();
			tableName.add("ACColumnConfigurationList");
			DataObject columnConfigDO = DataAccessUtil.getInstance().get("ACColumnConfigurationList",new Criteria(Column.getColumn("ACColumnConfigurationList","NAME_NO"),colConfigListId, 0));
		    if(columnConfigDO.containsTable("ACColumnConfigurationList")) {
		        Row r = columnConfigDO.getFirstRow("ACColumnConfigurationList");
		        colConfListName = (String) r.get("NAME");
		    }
		    else
			    logger.log(Level.SEVERE, "Data not found for ACColumnConfiguration.NAME_NO - " + colConfigListId);
			// The name is stored even when the lookup found nothing, so the value cached for that
			// id is null.
			CacheUtil.addToCache("COLUMN_CONFIGURATION_LIST_NAME",colConfigListId,colConfListName,tableName);
		}
		return colConfListName;
	}

	public Long getSiteId(String siteName) throws Exception{
		SelectQueryImpl queryObj=new SelectQueryImpl(Table.getTable("SiteDefinition"));
		queryObj.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		String[] siteId = {"SITEID"};
		String[] orgId = {"ORG_ID"};
	    Join join=new Join("SiteDefinition","SDOrganization",siteId,orgId,1);
		queryObj.addJoin(join);
		// The organization name is matched case-insensitively. The method returns null when no
		// site matches.
		queryObj.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"),siteName, 0, false));
		DataObject siteDO =DataAccessUtil.getInstance().get(queryObj);
		if(siteDO.containsTable("SiteDefinition")){
			 Row siteRow = siteDO.getFirstRow("SiteDefinition");
			 return (Long)siteRow.get("SITEID");
		}
		return null;
	}
	public Long getSystemUser() throws Exception {
		return (MDHUsers.getInstance().getSystemUser());
	}
	public Long getZiaBotUser() throws Exception {
		return (MDHUsers.getInstance().getZiaBotUser());
	}
	public long getDescriptionSize() throws Exception
    {
		// A value of 0 means not loaded yet. The size is read once into a static field shared by
		// all instances.
		if(descsize==0)
        {
               // The default is 7 * 1024 = 7168. It is used only when reading or parsing the
               // config throws.
               long defDescSize = 7*1024l;
               String paramName = new String();
               // If the database is neither mssql nor postgres, paramName stays empty. In that
               // case no row is expected, descsize stays 0, and the lookup repeats on every call.
               if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
    		   {
            	   paramName = "DESCPSIZE_MSSQL";
            	}
    		   else if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
    		   {
    			   paramName = "DESCPSIZE_PGSQL";
    		   }
               try{
                     DataObject globalConfig = getGlobalConfigCache();
                     Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),paramName,0);
                     Row descsizerow = globalConfig.getRow("GlobalConfig",crit);
                     if(descsizerow!=null){
                    	 // A non-numeric PARAMVALUE throws here and falls back to the default. A
                    	 // stored "0" causes the value to be re-read on each call.
                    	 descsize = new Long((String)descsizerow.get("PARAMVALUE"));
                     }
               }
               catch(Exception e){
                    logger.log(Level.FINE,"Exception in reading GlobalConfig for Description size");
                    e.printStackTrace();
                    descsize=defDescSize;
               }
        }
        return descsize;
    }

	public long getConvNotifDesecriptionSize() throws Exception
    {
        // This uses the same lazy static caching and 7168 fallback as getDescriptionSize, with
        // separate parameter names.
        if(convnotifsize==0)
        {
               long defDescSize = 7*1024l;
               String paramName = new String();
               if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
    		   {
            	   paramName = "CONVNOTIFDESCSIZE_MSSQL";
            	}
    		   else if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
    		   {
    			   paramName = "CONVNOTIFDESCSIZE_PGSQL";
    		   }
               try{
                     DataObject globalConfig = getGlobalConfigCache();
                     Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),paramName,0);
                     Row convsizerow = globalConfig.getRow("GlobalConfig",crit);
                     if(convsizerow!=null){
                    	 convnotifsize = new Long((String)convsizerow.get("PARAMVALUE"));
                     }
               }
               catch(Exception e){
                    logger.log(Level.FINE,"Exception in reading GlobalConfig for Conversation size");
                    e.printStackTrace();
                    convnotifsize=defDescSize;
               }
        }
        return convnotifsize;
    }

    public List<String> getUserSearchOptions() throws Exception
    {
        Criteria gcCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UserSearchOptions", 2, false);
        DataObject gcDO = getGlobalConfigCache();
        String[] options = gcDO.getValue("GlobalConfig", "PARAMVALUE", gcCriteria).toString().split(",");
        LinkedHashSet<String> tempSet = new LinkedHashSet<String>();
        // "name" is always added first. The LinkedHashSet keeps the configured order and drops
        // duplicates.
        tempSet.add("name");
        for (String s : options) {
			// Only these known keys are kept. "account.name" is kept only for MSP or SCP. Any
			// other configured value is ignored.
			if (s.equals("name") || s.equals("employee_id") || s.equals("login_name") || s.equals("email_id") || 
				(isMSPOrSCP() && s.equals("account.name")) ) {
				tempSet.add(s);
			}
		}
        return new ArrayList<String>(tempSet);
    }

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception
    {
        Object object =null;
        // Category and parameter are compared case-insensitively against the cached GlobalConfig,
        // not the database. Returns null when no row matches.
        Criteria crit = new Criteria( new Column("GlobalConfig","CATEGORY"),category,2,false );
        crit = crit.and( new Criteria( new Column("GlobalConfig","PARAMETER"),parameter,2,false ) );

        DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        
        Row row = dObj.getRow("GlobalConfig",crit);
        if(row != null)
        {
            object = row.get("PARAMVALUE");
        }
        return object;
    }

	public int getNumberOfDecimalPointsAllowed(){
		try {
			// The configured value is clamped to 2..6. For example, "1" gives 2 and "9" gives 6. A
			// missing or non-numeric value gives 2.
			int numDecPoints = Integer.valueOf( (String)getGlobalConfigParamValue("Decimal_Additional_Field", "MAX_ALLOWED_DECIMAL_POINTS"));
			if(numDecPoints < 2){
				return 2;
			}else if(numDecPoints > 6){
				return 6;
			}
			else
				return numDecPoints;

		} catch (Exception ex) {
			return 2;
		}
	}

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter){
        boolean booleanValue = false;
        try {
            Object object = getGlobalConfigParamValue(category, parameter);
            if(object != null){
                // Boolean.valueOf gives true only for "true" in any case. Other text, a missing
                // row, or an error gives false.
                booleanValue = Boolean.valueOf(object.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching GlobalConfig entry for category"+ category + ":::: parameter"+parameter,ex);
        }
        return booleanValue;
    }

    public boolean isZohoAssistEnabled()
	{
		// A license that is neither MSP nor SCP returns false. MSP returns true without reading
		// the license file. Only SCP goes on to the license check.
		if( !isMSPLicense() && !isSCPLicense()) {
			return false;
		}
		if(ServiceDeskUtil.isMSPLicense()){
			return true;
		}
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
			// Without an MDH license inside the ESM directory, the helpdesk id is cleared while
			// the license is read. The finally block restores the caller's id on every path.
			if(!MDHLicense.getInstance().isMDHLicense() && MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.setHelpdeskId(null);
			}
			Wield w = ResourcesUtil.getInstance().getWield();
			String licenseType = w.getUserType();
			if(licenseType==null)
			{
				return false;
			}
			// fetch ZohoAssist key from  the map
			ConcurrentHashMap licenseProps = getLicenseProperties();
			boolean isZohoAssistEnabled = Boolean.valueOf( (String) licenseProps.get("ZohoAssist"));
			logger.log(Level.FINE, "ZohoAssist is "+isZohoAssistEnabled);
			// "T" returns true whatever the ZohoAssist property says. "R" also needs that property
			// to be "true".
			if(licenseType.equals("T"))
			{
				return true;
			}
			else if(licenseType.equals("R") && isZohoAssistEnabled)
			{
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception grp)
		{
			logger.log(Level.SEVERE,"Exception while checking Zoho Assist license. Setting zoho assist False",grp);
			return false;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		}
	}

	public boolean isCTIEnabled()
	{
		// A non-SCP license whose type contains "Enterprise" returns true before any thread-local
		// change. Everything else goes through the license check below.
		if( !isSCPLicense() && getLicenseType().contains("Enterprise")) {
			return true;
		}
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
			if(!MDHLicense.getInstance().isMDHLicense() && MDHThreadLocal.isESMDirectory()) {
				MDHThreadLocal.setHelpdeskId(null);
			}
			Wield w = ResourcesUtil.getInstance().getWield();
			String licenseType = w.getUserType();
			if(licenseType==null)
			{
				return false;
			}
			// fetch CTI key from the map
			ConcurrentHashMap licenseProps = getLicenseProperties();
			boolean isCTIEnabled = Boolean.valueOf( (String) licenseProps.get("CTI"));
			logger.log(Level.FINE, "CTI is "+isCTIEnabled);
			// As in isZohoAssistEnabled, "T" returns true outright and "R" needs the CTI property
			// to be "true".
			if(licenseType.equals("T"))
			{
				return true;
			}
			else if(licenseType.equals("R") && isCTIEnabled)
			{
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception grp)
		{
			logger.log(Level.SEVERE,"Exception while checking cti license. Setting cti False",grp);
			return false;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		}
	}
	
}
