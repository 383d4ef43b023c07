package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class ServiceDeskUtil
{
	private DBUtilities dbUtils=null;
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	/**
	 * The result only ever holds ids taken from userIds. They must also match the PortalUsers
	 * STATUS condition and appear in the helpdesk-filtered subquery.
	 */
	public HashSet<Long> getInactiveUsersFromGivenList(HashSet<Long> userIds)throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},2));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
		SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID")); //NO I18N
		// MDHSettings adds its helpdesk criteria to the subquery, and the subquery then limits
		// which SDUser ids can match.
		MDHSettings.getInstance().updateHelpdeskCriteria(portalReqSubQuery);

		DerivedColumn column = new DerivedColumn("USERID",portalReqSubQuery);
		Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"),column,8);

		Criteria crit = new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",1);
		crit = crit.and(userCriteria);
		// Sizing the array to the set lets toArray fill this array instead of allocating one.
		Long[] userIdsArray = new Long[userIds.size()];
		crit = crit.and(new Criteria(Column.getColumn("SDUser","USERID"),userIds.toArray(userIdsArray),8));
		sq.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		Iterator it = dataObject.getRows("SDUser");
		HashSet<Long> deletedUsers = new HashSet<Long>();
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			deletedUsers.add((Long)row.get("USERID"));
		}
		return deletedUsers;
	}
	public Hashtable getAllUser() throws Exception
	{
		// -1 is passed through as the siteID to getAllActiveUser.
		return getAllUser(-1L);
	}
	public Hashtable getAllUser(Long siteID) throws Exception{
		// Properties is a Hashtable, so a null USER_ID or FIRST_NAME makes put throw
		// NullPointerException. A repeated USER_ID keeps the last name read.
		Hashtable allUser = new Properties();
		DataObject doWO=getAllActiveUser(siteID);
		if(doWO != null)
		{
			Iterator it=doWO.getRows("AaaUser");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				allUser.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
			}
		}
		return allUser;
	} 
	
	public Map<Long, String> getAllUser(Long siteID, Integer noOfUserToBeFetched, String searchText) throws Exception 
	{
		// LinkedHashMap keeps the users in the order in which they are read.
		Map<Long, String> allUser = new LinkedHashMap();
		DataObject doWO=getAllActiveUser(siteID);
		int count=1;
        if(doWO != null) {
        	String userName = null;
            Iterator it=doWO.getRows("AaaUser");
            
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                userName = (String)row.get("FIRST_NAME");
                // The match is a case-insensitive substring test, and an empty searchText matches
                // every user. A row with a null FIRST_NAME throws here whenever searchText is set.
                if(searchText==null || userName.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
                	allUser.put((Long)row.get("USER_ID"),userName);
                	// The count only grows for rows that pass the search, so at most
                	// noOfUserToBeFetched entries are kept. With 3, the third match is put and the
                	// loop stops. A limit of 0 or less still keeps the first match.
                	if(noOfUserToBeFetched!=null && count >= noOfUserToBeFetched) break;
                   count++;
                }
            }
        } 
        return allUser;
	}
	
	public Long getUserDeptID(Long userID) throws Exception{
		Long deptID = null;
		
		// Before Entity is initialized, the department comes from the cached user DataObject.
		// After that, it comes from the entity's partial data. Either way the result is null when
		// the user has no department.
		if(!Entity.isInitialized()) {
			DataObject dObject = getUserFromLRUCache(userID);
			if(dObject!=null && dObject.containsTable("UserDepartment")) {
				deptID = dObject.getFirstRow("UserDepartment").getLong("DEPTID");
				logger.log(Level.INFO, "getUserDeptId-> Entity is not initialized data fetched from DO");
			}
		}
		else {
			EntityBeanObject partialData = getPartialData(userID);
			if(partialData!=null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				deptID=partialData.getLong("department_id");
			}
		}
		return deptID;
	}
	
	public String getUserDeptName(Long userID) throws Exception{
		// This returns "" when no department is found, where getUserDeptID returns null.
		String deptName="";
		if(!Entity.isInitialized()) {
			DataObject dObj=getUserFromLRUCache(userID);//Retrieving data from the user cache.
			if(dObj!=null && dObj.containsTable("DepartmentDefinition")) {
				deptName=(String)dObj.getFirstValue("DepartmentDefinition","DEPTNAME");
				logger.log(Level.INFO, "getUserDeptName-> Entity is not initialized data fetched from DO");
			}
		}
		else {
			EntityBeanObject partialData = getPartialData(userID);
			if(partialData!=null && partialData.has("department_id") && !partialData.isNull("department_id")) {
				Long departmentId=partialData.getLong("department_id");
				// Only the department id is stored on the user, so the name takes a second lookup
				// on the department entity.
				JSONObject department = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("department"), departmentId);
				if(department!=null && department.has("name") && !department.isNull("name")) {
					deptName=department.getString("name");
				}
			}
		}
		return deptName;
	}

	public Long getUserOrgID(Long reqID) throws Exception{
		Long orgID =null;
   		DataObject dObject = DataAccessUtil.getInstance().get("SDOrgUser", new Criteria(Column.getColumn("SDOrgUser", "USER_ID"),reqID,0));   		
   		if(dObject.containsTable("SDOrgUser"))
   		{
   			// Only the first SDOrgUser row is used. The result stays null when the user has no
   			// organization row.
   			orgID = (Long)dObject.getFirstRow("SDOrgUser").get("ORG_ID");
   		}
   		logger.log(Level.FINE," orgID "+orgID );
		return orgID;
	}
	
	public Hashtable getOrgDepartments() throws Exception
	{
		return getOrgDepartments(-1L);
	}

	public Hashtable getOrgDepartments(Long siteID) throws Exception
	{
		Hashtable allDepartments = new Hashtable();
		Criteria criteria=null;
		Criteria criteria1=null;
		if(siteID==null){
		Criteria criteria3=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0);
		Criteria criteria2=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria3.and(criteria2);
		}
		else if(!siteID.equals(-1L)){
		criteria1=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,0);
		Criteria criteria4=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria1.and(criteria4);
		}
		allDepartments = dbUtils.getKeyValueListAsHashtable("DepartmentDefinition",criteria,"DEPTID","DEPTNAME");
		return allDepartments;
	}
	public Hashtable getDepartmentsForSLA(Long siteID) throws Exception
	{
		Hashtable allDepartments = new Hashtable();
		Criteria criteria=null;
		Criteria criteria1=null;
		if(siteID==null){
		Criteria criteria3=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0);
		Criteria criteria2=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria3.and(criteria2);
		}
		else
		{
		criteria1=new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteID,0);
		Criteria criteria4=new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0);
		criteria=criteria1.and(criteria4);
		}
		// DEPTNAME is both key and value, so departments that share a name come back as a single
		// entry.
		allDepartments = dbUtils.getKeyValueListAsHashtable("DepartmentDefinition",criteria,"DEPTNAME","DEPTNAME");
		return allDepartments;
	}

	public Hashtable getOrgRegion() throws Exception{
		Hashtable allRegion = new Hashtable();
		allRegion = dbUtils.getKeyValueListAsHashtable("RegionDefinition",null,"REGIONID","REGIONNAME");
		logger.log(Level.FINE," allRegion "+allRegion );
		return allRegion;
	}	

	public String getDepartmentName(Long deptID)throws Exception
    {
		return getDepartmentNameFromCache(deptID);
	}

	public String getRegionName(Long regionId)throws Exception
    {
        return (String)DBUtilities.getInstance().getResultObject("RegionDefinition", new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), regionId, 0), "REGIONNAME");//No I18N
	}

	public String getDomainName(Long domainId)throws Exception
    {
        return (String) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, 0), "DOMAINNAME");//No I18N
	}
	
	public String getDepartmentNameFromCache(Long deptID) throws Exception{
			// A null id returns null without consulting the cache.
			if(deptID!=null){
					return DepartmentApiUtil.getInstance().getDepartmentNameFromLRUCache(deptID);
			}
			else
				return null;
	}
	
	public String getOrganizationName(Long orgID) throws Exception{
		String orgName=null;
		Column coln = Column.getColumn("SDOrganization", "ORG_ID");
		DataObject orgDO = DataAccessUtil.getInstance().get("SDOrganization",new Criteria(coln,orgID,0));		
		if(orgDO !=null)
				orgName=(String)orgDO.getFirstValue("SDOrganization","NAME");
		return orgName;
	}

	public Long getOrganizationID(String orgName) throws Exception{
		Long orgID=null;
		Column coln = Column.getColumn("SDOrganization", "NAME");
		orgID=(Long) dbUtils.getResultObject("SDOrganization",new Criteria(coln,orgName,0),"ORG_ID");
		return orgID;
	}

	public Hashtable getOrganizationDetails(Long orgID) throws Exception{
		Hashtable hash=new Hashtable();
		Row aaaOrgRow=new Row("SDOrganization");
		aaaOrgRow.set("ORG_ID",orgID);
		DataObject orgDO=ResourcesUtil.getInstance().getForPersonality("OrganizationInfo",aaaOrgRow);		
		if(orgDO.containsTable("SDOrganization")){
			hash.put("ORG_ID",(Long)orgDO.getFirstValue("SDOrganization","ORG_ID"));
			hash.put("NAME",(String)orgDO.getFirstValue("SDOrganization","NAME"));
		}
		if(orgDO.containsTable("SDOrgPostalAddr")){
			Long temp = (Long)orgDO.getFirstValue("SDOrgPostalAddr", "POSTALADDR_ID");	
			Row row=dbUtils.getTheFirstRow("AaaPostalAddress",new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"),temp,0));
			hash.put("POSTALADDR_ID",(Long)row.get("POSTALADDR_ID"));
			// Each field is only put when non-null because a Hashtable rejects null values. A
			// caller must treat a missing key as an empty field.
			if((String)row.get("DOOR_NO")!=null)
				hash.put("DOOR_NO",(String)row.get("DOOR_NO"));
			if((String)row.get("STREET")!=null)
				hash.put("STREET",(String)row.get("STREET"));
			if((String)row.get("LANDMARK")!=null)
				hash.put("LANDMARK",(String)row.get("LANDMARK"));
			if((String)row.get("CITY")!=null)
				hash.put("CITY",(String)row.get("CITY"));
			if((String)row.get("POSTALCODE")!=null)
				hash.put("POSTALCODE",(String)row.get("POSTALCODE"));
			if((String)row.get("STATE")!=null)	
				hash.put("STATE",(String)row.get("STATE"));
			if((String)row.get("COUNTRY")!=null)
				hash.put("COUNTRY",(String)row.get("COUNTRY"));
		}
		if(orgDO.containsTable("SDOrgContactInfo")){
			Long temp = (Long)orgDO.getFirstValue("SDOrgContactInfo", "CONTACTINFO_ID");
			Row row=dbUtils.getTheFirstRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),temp,0));
			hash.put("CONTACTINFO_ID",(Long)row.get("CONTACTINFO_ID"));
			if((String)row.get("EMAILID")!=null)
				hash.put("EMAILID",(String)row.get("EMAILID"));
			if((String)row.get("LANDLINE")!=null)
				hash.put("LANDLINE",(String)row.get("LANDLINE"));
			if((String)row.get("MOBILE")!=null)
				hash.put("MOBILE",(String)row.get("MOBILE"));
			if((String)row.get("FAX")!=null)
				hash.put("FAX",(String)row.get("FAX"));
			if((String)row.get("WEB_URL")!=null)
				hash.put("WEB_URL",(String)row.get("WEB_URL"));
		}
		logger.log(Level.FINE," OrganizationDetails "+hash );
		return hash;
	}

	public String getOrgAddress(Long orgID,String sep) throws Exception{
		Hashtable hash=getOrganizationDetails(orgID);
		String address=null;
		if(hash.size()>0){
			if(hash.get("DOOR_NO")!=null)
				address=(String)hash.get("DOOR_NO");
			if(hash.get("STREET")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("STREET");
			if(hash.get("CITY")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("CITY");
			if(hash.get("POSTALCODE")!=null)	
				address=(address==null ? "" : address+sep)+(String)hash.get("POSTALCODE");
			if(hash.get("STATE")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("STATE");
			if(hash.get("COUNTRY")!=null)
				address=(address==null ? "" : address+sep)+(String)hash.get("COUNTRY");
		}
		return address;
	}
	public static ArrayList getAsArrayList(Map mapOrHash, HttpServletRequest request, String arrayName) throws Exception {
		return getAsArrayList(mapOrHash, request, arrayName, true);
	}	 
	
	public static ArrayList getAsArrayList(Map mapOrHash, HttpServletRequest request, String arrayName,boolean needSorting) throws Exception {
		logger.log(Level.FINE, " mapOrHash {0}", mapOrHash);
		/**
		 * The values are sorted before being listed; with needSorting set to false
		 * they are listed in the order the map gives them.
		 */
		if(needSorting) {
		mapOrHash = ServiceDeskUtil.getInstance().getSortedMap(mapOrHash);
		}
		
		ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter = mapOrHash.keySet().iterator();
        while (iter.hasNext()) {
        	  Object key = iter.next();

        	  CommonListForm form = new CommonListForm();
        	  // Entries with a null value are skipped, so the list can be shorter than the map.
        	  if(mapOrHash.get(key) != null){
        	  form.setName(mapOrHash.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        	  }
        }
        logger.log(Level.FINE, "getAsArrayList >>{0}  = {1}", new Object[]{arrayName, list});
        // The list is only stored on the request when arrayName is given. It is returned either
        // way.
        if (arrayName != null) {
            request.setAttribute(arrayName, list);
        }
		
		return list;
	}	
//	To add first row as default option in select tag	
	public static ArrayList getAsArrayListWithDefault(Map mapOrHash, HttpServletRequest request, String arrayName,Long defaultKey) throws Exception {

		String defaultValue=(String)mapOrHash.get(defaultKey);
		// If the default key is missing from the map, the plain sorted list is returned and no
		// entry is pinned first.
		if(defaultKey==null || defaultValue==null)
			return getAsArrayList(mapOrHash,request,arrayName);
		ArrayList list=ServiceDeskUtil.getInstance().getSortedListWithDefault(mapOrHash,defaultKey);
		if (arrayName != null) {
            request.setAttribute(arrayName, list);
        }
		return 	list;	
	}	
	
	public static ArrayList getAsArrayListWithDefault(Map mapOrHash, Long defaultKey) throws Exception {
		String defaultValue=(String)mapOrHash.get(defaultKey);
		if(defaultKey==null || defaultValue==null)
			return getAsArrayList(mapOrHash);
		return 	ServiceDeskUtil.getInstance().getSortedListWithDefault(mapOrHash, defaultKey);
	}
	
	   /* 
	    *Puts the default entry first, followed by the remaining entries in the order
	    given by getSortedHash.
	    */

	private ArrayList getSortedListWithDefault(Map mapOrHash,Long defaultKey) throws Exception{
		LinkedHashMap sortedMap;
		String defaultValue=(String)mapOrHash.get(defaultKey);
		// This removes the default entry from the caller's map, so the map passed in no longer
		// holds defaultKey after the call.
		mapOrHash.remove(defaultKey);
		sortedMap=getSortedHash(mapOrHash);
		ArrayList list=new ArrayList(mapOrHash.size()+2);
		CommonListForm form=new CommonListForm();
		form.setName(defaultValue);
		form.setId(defaultKey.toString());
		list.add(form);
		
		Iterator iter= sortedMap.keySet().iterator();
        while(iter.hasNext()){
		      Object key=iter.next();
        	  form = new CommonListForm();
        	  form.setName(sortedMap.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        }
		return list;
	}
	

	public static ArrayList getAsArrayList(Hashtable hash)
	{		
		Enumeration enum1 = hash.keys();
		TreeMap tm = new TreeMap(new AlphabeticSortImpl());
		while(enum1.hasMoreElements())
		{
			Object temp = enum1.nextElement();
			// Values must be Strings, or this cast throws ClassCastException.
			String str = (String)hash.get(temp);
			// The TreeMap is keyed by the name, not the id. Names the comparator treats as equal
			// collapse into one entry, and the id kept is whichever came last in the Hashtable's
			// enumeration, which has no fixed order.
			tm.put(str,temp.toString());
		}
		Set set = tm.keySet();	
		Collection col = tm.values();
		ArrayList arrayList = new ArrayList();
		Iterator it = set.iterator();
		// Stepping the key and value iterators together works because a TreeMap walks both in the
		// same ascending key order.
		Iterator it2 = col.iterator();
		while(it.hasNext())
		{
			Object temp = it.next();
			String str = (String)it2.next();
			CommonListForm f = new CommonListForm();
			f.setName(temp.toString());
			f.setId(str);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList );
		return arrayList;
	}
	public static void getAsArrayList(Hashtable hash, HttpServletRequest request, String arrayName)
	{		
		ArrayList arrayList = getAsArrayList(hash);
		request.setAttribute(arrayName,arrayList);
	}
	
	public static void getAsArrayList(Vector hash, HttpServletRequest request, String arrayName)
	{		
		logger.log(Level.FINE," hash "+hash );
		// This sorts the caller's Vector in place. Each element is used as both name and id, so
		// elements must be Strings.
		Collections.sort(hash,new AlphabeticSortImpl());
		Enumeration enum1 = hash.elements();
		ArrayList arrayList = new ArrayList();
		while(enum1.hasMoreElements())
		{
			String temp = (String)enum1.nextElement();			
			CommonListForm f = new CommonListForm();
			f.setName(temp);
			f.setId(temp);
			arrayList.add(f);
		}
		logger.log(Level.FINE," arrayList "+arrayList );
		request.setAttribute(arrayName,arrayList);
	}
	public static void getAsArrayList(Hashtable hash, HttpSession session, String arrayName) throws Exception
	{
		ArrayList arrayList = getAsArrayList(hash);
		logger.log(Level.FINE," arrayList " +arrayList);
		session.setAttribute(arrayName,arrayList);
	}
	
	public static ArrayList getAsArrayList(Map mapOrHash) throws Exception {
		logger.log(Level.FINE, " mapOrHash " +mapOrHash);
		LinkedHashMap sortedMap=ServiceDeskUtil.getInstance().getSortedMap(mapOrHash);
        ArrayList list=new ArrayList(sortedMap.size());
        Iterator iter= sortedMap.keySet().iterator();
        while(iter.hasNext()){
        	  Object key=iter.next();
        	  CommonListForm form= new CommonListForm();
        	  form.setName(sortedMap.get(key).toString());
        	  form.setId(key.toString());
        	  list.add(form);
        }
		return list;
	}	
	
	
	public static ArrayList getAsArrayListTM(TreeMap hash) {
		logger.log(Level.FINE, " hash {0}", hash);
		
		Set set = hash.keySet();
		Collection col = hash.values();
		ArrayList arrayList = new ArrayList();
		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		while (it.hasNext()) {
			Object temp = it.next();
			// Here the TreeMap is keyed by id and sorted by id, so the name comes from the value.
			// The Hashtable overload instead keys by name and sorts by name.
			String str = (String) it2.next();
			CommonListForm f = new CommonListForm();
			f.setName(str);
			f.setId(temp.toString());
			arrayList.add(f);
		}
		logger.log(Level.FINE, " arrayList {0}" , arrayList);
		return arrayList;
	}
		
	public static void getAsArrayListTM(TreeMap hash, HttpServletRequest request, String arrayName) {
		ArrayList arrayList = getAsArrayListTM(hash);
		request.setAttribute(arrayName, arrayList);
	}
	
public void populateNotifyMCForVector(Vector vec, Long cID) throws ServiceDeskException
{
	// Each notification is added in its own call, so a failure part way leaves the earlier
	// Notify_Contract rows in place. The exception then stops the rest. Elements must be Long.
	for(int i=0;i<vec.size();i++)
	{
		Long notificationID = (Long) vec.get(i);
		populateNotifyMC(notificationID,cID);
	}
}	
public void populateNotifyMC(Long notificationID,Long contractID) throws ServiceDeskException
{
	try{
		DataObject nwDO = (ResourcesUtil.getInstance()).constructDataObject();
		Row nwRow = new Row("Notify_Contract");
		nwRow.set("NOTIFICATIONID",notificationID);
		nwRow.set("CONTRACTID",contractID);
		nwDO.addRow(nwRow);
		ResourcesUtil.getInstance().add(nwDO);
	}
	catch(Exception e)
	{
		// Any failure is wrapped with error code 18018. populateNotifyPO uses 18019 for the same
		// case on Notify_PO.
		ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_Contract, for the sent notification.",e);
		sde.setErrorCode(18018);
		throw sde;
	}
}	
public void populateNotifyPO(Long notificationID,Long poID,boolean isEscalated) throws ServiceDeskException
{
	try{
		DataObject nwDO = (ResourcesUtil.getInstance()).constructDataObject();
		Row nwRow = new Row("Notify_PO");
		nwRow.set("NOTIFICATIONID",notificationID);
		nwRow.set("PURCHASEORDERID",poID);
		nwDO.addRow(nwRow);
		ResourcesUtil.getInstance().add(nwDO);
	}
	catch(Exception e)
	{
		ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_PO, for the sent notification.",e);
		sde.setErrorCode(18019);
		throw sde;
	}
}
}
