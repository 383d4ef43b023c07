package com.adventnet.servicedesk.utils;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil {

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

	public void setReOpenAgingConf(String reopenAge) throws Exception {
          
            Criteria critgAReOpen1 = null;
            Criteria critgAReOpen2 = null;
            Criteria criteriagAReOpen = null;
            
            Column columngAReOpen1 = Column.getColumn("GlobalConfig", "CATEGORY");
            Column columngAReOpen2 = Column.getColumn("GlobalConfig", "PARAMETER");
            
            critgAReOpen1 = new Criteria(columngAReOpen1, "ReOpenConfiguration", 0);
            critgAReOpen2 = new Criteria(columngAReOpen2, "ReOpenDays", 0);
            criteriagAReOpen = critgAReOpen1.and(critgAReOpen2);
            
            DataObject servergAReOpenDO = DataAccessUtil.getInstance().get("GlobalConfig", criteriagAReOpen);
            logger.log(Level.FINE, "servergReOpenDO  of setReOpenAgingConf : {0}", servergAReOpenDO);
            // A null age leaves the stored setting untouched. The text is stored as given, with no
            // check that it is a number.
            if (reopenAge != null) {
                 if (servergAReOpenDO.isEmpty()) {
                  Row namegAReOpenRow = new Row("GlobalConfig");
                  namegAReOpenRow.set("CATEGORY", "ReOpenConfiguration");
                  namegAReOpenRow.set("PARAMETER", "ReOpenDays");
                  namegAReOpenRow.set("PARAMVALUE", reopenAge);
                                    
                  servergAReOpenDO.addRow(namegAReOpenRow);
                  ResourcesUtil.getInstance().add(servergAReOpenDO);
                                    
              } else {
                  servergAReOpenDO.set("GlobalConfig", "PARAMVALUE", reopenAge);
                  ResourcesUtil.getInstance().update(servergAReOpenDO);
              }
            }
    }

	public DataObject getUserFromLRUCache(Object userID) {
		DataObject userDo = null;
		HashMap mspThreadLocal = null;
		if(isMSPOrSCP()){
			// The caller's MSP thread-local is saved here so the finally block can restore it
			// after it is cleared for the cache build.
			mspThreadLocal = MSPThreadLocal.get();
		}
		try {
			Object object = CacheUtil.getFromLRUCache("USER_DO", userID);
			if (object != null) {
				// Callers get a clone, so changes they make never reach the shared cached copy.
				return (DataObject) ((DataObject) object).clone();
			}
			logger.log(Level.INFO, "Building LRU Cache with threadlocal set as null");
			if(isMSPOrSCP()){
				// Cleared so the cached user DataObject is built without the current thread's MSP
				// context. Every later caller, whatever its context, reads this same entry.
				MSPThreadLocal.set(null);
			}
			SelectQuery sqi = getUserGroupsFilterQuery(userID);
			Criteria c = new Criteria(Column.getColumn("AaaUser","USER_ID"), userID, 0);
			sqi.setCriteria(c);
			userDo = MDHSettings.getInstance().getAllHelpdeskData(sqi);
			ArrayList<String> tableNames = new ArrayList();
			tableNames.add("AaaUser");
			tableNames.add("UserDepartment");
			tableNames.add("SDUser");
			tableNames.add("PortalUsers");
			tableNames.add("PortalTechnicians");
			tableNames.add("AaaContactInfo");
			tableNames.add("SDOrganization");
			tableNames.add("DepartmentDefinition");
			tableNames.add("PortalDepartments");
			tableNames.add("AaaUserContactInfo");
			tableNames.add("SDUserProfile");
			// The entry is registered against the tables the query reads. Keep this list in step
			// with the joins in getUserGroupsFilterQuery.
			CacheUtil.addToLRUCache("USER_DO", userID, userDo, tableNames);
			return (DataObject) userDo.clone();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINE, "Unable to add usersDo into cache");
			// Any failure, including a query error, yields null rather than an exception.
			return null;
		}finally{
			if(isMSPOrSCP()){
				// Runs on a cache hit, a successful build and an exception alike, so the caller
				// never leaves with the thread-local still cleared.
				MSPThreadLocal.set(mspThreadLocal);
			}
		}
	}

	public SelectQuery getUserGroupsFilterQuery() {

		return getUserGroupsFilterQuery(null);
	}

	public SelectQuery getUserGroupsFilterQuery(Object userID ) {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
		String[] join01 = { "USER_ID" };  
		String[] join02 = { "USER_ID" }; 
		Join join0 = new Join("AaaUser", "AaaUserContactInfo", join01, join02, 1);
		sqi.addJoin(join0);
		String[] join22 = { "USERID" };
		String[] join11 = { "USER_ID" };
		Join join2 = new Join("AaaUser", "SDUser", join11, join22, 1);
		sqi.addJoin(join2);
		sqi.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
		sqi.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},1));
		String[] join12 = { "USERID" };
		Join join1 = new Join("SDUser", "UserDepartment", join22, join12, 1);

		sqi.addJoin(join1);

		// join AaaUserContactInfo-->AaaContactInfo

		String[] join31 = { "CONTACTINFO_ID" };
		String[] join32 = { "CONTACTINFO_ID" };
		Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", join31, join32, 1);
		sqi.addJoin(join3);

		// join UserDepartment-->DepartmentDefinition

		String[] join51 = { "DEPTID"  };
		String[] join52 = { "DEPTID"  };
		Join join5 = new Join("UserDepartment", "DepartmentDefinition", join51, join52, 1);
		sqi.addJoin(join5);

		// join DepartmentDefinition-->SiteDefinition

		String[] join61 = { "SITEID"  };

		String[] join62 = { "ORG_ID" };

		// SiteDefinition is joined SITEID to SITEID, and SDOrganization is joined SITEID to
		// ORG_ID.
		Join join65 = new Join("DepartmentDefinition", "SiteDefinition", join61, join61, 1);
		sqi.addJoin(join65);
		
		// join SiteDefinition-->SDOrganization
          Join join64 = new Join("SiteDefinition", "SDOrganization", join61, join62, 1);
                sqi.addJoin(join64);
                
                sqi.addJoin(new Join("DepartmentDefinition","PortalDepartments",new String[]{"DEPTID"},new String[]{"DEPTID"},1));
                
                String[] joinCol71 = { "USER_ID" };
                Join profileJoin = new Join("SDUser", "SDUserProfile", new String[]{"USERID"} , new String[]{"USERID"} , 1);
                sqi.addJoin(profileJoin);
                
                try {
                      // If the helpdesk criteria or the MSP join cannot be added, the failure is
                      // only logged and the query is returned without them.
                      sqi.setCriteria(MDHSettings.getInstance().getUserCriteria("AaaUser"));
                      getInstance();
                      if(isMSPOrSCP()){
                            // The requester account mapping is joined and selected only in MSP or
                            // SCP mode.
                            sqi.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},1));
                            sqi.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
                      }
                      
                } catch (Exception e) {
                      logger.log(Level.FINE, "Exception while fetching user details");
                }

		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sqi.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		sqi.addSelectColumn(Column.getColumn("PortalDepartments", "*"));
		
                sqi.addSelectColumn(Column.getColumn("SDUserProfile", "*"));
		return sqi;
	}
	/**
	 * Sentinel stored in place of a null preference, because a Hashtable cannot hold null values.
	 * Readers turn it back into null, so a preference whose real text is this word also reads as
	 * null.
	 */
	private static String userPrefNullValue="NULL_VALUE";
        
      /**
       * return preference for the given key(prefname)
       */
      public String getUserPreference(HttpServletRequest request, String prefName) throws Exception {
            // The session must hold the account id as a Long under "accountID". Without it,
            // unboxing throws NullPointerException.
            Long accountID = (Long) request.getSession().getAttribute("accountID");
            return getUserPreference(accountID.longValue(), prefName);
      }
      
      public String getUserPreference(long accountId, String preferenceName) {
            String pref = null;
            try {
                  Hashtable userPrefHash = (Hashtable) CacheUtil.getFromLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId));
                  
                  if (userPrefHash == null) {
                        userPrefHash = getUserPreferenceValues(accountId);
                        CacheUtil.addToLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId), userPrefHash, null);
                  }
                  // In a non-default helpdesk, preferences are stored under the name plus "-" plus
                  // the helpdesk, so "listView" in helpdesk 3 becomes "listView-3". The cached
                  // table holds every helpdesk's entries for the account, so only the lookup key
                  // gets the suffix.
                  if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                        preferenceName = preferenceName + "-" + MDHThreadLocal.getHelpdesk();
                  }
                  Object prefObj = userPrefHash.get(preferenceName);
                  if (prefObj != null) {
                        pref = prefObj.toString();
                        if (userPrefNullValue.equals(pref)) {
                              pref = null;
                        }
                  }
            } catch (Exception e) {
                  // Any failure is logged, and the preference reads as null.
                  logger.log(Level.SEVERE, "Exception when getting user preference from LRU cache - preference name " + preferenceName, e);
            }
            return pref;
      }
      
      /**
       * Delete preference for the given value and prefname
       */
      public void removeUserPreference(String prefName, String value) {
            // A null value has nothing to match, so nothing is deleted.
            if(value == null) {
                  return;
            }
            try {
                  
                  if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                        prefName = prefName+ "-" +MDHThreadLocal.getHelpdesk();
                  }
                  Criteria c = new Criteria(new Column("ACUserPreference","PREFNAME"),prefName,0);
                  c = c.and(new Criteria(new Column("ACUserPreference","VALUE"),value,0));
                  // The criteria name no account, so matching rows of every account are deleted.
                  // The cache sweep below likewise visits every cached account.
                  DataAccessUtil.getInstance().delete(c);
                  logger.log(Level.FINE, "Deleting user preference with criteria :"+c);
                  LinkedHashMap map = CacheUtil.getLRUCacheAsLinkedHashMap("ACUSERPREF_LRU");
                  if( map != null)
                  {
                        Iterator itr = map.entrySet().iterator();
                        while(itr.hasNext())
                        {
                              Map.Entry entry = (Map.Entry) itr.next();
                              Hashtable cachedPref = (Hashtable) entry.getValue();
                              Object currValue = cachedPref.get(prefName);
                              
                              // Long values are turned into text so they can be compared with the
                              // given string.
                              if(currValue instanceof Long){
                                    currValue = String.valueOf(currValue);//Long values are compared as strings
                              }
                              // The match ignores case. A cached value that is neither String nor
                              // Long fails the cast, and the exception ends the sweep.
                              if(value.equalsIgnoreCase((String)currValue)){
                                    cachedPref.remove(prefName);
                              }
                        }
                  }
            } catch (Exception ex) {
                  ex.printStackTrace();
            }
      }
      
      public void setUserPreference(HttpServletRequest request, String prefName, Object value) throws Exception {
            Long accountID = (Long) request.getSession().getAttribute("accountID");
            setUserPreference(accountID.longValue(), prefName, value);
      }
      
      public void setUserPreference(long accountId, String preferenceName, Object value) throws Exception {
            if (value == null) {
                  value = userPrefNullValue;
            }
            if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
                  preferenceName = preferenceName + "-" + MDHThreadLocal.getHelpdesk();
            }
            logger.log(Level.FINE, "PREFFF VALUE " + preferenceName + " - " + value + " - "+value.getClass().getName());
            // The value is persisted first. The cache is touched only after the write returns, so
            // a failed write leaves the cache as it was.
            UserPersonalizationAPI.setUserPreference(preferenceName, accountId, value.toString());
            Hashtable userPrefHash = (Hashtable) CacheUtil.getFromLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId));
            if (userPrefHash == null) {
                  // On a cache miss the table is loaded from the database, which already holds the
                  // value just written.
                  userPrefHash = getUserPreferenceValues(accountId);
            }
            // The object itself is cached, not its text, while the database holds
            // value.toString().
            userPrefHash.put(preferenceName, value);
            CacheUtil.addToLRUCache("ACUSERPREF_LRU", Long.valueOf(accountId), userPrefHash, null);
      }
      
      private Hashtable getUserPreferenceValues(long accountId) throws Exception {
            Hashtable prefHash = new Hashtable();
            Criteria cri = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), Long.valueOf(accountId), 0);
            DataObject prefDO = DataAccessUtil.getInstance().get("ACUserPreference", cri);
            // An account with no rows yields an empty table. getUserPreference still caches it, so
            // later lookups skip the database.
            if (prefDO.containsTable("ACUserPreference")) {
                  Iterator itr = prefDO.getRows("ACUserPreference");
                  while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Object valueObj = row.get("VALUE");
                        // Hashtable.put throws on a null value, so a null column value is kept as
                        // the sentinel.
                        if (valueObj == null) {
                              valueObj = userPrefNullValue;
                        }
                        prefHash.put(row.get("PREFNAME"), valueObj);
                  }
            }
            logger.log(Level.FINE, "Getting acuserpreference from DB for account " + accountId);
            return prefHash;
      }

	public DataObject getNotifyTypeDefDO() throws Exception{
		// The cached DataObject is returned as is, not cloned, so all callers share one instance.
		DataObject notifyTypeDefDO = (DataObject)CacheUtil.getFromCache("NOTIFYTYPEDEF_DO");
		if(notifyTypeDefDO == null) {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("NotifyTypeDef"));
			sqi.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPEID"));
			sqi.addSelectColumn(Column.getColumn("NotifyTypeDef", "NOTIFYTYPENAME"));
			notifyTypeDefDO = DataAccessUtil.getInstance().get(sqi);
			ArrayList tableList = new ArrayList(1);
			tableList.add("NotifyTypeDef");
			CacheUtil.addToCache("NOTIFYTYPEDEF_DO", notifyTypeDefDO , tableList);
		}
		return notifyTypeDefDO;
	}
	
	  public String getStopTimer() throws Exception {
	        // Cached as the text "true" or "false". A missing row, or any stored value other than
	        // "true" in any case, gives "false".
	        String stopTimer = (String)CacheUtil.getFromCache("STOP_TIMER_FOR_PENDING_APPROVAL");
	        if(stopTimer == null){
	      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
	      Criteria stopTimerCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "StopTimer", 0);
	      requestFeaturesCr = requestFeaturesCr.and(stopTimerCr);

	      DataObject globalConfigDO =  getGlobalConfigCache();
	      String tempStopTimer = null;
	      // The lookup must use the same category and parameter pair that setStopTimer writes.
	      Object objStopTimer = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
	      if(objStopTimer != null) {
	      	tempStopTimer = objStopTimer.toString();
	      }
	      if("true".equalsIgnoreCase(tempStopTimer)) {
	    	  stopTimer = "true";
	      }
	      else {
	    	  stopTimer = "false";
	      }
	      
	         List tableNames = new ArrayList();
	     	 tableNames.add("GlobalConfig");
	     	 CacheUtil.addToCache("STOP_TIMER_FOR_PENDING_APPROVAL", stopTimer, tableNames);
	        }
	        return stopTimer;
	  }
	  
	  public Long getStopTimerStatus() throws Exception {
		  Long stopTimerStatus = (Long) CacheUtil.getFromCache("STOP_TIMER_STATUS_FOR_PENDING_APPROVAL");
	        if(stopTimerStatus == null){
	      // This setting lives under category "StopTimer", while the StopTimer flag itself lives
	      // under "RequestFeatures".
	      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "StopTimer", 0);
	      Criteria stopTimerCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "StopTimerStatus", 0);
	      requestFeaturesCr = requestFeaturesCr.and(stopTimerCr);

	      DataObject globalConfigDO =  getGlobalConfigCache();
	      Object objStopTimer = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
	      if(objStopTimer != null) {
	    	  // A missing row leaves the status null. A stored value that is not a whole number
	    	  // throws NumberFormatException.
	    	  stopTimerStatus = Long.parseLong(objStopTimer.toString());
	      }
	      
	         List tableNames = new ArrayList();
	     	 tableNames.add("GlobalConfig");
	     	 CacheUtil.addToCache("STOP_TIMER_STATUS_FOR_PENDING_APPROVAL", stopTimerStatus, tableNames);
	        }
	        return stopTimerStatus;
	  }
	  
	  public void setStopTimer(String stopTimer) throws Exception {

		  Criteria requestFeaturesCr = null;
		  Criteria stopTimerCr = null;
		  Criteria stopTimerFinalCr = null;

		  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
		  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

		  requestFeaturesCr = new Criteria(columnCategory, "RequestFeatures", 0);
		  stopTimerCr = new Criteria(columnParameter, "StopTimer", 0);

		  stopTimerFinalCr = requestFeaturesCr.and(stopTimerCr);

		  DataObject serverStopTimerDO = DataAccessUtil.getInstance().get("GlobalConfig", stopTimerFinalCr);
		  logger.log(Level.FINE, "serverStopTimerDO  of setStopTimer : {0}", serverStopTimerDO);
		  // A null argument leaves the stored row as it is.
		  if (stopTimer != null) {

			  // Only an exact lowercase "true" is kept. "TRUE" is stored as "false", even though
			  // getStopTimer reads case-insensitively.
			  if(stopTimer.equals("true")) {
					stopTimer = "true";
				}
				else {
					stopTimer = "false";
				}

			  // With no row yet, one is inserted. Otherwise PARAMVALUE of the matched row is
			  // overwritten.
			  if (serverStopTimerDO.isEmpty()) {
				  Row nameStopTimerRow = new Row("GlobalConfig");
				  nameStopTimerRow.set("CATEGORY", "RequestFeatures");
				  nameStopTimerRow.set("PARAMETER", "StopTimer");
				  nameStopTimerRow.set("PARAMVALUE", stopTimer);

				  serverStopTimerDO.addRow(nameStopTimerRow);
				  ResourcesUtil.getInstance().add(serverStopTimerDO);

			  } else {
				  serverStopTimerDO.set("GlobalConfig", "PARAMVALUE", stopTimer);
				  ResourcesUtil.getInstance().update(serverStopTimerDO);
			  }
		  }
	  }
	  
	  public void setStopTimerStatus(Long stopTimerStatus) throws Exception {

		  Criteria requestFeaturesCr = null;
		  Criteria stopTimerCr = null;
		  Criteria stopTimerFinalCr = null;

		  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
		  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

		  requestFeaturesCr = new Criteria(columnCategory, "StopTimer", 0);
		  stopTimerCr = new Criteria(columnParameter, "StopTimerStatus", 0);

		  stopTimerFinalCr = requestFeaturesCr.and(stopTimerCr);

		  DataObject serverStopTimerDO = DataAccessUtil.getInstance().get("GlobalConfig", stopTimerFinalCr);
		  logger.log(Level.FINE, "serverStopTimerDO  of setStopTimer : {0}", serverStopTimerDO);
		  // A null status leaves the stored row as it is. Otherwise the Long is written into
		  // PARAMVALUE.
		  if (stopTimerStatus != null) {

			  if (serverStopTimerDO.isEmpty()) {
				  Row nameStopTimerRow = new Row("GlobalConfig");
				  nameStopTimerRow.set("CATEGORY", "StopTimer");
				  nameStopTimerRow.set("PARAMETER", "StopTimerStatus");
				  nameStopTimerRow.set("PARAMVALUE", stopTimerStatus);

				  serverStopTimerDO.addRow(nameStopTimerRow);
				  ResourcesUtil.getInstance().add(serverStopTimerDO);

			  } else {
				  serverStopTimerDO.set("GlobalConfig", "PARAMVALUE", stopTimerStatus);
				  ResourcesUtil.getInstance().update(serverStopTimerDO);
			  }
		  }
	  }
	  
	  public void setShowApprovalTab(String showApprovalTab) throws Exception {

			  Criteria requestFeaturesCr = null;
			  Criteria showApprovalCr = null;
			  Criteria showApprovalFinalCr = null;

			  Column columnCategory = Column.getColumn("GlobalConfig", "CATEGORY");
			  Column columnParameter = Column.getColumn("GlobalConfig", "PARAMETER");

			  requestFeaturesCr = new Criteria(columnCategory, "RequestFeatures", 0);
			  showApprovalCr = new Criteria(columnParameter, "ShowApprovalTab", 0);

			  showApprovalFinalCr = requestFeaturesCr.and(showApprovalCr);

			  DataObject showApprovalDo = DataAccessUtil.getInstance().get("GlobalConfig", showApprovalFinalCr);
			  logger.log(Level.FINE, "showApprovalDO  of setShowApproval : {0}", showApprovalDo);
			  if (showApprovalTab != null) {
				  // Any value other than an exact lowercase "true" is stored as "false".
				  if(!showApprovalTab.equals("true")) {
					  showApprovalTab = "false";
					}

				  if (showApprovalDo.isEmpty()) {
					  Row nameStopTimerRow = new Row("GlobalConfig");
					  nameStopTimerRow.set("CATEGORY", "RequestFeatures");
					  nameStopTimerRow.set("PARAMETER", "ShowApprovalTab");
					  nameStopTimerRow.set("PARAMVALUE", showApprovalTab);

					  showApprovalDo.addRow(nameStopTimerRow);
					  ResourcesUtil.getInstance().add(showApprovalDo);

				  } else {
					  showApprovalDo.set("GlobalConfig", "PARAMVALUE", showApprovalTab);
					  ResourcesUtil.getInstance().update(showApprovalDo);
				  }
			  }
		  }
	  
	  public String getShowApprovalTab() throws Exception {
		  String showApprovalTab = (String)CacheUtil.getFromCache("SHOW_APPROVAL_TAB_TO_REQUESTER");
		  if(showApprovalTab == null){
		      Criteria requestFeaturesCr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
		      Criteria showApprovalCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowApprovalTab", 0);
		      requestFeaturesCr = requestFeaturesCr.and(showApprovalCr);

		      DataObject globalConfigDO =  getGlobalConfigCache();
		      String tempShowApprovalTab = null;
		      Object objShowApprovalTab = globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", requestFeaturesCr);
		      if(objShowApprovalTab != null) {
		    	  tempShowApprovalTab = objShowApprovalTab.toString();
		      }
		      // Read case-insensitively. A missing row gives "false".
		      if("true".equalsIgnoreCase(tempShowApprovalTab)) {
		    	  showApprovalTab = "true";
		      }
		      else {
		    	  showApprovalTab = "false";
		      }
		      
		    List tableNames = new ArrayList();
		     tableNames.add("GlobalConfig");
		     CacheUtil.addToCache("SHOW_APPROVAL_TAB_TO_REQUESTER", showApprovalTab, tableNames);
		  }
		  return showApprovalTab;
	  }

}
