package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskUtil
{
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    public JSONObject getSiteGroupModel()throws Exception
    {
        logger.log(Level.FINE,"1--->getSiteGroupModel"+System.currentTimeMillis());
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        JSONObject siteGrpJSON = null;        
        siteGrpJSON=(JSONObject) CacheUtil.getFromCache("SITE_GRP_MODEL",tableNames,true); 
        if (siteGrpJSON == null){
            // Checked again under the lock so a thread that waited here reuses a model another
            // thread just cached instead of building and caching it a second time.
            synchronized(ServiceDeskUtil.this){            
                siteGrpJSON=(JSONObject) CacheUtil.getFromCache("SITE_GRP_MODEL",tableNames,true);            
                if (siteGrpJSON == null){
                    // Builds a cache entry keyed by site id. Each value is [site name, {queueId:
                    // [queue name, {}]}]. Key "0" holds groups that have no site.
                    SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SDOrganization"));
                    Join sitedef = new Join("SDOrganization", "SiteDefinition",
                            new String[]{"ORG_ID"}, new String[]{"SITEID"},2);
                    siteSQL.addJoin(sitedef);
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
                    siteSQL.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
                    Criteria crit = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,0);
                    siteSQL.setCriteria(crit);
                    Join queueJoin=new Join("SiteDefinition", "QueueDefinition", new String[]{"SITEID"}, new String[]{"SITEID"},1);
                    siteSQL.addJoin(queueJoin);
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","SITEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition","ISDELETED"));
                    siteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"),true));
                    DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);
                    logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
                    // Second query: groups not tied to any site. They go under key "0", behind the
                    // placeholder option text.
                    SelectQuery groupSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    groupSQL.addSelectColumn(Column.getColumn("QueueDefinition","*"));
                    groupSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition","QUEUENAME"),true));
                    Criteria crit1 = new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0);
                    crit1 = crit1.and(new Criteria(Column.getColumn("QueueDefinition","SITEID"), null, 0));
                    groupSQL.setCriteria(crit1);
                    DataObject groupDO = DataAccessUtil.getInstance().get(groupSQL);
                    siteGrpJSON = new JSONObject();
                    String defaultOption = "-- Select Site --";
                    JSONObject allGrpJSON = new JSONObject();
                    ArrayList allGrpArray = new ArrayList();
                    Iterator allGrpIter = groupDO.getRows("QueueDefinition");
                    while(allGrpIter.hasNext()){
                        Row grpRow = (Row)allGrpIter.next();
                        Long gKey = (Long)grpRow.get("QUEUEID");
                        String gValue = (String)grpRow.get("QUEUENAME");
                        ArrayList grpArray = new ArrayList();
                        grpArray.add(gValue);
                        grpArray.add(new JSONObject());
                        // Each group entry is a two-element array: the name, then an empty object.
                        // Site groups below use the same shape, so all entries have one layout.
                        allGrpJSON.put(gKey.toString(), new JSONArray(grpArray));
                    }
                    allGrpArray.add(defaultOption);
                    allGrpArray.add(allGrpJSON);
                    siteGrpJSON.put("0", allGrpArray);
                    logger.log(Level.FINE,"2--->getSiteGroupModel"+System.currentTimeMillis());
                    // Without SiteDefinition rows only the "0" entry is built, and that reduced
                    // model is cached as it is.
                    if(siteDO != null && siteDO.containsTable("SiteDefinition"))
                    {
                        Hashtable siteIDName = new Hashtable();
                        Iterator siteIter = siteDO.getRows("SDOrganization");
                        while(siteIter.hasNext())
                        {
                            Row siteRow = (Row) siteIter.next();
                            Long gKey = (Long) siteRow.get("ORG_ID");
                            String gValue = (String) siteRow.get("NAME");
                            siteIDName.put(gKey,gValue);
                        }
                        Criteria refCriteria = null;
                        refCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"),null,1);
                        // The same first argument, 4, is passed to getPureReferedSites below. The
                        // two calls should keep using matching values.
                        refCriteria = refCriteria.or(new Criteria(Column.getColumn("QueueDefinition","SITEID"),getPureReferedSitesDC(Integer.valueOf(4)),9));

                       refCriteria = refCriteria.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0));
                        Iterator grpIter = siteDO.getRows("QueueDefinition",refCriteria);
                        Hashtable siteGroupHash = new Hashtable();
                        while(grpIter.hasNext())
                        {
                            Row grpRow = (Row)grpIter.next();
                            Long sKey = (Long)grpRow.get("SITEID");
                            Long gKey = (Long)grpRow.get("QUEUEID");
                            String gValue = (String)grpRow.get("QUEUENAME");
                            // Hashtable rejects null keys, so a group row whose SITEID is null
                            // would throw here.
                            if(siteGroupHash.get(sKey) != null)
                            {
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                ((JSONObject)siteGroupHash.get(sKey)).put(gKey.toString(),grpArray);
                                
                            }
                            else
                            {
                                JSONObject grpJSON = new JSONObject();
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                grpJSON.put(gKey.toString(), grpArray);
                                siteGroupHash.put(sKey,grpJSON);
                            }
                        }
                        logger.log(Level.FINE,"3--->"+System.currentTimeMillis());
                        Enumeration e=siteGroupHash.keys();
                        while(e.hasMoreElements())
                        {
                            Object id=e.nextElement();
                            ArrayList tmpList = new ArrayList();
                            // Hashtable.get returns null when the site has no SDOrganization row
                            // in siteDO. The list then holds a null name.
                            tmpList.add(siteIDName.get(id));
                            tmpList.add(siteGroupHash.get(id));
                            siteGrpJSON.put(id.toString(), tmpList);
                        }
                        // This runs after the site loop on purpose. A referred site with a known
                        // name has any group map built above replaced by -1 in place of groups.
                        Set refSites = getInstance().getPureReferedSites(4).keySet();
                        for(Object id:refSites){
                            if(siteIDName.containsKey(id)){
                                ArrayList tmpList = new ArrayList();
                                tmpList.add(siteIDName.get(id));
                                tmpList.add(new Long("-1"));
                                siteGrpJSON.put(id.toString(), tmpList);
                            }
                        }
                    }
                    logger.log(Level.FINE,"3--->getSiteGroupModel"+System.currentTimeMillis());
                    // The same table list is passed to both lookups and to addToCache. Keep all
                    // three in step when tables change.
                    CacheUtil.addToCache("SITE_GRP_MODEL", siteGrpJSON, tableNames);
                }
            }
        }
        // toString(4) is evaluated on every call, even when FINE logging is off.
        logger.log(Level.FINE,"SITE_GRP_MODEL : {0}",siteGrpJSON.toString(4));
        return siteGrpJSON;
    }


    public JSONObject getSiteGroupModelWithOutRefer() throws Exception{
        // Called only to fill the site/group cache when it is empty. The returned model is not
        // used here.
        this.getSiteGroupModel();
        Map siteList = this.getUserSites(getUserId(),"SDP_REQUEST");
        Set techPureReferedSites = this.getPureReferedSites(new Integer(7)).keySet();
        Iterator pureReferedSitesItr = techPureReferedSites.iterator();
        // Entries are removed in place from the map that getUserSites returned.
        while(pureReferedSitesItr.hasNext()){
            siteList.remove(pureReferedSitesItr.next());
        }
        siteList = this.getSortedMap(siteList);
        return new JSONObject(siteList);
    }


    /**
     * Returns a copy of the given JSON object, made by parsing its string form.
     * 
     * @param inputJson is the json object of type org.json.JSONObject
     * 
     * return The copied JSONObject, or an empty one if parsing fails.
     * 
     */
    public JSONObject convertJsontoJson2(JSONObject inputJson) {

        // inputJson must not be null. This call is outside the try, so a null throws instead of
        // giving an empty object.
        String inputJsonString = inputJson.toString();
        JSONObject outputJson = new JSONObject();
        try {
            outputJson = new JSONObject(inputJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputJson;
    }

    public DataObject getAttachmentConfigCache() throws Exception{
        return com.calvodex.servicedesk.security.SecurityUtil.getInstance().getAttachmentConfigCache();
    }

    /**
     * Returns false when the extension is blocked and true otherwise. Both arguments must not be
     * null.
     */
    public boolean validateFileExtension(String fileName, String blockedExtensions){
        // With no dot, lastIndexOf gives -1, so the whole name is the extension. Examples:
        // "a.tar.gz" gives "gz", "notes" gives "notes", "file." gives "".
        String extension = fileName.substring(fileName.lastIndexOf('.')+1,fileName.length());
        // Entries are not trimmed. "exe, bat" gives " bat", which never matches "bat". An empty
        // list gives [""], which blocks names ending in a dot.
        String[] blocked_extn = blockedExtensions.split(",");
        for (String ext:blocked_extn){
            if (ext.equalsIgnoreCase(extension)){
                return false;
            }
        }
        return true;
    }

    

    /**
     * Returns the login name linked to the password id. Returns null when there is no such login
     * or when any exception is thrown. If several logins match, only the first row is read.
     */
    public String getLogiNameFromPasswordId(long password_id) 
    {
       SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPassword"));
       query.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, 1));
       query.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
       query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
       query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
       query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
       Criteria criteria = new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), password_id, 0);
       query.setCriteria(criteria);
       DataObject loginDO;
       try {
           loginDO = DataAccessUtil.getInstance().get(query);
           if(!(loginDO.containsTable("AaaLogin")))
           {
               return null;
           }
           Row loginRow = (Row)loginDO.getFirstRow("AaaLogin");
           return (String)loginRow.get("NAME");
       } catch (Exception ex) {
           ex.printStackTrace();
           return null;
       }
    }
    
    /**
     * Exact match on the login name, first row's USER_ID only. Returns null when none matches.
     * Query failures propagate, unlike getLogiNameFromPasswordId.
     */
    public Long getUserIdFromLoginName(String loginName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if(dObj.containsTable("AaaLogin"))
        {
            return (Long)dObj.getFirstRow("AaaLogin").get("USER_ID");
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns the module's color setting, a technician's personalized copy of it, or null. Errors
     * are printed and swallowed.
     */
    public JSONObject getColorSettingsObj(String module) throws Exception{
        JSONObject color_settings_obj = null;
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("color_setting", null, EntityOperation.GET, null, null, module, null, true, true, false, getUserId(), false, null, false);
            apiRequest.requestPolicy.skipAuthorization = true;
            JSONObject entityObj = apiRequest.result.getResultJSON(EntityOperation.GET);
            Boolean is_tech_specific_color_settings_allowed = false;
            if (entityObj.has("color_setting")){
                // Assigned before the is_enabled check. If getBoolean throws because a key is
                // missing, the catch still returns this module setting.
                color_settings_obj = entityObj.getJSONObject("color_setting");
                if(color_settings_obj.getBoolean("is_enabled") && color_settings_obj.has("color_json")){
                    is_tech_specific_color_settings_allowed = color_settings_obj.getBoolean("tech_personalized");
                }
            }
            // Personalization is read only when the setting is enabled, has color_json and allows
            // technician personalization.
            if(is_tech_specific_color_settings_allowed){
                // The key is per module. For example, "request" gives
                // "Color_myPersonalize_request".
                JSONObject myColor_cust = new JSONObject().put("key", "Color_myPersonalize_"+module).put("is_portalspecific", true);
                APIRequest myColor_custAPI = SDPAPIUtil.invokeAPICall("personalization", null, EntityOperation.GET, myColor_cust, null, null, null, false, false, false, getUserId(), false,null, false);
                JSONObject myColor_cust_entityObj = myColor_custAPI.er.getResultJSON(EntityOperation.GET);
                if(myColor_cust_entityObj.has("personalization")){
                    JSONObject mypersonalizedata = myColor_cust_entityObj.getJSONObject("personalization");
                    Object dataObj = (Object)mypersonalizedata.get("data");
                    if(dataObj instanceof String){
                        String mypersonalize = mypersonalizedata.getString("data");
                        // The string "false" in the personalization data means no personal colors,
                        // so the module setting is kept. Any other string must parse as JSON, or
                        // the catch returns the module setting.
                        if(!mypersonalize.equals("false")) {
                            color_settings_obj = new JSONObject(mypersonalize);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return color_settings_obj;
    }
    
    /**
     * Keeps only String values whose key contains "color". For example,
     * {"background_color":"x","values":[...]} gives {"background_color":"x"}.
     */
    private JSONObject getColorObj(JSONObject settingValObj) {
        Iterator<String> keys = settingValObj.keys();
        JSONObject returnColorObj = new JSONObject();
        while(keys.hasNext()){
            String key = keys.next();
            if(key.contains("color") && settingValObj.get(key) instanceof String) {
                returnColorObj.put(key, settingValObj.getString(key));
            }
        }
       return returnColorObj;
    }
    
    public JSONObject getTableColorSettingsObj(String module) throws Exception {
        JSONObject table_color_settings_obj = null;
        try {
            JSONObject moduleColorObj = getColorSettingsObj(module);
            if(moduleColorObj != null && moduleColorObj.has("color_json")){
                table_color_settings_obj = new JSONObject();
                // color_json is stored as a string holding JSON, so it is parsed separately.
                JSONObject color_json = new JSONObject(moduleColorObj.getString("color_json"));
                String colorSettingsId = moduleColorObj.getString("id");
                table_color_settings_obj.put("id", colorSettingsId);
                boolean is_enabled = moduleColorObj.getBoolean("is_enabled");
                table_color_settings_obj.put("is_enabled", is_enabled);
                boolean tech_personalized = moduleColorObj.getBoolean("tech_personalized");
                table_color_settings_obj.put("tech_personalized", tech_personalized);
                boolean is_fields = false;
                // Mappings and defaults are read only when the setting is enabled. Otherwise the
                // result carries just id, the flags, and is_fields=false.
                if(is_enabled && color_json.has("other_settings")) {
                    JSONArray other_settings = color_json.getJSONArray("other_settings");
                    int other_settings_len = other_settings.length();
                    String fieldmap = "all_columns";
                    // An empty other_settings array maps to "all_columns" and leaves is_fields
                    // false.
                    if(other_settings_len != 0){
                        fieldmap = other_settings.getJSONObject(0).getString("field");
                        is_fields = true;
                    }  
                    table_color_settings_obj.put("mapped_column", fieldmap);
                    for (int i = 0; i < other_settings_len; i++) {
                        JSONObject object4 = other_settings.getJSONObject(i);
                        JSONArray colorValues = object4.getJSONArray("values");
                        int colorValues_len = colorValues.length();
                        // Every value id gets its own key. Id 5 becomes "mapping_5" with that
                        // entry's color keys. A later entry with the same id overwrites an earlier
                        // one.
                        for (int j = 0; j < colorValues_len; j++){
                            table_color_settings_obj.put("mapping_"+colorValues.getJSONObject(j).get("id").toString(), getColorObj(object4));
                        }
                    }
                    if(color_json.has("default_settings")) {
                        JSONObject defaultSettingsObj = (JSONObject)color_json.getJSONObject("default_settings");
                        if(defaultSettingsObj.has("background_color")){
                            table_color_settings_obj.put("background_color", defaultSettingsObj.getString("background_color"));
                        }
                        if(defaultSettingsObj.has("default_background")){
                           table_color_settings_obj.put("default_background", defaultSettingsObj.getString("default_background"));
                        }
                        if(defaultSettingsObj.has("columns")){
                            table_color_settings_obj.put("columns", defaultSettingsObj.getJSONArray("columns"));
                        }
                    }       
                }
                table_color_settings_obj.put("is_fields", is_fields);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return table_color_settings_obj;
    }
    
    /**
     * Maps a color-setting field name to a table column. An unknown module gets only the
     * all_columns entry. Release has no change_type entry.
     */
    public JSONObject getModulecolorObjTransformer(String module) {
        JSONObject colorObjTransformer = new JSONObject();
        colorObjTransformer.put("all_columns", "ALL_COLUMNS");
        if("request".equals(module)) {
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("status", "STATUSID");
            colorObjTransformer.put("group", "QUEUEID");
            colorObjTransformer.put("category", "CATEGORYID");
        }else if("change".equals(module)) {
            colorObjTransformer.put("change_type", "CHANGETYPEID");
            colorObjTransformer.put("risk", "RISKID");
            colorObjTransformer.put("emergency", "ISEMERGENCY");
            colorObjTransformer.put("stage", "WFSTAGEID");
            colorObjTransformer.put("category", "CATEGORYID");
            colorObjTransformer.put("impact", "IMPACTID");
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("urgency", "URGENCYID");
        }else if("release".equals(module)) {
            colorObjTransformer.put("risk", "RISKID");
            colorObjTransformer.put("emergency", "ISEMERGENCY");
            colorObjTransformer.put("stage", "WFSTAGEID");
            colorObjTransformer.put("category", "CATEGORYID");
            colorObjTransformer.put("impact", "IMPACTID");
            colorObjTransformer.put("priority", "PRIORITYID");
            colorObjTransformer.put("urgency", "URGENCYID");
        }
        return colorObjTransformer;
    }
    
    /**
     * Maps list column names to API field names. An unknown module gets an empty object.
     */
    public JSONObject getModulecolorColumnTransformer(String module) {
        JSONObject colorColumnTransformer = new JSONObject();
        if("request".equals(module)) {
            colorColumnTransformer.put("CheckBox", "checkbox");
            colorColumnTransformer.put("WOID", "id");
            colorColumnTransformer.put("Title", "subject");
            colorColumnTransformer.put("Owner", "technician");
            colorColumnTransformer.put("DueBy", "due_by_time");
            colorColumnTransformer.put("Status", "status");
            colorColumnTransformer.put("CreatedDate", "created_time");
            colorColumnTransformer.put("Site", "site");
            colorColumnTransformer.put("Priority", "priority");
            colorColumnTransformer.put("Group", "group");
            colorColumnTransformer.put("Category", "category");
            colorColumnTransformer.put("Level", "level");
            colorColumnTransformer.put("CompletedTime", "completed_time");
            colorColumnTransformer.put("Mode", "mode");
            colorColumnTransformer.put("Created By", "created_by");
            colorColumnTransformer.put("Urgency", "urgency");
            colorColumnTransformer.put("Impact", "impact");
            colorColumnTransformer.put("RequestType", "request_type");
            colorColumnTransformer.put("Sub Category", "subcategory");
            colorColumnTransformer.put("Item", "item");
            colorColumnTransformer.put("Department", "department");
            colorColumnTransformer.put("TemplateName", "template");
            colorColumnTransformer.put("Service", "service_category");
        }else if("change".equals(module)) {
            colorColumnTransformer.put("TITLE", "title");
            colorColumnTransformer.put("TECHNICIAN", "change_owner");
            colorColumnTransformer.put("CATEGORY", "category");
            colorColumnTransformer.put("PRIORITY", "priority");
            colorColumnTransformer.put("CHANGETYPE", "change_type");
            colorColumnTransformer.put("STAGENAME", "stage");
            colorColumnTransformer.put("STATUSNAME", "status");
            colorColumnTransformer.put("SCHEDULEDENDTIME", "scheduled_end_time");
            colorColumnTransformer.put("COMPLETEDTIME", "completed_time");
            colorColumnTransformer.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
            colorColumnTransformer.put("CREATEDTIME", "created_time");
            colorColumnTransformer.put("IMPACT", "impact");
            colorColumnTransformer.put("ITEM", "item");
            colorColumnTransformer.put("SUBCATEGORY", "subcategory");
            colorColumnTransformer.put("RISKNAME", "risk");
            colorColumnTransformer.put("CHANGEMANAGER", "change_manager");
            colorColumnTransformer.put("INITIATOR", "change_requester");
            colorColumnTransformer.put("QUEUENAME", "group");
            colorColumnTransformer.put("CHANGEID", "id");
            colorColumnTransformer.put("WORKFLOW", "workflow");
            colorColumnTransformer.put("TEMPLATENAME", "template");
            colorColumnTransformer.put("ISEMERGENCY", "emergency");
        }else if("release".equals(module)) {
            colorColumnTransformer.put("TITLE", "title");
            colorColumnTransformer.put("TECHNICIAN", "release_owner");
            colorColumnTransformer.put("CATEGORY", "category");
            colorColumnTransformer.put("PRIORITY", "priority");
            colorColumnTransformer.put("RELEASETYPE", "release_type");
            colorColumnTransformer.put("STAGENAME", "stage");
            colorColumnTransformer.put("STATUSNAME", "status");
            colorColumnTransformer.put("SCHEDULEDENDTIME", "scheduled_end_time");
            colorColumnTransformer.put("COMPLETEDTIME", "completed_time");
            colorColumnTransformer.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
            colorColumnTransformer.put("CREATEDTIME", "created_time");
            colorColumnTransformer.put("IMPACT", "impact");
            colorColumnTransformer.put("ITEM", "item");
            colorColumnTransformer.put("SUBCATEGORY", "subcategory");
            colorColumnTransformer.put("RISKNAME", "risk");
            colorColumnTransformer.put("RELEASEMANAGER", "release_manager");
            colorColumnTransformer.put("QUEUENAME", "group");
            colorColumnTransformer.put("RELEASEID", "id");
            colorColumnTransformer.put("WORKFLOW", "workflow");
            colorColumnTransformer.put("TEMPLATENAME", "template");
            colorColumnTransformer.put("ISEMERGENCY", "emergency");
        }
        return colorColumnTransformer;
    }

}
