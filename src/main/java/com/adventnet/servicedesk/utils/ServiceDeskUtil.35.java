package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil {
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /**
     * Removes the user's address from the comma-separated EMAILID list of the contact record. A
     * one-address list equal to the user's address deletes the whole row and sets the secalt
     * flags. Any exception is logged and not rethrown.
     */
    public void handleUserDeleteForContactCollection(Long userId) throws Exception {
        logger.log(Level.INFO,"inside handleUserDeleteForContactCollection()");
        String emailID = "";
        try {
            String userEmailID = getUserEMailID(userId);
            if (userEmailID != null && !userEmailID.isEmpty()) {
                HashMap contactMap = getContactCollectionDetailsDO();
                if (contactMap != null && !contactMap.isEmpty()) {
                    emailID = (String) contactMap.get("email_id");
                    // Entries are split on bare commas and compared with exact, case-sensitive
                    // equals, so spaces around commas prevent a match.
                    String[] emailArray = emailID.split(",");
                    if (emailArray.length == 1) {
                        if (!emailID.isEmpty() && emailID.equals(userEmailID)) {
                            Criteria criteria = new Criteria(new Column("ContactCollectionDetails", "EMAILID"), emailID, 0);
                            ResourcesUtil.getInstance().delete(criteria);
                            logger.log(Level.INFO, "deleted the row for resigned user");
                            // Both flags are written only after the row delete succeeded.
                            updateSecaltFile("update_required", "true");
                            updateSecaltFile("email_verification", "toBeSent");
                        }
                    } else if (emailArray.length > 1) {
                        String updatedEmailAddress = "";
                        // Every occurrence of the user's address is dropped, duplicates included.
                        for (int iter = 0; iter < emailArray.length; iter++) {
                            if (!emailArray[iter].equals(userEmailID)) {
                                updatedEmailAddress += emailArray[iter];
                                updatedEmailAddress += ",";
                            }
                        }
                        // This drops the trailing comma. For example, "a,b,c" without b builds
                        // "a,c," and becomes "a,c".
                        updatedEmailAddress = updatedEmailAddress.substring(0, updatedEmailAddress.length() - 1);
                        // The criteria matches the full old list, so only a row still holding
                        // exactly that value is updated.
                        Criteria criteria = new Criteria(new Column("ContactCollectionDetails", "EMAILID"),
                            emailID, 0);
                        UpdateQuery updateQuery = new UpdateQueryImpl("ContactCollectionDetails");
                        updateQuery.setCriteria(criteria);
                        updateQuery.setUpdateColumn("EMAILID", updatedEmailAddress);
                        ResourcesUtil.getInstance().update(updateQuery);
                        logger.log(Level.INFO, "removed deleted user from security alerts email list");
                    }
                }
            }
        }catch(Exception ex) {
        logger.log(Level.SEVERE, "Exception occurred while deleting contactcollectiontable entry", ex);
        }
    }
    
    /**
     * The result is cached under CONTACTCOLLECTIONDETAILS_MAP. When the table has no row, an empty
     * map is cached, so later calls skip the database. On an exception the map built so far, or
     * null, is returned without caching.
     */
    public HashMap getContactCollectionDetailsDO() throws Exception{
      ArrayList tblName = new ArrayList();
      HashMap contactCollectionMap = null;
      tblName.add("ContactCollectionDetails");
      try{
          contactCollectionMap = (HashMap)com.adventnet.servicedesk.util.CacheUtil.getFromCache("CONTACTCOLLECTIONDETAILS_MAP");
          if(contactCollectionMap == null) {
              logger.log(Level.FINE,"Cached value is null, extracting data from db");
              contactCollectionMap = new HashMap();
              DataObject contactDO = ResourcesUtil.getInstance().get("ContactCollectionDetails",(Criteria) null);
              if(contactDO != null && !contactDO.isEmpty()) {
                  // Only the first row is read.
                  Row contactRow = contactDO.getFirstRow("ContactCollectionDetails");
                  contactCollectionMap.put("organization", contactRow.getString("ORGANIZATION"));
                  contactCollectionMap.put("email_id", contactRow.getString("EMAILID"));
                  contactCollectionMap.put("phone_number", contactRow.getString("PHONE_NUMBER"));
                  contactCollectionMap.put("country",contactRow.getLong("COUNTRY_ID"));
                  contactCollectionMap.put("state", contactRow.getLong("STATE_ID"));
              }
              com.adventnet.servicedesk.util.CacheUtil.addToCache("CONTACTCOLLECTIONDETAILS_MAP", contactCollectionMap, tblName);
          }
      }catch(Exception ex) {
          logger.log(Level.SEVERE,"Exception in getting DO ",ex);
      }
      return contactCollectionMap;
    }
    
    /**
     * An unknown id gives "".
     */
    public String getCountryName(Long countryId) throws Exception {
        String country = "";
        HashMap<Long,String> countryMap = getInstance().getAvailableCountry();
        if (countryMap.containsKey(countryId)) {
            country = countryMap.get(countryId);
        }
        return country;
    }
    
    /**
     * A null or unknown id gives "".
     */
    public String getStateName(Long stateId) throws Exception {
       String state = "";
        if (stateId != null) {
            HashMap<Long,String> stateMap = getInstance().getAvailableStateforUS();
            if (stateMap.containsKey(stateId)) {
                state = stateMap.get(stateId);
            }
        }
        return state;
    }
    
    /**
     * Sets one property in conf/secalt.properties beside the user dir's parent. A missing file is
     * only logged and not created. Errors are logged; only close failures propagate.
     */
    public void updateSecaltFile(String property, String value) throws Exception{
    
    FileInputStream inputStream=null;
    FileOutputStream outputStream=null;
    try {
        String secaltFile = ResourcesUtil.getUserDir() +File.separator+".."+File.separator+"conf"+File.separator+"secalt.properties";
        Properties prop =new Properties();
        File file =new File(secaltFile);
        if(file.exists()) {
            inputStream = new FileInputStream(secaltFile);
            prop.load(inputStream);
            prop.setProperty(property, value);
            // The output stream is opened only after load has read the whole file, because opening
            // it truncates the file. Store rewrites the file in Properties format, so existing
            // comments and layout are not kept.
            outputStream=new FileOutputStream( secaltFile);
            prop.store(outputStream, null);
        }
        else {
           logger.log(Level.SEVERE,"secalt.properties file not found");
        }
    }catch(Exception ex) {
        logger.log(Level.SEVERE,"Unable to update secalt.properties file upon user delete action",ex);
    } finally {
        if(inputStream!=null) {
            inputStream.close();
        }
        if(outputStream!=null) {
            outputStream.close();
        }
    }
        
  }
  
   /**
    * Returns "" when the file is missing or unreadable, and null when the file exists without
    * contact_info.
    */
   public String getEmailStatusForSecurityAlert() throws Exception {
        String emailStatus = "";
        FileInputStream fis = null;
        try {
        String secaltFile = ResourcesUtil.getUserDir() +File.separator+".."+File.separator+"conf"+File.separator+"secalt.properties";
        Properties prop = new Properties();
        File file =new File(secaltFile);
        if(file.exists()) {
            fis = new FileInputStream(secaltFile);
            prop.load(fis);
            emailStatus = prop.getProperty("contact_info");
        }
        
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching email status", ex);
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
        return emailStatus;
    }
   
   /**
    * The cached DataObject is sorted by STATUSNAME and registered against the O365AccountStatus
    * table.
    */
   private DataObject getO365AccountStatus() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("O365AccountStatus");
        DataObject o365AccountStatusDO = (DataObject)CacheManager.getCacheRepository().getFromCache("O365AccountStatusTable", tableNames, true);
        if ( o365AccountStatusDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("O365AccountStatus"));
            sql.addSelectColumn(new Column("O365AccountStatus","*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("O365AccountStatus", "STATUSNAME"), true));
            o365AccountStatusDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("O365AccountStatusTable", o365AccountStatusDO, tableNames);
        }
        return o365AccountStatusDO;
    }
   
    /**
     * Returns 0 when the status table is empty. The name must match exactly.
     */
    public long getO365AccountStatusId(String statusName) throws Exception {
        long statusId = 0L;
        DataObject statusDO = getO365AccountStatus();
        if (statusDO.containsTable("O365AccountStatus")) {
            Criteria cri = new Criteria(Column.getColumn("O365AccountStatus", "STATUSNAME"), statusName, 0);
            Row row = statusDO.getRow("O365AccountStatus", cri);
            statusId = (Long) row.get("STATUSID");
        }
        return statusId;
    }
    public Long getSiteOfSupportGroupUsingQueue(Long id) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, 0);
        return getSiteIdOfSupportGroup(cri);
    }

    public Long getSiteOfSupportGroupUsingCi(Long id) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("QueueDefinition", "CIID"), id, 0);
        return getSiteIdOfSupportGroup(cri);
    }

    /**
     * If several rows match, the first row's SITEID is used; no match throws.
     */
    public Long getSiteIdOfSupportGroup(Criteria cri) throws Exception {

        SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sqlimpl.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        sqlimpl.setCriteria(cri);

        DataObject queueDO = DataAccessUtil.getInstance().get(sqlimpl);
        Row queueRow = queueDO.getRow("QueueDefinition");
        if (queueRow != null) {
            return (Long) queueRow.get("SITEID");
        } else {
            throw new Exception("Invalid Input Passed");
        }
    }
    
    /**
     * The pattern is treated as a regular expression and wrapped as .*(pattern).*, and since .
     * does not cross line breaks, each match is the rest of one line. The line text is removed but
     * its line break stays. For example, "a=1\nb=2\n" with "b=" gives "a=1\n\n". A null or blank
     * pattern throws.
     */
    public static String removeMatchingLine(String contents, String patternString) throws Exception {
        if (patternString == null || patternString.trim().isEmpty()) {
            throw new Exception("Invalid value specified");
        }
        Pattern patternToRemove = Pattern.compile(".*(" + patternString.trim() + ").*");
        Matcher matcher = patternToRemove.matcher(contents);
        logger.info("Searching the pattern : " + patternToRemove.pattern());
        if (matcher.find()) {
            logger.info("Pattern Matched : " + matcher.group());
            String replacedString = matcher.replaceAll("");
            // A pattern that can match empty text may be found without changing the contents; that
            // case is reported as a failure rather than returned.
            if (!contents.equals(replacedString)) {
                logger.info("Pattern Removal success");
                contents = replacedString;
            } else {
                throw new Exception("Pattern Removal Failure ");
            }
        } else {
            logger.info("Pattern Not Matched, Hence skipping replacement ");
        }
        return contents;
    }
    /**
     * A user counts as a contact only under an SCP license.
     */
    public boolean isContact(Long userId) throws Exception {
        if (isSCPLicense() && getSDUserTypeID(userId).equals(this.getSDUserTypeID("Contact"))) {
            return true;
        } else {
            return false;
        }
    }
     /**
      * A retired helpdesk returns false without reading or filling the cache. An empty settings
      * table caches false.
      */
     public Boolean isBookingEnabled() throws Exception {
        Boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        if (isRetiredHelpdesk) {
            return false;
        }
        List tableNames = new ArrayList();
        tableNames.add("AssetBookingSettings");
        Object obj = CacheManager.getCacheRepository().getFromCache("IS_ASSET_BOOKING_ENABLED", tableNames, true);
        if (obj == null) {
            obj = false;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AssetBookingSettings"));
            sql.addSelectColumn(new Column("AssetBookingSettings", "SETTINGID"));
            sql.addSelectColumn(new Column("AssetBookingSettings", "ENABLE_BOOKING"));
            DataObject settingsDO = DataAccessUtil.getInstance().get(sql);
            if (settingsDO != null && settingsDO.containsTable("AssetBookingSettings")) {
                Row row = settingsDO.getFirstRow("AssetBookingSettings");
                obj = row.getBoolean("ENABLE_BOOKING");
            }
            CacheManager.getCacheRepository().addToCache("IS_ASSET_BOOKING_ENABLED", obj, tableNames);
        }
        return (Boolean) obj;
    }
     
    /**
     * The result is cached for the two named tables. Outside a ServiceDesk build it is always
     * false. On an exception, the value reached so far is still cached.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");
        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if (isDisabled == null) {
            isDisabled = false;
            try {
                if (getInstance().isServiceDeskBuild()) {
                    // Builder mode is chosen from global config, defaulting to "false" when unset.
                    Boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    if (is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        DefaultEntityHandler handler = null;
                        try {
                            handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            // The widget counts as disabled when no selected dashboard has a
                            // structure containing "My Assets".
                            JSONObject searchCri = new JSONObject().put("field", "is_selected").put("value", "true").put("condition", "=");
                            JSONArray children = new JSONArray();
                            JSONObject childCri = new JSONObject().put("field", "structure").put("value", "My Assets").put("condition", "contains").put("logical_operator", "AND");
                            children.put(childCri);
                            searchCri.put("children", children);
                            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchCri)).build();
                            EntityBeanObject creatorBean = handler.searchAndGet(rule);
                            if (creatorBean == null) {
                                isDisabled = true;
                            }
                        } catch (Exception e) {
                            // Wrapped so that the outer catch handles it like the other failures.
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Outside builder mode, the widget is disabled when the DIMINFO of view
                        // ssp_published lists key "7" under RemovedWidgets.
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", 0);
                        DataObject daob = DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String) row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
                                if (keys.contains("7")) {
                                    isDisabled = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled, tableNames);
        }
        return (Boolean) isDisabled;
    }
    
    /**
     * The cached DataObject is stored only under cacheKey and not under moduleName, so each module
     * name must be given its own cache key.
     */
    public DataObject getLoginModuleDO(String cacheKey,String moduleName) throws Exception {
        String tableName= "AaaPamModule";
        String tableName1="SDPamConf";
        List tableNames = new ArrayList();
        tableNames.add(tableName);
        tableNames.add(tableName1);
 
        DataObject dObject = (DataObject) CacheUtil.getFromCache(cacheKey);
        if (dObject == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));
            sq.addSelectColumn(Column.getColumn(tableName, "NAME"));
            sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));

            String baseColumns[] = {"PAMMODULE_ID"};
            String referenceColumns[] = {"PAMMODULE_ID"};
            Join join = new Join(tableName, tableName1, baseColumns, referenceColumns,
                        1);
            sq.addJoin(join);
            Criteria loginModuleCriteria = new Criteria(Column.getColumn("AaaPamModule", "NAME"), moduleName, 0);
            sq.setCriteria(loginModuleCriteria);
            dObject = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache(cacheKey, dObject, tableNames);      
        }
        return dObject;
    }
    
    /**
     * The first call loads every user into the LRU cache. A miss for one id then loads only that
     * user. If the user is still not found, an empty user bean is returned. Callers always get a
     * clone, so changing the result leaves the cached bean untouched.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        if(id == null) return null;
        Object cachedObject = CacheManager.getCacheRepository().getFromCache("USER_PARTIAL_DATA");
        if (cachedObject == null) {
            // The check inside the lock stops a second thread from repeating the full load once
            // the first thread has filled the entry.
            synchronized (this) {
                if (CacheManager.getCacheRepository().getFromCache("USER_PARTIAL_DATA") == null) {
                    addPartialDataToCache(null);
                }
            }
        }
        Object object = CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", id);
        if (object == null) {
            addPartialDataToCache(id);
            object = CacheUtil.getFromLRUCommonCache("USER_PARTIAL_DATA", id);
        }
        // A clone is returned so that callers cannot modify the shared cached bean.
        EntityBeanObject userPartialData = (object == null) ? EntityBeanObject.getNewBeanObject(Entity.getByName("user")) : (EntityBeanObject) ((EntityBeanObject) object).clone();
        return userPartialData;    
    }
    
    private String getQueryForUserJsonCache(Long id) throws QueryConstructionException {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    sql.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
    sql.addSelectColumn(Column.getColumn("SDUserProfile", "MEDIAID"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
    sql.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
    sql.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
    sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
    sql.addJoin(new Join("SDUser", "SDUserProfile", new String[]{"USERID"}, new String[]{"USERID"}, 1));
    sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
    sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
    sql.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1));
    // The same license check is used in the row reader and in the bean builder below. All three
    // must agree so that STATUS and ACCOUNTID are read only when they were selected.
    if (isMSPLicense() || isSCPLicense()) {
        sql.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sql.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
        sql.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
    }
    // A null id leaves the query without criteria, so every user is returned.
    if (id != null) {
      sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, 0));
    }
    return RelationalAPI.getInstance().getSelectSQL(sql);
  }
    
    public void addPartialDataToCache(Long id) throws QueryConstructionException, SQLException {
    String query = getQueryForUserJsonCache(id);
    ArrayList<JSONObject> userDetails = SDQueryExecutor.execQuery(query, (SDQueryExecutor.SDDataSetTransformer<ArrayList<JSONObject>>) ds -> {
      ArrayList<JSONObject> list = new ArrayList<>();
      while (ds.next()) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", ds.getLong("USER_ID"));
        jsonObject.put("name", ds.getString("FIRST_NAME"));
        jsonObject.put("is_vipuser", ds.getAsBoolean("ISVIPUSER"));
        jsonObject.put("media_id", ds.getLong("MEDIAID"));
        jsonObject.put("email_id", ds.getString("EMAILID"));
        jsonObject.put("mobile", ds.getString("MOBILE"));
        jsonObject.put("phone", ds.getString("LANDLINE"));
        jsonObject.put("department_id", ds.getLong("DEPTID"));
        if (isMSPLicense() || isSCPLicense()) {
          jsonObject.put("status", ds.getString("STATUS"));
          jsonObject.put("account_id", ds.getLong("ACCOUNTID"));
        } 
        list.add(jsonObject);
      } 
      return list;
    });
    try {
      for (JSONObject userJson : userDetails) {
        Long userId = userJson.getLong("id");
        Long mediaId = userJson.getLong("media_id");
        Long departmentId = userJson.getLong("department_id");
        JSONObject profileJson = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        // A media id of 0 is taken as no picture, and the user field's default image is used
        // instead. For example, user 5 with media 12 gives "/api/v3/users/5/images/12".
        if (mediaId.longValue() != 0L) {
          String contentUrl = "/api/v3/users/" + userId + "/images/" + mediaId;
          profileJson.put("content-url", contentUrl);
          profileJson.put("id", mediaId.toString());
        } else {
          Field userProfilePicField = EntityFields.getFieldByName(Entity.getByName("user"), "profile_pic");
          profileJson.put("content-url", "/images/" + userProfilePicField.getDefaultValue());
        } 
        EntityBeanObject userPartialData = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        userPartialData.put("id", String.valueOf(userId));
        userPartialData.put("name", userJson.getString("name"));
        // The has() checks are needed because org.json drops a key whose value was null when the
        // row was read.
        userPartialData.put("email_id", userJson.has("email_id") ? userJson.getString("email_id") : null);
        userPartialData.put("mobile", userJson.has("mobile") ? userJson.getString("mobile") : null);
        userPartialData.put("phone", userJson.has("phone") ? userJson.getString("phone") : null);
        userPartialData.put("is_vipuser", Boolean.valueOf(userJson.getBoolean("is_vipuser")));
        userPartialData.put("profile_pic", profileJson);
        // A department id of 0 is stored as null.
        userPartialData.put("department_id", (departmentId.longValue() != 0L) ? departmentId : null);
        if (isMSPLicense() || isSCPLicense()) {
          userPartialData.put("org_user_status", userJson.getString("status"));
          userPartialData.put("account_id", Long.valueOf(userJson.getLong("account_id")));
        } 
        CacheUtil.addToLRUCommonCache("USER_PARTIAL_DATA", userId, userPartialData, null);
      } 
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while adding user partial data to cache", e);
      e.printStackTrace();
      // Entries cached before the failing row stay in the cache; the error is rethrown unchecked.
      throw new RuntimeException(e);
    } 
  }
}
