package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHUsers;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class ServiceDeskUtil  {
    private boolean isRemoteServer = false;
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
}
