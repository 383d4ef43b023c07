package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RecentItems;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class ServiceDeskUtil {

	private static ServiceDeskUtil serviceDeskUtil = null;
	private boolean isRemoteServer = false;
	public static boolean iS_SERVICE_STARTED = false;
	private DBUtilities dbUtils = null;
	private static DataAccessUtil dataAccess = null;
    private static Logger logger= Logger.getLogger(ServiceDeskUtil.class.getName());
    
	public static boolean isPropModified = false;
	private static String userPrefNullValue = "NULL_VALUE";
	
	public static final int ERROR = 1;
	public static final int INFO = 2;
	public static final int WARNING = 3;

	public static final int ADD = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;
	public static final int UNKNOWNACTION = 4;
	public static final int VISIBLE = 5;
	public static final int HIDE = 6;
	public static final int TRIGGER = 7;

    public static final int ADMP_NEWUI_BUILD_NUMBER=7230;
	private static Properties uiConfProp=new Properties();
	public static boolean isIT360=false;
	public static String it360HomeUrl="";
	public static HashMap<Long, String> userTabMap = new HashMap<Long, String>();
	private static Map<Long, RecentItems> userRecentItems = new ConcurrentHashMap<Long, RecentItems>();
	//Keys for recent
	public static final String RECENTITEMS_TITLE="RECENTITEMS_TITLE";
	public static final String RECENTITEMS_MODULE="RECENTITEMS_MODULE";
	public static final String RECENTITEMS_DETAILID="RECENTITEMS_DETAILID";
	public static final String RECENTITEMS_URL="RECENTITEMS_URL";
	public static final String RECENTITEMS_IMAGE="RECENTITEMS_IMAGE";
	public static final String RECENTITEMS_HELPDESKID = "RECENTITEMS_HELPDESKID";
	public static final String TFA_ADMIN_ACCESS_RULE_ID = "TFA_ADMIN_ACCESS_RULE_ID";
	public static long descsize = 0;
	public static long convnotifsize = 0;
	private static SDAuthorizationUtil sdAuthUtil=null;
	public static final String ENCODING_FORMAT="UTF-8";
	public static boolean IS_DASHBOARD_FULLSCREEN_ENABLED = false ;
	public static boolean IS_DASHBOARD_SHARED_ORGROLE_ENABLED = false;
	public static boolean IS_DYNAMIC_PRODUCTTYPE_ADDITION_ENABLED=false;
	public static boolean IS_EMAIL_BASED_FORGOTPASSWORD = false;
	public static boolean IS_PRODUCT_ADDITIONALFIELDS_ENABLED = false;
	public static boolean IS_PRODUCT_ATTACHMENTS_ENABLED = false;
	public static boolean IS_PRODUCT_CSV_IMPORT_ENABLED = false;
	public static boolean IS_PRODUCT_ROLES_ENABLED = false;
	public static boolean IS_TIMESHEET_ENABLED = false;
	public static final boolean IS_SLA_MSP = false;
	public static boolean IS_SLA_SCP = false;
	public static final boolean IS_WORKLOG_ADDITIONALFIELDS_ENABLED = true;
	public static final boolean IS_FLOATING_MENUBAR_ENABLED = true;
	public static boolean IS_REQUESTTYPE_ENABLED = false;
	public static final boolean IS_RESEND_REPLY_ENABLED = true;
	public static final boolean IS_WORKLOGTYPE_ENABLED = true;
	public static boolean IS_SIGNOFF_ENABLED = false;
	public static final boolean IS_REQUESTER_FN_MN_ENABLED = true;
	public static boolean IS_NOTIFY_CC_USERS_ENABLED = false;
	public static boolean IS_WOHISTORY_SORT_ENABLED = false;
	public static boolean IS_REQUESTLIST_EXPORT_ENABLED = false;
	public static boolean IS_SCRIBBLEPAD_ENABLED = false;
	public static boolean IS_HEALTHMETER_ENABLED = false;
	public static boolean IS_CUSTOM_TRIGGER_ENHAN_ENABLED = false;
	public static boolean IS_SCATAGORY_REORDER_ENABLED = false;
	public static boolean IS_MOBILE_APP_REDIRECTION_ENABLED = false;
	public static boolean IS_WORKLOGLISTVIEW_ENABLED = false;
	public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = false;
	public static boolean SHARE_REQUEST_TO_REQUESTER = false ;
	public static boolean IS_HELP_VIDEOS_ENABLED = false;
	public static boolean IS_MAPS_ENABLED = false;
	private static Integer syncInt;
	private static HashMap<Long, HashMap> udfDynamicTableDetails;
	private static HashMap<Long, HashMap> dynamicEntityDetails;
	private static final String USERTYPE_REQUESTER = "Requester";
	private static MessageUtil messageUtil;
	public static String webContenPath;

	public static final String ENTERPRISE = "Enterprise";
	public static final String MSPENTERPRISE = "MSPEnterprise";
	public static final String STANDARD = "Standard";
	public static final String MSPSTANDARD = "MSPStandard";
	public static final String PROJECT_MANAGEMENT = "Project_Management";
	public static JSONObject zcRequesterHompage;
	private static final String UEM_CENTRAL ="Endpoint Central(formerly Desktop Central)";
	private static final String UEM_PRODUCT = "UEM Product";
	public static final Pattern SIGNOFF_ATTACHMENT_URL_PATTERN;

    private String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	
	/**
	 * This is meant to run once through getInstance. It also sets the static dataAccess and
	 * messageUtil fields that other static code reads. License properties are loaded before the UI
	 * configuration.
	 */
	public ServiceDeskUtil() throws Exception {
		setServerConfiguration();
		dbUtils = DBUtilities.getInstance();
		dataAccess = DataAccessUtil.getInstance();
		
		MDHLicense.getInstance().initLicenseProps();
		
		getUIConfiguration();
		messageUtil = new MessageUtil();
	}
	
	public boolean IsSasBuild() {
       return MDHLicense.getInstance().IsSasBuild();
    }
	
	/**
	 * OCCURREDTIME is epoch milliseconds. IPADDRESS is set only when called on a request thread.
	 */
	public Row getErrorRow(String message, String module, String probableCause) throws Exception {
		Row errorRow = new Row("ErrorLog");
		errorRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
		errorRow.set("MESSAGE", message);
		errorRow.set("ERRORMODULE", module);
		errorRow.set("PROBABLECAUSE", probableCause);
		
		HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
		if (httpServletRequest != null) {
			errorRow.set("IPADDRESS", httpServletRequest.getRemoteAddr());
		}
		
		return errorRow;
	}
	
    public String getProductName() throws Exception {
    	// A rebrand name takes precedence over the licensed product name.
    	if (RebrandUtil.getInstance().isRebrand()) {
    		return RebrandUtil.getInstance().getValue("productName");
    	}
    	return MDHLicense.getInstance().getProductName();
    }

    public String getLicenseType() {
       return MDHLicense.getInstance().getLicenseType();
    }
	
	public String getDomainNameForUserId(Long userId)throws Exception{
		// A null id or a user with no login row gives "-".
		if (userId == null) {
			return "-";
		}

		List<String> tableNames = new ArrayList<String>();
		tableNames.add("AaaLogin");
		// The cache holds the whole AaaLogin row, and it is dropped when AaaLogin changes. A found
		// row whose DOMAINNAME is null returns null, not "-".
		Row row = (Row)CacheUtil.getFromLRUCommonCache("USER_DOMAINNAME", userId);
		String strDomainName = "-";
		
		if (row==null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			Criteria c = new Criteria(new Column("AaaLogin", "USER_ID"), userId, 0);
			sql.setCriteria(c);
			DataObject domainDo = DataAccessUtil.getInstance().get(sql);
			if((domainDo!=null) && (domainDo.containsTable("AaaLogin"))) {
				row = domainDo.getRow("AaaLogin");					
				if (row!=null) {
					strDomainName = row.getString("DOMAINNAME");	
					CacheUtil.addToLRUCommonCache("USER_DOMAINNAME", userId, row, tableNames);
				}
			}
		} else {
			strDomainName = row.getString("DOMAINNAME");
		}
		return strDomainName;
	}
	
	/**
	 * Description: function to get the domain name for a loginname
	 * @param loginName
	 * @return
	 */
	public String getDomainNameForLogin(String loginName){
		String strDomainName = "-";
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			Criteria c = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0);
			sql.setCriteria(c);
			
			DataObject domain_Do = ResourcesUtil.getInstance().get(sql);				
			Iterator it = domain_Do.getRows("AaaLogin");
			
			// If several logins share the name, the last row read wins.
			while(it.hasNext()){
				Row r = (Row)it.next();
				strDomainName = (String) r.get("DOMAINNAME");
			}
		}
		
		catch(Exception e){
			logger.log(Level.SEVERE, "DataAccessException while trying to get domain name for this user to reset password : "+e);
		}
		
		return strDomainName;
	}

	/**
	 * This is a lazy singleton under the class lock. If the constructor throws, the field stays
	 * null and the next call tries again.
	 */
	public static synchronized ServiceDeskUtil getInstance() throws Exception {
		if (serviceDeskUtil == null) {
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	public String getServerHomeDir() {
		return SDDataManager.getInstance().getRootDir();
	}


	public Long getLoggedInUserID(HttpServletRequest request) {
		// getSession() creates a session if none exists, so this returns null rather than failing
		// when no user is stored.
		HttpSession session = request.getSession();
		Long userID = (Long) session.getAttribute("userID");
		return userID;
	}
	/**
	 * Get the logged in user's id. If the user id is not present in session, take it from Credential object.
	 * @param request
	 * @return
	 */
	public Long fetchLoggedInUserID(HttpServletRequest request)
	{
		Long loggedInUserId = getLoggedInUserID(request);
		// The Credential is used only when the session carries no userID.
		if(loggedInUserId==null)
		{
			Credential cred = AuthUtil.getUserCredential();
			long userID = cred.getUserId();
			loggedInUserId = new Long(userID);
		}
		return loggedInUserId;
	}
	
	public String getLoggedInUserName(HttpServletRequest request) throws Exception {
		Long userID = this.getLoggedInUserID(request);
		String userName=this.getUserName(userID);		
		return userName;
	}

	public Long getAccountId() throws Exception{
	  return MDHUsers.getInstance().getAccountId();
	}
	
	public String getCompanyLogo(String option){
		String contentURL;
		String mediaId;
		try{
			JSONObject orgDefDetails = (JSONObject)SDPAPIUtil.invokeGetAPI("organization_detail",getAvailableOrganization(),null,null, true, false,false, null).er.getData();
			contentURL = orgDefDetails.getJSONObject("company_logo").getString("content-url");
			mediaId = orgDefDetails.getJSONObject("company_logo").has("id") ? orgDefDetails.getJSONObject("company_logo").getString("id") : null;
			// Only "getURL" and "getPath" are handled, and any other option returns null. Without
			// an uploaded logo (no media id), the bundled CompanyLogo.gif is used.
			if (option.equals("getURL")) {
				if (mediaId != null) {
					return contentURL;
				} else {
					return "/custom/customimages/CompanyLogo.gif";
				}
			}
			else if (option.equals("getPath")) {
				if (mediaId != null) {
					List<Long> mediaid = new ArrayList<>();
					mediaid.add(Long.parseLong(mediaId));
					DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(mediaid);
					String path = mediaDO.getRow("FileInfo").getString("PATH");
					return InlineImageUtil.getAbsolutePath(path);
				} else {
					return SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public static boolean isMSPLicense() {
		return MDHLicense.isMSPLicense();
	}

	public static boolean isSCPLicense() {
		return MDHLicense.isSCPLicense();
	}

	public static boolean isMSPOrSCP(){
		return MDHLicense.isMSPOrSCP();
	}
	
	/**
	 * Check whether is MSP/SCP Global User License
	 * @return
	 */
	public static boolean isSCPGlobalTechCountLicense(){
		return MDHLicense.isSCPGlobalTechCountLicense();
	}
	public  JSONObject getZCRequesterHomepageSettings() {
		String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
		// Settings are cached per helpdesk for the life of the JVM. A failed load is cached as
		// well, with PAGE_ID -1, disabled and header shown, and it stays until the entry is
		// removed. zcRequesterHompage must be set before this is called.
		if (zcRequesterHompage.has(helpdeskId)){
			return zcRequesterHompage.getJSONObject(helpdeskId);
		}
		long pageId;
		boolean isEnabled, needHeader;
		try {
			String tableName = "CreatorDashboard";
			Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true, 0, false);
			DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
			Row row = dobj.getFirstRow(tableName);
			pageId = row.getLong("ID");
			logger.log(Level.INFO, "ZC Requester Hompegae Selected Page id " + pageId);

			// The builder is off and the page header on when no global config is stored.
			String configValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG","false");
			String headerConfigValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_PAGE_HEADER_ENABLED", "HOMEPAGE_CONFIG","true");
			isEnabled = Boolean.parseBoolean(configValue);
			needHeader = Boolean.parseBoolean(headerConfigValue);
			logger.log(Level.INFO, "ZC Requester Hompegae is Enabled " + isEnabled);
		} catch (Exception ex){
			ex.printStackTrace();
			pageId = -1;
			isEnabled=false;
			needHeader = true;
		}
		JSONObject pageSettings = new JSONObject();
		pageSettings.put("PAGE_ID", pageId);
		pageSettings.put("IS_ENABLED", isEnabled);
		pageSettings.put("NEED_HEADER", needHeader);
		zcRequesterHompage.put(helpdeskId,pageSettings);

		return pageSettings;
	}
	/**
	 * A null or empty name returns null. Unless includeInactive is set, only ACTIVE users that
	 * pass the MDH user criteria match. With several matches, the first row is used.
	 */
	public Long getUserID(String userName, boolean includeInactive) throws Exception {
		Long userID = null;
		if (userName != null && !userName.equals("")) {
			Criteria userWithFirstName = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0, false);
			if(!includeInactive) {
				userWithFirstName = userWithFirstName.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
				userWithFirstName = userWithFirstName.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}
			DataObject dObject = DataAccessUtil.getInstance().get("AaaUser", userWithFirstName);
			if (dObject.containsTable("AaaUser")) {
				userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
			}
		}
		return userID;
	}

	/**
	 * Inactive users are excluded by default.
	 */
	public Long getUserID(String userName) throws Exception {
		return getUserID(userName,false);
	}
	
	public Long getUserIdForName(String userName) throws Exception{
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("AaaUser");
		Integer size = CacheUtil.getLRUCacheSize("USERNAME_USERID_CACHE");
		if (size == null) {
			// Interned string literals are one shared object across the JVM, so this lock is
			// shared with any other code that synchronizes on the same literal. The size is
			// re-read inside the lock so that only one thread fills the cache.
			synchronized ("USERNAME_USERID_CACHE") {
				size = CacheUtil.getLRUCacheSize("USERNAME_USERID_CACHE");
				if (size == null) {
					int maxSize = CacheUtil.getLRUCacheMaxSize("USERNAME_USERID_CACHE");
					SelectQueryImpl sqlImpl = getUserIdNameSelectQuery(null);
					// Warm-up loads at most the cache's max size of active users. Names not loaded
					// are fetched one at a time below.
					sqlImpl.setRange(new Range(0, maxSize));
					DataObject userNameDO = DataAccessUtil.getInstance().get(sqlImpl);
					Iterator<Row> itr = userNameDO.getRows("AaaUser");
					while (itr.hasNext()) {
						Row row = itr.next();
						Long id=(Long) row.get("USER_ID");
						String name = (String) row.get("FIRST_NAME");
						CacheUtil.addToLRUCache("USERNAME_USERID_CACHE", name, id, tableNames);
					}
				}
			}
		}

		// A miss here is not final, because warm-up may not have loaded every user.
		Long userId = (Long) CacheUtil.getFromLRUCache("USERNAME_USERID_CACHE", userName);
		if (userId == null) {
			SelectQueryImpl sqlImpl = getUserIdNameSelectQuery(userName);
			DataObject userNameDO = DataAccessUtil.getInstance().get(sqlImpl);

			if (userNameDO.containsTable("AaaUser")) {
				userId = (Long) userNameDO.getFirstValue("AaaUser", "USER_ID");
				// The entry is stored under the name exactly as the caller passed it.
				CacheUtil.addToLRUCache("USERNAME_USERID_CACHE", userName, userId, tableNames);
			}
		}
		return userId;
	}

	/**
	 * A null userName selects all active users, which is what cache warm-up needs. Otherwise the
	 * query is narrowed to that first name.
	 */
	private SelectQueryImpl getUserIdNameSelectQuery(String userName) {
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Join join = new Join("AaaUser", "SDUser",
				new String[]{"USER_ID"},
				new String[]{"USERID"},
				1);
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		if (userName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0, false));
		}
		sqlImpl.addJoin(join);
		sqlImpl.setCriteria(criteria);
		return sqlImpl;
	}

	public Long getUserIdForMail(String emailId) throws Exception {
		// The cache is keyed in lower case, both here and during warm-up, so lookups match
		// whatever case the caller uses. A null emailId throws here.
		emailId = emailId.toLowerCase();
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("AaaContactInfo");
		tableNames.add("AaaUserContactInfo");
		// SDUser is added to the cache's tables only for MSP/SCP, because only there does the
		// lookup depend on SDUser status. A change to SDUser then clears stale entries.
		if(isMSPOrSCP()){
			tableNames.add("SDUser");
		}
		Integer size = CacheUtil.getLRUCacheSize("EMAIL_USERID_CACHE");
		if (size == null) {
			// Same double-checked warm-up as the name cache. The lock is the interned literal, so
			// it is shared with any other code that synchronizes on that literal.
			synchronized ("EMAIL_USERID_CACHE") {
				size = CacheUtil.getLRUCacheSize("EMAIL_USERID_CACHE");
				if (size == null) {
					int maxSize = CacheUtil.getLRUCacheMaxSize("EMAIL_USERID_CACHE");
					List<String> statusList = null;
					// For MSP/SCP with unapproved requesters enabled, UNAPPROVED users are matched
					// as well as ACTIVE ones. The miss path below applies the same rule, so
					// warm-up and fallback agree.
					if(isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
						statusList = Arrays.asList("ACTIVE","UNAPPROVED");
					}
					SelectQueryImpl sqlImpl = getUserIdMailSelectQuery(null, statusList);
					sqlImpl.setRange(new Range(0, maxSize));
					DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);

					Iterator iter = emailDO.getRows("AaaContactInfo");
					while (iter.hasNext()) {
						Row emailRow = (Row) iter.next();
						String email = (String) emailRow.get("EMAILID");
						Long contactID = (Long) emailRow.get("CONTACTINFO_ID");
						Criteria crit = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactID, 0);
						// Each contact-info row is paired with its user row from the same
						// DataObject by CONTACTINFO_ID.
						Row userRow = emailDO.getRow("AaaUserContactInfo", crit);
						Long userID = (Long) userRow.get("USER_ID");
						CacheUtil.addToLRUCache("EMAIL_USERID_CACHE", email.toLowerCase(), userID, tableNames);
					}
				}
			}
		}

		Long userId = (Long) CacheUtil.getFromLRUCache("EMAIL_USERID_CACHE", emailId);

		if (userId == null) {
			List<String> statusList = null;
			if(isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
				statusList = Arrays.asList("ACTIVE","UNAPPROVED");
			}
			SelectQueryImpl sqlImpl = getUserIdMailSelectQuery(emailId, statusList);

			DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);
			if (emailDO.containsTable("AaaUserContactInfo")) {
				userId = (Long) emailDO.getFirstValue("AaaUserContactInfo", "USER_ID");
			} else {
				// Fall back to the requester's secondary e-mail addresses
				SelectQueryImpl sqlSecEmail = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
				sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "MAILLISTID"));
				sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));
				sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "EMAILID"));
				sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "STATUS"));

				sqlSecEmail.addJoin(new Join("RequesterEMailIDs", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
				Criteria secEmailCri = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false);
				if(isMSPOrSCP()) {
					secEmailCri = secEmailCri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0, false));
				}
				sqlSecEmail.setCriteria(secEmailCri);
				DataObject secEmailDO = DataAccessUtil.getInstance().get(sqlSecEmail);
				if (secEmailDO.containsTable("RequesterEMailIDs")) {
					userId = (Long) secEmailDO.getFirstValue("RequesterEMailIDs", "USERID");
				}
			}

			// Only hits are cached, so an unknown address hits the database on every call.
			if (userId != null) {
				CacheUtil.addToLRUCache("EMAIL_USERID_CACHE", emailId, userId, tableNames);
			}
		}
		return userId;
	}

	/**
	 * Passes no status list to the two-argument overload.
	 */
	private SelectQueryImpl getUserIdMailSelectQuery(String emailId) {
		return getUserIdMailSelectQuery(emailId, null);
	}

}
