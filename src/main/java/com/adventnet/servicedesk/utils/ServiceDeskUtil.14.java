package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ServiceDeskUtil {
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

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

}
