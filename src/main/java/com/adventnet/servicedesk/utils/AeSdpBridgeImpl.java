/*
 * Answers the product's bridge calls from GlobalConfig settings and small table lookups, and
 * drives an external SMS gateway over HTTP. Every feature check goes through isOn, so a setting
 * that is absent or not "true" reads as off. Table reads go through DataAccessUtil or DBUtilities,
 * using single-column equality criteria built by equal. The SMS path runs in order:
 * checkSmsConfigDetails finds the configured action id, getAction loads its SMSGatewayAction row,
 * getServiceActionReqConfigDetails turns that row into url, method and parameters, and
 * executeAction fills the parameters and sends the call. Operational hours run through
 * getOperData, which gives every weekday an entry, and isOperationalTime, which picks the entry
 * for a moment's weekday. The class keeps no per-call state; its static fields are fixed lookup
 * tables and the logger.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product's implementation of AeSdpBridgeInterface, loaded by name. Feature switches are
 * GlobalConfig settings (absent means off); the SMS gateway is a service with ordered HTTP actions
 * (SMSGatewayService, SMSGatewayAction: the first sends, the second reads the credits) chosen by
 * the SMSConfiguration settings.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
	/**
	 * Shared by every instance. It logs the gateway call trace at FINE, lookup failures that are
	 * swallowed at SEVERE, and rule-field removal counts at INFO.
	 */
	private static Logger logger = Logger.getLogger(AeSdpBridgeImpl.class.getName());
	/**
	 * Ordered Sunday first so that DayOfWeek.getValue() % 7 indexes it: Sunday is 7 % 7 = 0,
	 * Monday is 1 and Saturday is 6. getOperData also walks this array, so it fixes both the
	 * weekday keys of the hours map and the WEEKDAY values looked up in OperationalHours.
	 */
	private static final String[] WEEKDAYS = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};	// No I18N
	/** module -> notification link table and its key column */
	private static final Map<String, String[]> NOTIFY_TABLES = Map.of("request", new String[]{"Notify_WorkOrder", "WORKORDERID"}, "change", new String[]{"Notify_Change", "CHANGEID"}, "problem", new String[]{"Notify_Problem", "PROBLEMID"}, "release", new String[]{"Notify_Release", "RELEASEID"}, "purchase_order", new String[]{"Notify_PO", "PURCHASEORDERID"}, "purchase_request", new String[]{"Notify_PR", "REQUESTID"}, "contract", new String[]{"Notify_Contract", "CONTRACTID"});	// No I18N

	/**
	 * Reads one GlobalConfig value and treats only "true", in any letter case, as on.
	 * Boolean.parseBoolean gives false for null, so an absent setting and any other text, such as
	 * "yes" or "1", are both off. Exceptions from the config lookup reach the caller.
	 */
	private static boolean isOn(String parameter, String category) throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	/**
	 * Builds the single equality criterion on table.column that every lookup in this class uses.
	 * getOperData and getGroupsListToRequestQuery pass null as the value for their rows without a
	 * site or deletion flag.
	 */
	private static Criteria equal(String table, String column, Object value)
	{
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	// Requests: trash, merges and archive.

	/**
	 * Whether the request is in the trash.
	 */
	public Boolean checkTrash(Long requestId) throws Exception
	{
		// Fetches TrashedWorkOrder rows for the request id. The DataObject holds that table only
		// when at least one row matched, so containsTable is the presence test, and no row gives
		// false rather than an exception.
		return DataAccessUtil.getInstance().get("TrashedWorkOrder", equal("TrashedWorkOrder", "WORKORDERID", requestId)).containsTable("TrashedWorkOrder");
	}

	/**
	 * Passes straight through to DBUtilities and returns the selectColumn value of a tableName row
	 * that meets filterCriteria. The other single-value lookups here (merge parent, archive id,
	 * project role) call the same DBUtilities method directly.
	 */
	public Object getResultObject(String tableName, Criteria filterCriteria, String selectColumn) throws Exception
	{
		return DBUtilities.getInstance().getResultObject(tableName, filterCriteria, selectColumn);
	}

	/**
	 * The request this one was merged into, or null.
	 */
	public Long getParentWOId(Long requestId) throws Exception
	{
		// Reads PARENTWORKORDERID from the request's MergedWorkOrder row. A request that was never
		// merged has no row and yields null; the cast expects the column to hold a Long.
		return (Long) DBUtilities.getInstance().getResultObject("MergedWorkOrder", equal("MergedWorkOrder", "WORKORDERID", requestId), "PARENTWORKORDERID");
	}

	/**
	 * The id under which the request was archived, or null.
	 */
	public Long getParentArchivedRequest(Long requestId) throws Exception
	{
		// Same pattern on ArchivedWorkOrder: no row for the request means it was not archived and
		// the result is null.
		return (Long) DBUtilities.getInstance().getResultObject("ArchivedWorkOrder", equal("ArchivedWorkOrder", "WORKORDERID", requestId), "ARCHIVEDWORKORDERID");
	}

	/**
	 * The archived id of the request this one was merged into, or null.
	 */
	public Long getMergedArchivedRequest(Long originalRequestId) throws Exception
	{
		// Chains two lookups: the merge parent first, then that parent's archive id. For request 5
		// merged into 9, with 9 archived as 40, the result is 40. If 5 was never merged, parentId
		// is null, the archive table is never read and null is returned.
		Long parentId = getParentWOId(originalRequestId);
		return parentId == null ? null : getParentArchivedRequest(parentId);
	}

	// SMS gateway.

	/**
	 * actionId (the configured send action, or null), unicode_type (or null) and smsMail ("true"
	 * when SMS goes out as mail without a gateway).
	 */
	public HashMap checkSmsConfigDetails() throws Exception
	{
		// A raw map whose values differ in type: actionId is a Long, not the stored text, while
		// unicode_type is the stored text and smsMail is a String rather than a Boolean.
		HashMap details = new HashMap();
		String actionId = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACTIONID", "SMSConfiguration");	// No I18N
		// Blank or whitespace-only ids count as unset, and " 12 " is trimmed to 12L. Text that is
		// not a number makes Long.valueOf throw NumberFormatException, which reaches the caller.
		details.put("actionId", actionId == null || actionId.trim().isEmpty() ? null : Long.valueOf(actionId.trim()));
		details.put("unicode_type", GlobalConfigUtil.getInstance().getGlobalConfigValue("UNICODE_TYPE", "SMSConfiguration"));	// No I18N
		// isOn already turns an absent setting into false, so smsMail is always present as "true"
		// or "false".
		details.put("smsMail", String.valueOf(isOn("SMS_MAIL", "SMSConfiguration")));	// No I18N
		return details;
	}

	public Boolean isSMSGatewayConfigured() throws Exception
	{
		// A configured id alone is not enough: getAction must also find its SMSGatewayAction row,
		// so an id pointing at an action that no longer exists reads as not configured. With no
		// id, the action table is never queried.
		Long actionId = (Long) checkSmsConfigDetails().get("actionId");
		return actionId != null && getAction(actionId) != null;
	}

	/**
	 * Shared loader for the gateway action row, used by isSMSGatewayConfigured, getServiceID and
	 * getServiceActionReqConfigDetails. It returns the first matching row, or null when none
	 * matched, and each caller decides whether null is a plain answer or an error.
	 */
	private Row getAction(Long actionId) throws Exception
	{
		DataObject action = DataAccessUtil.getInstance().get("SMSGatewayAction", equal("SMSGatewayAction", "ACTIONID", actionId));
		return action.containsTable("SMSGatewayAction") ? action.getFirstRow("SMSGatewayAction") : null;
	}

	/**
	 * The service of the action.
	 */
	public Long getServiceID(Long actionId) throws Exception
	{
		Row action = getAction(actionId);
		// An unknown action gives null here instead of throwing.
		return action == null ? null : (Long) action.get("SERVICEID");
	}

	public JSONObject getServiceDetails(Long serviceID) throws Exception
	{
		// Unlike getServiceID, a missing record is an error here: no SMSGatewayService row means
		// an exception, so callers only ever receive details of an existing service.
		DataObject service = DataAccessUtil.getInstance().get("SMSGatewayService", equal("SMSGatewayService", "SERVICEID", serviceID));
		if(!service.containsTable("SMSGatewayService"))
		{
			throw new Exception("No SMS gateway service " + serviceID);
		}
		// Returns only id and name: the id is echoed from the argument and the name is read from
		// the first matching row.
		return new JSONObject().put("id", serviceID).put("name", service.getFirstValue("SMSGatewayService", "NAME"));
	}

	/**
	 * The actions of the service in their order.
	 */
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception
	{
		// Lists the action ids of one service from SMSGatewayAction.
		SelectQuery query = new SelectQueryImpl(Table.getTable("SMSGatewayAction"));
		query.addSelectColumn(Column.getColumn("SMSGatewayAction", "*"));
		query.setCriteria(equal("SMSGatewayAction", "SERVICEID", serviceID));
		// Ascending ACTIONORDER puts the send action first and the credits action second, as the
		// class comment orders them. Callers that take index 0 or 1 depend on this sort. A service
		// with no actions gives an empty list.
		query.addSortColumn(new SortColumn(Column.getColumn("SMSGatewayAction", "ACTIONORDER"), true));
		ArrayList actionIds = new ArrayList();
		for(Iterator it = DataAccessUtil.getInstance().get(query).getRows("SMSGatewayAction"); it.hasNext();)
		{
			// Adds the raw ACTIONID values in sorted order without converting them.
			actionIds.add(((Row) it.next()).get("ACTIONID"));
		}
		return actionIds;
	}

	/**
	 * url, method, parameters and response_format ({"response": how to read the answer}) of the
	 * action.
	 */
	public JSONObject getServiceActionReqConfigDetails(Long actionId) throws Exception
	{
		// Goes through getAction, so an unknown id fails here with an exception before any key is
		// built, instead of returning a half-empty object.
		Row action = getAction(actionId);
		if(action == null)
		{
			throw new Exception("No SMS gateway action " + actionId);
		}
		JSONObject details = new JSONObject();
		details.put("url", action.get("URL"));
		details.put("method", action.get("HTTPMETHOD"));
		// PARAMETERS is stored as JSON text and parsed here. A null column becomes an empty
		// object, so executeAction can always call getJSONObject("parameters"). Stored text that
		// is not a JSON object makes the JSONObject constructor throw JSONException.
		details.put("parameters", action.get("PARAMETERS") == null ? new JSONObject() : new JSONObject((String) action.get("PARAMETERS")));
		// JSONObject.NULL keeps the response_format key present even when the column is null, so
		// readers can check its value instead of its presence. A set format is wrapped as
		// {"response": value}.
		details.put("response_format", action.get("RESPONSE_FORMAT") == null ? JSONObject.NULL : new JSONObject().put("response", action.get("RESPONSE_FORMAT")));
		return details;
	}

	/**
	 * Calls the action's URL with its parameters, where $name stands for the value of name in the
	 * given fields (recipients, message). Returns the answer under "data": a JSON object when it is
	 * one, else the text.
	 */
	public JSONObject executeAction(Long actionId, JSONObject fieldValues, String module, Long moduleId, Long userId) throws Exception
	{
		// Loads the action first, so an unknown action id throws before anything is sent.
		JSONObject config = getServiceActionReqConfigDetails(actionId);
		JSONObject parameters = config.getJSONObject("parameters");
		StringBuilder form = new StringBuilder();
		// Each parameter value is a template in which every "$name" is replaced by that field's
		// value. Example: parameters {"to": "$recipients", "text": "$message"} with fields
		// {"recipients": "9876", "message": "Hi there"} give to=9876 and text=Hi there. After
		// UTF-8 URL encoding the form reads to=9876&text=Hi+there, with the pairs in the
		// JSONObject's key order.
		for(String name : parameters.keySet())
		{
			String value = String.valueOf(parameters.get(name));
			for(String field : fieldValues.keySet())
			{
				// String.valueOf turns any field value, including numbers and JSONObject.NULL,
				// into its text form before substitution; every field is tried against every
				// parameter.
				value = value.replace("$" + field, String.valueOf(fieldValues.get(field)));
			}
			// Names and values are encoded separately, and "&" is written only before the second
			// and later pairs, so the form has no leading separator. An action with no parameters
			// leaves the form empty.
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		String url = config.getString("url");
		HttpRequest.Builder request;
		// Only GET is handled specially. Any other method text, or none at all (optString gives
		// ""), sends a POST.
		if("GET".equalsIgnoreCase(config.optString("method")))	// No I18N
		{
			request = HttpRequest.newBuilder(URI.create(form.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + form)).GET();
		}
		else
		{
			// For POST the same form goes in the body as application/x-www-form-urlencoded, and
			// the stored URL is used unchanged.
			request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));	// No I18N
		}
		// Module, record and user are only logged for tracing; they do not change the request that
		// is sent.
		logger.log(Level.FINE, "SMS gateway action {0} for {1} {2} by {3}", new Object[]{actionId, module, moduleId, userId});
		// Builds a new HttpClient per call, with a 30-second connect timeout and a 60-second
		// timeout on the whole request. send blocks until the answer arrives and throws on timeout
		// or I/O failure, which propagates to the caller.
		HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build().send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
		JSONObject result = new JSONObject();
		try
		{
			// The body is first offered to the JSONObject constructor, so an answer that is a JSON
			// object is stored as an object under "data".
			result.put("data", new JSONObject(response.body()));
		}
		catch(JSONException e)
		{
			// Anything that is not a JSON object, such as plain text, an empty body or a JSON
			// array, lands here and is kept as the raw string.
			result.put("data", response.body());
		}
		return result;
	}

	// Chat, telephony and assistants: settings of the Chat, Telephony, Zia and PlatformAI categories.

	public boolean isSDPChatEnabled() throws Exception
	{
		// Master chat switch; the per-audience checks below only pass when it is on.
		return isOn("ENABLED", "Chat");	// No I18N
	}

	/**
	 * Chat is on and open to the user's type (Technician or Requester).
	 */
	public boolean isChatEnabledForTheUser(Long userID, String userType) throws Exception
	{
		// Chat must be on overall and for the user's audience. The exact type "Technician" reads
		// TECHNICIAN_CHAT_ENABLED; any other type, including null, reads REQUESTER_CHAT_ENABLED.
		return isSDPChatEnabled() && ("Technician".equals(userType) ? isTechnicianChatEnabled() : isOn("REQUESTER_CHAT_ENABLED", "Chat"));	// No I18N
	}

	public boolean isAutoReqCreateEnabled() throws Exception
	{
		return isOn("AUTO_REQUEST_CREATION", "Chat");	// No I18N
	}

	public boolean isTechnicianChatEnabled() throws Exception
	{
		return isOn("TECHNICIAN_CHAT_ENABLED", "Chat");	// No I18N
	}

	/**
	 * Requesters may chat with this technician: requester chat is on and the user is a technician.
	 */
	public boolean isRequeterChatEnabledForTech(Long userId) throws Exception
	{
		// All three conditions are checked left to right. When chat or requester chat is off, the
		// MDHUsers user lookup is skipped.
		return isSDPChatEnabled() && isOn("REQUESTER_CHAT_ENABLED", "Chat") && MDHUsers.getInstance().isPortalTechnician(userId);	// No I18N
	}

	public boolean isCollaboratorsChatEnabled() throws Exception
	{
		return isOn("COLLABORATORS_CHAT_ENABLED", "Chat");	// No I18N
	}

	public boolean isNewReqChatEnabled() throws Exception
	{
		return isOn("NEW_REQUEST_CHAT_ENABLED", "Chat");	// No I18N
	}

	public boolean isSupportGroupMandate() throws Exception
	{
		return isOn("SUPPORT_GROUP_MANDATORY", "Chat");	// No I18N
	}

	public boolean isClosedChatEnabled() throws Exception
	{
		return isOn("CLOSED_REQUEST_CHAT_ENABLED", "Chat");	// No I18N
	}

	public boolean isChatDuringOpHoursEnabled() throws Exception
	{
		return isOn("ONLY_DURING_OPERATIONAL_HOURS", "Chat");	// No I18N
	}

	public boolean isSDPExtChatEnabled() throws Exception
	{
		return isOn("EXTERNAL_CHAT_ENABLED", "Chat");	// No I18N
	}

	/**
	 * Telephony is on and the user is a technician.
	 */
	public boolean isTelephonyEnabled(Long userId) throws Exception
	{
		// The setting is read first; the technician lookup only runs when telephony is on.
		return isOn("ENABLED", "Telephony") && MDHUsers.getInstance().isPortalTechnician(userId);	// No I18N
	}

	/**
	 * Whether the Avaya telephony library is installed (a jar named after it under lib).
	 */
	public Boolean isAvayaJarPresent() throws Exception
	{
		// Scans the path formed by appending "lib" directly to the root directory string. It
		// matches files whose lowercased name contains "avaya" and ends in ".jar"; the ending is
		// matched as written, so only the "avaya" test ignores case.
		File[] jars = new File(SDDataManager.getInstance().getRootDir() + "lib").listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).contains("avaya") && name.endsWith(".jar"));	// No I18N
		// listFiles gives null when the directory is missing or cannot be listed. That counts as
		// not present, as does a listing with no match.
		return jars != null && jars.length > 0;
	}

	public JSONObject getZiaClientInfo(Long userId, HttpServletRequest request) throws Exception
	{
		// "enabled" reflects the Zia ENABLED setting, and user_id is echoed back unchanged.
		return new JSONObject().put("enabled", isOn("ENABLED", "Zia")).put("user_id", userId);	// No I18N
	}

	public JSONObject getPlatformAIClientInfo() throws Exception
	{
		// Same shape as the Zia answer, for the PlatformAI category and without a user.
		return new JSONObject().put("enabled", isOn("ENABLED", "PlatformAI"));	// No I18N
	}

	/**
	 * The name of the integrated endpoint management product, or null.
	 */
	public String getIntegProdName()
	{
		// A failure to read the setting is logged at SEVERE and becomes null, the same result as
		// an unset product name, so callers cannot tell the two apart.
		try
		{
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_NAME", "UEMIntegration");	// No I18N
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read the integrated product", e);
			return null;
		}
	}

	/**
	 * Whether the technician is available (TechnicianAvailability; available unless marked
	 * otherwise) and of the given user type.
	 */
	public Boolean isTechnicianOnline(Long userId, String userType)
	{
		// Errors never escape this method. Any exception, including a NullPointerException from a
		// null userType, is logged and reported as offline.
		try
		{
			// The type check comes first: a user whose type differs from the given one is offline,
			// and TechnicianAvailability is not read.
			if(!userType.equals(MDHUsers.getInstance().getUserType(userId)))
			{
				return false;
			}
			DataObject availability = DataAccessUtil.getInstance().get("TechnicianAvailability", equal("TechnicianAvailability", "USERID", userId));
			// No availability row means online. With a row, only an ISONLINE value equal to
			// Boolean.TRUE counts, so a null or false flag means offline.
			return !availability.containsTable("TechnicianAvailability") || Boolean.TRUE.equals(availability.getFirstValue("TechnicianAvailability", "ISONLINE"));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read the technician's availability", e);
			return false;
		}
	}

	// Users, modules and tabs.

	/**
	 * The user's default project role, or "-".
	 */
	public String getUserDefaultProjectRoleString(Long userId) throws Exception
	{
		// The role name comes through DBUtilities. "-" is returned when the user has none, so
		// callers can print the result as is.
		Object role = DBUtilities.getInstance().getResultObject("UserDefaultProjectRole", equal("UserDefaultProjectRole", "USERID", userId), "ROLENAME");
		return role == null ? "-" : (String) role;
	}

	/**
	 * The product tours (ProductTours settings that are "true") the user has not finished.
	 */
	public JSONArray getUserToursToLoad(Long userID) throws Exception
	{
		// Reads all ProductTours settings at once, one row per tour, with PARAMETER as the tour
		// name and PARAMVALUE as its switch.
		DataObject tours = DataAccessUtil.getInstance().get("GlobalConfig", equal("GlobalConfig", "CATEGORY", "ProductTours"));	// No I18N
		// Reads the user's tour status rows once up front, so each tour below is matched in memory
		// rather than with another query.
		DataObject done = DataAccessUtil.getInstance().get("UserTourStatus", equal("UserTourStatus", "USERID", userID));
		JSONArray toLoad = new JSONArray();
		for(Iterator it = tours.getRows("GlobalConfig"); it.hasNext();)
		{
			Row tour = (Row) it.next();
			// A tour is offered when its switch is "true" in any case and the user's status rows
			// hold no row for that tour name. A finished tour is never offered again, and a
			// switched-off tour is skipped even if unfinished.
			if("true".equalsIgnoreCase((String) tour.get("PARAMVALUE")) && done.getRow("UserTourStatus", equal("UserTourStatus", "TOURNAME", tour.get("PARAMETER"))) == null)
			{
				toLoad.put(tour.get("PARAMETER"));
			}
		}
		return toLoad;
	}

	public Boolean isUserAllowedToViewProjectsTab() throws Exception
	{
		// Checks a role of the logged-in user held by MDHUsers; no user id is passed, and the
		// change and release checks below work the same way.
		return MDHUsers.getInstance().isUserContainsRole("ViewProjects");	// No I18N
	}

	public Boolean toAccessChangeModule() throws Exception
	{
		return MDHUsers.getInstance().isUserContainsRole("ViewChanges");	// No I18N
	}

	public Boolean toAccessReleaseModule() throws Exception
	{
		return MDHUsers.getInstance().isUserContainsRole("ViewReleases");	// No I18N
	}

	public Boolean canRequesterAccessSolution() throws Exception
	{
		// Reads the ViewSolutions switch of the RequesterFeatures category, so requester access to
		// solutions is off unless that setting is "true".
		return isOn("ViewSolutions", "RequesterFeatures");	// No I18N
	}

	public boolean isTimesheetEnabled() throws Exception
	{
		return isOn("Enabled", "Timesheet");	// No I18N
	}

	/**
	 * An integrated application is one whose URL is set (setting URL of the application's category).
	 */
	public boolean isMEAppIntegrated(String appName) throws Exception
	{
		// Integration is judged only by the URL setting being non-null; the app's on/off switch is
		// read separately by isMEAppEnabled.
		return getMEAppURL(appName) != null;
	}

	public boolean isMEAppEnabled(String appName, String configName) throws Exception
	{
		// appName serves as the GlobalConfig category and configName as the parameter, so this one
		// helper reads any switch of an integrated app.
		return isOn(configName, appName);
	}

	public String getMEAppURL(String appName) throws Exception
	{
		// Returns the stored URL text of the app's category, or whatever the config lookup gives
		// for an unset value.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("URL", appName);	// No I18N
	}

	/**
	 * The header logo: the one uploaded when the HeadLogo setting is UserDefined, else the default.
	 */
	public String getLogoURL(HttpServletRequest request) throws Exception
	{
		// Only the exact value "UserDefined" selects the uploaded logo. An absent setting or any
		// other value gives the default path.
		return "UserDefined".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HeadLogo", "SetHeadLogo")) ? "/custom/customimages/Custom_HeadLogo.gif" : "/images/default-logo.png";	// No I18N
	}

	/**
	 * The support groups (QueueDefinition) matching the criteria, by name; deleted ones only when
	 * asked for.
	 */
	public SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria, Boolean includeInactiveValues) throws Exception
	{
		// Returns the query without running it, so the caller can add columns, joins or a range
		// first.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		// A null flag counts as false, so deleted groups are left out unless the caller passes
		// Boolean.TRUE.
		if(!Boolean.TRUE.equals(includeInactiveValues))
		{
			// A group counts as active when ISDELETED is false or has no value.
			Criteria active = equal("QueueDefinition", "ISDELETED", Boolean.FALSE).or(equal("QueueDefinition", "ISDELETED", null));
			// The active filter is ANDed onto the caller's criteria, or used alone when none was
			// given. When deleted groups are included and no criteria was given, the query has no
			// filter at all.
			criteria = criteria == null ? active : criteria.and(active);
		}
		if(criteria != null)
		{
			query.setCriteria(criteria);
		}
		// Sorted by QUEUENAME, ascending.
		query.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
		return query;
	}

	/**
	 * The requests the logged-in user may see: all for an administrator (null: no restriction),
	 * else those of the user's sites or owned by the user.
	 */
	public Criteria getRestrictionRoleCriteria(String requestTable, String statesTable, String queueTable) throws Exception
	{
		// Administrators (the SDAdmin role) get null, which the caller must read as no restriction
		// rather than as nothing visible.
		if(MDHUsers.getInstance().isUserContainsRole("SDAdmin"))	// No I18N
		{
			return null;
		}
		Long userId = MDHUsers.getInstance().getUserId();
		// Base rule: the user is the OWNERID in the states table.
		Criteria criteria = equal(statesTable, "OWNERID", userId);
		List sites = new ArrayList();
		// Collects the SITEID of every UserSiteMapping row of the user.
		for(Iterator it = DataAccessUtil.getInstance().get("UserSiteMapping", equal("UserSiteMapping", "USERID", userId)).getRows("UserSiteMapping"); it.hasNext();)
		{
			sites.add(((Row) it.next()).get("SITEID"));
		}
		// The site rule is ORed in only when the user has at least one site; a user without sites
		// is limited to owned requests. A user with sites 3 and 7 gets OWNERID = user OR SITEID IN
		// (3, 7).
		if(!sites.isEmpty())
		{
			criteria = criteria.or(new Criteria(Column.getColumn(requestTable, "SITEID"), sites.toArray(), QueryConstants.IN));
		}
		return criteria;
	}

	/**
	 * Removes the removed fields from the form and field rules of the module (and service
	 * category, when given).
	 */
	public void updateRulesForRemovedFields(String module, Long serviceCategoryId, ArrayList fieldIds) throws Exception
	{
		// Matches the module's FormRuleField rows whose FIELDID is one of the given ids; toArray
		// feeds the list to the IN criterion.
		Criteria criteria = equal("FormRuleField", "MODULE", module).and(new Criteria(Column.getColumn("FormRuleField", "FIELDID"), fieldIds.toArray(), QueryConstants.IN));
		// Without a service category, matching rows of every category of the module are removed.
		if(serviceCategoryId != null)
		{
			criteria = criteria.and(equal("FormRuleField", "SERVICECATEGORYID", serviceCategoryId));
		}
		// delete runs against the criteria and returns the number of rows removed, which is only
		// logged.
		int removed = DataAccessUtil.getInstance().delete(criteria);
		logger.log(Level.INFO, "{0} rule field(s) of {1} removed", new Object[]{removed, module});
	}

	// Notifications and activities.

	public Boolean canShowUnverifiedNotification() throws Exception
	{
		return isOn("ShowUnverified", "Notifications");	// No I18N
	}

	/**
	 * {"count": n}: the notifications sent about the module's record; with the action "public"
	 * only those the requester can see.
	 */
	public JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception
	{
		// The module is lowercased so "Request" and "request" both match. Null is mapped to ""
		// first because a Map.of map rejects a null lookup with NullPointerException; this way
		// null and unknown modules both reach the exception below.
		String[] link = NOTIFY_TABLES.get(module == null ? "" : module.toLowerCase(Locale.ROOT));
		if(link == null)
		{
			throw new Exception("No notifications for the module " + module);
		}
		// Starts from the module's link table and inner-joins Notification on NOTIFICATIONID, so
		// link rows without a matching notification are not counted.
		SelectQuery query = new SelectQueryImpl(Table.getTable(link[0]));
		query.addJoin(new Join(link[0], "Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Notification", "*"));
		// Filters on the module's key column. Example: module "change" with entity 42 gives
		// Notify_Change.CHANGEID = 42.
		Criteria criteria = equal(link[0], link[1], entityId);
		// Any action other than "public" (in any case), including null, counts every notification
		// of the record.
		if("public".equalsIgnoreCase(action))	// No I18N
		{
			criteria = criteria.and(equal("Notification", "ISPUBLIC", Boolean.TRUE));
		}
		query.setCriteria(criteria);
		int count = 0;
		// Counts by walking the fetched rows; the loop's update step calls it.next(), so the body
		// only increments. No match gives {"count": 0}.
		for(Iterator it = DataAccessUtil.getInstance().get(query).getRows("Notification"); it.hasNext(); it.next())
		{
			count++;
		}
		return new JSONObject().put("count", count);
	}

	/**
	 * The logged-in user's latest actions (AdminAuditHistory), newest first, paged by the
	 * list_info (start_index from 1, row_count) of the input.
	 */
	public ListResponse getActivityList(JSONObject input, Boolean isRequestFromClient) throws Exception
	{
		// A null input, or one without list_info, falls back to an empty object so that the
		// defaults below apply.
		JSONObject listInfo = input == null ? new JSONObject() : input.optJSONObject("list_info", new JSONObject());
		// Both values are clamped to at least 1. A missing start_index means 1, a missing
		// row_count means 10, and zero or negative values become 1.
		int startIndex = Math.max(1, listInfo.optInt("start_index", 1));
		int rowCount = Math.max(1, listInfo.optInt("row_count", 10));
		SelectQuery query = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
		query.addSelectColumn(Column.getColumn("AdminAuditHistory", "*"));
		// Scoped to the logged-in user from MDHUsers; the input carries no user id.
		query.setCriteria(equal("AdminAuditHistory", "USERID", MDHUsers.getInstance().getUserId()));
		// Sorting AUDITTIME descending puts the newest actions first.
		query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "AUDITTIME"), false));
		// Fetches one row more than requested, so has_more_rows can be decided without a count
		// query. With row_count 10, up to 11 rows come back.
		query.setRange(new Range(startIndex, rowCount + 1));
		ListResponse response = new ListResponse("activities");	// No I18N
		int rows = 0;
		for(Iterator it = DataAccessUtil.getInstance().get(query).getRows("AdminAuditHistory"); it.hasNext();)
		{
			Row row = (Row) it.next();
			// rows is counted before the check, so the extra row only marks that more exist. Of 11
			// fetched rows, the 11th makes rows 11 and ends the loop without being added.
			if(++rows > rowCount)
			{
				break;
			}
			response.getRecords().put(new JSONObject().put("id", row.get("AUDITID")).put("entity", row.get("ENTITY")).put("entity_id", row.get("ENTITYID")).put("operation", row.get("OPERATION")).put("time", row.get("AUDITTIME")));
		}
		// row_count reports the records actually returned. With 11 rows fetched it is min(11, 10)
		// = 10 and has_more_rows is true; with 4 fetched it is 4 and has_more_rows is false.
		response.setListInfo(new JSONObject().put("start_index", startIndex).put("row_count", Math.min(rows, rowCount)).put("has_more_rows", rows > rowCount));
		return response;
	}

	// Operational hours.

	/**
	 * Weekday name -> {ISWORKING, BEGINTIME, ENDTIME (minutes of the day)} of the site
	 * (OperationalHours; the rows without a site are the default). A day with no row is a working
	 * day from 0 to 1440.
	 */
	public HashMap getOperData(Long siteId) throws Exception
	{
		// Reads the site's own rows first.
		DataObject hours = DataAccessUtil.getInstance().get("OperationalHours", equal("OperationalHours", "SITEID", siteId));
		// A site with no rows of its own falls back to the rows without a site. When siteId is
		// null, the first read already asked for those rows, so no second read is made.
		if(siteId != null && !hours.containsTable("OperationalHours"))
		{
			hours = DataAccessUtil.getInstance().get("OperationalHours", equal("OperationalHours", "SITEID", null));
		}
		HashMap days = new HashMap();
		// Every weekday gets an entry even when no row exists for it, so callers can look up any
		// name in WEEKDAYS without a null check.
		for(String weekday : WEEKDAYS)
		{
			// Picks this weekday's row from the rows already fetched, with no further query.
			Row row = hours.getRow("OperationalHours", equal("OperationalHours", "WEEKDAY", weekday));
			HashMap day = new HashMap();
			// A day without a row defaults to working from minute 0 to 1440, the whole day. Values
			// from a row are stored as read, so their types follow the table's columns.
			day.put("ISWORKING", row == null ? Boolean.TRUE : row.get("ISWORKING"));
			day.put("BEGINTIME", row == null ? 0 : row.get("BEGINTIME"));
			day.put("ENDTIME", row == null ? 1440 : row.get("ENDTIME"));
			days.put(weekday, day);
		}
		return days;
	}

	/**
	 * Whether the time falls within the site's operational hours; with operation false the hours
	 * are not applied and every time is operational.
	 */
	public Boolean isOperationalTime(long time, Long siteId, boolean operation) throws Exception
	{
		// With operation false, the site's hours are never read.
		if(!operation)
		{
			return true;
		}
		// The moment is placed in the server's default time zone, so the weekday and minute used
		// below follow that zone, not the site's.
		ZonedDateTime at = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault());
		// DayOfWeek numbers Monday 1 to Sunday 7, and % 7 turns Sunday into 0 to match WEEKDAYS.
		// For a Wednesday, 3 % 7 = 3 gives "WEDNESDAY"; getOperData always has that key, so the
		// map lookup cannot return null.
		HashMap day = (HashMap) getOperData(siteId).get(WEEKDAYS[at.getDayOfWeek().getValue() % 7]);
		// Minutes since midnight, ignoring seconds: 09:30 gives 9 * 60 + 30 = 570.
		int minute = at.getHour() * 60 + at.getMinute();
		// The day must be marked working and the minute must fall in [BEGINTIME, ENDTIME). With
		// 540 to 1080, 09:00 (540) is inside and 18:00 (1080) is outside. The default 0 to 1440
		// covers every minute from 0 to 1439, and reading through Number accepts any numeric
		// column type.
		return Boolean.TRUE.equals(day.get("ISWORKING")) && minute >= ((Number) day.get("BEGINTIME")).intValue() && minute < ((Number) day.get("ENDTIME")).intValue();
	}

	// Members no line of the project calls.
	public DataObject addUserDetails(String firstName, String lastName, String emailId, String mobile, Long siteid) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(String firstName, String lastName, String emailId, String mobile) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(String firstName, String lastName, String emailId) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName, String emailId) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(UDFForm udfForm,String firstName, String lastName, boolean isVIP, String emailId) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(String firstName, String lastName, String loginName, String emailId, String mobile, String dept, String jobTitle) { throw new UnsupportedOperationException(); }
	public DataObject addUserDetails(String firstName, String lastName, String loginName, String emailId, String mobile, String dept, String jobTitle,Long siteId) { throw new UnsupportedOperationException(); }
	public DataObject saveUserDetails(UDFForm udfForm, String userId) { throw new UnsupportedOperationException(); }
	public DataObject saveUserDetails(UDFForm udfForm, String userId, String emailId) { throw new UnsupportedOperationException(); }
	public DataObject saveUserDetails(UDFForm udfForm, String userId, String emailId, boolean isVIP) { throw new UnsupportedOperationException(); }
	public boolean isCustomWidgetEnabled() { throw new UnsupportedOperationException(); }
	public boolean userHasWidgetAccess(Long loginId) { throw new UnsupportedOperationException(); }
	public Long getUserDefaultProjectRole(Long userID) { throw new UnsupportedOperationException(); }
	public void updateProjectMembers(String[] tecIds) { throw new UnsupportedOperationException(); }
	public Boolean setUserDefaultProjectRole(ActionForm form, DataObject dataObject) { throw new UnsupportedOperationException(); }
	public Boolean updateProjectRoleForUsers(String[] userId, String roleId) { throw new UnsupportedOperationException(); }
	public Hashtable serviceDefinition() { throw new UnsupportedOperationException(); }
	public Criteria getCriteria(String clmn,String tblNme,Criteria cr, String connector, String tblNme2) { throw new UnsupportedOperationException(); }
	public ArrayList getUserGroupsForUser(long userId) { throw new UnsupportedOperationException(); }
	public Object[] getUserQueueIDs(long userId) { throw new UnsupportedOperationException(); }
	public JSONObject getOrgRolesForUserId(long longValue) { throw new UnsupportedOperationException(); }
	public void addApproverDetails(Long requestId,Double level,Long userId,boolean isProjectMAnager,String comments) { throw new UnsupportedOperationException(); }
	public void renameTemplateToGroupMapping(ActionForm actionForm,DataObject dataObject) { throw new UnsupportedOperationException(); }
	public SDPBaseForm getAttachmentEntityForm(Long fileAttachmentID, String fileAttachmentMode) { throw new UnsupportedOperationException(); }
	public void workOrderAssessment(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public void unmarkFCRStatus(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public void updateGroupInfoAssessment(Long supportGroup) { throw new UnsupportedOperationException(); }
	public Boolean isValidCategory(Long categoryId) { throw new UnsupportedOperationException(); }
	public Boolean isGTRelated(Long supportGroupId,Long technicianId) { throw new UnsupportedOperationException(); }
	public Boolean isSGRelated(Long supportGroupId,Long siteGroupId) { throw new UnsupportedOperationException(); }
	public Boolean isValidSite(Long userId) { throw new UnsupportedOperationException(); }
	public Boolean isSIAssociated(Long userSiteId,Long associatedSiteId) { throw new UnsupportedOperationException(); }
	public Boolean isCSAssociated(Long associatedCategoryId, Long userCategoryId) { throw new UnsupportedOperationException(); }
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteIdColumn,String groupColumnName) { throw new UnsupportedOperationException(); }
	public DataObject getChgTpltConfiguration() { throw new UnsupportedOperationException(); }
	public void updateUDFFieldsInChgClosureRules(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public boolean isUserAllowedToViewEntity(String rule,Long userId,boolean resourceExist) { throw new UnsupportedOperationException(); }
	public boolean isUSerAllowedToViewAttachment(Long resourceId,Long attachmentId) { throw new UnsupportedOperationException(); }
	public boolean isUserAllowedToViewEntity(String roleId,Long resourceId,boolean filterRequired,boolean resourceExist) { throw new UnsupportedOperationException(); }
	public boolean isUserAllowedToEditEntity(String roleId,Long resourceId,boolean resourceExist) { throw new UnsupportedOperationException(); }
	public boolean isParentEntityExists(String parentEntity, Long parentEntityId) { throw new UnsupportedOperationException(); }
	public String getSuggestionsForNotification(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public void stopTechMarkTimer(Long techId,Long markRequestId) { throw new UnsupportedOperationException(); }
	public void deleteTimerEntriesForTechnicians(String[] techIds) { throw new UnsupportedOperationException(); }
	public void moveScheduledReportsOwnership(Long[] toRemoveSet, Long newUser) { throw new UnsupportedOperationException(); }
	public boolean matchesRule(DataObject dataObject,Criteria criteria) { throw new UnsupportedOperationException(); }
	public boolean checkOperationalTime(long time, Long siteId, boolean isResponseTime) { throw new UnsupportedOperationException(); }
	public boolean checkOperationalTime(long time, Long siteId, boolean isResponseTime, String eCommTimeZone) { throw new UnsupportedOperationException(); }
	public void notifySystemError(String computerName,String message) { throw new UnsupportedOperationException(); }
	public void updateWOTablesOnAssetDeletion(ArrayList assetIds) { throw new UnsupportedOperationException(); }
	public JSONObject getSiteTechModel() { throw new UnsupportedOperationException(); }
	public JSONObject getGroupTechModel() { throw new UnsupportedOperationException(); }
	public void deleteFromTemplateGroupMapping(String id) { throw new UnsupportedOperationException(); }
	public void handleGroupDeletion(Long groupId) { throw new UnsupportedOperationException(); }
	public Boolean setTechAvailabilityStatus(Long userId, Long operationId, String mode) { throw new UnsupportedOperationException(); }
	public Boolean deleteTechAvailabilityStatus(Long userId) { throw new UnsupportedOperationException(); }
	public JSONObject getTechAvailabilityInfo(Long user_ID) { throw new UnsupportedOperationException(); }
	public JSONObject getTechAvailabilityInfo(Long user_ID, String accountTimeZone) { throw new UnsupportedOperationException(); }
	public Boolean isUserPermittedTo(final String str) { throw new UnsupportedOperationException(); }
	public boolean hasNotificationAuthorization(String mode,Long userId,String editorMode,String actionType,Long fileAttachmentId) { throw new UnsupportedOperationException(); }
	public boolean isValidEntity(String tableName,Long entityId,String type) { throw new UnsupportedOperationException(); }
	public Boolean isUserAssociatedToChange(Long changeId,Long userId) { throw new UnsupportedOperationException(); }
	public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject doUser,String permissionType,String listPermission, Long editPermission, Long superAdminPermission) { throw new UnsupportedOperationException(); }
	public Long getChangeStageID(String stageName) { throw new UnsupportedOperationException(); }
	public ReadOnlyMap<Long, String> getAllStageDefinition() { throw new UnsupportedOperationException(); }
	public void populateChangeUDFMappedValues(HashMap<String, JSONArray> mappedUDFValues, HashMap<String, Long> mappingConfigurationMap) { throw new UnsupportedOperationException(); }
	public boolean isSuperUserInChange(String mode,String change) { throw new UnsupportedOperationException(); }
	public void updateResolutionAttachmentDeleteHistory(Long accountId,String username) { throw new UnsupportedOperationException(); }
	public Criteria getShareRequestCriteria(Long userId, String ID) { throw new UnsupportedOperationException(); }
	public Criteria getChatGroupCriteriaForUser(Long userId) { throw new UnsupportedOperationException(); }
	public int removeExpiredChatMemoryMessages(Long groupId) { throw new UnsupportedOperationException(); }
	public void updateChatNotifCount(Long updatedClientID, Long updatedGroupID,Long requiredClientID) { throw new UnsupportedOperationException(); }
	public Boolean showChangePW(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public Long addWorkOrderNotes(Long workOrderId,String type,Long addedBy, String notes, String mode,Boolean self) { throw new UnsupportedOperationException(); }
	public Boolean checkUserAccessPersmission(Long user_ID) { throw new UnsupportedOperationException(); }
	public Boolean checkArcPersmission(Long userID) { throw new UnsupportedOperationException(); }
	public Long[] getAssociatedASSETIDs(Long userId) { throw new UnsupportedOperationException(); }
	public HashMap getUDFFieldsForRequest() { throw new UnsupportedOperationException(); }
	public Boolean validateRequestUserField(DataObject processingDO, Field fieldVal, Long userId) { throw new UnsupportedOperationException(); }
	public void resetReorderData() { throw new UnsupportedOperationException(); }
	public boolean checkChangeDefaultFieldNames(String tableName) { throw new UnsupportedOperationException(); }
	public ActionInterface getActionInterface(String type) { throw new UnsupportedOperationException(); }
	public Boolean hasChangeNonloginAuthorization(String mode, Long changeId, Long accountId) { throw new UnsupportedOperationException(); }
	public void handleSpecialCasesForUserMerge(Long originalUserId, Long duplicateUserId, ArrayList<Long> resourceIds) { throw new UnsupportedOperationException(); }
	public HashMap getExcludeColumns(String tableName) { throw new UnsupportedOperationException(); }
	public HashMap getAppendColumns(String tableName) { throw new UnsupportedOperationException(); }
	public void deleteOrphanEntriesForRequester(Long userId) { throw new UnsupportedOperationException(); }
	public Integer getMANAGERROLE_OWN_REQUEST() { throw new UnsupportedOperationException(); }
	public void registerExtension(String dcPluginExtn) { throw new UnsupportedOperationException(); }
	public Boolean isDCSeverAndPluginEnabled() { throw new UnsupportedOperationException(); }
	public JSONObject getDCLoginDetails(Long accountId) { throw new UnsupportedOperationException(); }
	public JSONObject setMDMPIntegrationDetails(Long userId) { throw new UnsupportedOperationException(); }
	public void removeRegisteredDevices(String[] deviceIDs) { throw new UnsupportedOperationException(); }
	public String addUserDetails(DataObject dObj, JSONObject additionalFnParamObj) { throw new UnsupportedOperationException(); }
	public String updateUserDetails(String userId, DataObject dObj, JSONObject additionalFnParamObj) { throw new UnsupportedOperationException(); }
	public void deleteUserDetails(List<Row> userRowList) { throw new UnsupportedOperationException(); }
	public void moveTechniciansAsRequesters(String[] technicianId, Long markAllToNewGroup) { throw new UnsupportedOperationException(); }
	public void deleteTechnicians(String[] technicianId, Long dataBelongsToTech, Boolean forceDelete) { throw new UnsupportedOperationException(); }
	public Criteria getQueueCriteria(Long queueId,String userColumnName,String techColumnName) { throw new UnsupportedOperationException(); }
	public void updateHasPRForWorkOrder(Long workOrderId,boolean isPurchaseRequisitionAttached) { throw new UnsupportedOperationException(); }
	public void updateHasPOForWorkOrder(Long workOrderId,boolean isPurchaseOrderAttached) { throw new UnsupportedOperationException(); }
	public boolean checkUserPermission(Long accountId) { throw new UnsupportedOperationException(); }
	public JSONObject getDetails(Long creationTimeInSeconds, Long tenantID, SDPAPIForm prodName, String exclusionlist) { throw new UnsupportedOperationException(); }
	public Long allowedToModifyRequest(Long requestID) { throw new UnsupportedOperationException(); }
	public boolean isEditor(Long accountID) { throw new UnsupportedOperationException(); }
	public void deleteCustomNotificationActions(Long[] serviceReqActionIds) { throw new UnsupportedOperationException(); }
	public JSONObject deleteServiceCategories(String[] categoryIDs, boolean isForce) { throw new UnsupportedOperationException(); }
	public Boolean renderReleaseTabCIAssoc(long releaseId) { throw new UnsupportedOperationException(); }
	public JSONArray getReleaseVariables(Long releaseId, String roleDoId, boolean isCustomNotification) { throw new UnsupportedOperationException(); }
	public Boolean canEditRelease(Long releaseId, Long user_id, boolean isDuplicate) { throw new UnsupportedOperationException(); }
	public EntityBeanObject getReleaseRoleBeanFromCache(String roleName, String roleTypeFlag) { throw new UnsupportedOperationException(); }
	public JSONArray getAllReleaseStageDataFromCache() { throw new UnsupportedOperationException(); }
	public String getLicenseTypeInEnglish() { throw new UnsupportedOperationException(); }
	public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer resourceSB) { throw new UnsupportedOperationException(); }
	public int fetchNumberofDaysToExpiry() { throw new UnsupportedOperationException(); }
	public int getSSLRenewalThresholdInDays() { throw new UnsupportedOperationException(); }
	public String getDCPluginOption() { throw new UnsupportedOperationException(); }
	public Boolean isWindows() { throw new UnsupportedOperationException(); }
	public Boolean isServiceCatalogModuleEnabled() { throw new UnsupportedOperationException(); }
	public Boolean isIncidentTemplatesAvailable() { throw new UnsupportedOperationException(); }
	public Boolean isServiceTemplatesAvailable() { throw new UnsupportedOperationException(); }
	public Boolean isRedirectedToNewRequest() { throw new UnsupportedOperationException(); }
	public Boolean isDefaultTemplateAssocToSCategory() { throw new UnsupportedOperationException(); }
	public JSONObject getUserServiceTemplates(Long technicianID, Long categoryID, String allTemplateFlag) { throw new UnsupportedOperationException(); }
	public Boolean isTechnicianOnline(Long technicianID) { throw new UnsupportedOperationException(); }
	public Boolean isTechAvailabilityMarkingEnabled() { throw new UnsupportedOperationException(); }
	public Boolean showStandardFreeLicenseUrl() { throw new UnsupportedOperationException(); }
	public Boolean isIncidentAndServiceMerged() { throw new UnsupportedOperationException(); }
	public Boolean isDefaultRequestTemplateDisabled() { throw new UnsupportedOperationException(); }
	public String showTask() { throw new UnsupportedOperationException(); }
	public Boolean isRecentItemsDisabled() { throw new UnsupportedOperationException(); }
	public Boolean isQuickCreateEnabled() { throw new UnsupportedOperationException(); }
	public Vector getAllRecentItems(Long loginID, HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public JSONObject getMDMPMenuJson(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer resourceSB) { throw new UnsupportedOperationException(); }
	public Boolean isDCMDMPSame() { throw new UnsupportedOperationException(); }
	public Boolean isChatEnabled(Long accountId, String messagePlatform) { throw new UnsupportedOperationException(); }
	public JSONObject getAllowedAdmpMenus(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public boolean isRLCConfigured() { throw new UnsupportedOperationException(); }
	public boolean checkNotifyEnabled(String alarmMsg, String firstParam, Long notifyUserId) { throw new UnsupportedOperationException(); }
	public void sendNotificationUsingAPI(Long accountId, Long loginId, String username, String apiKey) { throw new UnsupportedOperationException(); }
	public String getApprovalStatusDisplayName(String string, SDResourceBundle resourceBundleLoader) { throw new UnsupportedOperationException(); }
	public Long getApprovalReminderTime(Long approvalID, Long userId) { throw new UnsupportedOperationException(); }
	public boolean isApprovalReminderEnabled() { throw new UnsupportedOperationException(); }
	public boolean isApprovalClarificationReminderEnabled() { throw new UnsupportedOperationException(); }
	public Long getApprovalClarificationReminderTime(Long approvalID, Long accountId) { throw new UnsupportedOperationException(); }
	public Long getDefaultTemplateID() { throw new UnsupportedOperationException(); }
	public Long getApprovalIdForUser(Long requestID) { throw new UnsupportedOperationException(); }
	public String getDCAPIKey() { throw new UnsupportedOperationException(); }
	public void setSolutionToRequester(Boolean flag) { throw new UnsupportedOperationException(); }
	public Boolean canRequesterAccessForward() { throw new UnsupportedOperationException(); }
	public void setForwardSolutionToRequester(Boolean flag) { throw new UnsupportedOperationException(); }
	public boolean validateVideoUrl(Long videoId, Long accId) { throw new UnsupportedOperationException(); }
	public Boolean isSite24x7Integrated() { throw new UnsupportedOperationException(); }
	public Boolean isPMTaskAssociated(Long globalUserId) { throw new UnsupportedOperationException(); }
	public JSONObject siteReferringEntities(Long globalUserId) { throw new UnsupportedOperationException(); }
	public Boolean isRequestTemplateAssociated(Long globalUserId) { throw new UnsupportedOperationException(); }
	public JSONObject inActiveEntityUsedInPortalCriteria() { throw new UnsupportedOperationException(); }
	public Boolean siteUsedInPortalCriteria(Long loginId) { throw new UnsupportedOperationException(); }
	public void updatePortalUserCriteria(JSONObject site_json) { throw new UnsupportedOperationException(); }
	public void validatePortalUserCriteria(JSONObject siteJson, HashMap<String, Object> removedList) { throw new UnsupportedOperationException(); }
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject removedDetails, HashMap<String, Object> removedList, String siteFilter) { throw new UnsupportedOperationException(); }
	public void moveEntityToAnotherSite(String fromSiteDoName, Long fromSiteId, Long toSiteId) { throw new UnsupportedOperationException(); }
	public JSONObject getValidSiteForConfigEntity(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public boolean isAIConfigurationsInitialized() { throw new UnsupportedOperationException(); }
	public void disableAllPredictionsAndNotifyUsers() { throw new UnsupportedOperationException(); }
	public void addDefaultAITraining() { throw new UnsupportedOperationException(); }
	public boolean isMLAPInitialized() { throw new UnsupportedOperationException(); }
	public void addApprovalPredictionTraining() { throw new UnsupportedOperationException(); }
	public void disableApprovalPredictionsAndNotifyUsers() { throw new UnsupportedOperationException(); }
	public String getApprovalPrediction() { throw new UnsupportedOperationException(); }
	public void updateApprovalPrediction(String approvalMode) { throw new UnsupportedOperationException(); }
	public Boolean isZiaApprovalEnabled() { throw new UnsupportedOperationException(); }
	public void updatePendingApprovalsCountCache(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public void deleteZiaNotification(DataObject dataObject) { throw new UnsupportedOperationException(); }
	public void loadZiaBotInStartup() { throw new UnsupportedOperationException(); }
	public void loadZiaBot(Long botID) { throw new UnsupportedOperationException(); }
	public void defaultTrainingForApprovalPrediction() { throw new UnsupportedOperationException(); }
	public JSONObject getCustomFunctionUsedInBot(long deletedId) { throw new UnsupportedOperationException(); }
	public void deleteZiaBotAction(long ziaBotActionId) { throw new UnsupportedOperationException(); }
	public void updateZiaBotAction(JSONObject botJSON) { throw new UnsupportedOperationException(); }
	public Boolean isZiaBotActionButtonEntity(final Entity entity) { throw new UnsupportedOperationException(); }
	public Criteria getAdditionalEntityCriteria(final Entity fetchEntity,final boolean isSelectQuery) { throw new UnsupportedOperationException(); }
	public Boolean isConfigurationReferenced(Long confId) { throw new UnsupportedOperationException(); }
	public HashMap getAllCompletedStatus(boolean addTrashStatus) { throw new UnsupportedOperationException(); }
	public Hashtable getAllActiveRequestClosureCodes() { throw new UnsupportedOperationException(); }
	public Long getStatusId(String statusColumn) { throw new UnsupportedOperationException(); }
	public void renameOLAName(String newName,String oldName,Long userId) { throw new UnsupportedOperationException(); }
	public void deleteFromOLA(String olaName,Long userId) { throw new UnsupportedOperationException(); }
	public Boolean canUserAddOrEditProject(Long userID) { throw new UnsupportedOperationException(); }
	public SelectQuery getSelectQuery(String entityName, String notProcessed, String searchKey, HashMap paramsTable, HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public void applyRequesterCriteria(SelectQuery selectQuery, Long ID) { throw new UnsupportedOperationException(); }
	public SelectQuery getSolutionsSelectQuery() { throw new UnsupportedOperationException(); }
	public Boolean checkRoleTOPermisson(Long permissionID,String resourceID) { throw new UnsupportedOperationException(); }
	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean isNew) { throw new UnsupportedOperationException(); }
	public ArrayList<Long> getAnnouncementIds(String accountID, int limitedLength, Long targetMessageId) { throw new UnsupportedOperationException(); }
	public void updateUsersForGroupChat(Long chatId, Long groupClientID, Hashtable addedClientIds, Hashtable excludedClientids) { throw new UnsupportedOperationException(); }
	public JSONObject fetchChangeEntityAsJson(Long changeId) { throw new UnsupportedOperationException(); }
	public void deleteSupportGroupChat(Long chatId, Long operation) { throw new UnsupportedOperationException(); }
	public void endCollaboratorsChat(Long chatId) { throw new UnsupportedOperationException(); }
	public Hashtable getQueueTechnicians(String collabo) { throw new UnsupportedOperationException(); }
	public void addOrRemoveUserFromChats(JSONObject jsonobj, APIRequest apiRequest, String operation) { throw new UnsupportedOperationException(); }
	public void handleUserChannels(String action, Long userId, EntityBeanObject localBean, EntityBeanObject relatedDO) { throw new UnsupportedOperationException(); }
	public void checkUserParticipatedChannelsOnGroupEdit(Hashtable group, Hashtable selectedQueueMembers) { throw new UnsupportedOperationException(); }
	public void reloadChatCacheOnUsermerge(Long chatId) { throw new UnsupportedOperationException(); }
	public DataObject getRequestersWO(Long[] id) { throw new UnsupportedOperationException(); }
	public void addEmailToRejectedEmail(ArrayList uncompletedWO) { throw new UnsupportedOperationException(); }
	public void deleteWOOnUnknownUserRejection(Long[] deletedRecords) { throw new UnsupportedOperationException(); }
	public void activateUnknownUsersWO(Long[] ids, Long emailtable,Long toEmailId, Long fromEmailFLIs) { throw new UnsupportedOperationException(); }
	public void activateUnknownUsersWO(DataObject dataObject, Long emailtable,Long toEmailId, Long fromEmailFLIs, Long subjectFLIs) { throw new UnsupportedOperationException(); }
	public boolean validateAssociatedAssetsForRequester(Long chatId) { throw new UnsupportedOperationException(); }
	public Criteria getGroupRestrictionCriteria(String key) { throw new UnsupportedOperationException(); }
	public String getQueueName(Long assocGroupID) { throw new UnsupportedOperationException(); }
	public Long getSiteIDForQueueID(Long siteGroupIds) { throw new UnsupportedOperationException(); }
	public void deleteUnresolvedOrgRoleApprovals(Long ownerID) { throw new UnsupportedOperationException(); }
	public void handleEntityDelete(String doName, Long[] idsToDelete) { throw new UnsupportedOperationException(); }
	public void handleEntityForIntegration(String apiJSON, Long id, EntityBeanObject deletedRecord, EntityBeanObject apiRequest) { throw new UnsupportedOperationException(); }
	public ReadOnlyMap<Long, String> getAllTemplates() { throw new UnsupportedOperationException(); }
	public String getOauthCredentialIDForOpOdMigration() { throw new UnsupportedOperationException(); }
	public JSONObject getLocationObject(final String inputSiteName) { throw new UnsupportedOperationException(); }
	public void addHistoryForSpaceAssetAsso(Long fileAttachmentId, Long fileAttachmentID, Object key) { throw new UnsupportedOperationException(); }
	public void addHistoryForChildEntity(String dorootusersec, final String id, DataObject dataObject) { throw new UnsupportedOperationException(); }
	public String getNameForSpace(Long spaceId) { throw new UnsupportedOperationException(); }
	public JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId) { throw new UnsupportedOperationException(); }
	public JSONArray getAssociatedASSETsAsJSON(Long assetGroupIds) { throw new UnsupportedOperationException(); }
	public void attachSReqAndTaskInput(Long requestId, DataObject dataObject) { throw new UnsupportedOperationException(); }
	public Long findTime(final Long startHour, final Long startMinute, final Long endHour, final Long endMin, final Long day, final Boolean is24Hr, final Boolean isSchedule, final Boolean consensus) { throw new UnsupportedOperationException(); }
	public Long findTime(final Long startHour, final Long startMinute, final Long endHour, final Boolean is24Hr, final Boolean isSchedule, final Boolean consensus) { throw new UnsupportedOperationException(); }
	public Long getTimeDuration(Long bHours,Long bMinutes,Long day,Boolean is24Hr,Boolean isSchedule,Boolean consensus) { throw new UnsupportedOperationException(); }
	public void checkAndHandleInactiveFieldForWF(String fieldName, final DataObject dataObject, String status, String fieldType, String nodeids) { throw new UnsupportedOperationException(); }
	public void checkAndHandleDeletedFieldForWF(String tableName, Row deletedRow) { throw new UnsupportedOperationException(); }
	public void checkAndHandleUDFDeletedFieldForWF(String tableName, Long deletedRowId, String instanceName) { throw new UnsupportedOperationException(); }
	public JSONObject getIntegrationService(String string) { throw new UnsupportedOperationException(); }
	public boolean isCallActive(Long techId) { throw new UnsupportedOperationException(); }
	public void handleUserDeleteForTelephony(Long userDetails) { throw new UnsupportedOperationException(); }
	public void deregisterExtension(String message) { throw new UnsupportedOperationException(); }
	public void initApnsClient(HashMap hm) { throw new UnsupportedOperationException(); }
	public String getMSTeamsDynamicThrottleKey() { throw new UnsupportedOperationException(); }
	public String getWhatsAppDynamicThrottleKey() { throw new UnsupportedOperationException(); }
	public JSONObject importProject(final JSONObject jsonObject) { throw new UnsupportedOperationException(); }
	public String getFullPath(final String parentDDId,final Long projectId) { throw new UnsupportedOperationException(); }
	public void transformDateFields(JSONObject projectJSON,Entity entityObj) { throw new UnsupportedOperationException(); }
	public boolean isApproverOfRequest(Long userId, String messageID) { throw new UnsupportedOperationException(); }
	public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) { throw new UnsupportedOperationException(); }
	public boolean isMDMPKeyValid(final String appKey, final String requestString) { throw new UnsupportedOperationException(); }
	public void testConnectionAndSyncMenus(final Boolean testConnection, final JSONObject jsonObj, final JSONObject requestJSON, final List orderedMenus, final SDPAPIForm servicedeskApiForm, final MessageUtil responseMessage, final Long userId) { throw new UnsupportedOperationException(); }
	public void SDPMenuAPIGetResponse(final Object response) { throw new UnsupportedOperationException(); }
	public void loadSite24x7Configuration() { throw new UnsupportedOperationException(); }
	public void updateDCMDMPSameParam() { throw new UnsupportedOperationException(); }
	public void initBotCommands(Long sdOrgAccId) { throw new UnsupportedOperationException(); }
	public Boolean msSubscriptionAction(String action) { throw new UnsupportedOperationException(); }
	public Criteria getCriteriaForModuleReports(String moduleType, String userAction) { throw new UnsupportedOperationException(); }
	public void invokeProjectCustomTrigger(final String eventName, final String deletedColumn, final EntityBeanObject oldBeanObject, final EntityBeanObject newBeanObject, final Map<String, FieldDiff> masterTypeMap, final String functionName, final JSONObject function_input_json) { throw new UnsupportedOperationException(); }
	public EntityBeanObject getReleaseBeanWithReqFields(final Long ID, final List<String> req_field, final boolean isAPIRequest, final Long peopleId) { throw new UnsupportedOperationException(); }
	public boolean validateProfilePicURLForMentions(String url, Long siteId, Long privateCommentID, Long parentNotesId, Long notesId,String mirror) { throw new UnsupportedOperationException(); }
	public JSONArray getSupportGroupsMapping(String versionNumber) { throw new UnsupportedOperationException(); }
	public void deleteSupportGroupMapping(Long mappingId) { throw new UnsupportedOperationException(); }
	public Hashtable getAllUserAssets() { throw new UnsupportedOperationException(); }
	public Object getDefaultConfigValue(String slaName) { throw new UnsupportedOperationException(); }
	public void mapSupportGroups(String velocityPublicKey, JSONObject inputJSON) { throw new UnsupportedOperationException(); }
	public String getEntityNameOfCustomModuleRecord(final Long creditors) { throw new UnsupportedOperationException(); }
	public HashMap<String, Integer> moveMailsToInbox() { throw new UnsupportedOperationException(); }
	public HashMap<String, String> getSampleMail(String subject, String mailContent) { throw new UnsupportedOperationException(); }
	public ArrayList<String> getImageSupportedNotifyTypeFromRules() { throw new UnsupportedOperationException(); }
	public void clearOutOfQuotaFlag() { throw new UnsupportedOperationException(); }
	public void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData executorData, JSONObject originalJSON, JSONObject inputJSON) { throw new UnsupportedOperationException(); }
	public void assoDependentRequests(Long requestId, Long[] markedRequests, final Long modifiedTimeList) { throw new UnsupportedOperationException(); }
	public JSONObject getTemplateFieldsJSON(final Long userId, final String id, final String session) { throw new UnsupportedOperationException(); }
	public Long getTemplateID(String userId) { throw new UnsupportedOperationException(); }
	public JSONArray getWOSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public JSONArray getArcWOSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public JSONArray getSolutionSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public JSONArray getUserSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public JSONArray getChangeSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public JSONArray getAssetSearchObject(ArrayList ids, int indexType) { throw new UnsupportedOperationException(); }
	public ArrayList getSearchedIdsList(String workOrderKey, final String entityKey) { throw new UnsupportedOperationException(); }
	public JSONArray getWODataToIndex(ArrayList string) { throw new UnsupportedOperationException(); }
	public JSONArray getUserDataToIndex(ArrayList woIds) { throw new UnsupportedOperationException(); }
	public JSONArray getAssetDataToIndex(ArrayList technicianIds) { throw new UnsupportedOperationException(); }
	public JSONArray getConversationDataToIndex(ArrayList woIds) { throw new UnsupportedOperationException(); }
	public JSONArray getArcConversationDataToIndex(ArrayList woIds) { throw new UnsupportedOperationException(); }
	public ArrayList<String> getConversationIndexKeyId(ArrayList woIds) { throw new UnsupportedOperationException(); }
	public JSONArray getAdditionalFieldsColumns(final List selectColumns, final String entity, final String tableaname) { throw new UnsupportedOperationException(); }
	public Object getApprovalStatusId(String string) { throw new UnsupportedOperationException(); }
	public HashMap ChannelDetailsOpsFromCache(Long chatGroupId, String cacheId) { throw new UnsupportedOperationException(); }
	public JSONObject sendPluginNotification(JSONObject channelJSON, Long userId) { throw new UnsupportedOperationException(); }
	public Integer getADMPBuildNumber() { throw new UnsupportedOperationException(); }
	public String testPamConnection(String systemNsme, String systemType, String encryptedPassword, Long systemId, String encryptedKeyType) { throw new UnsupportedOperationException(); }
	public Map<String, String> getActiveChangeRolesVariables() { throw new UnsupportedOperationException(); }
	public Boolean checkIfINCLUDEEXCLUDESGConfigured() { throw new UnsupportedOperationException(); }
	public DataObject getCredProtocolsDO() { throw new UnsupportedOperationException(); }
	public void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse path) { throw new UnsupportedOperationException(); }
	public DefaultAccessControlManager getSDAccessControlManager() { throw new UnsupportedOperationException(); }
	public void resetChangeThreadLocal() { throw new UnsupportedOperationException(); }
	public boolean solutionAuthorizationForNonLogin(Long resourceId) { throw new UnsupportedOperationException(); }
	public void modifySolutionResultForNonLoginUser(Long resourceId, URIParseResult recSolutionsResult, APIRequest request) { throw new UnsupportedOperationException(); }
	public boolean getIsIntegrationServiceEnabled(String integrationServiceName) { throw new UnsupportedOperationException(); }
}
