package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class ReportUtil{
static String ID = "id";

/**
 * Registers or updates a report column for each non-encrypted UDF that is published or suspended.
 * It then removes report columns whose field has disappeared.
 */
public void updateAdditionalFields() throws Exception {
    HashMap hMap = new HashMap();
    hMap.put("orguserid", CustomModuleUtil.getEntityID("orguser"));
    hMap.put("userid", CustomModuleUtil.getEntityID("user"));
    hMap.put("technicianid", CustomModuleUtil.getEntityID("technician"));
    // The account entity applies only in MSP/SCP mode; HELPDESKID is selected only in the same
    // mode.
    if(ServiceDeskUtil.isMSPOrSCP()) {
        hMap.put("accountid",CustomModuleUtil.getEntityID("account"));
    }
    SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID", ID));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
    selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
    if (ServiceDeskUtil.isMSPOrSCP()) {
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
    }
    Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
    criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
    criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"),new Long[]{Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")),Long.valueOf(AdditionalFieldUtil.getFieldStatusId("suspended"))}, 8));
    // Attachment and Html fields are matched on FIELD_TYPE together with the UDF and status rules
    // above.
    criteria = criteria.and(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[]{"Attachment","Html"}, 9);
    selectQuery.setCriteria(criteria);
    MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
    LinkedHashMap<Long, RowMap<String, Object>> dynamicColumnDetails = SDQueryExecutor.execQuery(selectQuery,HashDSTransformer.getTransformer(),true);
    LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = SDQueryExecutor.execQuery(ReportDataUtil.getInstance().getQuery("ReportColumnDetails"),HashDSTransformer.getTransformer(),false);

    // Highest ORDERID per report module, grouped by MODULE_ID, passed so that new columns can be
    // ordered after existing ones.
    SelectQueryImpl reportColumnDetailsQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
    Join reportSubModuleJoin = new Join("ReportColumnDetails","ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"},1);
    reportColumnDetailsQuery.addJoin(reportSubModuleJoin);
    Column maxOrderId = Column.getColumn("ReportColumnDetails","ORDERID").maximum();
    maxOrderId.setColumnAlias("MAX_ORDER_ID");
    reportColumnDetailsQuery.addSelectColumn(maxOrderId);
    reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportSubModules","MODULE_ID",ID));
    reportColumnDetailsQuery.addGroupByColumn(Column.getColumn("ReportSubModules","MODULE_ID"));
    LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetailsOrder = SDQueryExecutor.execQuery(reportColumnDetailsQuery,HashDSTransformer.getTransformer(),false);

    if(dynamicColumnDetails!=null && !dynamicColumnDetails.isEmpty()){
        for(Map.Entry<Long,RowMap<String,Object>> entry : dynamicColumnDetails.entrySet()){
            HashMap<String,Object> userRow = entry.getValue();
            ReportDataUtil.getInstance().addORUpdate(userRow,hMap,reportColumnDetails,reportColumnDetailsOrder);
        }
    }
    // Runs even when no alias rows were found, so report columns of deleted fields are still
    // pruned.
    updateRemovedAdditionalFields(dynamicColumnDetails);
}
/**
 * Deletes ReportColumnDetails rows whose column no longer has a ColumnAliases entry. It checks the
 * fixed UDF tables plus every table named in the given rows. A null map limits the check to the
 * fixed tables.
 */
private void updateRemovedAdditionalFields(LinkedHashMap<Long, RowMap<String, Object>> hashMap) throws Exception {
    ArrayList tables = new ArrayList();
    HashMap<String, Integer> udfFieldsInfoMap = new HashMap<>();
    udfFieldsInfoMap.put("Request_Additional_Fields", 10);
    udfFieldsInfoMap.put("Request_Multi_Fields", 5);
    udfFieldsInfoMap.put("Request_Heavy_Fields", 5);

    // Each base name expands to numbered tables from 1 to its count, each with an "Arc_" twin. The
    // counts 10, 5 and 5 give 20 numbered names and 40 entries. HashMap key order is irrelevant
    // here.
    List<String> udfTableKeys = new ArrayList<>(udfFieldsInfoMap.keySet());
    Iterator itr = udfTableKeys.iterator();
    while (itr.hasNext()) {
        String tableName = (String) itr.next();
        Integer maxTableCount = udfFieldsInfoMap.get(tableName);
        for (int i = 1; i <= maxTableCount; i++){
            String dynamicTableName = tableName +"_"+i;
            tables.add(MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
            tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_"+dynamicTableName));
        }
    }
    tables.add(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
    tables.add("UserAdditionalFields");
    tables.add("Resource_Fields");
    tables.add("Problem_Fields");
    tables.add("Change_Fields");
    tables.add("Workstation_Fields");
    tables.add("PurchaseOrder_Fields");
    tables.add("Contract_Fields");
    if(ServiceDeskUtil.isMSPOrSCP()) {
        tables.add("AccountAdditionalFields");
    }
    // Adds tables named by the current alias rows that are not already listed. TABLENAME must be
    // non-null in every row.
    if(hashMap!=null){
        Iterator<Map.Entry<Long,RowMap<String,Object>>> it = hashMap.entrySet().iterator();
        String tableName = null;
        while(it.hasNext()){
            Map.Entry<Long,RowMap<String,Object>> userRow = (Map.Entry<Long,RowMap<String,Object>>) it.next();
            tableName = userRow.getValue().get("TABLENAME").toString();
            if(!tables.contains(tableName)){
                tables.add(tableName);
            }
        }
    }
    int size = tables.size();
    DataObject dObject = null;
    if(size > 0){
        String tableName = null;
        for(int i = 0;i < size;i++){
            tableName = (String)tables.get(i);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
            sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
            sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_NAME"));
            Join join1 = new Join("ReportColumnDetails", "ReportSubModules",new String[] {"SUBMODULE_ID"}, new String[] { "SUBMODULE_ID" }, 2);
            sql.addJoin(join1);
            Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
            sql.setCriteria(cri);
            dObject = DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("ReportColumnDetails")){
                Iterator it = dObject.getRows("ReportColumnDetails");
                Row userRow = null;
                while(it.hasNext()){
                    userRow = (Row)it.next();
                    if(isColumnRemoved(tableName,(String)userRow.get("COLUMN_NAME"))){
                        DataAccess.delete(userRow);
                    }
                }
            }
        }
    }

}
/**
 * Answers true when ColumnAliases has no row for the table and column, compared
 * case-insensitively. An unknown table counts as removed, so every report column of that table is
 * treated as gone.
 */
private boolean isColumnRemoved(String tableName,String columnName) throws Exception {
    List<String> tableList = new ArrayList<>();
    tableList.add("ColumnAliases");
    String REPORTS_COLUMNALIASES_CACHE = "REPORTS_COLUMNALIASES_CACHE";
    HashMap<String, HashMap<String, Row>> columnAliases = (HashMap<String, HashMap<String, Row>>)CacheUtil.getFromCache(REPORTS_COLUMNALIASES_CACHE);
    // The lookup map is built from all ColumnAliases rows only on a cache miss, keyed by
    // lower-cased table and then column. Rows whose table or column is null are skipped.
    if(columnAliases == null){
        columnAliases = new HashMap<String, HashMap<String, Row>>();
        DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases", (Criteria)null);
        if(dataObject.size("ColumnAliases")>0) {
            Iterator iterator = dataObject.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                String table = (String)row.get("TABLENAME");
                String column = (String)row.get("COLUMNNAME");
                if(table != null && column != null) {
                    table = table.toLowerCase();
                    column = column.toLowerCase();
                    if(columnAliases.get(table) != null) {
                        columnAliases.get(table).put(column,row);
                    } else {
                        HashMap<String,Row> columnRow=new HashMap<String,Row>();
                        columnRow.put(column,row);
                        columnAliases.put(table,columnRow);
                    }
                }
            }
        }
        CacheUtil.addToCache(REPORTS_COLUMNALIASES_CACHE,columnAliases,tableList);
    }
    // Archive request tables share their column aliases with the live tables. StringUtils.replace
    // drops every "Arc_" in the name, not just the leading one.
    if (tableName.startsWith("Arc_Request_")) {
        tableName = StringUtils.replace(tableName, "Arc_", "");
    }

    if (columnAliases.get(tableName.toLowerCase()) != null) {
        return columnAliases.get(tableName.toLowerCase()).get(columnName.toLowerCase()) == null;
    }
    return true;
}
/**
 * Returns null when the field belongs to no report module, so callers must handle a missing
 * criteria.
 */
private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
    Criteria moduleCrit = null;
    ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
    if(!reportIds.isEmpty()){
        moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),reportIds.toArray(), 8);
    }
    return moduleCrit;
}
/**
 * Maps COLUMN_ID to DISPLAY_NAME in row order; a repeated COLUMN_ID keeps the last name.
 */
public HashMap getLongColumns(Long moduleId,Locale locale) throws Exception {
    DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
    HashMap cols = new LinkedHashMap();
    Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), 0);
    Iterator it = dObj.getRows("ReportColumnDetails", cri);
    Row row = null;
    while (it.hasNext()) {
        row = (Row) it.next();
        cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
    }
    return cols;
}

/**
 * Same shape as getLongColumns but for a different DATA_TYPE.
 */
public HashMap getDateColumns(Long moduleId,Locale locale) throws Exception {
    DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
    HashMap cols = new LinkedHashMap();
    Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), 0);
    Iterator it = dObj.getRows("ReportColumnDetails", cri);
    Row row = null;
    while (it.hasNext()) {
        row = (Row) it.next();
        cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
    }
    return cols;
}

/**
 * Keys are comma-joined date parts and "-1" means no format. The LinkedHashMap keeps this
 * insertion order for display.
 */
public HashMap getColumnDateFormats() throws Exception {
    HashMap formats = new LinkedHashMap();
    formats.put("-1","common.none");
    formats.put("Year","sdp.reports.customReport.year");
    formats.put("Month","sdp.reports.customReport.month");
    formats.put("Day","sdp.reports.customReport.day");
    formats.put("Week","sdp.reports.customReport.week");
    formats.put("Time","sdp.reports.customReport.time");
    formats.put("Year,Month","sdp.reports.customReport.yearmonth");
    formats.put("Year,Month,Week","reports.dateformat.yearmonthweek");
    formats.put("Year,Month,Day","sdp.reports.customReport.yearmonthday");
    return formats;
}
/**
 * Maps COLUMN_ID to DISPLAY_NAME for the listed data types, in row order.
 */
public HashMap getGroupingColumns(Long moduleId, Locale locale) throws Exception {
    DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale, "group");
    HashMap cols = new LinkedHashMap();
    Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(4), 0);
    cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(5), 0);
    cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), 0);
    cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(10), 0);
    cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), Long.valueOf(3), 0);
    cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), 0);

    /* Exclude multi select UDF fields in group by section */
    ArrayList subModuleIDs = getRequestUDFFieldsSubModuleIDs("multiselect", moduleId);
    Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIDs.toArray(), 9);
    cri = cri.and(excludeMultiUDFCriteria);

    Iterator it = dObj.getRows("ReportColumnDetails", cri);
    Row row = null;
    while (it.hasNext()) {
        row = (Row) it.next();
        cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
    }
    return cols;
}

public ArrayList getSubModulesIdArr(Long moduleId, String tableName) throws Exception {
    DataObject subModuleDO = null;
    // A null moduleId searches all report sub-modules instead of one module's.
    if(moduleId == null){
        subModuleDO = getReportSubModules();
    }else{
        subModuleDO = getSubModules(moduleId, null);
    }

    return getSubModulesIdArr(subModuleDO, tableName);
}

public ArrayList getSubModulesIdArr(DataObject subModuleDO, String tableName) throws Exception {
    ArrayList subModuleIdArr = new ArrayList();
    // The trailing "*" lets one base name such as "Request_Additional_Fields" also cover its
    // numbered tables "Request_Additional_Fields_1" and later ones.
    Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName + "*", 2);
    Iterator subModuleItr = subModuleDO.getRows("ReportSubModules", cri);
    Row subModuleRow = null;
    while(subModuleItr.hasNext()){
        subModuleRow = (Row)subModuleItr.next();
        subModuleIdArr.add((Long)subModuleRow.get("SUBMODULE_ID"));
    }
    return subModuleIdArr;
}

/**
 * Returns null when the QueryReport table is absent, and an empty QueryReport when it is present
 * without rows. HEADERCOLUMN and TITLE must be non-null.
 */
public QueryReport getQueryReportDetails(Long queryId) throws Exception {
    return getQueryReportDetails(queryId, null);
}
public QueryReport getQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {
    QueryReport qr = null;
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
    sql.addSelectColumn(Column.getColumn("QueryReport", "*"));
    Criteria cri = new Criteria(Column.getColumn("QueryReport", "QUERYID"), queryId, 0);
    sql.setCriteria(cri);
    DataObject dObject = DataAccessUtil.getInstance().get(sql);
    if (dObject.containsTable("QueryReport")) {
        Iterator it = dObject.getRows("QueryReport");
        qr = new QueryReport();
        if (it.hasNext()) {
            Row userRow = (Row)it.next();
            qr.QUERYID = userRow.get("QUERYID").toString();
            // Site ids are spliced into the stored query only when given.
            if (siteIds != null) {
                qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
            } else {
                qr.QUERY = userRow.get("QUERY").toString();
            }
            if (userRow.get("PARAMCOLUMN") != null) {
                qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
            }
            if (userRow.get("ICON_FILE") !=null) {
                qr.ICON_FILE = userRow.get("ICON_FILE").toString();
            }
            qr.HEADERCOLUMN = userRow.get("HEADERCOLUMN").toString();
            qr.TITLE = userRow.get("TITLE").toString();
        }
    }

    return qr;
}

public ArrayList getSubQueryReportDetails(Long queryId) throws Exception {
    return getSubQueryReportDetails(queryId, null);
}

/**
 * Always returns a list, empty when the query has no sub-queries. TITLE must be non-null, while
 * MAP2, GROUPBY and ORDERBY may be null.
 */
public ArrayList getSubQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {
    ArrayList data = new ArrayList();
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubQueryReport"));
    sql.addSelectColumn(Column.getColumn("SubQueryReport", "*"));
    Criteria cri = new Criteria(Column.getColumn("SubQueryReport", "QUERYID"), queryId, 0);
    sql.setCriteria(cri);
    DataObject dObject = DataAccessUtil.getInstance().get(sql);
    if (dObject.containsTable("SubQueryReport")) {
        SubQueryReport qr = null;
        Iterator it = dObject.getRows("SubQueryReport");
        while(it.hasNext()){
            qr = new SubQueryReport();
            Row userRow = (Row)it.next();
            qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
            qr.QUERYID = userRow.get("QUERYID").toString();
            if (siteIds != null) {
                qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
            } else {
                qr.QUERY = userRow.get("QUERY").toString();
            }
            if (userRow.get("MAP2") !=null) {
                qr.MAP2 = userRow.get("MAP2").toString();
            }
            qr.TITLE = userRow.get("TITLE").toString();
            if (userRow.get("GROUPBY") !=null) {
                qr.GROUPBY = userRow.get("GROUPBY").toString();
            }
            if (userRow.get("ORDERBY") !=null) {
                qr.ORDERBY = userRow.get("ORDERBY").toString();
            }
            data.add(qr);
        }
    }

    return data;
}

/**
 * Only the last "##" in the query is replaced by the comma-joined site ids; a query with no "##"
 * comes back unchanged. For ids {3, 7} the marker becomes "3,7". siteIds must not be null.
 */
private String addSiteCriteria(String query, Long[] siteIds) throws Exception {
    int ixHash = query.lastIndexOf("##");
    if (ixHash == -1) {
        return query;
    }
    StringBuffer tmpQuery = new StringBuffer(query);
    StringBuffer sitesBuffer = new StringBuffer();
    for (int i =0; i < siteIds.length; i++) {
        sitesBuffer.append("" + siteIds[i]);
        sitesBuffer.append(",");
    }
    // With an empty siteIds array the buffer is empty, so deleting its last character throws and
    // "-1" is inserted instead, which keeps the query text well-formed.
    try {
        sitesBuffer = sitesBuffer.deleteCharAt(sitesBuffer.length()-1);
    } catch (StringIndexOutOfBoundsException si) {
        sitesBuffer.append("-1");
    }
    tmpQuery.replace(ixHash, ixHash+2, sitesBuffer.toString());
    return tmpQuery.toString();
}

/**
 * Trims first, then turns every '}' into a space, then turns '?' into '-' in every character
 * except the last. "a?b?" becomes "a-b?" and "x?}" becomes "x- ". An empty or all-blank input
 * throws StringIndexOutOfBoundsException.
 */
public String modifyAdditionalField(String column) {
    column = column.trim();
    column = column.replace('}',' ');
    column = column.substring(0, column.length()-1).replace('?','-') + column.substring(column.length()-1);
    return column;
}

/**
 * The flag decides whether QUERYID or SUBQUERYID is compared against null. Only the first matching
 * NAME is returned, or null if none matches.
 */
public String getColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception {
    String columnName = null;
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
    Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
    Criteria cri = new Criteria(column1, columnId, 0);
    if (mainReportColumnOnly) {
        cri = cri.and(Column.getColumn("QueryFilterColumn", "QUERYID"), null, 1);
    } else {
        cri = cri.and(Column.getColumn("QueryFilterColumn", "SUBQUERYID"), null, 1);
    }
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
    sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "NAME"));

    DataObject dObject = DataAccessUtil.getInstance().get(sql);
    if (dObject.containsTable("QueryFilterColumn")) {
        Iterator it = dObject.getRows("QueryFilterColumn");
        if (it.hasNext()){
            Row userRow = (Row)it.next();
            columnName = (String)userRow.get("NAME");
        }
    }
    return columnName;
}

}
