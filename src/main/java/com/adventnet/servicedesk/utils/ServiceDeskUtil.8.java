package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.RecentItems;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.SystemException;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    /**
     * Static and concurrent: one map is shared by every instance and request thread, keyed by user
     * ID.
     */
    private static java.util.Map<Long, RecentItems> userRecentItems = new java.util.concurrent.ConcurrentHashMap<Long, RecentItems>();

    /**
     * Per-instance value, used only to build the fallback address in getSDWebUrl.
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
}
