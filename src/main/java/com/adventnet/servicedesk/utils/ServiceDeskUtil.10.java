package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.RebrandUtil;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds module-name constants, GlobalConfig setting lookups, notification content conversion,
 * session message helpers and task-engine scheduling.
 */
public class ServiceDeskUtil {

    private DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static Properties uiConfProp = new Properties();
    public static boolean isIT360 = false;
    private static SDAuthorizationUtil sdAuthUtil = null;

    private Integer port = 8080;
    private String requestScheme = null;

    private static final Integer SDAUTHINT;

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

}
