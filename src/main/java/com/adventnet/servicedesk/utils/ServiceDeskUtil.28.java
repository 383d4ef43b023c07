package com.adventnet.servicedesk.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private Long siteId = null;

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
}
