package com.adventnet.servicedesk.utils;
import com.adventnet.client.components.table.web.ColumnTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.RecentItems;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    /**
     * ConcurrentHashMap lets deleteRecentItems iterate while other threads add or remove users.
     */
    private static Map<Long, RecentItems> userRecentItems = new ConcurrentHashMap<>();
    
    /**
     * Keyed by helpdesk, and filled lazily by loadUDFDynamicTableList.
     */
    private static HashMap<Long,HashMap> udfDynamicTableDetails;
    
    /**
     * Keyed by helpdesk, and filled lazily by loadEntityList.
     */
    private static HashMap<Long,HashMap> dynamicEntityDetails;

    public boolean validateEmailID(String searchText) {
        String ePattern = "^[a-zA-Z0-9.\"!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(searchText);
        return m.matches();
    }

    /**
     * Fills displayList (visible columns) and hideList (hidden columns) with {alias, header}
     * pairs, ordered by column index. Columns whose transformer cannot render them are left out.
     * Any failure is rethrown as RuntimeException.
     */
    public void setColumnsListForView(String viewName, long accountId, ArrayList displayList, ArrayList hideList, HttpServletRequest request) {
        try {
            TableViewModel model = null;
            ViewContext viewCtx = ViewContext.getViewContext(viewName, viewName, request);
            request.getSession();
            if (model == null) {
                model = (TableViewModel) viewCtx.getViewModel();
            } else {
                model.getTableTransformerContext().setRequest(request);
            }
            DataObject viewConfigDO = viewCtx.getModel().getViewConfiguration();
            Long columnConfigName = (Long) viewConfigDO.getFirstValue("ACTableViewConfig", 4);
            DataObject configDO = TableViewModel.getColumnConfigDO(columnConfigName, viewConfigDO);
            TableTransformerContext context = model.getTableTransformerContext();
            TableViewModel.updateTableWithColumns(viewConfigDO);
            Iterator rows = viewConfigDO.getRows("ACTableColumns");
            ArrayList tableNames = new ArrayList();
            tableNames.add("ACColumnConfiguration");
            tableNames.add("ACRendererConfiguration");
            Row criteriaRow = new Row("ACColumnConfiguration");
            criteriaRow.set(1, columnConfigName);
            TreeMap viewList = new TreeMap();
            HashMap indexDisplayMap = new HashMap();
            while (rows.hasNext()) {
                Row columnRow = (Row) rows.next();
                Integer columnIndex = (Integer) columnRow.get(2);
                String columnAlias = (String) columnRow.get(3);
                String displayName = (String) columnRow.get(4);
                // criteriaRow is reused, and the alias is swapped in each time to select this
                // column's configuration.
                criteriaRow.set(3, columnRow.get(3));
                DataObject ccDO = configDO.getDataObject(tableNames, criteriaRow);
                String transformerName = (String) ccDO.getFirstValue("ACColumnConfiguration", 7);
                ColumnTransformer transformer = (ColumnTransformer) WebClientUtil.createInstance(transformerName);
                context.setColumnConfiguration(ccDO);
                context.setDisplayName(displayName);
                context.setColumnIndex(new Integer(-1));
                if (transformer.canRenderColumn(context)) {
                    // The header is read back from the context after rendering, so a transformer
                    // can change the display name.
                    transformer.renderHeader(context);
                    // TreeMap orders by index, and a repeated index keeps only the last column.
                    viewList.put(columnIndex, columnRow);
                    indexDisplayMap.put(columnIndex, context.getDisplayName());
                }
            }
            Iterator iterator = viewList.keySet().iterator();
            while (iterator.hasNext()) {
                Integer integer = (Integer) iterator.next();
                Row row = (Row) viewList.get(integer);
                Boolean visible = (Boolean) row.get(5);
                String alias = (String) row.get(3);
                String displayName = (String) row.get(4);
                String[] values = new String[2];
                values[0] = alias;
                values[1] = ((String) indexDisplayMap.get(integer));
                // Column 5 must be non-null, because unboxing a null Boolean throws.
                if (visible) {
                    displayList.add(values);
                } else {
                    hideList.add(values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the keys "<module>_<id>" from every user's recent items, for example "Request_42". A
     * failure is printed and swallowed, which can leave a removal partly done.
     */
    public void deleteRecentItems(String moduleName,Long [] detailsIds) {
        try {
   
            Iterator itr = (Iterator)userRecentItems.entrySet().iterator();
        
            while(itr.hasNext())
            {
                Map.Entry pairs = (Map.Entry)itr.next();
                RecentItems ri = (RecentItems)pairs.getValue();
                for(int id=0;id<detailsIds.length;id++)
                    ri.getRIMap().remove(moduleName+"_"+detailsIds[id]);
            }
        
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public List<String> getAllInactiveSessionIDs() throws Exception{
        return MDHUsers.getInstance().getAllInactiveSessionIDs();
    }
    
    /**
     * Matches emails case-sensitively.
     */
    public HashMap getUserIDforEmailIDList(Set userList) throws Exception {
        return getUserIDforEmailIDList(userList, true);
    }
    
    /**
     * Returns userID mapped to email for ACTIVE SDUser rows only, or null rather than an empty map
     * when nothing matches. In the case-insensitive form only the column is lowered, so the emails
     * passed in must already be lower case.
     */
    public HashMap getUserIDforEmailIDList(Set userList, boolean isCaseSensitive) throws Exception {
        HashMap userIDEmailMap = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        Criteria criteria = null;
        if (isCaseSensitive) {
            criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), userList.toArray(), 8);

        } else {
            Column lowerCaseColumn = Column.createFunction("lower", new Object[]{Column.getColumn("AaaContactInfo", "EMAILID")});
            lowerCaseColumn.setDataType("CHAR");
            criteria = new Criteria(lowerCaseColumn, userList.toArray(), 8);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 2));

        sql.setCriteria(criteria);

        Join join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        Join join2 = new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
        Join join3 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);

        sql.addJoin(join1);
        sql.addJoin(join2);
        sql.addJoin(join3);
        DataObject zrSDPUsers = ResourcesUtil.getInstance().get(sql);
        ResourcesUtil.getInstance().constructDataObject();
        if (!zrSDPUsers.isEmpty()) {
            userIDEmailMap = new HashMap();
            Iterator iter = zrSDPUsers.getRows("AaaContactInfo");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Row srcRow = new Row("ZRSharedUsers");//NO I18N
                Long contactID = (Long) row.get("CONTACTINFO_ID");
                String emailID = (String) row.get("EMAILID");
                Criteria criteria1 = new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactID, 0);
                // A user reached through several contact rows keeps only the last email.
                Long userID = (Long) zrSDPUsers.getRow("AaaUserContactInfo", criteria1).get("USER_ID");
                userIDEmailMap.put(userID, emailID);
            }
        }
        return userIDEmailMap;
    }
    
    /**
     * Replaces backslash and slash with "-" and a double quote with "'", so a/b\"c becomes a-b-'c.
     * A null name is logged and returned as null.
     */
    String repalcedNotSupportedChars(String name) throws Exception {
        boolean isMatched = Boolean.TRUE;
        try
        {
            name = name.replace("\\", "-");
            name = name.replace("/", "-");
            name = name.replace("\"", "'");
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
            logger.log(Level.INFO, " Exception in replacing '' or '/' char in service category name");
        }
        return name;
    }
    
    /**
     * An exact key wins. Otherwise the first registered name that is a prefix is returned, and
     * HashMap order decides which one when several match. A name with no match is returned
     * unchanged.
     */
    public String getTableNameInLoadUDFDynamicModulesList(String tableName) throws Exception {

        if (loadUDFDynamicTableList().containsKey(tableName)) {
            return tableName;
        } else {
            Iterator tableNameItr = loadUDFDynamicTableList().keySet().iterator();
            while (tableNameItr.hasNext()) {
                String tabName = (String) tableNameItr.next();
                if (tableName.startsWith(tabName)) {
                    return tabName;
                }
            }
        }
        return tableName;
    }
    
    /**
     * Reads rootDir/zreports/<helpdesk>/sdp/DynamicModuleList.xml and returns null when the file
     * does not exist.
     */
    private Document getDocumentObjectForDynamicFiles() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External entities are never resolved while reading the module list
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        docFactory.setIgnoringElementContentWhitespace(true);
        // Entities with a public id resolve to an empty XML declaration. A null return leaves
        // other entities to the parser's default handling.
        docBuilder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                try {
                    return publicId == null ? null : new InputSource(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?>").getBytes()));//No I18N

                } catch (Exception ex) {
                    return null;
                }
            }
        });

        String dynamicModuleFileName = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";//NO I18N
        return new File(dynamicModuleFileName).exists() ? docBuilder.parse((new FileInputStream(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml"))) : null;//No I18N
    }
      
    /**
     * Builds the UDF_table map for the current helpdesk from DynamicModuleList.xml. The map is
     * stored only when the file exists, so a missing file is checked again on every call. Every
     * attribute read without a null check must be present, or the lookup throws
     * NullPointerException. Only module_last_name, parentTable and parentMainModule are optional.
     */
    public HashMap loadUDFDynamicTableList() throws Exception {
        logger.log(Level.INFO,"inside loading dynamic table list");
        HashMap dynamicTables = udfDynamicTableDetails.get(MDHThreadLocal.getHelpdesk());
        if (dynamicTables == null) {
            dynamicTables = new HashMap();
            Document docTable = getDocumentObjectForDynamicFiles();
            if(docTable != null)
            {
                NodeList table = docTable.getElementsByTagName("UDF_table");

                for (int i = 0; i < table.getLength(); i++) {
                    String tableName = (String) table.item(i).getAttributes().getNamedItem("name").getNodeValue();
                    HashMap details = new HashMap();
                    String first_name = (String) table.item(i).getAttributes().getNamedItem("module_first_name").getNodeValue();
                    if (table.item(i).getAttributes().getNamedItem("module_last_name") != null) {
                        String pkColumn = (String) table.item(i).getAttributes().getNamedItem("module_last_name").getNodeValue();
                        details.put("last_name", pkColumn);
                    }

                    if (table.item(i).getAttributes().getNamedItem("parentTable") != null) {
                        String pkColumn = (String) table.item(i).getAttributes().getNamedItem("parentTable").getNodeValue();
                        details.put("parentTable", pkColumn);
                    }
                    String pkColumn = (String) table.item(i).getAttributes().getNamedItem("pkColumn").getNodeValue();
                    String parentModule = (String) table.item(i).getAttributes().getNamedItem("parentModule").getNodeValue();
                    String regularsynccriteria = (String) table.item(i).getAttributes().getNamedItem("regularsynccriteria").getNodeValue();
                    String fullSyncCriteria = (String) table.item(i).getAttributes().getNamedItem("fullSyncCriteria").getNodeValue();
                    String description = (String) table.item(i).getAttributes().getNamedItem("description").getNodeValue();
                    String createdTime = (String) table.item(i).getAttributes().getNamedItem("createdTime").getNodeValue();
                    if (table.item(i).getAttributes().getNamedItem("parentMainModule") != null) {
                        details.put("parentMainModule", table.item(i).getAttributes().getNamedItem("parentMainModule").getNodeValue());
                    }
                    details.put("first_name", first_name);
                    details.put("pkColumn", pkColumn);
                    details.put("parentModule", parentModule);
                    // The key is spelled regularSyncCriteria, unlike the lowercase attribute it is
                    // read from.
                    details.put("regularSyncCriteria", regularsynccriteria);
                    details.put("description", description);
                    details.put("createdTime", createdTime);
                    details.put("fullSyncCriteria", fullSyncCriteria);
                    details.put("concatQuery", table.item(i).getAttributes().getNamedItem("concatQuery").getNodeValue());
                    details.put("column_name", table.item(i).getAttributes().getNamedItem("column_name").getNodeValue());
                    details.put("table_name", table.item(i).getAttributes().getNamedItem("table_name").getNodeValue());
                    details.put("isMultiSelectTable", table.item(i).getAttributes().getNamedItem("isMultiSelectTable").getNodeValue());
                    // Entries are keyed by the name after MDHSettings renames it, so lookups must
                    // use that form. When two entries end up with the same name, the later one
                    // wins.
                    tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
                    dynamicTables.put(tableName, details);
                    logger.log(Level.INFO, "Table Name " + tableName + " details " + details);
                }
                udfDynamicTableDetails.put(MDHThreadLocal.getHelpdesk(), dynamicTables);
            }
        }
        // Returns the cached map itself, so changes a caller makes are seen by later calls for the
        // same helpdesk.
        return dynamicTables == null ? new HashMap() : dynamicTables;
    }
    
    /**
     * Changes only the cached map returned by loadEntityList. The XML file is left as it is.
     */
    public void removeEntityDetail(String entityName) throws Exception
    {
        loadEntityList().remove(entityName);
    }
    
    /**
     * Unlike the UDF list, this stores the map even when the file is missing. After that, the file
     * is not read again for that helpdesk.
     */
    public HashMap loadEntityList() throws Exception{
        logger.log(Level.INFO,"inside loading dynamic table list");
        HashMap dynamicTables = dynamicEntityDetails.get(MDHThreadLocal.getHelpdesk());
        if (dynamicTables == null) {
            dynamicTables = new HashMap();
            Document docTable = getDocumentObjectForDynamicFiles();
            if (docTable != null) {
                NodeList table = docTable.getElementsByTagName("entity");
                
                for(int i=0; i<table.getLength(); i++)
                {
                    String entityName = (String) table.item(i).getAttributes().getNamedItem("name").getNodeValue();
                    HashMap details = new HashMap();
                    details.put("table_name", table.item(i).getAttributes().getNamedItem("table_name").getNodeValue());
                    details.put("column_name", table.item(i).getAttributes().getNamedItem("column_name").getNodeValue());
                    dynamicTables.put(entityName,details);
                    logger.log(Level.INFO,"Table Name "+entityName+" details "+details);
                }
            }
            dynamicEntityDetails.put(MDHThreadLocal.getHelpdesk(), dynamicTables);
        }
        return dynamicTables == null ? new HashMap() : dynamicTables;
    }
    
    /**
     * Works only because loadEntityList returns the cached instance. The entry is kept in memory
     * and not written to the file.
     */
    public void addEntityDetail(String entityName, String columnName, String tableName) throws Exception
    {
        Map entityDetail = new HashMap();
        entityDetail.put("table_name", tableName);
        entityDetail.put("column_name", columnName);
        loadEntityList().put(entityName, entityDetail);
    }
    
    /**
     * Resolves a table name to its module name. An exact key gives its first_name. Otherwise each
     * registered name that is a prefix of tableName adds the rest of the name as a number. For
     * example, with helpdesk 7 and tableName "Request_Additional_Fields_3_7", the first "_7" is
     * removed, tableNo is "3", and the result is first_name + "3". The loop does not stop at a
     * match, so a later matching prefix overwrites moduleName and sees the already stripped
     * tableName.
     */
    public String getZRModuleName(String tableName) throws Exception {
        String moduleName = null;
        if (loadUDFDynamicTableList().get(tableName) != null) {
            HashMap details = (HashMap) loadUDFDynamicTableList().get(tableName);
            moduleName = (String) details.get("first_name");
        } else {
            Iterator tableNameItr = loadUDFDynamicTableList().keySet().iterator();
            while (tableNameItr.hasNext()) {
                String tabName = (String) tableNameItr.next();
                if(tableName.startsWith(tabName)){
                    // The helpdesk suffix must be removed before tableNo is taken. Otherwise the
                    // suffix would become part of the number.
                    if(MDHThreadLocal.getHelpdesk() != 1){
                        tableName = RegExUtils.replaceFirst(tableName, "_"+MDHThreadLocal.getHelpdesk(), "");
                    }
                    
                    HashMap details = (HashMap) loadUDFDynamicTableList().get(tabName);
                    moduleName = (String) details.get("first_name");
                    // StringUtils.replace removes every occurrence of tabName, not only the
                    // leading one.
                    String tableNo = StringUtils.replace(tableName, tabName, "");
                    moduleName = moduleName + tableNo ;
                    // Request_Additional_Fields_ allows numbers 0 to 9, and the multi and heavy
                    // tables allow 0 to 4; a higher number gives null. A suffix that is not
                    // numeric throws NumberFormatException here.
                    if(tabName.equals("Request_Additional_Fields_")){
                        if(Integer.parseInt(tableNo) >= 10){
                            return null;
                        }
                    }else if(tabName.equals("Request_Multi_Fields_") || tabName.equals("Request_Heavy_Fields_")){
                        if(Integer.parseInt(tableNo) >= 5){
                            return null;
                        }
                    }
                }
            }
        }
        return moduleName;
    }

    // Checks whether the logged-in user is a requester.
    public boolean isLoggedInUserRequester() throws Exception {
        return getUserType().equals("Requester");
    }

    /**
     * The bridge is loaded by reflection on each call, and any failure returns "".
     */
    public String getLogoURL(HttpServletRequest request) {
        String logo = "";
        try {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            logo = sdpBridge.getLogoURL(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logo;
    }
    /**
     * Boolean.valueOf gives true only for "true" in any case. Null or any other value gives false.
     */
    public Boolean isOnholdScheduleMandatory() throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_HOLD_SCHEDULE","ONHOLDSCHEDULER"));
    }
    
    /**
     * True only when ../conf/ServerInfo.properties exists relative to user.dir.
     */
    public boolean isAwsInstance() {
        try {
            String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ServerInfo.properties"; //No I18N
            logger.log(Level.INFO, "serverInfoFilePath is calling {0}", serverInfoFilePath);
            File file = new File(serverInfoFilePath);
            return file.exists();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception is getting while checking the file {0}", e);
            return Boolean.FALSE;
        }
    }
    
    /**
     * Requires both ServerInfo.properties and AWS_PAYG.txt.
     */
    public boolean isAwsPAYGInstance() {
        if(isAwsInstance()){
        try {
            String awsPaygFile = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "AWS_PAYG.txt";
            File file = new File(awsPaygFile);
            return file.exists();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while checking the file for AWS Pay-as-you-go {0}", ex);
            return false;
        }
       }
       return false;
    }
    
    /**
     * Compares against bare extension names, ignoring case. A full MIME type such as "image/png",
     * or null, gives false.
     */
    public Boolean isValidImageType(String contentType){
        String[] validFormats = {"jpeg","jpg","png","bmp","gif"};
        Boolean isValidFile = false;
        for(String format : validFormats){
            if(format.equalsIgnoreCase(contentType)){
                isValidFile = true;
                break;
            }
        }
        return isValidFile;
    }
    
    /**
     * Builds a LinkedHashMap in the order of the vectors, keyed by apiName + "_" + column alias
     * id. For example, api name "txt" with alias id 12 gives "txt_12". Vector slots 4 and 8 are
     * not read. An empty result is returned without being cached.
     */
    public Map getUserDefinedFieldsAsMap(String tableName) throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        Map udfMap = (Map) CacheUtil.getFromCache("UDF_MAP", tableName, tableNames, Boolean.TRUE);
        if (udfMap == null) {
            Vector udfVec = getUserDefinedFields(tableName);
            if(udfVec.size() == 0){
                return new HashMap();
            }
            Vector typeVec = (Vector) udfVec.get(0);
            Vector aliasVec = (Vector) udfVec.get(1);
            Vector titleVec = (Vector) udfVec.get(2);
            Vector columnVec = (Vector) udfVec.get(3);
            Vector fieldTypeVec = (Vector) udfVec.get(5);
            Vector defaultValueVec = (Vector) udfVec.get(6);
            Map colNameVsPickListValues = (Map) udfVec.get(7);
            Vector colAliasIdVec = (Vector) udfVec.get(9);
            Vector fixedLengthVec = (Vector) udfVec.get(10);
            Vector onlyNumericVec = (Vector) udfVec.get(11);
            udfMap = new LinkedHashMap();
            // The alias id vector sets the count, so every other vector read here must be at least
            // as long.
            int size = colAliasIdVec.size();

            for (int i = 0; i < size; i++) {
                String columnName = (String) columnVec.get(i);
                CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType((String)fieldTypeVec.get(i));
                HashMap valueMap = new HashMap();
                valueMap.put("column_name", columnName);
                valueMap.put("admin_label", typeVec.get(i));
                valueMap.put("alias", aliasVec.get(i));
                valueMap.put("description", titleVec.get(i));
                valueMap.put("field_type", fieldTypeVec.get(i));
                valueMap.put("default_value", defaultValueVec.get(i));
                valueMap.put("columnaliasid", colAliasIdVec.get(i));
                valueMap.put("picklist_values", colNameVsPickListValues.get(columnName));
                valueMap.put("udf_name", fieldType.getApiName()+"_"+colAliasIdVec.get(i));
                valueMap.put("fixed_length", fixedLengthVec.get(i));
                valueMap.put("only_numeric", onlyNumericVec.get(i));
                udfMap.put( fieldType.getApiName()+"_"+colAliasIdVec.get(i), valueMap);
            }
            CacheUtil.addToCache("UDF_MAP", tableName, udfMap, tableNames);
        }
         
        return udfMap;
    }
    
    /**
     * Re-keys the UDF map by column name, and a repeated column name keeps the last entry. A null
     * or empty tableName gives an empty map.
     */
    public Map getUserDefinedFieldsAsRevMap(String tableName) throws Exception {
        Map revUdfMap = new HashMap();
        if (tableName != null && !"".equals(tableName)) {
            Map udfMap = getUserDefinedFieldsAsMap(tableName);
            Iterator iter = udfMap.keySet().iterator();
            while (iter.hasNext()) {
                String udfName = "" + iter.next();
                HashMap valueMap = (HashMap) udfMap.get(udfName);
                revUdfMap.put(valueMap.get("column_name"), valueMap);
            }
        }
        return revUdfMap;
    }
    
     /**
      * When the lookup throws, the site is treated as active.
      */
     public boolean isActiveSite(Long siteId) {
        boolean isActiveSite = true;
        try {
            isActiveSite = getAllSite(true).containsKey(siteId);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while checking Given site id is Active or inactive site : {0} ........{1}", new Object[]{siteId,ex});
        }
        return isActiveSite;
    }
}
