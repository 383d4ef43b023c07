package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

/**
 * Utility for building the per-request application settings object.
 */
public class ServiceDeskUtil {

    private boolean isRemoteServer = false;
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    /**
     * This is read each time the object is built. Since the result is cached per request, a change
     * shows from the next request on.
     */
    public static boolean IS_HELP_VIDEOS_ENABLED = false;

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

    
}
