package com.adventnet.servicedesk.utils;
import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for technician lookups, realtime notification state, asset booking and loan history, and
 * a few settings lookups.
 */
public class ServiceDeskUtil
{
    private DBUtilities dbUtils = null;

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    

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
}
