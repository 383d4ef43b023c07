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
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	
	/**
	 * Builds, but does not run, a contact query joined through AaaUserContactInfo to SDUser. With
	 * no email it matches every user of the allowed status whose EMAILID is neither empty nor
	 * null.
	 */
	private SelectQueryImpl getUserIdMailSelectQuery(String emailId, List<String> statusList){
	      	      
      	SelectQueryImpl sqlImpl= new SelectQueryImpl(Table.getTable("AaaContactInfo"));
          sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
          sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
         
          sqlImpl.addJoin(
              new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"},
                  new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
          sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"},
                  new String[]{"USERID"}, Join.INNER_JOIN));
          Criteria emailCrit = null;
          
          emailCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
          // A non-null statusList replaces the ACTIVE-only filter instead of adding to it. An
          // empty list gives an IN with no values.
          if(statusList != null)
          {
          	emailCrit = new Criteria(Column.getColumn("SDUser", "STATUS"), statusList.toArray(new String[0]), QueryConstants.IN);   	
          }
          // Empty and null emailId are treated alike. Both switch from matching one address to
          // excluding blank addresses.
          if(emailId != null && !"".equals(emailId)){
      		emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),emailId,QueryConstants.EQUAL,false));      		
          }
          else {
          	emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),"", QueryConstants.NOT_EQUAL));
          	emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),null, QueryConstants.NOT_EQUAL));      		
          }
          sqlImpl.setCriteria(emailCrit);
          return sqlImpl;
	}
	
	/**
	 * Shortcut for callers with no contact DataObject, so the lookup falls back to the LRU user
	 * cache or the entity partial data.
	 */
	public String getUserEMailID( Long userID) throws Exception{
		return getUserEMailID(userID,null);
	}
	
	
	/**
	 * Returns null for a null userID or an unknown user. contactDO is read only while Entity is
	 * not initialized. After that, a passed-in DataObject is ignored and partial data is used.
	 */
	public String getUserEMailID( Long userID, DataObject contactDO )throws Exception{
		String eMailID =null;
		if( userID == null) return eMailID;
		if(!Entity.isInitialized()) {
		    if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
                eMailID = (String) contactDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            logger.log(Level.INFO,"getUserEMailID-> Entity is not initialized data fetched from DO");
            return eMailID;
		}
		EntityBeanObject partialData = getPartialData(userID);
		if(partialData != null && partialData.has("email_id") && !partialData.isNull("email_id")) {
		    eMailID = partialData.getString("email_id");
		}
		return eMailID;
	}

	public String getUserContactNumber( Long userID)throws Exception{
		return getUserContactNumber(userID,null);
	}
	
	/**
	 * Never returns null: a missing or empty landline comes back as "". Unlike getUserEMailID, a
	 * null userID is passed on to the lookups unchecked.
	 */
	public String getUserContactNumber( Long userID, DataObject contactDO )throws Exception{
		String phone =null;	
		if(!Entity.isInitialized()) {
            if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
            	phone = (String) contactDO.getFirstValue("AaaContactInfo", "LANDLINE");
            	logger.log(Level.INFO,"getUserContactNumber-> Entity is not initialized data fetched from DO");
            }
		}else {
		    EntityBeanObject partialData = getPartialData(userID);
		    if(partialData != null && partialData.has("phone") && !partialData.isNull("phone")) {
		        phone = partialData.getString("phone");
		    }
		}
		if(phone==null || phone.equals("")){phone="";}
		return phone;
	}
	
	/**
	 * Always reads from the LRU user cache, even when Entity is initialized. Never returns null.
	 */
	public String getUserJobTitle( Long userID)throws Exception{
		String jobTitle =null;	
		DataObject userDO = getUserFromLRUCache(userID);
		if(userDO != null && userDO.containsTable("SDUser"))
		{
			jobTitle = (String) userDO.getFirstValue("SDUser", "JOBTITLE");
		}
		if(jobTitle==null || jobTitle.equals("")){jobTitle="";}
		return jobTitle;
	}
	
	public String getUserMobileNo( Long userID)throws Exception{
		return getUserMobileNo(userID,null);
	}
	
	/**
	 * Same sources and rules as getUserContactNumber, but for the MOBILE column and the "mobile"
	 * field.
	 */
	public String getUserMobileNo( Long userID, DataObject contactDO )throws Exception{
		String mobilePhone =null;	
		if(!Entity.isInitialized()) {
		    if(contactDO == null) {
                contactDO = getUserFromLRUCache(userID);
            }
            if(contactDO != null && contactDO.containsTable("AaaContactInfo"))
            {
            	mobilePhone = (String) contactDO.getFirstValue("AaaContactInfo", "MOBILE");
            	logger.log(Level.INFO,"getUserMobileNo-> Entity is not initialized data fetched from DO");
            }
		}else {
		    EntityBeanObject partialData = getPartialData(userID);
		    if(partialData != null && partialData.has("mobile") && !partialData.isNull("mobile")) {
		        mobilePhone = partialData.getString("mobile");
		    }
		}
		if(mobilePhone==null || mobilePhone.equals("")){mobilePhone="";}
		return mobilePhone;
	}
	// Active users keyed by user id, optionally filtered by a first-name search word
	public Hashtable<Long,String> getUserNames(String searchText)throws Exception
	{
		Hashtable<Long, String> allUserName = new Hashtable<Long, String>();
		Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		userCriteria = userCriteria.and( MDHSettings.getInstance().getUserCriteria("AaaUser") );
		if(searchText != null && !searchText.equals("")) {
			// The surrounding asterisks make this a contains match. For example, "ann" becomes
			// "*ann*" and also matches "Joanna".
			searchText= "*"+searchText+"*";
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText,QueryConstants.LIKE);
			userCriteria = userCriteria.and(criteria);
		}
		
		String[] joinCol1= {"USER_ID"};
		String[] joinCol2= {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j= new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
		
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.setCriteria(userCriteria);
		// The FIRST_NAME ordering does not survive getAsHashtable, because Hashtable keeps no
		// order.
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME" ),Boolean.TRUE));
		DataObject woDO = DataAccessUtil.getInstance().get(sq);
		allUserName = getAsHashtable(woDO,"AaaUser","USER_ID","FIRST_NAME");
		return allUserName;
	}
	
	/**
	 * Hashtable accepts no null keys or values. A row with a null key or value column throws
	 * NullPointerException. When two rows share a key, the later one wins.
	 */
	public Hashtable<Long, String> getAsHashtable(DataObject dObject, String iterateTableName,String keyColumn, String valueColumn) throws Exception {
	    Hashtable<Long, String> users = new Hashtable<Long, String>();
	    Iterator it = dObject.getRows(iterateTableName);
	    while (it.hasNext()) {
	      Row row = (Row) it.next();
	      if (row != null) {
	        users.put((Long) row.get(keyColumn),
	            (String) row.get(valueColumn));
	      }
	    }
	    return users;
	  }
	
	public String getDeptName(Long deptID)throws Exception
	{
		return getDepartmentNameFromCache(deptID);
	}
	
	public String getUserName(Long userID)throws Exception{
		return getUserNameFromCache(userID);
	}
	
	/**
	 * A DataObject holding AaaUser is used whatever the Entity state. Only a DataObject without it
	 * falls back to the cache path.
	 */
	public String getUserName(Long userID, DataObject contactDO)throws Exception{
		String userName=null;
		if(contactDO != null && contactDO.containsTable("AaaUser"))
		{
			userName = (String) contactDO.getFirstValue("AaaUser", "FIRST_NAME");
		}
		else{
			userName = getUserNameFromCache(userID);
		}
		return userName;
	}

	private String getUserNameFromCache(Long userId) throws Exception {
	    String name = null;
        if (!Entity.isInitialized()) {
            DataObject dObj = getUserFromLRUCache(userId);
            if (dObj != null && dObj.containsTable("AaaUser")) {
                name = (String) dObj.getFirstValue("AaaUser", "FIRST_NAME");
                logger.log(Level.INFO,"getUserNameFromCache-> Entity is not initialized data fetched from DO");
            }
        } else {
            EntityBeanObject partialData = getPartialData(userId);
            if (partialData != null && partialData.has("name") && !partialData.isNull("name")) {
                name = partialData.getString("name");
            }
        }
        return name;
    }
	
	/**
	 * With no APIRequest bound, this falls back to the no-argument getUserName.
	 */
	public String getUserNameFromAPIContext() throws Exception {
	    APIRequest apiRequest = APIContext.getAPIRequest();
    	if(apiRequest != null) {
    		return getUserName(apiRequest.userId);
    	}else {
    		return getUserName();
    	}
    }
	
	public Hashtable getAllTechnician()throws Exception
	{
		return getAllTechnician(-1l);

	}
	/**
	 * Cached per siteID under TECH_NAMES_ALL. A siteID of -1 means all sites.
	 */
	public Hashtable<Long, String>  getAllTechnician(Long siteID)throws Exception
	{	 
	    Hashtable<Long, String> allTechnician = (Hashtable<Long, String>) CacheUtil.getFromCache("TECH_NAMES_ALL",siteID);
		if( allTechnician== null)
		{
			DataObject doWO  = getAllTechnicianDO(siteID);
			// If the DataObject is null, the map stays null, and null is what gets cached and
			// returned.
			if( doWO != null )
			{
				allTechnician = new Hashtable<Long, String>();
				Iterator it = doWO.getRows("AaaUser");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					allTechnician.put((Long) row.get("USER_ID"), (String)row.get("FIRST_NAME"));
				}
			}
			// Lists the same four tables that getAllTechnicianDO passes with its own cache entry.
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("SDUser");
	        tableNames.add("AaaUser");
	        tableNames.add("UserSiteMapping");
	        tableNames.add("PortalTechnicians");
			CacheUtil.addToCache("TECH_NAMES_ALL", siteID , allTechnician, tableNames);
		  }
		return allTechnician;
	}

    public DataObject getAllTechnicianDO(Long siteID) throws Exception {
    	 List<String> tableNames = new ArrayList<String>();
    	tableNames.add("SDUser");
        tableNames.add("AaaUser");
        tableNames.add("UserSiteMapping");
        tableNames.add("PortalTechnicians");
        DataObject allTechnicianDO = (DataObject) CacheUtil.getFromCache("TECH_DO",siteID,tableNames,true);
        if( allTechnicianDO == null )
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
            sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
            // The INNER join on PortalTechnicians limits results to users with a technician
            // record, even though the earlier joins are LEFT joins.
            sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
                 
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
            Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL); 		
            // Only -1 skips the site filter. A null siteID takes the else branch and filters
            // UserSiteMapping.SITEID against null.
            if( siteID != null && siteID.longValue() == -1L)
            {
                sq.setCriteria(criteria);
                allTechnicianDO = DataAccessUtil.getInstance().get(sq);
            }
            else
            {
                sq.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
                sq.addJoin(new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID,QueryConstants.EQUAL));
                sq.setCriteria(criteria);
                allTechnicianDO = DataAccessUtil.getInstance().get(sq);
            }
            CacheUtil.addToCache("TECH_DO", siteID, allTechnicianDO,tableNames);
        }
        return  allTechnicianDO ;
    }
    
    /**
     * Covers all sites (-1). The iterator is over AaaUser rows of the cached DataObject.
     */
    public Iterator getAllTechnicianIterator()throws Exception{
    	DataObject techDO = getAllTechnicianDO(-1L);
    	return techDO.getRows("AaaUser");
    }

	/**
	 * A null siteID or -1 means no site filter. selectedTechIDs is a comma-separated string of IDs
	 * to exclude. dropdownLength must not be null, and it caps the rows returned.
	 */
	private DataObject getAllTechnicianDO(String searchText,Long siteID, String selectedTechIDs, Long dropdownLength) throws Exception 
	{	 
		String[] joinCol1= {"USER_ID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));	
		sq.addJoin(new Join("AaaUser","SDUser",joinCol1,new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
        	sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser","STATUS"));
        	sq.addSelectColumn(Column.getColumn("PortalUsers","STATUS"));
        	sq.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		Criteria finalCriteria = null;
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL); 	
		finalCriteria = showingActiveTechniciansCriteria;
		if( !( siteID==null || (siteID).longValue() == -1 ) )
	    {
                // Outside asset builds, site 0 is looked up as a null SITEID.
                if( !getInstance().isAssetBuild() && siteID.longValue() == 0)
                {
                    siteID = null;
                }
	        sq.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
	        sq.addJoin(new Join("AaaUser","UserSiteMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
	        Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID,QueryConstants.EQUAL);
	        finalCriteria = finalCriteria.and(userSiteMapCrit);
	    }
		if(searchText != null && !searchText.equals("")){
			Criteria searchCri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*",QueryConstants.LIKE,false);
			finalCriteria = finalCriteria.and(searchCri);
		}
		if(selectedTechIDs != null && !("".equals(selectedTechIDs))) {		    	
		    	// NOT_IN here excludes technicians already chosen. The public overload below uses
		    	// IN, which keeps only the listed IDs.
		    	Criteria selectedTechnicianCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"),selectedTechIDs.split(","),QueryConstants.NOT_IN); 
			finalCriteria = finalCriteria.and(selectedTechnicianCriteria);
			}
		sq.setCriteria(finalCriteria);
		Range range = new Range(0,dropdownLength.intValue());
		sq.setRange(range);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
		sq.addSortColumn(sc);
		return DataAccessUtil.getInstance().get(sq);
	 } 
	/**
	 * LinkedHashMap keeps the FIRST_NAME order from the query. A user matched through several site
	 * rows keeps one entry.
	 */
	public LinkedHashMap<Long,String> getAllTechnician(String searchText,List sites, List<Long> selectedTechIDs,Long dropdownLength ) throws Exception {
		LinkedHashMap<Long, String> allTechnician_map = new LinkedHashMap<Long, String>();
		DataObject doWO = getTechniciansDOForSites(searchText,sites,selectedTechIDs,dropdownLength);
		
		String username =null;
		if(doWO != null){
			for (Iterator itr = doWO.getRows("AaaUser"); itr.hasNext();) {
				Row row = ((Row) itr.next());
				allTechnician_map.put((Long) row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			}
		}
		return allTechnician_map;
		}

	/**
	 * sites and dropdownLength must not be null. An empty sites list adds no site filter.
	 */
	private DataObject getTechniciansDOForSites(String searchText, List sites, List<Long> selectedTechIDs, Long dropdownLength) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));		 	
		sq.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
		Criteria finalCriteria = null;
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
		finalCriteria = showingActiveTechniciansCriteria;
		List siteIds = new ArrayList();
		for(int i=0;i<sites.size();i++){
			Long site = (Long)sites.get(i);
			// -1 stands for "no site" and becomes a null entry in the IN list. A null element in
			// sites throws when unboxed for this comparison.
			if(site == -1l)	siteIds.add(null);
			else siteIds.add(site);
		}
		if(!siteIds.isEmpty()) {
			sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN);
			finalCriteria = finalCriteria.and(userSiteMapCrit);
		}
		if(searchText != null && !"".equals(searchText)) {
			sq.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
			// The search matches either first name or email. The criterion names AaaContactInfo
			// before its join is added, which is safe because the joins are all added before
			// setCriteria.
			Criteria searchCri = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*"+searchText+"*",QueryConstants.LIKE,false)
			.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*"+searchText+"*",QueryConstants.LIKE,false));
			sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));
			finalCriteria = finalCriteria.and(searchCri);	
		}
		if(selectedTechIDs!= null && !selectedTechIDs.isEmpty()) {
			// The ID restriction is ANDed with the other filters, so listed IDs must still pass
			// the active, site and search checks.
			finalCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), selectedTechIDs.toArray(), QueryConstants.IN).and(finalCriteria);
		}	
		sq.setCriteria(finalCriteria);
		// The range applies after sorting, so the first dropdownLength names alphabetically are
		// returned.
		sq.setRange(new Range(0,dropdownLength.intValue()));
		return DataAccessUtil.getInstance().get(sq);	
	}
	
	
	/**
	 * Builds the cache entry at most once per instance. The second cache read inside the lock
	 * stops a thread that waited from rebuilding it.
	 */
	public TreeMap<Long, String> getAllTechnicianAsTree() throws Exception{
	    TreeMap<Long, String> allTechnician = (TreeMap<Long, String>) CacheUtil.getFromCache("ALL_TECH_MAP");
        if (allTechnician == null) {
            synchronized (this) {
                allTechnician = (TreeMap<Long, String>) CacheUtil.getFromCache("ALL_TECH_MAP");
                if (allTechnician == null) {
                    allTechnician = new TreeMap<Long, String>(new CompareImpl());
                    LinkedHashMap<Long, HashMap> tech = getAllTechBasicDetails();
                    Iterator<Long> itr = tech.keySet().iterator();
                    while (itr.hasNext()) {
                        Long id = itr.next();
                        String name = (String) tech.get(id).get("name");
                        allTechnician.put(id, name);
                    }
                    List<String> tableLst = new ArrayList<String>(2);
                    tableLst.add("AaaUser");
                    tableLst.add("SDUser");
                    tableLst.add("PortalTechnicians");
                    CacheUtil.addToCache("ALL_TECH_MAP", allTechnician, tableLst);
                }
            }
        }
        logger.log(Level.FINE," allTechnician : {0}", new Object[]{allTechnician.keySet()});
        return allTechnician;
	}	 
	
	public DataObject getAllActiveUser()throws Exception
	{
		return getAllActiveUser(-1l);
	}
	
	public DataObject getAllActiveUser(Long siteID)throws Exception{
		String[] joinCol1= {"USER_ID"};
		String[] joinCol2= {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j= new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
		
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
		cri = cri.and( MDHSettings.getInstance().getUserCriteria("AaaUser") );
		sq.setCriteria(cri);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
		// -1, the default, and any other negative value skip the department filter. A null siteID
		// still applies it and compares SITEID with null.
		if( siteID == null || siteID > -1 )
		{
		    sq.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
            sq.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
            sq.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN));
		    // The condition is on DepartmentDefinition, so users whose left join finds no
		    // department in the site are dropped.
		    sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID,QueryConstants.EQUAL)));
		}
		DataObject cont= DataAccessUtil.getInstance().get(sq);
		
		return cont;
	}

  
}
