package com.adventnet.servicedesk.utils;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {


	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	
	private Long siteId = null;
	
	/**
	 * This method returns a Map of the technicians for the given site ID
	 * @param siteId if Site ID is null technician for global site will retun
	 * @return Map of the technicians for the given site ID
	 * @throws Exception 
	 */
	
	public Map getTechniciansForSite(Long siteId) throws Exception {
		
		if(isMSPLicense()) {
			return MSPFactory.getMSPDeskUtil().getTechniciansForSite(siteId);
		}
		Map<Long,String> techsForSite =null;
		// A site ID of -1 returns every technician from getAllTechnicianDO, skips referral and is
		// not cached here.
		if(siteId!=null && siteId.longValue()==-1){
		    techsForSite = new HashMap<Long,String>();
			DataObject doWO = getAllTechnicianDO(-1l);
			if(doWO!=null)
			{
			    techsForSite = new HashMap<Long,String>();
			    for (Iterator it = doWO.getRows("AaaUser");it.hasNext();) {
				Row row = (Row)it.next();
				techsForSite.put((Long)row.get("USER_ID"),(String) row.get("FIRST_NAME"));
			    }
			}
			return techsForSite;
		}
		if(siteId != null) {
			// A site that refers to another site for configuration 7 is replaced by the site it
			// refers to, so the cache key and the query both use the referred site.
			siteId = getReferedSiteID(siteId, 7);
		}
		
        ArrayList<String> tableNames = new ArrayList<String>();

        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("AaaUser");
        tableNames.add("SDUser");
        tableNames.add("UserSiteMapping");
        tableNames.add("PortalTechnicians");

        // A null site is cached under key "0", the same string getTechniciansForSites uses to mean
        // the global site.
        String dynamicKey = siteId == null ? "0" : siteId.toString();
        techsForSite= (Map) CacheUtil.getFromCache("TECHS_FOR_SITE", dynamicKey, tableNames, true);
		
		if(techsForSite == null){
		    techsForSite = new HashMap<Long,String>();
			// The MSPThreadLocal value is held aside and cleared while this query runs, then put
			// back once the query returns.
			HashMap tlHM = MSPThreadLocal.get();
			MSPThreadLocal.set(null);
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			Join joinSDUser = new Join(
					"AaaUser", "SDUser", new String[] {
							"USER_ID"
					}, new String[] {
							"USERID"
					},
					2);
			Join joinPortalUser = new Join(
					"SDUser", "PortalUsers", new String[] {
							"USERID"
					}, new String[] {
							"USERID"
					},
					2);
			Join joinPortalTech = new Join("PortalUsers", "PortalTechnicians", new String[] {
					"ID"
			}, new String[] {
					"ID"
			},
			2);
			Join joinSiteMapping = new Join(
					"SDUser", "UserSiteMapping", new String[] {
							"USERID"
					}, new String[] {
							"USERID"
					},
					2);
			sql.addJoin(joinSDUser);
			sql.addJoin(joinPortalUser);
			sql.addJoin(joinPortalTech);
			sql.addJoin(joinSiteMapping);
			Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			DataObject siteTechDO = DataAccessUtil.getInstance().get(sql);
			MSPThreadLocal.set(tlHM);
			logger.log(Level.FINE,"siteTechDO is "+siteTechDO);
			for (Iterator aaaRows = siteTechDO.getRows("AaaUser");aaaRows.hasNext();) {
				Row aaRow = (Row) aaaRows.next();
				techsForSite.put((Long) aaRow.get("USER_ID"), (String) aaRow.get("FIRST_NAME"));
			}
			
			CacheUtil.addToCache("TECHS_FOR_SITE",dynamicKey , techsForSite, tableNames);
		}
		logger.log(Level.FINE,"techsForSite "+siteId+" are "+techsForSite);
		return techsForSite;
	}
	/**
	 * This method returns a Map of the technicians for the given site ID's
	 * @param siteIds if Site ID contains null technician for global site will retun
	 * @return Map of the list of technicians for the given site ID's
	 * @throws Exception 
	 */
	
	public Map getTechniciansForSites(Collection siteIds,boolean addGlobalTechs) throws Exception {
		if(isMSPLicense()) {
			return MSPFactory.getMSPDeskUtil().getTechniciansForSites(siteIds,addGlobalTechs);
		}
		// Sites that refer to another site for configuration 7 are removed from the caller's own
		// collection before lookup.
		siteIds.removeAll(getPureReferedSites(7).keySet());
	    Map techsForSites=null;
	    if(addGlobalTechs){
		techsForSites = this.getSDAllAccessTechnicians(null);
	    }
	    else{
	    	techsForSites = new TreeMap();
	    }
		Iterator iter = siteIds.iterator();
		boolean restrictedAccess = (isRestrictedAccess("SDP_REQUEST", ServiceDeskUtil.getInstance().getUserId()));
		if(restrictedAccess)
		{
		    while (iter.hasNext()) {
			Object siteId = iter.next();
			// Site IDs are compared as strings, so "0" and Long 0 both select the global site.
			if(!"0".equals(siteId.toString())){
			techsForSites.putAll(getTechniciansForSite(new Long(siteId.toString())));
			}
			else{
			techsForSites.putAll(getTechniciansForSite(null));
			}
		}
		    logger.log(Level.FINE," Techlist {0} ",techsForSites);
		}
		else
		{
		    // Without restricted access the map is replaced by all technicians, so addGlobalTechs
		    // does not change the result; if the data object is null the earlier map is returned.
		    DataObject doWO = getAllTechnicianDO(-1l);
		    if(doWO!=null)
		    {
			techsForSites = new TreeMap();
			for (Iterator it = doWO.getRows("AaaUser");it.hasNext();) {
			    Row row = (Row)it.next();
			    techsForSites.put((Long)row.get("USER_ID"),(String) row.get("FIRST_NAME"));
			    
			}
		    }
		}
		return techsForSites;
	}

	/**
	 * This method returns a Map of the requesters for the given site ID's
	 * @param siteId site IDs
  	 * @return Map of the requesters for the given site ID's
	 * @throws Exception 
	 */
	public Map getRequestersForSites(Object[] siteId) throws Exception {
		return getRequestersForSites(siteId, false);
	}
	
	public Map getRequestersForSites(Object[] siteId,boolean showMSPTechs) throws Exception {
		return getRequestersForSites(siteId, showMSPTechs,null);
	}

	/**
	 * This method returns a Map of the requesters for the given site ID's
	 * @param siteIds site IDs
     * @param searchCrit Search Criteria
   	 * @return Map of the requesters for the given site ID's
	 * @throws Exception
	 */
	public Map getRequestersForSites(Object[] siteIds, boolean showMSPTechs, Criteria searchCrit) throws Exception {
		Map<Long,String> reqsForSite = new HashMap<Long,String>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join joinSDUser = new Join("AaaUser", "SDUser",
					new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
		Join joinUD = new Join("SDUser", "UserDepartment",
					new String[] {"USERID"}, new String[] {"USERID"}, 1);
		Join joinDD = new Join("UserDepartment", "DepartmentDefinition",
					new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1);
		sql.addJoin(joinSDUser);
		sql.addJoin(joinUD);
		sql.addJoin(joinDD);
		// The criteria are evaluated against the cached GlobalConfig data object, not sent to the
		// database.
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
		DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Object obj = null;
		 				
		String userSearchFltr = null;
		obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
		if(obj != null){
			userSearchFltr = obj.toString();
		}
		Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		// With the "RequesterOnly" search setting, only active portal users are kept unless
		// showMSPTechs is set. For MSP or SCP, users with a PortalTechnicians row are also
		// excluded, because the criteria keep only rows where its ID is null.
		if(userSearchFltr !=null && userSearchFltr.equals("RequesterOnly") && !showMSPTechs){
			String[] joinCol61 = new String[] {"USERID"};
			sql.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol61, 1));
			crit1 = crit1.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			if(isMSPOrSCP()){
				sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 1));
				Criteria excludeTechCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
				crit1 = crit1.and(excludeTechCriteria);
			}
			
		}else{
			crit1 = crit1.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
		}
		
		// -1 stands for requesters without a site
		Vector<Long> vec = new Vector<Long>(); Criteria crit = null;
		// Example: {-1, 5, 7} gives SITEID null OR SITEID in (5, 7). Entries other than -1 must be
		// Long, since they are cast; an Integer -1 does not equal Long -1 and fails the cast.
		for(int i=0; i < siteIds.length; i++)
		{
			if(siteIds[i].equals(new Long("-1")))
				crit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
			else
				vec.add((Long)siteIds[i]);
		}
		if(vec.size() > 0 && crit ==null)
			crit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), vec.toArray(), 8);
		else if(vec.size() > 0)
			crit = crit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), vec.toArray(), 8));
		
		// The status and user criteria are ANDed with the site criteria built above.
		if(crit1 != null)
			crit = crit1.and(crit);
		

		if(searchCrit != null) {
			crit = crit.and(searchCrit);
		}
		
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		DataObject siteReqDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"siteReqDO is "+siteReqDO);
		for (Iterator aaaRows = siteReqDO.getRows("AaaUser");aaaRows.hasNext();){
			Row aaRow = (Row) aaaRows.next();
			reqsForSite.put((Long) aaRow.get("USER_ID"), (String) aaRow.get("FIRST_NAME"));
		}
		logger.log(Level.FINE,"requesters for sites are "+reqsForSite);
		return reqsForSite;
	}
	
	
	/*
	 * Reverse of the java map object, key based mappings will be converted to values and vice-versa.
	 * @param map map object required to be reversed
	 * @return Reversed map object
	 */
	public Map reverseMap(Map map)
	{
		// Values become keys in a TreeMap, so they must be non-null and mutually comparable.
		// Duplicate values collapse to one entry whose key is the last one iterated.
		Map rmap = new TreeMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			rmap.put(map.get(key), key);
		}
		return rmap;
	}

	
	/**
	 * This method returns the site name for the SiteID 
	 * 	 
	 * @return String site name
	 * @throws Exception 
	 */
	public String getSiteName(Long siteId) throws Exception{
		// A null site returns null before the cache is touched.
		if(siteId == null) {
			return null;
		}
		
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("SDOrganization");
		tableNames.add("SiteDefinition");
		
		Hashtable allSites = null;
		// One cached table of every site name, keyed by ORG_ID, serves all site IDs.
		allSites = (Hashtable) CacheUtil.getFromCache("SITEID_SITENAME", tableNames , false);
		
	    if(allSites == null)
	    {
	    	allSites = new Hashtable();
	    	HashMap tmap = null;
	    	if(isMSPLicense())
	    	{
	    		tmap = MSPThreadLocal.get();
	    		// For MSP the thread-local map is swapped for an empty HashMap during the query
	    		// and restored in the finally block even if the query throws.
	    		MSPThreadLocal.set(new HashMap());
	    	}
	    	try
	    	{
		    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
				String[] baseTableColumns = { "ORG_ID" };
				String[] referencedTableColumns = { "SITEID" };
				Join join = new Join("SDOrganization", "SiteDefinition", baseTableColumns, referencedTableColumns, 2);
		
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		        DataObject orgDO = DataAccessUtil.getInstance().get(sq);
		        for (Iterator it=orgDO.getRows("SDOrganization");it.hasNext();) {
		            Row row = (Row)it.next();
		            allSites.put((Long)row.get("ORG_ID"), (String) row.get("NAME"));
		        }
	    	}
	    	finally {
	    		if(isMSPLicense()) {
	    			MSPThreadLocal.set(tmap);
	    		}
	    	}
			CacheUtil.addToCache("SITEID_SITENAME", allSites, tableNames);
	        logger.log(Level.FINE," allSites "+allSites);
	    }
		return (String)allSites.get(siteId);
	}
	
	public String getRequesterSiteName(Long requesterId) throws Exception {
		Long siteId = getRequesterSite(requesterId);
		return getSiteName(siteId);
	}
	
	/**
	 * @param col column for which max aggregate function should be added
	 * @return column with aggregate function appended
	 * @throws Exception
	 */
	public Column addMaxAggregateFunction(Column col) throws Exception {
		ConnectionUtil.getActiveDBServer();
		
		// The "MAX(" check stops a column from being wrapped twice.
		if(!col.toString().contains("MAX(")) {
			
			String alias = col.getColumnAlias();
			int index = col.getColumnIndex();
			String columnName = col.getColumnName();
			String tableAlias = col.getTableAlias();
			int colType = col.getType();
			// maximum() yields a new column, so the alias, index, name, table alias and type are
			// copied back to keep the caller's identifiers on the result.
			col = col.maximum();
			col.setColumnAlias(alias);
			col.setColumnIndex(index);
			col.setColumnName(columnName);
			col.setTableAlias(tableAlias);
			col.setType(colType);
			
		}
		
		return col;
	}
	
	//This is done to not use the html tags that has been encoded alone for the HTML Area.
	public String getModifiedDescForHTMLArea(String description) {
		if(description != null)
		{
				// Example: "&lt;b&gt;" becomes "&amp;lt;b&amp;gt;". The replacement text for
				// "&lt;" contains no "&gt;", so the second replace leaves it alone.
				description = description.replaceAll("&lt;","&amp;lt;");
			description = description.replaceAll("&gt;","&amp;gt;");
		}
		return description;
	}
	
	public void updateACTableColumns(String tableName) {
		try{
		String[] viewName = null;
		// Only these three field tables are handled; any other name returns without changes.
		if(tableName.equals("Workstation_Fields"))
			viewName = new String[]{"WorkstationView"};
		else if(tableName.equals("SoftwareLicense_Fields"))
			viewName = new String[]{"SoftwareLicenceView","AllSoftwareLicenceView"};
		else if(tableName.equals("PurchaseOrder_Fields"))
			viewName = new String[]{"PurchaseView"};
		else
			return;
		
		Criteria udfCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
		DataObject udfFields = DataAccessUtil.getInstance().get("ColumnAliases", udfCrit);
		ArrayList fieldNames = new ArrayList();
		/** UDF columns that have no alias defined are hidden below **/
		fieldNames.add("UDF_CHAR1"); fieldNames.add("UDF_CHAR2"); fieldNames.add("UDF_CHAR3");fieldNames.add("UDF_CHAR4"); 
		fieldNames.add("UDF_CHAR5");fieldNames.add("UDF_CHAR6"); fieldNames.add("UDF_CHAR7"); fieldNames.add("UDF_CHAR8");
		fieldNames.add("UDF_CHAR9");fieldNames.add("UDF_CHAR10"); fieldNames.add("UDF_CHAR11"); fieldNames.add("UDF_CHAR12");
		fieldNames.add("UDF_LONG1");fieldNames.add("UDF_LONG2"); fieldNames.add("UDF_LONG3");fieldNames.add("UDF_LONG4");
		fieldNames.add("UDF_DATE1");fieldNames.add("UDF_DATE2"); fieldNames.add("UDF_DATE3"); fieldNames.add("UDF_DATE4");
		// Cost columns exist only for software licenses and purchase orders.
		if(tableName.equals("SoftwareLicense_Fields") || tableName.equals("PurchaseOrder_Fields")){
			fieldNames.add("UDF_COST1");fieldNames.add("UDF_COST2"); fieldNames.add("UDF_COST3"); fieldNames.add("UDF_COST4");
		}
		String colName;
		for (Iterator iter = udfFields.getRows("ColumnAliases"); iter.hasNext();) {
			Row row = (Row) iter.next();
			colName = (String)row.get("COLUMNNAME");
			fieldNames.remove(colName);
		}
		
		UpdateQueryImpl sql = new UpdateQueryImpl("ACTableColumns");
		sql.setUpdateColumn("VISIBLE", Boolean.FALSE);
		
		Criteria viewCrit = null;
		Criteria crit = null;
		for(int i =0;i<viewName.length;i++){
		Column.getColumn("ACTableColumns", "VIEWNAME");
		// Personalized copies of each view are included, so their columns are hidden too.
		ArrayList<Long> viewConfIds = getAllViewConfigurationIdsIncludingPersonalized(viewName[i]);
		crit= new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), 8);
		if(viewCrit == null){
			viewCrit = crit;
		}
		else{
			viewCrit = viewCrit.or(crit);
		}		
		}
		
		Column col;
		Criteria fieldCrit = null;
		for(int i =0;i<fieldNames.size();i++){
			 col = Column.getColumn("ACTableColumns", "COLUMNALIAS");
			 crit = new Criteria(col,fieldNames.get(i),0);
			if(fieldCrit == null){
				fieldCrit = crit;
			}
			else{
				fieldCrit = fieldCrit.or(crit);
			}
		}
		
		Criteria mainCrit = viewCrit.and(fieldCrit);
		if(fieldCrit != null)
		sql.setCriteria(mainCrit);
		else
			sql.setCriteria(viewCrit);
		
		ArrayList cacheNames = new ArrayList();
		String clearView = null;
		Long id;
		SelectQueryImpl perSql=null;
		Table PERSON = Table.getTable("PersonalizedViewMap");
		perSql= new SelectQueryImpl(PERSON);
		perSql.addSelectColumn(Column.getColumn("PersonalizedViewMap", "*"));
		DataObject perDO =  DataAccessUtil.getInstance().get(perSql);
		// The cache of every personalized view is cleared, not only those of the views being
		// updated.
		for(Iterator persRows = perDO.getRows("PersonalizedViewMap");persRows.hasNext();){
			Row curRow = (Row) persRows.next();
			id =  (Long) curRow.get("PERSVIEWNAME");
			clearView = WebViewAPI.getViewName(id);
			cacheNames.add(clearView);
		}
		for(int i=0;i<cacheNames.size();i++){
			 ClientDataObjectCache.clearCacheForView((String) cacheNames.get(i));
		}
		// The update runs only when at least one unaliased column remains.
		if(fieldCrit != null)
			ResourcesUtil.getInstance().update(sql);
		}
		catch(Exception ex){
			// Failures are printed and swallowed; callers are not told.
			System.out.println("Exception occured while updating ACTABLECOLUMNS "+ex);
			ex.printStackTrace();
		}
	}
	
	/*
	 * Returns the sites that refer to another site for the given configuration,
	 * mapped to the site they refer to. The result is cached.
	*/
	public HashMap getPureReferedSites( Integer configID) throws Exception {
		// The map of SITEID to REFER_TO_SITE_ID is cached per configuration ID.
		HashMap refSites = (HashMap) CacheUtil.getFromCache("REFERSITELIST", configID);
		if (refSites!=null) return refSites;
		refSites = new  HashMap();
	        ArrayList tableNames = new ArrayList();
    		tableNames.add("SiteConfigSettings");
            tableNames.add("SiteDefinition");
            SelectQuery sql=getPureReferedSitesSelectQueryWithoutColumns(configID);
    		sql.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
    		DataObject siteConfSettingDO = DataAccessUtil.getInstance().get(sql);
    		for (Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings");itr.hasNext();) {
    			Row row = (Row) itr.next();
    			refSites.put(row.get("SITEID"), row.get("REFER_TO_SITE_ID"));
    		}
    		
            // The entry is registered with the tables it was built from.
            CacheUtil.addToCache("REFERSITELIST",configID, refSites, tableNames);
    		logger.log(Level.FINE,"referSites = {0}",refSites);
    		return refSites;
    	}

	private SelectQuery getPureReferedSitesSelectQueryWithoutColumns(Integer configID) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
		Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 0);
		cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"),"refer" , 0));
		sql.setCriteria(cri);
		return sql;
	}

	/*
	 * Returns a DerivedColumn listing the sites that refer to another site for
	 * the given configuration. The two-argument form can restrict this to the
	 * sites that refer to the given referedSiteId.
	 */
	public DerivedColumn getPureReferedSitesDC(Integer configId) {

		// Passing -1 adds no REFER_TO_SITE_ID filter, so all referring sites are listed.
		return this.getPureReferedSitesDC(configId, -1l);
	}
	
	public DerivedColumn getPureReferedSitesDC(Integer configId, Long referedSiteId) {
		SelectQuery sq = getPureReferedSitesSelectQueryWithoutColumns(configId);
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
		// A filter is added for null or a positive ID. Zero or a negative ID leaves the list
		// unfiltered, and null matches rows with no referred site.
		if (referedSiteId == null || referedSiteId>0) {
			sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), referedSiteId,
					0)));
		}
		DerivedColumn dc = new DerivedColumn("SITEID", sq);
		return dc;
	}
	
	public String getFileAttachmentSize(){
		// "10" is returned as the default when the row is missing or the lookup throws; a stored
		// value is returned as its string.
		String maxMbSize = "10";
        try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment",2);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AttachmentSize", 2);
			c1 = c1.and(c2);
			DataObject dobj = getGlobalConfigCache();
	        Row row = dobj.getRow("GlobalConfig",c1); 
			if(row != null){
				maxMbSize  =(String) row.get("PARAMVALUE");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching max file attachment size.  Hence returning default value.", e);
		}
        return maxMbSize;
    }
    
    /**
     * Use only if its necessary
     * @return the cached GlobalConfig data object
     * @throws Exception
     */
    public DataObject getGlobalConfigCache() throws Exception{
        DataObject gDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        // An empty cached object is treated like a miss, and the whole GlobalConfig table is
        // reloaded and cached again.
        if(gDO == null || gDO.isEmpty()){
            gDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria)null );  
    		List tableLst = new ArrayList(1);
    		tableLst.add("GlobalConfig");
    		CacheUtil.addToCache("GLOBALCONFIG", gDO, tableLst);
        }
        return gDO;
    }
}
