package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	
	/**
	 * Groups queues by site into {"QueueOfSites":[{siteId:{queueId:queueName}}]}. For example,
	 * queues 5 "HW" and 6 "SW" on site 2 give {"QueueOfSites":[{"2":{"5":"HW","6":"SW"}}]}. A null
	 * SITEID becomes the key "null".
	 */
	public String getQueuesForSitesAsJSONString() throws Exception {
		DataObject qDO = DataAccessUtil.getInstance().get("QueueDefinition", (Criteria)null);
		JSONObject jsonObj = new JSONObject();
		Iterator qRows = qDO.getRows("QueueDefinition");
		while(qRows.hasNext()) {
			Row qRow = (Row)qRows.next();
			String siteIDStr = ""+qRow.getOriginalValue("SITEID");
			JSONObject qJSON = null;
			if(jsonObj.has(siteIDStr)) {
				qJSON = (JSONObject)jsonObj.get(siteIDStr);
			} else {
				qJSON = new JSONObject();
				jsonObj.put(siteIDStr, qJSON);
			}
			Long queueID = (Long)qRow.getOriginalValue("QUEUEID");
			String queueName = (String)qRow.getOriginalValue("QUEUENAME");
			qJSON.put(queueID.toString(), queueName);
		}
		String finalStr = new JSONObject().put("QueueOfSites", new JSONArray().put(jsonObj)).toString();
		return finalStr;
	}
	
	public boolean isRestrictedAccess() throws Exception {
		return isRestrictedAccess("Assets");
	}
	
	/**
	 * Per-module rule for the current user: Assets and unknown modules are never restricted for
	 * SDAdmin. SDP_REQUEST is restricted when nobody is logged in, or when a non-SDAdmin holds any
	 * of the three scoped-view roles.
	 */
	public boolean isRestrictedAccess(String module) throws Exception {
		if("Assets".equals(module)) {
			if(getInstance().isUserContainsRole("SDAdmin")) {
				return false;
			}
			return getInstance().isUserContainsRole("Restrict site access");
		} else if("SDP_REQUEST".equals(module)) {
			Long loggedTechID = getUserId();
			boolean result = true;
			if(loggedTechID != null) {
				result = !isUserContainsRole("SDAdmin") && (getInstance().isUserContainsRole("ViewAssociatedSiteData") || getInstance().isUserContainsRole("ViewScopedReq") || getInstance().isUserContainsRole("ViewQueueReq"));
			}
			logger.log(Level.FINE, "SDU restriction for user "+loggedTechID+" is "+result);
			return result;
		} else {
			return !isUserContainsRole("SDAdmin");
		}
	}
	
	/**
	 * Same rules as the single-argument form, but for the given user. A null userID is restricted
	 * for SDP_REQUEST.
	 */
	public boolean isRestrictedAccess(String module, Long userID) throws Exception {
		if("SDP_REQUEST".equals(module)) {
			if(userID == null) {
				return true;
			}
			boolean result = !isUserContainsRole("SDAdmin", userID) && ( getInstance().isUserContainsRole("ViewAssociatedSiteData", userID) || getInstance().isUserContainsRole("ViewScopedReq", userID) || getInstance().isUserContainsRole("ViewQueueReq", userID));
			return result;
		} else if("Assets".equals(module)) {
			if(isUserContainsRole("SDAdmin", userID)) {
				return false;
			}
			return isUserContainsRole("Restrict site access", userID);
		} else {
			return !isUserContainsRole("SDAdmin", userID);
		}
	}
	
	/**
	 * Adds one row to the table mapped to forwardTo, taking NAME and DESCRIPTION from the request.
	 * Only impact additions are audited.
	 */
	public DataObject addAdminConfiguration(String forwardTo,HttpServletRequest request) throws Exception
	{
		Long ciId=null;
		if(request.getAttribute("CIID")!=null){		
			ciId=(Long)request.getAttribute("CIID");
		}
		DataObject confDO = ResourcesUtil.getInstance().constructDataObject();
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		Row confRow=new Row(tableName);
		String name=request.getParameter("NAME");
		String description =request.getParameter("DESCRIPTION");
		confRow.set(detailsArray[2],name);
		confRow.set(detailsArray[3],description);
		// Only ServiceDefinition rows carry a CIID.
		if(tableName.equals("ServiceDefinition")&&ciId!=null){
		confRow.set("CIID",ciId);
		}
		confDO.addRow(confRow);
		confDO = ResourcesUtil.getInstance().add(confDO); 
		if("impact".equals(forwardTo) && confDO != null && confDO.containsTable("ImpactDefinition"))
		{
			Long impactID = (Long)confDO.getFirstValue("ImpactDefinition","IMPACTID");
			Map parameterMap = getParamMapForAudit("impact", impactID, "add",true);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(confDO, null, parameterMap);
		} 
	return confDO; 
	}

	public DataObject updateAdminConfiguration(String forwardTo, String commonId, HttpServletRequest request) throws Exception 
	{
		// A non-numeric commonId throws NumberFormatException here. After this line itemId is
		// never null.
		Long itemId = new Long(commonId);
		// The impact row is read before the update so the audit can record old and new values.
		// Moving this read after the update would make both snapshots equal.
		DataObject beforeUpdateDO = null ;
		if("impact".equals(forwardTo) && itemId != null) 
		{
			Criteria impactCriteria = new Criteria(Column.getColumn("ImpactDefinition","IMPACTID"),itemId,0);
			beforeUpdateDO	= DataAccessUtil.getInstance().get("ImpactDefinition", impactCriteria);
		}
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Column critColumn = Column.getColumn(tableName, detailsArray[1]);
		sql.setCriteria(new Criteria(critColumn,itemId,0));
		DataObject confDO = DataAccessUtil.getInstance().get(sql);
		Row confRow=confDO.getRow(tableName);		
		String name=request.getParameter("NAME");
		String description =request.getParameter("DESCRIPTION");
		String isDeleted =request.getParameter("ISDELETED");		
		// The row was removed since the form was loaded.
		if(confRow==null)
		{
			throw new Exception("ALREADY_DELETED");
		}
		confRow.set(detailsArray[2],name);
		confRow.set(detailsArray[3],description);
		// A missing ISDELETED parameter gives Boolean.valueOf(null), which is false, so such an
		// update always leaves the row not deleted.
		confRow.set("ISDELETED",Boolean.valueOf(isDeleted));
		confDO.updateRow(confRow);	
		confDO = ResourcesUtil.getInstance().update(confDO); 	
		if("impact".equals(forwardTo)) 
		{
			DataObject updatedDO = null ;
			if(itemId != null) 
			{
				Criteria impactCriteria = new Criteria(Column.getColumn("ImpactDefinition","IMPACTID"),itemId,0);
				updatedDO	= DataAccessUtil.getInstance().get("ImpactDefinition", impactCriteria);
			}
			// Diffing both ways catches added and removed values as well as changed ones. The
			// audit entry is written only when the impact row really changed.
			if(!updatedDO.diff(beforeUpdateDO).isEmpty() ||  !beforeUpdateDO.diff(updatedDO).isEmpty()) 
			{
				if(itemId != null) 
				{
					Map parameterMap = getParamMapForAudit("impact", itemId, "edit",true);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(updatedDO, beforeUpdateDO, parameterMap);
				}
			}
		}
	return confDO; 
	}

	/**
	 * A null commonId means an add form with empty defaults. Otherwise the stored values are
	 * loaded and DISPLAY reads like "Update - Printer".
	 */
	public HashMap editAdminConfiguration(String forwardTo,String commonId,SDResourceBundle bundle) throws Exception {
		HashMap map=new HashMap();
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		String colName=detailsArray[1];
		String displayName=detailsArray[4];
		if(commonId!=null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			sql.setCriteria(new Criteria(Column.getColumn(tableName, colName),new Long(new Long(commonId)),0));
			DataObject commonDO = DataAccessUtil.getInstance().get(sql);
			String operation=bundle.getString("sdp.common.update");
			String name=(String)commonDO.getFirstValue(tableName,detailsArray[2]);
			map.put("NAME",name);
			map.put("DESCRIPTION",commonDO.getFirstValue(tableName,detailsArray[3]));
			map.put("ISDELETED",commonDO.getFirstValue(tableName,"ISDELETED"));
			map.put("DISPLAY",operation+" - "+name);
			map.put("DISPLAYNAME",bundle.getString(displayName));
			if(tableName.equals("ServiceDefinition")&&commonDO.getFirstValue(tableName,"CIID")!=null){
			Long ciId=(Long)commonDO.getFirstValue(tableName,"CIID");
			map.put("ciId",ciId);
			}
		}
		else 
		{
			String operation=bundle.getString("sdp.common.add");
			map.put("NAME","");
			map.put("DESCRIPTION","");
			map.put("ISDELETED",Boolean.FALSE);
			map.put("DISPLAY",operation+" - "+bundle.getString(displayName));
		}

	return map;
	}

	public void deleteBulkAdminConfiguration(String[] itemIds,String forwardTo) throws Exception
	{
		HashMap details=getConfModelDetails();
		String[] detailsArray=(String[])details.get(forwardTo);
		String tableName=detailsArray[0];
		String colName=detailsArray[1];
		String displayName=detailsArray[4];

		for(int i=0;i<itemIds.length;i++)
		{
			// Each id is handled on its own. A DataAccessException affects only that id. Any other
			// exception, including a non-numeric id, stops the rest of the batch.
			try {
				Criteria crit=new Criteria(Column.getColumn(tableName, colName), new Long(itemIds[i]), 0);
				DataObject deletedDO = null;
				if("impact".equals(forwardTo)) 
				{
					// The impact row is fetched before the delete because the audit needs the
					// deleted values.
					deletedDO = DataAccessUtil.getInstance().get("ImpactDefinition", crit);
				}
				ResourcesUtil.getInstance().delete(crit);
				if("impact".equals(forwardTo)) 
				{
					Map parameterMap = getParamMapForAudit("impact", new Long(itemIds[i]), "delete",false);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, deletedDO, parameterMap);
					
				}
			}
			catch(DataAccessException e)
			{
				// Referenced items cannot be deleted, so they are only marked as deleted
				UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
				Criteria cri=new Criteria(Column.getColumn(tableName,colName),new Long(itemIds[i]),0);
				uql.setCriteria(cri);
				uql.setUpdateColumn("ISDELETED",Boolean.TRUE);
				ResourcesUtil.getInstance().update(uql);
				// A soft-deleted impact or urgency can no longer be chosen, so its PriorityMatrix
				// entries are removed.
				if("impact".equals(forwardTo) || "urgency".equals(forwardTo))
				{
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PriorityMatrix", colName), new Long(itemIds[i]), 0));
				}
			}
		}
	}

	/**
	 * Each array is {table, id column, name column, description column, display bundle key}, and
	 * the other methods read it by these positions. A forwardTo other than "service" or "impact"
	 * gets null, and the callers then throw NullPointerException. A new map is built on every
	 * call.
	 */
	public HashMap getConfModelDetails()
	{
		HashMap confModelDetails=new HashMap();
		if(isAssetBuild()){
		confModelDetails.put("service",new String[]{"ServiceDefinition","SERVICEID","NAME","DESCRIPTION","ae.cmdb.admin.itservices"});
		}else{
		confModelDetails.put("service",new String[]{"ServiceDefinition","SERVICEID","NAME","DESCRIPTION","sdp.itil.common.serviceaffected"});
		}
		confModelDetails.put("impact",new String[]{"ImpactDefinition","IMPACTID","NAME","DESCRIPTION","sdp.problem.impactdetails"});
		return confModelDetails;
	}
	
	/**
	 * Loads the account together with its login and user rows.
	 */
	public DataObject getAccountDO(Long accID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.addJoin(new Join("AaaAccount","AaaLogin",new String[] {"LOGIN_ID"},new String[] {"LOGIN_ID"},2));
		sq.addJoin(new Join("AaaLogin","AaaUser",new String[] {"USER_ID"},new String[] {"USER_ID"},2));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accID, 0));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Returns null when the site has no row for this config id.
	 */
	public String getSiteConfigSetting(Long siteID, int configID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(configID), 0);
		cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, 0));
		DataObject siteConfSettingDO = DataAccessUtil.getInstance().get("SiteConfigSettings", cri);
		if(siteConfSettingDO.containsTable("SiteConfigSettings")) {
			return (String)siteConfSettingDO.getFirstValue("SiteConfigSettings", "SETTINGDETAIL");
		}
		return null;
	}
	
	/**
	 * The key is suffixed with the current helpdesk, so one session keeps separate values per
	 * helpdesk. getSession() creates a session when none exists.
	 */
	public void setToLocalCache(String key, Object value, HttpServletRequest request) throws Exception {
		HttpSession ssn = request.getSession();
		ssn.setAttribute(key+"_"+MDHThreadLocal.getHelpdesk(),value);
	}
	
	public void clearFromLocalCache(String key, HttpServletRequest request) throws Exception{
		HttpSession ssn = request.getSession();
		ssn.removeAttribute(key+"_"+MDHThreadLocal.getHelpdesk());
	}
	
	public Object getFromLocalCache(String key, HttpServletRequest request){
		HttpSession ssn = request.getSession();
		Object value = ssn.getAttribute(key+"_"+MDHThreadLocal.getHelpdesk());		
		return value;
	}
	
	/**
	 * An SCP license is checked first, so it wins even if an MSP license is also present. Without
	 * either, sites are enabled only when at least one SiteDefinition row exists.
	 */
	public boolean isSiteEnabled() throws Exception {
		if(isSCPLicense()){
			return false;
		}
		if(isMSPLicense()){
			return true;
		}
		DataObject dObject = getAllSiteDoFromCache();
		return dObject.size("SiteDefinition") > 0;
	}
	
	public Integer getSiteCount() throws Exception {
		return getAllSiteDoFromCache().size("SiteDefinition");
	}
	
	/**
	 * Returns null for a null id or an unknown queue, never an empty vector.
	 */
	public Vector getSenderDetails(Long qId) throws Exception{
		Column cl1 = Column.getColumn("QueueDefinition", "QUEUEID");
        
		Criteria crt1 = null;
		
		if(qId==null){
			return null;
		}
		crt1 = new Criteria(cl1, qId, 0); 
       Vector vt1 = DBUtilities.getInstance().getResultAsVectorOfHashtable("QueueDefinition", crt1);
        
        if(vt1!=null && !vt1.isEmpty()){
        	return vt1;
        }else{
        	return null;
        }
	}
	
	/**
	 * "&" must be replaced first, or the "&" inside the entities added later would be escaped
	 * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Null and "" are returned unchanged.
	 */
	public String replaceSPLChar(String replaceStr) throws Exception {		
		if (replaceStr != null && !"".equals(replaceStr)){			
			replaceStr = replaceStr.replaceAll("&","&amp;");
			replaceStr = replaceStr.replaceAll("<","&lt;");
			replaceStr = replaceStr.replaceAll(">","&gt;");
			replaceStr = replaceStr.replaceAll("\"","&quot;");
			replaceStr = replaceStr.replaceAll("\'","&#39;");
		}
		return replaceStr;
	}
	
	/**
	 * The roles are copied so that adding the pseudo-role "allowedToViewCost" does not change the
	 * list returned by getRolesForUser.
	 */
	public ArrayList<String> getUserRolesForApi(Long userID) throws DataAccessException, Exception {
		ArrayList roles = new ArrayList(getRolesForUser(userID));
		if(isTechAllowedToViewCost(userID)) {
			roles.add("allowedToViewCost");
		}
		return roles;
	}
	
	/**
	 * False when the user is not cached or has no PortalTechnicians row.
	 */
	public boolean isTechAllowedToViewCost(Long userID) throws DataAccessException {
		DataObject dObject = getUserFromLRUCache(userID);
		if(dObject != null && dObject.containsTable("PortalTechnicians")) {
			return (Boolean)dObject.getFirstValue("PortalTechnicians", "ALLOWEDTOVIEWCOST");
		}
		return false;
	}
	
	public List getRolesForUser() throws Exception {
		return getRolesForUser(getInstance().getUserId());
	}
	
	public List getRolesForUser(Long userID) throws Exception
	{
		return MDHUsers.getInstance().getRolesForUser(userID);
	}
	
	/**
	 * Matches the restricted roles through AaaImpliedRole (ar2), so a user holding a role that
	 * implies one of them is also included. The map is keyed by user id, so a user matching
	 * several roles appears once, and entries are sorted by id.
	 */
	public Map getSDRestrictedAccessTechnicians() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser", "au"));
		Join aaaLogin			=	new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, "au", "al", 2);
		Join aaaAccount			=	new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, "al", "aac", 2);
		Join aaaAuthorizedRole	=	new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, "aac", "aar", 2);
		Join aaaRole1			=	new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, "aar", "ar1", 2);
		Join aaaImpliedRole		=	new Join("AaaRole", "AaaImpliedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, "ar1", "air", 2);
		Join aaaRole2			=	new Join("AaaImpliedRole", "AaaRole", new String[] {"IMPLIEDROLE_ID"}, new String[] {"ROLE_ID"}, "air", "ar2", 2);
		sql.addJoin(aaaLogin);
		sql.addJoin(aaaAccount);
		sql.addJoin(aaaAuthorizedRole);
		sql.addJoin(aaaRole1);
		sql.addJoin(aaaImpliedRole);
		sql.addJoin(aaaRole2);
		
		sql.addSelectColumn(Column.getColumn("au", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("au", "FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("al", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("aac", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("aar", "*"));
		sql.addSelectColumn(Column.getColumn("ar1", "ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("air", "*"));
		sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
		
		ArrayList<String> accessRestrictions = new ArrayList<String>();
		accessRestrictions.add("ViewAssociatedSiteData");
		accessRestrictions.add("ViewScopedReq");
		accessRestrictions.add("ViewQueueReq");
		
		sql.setCriteria(new Criteria(Column.getColumn("ar2", "NAME"), accessRestrictions.toArray(), 8));
		
		TreeMap<Long, String> ratMap = new TreeMap<Long, String>();
		DataObject ratDO = DataAccessUtil.getInstance().get(sql);
		if(ratDO != null && ratDO.containsTable("au")) {
			Iterator iter = ratDO.getRows("au");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				ratMap.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
			}
		}
		logger.log(Level.FINE, "Resctricted access technicians : "+ratMap);
		return ratMap;
	}
	
	/**
	 * All-access technicians are the ACTIVE portal technicians not found by
	 * getSDRestrictedAccessTechnicians. The result is cached under the listed tables.
	 */
	public Map getSDAllAccessTechnicians(DataObject aatDO) throws Exception
	{
		ArrayList<String> tableNames = new ArrayList<String>(7);
		tableNames.add("AaaUser");
		tableNames.add("AaaLogin");
		tableNames.add("AaaAccount");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");
		tableNames.add("AaaRole");
		tableNames.add("PortalTechnicians");
		Map<Long,String> aatMap = (Map<Long,String>)CacheUtil.getFromCache("ALL_ACCESS_TECHNICIANS", tableNames, true);
		if(aatMap == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addJoin(new Join("AaaUser","SDUser",new String[] {"USER_ID"},new String[] {"USERID"},1));
			sql.addJoin(new Join("SDUser","PortalUsers",new String[] {"USERID"},new String[] {"USERID"},1));
			sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[] {"ID"},new String[] {"ID"},2));
			
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getSDRestrictedAccessTechnicians().keySet().toArray(), 9);
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
			sql.setCriteria(criteria);
			aatMap = new TreeMap<Long, String>();
			// The aatDO argument is replaced here by the query result.
			aatDO = DataAccessUtil.getInstance().get(sql);
			if(aatDO != null && aatDO.containsTable("AaaUser")) {
				Iterator iter = aatDO.getRows("AaaUser");
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					aatMap.put((Long)row.get("USER_ID"), (String)row.get("FIRST_NAME"));
				}
			}
			CacheUtil.addToCache("ALL_ACCESS_TECHNICIANS", aatMap,tableNames);
		}
		// Return a copy so callers cannot change the cached map
		aatMap = (Map<Long, String>) ((TreeMap)aatMap).clone();
		logger.log(Level.FINE, "All access technicians : "+aatMap);
		return aatMap;
	}
}
