package com.adventnet.servicedesk.utils;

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
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ServiceDeskUtil {

    private DBUtilities dbUtils = null;

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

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

}
