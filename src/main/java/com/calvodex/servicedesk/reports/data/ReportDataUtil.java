/*
 * Central store access for the report module. Configuration values live in
 * ReportModuleConfiguration as category and parameter pairs. Reports and folders are read per
 * helpdesk into ordered maps of RowMap, then filtered in memory by owner, public flag and the
 * SDAdmin role. The catalogue tables and the ReportColumnDetails query feed addORUpdate, which
 * keeps report columns in step with additional fields. saveReportUsingTransaction writes a report
 * definition inside one user transaction. The class holds only its logger and a lazily created
 * instance, so every method reads the database afresh.
 */
package com.calvodex.servicedesk.reports.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.utils.RowMap;

/**
 * The stored report data: report configuration values, the reports and folders, the catalogue
 * lookups, schedules, and the saving of a report definition.
 */
public class ReportDataUtil {

    private static final Logger logger = Logger.getLogger(ReportDataUtil.class.getName());

    private static ReportDataUtil reportDataUtil = null;

    public static synchronized ReportDataUtil getInstance() {
        if (reportDataUtil == null) {
            reportDataUtil = new ReportDataUtil();
        }
        return reportDataUtil;
    }

    // ---- report configuration (ReportModuleConfiguration) ----

    private Criteria configCriteria(String category, String parameter) {
        // Both CATEGORY and PARAMETER must match, so the same parameter name under two categories
        // stays two separate settings.
        return new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, 0) //No I18N
            .and(new Criteria(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, 0)); //No I18N
    }

    /**
     * The value of a report setting, or null when it is not set.
     */
    public String getReportConfigParamValue(String category, String parameter) throws Exception {
        DataObject dObject = DataAccessUtil.getInstance().get("ReportModuleConfiguration", configCriteria(category, parameter)); //No I18N
        // When several rows match, only the first value is returned.
        return dObject.containsTable("ReportModuleConfiguration") ? (String) dObject.getFirstValue("ReportModuleConfiguration", "PARAMVALUE") : null; //No I18N
    }

    /**
     * Updates the setting or adds it: an existing row has its PARAMVALUE replaced in place,
     * otherwise a new row is added. Writing null stores null, which getReportConfigParamValue then
     * returns just as it would for an unset value.
     */
    public void updateReportConfigParamValue(String category, String parameter, String value) throws Exception {
        DataObject dObject = DataAccessUtil.getInstance().get("ReportModuleConfiguration", configCriteria(category, parameter)); //No I18N
        if (dObject.containsTable("ReportModuleConfiguration")) { //No I18N
            Row row = dObject.getFirstRow("ReportModuleConfiguration"); //No I18N
            row.set("PARAMVALUE", value); //No I18N
            // updateRow marks the changed row in the DataObject so that the following update call
            // writes it.
            dObject.updateRow(row);
            DataAccessUtil.getInstance().update(dObject);
        } else {
            Row row = new Row("ReportModuleConfiguration"); //No I18N
            row.set("CATEGORY", category); //No I18N
            row.set("PARAMETER", parameter); //No I18N
            row.set("PARAMVALUE", value); //No I18N
            DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
            newDO.addRow(row);
            DataAccessUtil.getInstance().add(newDO);
        }
    }

    // ---- reports and folders ----

    /**
     * The reports of the current helpdesk by REPORTID, each row's columns by name.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getReports() throws Exception {
        return getRowMaps("CustomReport_Details", "REPORTID"); //No I18N
    }

    /**
     * The report folders of the current helpdesk by FOLDER_ID, each row's columns by name.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception {
        return getRowMaps("CustomReport_Folder", "FOLDER_ID"); //No I18N
    }

    /**
     * Shared reader for reports and folders. It selects all columns, sorted ascending by the key
     * column, and each row is copied into a RowMap by column name under its key value. The
     * returned map therefore iterates in key order.
     */
    private LinkedHashMap<Long, RowMap<String, Object>> getRowMaps(String tableName, String keyColumn) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.addSortColumn(new SortColumn(tableName, keyColumn, true));
        // This call is what limits the rows to the current helpdesk, so it must come before the
        // query runs.
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        LinkedHashMap<Long, RowMap<String, Object>> rows = new LinkedHashMap<>();
        if (dObject.containsTable(tableName)) {
            for (Iterator it = dObject.getRows(tableName); it.hasNext(); ) {
                Row row = (Row) it.next();
                RowMap<String, Object> rowMap = new RowMap<>();
                for (Object column : row.getColumns()) {
                    rowMap.put(column.toString(), row.get(column.toString()));
                }
                // The key is cast to Long; a repeated key would replace the earlier entry.
                rows.put((Long) row.get(keyColumn), rowMap);
            }
        }
        return rows;
    }

    /**
     * Folder id (as text) -> folder name, for the given folder ids (all folders when null).
     */
    public HashMap getFolderNames(String[] folderIds) throws Exception {
        // Keys are text, and folders keep the ascending FOLDER_ID order of getReportFolders.
        HashMap names = new LinkedHashMap();
        // Ids are compared as text, so they must match Long.toString exactly: "7" matches folder 7
        // but "07" does not.
        List<String> wanted = folderIds == null ? null : java.util.Arrays.asList(folderIds);
        for (Map.Entry<Long, RowMap<String, Object>> folder : getReportFolders().entrySet()) {
            if (wanted == null || wanted.contains(folder.getKey().toString())) {
                names.put(folder.getKey().toString(), folder.getValue().get("FOLDER_NAME")); //No I18N
            }
        }
        return names;
    }

    /**
     * Folder id -> name of the folders the user owns, with the system folders (owner -1) when
     * withSystemFolders is true.
     */
    public Object getFolderNames(Long userId, boolean withSystemFolders) throws Exception {
        // Unlike the other getFolderNames, the keys here stay Longs, still in FOLDER_ID order.
        LinkedHashMap<Long, Object> names = new LinkedHashMap<>();
        for (Map.Entry<Long, RowMap<String, Object>> folder : getReportFolders().entrySet()) {
            Object owner = folder.getValue().get("OWNERID"); //No I18N
            // The owner is compared with equals, so userId must be a Long. System folders are
            // those with no owner or owner -1; with withSystemFolders false, a folder owned by -1
            // is left out.
            if ((owner != null && owner.equals(userId)) || (withSystemFolders && (owner == null || Long.valueOf(-1L).equals(owner)))) {
                names.put(folder.getKey(), folder.getValue().get("FOLDER_NAME")); //No I18N
            }
        }
        return names;
    }

    /**
     * The reports a user may see, grouped by folder name (folder id -> name order): a Vector of
     * ReportHomeView per folder. A user sees the reports they own, system reports (owner -1) and
     * public reports; an SDAdmin sees all. canEdit is true for the owner and for an SDAdmin. view
     * names the page asking (for example "SCHEDULED_REPORTS"); folderId limits the list to one
     * folder.
     */
    public HashMap getReportFolderDetails(String view, Long folderId, Long userId) throws Exception {
        // The role check runs once for the whole list. An SDAdmin bypasses the owner and public
        // tests and gets canEdit on every listed report.
        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //No I18N
        LinkedHashMap<Long, RowMap<String, Object>> folders = getReportFolders();
        HashMap details = new LinkedHashMap();
        for (Map.Entry<Long, RowMap<String, Object>> report : getReports().entrySet()) {
            RowMap<String, Object> row = report.getValue();
            Object folder = row.get("FOLDER_ID"); //No I18N
            // When folderId is given, reports in other folders are skipped, and so are reports
            // with no folder.
            if (folderId != null && !folderId.equals(folder)) {
                continue;
            }
            Object owner = row.get("OWNERID"); //No I18N
            boolean isOwner = owner != null && owner.equals(userId);
            // For example, a report owned by user 5 with IS_PUBLIC true is listed for user 9 with
            // canEdit false; with IS_PUBLIC null or false it is skipped.
            boolean visible = isAdmin || isOwner || Long.valueOf(-1L).equals(owner) || Boolean.TRUE.equals(row.get("IS_PUBLIC")); //No I18N
            if (!visible) {
                continue;
            }
            RowMap<String, Object> folderRow = folder == null ? null : folders.get(folder);
            // Reports with no folder, or whose folder is not in the helpdesk's folder map, are
            // grouped under the empty name.
            String folderName = folderRow == null ? "" : String.valueOf(folderRow.get("FOLDER_NAME")); //No I18N
            // Groups are keyed by folder name, so two folders with the same name share one Vector.
            // Groups appear in the order their first report is met, which follows REPORTID order.
            Vector views = (Vector) details.get(folderName);
            if (views == null) {
                views = new Vector();
                details.put(folderName, views);
            }
            // canEdit is isAdmin or isOwner, so system and public reports owned by others are
            // listed read-only.
            views.add(new ReportHomeView(report.getKey(), isAdmin || isOwner));
        }
        // The log records only the view, the user and the number of groups, at FINE level.
        logger.log(Level.FINE, "Report :: {0} report list for user {1}: {2} folders", new Object[]{view, userId, details.size()}); //No I18N
        return details;
    }

    // ---- catalogue ----

    /**
     * The report data types (RDTDefinition: TYPE_ID, TYPE_NAME).
     */
    public DataObject getReportDataTypes() throws Exception {
        // Passing no criteria reads every row of the table.
        return DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null); //No I18N
    }

    /**
     * The report criteria (ReportCriteria: CRITERIA_ID, CRITERIA_TYPEID).
     */
    public DataObject getReportCriterias() throws Exception {
        return DataAccessUtil.getInstance().get("ReportCriteria", (Criteria) null); //No I18N
    }

    /**
     * The kinds of criteria (ReportCriteriaType: CRITERIA_TYPEID, CRITERIA_TYPE).
     */
    public DataObject getReportCriteriaTypes() throws Exception {
        return DataAccessUtil.getInstance().get("ReportCriteriaType", (Criteria) null); //No I18N
    }

    /**
     * A named query over the catalogue. "ReportColumnDetails": every report column, with its
     * COLUMN_ID also as "id", and its sub-module's MODULE_ID.
     */
    public SelectQuery getQuery(String name) throws Exception {
        // Only one query name is known; any other name throws, so callers must pass exactly
        // "ReportColumnDetails".
        if (!"ReportColumnDetails".equals(name)) { //No I18N
            throw new Exception("No report query named " + name); //No I18N
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails")); //No I18N
        // The join to ReportSubModules on SUBMODULE_ID is what makes MODULE_ID available to
        // select.
        sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2)); //No I18N
        // COLUMN_ID is selected under the alias "id" and the other columns under their own names,
        // so callers read them by these aliases.
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID", "id")); //No I18N
        for (String column : new String[]{"SUBMODULE_ID", "COLUMN_NAME", "DISPLAY_NAME", "APIDISPLAY_NAME", "DATA_TYPE"}) { //No I18N
            sql.addSelectColumn(Column.getColumn("ReportColumnDetails", column, column)); //No I18N
        }
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID", "MODULE_ID")); //No I18N
        return sql;
    }

    /**
     * Adds or updates the report column of an additional field (a ColumnAliases row) in every
     * report sub-module over the field's table. A field of the user tables counts only for the
     * user entities in entityIds. existingColumns are the report columns (getQuery
     * "ReportColumnDetails") and maxOrders the highest ORDERID per module.
     */
    public void addORUpdate(HashMap field, HashMap entityIds, LinkedHashMap existingColumns, LinkedHashMap maxOrders) throws Exception {
        // Field keys are read through value, which falls back to a case-insensitive match, so
        // "tablename" and "TABLENAME" both work.
        String tableName = (String) value(field, "TABLENAME"); //No I18N
        String columnName = (String) value(field, "COLUMNNAME"); //No I18N
        // Without a table or column name, the field cannot map to a report column, and nothing is
        // written.
        if (tableName == null || columnName == null) {
            return;
        }
        Object category = value(field, "CATEGORY_ID"); //No I18N
        // A user-table field is skipped only when entityIds is given, the field has a category,
        // and that category is not among entityIds' values. A null entityIds lets every user field
        // through.
        if ("UserAdditionalFields".equalsIgnoreCase(tableName) && category != null && entityIds != null && !entityIds.containsValue(category)) { //No I18N
            return;
        }
        String displayName = (String) value(field, "ALIASNAME"); //No I18N
        // The stored API name goes through getAPINameForUDF, so "udf_x" becomes
        // "udf_fields.udf_x".
        String apiName = value(field, "API_NAME") == null ? null : getAPINameForUDF(value(field, "API_NAME").toString(), tableName, null, (String) value(field, "FIELD_TYPE"), null); //No I18N
        // The field type picks a class name, and that name's RDTDefinition TYPE_ID becomes the
        // column's DATA_TYPE; an unknown name gives null.
        Long dataType = getDataTypeId(getFieldClass((String) value(field, "FIELD_TYPE"))); //No I18N

        DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0, false)); //No I18N
        // If no sub-module sits over the field's table, the field has no place in reports and the
        // method stops.
        if (!subModules.containsTable("ReportSubModules")) { //No I18N
            return;
        }
        // New rows are collected here and added in one call after the loop, while updates to
        // existing columns are written one at a time inside it.
        DataObject additions = DataAccessUtil.getInstance().constructDataObject();
        for (Iterator it = subModules.getRows("ReportSubModules"); it.hasNext(); ) { //No I18N
            Row subModule = (Row) it.next();
            Long subModuleId = (Long) subModule.get("SUBMODULE_ID"); //No I18N
            Long moduleId = (Long) subModule.get("MODULE_ID"); //No I18N
            Object existingId = null;
            if (existingColumns != null) {
                // existingColumns is searched linearly for each sub-module. SUBMODULE_ID is
                // matched numerically through toLong and COLUMN_NAME without regard to case, so
                // each entry must hold the getQuery aliases.
                for (Object entry : existingColumns.entrySet()) {
                    Map column = (Map) ((Map.Entry) entry).getValue();
                    if (subModuleId.equals(toLong(value(column, "SUBMODULE_ID"))) && columnName.equalsIgnoreCase(String.valueOf(value(column, "COLUMN_NAME")))) { //No I18N
                        existingId = ((Map.Entry) entry).getKey();
                        break;
                    }
                }
            }
            if (existingId != null) {
                DataObject existing = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), toLong(existingId), 0)); //No I18N
                if (existing.containsTable("ReportColumnDetails")) { //No I18N
                    Row row = existing.getFirstRow("ReportColumnDetails"); //No I18N
                    // An existing column is rewritten only if its display name changed or a
                    // non-null API name differs; the same display name with a null apiName leaves
                    // the row alone. String.valueOf makes a null displayName compare as the text
                    // "null".
                    if (!String.valueOf(displayName).equals(row.get("DISPLAY_NAME")) || (apiName != null && !apiName.equals(row.get("APIDISPLAY_NAME")))) { //No I18N
                        row.set("DISPLAY_NAME", displayName); //No I18N
                        // When the row is rewritten, a null apiName clears the stored API name.
                        row.set("APIDISPLAY_NAME", apiName); //No I18N
                        existing.updateRow(row);
                        DataAccessUtil.getInstance().update(existing);
                    }
                }
                // An existing column never gets a second row, whether or not it was updated.
                continue;
            }
            // The new ORDERID is one past the module's highest: MAX_ORDER_ID 40 gives 41, and with
            // no entry it starts at 1.
            long order = 0;
            Map orderRow = maxOrders == null ? null : (Map) maxOrders.get(moduleId);
            if (orderRow != null && value(orderRow, "MAX_ORDER_ID") != null) { //No I18N
                order = toLong(value(orderRow, "MAX_ORDER_ID")); //No I18N
            }
            // The new highest is written back into maxOrders, so a later sub-module of the same
            // module, or a later call with the same map, continues at 42 instead of reusing 41.
            if (maxOrders != null) {
                RowMap<String, Object> next = new RowMap<>();
                next.put("MAX_ORDER_ID", order + 1); //No I18N
                maxOrders.put(moduleId, next);
            }
            Row row = new Row("ReportColumnDetails"); //No I18N
            row.set("SUBMODULE_ID", subModuleId); //No I18N
            row.set("COLUMN_NAME", columnName); //No I18N
            row.set("DISPLAY_NAME", displayName); //No I18N
            row.set("APIDISPLAY_NAME", apiName); //No I18N
            // APIDISPLAY_STATUS follows whether an API name exists.
            row.set("APIDISPLAY_STATUS", Boolean.valueOf(apiName != null)); //No I18N
            row.set("DATA_TYPE", dataType); //No I18N
            row.set("DISPLAY_STATUS", Boolean.TRUE); //No I18N
            row.set("MAP2SUBMODULE", Long.valueOf(-1L)); //No I18N
            row.set("ORDERID", order + 1); //No I18N
            additions.addRow(row);
        }
        // Nothing is added when every sub-module already had the column.
        if (!additions.isEmpty()) {
            DataAccessUtil.getInstance().add(additions);
        }
    }

    /**
     * The Java class the values of an additional field of this type have in reports.
     */
    private String getFieldClass(String fieldType) {
        // Matching is by substring of the lower-cased type, tested in a fixed order, so a type
        // containing both "date" and "numeric" resolves to java.util.Date. Null or anything
        // unmatched gives java.lang.String.
        String type = fieldType == null ? "" : fieldType.toLowerCase(); //No I18N
        if (type.contains("date")) { //No I18N
            return "java.util.Date"; //No I18N
        } else if (type.contains("decimal")) { //No I18N
            return "java.lang.Double"; //No I18N
        } else if (type.contains("numeric")) { //No I18N
            return "java.lang.Long"; //No I18N
        } else if (type.contains("multi line")) { //No I18N
            return "javax.lang.Text"; //No I18N
        }
        return "java.lang.String"; //No I18N
    }

    private Long getDataTypeId(String typeName) throws Exception {
        DataObject types = getReportDataTypes();
        // A missing table, or a type name with no row, gives null.
        Row row = types.containsTable("RDTDefinition") ? types.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), typeName, 0)) : null; //No I18N
        return row == null ? null : (Long) row.get("TYPE_ID"); //No I18N
    }

    /**
     * Tries the exact key first, then the first key whose text matches ignoring case. It returns
     * null when neither exists, which looks the same as a key stored with a null value.
     */
    private static Object value(Map map, String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        for (Object entry : map.entrySet()) {
            if (String.valueOf(((Map.Entry) entry).getKey()).equalsIgnoreCase(key)) {
                return ((Map.Entry) entry).getValue();
            }
        }
        return null;
    }

    private static Long toLong(Object value) {
        // Numbers are narrowed with longValue, so 3.9 becomes 3. Other values are parsed from
        // their text, and non-numeric text throws NumberFormatException.
        return value == null ? null : (value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString()));
    }

    /**
     * The API (list view) name of an additional field ("udf_..."): under "udf_fields."; the name of
     * any other field stays as it is. chartEventValue, the clicked chart value, does not change it.
     */
    public String getAPINameForUDF(String apiName, String tableName, String moduleName, String fieldType, String chartEventValue) {
        // Null, names already prefixed and names not starting with udf_ come back unchanged, so
        // calling this twice does not double the prefix.
        if (apiName == null || apiName.startsWith("udf_fields.") || !apiName.startsWith("udf_")) { //No I18N
            return apiName;
        }
        return "udf_fields." + apiName; //No I18N
    }

    /**
     * The field to search for an empty value: the field itself, without the sub-field
     * ("status.name" -> "status").
     */
    public String getAPINameForNACase(String apiColumnName) {
        // Only the text before the first dot is kept; a name without a dot comes back whole, so
        // "subject" stays "subject".
        return apiColumnName == null ? null : apiColumnName.split("[.]")[0];
    }

    // ---- links of API report columns ----

    /**
     * Lower-case table name -> lower-case column name -> HREFID, for the report columns that
     * carry an API name and a link.
     */
    public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails")); //No I18N
        sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2)); //No I18N
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*")); //No I18N
        sql.addSelectColumn(Column.getColumn("ReportSubModules", "*")); //No I18N
        sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "HREFID"), null, 1) //No I18N
            .and(new Criteria(Column.getColumn("ReportColumnDetails", "APIDISPLAY_NAME"), null, 1))); //No I18N
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        HashMap<String, HashMap<String, Long>> map = new HashMap<>();
        if (dObject.containsTable("ReportColumnDetails")) { //No I18N
            for (Iterator it = dObject.getRows("ReportColumnDetails"); it.hasNext(); ) { //No I18N
                Row column = (Row) it.next();
                // Each column's sub-module is found among the joined rows by SUBMODULE_ID; a
                // column whose sub-module is not in the result is skipped.
                Row subModule = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), column.get("SUBMODULE_ID"), 0)); //No I18N
                if (subModule != null) {
                    // Table and column names are lower-cased so lookups ignore case. Two columns
                    // with the same lower-cased name in one table keep only the later HREFID.
                    map.computeIfAbsent(subModule.get("TABLE_NAME").toString().toLowerCase(), k -> new HashMap<>()) //No I18N
                        .put(column.get("COLUMN_NAME").toString().toLowerCase(), (Long) column.get("HREFID")); //No I18N
                }
            }
        }
        return map;
    }

    /**
     * The link URL (HyperlinkConfiguration) with this HREFID, or null.
     */
    public String getApiColumnLinkURL(Long hrefId) throws Exception {
        DataObject dObject = DataAccessUtil.getInstance().get("HyperlinkConfiguration", new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), hrefId, 0)); //No I18N
        // The URL comes from the first matching row, or is null when no row matches.
        return dObject.containsTable("HyperlinkConfiguration") ? (String) dObject.getFirstValue("HyperlinkConfiguration", "URL") : null; //No I18N
    }

    // ---- schedules ----

    /**
     * The task-engine schedule of a report schedule (ReportToScheduleAPIMapping), or null.
     */
    public Long getScheduleID(Long taskId) throws Exception {
        DataObject dObject = DataAccessUtil.getInstance().get("ReportToScheduleAPIMapping", new Criteria(Column.getColumn("ReportToScheduleAPIMapping", "TASKID"), taskId, 0)); //No I18N
        // Only the first mapping's SCHEDULE_ID is returned when several rows share the TASKID.
        return dObject.containsTable("ReportToScheduleAPIMapping") ? (Long) dObject.getFirstValue("ReportToScheduleAPIMapping", "SCHEDULE_ID") : null; //No I18N
    }

    // ---- saving a report ----

    /**
     * Dashboard widgets showing the report. This program keeps no dashboard widgets, so there are
     * none to carry over an edit.
     */
    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        return null;
    }

    /**
     * Puts widget rows read by getWidgetDetailsDO back after the report was saved.
     */
    public void addWidgetDetailsToSavedReport(DataObject widgetDetailsDO, boolean isPrivateReport, Long userId) throws Exception {
        // Null or empty input writes nothing, so the null from getWidgetDetailsDO leads to no
        // write.
        if (widgetDetailsDO != null && !widgetDetailsDO.isEmpty()) {
            ResourcesUtil.getInstance().add(widgetDetailsDO);
        }
    }

    /**
     * Writes a report definition (the CustomReport_Details row and its detail rows). An edited
     * report is replaced: its old row goes (its detail rows with it) and the new rows are written
     * under the same REPORTID; the schedules of the report (ReportScheduleMapping, carried in the
     * DataObject as read) stay as they are. A new report gets the current helpdesk. Returns the
     * written rows, the new REPORTID among them.
     */
    public DataObject saveReportUsingTransaction(Long userId, Long reportId, DataObject reportDO, HttpServletRequest req, boolean isEditedReport) throws Exception {
        // Every report row without a HELPDESKID gets the current helpdesk before the transaction
        // starts; rows that already carry one keep it.
        if (reportDO.containsTable("CustomReport_Details")) { //No I18N
            for (Iterator it = reportDO.getRows("CustomReport_Details"); it.hasNext(); ) { //No I18N
                Row row = (Row) it.next();
                if (row.get("HELPDESKID") == null) { //No I18N
                    row.set("HELPDESKID", MDHThreadLocal.getHelpdesk()); //No I18N
                }
            }
        }
        UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
        transaction.begin();
        try {
            // The old row is deleted only when both the edit flag and a reportId are given; an
            // edit without an id just adds the rows as a new report.
            if (isEditedReport && reportId != null) {
                // The delete and the add share one transaction, so a failed add rolls the delete
                // back and the old definition survives.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0)); //No I18N
            }
            DataObject saved = ResourcesUtil.getInstance().add(reportDO);
            transaction.commit();
            logger.log(Level.FINE, "Report :: Report {0} saved by user {1}", new Object[]{reportId, userId}); //No I18N
            return saved;
        } catch (Exception e) {
            // Any exception rolls the transaction back and is rethrown unchanged, so callers see
            // the original failure.
            transaction.rollback();
            throw e;
        }
    }
}
