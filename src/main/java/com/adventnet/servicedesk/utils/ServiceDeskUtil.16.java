package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {
	
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	/**
	 * Shared by every instance; Properties.load adds to and overwrites existing keys but never
	 * removes them, so a key deleted from the file survives a reload.
	 */
	private static Properties uiConfProp = new Properties();
	public static boolean isIT360 = false;
    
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
}
