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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.CompareImpl;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import com.calvodex.sdpod.v3api.EntityOperation;
import org.json.JSONArray;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.servicedesk.mvc.ActionForm;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import org.apache.commons.lang3.StringEscapeUtils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.servicedesk.common.MailUtilities;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.SystemException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.adventnet.client.util.web.JSUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.text.DecimalFormat;
import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.me.tools.zcutil.METrack;
import java.util.regex.Matcher;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import java.io.FileWriter;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.ImplAssistUtil;
import com.calvodex.servicedesk.utils.WhatsNewUtil;
import java.util.LinkedHashSet;
import java.rmi.RemoteException;
import com.adventnet.client.components.table.web.ColumnTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.calvodex.common.util.CustomModuleConstants;
import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.security.Encoder;
import com.calvodex.sdpod.v3api.FieldDiff;
import java.security.SecureRandom;
import java.util.UUID;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.perf.SDTableLogger;
import java.sql.SQLException;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.net.URL;
import java.text.DateFormat;
import com.adventnet.ds.query.QueryConstructionException;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServiceDeskUtil {

	private static ServiceDeskUtil serviceDeskUtil = null;
	private boolean isRemoteServer = false;
	public static boolean iS_SERVICE_STARTED = false;
	private DBUtilities dbUtils = null;
	private static DataAccessUtil dataAccess = null;
    /**
     * LOGGER.
     */
    private static Logger logger= Logger.getLogger(ServiceDeskUtil.class.getName());
    
	public static boolean isPropModified = false;
	/**
	 * Sentinel stored in place of a null preference, because a Hashtable cannot hold null values.
	 * Readers turn it back into null, so a preference whose real text is this word also reads as
	 * null.
	 */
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
	/**
	 * Shared by every instance; Properties.load adds to and overwrites existing keys but never
	 * removes them, so a key deleted from the file survives a reload.
	 */
	private static Properties uiConfProp=new Properties();
	public static boolean isIT360=false;
	public static String it360HomeUrl="";
	public static HashMap<Long, String> userTabMap = new HashMap<Long, String>();
	/**
	 * This map is static, so every instance shares it. It is keyed by user ID and is concurrent
	 * because many requests update it at the same time.
	 * Static and concurrent: one map is shared by every instance and request thread, keyed by user
	 * ID.
	 * ConcurrentHashMap lets deleteRecentItems iterate while other threads add or remove users.
	 */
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
	/**
	 * These flags are false unless assigned elsewhere; getModulesJson reads them for the billing,
	 * timesheet and maps tabs.
	 */
	public static boolean IS_TIMESHEET_ENABLED = false;
	public static boolean IS_WORKLOGLISTVIEW_ENABLED = false;
	public static boolean IS_MAPS_ENABLED = false;
	public static final boolean IS_SLA_MSP = false;
	public static boolean IS_SLA_SCP = false;
	public static final boolean IS_WORKLOG_ADDITIONALFIELDS_ENABLED = true;
	public static final boolean IS_FLOATING_MENUBAR_ENABLED = true;
	public static boolean IS_REQUESTTYPE_ENABLED = false;
	public static final boolean IS_RESEND_REPLY_ENABLED = true;
	public static final boolean IS_WORKLOGTYPE_ENABLED = true;
	/**
	 * Read by isSignoffEnabled only for non-SCP licences.
	 */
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
	public static boolean IS_HIDE_REQ_HISTORY_FOR_REQUESTER_ENABLED = false;
	public static boolean SHARE_REQUEST_TO_REQUESTER = false ;
	/**
	 * This is read each time the object is built. Since the result is cached per request, a change
	 * shows from the next request on.
	 */
	public static boolean IS_HELP_VIDEOS_ENABLED = false;
	private static Integer syncInt;
	/**
	 * Keyed by helpdesk, and filled lazily by loadUDFDynamicTableList.
	 */
	private static HashMap<Long, HashMap> udfDynamicTableDetails;
	/**
	 * Keyed by helpdesk, and filled lazily by loadEntityList.
	 */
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

    /** The months. */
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

	/**
	 * Builds, but does not run, a contact query joined through AaaUserContactInfo to SDUser. With
	 * no email it matches every user of the allowed status whose EMAILID is neither empty nor
	 * null.
	 */
	private SelectQueryImpl getUserIdMailSelectQuery(String emailId, List<String> statusList){
	      	      
      	SelectQueryImpl sqlImpl= new SelectQueryImpl(Table.getTable("AaaContactInfo"));
          sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
          sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
         
          sqlImpl.addJoin(
              new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"},
                  new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
          sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"},
                  new String[]{"USERID"}, Join.INNER_JOIN));
          Criteria emailCrit = null;
          
          emailCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
          // A non-null statusList replaces the ACTIVE-only filter instead of adding to it. An
          // empty list gives an IN with no values.
          if(statusList != null)
          {
          	emailCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), statusList.toArray(new String[0]), QueryConstants.IN);   	
          }
          // Empty and null emailId are treated alike. Both switch from matching one address to
          // excluding blank addresses.
          if(emailId != null && !"".equals(emailId)){
      		emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),emailId,QueryConstants.EQUAL,false));      		
          }
          else {
          	emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),"", QueryConstants.NOT_EQUAL));
          	emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),null, QueryConstants.NOT_EQUAL));      		
          }
          sqlImpl.setCriteria(emailCrit);
          return sqlImpl;
	}
	
	/**
	 * Shortcut for callers with no contact DataObject, so the lookup falls back to the LRU user
	 * cache or the entity partial data.
	 */
	public String getUserEMailID( Long userID) throws Exception{
		return getUserEMailID(userID,null);
	}

	/**
	 * Returns null for a null userID or an unknown user. contactDO is read only while Entity is
	 * not initialized. After that, a passed-in DataObject is ignored and partial data is used.
	 */
	public String getUserEMailID( Long userID, DataObject contactDO )throws Exception{
		String eMailID =null;
		if( userID == null) return eMailID;
		if(!Entity.isInitialized()) {
		    if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
                eMailID = (String) contactDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            logger.log(Level.INFO,"getUserEMailID-> Entity is not initialized data fetched from DO");
            return eMailID;
		}
		EntityBeanObject partialData = getPartialData(userID);
		if(partialData != null && partialData.has("email_id") && !partialData.isNull("email_id")) {
		    eMailID = partialData.getString("email_id");
		}
		return eMailID;
	}

	public String getUserContactNumber( Long userID)throws Exception{
		return getUserContactNumber(userID,null);
	}
	
	/**
	 * Never returns null: a missing or empty landline comes back as "". Unlike getUserEMailID, a
	 * null userID is passed on to the lookups unchecked.
	 */
	public String getUserContactNumber( Long userID, DataObject contactDO )throws Exception{
		String phone =null;	
		if(!Entity.isInitialized()) {
            if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
            	phone = (String) contactDO.getFirstValue("AaaContactInfo", "LANDLINE");
            	logger.log(Level.INFO,"getUserContactNumber-> Entity is not initialized data fetched from DO");
            }
		}else {
		    EntityBeanObject partialData = getPartialData(userID);
		    if(partialData != null && partialData.has("phone") && !partialData.isNull("phone")) {
		        phone = partialData.getString("phone");
		    }
		}
		if(phone==null || phone.equals("")){phone="";}
		return phone;
	}
	
	/**
	 * Always reads from the LRU user cache, even when Entity is initialized. Never returns null.
	 */
	public String getUserJobTitle( Long userID)throws Exception{
		String jobTitle =null;	
		DataObject userDO = getUserFromLRUCache(userID);
		if(userDO != null && userDO.containsTable("SDUser"))
		{
			jobTitle = (String) userDO.getFirstValue("SDUser", "JOBTITLE");
		}
		if(jobTitle==null || jobTitle.equals("")){jobTitle="";}
		return jobTitle;
	}
	
	public String getUserMobileNo( Long userID)throws Exception{
		return getUserMobileNo(userID,null);
	}
	
	/**
	 * Same sources and rules as getUserContactNumber, but for the MOBILE column and the "mobile"
	 * field.
	 */
	public String getUserMobileNo( Long userID, DataObject contactDO )throws Exception{
		String mobilePhone =null;	
		if(!Entity.isInitialized()) {
		    if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
            	mobilePhone = (String) contactDO.getFirstValue("AaaContactInfo", "MOBILE");
            	logger.log(Level.INFO,"getUserMobileNo-> Entity is not initialized data fetched from DO");
            }
		}else {
		    EntityBeanObject partialData = getPartialData(userID);
		    if(partialData != null && partialData.has("mobile") && !partialData.isNull("mobile")) {
		        mobilePhone = partialData.getString("mobile");
		    }
		}
		if(mobilePhone==null || mobilePhone.equals("")){mobilePhone="";}
		return mobilePhone;
	}
	// Active users keyed by user id, optionally filtered by a first-name search word
	public Hashtable<Long,String> getUserNames(String searchText)throws Exception
	{
		Hashtable<Long, String> allUserName = new Hashtable<Long, String>();
		Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		userCriteria = userCriteria.and( MDHSettings.getInstance().getUserCriteria("AaaUser") );
		if(searchText != null && !searchText.equals("")) {
			// The surrounding asterisks make this a contains match. For example, "ann" becomes
			// "*ann*" and also matches "Joanna".
			searchText= "*"+searchText+"*";
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText,QueryConstants.LIKE);
			userCriteria = userCriteria.and(criteria);
		}
		
		String[] joinCol1= {"USER_ID"};
		String[] joinCol2= {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j= new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
		
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.setCriteria(userCriteria);
		// The FIRST_NAME ordering does not survive getAsHashtable, because Hashtable keeps no
		// order.
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME" ),Boolean.TRUE));
		DataObject woDO = DataAccessUtil.getInstance().get(sq);
		allUserName = getAsHashtable(woDO,"AaaUser","USER_ID","FIRST_NAME");
		return allUserName;
	}
	
	/**
	 * Hashtable accepts no null keys or values. A row with a null key or value column throws
	 * NullPointerException. When two rows share a key, the later one wins.
	 */
	public Hashtable<Long, String> getAsHashtable(DataObject dObject, String iterateTableName,String keyColumn, String valueColumn) throws Exception {
	    Hashtable<Long, String> users = new Hashtable<Long, String>();
	    Iterator it = dObject.getRows(iterateTableName);
	    while (it.hasNext()) {
	      Row row = (Row) it.next();
	      if (row != null) {
	        users.put((Long) row.get(keyColumn),
	            (String) row.get(valueColumn));
	      }
	    }
	    return users;
	  }
	
	public String getDeptName(Long deptID)throws Exception
	{
		return getDepartmentNameFromCache(deptID);
	}
	
	public String getUserName(Long userID)throws Exception{
		return getUserNameFromCache(userID);
	}
	
	/**
	 * A DataObject holding AaaUser is used whatever the Entity state. Only a DataObject without it
	 * falls back to the cache path.
	 */
	public String getUserName(Long userID, DataObject contactDO)throws Exception{
		String userName=null;
		if(contactDO != null && contactDO.containsTable("AaaUser"))
		{
			userName = (String) contactDO.getFirstValue("AaaUser", "FIRST_NAME");
		}
		else{
			userName = getUserNameFromCache(userID);
		}
		return userName;
	}

	private String getUserNameFromCache(Long userId) throws Exception {
	    String name = null;
        if (!Entity.isInitialized()) {
            DataObject dObj = getUserFromLRUCache(userId);
            if (dObj != null && dObj.containsTable("AaaUser")) {
                name = (String) dObj.getFirstValue("AaaUser", "FIRST_NAME");
                logger.log(Level.INFO,"getUserNameFromCache-> Entity is not initialized data fetched from DO");
            }
        } else {
            EntityBeanObject partialData = getPartialData(userId);
            if (partialData != null && partialData.has("name") && !partialData.isNull("name")) {
                name = partialData.getString("name");
            }
        }
        return name;
    }
	
	/**
	 * With no APIRequest bound, this falls back to the no-argument getUserName.
	 */
	public String getUserNameFromAPIContext() throws Exception {
	    APIRequest apiRequest = APIContext.getAPIRequest();
    	if(apiRequest != null) {
    		return getUserName(apiRequest.userId);
    	}else {
    		return getUserName();
    	}
    }
	
	public Hashtable getAllTechnician()throws Exception
	{
		return getAllTechnician(-1l);

	}
	/**
	 * Cached per siteID under TECH_NAMES_ALL. A siteID of -1 means all sites.
	 */
	public Hashtable<Long, String>  getAllTechnician(Long siteID)throws Exception
	{	 
	    Hashtable<Long, String> allTechnician = (Hashtable<Long, String>) CacheUtil.getFromCache("TECH_NAMES_ALL",siteID);
		if( allTechnician== null)
		{
			DataObject doWO  = getAllTechnicianDO(siteID);
			// If the DataObject is null, the map stays null, and null is what gets cached and
			// returned.
			if( doWO != null )
			{
				allTechnician = new Hashtable<Long, String>();
				Iterator it = doWO.getRows("AaaUser");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					allTechnician.put((Long) row.get("USER_ID"), (String)row.get("FIRST_NAME"));
				}
			}
			// Lists the same four tables that getAllTechnicianDO passes with its own cache entry.
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("SDUser");
	        tableNames.add("AaaUser");
	        tableNames.add("UserSiteMapping");
	        tableNames.add("PortalTechnicians");
			CacheUtil.addToCache("TECH_NAMES_ALL", siteID , allTechnician, tableNames);
		  }
		return allTechnician;
	}

    public DataObject getAllTechnicianDO(Long siteID) throws Exception {
    	 List<String> tableNames = new ArrayList<String>();
    	tableNames.add("SDUser");
        tableNames.add("AaaUser");
        tableNames.add("UserSiteMapping");
        tableNames.add("PortalTechnicians");
        DataObject allTechnicianDO = (DataObject) CacheUtil.getFromCache("TECH_DO",siteID,tableNames,true);
        if( allTechnicianDO == null )
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
            sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
            // The INNER join on PortalTechnicians limits results to users with a technician
            // record, even though the earlier joins are LEFT joins.
            sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
                 
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
            Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL); 		
            // Only -1 skips the site filter. A null siteID takes the else branch and filters
            // UserSiteMapping.SITEID against null.
            if( siteID != null && siteID.longValue() == -1L)
            {
                sq.setCriteria(criteria);
                allTechnicianDO = DataAccessUtil.getInstance().get(sq);
            }
            else
            {
                sq.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
                sq.addJoin(new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID,QueryConstants.EQUAL));
                sq.setCriteria(criteria);
                allTechnicianDO = DataAccessUtil.getInstance().get(sq);
            }
            CacheUtil.addToCache("TECH_DO", siteID, allTechnicianDO,tableNames);
        }
        return  allTechnicianDO ;
    }
    
    /**
     * Covers all sites (-1). The iterator is over AaaUser rows of the cached DataObject.
     */
    public Iterator getAllTechnicianIterator()throws Exception{
    	DataObject techDO = getAllTechnicianDO(-1L);
    	return techDO.getRows("AaaUser");
    }

	/**
	 * A null siteID or -1 means no site filter. selectedTechIDs is a comma-separated string of IDs
	 * to exclude. dropdownLength must not be null, and it caps the rows returned.
	 */
	private DataObject getAllTechnicianDO(String searchText,Long siteID, String selectedTechIDs, Long dropdownLength) throws Exception 
	{	 
		String[] joinCol1= {"USER_ID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));	
		sq.addJoin(new Join("AaaUser","SDUser",joinCol1,new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
        	sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser","STATUS"));
        	sq.addSelectColumn(Column.getColumn("PortalUsers","STATUS"));
        	sq.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		Criteria finalCriteria = null;
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL); 	
		finalCriteria = showingActiveTechniciansCriteria;
		if( !( siteID==null || (siteID).longValue() == -1 ) )
	    {
                // Outside asset builds, site 0 is looked up as a null SITEID.
                if( !getInstance().isAssetBuild() && siteID.longValue() == 0)
                {
                    siteID = null;
                }
	        sq.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
	        sq.addJoin(new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
	        Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID,QueryConstants.EQUAL);
	        finalCriteria = finalCriteria.and(userSiteMapCrit);
	    }
		if(searchText != null && !searchText.equals("")){
			Criteria searchCri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*",QueryConstants.LIKE,false);
			finalCriteria = finalCriteria.and(searchCri);
		}
		if(selectedTechIDs != null && !("".equals(selectedTechIDs))) {		    	
		    	// NOT_IN here excludes technicians already chosen. The public overload below uses
		    	// IN, which keeps only the listed IDs.
		    	Criteria selectedTechnicianCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),selectedTechIDs.split(","),QueryConstants.NOT_IN); 
			finalCriteria = finalCriteria.and(selectedTechnicianCriteria);
			}
		sq.setCriteria(finalCriteria);
		Range range = new Range(0,dropdownLength.intValue());
		sq.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
		sq.addSortColumn(sc);
		return DataAccessUtil.getInstance().get(sq);
	 } 
	/**
	 * LinkedHashMap keeps the FIRST_NAME order from the query. A user matched through several site
	 * rows keeps one entry.
	 */
	public LinkedHashMap<Long,String> getAllTechnician(String searchText,List sites, List<Long> selectedTechIDs,Long dropdownLength ) throws Exception {
		LinkedHashMap<Long, String> allTechnician_map = new LinkedHashMap<Long, String>();
		DataObject doWO = getTechniciansDOForSites(searchText,sites,selectedTechIDs,dropdownLength);
		
		String username =null;
		if(doWO != null){
			for (Iterator itr = doWO.getRows("AaaUser"); itr.hasNext();) {
				Row row = ((Row) itr.next());
				allTechnician_map.put((Long) row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			}
		}
		return allTechnician_map;
		}

	/**
	 * sites and dropdownLength must not be null. An empty sites list adds no site filter.
	 */
	private DataObject getTechniciansDOForSites(String searchText, List sites, List<Long> selectedTechIDs, Long dropdownLength) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));		 	
		sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
		Criteria finalCriteria = null;
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
		finalCriteria = showingActiveTechniciansCriteria;
		List siteIds = new ArrayList();
		for(int i=0;i<sites.size();i++){
			Long site = (Long)sites.get(i);
			// -1 stands for "no site" and becomes a null entry in the IN list. A null element in
			// sites throws when unboxed for this comparison.
			if(site == -1l)	siteIds.add(null);
			else siteIds.add(site);
		}
		if(!siteIds.isEmpty()) {
			sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN);
			finalCriteria = finalCriteria.and(userSiteMapCrit);
		}
		if(searchText != null && !"".equals(searchText)) {
			sq.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
			// The search matches either first name or email. The criterion names AaaContactInfo
			// before its join is added, which is safe because the joins are all added before
			// setCriteria.
			Criteria searchCri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*",QueryConstants.LIKE,false)
			.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*"+searchText+"*",QueryConstants.LIKE,false));
			sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));
			finalCriteria = finalCriteria.and(searchCri);	
		}
		if(selectedTechIDs!= null && !selectedTechIDs.isEmpty()) {
			// The ID restriction is ANDed with the other filters, so listed IDs must still pass
			// the active, site and search checks.
			finalCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), selectedTechIDs.toArray(), QueryConstants.IN).and(finalCriteria);
		}	
		sq.setCriteria(finalCriteria);
		// The range applies after sorting, so the first dropdownLength names alphabetically are
		// returned.
		sq.setRange(new Range(0,dropdownLength.intValue()));
		return DataAccessUtil.getInstance().get(sq);	
	}

	/**
	 * Builds the cache entry at most once per instance. The second cache read inside the lock
	 * stops a thread that waited from rebuilding it.
	 */
	public TreeMap<Long, String> getAllTechnicianAsTree() throws Exception{
	    TreeMap<Long, String> allTechnician = (TreeMap<Long, String>) CacheUtil.getFromCache("ALL_TECH_MAP");
        if (allTechnician == null) {
            synchronized (this) {
                allTechnician = (TreeMap<Long, String>) CacheUtil.getFromCache("ALL_TECH_MAP");
                if (allTechnician == null) {
                    allTechnician = new TreeMap<Long, String>(new CompareImpl());
                    LinkedHashMap<Long, HashMap> tech = getAllTechBasicDetails();
                    Iterator<Long> itr = tech.keySet().iterator();
                    while (itr.hasNext()) {
                        Long id = itr.next();
                        String name = (String) tech.get(id).get("name");
                        allTechnician.put(id, name);
                    }
                    List<String> tableLst = new ArrayList<String>(2);
                    tableLst.add("AaaUser");
                    tableLst.add("SDUser");
                    tableLst.add("PortalTechnicians");
                    CacheUtil.addToCache("ALL_TECH_MAP", allTechnician, tableLst);
                }
            }
        }
        logger.log(Level.FINE," allTechnician : {0}", new Object[]{allTechnician.keySet()});
        return allTechnician;
	}	 
	
	public DataObject getAllActiveUser()throws Exception
	{
		return getAllActiveUser(-1l);
	}
	
	public DataObject getAllActiveUser(Long siteID)throws Exception{
		String[] joinCol1= {"USER_ID"};
		String[] joinCol2= {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j= new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
		
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
		cri = cri.and( MDHSettings.getInstance().getUserCriteria("AaaUser") );
		sq.setCriteria(cri);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
		// -1, the default, and any other negative value skip the department filter. A null siteID
		// still applies it and compares SITEID with null.
		if( siteID == null || siteID > -1 )
		{
		    sq.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
            sq.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
            sq.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN));
		    // The condition is on DepartmentDefinition, so users whose left join finds no
		    // department in the site are dropped.
		    sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID,QueryConstants.EQUAL)));
		}
		DataObject cont= DataAccessUtil.getInstance().get(sq);
		
		return cont;
	}

	/**
	 * The result only ever holds ids taken from userIds. They must also match the PortalUsers
	 * STATUS condition and appear in the helpdesk-filtered subquery.
	 */
	public HashSet<Long> getInactiveUsersFromGivenList(HashSet<Long> userIds)throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
		SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID")); //NO I18N
		// MDHSettings adds its helpdesk criteria to the subquery, and the subquery then limits
		// which SDUser ids can match.
		MDHSettings.getInstance().updateHelpdeskCriteria(portalReqSubQuery);

		DerivedColumn column = new DerivedColumn("USERID",portalReqSubQuery);
		Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"),column,8);

		Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",1);
		crit = crit.and(userCriteria);
		// Sizing the array to the set lets toArray fill this array instead of allocating one.
		Long[] userIdsArray = new Long[userIds.size()];
		crit = crit.and(new Criteria(Column.getColumn("SDUser","USERID"),userIds.toArray(userIdsArray),8));
		sq.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		Iterator it = dataObject.getRows("SDUser");
		HashSet<Long> deletedUsers = new HashSet<Long>();
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			deletedUsers.add((Long)row.get("USERID"));
		}
		return deletedUsers;
	}
	public Hashtable getAllUser() throws Exception
	{
		// -1 is passed through as the siteID to getAllActiveUser.
		return getAllUser(-1L);
	}
	public Hashtable getAllUser(Long siteID) throws Exception{
		// Properties is a Hashtable, so a null USER_ID or FIRST_NAME makes put throw
		// NullPointerException. A repeated USER_ID keeps the last name read.
		Hashtable allUser = new Properties();
		DataObject doWO=getAllActiveUser(siteID);
		if(doWO != null)
		{
			Iterator it=doWO.getRows("AaaUser");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				allUser.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			}
		}
		return allUser;
	} 
	
	public Map<Long, String> getAllUser(Long siteID, Integer noOfUserToBeFetched, String searchText) throws Exception 
	{
		// LinkedHashMap keeps the users in the order in which they are read.
		Map<Long, String> allUser = new LinkedHashMap();
		DataObject doWO=getAllActiveUser(siteID);
		int count=1;
        if(doWO != null) {
        	String userName = null;
            Iterator it=doWO.getRows("AaaUser");
            
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                userName = (String)row.get("FIRST_NAME");
                // The match is a case-insensitive substring test, and an empty searchText matches
                // every user. A row with a null FIRST_NAME throws here whenever searchText is set.
                if(searchText==null || userName.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
                	allUser.put((Long)row.get("USER_ID"),userName);
                	// The count only grows for rows that pass the search, so at most
                	// noOfUserToBeFetched entries are kept. With 3, the third match is put and the
                	// loop stops. A limit of 0 or less still keeps the first match.
                	if(noOfUserToBeFetched!=null && count >= noOfUserToBeFetched) break;
                   count++;
                }
            }
        } 
        return allUser;
	}
	
	public Long getUserDeptID(Long userID) throws Exception{
		Long deptID = null;
		
		// Before Entity is initialized, the department comes from the cached user DataObject.
		// After that, it comes from the entity's partial data. Either way the result is null when
		// the user has no department.
		if(!Entity.isInitialized()) {
			DataObject dObject = getUserFromLRUCache(userID);
			if(dObject!=null && dObject.containsTable("UserDepartment")) {
				deptID = dObject.getFirstRow("UserDepartment").getLong("DEPTID");
				logger.log(Level.INFO, "getUserDeptId-> Entity is not initialized data fetched from DO");
			}
		}
		else {
			EntityBeanObject partialData = getPartialData(userID);
			if(partialData!=null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				deptID=partialData.getLong("department_id");
			}
		}
		return deptID;
	}
	
	public String getUserDeptName(Long userID) throws Exception{
		// This returns "" when no department is found, where getUserDeptID returns null.
		String deptName="";
		if(!Entity.isInitialized()) {
			DataObject dObj=getUserFromLRUCache(userID);//Retrieving data from the user cache.
			if(dObj!=null && dObj.containsTable("DepartmentDefinition")) {
				deptName=(String)dObj.getFirstValue("DepartmentDefinition","DEPTNAME");
				logger.log(Level.INFO, "getUserDeptName-> Entity is not initialized data fetched from DO");
			}
		}
		else {
			EntityBeanObject partialData = getPartialData(userID);
			if(partialData!=null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				Long departmentId=partialData.getLong("department_id");
				// Only the department id is stored on the user, so the name takes a second lookup
				// on the department entity.
				JSONObject department = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("department"), departmentId);
				if(department!=null && department.has("name") && !department.isNull("name")) {
					deptName=department.getString("name");
				}
			}
		}
		return deptName;
	}

	public Long getUserOrgID(Long reqID) throws Exception{
		Long orgID =null;
   		DataObject dObject = DataAccessUtil.getInstance().get("SDOrgUser", new Criteria(Column.getColumn("SDOrgUser", "USER_ID"),reqID,0));   		
   		if(dObject.containsTable("SDOrgUser"))
   		{
   			// Only the first SDOrgUser row is used. The result stays null when the user has no
   			// organization row.
   			orgID = (Long)dObject.getFirstRow("SDOrgUser").get("ORG_ID");
   		}
   		logger.log(Level.FINE," orgID "+orgID );
		return orgID;
	}
	
	public Hashtable getOrgDepartments() throws Exception
	{
		return getOrgDepartments(-1L);
	}

	public Hashtable getOrgDepartments(Long siteID) throws Exception
	{
		Hashtable allDepartments = new Hashtable();
		Criteria criteria=null;
		Criteria criteria1=null;
		if(siteID==null){
		Criteria criteria3=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0);
		Criteria criteria2=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria3.and(criteria2);
		}
		else if(!siteID.equals(-1L)){
		criteria1=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,0);
		Criteria criteria4=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria1.and(criteria4);
		}
		allDepartments = dbUtils.getKeyValueListAsHashtable("DepartmentDefinition",criteria,"DEPTID","DEPTNAME");
		return allDepartments;
	}
	public Hashtable getDepartmentsForSLA(Long siteID) throws Exception
	{
		Hashtable allDepartments = new Hashtable();
		Criteria criteria=null;
		Criteria criteria1=null;
		if(siteID==null){
		Criteria criteria3=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0);
		Criteria criteria2=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria3.and(criteria2);
		}
		else
		{
		criteria1=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,0);
		Criteria criteria4=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria1.and(criteria4);
		}
		// DEPTNAME is both key and value, so departments that share a name come back as a single
		// entry.
		allDepartments = dbUtils.getKeyValueListAsHashtable("DepartmentDefinition",criteria,"DEPTNAME","DEPTNAME");
		return allDepartments;
	}

	public Hashtable getOrgRegion() throws Exception{
		Hashtable allRegion = new Hashtable();
		allRegion = dbUtils.getKeyValueListAsHashtable("RegionDefinition",null,"REGIONID","REGIONNAME");
		logger.log(Level.FINE," allRegion "+allRegion );
		return allRegion;
	}	

	public String getDepartmentName(Long deptID)throws Exception
    {
		return getDepartmentNameFromCache(deptID);
	}

	public String getRegionName(Long regionId)throws Exception
    {
        return (String)DBUtilities.getInstance().getResultObject("RegionDefinition", new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0), "REGIONNAME");//No I18N
	}

	public String getDomainName(Long domainId)throws Exception
    {
        return (String) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0), "DOMAINNAME");//No I18N
	}
	
	public String getDepartmentNameFromCache(Long deptID) throws Exception{
			// A null id returns null without consulting the cache.
			if(deptID!=null){
					return DepartmentApiUtil.getInstance().getDepartmentNameFromLRUCache(deptID);
			}
			else
				return null;
	}
	
	public String getOrganizationName(Long orgID) throws Exception{
		String orgName=null;
		Column coln = Column.getColumn("SDOrganization", "ORG_ID");
		DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization",new Criteria(coln,orgID,0));		
		if(orgDO !=null)
				orgName=(String)orgDO.getFirstValue("SDOrganization","NAME");
		return orgName;
	}

	public Long getOrganizationID(String orgName) throws Exception{
		Long orgID=null;
		Column coln = Column.getColumn("SDOrganization", "NAME");
		orgID=(Long) dbUtils.getResultObject("SDOrganization",new Criteria(coln,orgName,0),"ORG_ID");
		return orgID;
	}

	public Hashtable getOrganizationDetails(Long orgID) throws Exception{
		Hashtable hash=new Hashtable();
		Row aaaOrgRow=new Row("SDOrganization");
		aaaOrgRow.set("ORG_ID",orgID);
		DataObject orgDO=ResourcesUtil.getInstance().getForPersonality("OrganizationInfo",aaaOrgRow);		
		if(orgDO.containsTable("SDOrganization")){
			hash.put("ORG_ID",(Long)orgDO.getFirstValue("SDOrganization","ORG_ID"));
			hash.put("NAME",(String)orgDO.getFirstValue("SDOrganization","NAME"));
		}
		if(orgDO.containsTable("SDOrgPostalAddr")){
			Long temp = (Long)orgDO.getFirstValue("SDOrgPostalAddr", "POSTALADDR_ID");	
			Row row=dbUtils.getTheFirstRow("AaaPostalAddress",new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"),temp,0));
			hash.put("POSTALADDR_ID",(Long)row.get("POSTALADDR_ID"));
			// Each field is only put when non-null because a Hashtable rejects null values. A
			// caller must treat a missing key as an empty field.
			if((String)row.get("DOOR_NO")!=null)
				hash.put("DOOR_NO",(String)row.get("DOOR_NO"));
			if((String)row.get("STREET")!=null)
				hash.put("STREET",(String)row.get("STREET"));
			if((String)row.get("LANDMARK")!=null)
				hash.put("LANDMARK",(String)row.get("LANDMARK"));
			if((String)row.get("CITY")!=null)
				hash.put("CITY",(String)row.get("CITY"));
			if((String)row.get("POSTALCODE")!=null)
				hash.put("POSTALCODE",(String)row.get("POSTALCODE"));
			if((String)row.get("STATE")!=null)	
				hash.put("STATE",(String)row.get("STATE"));
			if((String)row.get("COUNTRY")!=null)
				hash.put("COUNTRY",(String)row.get("COUNTRY"));
		}
		if(orgDO.containsTable("SDOrgContactInfo")){
			Long temp = (Long)orgDO.getFirstValue("SDOrgContactInfo", "CONTACTINFO_ID");
			Row row=dbUtils.getTheFirstRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),temp,0));
			hash.put("CONTACTINFO_ID",(Long)row.get("CONTACTINFO_ID"));
			if((String)row.get("EMAILID")!=null)
				hash.put("EMAILID",(String)row.get("EMAILID"));
			if((String)row.get("LANDLINE")!=null)
				hash.put("LANDLINE",(String)row.get("LANDLINE"));
			if((String)row.get("MOBILE")!=null)
				hash.put("MOBILE",(String)row.get("MOBILE"));
			if((String)row.get("FAX")!=null)
				hash.put("FAX",(String)row.get("FAX"));
			if((String)row.get("WEB_URL")!=null)
				hash.put("WEB_URL",(String)row.get("WEB_URL"));
		}
		logger.log(Level.FINE," OrganizationDetails "+hash );
		return hash;
	}

	public String getOrgAddress(Long orgID,String sep) throws Exception{
		Hashtable hash=getOrganizationDetails(orgID);
		String address=null;
		if(hash.size()>0){
			if(hash.get("DOOR_NO")!=null)
				address=(String)hash.get("DOOR_NO");
			if(hash.get("STREET")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("STREET");
			if(hash.get("CITY")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("CITY");
			if(hash.get("POSTALCODE")!=null)	
				address=(address==null ? "" : address+sep)+(String)hash.get("POSTALCODE");
			if(hash.get("STATE")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("STATE");
			if(hash.get("COUNTRY")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("COUNTRY");
		}
		return address;
	}
	public static ArrayList getAsArrayList(Map mapOrHash, HttpServletRequest request, String arrayName) throws Exception {
		return getAsArrayList(mapOrHash, request, arrayName, true);
	}	 
	
	public static ArrayList getAsArrayList(Map mapOrHash, HttpServletRequest request, String arrayName,boolean needSorting) throws Exception {
		logger.log(Level.FINE, " mapOrHash {0}", mapOrHash);
		/**
		 * The values are sorted before being listed; with needSorting set to false
		 * they are listed in the order the map gives them.
		 */
		if(needSorting) {
		mapOrHash = ServiceDeskUtil.getInstance().getSortedMap(mapOrHash);
		}
		
		ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter = mapOrHash.keySet().iterator();
        while (iter.hasNext()) {
        	  Object key = iter.next();

        	  CommonListForm form = new CommonListForm();
        	  // Entries with a null value are skipped, so the list can be shorter than the map.
        	  if(mapOrHash.get(key) != null){
        	  form.setName(mapOrHash.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        	  }
        }
        logger.log(Level.FINE, "getAsArrayList >>{0}  = {1}", new Object[]{arrayName, list});
        // The list is only stored on the request when arrayName is given. It is returned either
        // way.
        if (arrayName != null) {
            request.setAttribute(arrayName, list);
        }
		
		return list;
	}	
//	To add first row as default option in select tag	
	public static ArrayList getAsArrayListWithDefault(Map mapOrHash, HttpServletRequest request, String arrayName,Long defaultKey) throws Exception {

		String defaultValue=(String)mapOrHash.get(defaultKey);
		// If the default key is missing from the map, the plain sorted list is returned and no
		// entry is pinned first.
		if(defaultKey==null || defaultValue==null)
			return getAsArrayList(mapOrHash,request,arrayName);
		ArrayList list=ServiceDeskUtil.getInstance().getSortedListWithDefault(mapOrHash,defaultKey);
		if (arrayName != null) {
            request.setAttribute(arrayName, list);
        }
		return 	list;	
	}	
	
	public static ArrayList getAsArrayListWithDefault(Map mapOrHash, Long defaultKey) throws Exception {
		String defaultValue=(String)mapOrHash.get(defaultKey);
		if(defaultKey==null || defaultValue==null)
			return getAsArrayList(mapOrHash);
		return 	ServiceDeskUtil.getInstance().getSortedListWithDefault(mapOrHash, defaultKey);
	}
	
	   /* 
	    *Puts the default entry first, followed by the remaining entries in the order
	    given by getSortedHash.
	    */

	private ArrayList getSortedListWithDefault(Map mapOrHash,Long defaultKey) throws Exception{
		LinkedHashMap sortedMap;
		String defaultValue=(String)mapOrHash.get(defaultKey);
		// This removes the default entry from the caller's map, so the map passed in no longer
		// holds defaultKey after the call.
		mapOrHash.remove(defaultKey);
		sortedMap=getSortedHash(mapOrHash);
		ArrayList list=new ArrayList(mapOrHash.size()+2);
		CommonListForm form=new CommonListForm();
		form.setName(defaultValue);
		form.setId(defaultKey.toString());
		list.add(form);
		
		Iterator iter= sortedMap.keySet().iterator();
        while(iter.hasNext()){
		      Object key=iter.next();
        	  form = new CommonListForm();
        	  form.setName(sortedMap.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        }
		return list;
	}

	public static ArrayList getAsArrayList(Hashtable hash)
	{		
		Enumeration enum1 = hash.keys();
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		while(enum1.hasMoreElements())
		{
			Object temp = enum1.nextElement();
			// Values must be Strings, or this cast throws ClassCastException.
			String str = (String)hash.get(temp);
			// The TreeMap is keyed by the name, not the id. Names the comparator treats as equal
			// collapse into one entry, and the id kept is whichever came last in the Hashtable's
			// enumeration, which has no fixed order.
			tm.put(str,temp.toString());
		}
		Set set = tm.keySet();	
		Collection col = tm.values();
		ArrayList arrayList = new ArrayList();
		Iterator it = set.iterator();
		// Stepping the key and value iterators together works because a TreeMap walks both in the
		// same ascending key order.
		Iterator it2 = col.iterator();
		while(it.hasNext())
		{
			Object temp = it.next();
			String str = (String)it2.next();
			CommonListForm f = new CommonListForm();
			f.setName(temp.toString());
			f.setId(str);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList );
		return arrayList;
	}
	public static void getAsArrayList(Hashtable hash, HttpServletRequest request, String arrayName)
	{		
		ArrayList arrayList = getAsArrayList(hash);
		request.setAttribute(arrayName,arrayList);
	}
	
	public static void getAsArrayList(Vector hash, HttpServletRequest request, String arrayName)
	{		
		logger.log(Level.FINE," hash "+hash );
		// This sorts the caller's Vector in place. Each element is used as both name and id, so
		// elements must be Strings.
		Collections.sort(hash,new AlphabeticSortImpl());
		Enumeration enum1 = hash.elements();
		ArrayList arrayList = new ArrayList();
		while(enum1.hasMoreElements())
		{
			String temp = (String)enum1.nextElement();			
			CommonListForm f = new CommonListForm();
			f.setName(temp);
			f.setId(temp);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList );
		request.setAttribute(arrayName,arrayList);
	}
	public static void getAsArrayList(Hashtable hash, HttpSession session, String arrayName) throws Exception
	{
		ArrayList arrayList = getAsArrayList(hash);
		logger.log(Level.FINE," arrayList " +arrayList);
		session.setAttribute(arrayName,arrayList);
	}
	
	public static ArrayList getAsArrayList(Map mapOrHash) throws Exception {
		logger.log(Level.FINE, " mapOrHash " +mapOrHash);
		LinkedHashMap sortedMap=ServiceDeskUtil.getInstance().getSortedMap(mapOrHash);
        ArrayList list=new ArrayList(sortedMap.size());
        Iterator iter= sortedMap.keySet().iterator();
        while(iter.hasNext()){
        	  Object key=iter.next();
        	  CommonListForm form= new CommonListForm();
        	  form.setName(sortedMap.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        }
		return list;
	}	

	public static ArrayList getAsArrayListTM(TreeMap hash) {
		logger.log(Level.FINE, " hash {0}", hash);
		
		Set set = hash.keySet();
		Collection col = hash.values();
		ArrayList arrayList = new ArrayList();
		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		while (it.hasNext()) {
			Object temp = it.next();
			// Here the TreeMap is keyed by id and sorted by id, so the name comes from the value.
			// The Hashtable overload instead keys by name and sorts by name.
			String str = (String) it2.next();
			CommonListForm f = new CommonListForm();
			f.setName(str);
			f.setId(temp.toString());
			arrayList.add(f);
		}
		logger.log(Level.FINE, " arrayList {0}" , arrayList);
		return arrayList;
	}
		
	public static void getAsArrayListTM(TreeMap hash, HttpServletRequest request, String arrayName) {
		ArrayList arrayList = getAsArrayListTM(hash);
		request.setAttribute(arrayName, arrayList);
	}
	
public void populateNotifyMCForVector(Vector vec, Long cID) throws ServiceDeskException
{
	// Each notification is added in its own call, so a failure part way leaves the earlier
	// Notify_Contract rows in place. The exception then stops the rest. Elements must be Long.
	for(int i=0;i<vec.size();i++)
	{
		Long notificationID = (Long) vec.get(i);
		populateNotifyMC(notificationID,cID);
	}
}	
public void populateNotifyMC(Long notificationID,Long contractID) throws ServiceDeskException
{
	try{
		DataObject nwDO = (ResourcesUtil.getInstance()).constructDataObject();
		Row nwRow = new Row("Notify_Contract");
		nwRow.set("NOTIFICATIONID",notificationID);
		nwRow.set("CONTRACTID",contractID);
		nwDO.addRow(nwRow);
		ResourcesUtil.getInstance().add(nwDO);
	}
	catch(Exception e)
	{
		// Any failure is wrapped with error code 18018. populateNotifyPO uses 18019 for the same
		// case on Notify_PO.
		ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_Contract, for the sent notification.",e);
		sde.setErrorCode(18018);
		throw sde;
	}
}	
public void populateNotifyPO(Long notificationID,Long poID,boolean isEscalated) throws ServiceDeskException
{
	try{
		DataObject nwDO = (ResourcesUtil.getInstance()).constructDataObject();
		Row nwRow = new Row("Notify_PO");
		nwRow.set("NOTIFICATIONID",notificationID);
		nwRow.set("PURCHASEORDERID",poID);
		nwDO.addRow(nwRow);
		ResourcesUtil.getInstance().add(nwDO);
	}
	catch(Exception e)
	{
		ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_PO, for the sent notification.",e);
		sde.setErrorCode(18019);
		throw sde;
	}
}

    /*
     * Helpers for user-defined field (UDF) metadata and values. Most methods share the positional
     * Vector layout built by getUserDefinedFields, so indices must stay in step across them.
     */
	/**
	 * Records that a notification was sent for a request. Failures are only logged, never
	 * rethrown, so callers cannot tell whether the row was stored.
	 */
	public void populateNotifyPR(Long notificationID,Long prID)throws ServiceDeskException{
		try{
			DataObject nwDO=ResourcesUtil.getInstance().constructDataObject();
			Row nwRow= new Row("Notify_PR");
			nwRow.set("NOTIFICATIONID",notificationID);
			nwRow.set("REQUESTID",prID);
			nwDO.addRow(nwRow);
			ResourcesUtil.getInstance().add(nwDO);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Problem occured while trying to populate table Notify_PR, for the sent notification. : "+e);
		}
	}
	/**
	 * Returns every column of the rows in tableName whose UDF link column equals id.
	 */
	public DataObject getUDFValues(String tableName, Long id) throws Exception{
		String columnName = getUDFColumnName(tableName);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria criteria= new Criteria(Column.getColumn(tableName, columnName), id, 0);
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns the field metadata with slot 6 holding the values stored for woID in place of the
	 * defaults. woID must be a numeric string, since Long.parseLong throws before any null check.
	 */
	public Vector getUDFWithValues(String tableName, String woID) throws Exception {
		Vector v = getUserDefinedFields(tableName);
		if(v != null && v.size() > 0){
			String columnName = getUDFColumnName(tableName);
			List columns = new ArrayList();
			long woId = Long.parseLong(woID);
			Long workOrderID = new Long(woId);
			Column criteriaColumn = Column.getColumn(tableName, columnName);
			Criteria criteria = new Criteria(criteriaColumn, workOrderID, 0);
			SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.setCriteria(criteria);
			DataObject ufdDO = DataAccessUtil.getInstance().get(sq);
			Map map = new HashMap();
			int length = 0;
			if(ufdDO.containsTable(tableName)){
				Iterator it = ufdDO.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					// columns and length keep the values from the last row read; with no matching
					// row length stays 0 and every default is left as is.
					columns = row.getColumns();
					length = columns.size();
					for (int j = 0; j < length; j++) {
						String colName = (String)columns.get(j);
						// Stored nulls become "" so they can overwrite a default.
						String colValue = row.get(colName) == null ? "" : String.valueOf(row.get(colName));
						map.put(colName, colValue);
					}
				}
			}
			Vector columnNames = (Vector)v.get(3);
			Vector defaultValues = (Vector)v.get(6);
			for (int j = 0; j < length; j++) {
				String colName = (String)columns.get(j);
				int index = columnNames.indexOf(colName);
				if(index != -1){
					// Replaces the default at the same index so the parallel vectors stay aligned.
					defaultValues.removeElementAt(index);
					defaultValues.insertElementAt(map.get(colName), index);
				}
			}

			// With no stored row for the sales or product field tables under this license, all
			// defaults are blanked instead of shown.
			if(ServiceDeskUtil.isSCPLicense() && woID!=null && length==0 && (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields")) || tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("Product_Fields")))) {
				Vector modifiedDefaultValues = new Vector();
				for(int i=0; i<defaultValues.size(); i++) {
					modifiedDefaultValues.add("");
				}
				v.set(6, modifiedDefaultValues);
			}

			return v;
		}
		return v;
	}

	/**
	 * Like getUDFWithValues, but stored values are shown as display text: "-" for null, Time
	 * fields formatted for the current user. woID may be null.
	 */
	public Vector getUDFieldsWithValues(String tableName, String woID) throws Exception {
		Vector v = getUserDefinedFields(tableName);
		if(v != null && v.size() > 0){
			Vector columnNames = (Vector)v.get(3);
			Vector fieldTypeVec = (Vector)v.get(5);
			String columnName = getUDFColumnName(tableName);
			String[] columns = null;
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Column criteriaColumn = Column.getColumn(tableName, columnName);
			if(woID != null){
				long woId = Long.parseLong(woID);
				Long i = new Long(woId);
				Criteria criteria = new Criteria(criteriaColumn, i, 0);
				sq.setCriteria(criteria);
			}
			DataObject ufdDO = DataAccessUtil.getInstance().get(sq);
			Map map = new HashMap();
			// Walks the metadata column list, not the row's columns, so only configured fields are
			// read.
			int length = columnNames.size();
			if(woID != null && ufdDO.containsTable(tableName)){
				Iterator it = ufdDO.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					for (int j = 0; j < length; j++) {
						String colName = (String)columnNames.elementAt(j);
						String fieldType = (String)fieldTypeVec.elementAt(j);
						String colValue = "-";
						if(row.get(colName) != null){
							colValue = row.get(colName).toString();
							if(fieldType.indexOf("Time")!=-1){
								colValue = getTimeAsString(getUserId(), new Long(colValue), "-");
							}
						}
						map.put(colName, colValue);
					}
				}
			}
			Vector defaultValues = (Vector)v.get(6);
			// Every slot is overwritten from the map, so when woID is null or no row matches,
			// every default becomes null. indexOf equals j unless a column name repeats.
			for (int j = 0; j < length; j++) {
				String colName = (String)columnNames.elementAt(j);
				int index = columnNames.indexOf(colName);
				if(index != -1){
					defaultValues.removeElementAt(index);
					defaultValues.insertElementAt(map.get(colName), index);
				}
			}
			return v;
		}
		return v;
	}
	public Vector getUserDefinedFields(String tableName) throws Exception {
		return getUserDefinedFields(tableName, true);
	}
	/**
	 * Builds a Vector of 12 parallel slots: 0 labels, 1 alias names, 2 descriptions, 3 column
	 * names, 4 property names, 5 field types, 6 defaults, 7 column-to-picklist map, 8 form names,
	 * 9 alias ids, 10 fixed lengths, 11 numeric-only flags. The Vector is empty when no
	 * ColumnAliases table comes back. includePickListValues is unboxed, so it must not be null.
	 */
	public Vector getUserDefinedFields(String tableName, Boolean includePickListValues) throws Exception {
		
		// The mapped name is used for the cache key, the query and the comparisons below.
		tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
		logger.log(Level.FINE," Inside getUserDefinedFields ");
		
		Vector vec = new Vector();
		Vector columnVec = new Vector();
		Vector descVec = new Vector();
		Vector aliasNamevec = new Vector();
		Vector labelVec= new Vector();
		Vector udfPropVec= new Vector();
		Vector fieldTypeVec  = new Vector();
		Vector defaultValueVec = new Vector();
		Vector udfFormNameVec = new Vector();
		Vector columnAliasIdVec = new Vector();
		Vector fixedLengthVec = new Vector();
		Vector onlyNumericVec = new Vector();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		SortColumn sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), true);
		// Project and worklog fields keep creation order; all others are sorted by column name.
		if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Project_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))){
			sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),true);
		}
		sq.addSortColumn(sc);
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria c= new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
		sq.setCriteria(c);
		DataObject ufdDO =  null;
		// The fetched DataObject is cached per table and registered with ColumnAliases as its
		// dependent table. The slot vectors are rebuilt on every call, so callers may change them.
		ufdDO = (DataObject)CacheUtil.getFromCache("UDF",tableName);
		if(ufdDO == null){
			List dependentTables = new ArrayList();
			dependentTables.add("ColumnAliases");
			ufdDO = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("UDF",tableName,ufdDO,dependentTables);
		}	
		if(ufdDO.containsTable("ColumnAliases")){
			Iterator it = ufdDO.getRows("ColumnAliases");
			while(it.hasNext()){
				Row row = (Row)it.next();
				labelVec.add((String)row.get("ADMINLABEL"));
				aliasNamevec.add((String)row.get("ALIASNAME"));
				descVec.add((String)row.get("COLUMNDESC"));
				columnVec.add((String)row.get("COLUMNNAME"));
				fieldTypeVec.add((String)row.get("FIELD_TYPE"));
				// For these tables a Pick List default holds an option id, which is turned into
				// the option's name.
				if((tableName.equalsIgnoreCase("Project_Fields") || tableName.equalsIgnoreCase("Worklog_fields")) && ((String)row.get("FIELD_TYPE")).equalsIgnoreCase("Pick List") && (String)row.get("DEFAULT_VALUE")!=null && ((String)row.get("DEFAULT_VALUE")).length()>0){
					JSONObject obj = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("option"),Long.valueOf((String)row.get("DEFAULT_VALUE")));
					defaultValueVec.add((String)obj.get("name"));
				}
				else {
					defaultValueVec.add((String)row.get("DEFAULT_VALUE"));
				}
				columnAliasIdVec.add((Long)row.get("COLUMNALIASESID"));
				fixedLengthVec.add((Integer)row.get("FIXED_LENGTH"));
				onlyNumericVec.add((Boolean)row.get("ONLY_NUMERIC"));
			}
			
			vec.add (labelVec);
			vec.add(aliasNamevec);
			vec.add(descVec);
			vec.add(columnVec);
			udfPropVec = getUDFProp(columnVec);
			udfFormNameVec = getUDFFormName(columnVec);
			vec.add(udfPropVec);
			vec.add(fieldTypeVec);
			vec.add(defaultValueVec);
			Map colNameVsPickListValues = new HashMap();
			if(includePickListValues) 
			{
				Column col1 = Column.getColumn("UDF_PickListValues", "TABLENAME");
				Criteria cri1 = new Criteria(col1, tableName, 0);
				cri1 = cri1.and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false, 0));
				// Non-deleted picklist values, ordered by VALUE_INDEX ascending.
				Vector pickListData = DBUtilities.getInstance().getResultAsVectorOfHashtable("UDF_PickListValues", cri1, "VALUE_INDEX", true, -1);
				if(pickListData!=null) 
				{
					int size = pickListData.size();
					for(int i=0; i<size; i++) 
					{
						Hashtable ht = (Hashtable)pickListData.elementAt(i);
						String columnName = (String) ht.get("COLUMNNAME"), value = (String) ht.get("VALUE");
						Vector pickListValues = (Vector)colNameVsPickListValues.get(columnName);
						if(pickListValues==null) 
						{
							pickListValues = new Vector();
							// Every picklist starts with "-" as the empty choice, so real values
							// begin at index 1.
							pickListValues.add("-");
							colNameVsPickListValues.put(columnName, pickListValues);
						}
						pickListValues.add(value);
					}
				}
			}
			vec.add(colNameVsPickListValues);
			vec.add(udfFormNameVec);
			vec.add(columnAliasIdVec);
			vec.add(fixedLengthVec);
			vec.add(onlyNumericVec);
		}
		logger.log(Level.FINE," Vector getUserDefinedFields "+vec);
		logger.log(Level.FINE," Outside getUserDefinedFields ");
		return vec;
	}

	/**
	 * Pages through the user-module UDF list 100 rows at a time until has_more_rows is false.
	 * Returns [field names, display names].
	 */
	public Vector getUserCustomModuleFields() throws Exception{

		Vector customVec= new Vector();
		Vector nameVec= new Vector();
		Vector aliasVec = new Vector();
		JSONObject list_info = new JSONObject();
		list_info.put("row_count",100);
		int start_index = 1;
		String urlPath = "/udf_fields";
		boolean hasMoreRows = true;
		while(hasMoreRows)
		{
			list_info.put("start_index",start_index);
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("list_info",list_info);
			JSONObject category=new JSONObject();
			category.put("name", "user");
			inputJSON.put("module",category);
			APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field",inputJSON,null,urlPath,null,MDHThreadLocal.getUserId(),true,false,null,null,null,true);
			apiCFGetResponse.result.getResultJSON(EntityOperation.GET);
			JSONArray fieldsJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
			hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
	
			if(hasMoreRows)
			{
				// start_index starts at 1, so pages begin at 1, 101, 201 and so on.
				start_index = start_index +100;
			}
	
			for (int i=0;i<fieldsJSONArray.length();i++)
			{
				nameVec.add(((JSONObject)fieldsJSONArray.get(i)).get("name"));
				aliasVec.add(((JSONObject)fieldsJSONArray.get(i)).get("display_name"));
			}
		}
		customVec.add(nameVec);
		customVec.add(aliasVec);		
		return customVec;
	}

	/**
	 * Returns the UDF layout without date fields. Slot 8 here holds the remaining column names,
	 * not form names, and slots 9 to 11 are dropped.
	 */
	public Vector getUserDefinedFields4BR(String  tableName) throws Exception {
		Vector udfVec = getUserDefinedFields(tableName);
		Vector udfVecNew = new Vector();
		if(udfVec.size() > 0) {
			Vector labelVec     = (Vector) udfVec.get(0);
			Vector aliasNamevec = (Vector) udfVec.get(1);
			Vector descVec      = (Vector) udfVec.get(2);
			Vector columnVec    = (Vector) udfVec.get(3);
			Vector udfPropVec   = (Vector) udfVec.get(4);
			Vector fieldTypeVec   = (Vector) udfVec.get(5);
			Vector defaultValueVec   = (Vector) udfVec.get(6);
			Map colNameVsPickListValues = (Map) udfVec.get(7);
			
			logger.log(Level.FINE," labelVec "+labelVec.size());

			Vector selValueVec = new Vector();
			for( int i = 0 ; i< columnVec.size() ; i++ ) { 
				String columnName = (String)columnVec.get(i);
				logger.log(Level.FINE," columnName "+columnName);
				// Removes the date column from every per-column vector at once so they stay
				// aligned.
				if(columnName.indexOf("UDF_DATE")==0 ){
					labelVec.remove(i);
					aliasNamevec.remove(i);
					descVec.remove(i);
					columnVec.remove(i);
					fieldTypeVec.remove(i);
					defaultValueVec.remove(i);
					// Step back so the element shifted into position i is not skipped.
					i--;
					continue;
				}
				selValueVec.add(columnName);
				
			}
			
			logger.log(Level.FINE," labelVec {0}",labelVec.size());
			
			udfVecNew.add (labelVec);
			udfVecNew.add (aliasNamevec);
			udfVecNew.add (descVec);
			udfVecNew.add (columnVec);
			udfVecNew.add (udfPropVec);
			udfVecNew.add (fieldTypeVec);
			udfVecNew.add (defaultValueVec);
			udfVecNew.add (colNameVsPickListValues);
			udfVecNew.add(selValueVec);
			
			logger.log(Level.FINE,"udfVec {0}",udfVec);
			logger.log(Level.FINE,"udfVecNew {0}",udfVecNew);

		}
		
		return udfVecNew;
	}
		/**
		 * Maps each known UDF column to its property name, for example UDF_CHAR1 to udfName3.
		 * Unknown columns add nothing, so the result can be shorter than columnVec and lose index
		 * alignment with it.
		 */
		public Vector getUDFProp(Vector columnVec) {
		 
		 Vector vec = new Vector();
		 for(int i=0; i< columnVec.size(); i++){
			 String columnName = (String)columnVec.get(i);
			 if(columnName.equals("UDF_LONG1")){
				 vec.add("udfName1");
			 }else if(columnName.equals("UDF_LONG2")){
				 vec.add("udfName2");
			 }else if(columnName.equals("UDF_CHAR1")){
				 vec.add("udfName3");
			 }else if(columnName.equals("UDF_CHAR2")){
				 vec.add("udfName4");
			 }else if(columnName.equals("UDF_CHAR3")){
				 vec.add("udfName5");
			 }else if(columnName.equals("UDF_CHAR4")){
				 vec.add("udfName6");
			 }else if(columnName.equals("UDF_CHAR5")){
				 vec.add("udfName7");
			 }else if(columnName.equals("UDF_CHAR6")){
				 vec.add("udfName8");
			 }else if(columnName.equals("UDF_DATE1")){
				 vec.add("udfName9");
			 }else if(columnName.equals("UDF_DATE2")){
				 vec.add("udfName10");
			 }else if(columnName.equals("UDF_LONG3")){
				 vec.add("udfName11");
			 }else if(columnName.equals("UDF_LONG4")){
				 vec.add("udfName12");
			 }else if(columnName.equals("UDF_CHAR7")){
				 vec.add("udfName13");
			 }else if(columnName.equals("UDF_CHAR8")){
				 vec.add("udfName14");
			 }else if(columnName.equals("UDF_CHAR9")){
				 vec.add("udfName15");
			 }else if(columnName.equals("UDF_CHAR10")){
				 vec.add("udfName16");
			 }else if(columnName.equals("UDF_CHAR11")){
				 vec.add("udfName17");
			 }else if(columnName.equals("UDF_CHAR12")){
				 vec.add("udfName18");
			 }else if(columnName.equals("UDF_DATE3")){
				 vec.add("udfName19");
			 }else if(columnName.equals("UDF_DATE4")){
				 vec.add("udfName20");
			 }else if(columnName.equals("UDF_CHAR13")){
				 vec.add("udfName21");
			 }else if(columnName.equals("UDF_CHAR14")){
				 vec.add("udfName22");
			 }else if(columnName.equals("UDF_CHAR15")){
				 vec.add("udfName23");
			 }else if(columnName.equals("UDF_CHAR16")){
				 vec.add("udfName24");
			 }else if(columnName.equals("UDF_CHAR17")){
				 vec.add("udfName25");
			 }else if(columnName.equals("UDF_CHAR18")){
				 vec.add("udfName26");
			 }else if(columnName.equals("UDF_CHAR19")){
				 vec.add("udfName27");
			 }else if(columnName.equals("UDF_CHAR20")){
				 vec.add("udfName28");
			 }else if(columnName.equals("UDF_CHAR21")){
				 vec.add("udfName29");
			 }else if(columnName.equals("UDF_CHAR22")){
				 vec.add("udfName30");
			 }else if(columnName.equals("UDF_CHAR23")){
				 vec.add("udfName31");
			 }else if(columnName.equals("UDF_CHAR24")){
				 vec.add("udfName32");
			 }else if(columnName.equals("UDF_DATE5")){
				 vec.add("udfName33");
			 }else if(columnName.equals("UDF_DATE6")){
				 vec.add("udfName34");
			 }else if(columnName.equals("UDF_DATE7")){
				 vec.add("udfName35");
			 }else if(columnName.equals("UDF_DATE8")){
				 vec.add("udfName36");
			 }else if(columnName.equals("UDF_LONG5")){
				 vec.add("udfName37");
			 }else if(columnName.equals("UDF_LONG6")){
				 vec.add("udfName38");
			 }else if(columnName.equals("UDF_LONG7")){
				 vec.add("udfName39");
			 }else if(columnName.equals("UDF_LONG8")){
				 vec.add("udfName40");
			 }else if(columnName.equals("UDF_LONG9")){
				 vec.add("udfName41");
			 }else if(columnName.equals("UDF_LONG10")){
				 vec.add("udfName42");
			 }else if(columnName.equals("UDF_DATE9")){
					 vec.add("udfName43");
			 }else if(columnName.equals("UDF_DATE10")){
				 vec.add("udfName44");
			 }else if(columnName.equals("UDF_DOUBLE1")){
				 vec.add("udfName45");
			 }else if(columnName.equals("UDF_DOUBLE2")){
				 vec.add("udfName46");
			 }else if(columnName.equals("UDF_DOUBLE3")){
				 vec.add("udfName47");
			 }else if(columnName.equals("UDF_DOUBLE4")){
				 vec.add("udfName48");
			 }else if(columnName.equals("UDF_DOUBLE5")){
				 vec.add("udfName49");
			 }else if(columnName.equals("UDF_DOUBLE6")){
				 vec.add("udfName50");
			 }else if(columnName.equals("UDF_DOUBLE7")){
				 vec.add("udfName51");
			 }else if(columnName.equals("UDF_DOUBLE8")){
				 vec.add("udfName52");
			 }
		 }
		 logger.log(Level.FINE," getUDFProp "+vec);
		 return vec;
	 }

    /*
     * UDF helpers that move user-defined field values between a UDFForm and the rows of a UDF table.
     * Each UDF column is tied to its form field by a fixed name table, and that table is repeated in
     * every method below.
     */

    /**
     * Same as the bulk-edit overload with bulkEdit set to false.
     */
    public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID,
                                     Vector udfVector, String tableName, boolean insert)
                                                                                        throws Exception {
        return insertUDFProps(form, parDO, parID, udfVector, tableName, insert, false);
    }

    public DataObject insertUDFProps(ActionForm form, DataObject parDO, Object parID,
                                     Vector udfVector, String tableName, boolean insert,
                                     boolean bulkEdit) throws Exception {
        String columnName = getUDFColumnName(tableName);
        return insertUDFProps2Call(form, parDO, parID, udfVector, tableName, columnName, insert,
            bulkEdit);
    }

    /**
     * Same as the bulk-edit overload with bulkEdit set to false.
     */
    public DataObject insertAssetUDFProps(ActionForm form, DataObject parDO, Object parID,
                                          Vector udfVector, String tableName, boolean insert)
                                                                                             throws Exception {
        return insertAssetUDFProps(form, parDO, parID, udfVector, tableName, insert, false);
    }

    public DataObject insertAssetUDFProps(ActionForm form, DataObject parDO, Object parID,
                                          Vector udfVector, String tableName, boolean insert,
                                          boolean bulkEdit) throws Exception {
        String columnName = getUDFColumnName(tableName);
        return insertAssetUDFProps2Call(form, parDO, parID, udfVector, tableName, columnName,
            insert, bulkEdit);
    }

    /**
     * Copies the asset UDF values from the form into one row of tableName, keyed by columnName =
     * parID, and adds it to parDO or updates it there. The same parDO is returned.
     */
    public DataObject insertAssetUDFProps2Call(ActionForm form, DataObject parDO, Object parID,
                                               Vector udfVector, String tableName,
                                               String columnName, boolean insert, boolean bulkEdit)
                                                                                                   throws Exception {
        logger.log(Level.FINE, " parDO " + parDO);

        UDFForm f = (UDFForm) form;

        // Parallel vectors that share one index per field: 0 is the type, 1 the alias, 3 the
        // column name, 5 the column type and 6 the default value. Every vector used here must be
        // at least as long as columnVec.
        Vector typeVec = (Vector) udfVector.get(0); // Type
        Vector columnVec = (Vector) udfVector.get(3); // ColumnName
        Vector columnType = (Vector) udfVector.get(5); // ColumnType
        Vector columnAlias = (Vector) udfVector.get(1);
        Vector defaultValueVec = (Vector) udfVector.get(6); // Default value.

        logger.log(Level.FINE, " columnVec " + columnVec);
        logger.log(Level.FINE, " typeVec " + typeVec);

        Row row = null;

        if (insert) {
            row = new Row(tableName);
            row.set(columnName, parID);
        }
        else {
            // An update needs the existing row in parDO so that the UDF values are written onto
            // it.
            if (parDO.containsTable(tableName)) {
                row = parDO.getRow(tableName);
            }
            else {
                row = new Row(tableName);
                row.set(columnName, parID);
                // Turn the call into an insert because there is no row to update; without this,
                // updateRow at the end would get a row that parDO never held.
                insert = true;
            }
        }

        // i runs from 1 to size, so every lookup uses i - 1.
        for (int i = 1; i <= columnVec.size(); i++) {
            String value = null;

            String cName = (String) columnVec.get(i - 1);
            if (cName.equals("UDF_LONG1")) {
                value = f.getAssetudfName1();
            }
            else if (cName.equals("UDF_LONG2")) {
                value = f.getAssetudfName2();
            }
            else if (cName.equals("UDF_CHAR1")) {
                value = f.getAssetudfName3();
            }
            else if (cName.equals("UDF_CHAR2")) {
                value = f.getAssetudfName4();
            }
            else if (cName.equals("UDF_CHAR3")) {
                value = f.getAssetudfName5();
            }
            else if (cName.equals("UDF_CHAR4")) {
                value = f.getAssetudfName6();
            }
            else if (cName.equals("UDF_CHAR5")) {
                value = f.getAssetudfName7();
            }
            else if (cName.equals("UDF_CHAR6")) {
                value = f.getAssetudfName8();
            }
            else if (cName.equals("UDF_DATE1")) {
                value = f.getAssetudfName9();
            }
            else if (cName.equals("UDF_DATE2")) {
                value = f.getAssetudfName10();
            }

            // The column names in these four chains never overlap, so at most one getter runs for
            // each column. A column found in none of them leaves value null, and the default below
            // then applies.
            if (cName.equals("UDF_LONG3")) {
                value = f.getAssetudfName11();
            }
            else if (cName.equals("UDF_LONG4")) {
                value = f.getAssetudfName12();
            }
            else if (cName.equals("UDF_CHAR7")) {
                value = f.getAssetudfName13();
            }
            else if (cName.equals("UDF_CHAR8")) {
                value = f.getAssetudfName14();
            }
            else if (cName.equals("UDF_CHAR9")) {
                value = f.getAssetudfName15();
            }
            else if (cName.equals("UDF_CHAR10")) {
                value = f.getAssetudfName16();
            }
            else if (cName.equals("UDF_CHAR11")) {
                value = f.getAssetudfName17();
            }
            else if (cName.equals("UDF_CHAR12")) {
                value = f.getAssetudfName18();
            }
            else if (cName.equals("UDF_DATE3")) {
                value = f.getAssetudfName19();
            }
            else if (cName.equals("UDF_DATE4")) {
                value = f.getAssetudfName20();
            }

            if (cName.equals("UDF_CHAR13")) {
                value = f.getAssetudfName21();
            }
            else if (cName.equals("UDF_CHAR14")) {
                value = f.getAssetudfName22();
            }
            else if (cName.equals("UDF_CHAR15")) {
                value = f.getAssetudfName23();
            }
            else if (cName.equals("UDF_CHAR16")) {
                value = f.getAssetudfName24();
            }
            else if (cName.equals("UDF_CHAR17")) {
                value = f.getAssetudfName25();
            }
            else if (cName.equals("UDF_CHAR18")) {
                value = f.getAssetudfName26();
            }
            else if (cName.equals("UDF_CHAR19")) {
                value = f.getAssetudfName27();
            }
            else if (cName.equals("UDF_CHAR20")) {
                value = f.getAssetudfName28();
            }
            else if (cName.equals("UDF_CHAR21")) {
                value = f.getAssetudfName29();
            }
            else if (cName.equals("UDF_CHAR22")) {
                value = f.getAssetudfName30();
            }
            else if (cName.equals("UDF_CHAR23")) {
                value = f.getAssetudfName31();
            }
            else if (cName.equals("UDF_CHAR24")) {
                value = f.getAssetudfName32();
            }
            else if (cName.equals("UDF_DATE5")) {
                value = f.getAssetudfName33();
            }
            else if (cName.equals("UDF_DATE6")) {
                value = f.getAssetudfName34();
            }
            else if (cName.equals("UDF_DATE7")) {
                value = f.getAssetudfName35();
            }
            else if (cName.equals("UDF_DATE8")) {
                value = f.getAssetudfName36();
            }

            if (cName.equals("UDF_LONG5")) {
                value = f.getAssetudfName37();
            }
            else if (cName.equals("UDF_LONG6")) {
                value = f.getAssetudfName38();
            }
            else if (cName.equals("UDF_LONG7")) {
                value = f.getAssetudfName39();
            }
            else if (cName.equals("UDF_LONG8")) {
                value = f.getAssetudfName40();
            }
            else if (cName.equals("UDF_LONG9")) {
                value = f.getAssetudfName41();
            }
            else if (cName.equals("UDF_LONG10")) {
                value = f.getAssetudfName42();
            }
            else if (cName.equals("UDF_DATE9")) {
                value = f.getAssetudfName43();
            }
            else if (cName.equals("UDF_DATE10")) {
                value = f.getAssetudfName44();
            }

            // Applying the default values.
            if (value == null) {
                value = (String) defaultValueVec.get(i - 1);
            }

            if (value != null) {
                logger.log(Level.FINE, " i " + i + " value ---> " + value + " bulkEdit : "
                    + bulkEdit);
                String type = (String) typeVec.get(i - 1);
                Object obj = null;
                // In bulk edit, a blank, "-" or "-1" value (after trimming) is skipped, so that
                // column keeps what it had. Outside bulk edit every non-null value is written,
                // including blanks.
                if ((!bulkEdit || !("".equals(value.trim()) || "-".equals(value.trim()) || "-1"
                    .equals(value.trim())))) {
                    // The type is matched by substring and in this order, so a type holding both
                    // "Text" and "Numeric" is handled as Text.
                    if (type.indexOf("Text") != -1) {
                        obj = value;
                        // Only Pick List columns are checked through
                        // validateAdditionalPickListValue, and its result is what gets stored in
                        // place of the raw text.
                        if ("Pick List".equalsIgnoreCase((String) columnType.get(i - 1))) {
                            obj = validateAdditionalPickListValue(tableName, cName, value,
                                (String) columnAlias.get(i - 1));
                        }
                        logger.log(Level.FINE, " Text " + value);
                    }
                    else if (type.indexOf("Numeric") != -1 && !value.equals("")) {
                        // A value that is not a whole number, such as "12.5" or "abc", throws
                        // NumberFormatException out of this method, and parDO is left without this
                        // row.
                        obj = new Long(value);
                        logger.log(Level.FINE, " Numeric " + new Long(value));
                    }
                    else if (type.indexOf("Time") != -1 && !value.equals("")) {
                        // Outside the asset build, a plain number is taken as epoch milliseconds
                        // as it is, and anything else is parsed as yyyy-MM-dd. In the asset build
                        // only the date form is accepted.
                        if (!isAssetBuild()) {
                            try {
                                obj = new Long(value);
                            }
                            catch (NumberFormatException nfe) {
                                obj = new Long(DateTime.dateInLong(value, "yyyy-MM-dd"));
                            }
                        }
                        else {

                            obj = new Long(DateTime.dateInLong(value, "yyyy-MM-dd"));
                        }
                        logger.log(Level.FINE, " Time " + new Long(DateTime.dateInLong(value)));
                    }
                    logger.log(Level.FINE, " obj " + obj);
                    // obj can still be null here, for example a Numeric or Time field sent as "",
                    // or a type that matches none of the branches. The column is then set to null,
                    // not left unchanged.
                    row.set((String) columnVec.get(i - 1), obj);
                }
            }
        }

        // insert may have been switched on above, so a new row is added even when the caller asked
        // for an update.
        if (insert) {
            parDO.addRow(row);
        }
        else {
            parDO.updateRow(row);
        }
        logger.log(Level.FINE, " parDO " + parDO);

        return parDO;
    }

    public void setAssetUDFColumValues(String tableName, Vector udfVector, Long id, UDFForm f)
                                                                                              throws Exception {
        logger.log(Level.FINE, "UDF Vector values .... : {0}", udfVector);
        String columnName = getUDFColumnName(tableName);
        setAssetUDFColumValues2Call(tableName, columnName, udfVector, id, f);
    }

    /**
     * Loads the UDF row whose columnName equals id and fills the asset UDF fields of f from it. If
     * no row exists, f is left as it is.
     */
    public void setAssetUDFColumValues2Call(String tableName, String columnName,
                                            Vector udfVector, Long id, UDFForm f)
                                                                                 throws Exception {
        logger.log(Level.FINE, "Inside setAssetUDFColumValues2Call");
        Vector valueVec = new Vector();

        Vector typeVec = (Vector) udfVector.get(0); // Type
        Vector aliasVec = (Vector) udfVector.get(1); // Alias
        Vector columnVec = (Vector) udfVector.get(3); // ColumnName

        DataObject udfDO = DataAccessUtil.getInstance().get(tableName,
            new Criteria(Column.getColumn(tableName, columnName), id, 0));
        if (udfDO.containsTable(tableName)) {
            // Only the first matching row is read.
            Row row = udfDO.getFirstRow(tableName);
            // valueVec keeps the order of columnVec, so index i in one lines up with index i in
            // the other and in typeVec.
            for (int i = 0; i < columnVec.size(); i++) {
                // valueVec contains the values of columnVec in one row.
                valueVec.add(row.get((String) columnVec.get(i)));
            }

            new TreeMap(new CompareImpl());

            for (int i = 1; i <= valueVec.size(); i++) {
                String type = (String) typeVec.get(i - 1);
                String value = null;
                if (type.indexOf("Text") != -1) {
                    String temp = (String) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);
                    if (temp != null) {
                        // An empty string or the literal text "null" is shown as no value.
                        if (!temp.equals("") && !temp.equals("null")) {
                            value = temp;
                        }
                    }
                    logger.log(Level.FINE, " value " + value);

                }
                else if (type.indexOf("Numeric") != -1) {
                    Long temp = (Long) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);

                    if (temp != null) {
                        if (!temp.equals("") && !temp.equals("null")) {
                            value = temp.toString();
                        }
                    }
                    logger.log(Level.FINE, " value " + value);
                }
                else if (type.indexOf("Time") != -1) {
                    Long temp = (Long) valueVec.get(i - 1);
                    logger.log(Level.FINE, " temp " + temp);

                    if (temp != null) {
                        if (!temp.equals("") && !temp.equals("null")) {
                            // Only positive timestamps are formatted as yyyy-MM-dd. A stored 0 or
                            // a negative value is shown as empty.
                            if (temp > 0) {
                               value = DateTime.longdateToString(temp, "yyyy-MM-dd");
                            }
                        }
                    }
                    logger.log(Level.FINE, " value " + value);
                }
                String cName = (String) columnVec.get(i - 1);

                // Every column that maps to a field sets it, even when value is null, so a field
                // with no stored value is cleared rather than left holding an old value.
                if (cName.equals("UDF_LONG1")) {
                    f.setAssetudfName1(value);
                }
                else if (cName.equals("UDF_LONG2")) {
                    f.setAssetudfName2(value);
                }
                else if (cName.equals("UDF_CHAR1")) {
                    f.setAssetudfName3(value);
                }
                else if (cName.equals("UDF_CHAR2")) {
                    f.setAssetudfName4(value);
                }
                else if (cName.equals("UDF_CHAR3")) {
                    f.setAssetudfName5(value);
                }
                else if (cName.equals("UDF_CHAR4")) {
                    f.setAssetudfName6(value);
                }
                else if (cName.equals("UDF_CHAR5")) {
                    f.setAssetudfName7(value);
                }
                else if (cName.equals("UDF_CHAR6")) {
                    f.setAssetudfName8(value);
                }
                else if (cName.equals("UDF_DATE1")) {
                    f.setAssetudfName9(value);
                }
                else if (cName.equals("UDF_DATE2")) {
                    f.setAssetudfName10(value);
                }

                if (cName.equals("UDF_LONG3")) {
                    f.setAssetudfName11(value);
                }
                else if (cName.equals("UDF_LONG4")) {
                    f.setAssetudfName12(value);
                }
                else if (cName.equals("UDF_CHAR7")) {
                    f.setAssetudfName13(value);
                }
                else if (cName.equals("UDF_CHAR8")) {
                    f.setAssetudfName14(value);
                }
                else if (cName.equals("UDF_CHAR9")) {
                    f.setAssetudfName15(value);
                }
                else if (cName.equals("UDF_CHAR10")) {
                    f.setAssetudfName16(value);
                }
                else if (cName.equals("UDF_CHAR11")) {
                    f.setAssetudfName17(value);
                }
                else if (cName.equals("UDF_CHAR12")) {
                    f.setAssetudfName18(value);
                }
                else if (cName.equals("UDF_DATE3")) {
                    f.setAssetudfName19(value);
                }
                else if (cName.equals("UDF_DATE4")) {
                    f.setAssetudfName20(value);
                }

                if (cName.equals("UDF_CHAR13")) {
                    f.setAssetudfName21(value);
                }
                else if (cName.equals("UDF_CHAR14")) {
                    f.setAssetudfName22(value);
                }
                else if (cName.equals("UDF_CHAR15")) {
                    f.setAssetudfName23(value);
                }
                else if (cName.equals("UDF_CHAR16")) {
                    f.setAssetudfName24(value);
                }
                else if (cName.equals("UDF_CHAR17")) {
                    f.setAssetudfName25(value);
                }
                else if (cName.equals("UDF_CHAR18")) {
                    f.setAssetudfName26(value);
                }
                else if (cName.equals("UDF_CHAR19")) {
                    f.setAssetudfName27(value);
                }
                else if (cName.equals("UDF_CHAR20")) {
                    f.setAssetudfName28(value);
                }
                else if (cName.equals("UDF_CHAR21")) {
                    f.setAssetudfName29(value);
                }
                else if (cName.equals("UDF_CHAR22")) {
                    f.setAssetudfName30(value);
                }
                else if (cName.equals("UDF_CHAR23")) {
                    f.setAssetudfName31(value);
                }
                else if (cName.equals("UDF_CHAR24")) {
                    f.setAssetudfName32(value);
                }
                else if (cName.equals("UDF_DATE5")) {
                    f.setAssetudfName33(value);
                }
                else if (cName.equals("UDF_DATE6")) {
                    f.setAssetudfName34(value);
                }
                else if (cName.equals("UDF_DATE7")) {
                    f.setAssetudfName35(value);
                }
                else if (cName.equals("UDF_DATE8")) {
                    f.setAssetudfName36(value);
                }

                if (cName.equals("UDF_LONG5")) {
                    f.setAssetudfName37(value);
                }
                else if (cName.equals("UDF_LONG6")) {
                    f.setAssetudfName38(value);
                }
                else if (cName.equals("UDF_LONG7")) {
                    f.setAssetudfName39(value);
                }
                else if (cName.equals("UDF_LONG8")) {
                    f.setAssetudfName40(value);
                }
                else if (cName.equals("UDF_LONG9")) {
                    f.setAssetudfName41(value);
                }
                else if (cName.equals("UDF_LONG10")) {
                    f.setAssetudfName42(value);
                }
                else if (cName.equals("UDF_DATE9")) {
                    f.setAssetudfName43(value);
                }
                else if (cName.equals("UDF_DATE10")) {
                    f.setAssetudfName44(value);
                }
            }
        }
        logger.log(Level.FINE, " setUDFColumValues " + valueVec);
    }

    /**
     * Maps each column name to its form property name using the same numbering as the asset
     * getters and setters. For example, UDF_CHAR1 gives UdfName3 and UDF_DATE10 gives UdfName44.
     */
    public Vector getUDFFormName(Vector columnVec) {
        //This method returns the udf form name for the given udf column name.
        Vector vec = new Vector();
        // A column name not listed below adds nothing. The result can then be shorter than
        // columnVec, and its indexes stop lining up with the input.
        for (int i = 0; i < columnVec.size(); i++) {
            String columnName = (String) columnVec.get(i);
            if (columnName.equals("UDF_LONG1")) {
                vec.add("UdfName1");
            }
            else if (columnName.equals("UDF_LONG2")) {
                vec.add("UdfName2");
            }
            else if (columnName.equals("UDF_CHAR1")) {
                vec.add("UdfName3");
            }
            else if (columnName.equals("UDF_CHAR2")) {
                vec.add("UdfName4");
            }
            else if (columnName.equals("UDF_CHAR3")) {
                vec.add("UdfName5");
            }
            else if (columnName.equals("UDF_CHAR4")) {
                vec.add("UdfName6");
            }
            else if (columnName.equals("UDF_CHAR5")) {
                vec.add("UdfName7");
            }
            else if (columnName.equals("UDF_CHAR6")) {
                vec.add("UdfName8");
            }
            else if (columnName.equals("UDF_DATE1")) {
                vec.add("UdfName9");
            }
            else if (columnName.equals("UDF_DATE2")) {
                vec.add("UdfName10");
            }

            else if (columnName.equals("UDF_LONG3")) {
                vec.add("UdfName11");
            }
            else if (columnName.equals("UDF_LONG4")) {
                vec.add("UdfName12");
            }
            else if (columnName.equals("UDF_CHAR7")) {
                vec.add("UdfName13");
            }
            else if (columnName.equals("UDF_CHAR8")) {
                vec.add("UdfName14");
            }
            else if (columnName.equals("UDF_CHAR9")) {
                vec.add("UdfName15");
            }
            else if (columnName.equals("UDF_CHAR10")) {
                vec.add("UdfName16");
            }
            else if (columnName.equals("UDF_CHAR11")) {
                vec.add("UdfName17");
            }
            else if (columnName.equals("UDF_CHAR12")) {
                vec.add("UdfName18");
            }
            else if (columnName.equals("UDF_DATE3")) {
                vec.add("UdfName19");
            }
            else if (columnName.equals("UDF_DATE4")) {
                vec.add("UdfName20");
            }
            else if (columnName.equals("UDF_CHAR13")) {
                vec.add("UdfName21");
            }
            else if (columnName.equals("UDF_CHAR14")) {
                vec.add("UdfName22");
            }
            else if (columnName.equals("UDF_CHAR15")) {
                vec.add("UdfName23");
            }
            else if (columnName.equals("UDF_CHAR16")) {
                vec.add("UdfName24");
            }
            else if (columnName.equals("UDF_CHAR17")) {
                vec.add("UdfName25");
            }
            else if (columnName.equals("UDF_CHAR18")) {
                vec.add("UdfName26");
            }
            else if (columnName.equals("UDF_CHAR19")) {
                vec.add("UdfName27");
            }
            else if (columnName.equals("UDF_CHAR20")) {
                vec.add("UdfName28");
            }
            else if (columnName.equals("UDF_CHAR21")) {
                vec.add("UdfName29");
            }
            else if (columnName.equals("UDF_CHAR22")) {
                vec.add("UdfName30");
            }
            else if (columnName.equals("UDF_CHAR23")) {
                vec.add("UdfName31");
            }
            else if (columnName.equals("UDF_CHAR24")) {
                vec.add("UdfName32");
            }
            else if (columnName.equals("UDF_DATE5")) {
                vec.add("UdfName33");
            }
            else if (columnName.equals("UDF_DATE6")) {
                vec.add("UdfName34");
            }
            else if (columnName.equals("UDF_DATE7")) {
                vec.add("UdfName35");
            }
            else if (columnName.equals("UDF_DATE8")) {
                vec.add("UdfName36");
            }
            else if (columnName.equals("UDF_LONG5")) {
                vec.add("UdfName37");
            }
            else if (columnName.equals("UDF_LONG6")) {
                vec.add("UdfName38");
            }
            else if (columnName.equals("UDF_LONG7")) {
                vec.add("UdfName39");
            }
            else if (columnName.equals("UDF_LONG8")) {
                vec.add("UdfName40");
            }
            else if (columnName.equals("UDF_LONG9")) {
                vec.add("UdfName41");
            }
            else if (columnName.equals("UDF_LONG10")) {
                vec.add("UdfName42");
            }
            else if (columnName.equals("UDF_DATE9")) {
                vec.add("UdfName43");
            }
            else if (columnName.equals("UDF_DATE10")) {
                vec.add("UdfName44");
            }
            else if (columnName.equals("UDF_DOUBLE1")) {
                vec.add("UdfName45");
            }
            else if (columnName.equals("UDF_DOUBLE2")) {
                vec.add("UdfName46");
            }
            else if (columnName.equals("UDF_DOUBLE3")) {
                vec.add("UdfName47");
            }
            else if (columnName.equals("UDF_DOUBLE4")) {
                vec.add("UdfName48");
            }
            else if (columnName.equals("UDF_DOUBLE5")) {
                vec.add("UdfName49");
            }
            else if (columnName.equals("UDF_DOUBLE6")) {
                vec.add("UdfName50");
            }
            else if (columnName.equals("UDF_DOUBLE7")) {
                vec.add("UdfName51");
            }
            else if (columnName.equals("UDF_DOUBLE8")) {
                vec.add("UdfName52");
            }
        }
        logger.log(Level.FINE, " getUDFFormName " + vec);

        return vec;
    }

/**
*	parDO  contains the existing details
*	parID is the id of the record the fields belong to
*	udfVector contains 
*						typeVec - data types of the fields
*						aliasVec - Field names appearing in the details page
*						columnVec - Corresponding column name refering to the individual tables
* bulkEdit : flag for bulk edit where if the value is empty, '-' or '-1' the edit has to be ignored thus
* the existing value in the column remains unaltered. When this flag is 'false' add or edit works as usual.
**/

	public DataObject insertUDFProps2Call(ActionForm form,DataObject parDO,Object parID,Vector udfVector,String tableName, String columnName, boolean insert, boolean bulkEdit) throws Exception
	{
		// An empty udfVector returns parDO unchanged.
		if(udfVector.size()>0)
		{
			logger.log(Level.FINE," parDO {0}",parDO);
			UDFForm f = (UDFForm)form;
			// udfVector is positional: 0 holds types, 1 aliases, 3 column names, 5 field types and
			// 6 default values, all parallel by index to columnVec.
			Vector typeVec=(Vector)udfVector.get(0);
			Vector columnVec=(Vector)udfVector.get(3);
			Vector columnType=(Vector)udfVector.get(5);
			Vector columnAlias=(Vector)udfVector.get(1);
			Vector defaultValueVec=(Vector)udfVector.get(6);
			logger.log(Level.FINE," columnVec {0}",columnVec);
			logger.log(Level.FINE," typeVec {0}",typeVec);
			Row row=null;
			if(insert)
			{
				row=new Row(tableName);
				row.set(columnName,parID);
			}
			else if(parDO.containsTable(tableName))
			{
				row=parDO.getRow(tableName);
			}
			else
			{
				row=new Row(tableName);
				row.set(columnName,parID);
				// The record has no row in this table yet, so the new row must be added rather
				// than updated below.
				insert = true;
			}
			HashMap udfMap = new HashMap();
			// Sales_Fields and Product_Fields take their values from the form's map, keyed by
			// column name, instead of the fixed getters below.
			if((tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"))) || (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
			{
				udfMap = f.getUdfMap();
			}
			// The loop index is 1-based; every parallel vector is read at i-1.
			for(int i=1;i<=columnVec.size();i++)
			{
				String value=null;
				String cName=(String)columnVec.get(i-1);
				if(!(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields")) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
				{
					// Fixed mapping of UDF column names to the form's udfName1..udfName44
					// properties. It must match the setter mapping in setUDFColumValues2Call. A
					// column not listed here leaves value null, so that column is skipped.
					if(cName.equals("UDF_LONG1"))
						value = f.getUdfName1();
					else if(cName.equals("UDF_LONG2"))
						value = f.getUdfName2();
					else if(cName.equals("UDF_CHAR1"))
						value = f.getUdfName3();
					else if(cName.equals("UDF_CHAR2"))
						value = f.getUdfName4();
					else if(cName.equals("UDF_CHAR3"))
						value = f.getUdfName5();
					else if(cName.equals("UDF_CHAR4"))
						value = f.getUdfName6();
					else if(cName.equals("UDF_CHAR5"))
						value = f.getUdfName7();
					else if(cName.equals("UDF_CHAR6"))
						value = f.getUdfName8();
					else if(cName.equals("UDF_DATE1"))
						value = f.getUdfName9();
					else if(cName.equals("UDF_DATE2"))
						value = f.getUdfName10();
					else if(cName.equals("UDF_LONG3"))
						value = f.getUdfName11();
					else if(cName.equals("UDF_LONG4"))
						value = f.getUdfName12();
					else if(cName.equals("UDF_CHAR7"))
						value = f.getUdfName13();
					else if(cName.equals("UDF_CHAR8"))
						value = f.getUdfName14();
					else if(cName.equals("UDF_CHAR9"))
						value = f.getUdfName15();
					else if(cName.equals("UDF_CHAR10"))
						value = f.getUdfName16();
					else if(cName.equals("UDF_CHAR11"))
						value = f.getUdfName17();
					else if(cName.equals("UDF_CHAR12"))
						value = f.getUdfName18();
					else if(cName.equals("UDF_DATE3"))
						value = f.getUdfName19();
					else if(cName.equals("UDF_DATE4"))
						value = f.getUdfName20();
					else if(cName.equals("UDF_CHAR13"))
						value = f.getUdfName21();
					else if(cName.equals("UDF_CHAR14"))
						value = f.getUdfName22();
					else if(cName.equals("UDF_CHAR15"))
						value = f.getUdfName23();
					else if(cName.equals("UDF_CHAR16"))
						value = f.getUdfName24();
					else if(cName.equals("UDF_CHAR17"))
						value = f.getUdfName25();
					else if(cName.equals("UDF_CHAR18"))
						value = f.getUdfName26();
					else if(cName.equals("UDF_CHAR19"))
						value = f.getUdfName27();
					else if(cName.equals("UDF_CHAR20"))
						value = f.getUdfName28();
					else if(cName.equals("UDF_CHAR21"))
						value = f.getUdfName29();
					else if(cName.equals("UDF_CHAR22"))
						value = f.getUdfName30();
					else if(cName.equals("UDF_CHAR23"))
						value = f.getUdfName31();
					else if(cName.equals("UDF_CHAR24"))
						value = f.getUdfName32();
					else if(cName.equals("UDF_DATE5"))
						value = f.getUdfName33();
					else if(cName.equals("UDF_DATE6"))
						value = f.getUdfName34();
					else if(cName.equals("UDF_DATE7"))
						value = f.getUdfName35();
					else if(cName.equals("UDF_DATE8"))
						value = f.getUdfName36();
					else if(cName.equals("UDF_LONG5"))
						value = f.getUdfName37();
					else if(cName.equals("UDF_LONG6"))
						value = f.getUdfName38();
					else if(cName.equals("UDF_LONG7"))
						value = f.getUdfName39();
					else if(cName.equals("UDF_LONG8"))
						value = f.getUdfName40();
					else if(cName.equals("UDF_LONG9"))
						value = f.getUdfName41();
					else if(cName.equals("UDF_LONG10"))
						value = f.getUdfName42();
					else if(cName.equals("UDF_DATE9"))
						value = f.getUdfName43();
					else if(cName.equals("UDF_DATE10"))
						value = f.getUdfName44();
				}
				else
				{
					value = (String) udfMap.get(cName);
				}
				if(value==null && (tableName.equalsIgnoreCase("Resource_Fields") || tableName.equalsIgnoreCase("Workstation_Fields"))) // Fall back to the field's default value for assets
				{
					// Defaults are only used for the two asset tables and only when the form gave
					// no value.
					value = (String) defaultValueVec.get(i-1);
				}
				// A null value leaves the column as it is, in both add and edit.
				if(value != null)
				{
					logger.log(Level.FINE," i  {0} value ---> {1} bulkEdit : {2}",new Object[]{Integer.valueOf(i),value,Boolean.valueOf(bulkEdit)});
					String type=(String)typeVec.get(i-1);
					Object obj=null;
					// In bulk edit, empty, '-' and '-1' values leave the column unchanged
					if(!(bulkEdit) || !("".equals(value.trim()) || ("-".equals(value.trim())) || ("-1".equals(value.trim()))))
					{
					// Types are matched by substring and in this order, so a type name containing
					// "Text" is treated as text even if it also contains another keyword.
					if(type.indexOf("Text")!= -1)
					{
						obj=value;
						logger.log(Level.FINE," Text "+((String)value));
						
						Criteria c2 = new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),"Pick List",2);
						Criteria c3 = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),cName,2);
						c3 = c2.and(c3);
						// A Text column counts as a pick list only when ColumnAliases has a "Pick
						// List" row for this column name; otherwise colName1 is null and no pick
						// list lookup is made.
						String colName1 =  (String) DBUtilities.getInstance().getResultObject("ColumnAliases",c3,"COLUMNNAME");
						if(colName1!= null) // Pick list field: add a record when the value is not yet in UDF_PickListValues
						{
							Criteria c5 = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),cName,0);
							// From here value is Java-escaped, but obj already holds the unescaped
							// text, so the column gets the raw value while the pick list lookup
							// and the "0" check below use the escaped one.
							value=StringEscapeUtils.escapeJava(value);
							Criteria c6 = new Criteria(Column.getColumn("UDF_PickListValues","VALUE"),value,2);
							c5 = c5.and(c6);
							String colName2 =  (String) DBUtilities.getInstance().getResultObject("UDF_PickListValues",c5,"COLUMNNAME");
							DataObject dataObjAdd= ResourcesUtil.getInstance().constructDataObject();
							if(colName2==null) {
								Row pickRow = new Row("UDF_PickListValues");
								pickRow.set("TABLENAME", tableName);
								pickRow.set("COLUMNNAME", cName);
								pickRow.set("VALUE", value);
								dataObjAdd.addRow(pickRow);
								ResourcesUtil.getInstance().add(dataObjAdd);
							}
						}
						
						String UDFType = (String)columnType.get(i-1);
						// Only the asset tables Resource_Fields and Workstation_Fields keep a pick
						// list value of "0"; every other table stores it as empty.
						if(UDFType.equalsIgnoreCase("Pick List") && value.equals("0") && (!tableName.equalsIgnoreCase("Resource_Fields")) && (!tableName.equalsIgnoreCase("Workstation_Fields")))
						{
							// A pick list value of "0" is stored as empty
							obj=null;
						}
					}
					else if(type.indexOf("Numeric")!= -1 && !value.equals(""))
					{
						// A non-numeric value throws NumberFormatException out of the method, and
						// the row is neither added nor updated.
						obj=new Long(value);
						logger.log(Level.FINE," Numeric "+new Long(value));
					}
					else if(type.indexOf("Time")!= -1 && !value.equals(""))
					{
						// In a non-asset build the value is epoch milliseconds, or a yyyy-MM-dd
						// date when it does not parse as a number.
						if(!isAssetBuild()) //It's time field for non Asset build.
						{
							try{
								obj=new Long(value);
							}catch(NumberFormatException nfe){
								obj = new Long(DateTime.dateInLong(value,"yyyy-MM-dd")); // Value may come in yyyy-MM-dd format
							}
							if("0".equals(obj.toString()))
							{
								obj=new Long(value);
							}
						}
						else //Date field for asset build
						{
							 // In an asset build the value must be yyyy-MM-dd, the same format
							 // setUDFColumValues2Call writes back to the form.
							 obj = new Long(DateTime.dateInLong(value,"yyyy-MM-dd"));
						}
					}
					else if(type.indexOf("Decimal")!= -1  && !value.equals(""))
					{
						obj=new Double(value); 
						logger.log(Level.FINE,"Decimal "+(new Double(value)));						
					}
					logger.log(Level.FINE," obj "+obj);
					// A type that matches no branch, or an empty value for a Numeric, Time or
					// Decimal field, leaves obj null, so outside bulk edit the column is cleared.
					row.set((String)columnVec.get(i-1),obj);
			}
				}
			}
			if(insert)
			{
				parDO.addRow(row);
			}
			else
			{
				parDO.updateRow(row);
			}
			logger.log(Level.FINE," parDO "+parDO);
		}
		return parDO;
	}

	/**
	* Get values of UDF columns of the record, keyed by field alias
	*/
	public TreeMap getUDFColumValues(String tableName, Vector udfVector, Long id) throws Exception
	{
		// The id column comes from getUDFColumnName, so an unmapped table passes a null column
		// name.
		String columnName = getUDFColumnName(tableName);
		return getUDFColumValues4Call(tableName, columnName, udfVector, id);
	}

	/**
	* Get values of UDF columns of the record whose id column matches the given id, keyed by field alias
	*/
	public TreeMap getUDFColumValues4Call(String tableName, String columnName, Vector udfVector, Long id) throws Exception
	{
		Vector valueVec=new Vector();
		Vector typeVec=(Vector)udfVector.get(0);
		Vector aliasVec=(Vector)udfVector.get(1);
		Vector columnVec=(Vector)udfVector.get(3);
		// Only the first matching row is used, even if more than one row has this id.
		DataObject udfDO = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,columnName),id,0));
		if(udfDO.containsTable(tableName))
		{
			Row row = udfDO.getFirstRow(tableName);
			for(int i=0;i<columnVec.size();i++)
			{
				valueVec.add(row.get((String)columnVec.get(i)));
			}
		}
		logger.log(Level.FINE," getUDFColumValues "+valueVec);
		TreeMap udfTreeMap = new TreeMap(new CompareImpl());
		// With no stored row the returned map is empty, not filled with "-".
		if(valueVec.size() >0)
		{
			for(int i=1;i<=columnVec.size();i++)
			{
				String type=(String)typeVec.get(i-1);
				String value = null;
				if(type.indexOf("Text")!= -1)
				{
					String temp = (String)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					// The literal text "null" is treated the same as a missing value.
					if(temp!=null && !temp.equals("") && !temp.equals("null"))
					{
						value = temp;
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Numeric")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null"))
					{
						value = temp.toString();
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Time")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp!=null && !temp.equals("")  && !temp.equals("null"))
					{
						// These three tables show a date only; other tables show date and time.
						if(tableName.equals("Contract_Fields") || tableName.equals("Resource_Fields") || tableName.equals("Workstation_Fields"))
						{
							value = getDateAsString(getUserId(),temp, "N/A");
							value = value.replace("12:00 AM", " ");	// Drop the midnight time part
						}
						else
						{
							value = getTimeAsString(getUserId(), temp, "N/A");
							value = value.replace("12:00 AM", " ");	// Drop the midnight time part
						}
					}
					logger.log(Level.FINE," value "+value);
				}
				if(value == null)
				{
					// Fields with no value are shown as "-".
					value = "-";
				}
				logger.log(Level.FINE," value "+value);
				// Keys are field aliases ordered by CompareImpl; a repeated alias keeps the last
				// value.
				udfTreeMap.put((String)aliasVec.get(i-1),value);
			}
		}
		logger.log(Level.FINE," UDF TreeMap ------> "+udfTreeMap);
		return udfTreeMap;
	}

	public void setUDFColumValues(String tableName, Vector udfVector, Long id, UDFForm f) throws Exception
	{
		logger.log(Level.FINE,"UDF Vector values .... : {0}", udfVector);
		// The id column comes from getUDFColumnName, so an unmapped table passes a null column
		// name.
		String columnName = getUDFColumnName(tableName);
		setUDFColumValues2Call(tableName, columnName, udfVector, id, f);
	}

	/**
	 * Maps a UDF table to its id column. It returns null for any other table, and for
	 * Product_Fields and Sales_Fields when isSCPLicense() is false.
	 */
	public String getUDFColumnName(String tableName)
	{
		String columnName=null;
		if(tableName.equals("Workstation_Fields"))
			columnName="WORKSTATIONID";
		else if(tableName.equals("Resource_Fields"))
			columnName = "RESOURCEID";
		else if(tableName.equals("PurchaseOrder_Fields"))
			columnName = "PURCHASEORDERID";
		else if(tableName.equals("Contract_Fields"))
			columnName = "CONTRACTID";
		else if(tableName.equalsIgnoreCase((MDHSettings.getInstance().getDynamicTableName("Project_Fields"))))
			columnName = "PROJECTID";

		else if((isSCPLicense()) && (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("Product_Fields"))))
			columnName = "PRODUCTID";
			
		else if((isSCPLicense()) && (tableName.equals(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"))))
			columnName = "SALESID";
		
		return columnName;
	}
	
	public String getADFieldDateFormat() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("GlobalConfig");
		// The cached value is tied to the GlobalConfig table under the key AD_DATEFORMAT.
		String result = (String)CacheUtil.getFromCache("AD_DATEFORMAT",tableNames,true);
		logger.log(Level.FINE,"Requester ud field date format from cache {0}",new Object[]{result});
		if(result==null)
		{
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"AD_DATEFORMAT",0);
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"UDF_DATE",0));
			DataObject serverDO= getGlobalConfigCache();
			Row r = serverDO.getRow("GlobalConfig",crit1);
			logger.log(Level.FINE,"serverDO : {0}",serverDO);
			if(r != null)
			{
				String dateFormat = (String)r.get("PARAMVALUE");
				if(dateFormat!=null)
				{
					result = dateFormat;
				}
			}
			// The result is cached even when no row or no value is found, in which case null is
			// passed to the cache.
			CacheUtil.addToCache("AD_DATEFORMAT", result,tableNames);
		}
		logger.log(Level.FINE,"Result for  : {0}",result);
		return result;
	}
	
	private String convertToDate(Long datevalue) throws Exception
	{	
		return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(datevalue));
	}

	/**
	 * Fills the form's udfName properties from the stored row. When no row matches id, the form is
	 * left untouched.
	 */
	public void setUDFColumValues2Call(String tableName, String columnName, Vector udfVector, Long id, UDFForm f) throws Exception
	{
		logger.log(Level.FINE,"Inside setUDFColumValues2Call");
		Vector valueVec=new Vector();
		Vector typeVec=(Vector)udfVector.get(0);
		Vector aliasVec=(Vector)udfVector.get(1);
		Vector columnVec=(Vector)udfVector.get(3);
		DataObject udfDO = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,columnName),id,0));
		if(udfDO.containsTable(tableName))
		{
			Row row = udfDO.getFirstRow(tableName);
			for(int i=0;i<columnVec.size();i++)
			{
				valueVec.add(row.get((String)columnVec.get(i)));
			}
			TreeMap udfTreeMap = new TreeMap(new CompareImpl());
			// valueVec has one entry per column, so this walks every column once.
			for(int i=1;i<=valueVec.size();i++)
			{
				String type=(String)typeVec.get(i-1);
				String value = null;
				if(type.indexOf("Text")!= -1)
				{
					String temp = (String)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp!=null && !temp.equals("") && !temp.equals("null"))
					{
						value = temp;
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Numeric")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null"))
					{
						value = temp.toString();
					}
					logger.log(Level.FINE," value "+value);
				}
				else if(type.indexOf("Time")!= -1)
				{
					Long temp = (Long)valueVec.get(i-1);
					logger.log(Level.FINE," temp "+temp);
					if(temp !=null && !temp.equals("")  && !temp.equals("null") && temp>0){ // a time of 0 is left empty
						// Dates go to the form as yyyy-MM-dd, the format insertUDFProps2Call
						// parses back.
						value = DateTime.longdateToString(temp,"yyyy-MM-dd");
					}
					logger.log(Level.FINE," value "+value);
				}
				String cName=(String)columnVec.get(i-1);
				if(cName.equals("UDF_LONG1"))
					f.setUdfName1(value);
				else if(cName.equals("UDF_LONG2"))
					f.setUdfName2(value);
				else if(cName.equals("UDF_CHAR1"))
					f.setUdfName3(value);
				else if(cName.equals("UDF_CHAR2"))
					f.setUdfName4(value);
				else if(cName.equals("UDF_CHAR3"))
					f.setUdfName5(value);
				else if(cName.equals("UDF_CHAR4"))
					f.setUdfName6(value);
				else if(cName.equals("UDF_CHAR5"))
					f.setUdfName7(value);
				else if(cName.equals("UDF_CHAR6"))
					f.setUdfName8(value);
				else if(cName.equals("UDF_DATE1"))
					f.setUdfName9(value);
				else if(cName.equals("UDF_DATE2"))
					f.setUdfName10(value);
				else if(cName.equals("UDF_LONG3"))
					f.setUdfName11(value);
				else if(cName.equals("UDF_LONG4"))
					f.setUdfName12(value);
				else if(cName.equals("UDF_CHAR7"))
					f.setUdfName13(value);
				else if(cName.equals("UDF_CHAR8"))
					f.setUdfName14(value);
				else if(cName.equals("UDF_CHAR9"))
					f.setUdfName15(value);
				else if(cName.equals("UDF_CHAR10"))
					f.setUdfName16(value);
				else if(cName.equals("UDF_CHAR11"))
					f.setUdfName17(value);
				else if(cName.equals("UDF_CHAR12"))
					f.setUdfName18(value);
				else if(cName.equals("UDF_DATE3"))
					f.setUdfName19(value);
				else if(cName.equals("UDF_DATE4"))
					f.setUdfName20(value);
				else if(cName.equals("UDF_CHAR13"))
					f.setUdfName21(value);
				else if(cName.equals("UDF_CHAR14"))
					f.setUdfName22(value);
				else if(cName.equals("UDF_CHAR15"))
					f.setUdfName23(value);
				else if(cName.equals("UDF_CHAR16"))
					f.setUdfName24(value);
				else if(cName.equals("UDF_CHAR17"))
					f.setUdfName25(value);
				else if(cName.equals("UDF_CHAR18"))
					f.setUdfName26(value);
				else if(cName.equals("UDF_CHAR19"))
					f.setUdfName27(value);
				else if(cName.equals("UDF_CHAR20"))
					f.setUdfName28(value);
				else if(cName.equals("UDF_CHAR21"))
					f.setUdfName29(value);
				else if(cName.equals("UDF_CHAR22"))
					f.setUdfName30(value);
				else if(cName.equals("UDF_CHAR23"))
					f.setUdfName31(value);
				else if(cName.equals("UDF_CHAR24"))
					f.setUdfName32(value);
				else if(cName.equals("UDF_DATE5"))
					f.setUdfName33(value);
				else if(cName.equals("UDF_DATE6"))
					f.setUdfName34(value);
				else if(cName.equals("UDF_DATE7"))
					f.setUdfName35(value);
				else if(cName.equals("UDF_DATE8"))
					f.setUdfName36(value);
				else if(cName.equals("UDF_LONG5"))
					f.setUdfName37(value);
				else if(cName.equals("UDF_LONG6"))
					f.setUdfName38(value);
				else if(cName.equals("UDF_LONG7"))
					f.setUdfName39(value);
				else if(cName.equals("UDF_LONG8"))
					f.setUdfName40(value);
				else if(cName.equals("UDF_LONG9"))
					f.setUdfName41(value);
				else if(cName.equals("UDF_LONG10"))
					f.setUdfName42(value);
				else if(cName.equals("UDF_DATE9"))
					f.setUdfName43(value);
				else if(cName.equals("UDF_DATE10"))
					f.setUdfName44(value);
			}
		}
		logger.log(Level.FINE," setUDFColumValues "+valueVec);
	}
	
	public String getI18nMessage(String i18nKey) throws Exception	
	{		
		String message=null;	
		try{		
		// Messages always come from the US bundle, whatever the user's locale.
		ResourceBundle bundle=ResourcesUtil.getInstance().getResourceBundle(Locale.US);	
		message=bundle.getString(i18nKey);		
		}catch(MissingResourceException mre)		
		{		
			String logMsg="getI18nMessage() :: I18N Key not included in i18n - "+i18nKey;	
			// A missing key is logged and the method returns null instead of throwing.
			logger.log(Level.SEVERE, logMsg,mre);	
		}		
		return message;		
	}

  /**
   * The text comes from the bundle of the current user's locale. A missing key is logged and gives
   * null; it is not thrown.
   */
  public String getI18nMessageUserLocale(String i18nKey) throws Exception {
    String message = null;
    try {
      SDResourceBundle sdrBnd = new SDResourceBundle(getInstance().getUserId());
      message = sdrBnd.getString(i18nKey);
    } catch (MissingResourceException mre) {
      String logMsg = "getI18nMessageUserLocale() :: I18N Key not included in i18n - " + i18nKey;
      logger.log(Level.SEVERE, logMsg, mre);
    }
    return message;
  }

  public String getI18nMessageUserLocale(String i18nKey, Object[] params) throws Exception {
    String message = null;
    try {
      SDResourceBundle sdrBnd = new SDResourceBundle(getInstance().getUserId());
      message = sdrBnd.getString(i18nKey, params);
    } catch (MissingResourceException mre) {
      String logMsg = "getI18nMessageUserLocale() :: I18N Key not included in i18n - " + i18nKey;
      logger.log(Level.SEVERE, logMsg, mre);
    }
    return message;
  }

  /**
   * A fixed default name is returned when the configured value is null or the lookup throws.
   */
  private String getUEMIntegProdName() {
    try {
      String prodName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
      if(prodName != null) {
        return prodName;
      }
      logger.log(Level.SEVERE, "Integrated UEM product name is null");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while retrieving integrated UEM product name", e);
    }
    return "Endpoint Central(formerly Desktop Central)";
  }

  public String getAdventNetErrorMsg(int errorCode) throws Exception {
    // errorCode must be present in the error code map, or aec is null and the next line throws.
    ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
    String i18nErrMsg = aec.getErrorMessage();
    // The error message is used as the bundle key. The product name and "UEM Product" are passed
    // twice so templates with up to four placeholders get values.
    String errorMsg = getI18nMessageUserLocale(i18nErrMsg, new Object[]{getUEMIntegProdName(), "UEM Product", getUEMIntegProdName(), "UEM Product"});
    if(errorMsg != null) {
      return errorMsg;
    }
    return i18nErrMsg;
  }

  public String getAdventNetErrorMsg(String errStr) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = ErrorCodes.getAdventNetErrorCode(errStr);
    String i18nErrMsg = aec.getErrorMessage();
    String errorMsg = getI18nMessageUserLocale(i18nErrMsg, new Object[]{getUEMIntegProdName(), "UEM Product", getUEMIntegProdName(), "UEM Product"});
    if(errorMsg != null) {
      return errorMsg;
    }
    return i18nErrMsg;
  }
  
  public int getAdventNetErrorCode(String errStr) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = ErrorCodes.getAdventNetErrorCode(errStr);
    return aec.getErrorCode();
  }

  public String getAdventNetErrorString(Integer errorId) throws Exception {
    ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorId);
    return aec.getErrorString();
  }
  /**
   * Looks up the AAA service ID of the licensed service.
   * @return Long
   * @throws Exception
   */
  public  Long getAaaServiceID() throws Exception {
    logger.entering("ServiceDeskUtil", "getAaaServiceID");
    Column col = Column.getColumn("AaaService", "NAME");
    Criteria crit = new Criteria(col, MDHLicense.getInstance().getServiceName(), 0);
    DataObject do_service = DataAccessUtil.getInstance().get("AaaService", crit);
    Long serviceID = (Long) do_service.getFirstValue("AaaService", "SERVICE_ID");
    logger.exiting("ServiceDeskUtil", "getAaaServiceID", serviceID);
    return serviceID;
  }

  /**
   * returns currently effective organization id in site definition
   * @return Long orgID
   * @throws Exception
   */
  public Long getAvailableOrganization() throws Exception {
    logger.entering("ServiceDeskUtil", "getAvailableOrganization");
    // Under an MSP license, the account organization is returned and the site lookup is skipped.
    if (isMSPLicense()) {
      return MSPFactory.getAccountUtil().getMSPOrganization();
    }
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
    Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 1);
    // Only organizations whose site has a null REGIONID qualify. Sorting on ORG_ID makes the first
    // row, and so the result, the same each time several match.
    Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0);
    SortColumn sortCol = new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true);
    sq.addSortColumn(sortCol);
    sq.addJoin(j1);
    sq.setCriteria(crit);
    sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    DataObject orgDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, "organization details obtained is {0} :", orgDO);
    Long orgID = (Long) orgDO.getFirstValue("SDOrganization", "ORG_ID");
    logger.exiting("ServiceDeskUtil", "getAvailableOrganization", orgID);
    return orgID;
  }

  public DataObject getOrganizationDO() throws Exception {
    Long orgID = getInstance().getAvailableOrganization();
    return getOrganizationDO(orgID);
  }

  public DataObject getOrganizationDO(Long orgID) throws Exception {
    logger.entering("ServiceDeskUtil", "getOrganizationDO");
    Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgID, 0);
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
    // Contact and postal tables are joined in, so callers read the whole organization from one
    // fetch.
    Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
    sq.addJoin(j1);
    Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
    sq.addJoin(j2);
    Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
    sq.addJoin(j3);
    Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);
    sq.addJoin(j4);
    sq.setCriteria(criteria);
    sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
    sq.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
    sq.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));

    DataObject orgDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, "organization details obtained is {0} :", orgDO);
    return orgDO;
  }

  /**
   * Null is returned when there is no Currency row or when any exception occurs. The exception is
   * printed, not rethrown.
   */
  public String getDefaultCurrency() throws Exception {
    String baseCurrencySymbol = null;
    try {
      DataObject baseCurrencyDO = (new CurrencyUtil()).getBaseCurrencyDO();
      if (baseCurrencyDO.containsTable("Currency")) {
        Row row = baseCurrencyDO.getFirstRow("Currency");
        baseCurrencySymbol = (String) row.get("CURRENCYSYMBOL");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return baseCurrencySymbol;
  }

  public String getAttachmentPath() throws Exception {
    Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", 0);
    Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", 0));
    // The parameter is read from the cached global configuration, not by a new query.
    DataObject globaConfigDO = getGlobalConfigCache();
    String attachmentPath = null;
    Object globalConfigObj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", globalConfigCrit2);
    if (globalConfigObj != null) {
      attachmentPath = globalConfigObj.toString();
    }
    // Only the literal value "FileAttachments" is replaced by the canonical server home directory.
    // Any other configured value is returned as it is, and a missing parameter gives null.
    if (attachmentPath != null && "FileAttachments".equals(attachmentPath)) {
      attachmentPath = getServerHomeDir();
      attachmentPath = (new File(attachmentPath)).getCanonicalPath();
    }
    return attachmentPath;
  }

  /**
   * Failures are logged without the exception and swallowed, so writing the system log never
   * breaks the caller.
   */
  public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId) { //NO I18N
    try {
      ErrorLogUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action, userId);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while trying to populate the System log.");
    }
  }

  public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action) { //NO I18N
    // Records the entry under the current user's ID.
    Long userId = getUserId();
    populateSystemLog(module, submodule, message, cause, type, action, userId);
  }

  public void populateErrorLog(String module, String message, String cause) {
    populateSystemLog(module, "", message, cause, 1, 4);
  }

  public DataObject updateRecentItemsList(Object id, String module, Long userID) throws Exception {
    logger.log(Level.FINE, "updateRecentItemsList called. module:" + module + "  ID:" + id); //No I18N
    String image = null;
    Long itemID = null;
    String urlStr = null;String disStr = null;
    // Builds the link and display text for each module. A module not listed here leaves both null
    // and is still recorded.
    if (module.equals("PurchaseOrder")) {
      urlStr = "PurchaseOrder.do?module=view&poID=" + ((Long) id).toString() + "&sectionLoad=false"; //No I18N
      	DataObject poDO =DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), (Long)id,0));
      	Row poRoe = poDO.getFirstRow("PurchaseOrder");
      	String displayString = (String)poRoe.get("POCUSTOMID");
      	// For example, custom ID "12" gives "PurchaseOrder 12".
      	disStr= "PurchaseOrder "+displayString;
      logger.log(Level.FINE, "PurchaseOrder disStr " + disStr);
      logger.log(Level.FINE, "PurchaseOrder urlStr " + urlStr);
    } else if (module.equals("PurchaseRequest")) {
      urlStr = "PurchaseRequest.do?task=viewPR&requestId=" + ((Long) id).toString() + "&sectionLoad=false"; //No I18N
      disStr = "Purchase Request #"+id; //No I18N
    } else if (module.equals("Contract")) {
      urlStr = "ContractDef.do?contractMode=viewContract&contractID=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), (Long) id, 0), "CONTRACTNAME"); //No I18N
      logger.log(Level.FINE, "Contract disStr " + disStr);
      logger.log(Level.FINE, "Contract urlStr " + urlStr);
    } else if (isMSPOrSCP() && module.equals("AccountContract")) { //NO I18N
      urlStr = "AccountContract.do?mode=viewContractDetails&contractId=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("ACCOUNTCONTRACT", new Criteria(Column.getColumn("ACCOUNTCONTRACT", "CONTRACTID"), (Long) id, 0), "CONTRACTNAME"); //No I18N
      logger.log(Level.FINE, "AccountContract disStr " + disStr);
      logger.log(Level.FINE, "AccountContract urlStr " + urlStr);
    } else if (module.equals("Asset") || module.equals("Workstation")) {
      urlStr = "ViewWSDetails.do?wsId=" + ((Long) id).toString(); //No I18N
      disStr = (String) dbUtils.getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long) id, 0), "RESOURCENAME");//No I18N
      logger.log(Level.FINE, "Asset disStr " + disStr);
      logger.log(Level.FINE, "Asset urlStr " + urlStr);
    } else if (module.equals("CI")) {
      urlStr = "ViewCIDetails.do?ciId=" + ((Long) id).toString() + "&"; //No I18N
      //below code is for accounts tab
      if (isMSPOrSCP()) {
        Long accId = MSPFactory.getMSPCMDBUtil().getAccountForCI((Long) id);
        if (accId != null) {
          // When the CI belongs to an account, the link is replaced so it opens from the account
          // tab.
          urlStr = "ViewCIDetails.do?accountID=" + accId + "&fromAccTab=true&"; //No I18N
        }
      }
      disStr = (String) dbUtils.getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), (Long) id, 0), "CINAME"); //No I18N
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), (Long) id, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");

      logger.log(Level.FINE, "CI disStr " + disStr);
      logger.log(Level.FINE, "CI urlStr " + urlStr);
    } else if (module.equals("CMDBUser")) {
      // Here id is a user ID. The link, title and image come from the CI linked to that user.
      Long ciid = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long) id, 0), "CIID");
      urlStr = "ViewCIDetails.do?ciId=" + ciid + "&"; //No I18N
      disStr = (String) dbUtils.getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CINAME"); //No I18N
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");
      logger.log(Level.FINE, "CI disStr " + disStr);
      logger.log(Level.FINE, "CI urlStr " + urlStr);
    } else if (module.equals("AdminUser")) {
      // Portal technicians and requesters open different setup pages.
      if (MDHUsers.getInstance().isPortalTechnician(Long.valueOf(id.toString()))) {
        urlStr = "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=" + id;
      } else {
        urlStr = "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=" + id;
      }

      Long ciid = (Long) DBUtilities.getInstance().getResultObject("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long) id, 0), "CIID");
      Long ciTypeId = (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0), "CITYPEID");
      image = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "IMAGEPATH");
      disStr = (String) dbUtils.getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) id, 0), "FIRST_NAME"); //No I18N
      logger.log(Level.FINE, "tech disStr " + disStr);
      logger.log(Level.FINE, "tech urlStr " + urlStr);
    } else if (isSCPLicense() && module.equals("Products")) { //NO I18N
      urlStr = "ProductDef.do?mode=view&itemID=" + id; //NO I18N
      disStr = (String) dbUtils.getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), (Long) id, 0), "COMPONENTNAME"); //No I18N
      logger.log(Level.FINE, "Product disStr " + disStr);
      logger.log(Level.FINE, "Product urlStr " + urlStr);
    }
    return updateRecentItems2Call(id, module, userID, urlStr, disStr, image);
  }

  public DataObject updateRecentItems2Call(Object id, String module, Long userID, String urlStr, String title, String image) throws Exception {
    if ("technician".equalsIgnoreCase(getInstance().getUserType())) {
      HashMap<String, String> riDataMap = new HashMap<>();
      riDataMap.put("RECENTITEMS_MODULE", module);
      riDataMap.put("RECENTITEMS_URL", urlStr);
      riDataMap.put("RECENTITEMS_TITLE", title);
      // Here id must be a Long, or the cast throws ClassCastException.
      riDataMap.put("RECENTITEMS_DETAILID", ((Long) id).toString());
      riDataMap.put("RECENTITEMS_IMAGE", image);
      riDataMap.put("RECENTITEMS_HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()));
      // Only an unlocked entry is updated; while an entry is locked, this visit is dropped rather
      // than queued. The key is module + "_" + id, for example "CI_42", so visiting the same item
      // again replaces its entry instead of adding a second one.
      if (userRecentItems.containsKey(userID)) {
        RecentItems ri = userRecentItems.get(userID);
        if (!ri.isLocked()) {
          ri.getRIMap().put(module + "_" + id, riDataMap);
          ri.setMapasDirty(true);
          ri.resetSkippedSchedules();
        }
      }
      else {
        // The lookup below reads back whatever this load placed in the shared map. If nothing was
        // placed there, a new RecentItems is started, marked dirty and stored.
        getRecentItemsFromDB(userID, null, null);
        RecentItems ri = userRecentItems.get(userID);
        if(ri == null) {
          ri = new RecentItems();
        }
        ri.setMapasDirty(true);
        ri.getRIMap().put(module + "_" + id, riDataMap);
        userRecentItems.put(userID, ri);
      }
      // Technicians get null because their list is kept in memory, not added here. Callers must
      // accept a null result.
      return null;
    }
    // Other users: existing rows for the same user, item and module are deleted before the new row
    // is added. This keeps one row per item and moves its DATE to now.
    SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
    sq.addSelectColumn(Column.getColumn("RecentItems", "*"));
    Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userID, 0);
    criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "DETAILID"), id, 0));
    criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, 0));
    sq.setCriteria(criteria);
    logger.log(Level.FINE, "select query in update recentitems list is " + RelationalAPI.getInstance().getSelectSQL(sq));
    DataObject delDO = DataAccessUtil.getInstance().get(sq);
    logger.log(Level.FINE, " delDO " + delDO);
    Criteria crit = null;
    if (delDO.containsTable("RecentItems")) {
      Iterator iter = delDO.getRows("RecentItems");
      Row r;
      Criteria c;
      while (iter.hasNext()) {
        r = (Row) iter.next();
        // Matching rows are collected into one OR of ITEMID criteria, so a single delete removes
        // them all.
        c = new Criteria(Column.getColumn("RecentItems", "ITEMID"), r.get("ITEMID"), 0);
        if (crit == null) {
          crit = c;
        } else {
          crit = crit.or(c);
        }
      }
      ResourcesUtil.getInstance().delete(crit);
    }
    DataObject riDO = ResourcesUtil.getInstance().constructDataObject();
    Row riRow = new Row("RecentItems");
    riRow.set("URL", urlStr);
    riRow.set("DISPLAYSTR", title);
    riRow.set("USERID", userID);
    riRow.set("DATE", (new Long(System.currentTimeMillis())));
    riRow.set("MODULENAME", module);
    // DETAILID is parsed from the string form of id, so this path needs an id whose text is a
    // number.
    riRow.set("DETAILID", new Long(id.toString()));
    riRow.set("IMAGE", image);
    riRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
    logger.log(Level.FINE, " riRow " + riRow);
    riDO.addRow(riRow);
    logger.log(Level.FINE, " RecentItems DO -----> " + riDO);
    return ResourcesUtil.getInstance().add(riDO);
  }

  public void deleteRecentItems(Long id, Long userID, String module) throws Exception {
    // Every cached user is scanned, because any of them may hold this item.
    Iterator iter = userRecentItems.keySet().iterator();
    while (iter.hasNext()) {
      String key = iter.next().toString();
      RecentItems ri = userRecentItems.get(new Long(key));
      if (ri == null) {
        continue;
      }
      if (ri.getRIMap().containsKey(module + "_" + id.toString())) {
        ri.getRIMap().remove(module + "_" + id.toString());
        userRecentItems.put(new Long(key), ri);
      }
    }
    // The database delete matches only DETAILID and MODULENAME, so the rows of all users are
    // removed.
    Criteria crit = new Criteria(Column.getColumn("RecentItems", "DETAILID"), id, 0);
    crit = crit.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, 0));
    DataAccessUtil.getInstance().delete(crit);
  }

  public Vector getAllRecentItems(Long userID, HttpServletRequest request) throws Exception {
    logger.log(Level.FINE, " Inside getAllRecentItems .... "); //No I18N
    Criteria criteria = null;
    Column col = Column.getColumn("RecentItems", "MODULENAME");
    // Each permission the user holds adds that module to an OR filter.
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) {
      Criteria c1 = new Criteria(col, "Workstation", 2);
      Criteria c2 = new Criteria(col, "Asset", 2);
      if (criteria != null) {
        criteria = criteria.or(c1);
      } else {
        criteria = c1;
      }
      criteria = criteria.or(c2);
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder")) {
      Criteria c = new Criteria(col, "PurchaseOrder", 2);
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "ViewContract")) {
      Criteria c = new Criteria(col, "Contract", 2); //No I18N
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }
    if (getSDAuthorizationUtil().isUserPermitted(request, "EnableCMDB")) {
      Criteria c = new Criteria(col, "CI", 2); //No I18N
      if (criteria != null) {
        criteria = criteria.or(c);
      } else {
        criteria = c;
      }
    }

    // The user filter is added last. If no permission matched, only this filter applies.
    Criteria userC = new Criteria(Column.getColumn("RecentItems", "USERID"), userID, 0);

    if (criteria != null) {
      criteria = criteria.and(userC);
    } else {
      criteria = userC;
    }

    return getAllRecentItems2Call(userID, criteria);
  }

    /**
     * Per-instance value, used only to build the fallback address in getSDWebUrl.
     * Defaults to 8080.
     */
    private Integer port = 8080;

    public Vector getAllRecentItems2Call(Long userID, Criteria criteria) throws Exception {
        logger.log(Level.FINE, " Inside getAllRecentItems2Call .... ");
        Vector riVector = new Vector(10);
        // The in-memory cache is used only for technicians whose ID is already a key; everyone
        // else, and a technician with no cache entry, is read from the database.
        if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && userRecentItems.containsKey(userID)) {
            RecentItems ri = userRecentItems.get(userID);
            if (ri != null) {
                java.util.Map map = ri.getRIMap();
                Iterator itr = map.entrySet().iterator();
                while (itr.hasNext()) {
                    java.util.Map.Entry pairs = (java.util.Map.Entry) itr.next();
                    // Inserting each value at index 0 reverses the map's iteration order, so the
                    // entry the map yields last ends up first in the vector.
                    riVector.add(0, pairs.getValue());
                }
            }
        } else {
            // check the DB and return the recentitems for the user
            getRecentItemsFromDB(userID, criteria, riVector);
        }
        if (riVector.size() > 0) {
            // Entries are collected first and removed after the scan, because removing inside the
            // indexed loop would shift later elements down and skip one.
            java.util.ArrayList removeRIMaps = new java.util.ArrayList();
            for (int i = 0; i < riVector.size(); i++) {
                HashMap<String, String> riDataMap = (HashMap) riVector.get(i);
                // Every cached or loaded entry must hold RECENTITEMS_HELPDESKID as a decimal
                // string; Long.valueOf throws NumberFormatException on null or non-numeric text.
                Long helpdeskID = Long.valueOf(riDataMap.get("RECENTITEMS_HELPDESKID"));
                // Only items from the helpdesk bound to the current thread are returned; items
                // from any other helpdesk are dropped even when they come from the shared cache.
                if (!MDHThreadLocal.getHelpdesk().equals(helpdeskID)) {
                    removeRIMaps.add(riDataMap);
                }
            }
            for (Object removeRIMap : removeRIMaps) {
                riVector.remove(removeRIMap);
            }
        }
        return riVector;
    }

    public Long addNewUser(String fullName, String fromModule) throws Exception {
        DataObject addUserDO = ResourcesUtil.getInstance().constructDataObject();
        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", fullName);
        r_aaUser.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        addUserDO.addRow(r_aaUser);

        // AaaUserStatus Persistence
        Row r_user_status = new Row("AaaUserStatus");
        // The status and SDUser rows copy USER_ID from the AaaUser row before anything is
        // persisted, so all three rows share one key and go to storage in a single add call.
        r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        addUserDO.addRow(r_user_status);

//      SD SDUser persistence
        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
        r_sdUser.set("STATUS", "ACTIVE");
        addUserDO.addRow(r_sdUser);

        ResourcesUtil.getInstance().add(addUserDO);

        // USER_ID is read from the same row object after the add and returned as the new user's
        // ID.
        return (Long) r_aaUser.get("USER_ID");
    }

    /**
     * When the resource lookup fails the stack trace is printed and the message is stored without
     * its prefix; the helpers for info and warning behave the same way.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        try {
            message = (String) ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setAttribute("operation_success", message);
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode) {
        if (showErrorCode) {
            // The current time in milliseconds serves as the reference shown to the user and
            // logged with the message, so two failures in the same millisecond share one
            // reference.
            long errCode = System.currentTimeMillis();
            try {
                message += "<br><br> " + MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"), new Long(errCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The failure prefix is added after the reference suffix. If the bundle lookup fails, the
        // bare message is still set and logged.
        try {
            message = (String) ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setAttribute("operation_failed", message);
        logger.log(Level.SEVERE, message);
    }

    public static void addInfoMessage(HttpServletRequest request, String message) {
        try {
            message = (String) ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.info") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setAttribute("operation_info", message);
    }

    public static void addWarningMessage(HttpServletRequest request, String message) {
        try {
            message = (String) ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.warning") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setAttribute("operation_warning", message);
    }

    public void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
        try {
            boolean matched = false;
            if (!ht.isEmpty()) {
                Enumeration keys = ht.keys();
                String errorStr = null;
                ErrorCodes.AdventNetErrorCode anec = null;
                String error = null;
                anec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
                String errorMsg = null;
                if (anec != null) {
                    error = anec.getErrorString();
                    String i18nErrMsg = anec.getErrorMessage();
                    SDResourceBundle sdrBnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    try {
                        // A missing translation falls back to the raw message key and is logged,
                        // so the lookup never aborts the handler.
                        errorMsg = sdrBnd.getString(i18nErrMsg);
                    } catch (java.util.MissingResourceException mre) {
                        errorMsg = i18nErrMsg;
                        String logMsg = "Error message not included in i18n : " + i18nErrMsg;
                        logger.log(Level.SEVERE, logMsg, mre);
                    }

                    // Scans the table's keys for the framework's error string; the first match
                    // supplies the message and is shown without an error reference.
                    while (keys.hasMoreElements()) {
                        errorStr = (String) keys.nextElement();
                        if (error.equals(errorStr)) {
                            matched = true;
                            addFailureMessage(request, (String) ht.get(errorStr), false);
                            logger.log(Level.SEVERE, ((String) ht.get(errorStr)) + " : " + errorMsg);
                            break;
                        }
                    }
                }
                // With no match, "Default_Message" is used together with an error reference; if
                // that key is absent, nothing is reported to the request.
                if (!matched) {
                    String message = (String) ht.get("Default_Message");
                    if (message != null) {
                        message += " : " + errorMsg;
                        addFailureMessage(request, message, true);
                    }
                }
            }
        } catch (Exception e) {
            String message = "Exception while processing the request.";
            logger.log(Level.SEVERE, message);
            addFailureMessage(request, message, true);
        }
    }

    /**
     * Values are strings, so callers comparing them with numbers must parse them first; a new list
     * is built on each call.
     */
    public static java.util.ArrayList getArrayListForView() {
        java.util.ArrayList ar = new java.util.ArrayList();
        ar.add("25");
        ar.add("50");
        ar.add("100");
        ar.add("200");
        return ar;
    }

    /**
     * Every exception is caught and logged, so callers never see a rollback failure. In any state
     * other than the two handled here, the state is only logged.
     */
    public static void rollback(String message) {
        try {
            if (0 == ResourcesUtil.getInstance().getUserTransaction().getStatus() || 1 == ResourcesUtil.getInstance().getUserTransaction().getStatus()) { //STATUS_ACTIVE and STATUS_MARKED_ROLLBACK
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            } else {
                logger.log(Level.FINE, "Rollback: No active transaction found. Transction state =  " + ResourcesUtil.getInstance().getUserTransaction().getStatus());
            }
        } catch (IllegalStateException ise) {
            logger.log(Level.SEVERE, "IllegalStateException while rolling back transaction. Transaction not active or illegal state. Message >>>" + message, ise);
        } catch (SystemException se) {
            logger.log(Level.SEVERE, "SystemException while rolling back transaction. Message >>>" + message, se);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while rolling back transaction. Message >>>" + message, e);
        }
    }

    public static String getMandatoryUser() {
        return "System";
    }

    public static java.util.Vector getMandatoryRoles() {
        java.util.Vector mandatoryPermissions = new java.util.Vector();
        mandatoryPermissions.add("SDAdmin");
        mandatoryPermissions.add("SDGuest");
        mandatoryPermissions.add("AERemoteControl");
        mandatoryPermissions.add("EnableCMDB");
        mandatoryPermissions.add("HelpdeskConfig");
        mandatoryPermissions.add("AnnouncementConfig");
        mandatoryPermissions.add("SDReport");
        mandatoryPermissions.add("SDChangeManager");
        mandatoryPermissions.add("SDReleaseManager");
        mandatoryPermissions.add("SDApprovePO");
        mandatoryPermissions.add("SDCo-ordinator");
        mandatoryPermissions.add("Restrict site access");
        mandatoryPermissions.add("Resources not in any site");
        // The four MSP-only roles are added only under an MSP license; each call builds a new
        // vector.
        if (ServiceDeskUtil.isMSPLicense()) {
            mandatoryPermissions.add("SDAccountManager");
            mandatoryPermissions.add("MSPDashboardOwner");
            mandatoryPermissions.add("SDPointOfContact");
            mandatoryPermissions.add("EnableMaps");
        }
        mandatoryPermissions.add("SDSpaceAdmin");
        mandatoryPermissions.add("SDSpaceManager");
        mandatoryPermissions.add("SDMaintenanceManager");
        mandatoryPermissions.add("ZiaVerifier");
        mandatoryPermissions.add("ReportConfigAdmin");
        return mandatoryPermissions;
    }

    /**
     * Cuts to two fractional digits without rounding and pads a single digit: "3.14159" gives
     * "3.14", "2.5" gives "2.50", and "2.55" is unchanged. A string with no "." is returned as it
     * is.
     */
    public static String truncate(String str, int decimal) {
        int index = str.indexOf(".");
        if (index != -1 && (index + 3 < str.length())) {
            str = str.substring(0, (index + 3));
            return str;
        } else {
            // When there is no ".", index is -1 and fracStr is the whole string, so the padding
            // check below also tests index.
            String fracStr = str.substring(index + 1);
            if (index != -1 && fracStr.length() < 2) {
                str = str + "0";
            }
            return str;
        }
    }

    /**
     * Reflection means ConsoleAgent does not have to be present at compile time. Any failure,
     * including a missing class or method, prints the trace and returns null.
     */
    private static Object invokeConsoleAgentMethod(String methodName, Class[] partypes, Object[] arglist) {
        Object toReturn = null;
        try {
            Class consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
            Method getInstanceMethod = consoleAgentClass.getMethod("getInstance");
            // getInstance is static, so the receiver passed to invoke is ignored.
            Object consoleAgent = getInstanceMethod.invoke(consoleAgentClass);

            Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName, partypes);

            toReturn = consoleAgentMethodToBeInvoked.invoke(consoleAgent, arglist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    public ConcurrentHashMap getLicenseProperties() {
        return MDHLicense.getInstance().getLicenseProperties();
    }

    public boolean isOutgoingMailConfigured() throws Exception {
        return MailUtilities.getInstance().isOutgoingMailConfigured();
    }

    public boolean isOutgoingMailConfigured(Long accId) throws Exception {
        return MailUtilities.getInstance().isOutgoingMailConfigured(accId);
    }

    public boolean isDefaultHelpDeskOutgoingMailConfigured() throws Exception {
        return MailUtilities.getInstance().isDefaultOutgoingMailConfigured();
    }

    /*
     * Returns double as a String with two decimals, For display purpose
     * after rounding up the decimals,  Value 2.00d will be returned as String "2.00"
     */
    public static String getDouble2DecStr(Double doub) {
        doub = getDouble2Dec(doub);
        NumberFormat nf;
        // Locale.US fixes the decimal separator to "." whatever the server locale is; its ","
        // grouping is then stripped, so 1234.5 becomes "1,234.50" and then "1234.50".
        nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        String str = nf.format(doub);
        //to remove the comma
        str = str.replaceAll(",", "");
        return str;
    }

    /*
     * Returns double value with two decimals, after rounding up the decimals,
     * Value 2.00d will be returned as Double 2.0d
     */
    public static Double getDouble2Dec(Double doub) {
        // Rounds to two places via Math.round, which breaks ties toward positive infinity: 2.346
        // gives 234.6, then 235, then 2.35, while -0.125 gives -12.5, then -12, then -0.12. A null
        // argument throws NullPointerException.
        double d = doub.doubleValue();
        d = d * 100;
        d = Math.round(d);
        d = d / 100;
        return new Double(d);
    }

    public static Vector getValuesVector(Hashtable hash) {

        Vector vec = new Vector();

        Enumeration keys = hash.keys();

        // Every key must be a Long and every value a String, or the cast throws; the order follows
        // the Hashtable's enumeration.
        for (int i = 0; i < hash.size(); i++) {
            Long toID = (Long) keys.nextElement();

            vec.add((String) hash.get(toID));
        }
        return vec;

    }

    public Vector getNotifyUsers(Long escalateToID) throws Exception {
        Vector hash = new Vector();

        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0);
        String[] joinCol1 = {"USER_ID"};
        String[] joinCol2 = {"USERID"};
        Join join = new Join("AaaUser", "EscalateToN", joinCol1, joinCol2, 2);

        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.setCriteria(criteria);

        DataObject escalateToNDO = DataAccessUtil.getInstance().get(sqi);
        Row row;
        Iterator it = escalateToNDO.getRows("AaaUser");
        while (it.hasNext()) {

            row = (Row) it.next();
            // User IDs come back as strings, one per matching EscalateToN row joined on USER_ID =
            // USERID.
            hash.add(((Long) row.get("USER_ID")).toString());
        }

        logger.log(Level.FINE, " hash " + hash);

        return hash;
    }

    public String getSDWebUrlWithProtocol() throws Exception {
        return this.getScheme() + "://" + getSDWebUrl() ;
    }

    public String getSDWebUrl() throws Exception {
        new Row("GlobalConfig");
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SDDnsName", 0);
        Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WEB_URL", 0));
        DataObject globaConfigDO = getGlobalConfigCache();
        String dnsName = null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", crit1);
        if (obj != null) {
            dnsName = obj.toString();
        }

        String host = InetAddress.getLocalHost().getHostName();
        logger.log(Level.FINE, "host : {0}", host);
        String port = this.port.toString();
        logger.log(Level.FINE, "port : {0}", port);
        String webUrl = host + ":" + port;
        // With no WEB_URL row, or a blank one, the result falls back to local host name plus the
        // port field, for example "host:8080". A configured value is returned without a port
        // added.
        if (obj == null) {
            return webUrl;
        }
        if (dnsName != null && dnsName.trim().equals("")) {
            return webUrl;
        }
        return dnsName;
    }

    public boolean showFreeAnswers() throws Exception {
        boolean showFreeAnswers = true;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Other_Solutions", 0);
        Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "FREEANSWERS_LINK", 0));
        DataObject serverDO = getGlobalConfigCache();
        Row r = serverDO.getRow("GlobalConfig", crit1);
        logger.log(Level.FINE, "serverDO : {0}", serverDO);
        if (r == null) {
            return showFreeAnswers;
        }
        // Boolean.valueOf(String) is true only for "true" in any case, so once the row exists, any
        // other value, including null, hides the link. With no row the default is true.
        Boolean showFreeAnswersInDB = Boolean.valueOf((String) r.get("PARAMVALUE"));
        if (showFreeAnswersInDB != null) {
            return showFreeAnswersInDB.booleanValue();
        }
        return showFreeAnswers;

    }

    public String showLogo(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "Default");
    }

    public String getLoginLogoUrl(HttpServletRequest request) throws Exception {
        String logo = showLogo("SetLoglogo", "LogLogo");
        String logoUrl = "/custom/login/log-logo.png";
        if (logo != null && logo.equals("UserDefined")) {
            logoUrl = "/custom/customimages/Custom_LoginLogo.gif";
        } else if (SDDataManager.getInstance().getRebrandProperties("LOGINLOGO") != null && SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value") != null) {
            logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value");
        }
        // Precedence: the global user-defined logo, then the rebrand value, then the per-account
        // logo under an MSP license, which overrides both. The session attribute is checked before
        // the cookie, and the cookie is read only when the session attribute is not "userDefined".
        if (ServiceDeskUtil.isMSPLicense()) {
            //MSP changes
            String logImg = (String) request.getSession().getAttribute("limg");
            if ((logImg != null) && logImg.equalsIgnoreCase("userDefined")) {
                String accountID = (String) request.getSession().getAttribute("cli");
                if (accountID != null) {
                    logoUrl = "/custom/customimages/Custom_LoginLogo_" + accountID + ".gif";
                }
            } else {
                Cookie imgCookie = getCookie(request, "limg");
                if ((imgCookie != null) && imgCookie.getValue().equalsIgnoreCase("userDefined")) {
                    Cookie accCookie = getCookie(request, "cli");
                    if (accCookie != null) {
                        // The cookie value comes from the client and is encoded before it goes
                        // into the path; the session value used above is taken as it is.
                        logoUrl = "/custom/customimages/Custom_LoginLogo_" + encodePathSegment(accCookie.getValue()) + ".gif";
                    }
                }
            }
        }
        return logoUrl;
    }

    public String getHeadLogoUrl(HttpServletRequest request) throws Exception {
        String logo = showLogo("SetHeadLogo", "HeadLogo");
        String logoUrl = "/images/default-logo.png";
        if (logo != null && logo.equals("UserDefined")) {
            // The millisecond suffix changes the URL on every call, so the global custom header
            // logo is fetched again rather than served from a browser cache. The per-account URLs
            // below carry no such suffix.
            logoUrl = "/custom/customimages/Custom_HeadLogo.gif?" + System.currentTimeMillis();
        } else if (SDDataManager.getInstance().getRebrandProperties("HEADERLOGO") != null && SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value") != null) {
            logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("HEADERLOGO").get("value");
        }

        if (ServiceDeskUtil.isMSPLicense()) {
            String headImg = (String) request.getSession().getAttribute("himg");
            if ((headImg != null) && headImg.equalsIgnoreCase("userDefined")) {
                String accountID = (String) request.getSession().getAttribute("cli");
                if (accountID != null) {
                    logoUrl = "/custom/customimages/Custom_HeadLogo_" + accountID + ".gif";
                }
            } else {
                Cookie imgCookie = getCookie(request, "himg");
                if ((imgCookie != null) && imgCookie.getValue().equalsIgnoreCase("userDefined")) {
                    Cookie accCookie = getCookie(request, "cli");
                    if (accCookie != null) {
                        logoUrl = "/custom/customimages/Custom_HeadLogo_" + encodePathSegment(accCookie.getValue()) + ".gif";
                    }
                }
            }
        }
        return logoUrl;
    }

    private static String encodePathSegment(String value) throws Exception {
        // URLEncoder produces form encoding, where a space becomes "+", so "+" is rewritten to
        // "%20" for use in a path. A literal "+" is already "%2B" by then, so only spaces change:
        // "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Returns the first cookie whose name matches exactly, with case significant, or null when
     * there are no cookies or none matches.
     */
    public Cookie getCookie(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        Cookie cookie = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(cookieName)) {
                    cookie = cookies[i];
                    break;
                }
            }
        }
        return cookie;
    }

    public String getLogoLocation(HttpServletRequest request, HttpServletResponse response, Cookie logCookie, Cookie logImage) throws Exception {
        String logo = showLogo("SetLoglogo", "LogLogo");
        String logoUrl = "/custom/login/log-logo.png";
        if (logo != null && logo.equals("UserDefined")) {
            logoUrl = "/custom/customimages/Custom_LoginLogo.gif";
        } else if (SDDataManager.getInstance().getRebrandProperties("LOGINLOGO") != null && SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value") != null) {
            logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value");
        }
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            logoUrl = MSPFactory.getAccountUtil().getCustomLogoUrl(request, response, logCookie, logImage, logoUrl);
        } else {
            if (SDDataManager.getInstance().getRebrandProperties("LOGINLOGO") != null && SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value") != null) {
                logoUrl = (String) SDDataManager.getInstance().getRebrandProperties("LOGINLOGO").get("value");
            }
        }
        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
            logoUrl = MSPFactory.getAccountUtil().getCustomLogoUrl(request, response, logCookie, logImage, logoUrl);
        }
        return logoUrl;
    }

    public Credential getLoggedInUserCredentials() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        return cred;
    }

    public String getLoginName() throws Exception {
        Credential cred = getLoggedInUserCredentials();
        String loginName = cred.getLoginName();
        return loginName;
    }

    public Long getLoginId() throws Exception {
        Credential cred = getLoggedInUserCredentials();
        long loginId = cred.getLoginId();
        return new Long(loginId);
    }

    public String getDomainName() throws Exception {
        return getLoggedInUserCredentials().getDomainName();
    }

    public Long getUserId() {
        return MDHUsers.getInstance().getUserId();
    }

    public Long getUserIdFromAPIContext() throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The API request's user takes precedence over the session user whenever an API request is
        // bound to the thread.
        if (apiRequest != null) {
            return apiRequest.userId;
        }
        return getUserId();
    }

    /**
     * Always false outside an API request, whatever the session user is.
     */
    public boolean isSystemUserInAPI() throws Exception {
        boolean isSystemUser = false;
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long userId = null;
        if (apiRequest != null) {
            userId = apiRequest.userId;
            isSystemUser = getSystemUser().equals(userId);
        }
        return isSystemUser;
    }

    public boolean isUserContainsRole(String role) throws Exception {
        return MDHUsers.getInstance().isUserContainsRole(role);
    }

    public boolean isUserContainsRole(String role, Long userID) throws Exception {
        List roles = getRolesForUser(userID);
        boolean isUserContainsRole = roles.contains(role);
        return isUserContainsRole;
    }

    /**
     * With shouldHaveAll the first missing role returns false; otherwise the first present role
     * returns true. An empty roles array yields false in both modes.
     */
    public boolean isUserContainsRole(String[] roles, Long userID, boolean shouldHaveAll) throws Exception {
        List userRoles = getRolesForUser(userID);
        boolean isUserContainsRole = false;
        if (shouldHaveAll) {
            for (int i = 0; i < roles.length; i++) {
                isUserContainsRole = userRoles.contains(roles[i]);
                if (!isUserContainsRole) {
                    return isUserContainsRole;
                }
            }
        } else {
            for (int i = 0; i < roles.length; i++) {
                isUserContainsRole = userRoles.contains(roles[i]);
                if (isUserContainsRole) {
                    return isUserContainsRole;
                }
            }
        }
        return isUserContainsRole;
    }

    public boolean isUserContainsRoleInAPIContext(String role) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Inside an API request the roles of the API user are checked, not those of the session
        // user.
        if (apiRequest != null) {
            return isUserContainsRole(role, apiRequest.userId);
        }
        return isUserContainsRole(role);
    }

    public List getRole() throws Exception {
        Credential cred = getLoggedInUserCredentials();
        List userRole = cred.getRoles();
        return userRole;
    }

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
			result = Boolean.FALSE;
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

    /*
     * Holds module-name constants, GlobalConfig setting lookups, notification content conversion,
     * session message helpers and task-engine scheduling.
     */

    public static final String SERVICE_CATALOG_MODULE = "ServiceCatalog";
    public static final String CMDB_MODULE = "CMDBModule";
    public static final String DASHBOARD_MODULE = "Dashboard";
    public static final String FOS_MODULE = "Fos";
    public static final String HOSTERD_TYPE_MODULE = "HostedType";
    public static final String SPACE_MODULE = "Space";
    public static final String MAINTENANCE_MODULE = "Maintenance";
    public static final String CUSTOM_MODULE = "Custom_Modules";
    public static final String ASSOCIATION = "Associations";
    public static final String SURVEY_MODULE = "Survey";
    public static final String WEBPORTAL_MODULE = "SelfServicePortal";
    public static final String PRODUCT_MODULE="Product";
    public static final String ACTIVEDIR_MODULE = "ActiveDirectory";
    public static final String SCHEDULECSV_MODULE = "ScheduleCSV";
    public static final String DEPARTMENT_MODULE = "Department";
    public static final String API_MODULE = "API";
    public static final String SALESFORCE_MODULE = "Salesforce";
    public static final String ZOHOCRM_MODULE = "ZohoCRM";
    public static final String ZOHOREPORTS_MODULE = "ZohoReports";
    public static final String BILLINGCONTRACT_MODULE = "BillingContract";
    public static final String REQUEST_SHARING_MODULE = "RequestSharing";
    public static final String REQUEST_COLLABORATION_MODULE = "RequestCollaboration";
    public static final String TECH_AUTO_ASSIGN_MODULE = "TechnicianAutoAssign";
    public static final String MAPS_MODULE = "MapsModule";
    public static final String CHAT_MODULE = "Chat";
    public static final String CUSTOMER_PORTAL_MODULE = "CustomerPortal";
    public static final String SIGNOFF_MODULE = "RequestSignOff";
    public static final String AUTOMATION_BUNDLE = "AutomationBundle";

    private static String[] standardSCPExcluded;
    private static String[] professionalSCPExcluded;

    private static final String SCP_STANDARD = "Standard";

    private static final String SCP_PROFESSIONAL = "Professional";
    private static final String SCP_ENTERPRISE = "Enterprise";

    public String getScheme() {
        return requestScheme;
    }

    /**
     * Scheme is set to "http" before the try, so an unreadable TrayIconInfo.xml leaves http with
     * port 8080. WebPort is parsed before RequestScheme is read, so a missing WebPort throws into
     * the catch and keeps both defaults. A present WebPort with no RequestScheme leaves the scheme
     * null.
     */
    private void setServerConfiguration() {

        this.requestScheme = "http";
        try {
            // The old_server_config.properties in the working directory is removed on every call.
            // A failed delete is only logged and does not stop the port lookup.
            File f = new File(System.getProperty("user.dir") + File.separator + "old_server_config.properties");
            if (f.exists()) {
                if (f.delete()) {
                    logger.log(Level.INFO, ">>>> old_server_config.properties file successfully deleted.");
                } else {
                    logger.log(Level.INFO, "Error while deleting old_server_config.properties file.");
                }
            }
            String trayIconFilePath = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "TrayIconInfo.xml";
            TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
            Properties sysProp = trayIconInfoParser.getSystemInfo();
            if (sysProp != null) {
                this.port = Integer.parseInt((String) sysProp.get("WebPort"));
                this.requestScheme = (String) sysProp.get("RequestScheme");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
         logger.log(Level.INFO, "Port and RequestScheme from TrayIconInfo.xml: {0} and {1}", new Object[]{port, requestScheme});
    }

    /**
     * A missing row or a null value is cached as "false", so the lookup is not repeated. Otherwise
     * the stored string is returned unchanged.
     */
    public String showTask() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("GlobalConfig");
        String showTask = (String) CacheUtil.getFromCache("SHOW_TASK_IN_SSP", tableNames, true);
        if (showTask == null) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterTask", 0));

            DataObject serverDO = getGlobalConfigCache();
            Row r = serverDO.getRow("GlobalConfig", crit1);

            logger.log(Level.FINE, "serverDO : {0}", serverDO);
            if (r != null) {
                String showTaskValue = (String) r.get("PARAMVALUE");
                if (showTaskValue != null) {
                    showTask = showTaskValue;
                } else {
                    showTask = "false";
                }
            } else {
                showTask = "false";
            }
            logger.log(Level.FINE, "To add Show tasks in SSP in cache {0}", new Object[]{showTask});
            CacheUtil.addToCache("SHOW_TASK_IN_SSP", showTask, tableNames);
        }
        return showTask;
    }

    /**
     * A missing language is cached as "UNDEFINED", so later calls skip the query. It is mapped to
     * "default" only after the cache read, so the cache keeps the marker. The rebrand check runs
     * last and replaces even "default" when it is not in the allowed list.
     */
    public String getSystemLanguage() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("GlobalConfig");
        String language = (String) CacheUtil.getFromCache("SYSTEM_LANGUAGE", tableNames, true);
        if (language == null) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "System", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LANGUAGE", 0));

            DataObject serverDO = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", crit1);
            Row r = serverDO.getRow("GlobalConfig", crit1);

            logger.log(Level.FINE, "serverDO : {0}", serverDO);
            if (r != null) {
                language = (String) r.get("PARAMVALUE");
            }
            if (language == null) {
                language = "UNDEFINED";
            }
            logger.log(Level.FINE, "Going to add System Language from DB in cache {0}", new Object[]{language});
            CacheUtil.addToCache("SYSTEM_LANGUAGE", language, tableNames);
        }
        if ("UNDEFINED".equalsIgnoreCase(language)) {
            language = "default";
        }
        if (RebrandUtil.getInstance().isRebrand() && !Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages()).contains(language)) {
            language = RebrandUtil.getInstance().getValue("defaultLocale");
        }
        return language;
    }

    /**
     * For an MDH setup where the user holds SDOrgAdmin, the ESM-directory setting is read on every
     * call and never cached. Everywhere else the Boolean is cached under SEND_HTML_MAIL. Only the
     * exact, case-sensitive value "HTML" enables HTML, so a missing row means plain text.
     */
    public boolean isHtmlEnabledForNotification() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("GlobalConfig");
        if (MDHSettings.getInstance().isMDHSetup() && getInstance().isUserContainsRole("SDOrgAdmin")) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOptionForESMDirectory", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0));

            DataObject serverDO = getGlobalConfigCache();
            String sendOption = "";
            Object obj = serverDO.getValue("GlobalConfig", "PARAMVALUE", crit1);
            if (obj != null) {
                sendOption = obj.toString();
            }
            logger.log(Level.FINE, "serverDO : {0}", serverDO);
            if ("HTML".equals(sendOption)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        Boolean htmlEnabled = (Boolean) CacheUtil.getFromCache("SEND_HTML_MAIL", tableNames, true);
        logger.log(Level.FINE, "HTML Mail send option is enabled from cache {0}", new Object[]{htmlEnabled});
        if (htmlEnabled == null) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOption", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0));

            DataObject serverDO = getGlobalConfigCache();
            String sendOption = "";
            Object obj = serverDO.getValue("GlobalConfig", "PARAMVALUE", crit1);
            if (obj != null) {
                sendOption = obj.toString();
            }
            logger.log(Level.FINE, "serverDO : {0}", serverDO);
            if ("HTML".equals(sendOption)) {
                htmlEnabled = Boolean.TRUE;
            } else {
                htmlEnabled = Boolean.FALSE;
            }
            CacheUtil.addToCache("SEND_HTML_MAIL", htmlEnabled, tableNames);
        }
        return (Boolean) htmlEnabled;
    }

    /**
     * The MailSendOption/SendType row must already exist, because no row is created here. The
     * setting is saved first, then every template is converted to the new type, whatever type was
     * in effect before.
     */
    public void setMailSendOptionForNotification(String type) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailSendOption", 0);
        Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SendType", 0));

        DataObject sendOptionDO = getGlobalConfigCache();
        Row gcRow = sendOptionDO.getRow("GlobalConfig", crit1);
        gcRow.set("PARAMVALUE", type);
        sendOptionDO.updateRow(gcRow);
        ResourcesUtil.getInstance().update(sendOptionDO);

        updateNotificationTemplatesForType(type);
    }

    /**
     * Templates whose type contains "SMS" are left untouched but still passed to updateRow. A type
     * other than PLAIN or HTML rewrites nothing.
     */
    private void updateNotificationTemplatesForType(String type) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        DataObject notificationContentDO = DataAccessUtil.getInstance().get(sql);

        Iterator notifyRows = notificationContentDO.getRows("NotificationContent");
        while (notifyRows.hasNext()) {
            Row currentRow = (Row) notifyRows.next();
            String notifyType = (String) currentRow.get("NOTIFICATIONTYPE");
            String content = (String) currentRow.get("CONTENT");
            if (notifyType.indexOf("SMS") < 0) {
                if ("PLAIN".equals(type)) {
                    content = content.replaceAll("<br>", "\n");
                    content = content.replaceAll("<br />", "\n");
                    // Entities are decoded only after tags are stripped, so escaped text such as
                    // "&lt;b&gt;" survives as a literal "<b>" instead of being removed as a tag.
                    content = content.replaceAll("</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", "");
                    content = content.replaceAll("&lt;", "<");
                    content = content.replaceAll("&gt;", ">");
                } else if ("HTML".equals(type)) {
                    // Angle brackets are escaped before newlines become "<br>". Reversing the
                    // order would turn the inserted breaks into "&lt;br&gt;".
                    content = content.replaceAll("<", "&lt;");
                    content = content.replaceAll(">", "&gt;");
                    content = content.replaceAll("\n", "<br>");
                }

                currentRow.set("CONTENT", content);
            }
            notificationContentDO.updateRow(currentRow);
        }
        ResourcesUtil.getInstance().update(notificationContentDO);
    }

    /**
     * Block-level closing tags become newlines or spaces before the generic tag removal, which
     * would otherwise erase those boundaries. Tag matching is case-sensitive, and "." does not
     * cross line breaks. Example: "<p>Hi&nbsp;there</p>" gives "Hi there\n".
     */
    public String getHTMLStrippedValue(String content) {
        content = content.replaceAll("<br>", "\n");
        content = content.replaceAll("<br />", "\n");
        content = content.replaceAll("<!--.*?-->", ""); // strip all comments

        content = content.replaceAll("<head>.*?</head>", ""); // strip header

        content = content.replaceAll("<p>", "\n");
        content = content.replaceAll("</p>", "\n");
        content = content.replaceAll("</h[1-6]>","\n"); // New line for closing heading tags
        content = content.replaceAll("</tr>", "\n");
        content = content.replaceAll("</td>", " ");
        content = content.replaceAll("</th>", " ");
        content = content.replaceAll("</li>", "\n");

        content = content.replaceAll("<.*?>", "");
        content = content.replaceAll("&nbsp;", " ");

        content = content.replaceFirst("^\\s+", ""); // strip leading spaces
        content = content.replaceFirst("\\s+$", "\n"); // replace trailing whitespace with a single newline
        // Under an MSP license, "&lt;" and "&gt;" stay encoded in the result.
        if (!ServiceDeskUtil.isMSPLicense()) {
            content = content.replaceAll("&lt;", "<");
            content = content.replaceAll("&gt;", ">");
        }

        // "&amp;" is decoded last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
        content = content.replaceAll("&amp;", "&");
        return content;
    }

    // Maps workstation ids to workstation names.
    public Hashtable getAllWorkstation() throws Exception {
        Hashtable allWorkstation = new Hashtable();
        allWorkstation = dbUtils.getKeyValueListAsHashtable("SystemInfo", null, "WORKSTATIONID", "WORKSTATIONNAME");
        return allWorkstation;
    }

    /**
     * A failed bundle lookup still stores the message, only without the localized prefix. The
     * session key carries the current helpdesk, so messages for different helpdesks in one session
     * do not overwrite each other.
     */
    public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.getSession().setAttribute("operation_success_" + MDHThreadLocal.getHelpdesk(), message); //No I18N
    }

    /**
     * The error code is the current time in milliseconds. The full message is also logged at
     * SEVERE, so the code a user reports can be found in the log.
     */
    public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean showErrorCode) {
        if (showErrorCode) {
            long errCode = System.currentTimeMillis();
            try {
                message = message + "<br><br> " + MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"), new Long(errCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The failure prefix is added after the error code, so the code ends up at the tail of the
        // message.
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.getSession().setAttribute("operation_failed_" + MDHThreadLocal.getHelpdesk(), message); //No I18N
        logger.log(Level.SEVERE, message);
    }

    public static void addWarningMessageToSession(HttpServletRequest request, String message) {
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.warning") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.getSession().setAttribute("operation_warning_" + MDHThreadLocal.getHelpdesk(), message); //No I18N
    }

    /**
     * The instance is created once and shared; SDAUTHINT serves only as the lock. A product name
     * that matches none of the exact strings leaves it null, so null is returned and creation is
     * tried again on the next call.
     */
    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        if (sdAuthUtil == null) {
            synchronized (SDAUTHINT) {
                try {
                    String productName = MDHLicense.getInstance().getProductName();
                    if (productName.equals("AdventNet CalvoDex ServiceDesk Plus")) { //No I18N
                        sdAuthUtil = (SDAuthorizationUtil) Class.forName("com.adventnet.servicedesk.utils.HdSDAuthorizationUtil").newInstance(); //No I18N
                    } else if (productName.equals("AdventNet CalvoDex AssetExplorer")) { //No I18N
                        sdAuthUtil = (SDAuthorizationUtil) Class.forName("com.adventnet.servicedesk.utils.AssetSDAuthorizationUtil").newInstance(); //No I18N
                    } else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) { //No I18N
                        sdAuthUtil = (SDAuthorizationUtil) Class.forName("com.adventnet.facilities.utils.FdSDAuthorizationUtil").newInstance(); //No I18N
                    } else if ("AdventNet CalvoDex ServiceDesk Plus - MSP".equals(productName) || "AdventNet CalvoDex SupportCenter Plus".equals(productName)) { //No I18N
                        sdAuthUtil = (SDAuthorizationUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("AUTHORIZATIONUTIL", null); //No I18N
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Exception while trying to create new instance of SDAuthorizationUtil : " + e); //No I18N
                }
            }
        }
        return sdAuthUtil;
    }

    /**
     * Matches "product.name" against IT360 ignoring case. An unset property gives false.
     */
    public static boolean isIT360() {
        boolean toReturn = false;
        if (uiConfProp != null) {
            String prod_Name = uiConfProp.getProperty("product.name");
            toReturn = (prod_Name != null && prod_Name.equalsIgnoreCase("IT360")) ? true : false;
        }
        return toReturn;
    }

    /**
     * The length must not be negative. A trimmed result is up to length + 3 characters long, e.g.
     * trimTo("abcdef", 3) gives "abc...".
     */
    public static String trimTo(String str, int length) {
        if (str == null) {
            return "";
        }
        if (str.length() > length) {
            return str.substring(0, length) + "...";
        }
        return str;
    }

    /**
     * techIDs must hold at least one comma-separated id, since the criteria is built only inside
     * the loop. Only ACTIVE users are returned, keyed by user id, so a repeated id yields one
     * entry.
     */
    public Hashtable<Long, String> getTechnicians(String techIDs) throws Exception {

        Vector techIDVec = StringUtil.getInstance().makeVector(techIDs, ",");
        Criteria criteria = null;
        for (int i = 0; i < techIDVec.size(); i++) {
            if (i == 0) {
                criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), techIDVec.get(i), 0);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("PortalUsers", "USERID"), techIDVec.get(i), 0));
            }
        }
        criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        String[] joinCol1 = {"USER_ID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "SDUser", joinCol1, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

        sq.setCriteria(criteria);

        DataObject doWO = null;
        Hashtable<Long, String> qtechList = new Hashtable<Long, String>();
        doWO = ResourcesUtil.getInstance().get(sq);
        if (doWO != null) {
            Iterator it = doWO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                qtechList.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
            }
        }

        return qtechList;
    }

    /**
     * The critical variants run on the "ServiceDeskCommon" thread pool; the others pass no pool.
     */
    public static DataObject enableCriticalTaskInputForSchedule(String scheduleName, String templateName) throws Exception {
        return enableTaskInputForSchedule(scheduleName, templateName, "ServiceDeskCommon");
    }

    /**
     * This method enables the TaskInput of schedule if not enabled. If the
     * schedule does not exist, it is created.
     *
     * @param scheduleName Name of the schedule
     * @param templateName Name of the TaskEngine template to be scheduled
     * @return DataObject holding the Task_Input row of a newly created schedule, or null if the schedule already existed
     * @throws Exception
     */
    public static DataObject enableTaskInputForSchedule(String scheduleName, String templateName) throws Exception {
        return enableTaskInputForSchedule(scheduleName, templateName, null);
    }

    /**
     * Returns null when the schedule already exists, even if its task input was re-enabled.
     * Returns the new Task_Input DataObject only when the schedule had to be created.
     */
    public static DataObject enableTaskInputForSchedule(String scheduleName, String templateName, String threadPool) throws Exception {
        DataObject obj = null;
        logger.log(Level.FINE, "enable::The schedule name is {0}", scheduleName);
        String table0 = "Schedule"; // No I18N
        String table1 = "Task_Input"; // No I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*")); // NO I18N
        sq.addSelectColumn(Column.getColumn(table1, "*")); // NO I18N
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, 0); // NO I18N
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"}; // No I18N
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        if (!dObject.isEmpty()) {
            // An existing schedule without a Task_Input row is left as it is.
            Row row = dObject.getFirstRow(table1);
            if (row != null) {
                Integer opStatus = (Integer) row.get("ADMIN_STATUS"); // No I18N
                Integer enabled = new Integer(3);
                // Any ADMIN_STATUS other than 3 is taken as disabled. It is set to 4 and then 3,
                // not to 3 directly.
                if (!opStatus.equals(enabled)) {
                    Long instanceId = (Long) row.get("INSTANCE_ID");
                    getScheduler().setTaskInputAdminStatus(instanceId, 4);
                    getScheduler().setTaskInputAdminStatus(instanceId, 3);
                }
            }
        } else {

            obj = scheduleTask(scheduleName, templateName, threadPool);
        }
        return obj;
    }

    public static DataObject scheduleCriticalTask(String scheduleName, String templateName) throws Exception {
        return scheduleTask(scheduleName, templateName, "ServiceDeskCommon");
    }

    public static DataObject scheduleTask(String scheduleName, String templateName) throws Exception {
        return scheduleTask(scheduleName, templateName, null);
    }

    /**
     * Each call schedules a new task with one empty Task_Input row; it does not check whether the
     * schedule name already exists.
     */
    public static DataObject scheduleTask(String scheduleName, String templateName, String threadPool) throws Exception {
        logger.log(Level.FINE, "Going to schedule task");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.FINE, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.FINE, "Going to schedule task : ");
        Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
        if (threadPool != null) {
            scheduler.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1, threadPool);
        } else {
            scheduler.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1);
        }
        logger.log(Level.FINE, "Task added : {0}", spTaskInput);
        return spTaskInput;
    }

    public static Scheduler getScheduler() throws Exception {
        return ResourcesUtil.getInstance().getTaskEngine();
    }

    /**
     * Returns null when no RequesterSearch row exists, otherwise the raw PARAMVALUE text.
     */
    public String getReqSearchOption() throws Exception {
        String reqSearch = null;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));

        DataObject globaConfigDO = getGlobalConfigCache();
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", crit1);
        if (obj != null) {
            reqSearch = obj.toString();
        }
        return reqSearch;
    }

    /**
     * Returns null when no RequesterDetail row exists, otherwise the raw PARAMVALUE text.
     */
    public String getReqDetailOption() throws Exception {
        String reqdetail = null;
      Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterDetail", 0));

        DataObject globalConfigDO = getGlobalConfigCache();
        Object obj = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", crit1);
        if (obj != null) {
            reqdetail = obj.toString();
        }
        return reqdetail;
    }

	public boolean isLatestBuild()
	{
		boolean isLatest = false;
		String bNumInXML = SDDataManager.getInstance().getBuildNumber();
		try
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BuildNumber", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEW_BUILD_NO", 0);
			c = c.and(c2);
			sq.setCriteria(c);
			DataObject serverDO = getGlobalConfigCache();
			Row r = serverDO.getRow("GlobalConfig",c);
			if(r != null)
			{
				String buildNum = (String)r.get("PARAMVALUE");
				if(buildNum != null){
					// Only an exact match with the build number read from BuildInfo.xml counts as
					// latest; a null PARAMVALUE leaves the result false.
					isLatest = bNumInXML.equals(buildNum);
					logger.log(Level.FINE, "Build Number in GlobalConfig is " + buildNum + ". Build Number in BuildInfo.xml is"+bNumInXML);
				}
				return isLatest;
			}
			else{
				if(isAssetBuild()){
					Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"DISTRIBUTEDASSETSCANINFO", 0);
					criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"REMOTESERVER_BUILD", 0));
					Row remotebuildnorow = serverDO.getRow("GlobalConfig", criteria);
					String aeBuildNo = "";
					if (remotebuildnorow != null) {
						String remoteServerBuildNo = (String) remotebuildnorow.get("PARAMVALUE");
						if (remoteServerBuildNo != null) {
							// Only the part after the first dash is compared, e.g. "X-1234" gives
							// "1234"; a value with no dash is compared whole.
							if (remoteServerBuildNo.contains("-")) {
								String[] csLimits = remoteServerBuildNo.split("-");
								aeBuildNo = csLimits[1];
							}
							else{
								aeBuildNo = remoteServerBuildNo;
							}
						}
						logger.log(Level.INFO, "remoteserverbuildnumber is {0},build number obtained from remoteserver build no is {1},buildnumber present in buildinfo.xml is {2}", new String[] { remoteServerBuildNo,aeBuildNo,bNumInXML });
						isLatest = bNumInXML.equals(aeBuildNo);
						// A mismatch returns before the BuildNumber row is seeded, so every later
						// start fails the same check until the stored values agree.
						if(!isLatest){
							logger.log(Level.SEVERE,"build number in remoteserver entry is not same as buildinfo.xml hence stopping the server");
							return false;
						} 
					}
				}
				// Reached when no BuildNumber row exists, including asset builds whose
				// REMOTESERVER_BUILD row is absent or matches. The current build is stored and
				// counted as latest.
				logger.log(Level.FINE, "Build Number not available in GlobalConfig. Hence populating... ");
				DataObject globalDO = ResourcesUtil.getInstance().constructDataObject();
				Row buildRow = new Row("GlobalConfig");
				buildRow.set("CATEGORY","BuildNumber");
				buildRow.set("PARAMETER","NEW_BUILD_NO");
				buildRow.set("PARAMVALUE",bNumInXML);
				globalDO.addRow(buildRow);
				ResourcesUtil.getInstance().add(globalDO);	
				isLatest = true;
				return isLatest;
			}
		}
		catch(Exception e)
		{
			// Any failure, including one while seeding, returns the flag as it stood, which is
			// false unless a comparison had already set it.
			e.printStackTrace();
			return isLatest;
		}

	}
		
	public Date getLastMailFetchedTime()
	{
		SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
            sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
            sqlImpl.addJoin(new Join("Schedule", "Task_Input",new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
            sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), MailUtilities.getInstance().getMailFetchingScheduleName(), 0));
            try
            {	
            	DataObject taskDO = ResourcesUtil.getInstance().get(sqlImpl);
            	Row taskRow = taskDO.getRow("Task_Input");
			    // If the schedule has no Task_Input row, the lookup here fails; that exception is
			    // logged at INFO and null is returned.
			    Date fetchedDate = (Date)taskRow.get("EXECUTION_START_TIME");
			    if(fetchedDate == null){
			    	return null;
			    }
			    // A new Date is returned so callers cannot change the Date held by the row.
			    return new Date(fetchedDate.getTime());
		  }
          catch(Exception ex){
        	logger.log(Level.INFO,"No rows found for Mail fetching schedule in the table TASK_INPUT..."+ex);
          }
         return null;
    }

	public  boolean isModuleEnabled(String module) {
		// On an SCP license the fixed exclusion list wins over every license-type rule below.
		if(isSCPLicense())
		{
			String[] scpExcluded = {"Assets","Projects","ProblemModule","ChangeModule","Purchase","Contracts","RemoteDesktop","ServiceCatalog","CMDBModule"};
			for(String str : scpExcluded)
			{
				if(str.equalsIgnoreCase(module))
				{
					return false;
				}
			}
			return isSCPModuleEnabled(module);
		}
		String[] standardExcluded  = {"Assets", "ProblemModule","Purchase","Contracts", "RemoteDesktop", "ServiceCatalog", "CMDBModule", "Fos", "Space"};
		String[] professionalExcluded  = { "ProblemModule","Fos","Space"};
		boolean moduleEnabled = true;
		
		// Any license type that is neither an Enterprise nor a Standard variant, null included,
		// takes the last branch.
		String licenseType = MDHLicense.getInstance().getLicenseType();
		if ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType)) {
			moduleEnabled = true;
			if ("Fos".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);
			}
		}
		else if("Standard".equalsIgnoreCase(licenseType) || "MSPStandard".equalsIgnoreCase(licenseType)){
			if("ChangeModule".equalsIgnoreCase(module) || "ChangeModule".equalsIgnoreCase(module) || "Fos".equalsIgnoreCase(module) || "ServiceCatalog".equalsIgnoreCase(module) || "ProblemModule".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);
			}
			else{
				for (int i=0;i < standardExcluded.length;i++)
		        {
		            String str = standardExcluded[i];
		            if (str.equalsIgnoreCase(module))
		            {
		               moduleEnabled = false;
		               break;
		            }
		        }
			}
		}
		else{
			if("ChangeModule".equalsIgnoreCase(module) || "ChangeModule".equalsIgnoreCase(module) || "ServiceCatalog".equalsIgnoreCase(module) || "CMDBModule".equalsIgnoreCase(module) || "ProblemModule".equalsIgnoreCase(module) || "Fos".equalsIgnoreCase(module)) {
				moduleEnabled = checkModuleInLicense(module);

			}
			else{
			        for (int i=0;i < professionalExcluded.length;i++)
			        {
			            String str = professionalExcluded[i];
			            if (str.equalsIgnoreCase(module))
			            {
			               moduleEnabled = false;
			               break;
			            }
			        }
			}
			// On an asset build this forces CMDBModule on, even when the license check above
			// returned false.
			if(isAssetBuild() && "CMDBModule".equalsIgnoreCase(module)){
				moduleEnabled = true;
			}
		}
		// These Projects and Custom_Modules overrides run last, so for non-Enterprise licenses
		// they replace any earlier result for those modules.
		if(! ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType))){
			if("Projects".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense("Project_Management");
			}
		}
		if(! ("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType))){
			// Associations is governed by the Custom_Modules license entry.
			if("Custom_Modules".equalsIgnoreCase(module) || "Associations".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense("Custom_Modules");
			}
		}
		return moduleEnabled;
	}
	
	public boolean isSCPModuleEnabled(String module) {
		
		boolean moduleEnabled = true;
		String licenseType = MDHLicense.getInstance().getLicenseType();
		// Unlike isModuleEnabled, this has no MSP variants, so MSPStandard and MSPProfessional
		// fall to the default of enabled.
		if ("Standard".equalsIgnoreCase(licenseType))
        {
            for (int i=0;i < standardSCPExcluded.length;i++)
            {
                String str = standardSCPExcluded[i];
                if (str.equalsIgnoreCase(module))
                {
                   moduleEnabled = false;
                   break;
                }
            }
        }
        else if ("Professional".equalsIgnoreCase(licenseType) )
        {
            for (int i=0;i < professionalSCPExcluded.length;i++)
            {
                String str = professionalSCPExcluded[i];
                if (str.equalsIgnoreCase(module))
                {
                   moduleEnabled = false;
                   break;
                }
            }
        }
        else {
     		moduleEnabled = true;
        }
		// This comparison is case-sensitive, unlike the license-type checks above.
		if(!"Enterprise".equals(licenseType)){
			if("TechnicianAutoAssign".equals(module)){
				// TechnicianAutoAssign is licensed through AutomationBundle, so the key is renamed
				// before the license lookup.
				module = "AutomationBundle";
			}
			if("AutomationBundle".equals(module) || "MapsModule".equals(module) || "Chat".equals(module) || "Custom_Modules".equalsIgnoreCase(module)){
				moduleEnabled = checkModuleInLicense(module);
			}
		}
		// Fos always depends on the license, whatever the license type.
		if("Fos".equals(module)){
			moduleEnabled = checkModuleInLicense(module);
		}
        return moduleEnabled;
 	}
	
	/**
	 * Checks the license settings and returns true if the given module is enabled in the license, otherwise false.
	 * @param module the module name
	 * @return Boolean
	 */
    public Boolean checkModuleInLicense(String module)
    {
		try {
			Wield w = ResourcesUtil.getInstance().getWield();
			String licenseType = w.getUserType();
			logger.log(Level.FINE, "License Type : {0}", licenseType);
			if (licenseType != null && !(licenseType.equals("F"))) {
				ConcurrentHashMap licenseProps = getLicenseProperties();
				logger.log(Level.FINE, "LICENSE PROPERTIES :-> {0}", licenseProps);
				String moduleCheck = null;
				moduleCheck = (String) licenseProps.get(module);
				logger.log(Level.FINE, "{0} is {1}",new Object[] { module, moduleCheck });

				if (licenseType.equals("R") && moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) {
					return true;
				}
				else if (licenseType.equals("T") && moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) {
					return true;
				}

			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	public LinkedHashMap getAllTimeZones() throws Exception
	{
		LinkedHashMap allTimeZones = new LinkedHashMap();
	
		SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
		sql.addSelectColumn(Column.getColumn("TimeZoneDefinition","*"));
		// Rows come back in ascending GMTOFFSET order, and the LinkedHashMap keeps that order for
		// display lists.
		SortColumn sc = new SortColumn(Column.getColumn("TimeZoneDefinition","GMTOFFSET"), true);
		sql.addSortColumn(sc);
	
 		DataObject timeZonesDO = DataAccessUtil.getInstance().get(sql);
		Iterator timeZonesIte = timeZonesDO.getRows("TimeZoneDefinition");
	 
		while(timeZonesIte.hasNext())
		{
			Row timeZoneRow = (Row)timeZonesIte.next();
			Long timeZoneID =(Long)timeZoneRow.getOriginalValue("TIMEZONEID");
			String timeZoneCode=(String)timeZoneRow.get("TIMEZONECODE");
			
			// Rows with no time zone code are left out of the map.
			if (timeZoneCode == null || timeZoneCode.equals(""))
			{
				continue;
			}
			int gmtOffset = ((Integer)timeZoneRow.getOriginalValue("GMTOFFSET")).intValue();
			String displayName = (String)timeZoneRow.getOriginalValue("DISPLAYNAME");
			
			// GMTOFFSET is in milliseconds. For example, 19800000 gives 5 hours and (19800000 %
			// 3600000) / 60000 = 30 minutes, shown as "(GMT+5:30)".
			int offsetHours = gmtOffset/3600000;   //60*60*1000
			int offsetMins = ( gmtOffset%3600000 )/60000;
			// For negative offsets the remainder is negative too: -12600000 gives -3 hours and -30
			// minutes. The minutes are made positive so the result reads "(GMT-3:30)".
			if (offsetMins<0)
			{
				offsetMins = (-offsetMins);
			}
			String offsetMinsStr = "";
			if (offsetMins == 0)
			{				
				offsetMinsStr = "00";		
			}
			else
			{
				offsetMinsStr = ""+offsetMins;
			}
			String gmtOffsetStr = "GMT";
			if (offsetHours>0)
			{
				gmtOffsetStr = "("+gmtOffsetStr + "+" + offsetHours + ":" + offsetMinsStr + ")";
			}
			else if(offsetHours==0)
			{
				gmtOffsetStr =  "("+gmtOffsetStr +")";
			}
			else
			{
				gmtOffsetStr =  "("+gmtOffsetStr + offsetHours + ":" + offsetMinsStr +")";
			}	
			String display = null;
			// A trailing star is kept at the end: "India*" with code "IST" becomes "India(IST)*".
			if (displayName.endsWith("*"))
			{
				display = displayName.replace("*","("+ timeZoneCode.trim()+")*");
			}  
			else
			{
				display = displayName+"("+timeZoneCode.trim()+")";
			}
 
			// Keys are the original TIMEZONEID values of the rows.
			allTimeZones.put(timeZoneID,gmtOffsetStr+" "+ display);
		}
 		return allTimeZones;
	}
	
	public TimeZone getTimeZone(Long siteId) throws Exception{
		List tableNames = new ArrayList(2);

		tableNames.add("SiteDefinition");

		tableNames.add("TimeZoneDefinition");

		// The map is cached against both tables it is built from.
		Map hash = (Map)CacheUtil.getFromCache("SITE_TIMEZONE",tableNames,Boolean.FALSE.booleanValue());
		
		if(hash == null){

			hash = new Hashtable(100);

			SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));

			sq.addSelectColumn(Column.getColumn("SiteDefinition","*"));

			sq.addSelectColumn(Column.getColumn("TimeZoneDefinition","*"));

			String[] column1 = {"TIMEZONEID"};  

			String[] column2 = {"TIMEZONEID"};

			Join join = new Join("SiteDefinition", "TimeZoneDefinition",column1,column2,1);

			sq.addJoin(join);

			DataObject daob = DataAccessUtil.getInstance().get(sq);

			Iterator iter1 = daob.getRows("SiteDefinition");

			while(iter1.hasNext()){

				Row tempRow = (Row)iter1.next();

				Long tempSite = (Long)tempRow.get("SITEID");

				// Sites without a time zone get no entry, so the lookup below returns null for
				// them.
				if(tempRow.get("TIMEZONEID") != null){
					tempRow = daob.getRow("TimeZoneDefinition",new Criteria(Column.getColumn("TimeZoneDefinition","TIMEZONEID"),(tempRow).get("TIMEZONEID"),0));
					hash.put(tempSite,TimeZone.getTimeZone(tempRow.get("TIMEZONECODE").toString()));
				}
			}

			CacheUtil.addToCache("SITE_TIMEZONE",hash,tableNames);
		}
		// A null siteId, or a site with no time zone, gives null instead of a default zone.
		if(siteId != null && hash.get(siteId) != null){
			return (TimeZone)hash.get(siteId);
		}else{
			return (TimeZone)null;
		}
	}

	private Long siteId = null;
	public static final int OPERATIONHOURS_CONFIG = 1;
	public static final int HOLIDAYS_CONFIG = 2;
	public static final int DEPARTMENTS_CONFIG = 3;
	public static final int GROUPS_CONFIG = 4;
	public static final int SLA_CONFIG = 6;
	public static final int ASSOCTECH_CONFIG = 7;
	public static final int RELATEDSETTINGS_CONFIG = 8;
	private static Boolean dcSettingsEnabled;
	private static Boolean jumptoSettingsEnabled;

    public Long getDefaultSiteId() throws Exception
    {
       // Always returns null.
       return null;
    }
	
	 public static String getTimeHrsMins(Long userId, Long time, String defaultValue) throws Exception
    {
        if(time != null && time > 0L)
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
            if(timeFormat == null)
            {
                timeFormat = getDefaultTimeFormat();
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            // The user's full date format is reduced to a clock format. Any format containing
            // "hh:mm a" gives 12-hour "hh:mm a"; every other format gives 24-hour "HH:mm".
            if(timeFormat.indexOf("hh:mm a") >= 0)
            {
                timeFormat = "hh:mm a";
            } else
            {
                timeFormat = "HH:mm";
            }
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
            format.setTimeZone(stm);
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }
	    public static String getTimeAsString(Long time, String defaultValue) throws Exception
    {
        return getTimeAsString(getInstance().getUserId(), time, defaultValue);
    }

    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception
    {
        return getTimeAsString(userId, time, defaultValue, null);
    }

    public static String getTimeAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception
    {
        // Null, zero and negative times return defaultValue unchanged.
        if(time != null && time > 0L)
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            // A blank format falls back to the user's date format, or to the global default when
            // userId is null.
            if(timeFormat == null || timeFormat.trim().equals(""))
            {
                if(userId == null)
                {
                    timeFormat = getDefaultTimeFormat();
                } else
                {
                    timeFormat = getUserDateFormatFromCache(userId);
                }
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.US);
            format.setTimeZone(stm);
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue) throws Exception
    {
        return getTimeOnlyAsString(userId, time, defaultValue, null);
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception
    {
        if(time != null && time > 0L)
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            if(timeFormat == null || "".equalsIgnoreCase(timeFormat.trim()))
            {
                if(userId == null)
                {
                    timeFormat = getDefaultTimeFormat();
                } else
                {
                    timeFormat = getUserDateFormatFromCache(userId);
                }
            }
            // Only whitespace-separated tokens that contain hh or HH, or are exactly a, Z or z,
            // are kept. "MMM dd, yyyy hh:mm a" becomes "hh:mm a". A format with no hour token is
            // used whole.
            if(timeFormat != null && (timeFormat.contains("hh") || timeFormat.contains("HH")))
            {
                String format[] = timeFormat.split("\\s+");
                String timeOnlyFormat = "";
                for(int i = 0; i < format.length; i++)
                {
                    if(format[i].contains("hh") || format[i].contains("HH") || "a".equals(format[i]) || "Z".equals(format[i]) || "z".equals(format[i]))
                    {
                        timeOnlyFormat = "".equals(timeOnlyFormat) ? format[i] : timeOnlyFormat + " " + format[i];
                    }
                }

                if(!"".equals(timeOnlyFormat))
                {
                    timeFormat = timeOnlyFormat;
                }
            }
            logger.log(Level.FINE, (new StringBuilder("timeFormat is ")).append(timeFormat).toString());
            SimpleDateFormat format_obj = new SimpleDateFormat(timeFormat, Locale.US);
            format_obj.setTimeZone(stm);
            return format_obj.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static String getTimeFormatForUser(Long accountId) throws Exception
    {
        if(accountId == null)
        {
            return getDefaultTimeFormat();
        } else
        {
            return ResourcesUtil.getInstance().getUserDateFormat(accountId);
        }
    }

    public static String getDefaultTimeFormat() throws Exception
    {
        // The global format is cached against GlobalConfig. A missing TIME_FORMAT row is cached as
        // null as well.
        String timeFormat = (String)CacheUtil.getFromCache("TIME_FORMAT");
        if(timeFormat == null)
        {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TIME_FORMAT", 0);
            DataObject globalConfigDO = getInstance().getGlobalConfigCache();
            Object obj = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", crit);
            if(obj != null)
            {
                timeFormat = obj.toString();
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("TIME_FORMAT", timeFormat, tableNames);
        }
        // The rebrand check runs after the cache lookup on every call, so a stored format outside
        // the allowed list is replaced without touching the cached value.
        if(RebrandUtil.getInstance().isRebrand() && !Arrays.asList(RebrandUtil.getInstance().getAllowedTimeFormats()).contains(timeFormat))
        {
            timeFormat = RebrandUtil.getInstance().getValue("defaultTimeFormat");
        }
        return timeFormat;
    }

    public static String getDateAsString(Long time, String defaultValue) throws Exception
    {
        return getDateAsString(getInstance().getUserId(), time, defaultValue, Boolean.valueOf(false));
    }

    public static String getDateAsString(Long accountId, Long time, String defaultValue) throws Exception
    {
        return getDateAsString(accountId, time, defaultValue, Boolean.valueOf(false));
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, Boolean applyTimeZone) throws Exception
    {
        return getDateAsString(userId, time, defaultValue, applyTimeZone, false);
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, Boolean applyTimeZone, boolean allowNegativeDate) throws Exception
    {
        // With allowNegativeDate, zero and pre-epoch times are also formatted. Otherwise they
        // return defaultValue.
        if(time != null && (time > 0L || allowNegativeDate))
        {
            TimeZone stm = getUserTimeZoneFromCache(userId);
            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time.longValue()));
            SimpleDateFormat format = new SimpleDateFormat(getDateFormatForUser(userId), Locale.US);
            // Only the formatter's zone affects the output, because only the calendar's Date is
            // formatted. With applyTimeZone false the text is in the JVM default zone.
            if(applyTimeZone.booleanValue())
            {
                format.setTimeZone(stm);
            }
            return format.format(gC.getTime());
        } else
        {
            return defaultValue;
        }
    }

    public static TimeZone getUserTimeZoneFromCache(Long userId) throws Exception
    {
        // The cache is per thread and keyed by userId; a null userId shares the key
        // "USER_TIME_ZONEnull".
        String key = (new StringBuilder("USER_TIME_ZONE")).append(userId).toString();
        TimeZone timeZone = (TimeZone)MDHThreadLocal.getAdditionalInfo(key);
        if(timeZone == null)
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            // TimeZone.getTimeZone gives GMT for an unrecognised code, and that GMT zone is then
            // cached for the thread.
            timeZone = TimeZone.getTimeZone(timeZoneCode);
            MDHThreadLocal.setAdditionalInfo(key, timeZone);
        }
        return timeZone;
    }

    /**
     * Returns 0 when parsing fails, so the epoch and a parse failure both give 0. An unknown zone
     * id makes TimeZone.getTimeZone fall back to GMT.
     */
    public static long getLongFromDate(String date, String timeZone, String pattern){
        long longDate=0;
        SimpleDateFormat sdf= new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        try{
            Date newDate=sdf.parse(date);
            longDate=newDate.getTime();
        }
        catch(ParseException pe){
            logger.log(Level.SEVERE,"Failed to parse date: {0}",date);
        }
        return longDate;
    }
    
    /**
     * The value is cached per thread and per user. A null format is stored but looked up again on
     * the next call, since the cache check is for null.
     */
    public static String getUserDateFormatFromCache(Long userId) throws Exception{
    	String key = "USER_TIME_FORMAT"+userId;
    	String timeFormat = (String)MDHThreadLocal.getAdditionalInfo(key);
    	if(timeFormat == null) {
    		timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
    		MDHThreadLocal.setAdditionalInfo(key, timeFormat);
    	}
    	return timeFormat;
    }

    /**
     * Formats in the JVM default time zone, not the user's; null input gives null.
     */
    public String convertLongToDate(Long dateValue){
        String toReturn = null;
        if(dateValue != null ){
            Date date=new Date(dateValue);
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            toReturn = sdf.format(date);
        }
        return toReturn;
    }

    public Long getDateStringAsLong(String dateStr) throws Exception{
        Long longDate= getDateStringAsLong(getUserId(),dateStr,"yyyy-MM-dd HH:mm:ss");
        // A result of 0 becomes null, so blank, "null" and epoch-zero input all return null.
        // Unparseable text still throws ParseException.
        if(longDate!=null && longDate==0){
            longDate=null;
        }
        return longDate;
    }

    public static Long getDateStringAsLong(Long userId, String dateStr, String dateFormat) throws Exception{
        // Null, blank or the literal "null" give 0 rather than throwing. Parsing uses the US
        // locale and the user's time zone.
        if (dateStr != null && !"null".equals(dateStr) && !"".equals(dateStr.trim())){
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            format.setTimeZone(stm);
            return format.parse(dateStr).getTime();
        }
        return 0l;
    }

    /**
     * To get the date format User wise.
     */
    public static String getDateFormatForUser(Long accountId) throws Exception{
        String format = null;
        String is_dateformat_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE","DATE_FORMAT");
        // The profile format is used only when IS_OVERWRITE is exactly "false"; otherwise, or when
        // no profile row exists, the global default applies.
        if (accountId != null && "false".equals(is_dateformat_overwrite) ){
            Row r = ResourcesUtil.getInstance().getSDUserProfileRow(accountId);
            if(r != null){
                format = (String) r.get("DATE_FORMAT");
            }
        }
        if (format == null){
            format = getDefaultDateFormat();
        }
        logger.log(Level.FINE, "date format returned is {0}", format);
        return format;
    }
    /**
     * Returns the time of the user in the specified <code>timeFormat</code>.
     * The timeFormat should be in the format specified in <code>SimpleDateFormat</code>
     * class. If the timeFormat is null or an empty string, time is return in the date format
     * set in <code>SDUserProfile</code> table of the user.
     *
     * @param userId is the userId of the user
     * @param time is the time in milliseconds since January1, 1970, 00:00:00 GMT.
     * @param timeFormat is the format in which the time has to be returned.
     *          can be "MMM-dd hh.mm aa", "dd MMM hh.mm aa" etc
     *
     * @param defaultValue the return value in case the time is null or zero
     * @return the date in the timeFormat specified or else in the default date format.
     */
    public static String getClientTime(Long userId, Long time, String defaultValue, String timeFormat) throws Exception{

        // Null, zero or negative times return defaultValue unchanged.
        if(time!=null && time > 0){
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            GregorianCalendar gC = new GregorianCalendar(stm);
            gC.setTime(new Date(time));

            if(timeFormat==null || timeFormat.trim().equals("")){
                timeFormat=ResourcesUtil.getInstance().getUserDateFormat(userId);
            }
            logger.log(Level.FINE, "timeFormat is " + timeFormat);
            SimpleDateFormat format = new SimpleDateFormat(timeFormat,ResourcesUtil.getInstance().getLocale(userId));

            format.setTimeZone(stm);
            return format.format(gC.getTime());
        }
        return defaultValue;
    }

    /* Returns the date time format from the globalconfig table
     **/
    public static String getDefaultDateFormat() throws Exception{
    	// The cached value is tied to the GlobalConfig table, so changes to that table are meant
    	// to invalidate it.
    	String dateFormat =(String)CacheUtil.getFromCache("DATE_FORMAT");
    	if(dateFormat == null) {
    		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATE_FORMAT", 0);
            DataObject globalConfigDO = getInstance().getGlobalConfigCache();
            Object obj = globalConfigDO.getValue("GlobalConfig","PARAMVALUE",crit);
            if(obj != null){
                dateFormat =  obj.toString();
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("DATE_FORMAT", dateFormat, tableNames);
        }
        // The rebrand check runs on every call, cached or not, so a format outside the allowed
        // list, or a missing one, is swapped for the rebrand default and that swap is never
        // cached.
        if(RebrandUtil.getInstance().isRebrand() && ! Arrays.asList(RebrandUtil.getInstance().getAllowedDateFormats()).contains(dateFormat)){    			
        	dateFormat = RebrandUtil.getInstance().getValue("defaultDateFormat");
       	}
    	return dateFormat;
    }

    public static String getUserSignature(String userId) throws Exception {
        String signature="";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUserProfile"));
        sql.addSelectColumn(Column.getColumn("SDUserProfile","*"));
        // A non-numeric userId makes new Long throw NumberFormatException. A missing profile row
        // or null signature yields "".
        Criteria crit = new  Criteria(Column.getColumn("SDUserProfile", "USERID"),new Long(userId),0);
        sql.setCriteria(crit);

        DataObject dataObject=DataAccessUtil.getInstance().get(sql);

        if(!dataObject.isEmpty()){
            Row row=dataObject.getFirstRow("SDUserProfile");
            signature = (String) row.get("SIGNATURE");
            if(signature == null){
                signature="";
            }
        }
        return signature;
    }
       /**
         * This method checks for inline images in the data, moves them from temporary location to a new location where the inline image is associated with the object to which this data belongs
         * @param data <code>String</code> value holding the inline image urls
         * @param id value of ID of the object to which this data belongs
         * @param images <code>String Array</code> value of all the image files
         * @param mod <code>String</code> value of the module to which this data belongs
         * @param subModule <code>String</code> value of the sub-module to which this data belongs
         * @param realpath <code>String</code> value of the real path of the application
         * @return <code>String</code> value of the data with updated inline image url
         * @throws Exception if any
    */
   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath) throws Exception{
	   return updateImageURLInData(data, id, images, mod, subModule, realpath, true, null);
   }

   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath, boolean deleteTempFile) throws Exception{
	   return updateImageURLInData(data, id, images, mod, subModule, realpath, deleteTempFile, null);
   }
   public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, boolean deleteTempFile, Long userIdArg) throws Exception{
	   logger.log(Level.FINE, "Data : {0}, Id : {1}, Images : {2}, Module : {3}, Sub Module : {4}, delete temp : {5}",new Object[]{data,id,images,mod,subModule,deleteTempFile});
	   Long userId = getUserId();
	   // realpath is always rebuilt from the server.dir property, so the realpath argument of the
	   // overloads never reaches this method.
	   String realpath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
	   mod = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(mod);
	   if(id != null){
		   id = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(String.valueOf(id));
	   }
	   if(subModule!=null && !"null".equals(subModule)){
		   subModule = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(subModule);
	   }
	   // Without a logged-in credential the caller-supplied user id decides which temp folder the
	   // images are read from.
	   if(AuthUtil.getUserCredential()==null){
		   userId = userIdArg;
	   }
       String dataTemp = data.substring(0);
       String fileSep = File.separator;

       dataTemp = data.substring(0);
       // The id must be non-null here, and so must data above. With mod "request", id 42 and no
       // sub-module, the prefix is "/inlineimages/request/42/"; a sub-module "notes" makes it
       // "/inlineimages/request/42/notes/".
       String inlineImagePath = "/inlineimages/" + mod + "/" + id.toString() + "/";

       if(subModule!=null && !"null".equals(subModule)) {
    	   inlineImagePath = inlineImagePath + subModule + "/";
       }
       data = HtmlParser.getInstance().fixImageUrls(dataTemp, inlineImagePath);

       if(images != null){
           for(int cnt=0; cnt<images.length; cnt++){
        	   String imageName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(images[cnt]);
        	   // Empty image names are skipped only for MSP or SCP; elsewhere they fall through
        	   // and the folder path itself is opened as the source.
        	   if(isMSPOrSCP() && imageName.length() == 0 ) {
				    continue;
				}
				String localFilePath = realpath+"inline"+fileSep+mod+fileSep+userId.toString()+fileSep+imageName;
				// The final folder sits two levels above the ROOT webapp, outside the served tree
				// under realpath.
				String finalPath = realpath+".."+fileSep+".."+fileSep+"inlineimages"+fileSep+mod+fileSep+id.toString()+fileSep;

				if(subModule!=null && !"null".equals(subModule)){
					finalPath = finalPath + subModule + fileSep;
				}
				File localFile = new File(localFilePath);
				File newFilePath = new File(finalPath);
				newFilePath.mkdirs();
				File newFile = new File(finalPath+imageName);

				FileInputStream inputStream = new FileInputStream(localFile);
				FileOutputStream outputStream = new FileOutputStream(newFile);
				try{
					int br=0, count=0;
					byte[] bufr = new byte[1024];
					// Copies in 1 KB chunks until read returns -1.
					while((count=inputStream.read(bufr,0,1024))!=-1) {
						outputStream.write(bufr,0,count);
						br+=count;
					}
					String oldUrl = "/inline/"+mod+"/"+userId.toString()+"/"+imageName;
					String newUrl = "/inlineimages/"+mod+"/"+id.toString()+"/"+imageName;
					if(subModule!=null && !"null".equals(subModule)){
						newUrl = "/inlineimages/"+mod+"/"+id.toString()+"/"+subModule+"/"+imageName;
					}
					// replaceAll treats its first argument as a regex, so both URLs go through
					// JSUtil.getEscapedString first. Every occurrence of the temp URL in the text
					// is rewritten.
					data = data.replaceAll(JSUtil.getEscapedString(oldUrl), JSUtil.getEscapedString(newUrl));
				}
                        catch(Exception e){
			    logger.log(Level.SEVERE,"Exception while transferring imagae data",e);
			}
			finally{
				inputStream.close();
				outputStream.close();
			}

			if(deleteTempFile){
				localFile.delete();
			}
           }
	}
	// File.delete only removes an empty directory, so the per-user temp folder stays if any file
	// is left in it.
	if(deleteTempFile && mod != null){
		String tempFilePath = realpath+"inline"+fileSep+mod+fileSep+userId.toString()+fileSep;
		File dirPath = new File(tempFilePath);
		dirPath.delete();
	}
	if(images == null){
		logger.log(Level.FINE,"no inline images added. returning data : "+data);
	}
	return data;
 }

 public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realpath, boolean deleteTempFile, Long userIdArg) throws Exception{
	return updateImageURLInData(data, id, images, mod, subModule, deleteTempFile, userIdArg);
 }

  public void addSiteTables(SelectQuery sql,String joinColumn, String joinTable) throws Exception{
        String[] joinColId = {joinColumn};
        String[] reslId = {"RESOURCEID"};
        // Joins on joinColumn equal to ResourceLocation.RESOURCEID so the query can filter by
        // ResourceLocation.SITEID.
        Join resloc = new Join(joinTable, "ResourceLocation", joinColId, reslId, 1);
        sql.addJoin(resloc);

  }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId) throws Exception{
        addSiteCriteria(sql,customcriteria,userId,null);
  }

  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,boolean joinWithORoperator) throws Exception{
        addSiteCriteria(sql,customcriteria,userId,null,joinWithORoperator);
 }

  /**
   * ANDs a single SITEID equality onto whatever criteria the query already has.
   */
  public void addSiteCriteria(SelectQuery sql,Long  siteId) throws Exception{

        Criteria site= null;

        if(site==null){
              site=new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteId , 0);

        }
        else{
              site=site.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteId , 0));
        }

        if(site!=null){
            Criteria cri=sql.getCriteria();
            if(cri!=null){
                 cri=cri.and(site);
            }
            else{
                cri=site;
            }
            sql.setCriteria(cri);
        }

  }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,String tableName) throws Exception{
       addSiteCriteria(sql,customcriteria, userId, tableName, false);
 }
  public void addSiteCriteria(SelectQuery sql,Criteria customcriteria,Long userId,String tableName,boolean joinWithORoperator) throws Exception{
        if(tableName==null){
            tableName="ResourceLocation";
        }
        // With no mapped sites, a single placeholder id -1 is used, so the site filter is still
        // built rather than dropped.
        Map siteDetails = getUserSites(userId);
        if(siteDetails == null || siteDetails.size()==0){
           	siteDetails = new LinkedHashMap(1);
            siteDetails.put(new Long(-1l),new Long(-1l));
        }
        Criteria site= null;
         // Holders of this role also see rows whose SITEID is null; the site list below is ORed
         // onto that.
         if(getInstance().isUserContainsRole("Resources not in any site")) {
            site= new Criteria(Column.getColumn(tableName, "SITEID"),null , 0);
         }
        if(siteDetails!=null && siteDetails.size()>0){
            if(site==null){
				// Builds one equality per site chained with OR instead of a single list criteria.
				if(joinWithORoperator){
					Object[] tmp=siteDetails.keySet().toArray();
					for(Object siteId:tmp){
						if(site==null){
							site=new Criteria(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}else{
						  site=site.or(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}
					}
				}else{
					site=new Criteria(Column.getColumn(tableName, "SITEID"),siteDetails.keySet().toArray() , 8);
				}
            }
            else{
				if(joinWithORoperator){
					Object[] tmp=siteDetails.keySet().toArray();
					for(Object siteId:tmp){
						if(site==null){
							site=new Criteria(Column.getColumn(tableName, "SITEID"),siteId , 0);
						}else{
						  site=site.or(Column.getColumn(tableName, "SITEID"),siteId , 0);//No I18N
						}
					}

				}else{
					site=site.or(new Criteria(Column.getColumn(tableName, "SITEID"),siteDetails.keySet().toArray() , 8));
				}

            }
        }
        if(site!=null){
			// Rows matching customcriteria pass regardless of site, because it is ORed into the
			// site filter before the AND with the existing query criteria.
			if(customcriteria!=null){
				site=site.or(customcriteria);
			}

			Criteria cri=sql.getCriteria();
			if(cri!=null){
				 cri=cri.and(site);
			}
			else{
				cri=site;
			}
			sql.setCriteria(cri);
		}

 }

  public Map getUserSites(Long userid) throws Exception{
		return getUserSites(userid,"Assets");
  }
  
  public Boolean isUserCanAccessSite(Long siteId) throws Exception{
	  Map sites = getUserSites(getUserId());
	  // Checks against the current user's cached sites for the "Assets" module.
	  return sites.containsKey(siteId);
  }

  public Map getUserSites(Long userid,String module) throws Exception{
        logger.log(Level.FINE, "MODIFIED  - ServiceDeskUtil.getUserSites");
        List tableNames = new ArrayList(4);
        tableNames.add("UserSiteMapping");
        tableNames.add("SDOrganization");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        tableNames.add("SiteDefinition");
        // The cached value must be a LinkedHashMap. The entry is keyed only by user id and is tied
        // to the five tables listed above.
        HashMap userSitesMap = (LinkedHashMap)CacheUtil.getFromCache(userid+"_USERSITES",tableNames,false);
        if (userSitesMap == null){
            userSitesMap = new LinkedHashMap();
            Vector sites = getSites(userid,module);
            Map allSitesMap = getAllSite(false);
            Iterator it = sites.iterator();
            while(it.hasNext()){
                Long siteID = (Long)it.next();
                // Sites missing from getAllSite(false) are dropped, and each kept id is mapped to
                // its name from that map.
                if(allSitesMap.containsKey(siteID)){
                    userSitesMap.put(siteID ,(String)allSitesMap.get(siteID));
                }
            }
            CacheUtil.addToCache(userid+"_USERSITES",userSitesMap,tableNames);
        }
        logger.log(Level.FINE, "userSitesMap is " + userSitesMap);
        // A shallow clone is returned so callers can add or remove entries without changing the
        // cached map.
        return (Map) userSitesMap.clone();

    }
    public Criteria getSiteCriteria(Long userID,String tableAlias,String siteColumnName,String module,boolean notInAnySite) throws Exception{
        Vector<Long> sites = getSites(userID,module,notInAnySite);
        Criteria siteCriteria = null;
        // Returns null when the user has no sites, so callers must handle a missing criteria.
        if(sites!=null && sites.size()>0 ){
            siteCriteria = new  Criteria(Column.getColumn(tableAlias,siteColumnName),sites.toArray(),8);
        }
        logger.log(Level.FINE, "getSiteCriteria is " + siteCriteria);
        return siteCriteria;
    }
    public Criteria getSiteCriteria(Long userID,String tableAlias,String siteColumnName,String module) throws Exception{
		return getSiteCriteria(userID, tableAlias, siteColumnName, module, false);
	}
  public DerivedColumn getSitesDC(Long userId) throws Exception{
		return getSitesDC(userId,"Assets");
	}
  public DerivedColumn getSitesDC(Long userId,String module) throws Exception{// No I18N
		return getSitesDC(userId,module,false);
	}
  public DerivedColumn getSitesDC(Long userId,String module,boolean notInAnySite) throws  Exception{// No I18N
		logger.log(Level.FINE, "Entering SDU.getSitesDC with userId : " + userId + " and module : " + module);
		DerivedColumn sites = null;
    	// A null or non-positive user id means the current user.
    	if(userId == null || userId <= 0){
			userId = getUserId();
		}
		boolean restrictedAccess = false;
		// The current user is checked through the one-argument isRestrictedAccess; any other user
		// goes through the form that takes the user id.
		if(userId.equals(getUserId())) {
			restrictedAccess = isRestrictedAccess(module);
		}
		else{
			restrictedAccess = isRestrictedAccess(module, userId);
		}
		if(!restrictedAccess ){
			sites = getUserSiteMappingAdminTechDC();
		}
		else{
			sites = getUserSiteMappingDC(userId);
		}
		return sites;
	}
  public DerivedColumn getUserSiteMappingAdminTechDC() throws Exception{
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        selectQueryImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        // ISDELETED is compared with the string "false"; the result is every non-deleted site.
        selectQueryImpl.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),"false",0));
		return new DerivedColumn("SITEID", selectQueryImpl);
	}
  public DerivedColumn getUserSiteMappingDC(Long userId) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));

        // Joins UserSiteMapping.SITEID to SDOrganization.ORG_ID.
        sq.addJoin(new Join("UserSiteMapping","SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 1));
		return new DerivedColumn("SITEID", sq);
  }

  /**
   * Returns the site ids accessible to the user. Users without restricted access get all sites;
   * otherwise the user's own site mappings are returned.
   */
   public Vector getSites(Long userId) throws Exception{
    return getSites(userId,"Assets" );
   }

  public Vector getSites(Long userId,String module) throws Exception{
    return getSites(userId,module,false );
  }

   public Vector getSites(Long userId,String module,boolean notInAnySite) throws Exception{
		logger.log(Level.FINE, "Entering SDU.getSites with userId : {0} and module : {1}", new Object[]{userId, module});
		Vector sites = new Vector();
		// A null or non-positive user id means the current user.
		if(userId == null || userId <= 0){
			userId = getUserId();
		}
		Iterator it = null;
		boolean restrictedAccess = false;
		if(getUserId()!=null && getUserId().equals(userId)) {
			restrictedAccess = isRestrictedAccess(module);
		}
		else{
			restrictedAccess = isRestrictedAccess(module, userId);
		}
		if(!restrictedAccess ){
				sites = getUserSiteMappingCacheAdminTech();
		}
		else{
				if(isMSPLicense()) {
					sites = MSPFactory.getAccountUtil().getUserSites(userId);
				}
				else {
					sites = getUserSiteMappingCache(userId);
				}
				// Vector.remove(Object) drops only the first null entry, and only when
				// notInAnySite is false.
				if(!notInAnySite){
					sites.remove(null);
				}
		}
		logger.log(Level.FINE, "getSites >>> sites for user {0} are {1}", new Object[]{userId, sites});
		return sites;
	}

  public Long getRequesterSite(Long userid) throws Exception{
    return getUserSite(userid);
  }

  public Long getUserSite( Long userid) throws Exception {
	    if (!Entity.isInitialized()) {
			List tableNames = new ArrayList(4);
			tableNames.add("DepartmentDefinition");
			tableNames.add("SiteDefinition");
			tableNames.add("SDOrganization");
			tableNames.add("UserDepartment");
			// -1 is cached as well when the user's department has no site, so users without a site
			// do not trigger a fresh lookup each time.
			Long siteId = (Long) CacheUtil.getFromCache(userid + "_DEFSITE", tableNames, true);
			if (siteId == null) {
				DataObject dObj = getUserFromLRUCache(userid);
				if (dObj != null && dObj.containsTable("DepartmentDefinition")) {
					siteId = (Long) dObj.getFirstValue("DepartmentDefinition", "SITEID");
				}
				if (siteId == null) {
					siteId = new Long(-1);
				}
				logger.log(Level.INFO, "getUserSite-> Entity is not initialized data fetched from DO");
				CacheUtil.addToCache(userid + "_DEFSITE", siteId, tableNames);
			}
			return siteId;
		} else {
			// When the user, department or site is missing or null, -1 is returned; this path
			// keeps no cache of its own.
			Long siteId = -1l;
			EntityBeanObject partialData = getPartialData(userid);
			if (partialData != null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				Long departmentId = partialData.getLong("department_id");
				JSONObject department = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("department"), departmentId);
				if (department != null && department.has("site") && !department.isNull("site")) {
					JSONObject site = department.getJSONObject("site");
					if (site != null && site.has("id") && !site.isNull("id")) {
						siteId = site.getLong("id");
					}
				}
			}
			return siteId;
		}
  }

	/**
	 * Groups queues by site into {"QueueOfSites":[{siteId:{queueId:queueName}}]}. For example,
	 * queues 5 "HW" and 6 "SW" on site 2 give {"QueueOfSites":[{"2":{"5":"HW","6":"SW"}}]}. A null
	 * SITEID becomes the key "null".
	 */
	public String getQueuesForSitesAsJSONString() throws Exception {
		DataObject qDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria)null);
		JSONObject jsonObj = new JSONObject();
		Iterator qRows = qDO.getRows("QueueDefinition");
		while(qRows.hasNext()) {
			Row qRow = (Row)qRows.next();
			String siteIDStr = ""+qRow.getOriginalValue("SITEID");
			JSONObject qJSON = null;
			if(jsonObj.has(siteIDStr)) {
				qJSON = (JSONObject)jsonObj.get(siteIDStr);
			} else {
				qJSON = new JSONObject();
				jsonObj.put(siteIDStr, qJSON);
			}
			Long queueID = (Long)qRow.getOriginalValue("QUEUEID");
			String queueName = (String)qRow.getOriginalValue("QUEUENAME");
			qJSON.put(queueID.toString(), queueName);
		}
		String finalStr = new JSONObject().put("QueueOfSites", new JSONArray().put(jsonObj)).toString();
		return finalStr;
	}
	
	public boolean isRestrictedAccess() throws Exception {
		return isRestrictedAccess("Assets");
	}
	
	/**
	 * Per-module rule for the current user: Assets and unknown modules are never restricted for
	 * SDAdmin. SDP_REQUEST is restricted when nobody is logged in, or when a non-SDAdmin holds any
	 * of the three scoped-view roles.
	 */
	public boolean isRestrictedAccess(String module) throws Exception {
		if("Assets".equals(module)) {
			if(getInstance().isUserContainsRole("SDAdmin")) {
				return false;
			}
			return getInstance().isUserContainsRole("Restrict site access");
		} else if("SDP_REQUEST".equals(module)) {
			Long loggedTechID = getUserId();
			boolean result = true;
			if(loggedTechID != null) {
				result = !isUserContainsRole("SDAdmin") && (getInstance().isUserContainsRole("ViewAssociatedSiteData") || getInstance().isUserContainsRole("ViewScopedReq") || getInstance().isUserContainsRole("ViewQueueReq"));
			}
			logger.log(Level.FINE, "SDU restriction for user "+loggedTechID+" is "+result);
			return result;
		} else {
			return !isUserContainsRole("SDAdmin");
		}
	}
	
	/**
	 * Same rules as the single-argument form, but for the given user. A null userID is restricted
	 * for SDP_REQUEST.
	 */
	public boolean isRestrictedAccess(String module, Long userID) throws Exception {
		if("SDP_REQUEST".equals(module)) {
			if(userID == null) {
				return true;
			}
			boolean result = !isUserContainsRole("SDAdmin", userID) && ( getInstance().isUserContainsRole("ViewAssociatedSiteData", userID) || getInstance().isUserContainsRole("ViewScopedReq", userID) || getInstance().isUserContainsRole("ViewQueueReq", userID));
			return result;
		} else if("Assets".equals(module)) {
			if(isUserContainsRole("SDAdmin", userID)) {
				return false;
			}
			return isUserContainsRole("Restrict site access", userID);
		} else {
			return !isUserContainsRole("SDAdmin", userID);
		}
	}
	
	/**
	 * Adds one row to the table mapped to forwardTo, taking NAME and DESCRIPTION from the request.
	 * Only impact additions are audited.
	 */
	public DataObject addAdminConfiguration(String forwardTo,HttpServletRequest request) throws Exception
	{
		Long ciId=null;
		if(request.getAttribute("CIID")!=null){		
			ciId=(Long)request.getAttribute("CIID");
		}
		DataObject confDO = ResourcesUtil.getInstance().constructDataObject();
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		Row confRow=new Row(tableName);
		String name=request.getParameter("NAME");
		String description =request.getParameter("DESCRIPTION");
		confRow.set(detailsArray[2],name);
		confRow.set(detailsArray[3],description);
		// Only ServiceDefinition rows carry a CIID.
		if(tableName.equals("ServiceDefinition")&&ciId!=null){
		confRow.set("CIID",ciId);
		}
		confDO.addRow(confRow);
		confDO = ResourcesUtil.getInstance().add(confDO); 
		if("impact".equals(forwardTo) && confDO != null && confDO.containsTable("ImpactDefinition"))
		{
			Long impactID = (Long)confDO.getFirstValue("ImpactDefinition","IMPACTID");
			Map parameterMap = getParamMapForAudit("impact", impactID, "add",true);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(confDO, null, parameterMap);
		} 
	return confDO; 
	}

	public DataObject updateAdminConfiguration(String forwardTo, String commonId, HttpServletRequest request) throws Exception 
	{
		// A non-numeric commonId throws NumberFormatException here. After this line itemId is
		// never null.
		Long itemId = new Long(commonId);
		// The impact row is read before the update so the audit can record old and new values.
		// Moving this read after the update would make both snapshots equal.
		DataObject beforeUpdateDO = null ;
		if("impact".equals(forwardTo) && itemId != null) 
		{
			Criteria impactCriteria = new Criteria(Column.getColumn("ImpactDefinition","IMPACTID"),itemId,0);
			beforeUpdateDO	= DataAccessUtil.getInstance().get("ImpactDefinition", impactCriteria);
		}
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Column critColumn = Column.getColumn(tableName, detailsArray[1]);
		sql.setCriteria(new Criteria(critColumn,itemId,0));
		DataObject confDO = DataAccessUtil.getInstance().get(sql);
		Row confRow=confDO.getRow(tableName);		
		String name=request.getParameter("NAME");
		String description =request.getParameter("DESCRIPTION");
		String isDeleted =request.getParameter("ISDELETED");		
		// The row was removed since the form was loaded.
		if(confRow==null)
		{
			throw new Exception("ALREADY_DELETED");
		}
		confRow.set(detailsArray[2],name);
		confRow.set(detailsArray[3],description);
		// A missing ISDELETED parameter gives Boolean.valueOf(null), which is false, so such an
		// update always leaves the row not deleted.
		confRow.set("ISDELETED",Boolean.valueOf(isDeleted));
		confDO.updateRow(confRow);	
		confDO = ResourcesUtil.getInstance().update(confDO); 	
		if("impact".equals(forwardTo)) 
		{
			DataObject updatedDO = null ;
			if(itemId != null) 
			{
				Criteria impactCriteria = new Criteria(Column.getColumn("ImpactDefinition","IMPACTID"),itemId,0);
				updatedDO	= DataAccessUtil.getInstance().get("ImpactDefinition", impactCriteria);
			}
			// Diffing both ways catches added and removed values as well as changed ones. The
			// audit entry is written only when the impact row really changed.
			if(!updatedDO.diff(beforeUpdateDO).isEmpty() ||  !beforeUpdateDO.diff(updatedDO).isEmpty()) 
			{
				if(itemId != null) 
				{
					Map parameterMap = getParamMapForAudit("impact", itemId, "edit",true);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(updatedDO, beforeUpdateDO, parameterMap);
				}
			}
		}
	return confDO; 
	}

	/**
	 * A null commonId means an add form with empty defaults. Otherwise the stored values are
	 * loaded and DISPLAY reads like "Update - Printer".
	 */
	public HashMap editAdminConfiguration(String forwardTo,String commonId,SDResourceBundle bundle) throws Exception {
		HashMap map=new HashMap();
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		String colName=detailsArray[1];
		String displayName=detailsArray[4];
		if(commonId!=null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			sql.setCriteria(new Criteria(Column.getColumn(tableName, colName),new Long(new Long(commonId)),0));
			DataObject commonDO = DataAccessUtil.getInstance().get(sql);
			String operation=bundle.getString("sdp.common.update");
			String name=(String)commonDO.getFirstValue(tableName,detailsArray[2]);
			map.put("NAME",name);
			map.put("DESCRIPTION",commonDO.getFirstValue(tableName,detailsArray[3]));
			map.put("ISDELETED",commonDO.getFirstValue(tableName,"ISDELETED"));
			map.put("DISPLAY",operation+" - "+name);
			map.put("DISPLAYNAME",bundle.getString(displayName));
			if(tableName.equals("ServiceDefinition")&&commonDO.getFirstValue(tableName,"CIID")!=null){
			Long ciId=(Long)commonDO.getFirstValue(tableName,"CIID");
			map.put("ciId",ciId);
			}
		}
		else 
		{
			String operation=bundle.getString("sdp.common.add");
			map.put("NAME","");
			map.put("DESCRIPTION","");
			map.put("ISDELETED",Boolean.FALSE);
			map.put("DISPLAY",operation+" - "+bundle.getString(displayName));
		}

	return map;
	}

	public void deleteBulkAdminConfiguration(String[] itemIds,String forwardTo) throws Exception
	{
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		String colName=detailsArray[1];
		String displayName=detailsArray[4];

		for(int i=0;i<itemIds.length;i++)
		{
			// Each id is handled on its own. A DataAccessException affects only that id. Any other
			// exception, including a non-numeric id, stops the rest of the batch.
			try {
				Criteria crit=new Criteria(Column.getColumn(tableName, colName), new Long(itemIds[i]), 0);
				DataObject deletedDO = null;
				if("impact".equals(forwardTo)) 
				{
					// The impact row is fetched before the delete because the audit needs the
					// deleted values.
					deletedDO = DataAccessUtil.getInstance().get("ImpactDefinition", crit);
				}
				ResourcesUtil.getInstance().delete(crit);
				if("impact".equals(forwardTo)) 
				{
					Map parameterMap = getParamMapForAudit("impact", new Long(itemIds[i]), "delete",false);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, deletedDO, parameterMap);
					
				}
			}
			catch(DataAccessException e)
			{
				// Referenced items cannot be deleted, so they are only marked as deleted
				UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
				Criteria cri=new Criteria(Column.getColumn(tableName,colName),new Long(itemIds[i]),0);
				uql.setCriteria(cri);
				uql.setUpdateColumn("ISDELETED",Boolean.TRUE);
				ResourcesUtil.getInstance().update(uql);
				// A soft-deleted impact or urgency can no longer be chosen, so its PriorityMatrix
				// entries are removed.
				if("impact".equals(forwardTo) || "urgency".equals(forwardTo))
				{
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PriorityMatrix", colName), new Long(itemIds[i]), 0));
				}
			}
		}
	}

	/**
	 * Each array is {table, id column, name column, description column, display bundle key}, and
	 * the other methods read it by these positions. A forwardTo other than "service" or "impact"
	 * gets null, and the callers then throw NullPointerException. A new map is built on every
	 * call.
	 */
	public HashMap getConfModelDetails()
	{
		HashMap confModelDetails=new HashMap();
		if(isAssetBuild()){
		confModelDetails.put("service",new String[]{"ServiceDefinition","SERVICEID","NAME","DESCRIPTION","ae.cmdb.admin.itservices"});
		}else{
		confModelDetails.put("service",new String[]{"ServiceDefinition","SERVICEID","NAME","DESCRIPTION","sdp.itil.common.serviceaffected"});
		}
		confModelDetails.put("impact",new String[]{"ImpactDefinition","IMPACTID","NAME","DESCRIPTION","sdp.problem.impactdetails"});
		return confModelDetails;
	}
	
	/**
	 * Loads the account together with its login and user rows.
	 */
	public DataObject getAccountDO(Long accID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.addJoin(new Join("AaaAccount","AaaLogin",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},2));
		sq.addJoin(new Join("AaaLogin","AaaUser",new String[] {"USER_ID"},new String[] {"USER_ID"},2));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accID, 0));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Returns null when the site has no row for this config id.
	 */
	public String getSiteConfigSetting(Long siteID, int configID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configID), 0);
		cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, 0));
		DataObject siteConfSettingDO = DataAccessUtil.getInstance().get("SiteConfigSettings", cri);
		if(siteConfSettingDO.containsTable("SiteConfigSettings")) {
			return (String)siteConfSettingDO.getFirstValue("SiteConfigSettings", "SETTINGDETAIL");
		}
		return null;
	}
	
	/**
	 * The key is suffixed with the current helpdesk, so one session keeps separate values per
	 * helpdesk. getSession() creates a session when none exists.
	 */
	public void setToLocalCache(String key, Object value, HttpServletRequest request) throws Exception {
		HttpSession ssn = request.getSession();
		ssn.setAttribute(key+"_"+MDHThreadLocal.getHelpdesk(),value);
	}
	
	public void clearFromLocalCache(String key, HttpServletRequest request) throws Exception{
		HttpSession ssn = request.getSession();
		ssn.removeAttribute(key+"_"+MDHThreadLocal.getHelpdesk());
	}
	
	public Object getFromLocalCache(String key, HttpServletRequest request){
		HttpSession ssn = request.getSession();
		Object value = ssn.getAttribute(key+"_"+MDHThreadLocal.getHelpdesk());		
		return value;
	}
	
	/**
	 * An SCP license is checked first, so it wins even if an MSP license is also present. Without
	 * either, sites are enabled only when at least one SiteDefinition row exists.
	 */
	public boolean isSiteEnabled() throws Exception {
		if(isSCPLicense()){
			return false;
		}
		if(isMSPLicense()){
			return true;
		}
		DataObject dObject = getAllSiteDoFromCache();
		return dObject.size("SiteDefinition") > 0;
	}
	
	public Integer getSiteCount() throws Exception {
		return getAllSiteDoFromCache().size("SiteDefinition");
	}
	
	/**
	 * Returns null for a null id or an unknown queue, never an empty vector.
	 */
	public Vector getSenderDetails(Long qId) throws Exception{
		Column cl1 = Column.getColumn("QueueDefinition", "QUEUEID");
        
		Criteria crt1 = null;
		
		if(qId==null){
			return null;
		}
		crt1 = new Criteria(cl1, qId, 0); 
       Vector vt1 = DBUtilities.getInstance().getResultAsVectorOfHashtable("QueueDefinition", crt1);
        
        if(vt1!=null && !vt1.isEmpty()){
        	return vt1;
        }else{
        	return null;
        }
	}
	
	/**
	 * "&" must be replaced first, or the "&" inside the entities added later would be escaped
	 * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Null and "" are returned unchanged.
	 */
	public String replaceSPLChar(String replaceStr) throws Exception {		
		if (replaceStr != null && !"".equals(replaceStr)){			
			replaceStr = replaceStr.replaceAll("&","&amp;");
			replaceStr = replaceStr.replaceAll("<","&lt;");
			replaceStr = replaceStr.replaceAll(">","&gt;");
			replaceStr = replaceStr.replaceAll("\"","&quot;");
			replaceStr = replaceStr.replaceAll("\'","&#39;");
		}
		return replaceStr;
	}
	
	/**
	 * The roles are copied so that adding the pseudo-role "allowedToViewCost" does not change the
	 * list returned by getRolesForUser.
	 */
	public ArrayList<String> getUserRolesForApi(Long userID) throws DataAccessException, Exception {
		ArrayList roles = new ArrayList(getRolesForUser(userID));
		if(isTechAllowedToViewCost(userID)) {
			roles.add("allowedToViewCost");
		}
		return roles;
	}
	
	/**
	 * False when the user is not cached or has no PortalTechnicians row.
	 */
	public boolean isTechAllowedToViewCost(Long userID) throws DataAccessException {
		DataObject dObject = getUserFromLRUCache(userID);
		if(dObject != null && dObject.containsTable("PortalTechnicians")) {
			return (Boolean)dObject.getFirstValue("PortalTechnicians", "ALLOWEDTOVIEWCOST");
		}
		return false;
	}
	
	public List getRolesForUser() throws Exception {
		return getRolesForUser(getInstance().getUserId());
	}
	
	public List getRolesForUser(Long userID) throws Exception
	{
		return MDHUsers.getInstance().getRolesForUser(userID);
	}
	
	/**
	 * Matches the restricted roles through AaaImpliedRole (ar2), so a user holding a role that
	 * implies one of them is also included. The map is keyed by user id, so a user matching
	 * several roles appears once, and entries are sorted by id.
	 */
	public Map getSDRestrictedAccessTechnicians() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser", "au"));
		Join aaaLogin			=	new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, "au", "al", 2);
		Join aaaAccount			=	new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, "al", "aac", 2);
		Join aaaAuthorizedRole	=	new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, "aac", "aar", 2);
		Join aaaRole1			=	new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, "aar", "ar1", 2);
		Join aaaImpliedRole		=	new Join("AaaRole", "AaaImpliedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, "ar1", "air", 2);
		Join aaaRole2			=	new Join("AaaImpliedRole", "AaaRole", new String[] {"IMPLIEDROLE_ID"}, new String[] {"ROLE_ID"}, "air", "ar2", 2);
		sql.addJoin(aaaLogin);
		sql.addJoin(aaaAccount);
		sql.addJoin(aaaAuthorizedRole);
		sql.addJoin(aaaRole1);
		sql.addJoin(aaaImpliedRole);
		sql.addJoin(aaaRole2);
		
		sql.addSelectColumn(Column.getColumn("au", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("au", "FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("al", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("aac", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("aar", "*"));
		sql.addSelectColumn(Column.getColumn("ar1", "ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("air", "*"));
		sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
		
		ArrayList<String> accessRestrictions = new ArrayList<String>();
		accessRestrictions.add("ViewAssociatedSiteData");
		accessRestrictions.add("ViewScopedReq");
		accessRestrictions.add("ViewQueueReq");
		
		sql.setCriteria(new Criteria(Column.getColumn("ar2", "NAME"), accessRestrictions.toArray(), 8));
		
		TreeMap<Long, String> ratMap = new TreeMap<Long, String>();
		DataObject ratDO = DataAccessUtil.getInstance().get(sql);
		if(ratDO != null && ratDO.containsTable("au")) {
			Iterator iter = ratDO.getRows("au");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				ratMap.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
			}
		}
		logger.log(Level.FINE, "Resctricted access technicians : "+ratMap);
		return ratMap;
	}
	
	/**
	 * All-access technicians are the ACTIVE portal technicians not found by
	 * getSDRestrictedAccessTechnicians. The result is cached under the listed tables.
	 */
	public Map getSDAllAccessTechnicians(DataObject aatDO) throws Exception
	{
		ArrayList<String> tableNames = new ArrayList<String>(7);
		tableNames.add("AaaUser");
		tableNames.add("AaaLogin");
		tableNames.add("AaaAccount");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");
		tableNames.add("AaaRole");
		tableNames.add("PortalTechnicians");
		Map<Long,String> aatMap = (Map<Long,String>)CacheUtil.getFromCache("ALL_ACCESS_TECHNICIANS", tableNames, true);
		if(aatMap == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addJoin(new Join("AaaUser","SDUser",new String[] {"USER_ID"},new String[] {"USERID"},1));
			sql.addJoin(new Join("SDUser","PortalUsers",new String[] {"USERID"},new String[] {"USERID"},1));
			sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[] {"ID"},new String[] {"ID"},2));
			
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getSDRestrictedAccessTechnicians().keySet().toArray(), 9);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			sql.setCriteria(criteria);
			aatMap = new TreeMap<Long, String>();
			// The aatDO argument is replaced here by the query result.
			aatDO = DataAccessUtil.getInstance().get(sql);
			if(aatDO != null && aatDO.containsTable("AaaUser")) {
				Iterator iter = aatDO.getRows("AaaUser");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					aatMap.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
				}
			}
			CacheUtil.addToCache("ALL_ACCESS_TECHNICIANS", aatMap,tableNames);
		}
		// Return a copy so callers cannot change the cached map
		aatMap = (Map<Long, String>) ((TreeMap)aatMap).clone();
		logger.log(Level.FINE, "All access technicians : "+aatMap);
		return aatMap;
	}

    /**
     * Method to get a value sorted map
     */
    public LinkedHashMap getSortedHash(Map hash) {
        // Keys are grouped by the toString() of their value, so the result holds those strings as
        // its values, not the original objects. For {a=2, b=1, c=2, d=null} the result is b="1",
        // a="2", c="2", d=null. Here a and c keep the order in which the source map iterated them.
        Map tempMap = new HashMap();
        List nullKeys = new ArrayList();
        Object[] entries = hash.entrySet().toArray();
        for (int i = 0; i < entries.length; i++) {
            Map.Entry e = (Map.Entry) entries[i];
            Object v = e.getValue();
            Object k = e.getKey();
            if (v == null) {
                nullKeys.add(k);
            } else {
                List list = (List) tempMap.get(v.toString());
                if (list == null) {
                    list = new ArrayList();
                    list.add(k);
                    tempMap.put(v.toString(), list);
                } else {
                    list.add(k);
                    tempMap.put(v.toString(), list);
                }
            }
        }
        LinkedHashMap lhm = new LinkedHashMap(hash.size());
        ArrayList sortedList = new ArrayList(tempMap.keySet());
        // Only the distinct value strings are sorted. Keys that share a value are never compared
        // with each other.
        Collections.sort(sortedList, new AlphabeticSortImpl());
        Object[] sortedArray = sortedList.toArray();
        for (int i = 0; i < sortedArray.length; i++) {
            List list = (List) tempMap.get(sortedArray[i]);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                lhm.put(key, sortedArray[i]);
            }
        }
        // Keys with null values go last, in encounter order. They are kept with a null value
        // rather than dropped.
        if (nullKeys.size() > 0) {
            Iterator iter = nullKeys.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                lhm.put(key, null);
            }
        }
        return lhm;
    }

    /** Function for getting the value sorted map */
    public LinkedHashMap getSortedMap(Map map) {
        // Same result as getSortedHash, including the string-valued entries and null values placed
        // last.
        return getSortedHash(map);
    }

    public boolean isDynamicUserAdditionEnabled() {
        boolean dynamicUserAddition = false;
        String category = "Requester_Import";
        String parameter = "Dynamic_User_Addition";
        try {
            // This is always false on an asset build, whatever is stored. A missing entry reads as
            // "false", and any exception is printed and also yields false.
            dynamicUserAddition = ((!isAssetBuild()) && (Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, "false"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dynamicUserAddition;
    }

    public void setDynamicUserAddition(String addUser) throws Exception {
        String category = "Requester_Import";
        String parameter = "Dynamic_User_Addition";
        // A null argument does nothing. The value is stored as given, without checking that it
        // parses as a boolean.
        if (addUser != null) {
            Row r1 = new Row("GlobalConfig");
            r1.set("CATEGORY", category);
            r1.set("PARAMETER", parameter);
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
            // Presence is tested against the cached GlobalConfig object. An existing entry is
            // rewritten with an update query, and a missing one is inserted as a new row.
            DataObject serverDO = getGlobalConfigCache();
            Row r = serverDO.getRow("GlobalConfig", crit);
            if (r != null) {
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setCriteria(crit);
                uql.setUpdateColumn("PARAMVALUE", addUser);
                ResourcesUtil.getInstance().update(uql);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", addUser);
                globalConfigDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }
    }

    public boolean isEmailIDBasedUserImportEnabled() {
        boolean emailIDBasedUserImport = true;
        String additionStrConst = "ENABLE_EMAILID_BASED_USER_IMPORT";
        String category = "User_Import";
        String parameter = "Override_User_Information_Based_On_EmailID";
        try {
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // The answer is cached under this constant, registered with the GlobalConfig table
            // name.
            Boolean emailIDBased = (Boolean) CacheUtil.getFromCache(additionStrConst, tableNames, true);
            if (emailIDBased == null) {
                Criteria laC = new Criteria(new Column("GlobalConfig", "CATEGORY"), category, 2, false);
                Criteria laC1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), parameter, 2, false);
                laC = laC.and(laC1);
                DataObject dObj = getGlobalConfigCache();
                Row r1 = dObj.getRow("GlobalConfig", laC);
                if (r1 != null) {
                    String value = (String) r1.get("PARAMVALUE");
                    // Only a stored "false", in any case, turns this off. Any other text, a null
                    // value or a missing row means true, and that result is cached too.
                    if (value != null && "false".equalsIgnoreCase(value)) {
                        emailIDBased = Boolean.FALSE;
                        emailIDBasedUserImport = false;
                        CacheUtil.addToCache(additionStrConst, emailIDBased, tableNames);
                    } else {
                        emailIDBased = Boolean.TRUE;
                        CacheUtil.addToCache(additionStrConst, emailIDBased, tableNames);
                    }
                } else {
                    emailIDBased = Boolean.TRUE;
                    CacheUtil.addToCache(additionStrConst, emailIDBased, tableNames);
                }
            } else {
                emailIDBasedUserImport = emailIDBased;
            }
        } catch (Exception e) {
            // On an exception the method returns true, the default set above.
            logger.log(Level.SEVERE, "Exception while fetching EMAILID BASED USER IMPORT entry..", e);
        }
        return emailIDBasedUserImport;
    }

    public void setEmailIDBasedUserImport(String emailIDBased) throws Exception {
        String category = "User_Import";
        String parameter = "Override_User_Information_Based_On_EmailID";
        // A null argument does nothing. Otherwise the entry is updated if the cached GlobalConfig
        // has it, and inserted if not.
        if (emailIDBased != null) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
            DataObject serverDO = getGlobalConfigCache();
            Row r = serverDO.getRow("GlobalConfig", crit);
            if (r != null) {
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setCriteria(crit);
                uql.setUpdateColumn("PARAMVALUE", emailIDBased);
                ResourcesUtil.getInstance().update(uql);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", emailIDBased);
                globalConfigDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }
    }

    public boolean isLocalAuthenticationEnabled() {
        boolean localAuthentication = true;
        String additionStrConst = "ENABLE_LOCAL_AUTH";
        String category = "User_Login";
        String parameter = "Enable_LocalAuthentication_Login";
        try {
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // Same caching as the email-based import flag, under its own constant.
            Boolean localAuth = (Boolean) CacheUtil.getFromCache(additionStrConst, tableNames, true);
            if (localAuth == null) {
                Criteria laC = new Criteria(new Column("GlobalConfig", "CATEGORY"), category, 2, false);
                Criteria laC1 = new Criteria(new Column("GlobalConfig", "PARAMETER"), parameter, 2, false);
                laC = laC.and(laC1);
                DataObject dObj = getGlobalConfigCache();
                Row r1 = dObj.getRow("GlobalConfig", laC);
                if (r1 != null) {
                    String value = (String) r1.get("PARAMVALUE");
                    // Only a stored "false", in any case, disables local login. Anything else, or
                    // no row, means true.
                    if (value != null && "false".equalsIgnoreCase(value)) {
                        localAuth = Boolean.FALSE;
                        localAuthentication = false;
                        CacheUtil.addToCache(additionStrConst, localAuth, tableNames);
                    } else {
                        localAuth = Boolean.TRUE;
                        CacheUtil.addToCache(additionStrConst, localAuth, tableNames);
                    }
                } else {
                    localAuth = Boolean.TRUE;
                    CacheUtil.addToCache(additionStrConst, localAuth, tableNames);
                }
            } else {
                localAuthentication = localAuth;
            }
        } catch (Exception e) {
            // On an exception the method returns true.
            logger.log(Level.SEVERE, "Exception while fetching DYNAMIC_USER_ADDITION entry..", e);
        }
        return localAuthentication;
    }

    public void setLocalAuthentication(String localAuth) throws Exception {
        String category = "User_Login";
        String parameter = "Enable_LocalAuthentication_Login";
        // A null argument does nothing. Otherwise the entry is updated or inserted, as for the
        // other GlobalConfig flags.
        if (localAuth != null) {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
            DataObject serverDO = getGlobalConfigCache();
            Row r = serverDO.getRow("GlobalConfig", crit);
            if (r != null) {
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setCriteria(crit);
                uql.setUpdateColumn("PARAMVALUE", localAuth);
                ResourcesUtil.getInstance().update(uql);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", localAuth);
                globalConfigDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }
    }

    public boolean isDynamicUserLoginEnabled() {
        DataObject dObj;
        boolean dynamicUserAddition = true;
        String additionStrConst = "DYNAMIC_USER_LOGIN";
        String category = "Requester_Import";
        String parameter = "Dynamic_User_Login";
        try {
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // This defaults to true, unlike dynamic user addition, which defaults to false.
            Boolean dynaAddition = (Boolean) CacheUtil.getFromCache(additionStrConst, tableNames, true);
            if (dynaAddition == null) {
                Criteria dynaC = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
                Criteria dynaC1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
                dynaC = dynaC.and(dynaC1);
                dObj = getGlobalConfigCache();
                Row r1 = dObj.getRow("GlobalConfig", dynaC);
                if (r1 != null) {
                    String value = (String) r1.get("PARAMVALUE");
                    // Only a stored "false", in any case, disables it. Anything else, or no row,
                    // is cached as true.
                    if (value != null && "false".equalsIgnoreCase(value)) {
                        dynaAddition = Boolean.FALSE;
                        dynamicUserAddition = false;
                        CacheUtil.addToCache(additionStrConst, dynaAddition, tableNames);
                    } else {
                        dynaAddition = Boolean.TRUE;
                        CacheUtil.addToCache(additionStrConst, dynaAddition, tableNames);
                    }
                } else {
                    dynaAddition = Boolean.TRUE;
                    CacheUtil.addToCache(additionStrConst, dynaAddition, tableNames);
                }
            } else {
                dynamicUserAddition = dynaAddition;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching DYNAMIC_USER_LOGIN entry..", e);
        }
        return dynamicUserAddition;
    }

    public void setDynamicUserLogin(String addUser) throws Exception {
        String category = "Requester_Import";
        String parameter = "Dynamic_User_Login";
        if (addUser != null) {
            Row r1 = new Row("GlobalConfig");
            r1.set("CATEGORY", category);
            r1.set("PARAMETER", parameter);
            // Matches the same category and parameter held in the local variables, written as
            // literals.
            Criteria crt1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Requester_Import", 2);
            Criteria crt2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Dynamic_User_Login", 2);
            Criteria crt = crt1.and(crt2);
            DataObject serverDO = getGlobalConfigCache();
            Row r = serverDO.getRow("GlobalConfig", crt);
            if (r != null) {
                UpdateQueryImpl uql = new UpdateQueryImpl("GlobalConfig");
                uql.setCriteria(crt);
                uql.setUpdateColumn("PARAMVALUE", addUser);
                ResourcesUtil.getInstance().update(uql);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", addUser);
                globalConfigDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
        }
    }

    public DataObject getUserLoginStatus(String domainName, String loginName) throws Exception {
        // A null domain is matched as "-".
        if (domainName == null) {
            domainName = "-";
        }
        DataObject dObj = null;
        // A null or empty login name returns an empty data object instead of null.
        if (loginName != null && !loginName.equals("")) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
            String[] str1 = {"USER_ID"};
            String[] str2 = {"USER_ID"};
            // AaaLogin, AaaUser and AaaUserStatus are joined pairwise on USER_ID.
            Join j1 = new Join("AaaLogin", "AaaUser", str1, str2, 1);
            sq.addJoin(j1);
            Join j2 = new Join("AaaUser", "AaaUserStatus", str1, str2, 1);
            sq.addJoin(j2);
            // Both the name and the domain must match.
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 2, false);
            Criteria c1 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 2, false);
            c = c.and(c1);
            sq.setCriteria(c);
            getInstance();
            // Under an SCP license the query goes through MDHSettings.getAllHelpdeskData instead
            // of the plain data access call.
            if (isSCPLicense()) {
                dObj = MDHSettings.getInstance().getAllHelpdeskData(sq);
            } else {
                dObj = DataAccessUtil.getInstance().get(sq);
            }
        } else {
            dObj = ResourcesUtil.getInstance().constructDataObject();
        }
        return dObj;
    }

    public Long getServerStartTime() throws Exception {
        String additionStrConst = "SERVER_START_TIME";
        String category = "Server_Startup";
        String parameter = "Last_Start_Time";
        Long serverStart = null;
        try {
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // Only a found start time is cached. When GlobalConfig is empty, the row is missing,
            // or its value is empty, null is returned and the next call reads again.
            serverStart = (Long) CacheUtil.getFromCache(additionStrConst, tableNames, true);
            if (serverStart == null) {
                Criteria dynaC = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
                Criteria dynaC1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
                dynaC = dynaC.and(dynaC1);
                DataObject dObj = getGlobalConfigCache();
                if (!dObj.isEmpty()) {
                    Row r1 = dObj.getRow("GlobalConfig", dynaC);
                    String value = r1 != null ? (String) r1.get("PARAMVALUE") : null;
                    if (value != null && !value.equals("")) {
                        // The value is stored as the decimal text of a Long. Non-numeric text
                        // throws NumberFormatException, which is logged and rethrown.
                        serverStart = new Long(value);
                        CacheUtil.addToCache(additionStrConst, serverStart, tableNames);
                    }
                }
            }
            return serverStart;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching Server_Startup / Last_Start_Time entry..", e);
            throw e;
        }
    }

    public void setServerStartTime(Long startTime) throws Exception {
        String category = "Server_Startup";
        String parameter = "Last_Start_Time";
        // A null start time does nothing.
        if (startTime != null) {
            Criteria dynaC = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
            Criteria dynaC1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
            dynaC = dynaC.and(dynaC1);
            DataObject serverDO = getGlobalConfigCache();
            // The row is changed on the clone() result, not on the object returned by
            // getGlobalConfigCache.
            serverDO = (DataObject) serverDO.clone();
            Row r = serverDO.getRow("GlobalConfig", dynaC);
            if (r != null) {
                r.set("PARAMVALUE", startTime.toString());
                serverDO.updateRow(r);
                ResourcesUtil.getInstance().update(serverDO);
            } else {
                DataObject globalConfigDO = DataAccessUtil.getInstance().constructDataObject();
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", startTime.toString());
                globalConfigDO.addRow(nameRow);
                ResourcesUtil.getInstance().add(globalConfigDO);
            }
            // The logged object is the GlobalConfig clone, even when a new row was inserted
            // instead.
            logger.log(Level.FINE, "DataObject of server start time details : {0}", serverDO);
        }
    }

    public JSONObject getSiteDeptModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("DepartmentDefinition");
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        JSONObject siteDeptJSON = null;
        // The model is cached against all three source tables.
        siteDeptJSON = (JSONObject) CacheUtil.getFromCache("SITE_DEPT_MODEL", tableNames, true);
        if (siteDeptJSON == null) {
            SelectQuery siteSql = new SelectQueryImpl(Table.getTable("SDOrganization"));
            // SDOrganization is joined to SiteDefinition on ORG_ID = SITEID. Sites are listed from
            // the SDOrganization rows this query returns.
            Join siteJoin = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
            siteSql.addJoin(siteJoin);
            siteSql.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            siteSql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            siteSql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
            SelectQuery deptQry = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            deptQry.addSelectColumn(new Column("DepartmentDefinition", "*"));
            // Only departments with ISDELETED false are read, ordered by DEPTNAME ascending.
            deptQry.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.valueOf(false), 0));
            deptQry.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
            DataObject allDeptDO = DataAccessUtil.getInstance().get(deptQry);
            DataObject allSiteDO = DataAccessUtil.getInstance().get(siteSql);
            // Shape: {"0": ["Not in any site", {deptId: [deptName, {}]}], orgId: [siteName,
            // {deptId: [deptName, {}]}]}. For example, org 5 "East" with department 12 "IT" gives
            // "5": ["East", {"12": ["IT", {}]}].
            siteDeptJSON = new JSONObject();
            String defaultOption = "Not in any site";
            JSONObject allDeptJSON = new JSONObject();
            // Departments with a null SITEID go under key "0".
            Iterator allDeptIter = allDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
            while (allDeptIter.hasNext()) {
                Row deptRow = (Row) allDeptIter.next();
                Long tKey = (Long) deptRow.get("DEPTID");
                String tValue = (String) deptRow.get("DEPTNAME");
                ArrayList deptArray = new ArrayList();
                deptArray.add(tValue);
                deptArray.add(new JSONObject());
                allDeptJSON.put(tKey.toString(), deptArray);
            }
            ArrayList allDeptArray = new ArrayList();
            allDeptArray.add(defaultOption);
            allDeptArray.add(allDeptJSON);
            siteDeptJSON.put("0", allDeptArray);
            Iterator siteIter = allSiteDO.getRows("SDOrganization");
            while (siteIter.hasNext()) {
                Row siteRow = (Row) siteIter.next();
                Long gkey = (Long) siteRow.get("ORG_ID");
                String gvalue = (String) siteRow.get("NAME");
                JSONObject deptJSON = new JSONObject();
                // Departments are picked per site from the single department query. A department
                // whose SITEID matches no listed site appears nowhere.
                Criteria siteCR = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), gkey, 0);
                Iterator deptIter = allDeptDO.getRows("DepartmentDefinition", siteCR);
                while (deptIter.hasNext()) {
                    Row deptRow = (Row) deptIter.next();
                    Long tKey = (Long) deptRow.get("DEPTID");
                    String tValue = (String) deptRow.get("DEPTNAME");
                    ArrayList deptArray = new ArrayList();
                    deptArray.add(tValue);
                    deptArray.add(new JSONObject());
                    deptJSON.put(tKey.toString(), deptArray);
                }
                ArrayList siteDeptArray = new ArrayList();
                siteDeptArray.add(gvalue);
                siteDeptArray.add(deptJSON);
                siteDeptJSON.put(gkey.toString(), siteDeptArray);
            }
            CacheUtil.addToCache("SITE_DEPT_MODEL", siteDeptJSON, tableNames);
        }
        return siteDeptJSON;
    }

    public Boolean isUserPermittedForSite(String siteId, String module) throws Exception {
        // For the Requester module, a user with none of the four scoping roles sees every site. A
        // null site id is allowed with ViewRequestsNotInAnySite or SDOrgAdmin.
        if (module != null && "Requester".equals(module)) {
            if (!isUserContainsRole("ViewScopedReq") && !isUserContainsRole("ViewQueueReq") && !isUserContainsRole("ViewAssociatedSiteData") && !isUserContainsRole("SDOrgAdmin")) {
                return true;
            }
            if (siteId == null && (isUserContainsRole("ViewRequestsNotInAnySite") || isUserContainsRole("SDOrgAdmin"))) {
                return true;
            }
        }
        // getSites is called on every path that reaches here, before any role check below.
        Vector vec = getSites((Long) null, "Admin");
        // The role checks run first. A null site id passes only through SDAdmin, HelpdeskConfig or
        // SDOrgAdmin, and a non-numeric id throws NumberFormatException if none of those roles
        // matched.
        if (isUserContainsRole("SDAdmin") || isUserContainsRole("HelpdeskConfig") || isUserContainsRole("SDOrgAdmin") || (siteId != null && vec.contains(new Long(siteId)))) {
            return true;
        }
        return false;
    }

    public String getNumberInDecimalFormat(Double number) throws Exception {
        // Null and zero both give "0.00".
        if (number == null || number.doubleValue() == 0.0) {
            return "0.00";
        }
        // Two fixed decimals and no grouping: 1234.5 gives "1234.50", and 0.125 gives "0.12"
        // because DecimalFormat rounds half-even by default.
        NumberFormat nf = new DecimalFormat("############0.00");
        return nf.format(new Double(number.toString()));
    }

	/**
	 * This method returns a Map of the technicians for the given site ID
	 * @param siteId if Site ID is null technician for global site will retun
	 * @return Map of the technicians for the given site ID
	 * @throws Exception 
	 */
	
	public Map getTechniciansForSite(Long siteId) throws Exception {
		
		if(isMSPLicense()) {
			return MSPFactory.getMSPDeskUtil().getTechniciansForSite(siteId);
		}
		Map<Long,String> techsForSite =null;
		// A site ID of -1 returns every technician from getAllTechnicianDO, skips referral and is
		// not cached here.
		if(siteId!=null && siteId.longValue()==-1){
		    techsForSite = new HashMap<Long,String>();
			DataObject doWO = getAllTechnicianDO(-1l);
			if(doWO!=null)
			{
			    techsForSite = new HashMap<Long,String>();
			    for (Iterator it = doWO.getRows("AaaUser");it.hasNext();) {
				Row row = (Row)it.next();
				techsForSite.put((Long)row.get("USER_ID"),(String) row.get("FIRST_NAME"));
			    }
			}
			return techsForSite;
		}
		if(siteId != null) {
			// A site that refers to another site for configuration 7 is replaced by the site it
			// refers to, so the cache key and the query both use the referred site.
			siteId = getReferedSiteID(siteId, 7);
		}
		
        ArrayList<String> tableNames = new ArrayList<String>();

        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("AaaUser");
        tableNames.add("SDUser");
        tableNames.add("UserSiteMapping");
        tableNames.add("PortalTechnicians");

        // A null site is cached under key "0", the same string getTechniciansForSites uses to mean
        // the global site.
        String dynamicKey = siteId == null ? "0" : siteId.toString();
        techsForSite= (Map) CacheUtil.getFromCache("TECHS_FOR_SITE", dynamicKey, tableNames, true);
		
		if(techsForSite == null){
		    techsForSite = new HashMap<Long,String>();
			// The MSPThreadLocal value is held aside and cleared while this query runs, then put
			// back once the query returns.
			HashMap tlHM = MSPThreadLocal.get();
			MSPThreadLocal.set(null);
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			Join joinSDUser = new Join(
					"AaaUser", "SDUser", new String[] {
							"USER_ID"
					}, new String[] {
							"USERID"
					},
					2);
			Join joinPortalUser = new Join(
					"SDUser", "PortalUsers", new String[] {
							"USERID"
					}, new String[] {
							"USERID"
					},
					2);
			Join joinPortalTech = new Join("PortalUsers", "PortalTechnicians", new String[] {
					"ID"
			}, new String[] {
					"ID"
			},
			2);
			Join joinSiteMapping = new Join(
					"SDUser", "UserSiteMapping", new String[] {
							"USERID"
					}, new String[] {
							"USERID"
					},
					2);
			sql.addJoin(joinSDUser);
			sql.addJoin(joinPortalUser);
			sql.addJoin(joinPortalTech);
			sql.addJoin(joinSiteMapping);
			Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			DataObject siteTechDO = DataAccessUtil.getInstance().get(sql);
			MSPThreadLocal.set(tlHM);
			logger.log(Level.FINE,"siteTechDO is "+siteTechDO);
			for (Iterator aaaRows = siteTechDO.getRows("AaaUser");aaaRows.hasNext();) {
				Row aaRow = (Row) aaaRows.next();
				techsForSite.put((Long) aaRow.get("USER_ID"), (String) aaRow.get("FIRST_NAME"));
			}
			
			CacheUtil.addToCache("TECHS_FOR_SITE",dynamicKey , techsForSite, tableNames);
		}
		logger.log(Level.FINE,"techsForSite "+siteId+" are "+techsForSite);
		return techsForSite;
	}
	/**
	 * This method returns a Map of the technicians for the given site ID's
	 * @param siteIds if Site ID contains null technician for global site will retun
	 * @return Map of the list of technicians for the given site ID's
	 * @throws Exception 
	 */
	
	public Map getTechniciansForSites(Collection siteIds,boolean addGlobalTechs) throws Exception {
		if(isMSPLicense()) {
			return MSPFactory.getMSPDeskUtil().getTechniciansForSites(siteIds,addGlobalTechs);
		}
		// Sites that refer to another site for configuration 7 are removed from the caller's own
		// collection before lookup.
		siteIds.removeAll(getPureReferedSites(7).keySet());
	    Map techsForSites=null;
	    if(addGlobalTechs){
		techsForSites = this.getSDAllAccessTechnicians(null);
	    }
	    else{
	    	techsForSites = new TreeMap();
	    }
		Iterator iter = siteIds.iterator();
		boolean restrictedAccess = (isRestrictedAccess("SDP_REQUEST", ServiceDeskUtil.getInstance().getUserId()));
		if(restrictedAccess)
		{
		    while (iter.hasNext()) {
			Object siteId = iter.next();
			// Site IDs are compared as strings, so "0" and Long 0 both select the global site.
			if(!"0".equals(siteId.toString())){
			techsForSites.putAll(getTechniciansForSite(new Long(siteId.toString())));
			}
			else{
			techsForSites.putAll(getTechniciansForSite(null));
			}
		}
		    logger.log(Level.FINE," Techlist {0} ",techsForSites);
		}
		else
		{
		    // Without restricted access the map is replaced by all technicians, so addGlobalTechs
		    // does not change the result; if the data object is null the earlier map is returned.
		    DataObject doWO = getAllTechnicianDO(-1l);
		    if(doWO!=null)
		    {
			techsForSites = new TreeMap();
			for (Iterator it = doWO.getRows("AaaUser");it.hasNext();) {
			    Row row = (Row)it.next();
			    techsForSites.put((Long)row.get("USER_ID"),(String) row.get("FIRST_NAME"));
			    
			}
		    }
		}
		return techsForSites;
	}

	/**
	 * This method returns a Map of the requesters for the given site ID's
	 * @param siteId site IDs
  	 * @return Map of the requesters for the given site ID's
	 * @throws Exception 
	 */
	public Map getRequestersForSites(Object[] siteId) throws Exception {
		return getRequestersForSites(siteId, false);
	}
	
	public Map getRequestersForSites(Object[] siteId,boolean showMSPTechs) throws Exception {
		return getRequestersForSites(siteId, showMSPTechs,null);
	}

	/**
	 * This method returns a Map of the requesters for the given site ID's
	 * @param siteIds site IDs
     * @param searchCrit Search Criteria
   	 * @return Map of the requesters for the given site ID's
	 * @throws Exception
	 */
	public Map getRequestersForSites(Object[] siteIds, boolean showMSPTechs, Criteria searchCrit) throws Exception {
		Map<Long,String> reqsForSite = new HashMap<Long,String>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join joinSDUser = new Join("AaaUser", "SDUser",
					new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
		Join joinUD = new Join("SDUser", "UserDepartment",
					new String[] {"USERID"}, new String[] {"USERID"}, 1);
		Join joinDD = new Join("UserDepartment", "DepartmentDefinition",
					new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1);
		sql.addJoin(joinSDUser);
		sql.addJoin(joinUD);
		sql.addJoin(joinDD);
		// The criteria are evaluated against the cached GlobalConfig data object, not sent to the
		// database.
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
		DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Object obj = null;
		 				
		String userSearchFltr = null;
		obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
		if(obj != null){
			userSearchFltr = obj.toString();
		}
		Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		// With the "RequesterOnly" search setting, only active portal users are kept unless
		// showMSPTechs is set. For MSP or SCP, users with a PortalTechnicians row are also
		// excluded, because the criteria keep only rows where its ID is null.
		if(userSearchFltr !=null && userSearchFltr.equals("RequesterOnly") && !showMSPTechs){
			String[] joinCol61 = new String[] {"USERID"};
			sql.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol61, 1));
			crit1 = crit1.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			if(isMSPOrSCP()){
				sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 1));
				Criteria excludeTechCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
				crit1 = crit1.and(excludeTechCriteria);
			}
			
		}else{
			crit1 = crit1.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		}
		
		// -1 stands for requesters without a site
		Vector<Long> vec = new Vector<Long>(); Criteria crit = null;
		// Example: {-1, 5, 7} gives SITEID null OR SITEID in (5, 7). Entries other than -1 must be
		// Long, since they are cast; an Integer -1 does not equal Long -1 and fails the cast.
		for(int i=0; i < siteIds.length; i++)
		{
			if(siteIds[i].equals(new Long("-1")))
				crit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
			else
				vec.add((Long)siteIds[i]);
		}
		if(vec.size() > 0 && crit ==null)
			crit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), vec.toArray(), 8);
		else if(vec.size() > 0)
			crit = crit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), vec.toArray(), 8));
		
		// The status and user criteria are ANDed with the site criteria built above.
		if(crit1 != null)
			crit = crit1.and(crit);

		if(searchCrit != null) {
			crit = crit.and(searchCrit);
		}
		
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		DataObject siteReqDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"siteReqDO is "+siteReqDO);
		for (Iterator aaaRows = siteReqDO.getRows("AaaUser");aaaRows.hasNext();){
			Row aaRow = (Row) aaaRows.next();
			reqsForSite.put((Long) aaRow.get("USER_ID"), (String) aaRow.get("FIRST_NAME"));
		}
		logger.log(Level.FINE,"requesters for sites are "+reqsForSite);
		return reqsForSite;
	}

	/*
	 * Reverse of the java map object, key based mappings will be converted to values and vice-versa.
	 * @param map map object required to be reversed
	 * @return Reversed map object
	 */
	public Map reverseMap(Map map)
	{
		// Values become keys in a TreeMap, so they must be non-null and mutually comparable.
		// Duplicate values collapse to one entry whose key is the last one iterated.
		Map rmap = new TreeMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			rmap.put(map.get(key), key);
		}
		return rmap;
	}

	/**
	 * This method returns the site name for the SiteID 
	 * 	 
	 * @return String site name
	 * @throws Exception 
	 */
	public String getSiteName(Long siteId) throws Exception{
		// A null site returns null before the cache is touched.
		if(siteId == null) {
			return null;
		}
		
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("SDOrganization");
		tableNames.add("SiteDefinition");
		
		Hashtable allSites = null;
		// One cached table of every site name, keyed by ORG_ID, serves all site IDs.
		allSites = (Hashtable) CacheUtil.getFromCache("SITEID_SITENAME", tableNames , false);
		
	    if(allSites == null)
	    {
	    	allSites = new Hashtable();
	    	HashMap tmap = null;
	    	if(isMSPLicense())
	    	{
	    		tmap = MSPThreadLocal.get();
	    		// For MSP the thread-local map is swapped for an empty HashMap during the query
	    		// and restored in the finally block even if the query throws.
	    		MSPThreadLocal.set(new HashMap());
	    	}
	    	try
	    	{
		    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
				String[] baseTableColumns = { "ORG_ID" };
				String[] referencedTableColumns = { "SITEID" };
				Join join = new Join("SDOrganization", "SiteDefinition", baseTableColumns, referencedTableColumns, 2);
		
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		        DataObject orgDO = DataAccessUtil.getInstance().get(sq);
		        for (Iterator it=orgDO.getRows("SDOrganization");it.hasNext();) {
		            Row row = (Row)it.next();
		            allSites.put((Long)row.get("ORG_ID"), (String) row.get("NAME"));
		        }
	    	}
	    	finally {
	    		if(isMSPLicense()) {
	    			MSPThreadLocal.set(tmap);
	    		}
	    	}
			CacheUtil.addToCache("SITEID_SITENAME", allSites, tableNames);
	        logger.log(Level.FINE," allSites "+allSites);
	    }
		return (String)allSites.get(siteId);
	}
	
	public String getRequesterSiteName(Long requesterId) throws Exception {
		Long siteId = getRequesterSite(requesterId);
		return getSiteName(siteId);
	}
	
	/**
	 * @param col column for which max aggregate function should be added
	 * @return column with aggregate function appended
	 * @throws Exception
	 */
	public Column addMaxAggregateFunction(Column col) throws Exception {
		ConnectionUtil.getActiveDBServer();
		
		// The "MAX(" check stops a column from being wrapped twice.
		if(!col.toString().contains("MAX(")) {
			
			String alias = col.getColumnAlias();
			int index = col.getColumnIndex();
			String columnName = col.getColumnName();
			String tableAlias = col.getTableAlias();
			int colType = col.getType();
			// maximum() yields a new column, so the alias, index, name, table alias and type are
			// copied back to keep the caller's identifiers on the result.
			col = col.maximum();
			col.setColumnAlias(alias);
			col.setColumnIndex(index);
			col.setColumnName(columnName);
			col.setTableAlias(tableAlias);
			col.setType(colType);
			
		}
		
		return col;
	}
	
	//This is done to not use the html tags that has been encoded alone for the HTML Area.
	public String getModifiedDescForHTMLArea(String description) {
		if(description != null)
		{
				// Example: "&lt;b&gt;" becomes "&amp;lt;b&amp;gt;". The replacement text for
				// "&lt;" contains no "&gt;", so the second replace leaves it alone.
				description = description.replaceAll("&lt;","&amp;lt;");
			description = description.replaceAll("&gt;","&amp;gt;");
		}
		return description;
	}
	
	public void updateACTableColumns(String tableName) {
		try{
		String[] viewName = null;
		// Only these three field tables are handled; any other name returns without changes.
		if(tableName.equals("Workstation_Fields"))
			viewName = new String[]{"WorkstationView"};
		else if(tableName.equals("SoftwareLicense_Fields"))
			viewName = new String[]{"SoftwareLicenceView","AllSoftwareLicenceView"};
		else if(tableName.equals("PurchaseOrder_Fields"))
			viewName = new String[]{"PurchaseView"};
		else
			return;
		
		Criteria udfCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
		DataObject udfFields = DataAccessUtil.getInstance().get("ColumnAliases", udfCrit);
		ArrayList fieldNames = new ArrayList();
		/** UDF columns that have no alias defined are hidden below **/
		fieldNames.add("UDF_CHAR1"); fieldNames.add("UDF_CHAR2"); fieldNames.add("UDF_CHAR3");fieldNames.add("UDF_CHAR4"); 
		fieldNames.add("UDF_CHAR5");fieldNames.add("UDF_CHAR6"); fieldNames.add("UDF_CHAR7"); fieldNames.add("UDF_CHAR8");
		fieldNames.add("UDF_CHAR9");fieldNames.add("UDF_CHAR10"); fieldNames.add("UDF_CHAR11"); fieldNames.add("UDF_CHAR12");
		fieldNames.add("UDF_LONG1");fieldNames.add("UDF_LONG2"); fieldNames.add("UDF_LONG3");fieldNames.add("UDF_LONG4");
		fieldNames.add("UDF_DATE1");fieldNames.add("UDF_DATE2"); fieldNames.add("UDF_DATE3"); fieldNames.add("UDF_DATE4");
		// Cost columns exist only for software licenses and purchase orders.
		if(tableName.equals("SoftwareLicense_Fields") || tableName.equals("PurchaseOrder_Fields")){
			fieldNames.add("UDF_COST1");fieldNames.add("UDF_COST2"); fieldNames.add("UDF_COST3"); fieldNames.add("UDF_COST4");
		}
		String colName;
		for (Iterator iter = udfFields.getRows("ColumnAliases"); iter.hasNext();) {
			Row row = (Row) iter.next();
			colName = (String)row.get("COLUMNNAME");
			fieldNames.remove(colName);
		}
		
		UpdateQueryImpl sql = new UpdateQueryImpl("ACTableColumns");
		sql.setUpdateColumn("VISIBLE", Boolean.FALSE);
		
		Criteria viewCrit = null;
		Criteria crit = null;
		for(int i =0;i<viewName.length;i++){
		Column.getColumn("ACTableColumns", "VIEWNAME");
		// Personalized copies of each view are included, so their columns are hidden too.
		ArrayList<Long> viewConfIds = getAllViewConfigurationIdsIncludingPersonalized(viewName[i]);
		crit= new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), 8);
		if(viewCrit == null){
			viewCrit = crit;
		}
		else{
			viewCrit = viewCrit.or(crit);
		}		
		}
		
		Column col;
		Criteria fieldCrit = null;
		for(int i =0;i<fieldNames.size();i++){
			 col = Column.getColumn("ACTableColumns", "COLUMNALIAS");
			 crit = new Criteria(col,fieldNames.get(i),0);
			if(fieldCrit == null){
				fieldCrit = crit;
			}
			else{
				fieldCrit = fieldCrit.or(crit);
			}
		}
		
		Criteria mainCrit = viewCrit.and(fieldCrit);
		if(fieldCrit != null)
		sql.setCriteria(mainCrit);
		else
			sql.setCriteria(viewCrit);
		
		ArrayList cacheNames = new ArrayList();
		String clearView = null;
		Long id;
		SelectQueryImpl perSql=null;
		Table PERSON = Table.getTable("PersonalizedViewMap");
		perSql= new SelectQueryImpl(PERSON);
		perSql.addSelectColumn(Column.getColumn("PersonalizedViewMap", "*"));
		DataObject perDO =  DataAccessUtil.getInstance().get(perSql);
		// The cache of every personalized view is cleared, not only those of the views being
		// updated.
		for(Iterator persRows = perDO.getRows("PersonalizedViewMap");persRows.hasNext();){
			Row curRow = (Row) persRows.next();
			id =  (Long) curRow.get("PERSVIEWNAME");
			clearView = WebViewAPI.getViewName(id);
			cacheNames.add(clearView);
		}
		for(int i=0;i<cacheNames.size();i++){
			 ClientDataObjectCache.clearCacheForView((String) cacheNames.get(i));
		}
		// The update runs only when at least one unaliased column remains.
		if(fieldCrit != null)
			ResourcesUtil.getInstance().update(sql);
		}
		catch(Exception ex){
			// Failures are printed and swallowed; callers are not told.
			System.out.println("Exception occured while updating ACTABLECOLUMNS "+ex);
			ex.printStackTrace();
		}
	}
	
	/*
	 * Returns the sites that refer to another site for the given configuration,
	 * mapped to the site they refer to. The result is cached.
	*/
	public HashMap getPureReferedSites( Integer configID) throws Exception {
		// The map of SITEID to REFER_TO_SITE_ID is cached per configuration ID.
		HashMap refSites = (HashMap) CacheUtil.getFromCache("REFERSITELIST", configID);
		if (refSites!=null) return refSites;
		refSites = new  HashMap();
	        ArrayList tableNames = new ArrayList();
    		tableNames.add("SiteConfigSettings");
            tableNames.add("SiteDefinition");
            SelectQuery sql=getPureReferedSitesSelectQueryWithoutColumns(configID);
    		sql.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
    		DataObject siteConfSettingDO = DataAccessUtil.getInstance().get(sql);
    		for (Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings");itr.hasNext();) {
    			Row row = (Row) itr.next();
    			refSites.put(row.get("SITEID"), row.get("REFER_TO_SITE_ID"));
    		}
    		
            // The entry is registered with the tables it was built from.
            CacheUtil.addToCache("REFERSITELIST",configID, refSites, tableNames);
    		logger.log(Level.FINE,"referSites = {0}",refSites);
    		return refSites;
    	}

	private SelectQuery getPureReferedSitesSelectQueryWithoutColumns(Integer configID) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 0);
		cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"),"refer" , 0));
		sql.setCriteria(cri);
		return sql;
	}

	/*
	 * Returns a DerivedColumn listing the sites that refer to another site for
	 * the given configuration. The two-argument form can restrict this to the
	 * sites that refer to the given referedSiteId.
	 */
	public DerivedColumn getPureReferedSitesDC(Integer configId) {

		// Passing -1 adds no REFER_TO_SITE_ID filter, so all referring sites are listed.
		return this.getPureReferedSitesDC(configId, -1l);
	}
	
	public DerivedColumn getPureReferedSitesDC(Integer configId, Long referedSiteId) {
		SelectQuery sq = getPureReferedSitesSelectQueryWithoutColumns(configId);
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
		// A filter is added for null or a positive ID. Zero or a negative ID leaves the list
		// unfiltered, and null matches rows with no referred site.
		if (referedSiteId == null || referedSiteId>0) {
			sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), referedSiteId,
					0)));
		}
		DerivedColumn dc = new DerivedColumn("SITEID", sq);
		return dc;
	}
	
	public String getFileAttachmentSize(){
		// "10" is returned as the default when the row is missing or the lookup throws; a stored
		// value is returned as its string.
		String maxMbSize = "10";
        try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment",2);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AttachmentSize", 2);
			c1 = c1.and(c2);
			DataObject dobj = getGlobalConfigCache();
	        Row row = dobj.getRow("GlobalConfig",c1); 
			if(row != null){
				maxMbSize  =(String) row.get("PARAMVALUE");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching max file attachment size.  Hence returning default value.", e);
		}
        return maxMbSize;
    }
    
    /**
     * Use only if its necessary
     * @return the cached GlobalConfig data object
     * @throws Exception
     */
    public DataObject getGlobalConfigCache() throws Exception{
        DataObject gDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        // An empty cached object is treated like a miss, and the whole GlobalConfig table is
        // reloaded and cached again.
        if(gDO == null || gDO.isEmpty()){
            gDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria)null );  
    		List tableLst = new ArrayList(1);
    		tableLst.add("GlobalConfig");
    		CacheUtil.addToCache("GLOBALCONFIG", gDO, tableLst);
        }
        return gDO;
    }

	public void getUIConfiguration() {
		String conf_path = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "ui.properties";
		FileInputStream inputStream = null; 
		try {
			File file = new File(conf_path);
			if(file.exists()) {
				logger.log(Level.FINE, "ui.properties file is available");
				inputStream = new FileInputStream(file);
				uiConfProp.load(inputStream);
				// Closing and nulling the stream here keeps the finally block from closing it a
				// second time.
				inputStream.close();
				inputStream = null;
			}else {
				logger.log(Level.FINE, "ui.properties file is NOT available in the path : {0}", conf_path);
			}
			
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while initializing UI Properties : "+ex.toString(), ex);
			ex.printStackTrace();
		}  finally{	
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while checking and closing the inputstream : "+ex.toString(), ex);
				ex.printStackTrace();
			}
		}
		// The flag is only ever set to true here and nothing in this class clears it.
		if(ServiceDeskUtil.isIT360()) {
			isIT360 = true;
		}
	}
	
	public String getUIConfigurationPropertyValue(String propName) {
		String propValue = null;		
		// Returns null when the key is absent or ui.properties was never loaded.
		propValue = uiConfProp.getProperty(propName);
		return propValue;
	}

	 public boolean clearReportCache(File dir) throws Exception
	 {
	    // Deletion is refused, returning false, for any path that does not start with the root
	    // directory followed by "reports".
	    if (dir.getAbsolutePath().startsWith(SDDataManager.getInstance().getRootDir()+"reports")) {
	      if (dir.isDirectory()) {
	        String[] children = dir.list();
	        // Children are deleted first because a directory can only be deleted once it is empty;
	        // the first failure stops the walk and leaves the remaining entries in place.
	        for (int i=0; i<children.length; i++) {
	          boolean success = clearReportCache(new File(dir, children[i]));
	          if (!success) {
		    return false;
	          }
	        }
	      }
	      return dir.delete();
	    } 
	    else {
		return false;
	    }
	 
	  }
		/**
		 * Gets the sites at which the technician at hand is involved with
		 * 
		 * @param technicianID
		 * @return SiteIDs belonging to Technician or Requester
		 * @throws Exception
		 */
		public ArrayList getTechSiteIDs(Long technicianID) throws Exception{
			DataObject sites = null;
			// The admin branch has no USERID criterion, so it reads mappings of every user and
			// technicianID only decides which branch runs.
			if(getInstance().isUserContainsRole("SDAdmin", technicianID)) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
				sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
				sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
				sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),Integer.valueOf(0),5));
				// Grouping keeps one row per mapping, so the same SITEID can appear in the
				// returned list more than once.
				sq.addGroupByColumn(Column.getColumn("UserSiteMapping", "SITEID"));
				sq.addGroupByColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
				sites = DataAccessUtil.getInstance().get(sq);
			}else {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
				sq.addJoin(new Join("UserSiteMapping","SiteConfigSettings",new String[]{"SITEID"},new String[]{"SITEID"},1));
				sq.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
				
				Criteria crit = new Criteria(Column.getColumn("UserSiteMapping", "USERID"),technicianID,0);
				crit = crit.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1));
				crit = crit.and( new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7),0));
				sq.setCriteria(crit);
				sites = DataAccessUtil.getInstance().get(sq);				
			}
			
			ArrayList sitesList = new ArrayList();
			// An empty result gives an empty list, never null; rows with a null SITEID are
			// skipped.
			if(sites.containsTable("UserSiteMapping")) {
				Iterator it = sites.getRows("UserSiteMapping");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					if(row.get("SITEID") != null) {
						sitesList.add(row.get("SITEID"));
					}
				}
			}
			return sitesList;
		}
	    public boolean checkHlpDskFilter(DataObject dob, String filterName){
	    	// Returns false only when the configured filter query matches; no GlobalConfig row, a
	    	// non-numeric PARAMVALUE or any exception while matching all leave the result true.
	    	boolean check = true;
	    	// The rule is evaluated against a clone of dob rather than dob itself.
	    	DataObject dataObj = (DataObject) dob.clone();
	    	try{
	    		logger.log(Level.FINE, "  dataObj {0}" ,dataObj);
	    		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"Helpdesk_Filter",0);
		    	criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),filterName,0));
		    	DataObject gDO = ResourcesUtil.getInstance().get("GlobalConfig", criteria);
		    	if (gDO.containsTable("GlobalConfig")) {
		    		Row row = gDO.getFirstRow("GlobalConfig");
		    		// PARAMVALUE holds the query ID as text; a non-numeric value throws
		    		// NumberFormatException, which the outer catch turns into a true result.
		    		Long queryID = new Long((String)row.get("PARAMVALUE"));
	    			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
	    			Criteria queryCriteria = sq.getCriteria();
	    			logger.log(Level.FINE," queryID " + queryID);
				try{
		    			if(matchesRule(dataObj,queryCriteria)) {
		    				 check = false;
		    			 }
				    } catch(Exception e){
					 logger.log(Level.SEVERE," Exception while trying to get the match rule ");
				}
	    		}
	    	} catch (Exception e){
	    		logger.log(Level.SEVERE," Exception while trying checkHlpDskFilter ",e);
	    	}
	    	return check;
	    }
	    /**
	     * Only a leaf at the top level gets the TO_CC_BCC exemption; leaves nested under AND/OR go
	     * through matches(), which has no such exemption and needs a matching row.
	     */
	    public boolean matchesRule(DataObject dataObject,Criteria criteria) throws Exception{
	        Criteria lc = criteria.getLeftCriteria();
	        Criteria rc = criteria.getRightCriteria();
	        if (lc==null && rc==null) {
	        	
	            String columnName = criteria.getColumn().getColumnName();
	            if(columnName.equalsIgnoreCase("TO_CC_BCC")){
	            	return true;
	            }
	            String tableName = criteria.getColumn().getTableAlias();
	            // A leaf matches when at least one row of the table named by the column's alias
	            // satisfies the criteria.
	            return (dataObject.getRow(tableName,criteria)!=null);
	        }
	        String oper = criteria.getOperator();
	        // The operator is compared with the padded string " AND "; any other operator,
	        // including an unpadded "AND", is evaluated as OR.
	        if (oper.equals(" AND ")) {
	            return (matches(dataObject,lc)&&matches(dataObject,rc));
	        } 
	        else {
	            return (matches(dataObject,lc)||matches(dataObject,rc));
	        }

	    }
	    public static boolean matches(DataObject dataObject,Criteria criteria) throws Exception{
	        Criteria lc = criteria.getLeftCriteria();
	        Criteria rc = criteria.getRightCriteria();
	        if (lc==null && rc==null) {
	            String tableName = criteria.getColumn().getTableAlias();
	            return (dataObject.getRow(tableName,criteria)!=null);
	        }
	        String oper = criteria.getOperator();
	        if (oper.equals(" AND ")) {
	            return (matches(dataObject,lc)&&matches(dataObject,rc));
	        } else {
	            return (matches(dataObject,lc)||matches(dataObject,rc));
	        }

	    }	    	
	/**
	 * UDF is saved in ColumnAliases table for common purposes.
	 * @param udfTableName
	 * @throws Exception
	 */
	public DataObject getUDFDO(String udfTableName)throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");
			
		// A null table name caches under "ALL" and queries ColumnAliases without criteria,
		// returning every table's entries.
		String dynaKey = (udfTableName == null) ? "ALL" : udfTableName;
			
		DataObject udfDO = (DataObject) CacheUtil.getFromCache("UDF", dynaKey, tableNames, Boolean.TRUE.booleanValue());
		if (udfDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			if(udfTableName != null){
				sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableName, 0));
			}
			udfDO = DataAccessUtil.getInstance().get(sql);
			
			CacheUtil.addToCache("UDF", dynaKey, udfDO, tableNames);
		}
		return udfDO;
	}
    
    /**
     * If refered site ID is needed then use this method with respective ConfigID, no need to use the getPureRefered...
     * @param siteId
     * @param configID
     * @throws Exception
     */
	public Long getReferedSiteID(Long siteId, Integer configID) throws Exception {
		HashMap siteMap = this.getPureReferedSites(configID);
		logger.log(Level.FINE, "SDUtil - getReferedSiteID - obtained data from getPureReferedSites method siteMap::{0}", siteMap);
		// A null map or a site with no entry resolves to the site itself.
		if (siteMap != null && siteMap.containsKey(siteId)) {
			return (Long)siteMap.get(siteId);
		}
		else {
			//a site that refers to no other site is its own reference
			return siteId;
		}			
	}
                                                                                                                
    public DataObject getHolidayDO(Long siteID)throws Exception {
    	Long refSite = null;
    	if(siteID != null){
    		// Holidays resolve the referred site with configID 2, operational hours and days with
    		// 1, so the same site can resolve to different referred sites here and there.
    		refSite = getReferedSiteID(siteID, 2);
    	}
        // The key is the referred site, so all sites referring to one site share a cached entry; a
        // null siteID queries SITEID against null under "DEFAULT_SITE".
        String dynaKey = (refSite == null) ? "DEFAULT_SITE" : refSite.toString();

        DataObject holidayDO = (DataObject) CacheUtil.getFromLRUCache("HOLIDAYS_DO", dynaKey);
        if (holidayDO == null) {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
	        sql.addSelectColumn(Column.getColumn("HolidayDefinition", "*"));
	        sql.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), refSite, 0));
	
	        holidayDO = DataAccessUtil.getInstance().get(sql);
	        if (holidayDO != null) {
	        	//Cache the holidays
	            List tableNames = new ArrayList(3);
	            tableNames.add("HolidayDefinition");
	            tableNames.add("SiteDefinition");
	            tableNames.add("SiteConfigSettings");
	            CacheUtil.addToLRUCache("HOLIDAYS_DO", dynaKey, holidayDO, tableNames);
	        }
        }

        logger.log(Level.FINE, "holiday data for site {0} : {1}", new Object[]{siteID, holidayDO});
        return holidayDO;
    }//end of method
    
    /**
     * Site ID is considered to get operational hours data
     * @param siteID
     * @throws Exception
     */
    public DataObject getOperationalHoursDO(Long siteID)throws Exception {
    	Long refSite = null;
    	if(siteID != null){
    		refSite = getReferedSiteID(siteID, 1);
    	}
        String dynaKey = (refSite == null) ? "DEFAULT_SITE" : refSite.toString();

        // Kept under a separate cache name from OPERATIONAL_DAYS because this query also carries
        // HoursOfOperation rows; a shared name would hand one method the other's shape.
        DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS", dynaKey);
        if (operDO == null) {

	        //sitewise default site based config settings to be considered.
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
	        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
	        sql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
	        sql.addSelectColumn(Column.getColumn("HoursOfOperation", "*"));
	        sql.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] {"OPERATIONALHOURSDEFID"}, new String[] {"OPERATIONALHOURSDEFID"}, 1));
	        sql.addJoin(new Join("DaysOfOperation", "HoursOfOperation", new String[] {"DAYSOFOPERATIONID"}, new String[] {"DAYSOFOPERATIONID"}, 1));
	        sql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), refSite, 0));

	        operDO = DataAccessUtil.getInstance().get(sql);
	        if(operDO != null){
	        	//Cache the data
	            List tableNames = new ArrayList(4);
	            tableNames.add("HoursOfOperation");
	            tableNames.add("DaysOfOperation");                                     
	            tableNames.add("OperationalHoursDef");
	            tableNames.add("SiteConfigSettings");
	            CacheUtil.addToLRUCache("OPERATIONAL_HOURS", dynaKey, operDO, tableNames);
	        }
        }
        logger.log(Level.FINE, "operational hours data for site {0} : {1}", new Object[]{siteID, operDO});
        return operDO;
    }//end of method
    
    /**
     * Site ID is considered to get operational days data
     * @param siteID
     * @throws Exception
     */
    public DataObject getOperationalDaysDO(Long siteID)throws Exception {
    	Long refSite = null;
    	if(siteID != null){
    		refSite = getReferedSiteID(siteID, 1);
    	}
        String dynaKey = (refSite == null) ? "DEFAULT_SITE" : refSite.toString();

        // The days query leaves out HoursOfOperation, so its result must not share the
        // OPERATIONAL_HOURS cache.
        DataObject operDO = (DataObject) CacheUtil.getFromLRUCache("OPERATIONAL_DAYS", dynaKey);
        if (operDO == null) {

	        //sitewise default site based config settings to be considered.
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
	        sql.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
	        sql.addSelectColumn(Column.getColumn("DaysOfOperation", "*"));
	        sql.addJoin(new Join("OperationalHoursDef", "DaysOfOperation", new String[] {"OPERATIONALHOURSDEFID"}, new String[] {"OPERATIONALHOURSDEFID"}, 1));
	        sql.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), refSite, 0));

	        operDO = DataAccessUtil.getInstance().get(sql);
	        if(operDO != null){
	        	//Cache the data
	            List tableNames = new ArrayList(3);
	            tableNames.add("DaysOfOperation");                                     
	            tableNames.add("OperationalHoursDef");
	            tableNames.add("SiteConfigSettings");
	            CacheUtil.addToLRUCache("OPERATIONAL_DAYS", dynaKey, operDO, tableNames);
	        }
        }
        logger.log(Level.FINE, "operational days data for site  {0} : {1}", new Object[]{siteID, operDO});
        return operDO;
    }//end of method	
                                                                                                                                                             
    public DataObject getUserSitesAsDo(Long userid, String module) throws Exception{
    	List tableNames = new ArrayList(2);
	tableNames.add("UserSiteMapping");
	tableNames.add("SDOrganization");               
	tableNames.add("SDAuthorizedRole");
	tableNames.add("AaaImpliedRole");               
    	DataObject userSites = (DataObject) CacheManager.getCacheRepository().getFromCache(userid+"_USERSITES", tableNames, true);
    	if(userSites ==null){
    		Vector sites = this.getSites(userid, module);
    		// When getSites returns an empty vector, userSites stays null, and that null is what
    		// is passed to addToCache and returned.
    		if(sites.size() >0){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), Boolean.TRUE.booleanValue()));
			Criteria c = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),sites.toArray(),8);
			sq.setCriteria(c);
			userSites = DataAccessUtil.getInstance().get(sq);
		}
    		CacheManager.getCacheRepository().addToCache(userid+"_USERSITES", userSites, tableNames);
    	}     
    	return userSites;
    }

    public static HashMap getImpactHash() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add( "ImpactDefinition" );
        HashMap impactMap = (HashMap)CacheManager.getCacheRepository().getFromCache( "IMPACT_NAMES_ALL", tableNames, true );
        if( impactMap == null ) {
             SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ImpactDefinition"));
             sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));
             sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
             // Deleted impacts are left out; the map goes from IMPACTID to NAME and is shared
             // through the cache by all callers.
             sql.setCriteria( new Criteria( Column.getColumn("ImpactDefinition", "ISDELETED"), Boolean.valueOf(false), 0  ));
             DataObject dataObject = DataAccessUtil.getInstance().get(sql);
             Iterator iter = dataObject.getRows( "ImpactDefinition" );
             impactMap = new HashMap();
             while( iter.hasNext() ) {
                 Row row = (Row)iter.next();
                 impactMap.put(row.get("IMPACTID"), row.get("NAME"));

             }
             CacheManager.getCacheRepository().addToCache( "IMPACT_NAMES_ALL", impactMap, tableNames );
        }
        return impactMap;
    }
    public Hashtable<Long, String> getAssociatedRolesForUser(Long userID) throws Exception{    	
    	logger.entering("AssociateRoleAction", "getAssociatedRolesForUser", userID);
        logger.log(Level.FINE, "aCCOUNTTTTTTTTTTT : "+userID);
        Hashtable<Long, String> roles = new Hashtable<Long, String>();
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[]{"ROLE_ID"},1);
        sq.addJoin(join);
       
		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1,
				referencedTableColumns1, 1);
		sq.addJoin(join1);

        String[] baseTableColumns2={"ACCOUNT_ID"};
        String[] referencedTableColumns2={"ACCOUNT_ID"};
        Join join2 = new Join("SDAuthorizedRole","AaaAccount",baseTableColumns2,referencedTableColumns2,1);
        sq.addJoin(join2);
       
        String[] baseTableColumns3={"LOGIN_ID"};
        String[] referencedTableColumns3={"LOGIN_ID"};
        Join join3 = new Join("AaaAccount","AaaLogin",baseTableColumns3,referencedTableColumns3,1);
        sq.addJoin(join3);
        
        // Roles are narrowed to this user, the current AAA service, the AaaRoleToCategory
        // condition and names other than SDApprovePO.
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),userID,0);
        //Only roles of the current AAA service are considered
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"),serviceID,0);
        crit = crit.and(serviceIDCrit);
		Criteria criteria = new Criteria(
				Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null,
				0);
		crit = crit.and(criteria);
        
        criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprovePO", 1);
        crit = crit.and(criteria);
       sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole","NAME"));
        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "SelectQuery return object is {0}",userRoles);
        Iterator it = userRoles.getRows("AaaRole");

        // If no role named SDAdmin exists, sdAdminRoleID stays null and the put of a SDSiteAdmin
        // row throws NullPointerException, because Hashtable rejects null keys.
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDAdmin",0);
        DataObject dObject = DataAccessUtil.getInstance().get("AaaRole", roleCrit);
        Long sdAdminRoleID = null;
        if(dObject.containsTable("AaaRole")){
        	sdAdminRoleID = (Long) dObject.getFirstRow("AaaRole").get("ROLE_ID");  
        }
        while(it.hasNext()){
            Row row = (Row)it.next();
            String roleName = (String)row.get("NAME");
            
            //In asset builds a site admin is reported as SDAdmin
			if(ServiceDeskUtil.getInstance().isAssetBuild() && roleName.equals("SDSiteAdmin")) {
				// Every SDSiteAdmin row is stored under the SDAdmin role ID, so several such rows
				// collapse into one entry.
				roles.put(sdAdminRoleID, "SDAdmin");
				continue;
			}
			
            // Rows named "Restrict site access" are dropped from the returned map.
            if(roleName.equals("Restrict site access")){
            	continue;
            }
            roles.put((Long)row.get("ROLE_ID"),roleName);
        }
        logger.exiting("AssociateRoleAction", "getAssociatedRolesForUser", roles);
        return roles; 
    }
    
	public String validateAdditionalPickListValue(String tableName, String columnName, String value, String columnAlias) throws Exception{
		// "-" stands for no value and returns null before any lookup.
		if("-".equals(value)) { // No I18N
			return null;
		}
		Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0);
		cri = cri.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
		cri = cri.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), Boolean.valueOf(false), 0));

		DataObject dObject = DataAccessUtil.getInstance().get("UDF_PickListValues", cri);
		boolean isAvailable = false;
		
		if(dObject.containsTable("UDF_PickListValues")) {
			Row row = null;
			for (Iterator it = dObject.getRows("UDF_PickListValues"); it.hasNext();) {
				row = (Row)it.next();
				String pickValue = (String)row.get("VALUE");
				// Matching ignores case but returns the stored spelling, e.g. input "high" against
				// stored "High" returns "High".
				if(pickValue.equalsIgnoreCase(value)){
					return pickValue;
				}
			}
		}
		// A null value with no match returns null; a non-null value with no match fails with the
		// column alias in the message.
		if(value != null) {
			throw new Exception("Value '"+value+"' is not found for the column "+columnAlias);
		}
		return null;
	}
	
	public HashMap getDeptSiteList(Criteria crt)
        throws Exception
    {
        DataObject userDO = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getDepartmentSiteSelectQuery(crt));
        HashMap hash = new HashMap();
        if(userDO.containsTable("DepartmentDefinition"))
        {
            for(Iterator userRows = userDO.getRows("DepartmentDefinition"); userRows.hasNext();)
            {
                Row userRow = (Row)userRows.next();
                String dept = (String)userRow.get("DEPTNAME");
                if(userRow.get("SITEID") != null)
                {
                    Row siteRow = userDO.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userRow.get("SITEID"), 0));
                    // Departments with a site are labelled with the site name appended, e.g. "IT"
                    // at site "North" becomes "IT, North"; those without keep the plain name.
                    dept = (new StringBuilder()).append(dept).append(", ").append(siteRow.get("NAME").toString()).toString();
                }
                // Keys are DEPTID, so a duplicate ID keeps the last label seen.
                hash.put(userRow.get("DEPTID"), dept);
            }

        }
        return hash;
    }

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
			if (loggedUserID != null && loggedUserID != -1) {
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

	public void setReOpenAgingConf(String reopenAge) throws Exception {
          
            Criteria critgAReOpen1 = null;
            Criteria critgAReOpen2 = null;
            Criteria criteriagAReOpen = null;
            
            Column columngAReOpen1 = Column.getColumn("GlobalConfig", "CATEGORY");
            Column columngAReOpen2 = Column.getColumn("GlobalConfig", "PARAMETER");
            
            critgAReOpen1 = new Criteria(columngAReOpen1, "ReOpenConfiguration", 0);
            critgAReOpen2 = new Criteria(columngAReOpen2, "ReOpenDays", 0);
            criteriagAReOpen = critgAReOpen1.and(critgAReOpen2);
            
            DataObject servergAReOpenDO = DataAccessUtil.getInstance().get("GlobalConfig", criteriagAReOpen);
            logger.log(Level.FINE, "servergReOpenDO  of setReOpenAgingConf : {0}", servergAReOpenDO);
            // A null age leaves the stored setting untouched. The text is stored as given, with no
            // check that it is a number.
            if (reopenAge != null) {
                 if (servergAReOpenDO.isEmpty()) {
                  Row namegAReOpenRow = new Row("GlobalConfig");
                  namegAReOpenRow.set("CATEGORY", "ReOpenConfiguration");
                  namegAReOpenRow.set("PARAMETER", "ReOpenDays");
                  namegAReOpenRow.set("PARAMVALUE", reopenAge);
                                    
                  servergAReOpenDO.addRow(namegAReOpenRow);
                  ResourcesUtil.getInstance().add(servergAReOpenDO);
                                    
              } else {
                  servergAReOpenDO.set("GlobalConfig", "PARAMVALUE", reopenAge);
                  ResourcesUtil.getInstance().update(servergAReOpenDO);
              }
            }
    }

	public DataObject getUserFromLRUCache(Object userID) {
		DataObject userDo = null;
		HashMap mspThreadLocal = null;
		if(isMSPOrSCP()){
			// The caller's MSP thread-local is saved here so the finally block can restore it
			// after it is cleared for the cache build.
			mspThreadLocal = MSPThreadLocal.get();
		}
		try {
			Object object = CacheUtil.getFromLRUCache("USER_DO", userID);
			if (object != null) {
				// Callers get a clone, so changes they make never reach the shared cached copy.
				return (DataObject) ((DataObject) object).clone();
			}
			logger.log(Level.INFO, "Building LRU Cache with threadlocal set as null");
			if(isMSPOrSCP()){
				// Cleared so the cached user DataObject is built without the current thread's MSP
				// context. Every later caller, whatever its context, reads this same entry.
				MSPThreadLocal.set(null);
			}
			SelectQuery sqi = getUserGroupsFilterQuery(userID);
			Criteria c = new Criteria(Column.getColumn("AaaUser","USER_ID"), userID, 0);
			sqi.setCriteria(c);
			userDo = MDHSettings.getInstance().getAllHelpdeskData(sqi);
			ArrayList<String> tableNames = new ArrayList();
			tableNames.add("AaaUser");
			tableNames.add("UserDepartment");
			tableNames.add("SDUser");
			tableNames.add("PortalUsers");
			tableNames.add("PortalTechnicians");
			tableNames.add("AaaContactInfo");
			tableNames.add("SDOrganization");
			tableNames.add("DepartmentDefinition");
			tableNames.add("PortalDepartments");
			tableNames.add("AaaUserContactInfo");
			tableNames.add("SDUserProfile");
			// The entry is registered against the tables the query reads. Keep this list in step
			// with the joins in getUserGroupsFilterQuery.
			CacheUtil.addToLRUCache("USER_DO", userID, userDo, tableNames);
			return (DataObject) userDo.clone();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINE, "Unable to add usersDo into cache");
			// Any failure, including a query error, yields null rather than an exception.
			return null;
		}finally{
			if(isMSPOrSCP()){
				// Runs on a cache hit, a successful build and an exception alike, so the caller
				// never leaves with the thread-local still cleared.
				MSPThreadLocal.set(mspThreadLocal);
			}
		}
	}

	public SelectQuery getUserGroupsFilterQuery() {

		return getUserGroupsFilterQuery(null);
	}

	public SelectQuery getUserGroupsFilterQuery(Object userID ) {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
		String[] join01 = { "USER_ID" };  
		String[] join02 = { "USER_ID" }; 
		Join join0 = new Join("AaaUser", "AaaUserContactInfo", join01, join02, 1);
		sqi.addJoin(join0);
		String[] join22 = { "USERID" };
		String[] join11 = { "USER_ID" };
		Join join2 = new Join("AaaUser", "SDUser", join11, join22, 1);
		sqi.addJoin(join2);
		sqi.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
		sqi.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));
		String[] join12 = { "USERID" };
		Join join1 = new Join("SDUser", "UserDepartment", join22, join12, 1);

		sqi.addJoin(join1);

		// join AaaUserContactInfo-->AaaContactInfo

		String[] join31 = { "CONTACTINFO_ID" };
		String[] join32 = { "CONTACTINFO_ID" };
		Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", join31, join32, 1);
		sqi.addJoin(join3);

		// join UserDepartment-->DepartmentDefinition

		String[] join51 = { "DEPTID"  };
		String[] join52 = { "DEPTID"  };
		Join join5 = new Join("UserDepartment", "DepartmentDefinition", join51, join52, 1);
		sqi.addJoin(join5);

		// join DepartmentDefinition-->SiteDefinition

		String[] join61 = { "SITEID"  };

		String[] join62 = { "ORG_ID" };

		// SiteDefinition is joined SITEID to SITEID, and SDOrganization is joined SITEID to
		// ORG_ID.
		Join join65 = new Join("DepartmentDefinition", "SiteDefinition", join61, join61, 1);
		sqi.addJoin(join65);
		
		// join SiteDefinition-->SDOrganization
          Join join64 = new Join("SiteDefinition", "SDOrganization", join61, join62, 1);
                sqi.addJoin(join64);
                
                sqi.addJoin(new Join("DepartmentDefinition","PortalDepartments",new String[]{"DEPTID"},new String[]{"DEPTID"},1));
                
                String[] joinCol71 = { "USER_ID" };
                Join profileJoin = new Join("SDUser", "SDUserProfile", new String[]{"USERID"} , new String[]{"USERID"} , 1);
                sqi.addJoin(profileJoin);
                
                try {
                      // If the helpdesk criteria or the MSP join cannot be added, the failure is
                      // only logged and the query is returned without them.
                      sqi.setCriteria(MDHSettings.getInstance().getUserCriteria("AaaUser"));
                      getInstance();
                      if(isMSPOrSCP()){
                            // The requester account mapping is joined and selected only in MSP or
                            // SCP mode.
                            sqi.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                            sqi.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
                      }
                      
                } catch (Exception e) {
                      logger.log(Level.FINE, "Exception while fetching user details");
                }

		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sqi.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalDepartments", "*"));
		
                sqi.addSelectColumn(Column.getColumn("SDUserProfile", "*"));
		return sqi;
	}
        
      /**
       * return preference for the given key(prefname)
       */
      public String getUserPreference(HttpServletRequest request, String prefName) throws Exception {
            // The session must hold the account id as a Long under "accountID". Without it,
            // unboxing throws NullPointerException.
            Long accountID = (Long) request.getSession().getAttribute("accountID");
            return getUserPreference(accountID.longValue(), prefName);
      }
      
      public String getUserPreference(long accountId, String preferenceName) {
            String pref = null;
            try {
                  Hashtable userPrefHash = (Hashtable) CacheUtil.getFromLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId));
                  
                  if (userPrefHash == null) {
                        userPrefHash = getUserPreferenceValues(accountId);
                        CacheUtil.addToLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId), userPrefHash, null);
                  }
                  // In a non-default helpdesk, preferences are stored under the name plus "-" plus
                  // the helpdesk, so "listView" in helpdesk 3 becomes "listView-3". The cached
                  // table holds every helpdesk's entries for the account, so only the lookup key
                  // gets the suffix.
                  if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                        preferenceName = preferenceName + "-" + MDHThreadLocal.getHelpdesk();
                  }
                  Object prefObj = userPrefHash.get(preferenceName);
                  if (prefObj != null) {
                        pref = prefObj.toString();
                        if (userPrefNullValue.equals(pref)) {
                              pref = null;
                        }
                  }
            } catch (Exception e) {
                  // Any failure is logged, and the preference reads as null.
                  logger.log(Level.SEVERE, "Exception when getting user preference from LRU cache - preference name " + preferenceName, e);
            }
            return pref;
      }
      
      /**
       * Delete preference for the given value and prefname
       */
      public void removeUserPreference(String prefName, String value) {
            // A null value has nothing to match, so nothing is deleted.
            if(value == null) {
                  return;
            }
            try {
                  
                  if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                        prefName = prefName+ "-" +MDHThreadLocal.getHelpdesk();
                  }
                  Criteria c = new Criteria(new Column("ACUserPreference","PREFNAME"),prefName,0);
                  c = c.and(new Criteria(new Column("ACUserPreference","VALUE"),value,0));
                  // The criteria name no account, so matching rows of every account are deleted.
                  // The cache sweep below likewise visits every cached account.
                  DataAccessUtil.getInstance().delete(c);
                  logger.log(Level.FINE, "Deleting user preference with criteria :"+c);
                  LinkedHashMap map = CacheUtil.getLRUCacheAsLinkedHashMap("ACUSERPREF_LRU");
                  if( map != null)
                  {
                        Iterator itr = map.entrySet().iterator();
                        while(itr.hasNext())
                        {
                              Map.Entry entry = (Map.Entry) itr.next();
                              Hashtable cachedPref = (Hashtable) entry.getValue();
                              Object currValue = cachedPref.get(prefName);
                              
                              // Long values are turned into text so they can be compared with the
                              // given string.
                              if(currValue instanceof Long){
                                    currValue = String.valueOf(currValue);//Long values are compared as strings
                              }
                              // The match ignores case. A cached value that is neither String nor
                              // Long fails the cast, and the exception ends the sweep.
                              if(value.equalsIgnoreCase((String)currValue)){
                                    cachedPref.remove(prefName);
                              }
                        }
                  }
            } catch (Exception ex) {
                  ex.printStackTrace();
            }
      }
      
      public void setUserPreference(HttpServletRequest request, String prefName, Object value) throws Exception {
            Long accountID = (Long) request.getSession().getAttribute("accountID");
            setUserPreference(accountID.longValue(), prefName, value);
      }
      
      public void setUserPreference(long accountId, String preferenceName, Object value) throws Exception {
            if (value == null) {
                  value = userPrefNullValue;
            }
            if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                  preferenceName = preferenceName + "-" + MDHThreadLocal.getHelpdesk();
            }
            logger.log(Level.FINE, "PREFFF VALUE " + preferenceName + " - " + value + " - "+value.getClass().getName());
            // The value is persisted first. The cache is touched only after the write returns, so
            // a failed write leaves the cache as it was.
            UserPersonalizationAPI.setUserPreference(preferenceName, accountId, value.toString());
            Hashtable userPrefHash = (Hashtable) CacheUtil.getFromLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId));
            if (userPrefHash == null) {
                  // On a cache miss the table is loaded from the database, which already holds the
                  // value just written.
                  userPrefHash = getUserPreferenceValues(accountId);
            }
            // The object itself is cached, not its text, while the database holds
            // value.toString().
            userPrefHash.put(preferenceName, value);
            CacheUtil.addToLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId), userPrefHash, null);
      }
      
      private Hashtable getUserPreferenceValues(long accountId) throws Exception {
            Hashtable prefHash = new Hashtable();
            Criteria cri = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), Long.valueOf(accountId), 0);
            DataObject prefDO = DataAccessUtil.getInstance().get("ACUserPreference", cri);
            // An account with no rows yields an empty table. getUserPreference still caches it, so
            // later lookups skip the database.
            if (prefDO.containsTable("ACUserPreference")) {
                  Iterator itr = prefDO.getRows("ACUserPreference");
                  while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Object valueObj = row.get("VALUE");
                        // Hashtable.put throws on a null value, so a null column value is kept as
                        // the sentinel.
                        if (valueObj == null) {
                              valueObj = userPrefNullValue;
                        }
                        prefHash.put(row.get("PREFNAME"), valueObj);
                  }
            }
            logger.log(Level.FINE, "Getting acuserpreference from DB for account " + accountId);
            return prefHash;
      }

	public DataObject getNotifyTypeDefDO() throws Exception{
		// The cached DataObject is returned as is, not cloned, so all callers share one instance.
		DataObject notifyTypeDefDO = (DataObject)CacheUtil.getFromCache("NOTIFYTYPEDEF_DO");
		if(notifyTypeDefDO == null) {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("NotifyTypeDef"));
			sqi.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPEID"));
			sqi.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME"));
			notifyTypeDefDO = DataAccessUtil.getInstance().get(sqi);
			ArrayList tableList = new ArrayList(1);
			tableList.add("NotifyTypeDef");
			CacheUtil.addToCache("NOTIFYTYPEDEF_DO", notifyTypeDefDO , tableList);
		}
		return notifyTypeDefDO;
	}
	
	  public String getStopTimer() throws Exception {
	        // Cached as the text "true" or "false". A missing row, or any stored value other than
	        // "true" in any case, gives "false".
	        String stopTimer = (String)CacheUtil.getFromCache("STOP_TIMER_FOR_PENDING_APPROVAL");
	        if(stopTimer == null){
	      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
	      Criteria stopTimerCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "StopTimer", 0);
	      requestFeaturesCr = requestFeaturesCr.and(stopTimerCr);

	      DataObject globalConfigDO =  getGlobalConfigCache();
	      String tempStopTimer = null;
	      // The lookup must use the same category and parameter pair that setStopTimer writes.
	      Object objStopTimer = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
	      if(objStopTimer != null) {
	      	tempStopTimer = objStopTimer.toString();
	      }
	      if("true".equalsIgnoreCase(tempStopTimer)) {
	    	  stopTimer = "true";
	      }
	      else {
	    	  stopTimer = "false";
	      }
	      
	         List tableNames = new ArrayList();
	     	 tableNames.add("GlobalConfig");
	     	 CacheUtil.addToCache("STOP_TIMER_FOR_PENDING_APPROVAL", stopTimer, tableNames);
	        }
	        return stopTimer;
	  }
	  
	  public Long getStopTimerStatus() throws Exception {
		  Long stopTimerStatus = (Long) CacheUtil.getFromCache("STOP_TIMER_STATUS_FOR_PENDING_APPROVAL");
	        if(stopTimerStatus == null){
	      // This setting lives under category "StopTimer", while the StopTimer flag itself lives
	      // under "RequestFeatures".
	      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "StopTimer", 0);
	      Criteria stopTimerCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "StopTimerStatus", 0);
	      requestFeaturesCr = requestFeaturesCr.and(stopTimerCr);

	      DataObject globalConfigDO =  getGlobalConfigCache();
	      Object objStopTimer = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
	      if(objStopTimer != null) {
	    	  // A missing row leaves the status null. A stored value that is not a whole number
	    	  // throws NumberFormatException.
	    	  stopTimerStatus = Long.parseLong(objStopTimer.toString());
	      }
	      
	         List tableNames = new ArrayList();
	     	 tableNames.add("GlobalConfig");
	     	 CacheUtil.addToCache("STOP_TIMER_STATUS_FOR_PENDING_APPROVAL", stopTimerStatus, tableNames);
	        }
	        return stopTimerStatus;
	  }
	  
	  public void setStopTimer(String stopTimer) throws Exception {

		  Criteria requestFeaturesCr = null;
		  Criteria stopTimerCr = null;
		  Criteria stopTimerFinalCr = null;

		  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
		  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

		  requestFeaturesCr = new Criteria(columnCategory, "RequestFeatures", 0);
		  stopTimerCr = new Criteria(columnParameter, "StopTimer", 0);

		  stopTimerFinalCr = requestFeaturesCr.and(stopTimerCr);

		  DataObject serverStopTimerDO = DataAccessUtil.getInstance().get("GlobalConfig", stopTimerFinalCr);
		  logger.log(Level.FINE, "serverStopTimerDO  of setStopTimer : {0}", serverStopTimerDO);
		  // A null argument leaves the stored row as it is.
		  if (stopTimer != null) {

			  // Only an exact lowercase "true" is kept. "TRUE" is stored as "false", even though
			  // getStopTimer reads case-insensitively.
			  if(stopTimer.equals("true")) {
					stopTimer = "true";
				}
				else {
					stopTimer = "false";
				}

			  // With no row yet, one is inserted. Otherwise PARAMVALUE of the matched row is
			  // overwritten.
			  if (serverStopTimerDO.isEmpty()) {
				  Row nameStopTimerRow = new Row("GlobalConfig");
				  nameStopTimerRow.set("CATEGORY", "RequestFeatures");
				  nameStopTimerRow.set("PARAMETER", "StopTimer");
				  nameStopTimerRow.set("PARAMVALUE", stopTimer);

				  serverStopTimerDO.addRow(nameStopTimerRow);
				  ResourcesUtil.getInstance().add(serverStopTimerDO);

			  } else {
				  serverStopTimerDO.set("GlobalConfig", "PARAMVALUE", stopTimer);
				  ResourcesUtil.getInstance().update(serverStopTimerDO);
			  }
		  }
	  }
	  
	  public void setStopTimerStatus(Long stopTimerStatus) throws Exception {

		  Criteria requestFeaturesCr = null;
		  Criteria stopTimerCr = null;
		  Criteria stopTimerFinalCr = null;

		  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
		  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

		  requestFeaturesCr = new Criteria(columnCategory, "StopTimer", 0);
		  stopTimerCr = new Criteria(columnParameter, "StopTimerStatus", 0);

		  stopTimerFinalCr = requestFeaturesCr.and(stopTimerCr);

		  DataObject serverStopTimerDO = DataAccessUtil.getInstance().get("GlobalConfig", stopTimerFinalCr);
		  logger.log(Level.FINE, "serverStopTimerDO  of setStopTimer : {0}", serverStopTimerDO);
		  // A null status leaves the stored row as it is. Otherwise the Long is written into
		  // PARAMVALUE.
		  if (stopTimerStatus != null) {

			  if (serverStopTimerDO.isEmpty()) {
				  Row nameStopTimerRow = new Row("GlobalConfig");
				  nameStopTimerRow.set("CATEGORY", "StopTimer");
				  nameStopTimerRow.set("PARAMETER", "StopTimerStatus");
				  nameStopTimerRow.set("PARAMVALUE", stopTimerStatus);

				  serverStopTimerDO.addRow(nameStopTimerRow);
				  ResourcesUtil.getInstance().add(serverStopTimerDO);

			  } else {
				  serverStopTimerDO.set("GlobalConfig", "PARAMVALUE", stopTimerStatus);
				  ResourcesUtil.getInstance().update(serverStopTimerDO);
			  }
		  }
	  }
	  
	  public void setShowApprovalTab(String showApprovalTab) throws Exception {

			  Criteria requestFeaturesCr = null;
			  Criteria showApprovalCr = null;
			  Criteria showApprovalFinalCr = null;

			  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
			  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

			  requestFeaturesCr = new Criteria(columnCategory, "RequestFeatures", 0);
			  showApprovalCr = new Criteria(columnParameter, "ShowApprovalTab", 0);

			  showApprovalFinalCr = requestFeaturesCr.and(showApprovalCr);

			  DataObject showApprovalDo = DataAccessUtil.getInstance().get("GlobalConfig", showApprovalFinalCr);
			  logger.log(Level.FINE, "showApprovalDO  of setShowApproval : {0}", showApprovalDo);
			  if (showApprovalTab != null) {
				  // Any value other than an exact lowercase "true" is stored as "false".
				  if(!showApprovalTab.equals("true")) {
					  showApprovalTab = "false";
					}

				  if (showApprovalDo.isEmpty()) {
					  Row nameStopTimerRow = new Row("GlobalConfig");
					  nameStopTimerRow.set("CATEGORY", "RequestFeatures");
					  nameStopTimerRow.set("PARAMETER", "ShowApprovalTab");
					  nameStopTimerRow.set("PARAMVALUE", showApprovalTab);

					  showApprovalDo.addRow(nameStopTimerRow);
					  ResourcesUtil.getInstance().add(showApprovalDo);

				  } else {
					  showApprovalDo.set("GlobalConfig", "PARAMVALUE", showApprovalTab);
					  ResourcesUtil.getInstance().update(showApprovalDo);
				  }
			  }
		  }
	  
	  public String getShowApprovalTab() throws Exception {
		  String showApprovalTab = (String)CacheUtil.getFromCache("SHOW_APPROVAL_TAB_TO_REQUESTER");
		  if(showApprovalTab == null){
		      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
		      Criteria showApprovalCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowApprovalTab", 0);
		      requestFeaturesCr = requestFeaturesCr.and(showApprovalCr);

		      DataObject globalConfigDO =  getGlobalConfigCache();
		      String tempShowApprovalTab = null;
		      Object objShowApprovalTab = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
		      if(objShowApprovalTab != null) {
		    	  tempShowApprovalTab = objShowApprovalTab.toString();
		      }
		      // Read case-insensitively. A missing row gives "false".
		      if("true".equalsIgnoreCase(tempShowApprovalTab)) {
		    	  showApprovalTab = "true";
		      }
		      else {
		    	  showApprovalTab = "false";
		      }
		      
		    List tableNames = new ArrayList();
		     tableNames.add("GlobalConfig");
		     CacheUtil.addToCache("SHOW_APPROVAL_TAB_TO_REQUESTER", showApprovalTab, tableNames);
		  }
		  return showApprovalTab;
	  }

    public String getWeekStartDay() throws Exception
    {
        Object weekStartDay = CacheUtil.getFromCache("CONFIGURED_WEEK_START_DAY");
        if(weekStartDay == null)
        {
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONFIGURED_WEEK_START_DAY",0);
                c1 = c1.and( new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WEEK_START_DAY",0));
            DataObject dob = getGlobalConfigCache();
            weekStartDay = dob.getValue("GlobalConfig","PARAMVALUE", c1);
            // When no week start day is configured, "1" is used and cached like a configured
            // value.
            if(weekStartDay == null)
            {
                    weekStartDay = "1";
            }
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            // The value is cached as a String, so later hits and misses return the same type.
            CacheUtil.addToCache("CONFIGURED_WEEK_START_DAY",weekStartDay.toString(),tableNames);
        }
            return weekStartDay.toString();
    }

        /**
         * Method to get request Site details.
         * @param siteID as Long value
         * @return site details as DataObject.
         * @exception Exception if occured
         */
        public DataObject  getSiteDetails(Long siteID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),siteID,0);

                Table tb = Table.getTable("SiteDefinition");
                SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

                String[] baseTableColumns2 = {"REGIONID"};
                String[] referencedTableColumns2 = {"REGIONID"};
                Join join2 = new Join("SiteDefinition", "RegionDefinition", baseTableColumns2, referencedTableColumns2, 1);
                sqImpl.addJoin(join2);

                String[] baseTableColumns3 = {"SITEID"};
                String[] referencedTableColumns3 = {"ORG_ID"};
                // The site id is matched against SDOrganization.ORG_ID, so the siteID passed in is
                // filtered as an organization id.
                Join join3 = new Join("SiteDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3, 2);
                sqImpl.addJoin(join3);

                Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                sqImpl.addJoin(j1);

                Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                sqImpl.addJoin(j2);

                Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                sqImpl.addJoin(j3);

                Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 1);
                sqImpl.addJoin(j4);

                // Account columns are selected only under an MSP license, so callers must not
                // expect AccountDefinition rows otherwise.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    Join j5 = new Join("SDOrganization", "AccountDefinition", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, 1);
                    sqImpl.addJoin(j5);

                    Join j6 = new Join("SDOrganization", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1);
                    sqImpl.addJoin(j6);

                    sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
                    sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
                }

                sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
                sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
                sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "*"));

                sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

                sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
                sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));

                sqImpl.setCriteria(criteria);

                DataObject depDO =  DataAccessUtil.getInstance().get(sqImpl);

            // The exception is raised only when the result is empty and has no SDOrganization
            // table. Otherwise the DataObject is returned as it is.
            if (depDO.isEmpty() && !depDO.containsTable("SDOrganization"))
            {
                    ServiceDeskException sde = new ServiceDeskException("Site does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
            logger.exiting("SiteDefAction", "getSiteDetails", depDO);
            return depDO;
        }

    public void pushRecentItemsToDB() throws Exception
    {
            logger.log(Level.FINE,"Entering pushRecentItemsToDB");

            // loop thru all map entries that have been marked for removal
        // and remove them from the master map
        Iterator itr = userRecentItems.entrySet().iterator();
        // Removing from the map while iterating its entry set works because ConcurrentHashMap
        // iterators are weakly consistent and never throw ConcurrentModificationException.
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
                    if(ri.isMarkedForRemoval())
                    {
                logger.log(Level.FINE,"Inside pushRecentItemsToDB and isMarkedForRemoval is true");
                        userRecentItems.remove(userID);
                    }
        }
            // loop thru the list of maps
            // check if the map is dirty
            // if the map is dirty then push all recent items data from the map to the database
        ArrayList<Long> userList = new ArrayList<>();

        itr = userRecentItems.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
            logger.log(Level.FINE,"Inside pushRecentItemsToDB and ri.isDirtyMap is {0}", ri.isDirtyMap());
                    if(!ri.isDirtyMap())
                    {
                // Clean maps are left alone, and each skipped run is counted on the RecentItems
                // instance.
                ri.incrementSkippedSchedules();
                continue;
            }
            userList.add(userID);
        }
        // All stored rows of every dirty user are deleted in one transaction. Their current items
        // are then re-inserted, so the table mirrors the in-memory maps instead of accumulating
        // duplicates.
        if(userList.size() > 0)
        {
                try
                {
                    Criteria deleteCriteria = new Criteria(Column.getColumn("RecentItems", "USERID"),userList.toArray(), 8);
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                }
            itr = userRecentItems.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry pairs = (Map.Entry)itr.next();
            Long userID = (Long) pairs.getKey();
            RecentItems ri = (RecentItems) pairs.getValue();
            logger.log(Level.FINE,"Inside pushRecentItemsToDB and ri.isDirtyMap is {0}", ri.isDirtyMap());
                    Vector vector = new Vector();
                    Map map = (Map) ri.getRIMap();
                    if(!ri.isDirtyMap())
                    {
                        continue;
                    }
           // go for a normal push
                    ri.setLock(true);
                    Iterator iterator = map.entrySet().iterator();
                    while(iterator.hasNext())
                    {
                    Map.Entry userRIPairs = (Map.Entry)iterator.next();
                    vector.add(userRIPairs.getValue());
                    }
                ri.setLock(false);
                    // The map is marked clean before any row is written. If an insert below fails,
                    // that item is not retried until the user's map becomes dirty again.
                    ri.setMapasDirty(false);
                    String tableName = null;
                    String colName = null;
                    String itemColName = null;
            logger.log(Level.FINE,"in pushRecentItemsToDB and vector is "+vector);
                    if( vector.size() > 0 )
                    {
                        for( int i = 0; i < vector.size(); i++ )
                        {
                            DataObject riDO = ResourcesUtil.getInstance().constructDataObject();
                            HashMap riDataMap = (HashMap) vector.get(i);
                    logger.log(Level.FINE,"riDataMap is "+riDataMap);
                    String itemUrl = (String)riDataMap.get("RECENTITEMS_URL");
                    String itemDisplayStr = (String)riDataMap.get("RECENTITEMS_TITLE");
                            String module = (String)riDataMap.get("RECENTITEMS_MODULE");
                            String detailID = (String)riDataMap.get("RECENTITEMS_DETAILID");
                    String helpdeskID = (String)riDataMap.get("RECENTITEMS_HELPDESKID");

                    Row riRow= new Row("RecentItems");
                    riRow.set("URL", itemUrl);
                    riRow.set("DISPLAYSTR", itemDisplayStr);
                    riRow.set("USERID", userID);
                    // Each item gets the push time rather than its original access time, so after
                    // a reload every item of one user carries nearly the same DATE.
                    riRow.set("DATE", new Long(System.currentTimeMillis()));
                    riRow.set("MODULENAME", module);
                    // new Long(String) throws NumberFormatException on a null or non-numeric id.
                    // This is outside the inner try, so it ends the whole push instead of skipping
                    // one item.
                    riRow.set("DETAILID", new Long(detailID));
                    riRow.set("HELPDESKID", new Long(helpdeskID));

                            riDO.addRow(riRow);
                            // Each row gets its own transaction, so one failing insert is rolled
                            // back alone and the remaining items are still written.
                            try
                            {
                                    ResourcesUtil.getInstance().getUserTransaction().begin();
                                    ResourcesUtil.getInstance().add(riDO);
                                    ResourcesUtil.getInstance().getUserTransaction().commit();
                            }
                            catch( Exception ex )
                            {
                    logger.log(Level.INFO,"Exception occured while pushing recentitems data to database "+ex);
                                    ex.printStackTrace();
                                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                            }
                        }
        }
    }
        logger.log(Level.FINE,"Exiting pushRecentItemsToDB");
    }

    private void getRecentItemsFromDB( Long userID, Criteria crit, Vector riVector ) throws Exception
    {
        Criteria criteria = crit;
        DataObject riDO = null;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
        sq.addSelectColumn(Column.getColumn("RecentItems", "*"));

        Criteria user_crit = new Criteria(Column.getColumn("RecentItems","USERID"), userID, 0);
        if(criteria != null)
        {
                criteria = user_crit.and(criteria);
        }
        else
        {
                criteria = user_crit;
        }
        sq.setCriteria(criteria);
        // Ascending ITEMID with a range of 10 fetches at most ten rows. Inserting each at index 0
        // below reverses them, so riVector ends with the highest ITEMID first.
        sq.addSortColumn(new SortColumn(Column.getColumn("RecentItems","ITEMID"), true));
        sq.setRange(new Range(1,10));
            riDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE," riDO "+riDO);
        if( riDO != null && !riDO.isEmpty() )
        {
                        RecentItems ri = null;
                    // The in-memory cache is rebuilt only for technicians. The same check guards
                    // every use of ri below, so ri is never dereferenced when it is null.
                    if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                    {
                        ri = new RecentItems();
                    }
            Iterator itRecI = riDO.getRows("RecentItems");
            int count = 1;
            while(itRecI.hasNext()  && ( count <= 10 ) )
            {
                Row rowRecI = (Row)itRecI.next();

                String itemUrl = (String)rowRecI.get("URL");
                String itemStrh = (String)rowRecI.get("DISPLAYSTR");
                        // Titles are trimmed to 500 characters before they reach the display map.
                        String itemStr = StringUtil.getInstance().getTrimmedString( itemStrh, 500 );

                        String module = (String)rowRecI.get("MODULENAME");
                String detailID = (Long) rowRecI.get("DETAILID" ) + "";
                        String helpdeskID = (Long) rowRecI.get("HELPDESKID") + "";
                        HashMap riDataMap = new HashMap( 5 );
                riDataMap.put("RECENTITEMS_MODULE", module );
                riDataMap.put("RECENTITEMS_URL", itemUrl );
                riDataMap.put("RECENTITEMS_TITLE", itemStr );
                riDataMap.put("RECENTITEMS_DETAILID", detailID );
                riDataMap.put("RECENTITEMS_HELPDESKID", helpdeskID );

                logger.log(Level.FINE,"Inside getRecentItemsFromDB and itemUrl is "+itemUrl);
                     if(riVector != null){
                         riVector.add(0,riDataMap);        // insert at the front to keep the recent items order
                     }

                        if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                        {
                            // The key is module + "_" + detailID. Loading the same module and
                            // detail twice keeps one entry, and the later row wins.
                            ri.getRIMap().put(module + "_" + detailID, riDataMap);
                        }
            }
                    if( "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
                    {
                        logger.log(Level.FINE,"Inside getRecentItemsFromDB and  riVector is "+riVector);
                        // This replaces any RecentItems already cached for this user, including a
                        // dirty one.
                        userRecentItems.put(userID, ri);
                    }
        }
    }

    public DataObject getQueueTechnicianCache() throws Exception
    {
        DataObject queueTechDO = (DataObject)CacheUtil.getFromCache("QUEUE_TECHNICIAN");
        // An empty cached result is treated like a miss and requeried each time.
        if(queueTechDO == null || queueTechDO.isEmpty())
        {
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
            // Under an MSP license, only queue members that are active portal users are kept.
            if(isMSPLicense())
            {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                subQuery.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
                subQuery.addSelectColumn(Column.getColumn("PortalTechnicians","USERID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0));
                DerivedColumn dc = new DerivedColumn("USERID",subQuery);
                Criteria blockedUserCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), dc, 8);
                crit = crit.and(blockedUserCrit);
            }
            queueTechDO = DataAccessUtil.getInstance().get("Queue_Technician", crit);

            List tableLst = new ArrayList(1);
            tableLst.add("Queue_Technician");
            tableLst.add("QueueDefinition");
            // The cache entry is registered against both queue tables.
            CacheUtil.addToCache("QUEUE_TECHNICIAN", queueTechDO, tableLst);
        }

        return queueTechDO;
    }

    public  ArrayList getGroupsForTechnician( Long techId) throws Exception
    {
        logger.log(Level.FINE, "Groups for technician invoked for tech id : {0}", techId);
        //Returns queue id's of all the queues in which the technician belongs to
        DataObject dobj = getQueueTechnicianCache();
        Criteria criteriaTemp = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),techId,0);
        // Filtering runs on the cached DataObject in memory. An unknown technician gives an empty
        // list, not null.
        Iterator iter = dobj.getRows("Queue_Technician", criteriaTemp);
        ArrayList al = new ArrayList();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long queueId = (Long)row.get("QUEUEID");
            al.add(queueId);
        }
        return  al;
    }

    public DataObject getTechnicianQueueDO(Long technicianID) throws Exception
    {
       SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join aaauserJoin =new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},2);
        sql.addJoin(aaauserJoin);
        Join sdUserToQueueTechnician =new Join("SDUser","Queue_Technician",new String[]{"USERID"},new String[]{"TECHNICIANID"},1);
        sql.addJoin(sdUserToQueueTechnician);
        Join queueTechnicianToDefinition =new Join("Queue_Technician","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"},1);
        sql.addJoin(queueTechnicianToDefinition);
        sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianID, 0));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
       DataObject dObject =  DataAccessUtil.getInstance().get(sql);
       return dObject;
    }

    public SelectQuery getAllAssociatedTechniciansQuery(Long userId, String module) throws Exception
    {
        boolean restrictedAccess = false;
        // The single-argument check is used for the logged-in user. Any other user is checked by
        // id.
        if (userId.equals(getUserId())) {
            restrictedAccess = isRestrictedAccess(module);
        }
        else {
            restrictedAccess = isRestrictedAccess(module, userId);
        }
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));

        // Unrestricted users match every non-deleted site. Restricted users match only their own
        // non-null site mappings.
        if (!restrictedAccess) {
            subQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),Boolean.valueOf(false),0));
        }
        else{
            subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
            subQuery.setCriteria((new Criteria(Column.getColumn("UserSiteMapping","USERID"),userId,0)).and( new Criteria(Column.getColumn("UserSiteMapping","SITEID"),null,1)));
        }
        if(isUserContainsRole("SDAdmin", userId)  ||
        getSDAllAccessTechnicians(null).containsKey(userId) ||
        isUserContainsRole("ViewRequestsNotInAnySite", userId))
        {
                Criteria subSiteCriteria = subQuery.getCriteria();
                // Site 0 is ORed in for admins, all-access technicians and holders of
                // ViewRequestsNotInAnySite. This is the same rule getAllUserSites applies.
                subSiteCriteria = subSiteCriteria.or(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), Long.valueOf(0L), 0));
                subQuery.setCriteria(subSiteCriteria);
        }
        // Restriction is recomputed for the request module and the logged-in user, not for userId.
        // The shape of the final query therefore depends on who is calling.
        restrictedAccess = isRestrictedAccess("SDP_REQUEST", ServiceDeskUtil.getInstance().getUserId());

        SelectQuery finalQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        if (restrictedAccess) {
            Join joinSDUser     = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            Join joinHDC     = new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, 2);
            Join joinSiteMapping = new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, 2);
            finalQuery.addJoin(joinSDUser);
            finalQuery.addJoin(joinHDC);
            finalQuery.addJoin(joinSiteMapping);

            // The site subquery built above is used only in this branch. Unrestricted callers get
            // every portal technician regardless of site.
            DerivedColumn column = new DerivedColumn("SITEID", subQuery);
            finalQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), column, 8));
            finalQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        }
        else {
            Join joinSDUser     = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
            Join joinHDC     = new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, 2);

            finalQuery.addJoin(joinSDUser);
            finalQuery.addJoin(joinHDC);
            finalQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        }

        return finalQuery;
    }

    public ArrayList getAllAssociatedTechnicians( Long userID, String module ) throws Exception
    {
        logger.log(Level.FINE,"********* getAllAssociatedTechnicians called for user {0} and module {1}",new Object[]{userID,module});
        // A null, zero or negative id falls back to the logged-in user.
        if( userID == null || userID <= 0 )
        {
            userID = getUserId();
        }
        Map techs = getAllTechnicians( userID, module );
        return getMapKeysAsList( techs );
    }

    public Map getAllTechnicians( Long userID, String module ) throws Exception
    {
        if( userID == null || userID <= 0 )
        {
            userID = getUserId();
        }
        Vector sites = getAllUserSites( userID, module);
        Map techs = null;
        // A null site list means no site filter, so every technician is returned.
        if( sites != null )
            techs = getTechniciansForSites( sites, false );
        else techs = getAllTechnician();
        return techs;
    }

    public Vector getAllUserSites(Long userId,String module) throws Exception
    {
        Vector siteVec = getSites( userId, module );
        logger.log(Level.FINE,"********** getSites1 >> site for user {0} are >> {1}",new Object[]{userId,siteVec});
        if( isUserContainsRole("SDAdmin", userId)  ||
        			getSDAllAccessTechnicians(null).containsKey(userId) ||
        			isUserContainsRole("ViewRequestsNotInAnySite", userId))
        {
                // Site 0 is added for the same three kinds of users as in
                // getAllAssociatedTechniciansQuery. getSites must not return null for them, or add
                // throws a NullPointerException.
                siteVec.add(new Long(0));
        }
        logger.log(Level.FINE,"********** getSites2 >> site for user {0} are >> {1}",new Object[]{userId,siteVec});
        return siteVec;
    }

    public ArrayList getMapKeysAsList( Map techsForSiteMap )
    {
        // Keys are converted with toString. A map of Long ids yields a list of strings in the
        // map's iteration order.
        ArrayList list = new ArrayList( techsForSiteMap.size() );
        Iterator iter = techsForSiteMap.keySet().iterator();
        while( iter.hasNext() )
        {
            Object key = iter.next();
            list.add( key.toString());
        }
        return list;
    }

      private Properties getProxyData() throws Exception {
        String confDir = SDDataManager.getInstance().getRootDir()+"conf";
        Properties proxyProp = null;
        FileInputStream fis = null;
        try {
            String proxyFileString = "proxy.properties";
            File proxyFile = new File(confDir, proxyFileString);
            // A missing proxy file, or any load error, makes this return null. METrack then
            // receives null proxy settings.
            if (proxyFile.exists()) {
                fis = new FileInputStream(proxyFile);
                proxyProp = new Properties();
                proxyProp.load(fis);
                if(fis!=null){
                fis.close();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading proxy properties", e);
        } finally {
            if (fis != null) {
                // Closing a FileInputStream that is already closed has no effect, so the second
                // close after a successful load is harmless.
                fis.close();
            }
        }
        return proxyProp;
    }

    public void startMETracker(){
        try{
            String confDir = SDDataManager.getInstance().getRootDir()+"conf";
            Properties proxyProp = getProxyData();
            boolean trackerEnabled = isMETrackerEnabled();
            logger.log(Level.INFO, "Going to start ME Tracker");
            logger.log(Level.FINE, "Proxy properties : {0}", proxyProp);
            String framework = "mickeylite";
            String formConfigXml = confDir + File.separator + "sdptrack.xml";
            String licenseDir = null;
            boolean loadQuery = true;
            // The tracker object is built even when tracking is disabled. Only the thread start
            // depends on the flag.
            METrack me = new METrack(confDir, SDDataManager.getInstance().getRootDir(), framework, formConfigXml, licenseDir, loadQuery, proxyProp);
            if(trackerEnabled){
                Thread metrack = new Thread(me);
                metrack.start();
                enableMETracker();
                logger.log(Level.FINE, "ME Tracker started");
            }
            else{
                disableMETracker();
            }
        }catch(Exception e){
           logger.log(Level.SEVERE, "Exception while starting ME tracker.", e);
        }
    }

    /*
     * The section covers ME Tracker control, configuration flags read from global settings,
     * site and language lookups, and string helpers for building JSON-like output.
     */
    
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

    public boolean isLoginNotificationEnabled(Long userID) throws Exception {
        boolean isEnabled = false;
        // In MSP or SCP mode an unapproved requester never gets the login mail, whatever the
        // notification settings say. That is why this check runs before the license branch.
        if (isMSPOrSCP() && isUnapprovedRequesterEnabled()) {
            Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0);
            crit = crit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 0));
            DataObject dobj = DataAccessUtil.getInstance().get("SDUser", crit);
            if (dobj.containsTable("SDUser")) {
                return false;
            }
        }
        if (isMSPLicense()) {
            // With an MSP license the setting is read per requester account. Otherwise the global
            // notification setting decides.
            Long accId = MSPFactory.getAccountUtil().getRequesterAccount(userID);
            if (MSPFactory.getMSPDeskUtil().isNotificationEnabled("RequesterLogin_E-Mail", accId)) {
                isEnabled = true;
            }
        } else {
            if (NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info")) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    public static String getUtilClassName(String utilClassName, String defaultClass) {
        String className = defaultClass;
        try {
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClassInstance", 0);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), utilClassName, 0));
            Row row = globalConfigDO.getRow("GlobalConfig", crit);
            if (row != null) {
                className = row.get("PARAMVALUE").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return className;
    }

    public static Object getUtilClassInstance(String utilClassName, String defaultClass) throws Exception {
        Object instance = null;
        // Returns null only when neither a GlobalConfig row nor defaultClass supplies a name.
        // Lookup and reflection exceptions propagate.
        String className = getUtilClassName(utilClassName, defaultClass);
        if (className != null) {
            // The configured class must have a public static no-argument getInstance. The method
            // is invoked with a null target, so an instance method fails here.
            Method getInstance = Class.forName(className).getMethod("getInstance", null);
            instance = getInstance.invoke(null, null);
        }
        return instance;
    }

    public boolean sendMail(HashMap userMap, DataObject dObj) throws Exception {
        return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap, dObj);
    }

    public boolean getShowCountConfigForListView() throws Exception {
        boolean showCount = false;
        DataObject globalConfigDO = getGlobalConfigCache();
        if (globalConfigDO != null) {
            Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PERFORMANCE", 0);
            Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_REQUEST_COUNT", 0));
            Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
            if (row != null) {
                String value = (String) row.get("PARAMVALUE");
                // The flag is false unless the row exists and its value is "true" in any case.
                if (value.equalsIgnoreCase("true")) {
                    showCount = true;
                }
            }
        }
        return showCount;
    }

    public boolean isIntelligentNotificationEnabled() throws Exception {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 0);
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IntelligentNotification", 0);
            Criteria criteria2 = criteria.and(criteria1);
            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // A missing table, a missing row or any value other than "false" (in any case) counts
            // as enabled, and so does an exception.
            if (!pmDO1.containsTable("GlobalConfig")) {
                return true;
            }
            Row row1 = pmDO1.getRow("GlobalConfig", criteria2);
            if (row1 == null) {
                return true;
            }
            String dbIntelligentNotifictaion = (String) row1.get("PARAMVALUE");
            if (!dbIntelligentNotifictaion.equalsIgnoreCase("false")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting isIntelligentNotificationEnabled from GlobalConfig is ", e);
        }
        return true;
    }

    /**
     * Method to fetch the floating menubar setting
     */
    public String getFloatTableHeaderStyle() throws Exception {
        DataObject dobj = getGlobalConfigCache();
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UIAction", 0);
        crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "FloatingMenubar", 0));
        // Returns the stored string as is, with no default applied.
        return (String) dobj.getValue("GlobalConfig", "PARAMVALUE", crit);
    }

    public String getServiceName() throws Exception {
        return MDHLicense.getInstance().getServiceName();
    }

    public Boolean isMigratedSetup() throws Exception {
        Boolean isMigratedSetup = false;
        DataObject globaConfigDO = getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", 0);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "OLD_BUILD_NO", 0);
        c1 = c1.and(c2);
        // Only the presence of an OLD_BUILD_NO row marks a migrated setup; its value is not used.
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);
        if (obj != null) {
            isMigratedSetup = true;
        }
        return isMigratedSetup;
    }

    /**
     * To identify whether the product is upgraded from earlier 9 version
     *
     * @return boolean ispre9Setup
     * @exception Exception
     */
    public boolean isPre9Setup() throws Exception {
        boolean ispre9Setup = false;
        List tableNames = new ArrayList();
        tableNames.add("UpgradeHistory");
        // The query result is cached under BASEBUILDNO, tied to UpgradeHistory, so the sorted read
        // runs only on a cache miss.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache("BASEBUILDNO", tableNames, true);
        if (dobj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
            SortColumn sortCln = new SortColumn(Column.getColumn("UpgradeHistory", "FROM"), true);
            sql.addSortColumn(sortCln);
            dobj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("BASEBUILDNO", dobj, tableNames);
        }
        if (!dobj.isEmpty()) {
            // The rows are sorted on FROM, so the first row is taken as the base build the product
            // was first installed on.
            Row baseBuildRow = dobj.getFirstRow("UpgradeHistory");
            // FROM is stored as a string and must parse as a long, otherwise a
            // NumberFormatException reaches the caller. For example "8600" gives true and "9100"
            // gives false.
            Long baseBuildNo = Long.parseLong((String) baseBuildRow.get("FROM"));
            if (baseBuildNo < 9000) {
                ispre9Setup = true;
            }
        }
        logger.log(Level.INFO, "isPre9Setup():: Is product base build is previous to 9.0? : " + ispre9Setup);
        return ispre9Setup;
    }

    /**
     * Whether the product's own remote control is to be used instead of Desktop Central's
     */
    public boolean isUseSDPRemoteControl() throws Exception {
        boolean isUseSDPRds = false;
        DataObject globalConfigDO = getGlobalConfigCache();
        if (globalConfigDO != null) {
            Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DESKTOPCENTRAL", 0);
            Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "USE_SDP_REMOTECONTROL", 0));
            Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
            if (row != null) {
                String value = (String) row.get("PARAMVALUE");
                // The flag is false unless the row exists and its value is "true" in any case.
                if (value.equalsIgnoreCase("true")) {
                    isUseSDPRds = true;
                }
            }
        }
        return isUseSDPRds;
    }

    public void populateStartupFailure(String failureMessage) {
        try {
            // The file name is appended directly, so the root directory string has to end with a
            // separator.
            String filepath = SDDataManager.getInstance().getRootDir() + "startupfailure.txt";
            File startFailure = new File(filepath);
            // The old file is removed first, so the file only ever holds the latest failure
            // message.
            if (startFailure.exists()) {
                startFailure.delete();
            }
            FileWriter startFailWrite = new FileWriter(startFailure);
            startFailWrite.write(failureMessage);
            startFailWrite.flush();
            startFailWrite.close();
        } catch (Exception e) {
            // A write failure is only logged, so reporting a startup failure never throws.
            logger.log(Level.INFO, "Exception occured while populating startupfailure.txt is", e);
        }
    }

    public JSONObject getWorkOrderUserIDs(Long workorderid) throws Exception {
        JSONObject jsonUserObj = new JSONObject();
        Object oboID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0);
        sql.setCriteria(woCrit);
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        // An unknown work order yields an empty object. OnBehalfOfUserID is added only when OBOID
        // is set.
        if (!woDO.isEmpty()) {
            jsonUserObj.put("RequesterID", woDO.getFirstValue("WorkOrder", "REQUESTERID"));
            oboID = woDO.getFirstValue("WorkOrder", "OBOID");
            if (oboID != null) {
                jsonUserObj.put("OnBehalfOfUserID", oboID);
            }
        }
        return jsonUserObj;
    }

    /**
     * Method to get Software Manufacturer List
     */
    public DataObject getSoftwareManufacturerList() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SoftwareManufacturer");
        // The list is cached under SWMFGLIST, tied to SoftwareManufacturer, and sorted by NAME.
        DataObject manufacturerDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SWMFGLIST", tableName, true);
        if (manufacturerDO == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
            sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
            sql.addSortColumn(new SortColumn(new Column("SoftwareManufacturer", "NAME"), true));
            manufacturerDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("SWMFGLIST", manufacturerDO, tableName);
        }
        return manufacturerDO;
    }

    public DataObject getUsersforRoleDO(Long roleId) throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaAccount");
        tableNames.add("AaaLogin");
        tableNames.add("AaaUser");
        // The cache entry is keyed by role id and tied to the four tables the role query joins. On
        // a miss the query result is returned.
        DataObject dObj = (DataObject) CacheUtil.getFromCache("USER_ROLES", roleId, tableNames, true);
        if (dObj == null) {
            SelectQueryImpl sq = getUsersforRoleQuery(roleId);
            dObj = DataAccessUtil.getInstance().get(sq);
        }
        return dObj;
    }

    public SelectQueryImpl getUsersforRoleQuery(Long roleid) throws Exception {
        return getUsersforRoleQuery(roleid, null);
    }

    /**
     * To build the query for the list of users under a role
     *
     * @param Long roleid
     * @return SelectQueryImpl sq
     * @exception Exception
     */
    public SelectQueryImpl getUsersforRoleQuery(Long roleid, Long mspAccountId) throws Exception {
        // Builds the chain SDAuthorizedRole to AaaAccount to AaaLogin to AaaUser, filtered on one
        // role and sorted by first name. That sort sets the insertion order of the map built in
        // getUsersforRole.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), roleid, 0);
        String[] joinCol1 = {"ACCOUNT_ID"};
        String[] joinCol2 = {"ACCOUNT_ID"};
        Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 2);
        sq.addJoin(j1);
        String[] joinCol21 = {"LOGIN_ID"};
        String[] joinCol22 = {"LOGIN_ID"};
        Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 2);
        sq.addJoin(j2);
        String[] joinCol31 = {"USER_ID"};
        String[] joinCol32 = {"USER_ID"};
        Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        return sq;
    }

    /**
     * Maps each role id to the USER_IDs of its users. A role with no users still gets an empty
     * list, and duplicate ids collapse into one key.
     */
    public HashMap getUsersForRole(ArrayList<Long> roleIds) throws Exception {
        HashMap<Long, ArrayList<Long>> roleToUserMap = new HashMap();
        Iterator<Long> roleIdItr = roleIds.iterator();
        while (roleIdItr.hasNext()) {
            Long roleId = roleIdItr.next();
            DataObject dObj = getUsersforRoleDO(roleId);
            Iterator itr = dObj.getRows("AaaUser");
            ArrayList<Long> userIds = new ArrayList();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long userId = (Long) r.get("USER_ID");
                userIds.add(userId);
            }
            roleToUserMap.put(roleId, userIds);
        }

        return roleToUserMap;
    }

    public LinkedHashMap getUsersforRole(Long id, HttpServletRequest request) throws Exception {
        return getUsersforRole(id, request, null);
    }

    public LinkedHashMap getUsersforRole(Long id, HttpServletRequest request, Long mspAccountId) throws Exception {
        try {
            LinkedHashMap techDetails = new LinkedHashMap();
            String userEMail = "";
            String userMail = "";

            DataObject techDO = getUsersforRoleDO(id);

            // Without AaaUser rows an empty map is returned and the request attribute is not set.
            if (techDO.containsTable("AaaUser")) {
                Iterator techDtls = techDO.getRows("AaaUser");
                while (techDtls.hasNext()) {
                    Row row = (Row) techDtls.next();
                    Long usrId = (Long) row.get("USER_ID");
                    String usrName = (String) row.get("FIRST_NAME");
                    techDetails.put(usrId, usrName);
                    userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                    if (userMail != null) {
                        userEMail = userEMail + userMail + ",";
                    }
                }
                // A null request is allowed, in which case the address list is dropped.
                if (request != null) {
                    request.setAttribute("userEMailId", userEMail);
                }
                // Users holding only this role are moved to the end of the map
                Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
                    sqi.setCriteria(acctCrit);
                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    // Only accounts with exactly one SDAuthorizedRole row across all roles count
                    // as single-role. Each account costs one extra query.
                    if (dataObj.size("SDAuthorizedRole") == 1) {
                        Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                        while (techDtls1.hasNext()) {
                            Row row = (Row) techDtls1.next();
                            Long accountId = (Long) row.get("ACCOUNT_ID");
                            Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                            Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                            // Removing the key first is what moves the entry, since putting a key
                            // already in a LinkedHashMap keeps its old position. Single-role users
                            // end up after the others, still in first-name order among themselves.
                            String userName = (String) techDetails.remove(userId);
                            techDetails.put(userId, userName);
                        }
                    }
                }
            }
            return techDetails;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isVIPUser(Long userID) throws Exception {
        boolean isVIPUser = (Boolean) dbUtils.getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0), "ISVIPUSER");
        return isVIPUser;
    }

    public Long getSDCMRoleID() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("AaaRole");
        // The id is cached only when the SDChangeManager role is found. When the role is absent,
        // null is returned and the query runs again on the next call.
        Long roleID = (Long) CacheUtil.getFromCache("GETSDCM_ROLEID", tableNames, true);
        if (roleID == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            Join join = new Join("SDRoles", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
            sql.addJoin(join);
            sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", 0));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.containsTable("AaaRole")) {
                roleID = (Long) dObj.getFirstRow("AaaRole").get("ROLE_ID");
                CacheUtil.addToCache("GETSDCM_ROLEID", roleID, tableNames);
            }
        }
        logger.log(Level.FINER, "getSDCMRoleID() roleid::" + roleID);
        return roleID;
    }

    public boolean showProjAssociationtoRequester() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("GlobalConfig");
        // A cached null and a cached FALSE both come out as false below.
        Boolean result = (Boolean) CacheUtil.getFromCache("SHOWPROJREQASSOCIATION", tableNames, true);
        logger.log(Level.FINE, "Show Project Association to Requester from cache {0}", new Object[]{result});
        if (result == null) {
            String strProjAssocReq = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowtoRequester", "ProjectAssociation");
            logger.log(Level.FINE, "strProjAssocReq {0}", strProjAssocReq);
            if (strProjAssocReq != null) {
                // Any string other than "true" in any case parses to false.
                Boolean showtoRequesterInProj = Boolean.valueOf(strProjAssocReq);
                if (showtoRequesterInProj != null) {
                    result = showtoRequesterInProj;
                } else {
                    result = Boolean.FALSE;
                }
            }
            // The result is handed to the cache even when the config value is absent and it is
            // still null.
            CacheUtil.addToCache("SHOWPROJREQASSOCIATION", result, tableNames);
        }
        logger.log(Level.FINE, "Result for  showProjAssociationtoRequester() : {0}", result);
        return result == null ? false : result.booleanValue();

    }

    /*
     * Utility for building the per-request application settings object.
     */

    /**
     * Builds the application-wide settings sent to the client for this request. The result is
     * cached on the request under "sdp_app_obj".
     */
    public JSONObject getSDPDetails(HttpServletRequest request) {
        JSONObject sdpObj = new JSONObject();
        try {
            
            // Once stored, the object is reused for the rest of the request. Later calls skip
            // every lookup below and get the same instance, including any keys a caller added to
            // it.
            if (request.getAttribute("sdp_app_obj") != null) { 
                sdpObj = (JSONObject) request.getAttribute("sdp_app_obj");
                return sdpObj;
            }
            
            String buildNum = SDDataManager.getInstance().getBuildNumber();
            String product_name = SDDataManager.getInstance().getProductName(request);

            sdpObj.put("BUILD_NUMBER", buildNum);
            sdpObj.put("PRODUCT_NAME", product_name);
            sdpObj.put("WEEK_START_DAY", new Integer(getInstance().getWeekStartDay()));
            sdpObj.put("IS_REQUESTER_FN_MN_ENABLED", true);
            sdpObj.put("IS_FLOAT_MENU_ENABLED", this.getFloatTableHeaderStyle());
            sdpObj.put("IS_MSP", isMSPLicense());
            sdpObj.put("IS_SCP", isSCPLicense());
            sdpObj.put("IS_MSPOrSCP", isMSPOrSCP());
            sdpObj.put("IS_SDP", isServiceDeskBuild());
            sdpObj.put("IS_AE", isAssetBuild());
            sdpObj.put("IS_FILE_PROTECTION_ENABLED", Boolean.parseBoolean(ReportUtil.getInstance().isFileProtectionRequired()));
            sdpObj.put("IS_MDH_SETUP", MDHSettings.getInstance().isMDHSetup());
            sdpObj.put("DEFAULT_IT_HELPDESK_NAME", MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getDefaultHelpdeskId()));
            sdpObj.put("PORTAL_ID", MDHThreadLocal.getHelpdesk());
            // The MSP organization keys are only present for MSP licenses. Clients must handle
            // their absence.
            if (isMSPLicense()) {
                sdpObj.put("MSP_ORG", MSPFactory.getAccountUtil().getMSPOrganization());
                sdpObj.put("MSP_ORG_NAME", MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getMSPOrganization()));
            }
            
            JSONObject fontlist = this.getApplicationFontList();
            sdpObj.put("FONTS", fontlist.get("fonts"));
            JSONObject themes = new JSONObject();
            themes.put("FONT_FAMILY", fontlist.get("themefont"));
            themes.put("IS_USER_THEME_ENABLED", CSSUtil.getInstance().getUserAllowedCustomizeTheme());
            themes.put("TYPE", CSSUtil.getInstance().getThemeType());
            themes.put("theme_settings", CSSUtil.getInstance().getUICustomization("theme_settings"));
            themes.put("organize_tabs", CSSUtil.getInstance().getUICustomization("organize_tab"));
            themes.put("browser_title", CSSUtil.getInstance().getUICustomization("browser_title"));
            sdpObj.put("themes", themes);
            sdpObj.put("ALIAS_URL", this.getSDWebUrl());
            // Requests under the "/sd" context are flagged as non-login pages. Others leave the
            // key unset rather than false.
            if ("/sd".equals(request.getContextPath())) {
                sdpObj.put("IS_NONLOGIN_PAGE", true);
            }
            JSONObject i18nInfo = new JSONObject();
            Long portalId = I18NUtil.getNullSafePortalId();
            Locale locale = ResourcesUtil.getInstance().getLocale(request);
            i18nInfo.put("esm_mod", "common");
            i18nInfo.put("portal_id", I18NUtil.getNullSafePortalId().toString());
            if (MDHSettings.getInstance().isMDHSetup()) {
                // The -1 id asks for the ESM-wide file rather than a portal's. The flag is true
                // only if that file exists on disk at this moment.
                String path = I18NResource.PLAIN_JS.getCustomPropsFilePath(locale, -1l);
                i18nInfo.put("esm_js", (new File(path).exists() ? true : false));
            } else {
                i18nInfo.put("esm_js", false);
            }
            // A portal-level file is only looked up for a positive portal id. Zero or negative
            // gives false.
            if (portalId > 0l) {
                String path = I18NResource.PLAIN_JS.getCustomPropsFilePath(locale, portalId);
                i18nInfo.put("portal_js", (new File(path).exists() ? true : false));  
            } else {
                i18nInfo.put("portal_js", false);
            }
            sdpObj.put("i18n_info", i18nInfo);
                
            sdpObj.put("IS_REBRANDED", SDDataManager.getInstance().isRebranded());

            sdpObj.put("IS_TECH_SPACE_ENABLED", TechnicianSpaceUtil.getInstance().isTSEnabled());

            NotificationConfig notificationConfigObj = NotificationConfig.getInstance();
            sdpObj.put("IS_PAGE_NOTIFICATIONS_ENABLED", notificationConfigObj.isPageNotificationsEnabled());
            sdpObj.put("IS_DEVELOPMENT_MODE", notificationConfigObj.isDevelepmentModeEnabled());
            // Any missing piece gives false: no cached helpdesk DO, no row for the current
            // helpdesk, or a null column.
            Boolean isAllOrgUser = null;
            DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            if (helpDeskDO != null) {
                Row helpDeskRow = helpDeskDO.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
                if (helpDeskRow != null) {
                    isAllOrgUser = (Boolean) helpDeskRow.get("IS_ALLUSER_AS_REQUESTER");
                }
            }
            sdpObj.put("IS_IMPORT_ALL_ORG_USER", (isAllOrgUser == null) ? false : isAllOrgUser);
            
            // SCP builds always report technicians as not included as requesters.
            if(this.isSCPLicense()) {
                sdpObj.put("INCLUDE_TECH_AS_REQUESTER", false);
                sdpObj.put("DEFAULT_PORTAL_ID", MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            
            sdpObj.put("MAX_ALLOWED_DECIMAL_POINTS", getInstance().getNumberOfDecimalPointsAllowed());
            sdpObj.put("I18nKey_Updated_Time", GlobalConfigUtil.getInstance().getGlobalConfigValue("i18NKeyUpdate", "Translation"));
            sdpObj.put("MAX_GLOBAL_VARIABLES_ALLOWED", GlobalConfigUtil.getInstance().getGlobalConfigValue("GV_VARIABLE_LiMIT", "GlobalVariables"));
            
            sdpObj.put("SHOW_WORKLOG_FULL_DESC",GlobalConfigUtil.getInstance().getGlobalConfigValue("showFullDesc","Worklog"));
            
            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            JSONObject client_values = new JSONObject();
            // This inner catch isolates the client settings. A failure keeps whatever was already
            // put in client_values and still lets CLIENT_CONF and the rest be written.
            try {
                JSONObject rta = new JSONObject();
                rta.put("fontSize", GlobalConfigUtil.getInstance().getGlobalConfigValue("font-size", "rta"));
                rta.put("fontFamily", fontlist.get("RTAfont"));
                rta.put("fontColor", GlobalConfigUtil.getInstance().getGlobalConfigValue("font-color", "rta"));
                rta.put("edithtml", GlobalConfigUtil.getInstance().getGlobalConfigValue("edithtml", "rta"));
                rta.put("defaultImageOption", GlobalConfigUtil.getInstance().getGlobalConfigValue("defaultImageOption", "rta"));
                rta.put("tabKeyHandling", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("tabKeyHandling", "rta")));
                client_values.put("RTA", rta);
                JSONObject pagescript = new JSONObject();
                // The pagescript timestamp is sent for non-MSP/SCP builds, or when page script is
                // enabled. Otherwise pagescript is an empty object.
                if (!isMSPOrSCP() || this.isPageScriptEnabled())
                {
                    pagescript.put("timestamp", GlobalConfigUtil.getInstance().getGlobalConfigValue("timestamp", "pagescript"));
                }
                client_values.put("pagescript", pagescript);
                JSONObject uitimestamp = new JSONObject();
                uitimestamp.put("timestamp", GlobalConfigUtil.getInstance().getGlobalConfigValue("timestamp", "UI"));
                client_values.put("ui", uitimestamp);
                client_values.put("user_search_options",this.getUserSearchOptions());
                //to check fafr is enabled or not
                client_values.put("IS_FAFR_ENABLED",Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED","FAFR")));
                client_values.put("hostedDomain", this.getScheme()+"://"+this.getSDWebUrl());
            } catch(Exception e) {
               logger.log(Level.INFO, "error occured while retriving GlobalConfigValues",e.getMessage());
            }
            sdpObj.put("CLIENT_CONF", client_values);
            // sdpBridge and userID stay null outside a service desk build. The zia, platform AI
            // and UEM lookups below depend on that.
            AeSdpBridgeInterface sdpBridge = null;

            Long userID = null;
            if (this.getInstance().isServiceDeskBuild()) {
                // The bridge is loaded reflectively, so a load or instantiation failure also ends
                // the build through the outer catch.
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                HttpSession session = request.getSession();
                userID = ((Long) session.getAttribute("userID"));

                String userType = this.getUserType(userID);
                // In an ESM directory the flag is false and, by short-circuit, the bridge is never
                // asked.
                sdpObj.put("IS_CHAT_ENABLED", !(MDHThreadLocal.isESMDirectory()) && sdpBridge.isChatEnabledForTheUser(userID, userType));
                sdpObj.put("IS_SDP_CHAT_ENABLED", !(MDHThreadLocal.isESMDirectory()) && sdpBridge.isSDPChatEnabled());
                sdpObj.put("IS_AUTO_REQ_CREATE_ENABLED", !(MDHThreadLocal.isESMDirectory()) && sdpBridge.isAutoReqCreateEnabled());
                sdpObj.put("IS_TELEPHONY_ENABLED", !(MDHThreadLocal.isESMDirectory()) && sdpBridge.isTelephonyEnabled(userID));
                sdpObj.put("IS_AVAYA_TRUE", sdpBridge.isAvayaJarPresent());
                if (!(MDHThreadLocal.isESMDirectory()) && "Technician".equals(userType)) {
                    sdpObj.put("IS_TECH_CHAT_ENABLED", sdpBridge.isTechnicianChatEnabled());
                    sdpObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER", sdpBridge.isRequeterChatEnabledForTech(userID));
                    sdpObj.put("IS_COLLABORATORS_CHAT_ENABLED", sdpBridge.isCollaboratorsChatEnabled());
                }
                if (!(MDHThreadLocal.isESMDirectory()) && this.isLoggedInUserRequester()) {
                    sdpObj.put("IS_CHAT_ENABLED_FOR_USER", sdpBridge.isChatEnabledForTheUser(userID, userType));
                    sdpObj.put("IS_NEW_REQ_CHAT_ENABLED", sdpBridge.isNewReqChatEnabled());
                    sdpObj.put("IS_SUPPORT_GROUP_MANDATE", sdpBridge.isSupportGroupMandate());
                    sdpObj.put("IS_CLOSED_CHAT_ENABLED", sdpBridge.isClosedChatEnabled());
                    sdpObj.put("IS_CHAT_DURING_OP_HOURS_ENABLED", sdpBridge.isChatDuringOpHoursEnabled());
                    sdpObj.put("IS_SDP_EXT_CHAT_ENABLED", sdpBridge.isSDPExtChatEnabled());
                    sdpObj.put("IS_HELP_TOUR_FROM_HELP_ENABLED", GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "tour_in_help"));
                }
                sdpObj.put("ALLOW_NULL_TIME_ENTRY", GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry", "Worklog"));
                sdpObj.put("show_all_approvals", MultiLevelApprovalUtil.getInstance().showAllPendingApproval());
                Long maxHelpdeskCount = MDHSettings.getInstance().getMaxHelpDeskCount();
                sdpObj.put("MAX_HELPDESK_COUNT", maxHelpdeskCount);
                // A missing or non-numeric config value throws NumberFormatException here. That
                // lands in the outer catch and drops every key that follows.
                Long maxCustomHelpdeskCount = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT", "ESM"));
                sdpObj.put("MAX_CUSTOM_HELPDESK_COUNT", maxCustomHelpdeskCount);
            }
            // Both parts come from the JVM default zone. For example a UTC server gives
            // "Coordinated Universal Time(UTC)".
            String timezoneString = TimeZone.getDefault().getDisplayName() + "(" + TimeZone.getDefault().getID() + ")";
            sdpObj.put("SERVER_TIMEZONE", timezoneString);
            // With no bridge or no session user, an empty object is sent so the key is always
            // present.
            sdpObj.put("zia_info", ((sdpBridge == null) || (userID == null)) ? new JSONObject() : sdpBridge.getZiaClientInfo(userID, request));
            // ESM directory portals also get an empty object, on top of the null checks above.
            sdpObj.put("platformai_info", ((sdpBridge == null) || (userID == null) || (MDHThreadLocal.isESMDirectory())) ? new JSONObject() : sdpBridge.getPlatformAIClientInfo());
            sdpObj.put("MAX_FILE_SIZE", this.getInstance().getFileAttachmentSize());
            sdpObj.put("CURRENCY_SYMBOL", new CurrencyUtil().getBaseCurrencySymbol());
            
            sdpObj.put("IS_CMDB_ENABLED", this.isModuleEnabled("CMDBModule"));
            
            sdpObj.put("IS_PROJECT_ENABLED", this.isModuleEnabled("Projects"));
            
            sdpObj.put("IS_CUSTOM_MODULE_ENABLED", CustomModuleUtil.isCustomModuleEnabled());
            
            sdpObj.put("IS_SERVICECATALOG_ENABLED", this.isModuleEnabled("ServiceCatalog"));
            sdpObj.put("IS_CHANGE_ENABLED", this.isModuleEnabled("ChangeModule"));
            sdpObj.put("IS_RELEASE_MODULE_ENABLED", this.isModuleEnabled("ChangeModule"));
            sdpObj.put("IS_PURCHASE_MODULE_ENABLED", this.isModuleEnabled("Purchase"));
            sdpObj.put("IS_DEMO_BUILD", SDDataManager.getInstance().isDemoBuild());
             // To check site feature is enabled or not 
            sdpObj.put("IS_SITE_CONFIGURE",this.isSiteEnabled());
            // Taskdependency empty crit
            sdpObj.put("IS_TCT_EMPTY_CRIT_ALLOWED", this.isCustomTriggerEmptyCritAllowed("task"));
            sdpObj.put("IS_PCT_EMPTY_CRIT_ALLOWED", this.isCustomTriggerEmptyCritAllowed("project"));
            sdpObj.put("TASK_DEPENDENCY_EXPORT_LIMIT", GlobalConfigUtil.getInstance().getGlobalConfigValue("ExportLimit", "TaskDependency"));
            sdpObj.put("CURRENCY_SYMBOL", new CurrencyUtil().getBaseCurrencySymbol());
            sdpObj.put("MAX_FILE_ATTACHMENT_SIZE_IN_MB", new Integer(this.getFileAttachmentSize()));
            
            // This runs after the generic keys, so anything the MSP utility writes replaces values
            // set above. Keys put further below replace its values in turn.
            if (isMSPOrSCP()) {
            	MSPFactory.getMSPDeskUtil().updateSDPAppObj(sdpObj, userID, request);
                sdpObj.put("IS_BILLINGCONTRACT_ENABLED", this.isModuleEnabled("BillingContract"));
            }
            
            if(isMSPLicense()) {
                sdpObj.put("SITE_SETTINGS", getSiteSettings());
            }
            sdpObj.put("IS_PRODUCT_MODULE_ENABLED", this.isModuleEnabled("Product"));
            sdpObj.put("SHOW_UNAPPROVED_USER_INFO", isMSPOrSCP() && isUnapprovedRequesterEnabled() && showUnapprovedRequesterInfo());
            sdpObj.put("IS_SIGNOFF_ENABLED", isMSPOrSCP() && isSignoffEnabled());
            sdpObj.put("IS_REQUEST_SHARING_MODULE_ENABLED", this.isModuleEnabled("RequestSharing"));
            sdpObj.put("IS_REQUEST_COLLABORATION_MODULE_ENABLED", this.isModuleEnabled("RequestCollaboration"));
            boolean isAutomationBundleEnabled = this.isModuleEnabled("AutomationBundle");
            sdpObj.put("IS_RLC_MODULE_ENABLED", isAutomationBundleEnabled);
            sdpObj.put("IS_REQUEST_CUSTOM_MENU_MODULE_ENABLED", isAutomationBundleEnabled);
            sdpObj.put("IS_REQUEST_TEMPLATE_FAFR_MODULE_ENABLED",isAutomationBundleEnabled);
            sdpObj.put("IS_HELP_VIDEOS_ENABLED", IS_HELP_VIDEOS_ENABLED);
            sdpObj.put("IS_AUTOMATION_BUNDLE_ENABLED", isAutomationBundleEnabled);
            sdpObj.put("ORG_NAME", this.getOrganizationAddress());
            sdpObj.put("IS_REMOTE_SERVER", isRemoteServer);
            sdpObj.put("IS_PROBLEM_MODULE", this.isModuleEnabled("ProblemModule"));
            sdpObj.put("ALIAS_URL", this.getSDWebUrl());
            
            // The space module is reported only for a portal whose short name is "facility" (any
            // case), and only if the Space module is enabled.
            if ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && getInstance().isModuleEnabled("Space")) {
                sdpObj.put("IS_SPACE_MODULE", true);
            } else {
                sdpObj.put("IS_SPACE_MODULE", false);
            }

            sdpObj.put("IS_ASSET_MODULE", this.isModuleEnabled("Assets"));
            sdpObj.put("IS_RELEASE_MODULE", this.isModuleEnabled("ChangeModule"));
            sdpObj.put("IS_PURCHASE_MODULE", this.isModuleEnabled("Purchase"));
            sdpObj.put("IS_CONTRACT_MODULE", this.isModuleEnabled("Contracts"));
            sdpObj.put("IS_ITHelpDesk", MDHSettings.getInstance().isITHelpdesk());
            sdpObj.put("IS_ESMDIR", MDHThreadLocal.isESMDirectory());
            sdpObj.put("IS_SDOrgAdmin", MDHSettings.getInstance().isOrganizationAdmin());
            sdpObj.put("IS_ReportConfigAdmin", isUserContainsRole("ReportConfigAdmin"));
            sdpObj.put("PUBLIC_KEY_FOR_PWD_ENCRYPTION", com.calvodex.servicedesk.security.SecurityUtil.getInstance().getPublicKey());
            sdpObj.put("IS_REBRAND", RebrandUtil.getInstance().isRebrand());
            sdpObj.put("IS_FIRSTLOGIN",Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN","Server_StartUp")));
            // The isServiceDeskBuild() check is what keeps sdpBridge non-null here, since it is
            // only assigned in that branch.
            if ("Technician".equals(getUserType()) && isServiceDeskBuild()) {
                sdpObj.put("UEM_PRODUCT_NAME", sdpBridge.getIntegProdName());
                sdpObj.put("IS_ADMP_CREATE_USER_NEWUI", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_UI","ADMP_CREATE_USER_MENU","true")));
                sdpObj.put("ADMP_NEWUI_BUILD_NUMBER", 7230);
            }
            //notify user if last login datetime when logged in
            if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS","SECURITY_SETTINGS","false"))) {
                JSONObject lastLoginDetails = MDHUsers.getInstance().getLastLoggedTimeInForUser();
                boolean isShow = Boolean.FALSE;
                // The session attribute is one-shot. Removing it means SHOW is true in a single
                // request only, and false from then on until the attribute is set again.
                if(request.getSession().getAttribute("show_notify_last_login_date") != null){
                    isShow =  Boolean.TRUE;
                    request.getSession().removeAttribute("show_notify_last_login_date");
                }
                lastLoginDetails.put("SHOW",isShow);
                sdpObj.put("NOTIFY_LAST_LOGIN_TIME",lastLoginDetails);
            }

            //booking is enabled or not
            sdpObj.put("IS_BOOKING_ENABLED", this.isBookingEnabled());
            
            // Enable/Disable My Asset Widget
            sdpObj.put("IS_ASSET_WIDGET_DISABLED", this.isMyAssetWidgetDisabled());
            sdpObj.put("IS_SCP_GLOBAL_TECH_LICENSE", this.isSCPGlobalTechCountLicense());
            if (MDHSettings.getInstance().isMDHSetup()) {
                sdpObj.put("IS_USER_ALLOW_TO_REORDER_INSTANCE", MDHSettings.getInstance().isUserAllowedToReorderPortal());
            }
            sdpObj.put("IS_FIPS_MODE", FIPSUtil.isFIPSModeEnabled());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error ignored when setting application details in json {0}", e.getMessage());
        }
        // This is cached even when the outer catch fired, so a partly filled object is what every
        // later call in this request receives.
        request.setAttribute("sdp_app_obj",sdpObj);
        return sdpObj;
    }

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

    /**
     * isPageScriptEnabled, To tell whether the Global functionality "Attach Page Specific Scrpts" 
     * is enabled or not.
     * */
    public boolean isPageScriptEnabled() throws Exception {
        if (isMSPOrSCP()) {
            // The global-config check only applies to MSP or SCP builds. Every other build always
            // reports page scripts as enabled.
            return isModuleEnabled("AutomationBundle") || "Hw8yzOP3lp".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_PAGE_SCRIPT", "FeatureEnabled"));
        }
        return true;
    }
    
    public boolean isGlobalFAFREnabled() throws Exception {
        // As with page scripts, the global-config check only applies to MSP or SCP builds. Every
        // other build always reports FAFR as enabled.
        if (isMSPOrSCP()) {
            return isModuleEnabled("AutomationBundle") || "SNx6P6iwPB".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_GLOBAL_FAFR", "FeatureEnabled"));
        }
        return true;
    }
    /**
     * The list always holds No and then Yes, with the ids "false" and "true" as strings. Callers
     * that pick by id must match those strings.
     */
    public ArrayList getYesNoCommonListForm() throws Exception {
        Long userId = getInstance().getUserId();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        ArrayList list = new ArrayList();

        CommonListForm frmNo = new CommonListForm();
        frmNo.setName(bnd.getString("sdp.common.picklistvalues.no"));
        frmNo.setId("false");
        list.add(frmNo);

        CommonListForm frmYes = new CommonListForm();
        frmYes.setName(bnd.getString("sdp.common.picklistvalues.yes"));
        frmYes.setId("true");
        list.add(frmYes);

        return list;
    }
    
    /**
     * Tells whether keyboard shortcuts are enabled for the logged-in user.
     * */
    public Boolean getKbStatusForUser(){
        Boolean isEnabled = true;
        try{
            // Asset builds always report shortcuts as disabled, before any role or cache lookup.
            if ( getInstance().isAssetBuild() ) {
                return false;
            }
            
            // Only technicians and org admins can have shortcuts. All other user types fall to the
            // else branch and get false.
            if(getUserType().equalsIgnoreCase("Technician") || isUserContainsRole("SDOrgAdmin")){
                Vector techListCache = (Vector) CacheUtil.getFromCache("KB_DISABLED_CACHE");
                // This is double-checked: the cache is read again inside the lock, so concurrent
                // callers build and store the list only once.
                if(techListCache == null){
                    synchronized(syncInt){
                        techListCache = (Vector) CacheUtil.getFromCache("KB_DISABLED_CACHE");
                        if(techListCache == null){
                            techListCache = new Vector();
                            SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUserProfile"));
                            sq.addSelectColumn(Column.getColumn("SDUserProfile", "USERID"));
                            sq.addSelectColumn(Column.getColumn("SDUserProfile", "KBSHORTCUTS"));
                            // The cached vector holds the USERIDs of profiles whose KBSHORTCUTS is
                            // false. Being in it means the user's shortcuts are disabled.
                            Criteria kbdisabled = new Criteria(Column.getColumn("SDUserProfile", "KBSHORTCUTS"), Boolean.FALSE, 0 );
                            sq.setCriteria(kbdisabled);
                            DataObject techListDO = DataAccessUtil.getInstance().get(sq);
                            if(techListDO.containsTable("SDUserProfile")){
                                Long techId;
                                Iterator techItr = techListDO.getRows("SDUserProfile");
                                while(techItr.hasNext()){
                                    Row techRow = (Row)techItr.next();
                                    if(techRow!=null){
                                        techId =(Long)techRow.get("USERID");
                                        techListCache.addElement(techId);
                                    }
                                }
                            }
                            ArrayList tableNames = new ArrayList(1);
                            tableNames.add("SDUserProfile");
                            // The cache entry is registered against SDUserProfile, the table it is
                            // built from.
                            CacheUtil.addToCache("KB_DISABLED_CACHE", techListCache, tableNames); 
                        }
                    }
                }
                if(techListCache != null && !techListCache.isEmpty()){
                    if(techListCache.contains(getUserId())){
                        isEnabled = false;
                    }
                }
            }else{
                isEnabled = false;
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in calculating kbShortcuts", e);
        }
        return isEnabled;
    }
	public boolean isPurchaseRequestEnabled() throws Exception {
 		// The order matters: remote server and SCP licence both rule this out before any licence
 		// type or role is checked.
 		if(isRemoteServer()){
 			return false;
 		}
		if(isSCPLicense()){
			return false;
		}
		if (isServiceDeskBuild()) {
			// On a ServiceDesk build a Standard licence always returns false. Other licence types,
			// and other builds, depend on the ViewPR role.
			if (!"Standard".equalsIgnoreCase(MDHLicense.getInstance().getLicenseType())) {
				return isUserContainsRole("ViewPR");
			}
		}
		else {
			return isUserContainsRole("ViewPR");
		}
		return false;
	}
	
	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
            Long siteId, Long groupId, boolean isModuleSensitiveEntity,
            String moduleName, List<String> searchOptions, boolean onlyEndUser) throws Exception {
	    return getUsersQuery(searchText, startIndex, limit,
            siteId, groupId, isModuleSensitiveEntity,
            moduleName, searchOptions, onlyEndUser, null, null, null, false);
	}
	
	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
			Long siteId, Long groupId, boolean isModuleSensitiveEntity,
			String moduleName, List<String> searchOptions, boolean onlyEndUser, 
            String entity, String parentEntity, Long parentEntityId, boolean considerLoggedIn) throws Exception {
	    return getUsersQuery(searchText, startIndex, limit,
            siteId, groupId, isModuleSensitiveEntity,
            moduleName, searchOptions, onlyEndUser, entity, parentEntity, parentEntityId, considerLoggedIn, new Long[0] );
	}

	public SelectQuery getUsersQuery(String searchText, int startIndex, int limit,
										   Long siteId, Long groupId, boolean isModuleSensitiveEntity,
										   String moduleName, List<String> searchOptions, boolean onlyEndUser,
										   String entity, String parentEntity, Long parentEntityId, boolean considerLoggedIn, Long[] accountArr) throws Exception {
		Vector<Long> siteIds = null;
		if(isMSPLicense()){
			// && binds tighter than ||, so the account-count check applies only to Survey_Criteria
			// and Change_Template. Custom_Trigger and MSP_Request always take the account sites,
			// even when accountArr is empty.
			if ("Custom_Trigger".equals(parentEntity) || ("Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity)) && accountArr.length != 0 || "MSP_Request".equals(parentEntity)) {
				Map siteMap = MSPFactory.getAccountUtil().getSitesForAccounts(accountArr, getUserId(), false);
				siteIds = new Vector(siteMap.keySet());
			}
			else {
				siteIds = MSPFactory.getAccountUtil().getUserSites(getUserId());
			}
		}else{
			siteIds = getUserSiteMappingCache(getUserId());
		}
		// Vector.remove(Object) drops only the first null. The flag records that the user is
		// mapped to "no site", and later permission checks read it as if the user held the
		// "Resources not in any site" role. siteIds must not be null here.
		boolean removedNullSite = siteIds.remove(null);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"},new String[]{"USERID"}, 1));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"},new String[]{"DEPTID"}, 1));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		
		sq.addJoin(new Join("AaaUser","SDUser", new String[]{"USER_ID"},new String[]{"USERID"}, 2));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
		
		// This is the only place AaaContactInfo is joined. The approver email criteria further
		// down reference it, so approver lookups need an email search option.
		if(searchOptions.contains("email") || searchOptions.contains("email_id")) {
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]
				 {"USER_ID"},new String[]{"USER_ID"}, 1));
			sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]
			 {"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, 1));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));	
		}
		
		if(searchOptions.contains("loginName") || searchOptions.contains("login_name")) {
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]
			 {"USER_ID"},new String[]{"USER_ID"}, 1));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));	
			sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		}
		if(isMSPOrSCP()) {
			sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]
			 {"USER_ID"},new String[]{"USERID"}, 1));
			sq.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
			sq.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
			if(searchOptions.contains("account")) {
				sq.addJoin(new Join("RequesterAccountMapping", "AccountDefinition",  new String[]
				 {"ACCOUNTID"},new String[]{"ORG_ID"}, 1));
				sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]
				 {"ORG_ID"},new String[]{"ACCOUNTID"}, 1));
				sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
			}
		}
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		Criteria finalCriteria = null;
		finalCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		if (isMSPOrSCP()) {
			if(isSCPLicense()){
				if(("accountRequesters".equals(entity) || (SHARE_REQUEST_TO_REQUESTER && "forShareRequest".equals(entity))) && searchOptions.contains("name") && accountArr != null && accountArr.length > 0){
					if("forShareRequest".equals(entity)){
						// The loop scans from the end and replaces only the last 0 with null,
						// which changes the caller's array. Example: {5, 0, 0} becomes {5, 0,
						// null}.
						for(int i=accountArr.length-1; i>-1 ; i--){
							if(accountArr[i] == 0) {
								accountArr[i] = null;
								break;
							}
						}
					}
					Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountArr, 8);
					finalCriteria = finalCriteria.and(crit);
				}
				if (isSalesRepSDUserType()) {
					// Sales-rep users only see requesters of the accounts assigned to them.
					Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getSalesRepAccounts(getUserId()).keySet().toArray(), 8);
					finalCriteria = finalCriteria.and(crit);
				}
				sq.addJoin(new Join("SDUser", "SDUserType", new String[]
				 {"TYPEID"},new String[]{"TYPEID"}, 2));
				// On SCP, the list is limited to the Contact and OrganizationUser user types.
				Criteria userCriteria = new Criteria(Column.getColumn("SDUserType", "TYPE"),new String[] {"Contact","OrganizationUser"}, 8);
				finalCriteria = finalCriteria.and(userCriteria);
			}else if(isMSPLicense()){
				Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), null, 1);
				finalCriteria = finalCriteria.and(crit);
			}
		}
		if(onlyEndUser)
		{
			String[] sdUserCIId = {"USERID"};
			sq.addJoin( new Join("SDUser","PortalUsers", sdUserCIId, sdUserCIId,1 ) );
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] {"ID"},new String[] {"ID"},1));

			// An end user is matched by a null PortalTechnicians ID. With considerLoggedIn, the
			// caller's own id is also accepted.
			Criteria onlyEndUserCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,0);
			if(considerLoggedIn){
				onlyEndUserCriteria = onlyEndUserCriteria.or(new Criteria(Column.getColumn("PortalTechnicians", "USERID"),this.getUserId(),0));
			}
			
			if(isMSPOrSCP()) {
				// Because this is applied after the or, the active-status condition covers both
				// alternatives above.
				onlyEndUserCriteria = onlyEndUserCriteria.and(new Criteria (Column.getColumn("PortalUsers" , "STATUS"), "ACTIVE" , 0));
			}
			
			finalCriteria = finalCriteria.and(onlyEndUserCriteria);
		}	
		else if(!MDHThreadLocal.isOrgAdminOperationEnabled()) {
		    finalCriteria = finalCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		// A department takes priority over a site, and a groupId of 0 counts as none. A
		// site-restricted user gets an exception for a department outside their sites. A
		// department with no site also throws, unless the user has the role or a null-site
		// mapping.
		if( groupId != null && groupId != 0L){
			Long siteOfDeptId = DepartmentApiUtil.getInstance().getSite(groupId);
			if(getInstance().doesUserHaveSiteRestriction() && (getInstance().isSiteEnabled()) && (siteOfDeptId == null && !getInstance().isUserContainsRole("Resources not in any site") && !removedNullSite || siteOfDeptId != null && !siteIds.contains(siteOfDeptId))){
				throw new ServiceDeskException(new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.user.no.permission", new Object[] {"department"}));
			}
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), groupId, 0));
		}                                          
		else if (siteId != null && getInstance().isSiteEnabled() ){
			// A siteId of 0 is turned into null, so it stands for departments without a site. The
			// permission check then needs the role or a null-site mapping.
			if(siteId == 0){ siteId = null; } 
			if (getInstance().doesUserHaveSiteRestriction() && (siteId == null && !getInstance().isUserContainsRole("Resources not in any site") && !removedNullSite || siteId != null && !siteIds.contains(siteId))) {
				throw new ServiceDeskException(new SDResourceBundle(MDHThreadLocal.getUserId()).getString("mdh.user.no.permission", new Object[] {"site"}));
			}
			// Departments whose ISDELETED is false or null both count as available.
			Criteria temp = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED") , Boolean.FALSE, 0)
			.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,0));
			Criteria siteCriteria = temp.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
			// For request lists that are not end-user-only, users mapped to the site through
			// UserSiteMapping are also included. That table is joined only in this case.
			if ("SDP_Request".equalsIgnoreCase(moduleName) && !(onlyEndUser)) {
				sq.addJoin(new Join("AaaUser", "UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"}, 1));
				siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID") , siteId , 0));
				
			}
			finalCriteria = finalCriteria.and(siteCriteria);						
		}
		else if ((isModuleSensitiveEntity && isSiteEnabled() && doesUserHaveSiteRestriction()) || (isMSPLicense() && ("Custom_Trigger".equals(parentEntity) || "Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity) || "MSP_Request".equals(parentEntity)))) {
			Criteria restrictionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds.toArray(), 8); 
			if (getInstance().isUserContainsRole("Resources not in any site") || removedNullSite) {
				restrictionCriteria = restrictionCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
			}
			Criteria deptAvailableCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED") , Boolean.FALSE, 0);
			deptAvailableCriteria = deptAvailableCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),null,0));
			restrictionCriteria = restrictionCriteria.and(deptAvailableCriteria);
			// The technicians of the allowed sites are or-ed into the restriction below. They are
			// kept even when their own department falls outside those sites.
			if (("SDP_REQUEST".equalsIgnoreCase(moduleName) && !isAssetBuild() && !onlyEndUser) || (isMSPLicense() && ("Custom_Trigger".equals(parentEntity) || "Survey_Criteria".equals(parentEntity) || "Change_Template".equals(parentEntity)))) {
				Set<Long> techList = new LinkedHashSet<Long>();
				if(isMSPLicense()){
					techList = MSPFactory.getMSPDeskUtil().getTechniciansForSites(siteIds, false).keySet();
				}else{
					LinkedHashSet referredSiteIds = new LinkedHashSet(getInstance().getPureReferedSites(7).keySet());
					LinkedHashSet siteIdsExceptReferedSites = new LinkedHashSet(siteIds);
					// removeAll returns true when any referred site was removed. That, like the
					// role, pulls in the technicians of the null site.
					boolean userHasReferredSite = siteIdsExceptReferedSites.removeAll(referredSiteIds);
					if (getInstance().isUserContainsRole("Resources not in any site") || userHasReferredSite) {
						techList.addAll(getTechniciansForSite(null).keySet());
					}
					Iterator<Long> iter = siteIdsExceptReferedSites.iterator();
					while(iter.hasNext()){
						Long iterSiteId = iter.next();
						Set<Long> tempSet = getTechniciansForSite(iterSiteId).keySet();
						techList.addAll(tempSet);
					}
				}
				Criteria sdpReqCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
				restrictionCriteria = restrictionCriteria.or(sdpReqCrit);
			}
			finalCriteria = finalCriteria.and(restrictionCriteria);
		}
		if ("approvers".equals(entity) && "Request".equals(parentEntity)) {
			// Limiting approvers to the configured service request approvers when that restriction type is set
			String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
			if ("srapprovers".equals(restrictionType)) {
				sq.addJoin(new Join("SDUser", "SRApproverDetails", new String[]{"USERID"},new String[]{"APPROVER"}, 2));
			} 
			// Restricting technicians without email id(mandatory for approver) from being selected as approvers
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
			finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));
			
			if(isMSPLicense()){
				sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"},new String[]{"SITEID"}, 2));
				// Under MSP, approvers must belong to a site mapped to one of the given accounts.
				finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountArr, 8));
			}
			// Conditionally restricting when self approval exception is not allowed
			boolean allowSelfApproval = getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval");
			if (!allowSelfApproval) {
				// parentEntityId is used as the WORKORDERID. When no such request exists, nothing
				// is excluded.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentEntityId, 0);
				sql.setCriteria(woCrit);
				DataObject woDO = DataAccessUtil.getInstance().get(sql);
				if (!woDO.isEmpty()) {
					ArrayList<Long> userIdsToExclude = new ArrayList<Long>();
					userIdsToExclude.add((Long)woDO.getFirstValue("WorkOrder", "REQUESTERID"));
					// The requester, the current user and, if set, the on-behalf-of user are
					// excluded from the approver list.
					userIdsToExclude.add(getUserId());
					if(woDO.getFirstValue("WorkOrder", "OBOID") != null) {
						userIdsToExclude.add((Long)woDO.getFirstValue("WorkOrder", "OBOID"));
					}
					finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("SDUser", "USERID"), userIdsToExclude.toArray(), 9));
				}
			}
		}

		if(searchText != null && !"".equals(searchText)){
			
			// The backslash is escaped before '?'. In the other order, the backslash added for '?'
			// would be doubled. Example: a?b\c becomes a\?b\\c.
			searchText = searchText.replace("\\","\\\\").replace("?", "\\?");
			String conditions = GlobalConfigUtil.getInstance().getGlobalConfigValue("contains,start_with", "UserSearchCondition");
			
			int operator = 10;
			
			// Only the exact value "contains" switches to wildcard matching on both sides, for
			// example john becomes *john*. Any other value keeps operator 10 with the text
			// unchanged.
			if ( "contains".equals(conditions) ) {
					operator = 2;
					searchText = "*" + searchText + "*";
			} 
			Criteria search = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchText,operator,false);
			if(searchOptions.contains("email") || searchOptions.contains("email_id")) {
				search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),searchText,operator,false));
			}
			if(searchOptions.contains("loginName") || searchOptions.contains("login_name")) {
				search = search.or(new Criteria(Column.getColumn("AaaLogin", "NAME"),searchText,operator,false));
			}
			if(searchOptions.contains("employeeId") || searchOptions.contains("employee_id")) {
				search = search.or(new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"),searchText,operator,false));
			}
			finalCriteria = finalCriteria.and(search);
		}
		// Paging is applied after all criteria, so startIndex and limit count rows of the final
		// filtered and name-sorted result.
		Range range = new Range(startIndex, limit);
		sq.setRange(range);
		sq.setCriteria(finalCriteria);
		return sq;
	}

    public boolean doesUserHaveSiteRestriction() throws Exception {
        // SDAdmin is checked first, so an administrator is never site-restricted even if they also
        // hold one of the restricting roles.
        if(isUserContainsRole("SDAdmin")) {
            return false;
        } else if(isAssetBuild()) {
            return isUserContainsRole("Restrict site access");
        } else if(isUserContainsRole("ViewAssociatedSiteData") || isUserContainsRole("ViewScopedReq") || isUserContainsRole("ViewQueueReq") || isUserContainsRole("Restrict site access")) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds, or takes from cache, a map from technician user id to a map with keys id, name,
     * email, employeeId and deptName.
     */
    public LinkedHashMap<Long,HashMap> getAllTechBasicDetails() throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("AaaUser");
        tableNames.add("AaaUserContactInfo");
        tableNames.add("AaaContactInfo");
        tableNames.add("SDUser");
        tableNames.add("PortalTechnicians");
        
        // The computed map is cached under "ALL_TECH_DETAILS" together with the table names listed
        // above.
        LinkedHashMap<Long,HashMap> allTechDetails = (LinkedHashMap<Long,HashMap>)CacheUtil.getFromCache("ALL_TECH_DETAILS", null);
        if(allTechDetails == null) {
            DataObject doWO = getAllTechBasicDetailsDO();
            if(doWO != null) {
                // LinkedHashMap keeps technicians in the order their AaaUser rows are read.
                allTechDetails = new LinkedHashMap<Long,HashMap>();
                Iterator it = doWO.getRows("AaaUser");
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    // A missing USER_ID gives a null key; a later null id replaces the earlier
                    // entry.
                    Long id = row.get("USER_ID") != null?(Long)row.get("USER_ID"):null;
                    String name =(String)row.get("FIRST_NAME") ;
                    String email = null;
                    Row contactInfoRow = null;
                        // An email is found only when both the AaaUserContactInfo link and its
                        // AaaContactInfo row exist. Otherwise it stays null.
                        Row userContactInfoRow = doWO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), row.get("USER_ID"), 0));
                        if(userContactInfoRow != null){
                            Long userContactInfoId = (Long)userContactInfoRow.get("CONTACTINFO_ID");
                            if(userContactInfoId != null){
                                contactInfoRow = doWO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),userContactInfoId , 0));
                            }
                        }
                    if(contactInfoRow!=null){
                        email = (String)contactInfoRow.get("EMAILID");
                    }
                    String empId=null;
                    Row sdUserRow = doWO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), row.get("USER_ID"), 0));
                    empId = (String)sdUserRow.get("EMPLOYEEID");
                    String deptName = null;
                    Row userDeptRow = doWO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), row.get("USER_ID"), 0));
                    if(userDeptRow!=null){
                        Row deptDefRow = doWO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptRow.get("DEPTID"), 0));
                        deptName = (String)deptDefRow.get("DEPTNAME");
                    }
                    HashMap techDetails=new HashMap<>();
                    techDetails.put("id", id);
                    techDetails.put("name", name);
                    techDetails.put("email", email);
                    techDetails.put("employeeId", empId);
                    techDetails.put("deptName", deptName);
                    allTechDetails.put(id,techDetails);
                }
            }
            CacheUtil.addToCache("ALL_TECH_DETAILS", allTechDetails,tableNames);
        }
        // The cached map is handed out as a shallow clone, so callers can add or remove entries
        // without changing the cache. The inner per-technician HashMaps are still shared with the
        // cache and must not be modified.
        return (LinkedHashMap<Long,HashMap>)allTechDetails.clone();
    }
    
    /**
     * Reads active portal technicians with their user, contact, SDUser and department rows, sorted
     * by first name.
     */
    private DataObject getAllTechBasicDetailsDO() throws Exception {
        String[] joinCol1 = new String[]{"USER_ID"};
        String[] joinCol3 = new String[]{"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sq.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"}, 1));
        sq.addJoin(new Join("PortalUsers","AaaUser",joinCol3,joinCol1,1));
        sq.addJoin(new Join("AaaUser","SDUser",joinCol1,joinCol3,1));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addJoin(new Join("AaaUser","AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"},1));
        sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"},1));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        String[] joinCol4 = new String[]{"USERID"};
        String[] joinCol5 = new String[]{"DEPTID"};
        String[] joinCol6 = new String[]{"DEPTID"};
        sq.addJoin(new Join("SDUser","UserDepartment",joinCol4,joinCol4,1));
        sq.addJoin(new Join("UserDepartment","DepartmentDefinition",joinCol5,joinCol6,1));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        // Only portal users whose STATUS is ACTIVE are included.
        sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        
        HashMap mspThreadLocal = null;
        DataObject allTechnicianDO = null;
        try {
            if(ServiceDeskUtil.isMSPLicense()) {
                // Clear the MSP thread local for the query and restore it afterwards
                mspThreadLocal = (HashMap)MSPThreadLocal.get();
                MSPThreadLocal.set(null);
            }
            allTechnicianDO = DataAccessUtil.getInstance().get(sq);
        } finally {
            if(ServiceDeskUtil.isMSPLicense()) {
                MSPThreadLocal.set(mspThreadLocal);
            }
        }
        return allTechnicianDO;
    }
    
    /**
     * Returns the site ids mapped to the given user, in the order the mapping rows are read.
     */
    public Vector getAssociatedSites(Long userId) throws Exception {
        Vector sites = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        // With a null userId no filter is set, so the result holds the sites of every mapping row
        // and may contain the same site more than once.
        if(userId != null) {
            Criteria c = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0);
            c = c.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 1));
            sq.setCriteria(c);
        }
        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
        DataObject orgDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = orgDO.getRows("UserSiteMapping");
        while(it.hasNext()) {
            Row row = (Row)it.next();
            sites.add((Long)row.get("SITEID"));
        }
        return sites;
    }
   
    /**
     * Returns department id to display name, using the same filters and paging as
     * getDepartmentsQuery.
     */
    public Map getAllDepartmentsToSelect(Object[] siteID, Integer noOfDeptsToFetch, String searchText, String selectedElementIds, boolean isDeparmentSiteNeeded, int pagesToSkip) throws Exception {
        Map allDepts = new LinkedHashMap();
        DataObject deptDO = DataAccessUtil.getInstance().get(getDepartmentsQuery(siteID, noOfDeptsToFetch, searchText, selectedElementIds, isDeparmentSiteNeeded, pagesToSkip));
        if(deptDO != null) {
            Iterator it = deptDO.getRows("DepartmentDefinition");
            // Without site names the value is the bare department name. With them it becomes
            // "Name, Site", or "Name, Account, Site" under MSP. A department with no site keeps
            // its bare name because deptSiteName stays empty.
            if(!isDeparmentSiteNeeded) {
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    allDepts.put((Long) row.get("DEPTID"), (String) row.get("DEPTNAME"));
                }
            } else {
                Criteria sdOrganizationCriteria;
                Row sdOrganizationRow;
                while (it.hasNext()) {
                    if (deptDO.containsTable("DepartmentDefinition")) {
                        Row deptRow = (Row) it.next();
                        Long deptSiteId = (Long) deptRow.get("SITEID");
                        String deptSiteName = "";
                        if (deptSiteId != null && deptDO.containsTable("SDOrganization")) {
                            sdOrganizationCriteria = new Criteria(
                                    Column.getColumn("SDOrganization", "ORG_ID"), deptSiteId, 0);
                            sdOrganizationRow = deptDO.getRow("SDOrganization", sdOrganizationCriteria);
                            if (isMSPLicense() == false) {
                                deptSiteName = ", " + (String) sdOrganizationRow.get("NAME");
                            } else {
                                Long accID = MSPFactory.getAccountUtil().getAccountForSite(deptSiteId);
                                deptSiteName += ", " + MSPFactory.getAccountUtil().getAccountName(accID) + ", " + (String) sdOrganizationRow.get("NAME");
                            }
                        }
                        String deptName = (String) deptRow.get("DEPTNAME");
                        allDepts.put((Long) deptRow.get("DEPTID"), (String) deptRow.get("DEPTNAME") + deptSiteName);
                    }
                }
            }
        }
        return allDepts;
    }
   
   public SelectQuery getDepartmentsQuery(Object[] siteID, Integer noOfDeptsToFetch, String searchText,String selectedElementIds, boolean isDepartmentSiteNeeded,int pagesToSkip) throws Exception {
       SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
       sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
       sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
       sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
       sq.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
       if(isDepartmentSiteNeeded){
           sq.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
           sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
           sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
       }
       Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
       Criteria siteCriteria = null;
       // Departments are filtered by site under an MSP license for every user, and otherwise only
       // for non-admins who hold "Restrict site access". An empty or null siteID adds no site
       // list, so only the MSP or no-site condition below can remain.
       if(ServiceDeskUtil.isMSPLicense() || (!(getInstance().isUserContainsRole("SDAdmin")) && getInstance().isUserContainsRole("Restrict site access"))) {
           if(siteID != null && siteID.length > 0) {
               siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 8);
           }
           if(ServiceDeskUtil.isMSPLicense()) {
               if(siteCriteria != null) {
                   siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 1));
               } else {
                   siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 1);
               }
           }// Append resources not in any site only if it is not MSP //
           else if(getInstance().isUserContainsRole("Resources not in any site")) {
               if(siteCriteria != null) {
                   // The no-site condition is joined with OR so it widens the allowed sites. The
                   // whole site filter is then joined with AND to the other conditions.
                   siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
               } else {
                   siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
               }
           }

       }
       if(siteCriteria != null) {
           c = c.and(siteCriteria);
       }
       Criteria search = null;
       if(searchText != null && !"".equals(searchText)) {
           if(isDepartmentSiteNeeded){
               search = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "*" + searchText + "*", 2, false).or(new Criteria(Column.getColumn("SDOrganization", "NAME"), "*" + searchText + "*", 2, false));
           }else{
           search = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "*" + searchText + "*", 2, false);
           }
           c = c.and(search);
       }
       // Ids are split on commas only, so spaces around entries are kept as part of each id. The
       // filter is applied only when the trimmed string is non-empty.
       if(selectedElementIds != null && !"".equals(selectedElementIds.trim())) {
           Criteria search1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), selectedElementIds.split(","), 9);
           c = c.and(search1);
       }
       if(noOfDeptsToFetch != null) {
           // Paging is by page index, not row offset: with pagesToSkip 2 and noOfDeptsToFetch 25
           // the range starts at row 51 and holds 25 rows. With a null page size every matching
           // department is returned and pagesToSkip is ignored.
           Range range = new Range((pagesToSkip*noOfDeptsToFetch) + 1, noOfDeptsToFetch);
           sq.setRange(range);
       }
       sq.setCriteria(c);
      return sq;
    }
   
   public SelectQuery getGroupQuery(Object[] siteID, Integer noOfGroupsToFetch, String searchText,String selectedElementIds, boolean isGroupSiteNeeded) throws Exception {
       SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
       sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
       sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
       sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
       sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
       if(isGroupSiteNeeded){
           sq.addJoin(new Join("QueueDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
           sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
           sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
       }
       Criteria c = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
       Criteria siteCriteria = null;
      // Unlike departments, groups have no MSP-specific branch. Only the site-restriction role
      // decides filtering.
      if(!(getInstance().isUserContainsRole("SDAdmin")) && getInstance().isUserContainsRole("Restrict site access")){
           if(siteID != null && siteID.length > 0) {
               siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, 8);
           }
           if(getInstance().isUserContainsRole("Resources not in any site")){
               if(siteCriteria != null) {
                   siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0));
               } else {
                   siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
               }
           }
       }
       if(siteCriteria != null) {
           c = c.and(siteCriteria);
       }
       Criteria search = null;
       if(searchText != null && !"".equals(searchText)) {
           if(isGroupSiteNeeded){
               search = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", 2, false).or(new Criteria(Column.getColumn("SDOrganization", "NAME"), "*" + searchText + "*", 2, false));
           }else{
           search = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", 2, false);
           }
           c = c.and(search);
       }
       if(selectedElementIds != null && !"".equals(selectedElementIds.trim())) {
           Criteria search1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), selectedElementIds.split(","), 9);
           c = c.and(search1);
       }
       if(noOfGroupsToFetch != null) {
           // Groups always come from the first page; there is no skip parameter.
           Range range = new Range(1, noOfGroupsToFetch);
           sq.setRange(range);
       }
       sq.setCriteria(c);
       return sq;
    }

    public boolean isPOModuleEnabled() throws Exception {
        // A remote server always reports the purchase module as disabled, whatever the module
        // setting.
        if(isRemoteServer()) {
            return false;
        }
        if(isModuleEnabled("Purchase")) {
            return true;
        }
        return false;
    }
    /**
     * Returns site id to site name, in the order of the sites query, which sorts by name.
     */
    public Map<Long,String> getAllSitesToSelect(Long userID, Integer noOfSitesToFetch, String searchText, String selectedElementIds, boolean isActiveSitesOnly) throws RemoteException, DataAccessException, Exception {
        Map<Long,String> allSitesToSelect = new LinkedHashMap<Long, String>();
        DataObject userSiteDO = DataAccessUtil.getInstance().get(getInstance().getSitesQuery(userID, noOfSitesToFetch, searchText, selectedElementIds, isActiveSitesOnly));
        if(userSiteDO != null && userSiteDO.containsTable("SDOrganization")) {
            Iterator sdOrganizationRowsIt = userSiteDO.getRows("SDOrganization");
            while(sdOrganizationRowsIt.hasNext()) {
                Row sdOrganizationRow = (Row)sdOrganizationRowsIt.next();
                if(sdOrganizationRow != null) {
                    allSitesToSelect.put((Long)sdOrganizationRow.get("ORG_ID"), (String)sdOrganizationRow.get("NAME"));
                }
            }
        }
        return allSitesToSelect;
    }
    
    public SelectQuery getSitesQuery(Long userID, Integer noOfSitesToFetch, String searchText, String selectedElementIds, boolean isActiveSitesAlone) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
        sq.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 2));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "ISDELETED"));
        Criteria c = null;
        if (searchText != null && !"".equals(searchText)) {
            Criteria search = new Criteria(Column.getColumn("SDOrganization", "NAME"), "*" + searchText + "*", 2, false);
            c = search;
        }
        if (selectedElementIds != null && !"".equals(selectedElementIds.trim())) {
            if (c != null) {
                c = c.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), selectedElementIds.split(","), 9));
            } else {
                c = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), selectedElementIds.split(","), 9);
            }
        }
        // UserSiteMapping is joined only when a user is given. Without one, every organization
        // matching the other filters is returned.
        if (userID != null) {
            sq.addJoin(new Join("SDOrganization", "UserSiteMapping", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 1));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
            sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));

            if (c != null) {
                c = c.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0));
            } else {
                c = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, 0);
            }
        }
        if (isActiveSitesAlone) {
            if (c != null) {
                c = c.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0));
            } else {
                c = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0);
            }
        }
        // With no search, selection, user or active-only filter, the query has no criteria and
        // returns all organizations.
        if (c != null) {
            sq.setCriteria(c);
        }
        // A null, zero or negative count leaves the query unranged and returns every matching
        // site.
        if (noOfSitesToFetch != null && noOfSitesToFetch > 0) {
            Range range = new Range(0, noOfSitesToFetch);
            sq.setRange(range);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        return sq;
    }
    
    /**
     * The remote-server flag is per instance and starts as false.
     */
    public void setRemoteServer(boolean isRemoteServer) {
        this.isRemoteServer = isRemoteServer;
    }

    public boolean isRemoteServer() {
        return isRemoteServer;
    }

    /**
     * Returns technician id to first name for purchase selection. Any exception yields the map
     * built so far.
     */
    public Map getTechniciansForPurchase(Long siteID,String searchText){
        Map allTechnicians = new HashMap();
        try{
            // In an asset build with no positive site, only technicians who are SDAdmin or hold
            // "Resources not in any site" are listed. The method returns early without querying by
            // site.
            if(isAssetBuild() && (siteID==null || siteID<=0)){
                Hashtable allTech = getAllTechnician(-1L);
                if(allTech.size()>0){
                    Long techId = null;
                    for(Object key:allTech.keySet()){
                        techId=(Long) key;
                        if(isUserContainsRole("SDAdmin",techId) || isUserContainsRole("Resources not in any site", techId)){
                            allTechnicians.put(techId,allTech.get(key));
                        }
                    }
                }
                return allTechnicians;
            }

            // A zero or negative site id is turned into null before the technician query.
            siteID = siteID>0?siteID:null;
            DataObject dObj = getAllTechnicianDO(siteID);

            Iterator itr = null;
            // Search text that is blank after trimming is treated as no search, and every
            // technician row is listed.
            if(searchText != null && !"".equals(searchText.trim())){
                itr = dObj.getRows("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText + "*", 2,false));
            }
            else{
                itr = dObj.getRows("AaaUser");
            }

            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                allTechnicians.put(row.get("USER_ID"), row.get("FIRST_NAME"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return allTechnicians;
    }
    
    public void removeSession(String ssoId) throws Exception {
        MDHUsers.getInstance().removeSession(ssoId);
    }

    public boolean validateEmailID(String searchText) {
        String ePattern = "^[a-zA-Z0-9.\"!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(searchText);
        return m.matches();
    }

    /**
     * Fills displayList (visible columns) and hideList (hidden columns) with {alias, header}
     * pairs, ordered by column index. Columns whose transformer cannot render them are left out.
     * Any failure is rethrown as RuntimeException.
     */
    public void setColumnsListForView(String viewName, long accountId, ArrayList displayList, ArrayList hideList, HttpServletRequest request) {
        try {
            TableViewModel model = null;
            ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
            request.getSession();
            if (model == null) {
                model = (TableViewModel) viewCtx.getViewModel();
            } else {
                model.getTableTransformerContext().setRequest(request);
            }
            DataObject viewConfigDO = viewCtx.getModel().getViewConfiguration();
            Long columnConfigName = (Long) viewConfigDO.getFirstValue("ACTableViewConfig", 4);
            DataObject configDO = TableViewModel.getColumnConfigDO(columnConfigName, viewConfigDO);
            TableTransformerContext context = model.getTableTransformerContext();
            TableViewModel.updateTableWithColumns(viewConfigDO);
            Iterator rows = viewConfigDO.getRows("ACTableColumns");
            ArrayList tableNames = new ArrayList();
            tableNames.add("ACColumnConfiguration");
            tableNames.add("ACRendererConfiguration");
            Row criteriaRow = new Row("ACColumnConfiguration");
            criteriaRow.set(1, columnConfigName);
            TreeMap viewList = new TreeMap();
            HashMap indexDisplayMap = new HashMap();
            while (rows.hasNext()) {
                Row columnRow = (Row) rows.next();
                Integer columnIndex = (Integer) columnRow.get(2);
                String columnAlias = (String) columnRow.get(3);
                String displayName = (String) columnRow.get(4);
                // criteriaRow is reused, and the alias is swapped in each time to select this
                // column's configuration.
                criteriaRow.set(3, columnRow.get(3));
                DataObject ccDO = configDO.getDataObject(tableNames, criteriaRow);
                String transformerName = (String) ccDO.getFirstValue("ACColumnConfiguration", 7);
                ColumnTransformer transformer = (ColumnTransformer) WebClientUtil.createInstance(transformerName);
                context.setColumnConfiguration(ccDO);
                context.setDisplayName(displayName);
                context.setColumnIndex(new Integer(-1));
                if (transformer.canRenderColumn(context)) {
                    // The header is read back from the context after rendering, so a transformer
                    // can change the display name.
                    transformer.renderHeader(context);
                    // TreeMap orders by index, and a repeated index keeps only the last column.
                    viewList.put(columnIndex, columnRow);
                    indexDisplayMap.put(columnIndex, context.getDisplayName());
                }
            }
            Iterator iterator = viewList.keySet().iterator();
            while (iterator.hasNext()) {
                Integer integer = (Integer) iterator.next();
                Row row = (Row) viewList.get(integer);
                Boolean visible = (Boolean) row.get(5);
                String alias = (String) row.get(3);
                String displayName = (String) row.get(4);
                String[] values = new String[2];
                values[0] = alias;
                values[1] = ((String) indexDisplayMap.get(integer));
                // Column 5 must be non-null, because unboxing a null Boolean throws.
                if (visible) {
                    displayList.add(values);
                } else {
                    hideList.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the keys "<module>_<id>" from every user's recent items, for example "Request_42". A
     * failure is printed and swallowed, which can leave a removal partly done.
     */
    public void deleteRecentItems(String moduleName,Long [] detailsIds) {
        try {
   
            Iterator itr = (Iterator)userRecentItems.entrySet().iterator();
        
            while(itr.hasNext())
            {
                Map.Entry pairs = (Map.Entry)itr.next();
                RecentItems ri = (RecentItems)pairs.getValue();
                for(int id=0;id<detailsIds.length;id++)
                    ri.getRIMap().remove(moduleName+"_"+detailsIds[id]);
            }
        
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public List<String> getAllInactiveSessionIDs() throws Exception{
        return MDHUsers.getInstance().getAllInactiveSessionIDs();
    }
    
    /**
     * Matches emails case-sensitively.
     */
    public HashMap getUserIDforEmailIDList(Set userList) throws Exception {
        return getUserIDforEmailIDList(userList, true);
    }
    
    /**
     * Returns userID mapped to email for ACTIVE SDUser rows only, or null rather than an empty map
     * when nothing matches. In the case-insensitive form only the column is lowered, so the emails
     * passed in must already be lower case.
     */
    public HashMap getUserIDforEmailIDList(Set userList, boolean isCaseSensitive) throws Exception {
        HashMap userIDEmailMap = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        Criteria criteria = null;
        if (isCaseSensitive) {
            criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), userList.toArray(), 8);

        } else {
            Column lowerCaseColumn = Column.createFunction("lower", new Object[]{Column.getColumn("AaaContactInfo", "EMAILID")});
            lowerCaseColumn.setDataType("CHAR");
            criteria = new Criteria(lowerCaseColumn, userList.toArray(), 8);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 2));

        sql.setCriteria(criteria);

        Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        Join join2 = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
        Join join3 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);

        sql.addJoin(join1);
        sql.addJoin(join2);
        sql.addJoin(join3);
        DataObject zrSDPUsers = ResourcesUtil.getInstance().get(sql);
        ResourcesUtil.getInstance().constructDataObject();
        if (!zrSDPUsers.isEmpty()) {
            userIDEmailMap = new HashMap();
            Iterator iter = zrSDPUsers.getRows("AaaContactInfo");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Row srcRow = new Row("ZRSharedUsers");//NO I18N
                Long contactID = (Long) row.get("CONTACTINFO_ID");
                String emailID = (String) row.get("EMAILID");
                Criteria criteria1 = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactID, 0);
                // A user reached through several contact rows keeps only the last email.
                Long userID = (Long) zrSDPUsers.getRow("AaaUserContactInfo", criteria1).get("USER_ID");
                userIDEmailMap.put(userID, emailID);
            }
        }
        return userIDEmailMap;
    }
    
    /**
     * Replaces backslash and slash with "-" and a double quote with "'", so a/b\"c becomes a-b-'c.
     * A null name is logged and returned as null.
     */
    String repalcedNotSupportedChars(String name) throws Exception {
        boolean isMatched = Boolean.TRUE;
        try
        {
            name = name.replace("\\", "-");
            name = name.replace("/", "-");
            name = name.replace("\"", "'");
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
            logger.log(Level.INFO, " Exception in replacing '' or '/' char in service category name");
        }
        return name;
    }
    
    /**
     * An exact key wins. Otherwise the first registered name that is a prefix is returned, and
     * HashMap order decides which one when several match. A name with no match is returned
     * unchanged.
     */
    public String getTableNameInLoadUDFDynamicModulesList(String tableName) throws Exception {

        if (loadUDFDynamicTableList().containsKey(tableName)) {
            return tableName;
        } else {
            Iterator tableNameItr = loadUDFDynamicTableList().keySet().iterator();
            while (tableNameItr.hasNext()) {
                String tabName = (String) tableNameItr.next();
                if (tableName.startsWith(tabName)) {
                    return tabName;
                }
            }
        }
        return tableName;
    }
    
    /**
     * Reads rootDir/zreports/<helpdesk>/sdp/DynamicModuleList.xml and returns null when the file
     * does not exist.
     */
    private Document getDocumentObjectForDynamicFiles() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External entities are never resolved while reading the module list
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        docFactory.setIgnoringElementContentWhitespace(true);
        // Entities with a public id resolve to an empty XML declaration. A null return leaves
        // other entities to the parser's default handling.
        docBuilder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                try {
                    return publicId == null ? null : new InputSource(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?>").getBytes()));//No I18N

                } catch (Exception ex) {
                    return null;
                }
            }
        });

        String dynamicModuleFileName = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";//NO I18N
        return new File(dynamicModuleFileName).exists() ? docBuilder.parse((new FileInputStream(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml"))) : null;//No I18N
    }
      
    /**
     * Builds the UDF_table map for the current helpdesk from DynamicModuleList.xml. The map is
     * stored only when the file exists, so a missing file is checked again on every call. Every
     * attribute read without a null check must be present, or the lookup throws
     * NullPointerException. Only module_last_name, parentTable and parentMainModule are optional.
     */
    public HashMap loadUDFDynamicTableList() throws Exception {
        logger.log(Level.INFO,"inside loading dynamic table list");
        HashMap dynamicTables = udfDynamicTableDetails.get(MDHThreadLocal.getHelpdesk());
        if (dynamicTables == null) {
            dynamicTables = new HashMap();
            Document docTable = getDocumentObjectForDynamicFiles();
            if(docTable != null)
            {
                NodeList table = docTable.getElementsByTagName("UDF_table");

                for (int i = 0; i < table.getLength(); i++) {
                    String tableName = (String) table.item(i).getAttributes().getNamedItem("name").getNodeValue();
                    HashMap details = new HashMap();
                    String first_name = (String) table.item(i).getAttributes().getNamedItem("module_first_name").getNodeValue();
                    if (table.item(i).getAttributes().getNamedItem("module_last_name") != null) {
                        String pkColumn = (String) table.item(i).getAttributes().getNamedItem("module_last_name").getNodeValue();
                        details.put("last_name", pkColumn);
                    }

                    if (table.item(i).getAttributes().getNamedItem("parentTable") != null) {
                        String pkColumn = (String) table.item(i).getAttributes().getNamedItem("parentTable").getNodeValue();
                        details.put("parentTable", pkColumn);
                    }
                    String pkColumn = (String) table.item(i).getAttributes().getNamedItem("pkColumn").getNodeValue();
                    String parentModule = (String) table.item(i).getAttributes().getNamedItem("parentModule").getNodeValue();
                    String regularsynccriteria = (String) table.item(i).getAttributes().getNamedItem("regularsynccriteria").getNodeValue();
                    String fullSyncCriteria = (String) table.item(i).getAttributes().getNamedItem("fullSyncCriteria").getNodeValue();
                    String description = (String) table.item(i).getAttributes().getNamedItem("description").getNodeValue();
                    String createdTime = (String) table.item(i).getAttributes().getNamedItem("createdTime").getNodeValue();
                    if (table.item(i).getAttributes().getNamedItem("parentMainModule") != null) {
                        details.put("parentMainModule", table.item(i).getAttributes().getNamedItem("parentMainModule").getNodeValue());
                    }
                    details.put("first_name", first_name);
                    details.put("pkColumn", pkColumn);
                    details.put("parentModule", parentModule);
                    // The key is spelled regularSyncCriteria, unlike the lowercase attribute it is
                    // read from.
                    details.put("regularSyncCriteria", regularsynccriteria);
                    details.put("description", description);
                    details.put("createdTime", createdTime);
                    details.put("fullSyncCriteria", fullSyncCriteria);
                    details.put("concatQuery", table.item(i).getAttributes().getNamedItem("concatQuery").getNodeValue());
                    details.put("column_name", table.item(i).getAttributes().getNamedItem("column_name").getNodeValue());
                    details.put("table_name", table.item(i).getAttributes().getNamedItem("table_name").getNodeValue());
                    details.put("isMultiSelectTable", table.item(i).getAttributes().getNamedItem("isMultiSelectTable").getNodeValue());
                    // Entries are keyed by the name after MDHSettings renames it, so lookups must
                    // use that form. When two entries end up with the same name, the later one
                    // wins.
                    tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
                    dynamicTables.put(tableName, details);
                    logger.log(Level.INFO, "Table Name " + tableName + " details " + details);
                }
                udfDynamicTableDetails.put(MDHThreadLocal.getHelpdesk(), dynamicTables);
            }
        }
        // Returns the cached map itself, so changes a caller makes are seen by later calls for the
        // same helpdesk.
        return dynamicTables == null ? new HashMap() : dynamicTables;
    }
    
    /**
     * Changes only the cached map returned by loadEntityList. The XML file is left as it is.
     */
    public void removeEntityDetail(String entityName) throws Exception
    {
        loadEntityList().remove(entityName);
    }
    
    /**
     * Unlike the UDF list, this stores the map even when the file is missing. After that, the file
     * is not read again for that helpdesk.
     */
    public HashMap loadEntityList() throws Exception{
        logger.log(Level.INFO,"inside loading dynamic table list");
        HashMap dynamicTables = dynamicEntityDetails.get(MDHThreadLocal.getHelpdesk());
        if (dynamicTables == null) {
            dynamicTables = new HashMap();
            Document docTable = getDocumentObjectForDynamicFiles();
            if (docTable != null) {
                NodeList table = docTable.getElementsByTagName("entity");
                
                for(int i=0; i<table.getLength(); i++)
                {
                    String entityName = (String) table.item(i).getAttributes().getNamedItem("name").getNodeValue();
                    HashMap details = new HashMap();
                    details.put("table_name", table.item(i).getAttributes().getNamedItem("table_name").getNodeValue());
                    details.put("column_name", table.item(i).getAttributes().getNamedItem("column_name").getNodeValue());
                    dynamicTables.put(entityName,details);
                    logger.log(Level.INFO,"Table Name "+entityName+" details "+details);
                }
            }
            dynamicEntityDetails.put(MDHThreadLocal.getHelpdesk(), dynamicTables);
        }
        return dynamicTables == null ? new HashMap() : dynamicTables;
    }
    
    /**
     * Works only because loadEntityList returns the cached instance. The entry is kept in memory
     * and not written to the file.
     */
    public void addEntityDetail(String entityName, String columnName, String tableName) throws Exception
    {
        Map entityDetail = new HashMap();
        entityDetail.put("table_name", tableName);
        entityDetail.put("column_name", columnName);
        loadEntityList().put(entityName, entityDetail);
    }
    
    /**
     * Resolves a table name to its module name. An exact key gives its first_name. Otherwise each
     * registered name that is a prefix of tableName adds the rest of the name as a number. For
     * example, with helpdesk 7 and tableName "Request_Additional_Fields_3_7", the first "_7" is
     * removed, tableNo is "3", and the result is first_name + "3". The loop does not stop at a
     * match, so a later matching prefix overwrites moduleName and sees the already stripped
     * tableName.
     */
    public String getZRModuleName(String tableName) throws Exception {
        String moduleName = null;
        if (loadUDFDynamicTableList().get(tableName) != null) {
            HashMap details = (HashMap) loadUDFDynamicTableList().get(tableName);
            moduleName = (String) details.get("first_name");
        } else {
            Iterator tableNameItr = loadUDFDynamicTableList().keySet().iterator();
            while (tableNameItr.hasNext()) {
                String tabName = (String) tableNameItr.next();
                if(tableName.startsWith(tabName)){
                    // The helpdesk suffix must be removed before tableNo is taken. Otherwise the
                    // suffix would become part of the number.
                    if(MDHThreadLocal.getHelpdesk() != 1){
                        tableName = RegExUtils.replaceFirst(tableName, "_"+MDHThreadLocal.getHelpdesk(), "");
                    }
                    
                    HashMap details = (HashMap) loadUDFDynamicTableList().get(tabName);
                    moduleName = (String) details.get("first_name");
                    // StringUtils.replace removes every occurrence of tabName, not only the
                    // leading one.
                    String tableNo = StringUtils.replace(tableName, tabName, "");
                    moduleName = moduleName + tableNo ;
                    // Request_Additional_Fields_ allows numbers 0 to 9, and the multi and heavy
                    // tables allow 0 to 4; a higher number gives null. A suffix that is not
                    // numeric throws NumberFormatException here.
                    if(tabName.equals("Request_Additional_Fields_")){
                        if(Integer.parseInt(tableNo) >= 10){
                            return null;
                        }
                    }else if(tabName.equals("Request_Multi_Fields_") || tabName.equals("Request_Heavy_Fields_")){
                        if(Integer.parseInt(tableNo) >= 5){
                            return null;
                        }
                    }
                }
            }
        }
        return moduleName;
    }

    // Checks whether the logged-in user is a requester.
    public boolean isLoggedInUserRequester() throws Exception {
        return getUserType().equals("Requester");
    }

    /**
     * The bridge is loaded by reflection on each call, and any failure returns "".
     */
    public String getLogoURL(HttpServletRequest request) {
        String logo = "";
        try {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            logo = sdpBridge.getLogoURL(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logo;
    }
    /**
     * Boolean.valueOf gives true only for "true" in any case. Null or any other value gives false.
     */
    public Boolean isOnholdScheduleMandatory() throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_HOLD_SCHEDULE","ONHOLDSCHEDULER"));
    }
    
    /**
     * True only when ../conf/ServerInfo.properties exists relative to user.dir.
     */
    public boolean isAwsInstance() {
        try {
            String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ServerInfo.properties"; //No I18N
            logger.log(Level.INFO, "serverInfoFilePath is calling {0}", serverInfoFilePath);
            File file = new File(serverInfoFilePath);
            return file.exists();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is getting while checking the file {0}", e);
            return Boolean.FALSE;
        }
    }
    
    /**
     * Requires both ServerInfo.properties and AWS_PAYG.txt.
     */
    public boolean isAwsPAYGInstance() {
        if(isAwsInstance()){
        try {
            String awsPaygFile = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "AWS_PAYG.txt";
            File file = new File(awsPaygFile);
            return file.exists();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while checking the file for AWS Pay-as-you-go {0}", ex);
            return false;
        }
       }
       return false;
    }
    
    /**
     * Compares against bare extension names, ignoring case. A full MIME type such as "image/png",
     * or null, gives false.
     */
    public Boolean isValidImageType(String contentType){
        String[] validFormats = {"jpeg","jpg","png","bmp","gif"};
        Boolean isValidFile = false;
        for(String format : validFormats){
            if(format.equalsIgnoreCase(contentType)){
                isValidFile = true;
                break;
            }
        }
        return isValidFile;
    }
    
    /**
     * Builds a LinkedHashMap in the order of the vectors, keyed by apiName + "_" + column alias
     * id. For example, api name "txt" with alias id 12 gives "txt_12". Vector slots 4 and 8 are
     * not read. An empty result is returned without being cached.
     */
    public Map getUserDefinedFieldsAsMap(String tableName) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        Map udfMap = (Map) CacheUtil.getFromCache("UDF_MAP", tableName, tableNames, Boolean.TRUE);
        if (udfMap == null) {
            Vector udfVec = getUserDefinedFields(tableName);
            if(udfVec.size() == 0){
                return new HashMap();
            }
            Vector typeVec = (Vector) udfVec.get(0);
            Vector aliasVec = (Vector) udfVec.get(1);
            Vector titleVec = (Vector) udfVec.get(2);
            Vector columnVec = (Vector) udfVec.get(3);
            Vector fieldTypeVec = (Vector) udfVec.get(5);
            Vector defaultValueVec = (Vector) udfVec.get(6);
            Map colNameVsPickListValues = (Map) udfVec.get(7);
            Vector colAliasIdVec = (Vector) udfVec.get(9);
            Vector fixedLengthVec = (Vector) udfVec.get(10);
            Vector onlyNumericVec = (Vector) udfVec.get(11);
            udfMap = new LinkedHashMap();
            // The alias id vector sets the count, so every other vector read here must be at least
            // as long.
            int size = colAliasIdVec.size();

            for (int i = 0; i < size; i++) {
                String columnName = (String) columnVec.get(i);
                CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType((String)fieldTypeVec.get(i));
                HashMap valueMap = new HashMap();
                valueMap.put("column_name", columnName);
                valueMap.put("admin_label", typeVec.get(i));
                valueMap.put("alias", aliasVec.get(i));
                valueMap.put("description", titleVec.get(i));
                valueMap.put("field_type", fieldTypeVec.get(i));
                valueMap.put("default_value", defaultValueVec.get(i));
                valueMap.put("columnaliasid", colAliasIdVec.get(i));
                valueMap.put("picklist_values", colNameVsPickListValues.get(columnName));
                valueMap.put("udf_name", fieldType.getApiName()+"_"+colAliasIdVec.get(i));
                valueMap.put("fixed_length", fixedLengthVec.get(i));
                valueMap.put("only_numeric", onlyNumericVec.get(i));
                udfMap.put( fieldType.getApiName()+"_"+colAliasIdVec.get(i), valueMap);
            }
            CacheUtil.addToCache("UDF_MAP", tableName, udfMap, tableNames);
        }
         
        return udfMap;
    }
    
    /**
     * Re-keys the UDF map by column name, and a repeated column name keeps the last entry. A null
     * or empty tableName gives an empty map.
     */
    public Map getUserDefinedFieldsAsRevMap(String tableName) throws Exception {
        Map revUdfMap = new HashMap();
        if (tableName != null && !"".equals(tableName)) {
            Map udfMap = getUserDefinedFieldsAsMap(tableName);
            Iterator iter = udfMap.keySet().iterator();
            while (iter.hasNext()) {
                String udfName = "" + iter.next();
                HashMap valueMap = (HashMap) udfMap.get(udfName);
                revUdfMap.put(valueMap.get("column_name"), valueMap);
            }
        }
        return revUdfMap;
    }
    
     /**
      * When the lookup throws, the site is treated as active.
      */
     public boolean isActiveSite(Long siteId) {
        boolean isActiveSite = true;
        try {
            isActiveSite = getAllSite(true).containsKey(siteId);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while checking Given site id is Active or inactive site : {0} ........{1}", new Object[]{siteId,ex});
        }
        return isActiveSite;
    }

    public String getUserPassword() {
        String userPassword = "";
        try {
            userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(userPassword != null && !userPassword.equals("")) {
                // In random mode a fresh password is generated on every call instead of reading a
                // stored one. Two calls never return the same value.
                userPassword = getUserRandomPassword();
            }
            else {
                userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED","LA_PASS");
                userPassword = AuthUtil.decryptString(userPassword);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching a user password {0}", ex);
        }
        return userPassword;
    }
    public String getUserExactPassword() {
        String userPassword = "";
        try {
            userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(userPassword != null && !userPassword.equals("")) {
                userPassword = getUserRandomPassword();
            }
            else {
                userPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED","LA_PASS");
                // Differs from getUserPassword only in how the predefined value is decoded. Here
                // it goes through Encoder.convertFromBase instead of AuthUtil.decryptString.
                userPassword = Encoder.convertFromBase(userPassword);
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching a user password {0}", ex);
        }
        return userPassword;
    }
    public String getUserRandomPassword() {
        String password = "";
        try {
          if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Password_Policy","LocalAuth"))){ 
           final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+{}[]<>=";
           Class SecuritySettingsUtil = Class.forName("com.calvodex.servicedesk.setup.util.SecuritySettingsUtil");
           Method method = SecuritySettingsUtil.getMethod("getPasswordPolicy");
           JSONObject pwdPolicy = (JSONObject)method.invoke(method);
           int min_length = pwdPolicy.getInt("min_length");
           // The length never drops below 30. A policy minimum of 8 gives 30, and 40 gives 40.
           if(min_length <= 30){ min_length=30; }
           password = generateString(source, min_length);
          } else {
          // Used when the LocalAuth policy flag is not exactly "true". A random UUID string is
          // always 36 characters.
          password =  UUID.randomUUID().toString();
          }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception is getting while generating the random password {0}",ex);
        }
        return password;
    }
      private String generateString(String characters, int length)
    {
       char[] text = new char[length];
       for (int i = 0; i < length; i++)
       {
        // Each character is drawn independently and uniformly from the source string, with the
        // index in [0, characters.length()).
        text[i] = characters.charAt(new SecureRandom().nextInt(characters.length()));
       }
    return new String(text);
    }

    public JSONObject getUpdateLocalAuthPass(HttpServletRequest request)throws Exception {
        JSONObject jsonResponse = new JSONObject();
        String status = "Success";
        String message = "sdp.admin.ad.localauth.successmessage";    
        try {
            String passWordType = request.getParameter("randomPass");
            logger.log(Level.FINE, "passWordType is calling {0}", passWordType);
            // A "true" request while random mode is already on falls through to the final branch
            // and reports no changes. A missing parameter does the same.
            if("true".equalsIgnoreCase(passWordType) && !isRandomPasswordEnabled()) {
                UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LA_PASS", 0));
                // Moves the row under RANDOM with a non-empty value, which is the only thing
                // isRandomPasswordEnabled tests.
                uquery.setUpdateColumn("PARAMETER", "RANDOM");
                uquery.setUpdateColumn("PARAMVALUE", "true");
                ResourcesUtil.getInstance().update(uquery);
                getInstance().populateSystemLog("Admin", "Local Authentication password configuration", "Predefined password changed to Random", null, 2, 2);
                List<FieldDiff> historyDiffValues =  new ArrayList<FieldDiff>();
                historyDiffValues.add(new FieldDiff("is_random_password", false, true));
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "local_auth_password_type", 1L, null, null, true));
            }
            else if ("false".equalsIgnoreCase(passWordType)){
                String previousPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED", "LA_PASS");
                if (previousPassword != null && !"".equals(previousPassword)) {
                    previousPassword = previousPassword.trim();
                }
                String currentPassword = request.getParameter("preDefinedPassValue");
                currentPassword.trim();
                if ("".equals(currentPassword)) {
                    status = "warning";
                    message = "sdp.admin.ad.localauth.predefpassword.empty";
                } else {
                    String pwdRuleCheck = "success";
                    // The submitted value arrives RSA-encrypted and must be decrypted before the
                    // rule check, or the check would run on cipher text.
                    currentPassword = com.calvodex.servicedesk.security.SecurityUtil.getInstance().decryptDataWithRSA(currentPassword);
                    Class SecuritySettingsUtil = Class.forName("com.calvodex.servicedesk.setup.util.SecuritySettingsUtil");
                    Method method = SecuritySettingsUtil.getMethod("validateForPasswordRule",String.class,String.class);
                    pwdRuleCheck = (String) method.invoke(method,"-",currentPassword);
                    currentPassword = AuthUtil.encryptString(currentPassword);
                    // Compared in encrypted form, the same form in which the stored value is kept.
                    // A rule-check failure blocks the update even when the value differs. A null
                    // previous value means the row is currently under RANDOM, so any valid value
                    // is written.
                    if ((previousPassword == null || !previousPassword.equals(currentPassword)) && "success".equals(pwdRuleCheck)) {
                        UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                        // Both modes share the LA_PASS rows and differ only in PARAMETER.
                        // Rewriting PARAMETER here is what makes isRandomPasswordEnabled report
                        // false afterwards.
                        uquery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LA_PASS", 0));
                        uquery.setUpdateColumn("PARAMETER", "PREDEFINED");
                        uquery.setUpdateColumn("PARAMVALUE", currentPassword);
                        ResourcesUtil.getInstance().update(uquery);
                        String logMessage = "";
                        List<FieldDiff> historyDiffValues =  new ArrayList<FieldDiff>();
                        if(previousPassword == null) {
                            logMessage = "Random password changed to Predefined";
                            historyDiffValues.add(new FieldDiff("is_random_password", true, false));
                        }
                        else {
                            logMessage = "Predefined password updated";
                        }
                        getInstance().populateSystemLog("Admin", "Local Authentication password configuration", logMessage, null, 2, 2);
                        // The audit entry records that the predefined password changed, but masks
                        // both sides so no password reaches the history.
                        historyDiffValues.add(new FieldDiff("predefined_password", "xxxxxxx", "xxxxxxx"));
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "local_auth_password_type", 1L, null, null, true));
                    }else{
                         if("success".equals(pwdRuleCheck)){
                        status = "Info";
                        message = "sdp.common.nochangestosave";
                      }else{ 
                        status = "Warning";
                        message = pwdRuleCheck;
                      }     
                    }
                }
            }
            else {
                status = "Info";
                message = "sdp.common.nochangestosave";
            }
            jsonResponse.put("status", status);
            // Keys resolve through the resource bundle unless the status is exactly "Warning",
            // whose message is already rule-check text. The empty-password case sets lowercase
            // "warning" on purpose, so its bundle key still gets resolved.
            if(!"Warning".equals(status)){
               jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString(message));
            }else{
               jsonResponse.put("message", message);
            }

        }
        catch(Exception ex) {
            jsonResponse.put("status", "Failure");
            jsonResponse.put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.localauth.failuremessage"));
            logger.log(Level.SEVERE, "Exception is getting while updating LA_PASS in GlobalConfig {0}", ex);
            getInstance().populateSystemLog("Admin", "Local Authentication password configuration", ex.getMessage(), null, 1, 2);
        }
        return jsonResponse;
    }
    /**
     * Random mode means any non-empty value under RANDOM/LA_PASS, whatever its text. A lookup
     * failure is reported as false.
     */
    public boolean isRandomPasswordEnabled() {
        boolean isRandomPWD = false;
        try {
            String randPwd = GlobalConfigUtil.getInstance().getGlobalConfigValue("RANDOM","LA_PASS");
            if(randPwd != null && !randPwd.equals("")) {
                isRandomPWD = true;
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while fetching random password {0}", ex);
        }
        return isRandomPWD;
    }

    public Map getAllRequestersToSelect(int noOfResultsToFetch, String searchText) {
        // This is an immutable shared map. It is returned unchanged to requesters, and to everyone
        // when the capacity computation below throws.
        Map allRequesterMap = Collections.EMPTY_MAP;
        try {
            if("Requester".equals(getInstance().getUserType())) {
                return allRequesterMap;
            }
            // A negative count makes the capacity negative, and the constructor throws. The catch
            // then returns the empty map above.
            allRequesterMap = new LinkedHashMap(noOfResultsToFetch*2);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
            Join sdUserToAAAUserJoin = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 2);
            sq.addJoin(sdUserToAAAUserJoin);
            sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 2));
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 1));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            // Adding (Many-to-1) join to get the email details of the user
            Join userToUserContactInfoJoin = new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
            sq.addJoin(userToUserContactInfoJoin);
            Join aaaUserContactToContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 1);
            sq.addJoin(aaaUserContactToContactInfoJoin);
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            Criteria c =new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0);
            c = c.and(new Criteria(Column.getColumn("PortalTechnicians","ID"),(Object)null,0));
            if (searchText != null && !"".equals(searchText)) {
                // The search text is wrapped in wildcards so it can match anywhere in the first
                // name or the email.
                Criteria search =  new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"*"+searchText+"*",2,false);
                search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),"*"+searchText+"*",2,false));
                c = c.and(search);
            }
            // Zero or a negative count leaves the query unbounded.
            if (noOfResultsToFetch > 0) {
                Range range = new Range(1, noOfResultsToFetch);
                sq.setRange(range);
            }
            sq.setCriteria(c);
            DataObject dobj = ResourcesUtil.getInstance().get(sq);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator sdUserItr = dobj.getRows("SDUser");
                while(sdUserItr.hasNext()){
                    Row sdUserRow = (Row) sdUserItr.next();
                    boolean isVIPUser = (Boolean) sdUserRow.get("ISVIPUSER");
                    Long requesterUserId = (Long)sdUserRow.get("USERID");
                    Row aaaUserRow = (Row) dobj.getRow("AaaUser",sdUserRow,sdUserToAAAUserJoin);
                    if(aaaUserRow != null){
                        StringBuilder userInfoBuffer = new StringBuilder();
                        // Each value has the form "name,email,isVIP", for example "Ann,,true" when
                        // no email is found. A null first name is appended as "null".
                        userInfoBuffer.append(aaaUserRow.get("FIRST_NAME")).append(",");
                        Row userContactRow = dobj.getRow("AaaUserContactInfo", aaaUserRow, userToUserContactInfoJoin);
                        if (userContactRow != null) {
                            Row aaaContactInfoRow = dobj.getRow("AaaContactInfo", userContactRow, aaaUserContactToContactInfoJoin);
                            if (aaaContactInfoRow != null) {
                                Object mail = aaaContactInfoRow.get("EMAILID");
                                if (mail != null) {
                                    userInfoBuffer.append(mail);
                                }
                            }
                        }
                        userInfoBuffer.append(",").append(isVIPUser);
                        allRequesterMap.put(requesterUserId,userInfoBuffer.toString());
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return allRequesterMap;
    }

    /**
     * For a particular siteID, only support groups associated with the site will be returned. For -1 or null, only support groups without a site will be returned.
     * @param siteID - ID of the site.
     * @param noOfResultsToFetch - number of groups needs to be returned.
     * @param searchTxt - fetches groups contains the searchTxt.
     * @return map of the matching support groups
     * @throws Exception
     */
    public Map getAllSupportGroupsToSelect(Long siteID, int noOfResultsToFetch, String searchTxt) throws Exception {
        DataObject cachedQueueDO = getAllQueuesDOFromCache();

        if(cachedQueueDO == null){
            return Collections.EMPTY_MAP;
        }

        Criteria queueCriteria = null;
        boolean groupByQueueName = false;
        Column queueDefnSiteColumn = Column.getColumn("QueueDefinition", "SITEID");
        Criteria nullCri = new Criteria(queueDefnSiteColumn, null, 0);
        Long userId = getUserId();
        boolean isQueueScoped = (isUserContainsRole("ViewScopedReq", userId) || isUserContainsRole("ViewQueueReq", userId));
        Join techOwnGroupJoin = null;
        boolean  shouldIncludeQueueIdColumnInQuery = false;
        // Queue-scoped users are limited to groups they are listed on in Queue_Technician. That
        // limit replaces the site restriction for the -2 case.
        if(isQueueScoped){
            techOwnGroupJoin = new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 2);
        }

        // Applying site criteria
        if (siteID != null && !siteID.equals(-1L)) {
            // All-access technicians skip this branch and fall to the final else, so they get
            // groups from every site, grouped by name.
            if ((siteID.equals(-2L)) && (!getInstance().getSDAllAccessTechnicians(null).containsKey(userId))) {
                Map sites = getUserSites(userId);
                groupByQueueName = true;
                if(isQueueScoped){
                    // No impact
                }else if ((sites != null) && (!sites.isEmpty())) {
                    // Without queue scoping, -2 means groups from every site the user belongs to.
                    // Unassigned groups are added only with the ViewRequestsNotInAnySite role.
                    ArrayList siteIds = new ArrayList();
                    Iterator sitesIter = sites.keySet().iterator();
                    while (sitesIter.hasNext()) {
                        siteIds.add(sitesIter.next());
                    }
                    queueCriteria = new Criteria(queueDefnSiteColumn, siteIds.toArray(), 8);
                    if (getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        queueCriteria = queueCriteria.or(nullCri);
                    }
                } else if (getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    queueCriteria = nullCri;
                }
            } else if (siteID > 0L) {

                Long referedSiteID = getReferedSiteID(siteID, 7);
                // A refer site is replaced by the site it refers to, so groups come from the
                // referenced site. A null lookup makes the criterion match a null SITEID.
                if(referedSiteID == null || siteID.longValue() != referedSiteID.longValue()){
                    logger.log(Level.INFO,"In getAllSupportGroupsToSelect, given SiteID : {0} seems be a refer site. Its refered SiteID : {1}",new Object[]{siteID,referedSiteID});
                    siteID = referedSiteID;
                }

                queueCriteria = new Criteria(queueDefnSiteColumn, siteID, 0);
                shouldIncludeQueueIdColumnInQuery = isQueueScoped;
            }else{
                groupByQueueName = true;
            }
        } else {
            queueCriteria = nullCri;
            shouldIncludeQueueIdColumnInQuery = isQueueScoped;
        }

        if (searchTxt != null && !searchTxt.isEmpty()) {
            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*"+searchTxt+"*", 2, false);
            queueCriteria = (queueCriteria!=null)?queueCriteria.and(queueNameCrit):queueNameCrit;
        }
        // Deleted groups are always excluded. This is ANDed last so it applies on top of the site
        // and search criteria.
        Criteria isNotDeletedCriteria =  new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0);
        queueCriteria = (queueCriteria!=null)?queueCriteria.and(isNotDeletedCriteria):isNotDeletedCriteria;

        Map resultMap = null;
        // The cached DataObject is used only for a plain single-site or unassigned listing.
        // Grouping and the technician join need a database query.
        if(!groupByQueueName && techOwnGroupJoin == null){
            resultMap = new LinkedHashMap();
            Iterator queueRowItr = (techOwnGroupJoin!=null) ?cachedQueueDO.getRows("QueueDefinition",queueCriteria, techOwnGroupJoin) : cachedQueueDO.getRows("QueueDefinition", queueCriteria);
            // Stops at noOfResultsToFetch. Zero or a negative count yields an empty map.
            for(int itrCount=0; queueRowItr.hasNext() && itrCount < noOfResultsToFetch; itrCount++){
                Row queueRow = (Row)queueRowItr.next();
                resultMap.put((Long) queueRow.get("QUEUEID"),(String) queueRow.get("QUEUENAME"));
            }
        }else{

            SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));

            Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
            sq.addSelectColumn(queueNameCol);
            sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));

            // QUEUEID is selected only when results are not grouped by name. The same flag tells
            // executeRelationalAPIQuery whether that column is present.
            if(shouldIncludeQueueIdColumnInQuery){
                sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
            }

            // Grouping by name collapses same-named groups from different sites into one entry.
            if(groupByQueueName){
                List groupList = new ArrayList();
                groupList.add(queueNameCol);
                GroupByClause grClause = new GroupByClause(groupList);
                sq.setGroupByClause(grClause);
            }

            sq.setRange(new Range(0, noOfResultsToFetch));

            if(techOwnGroupJoin !=null){
                sq.addJoin(techOwnGroupJoin);
                // Restricts the joined rows to the current user's assignments, so only that
                // technician's groups remain.
                Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),userId,0);
                queueCriteria = queueCriteria!=null? queueCriteria.and(userCrit):userCrit;
            }

            if (queueCriteria != null) {
                sq.setCriteria(queueCriteria);
            }

            resultMap = executeRelationalAPIQuery(sq, "SupportGroups Grouping", shouldIncludeQueueIdColumnInQuery);
        }
        return resultMap;
    }

    public Map getAllSupportGroupsToSelect(Object[] siteID, Integer noOfDeptsToFetch, String searchText, String selectedElementIds, boolean isDeparmentSiteNeeded) throws Exception {

        Map allGroups = new LinkedHashMap();
        DataObject deptDO = DataAccessUtil.getInstance().get(getInstance().getGroupQuery(siteID,noOfDeptsToFetch,searchText,selectedElementIds,isDeparmentSiteNeeded));
        if (deptDO != null) {
            Iterator it = deptDO.getRows("QueueDefinition");
            // Without the site suffix, each entry maps QUEUEID to QUEUENAME as stored.
            if(!isDeparmentSiteNeeded) {
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    allGroups.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
                }
            } else {
                it.hasNext();
                while (it.hasNext()) {
                    if (deptDO.containsTable("QueueDefinition")) {
                        Row deptRow = (Row) it.next();
                        Long deptSiteId = (Long) deptRow.get("SITEID");
                        String groupSiteName ="";
                        // Groups with a site get ", <site name>" appended, and under an MSP
                        // license also ", <account name>". An example is "Network, Site A, Account
                        // B".
                        if (deptSiteId != null && deptDO.containsTable("SDOrganization")) {
                            Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), deptSiteId, 0);
                            Row sdOrganizationRow = deptDO.getRow("SDOrganization", sdOrganizationCriteria);
                            groupSiteName = ", "+(String) sdOrganizationRow.get("NAME");
                            if(getInstance().isMSPLicense()){
                                String accountName = MSPFactory.getAccountUtil().getAccountNameFromSite(deptSiteId);
                                groupSiteName = groupSiteName + ", "+accountName;
                            }
                        }
                        String deptName = (String) deptRow.get("QUEUENAME");
                        allGroups.put((Long) deptRow.get("QUEUEID"), (String) deptRow.get("QUEUENAME")+groupSiteName);
                    }
                }
            }
        }
        return allGroups;
    }
     /**
      * Delegates with false as the flag.
      */
     public LinkedHashMap<Long,HashMap> getAllUniqueSupportGroupsToSelect() throws Exception {
        return getAllUniqueSupportGroupsToSelect(false);
    }

    public LinkedHashMap<Long, HashMap> getAllUniqueSupportGroupsToSelect(Boolean includeInactiveValues) throws Exception{
        LinkedHashMap<Long, HashMap> allGroups = new LinkedHashMap<Long, HashMap>();
        try{
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            Criteria restricted_crit = null;
            // Only SDAdmin, or HelpdeskConfig without restricted access, sees groups from every
            // site. Everyone else is limited by site.
            if(!getInstance().isUserContainsRole("SDAdmin") && (!getInstance().isUserContainsRole("HelpdeskConfig") || isRestrictedAccess())){
                restricted_crit = getQueueCritForSiteRestrictedTech(getInstance().getUserId());
            }

            DataObject queueDO = DataAccessUtil.getInstance().get(sdpBridge.getGroupsListToRequestQuery(restricted_crit, includeInactiveValues));
            if(queueDO != null){
                Iterator queueIter = queueDO.getRows("QueueDefinition");
                while(queueIter.hasNext()){
                    Row queueRow = (Row) queueIter.next();
                    Long groupId = (Long) queueRow.get("QUEUEID");
                    String groupName = (String) queueRow.get("QUEUENAME");
                    HashMap group = new HashMap();
                    group.put("id", groupId);
                    group.put("text", groupName);
                    // Keyed by queue id, so a repeated id keeps only the last row.
                    allGroups.put(groupId, group);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return allGroups;
    }
    
    // Caching all the queues
    public DataObject getAllQueuesDOFromCache() throws Exception {
        DataObject queueDO = null;
        // The table names are passed to the cache along with the entry.
        List tableNames = new ArrayList(4);
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");

        queueDO = (DataObject) CacheUtil.getFromCache("ALL_QUEUEDEF_DO", tableNames, false);
        if (queueDO == null) {
            synchronized (this) {
                // Checked again under the lock so that a thread which waited does not query again
                // after another thread has filled the cache. The lock is on this instance only.
                queueDO = (DataObject) CacheUtil.getFromCache("ALL_QUEUEDEF_DO", tableNames, false);
                if (queueDO == null) {
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));
                    sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
                    queueDO = DataAccessUtil.getInstance().get(sq);
                    CacheUtil.addToCache("ALL_QUEUEDEF_DO", queueDO, tableNames);
                }
            }
        }
        return queueDO;
    }
    
    public Map<String, String> executeRelationalAPIQuery(SelectQuery sq, String connectionName, boolean idBasedResult) {
        Connection cn = null;
        DataSet dataset = null;
        Map<String, String> uniqueQueueNameMap = new LinkedHashMap<>();
        try {
            cn = DBUtilities.getInstance().getConnection(connectionName);
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            dataset = RelationalAPI.getInstance().executeQuery(sq, cn);
            // The key column depends on idBasedResult, but the value is always the queue name. A
            // repeated key overwrites the value and keeps its first position.
            String keyColumn = idBasedResult ? "QUEUEID" : "QUEUENAME";
            if (dataset != null) {
                while (dataset.next()) {
                    String key = dataset.getValue(keyColumn).toString();
                    String val = dataset.getValue("QUEUENAME").toString();
                    // Escape the key and wrap it in single quotes
                    key = "'" + key.replace("\\", "\\\\").replaceAll("'", "\\\\'").replace("\"", "\\\"").replace("=", "&eq;") + "'";
                    uniqueQueueNameMap.put(key, val);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            // The dataset is closed before its connection, on both the success path and the
            // failure path.
            DBUtilities.closeQuietly(dataset);
            DBUtilities.closeQuietly(cn);
        }
        return uniqueQueueNameMap;
    }
    
    public List getUniqueQueueNamesForTechnician(Long techId) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
        sq.addSelectColumn(queueNameCol);
        if(!isUserContainsRole("ViewScopedReq", techId) && !isUserContainsRole("ViewQueueReq", techId)){
            if(!isUserContainsRole("SDAdmin") && !getSDAllAccessTechnicians(null).containsKey(techId)){
                Criteria siteCrit = getQueueCritForSiteRestrictedTech(techId);
                // A null criteria means the technician has no sites and no not-in-any-site role.
                // Returning early avoids running the query without a filter, which would list
                // every queue.
                if(siteCrit == null){
                    return Collections.EMPTY_LIST;
                }
                sq.setCriteria(siteCrit);
            }
        }
        else{
            Join join = new Join("QueueDefinition","Queue_Technician",new String[]{"QUEUEID"},new String[]{"QUEUEID"},2);
            sq.addJoin(join);
            sq.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),techId,0));
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        List groupList = new ArrayList();
        groupList.add(queueNameCol);
        // Grouping by name collapses groups that share a name across sites into one entry.
        GroupByClause grClause = new GroupByClause(groupList);
        sq.setGroupByClause(grClause);
        ArrayList queueNames = new ArrayList();
        Connection cn=null;
        DataSet dataset=null;
        try {
            cn=DBUtilities.getInstance().getConnection("Unique QueueNames For Tech");
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            dataset=RelationalAPI.getInstance().executeQuery(sq, cn);
            if(dataset!=null){
                while(dataset.next()){
                    String colName = dataset.getValue("QUEUENAME").toString();
                    queueNames.add(colName);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(dataset);
            DBUtilities.closeQuietly(cn);
        }
        return queueNames;
    }
    
    public Criteria getQueueCritForSiteRestrictedTech(Long techId)throws Exception{
        // Builds a site filter for queues: an IN over the technician's sites, plus an OR with
        // SITEID null when the technician has ViewRequestsNotInAnySite. Returns null when neither
        // applies.
        List sitesForTech = getTechSiteIDs(techId);
        Criteria siteCrit = null;
        if(!sitesForTech.isEmpty()){
            siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sitesForTech.toArray(), QueryConstants.IN);
        }
        if(isUserContainsRole("ViewRequestsNotInAnySite", techId)){
            // Queues with no site are added with OR, so they are included alongside the
            // technician's own sites.
            Criteria defSiteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
            siteCrit = (siteCrit == null)? defSiteCrit : siteCrit.or(defSiteCrit);
        }
        return siteCrit;
    }
    
    public List<Long> getAllowedQueueIdsOfTechnician(Long userId, String siteId){
       
        List<Long> queueIdsForTech = new ArrayList<>();
        try{
            // The string "-1" is treated like no site. A non-numeric siteId throws here and the
            // outer catch returns the empty list.
            Long siteIdInLong = siteId!= null?Long.valueOf(Long.parseLong(siteId)):null;
            if(siteIdInLong != null && siteIdInLong.longValue() == -1L){
                siteIdInLong = null;
            }
            
            Long  referedSiteID = getReferedSiteID(siteIdInLong,7); 
            // The referred site replaces the given one whenever they differ or either is null. So
            // a null referred site leaves the filter as SITEID equal to null.
            if(referedSiteID==null || siteIdInLong == null || siteIdInLong.longValue() != referedSiteID.longValue()){
                logger.log(Level.INFO, "In getAllSupportGroupsToSelect, given SiteID : {0} seems be a refer site. Its refered SiteID : {1}", new Object[]{siteIdInLong, referedSiteID});	               
                siteIdInLong = referedSiteID;
            }
        
            DataObject allQueuesDObj = getInstance().getAllQueuesDOFromCache();
            
            Criteria allowedSiteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIdInLong,QueryConstants.EQUAL);
           
            if(isUserContainsRole("ViewScopedReq", userId) || isUserContainsRole("ViewQueueReq", userId)){
                // With a scoped role, only the scoped queues inside the site count. An empty scope
                // returns no queues. If fetching the scope fails, the exception is printed and
                // only the site filter applies.
                List<Long> scopedQueues = Collections.EMPTY_LIST;
                try {
                    scopedQueues=getScopedQueuesOfTech(userId);
                    if (scopedQueues.isEmpty()) {
                        return queueIdsForTech;
                    }
                    Criteria scopedQueueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), scopedQueues.toArray(), QueryConstants.IN);
                    allowedSiteCrit = allowedSiteCrit.and(scopedQueueCrit);
                } catch (Exception ee) {
                    ee.printStackTrace();
                } 
            }
            Iterator queueItrForTech = allQueuesDObj.getRows("QueueDefinition",allowedSiteCrit);

            while(queueItrForTech.hasNext()){
                Row r = (Row)queueItrForTech.next();
                queueIdsForTech.add(((Long)r.get("QUEUEID")));
            }
            
            return queueIdsForTech;
        }catch(Exception ee){
            ee.printStackTrace();
            return queueIdsForTech;
        }
    }
    
     public List<Long> getScopedQueuesOfTech(Long userId) throws Exception{
        // The list is cached per user and returned as is. Callers share the cached instance.
        List<Long>scopedQueueIdsForTech = (List<Long>)CacheUtil.getFromLRUCache("DASHBOARD_SCOPED_QUEUES", userId);
        if(scopedQueueIdsForTech == null) 
        {
            String queueTechTable = "Queue_Technician";
            String queueIdCol = "QUEUEID";
            
            Criteria crit = new Criteria(Column.getColumn(queueTechTable, "TECHNICIANID"), userId, QueryConstants.EQUAL);
            DataObject queueTechDO = DataAccessUtil.getInstance().get(queueTechTable, crit);

            scopedQueueIdsForTech = new ArrayList<>();
            Iterator itr = queueTechDO.getRows(queueTechTable);
            while (itr.hasNext()) {
                Row techQueueRow = (Row)itr.next();
                scopedQueueIdsForTech.add((Long) techQueueRow.get(queueIdCol));
            }
            List tableLst = new ArrayList(1);
            tableLst.add(queueTechTable);
            CacheUtil.addToLRUCache("DASHBOARD_SCOPED_QUEUES", userId, scopedQueueIdsForTech, tableLst);
        }   
        return scopedQueueIdsForTech;
    }
    
    public Map getAllSupportGroupsToSelect( Long siteId , Integer noOfGroupsToFetch ,String searchText ,String selectedElementIds , boolean isGroupSiteNeeded ) throws Exception{
        Map allGroups = new LinkedHashMap();
        
        DataObject queueDO =  DataAccessUtil.getInstance().get(getInstance().getSupportGroupsQuery(siteId, noOfGroupsToFetch, searchText, selectedElementIds, isGroupSiteNeeded));
        if(queueDO != null){
            Iterator queueIter = queueDO.getRows("QueueDefinition");
            while(queueIter.hasNext()){
                Row queueRow = (Row) queueIter.next();
                String groupSiteName = (String) queueRow.get("QUEUENAME");		
                Long groupSiteId = (Long) queueRow.get("SITEID");
                // The site name is appended only when it was joined and the group has a site. For
                // example "Hardware" becomes "Hardware, Main Office".
                if (isGroupSiteNeeded) {
                    if (groupSiteId != null) {
                        if (queueDO.containsTable("SDOrganization")) {
                            Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), groupSiteId, QueryConstants.EQUAL);
                            Row sdOrganizationRow = queueDO.getRow("SDOrganization", sdOrganizationCriteria);
                            if (sdOrganizationRow != null) {
                                groupSiteName = groupSiteName + ", " + (String) sdOrganizationRow.get("NAME");
                            }
                        }
                    }
                }
                allGroups.put((Long) queueRow.get("QUEUEID"), groupSiteName);
            }
        }
        return allGroups;    
    }

    public SelectQuery getSupportGroupsQuery(Long siteId, Integer noOfGroupsToFetch, String searchText, String selectedElementIds, boolean isGroupSiteNeeded) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        if (isGroupSiteNeeded) {
            sq.addJoin(new Join("QueueDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        }
        Criteria finalCriteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        // A siteId of -1 means no site filter. A siteId of 0 selects groups with no site (SITEID
        // null). Any other value matches that site exactly.
        if (siteId != null && siteId != -1) {
            if (siteId == 0) {
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
            } else {
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            }
        }
        if (searchText != null && !"".equals(searchText)) {
            if (isGroupSiteNeeded) {
                // The search text is wrapped in * on both sides. When site names are joined, it
                // matches either the group name or the site name.
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", QueryConstants.LIKE, false).or(new Criteria(Column.getColumn("SDOrganization", "NAME"), "*" + searchText + "*", QueryConstants.LIKE, false)));
            } else {
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", QueryConstants.LIKE, false));
            }
        }
        if (selectedElementIds != null && !"".equals(selectedElementIds.trim())) {
            // Already selected ids are excluded. "3,7" is split into the strings "3" and "7".
            finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), selectedElementIds.split(","), QueryConstants.NOT_IN));
        }

        if (noOfGroupsToFetch != null) {
            // Limits the query to noOfGroupsToFetch rows, counted from the first row.
            Range range = new Range(1, noOfGroupsToFetch);
            sq.setRange(range);
        }
        sq.setCriteria(finalCriteria);
        return sq;
    }
    
    // Get manager role of the given user.
    public Integer getManagerRole(Long userID)throws Exception{
        DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
        // Stays 0 when there is no manager data at all.
        Integer managerRole = 0;
        // The whole UserManager table is loaded once and cached. Later lookups filter it in
        // memory.
        if(deptDO == null){
            deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria)null);
            ArrayList tablesList = new ArrayList();
            tablesList.add("UserManager");
            tablesList.add("AaaUser");
            CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
        }
        if(deptDO != null && !deptDO.isEmpty()){
            Criteria crDept = new Criteria (Column.getColumn("UserManager","USERID"),userID, QueryConstants.EQUAL);
            managerRole = (Integer) deptDO.getValue("UserManager","MANAGERROLE" , crDept);
            return managerRole;
        }
        return managerRole;
    }

    public boolean isCustomTriggerEmptyCritAllowed(String module) throws Exception {
        boolean isAllowed = false;
        // module must not be null. For example "request" gives the category
        // "REQUEST_CUSTOM_TRIGGER".
        String category = module.toUpperCase()+"_CUSTOM_TRIGGER";
        DataObject globalConfigDO = getGlobalConfigCache();
        if (globalConfigDO != null) {
            Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
            Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_EMPTY_CRIT_ALLOWED", QueryConstants.EQUAL));
            Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
            // A missing row leaves the result false. Only a value of "true" in any case enables
            // it.
            if (row != null) {
                String value = (String) row.get("PARAMVALUE");
                if (value.equalsIgnoreCase("true")) {
                    isAllowed = true;
                }
            }
        }
        return isAllowed;
    }

    public List getAllKeysByValue(Map source, Object valueToCheck) {
        // Returns null when source or valueToCheck is null, and an empty list when nothing
        // matches.
        List keys = null;
        if (source != null && valueToCheck != null) {
            keys = new ArrayList();
            for (Object key : source.keySet()) {
                if (valueToCheck.equals(source.get(key))) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    public Object getKeyByValue(Map source, Object valueToCheck) {
        if (source != null && valueToCheck != null) {
            // Returns the first match in the map's iteration order, or null when nothing matches.
            for (Object key : source.keySet()) {
                if (valueToCheck.equals(source.get(key))) {
                    return key;
                }
            }
        }
        return null;
    }
    
   // Get user groups as a map
    public LinkedHashMap getAllGroupsToSelect(Integer noOfGroupsToFetch, String searchText, String selectedElementIds, String restrictSiteIds, String selectedSiteIds, boolean is_for_bcm_groups , String criteria) throws RemoteException, DataAccessException, Exception {
        return getAllGroupsToSelect(noOfGroupsToFetch, searchText, selectedElementIds, restrictSiteIds, selectedSiteIds, is_for_bcm_groups, criteria, Boolean.FALSE);
    }
    
    public LinkedHashMap getAllGroupsToSelect(Integer noOfGroupsToFetch, String searchText, String selectedElementIds, String restrictSiteIds, String selectedSiteIds, boolean is_for_bcm_groups, String criteria, Boolean getAllGroups) throws RemoteException, DataAccessException, Exception {
        LinkedHashMap groupDetails = new LinkedHashMap();
        // getAllGroups true returns a plain id-to-name map unless BCM groups are requested.
        DataObject userGroupsDO = getAllGroupDO(searchText, selectedElementIds, restrictSiteIds, selectedSiteIds, criteria, getAllGroups);
        if (userGroupsDO != null && userGroupsDO.containsTable("QueueDefinition")) {
            Map siteMap = getAllSite(false);
            Iterator UserGroupitr = userGroupsDO.getRows("QueueDefinition");
            // The counter is raised before the check, so with noOfGroupsToFetch 2 the third pass
            // returns two entries.
            int i = 0;
            while (UserGroupitr.hasNext()) {
                i += 1;
                if (noOfGroupsToFetch != null) {
                    if (i > noOfGroupsToFetch) {
                        return groupDetails;
                    }
                }
                Row UserGroupRow = (Row) UserGroupitr.next();
                Long siteId = (Long) UserGroupRow.get("SITEID");
                // A null SITEID is stored as -1, so -1 is both the "siteid" value and the siteMap
                // key for groups without a site.
                if(siteId == null){
                   siteId = -1L;
                }
                String groupName = (String) UserGroupRow.get("QUEUENAME");
                Long groupId = (Long) UserGroupRow.get("QUEUEID");
                // BCM entries append the site name only for groups that have a site, for example
                // "Network,Branch".
                if (is_for_bcm_groups) {
                    String text = groupName;
                    if(siteId!=null && siteId!=-1){
                       text = groupName + "," + siteMap.get(siteId); 
                    }
                    groupDetails.put(groupId, text);
                } else if (getAllGroups) {
                    String text = groupName;
                    groupDetails.put(groupId, text);
                } else {
                    HashMap groupMap = new HashMap();
                    groupMap.put("id", groupId);
                    groupMap.put("siteid", siteId);
                    groupMap.put("name", groupName);
                    groupMap.put("site", siteMap.get(siteId));
                    groupDetails.put(groupId, groupMap);
                }
            }
        }
        return groupDetails;
    }

    /**
     * Get the active groups of sites that do not refer to another site's groups, filtered by the given inputs
     *
     * @param searchText The search Text
     * @param selectedElementIds The group Ids to exclude
     * @param restrictSiteIds The restrict Site Ids
     * @param selectedtSiteIds The selected Site Ids
     * @param criteria "EXCLUDE" to leave out the restrict Site Ids, otherwise only they are taken
     * @param getAllGroups whether a non-admin user gets all groups instead of only his own
     * @return The Data Object
     * @throws java.lang.Exception threw Exception
     */
    private DataObject getAllGroupDO(String searchText, String selectedElementIds, String restrictSiteIds, String selectedtSiteIds, String criteria, Boolean getAllGroups) throws Exception {
        List tableNames = new ArrayList(2);
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        // The cached DataObject holds every non-referring active group. All input filters are
        // applied to it in memory below, so it must not carry any caller-specific filter.
        DataObject nonReferSiteQueueDO = (DataObject) CacheUtil.getFromCache("NON_REFER_QUEUEDEF_DO", tableNames, false);
        if (nonReferSiteQueueDO == null) {
            SelectQuery nonReferSiteSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
            nonReferSiteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));

            nonReferSiteSQL.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));

            Criteria customSiteGroup = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1).and(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0);
            Criteria activeGroup = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0);
            // Groups with no site are always kept. Other groups are kept only when their site's
            // setting with CONFIGID 4 is not "refer".
            nonReferSiteSQL.setCriteria(activeGroup.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(customSiteGroup)));

            nonReferSiteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
            nonReferSiteQueueDO = DataAccessUtil.getInstance().get(nonReferSiteSQL);
            CacheUtil.addToCache("NON_REFER_QUEUEDEF_DO", nonReferSiteQueueDO, tableNames);
        }
        Criteria inputCriteria = null;
        if ((searchText != null) && (!"".equals(searchText))) {
            Criteria searchCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), "*" + searchText + "*", 2, false);
            inputCriteria = searchCrit.and(inputCriteria);
        }
        if ((selectedElementIds != null) && (!"".equals(selectedElementIds.trim()))) {
            Criteria selectedCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), selectedElementIds.split(","), 9);
            inputCriteria = selectedCrit.and(inputCriteria);
        }
        if ((restrictSiteIds != null) && (!"".equals(restrictSiteIds.trim()))) {
            Criteria restrictCrit = null;
            // The replacements below run from the most to the least specific pattern. A middle
            // ",-1," is turned into "," so the ids around it stay separated, as "5,-1,7" becomes
            // "5,7". Then a trailing ",-1", a leading "-1," and a lone "-1" are removed, as "-1"
            // becomes "".
            boolean containsNull = false;
            // -1 stands for "no site"; take it out of the id list and remember it
            if (restrictSiteIds.contains(",-1,")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace(",-1,", ",");
            }
            if (restrictSiteIds.contains(",-1")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace(",-1", "");
            }
            if (restrictSiteIds.contains("-1,")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace("-1,", "");
            }
            if (restrictSiteIds.contains("-1")) {
                containsNull = true;
                restrictSiteIds = restrictSiteIds.replace("-1", "");
            }
            // criteria must not be null whenever restrictSiteIds is non-empty.
            if (criteria.equals("EXCLUDE")) {
                if (!"".equals(restrictSiteIds.trim())) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), restrictSiteIds.split(","), 9);
                }
                // Groups without a site are kept unless -1 was in the excluded list.
                if (containsNull) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 1).or(restrictCrit);
                } else {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(restrictCrit);
                }
                inputCriteria = restrictCrit.and(inputCriteria);
            } else {
                if (!"".equals(restrictSiteIds.trim())) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), restrictSiteIds.split(","), 8);
                }
                // When -1 was given, groups without a site are added to those of the listed sites.
                if (containsNull) {
                    restrictCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(restrictCrit);
                }
                inputCriteria = restrictCrit.and(inputCriteria);
            }
        }
        if ((selectedtSiteIds != null) && (!"".equals(selectedtSiteIds.trim()))) {
            boolean containsNull = false;
            if (selectedtSiteIds.contains(",-1,")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace(",-1,", ",");
            }
            if (selectedtSiteIds.contains(",-1")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace(",-1", "");
            }
            if (selectedtSiteIds.contains("-1,")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace("-1,", "");
            }
            if (selectedtSiteIds.contains("-1")) {
                containsNull = true;
                selectedtSiteIds = selectedtSiteIds.replace("-1", "");
            }
            Criteria selectedSite = null;
            
            if (!"".equals(selectedtSiteIds.trim())) {
                selectedSite = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), selectedtSiteIds.split(","), 8);
            }
            if (containsNull) {
                selectedSite = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0).or(selectedSite);
            }
            
            inputCriteria = selectedSite.and(inputCriteria);
              // The per-technician limit only applies inside this block, so it needs a non-empty
              // selectedtSiteIds. getAllGroups must not be null here, because it is unboxed.
              if (!isUserContainsRole("SDAdmin")  && !getAllGroups) {
                ArrayList criteriaVal = getGroupsForTechnician(getUserId());
                inputCriteria = inputCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), criteriaVal.toArray(new Long[criteriaVal.size()]), 8));
            }
        }
        if (inputCriteria != null) {
            // Without any filter the cached DataObject itself is returned.
            return nonReferSiteQueueDO.getDataObject("QueueDefinition", inputCriteria);
        } else {
            return nonReferSiteQueueDO;
        }
    }

    /**
     * Returns "-" for a null or non-positive time. Otherwise it returns "<label>||h:mm AM/PM",
     * where the label is the localized Today or Yesterday, or "d Mon yyyy". For example, 14:05 on
     * 3 March 2024 that is not today or yesterday gives "3 Mar 2024||2:05 PM".
     */
    public String getFormattedTimeValue(Long userId, Long time) throws Exception {
        String finalStr = "-";
        String am_pm = null;

        if ((time != null) && (time > 0)) {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            Calendar calendar = new GregorianCalendar(stm);

            calendar.setTimeInMillis(time);
            // HOUR runs from 0 to 11, so noon and midnight both read 0 here.
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int year1 = calendar.get(Calendar.YEAR);
            int month1 = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is 0-based, which matches this array's order.
            String month_name = months[month1];
            int day1 = calendar.get(Calendar.DATE);

            String minutes = Integer.toString(minute);
            String hours = Integer.toString(hour);
            // Minutes are padded to two digits, but hours are not.
            if (minute < 10) {
                minutes = "0" + minute;
            }

            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                am_pm = "AM";
            } else {
                am_pm = "PM";
            }
            // Only the PM case is raised to 12. A time such as 00:15 prints as "0:15 AM".
            if ("PM".equals(am_pm) && (hour == 0)) {
                hour = hour + 12;
                hours = Integer.toString(hour);
            }
            //today
            Hashtable today = DateTime.determine_From_To_Times("today", userId);
            long todayfromdate = (Long) today.get("date1");
            long todaytodate = (Long) today.get("date2");

            //yesterday
            Hashtable yesterday = DateTime.determine_From_To_Times("yesterday", userId);
            long yesterdayfromdate = (Long) yesterday.get("date1");
            long yesterdaytodate = (Long) yesterday.get("date2");

            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            // Both ranges include date1 and exclude date2.
            if ((time >= todayfromdate) && (time < todaytodate)) {//if Today then shows only time
                finalStr = bnd.getString("common.calendar.today") + "||" + hours + ":" + minutes + " " + am_pm;
            } else if ((time >= yesterdayfromdate) && (time < yesterdaytodate)) {//if Yesterday then shows only time
                finalStr = bnd.getString("sdp.reports.yesterday") + "||" + hours + ":" + minutes + " " + am_pm;
            } else {//Else displays date and time
                finalStr = day1 + " " + month_name + " " + year1 + "||" + hours + ":" + minutes + " " + am_pm;
            }
        }

        return finalStr;
    }
    
    /**
     * This method will update Periodic Table Attribute "Execute Immediatly" value as true. 
     *  @param scheduleName
     */
    public void updatePeriodicSchedule(String scheduleName) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));
            sql.addSelectColumn(Column.getColumn("Periodic", "*"));

            sql.addJoin(new Join("Periodic", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            sql.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0));

            DataObject dObject = ResourcesUtil.getInstance().get(sql);
            if (dObject.containsTable("Periodic")) {
                // Only the first matching Periodic row is changed.
                Row periodicRow = dObject.getRow("Periodic");
                periodicRow.set("EXECUTE_IMMEDIATELY", Boolean.TRUE);
                dObject.updateRow(periodicRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell whether the flag was set.
            logger.log(Level.SEVERE, "Exception while updating EXECUTE_IMMEDIATELY value as true : {0}", ex);
        }
    }
    
    /**
     * This method will update Periodic Table Attribute "TIME_PERIOD" value as Daily PostgreSQL Backup Hours. 
     */
    public void updateBackupPeriodicTime() {
    	try {
         SelectQuery sql = new SelectQueryImpl(Table.getTable("Periodic"));
         sql.addSelectColumn(Column.getColumn("Periodic", "*"));
         sql.addJoin(new Join("Periodic", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
         sql.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0));
         DataObject dObject = ResourcesUtil.getInstance().get(sql);
         if (dObject.containsTable("Periodic")) {
             Row periodicRow = dObject.getRow("Periodic");
             // The setting holds days and TIME_PERIOD is stored in hours, so 3 days gives 72.
             Long days = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
             periodicRow.set("TIME_PERIOD", Long.valueOf(days * 24));
             dObject.updateRow(periodicRow);
             ResourcesUtil.getInstance().update(dObject);
         }
     } catch (Exception ex) {
         logger.log(Level.SEVERE, "Exception while updating Backup Periodic Time for Postgres: {0}", ex);
     }
    }
    
    /**
    * Update Status of All BackUp
    */
    public void updateBackupScheduleStatus() {
        try {
            Boolean isRescheduled = false;
            
            //updating DATABASE with 'true'
            String databaseBackup = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATABASE", "BACKUPSCHEDULE");
            // This is parsed before any setting is changed, so a missing or non-numeric
            // DAILYPGBACKUP value throws here and skips every update in this method.
            Long dailyPgDays = Long.valueOf(GlobalConfigUtil.getInstance()
                    .getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));
            String cleanUpInterval = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP", "BACKUPSCHEDULE");
            // Any value other than "true", null included, is switched to "true".
            if ( !("true".equalsIgnoreCase(databaseBackup)) ) {
                updateBackupStatus("DATABASE");
            }
            //Updating the CLEANUP INTERVAL from 1 to 2
            if ( (cleanUpInterval != null) && ("1".equals(cleanUpInterval))) {
                updateBackupStatus("CLEANUP");
            }
           //Reschedule the backup task if it is due later than the backup interval
            String backupStatus =GlobalConfigUtil.getInstance().getGlobalConfigValue("STATUS", "BACKUPSCHEDULE");
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));

            String[] base = { "SCHEDULE_ID" };
            Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
            sqi.addJoin(j0);

            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", 0);
            // The clone is taken before the due-time filter is added, so sq2 finds the backup task
            // whatever its SCHEDULE_TIME is.
            SelectQuery sq2 = (SelectQuery) sqi.clone();
            sq2.setCriteria(c);
            // Days are converted to milliseconds, so 7 days gives 7 * 86,400,000 = 604,800,000.
            long timevalue = dailyPgDays * 24 * 60 * 60 * 1000l;
            long currentTime = System.currentTimeMillis();
            long toreschedule = currentTime + timevalue;
            c = c.and(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), new Timestamp(toreschedule), 5));
            sqi.setCriteria(c);
            DataObject dObj = DataAccessUtil.getInstance().get(sqi);
            if (dObj.containsTable("Task_Input")) {
                Long backupId = (Long) dObj.getFirstValue("Task_Input", "SCHEDULE_ID");
                Criteria c1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), backupId, 0);
                // This removes every Task_Input row of the backup schedule before a new task is
                // scheduled with an empty input row.
                ResourcesUtil.getInstance().delete(c1);
                DataObject taskDo = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                taskDo.addRow(taskInputRow);
                getInstance().updatePeriodicSchedule("BackupSchedule");
                Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
                DataObject spTaskInput = scheduler.scheduleTask("BackupSchedule", "ScheduledBackupTemplate", taskDo, 3, 500, -1, "CommonActivities");
                logger.log(Level.INFO, " BackUp Schedule DO : {0} :", spTaskInput);
                // This lets the enable step below run even when the task's ADMIN_STATUS is not 4.
                isRescheduled = true;
            }
       
            //Enable the backup schedule again if it was disabled
            if (backupStatus != null) {
                // This runs after any reschedule above, so it reads the newly created task row
                // instead of the deleted one.
                DataObject dObject = DataAccessUtil.getInstance().get(sq2);
                if (dObject.containsTable("Task_Input")) {
                    Iterator it = dObject.getRows("Task_Input");
                    if (it.hasNext()) {
                        Row row = (Row) it.next();
                        Integer status = (Integer) row.get("ADMIN_STATUS");
                        // This only acts when the STATUS setting is "disabled". The setting is
                        // then set to "enabled" and the task row's ADMIN_STATUS is set in the same
                        // pass.
                        if ("disabled".equalsIgnoreCase(backupStatus) && (status.equals(4) || isRescheduled)) {
                            updateBackupStatus("STATUS");
                            row.set("ADMIN_STATUS", Integer.valueOf(3));
                            dObject.updateRow(row);
                            ResourcesUtil.getInstance().update(dObject);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing the backup status : {0}", ex);
        }

    }
    
    /**
     * Update Global Config values for the given parameters in BackUp Schedule
     * @param parameter the Parameter such as STATUS , DATABASE, CLEANUP
     */
    public void updateBackupStatus(String parameter) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", 0);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0);
            c = c.and(c1);
            sqi.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sqi);
            if (dob.size("GlobalConfig") != -1) {
                // Only the first row is changed. The parameter is matched ignoring case, and an
                // unknown parameter leaves PARAMVALUE unchanged.
                Row row = dob.getRow("GlobalConfig");
                String param = row.getString("PARAMETER");
                if ("STATUS".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "enabled");
                }
                else if ("DATABASE".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "true");
                }
                else if ("CLEANUP".equalsIgnoreCase(param)) {
                    row.set("PARAMVALUE", "2");
                }
                dob.updateRow(row);
            }
            // The update call runs even when no row was changed.
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while changing the backup configurations : {0}", e);
        }

    }
     
    public SDResourceBundle getResourceBundleObject(HttpServletRequest req) {
        SDResourceBundle sdResourceBundle=null;
    	try {
    		// Returns null when construction fails, so callers must check for null.
    		sdResourceBundle=new SDResourceBundle(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return sdResourceBundle;
    }
    
    public JSONObject getAvailableLicense() {
    	return MDHLicense.getInstance().getAvailableLicense();
    }

    public JSONObject getLicenseDetails(String key,Long helpdeskID){
    	return MDHLicense.getInstance().getLicenseDetails(key,helpdeskID);
    }
    
    /**
     * Returns fixed trial values: 1 user, 200 devices, project management on, and the Enterprise
     * edition.
     */
    public Properties getTrailLicenseProp() {
    	Properties prop = new Properties();
    	try {
            // The result is not used. If this call throws, the returned Properties is empty
            // because none of the puts run.
            MDHSettings.getInstance().getHelpdeskStatus();
    		prop.put("NoOfUsers", "1");
    		prop.put("NoOfDevices" ,"200");
    		prop.put("Project_Management", "true");
    		prop.put("Edition", "Enterprise");
    	
    	}
    	catch (Exception ex) {
    		logger.log(Level.SEVERE, "Exception is getting while setting property {0}", ex);
    	}
    	logger.log(Level.INFO, "prop is calling123 {0}", prop);
    	return  prop;
    }

    /*
     * Helper for technician lookups, realtime notification state, asset booking and loan history, and
     * a few settings lookups.
     */

    public HashMap getTechsWithRole(String role, String key) throws Exception
    {
        // These table names are passed to CacheUtil.addToCache with both cached maps.
        List tableNames = new ArrayList();
        tableNames.add("PortalTechnicians");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        tableNames.add("AaaRoleToCategory");
        tableNames.add("AaaContactInfo");
        tableNames.add("AaaUser");
        tableNames.add("AaaLogin");
        tableNames.add("AaaAccount");
        tableNames.add("AaaUserContactInfo");        
        
        HashMap TECHNICIANS_FOR_NOTIFICATION= null;
        HashMap TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL=null;
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The cache is only used outside MSP licenses
        if(!sdUtil.isMSPLicense()){
            TECHNICIANS_FOR_NOTIFICATION = (HashMap) CacheManager.getCacheRepository().getFromCache("SDPTechsWith_" + role);

        // The email-keyed map is cached under its own key, "SDPTechsWith_1" followed by the role.
        // For role "Admin" the two keys are "SDPTechsWith_Admin" and "SDPTechsWith_1Admin".
        TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL = (HashMap) CacheManager.getCacheRepository().getFromCache("SDPTechsWith_1" + role);
        }

        // Only the by-id map decides whether to query again. Under an MSP license both maps are
        // null here, so every call runs the query and nothing is cached.
        if (TECHNICIANS_FOR_NOTIFICATION == null) {
            // LinkedHashMap keeps the order in which users are put, which is the order the USER_ID
            // iterator returns them.
            TECHNICIANS_FOR_NOTIFICATION = new LinkedHashMap();
            TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL = new LinkedHashMap();
                SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
                Join j2 = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                sq.addJoin(j2);
                Join j3 = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
                sq.addJoin(j3);
                Join j4 = new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
                sq.addJoin(j4);
                Join j5 = new Join("SDAuthorizedRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
                sq.addJoin(j5);
                Join j6 = new Join("AaaImpliedRole", "AaaRole", new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, 1);
                sq.addJoin(j6);
                Join j7 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                sq.addJoin(j7);
                Join j8 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                sq.addJoin(j8);
                sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
                sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
                sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
                sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
                sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
                sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
                sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
                sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
                Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), role, 0);
                sq.setCriteria(criteria);
                logger.log(Level.FINE, " getTechsWithRole select query is " + RelationalAPI.getInstance().getSelectSQL(sq));
                DataObject dob = ResourcesUtil.getInstance().get(sq);
                Iterator it1 = dob.get("AaaUser", "USER_ID");
                while (it1.hasNext()) {
                    Long userId = (Long) it1.next();
                    Criteria cri1 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                    String userName = (String) dob.getValue("AaaUser", "FIRST_NAME", cri1);
                    Criteria cri2 = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0);
                    // Each technician gets one contact-info id from AaaUserContactInfo, and that
                    // id selects the EMAILID.
                    Long contId = (Long) dob.getValue("AaaUserContactInfo", "CONTACTINFO_ID", cri2);
                    Criteria cri3 = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contId, 0);
                    String email = (String) dob.getValue("AaaContactInfo", "EMAILID", cri3);
                    // The by-id map holds every technician as {name, email}. The email may be null
                    // or empty here.
                    TECHNICIANS_FOR_NOTIFICATION.put(userId, new String[]{userName, email});
                    // Only technicians with a non-empty email enter the email map, as {name,
                    // userId as text}. If two technicians share an email, the later one replaces
                    // the earlier one.
                    if (email != null && !email.equals("")) {
                        TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL.put(email, new String[]{userName, userId.toString()});
                    }
                }
                
                sdUtil = ServiceDeskUtil.getInstance();
                if(!sdUtil.isMSPLicense()){
                    CacheUtil.addToCache("SDPTechsWith_" + role, TECHNICIANS_FOR_NOTIFICATION, tableNames);
                    CacheUtil.addToCache("SDPTechsWith_1" + role, TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL, tableNames);
                }
                
        }
        // Only the exact key "Email" selects the email map. Any other key, null included, returns
        // the by-id map.
        if ("Email".equals(key)) {
            return TECHNICIANS_FOR_NOTIFICATION_WITH_EMAIL;
        }
        return TECHNICIANS_FOR_NOTIFICATION;
    }

    /**
     * Builds an id-to-details map ({"id", "name", "status"}) for technicians joined to AaaLogin,
     * PortalUsers and PortalTechnicians.
     */
    public LinkedHashMap<Long, HashMap> getLoginExistsTechnicians() throws Exception{
        LinkedHashMap<Long, HashMap> allTechDetails = new LinkedHashMap<Long, HashMap>();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            Join j2 = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
            sq.addJoin(j2);
            sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
            sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject dobj = ResourcesUtil.getInstance().get(sq);
            Iterator it = dobj.getRows("AaaUser");
            // The bridge is loaded by class name and a new instance is made on every call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            NotificationUtil notifUtil = NotificationUtil.getInstance();
            while(it.hasNext()){

                Row row = (Row) it.next();
                Long techId = (Long) row.get("USER_ID");
                String first_name = (String) row.get("FIRST_NAME");
                HashMap techDetails = new HashMap();
                techDetails.put("id", techId);
                techDetails.put("name", first_name);
                String status = "offline";
                // A technician is "online" only when the notification layer reports them logged in
                // and the bridge also reports them online as "Technician". Otherwise the status
                // stays "offline".
                if(notifUtil.isUserLoggedIn(techId.toString())){
                    if(sdpBridge.isTechnicianOnline(techId, "Technician")){
                        status = "online";
                    }
                }
                techDetails.put("status", status);
                allTechDetails.put(techId, techDetails);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return allTechDetails;
    }

    /**
     * Removes the session from the notification channel info, then from the servlet's user info.
     */
    public void logOutUserFromSession(String sessionId,String userId) throws Exception{
        try {
            // If this call throws, the servlet removal below is skipped and the exception is only
            // printed.
            NotificationUtil.getInstance().removeUserChannelInfo(sessionId, userId);
            NotificationServlet.removeUserInfo(userId, sessionId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one AssetBookingHistory row plus three AssetBookingHistoryDiff rows for a sent
     * notification, all in one add call.
     */
    public void populateNotifyBooking(Long notificationID, Long bookingId, Boolean isEscalated) throws ServiceDeskException{
        try {
            // A booking id of 0 writes nothing. A null id fails on unboxing and surfaces as the
            // ServiceDeskException below.
            if(bookingId != 0L) {    
                DataObject bookingDO = ResourcesUtil.getInstance().constructDataObject();
                Long user = getInstance().getUserId();
                // With no current user, the history is attributed to the system user.
                if(user == null){
                    user = getInstance().getSystemUser();
                }
                Row bookingRow = new Row("AssetBookingHistory");
                bookingRow.set("BOOKINGID", bookingId);
                bookingRow.set("OPERATION", "Notification");
                bookingRow.set("OPERATIONOWNERID", user);
                bookingRow.set("OPERATIONTIME", System.currentTimeMillis());
                bookingDO.addRow(bookingRow);
                Row historyDetailRow = new Row("AssetBookingHistoryDiff");
                // Each diff row copies HISTORYID from the history row so all three rows point to
                // the same history entry.
                historyDetailRow.set("HISTORYID", bookingRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "NOTIFICATIONID");
                historyDetailRow.set("CURRENT_VALUE", notificationID);
                bookingDO.addRow(historyDetailRow);
                historyDetailRow = new Row("AssetBookingHistoryDiff");
                historyDetailRow.set("HISTORYID", bookingRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "Notification name");
                historyDetailRow.set("CURRENT_VALUE", "Email Booking Owner Notification");
                bookingDO.addRow(historyDetailRow);
                historyDetailRow = new Row("AssetBookingHistoryDiff");
                historyDetailRow.set("HISTORYID", bookingRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "NOTIFICATIONTITLE");
                historyDetailRow.set("CURRENT_VALUE", "Email_Booking_Owner");
                bookingDO.addRow(historyDetailRow);
                ResourcesUtil.getInstance().add(bookingDO);
            }
        } catch (Exception e) {
            // Every failure, including nulls, is rethrown with error code 18016.
            ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_Booking, for the sent notification.", e) ;
            sde.setErrorCode(18016);
            throw sde;
        }
    }

     /**
      * Same history pattern as populateNotifyBooking, using LoanHistory and LoanHistoryDiff. The
      * third diff row records isEscalated.
      */
     public void populateNotifyLoan(Long notificationID, Long loanId, Boolean isEscalated) throws ServiceDeskException{
        try {
            // A loan id of 0 writes nothing.
            if(loanId != 0L) {
                DataObject assetLoanDO = ResourcesUtil.getInstance().constructDataObject();
                Long user = getInstance().getUserId();
                if(user == null){
                    user = getInstance().getSystemUser();
                }
                Row loanHistoryRow = new Row("LoanHistory");
                loanHistoryRow.set("LOANID", loanId);
                loanHistoryRow.set("OPERATION", "Notification");
                loanHistoryRow.set("OPERATIONOWNERID", user);
                loanHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
                assetLoanDO.addRow(loanHistoryRow);

                Row historyDetailRow = new Row("LoanHistoryDiff");
                historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "id");
                historyDetailRow.set("CURRENT_VALUE", notificationID);
                assetLoanDO.addRow(historyDetailRow);
                historyDetailRow = new Row("LoanHistoryDiff");
                historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "name");
                historyDetailRow.set("CURRENT_VALUE", "EmailUser");
                assetLoanDO.addRow(historyDetailRow);
                historyDetailRow = new Row("LoanHistoryDiff");
                historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "ISESCALATED");
                historyDetailRow.set("CURRENT_VALUE", isEscalated);
                assetLoanDO.addRow(historyDetailRow);
                ResourcesUtil.getInstance().add(assetLoanDO);

                // Unboxing happens here, after the history rows were already added. A null
                // isEscalated therefore throws at this point, and the exception is wrapped with
                // code 18016.
                if(isEscalated){
                    DataObject mcDO = ResourcesUtil.getInstance().constructDataObject();
                    mcDO = dbUtils.getRows("Loan", new Criteria(Column.getColumn("Loan", "LOANID"), loanId, 0));
                     if (mcDO != null) {
                        Row mcRow = mcDO.getFirstRow("Loan");
                        // The Loan row is only ever set to escalated here, never reset to false.
                        mcRow.set("ISESCALATED", isEscalated);
                        mcDO.updateRow(mcRow);
                        ResourcesUtil.getInstance().update(mcDO);
                     }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_Loan, for the sent notification.", e) ;
            sde.setErrorCode(18016);
            throw sde;
        }
    }

     /**
      * Falls back to "refer" when the DefaultSiteSettings value is null.
      */
     private String getSiteSettings() throws Exception {
        if((GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings","SiteSettings")) != null) {
        return (GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings","SiteSettings"));
        }
        else {
            return "refer";
        }
    }

     public String getGMapsAPIKey() throws Exception{
        String backupFilePassword = "";
        // The global config holds the id of the PasswordInfo row that stores the key
        String passwordIdStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "Google_API_Key", "");
        // With no configured id the method returns the empty string. A non-numeric id throws
        // NumberFormatException from parseLong.
        if(passwordIdStr != null && !passwordIdStr.isEmpty()){
            Long passwordId = Long.parseLong(passwordIdStr);
            SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
            Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, 0);
            passwordSq.setCriteria(passwordCr);
            DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
            if(passwordDO != null){
                Row curRow = passwordDO.getFirstRow("PasswordInfo");
                // The stored value is trimmed of surrounding whitespace before it is returned.
                backupFilePassword = ((String) curRow.get("DOMAINPASSWORD")).trim();
            }
        }
        return backupFilePassword;
     }

    /**
     * Looks the parameter up in the DataObject from getAttachmentConfigCache and returns null when
     * no AttachmentConfig row has that PARAMETER.
     */
    public String getAttachmentConfigParamValue(String parameter) throws Exception{
    DataObject dobj = getAttachmentConfigCache();
    Criteria cr = new Criteria(Column.getColumn("AttachmentConfig","PARAMETER"),parameter,0);
    String paramValue = (String)dobj.getValue("AttachmentConfig","PARAMVALUE",cr);
    return paramValue;
    }

/**
 * Only builds the query; the caller runs it. Full rows are selected from each user-related table,
 * but only the id columns from PortalUsers and PortalTechnicians.
 */
public SelectQuery getQueryForSDUserPersonality() {
SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
sq.addSelectColumn(Column.getColumn("SDUser", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserProfile", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
sq.addSelectColumn(Column.getColumn("SDOrgUser", "*"));
sq.addSelectColumn(Column.getColumn("SDOrgContactUser", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserPostalAddr", "*"));
sq.addSelectColumn(Column.getColumn("AaaUserConfigRecord", "*"));
sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
sq.addSelectColumn(Column.getColumn("UserManager", "*"));
sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
sq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2));
sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));

sq.addJoin(new Join("AaaUser", "AaaUserProfile", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "SDOrgUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "SDOrgContactUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaUserPostalAddr", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaUserConfigRecord", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1));
// This join links a user to DepartmentDefinition rows whose DEPTHEADID is that user.
sq.addJoin(new Join("SDUser", "DepartmentDefinition", new String[]{"USERID"}, new String[]{"DEPTHEADID"}, 1));
sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
sq.addJoin(new Join("AaaUser", "UserManager", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
// Rows are limited to UserManager entries for the helpdesk held by the calling thread's
// MDHThreadLocal, so the same call can give different results on different threads.
sq.setCriteria(new Criteria((Column.getColumn("UserManager", "HELPDESKID")), (Object) MDHThreadLocal.getHelpdesk(), 0));
return sq;
}

    public JSONObject getSiteGroupModel()throws Exception
    {
        logger.log(Level.FINE,"1--->getSiteGroupModel"+System.currentTimeMillis());
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        JSONObject siteGrpJSON = null;        
        siteGrpJSON=(JSONObject) CacheUtil.getFromCache("SITE_GRP_MODEL",tableNames,true); 
        if (siteGrpJSON == null){
            // Checked again under the lock so a thread that waited here reuses a model another
            // thread just cached instead of building and caching it a second time.
            synchronized(ServiceDeskUtil.this){            
                siteGrpJSON=(JSONObject) CacheUtil.getFromCache("SITE_GRP_MODEL",tableNames,true);            
                if (siteGrpJSON == null){
                    // Builds a cache entry keyed by site id. Each value is [site name, {queueId:
                    // [queue name, {}]}]. Key "0" holds groups that have no site.
                    SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SDOrganization"));
                    Join sitedef = new Join("SDOrganization", "SiteDefinition",
                            new String[]{"ORG_ID"}, new String[]{"SITEID"},2);
                    siteSQL.addJoin(sitedef);
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
                    siteSQL.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
                    Criteria crit = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,0);
                    siteSQL.setCriteria(crit);
                    Join queueJoin=new Join("SiteDefinition", "QueueDefinition", new String[]{"SITEID"}, new String[]{"SITEID"},1);
                    siteSQL.addJoin(queueJoin);
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","SITEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","ISDELETED"));
                    siteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"),true));
                    DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);
                    logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
                    // Second query: groups not tied to any site. They go under key "0", behind the
                    // placeholder option text.
                    SelectQuery groupSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    groupSQL.addSelectColumn(Column.getColumn("QueueDefinition","*"));
                    groupSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"),true));
                    Criteria crit1 = new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0);
                    crit1 = crit1.and(new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 0));
                    groupSQL.setCriteria(crit1);
                    DataObject groupDO = DataAccessUtil.getInstance().get(groupSQL);
                    siteGrpJSON = new JSONObject();
                    String defaultOption = "-- Select Site --";
                    JSONObject allGrpJSON = new JSONObject();
                    ArrayList allGrpArray = new ArrayList();
                    Iterator allGrpIter = groupDO.getRows("QueueDefinition");
                    while(allGrpIter.hasNext()){
                        Row grpRow = (Row)allGrpIter.next();
                        Long gKey = (Long)grpRow.get("QUEUEID");
                        String gValue = (String)grpRow.get("QUEUENAME");
                        ArrayList grpArray = new ArrayList();
                        grpArray.add(gValue);
                        grpArray.add(new JSONObject());
                        // Each group entry is a two-element array: the name, then an empty object.
                        // Site groups below use the same shape, so all entries have one layout.
                        allGrpJSON.put(gKey.toString(), new JSONArray(grpArray));
                    }
                    allGrpArray.add(defaultOption);
                    allGrpArray.add(allGrpJSON);
                    siteGrpJSON.put("0", allGrpArray);
                    logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
                    // Without SiteDefinition rows only the "0" entry is built, and that reduced
                    // model is cached as it is.
                    if(siteDO != null && siteDO.containsTable("SiteDefinition"))
                    {
                        Hashtable siteIDName = new Hashtable();
                        Iterator siteIter = siteDO.getRows("SDOrganization");
                        while(siteIter.hasNext())
                        {
                            Row siteRow = (Row) siteIter.next();
                            Long gKey = (Long) siteRow.get("ORG_ID");
                            String gValue = (String) siteRow.get("NAME");
                            siteIDName.put(gKey,gValue);
                        }
                        Criteria refCriteria = null;
                        refCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"),null,1);
                        // The same first argument, 4, is passed to getPureReferedSites below. The
                        // two calls should keep using matching values.
                        refCriteria = refCriteria.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"),getPureReferedSitesDC(Integer.valueOf(4)),9));

                       refCriteria = refCriteria.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0));
                        Iterator grpIter = siteDO.getRows("QueueDefinition",refCriteria);
                        Hashtable siteGroupHash = new Hashtable();
                        while(grpIter.hasNext())
                        {
                            Row grpRow = (Row)grpIter.next();
                            Long sKey = (Long)grpRow.get("SITEID");
                            Long gKey = (Long)grpRow.get("QUEUEID");
                            String gValue = (String)grpRow.get("QUEUENAME");
                            // Hashtable rejects null keys, so a group row whose SITEID is null
                            // would throw here.
                            if(siteGroupHash.get(sKey) != null)
                            {
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                ((JSONObject)siteGroupHash.get(sKey)).put(gKey.toString(),grpArray);
                                
                            }
                            else
                            {
                                JSONObject grpJSON = new JSONObject();
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                grpJSON.put(gKey.toString(), grpArray);
                                siteGroupHash.put(sKey,grpJSON);
                            }
                        }
                        logger.log(Level.FINE,"3--->"+System.currentTimeMillis());
                        Enumeration e=siteGroupHash.keys();
                        while(e.hasMoreElements())
                        {
                            Object id=e.nextElement();
                            ArrayList tmpList = new ArrayList();
                            // Hashtable.get returns null when the site has no SDOrganization row
                            // in siteDO. The list then holds a null name.
                            tmpList.add(siteIDName.get(id));
                            tmpList.add(siteGroupHash.get(id));
                            siteGrpJSON.put(id.toString(), tmpList);
                        }
                        // This runs after the site loop on purpose. A referred site with a known
                        // name has any group map built above replaced by -1 in place of groups.
                        Set refSites = getInstance().getPureReferedSites(4).keySet();
                        for(Object id:refSites){
                            if(siteIDName.containsKey(id)){
                                ArrayList tmpList = new ArrayList();
                                tmpList.add(siteIDName.get(id));
                                tmpList.add(new Long("-1"));
                                siteGrpJSON.put(id.toString(), tmpList);
                            }
                        }
                    }
                    logger.log(Level.FINE,"3--->getSiteGroupModel"+System.currentTimeMillis());
                    // The same table list is passed to both lookups and to addToCache. Keep all
                    // three in step when tables change.
                    CacheUtil.addToCache("SITE_GRP_MODEL", siteGrpJSON, tableNames);
                }
            }
        }
        // toString(4) is evaluated on every call, even when FINE logging is off.
        logger.log(Level.FINE,"SITE_GRP_MODEL : {0}",siteGrpJSON.toString(4));
        return siteGrpJSON;
    }

    public JSONObject getSiteGroupModelWithOutRefer() throws Exception{
        // Called only to fill the site/group cache when it is empty. The returned model is not
        // used here.
        this.getSiteGroupModel();
        Map siteList = this.getUserSites(getUserId(),"SDP_REQUEST");
        Set techPureReferedSites = this.getPureReferedSites(new Integer(7)).keySet();
        Iterator pureReferedSitesItr = techPureReferedSites.iterator();
        // Entries are removed in place from the map that getUserSites returned.
        while(pureReferedSitesItr.hasNext()){
            siteList.remove(pureReferedSitesItr.next());
        }
        siteList = this.getSortedMap(siteList);
        return new JSONObject(siteList);
    }

    /**
     * Returns a copy of the given JSON object, made by parsing its string form.
     * 
     * @param inputJson is the json object of type org.json.JSONObject
     * 
     * return The copied JSONObject, or an empty one if parsing fails.
     * 
     */
    public JSONObject convertJsontoJson2(JSONObject inputJson) {

        // inputJson must not be null. This call is outside the try, so a null throws instead of
        // giving an empty object.
        String inputJsonString = inputJson.toString();
        JSONObject outputJson = new JSONObject();
        try {
            outputJson = new JSONObject(inputJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputJson;
    }

    public DataObject getAttachmentConfigCache() throws Exception{
        return com.calvodex.servicedesk.security.SecurityUtil.getInstance().getAttachmentConfigCache();
    }

    /**
     * Returns false when the extension is blocked and true otherwise. Both arguments must not be
     * null.
     */
    public boolean validateFileExtension(String fileName, String blockedExtensions){
        // With no dot, lastIndexOf gives -1, so the whole name is the extension. Examples:
        // "a.tar.gz" gives "gz", "notes" gives "notes", "file." gives "".
        String extension = fileName.substring(fileName.lastIndexOf('.')+1,fileName.length());
        // Entries are not trimmed. "exe, bat" gives " bat", which never matches "bat". An empty
        // list gives [""], which blocks names ending in a dot.
        String[] blocked_extn = blockedExtensions.split(",");
        for (String ext:blocked_extn){
            if (ext.equalsIgnoreCase(extension)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the login name linked to the password id. Returns null when there is no such login
     * or when any exception is thrown. If several logins match, only the first row is read.
     */
    public String getLogiNameFromPasswordId(long password_id) 
    {
       SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
       query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 1));
       query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
       query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
       query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
       query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
       Criteria criteria = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), password_id, 0);
       query.setCriteria(criteria);
       DataObject loginDO;
       try {
           loginDO = DataAccessUtil.getInstance().get(query);
           if(!(loginDO.containsTable("AaaLogin")))
           {
               return null;
           }
           Row loginRow = (Row)loginDO.getFirstRow("AaaLogin");
           return (String)loginRow.get("NAME");
       } catch (Exception ex) {
           ex.printStackTrace();
           return null;
       }
    }
    
    /**
     * Exact match on the login name, first row's USER_ID only. Returns null when none matches.
     * Query failures propagate, unlike getLogiNameFromPasswordId.
     */
    public Long getUserIdFromLoginName(String loginName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if(dObj.containsTable("AaaLogin"))
        {
            return (Long)dObj.getFirstRow("AaaLogin").get("USER_ID");
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns the module's color setting, a technician's personalized copy of it, or null. Errors
     * are printed and swallowed.
     */
    public JSONObject getColorSettingsObj(String module) throws Exception{
        JSONObject color_settings_obj = null;
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("color_setting", null, EntityOperation.GET, null, null, module, null, true, true, false, getUserId(), false, null, false);
            apiRequest.requestPolicy.skipAuthorization = true;
            JSONObject entityObj = apiRequest.result.getResultJSON(EntityOperation.GET);
            Boolean is_tech_specific_color_settings_allowed = false;
            if (entityObj.has("color_setting")){
                // Assigned before the is_enabled check. If getBoolean throws because a key is
                // missing, the catch still returns this module setting.
                color_settings_obj = entityObj.getJSONObject("color_setting");
                if(color_settings_obj.getBoolean("is_enabled") && color_settings_obj.has("color_json")){
                    is_tech_specific_color_settings_allowed = color_settings_obj.getBoolean("tech_personalized");
                }
            }
            // Personalization is read only when the setting is enabled, has color_json and allows
            // technician personalization.
            if(is_tech_specific_color_settings_allowed){
                // The key is per module. For example, "request" gives
                // "Color_myPersonalize_request".
                JSONObject myColor_cust = new JSONObject().put("key", "Color_myPersonalize_"+module).put("is_portalspecific", true);
                APIRequest myColor_custAPI = SDPAPIUtil.invokeAPICall("personalization", null, EntityOperation.GET, myColor_cust, null, null, null, false, false, false, getUserId(), false,null, false);
                JSONObject myColor_cust_entityObj = myColor_custAPI.er.getResultJSON(EntityOperation.GET);
                if(myColor_cust_entityObj.has("personalization")){
                    JSONObject mypersonalizedata = myColor_cust_entityObj.getJSONObject("personalization");
                    Object dataObj = (Object)mypersonalizedata.get("data");
                    if(dataObj instanceof String){
                        String mypersonalize = mypersonalizedata.getString("data");
                        // The string "false" in the personalization data means no personal colors,
                        // so the module setting is kept. Any other string must parse as JSON, or
                        // the catch returns the module setting.
                        if(!mypersonalize.equals("false")) {
                            color_settings_obj = new JSONObject(mypersonalize);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return color_settings_obj;
    }
    
    /**
     * Keeps only String values whose key contains "color". For example,
     * {"background_color":"x","values":[...]} gives {"background_color":"x"}.
     */
    private JSONObject getColorObj(JSONObject settingValObj) {
        Iterator<String> keys = settingValObj.keys();
        JSONObject returnColorObj = new JSONObject();
        while(keys.hasNext()){
            String key = keys.next();
            if(key.contains("color") && settingValObj.get(key) instanceof String) {
                returnColorObj.put(key, settingValObj.getString(key));
            }
        }
       return returnColorObj;
    }
    
    public JSONObject getTableColorSettingsObj(String module) throws Exception {
        JSONObject table_color_settings_obj = null;
        try {
            JSONObject moduleColorObj = getColorSettingsObj(module);
            if(moduleColorObj != null && moduleColorObj.has("color_json")){
                table_color_settings_obj = new JSONObject();
                // color_json is stored as a string holding JSON, so it is parsed separately.
                JSONObject color_json = new JSONObject(moduleColorObj.getString("color_json"));
                String colorSettingsId = moduleColorObj.getString("id");
                table_color_settings_obj.put("id", colorSettingsId);
                boolean is_enabled = moduleColorObj.getBoolean("is_enabled");
                table_color_settings_obj.put("is_enabled", is_enabled);
                boolean tech_personalized = moduleColorObj.getBoolean("tech_personalized");
                table_color_settings_obj.put("tech_personalized", tech_personalized);
                boolean is_fields = false;
                // Mappings and defaults are read only when the setting is enabled. Otherwise the
                // result carries just id, the flags, and is_fields=false.
                if(is_enabled && color_json.has("other_settings")) {
                    JSONArray other_settings = color_json.getJSONArray("other_settings");
                    int other_settings_len = other_settings.length();
                    String fieldmap = "all_columns";
                    // An empty other_settings array maps to "all_columns" and leaves is_fields
                    // false.
                    if(other_settings_len != 0){
                        fieldmap = other_settings.getJSONObject(0).getString("field");
                        is_fields = true;
                    }  
                    table_color_settings_obj.put("mapped_column", fieldmap);
                    for (int i = 0; i < other_settings_len; i++) {
                        JSONObject object4 = other_settings.getJSONObject(i);
                        JSONArray colorValues = object4.getJSONArray("values");
                        int colorValues_len = colorValues.length();
                        // Every value id gets its own key. Id 5 becomes "mapping_5" with that
                        // entry's color keys. A later entry with the same id overwrites an earlier
                        // one.
                        for (int j = 0; j < colorValues_len; j++){
                            table_color_settings_obj.put("mapping_"+colorValues.getJSONObject(j).get("id").toString(), getColorObj(object4));
                        }
                    }
                    if(color_json.has("default_settings")) {
                        JSONObject defaultSettingsObj = (JSONObject)color_json.getJSONObject("default_settings");
                        if(defaultSettingsObj.has("background_color")){
                            table_color_settings_obj.put("background_color", defaultSettingsObj.getString("background_color"));
                        }
                        if(defaultSettingsObj.has("default_background")){
                           table_color_settings_obj.put("default_background", defaultSettingsObj.getString("default_background"));
                        }
                        if(defaultSettingsObj.has("columns")){
                            table_color_settings_obj.put("columns", defaultSettingsObj.getJSONArray("columns"));
                        }
                    }       
                }
                table_color_settings_obj.put("is_fields", is_fields);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return table_color_settings_obj;
    }
    
    /**
     * Maps a color-setting field name to a table column. An unknown module gets only the
     * all_columns entry. Release has no change_type entry.
     */
    public JSONObject getModulecolorObjTransformer(String module) {
        JSONObject colorObjTransformer = new JSONObject();
        colorObjTransformer.put("all_columns", "ALL_COLUMNS");
        if("request".equals(module)) {
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("status", "STATUSID");
            colorObjTransformer.put("group", "QUEUEID");
            colorObjTransformer.put("category", "CATEGORYID");
        }else if("change".equals(module)) {
            colorObjTransformer.put("change_type", "CHANGETYPEID");
            colorObjTransformer.put("risk", "RISKID");
            colorObjTransformer.put("emergency", "ISEMERGENCY");
            colorObjTransformer.put("stage", "WFSTAGEID");
            colorObjTransformer.put("category", "CATEGORYID");
            colorObjTransformer.put("impact", "IMPACTID");
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("urgency", "URGENCYID");
        }else if("release".equals(module)) {
            colorObjTransformer.put("risk", "RISKID");
            colorObjTransformer.put("emergency", "ISEMERGENCY");
            colorObjTransformer.put("stage", "WFSTAGEID");
            colorObjTransformer.put("category", "CATEGORYID");
            colorObjTransformer.put("impact", "IMPACTID");
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("urgency", "URGENCYID");
        }
        return colorObjTransformer;
    }
    
    /**
     * Maps list column names to API field names. An unknown module gets an empty object.
     */
    public JSONObject getModulecolorColumnTransformer(String module) {
        JSONObject colorColumnTransformer = new JSONObject();
        if("request".equals(module)) {
            colorColumnTransformer.put("CheckBox", "checkbox");
            colorColumnTransformer.put("WOID", "id");
            colorColumnTransformer.put("Title", "subject");
            colorColumnTransformer.put("Owner", "technician");
            colorColumnTransformer.put("DueBy", "due_by_time");
            colorColumnTransformer.put("Status", "status");
            colorColumnTransformer.put("CreatedDate", "created_time");
            colorColumnTransformer.put("Site", "site");
            colorColumnTransformer.put("Priority", "priority");
            colorColumnTransformer.put("Group", "group");
            colorColumnTransformer.put("Category", "category");
            colorColumnTransformer.put("Level", "level");
            colorColumnTransformer.put("CompletedTime", "completed_time");
            colorColumnTransformer.put("Mode", "mode");
            colorColumnTransformer.put("Created By", "created_by");
            colorColumnTransformer.put("Urgency", "urgency");
            colorColumnTransformer.put("Impact", "impact");
            colorColumnTransformer.put("RequestType", "request_type");
            colorColumnTransformer.put("Sub Category", "subcategory");
            colorColumnTransformer.put("Item", "item");
            colorColumnTransformer.put("Department", "department");
            colorColumnTransformer.put("TemplateName", "template");
            colorColumnTransformer.put("Service", "service_category");
        }else if("change".equals(module)) {
            colorColumnTransformer.put("TITLE", "title");
            colorColumnTransformer.put("TECHNICIAN", "change_owner");
            colorColumnTransformer.put("CATEGORY", "category");
            colorColumnTransformer.put("PRIORITY", "priority");
            colorColumnTransformer.put("CHANGETYPE", "change_type");
            colorColumnTransformer.put("STAGENAME", "stage");
            colorColumnTransformer.put("STATUSNAME", "status");
            colorColumnTransformer.put("SCHEDULEDENDTIME", "scheduled_end_time");
            colorColumnTransformer.put("COMPLETEDTIME", "completed_time");
            colorColumnTransformer.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
            colorColumnTransformer.put("CREATEDTIME", "created_time");
            colorColumnTransformer.put("IMPACT", "impact");
            colorColumnTransformer.put("ITEM", "item");
            colorColumnTransformer.put("SUBCATEGORY", "subcategory");
            colorColumnTransformer.put("RISKNAME", "risk");
            colorColumnTransformer.put("CHANGEMANAGER", "change_manager");
            colorColumnTransformer.put("INITIATOR", "change_requester");
            colorColumnTransformer.put("QUEUENAME", "group");
            colorColumnTransformer.put("CHANGEID", "id");
            colorColumnTransformer.put("WORKFLOW", "workflow");
            colorColumnTransformer.put("TEMPLATENAME", "template");
            colorColumnTransformer.put("ISEMERGENCY", "emergency");
        }else if("release".equals(module)) {
            colorColumnTransformer.put("TITLE", "title");
            colorColumnTransformer.put("TECHNICIAN", "release_owner");
            colorColumnTransformer.put("CATEGORY", "category");
            colorColumnTransformer.put("PRIORITY", "priority");
            colorColumnTransformer.put("RELEASETYPE", "release_type");
            colorColumnTransformer.put("STAGENAME", "stage");
            colorColumnTransformer.put("STATUSNAME", "status");
            colorColumnTransformer.put("SCHEDULEDENDTIME", "scheduled_end_time");
            colorColumnTransformer.put("COMPLETEDTIME", "completed_time");
            colorColumnTransformer.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
            colorColumnTransformer.put("CREATEDTIME", "created_time");
            colorColumnTransformer.put("IMPACT", "impact");
            colorColumnTransformer.put("ITEM", "item");
            colorColumnTransformer.put("SUBCATEGORY", "subcategory");
            colorColumnTransformer.put("RISKNAME", "risk");
            colorColumnTransformer.put("RELEASEMANAGER", "release_manager");
            colorColumnTransformer.put("QUEUENAME", "group");
            colorColumnTransformer.put("RELEASEID", "id");
            colorColumnTransformer.put("WORKFLOW", "workflow");
            colorColumnTransformer.put("TEMPLATENAME", "template");
            colorColumnTransformer.put("ISEMERGENCY", "emergency");
        }
        return colorColumnTransformer;
    }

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
					if (!new Long(siteId).equals(refSiteId)) {
						String refSiteIdStr = "null";
						if (refSiteId != null) {
							refSiteIdStr = refSiteId.toString();
						}
						siteList.set(i, refSiteIdStr);
						selectedSiteIds = String.join(",", siteList);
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

    /**
     * Removes the user's address from the comma-separated EMAILID list of the contact record. A
     * one-address list equal to the user's address deletes the whole row and sets the secalt
     * flags. Any exception is logged and not rethrown.
     */
    public void handleUserDeleteForContactCollection(Long userId) throws Exception {
        logger.log(Level.INFO,"inside handleUserDeleteForContactCollection()");
        String emailID = "";
        try {
            String userEmailID = getUserEMailID(userId);
            if (userEmailID != null && !userEmailID.isEmpty()) {
                HashMap contactMap = getContactCollectionDetailsDO();
                if (contactMap != null && !contactMap.isEmpty()) {
                    emailID = (String) contactMap.get("email_id");
                    // Entries are split on bare commas and compared with exact, case-sensitive
                    // equals, so spaces around commas prevent a match.
                    String[] emailArray = emailID.split(",");
                    if (emailArray.length == 1) {
                        if (!emailID.isEmpty() && emailID.equals(userEmailID)) {
                            Criteria criteria = new Criteria(new Column("ContactCollectionDetails", "EMAILID"), emailID, 0);
                            ResourcesUtil.getInstance().delete(criteria);
                            logger.log(Level.INFO, "deleted the row for resigned user");
                            // Both flags are written only after the row delete succeeded.
                            updateSecaltFile("update_required", "true");
                            updateSecaltFile("email_verification", "toBeSent");
                        }
                    } else if (emailArray.length > 1) {
                        String updatedEmailAddress = "";
                        // Every occurrence of the user's address is dropped, duplicates included.
                        for (int iter = 0; iter < emailArray.length; iter++) {
                            if (!emailArray[iter].equals(userEmailID)) {
                                updatedEmailAddress += emailArray[iter];
                                updatedEmailAddress += ",";
                            }
                        }
                        // This drops the trailing comma. For example, "a,b,c" without b builds
                        // "a,c," and becomes "a,c".
                        updatedEmailAddress = updatedEmailAddress.substring(0, updatedEmailAddress.length() - 1);
                        // The criteria matches the full old list, so only a row still holding
                        // exactly that value is updated.
                        Criteria criteria = new Criteria(new Column("ContactCollectionDetails", "EMAILID"),
                            emailID, 0);
                        UpdateQuery updateQuery = new UpdateQueryImpl("ContactCollectionDetails");
                        updateQuery.setCriteria(criteria);
                        updateQuery.setUpdateColumn("EMAILID", updatedEmailAddress);
                        ResourcesUtil.getInstance().update(updateQuery);
                        logger.log(Level.INFO, "removed deleted user from security alerts email list");
                    }
                }
            }
        }catch(Exception ex) {
        logger.log(Level.SEVERE, "Exception occurred while deleting contactcollectiontable entry", ex);
        }
    }
    
    /**
     * The result is cached under CONTACTCOLLECTIONDETAILS_MAP. When the table has no row, an empty
     * map is cached, so later calls skip the database. On an exception the map built so far, or
     * null, is returned without caching.
     */
    public HashMap getContactCollectionDetailsDO() throws Exception{
      ArrayList tblName = new ArrayList();
      HashMap contactCollectionMap = null;
      tblName.add("ContactCollectionDetails");
      try{
          contactCollectionMap = (HashMap)com.adventnet.servicedesk.util.CacheUtil.getFromCache("CONTACTCOLLECTIONDETAILS_MAP");
          if(contactCollectionMap == null) {
              logger.log(Level.FINE,"Cached value is null, extracting data from db");
              contactCollectionMap = new HashMap();
              DataObject contactDO = ResourcesUtil.getInstance().get("ContactCollectionDetails",(Criteria) null);
              if(contactDO != null && !contactDO.isEmpty()) {
                  // Only the first row is read.
                  Row contactRow = contactDO.getFirstRow("ContactCollectionDetails");
                  contactCollectionMap.put("organization", contactRow.getString("ORGANIZATION"));
                  contactCollectionMap.put("email_id", contactRow.getString("EMAILID"));
                  contactCollectionMap.put("phone_number", contactRow.getString("PHONE_NUMBER"));
                  contactCollectionMap.put("country",contactRow.getLong("COUNTRY_ID"));
                  contactCollectionMap.put("state", contactRow.getLong("STATE_ID"));
              }
              com.adventnet.servicedesk.util.CacheUtil.addToCache("CONTACTCOLLECTIONDETAILS_MAP", contactCollectionMap, tblName);
          }
      }catch(Exception ex) {
          logger.log(Level.SEVERE,"Exception in getting DO ",ex);
      }
      return contactCollectionMap;
    }
    
    /**
     * An unknown id gives "".
     */
    public String getCountryName(Long countryId) throws Exception {
        String country = "";
        HashMap<Long,String> countryMap = getInstance().getAvailableCountry();
        if (countryMap.containsKey(countryId)) {
            country = countryMap.get(countryId);
        }
        return country;
    }
    
    /**
     * A null or unknown id gives "".
     */
    public String getStateName(Long stateId) throws Exception {
       String state = "";
        if (stateId != null) {
            HashMap<Long,String> stateMap = getInstance().getAvailableStateforUS();
            if (stateMap.containsKey(stateId)) {
                state = stateMap.get(stateId);
            }
        }
        return state;
    }
    
    /**
     * Sets one property in conf/secalt.properties beside the user dir's parent. A missing file is
     * only logged and not created. Errors are logged; only close failures propagate.
     */
    public void updateSecaltFile(String property, String value) throws Exception{
    
    FileInputStream inputStream=null;
    FileOutputStream outputStream=null;
    try {
        String secaltFile = ResourcesUtil.getUserDir() +File.separator+".."+File.separator+"conf"+File.separator+"secalt.properties";
        Properties prop =new Properties();
        File file =new File(secaltFile);
        if(file.exists()) {
            inputStream = new FileInputStream(secaltFile);
            prop.load(inputStream);
            prop.setProperty(property, value);
            // The output stream is opened only after load has read the whole file, because opening
            // it truncates the file. Store rewrites the file in Properties format, so existing
            // comments and layout are not kept.
            outputStream=new FileOutputStream( secaltFile);
            prop.store(outputStream, null);
        }
        else {
           logger.log(Level.SEVERE,"secalt.properties file not found");
        }
    }catch(Exception ex) {
        logger.log(Level.SEVERE,"Unable to update secalt.properties file upon user delete action",ex);
    } finally {
        if(inputStream!=null) {
            inputStream.close();
        }
        if(outputStream!=null) {
            outputStream.close();
        }
    }
        
  }
  
   /**
    * Returns "" when the file is missing or unreadable, and null when the file exists without
    * contact_info.
    */
   public String getEmailStatusForSecurityAlert() throws Exception {
        String emailStatus = "";
        FileInputStream fis = null;
        try {
        String secaltFile = ResourcesUtil.getUserDir() +File.separator+".."+File.separator+"conf"+File.separator+"secalt.properties";
        Properties prop = new Properties();
        File file =new File(secaltFile);
        if(file.exists()) {
            fis = new FileInputStream(secaltFile);
            prop.load(fis);
            emailStatus = prop.getProperty("contact_info");
        }
        
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching email status", ex);
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
        return emailStatus;
    }
   
   /**
    * The cached DataObject is sorted by STATUSNAME and registered against the O365AccountStatus
    * table.
    */
   private DataObject getO365AccountStatus() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("O365AccountStatus");
        DataObject o365AccountStatusDO = (DataObject)CacheManager.getCacheRepository().getFromCache("O365AccountStatusTable", tableNames, true);
        if ( o365AccountStatusDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("O365AccountStatus"));
            sql.addSelectColumn(new Column("O365AccountStatus","*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("O365AccountStatus", "STATUSNAME"), true));
            o365AccountStatusDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("O365AccountStatusTable", o365AccountStatusDO, tableNames);
        }
        return o365AccountStatusDO;
    }
   
    /**
     * Returns 0 when the status table is empty. The name must match exactly.
     */
    public long getO365AccountStatusId(String statusName) throws Exception {
        long statusId = 0L;
        DataObject statusDO = getO365AccountStatus();
        if (statusDO.containsTable("O365AccountStatus")) {
            Criteria cri = new Criteria(Column.getColumn("O365AccountStatus", "STATUSNAME"), statusName, 0);
            Row row = statusDO.getRow("O365AccountStatus", cri);
            statusId = (Long) row.get("STATUSID");
        }
        return statusId;
    }
    public Long getSiteOfSupportGroupUsingQueue(Long id) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, 0);
        return getSiteIdOfSupportGroup(cri);
    }

    public Long getSiteOfSupportGroupUsingCi(Long id) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("QueueDefinition", "CIID"), id, 0);
        return getSiteIdOfSupportGroup(cri);
    }

    /**
     * If several rows match, the first row's SITEID is used; no match throws.
     */
    public Long getSiteIdOfSupportGroup(Criteria cri) throws Exception {

        SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        sqlimpl.setCriteria(cri);

        DataObject queueDO = DataAccessUtil.getInstance().get(sqlimpl);
        Row queueRow = queueDO.getRow("QueueDefinition");
        if (queueRow != null) {
            return (Long) queueRow.get("SITEID");
        } else {
            throw new Exception("Invalid Input Passed");
        }
    }
    
    /**
     * The pattern is treated as a regular expression and wrapped as .*(pattern).*, and since .
     * does not cross line breaks, each match is the rest of one line. The line text is removed but
     * its line break stays. For example, "a=1\nb=2\n" with "b=" gives "a=1\n\n". A null or blank
     * pattern throws.
     */
    public static String removeMatchingLine(String contents, String patternString) throws Exception {
        if (patternString == null || patternString.trim().isEmpty()) {
            throw new Exception("Invalid value specified");
        }
        Pattern patternToRemove = Pattern.compile(".*(" + patternString.trim() + ").*");
        Matcher matcher = patternToRemove.matcher(contents);
        logger.info("Searching the pattern : " + patternToRemove.pattern());
        if (matcher.find()) {
            logger.info("Pattern Matched : " + matcher.group());
            String replacedString = matcher.replaceAll("");
            // A pattern that can match empty text may be found without changing the contents; that
            // case is reported as a failure rather than returned.
            if (!contents.equals(replacedString)) {
                logger.info("Pattern Removal success");
                contents = replacedString;
            } else {
                throw new Exception("Pattern Removal Failure ");
            }
        } else {
            logger.info("Pattern Not Matched, Hence skipping replacement ");
        }
        return contents;
    }
    /**
     * A user counts as a contact only under an SCP license.
     */
    public boolean isContact(Long userId) throws Exception {
        if (isSCPLicense() && getSDUserTypeID(userId).equals(this.getSDUserTypeID("Contact"))) {
            return true;
        } else {
            return false;
        }
    }
     /**
      * A retired helpdesk returns false without reading or filling the cache. An empty settings
      * table caches false.
      */
     public Boolean isBookingEnabled() throws Exception {
        Boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        if (isRetiredHelpdesk) {
            return false;
        }
        List tableNames = new ArrayList();
        tableNames.add("AssetBookingSettings");
        Object obj = CacheManager.getCacheRepository().getFromCache("IS_ASSET_BOOKING_ENABLED", tableNames, true);
        if (obj == null) {
            obj = false;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AssetBookingSettings"));
            sql.addSelectColumn(new Column("AssetBookingSettings", "SETTINGID"));
            sql.addSelectColumn(new Column("AssetBookingSettings", "ENABLE_BOOKING"));
            DataObject settingsDO = DataAccessUtil.getInstance().get(sql);
            if (settingsDO != null && settingsDO.containsTable("AssetBookingSettings")) {
                Row row = settingsDO.getFirstRow("AssetBookingSettings");
                obj = row.getBoolean("ENABLE_BOOKING");
            }
            CacheManager.getCacheRepository().addToCache("IS_ASSET_BOOKING_ENABLED", obj, tableNames);
        }
        return (Boolean) obj;
    }
     
    /**
     * The result is cached for the two named tables. Outside a ServiceDesk build it is always
     * false. On an exception, the value reached so far is still cached.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");
        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if (isDisabled == null) {
            isDisabled = false;
            try {
                if (getInstance().isServiceDeskBuild()) {
                    // Builder mode is chosen from global config, defaulting to "false" when unset.
                    Boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    if (is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        DefaultEntityHandler handler = null;
                        try {
                            handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            // The widget counts as disabled when no selected dashboard has a
                            // structure containing "My Assets".
                            JSONObject searchCri = new JSONObject().put("field", "is_selected").put("value", "true").put("condition", "=");
                            JSONArray children = new JSONArray();
                            JSONObject childCri = new JSONObject().put("field", "structure").put("value", "My Assets").put("condition", "contains").put("logical_operator", "AND");
                            children.put(childCri);
                            searchCri.put("children", children);
                            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchCri)).build();
                            EntityBeanObject creatorBean = handler.searchAndGet(rule);
                            if (creatorBean == null) {
                                isDisabled = true;
                            }
                        } catch (Exception e) {
                            // Wrapped so that the outer catch handles it like the other failures.
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Outside builder mode, the widget is disabled when the DIMINFO of view
                        // ssp_published lists key "7" under RemovedWidgets.
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", 0);
                        DataObject daob = DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String) row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
                                if (keys.contains("7")) {
                                    isDisabled = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled, tableNames);
        }
        return (Boolean) isDisabled;
    }
    
    /**
     * The cached DataObject is stored only under cacheKey and not under moduleName, so each module
     * name must be given its own cache key.
     */
    public DataObject getLoginModuleDO(String cacheKey,String moduleName) throws Exception {
        String tableName= "AaaPamModule";
        String tableName1="SDPamConf";
        List tableNames = new ArrayList();
        tableNames.add(tableName);
        tableNames.add(tableName1);
 
        DataObject dObject = (DataObject) CacheUtil.getFromCache(cacheKey);
        if (dObject == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
            sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
            sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));

            String baseColumns[] = {"PAMMODULE_ID"};
            String referenceColumns[] = {"PAMMODULE_ID"};
            Join join = new Join(tableName, tableName1, baseColumns, referenceColumns,
                        1);
            sq.addJoin(join);
            Criteria loginModuleCriteria = new Criteria(Column.getColumn("AaaPamModule", "NAME"), moduleName, 0);
            sq.setCriteria(loginModuleCriteria);
            dObject = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache(cacheKey, dObject, tableNames);      
        }
        return dObject;
    }
    
    /**
     * The first call loads every user into the LRU cache. A miss for one id then loads only that
     * user. If the user is still not found, an empty user bean is returned. Callers always get a
     * clone, so changing the result leaves the cached bean untouched.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        if(id == null) return null;
        Object cachedObject = CacheManager.getCacheRepository().getFromCache("USER_PARTIAL_DATA");
        if (cachedObject == null) {
            // The check inside the lock stops a second thread from repeating the full load once
            // the first thread has filled the entry.
            synchronized (this) {
                if (CacheManager.getCacheRepository().getFromCache("USER_PARTIAL_DATA") == null) {
                    addPartialDataToCache(null);
                }
            }
        }
        Object object = CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", id);
        if (object == null) {
            addPartialDataToCache(id);
            object = CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", id);
        }
        // A clone is returned so that callers cannot modify the shared cached bean.
        EntityBeanObject userPartialData = (object == null) ? EntityBeanObject.getNewBeanObject(Entity.getByName("user")) : (EntityBeanObject) ((EntityBeanObject) object).clone();
        return userPartialData;    
    }
    
    private String getQueryForUserJsonCache(Long id) throws QueryConstructionException {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    sql.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
    sql.addSelectColumn(Column.getColumn("SDUserProfile", "MEDIAID"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
    sql.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
    sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
    sql.addJoin(new Join("SDUser", "SDUserProfile", new String[]{"USERID"}, new String[]{"USERID"}, 1));
    sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
    sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
    sql.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1));
    // The same license check is used in the row reader and in the bean builder below. All three
    // must agree so that STATUS and ACCOUNTID are read only when they were selected.
    if (isMSPLicense() || isSCPLicense()) {
        sql.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sql.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
        sql.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
    }
    // A null id leaves the query without criteria, so every user is returned.
    if (id != null) {
      sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, 0));
    }
    return RelationalAPI.getInstance().getSelectSQL(sql);
  }
    
    public void addPartialDataToCache(Long id) throws QueryConstructionException, SQLException {
    String query = getQueryForUserJsonCache(id);
    ArrayList<JSONObject> userDetails = SDQueryExecutor.execQuery(query, (SDQueryExecutor.SDDataSetTransformer<ArrayList<JSONObject>>) ds -> {
      ArrayList<JSONObject> list = new ArrayList<>();
      while (ds.next()) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", ds.getLong("USER_ID"));
        jsonObject.put("name", ds.getString("FIRST_NAME"));
        jsonObject.put("is_vipuser", ds.getAsBoolean("ISVIPUSER"));
        jsonObject.put("media_id", ds.getLong("MEDIAID"));
        jsonObject.put("email_id", ds.getString("EMAILID"));
        jsonObject.put("mobile", ds.getString("MOBILE"));
        jsonObject.put("phone", ds.getString("LANDLINE"));
        jsonObject.put("department_id", ds.getLong("DEPTID"));
        if (isMSPLicense() || isSCPLicense()) {
          jsonObject.put("status", ds.getString("STATUS"));
          jsonObject.put("account_id", ds.getLong("ACCOUNTID"));
        } 
        list.add(jsonObject);
      } 
      return list;
    });
    try {
      for (JSONObject userJson : userDetails) {
        Long userId = userJson.getLong("id");
        Long mediaId = userJson.getLong("media_id");
        Long departmentId = userJson.getLong("department_id");
        JSONObject profileJson = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        // A media id of 0 is taken as no picture, and the user field's default image is used
        // instead. For example, user 5 with media 12 gives "/api/v3/users/5/images/12".
        if (mediaId.longValue() != 0L) {
          String contentUrl = "/api/v3/users/" + userId + "/images/" + mediaId;
          profileJson.put("content-url", contentUrl);
          profileJson.put("id", mediaId.toString());
        } else {
          Field userProfilePicField = EntityFields.getFieldByName(Entity.getByName("user"), "profile_pic");
          profileJson.put("content-url", "/images/" + userProfilePicField.getDefaultValue());
        } 
        EntityBeanObject userPartialData = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        userPartialData.put("id", String.valueOf(userId));
        userPartialData.put("name", userJson.getString("name"));
        // The has() checks are needed because org.json drops a key whose value was null when the
        // row was read.
        userPartialData.put("email_id", userJson.has("email_id") ? userJson.getString("email_id") : null);
        userPartialData.put("mobile", userJson.has("mobile") ? userJson.getString("mobile") : null);
        userPartialData.put("phone", userJson.has("phone") ? userJson.getString("phone") : null);
        userPartialData.put("is_vipuser", Boolean.valueOf(userJson.getBoolean("is_vipuser")));
        userPartialData.put("profile_pic", profileJson);
        // A department id of 0 is stored as null.
        userPartialData.put("department_id", (departmentId.longValue() != 0L) ? departmentId : null);
        if (isMSPLicense() || isSCPLicense()) {
          userPartialData.put("org_user_status", userJson.getString("status"));
          userPartialData.put("account_id", Long.valueOf(userJson.getLong("account_id")));
        } 
        CacheUtil.addToLRUCommonCache("USER_PARTIAL_DATA", userId, userPartialData, null);
      } 
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while adding user partial data to cache", e);
      e.printStackTrace();
      // Entries cached before the failing row stay in the cache; the error is rethrown unchecked.
      throw new RuntimeException(e);
    } 
  }

    /**
     * Returns the first AaaLogin row for the user, or null when the user has no login.
     */
    public Row hasLogin(Long userId) throws Exception {
        Row loginRow = null;

        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
        logger.log(Level.INFO, "Criteria to check login for the user : {0}", crit);

        DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin", crit);
        if (!dobj.isEmpty()) {
            loginRow = dobj.getRow("AaaLogin");
        }

        return loginRow;
    }

    /**
     * Failures while writing are only printed, so the caller gets no signal that the body was not
     * sent.
     */
    public static void writeResponse(HttpServletResponse response, Object result, String contentType, String fileName) {
        response.setContentType(contentType);
        // Anything other than HTML or plain text is sent as a file download
        if (!contentType.equals("text/html") && !contentType.equals("text/plain")) {
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        }
        // The charset must be set before getWriter(), since a writer keeps the encoding in force
        // when it is obtained.
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadFCMKeyToDB() {
        logger.log(Level.INFO, "Loading FCM key to DB");
        // The path is built by plain concatenation, so getServerHomeDir() must end with a
        // separator.
        String fcmKeyPath = this.getServerHomeDir() + "conf" + File.separator + "Helpdesk" + File.separator + "FCMKey";
        File fcmKeyFile = new File(fcmKeyPath);
        if (fcmKeyFile.exists()) {
            logger.log(Level.INFO, "FCM key file exists");
            try {
                // Trimming drops a trailing newline in the file, which would otherwise be passed
                // into decryption.
                String fcmKey = new String(Files.readAllBytes(Paths.get(fcmKeyPath))).trim();
                String decryptedKey = CryptoUtil.decrypt(fcmKey, "FCM_KEY_PASSWORD_PLACEHOLDER");

                Criteria criteria = new Criteria(Column.getColumn("COMMONPASSWORD", "CATEGORY"), "FCM_DETAILS", 0);
                DataObject dobj = ResourcesUtil.getInstance().get("COMMONPASSWORD", criteria);

                if (dobj != null && !dobj.isEmpty()) {
                    logger.log(Level.INFO, "FCM key is existing in DB, hence updating the value in db from the File");
                    // If several FCM_DETAILS rows exist, only the first one is updated.
                    Row row = dobj.getFirstRow("COMMONPASSWORD");
                    row.set("PASSWORD", decryptedKey);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                } else {
                    logger.log(Level.INFO, "FCM key is not existing in DB, hence adding the value in db from the File");
                    DataObject addDo = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("COMMONPASSWORD");
                    row.set("CATEGORY", "FCM_DETAILS");
                    row.set("PASSWORD", decryptedKey);
                    row.set("DESCRIPTION", "This Service JSON is used in FCM service");
                    addDo.addRow(row);
                    ResourcesUtil.getInstance().add(addDo);
                }
                // The key file is removed once its content is stored in the DB
                fcmKeyFile.delete();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while loading FCM key to DB", e);
            }
        }
    }
}
