package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRDataSource;

/**
 * Report helper used as a lazily built singleton. getInstance and getObject each keep their own
 * instance, and either may be a subclass named by getReportUtilClass.
 */
public class ReportUtil {

    private static ReportUtil repUtil = null; //No I18N
    private static ReportUtil repUtilObj = null; //No I18N
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName()); //No I18N
    private static MyHashMap userReportProp = null; //No I18N
    private static MyHashMap userReportPropObj = null; //No I18N
    private static boolean isSceduleReportRunning = false; //No I18N
    public static String pdf_FontName = "FontName"; //No I18N
    public static String pdf_FontEncoding = "Encoding"; //No I18N
    public static String pdf_FontEmbedded = "Embedded"; //No I18N
    /**
     * Table and primary key column that hold the report definitions.
     */
    public static String reportsBaseTable = "CustomReport_Details"; //No I18N
    public static String reportsBaseTablePKColumn = "REPORTID"; //No I18N
    protected static ArrayList<String> reservedKeywordsList = new ArrayList<>();
    protected static ArrayList<String> reservedTableList = new ArrayList<>();
    public static String report_Reorder = "report-reorder"; //No I18N
    
    static String FOLDER_ID = "FOLDER_ID";
    static String REPORT_ID = "REPORT_ID";
    static String FOLDER_OWNER = "FOLDER_OWNER";
    static String FOLDER_TITLE = "FOLDER_TITLE";
    static String FOLDER_DESC = "FOLDER_DESC";
    static String REPORT_TITLE = "REPORT_TITLE";
    static String FOLDER = "FOLDER";
    static String REPORT = "REPORT";
    static String REPORT_OWNER = "REPORT_OWNER";
    static String REPORT_TYPE = "REPORT_TYPE";
    static String REPORT_DESC = "REPORT_DESC";
    static String FOLDERNAME = "folderName";
    static String COUNT = "count";
    static String OWNER = "owner";
    static String ID = "id";
    private static final String REPORT_CACHE = "REPORT_CACHE";
    private String ellipsis = "...";
    protected ArrayList<String> internalReservedTableList = new ArrayList<>();

    protected ReportUtil() {

    }

    /**
     * Looks up the data source class registered for this report and sub-report pair. Returns null
     * when no row exists or CLASS_NAME is null. The class needs a public constructor taking a
     * HashMap and must implement JRDataSource. Lookup, reflection and cast failures are thrown to
     * the caller.
     */
    public JRDataSource getCustomDataSource(Long reportId, Long subReportId, HashMap paramsMap) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Report_CustomDS")); //No I18N
        sq.addSelectColumn(new Column("Report_CustomDS", "*")); //No I18N
        Criteria c = new Criteria(new Column("Report_CustomDS", "REPORT_ID"), reportId, 0); //No I18N
        c = c.and(new Criteria(new Column("Report_CustomDS", "SUB_REPORT_ID"), subReportId, 0)); //No I18N
        sq.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        String className = null; //No I18N
        if (!dobj.isEmpty()) {
            Row row = dobj.getRow("Report_CustomDS"); //No I18N

            className = (String) row.get("CLASS_NAME"); //No I18N
        }
        if (className == null) {
            return null;
        }

        Class cls = Class.forName(className);
        Class[] params = new Class[]{HashMap.class};
        Constructor constructor = cls.getConstructor(params);
        Object[] paramMap = new Object[]{paramsMap};
        return (JRDataSource) constructor.newInstance(paramMap);
    }

    /**
     * On first call, loads the configured subclass by reflection unless the name is "NA". The
     * subclass needs a public no-argument constructor and must extend ReportUtil. Any failure
     * falls back to a plain ReportUtil, and the reserved keyword and table lists are then never
     * initialized on it.
     */
    public static ReportUtil getInstance() {
        if (repUtil == null) {
            // The user property map is static and shared by every instance. It is created here, so
            // the property methods below depend on getInstance having run first.
            userReportProp = new MyHashMap();
            try {
                String reportUtilClass = getReportUtilClass();
                if (!"NA".equals(reportUtilClass)) { //No I18N
                    Class utilClass = Class.forName(reportUtilClass);
                    repUtil = (ReportUtil) utilClass.newInstance();
                } else {
                    repUtil = new ReportUtil();
                }
                repUtil.initReservedKeywordsList();
                // The internal reserved tables are stored before initReservedTableList runs, so
                // that step can already see them.
                repUtil.setInternalReservedTables(repUtil.initInternalReservedTables());
                repUtil.initReservedTableList();
            } catch (Exception e) {
                e.printStackTrace();
                repUtil = new ReportUtil();
            }
        }
        return repUtil;
    }

    /**
     * Builds a second, independent instance. Unlike getInstance, it never initializes the reserved
     * keyword or table lists.
     */
    public static ReportUtil getObject() {
        if (repUtilObj == null) {
            userReportPropObj = new MyHashMap();
            try {
                String reportUtilClass = getReportUtilClass();
                if (!"NA".equals(reportUtilClass)) { //No I18N
                    Class utilClass = Class.forName(reportUtilClass);

                    repUtilObj = (ReportUtil) utilClass.newInstance();
                } else {
                    repUtilObj = new ReportUtil();
                }
            } catch (Exception e) {
                e.printStackTrace();
                repUtilObj = new ReportUtil();
            }
        }
        return repUtilObj;
    }

    public void showUserReportProperties() {
        synchronized (userReportProp) {
            logger.log(Level.FINE, "============================================================"); //No I18N
            Iterator it = userReportProp.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                logger.log(Level.FINE, "Report :: User Properties: --> {0} = {1}", new Object[]{key, userReportProp.get(key)}); //No I18N
            }
            logger.log(Level.FINE, "============================================================"); //No I18N
        }
    }

    public void setUserReportProperties(String key, Object obj) throws Exception {
        synchronized (userReportProp) {
            userReportProp.add(key, obj);
        }
    }

    public Object getUserReportProperties(String key) {
        synchronized (userReportProp) {
            if (userReportProp != null) {
                return userReportProp.get(key);
            }
            return null;
        }
    }

    public void removeUserProperty(String key) {
        synchronized (userReportProp) {
            if (userReportProp != null) {
                userReportProp.removeKey(key);
            }
        }
    }

    /**
     * This method clears all the report session attributes for the particular
     * user<table border=1> <tr> <td><b>Parameter</b></td> <td>&nbsp;</td>
     * <td>Datatype</td> <td>&nbsp;</td> <td><i>Description</i></td> </tr> <tr>
     * <td>userId</td> <td>-</td> <td>Long</td> <td>-</td> <td>Represents
     * userId</td> </tr></table>
     */
    public synchronized void clearUserProperties(Long userId) {
        synchronized (userReportProp) {
            if (userReportProp != null) {
                Object userKey = null;
                // Only keys starting with this prefix match, because indexOf must return 0. For
                // userId 12 the prefix is "12_", so "12_filter" is removed but "112_filter" is
                // not. A null userId gives the prefix "null_".
                String compareKey = userId + "_"; //No I18N
                // Matching keys are collected first and removed afterwards, so the key set is not
                // changed while its iterator is open.
                ArrayList keys = new ArrayList();

                Iterator it = userReportProp.keySet().iterator();
                while (it.hasNext()) {
                    userKey = (Object) it.next();
                    if ((userKey.toString()).indexOf(compareKey) == 0) {
                        keys.add(userKey);
                    }
                }
                int size = keys.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        userReportProp.removeKey(keys.get(i));
                    }
                }
            }
        }
    }

    /**
     * Falls back to 18 columns when the stored value is zero or negative, missing, or the settings
     * cannot be read. A missing value fails on unboxing and lands in the catch.
     */
    public int maxColumnsBarChart() {
        try {
            Hashtable m = getReportSettingVariables();
            int max = (Integer) m.get("maxColsBC"); //No I18N
            if (max <= 0) {
                return 18;
            }
            return max;
        } catch (Exception e) {
            return 18;
        }
    }

    /**
     * Overwrites the single settings row with the submitted values and records both an audit entry
     * and a system log. Returns false on any failure. Because the row is only written at the end,
     * a failure part way through saves nothing. Returns true without changes when the settings
     * table has no row.
     */
    public boolean updateCustomSettings(Properties prop) {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*")); //No I18N
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            // The copy is taken before any row.set, so the audit entry can compare the values
            // before and after the edit.
            DataObject oldDO = (DataObject) dObject.clone();
            if (dObject.containsTable("CustomReportSettings")) { //No I18N
                StringBuffer log = new StringBuffer("Custom settings has been updated.\n");
                Row row = dObject.getFirstRow("CustomReportSettings"); //No I18N
                // These numeric settings are parsed with new Long. A missing or non-numeric value
                // throws, and the whole update returns false.
                row.set("FSTEXTSIZE", new Long(prop.getProperty("SMALL_TEXT"))); //No I18N
                log.append("SMALL_TEXT").append(" = ").append(prop.getProperty("SMALL_TEXT")).append("\n"); //No I18N
                row.set("FTEXTSIZE", new Long(prop.getProperty("LARGE_TEXT"))); //No I18N
                log.append("LARGE_TEXT").append(" = ").append(prop.getProperty("LARGE_TEXT")).append("\n"); //No I18N
                row.set("FDATESIZE", new Long(prop.getProperty("DATE"))); //No I18N
                log.append("DATE").append(" = ").append(prop.getProperty("DATE")).append("\n"); //No I18N
                row.set("FTIMESIZE", new Long(prop.getProperty("TIME"))); //No I18N
                log.append("TIME").append(" = ").append(prop.getProperty("TIME")).append("\n"); //No I18N
                row.set("FNUMBERSIZE", new Long(prop.getProperty("NUMBER"))); //No I18N
                log.append("NUMBER").append(" = ").append(prop.getProperty("NUMBER")).append("\n"); //No I18N
                row.set("CELLWIDTH", new Long(prop.getProperty("CELLWIDTH"))); //No I18N
                log.append("CELLWIDTH").append(" = ").append(prop.getProperty("CELLWIDTH")).append("\n"); //No I18N
                row.set("CELLHEIGHT", new Long(prop.getProperty("CELLHEIGHT"))); //No I18N
                log.append("CELLHEIGHT").append(" = ").append(prop.getProperty("CELLHEIGHT")).append("\n"); //No I18N
                row.set("MAXCOLSBC", new Long(prop.getProperty("maxColsBC"))); //No I18N
                log.append("maxColsBC").append(" = ").append(prop.getProperty("maxColsBC")).append("\n"); //No I18N
                row.set("LABELLENGTHSBC", new Long(prop.getProperty("labelLengthSBC"))); //No I18N
                log.append("labelLengthSBC").append(" = ").append(prop.getProperty("labelLengthSBC")).append("\n"); //No I18N
                row.set("CHARTHEIGHT", prop.getProperty("chartHeight")); //No I18N
                log.append("chartHeight").append(" = ").append(prop.getProperty("chartHeight")).append("\n"); //No I18N
                row.set("CHARTWIDTH", prop.getProperty("chartWidth")); //No I18N
                log.append("chartWidth").append(" = ").append(prop.getProperty("chartWidth")).append("\n"); //No I18N
                row.set("COLUMNALIASLENGTH", prop.getProperty("COLUMNALIASLENGTH")); //No I18N
                log.append("columnAliasLength").append(" = ").append(prop.getProperty("COLUMNALIASLENGTH")).append("\n"); //No I18N
                row.set("MAXSINGLESELECTABLECOLUMNS", prop.getProperty("MAXSINGLESELECTABLECOLUMNS")); //No I18N
                log.append("maxSingleSelectableColumns").append(" = ").append(prop.getProperty("MAXSINGLESELECTABLECOLUMNS")).append("\n"); //No I18N
                row.set("MAXMULTISELECTABLECOLUMNS", prop.getProperty("MAXMULTISELECTABLECOLUMNS")); //No I18N
                log.append("maxMultiSelectableColumns").append(" = ").append(prop.getProperty("MAXMULTISELECTABLECOLUMNS")).append("\n"); //No I18N
                row.set("REMOVETITLE", prop.getProperty("REMOVETITLE")); //No I18N
                log.append("REMOVETITLE").append(" = ").append(row.getString("REMOVETITLE")).append("\n"); //No I18N
                // Checkbox-style flags: the key being present at all means true, and absence means
                // false. The submitted value itself is ignored.
                if (prop.getProperty("DISABLELINK") != null) { //No I18N
                    row.set("DISABLELINK", Boolean.TRUE); //No I18N
                } else {
                    row.set("DISABLELINK", Boolean.FALSE); //No I18N
                }
                log.append("DISABLELINK").append(" = ").append(row.getBoolean("DISABLELINK")).append("\n"); //No I18N
                if (prop.getProperty("GROUPPERPAGE") != null) { //No I18N
                    row.set("GROUPPERPAGE", Boolean.TRUE); //No I18N
                } else {
                    row.set("GROUPPERPAGE", Boolean.FALSE); //No I18N
                }
                log.append("GROUPPERPAGE").append(" = ").append((Object) row.get("GROUPPERPAGE")).append("\n"); //No I18N
                // REPLACENULLAS and FONTPATH are changed only when supplied. Otherwise the stored
                // value is kept.
                if (prop.getProperty("REPLACENULLAS") != null) { //No I18N
                    row.set("REPLACENULLAS", prop.getProperty("REPLACENULLAS")); //No I18N
                    log.append("REPLACENULLAS").append(" = ").append(prop.getProperty("REPLACENULLAS")).append("\n"); //No I18N
                }
                if (prop.getProperty("FONTPATH") != null) { //No I18N
                    row.set("FONTPATH", prop.getProperty("FONTPATH")); //No I18N
                    log.append("FONTPATH").append(" = ").append(prop.getProperty("FONTPATH")).append("\n"); //No I18N
                }
                if (prop.getProperty("INCLUDE_SHARE") != null) { //No I18N
                    row.set("INCLUDE_SHARE", Boolean.TRUE); //No I18N
                } else {
                    row.set("INCLUDE_SHARE", Boolean.FALSE); //No I18N
                }
                 if (prop.getProperty("CUSTOMIZE_EXCEL") != null) { //No I18N
                    row.set("CUSTOMIZE_EXCEL", Boolean.TRUE); //No I18N
                } else {
                    row.set("CUSTOMIZE_EXCEL", Boolean.FALSE); //No I18N
                }
                log.append("INCLUDE_SHARE").append(" = ").append(row.getBoolean("INCLUDE_SHARE")).append("\n"); //No I18N
                row.set("DATEFORMAT", prop.getProperty("DATEFORMAT")); //No I18N
                log.append("DATEFORMAT").append(prop.getProperty("DATEFORMAT")).append("\n"); //No I18N
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
                // Receives the edited and the original copy, so only real differences can be
                // audited.
                populatingAdminAuditHistory(null, dObject, oldDO, null, 1L, "reports_custom_setting", "edit");
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "CUSTOM_SETTINGS", log.toString(), "CUSTOM_SETTINGS updated", 2, 2, ServiceDeskUtil.getInstance().getUserId()); //No I18N
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a two-element list of [folder name, description]. Both are "NA" when the folder id
     * is unknown.
     */
    public ArrayList getFolderDetails(Long folderId, Locale locale) throws Exception {
        ArrayList list = new ArrayList(2);
        list.add(0, "NA");
        list.add(1, "NA");
        RowMap<String, Object> folder = (RowMap) ReportDataUtil.getInstance().getReportFolders().get(folderId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String i18n = null;
        if (folder != null) {
            i18n = folder.get("FOLDER_NAME").toString(); //No I18N
            try {
                // The stored name is treated as a resource key. If the bundle lookup throws, the
                // raw stored name is kept.
                i18n = bnd.getString(i18n);
            } catch (Exception e) {
            }
            list.set(0, i18n);
            Object folderDesc = folder.get("FOLDER_DESC");
            // A null description becomes an empty string rather than "NA".
            list.set(1, (folderDesc == null) ? "" : folderDesc.toString());
        }
        return list;
    }

    /**
     * folderId must parse as a Long, otherwise NumberFormatException is thrown. An unknown folder
     * gives "NA".
     */
    public String getFolderDescription(String folderId) throws Exception {
        RowMap<String, Object> folder = (RowMap) ReportDataUtil.getInstance().getReportFolders()
                .get(Long.valueOf(folderId));
        return folder == null ? "NA" : folder.getString("FOLDER_DESC");
    }

    /**
     * Returns the FIRST_NAME of the matching user, or an empty string when no such user exists.
     */
    public String getUserName(Long userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser")); //No I18N
        sql.addSelectColumn(Column.getColumn("AaaUser", "*")); //No I18N
        Column column1 = Column.getColumn("AaaUser", "USER_ID"); //No I18N
        Criteria cri = new Criteria(column1, userId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("AaaUser")) { //No I18N
            Iterator it = dObject.getRows("AaaUser"); //No I18N
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                return (String) userRow.get("FIRST_NAME"); //No I18N
            }
        }
        return "";
    }

    public String getOrganizationAddress() throws Exception {
        return "ACME"; //No I18N
    }

    /**
     * Cached per table name. The query runs only on a cache miss, and the loaded store is then put
     * back into the cache. Only the five selected columns are loaded, so filters on any other
     * column will find nothing.
     */
    public RecordStore getCustomReportFoldersRecords() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CustomReport_Folder");
        RecordStore customReportFoldersRecord = (RecordStore) CacheUtil.getFromCache("CustomReport_Folder", tableNames, true);

        if (customReportFoldersRecord == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_DESC")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "OWNERID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "HELPDESKID")); //No I18N

            customReportFoldersRecord = RecordStores.indexedStoreBuilder().addIndex(new Index[]{Indexes.createNonUniqueIndex("FOLDER_ID")}).asIndexStore(); //No I18N
            customReportFoldersRecord.addAll(Records.query(sql).type(Record.Type.IN_MEMORY)::stream);
            CacheUtil.addToCache("CustomReport_Folder", customReportFoldersRecord, tableNames);
        }
        logger.log(Level.FINER, "CUSTOMREPORT_FOLDER Record::" + customReportFoldersRecord);
        return customReportFoldersRecord;
    }

    /**
     * Same caching scheme as the folder store. canDeleteOrScheduleReport filters on REPORTID,
     * OWNERID and IS_PUBLIC, so those columns must stay in this select list.
     */
    public RecordStore getCustomReportDetailsRecords() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CustomReport_Details");
        RecordStore customReportDetailsRecord = (RecordStore) CacheUtil.getFromCache("CustomReport_Details", tableNames, true);
        if (customReportDetailsRecord == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_DESC")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "FOLDER_ID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "IS_PUBLIC")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "OWNERID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "CHART_ID")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "ISREADONLY")); //No I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "HELPDESKID")); //No I18N

            customReportDetailsRecord = RecordStores.indexedStoreBuilder().addIndex(new Index[]{Indexes.createNonUniqueIndex("REPORTID")}).asIndexStore(); //No I18N
            customReportDetailsRecord.addAll(Records.query(sql).type(Record.Type.IN_MEMORY)::stream);
            CacheUtil.addToCache("CustomReport_Details", customReportDetailsRecord, tableNames);
        }
        logger.log(Level.FINER, "CUSTOMREPORT_DETAILS Record::" + customReportDetailsRecord);
        return customReportDetailsRecord;
    }

    /**
     * Returns the report id as a string when the current user may delete or schedule the report,
     * otherwise "-1". isDelete must not be null, since it is unboxed before the try block.
     */
    public String canDeleteOrScheduleReport(Long reportId, Long ownerId, Boolean isDelete) throws Exception {
        RecordStore customReportDetailsRecord = getCustomReportDetailsRecords();
        Filter filter = null;
        if (isDelete) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                // Users without either admin role may delete only a public report or one they own.
                filter = Filters.equal("REPORTID", reportId).and(Filters.notEqual("OWNERID", -1)).and(Filters.equal("IS_PUBLIC", Boolean.TRUE).or(Filters.equal("OWNERID", ownerId)));
            } else {
                // For deletion, reports with OWNERID -1 never match, even for SDAdmin and
                // ReportConfigAdmin.
                filter = Filters.equal("REPORTID", reportId).and(Filters.notEqual("OWNERID", -1));
            }
        } else {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                    filter = Filters.equal("REPORTID", reportId).and(Filters.equal("IS_PUBLIC", Boolean.TRUE).or(Filters.equal("OWNERID", ownerId)));
                } else {
                    filter = Filters.equal("REPORTID", reportId).or(Filters.equal("OWNERID", ownerId));
                }
            } else {
                // SDAdmin may schedule any report, including those with OWNERID -1.
                filter = Filters.equal("REPORTID", reportId);
            }
        }
        try {
            // A missing match and any lookup failure are both logged and end in "-1".
            return ((Record) customReportDetailsRecord.findFirst(filter).get()).getString("REPORTID");
        } catch (Exception e) {
            logger.log(Level.FINE,"Exception on getting reportId for report deletion or schedule status: "+e.getMessage());
            e.printStackTrace();
        }
        return "-1";
    }

}
