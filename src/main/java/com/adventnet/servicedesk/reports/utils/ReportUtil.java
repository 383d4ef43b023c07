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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.servicedesk.reports.sdpswissql.LongToDateParser;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperPrint;
import org.json.JSONObject;
import com.adventnet.servicedesk.common.DateTime;
import java.util.Set;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.io.IOUtils;
import java.sql.SQLException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CSVReader;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import javax.xml.parsers.ParserConfigurationException;
import net.sf.jasperreports.export.Exporter;
import org.json.JSONArray;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.utils.XMLExporter;
import com.calvodex.servicedesk.reports.zchart.HTMLConstructor;
import com.calvodex.servicedesk.utils.PDFExport;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.reports.utils.ReportType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.rule.Operation;
import java.time.DayOfWeek;
import java.time.LocalDate;
import org.apache.commons.lang3.RegExUtils;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.util.stream.Collectors;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.xml.JaxenXPathExecuterFactory;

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
    /**
     * Static, so every ReportUtil instance reads and sets the same flag, even though the accessors
     * are instance methods.
     */
    private static boolean isSceduleReportRunning = false; //No I18N
    public static String pdf_FontName = "FontName"; //No I18N
    public static String pdf_FontEncoding = "Encoding"; //No I18N
    public static String pdf_FontEmbedded = "Embedded"; //No I18N
    /**
     * Table and primary key column that hold the report definitions.
     */
    public static String reportsBaseTable = "CustomReport_Details"; //No I18N
    public static String reportsBaseTablePKColumn = "REPORTID"; //No I18N
    /**
     * Shared by all instances, and each rebuilt by its own init method.
     */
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
    /**
     * Three characters long, matching the bytesize-3 cut in getColumnTableDetails.
     */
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
                    filter = Filters.equal("REPORTID", reportId).and(Filters.equal("OWNERID", ownerId));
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

    /*
     * Report helpers for cached report settings, sub-report and column lookups, and string escaping.
     */

	public Hashtable getReportSettingVariables() throws Exception
	{
	    // On the ESM directory the settings are read under the default helpdesk; the finally block
	    // restores the caller's helpdesk id even when the lookup throws.
	    boolean isFromESM = MDHThreadLocal.isESMDirectory();
	    long originalHelpDeskId = MDHThreadLocal.getHelpdesk();
	    try		    
	    {
        if(isFromESM){
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        }
		List tableName=new ArrayList(1);	 
		tableName.add("CustomReportSettings");
		
		Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("reportsettings", tableName,true);
		if(hash == null)
		{
			hash = new Hashtable(5);
			
            SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("CustomReportSettings") );
            sql.addSelectColumn( Column.getColumn("CustomReportSettings","*")); 
            DataObject dObject=DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Iterator it= dObject.getRows("CustomReportSettings");
                Row userRow=null;
	            	if(it.hasNext())
				{ 
                     userRow=(Row)it.next();
					// Each toString needs a non-null column, and only the first settings row is
					// read.
					hash.put("stext_field_size", userRow.get("FSTEXTSIZE").toString());
					hash.put("text_field_size", userRow.get("FTEXTSIZE").toString());
					hash.put("date_field_size", userRow.get("FDATESIZE").toString());
					hash.put("group_date_format", userRow.get("GROUPDATEFORMAT").toString());
					hash.put("time_field_size", userRow.get("FTIMESIZE").toString());
					hash.put("number_field_size", userRow.get("FNUMBERSIZE").toString());
					hash.put("cell_width", userRow.get("CELLWIDTH").toString());
					hash.put("cell_height", userRow.get("CELLHEIGHT").toString());
					hash.put("replace_null_as", userRow.get("REPLACENULLAS").toString());
					hash.put("date_format", userRow.get("DATEFORMAT").toString());
					hash.put("removeTitle", userRow.get("REMOVETITLE").toString());
					hash.put("disableLink" , userRow.get("DISABLELINK").toString());
					hash.put("groupPerPage" , userRow.get("GROUPPERPAGE").toString());
					hash.put("includeShare" , userRow.get("INCLUDE_SHARE").toString());
					hash.put("maxColsBC", userRow.getInt("MAXCOLSBC"));
					hash.put("labelLengthSBC",userRow.getInt("LABELLENGTHSBC"));
					hash.put("fontpath",userRow.get("FONTPATH").toString());
					// Hashtable rejects null values, so these three columns must be non-null.
					// Unlike the entries above, they are stored as their raw objects, not strings.
					hash.put("columnAliasLength", userRow.get("COLUMNALIASLENGTH"));
					hash.put("maxSingleSelectableColumns", userRow.get("MAXSINGLESELECTABLECOLUMNS")); 
					hash.put("maxMultiSelectableColumns", userRow.get("MAXMULTISELECTABLECOLUMNS")); 
					hash.put("chartHeight", userRow.getInt("CHARTHEIGHT"));
					hash.put("chartWidth", userRow.getInt("CHARTWIDTH"));
					// A null CUSTOMIZE_EXCEL is stored as "false".
					hash.put("customizeExcel", userRow.get("CUSTOMIZE_EXCEL") !=null ? userRow.get("CUSTOMIZE_EXCEL").toString() : Boolean.FALSE.toString());
				}
				// The table is cached only when the DataObject contains it. Otherwise the empty
				// Hashtable is returned and the next call queries again.
				CacheManager.getCacheRepository().addToCache("reportsettings", hash, tableName);
			}

		}
		return hash;
	    }
	    finally { // for ESM
	        if(isFromESM){
	            MDHThreadLocal.setHelpdeskId(originalHelpDeskId);
	        }
	    }
	}

	public HashMap getSummarySubReports(Long moduleId) throws Exception
    {
        HashMap hash = new LinkedHashMap();
        try
        {

        SelectQueryImpl sql=getSubReportsSQLForModuleId(moduleId);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        // Rows are sorted by title before iterating, so the LinkedHashMap yields sub-reports in
        // title order. A repeated SUBREPORT_ID keeps its first position and its last title.
        dObject.sortRows("SubReportMapping",new SortColumn[]{new SortColumn(new Column("SubReportMapping", "REPORT_TITLE"),true)});
        if(dObject.containsTable("SubReportMapping")){
            Iterator it= dObject.getRows("SubReportMapping");
            Row userRow=null;
            while(it.hasNext())
            { 
             userRow=(Row)it.next();
            hash.put(userRow.get("SUBREPORT_ID").toString(), userRow.get("REPORT_TITLE").toString());
            }
        }
        return hash;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Builds the sub-report query for a module. If the module has a parent, sub-reports of the
     * parent's summary reports are matched too. Only the first Report_Modules row is used.
     */
    protected SelectQueryImpl getSubReportsSQLForModuleId(Long moduleId) throws Exception
	{
    	SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("Report_Modules") );
        sql.addSelectColumn( Column.getColumn("Report_Modules","*")); 
        Column column= Column.getColumn("Report_Modules","MODULE_ID");
        Criteria cri= new Criteria(column,moduleId,0);
        sql.setCriteria(cri);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if(dObject.containsTable("Report_Modules")){
            Iterator it= dObject.getRows("Report_Modules");
            if(it.hasNext())
            { 
            	Row userRow = (Row)it.next();
            	Long tmp_id = (Long)userRow.get("PARENT_ID");
            	if(tmp_id != null)
            	{
            		parentId = tmp_id.toString();
            	}
            }
        }
    	sql= new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
		String[] bs1={"REPORTID"};
		String[] rf1={"REPORT_ID"};
		Join join1=new Join("SummaryMainReportDetails", "SubReportMapping", bs1,rf1,2);
		sql.addJoin(join1);
		
		sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORTID"));
		sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"));
		
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));

		cri= new Criteria(Column.getColumn("SummaryMainReportDetails","MODULE_ID"),moduleId,0);
		if(parentId != null)
		{
			cri = cri.or(Column.getColumn("SummaryMainReportDetails","MODULE_ID"), parentId, 0);
		}
		sql.setCriteria(cri);
		return sql;
	}
	
	public Locale getLocale(Long userId) throws Exception{
		Locale locale = null;
		if(userId != null){
			locale = ResourcesUtil.getInstance().getLocale(userId);
		}else{
			// Without a user the JVM default locale is used.
			locale = Locale.getDefault();
		}
		return locale;
	}
	
	/**
	 * Doubles every backslash, so "a\b" becomes "a\\b". index always points past the last doubled
	 * pair, so the inserted and shifted backslashes are never doubled again. A null str throws, so
	 * callers must check for null first.
	 */
	public static String escapeBackslash(String str) {
	  StringBuffer s = new StringBuffer(str);
	  int index = 0;
	  for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '\\') {
	      // The scan resumes from index, not i, because each insert shifts the rest of the buffer
	      // one place right.
	      index = s.indexOf("\\", index);
	      if (index < 0)
	        break;
	      s.insert(index, '\\');
	      index = index + 2;
	    }
	  }

	  return s.toString();
	}
	
	public String escapeSpecialCharacters(String string){
		if(string != null){
			// Backslashes are escaped before quotes, so the backslash added in front of each quote
			// is not doubled. Example: a"b\c becomes a\"b\\c.
			string = escapeBackslash(string);
			// The replacement string is backslash plus quote; the backslash is escaped once for
			// Java and once for replaceAll.
			string = string.replaceAll("\"", "\\\\\"");
			
		}
		return string;
	}

    public boolean isOrgLogoEnabled() throws Exception {
		List tableName=new ArrayList(1);	 
		tableName.add("SDOrgDetail");
		
		// The flag is cached under "LOGOENABLED", tied to SDOrgDetail.
		Boolean logoEnabled = (Boolean)CacheManager.getCacheRepository().getFromCache("LOGOENABLED", tableName,true);
	    if(logoEnabled == null)
		{
    		SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SDOrgDetail") );
	        sql.addSelectColumn( Column.getColumn("SDOrgDetail","*")); 
            DataObject dObject=DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("SDOrgDetail")){
                Iterator it= dObject.getRows("SDOrgDetail");
                Row userRow=null;
	            if(it.hasNext())
				{
					userRow = (Row)it.next();
					// Only the text "true" enables the logo. Any other value caches FALSE.
					if("true".equals(userRow.get("DISPLAYLOGOINPO").toString()))
					{    			
						logoEnabled = true;
			            CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.TRUE,tableName);
					}
					else
					{
			    		CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.FALSE,tableName);
					}
				}
	    	}
		}
	    // With no SDOrgDetail row nothing is cached and false is returned, so the next call
	    // queries again.
	    if(logoEnabled == null)
		{
	    	return false;
		}
	    else
	    {
	    	return logoEnabled;
	    }
    }

    public Vector getAvailableModules(String reportTypeId) throws Exception
    {
    	Vector v = new Vector();
        
        SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("ReportModuleMapping") );
        sql.addSelectColumn( Column.getColumn("ReportModuleMapping","*")); 
         Column column= Column.getColumn("ReportModuleMapping","TYPE_ID");
        Criteria cri;
        // A null reportTypeId sets no criteria, so module ids of every mapping are returned as
        // strings, duplicates included.
        if(reportTypeId != null){
        	cri = new Criteria(column, reportTypeId, 0);
        	sql.setCriteria(cri);
	    }
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("ReportModuleMapping")){
            Iterator it= dObject.getRows("ReportModuleMapping");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
    			v.add(userRow.get("MODULE_ID").toString());
	       	}
        }
	    return v;
    }
    public String getFolderID(String reportId) throws Exception
    {
    	if(reportId != null)
    	{
    		// reportId must be numeric or new Long throws. A null id or an unknown report returns
    		// null.
    		HashMap report = (HashMap)ReportDataUtil.getInstance().getReports().get(new Long(reportId));
    		if(report != null)
    		{
    			return report.get("FOLDER_ID").toString();
    		}
    	}
    	return null;
    }

    public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception
    {
    	ArrayList v = new ArrayList();
           
        SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SubReportColumns") );
        sql.addSelectColumn( Column.getColumn("SubReportColumns","*")); 
         Column column= Column.getColumn("SubReportColumns","SUBREPORT_ID");
        Criteria cri= new Criteria(column,subreportIds,8);
        sql.setCriteria(cri);
        
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SubReportColumns")){
            Iterator it= dObject.getRows("SubReportColumns");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
				v.add((Long)userRow.get("COLUMN_ID"));
	       	}
        }
        
    	return v;
    }

    public ArrayList getMainReportColumnIds(Long moduleId, boolean filterDisplayCols) throws Exception
    {
    	ArrayList v = new ArrayList();
         SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("Report_Modules") );
        sql.addSelectColumn( Column.getColumn("Report_Modules","*")); 
        Column column= Column.getColumn("Report_Modules","MODULE_ID");
        Criteria cri= new Criteria(column,moduleId,0);
        sql.setCriteria(cri);
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if(dObject.containsTable("Report_Modules")){
            Iterator it= dObject.getRows("Report_Modules");
            if(it.hasNext())
            { 
            	Row userRow = (Row)it.next();
            	Long tmp_id = (Long)userRow.get("PARENT_ID");
            	if(tmp_id != null)
            	{
            		parentId = tmp_id.toString();
            	}
            }
        }
    	// Collects the column ids of the summary main reports for this module or its parent.
    	sql= new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
		sql.addSelectColumn( Column.getColumn("SummaryMainReportColumns","*")); 
		
		String[] bs={"REPORTID"};
		String[] rf={"REPORTID"};
		Join join1=new Join("SummaryMainReportDetails", "SummaryMainReportColumns", bs,rf,2);
		sql.addJoin(join1);
		column= Column.getColumn("SummaryMainReportDetails","MODULE_ID");
		cri= new Criteria(column,moduleId,0);
		if(parentId != null)
		{
			cri = cri.or(column, parentId, 0);
		}

		// Restricts the result to columns whose DISPLAY_STATUS is true.
		if(filterDisplayCols){
		    String[] bs1={"COLUMN_ID"};
		    String[] rf1={"COLUMN_ID"};
		    Join join2=new Join("SummaryMainReportColumns", "ReportColumnDetails", bs1,rf1,2);
		    sql.addJoin(join2);
		    column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
            cri = cri.and(column, Boolean.TRUE, 0);
		}
		
		sql.setCriteria(cri);
		RelationalAPI.getInstance().getSelectSQL(sql);

		dObject=DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SummaryMainReportColumns")){
            Iterator it= dObject.getRows("SummaryMainReportColumns");
            Row userRow=null;
            while(it.hasNext())
	       	{
    			userRow = (Row)it.next();
				v.add((Long)userRow.get("COLUMN_ID"));
	       	}
        }
        
    	return v;
    }
       
    public HashMap getSummaryColumnTableDetails(ArrayList colIds,Long moduleId,Locale locale) throws Exception
    {
    
        DataObject dObject= getModuleNames();
    	Long parentId = null;
        if(dObject.containsTable("Report_Modules")){
        	Criteria cri= new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),moduleId,0);
            Iterator it= dObject.getRows("Report_Modules",cri);
            if(it.hasNext()){ 
                Row userRow=(Row)it.next();
                parentId = (Long)userRow.get("PARENT_ID");
                if(parentId != null)
                {
                	// Column details are always read under the parent module when one exists, and
                	// getSubModule is queried with that id.
                	moduleId = parentId;
                }
            }
        }
    	DataObject dObj = getAllReportColumnDetails(moduleId);
    	Criteria cri = null;
    	for(Object id: colIds){
    		if(cri != null){
    			cri = cri.or(Column.getColumn("ReportColumnDetails","COLUMN_ID"), id, 0);
    		}else{
    			cri = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), id, 0);
    		}
    	}

        Iterator it= dObj.getRows("ReportColumnDetails",cri);
        
       	HashMap data=new LinkedHashMap();
        Row row=null,srow=null,dataType=null;
        Long colId=null;
    	TableColumn tc=null;
    	
        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	int bytesize=getColumnDisplayNameSize();
        while(it.hasNext()){
            row=(Row)it.next();
            // getSubModule must return a row for every SUBMODULE_ID here, or the next line throws.
            srow=getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
            colId=(Long)row.get("COLUMN_ID");
            tc=new TableColumn();
           	tc.tableName=(String)srow.get("TABLE_NAME");
           	tc.tableAlias=(String)srow.get("TABLE_ALIAS");
           	tc.columnName=row.get("COLUMN_NAME").toString();
            tc.displayName=row.get("DISPLAY_NAME").toString();
            tc.apiDisplayName=row.get("APIDISPLAY_NAME")== null ? null :row.get("APIDISPLAY_NAME").toString();
            if(row.get("COLUMN_ALIAS") != null)
            {
            	tc.columnAlias=row.get("COLUMN_ALIAS").toString();
            }
            else
            {
            	tc.columnAlias=tc.columnName;
            }
            try
            {
            	// If the bundle lookup fails, the raw name is used with its quotes and dollar
            	// signs removed.
            	tc.displayName = bnd.getString(tc.displayName);	                	
            }
            catch(Exception e)
            {
            	tc.displayName =  tc.displayName.replaceAll("\"","");
            	// The dollar sign is escaped because replaceAll reads its pattern as a regex.
            	tc.displayName = tc.displayName.replaceAll("\\$","");
            }
            // The limit counts bytes in the platform default charset, not characters. With
            // bytesize 20, a 25-byte name keeps its first 17 bytes and gains "...", giving 20.
            if(tc.displayName.getBytes().length > bytesize)
            {
            	tc.displayName = new String(tc.displayName.getBytes(), 0, bytesize-3);
            	tc.displayName = tc.displayName.concat(ellipsis);
            }
            // Every DATA_TYPE must have an RDTDefinition row.
            dataType = rDataType.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), (Long)row.get("DATA_TYPE"), 0));
            tc.dataType=dataType.get("TYPE_NAME").toString();
            // The map keeps the row order of ReportColumnDetails, keyed by COLUMN_ID.
            data.put(colId,tc);      
        }
    	
    	return data;
    }
    
    public HashMap getSubReportMappingDetails(Long subreportIds) throws Exception
    {
    	HashMap hash = new LinkedHashMap(2);
    	SelectQueryImpl sql=new SelectQueryImpl( Table.getTable("SubReportMapping") );
    	// For MSP or SCP the query starts from SummaryMainReportDetails, so only sub-reports with
    	// a joined main report match.
    	if(ServiceDeskUtil.isMSPOrSCP()){
    	    sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails")); 
    	    sql.addJoin(new Join("SummaryMainReportDetails", "SubReportMapping",new String[] { "REPORTID" },new String[] { "REPORT_ID" }, 2));
    	}
        sql.addSelectColumn( Column.getColumn("SubReportMapping","*")); 
        Column column= Column.getColumn("SubReportMapping","SUBREPORT_ID");
        Criteria cri= new Criteria(column,subreportIds,0);
        sql.setCriteria(cri);
        
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        
        if(dObject.containsTable("SubReportMapping")){
            Iterator it= dObject.getRows("SubReportMapping");
            Row userRow=null;
            // Only the first matching row is read, and its three columns must be non-null. With no
            // match the map stays empty.
            if(it.hasNext())
            {
            	userRow = (Row)it.next();
				hash.put("REPORT_TITLE", userRow.get("REPORT_TITLE").toString());
				hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
				hash.put("MAP2", userRow.get("MAP2").toString());
            }
        }
    	
    	return hash;
    }    

    public ArrayList getSubReportColumnIds(Long subreportIds) throws Exception
    {
        return getSubReportColumnIds(new Long[]{subreportIds});
    }

    public HashMap getColumnTableDetails(Long moduleId,ArrayList colIds,Locale locale) throws Exception
    {
        return getColumnTableDetails(moduleId, colIds.toArray(),locale);
    }
    public ArrayList<Long> getHrefColumnIDs(ArrayList scolids,Long moduleId) throws Exception {
	ArrayList<Long> colids = new ArrayList<Long>(); 
	try {
	    // The request metrics module never has link columns.
	    if(moduleId != null && moduleId.equals(getModuleIdByName("request.metrics.report"))){
		return colids;
	    }
	    DataObject dObject = getAllReportColumnDetails(moduleId);
	    Column column = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
	    Criteria cri=null;
		for (Object tid : scolids) {
			if (cri != null) {
				cri = cri.or(column, (Long) tid , 0);
			} else {
				cri = new Criteria(column, (Long) tid , 0);
			}
		}
		// Only columns whose HREFID matches this criterion are kept. An empty scolids leaves cri
		// null, so and() throws, and the catch returns the empty list.
		column = Column.getColumn("ReportColumnDetails", "HREFID");
		Criteria cri1 = new Criteria(column, null, 1);
		cri = cri.and(cri1);
		Iterator it = dObject.getRows("ReportColumnDetails", cri);
		Vector hrefids = new Vector();
		while (it.hasNext()) {
			hrefids.add(((Row) it.next()).get("HREFID"));
		}
		if (hrefids.size() > 0) {
			dObject = getHyperLinkConfiguration();
			if (dObject.containsTable("HyperlinkConfiguration")) {
				cri = null;
				for (Object id : hrefids) {
					if (cri != null) {
						cri = cri.or(Column.getColumn("HyperlinkConfiguration", "HREFID"),
								id, 0);
					} else {
						cri = new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), id, 0);
					}
				}
				
				it = dObject.getRows("HyperlinkConfiguration", cri);
				Row userRow = null;
				while (it.hasNext()) {
					userRow = (Row) it.next();
					// addColumn fills colids from each link URL.
					addColumn(((String) userRow.get("URL")), colids);
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return colids;
    }
  
  public String getLinkURL(Long hrefId) throws Exception{
    DataObject dObject = getHyperLinkConfiguration();
	Row row = dObject.getRow("HyperlinkConfiguration", new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), hrefId, 0));
	String url = null;
	// Returns null when no configuration has this HREFID.
	if(row != null){
		url = (String)(String)row.get("URL");
	}
	return url;
  }

    /**
     * Returns the HyperlinkConfiguration rows with their $F{...} placeholders resolved. The result
     * is cached under REPORT_LINK_CONFIG, so the rewrite runs only on a cache miss.
     */
    private DataObject getHyperLinkConfiguration()throws Exception
    {
        // getting cached
        DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_LINK_CONFIG",new ArrayList(),true);
        if(dObj == null)
        {
            // get all HyperlinkConfiguration table row from db
            dObj = DataAccessUtil.getInstance().get("HyperlinkConfiguration",(Criteria)null);
            logger.log(Level.FINE, "Report :: HyperLinkConfiguration dObj ---> {0}", dObj);
            // get all 'ReportColumnDetails:column_id:' PATTERN rows from db
            Criteria c = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), 100000000, 7 );
            c = c.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"),"ReportColumnDetails:column_id:*",2));
            DataObject dobj1 = DataAccessUtil.getInstance().get("UVHValues", c);
            // Rows are keyed by their full PATTERN string. If two rows share a pattern, the last
            // one read wins.
            HashMap<String, Row> genValuesMap = new HashMap<>();
            // store rows into a map with PATTERN string as key
            if(dobj1.containsTable("UVHValues")){
            	Iterator dobj1Iterator=dobj1.getRows("UVHValues");
            	while(dobj1Iterator.hasNext()){
            		Row row=(Row)dobj1Iterator.next();
            		genValuesMap.put(row.getString("PATTERN"),row);
            	}
            }
            Iterator itr = dObj.getRows("HyperlinkConfiguration");
            while(itr.hasNext())
            {
                Row row = (Row)itr.next();
                String url = (String)row.get("URL");
                String newURL = "";

                // Each pass copies the text up to and including "$F{" into newURL, then takes the
                // id up to the next "}". A placeholder with no closing brace makes indexOf return
                // -1, and substring then throws StringIndexOutOfBoundsException. A null URL throws
                // before the loop starts.
                int indexs = url.indexOf("$F{");
                int indexe = -1;
                while(indexs >=0)
                {
                    newURL = newURL+url.substring(0,indexs+3);
                    url = url.substring(indexs+3);
                    indexe = url.indexOf("}");
                    String colId = url.substring(0,indexe);
                    logger.log(Level.FINE, "Report :: colId-111 ---> {0}", colId);
                    // Only ids carrying the ReportColumnDetails:column_id: pattern are rewritten.
                    // Example: if a UVHValues row whose PATTERN equals the whole id has GENVALUES
                    // 301, then $F{ReportColumnDetails:column_id:5} becomes $F{301}. Ids with no
                    // matching row, and all other ids, are kept exactly as written.
                    if(colId.startsWith("ReportColumnDetails:column_id:"))
                    {
                        // get the row having PATTERN as in colId string from map and put GENVALUES in colId string.
                        // eg replacing the string ReportColumnDetails:column_id: from colId into the corresponding GENVALUES;
            			// constructing back the URL in the form of $F{actualID}
                            Row genValue=genValuesMap.get(colId);
                            if(genValue!=null){
                        		colId=String.valueOf((Object)genValue.get("GENVALUES"));
                    		}
                        }
                    newURL = newURL+colId;
                    // The remainder keeps its leading "}", so the closing brace is copied with the
                    // following text, either on the next pass or by the final append.
                    url = url.substring(indexe);
                    indexs = url.indexOf("$F{");
                }
                newURL = newURL+url;
                row.set("URL",newURL);
                dObj.updateRow(row);
            }
            logger.log(Level.FINE, "Report :: Updated dObj-111 ---> {0}", dObj);
            // Stored with an empty table list.
            CacheManager.getCacheRepository().addToCache("REPORT_LINK_CONFIG",dObj,new ArrayList());
        }
        return dObj;
    }

    private void addColumn(String url,ArrayList colids)throws Exception
    {
        int indexs = url.indexOf("$F{");
        while(indexs >=0)
        {
            // The search for "}" starts at the placeholder. Without a closing brace, indexe is -1
            // and substring throws.
            int indexe = url.indexOf("}",indexs);
            String colId = url.substring(indexs+3,indexe);
            if(!colids.contains(colId.trim()))
            {
                // Every placeholder must hold a plain decimal id with no surrounding spaces,
                // because new Long throws NumberFormatException otherwise. This means URLs need
                // their pattern ids already resolved, as getHyperLinkConfiguration does.
                colids.add(new Long(colId));
            }
            // The remainder keeps its leading "}", so the next "$F{" search starts past the id
            // just read.
            url = url.substring(indexe);
            indexs = url.indexOf("$F{");
        }
    }

    public String parseReportQuery(Long userId,String query)
    {
        return query;
    }

    /**
     * Returns TableColumn details keyed by COLUMN_ID, in the order the rows are read. Only rows
     * whose COLUMN_ID equals one of colIds are included, since the criteria are OR-ed together.
     */
    public HashMap getColumnTableDetails(Long moduleId,Object[] colIds,Locale locale) throws Exception
    {
        DataObject dObj = getAllReportColumnDetails(moduleId);
        Criteria cri = null;
        for (Object id : colIds) {
            if (cri != null) {
                cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
            } else {
                cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
            }
        }
        Iterator it = dObj.getRows("ReportColumnDetails",cri);

        HashMap data = new LinkedHashMap();
        Row row = null,srow=null,dataType=null;
        Long colId = null;
        TableColumn tc=null;

        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int bytesize=getColumnDisplayNameSize();
        while(it.hasNext())
        {
           row = (Row)it.next();
           srow =getSubModule(moduleId,(Long)row.get("SUBMODULE_ID"));
           colId = (Long)row.get("COLUMN_ID");
           tc = new TableColumn();
           tc.tableName = (String)srow.get("TABLE_NAME");
           tc.tableAlias =(String)srow.get("TABLE_ALIAS");
           tc.columnName = row.get("COLUMN_NAME").toString();
           tc.displayName = row.get("DISPLAY_NAME").toString();
           tc.apiDisplayName=row.get("APIDISPLAY_NAME")==null ? null : row.get("APIDISPLAY_NAME").toString();
           if(row.get("COLUMN_ALIAS") != null){
               tc.columnAlias = row.get("COLUMN_ALIAS").toString();
           }
           else{
               // Falls back to the column name when no alias is stored.
               tc.columnAlias = tc.columnName;
           }
           // DISPLAY_NAME is first treated as a resource key. If the lookup fails, the raw text is
           // kept with quotes and dollar signs removed; "\\$" escapes the regex end anchor.
           try{
            tc.displayName = bnd.getString(tc.displayName);
           }
           catch(Exception e2){
               tc.displayName = modifyAdditionalField(tc.displayName);
               tc.displayName= tc.displayName.replaceAll("\"", "");  
               tc.displayName= tc.displayName.replaceAll("\\$", "");  
           }
           // The limit is in bytes of the platform default charset, not in characters. Example
           // with bytesize 20: a 25-byte name keeps its first 17 bytes and gains "...", giving 20.
           // bytesize must be at least 3, or the length passed to new String is negative and
           // throws.
           if(tc.displayName.getBytes().length > bytesize){
               tc.displayName=new String(tc.displayName.getBytes(), 0, bytesize-3);
               tc.displayName=tc.displayName.concat(ellipsis);
           }
           // Every DATA_TYPE must have a matching RDTDefinition row, or the get on the next line
           // fails.
           dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"),(Long)row.get("DATA_TYPE"),0));
           tc.dataType = dataType.get("TYPE_NAME").toString();
           data.put(colId,tc);
        }
        return data;
    }

    /**
     * A null value becomes the string "-1".
     */
    public static String replaceNullValue(Object str){
		if(str == null){
			return "-1";
		}
		return str.toString();
	}

    /**
     * Converts a byte count to a size string using 1024 steps. KB and MB use integer division, so
     * 1536 gives "1 KB" and 3000000 gives "2 MB". Only GB keeps decimals. Zero or negative input
     * gives "0 b".
     */
    public static String convert(long data) throws Exception {
        String cdata = "0 b";
        if (data > 0) {
            if (data < (1024)) {
                cdata = data + " b";
            } else if (data >= (1024) && data < (1024 * 1024)) {
                data = data / 1024;
                cdata = data + " KB";
            } else if (data >= (1024 * 1024) && data < (1024 * 1024 * 1024)) {
                data = data / (1024 * 1024);
                cdata = data + " MB";
            } else {
                // The .0 forces floating division, so 1610612736 gives 1.5 before formatting.
                double newData = data / (1024 * 1024 * 1024.0);
                cdata = DoubleFormat.format(new Double(newData), ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed(),DefaultReportCustomizer.getMinPrecision()) + " GB";
            }
        }
        return cdata;
    }
    public DataObject getSettingsColumnSize() throws Exception
    {
        String cacheKey = "REPORT_CUSTOM_SETTINGS_DO";
        DataObject result= null;
        List tables = new ArrayList();
        tables.add("CustomReportSettings");
        result = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheKey);
        if(result == null)
        {
            SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            result = DataAccessUtil.getInstance().get(sql);
            // Cached together with the CustomReportSettings table name.
            CacheManager.getCacheRepository().addToCache(cacheKey, result, tables);
        }
        return result;
    }
    public static void addSuccessMessage(HttpServletRequest request, String message)
    {
        try {
            // If the bundle lookup fails, the message is stored without the success prefix.
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
        } catch (Exception e) {
        	e.printStackTrace();
        }

        request.setAttribute("operation_success", message);
    }
    public boolean clearReportCache(File dir)
    {
        try{
            String logStr = "Going to clear report cache directory.  Directory to be deleted : " + dir.toString();
            // A system log entry is written before the directory is removed. Any exception returns
            // false instead of propagating.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", logStr, "", 2, 2);
            return ServiceDeskUtil.getInstance().clearReportCache(dir);
        }
        catch(Exception e){
           logger.log(Level.SEVERE, "Report :: Exception while clearing report cache directory : ", e);
        }
        return false;
    }

    public CVTableModel getTableModel(SelectQuery sqImpl)throws Exception{
        CVTableModel model = null;
        CustomViewManager cvMgr =ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData=cvMgr.getData(new CustomViewRequest(sqImpl));
        model=(CVTableModel)viewData.getModel();
        return model;
    }

    public SelectQueryImpl getReportItemsQuery(String reportType,Long folderID, Long userId) throws Exception {
        try{
            Table tbl = new Table("CustomReport_Details");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Column col1 = new Column("CustomReport_Details", "REPORTID","Report ID");
            sqi.addSelectColumn(col1);
            Column col2 = new Column("CustomReport_Details", "REPORTTYPE_ID","ReportType ID");
            sqi.addSelectColumn(col2);
            Column col3 = new Column("CustomReport_Details", "REPORT_NAME","Name");
            sqi.addSelectColumn(col3);
            Column col4 = new Column("CustomReport_Details", "REPORT_DESC","Description");
            sqi.addSelectColumn(col4);
            Column col5 = new Column("CustomReport_Folder", "FOLDER_NAME","Folder");
            sqi.addSelectColumn(col5);
            Column col6 = new Column("CustomReport_Details", "IS_PUBLIC","Public report");
            sqi.addSelectColumn(col6);
            Column col7 = new Column("SDUser", "USERID","OwnerID");
            sqi.addSelectColumn(col7);
            Column col8 = new Column("AaaUser", "FIRST_NAME","Owner");
            sqi.addSelectColumn(col8);
            SortColumn sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
            sqi.addSortColumn(sc);
            sc = new SortColumn(new Column("CustomReport_Details", "REPORTID","Report ID"), true);
            sqi.addSortColumn(sc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, 1);

            sqi.addJoin(join1);
            String[] baseTblCol4 = {"OWNERID"};
            String[] refTblCol4 = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, 1);
            sqi.addJoin(join4);

            String[] baseTblCol5 = {"USERID"};
            String[] refTblCol5 = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, 1);
            sqi.addJoin(join5);

            Column col2x = null;
            Criteria criteria1=null;

            // A null folder or -1 means every folder.
            if((folderID != null) && (! new Long(-1).equals(folderID))){
                col2x = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2x, folderID, 0);
            }
            // The user sees reports they own, public reports, and reports owned by "-1". The two
            // branches build the same OR, and the second one ANDs it with the folder filter.
            if(userId != null){
                Column col3x = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3x, userId, 0);
                Column col6x = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col6x, Boolean.TRUE, 0);
                Column col3y = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col3y, "-1", 0);
                if(criteria1 !=null){
                    criteria3=criteria3.or(criteria4);
                    criteria3=criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                }else{
                    criteria3=criteria3.or(criteria5);
                    criteria1=criteria3.or(criteria4);
                }
            }
            if(reportType!=null){
                Column col6x = new Column("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6x, reportType, 0);
                criteria1 = criteria1 == null ? criteria6 : criteria1.and(criteria6);
            }
            logger.log(Level.FINE, "Report :: Criteria to be excluded for modules : {0}", criteria1);
            sqi.setCriteria(criteria1);
            // This must run after setCriteria, which would otherwise replace whatever criteria it
            // adds.
            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
            return sqi;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {

        Table tbl = Table.getTable("ReportScheduleTask");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);

        // Admins and report config admins see every schedule; everyone else sees only the tasks
        // they own.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")){
            //Apply criteria only if user is neither SDAdmin nor ReportConfigAdmin
            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, 0);
            sqi.setCriteria(cri);
        }
        Range range = new Range(1 , -1);
        sqi.setRange(range);

        String[] baseTblCol = {"TASKID"};

        String[] refTblCol = {"TASKID"};

        Join join = new Join("ReportScheduleTask", "ReportScheduleMapping", baseTblCol, refTblCol, 2);

        String[] baseTblCol1 = {"REPORTID"};

        String[] refTblCol1 ={"REPORTID"};

        Join join1 = new Join("ReportScheduleMapping", "CustomReport_Details", baseTblCol1, refTblCol1, 2);

        String[] baseTblCol2 = {"OWNERID"};

        String[] refTblCol2 = {"USERID"};

        Join join2 = new Join("ReportScheduleTask","SDUser", baseTblCol2, refTblCol2, 2);

        String[] baseTblCol3 = {"USERID"};

        String[] refTblCol3 = {"USER_ID"};

        Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 2);

        String[] tblCol4 = {"TASKID"};
        Join join4 = new Join("ReportScheduleTask","ReportToScheduleAPIMapping", tblCol4,tblCol4, 2);

        String[] tblCol5 = {"SCHEDULE_ID"};
        Join join5 = new Join("ReportToScheduleAPIMapping","Task_Input",tblCol5,tblCol5, 2);

        sqi.addJoin(join);
        sqi.addJoin(join1);
        sqi.addJoin(join2);
        sqi.addJoin(join3);
        sqi.addJoin(join4);
        sqi.addJoin(join5);

        sqi.addSelectColumn(new Column("CustomReport_Details","REPORT_NAME","Report Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details","REPORTTYPE_ID","Report Type ID"));
        sqi.addSelectColumn(new Column("CustomReport_Details","REPORTID"));
        sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME","Owner"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","REPORT_TYPE","Report Type"));
        sqi.addSelectColumn(new Column("ReportScheduleMapping","REPORTID","Report Id"));
        sqi.addSelectColumn(new Column("Task_Input","SCHEDULE_TIME","Start Time"));
        sqi.addSelectColumn(new Column("Task_Input","ADMIN_STATUS"));
        sqi.addSelectColumn(new Column("Task_Input","EXECUTION_FINISH_TIME","End Time"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","MAILID","Send To"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","TASKID",ID));
        sqi.addSelectColumn(new Column("ReportToScheduleAPIMapping","SCHEDULE_ID","Schedule ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","OWNERID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","SUBJECT"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","MESSAGE"));
        sqi.addSelectColumn(new Column("ReportScheduleTask","SCHEDULELOCATION"));

        return sqi;
    }

    /**
     * Only the text from the first "where" onward is rewritten; the select list is returned
     * untouched. A query with no "where" comes back unchanged.
     */
    public static String parseDateCriteriaColumns(String sqlQuery,String dbVendor) throws Exception {
        // search for the where index
        StringUtil stUtil = StringUtil.getInstance();
        int index = stUtil.getIndex(sqlQuery,"where","first","start");
        if(index < 0){
            return sqlQuery;
        }
        String beforeWhile = sqlQuery.substring(0,index);
        String afterWhile = sqlQuery.substring(index,sqlQuery.length());
        StringBuffer sql = new StringBuffer(afterWhile.toString());

        // search for 'datetolong' in sql query
        // if found and the function is not closed properly, throw an error

        index = stUtil.getIndex(sql.toString(),"datetolong","first","start");
        while(index > 0){
            int sindex = sql.indexOf("(",index);
            int eindex = sql.indexOf(")",index);
            if((sindex < 0 && eindex < 0) ){
                break;
            }
            // "(" and ")" must both follow the function name, otherwise the call is rejected.
            if((sindex > index) && (index < eindex)){
            	StringBuffer dateString = new StringBuffer(sql.substring(sindex,eindex+1));
                String date = null;
                try{
                    // The date is the text between the first and last single quote. If the quotes
                    // are missing, substring throws and the error is reported as a syntax error.
                    date = dateString.substring(dateString.indexOf("'") + 1,dateString.lastIndexOf("'")).trim();
                }catch(Exception e){
                    throw new Exception("Syntax error : near "+dateString );
                }
                if(date != null){
                    // Formats are tried from longest to shortest. DateFormat.parse(String) accepts
                    // trailing text, so a shorter pattern tried first would silently drop the time
                    // part.
                    String[] formats={"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd HH","yyyy-MM-dd"};
                    for(int i=0;i<4;i++){
                        try
                        {
                            SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
                            long longDate = dObj.parse(date).getTime();
                            // Dates before the epoch give a negative value and are rejected.
                            if(longDate < 0){
                                throw new Exception("Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                            }
                            // The whole call, from the function name through ")", is replaced by
                            // epoch milliseconds parsed in the default time zone. The rewritten
                            // text no longer contains datetolong, so the loop moves on to the next
                            // call.
                            sql.replace(index,eindex + 1,new Long(longDate).toString());
                            break;
                        }catch(ParseException pe){
                            if(i==3){
                                throw new Exception(pe.getMessage()+" and date criteria format should be \n'yyyy-MM-dd HH:mm:ss' [OR] \n'yyyy-MM-dd HH:mm' [OR] \n'yyyy-MM-dd HH' [OR] \n'yyyy-MM-dd'");
                            }
                            continue;
                        }catch(Exception e){
                            throw new Exception("Date format error : "+e.getMessage()+" and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
                        }
                    }
                }
            }else{
                throw new Exception("Syntax error : function LONGTODATE not closed properly!");
            }
            index = stUtil.getIndex(sql.toString(),"datetolong","first","start");
        }
        return beforeWhile+sql.toString();
    }

    /**
     * Rejoins a LONGTODATE column that a comma split broke in two: a piece with LONGTODATE and no
     * ")" is joined to the next one. Example: "LONGTODATE(a" and " 'fmt')" become "LONGTODATE(a,
     * 'fmt')". If such a piece comes last, it is dropped.
     */
    private static String[] mergeDateColumns(String[] columns) throws Exception {
        Vector cols = new Vector();
        int size = 0;
        size = columns.length;
        for(int i = 0;i<size;i++){
            if((columns[i].trim().indexOf("LONGTODATE")>=0) && (columns[i].trim().lastIndexOf(")") == -1) ){
                i++;
                if(i<size){
                    cols.add(columns[i-1]+","+columns[i]);
                }
            }else{
                cols.add(columns[i]);
            }
        }
        size = cols.size();
        String[] tmpCols = new String[size];
        for(int i=0;i<size;i++){
            tmpCols[i] = (String)cols.get(i);
        }
        return(tmpCols);
    }

    public static Properties parseDateColumns(String sql) throws Exception{
        SelectQueryStatement statement = (SelectQueryStatement) (Object) new SwisSQLAPI(sql).parse();
        LongToDateParser longToDateParser = new LongToDateParser(statement);
        Vector date_columns = longToDateParser.getDateColumnIndex();
        Hashtable date_formats = longToDateParser.getDateColumnFormat();
        sql = longToDateParser.statement.toString();
        // Stripping the name case-insensitively leaves the argument in its parentheses, so the
        // column is still valid SQL.
        sql = sql.replaceAll("(?i)LONGTODATE", "");

        Properties prop = new Properties();
        prop.put("SQL", sql);
        prop.put("DATE_FUNCTION_CI", date_columns);

        // DATE_FORMAT is set only when formats were found, so readers must allow it to be absent.
        // The values stored here are a Vector and a Hashtable, not Strings.
        if(!date_formats.isEmpty())
            prop.put("DATE_FORMAT", date_formats);

        return prop;

    }

	public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
		ColumnData cd = null;

		if (query == null) {
			return null;
		}

		try {
			String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0].trim();

			int group_column = -1;
			try {
				group_column = Integer.parseInt(columnName.split(" ")[0].trim()); // No I18N
			}
			catch(Exception e) {
				if (columnName.startsWith("'")) {
					columnName = columnName.substring(1, columnName.length()-1);
					if (columnName.indexOf("'") > 0) {
						columnName = getExactColumnName(columnName);
					}
				}

				int cnt = rsm.getColumnCount();

				String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();	

				int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);

				String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());

				columnNames = (columnNames.trim().length() > 0)?columnNames:null; 
				String columnToBeCompared = columnNameWithOutKeyWords;
				if(columnNameWithOutKeyWords.contains(".")){
					columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".")+1);
				}

				if (columnNames != null && !(columnNames.startsWith(" limit "))) {
					if ((!columnNames.startsWith("\"")) || (columnNames.startsWith("'"))) {
						String quote                    =  columnNames.contains("\"") ? "\"" : "'" ; //No I18N
						String aliasName				=  columnNames;
						if(columnNames.contains(","))
						  aliasName = columnNames.substring(0, columnNames.indexOf(","));
						columnToBeCompared = aliasName.substring(aliasName.indexOf(quote)+1,StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
					}
				}
				for (int i = 1; i <= cnt; i++) {
					if (rsm.getColumnName(i).equals(columnToBeCompared) ) {
						group_column = i;
						break;
					}
					else if (rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared))
					{
						group_column = i;
						break;
					}
				}
			}      

			if (group_column != -1) {
				cd = new ColumnData();
				cd.COLUMN_INDEX = group_column;
				cd.COLUMN_NAME = rsm.getColumnName(group_column);
				cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
				cd.DATA_TYPE =  rsm.getColumnClassName(group_column);
			}
		}
		catch(Exception e) {
			logger.log(Level.FINE,"Report :: NO Group Column Found"); //No I18N
		}
		return cd;
	}
	
	public ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
		ArrayList cols = null;
		ColumnData cd = null;
		try {
			int cnt = rsm.getColumnCount();
			cols = new ArrayList(cnt);
			for (int i = 1; i <= cnt; i++) {
				if(ignoreColumn.COLUMN_INDEX != i) {
					cd = new ColumnData();
					cd.COLUMN_INDEX = i;
					cd.COLUMN_ID = new Integer(i).toString();
					cd.COLUMN_NAME = rsm.getColumnName(i);
					cd.DISPLAY_NAME = rsm.getColumnLabel(i);
					cd.DATA_TYPE =  rsm.getColumnClassName(i);
					cols.add(cd);
				}
			}
	  	}
	  	catch(Exception e) {
			logger.log(Level.FINE,"Report :: NO Group Column Found"); //No I18N
	  	}
	  	return cols;	
	}
	
	private static String getExactColumnName(String columnName) throws Exception {
		int length = columnName.length();
		for (int i = 0; i < length; i++)  {
			if (columnName.charAt(i) == '\'')  {
				columnName = columnName.substring(0, i); break;
			}
		}
		return columnName;
	}

	public static String removeUnwantedEmptySpaces(String query){
		
		String splitby = " ";
		String[] sqlWords = query.split(splitby);
		StringBuffer trimmedSQLQuery = new StringBuffer();
		int size = sqlWords.length;
		
		for(int i=0;i<size;i++){
			if(!sqlWords[i].trim().equals("")){
				trimmedSQLQuery.append(splitby + sqlWords[i].trim());
			}
		}
		return trimmedSQLQuery.toString();
	}

    public static ArrayList getSQLColumns(String query) throws Exception {
        return getSQLColumns(query,true,Locale.US);
    }

	public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
		query = removeUnwantedEmptySpaces(query);
		
		Vector date_columns= null;
		
		if(parseDateFunction){
		  Properties sprop = parseDateColumns(query);
		  query = (String)sprop.get("SQL");
		  date_columns = (Vector)sprop.get("DATE_FUNCTION_CI");
		}
		
		ArrayList sqlCols = null;
		
		StringUtil strUtil = StringUtil.getInstance();
		int whereLastIndex = strUtil.getIndex(query,"where","last","start");
        int groupByIndex = strUtil.getIndex(query,"group by", "last","start");
        int orderByIndex = strUtil.getIndex(query,"order by","last","start");

		if(whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)){ //if the where clause has not been included.       
            orderByIndex = groupByIndex == -1 ? orderByIndex: groupByIndex;
			StringBuffer buff = new StringBuffer(query);
			buff.insert(orderByIndex,' ');
			buff.insert(orderByIndex + 1,"where (1=0) ");
			query = buff.toString();
		}else if(whereLastIndex == -1 && query.toLowerCase().indexOf("from") > 0 ){ //If no over all table criteria has been mentioned.
			query = query+" where 1 = 0";
		}
		
		if (whereLastIndex > 0 )  {
			StringBuffer buff = new StringBuffer(query);
			buff.insert(( whereLastIndex + 6),' ');//inserting after where
			buff.insert(( whereLastIndex + 7),'(');//inserting after where
            orderByIndex = groupByIndex == -1 ? orderByIndex: groupByIndex;
			if(orderByIndex == -1) 
			buff.append(") and (1 = 0) ");
			else
			buff.insert(orderByIndex,") and (1 = 0) ");				//inserting before group by / order by
			query = buff.toString();
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet dst = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			String dbserver =  ConnectionUtil.getActiveDBServer();
            logger.log(Level.INFO,"Report :: Active DB Server is: {0}",dbserver);
			if("postgres".equalsIgnoreCase(dbserver)){
				query = query.replaceAll("N'","'");					//Handling related with postgres
			}
			dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			ResultSetMetaData rsm = dst.getMetaData();
			int numberOfColumns = rsm.getColumnCount();		
			sqlCols = new ArrayList(numberOfColumns);				
			ColumnData cd = null;
			for(int i=1; i <= numberOfColumns; i++) {
				cd = new ColumnData();
				cd.COLUMN_ID = rsm.getTableName(i)+"."+rsm.getColumnName(i);
				cd.COLUMN_INDEX = i;
				cd.COLUMN_NAME = rsm.getColumnName(i);
				cd.DISPLAY_NAME = rsm.getColumnLabel(i);
				if (date_columns != null && date_columns.contains(new Integer(i))){
				   cd.DATA_TYPE = "java.util.Date";
				}
				else {
				   cd.DATA_TYPE = rsm.getColumnClassName(i);
                	}

				sqlCols.add(cd);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
            DBUtilities.closeQuietly(dst);
			 DBUtilities.closeQuietly(stmt);
			 DBUtilities.closeQuietly(conn);
		}
		return sqlCols;
	}
	
	/**
	* Get the various chart types available. <br>
	* The various chart types available are, stored under ReportChartTypes table, 
	* @param removeChartIds - The IDs of the chart types which is to be excluded (Can be null, if not required)
	* @return Iterator over the ReportChartTypes rows
	* @exception Exception
	*/
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {
		
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES",new ArrayList(),true);
		if(dObj == null)
		{
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes",(Criteria) null);
			dObj.sortRows("ReportChartTypes",new SortColumn[]{new SortColumn(Column.getColumn("ReportChartTypes","CHART_ID"),true)});
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES",dObj,new ArrayList());
		}
		Criteria cri = null;
		if(removeChartIds != null)
		{
			for(Long chartId : removeChartIds)
			{
				if(cri != null)
				{
					cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				}
				else
				{
					cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				}
			}
		}
		return (cri != null) ? dObj.getRows("ReportChartTypes",cri) : dObj.getRows("ReportChartTypes");
	}

	/**
	 * Gets all the report column details of a module in a dataobject format
	 * @return DataObject which has all the report column details
	 */
	public DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
        	List tableName = new ArrayList(2);
        	tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
        	DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_"+moduleID,tableName,true);
		if(dObj == null) {
			updateAdditionalFields();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails","*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails","ORDERID",true));
	
			DataObject dObject = getModuleNames();
			ArrayList parentIds = new ArrayList();
			if(dObject.containsTable("Report_Modules")){
				Long parentId;
				Long tempModuleId = moduleID;
				while(tempModuleId != null){
					parentId = null;
					Criteria cri = new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),tempModuleId,0);
					Iterator it = dObject.getRows("Report_Modules",cri);
					if(it.hasNext()){
						Row userRow = (Row)it.next();
						parentId = (Long)userRow.get("PARENT_ID");
						if(parentId != null){
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ?  null : parentId;
				}
			}
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			Iterator it = tmpObj.getRows("ReportSubModules");
			while(it.hasNext()){
				subids.add(((Row)it.next()).get("SUBMODULE_ID"));
			}
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subids.toArray(),8);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_"+moduleID,dObj,tableName);
		}
		return dObj;
	}

	/**
	 * Gets the report sub module with the given ID for a module
	 * @return Row of the matching report sub module
	 */
	public Row getSubModule(Long moduleId,Long subModuleId) throws Exception {
		return getSubModules(moduleId,null).getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleId,0));
	}

	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
        	tableName.add("ReportSubModules");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_"+moduleId,tableName,true);
		if(dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules","*"));
			sql.addSortColumn(new SortColumn("ReportSubModules","SUBMODULE_ID",true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),moduleId,0);
			if(parentModuleIds != null && parentModuleIds.size() > 0){
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),parentModuleIds.toArray(),8);

				if(moduleId.equals(ReportUtil.getInstance().getModuleIdByName("request.metrics.report"))){
					//Request Metrics Report takes only the allowed sub modules of its parent modules
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules","TABLE_ALIAS"),allowedAliases.toArray(),8));
				}

				cri = cri.or(parentCrit);
			}
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_"+moduleId,dObj,tableName);
		}
		return dObj;
	}

	private ArrayList<String> getAllowedParentAliasesForRequestMetrics(){
		ArrayList<String> allowedAliases = new ArrayList<String>();
		allowedAliases.add("wo");
		allowedAliases.add("wos");
		allowedAliases.add("cd");
		allowedAliases.add("scd");
		allowedAliases.add("std");
		allowedAliases.add("lvd");
		allowedAliases.add("sdu");
		allowedAliases.add("mdd");
		allowedAliases.add("dpt");
		allowedAliases.add("td");
		allowedAliases.add("ti");
		allowedAliases.add("slad");
		allowedAliases.add("slade");
		allowedAliases.add("woq");
		allowedAliases.add("qd");
		allowedAliases.add("siteDef");
		allowedAliases.add("pd");
		allowedAliases.add("aau");
		allowedAliases.add("ci");
		allowedAliases.add("urgdef");
		allowedAliases.add("impdef");
		allowedAliases.add("icd");
		allowedAliases.add("wo_tag");
		allowedAliases.add("tag");
		allowedAliases.add("tagcrsdu");
		allowedAliases.add("tagcraaau");

		if(ServiceDeskUtil.isMSPOrSCP()){
			MSPFactory.getMSPDeskUtil().handleAllowedParentAliasesForRequestMetricsForMSP(allowedAliases);
		}
		return allowedAliases;
	}

	public List getHiddenCITypeNames() throws Exception{
		String REPORT_CI_TYPES = "REPORT_CI_TYPES";
        List<String> hiddenCITypes = (List<String>) CacheUtil.getFromCache(REPORT_CI_TYPES);
        if(hiddenCITypes == null){
        	hiddenCITypes = new ArrayList<>();
			Criteria cri = new Criteria(Column.getColumn("CIType", "ISVISIBLE"),Boolean.valueOf(false),0);
			DataObject daOb = DataAccessUtil.getInstance().get("CIType", cri);

			if(daOb != null){
				Iterator itr =  daOb.getRows("CIType");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					String hiddenCIType = (String)row.get("TYPENAME");
					hiddenCITypes.add(hiddenCIType);
				}

				List<String> tables = new ArrayList<>();
				tables.add("CIType");
				CacheUtil.addToCache(REPORT_CI_TYPES,hiddenCITypes,tables);
			}
		}
		return hiddenCITypes;
	}
	public DataObject getModuleNamesList(Boolean isALL) throws Exception {
		return null;
	}
	/**
	 * This gets the report modules, joined with their sub module mappings, in a Dataobject format. Hidden CI types are left out.
	 * @return DataObject which contains the module information
	 */
	public DataObject getModuleNames() throws Exception {
		List tableName = new ArrayList(2);
        	tableName.add("Report_Modules");
		tableName.add("CIType");
        	tableName.add("ReportSubModule_Mapping");
        	DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES",tableName,true);
		if(dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping","*"));
			sql.addSortColumn(new SortColumn("Report_Modules","ORDERID",true));
			sql.addSortColumn(new SortColumn("Report_Modules","MODULE_ID",true));
			sql.addJoin(new Join("Report_Modules","ReportSubModule_Mapping",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules","MODULE_NAME"), hiddenCITypeNames.toArray(), 9);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
	        	CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES",dObj,tableName);
		}
		return dObj;
	}

	/**
	 * For a given ID of the module this returns the module name
	 * @param moduleId ID of the module
	 * @return String which has the name of the module for the given ID
	 */
	public String getModuleName(Long moduleId) throws Exception {
		DataObject dObj = getModuleNames();
		return (String)dObj.getValue("Report_Modules","MODULE_NAME",new Criteria(new Column("Report_Modules","MODULE_ID"),moduleId,0));
	}

	public Long getParentReportModuleIdByModuleId(Long moduleId) throws Exception{
		DataObject dObj = getModuleNames();
		return (Long)dObj.getValue("Report_Modules","PARENT_ID",new Criteria(new Column("Report_Modules","MODULE_ID"),moduleId,0));
	}

    /*
     * Report helpers: named date ranges in the user's time zone, and column metadata with localized
     * display names.
     */

	/**
	 * Returns the start and end time in milliseconds of the named period, in the user's time zone.
	 * Unknown periods give 0 for both.
	 */
	public ArrayList getFromToDate(String period) throws Exception{
		// A null period gives null, not a list.
		if(period==null){
			return null;
		}
		ArrayList htab=new ArrayList(2);
		long date1_inLong=0,date2_inLong=0;
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		
		if(period.equals("today")){

			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal1.set(Calendar.MILLISECOND,0);

			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
			date1_inLong=cal1.getTime().getTime();

			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),23,59,59);
			cal1.set(Calendar.MILLISECOND,999);
			date2_inLong=cal1.getTime().getTime();

		}
		else if(period.equals("yesterday")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// Day 1 gives day 0 here; the calendar's lenient default turns it into the last day of
			// the previous month, e.g. March 1 gives February 28 or 29.
			int date=cal1.get(Calendar.DAY_OF_MONTH)-1;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			// The fields are read back from cal2 after normalizing, so the end falls on the same
			// day as the start even across a month or year boundary.
			cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("this_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			// weekStartDay must be numeric. Adding 1 maps it onto Calendar.DAY_OF_WEEK, where
			// SUNDAY is 1, so "0" gives Sunday and "1" gives Monday.
			int x = new Integer(weekStartDay).intValue();
			// The first day of the week is set before DAY_OF_WEEK, so the day resolves inside the
			// week that starts on it and is on or before today.
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			date1_inLong = cal.getTimeInMillis();
			// Six days after the start is the last day of the same week.
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("last_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay).intValue();
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			// The shift happens after aligning to the week start, so the range is exactly one
			// whole week earlier.
			cal.add(Calendar.WEEK_OF_YEAR,-1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("next_week")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay).intValue();
			cal.setFirstDayOfWeek(x+1);
			cal.set(Calendar.DAY_OF_WEEK,x+1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			cal.add(Calendar.WEEK_OF_YEAR,1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK,6);
			cal.set(Calendar.HOUR_OF_DAY,23);
			cal.set(Calendar.MINUTE,59);
			cal.set(Calendar.SECOND,59);
			cal.set(Calendar.MILLISECOND,999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if(period.equals("this_month") || period.equals("current_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			// getActualMaximum gives 28 to 31 for the resolved month, so the end is that month's
			// last day.
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			// The month shifts while the day is 1, so no day overflows, e.g. from March 31 the
			// result is February 1, not March 3.
			cal_firstDay.add( Calendar.MONTH, -1 );
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("next_month")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			cal_firstDay.add( Calendar.MONTH, 1 );
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("current_quater")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			// Zero-based months: August (7) gives quarter 2, start month 6 (July) and end month 8
			// (September).
			int quater=month/3;
			int start_month=quater*3;

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			// The day is set to 1 before asking for the month length, so the end month is
			// start_month+2 without day overflow.
			cal_firstDay.set(year,start_month+2,1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();

		}
		else if(period.equals("last_quater")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal.get(Calendar.MONTH);
			int year=cal.get(Calendar.YEAR);

			int quater=month/3;
			// January to March roll back to October to December (start month 9) of the previous
			// year.
			if(quater==0){
				year=year-1;
				quater=3;
			}
			else{
				quater=quater-1;
			}
			int start_month=quater*3;

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			cal_firstDay.set(year,start_month+2,1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DAY_OF_MONTH),23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("this_year")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= 0;
			int year=cal.get(Calendar.YEAR);

			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			month=11;
			// December always has 31 days, so a fixed day is enough.
			cal_firstDay.set(year,month,31,23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_year")){
			Calendar cal=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= 0;
			int year=cal.get(Calendar.YEAR);

			year--;
			Calendar cal_firstDay=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal_firstDay.set(Calendar.MILLISECOND,0);
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong=cal_firstDay.getTime().getTime();

			month=11;
			cal_firstDay.set(year,month,31,23,59,59);
			cal_firstDay.set(Calendar.MILLISECOND,999);
			date2_inLong=cal_firstDay.getTime().getTime();
		}
		else if(period.equals("last_7_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// The range is 7 whole days ending yesterday, and today is excluded. On the 10th it
			// runs from the 3rd 00:00:00.000 to the 9th 23:59:59.999. A negative day is normalized
			// into the previous month.
			int date=cal1.get(Calendar.DAY_OF_MONTH)-7;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("last_15_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)-15;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("last_30_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)-30;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)-1,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();

		}
		else if(period.equals("next_7_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			// Ranges ahead start tomorrow and include the Nth day after today, e.g. on the 10th,
			// next_7_days runs from the 11th to the 17th.
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+7,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("next_15_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+15,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		else if(period.equals("next_30_days")){
			Calendar cal1=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			int month= cal1.get(Calendar.MONTH);
			int year=cal1.get(Calendar.YEAR);
			int date=cal1.get(Calendar.DAY_OF_MONTH)+1;

			Calendar cal2=TimeZoneUtil.getCalendarPersonalized(Locale.US,userId);
			cal2.set(Calendar.MILLISECOND,0);
			cal2.set(year,month,date,0,0,0);
			date1_inLong=cal2.getTime().getTime();

			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DATE)+30,23,59,59);
			cal2.set(Calendar.MILLISECOND,999);
			date2_inLong=cal2.getTime().getTime();
		}
		// Index 0 holds the start and index 1 the end, both as epoch milliseconds.
		htab.add(0,new Long(date1_inLong));
		htab.add(1,new Long(date2_inLong));
		return 	 htab;
	}

	/**
	 * Get the respective Column Associated Data
	 * @param moduleId - Module Id
	 * @param columnId  - Column Id
	 * @return ArrayList - Contains the Column data
	 */
	public ArrayList getColumnData(Long moduleId, Long columnId,Locale locale) throws Exception{
		ArrayList<String> list = null;

		// The module's display columns are searched first; the column table is queried directly
		// only when the id is not among them.
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);

		Row row = dObj.getRow("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));

		if(row==null){
			DataAccessUtil dataObject = DataAccessUtil.getInstance();
			dObj = dataObject.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
			row = dObj.getFirstRow("ReportColumnDetails");
		}
		DataObject dObject = getSubModules(moduleId, null);
		// The column's submodule is expected among the module's submodules, and its TABLE_NAME
		// names the table queried.
		String table = dObject.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"),row.get("SUBMODULE_ID"),QueryConstants.EQUAL)).get("TABLE_NAME").toString();
		String columnName = row.get("COLUMN_NAME").toString();
		if(table!=null && columnName != null){
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
				sql.addSelectColumn(Column.getColumn(table, columnName, columnName).distinct());
				// The first primary-key column is selected as "id" next to the distinct value, but
				// only column 1 is read below.
				sql.addSelectColumn(Column.getColumn(table, (String)MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0), "id"));
				sql.addSortColumn(new SortColumn(table, columnName, true));
				// Helpdesk criteria are added to the query before it is turned into SQL.
				MDHSettings.getInstance().updateHelpdeskCriteria(sql);
				list = SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(sql), (SDQueryExecutor.SDDataSetTransformer<ArrayList<String>>) dbDataSet -> {
					ArrayList<String> columnData = new ArrayList<String>();
					while(dbDataSet.next()){
						// Null values are skipped, so the list holds only non-null values in
						// ascending order.
						String tmp = dbDataSet.getAsString(1);
						if(tmp!=null){
							columnData.add(tmp);
						}
					}
					return columnData;
				});
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return list ;
	}

	/**
	 * Returns the given criteria unchanged. In MSP or SCP mode it throws a no-privilege error when
	 * the module has no name.
	 */
	public Criteria getReportColumnScopingCriteria(Long moduleId,Criteria criteria) throws Exception{
		
		if(ServiceDeskUtil.isMSPOrSCP() && getModuleName(moduleId) == null){   
			throw new SDPAPIException("sdp.common.noprivilege" ,4002);
		}
		
		return criteria ; 
	}

	public HashMap getColumnDetails(Long moduleId,Locale locale) throws Exception
	{
		// LinkedHashMap keeps the rows in the order they were read.
		HashMap hash = new LinkedHashMap();
		DataObject dObject = getAllReportColumnDetails(moduleId);
		Iterator it = dObject.getRows("ReportColumnDetails",getReportColumnScopingCriteria(moduleId,null));
		ColumnData cd = null;
		Row userRow = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = getColumnDisplayNameSize();

		while( it.hasNext() )
		{
			userRow = (Row) it.next();
			cd = new ColumnData();

			cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
			cd.SMID = userRow.get("SUBMODULE_ID").toString();
			cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
			cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
			try{
				// The stored name is used as a resource key first. When the lookup throws, the
				// name goes through modifyAdditionalField and has its double quotes and dollar
				// signs removed.
				cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
			} 
			catch(Exception e){
				cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"", "");
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$", "");
			}
			// Length is counted in bytes of the platform default charset. bytesize-3 leaves room
			// for the three-character ellipsis, e.g. a size of 20 keeps 17 bytes and adds "...".
			if(cd.DISPLAY_NAME.getBytes().length  > bytesize) {
				cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(), 0, bytesize-3);
				cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat(ellipsis);
			}
			cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString(); 
			cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
			cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));			
			cd.URL = getLinkURL((Long)userRow.get("HREFID"));
			// Entries are keyed by COLUMN_ID as a Long, so a repeated id keeps only the last row.
			hash.put(new Long(cd.COLUMN_ID),cd);
		}
		return hash;
	}

	/**
	 * Returns the requested column rows with DISPLAY_NAME replaced by its localized text and
	 * sorted ascending on that text.
	 */
	public DataObject getColumnDetails(Object[] columnIds, Locale locale) throws Exception
	{

		DataAccessUtil dataObject = DataAccessUtil.getInstance();
		DataObject dObject = dataObject.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnIds,QueryConstants.IN));

		Iterator it = dObject.getRows("ReportColumnDetails");
		String colId = null;
		String disp_name = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		while( it.hasNext() )
		{
			Row userRow = (Row) it.next();
			colId = userRow.get("COLUMN_ID").toString();
			disp_name = userRow.get("DISPLAY_NAME").toString();

			try{
				disp_name = bnd.getString(disp_name);
			} 
			catch(Exception e){
				// Here the fallback skips the quote and dollar stripping done in the map version.
				disp_name = modifyAdditionalField(disp_name);
			}
			userRow.set("DISPLAY_NAME", disp_name);
			dObject.updateRow(userRow);
		}	

		// The sort runs after the names are localized, so the order follows the translated text.
		dObject.sortRows("ReportColumnDetails", new SortColumn[]{ new SortColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"),Boolean.TRUE.booleanValue()) });
		return dObject;
	}

    /**
     * Returns displayable columns of the module's many-to-one submodules, with translated names.
     * Filters restrict the result to the named data types; null means no type restriction.
     */
    public DataObject getColumnDetails(Long mid, String[] filters, Locale locale, String forPage) throws Exception {
        DataObject dObject = getAllReportColumnDetails(mid);
        Column column = Column.getColumn("ReportColumnDetails", "SUBMODULE_ID");
        DataObject dObj = getSubModules(mid, (ArrayList) null);
        Criteria cri = null;
        if (dObj.containsTable("ReportSubModules")) {
            ArrayList<Long> list = new ArrayList<Long>(dObj.size("ReportSubModules"));
            // Only submodules whose ONE2MANYRELATION is false contribute columns. Their ids are
            // OR-ed into one criteria.
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"), Boolean.FALSE, 0);
            for (Iterator it = dObj.getRows("ReportSubModules", submc);
                    it.hasNext();) {
                list.add((Long) ((Row) it.next()).get("SUBMODULE_ID"));
            }
           
            for (Long tsmid : list) {
                if (cri != null) {
                    cri = cri.or(column, tsmid, 0);
                } else {
                    cri = new Criteria(column, tsmid, 0);
                }
            }
        }

        if (filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2, getDataTypeIds(filters).toArray(), 8);
        }

        // Both overloads also require DISPLAY_STATUS true and MAP2SUBMODULE equal to -1.
        column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        for (Iterator it = dObject.getRows("ReportColumnDetails", cri); it.hasNext();) {
            // Rows are cloned so that setting DISPLAY_NAME does not alter the rows held by
            // dObject.
            Row userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            // The display name is first used as a resource key. If the lookup throws,
            // modifyAdditionalField is used instead.
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }

        return filteredCols;
    }
    
    /**
     * Returns COLUMN_ID text mapped to the translated display name, limited to the given ids. A
     * repeated id keeps the last name.
     */
    public HashMap getColumnDetails(Long moduleId, List columnIds, String[] filters, Locale locale) throws Exception {
        DataObject dObject = getAllReportColumnDetails(moduleId);

        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), 8);

        if (filters != null) {
            Column column = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column, getDataTypeIds(filters).toArray(), 8);
        }

        Column column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        HashMap filteredCols = new HashMap();
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        for (Iterator it = dObject.getRows("ReportColumnDetails", cri); it.hasNext();) {
            Row userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            filteredCols.put(colId, disp_name);
        }

        return filteredCols;
    }

    /**
     * The first call loads the whole RDTDefinition table into the cache. Later calls read the
     * stored copy, so table edits appear only after the entry is removed.
     */
    public DataObject getAllDataTypes() throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList());
        }
        return dObject;
    }

    /**
     * A null filters value returns every type id.
     */
    public ArrayList getDataTypeIds(String[] filters) throws Exception {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        if (filters != null) {
            cri = new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), filters, 8);
        }
        Iterator it = dObject.getRows("RDTDefinition", cri);
        ArrayList list = new ArrayList();
        while (it.hasNext()) {
            list.add((Long) ((Row) it.next()).get("TYPE_ID"));
        }

        return list;
    }

    /**
     * Expects the id to exist in RDTDefinition; an unknown id fails on the null row.
     */
    public String getDataType(Long dataTypeId) throws Exception {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId, 0));
        return (String) row.get("TYPE_NAME");
    }

    /**
     * Uses the same load-once cache pattern. Returns null when no width is stored for the display
     * name.
     */
    public Integer getCustomSQLColumnWidth(String displayName) throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList());
        }
        Row row = dObject.getRow("SRColumnSettings", new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName, 0, false));
        if(row != null) {
            return (Integer) row.get("WIDTH");
        }
        return null;
    }

    /**
     * Uses the same load-once cache pattern. Expects the id to exist.
     */
    public String getDateFilterTypeName(int dateFilterTypeID) throws Exception {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList());
        }
        Row row = dObject.getRow("CustomReportTimeChoice", new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), Integer.valueOf(dateFilterTypeID), 0));
        return (String) row.get("TIME_CHOICE");
    }
    
    /**
     * The date must be "year-month-day" text. With convertToServerTimeZone, the input is read in
     * the user's zone and converted to the JVM default zone; otherwise the direction is reversed.
     * On any failure the map is returned empty, so callers must check for the keys.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute, Long userId, boolean convertToServerTimeZone) {
        HashMap modifiedDate = new HashMap();
        try {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if(convertToServerTimeZone) {
                gC1 = new GregorianCalendar(stm);
                gC2 = new GregorianCalendar();
            }
            else {
                gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
            }

            String[] temp = date.split("-");
            int year = Integer.parseInt(temp[0]);
            // Calendar months are zero-based, so a month of 3 becomes index 2. It is shifted back
            // by one when the result is formatted below.
            int month = Integer.parseInt(temp[1]) - 1;
            int day = Integer.parseInt(temp[2]);
            // This set call leaves seconds and milliseconds at the current time's values.
            gC1.set(year, month, day, hourOfDay, minute);
            gC2.setTimeInMillis(gC1.getTimeInMillis());
            modifiedDate.put("modifiedtime", gC2);
            // The result is not zero-padded: month 3, day 5 is written as "-3-5".
            date = gC2.get(Calendar.YEAR) + "-" + (gC2.get(Calendar.MONTH) + 1) + "-" + gC2.get(Calendar.DAY_OF_MONTH);
            modifiedDate.put("modifieddate", date);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while converting time for weekly schedule", e);
        }
        return modifiedDate;
    }
    
    /**
     * Here gC2 holds the source time and gC1 the converted one, which is the reverse of
     * convertTimeForZone. The hour and minute are applied to the current date in the source zone.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours, int weeklyMinutes, String[] daysOfWeek, Long userId, boolean convertToServerTimeZone) throws Exception {
        HashMap convertedWeeklyTime = new HashMap();
        try {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            GregorianCalendar gC1 = null;
            GregorianCalendar gC2 = null;
            if(convertToServerTimeZone) {
                gC1 = new GregorianCalendar();
                gC2 = new GregorianCalendar(stm);
            }
            else {
                gC1 = new GregorianCalendar(stm);
                gC2 = new GregorianCalendar();
            }
            gC2.set(Calendar.HOUR_OF_DAY, weeklyHours);
            gC2.set(Calendar.MINUTE, weeklyMinutes);
            gC1.setTimeInMillis(gC2.getTimeInMillis());
            convertedWeeklyTime.put("modifiedtime", gC1);

            // The daysOfWeek array is rewritten in place and the same array is returned, with null
            // entries skipped. Days use Calendar numbering, 1 for Sunday to 7 for Saturday. The
            // day can shift: 01:00 on Monday (2) in a UTC+05:30 zone becomes Sunday (1) in UTC. If
            // parsing fails partway, the earlier entries have already been converted.
            for (int i = 0; i < daysOfWeek.length; i++) {
                if (daysOfWeek[i] != null) {
                    gC2.set(Calendar.DAY_OF_WEEK, Integer.parseInt(daysOfWeek[i]));
                    gC1.setTimeInMillis(gC2.getTimeInMillis());
                    daysOfWeek[i] = String.valueOf(gC1.get(Calendar.DAY_OF_WEEK));
                }
            }
            
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while converting time for weekly schedule", e);
        }
        return convertedWeeklyTime;
    }

    /**
     * Joins RDTDefinition on TYPE_ID only so the date-type filter can be applied. The date filter
     * and column ids are combined with AND; when both are absent, all rows are returned.
     */
    public HashMap getFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));

        Join join2 = new Join("QueryFilterColumn", "RDTDefinition", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1);
        sql.addJoin(join2);

        Criteria cri = null;
        if (filterDateColumn) {
            Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri = new Criteria(column, "java.util.Date", 0);
        }
        if (colids != null) {
            Column column = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
            if (cri == null) {
                cri = new Criteria(column, colids, 8);
            } else {
                cri = cri.and(column, colids, 8);
            }
        }

        if (cri != null) {
            sql.setCriteria(cri);
        }

        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));

        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));

        RelationalAPI.getInstance().getSelectSQL(sql);

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryFilterColumn")) {
            for (Iterator it = dObject.getRows("QueryFilterColumn"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumn = userRow.get("ALIAS").toString();
                // A failed lookup keeps the raw alias.
                try {
                    displayColumn = bnd.getString(displayColumn);
                } catch (Exception e) {
                }
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        // Sorting happens after translation, so the order follows the localized labels. The
        // LinkedHashMap keeps that order.
        filteredCols.sortRows("QueryFilterColumn", new SortColumn[]{new SortColumn(new Column("QueryFilterColumn", "ALIAS"), true)});
        for (Iterator it = filteredCols.getRows("QueryFilterColumn"); it.hasNext();) {
            Row userRow = (Row) it.next();
            hash.put(userRow.get("COLUMN_ID"), userRow.get("ALIAS"));
        }
        return hash;
    }
    
    /**
     * Same as getFilterColumns, but over the CI filter table.
     */
    public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));

        Join join2 = new Join("CIQueryFilterColumn", "RDTDefinition", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1);
        sql.addJoin(join2);

        Criteria cri = null;
        if (filterDateColumn) {
            Column column = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri = new Criteria(column, "java.util.Date", 0);
        }
        if (colids != null) {
            Column column = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
            if (cri == null) {
                cri = new Criteria(column, colids, 8);
            } else {
                cri = cri.and(column, colids, 8);
            }
        }

        if (cri != null) {
            sql.setCriteria(cri);
        }

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));

        RelationalAPI.getInstance().getSelectSQL(sql);

        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CIQueryFilterColumn")) {
            for (Iterator it = dObject.getRows("CIQueryFilterColumn"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try {
                    displayColumn = bnd.getString(displayColumn);
                } catch (Exception e) {
                }
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        filteredCols.sortRows("CIQueryFilterColumn", new SortColumn[]{new SortColumn(new Column("CIQueryFilterColumn", "ALIAS"), true)});
        for (Iterator it = filteredCols.getRows("CIQueryFilterColumn"); it.hasNext();) {
            Row userRow = (Row) it.next();
            hash.put(userRow.get("COLUMN_ID"), userRow.get("ALIAS"));
        }
        return hash;
    }  

    /**
     * Query ids mapped to titles, in the order the rows were read.
     */
    public HashMap getQuerySummaryReports() throws Exception {
        HashMap hash = new LinkedHashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));

        sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));

        sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryReport")) {
            for (Iterator it = dObject.getRows("QueryReport"); it.hasNext();) {
                Row userRow = (Row) it.next();
                hash.put(userRow.get("QUERYID"), userRow.get("TITLE"));
            }
        }

        return hash;
    }  
    
    /**
     * A plain HashMap, so the titles have no defined order.
     */
    public HashMap getCIQueryReportTitle() throws Exception {
        HashMap hash = new HashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryReport"));

        sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));

        sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("CIQueryReport")) {
            for (Iterator itr = dObj.getRows("CIQueryReport"); itr.hasNext();) {
                Row row = (Row) itr.next();
                hash.put(row.get("QUERYID"), row.get("TITLE"));
            }
        }

        return hash;
    }  

    public String replaceDate(String query, ReportUtil rutil, Long userId) throws Exception {
        if (query == null) return "";

        // Every brace and dollar sign in the query becomes an underscore, including ones inside
        // literals. This turns a token written as $P{fromdate} into _P_fromdate_, the form matched
        // below, and leaves no braces to act as quantifiers in the replaceAll patterns.
        query = query.replace('{', '_');
        query = query.replace('}', '_');
        query = query.replace('$', '_');

        String preDateFilterType = (String) rutil.getUserReportProperties(userId + "_preDateFilterType");
        if (preDateFilterType != null) {
            if ("predefined".equals(preDateFilterType)) {
                String filterId = (String) rutil.getUserReportProperties(userId + "_dateFilterType");
                // Filter ids "1" to "8" each map the from/to placeholders to a named relative
                // range. Any other id leaves the placeholders in the query unchanged.
                if ("1".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_today>");
                    query = query.replaceAll("_P_todate_", "<to_today>");
                } else if ("2".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisweek>");
                    query = query.replaceAll("_P_todate_", "<to_thisweek>");
                } else if ("3".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastweek>");
                    query = query.replaceAll("_P_todate_", "<to_lastweek>");
                } else if ("4".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thismonth>");
                    query = query.replaceAll("_P_todate_", "<to_thismonth>");
                } else if ("5".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastmonth>");
                    query = query.replaceAll("_P_todate_", "<to_lastmonth>");
                } else if ("6".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisquarter>");
                    query = query.replaceAll("_P_todate_", "<to_thisquarter>");
                } else if ("7".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastquarter>");
                    query = query.replaceAll("_P_todate_", "<to_lastquarter>");
                } else if ("8".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_yesterday>");
                    query = query.replaceAll("_P_todate_", "<to_yesterday>");
                }
            } else {
                // For a custom range, a millisecond value preceded by a space is turned back into
                // datetolong('text date'), so the query keeps the date text rather than a fixed
                // instant. Both the from date and the to date are looked up with the day-start
                // value.
                if (rutil.getUserReportProperties(userId + "_preFromDate") != null && !rutil.getUserReportProperties(userId + "_preFromDate").toString().trim().equals("")) {
                    query = query.replaceAll(" " + getDateLongValue((String) rutil.getUserReportProperties(userId + "_preFromDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId + "_preFromDate") + "')");
                }
                if (rutil.getUserReportProperties(userId + "_preToDate") != null && !rutil.getUserReportProperties(userId + "_preToDate").toString().trim().equals("")) {
                    query = query.replaceAll(" " + getDateLongValue((String) rutil.getUserReportProperties(userId + "_preToDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId + "_preToDate") + "')");
                }
            }
        }

        return query;
    }

    public String getDateLongValue(String textDate) throws Exception {
        return getDateLongValue(textDate, "DayStart");
    }

    /**
     * Returns epoch milliseconds as text, in the current session user's time zone. For example,
     * "yyyy-MM-dd" text parsed in a UTC zone gives that day's 00:00:00.000 UTC. If parsing fails,
     * the input text is returned unchanged and the error is only logged at FINE.
     */
    public String getDateLongValue(String textDate, String type) throws Exception {
        String longValue = textDate;
        try {
            SimpleDateFormat dObj = new SimpleDateFormat("yyyy-MM-dd");
            GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dObj.setTimeZone(tz);
            Date d = dObj.parse(textDate);
            d.getTime();
            cal.setTime(d);
            // Only the exact value "DayEnd" selects 23:59:59.999. Any other type, including
            // null-safe misspellings, gives the start of the day.
            if (type.equals("DayEnd")) {
                cal.set(cal.HOUR_OF_DAY, 23);
                cal.set(cal.MINUTE, 59);
                cal.set(cal.SECOND, 59);
                cal.set(cal.MILLISECOND, 999);
            } else {
                // Milliseconds need no reset because the parsed date is already at midnight in the
                // same zone.
                cal.set(cal.HOUR_OF_DAY, 0);
                cal.set(cal.MINUTE, 0);
                cal.set(cal.SECOND, 0);
            }
            longValue = new Long(cal.getTime().getTime()).toString();
        } catch (Exception e) {
            logger.log(Level.FINE, "Report :: Ignore Error ---> {0}", e.getMessage());
        }
        return longValue;
    }
    
    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
        return getAvailableModuleDisplayColumns(moduleId, locale, null);
    }

    /**
     * A null filters value means all data types are included.
     */
    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception {
        return getColumnDetails(moduleId, (String[])null, locale, forPage);
    }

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

	public String getCIHistoryColumnName(Long columnId,boolean mainReportColumnOnly) throws Exception
	{
		String columnName =null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));
		
		Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
		Criteria cri = new Criteria(column1, columnId, 0);
		if(mainReportColumnOnly){
			// Returns the NAME of the first matching row, or null when there is none.
			cri = cri.and(Column.getColumn("CIQueryFilterColumn", "QUERYID"), null, 1);
		}
		else {
			cri = cri.and(Column.getColumn("CIQueryFilterColumn", "SUBQUERYID"), null, 1);
		}
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "NAME"));
		DataObject dObject =DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CIQueryFilterColumn"))
		{
			Iterator it = dObject.getRows("CIQueryFilterColumn" );
		
			if(it.hasNext())
			{
				Row userRow = (Row)it.next();
				columnName=(String)userRow.get("NAME");
			}
		}
		return columnName;
	}
	/**
	 * @param isSceduleReportRunning the isSceduleReportRunning to set
	 */
	public void setScheduleReportRunningStatus(boolean isSceduleReportRunning) {
		ReportUtil.isSceduleReportRunning = isSceduleReportRunning;
	}

	/**
	 * @return the isSceduleReportRunning
	 */
	public boolean getScheduleReportRunningStatus() {
		return isSceduleReportRunning;
	}	
	    
	public HashMap getSummaryColumnDetails(Long moduleId,ArrayList columnIds,Locale locale)throws Exception
	{
		Object[] tmp = (columnIds==null?null:columnIds.toArray());
		// Linked, so iteration follows the ORDERID sort of the query. The keys are the Long column
		// ids.
		HashMap hash = new LinkedHashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
		Column column = Column.getColumn("Report_Modules", "MODULE_ID");
		Criteria cri = new Criteria(column, moduleId, 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String parent_id=null;
		if(dObject.containsTable("Report_Modules"))
		{
			Iterator it = dObject.getRows("Report_Modules" );
			if(it.hasNext())
			{
			Row userRow = (Row)it.next();
			Long tmp_id = ((Long)(userRow.get("PARENT_ID")));
			if(tmp_id != null)
			{
			parent_id = tmp_id.toString();
			}
			
			}
		}
		sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		String[] bs1 = {"SUBMODULE_ID"};
		String[] rf1 = {"SUBMODULE_ID"};
		Join join1 = new Join("ReportSubModules", "ReportColumnDetails",
			bs1, rf1, 2);
		sql.addJoin(join1);
		String[] bs2 = {"DATA_TYPE"};
		String[] rf2 = {"TYPE_ID"};
		Join join2 = new Join("ReportColumnDetails", "RDTDefinition",
			bs2, rf2, 2);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
		Column column1 = Column.getColumn("ReportSubModules", "MODULE_ID");
		SortColumn sc = new SortColumn(Column.getColumn("ReportColumnDetails", "ORDERID"),true);
		sql.addSortColumn(sc);
		cri = new Criteria(column1, moduleId, 0);
		
		// Columns of the parent module are offered together with the module's own columns.
		if(parent_id != null)
		cri = cri.or(new Criteria(column1,parent_id,0));
		// A null columnIds list means no id filter, so every column of the module and its parent
		// is returned.
		if(tmp != null)
		{
		Column column111 = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
		cri = cri.and(column111,tmp,8);
        	
		}
		sql.setCriteria(cri);
		
		dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportColumnDetails"))
		{
			Iterator it = dObject.getRows("ReportColumnDetails" );
		
			ColumnData cd = null;
			Column col = null;
			String dt = null;
			Criteria c = null;
			SDResourceBundle bnd = new SDResourceBundle(locale);
			int bytesize = getColumnDisplayNameSize();
			while(it.hasNext())
			{
				Row userRow = (Row)it.next();
				cd = new ColumnData();
				cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
				cd.SMID = userRow.get("SUBMODULE_ID").toString();
				cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
				cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
				try
				{
					// Names that the bundle cannot resolve go through modifyAdditionalField
					// instead of being returned raw.
					cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
				}catch(Exception e)
				{
					cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
				}
				// The limit is counted in bytes of the default charset, not in characters. For
				// example, with a limit of 30, the name keeps its first 27 bytes and "..." is
				// added, giving 30 bytes.
				if(cd.DISPLAY_NAME.getBytes().length > bytesize){
				 	cd.DISPLAY_NAME = new String((cd.DISPLAY_NAME).getBytes(), 0, bytesize-3);
				 	cd.DISPLAY_NAME = (cd.DISPLAY_NAME).concat(ellipsis); 
				}
				cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
				cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
				dt = userRow.get("DATA_TYPE").toString();
				col = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
				c = new Criteria(col, dt, 0);
				// A column is added only when a matching RDTDefinition row is found; columns
				// without one are left out of the map.
				Iterator it1 = dObject.getRows("RDTDefinition", c);
				if(it1.hasNext())
				{
					Row userRow1 = (Row)it1.next();
					cd.DATA_TYPE = userRow1.get("TYPE_NAME").toString();
					hash.put(new Long(cd.COLUMN_ID),cd);
				}
			}
		}
		return hash;
	}
	
    public Properties getProperties(HttpServletRequest req) throws Exception {

        Properties prop = new Properties();
        String userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();
       
        prop.setProperty("user_id",userId);
        // The literal text "null" is treated the same as an absent report_id.
        if(req.getParameter("report_id") != null && ! "null".equals(req.getParameter("report_id")))
        {
            prop.setProperty("reportId",req.getParameter("report_id"));
        }
        if(req.getParameter("file_type") != null)
        {
          prop.setProperty("report_type",req.getParameter("file_type"));  
        }
        else{
            prop.setProperty("report_type","HTML");
            
        }
        if(getInstance().isOrgLogoEnabled())
        {
            String path = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
            // An empty logo path is stored rather than leaving the property out.
            if(path==null)
            {
                path="";
            }   
            prop.setProperty("logo",path);
         
        }
        return prop;
    }
	
	public Integer getReportTypeId(String reportType, String matrixReportType)
	{
		int reportTypeId = -1;

		// reportType is checked first; matrixReportType is used only when no reportType name
		// matches. Any other value gives 4.
		if("Tabular Reports".equals(reportType)) {
			reportTypeId = 1;
		}
		else if("Summary Reports".equals(reportType)){
			reportTypeId = 5;
		}
		else if("QTabular Reports".equals(reportType)){
			reportTypeId = 2;
		}				
		else if("simple".equals(matrixReportType)) {
			reportTypeId = 3;
		}
		else {
			reportTypeId = 4;
		}
		
		return new Integer(reportTypeId);
	}

    public void showErrorMessage(HttpServletResponse res,Exception e,boolean showErrorWindow) throws Exception
	{
		// Get the resource bundle for the logged in user's locale
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		String msg = "";
		boolean pdf_err = false;
		List<Long> errorCodes = Arrays.asList(70001L,70002L,70003L,70004L,70005L,70007L);
		// For these error codes, only the exception text is sent, with an "AlertUser: " prefix and
		// no HTML. The prefix stays in the body for the receiving page to find.
		if((e instanceof ReportException) && (errorCodes.contains(((ReportException)e).getErrorCode()))){
			msg = "AlertUser: "+e.getMessage();
		}
		else{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
			PrintStream print = new PrintStream(bytes) ;
			if(e.getMessage()!=null)
	    	{
	    			print.println(e.getMessage());
	    	}
			print.println(bnd.getString("common.referlogs"));
			msg = bytes.toString();
			// A JSON message from PDF generation is sent as a JSON attachment with status 500.
			// Every other case below is sent as HTML with status 201.
			if(msg.contains("puppeteer") && JSONUtil.isJSONObjectString(msg)){
				pdf_err = true;
				res.setHeader("Content-disposition", "attachment; filename=pdf_err.json");
				res.setContentType("application/json");
				res.setCharacterEncoding("UTF-8");
				res.setStatus(500);
			}
			else{
				if(showErrorWindow){
					msg = "<html><body>"+
						"<table style=\"border-width : 1px; border-spacing:2px;"+
			    		   "border-style:outset;border-color:red;"+
			    	  	   "border-collapse=collapse;background-color:#FAF0E6; padding:2px;\" "+
			    	  	   "width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">"+
			    	  	   bnd.getString("sdp.feedback.message")+"</td><td>"+bnd.getString("sdp.reports.exceptionMessage")+"</td></tr>"+
							" <tr width=\"100%\"><td>"+bnd.getString("sdp.reports.errorTrace")+"</td>"+
							"<td><ol>"+ XSSEncoder.getInstance().encodeHTML(bytes.toString()) + "</ol></td></tr> "+
							"</table></body></html>";
				}			
			}
		}	
		// Status and content type are set here only for the non-JSON cases; the JSON branch has
		// already set its own.
		if(!pdf_err){
			res.setStatus(201);
			res.setContentType("text/html;charset=UTF-8");
		}
		PrintWriter pout = res.getWriter();			
		pout.print((pdf_err)? (Object) new JSONObject(msg) : (Object) msg);
		pout.close();
		
	}
    
    public void showErrorMessage(HttpServletResponse res,Exception e) throws Exception
    {
        showErrorMessage(res, e, true);
    }

	public void writeJasperPrintIntoFile(JasperPrint print,Long userId) throws Exception
	{
	    String jprint_file_path = null; 
	    String jmap_file_path = null;
	    FileOutputStream jprint_file = null ;
	    ObjectOutputStream jprint_os  = null;
	    try{
	        // The file is <root>/reports/<userId>/<userId>.jrprint, and the user folder must
	        // already exist. Write errors are only logged, so the caller is not told the file is
	        // missing.
	        jprint_file_path = SDDataManager.getInstance().getRootDir()+"reports"+File.separator+userId+File.separator+userId+".jrprint";
		    jprint_file = new FileOutputStream(jprint_file_path);
		    jprint_os =  new ObjectOutputStream (jprint_file);
		    jprint_os.writeObject(print);
		    jprint_os.close();   
	    }catch(Exception e)
	    {
	        logger.log(Level.FINE,"Report :: SDP Report ==> Error writing jprint into file ",e);
	        return;
	    }
	    finally{
	    	if(jprint_file != null) 
	    	{
	    		jprint_file.close();
	    	}
	    	if(jprint_os != null)
	    	{
	    	    jprint_os.close(); 
	    	}
	    }

	}
	
	public JasperPrint restoreJasperPrintObjectFromFile(Long userId) throws Exception
	{
	    // Returns null when the file is absent or cannot be read back as a JasperPrint.
	    String fileName = SDDataManager.getInstance().getRootDir()+"reports"+ File.separator+ userId + File.separator+userId+".jrprint";
	    logger.log(Level.FINE,"Report :: SDP Report ==> gotta file {0}",fileName);
	    JasperPrint print = null;
	    if(new File(fileName).exists())
	    {
		    FileInputStream fis = null;
		    ObjectInputStream ois = null;
		    try{	        
		        fis = new FileInputStream(fileName);
		        ois = new ObjectInputStream (fis);
		        print = (JasperPrint) ois.readObject();
		    }catch(Exception e)
		    {
		        logger.log(Level.FINE,"Report :: Error reading file ",e);
		        return print;
		    }finally
		    {
		    	if(fis != null){
		    		fis.close();
		    	}
		    	if(ois != null){
		    		ois.close();
		    	}
		    }
	    }
	    return print;
	}
	
	public void renameJasper(DataObject dObj,Long userId,boolean editedDuplicateReport) throws Exception
	{
	    String jasper_home = SDDataManager.getInstance().getRootDir()+"reports";
	    String jasper_file_old = jasper_home+File.separator+userId+File.separator+"temp.jasper";
	    String jasper_file_new =  jasper_home+File.separator+userId+File.separator;
	    // Only the first CustomReport_Details row is used; nothing happens when temp.jasper is
	    // absent.
	    if(new File(jasper_file_old).exists() && dObj.containsTable("CustomReport_Details"))
	    {
	        Iterator it = dObj.getRows("CustomReport_Details" );
	    
	        Long reportId=null;
			if(it.hasNext())
			{
			    Row userRow = (Row)it.next();
			    reportId = (Long)userRow.get("REPORTID");
			    if(editedDuplicateReport){
			    	// The duplicate keeps temp.jasper in place. Files.copy throws if
			    	// <reportId>.jasper already exists.
			    	Files.copy(new File(jasper_file_old).toPath(), new File(jasper_file_new+reportId+".jasper").toPath());
			    }
			    else{
			    	(new File(jasper_file_new+reportId+".jasper")).delete();
			    	(new File(jasper_file_old)).renameTo(new File(jasper_file_new+reportId+".jasper"));
			    }
			}
	    }
	}
	
	public String getReportQuery(Long reportId) throws Exception 
	{
	    String query = null;
	    SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReportQuery", "REPORTID");
	    sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
	    sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
	    sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_MSSQL"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_POSTGRESQL"));
	
	    Column column1 = Column.getColumn("CustomReportQuery", "REPORTID");
	    Criteria cri = new Criteria(column1, reportId, 0);
	    sql.setCriteria(cri);
	    DataObject dObject =DataAccessUtil.getInstance().get(sql);
	    if(dObject.containsTable("CustomReportQuery"))
	    {
	        Iterator it = dObject.getRows("CustomReportQuery" );
	    
	        if(it.hasNext())
	        {
	        	// A query stored for the active database is used when present; otherwise the
	        	// generic REPORT_QUERY is used.
	        	String dbserver = getActiveDBServer();
	            Row userRow = (Row)it.next();
	        	if ("mssql".equals(dbserver)) {
	        		if (userRow.get("REPORT_QUERY_MSSQL") != null) {
	        			query = userRow.get("REPORT_QUERY_MSSQL").toString();
	        		} else {
	        			query = userRow.get("REPORT_QUERY").toString();
	        		}
	        	} else if ("postgres".equals(dbserver)) {
                    if (userRow.get("REPORT_QUERY_POSTGRESQL") != null) {
                        query = userRow.get("REPORT_QUERY_POSTGRESQL").toString();
                    } else {
                        query = userRow.get("REPORT_QUERY").toString();
                    }
                } else {
	        		query = userRow.get("REPORT_QUERY").toString();
	        	}
	        }
	        else{
	            // A table with no rows throws an exception. A result without the table at all
	            // returns null instead.
	            throw new Exception("Query not found !!!");
	        }
	    }
	    return query;
	}
	
	public DataObject getReportScheduleMappingDO (Long reportId)throws Exception{
		
		DataObject reportScheduleMappingDO = ResourcesUtil.getInstance().constructDataObject();
	    // A null reportId yields an empty DataObject rather than a lookup.
	    if(reportId != null){
	    	Criteria c = new Criteria(Column.getColumn("ReportScheduleMapping","REPORTID"), reportId, 0);
	    	reportScheduleMappingDO = ResourcesUtil.getInstance().get("ReportScheduleMapping", c);
	    }
	    return reportScheduleMappingDO;  	
	}
	
    /**
     * This method does the replacing of queries which are suitable to MSSQL
     *
     * @param query sql query
     * @return modified sql query
     */
	public String changeMSSQLCompatibleSQLQuery(String query) throws Exception {
    	try{
			// This call also creates the functions and stores the flag when they are missing. So
			// the dbo. prefixes are added whenever it returns true.
			if(isSQLFunctionsAlreadyCreated()){
				query = query.replaceAll("\\bFROM_UNIXTIME", "dbo.FROM_UNIXTIME");
				query = query.replaceAll("\\bHOUR", "dbo.HOUR");
				query = query.replaceAll("\\bMINUTE", "dbo.MINUTE");
				query = query.replaceAll("\\bDATE_FORMAT", "dbo.DATE_FORMAT");
			}
			// Each pass rewrites one call and removes the word "concat" from it, so the loop ends
			// once none are left. The match ignores case, like the (?i) pattern in the rewrite.
			while(query.toLowerCase().indexOf("concat") >= 0)
			{
				query = convertToMSSQLConcat(query,"concat");
			}
			while(query.toLowerCase().indexOf("coalesce") >= 0)
			{
				query = convertToMSSQLConcat(query,"coalesce");
			}
			// The coalesce pass renames each call to ISNULL_TMP so the rewritten text no longer
			// contains "coalesce" and the loop above can end. The real name is put back only here,
			// after that loop has finished.
			query = query.replace("ISNULL_TMP","COALESCE");
			
			// The concat pass turns every comma inside the call into +, including the separator of
			// a nested DATE_FORMAT(x, '%a %b %d %Y'). This puts that comma back, so it has to run
			// after the concat loop.
			if(query.indexOf("+ '%a %b %d %Y'") > 0){
				query = query.replaceAll("\\+ '%a %b %d %Y'", ", '%a %b %d %Y'");
			}
			return query;
    	}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Converts the first concat or coalesce call in the query into an MSSQL compatible form.
	 * The matching bracketed call is located; for concat the function name is removed and
	 * commas are replaced with +, for coalesce the name becomes ISNULL_TMP and + is replaced
	 * with commas. The caller repeats this until no such call is left.
	 */
	private String convertToMSSQLConcat(String sql, String replaceStr) throws Exception{
		int concatStartIndex = StringUtil.getInstance().getIndex(sql, replaceStr, "first", "start");
		if(concatStartIndex < 0)
		{
			return sql;
		}
		// The length of the function name; scanning begins at the character after it.
		int startIndex = 6; // string "concat"
		String tmp = sql.substring(concatStartIndex, sql.length());
		if("coalesce".equals(replaceStr))
		{
			startIndex = 8; //string "coalesce"
		}
		int size = tmp.length();
		int open = 0;
		// Scanning starts just past the function name and skips spaces. The first non-space
		// character decides the span. After "(" the depth stays above zero until its matching ")".
		for(int i=startIndex;i<size;i++)
		{
			if(tmp.charAt(i) != ' ')
			{
				if(tmp.charAt(i)=='(')
				{
					open++;
				}
				else if(tmp.charAt(i)==')')
				{
					open--;
				}
				if(open == 0)
				{
					// The span runs from the function name through the closing bracket. For
					// example, "concat(a, b)" becomes "(a+ b)", and "coalesce(x + y, z)" becomes
					// "ISNULL_TMP(x , y, z)".
					String concatStr=sql.substring(concatStartIndex, concatStartIndex+i+1);
					String modifiedStr=concatStr;
					if("concat".equals(replaceStr))
					{
						modifiedStr = modifiedStr.replaceAll("(?i)concat","").replace(",", "+");
					}
					else
					{
						modifiedStr = modifiedStr.replaceAll("(?i)coalesce","ISNULL_TMP").replace("+", ",");
					}
					// String.replace rewrites every identical copy of this span in the query, not
					// only the first one.
					sql = sql.replace(concatStr, modifiedStr);
					return sql;
				}
			}
		}
		return sql;
	}

	public boolean isSQLFunctionsAlreadyCreated() throws Exception {
		Boolean isCreated=(Boolean) CacheManager.getCacheRepository().getFromCache("MSFUNCTIONCREATED", new ArrayList(),true);
		if(isCreated == null){
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"),"MSSQLDB" , 0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);			
			DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration", cri);
			Row reportConfigRow = dObj.getRow("ReportModuleConfiguration");
			// A missing row counts as false, which leads to creating the functions and adding a
			// new row.
			Boolean paramValue = (reportConfigRow!=null)?Boolean.valueOf(reportConfigRow.get("PARAMVALUE").toString()).booleanValue():false;
			if(paramValue){
				isCreated = Boolean.TRUE;
				CacheManager.getCacheRepository().addToCache("MSFUNCTIONCREATED", isCreated, new ArrayList());	
			}
			else{
				// The functions are created before the flag row is written. If creation throws,
				// the flag stays unset and the next call tries again. This branch does not fill
				// the cache; a later call reads the TRUE row and caches it there.
				createMSSQLFunctions();
				Boolean isAdd = false;
				if(reportConfigRow == null){
					reportConfigRow = new Row("ReportModuleConfiguration");
					isAdd= true;
				}
				reportConfigRow.set("CATEGORY", "MSSQLDB");
				reportConfigRow.set("PARAMETER", "FUNCTIONS");
				reportConfigRow.set("PARAMVALUE", "TRUE");
				if(isAdd){
					dObj.addRow(reportConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				}
				else{
					dObj.updateRow(reportConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				isCreated = Boolean.TRUE;
			}
		}
		
		return isCreated;
	}

    /*
     * Report helpers that make sure the PostgreSQL helper functions exist before reports use them.
     */

    /**
     * Returns the cached value if one exists. Otherwise it reads the POSTGRESQLDB/FUNCTIONS row
     * from ReportModuleConfiguration. If that row is missing or not true, it creates the
     * functions, marks the row TRUE and returns TRUE.
     */
    public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception{
        Boolean isCreated = (Boolean) CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED", new ArrayList(), true);
        if(isCreated == null){
            Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB", 0);
            cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
            DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration",cri);
            Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
            // A missing row counts as false. Boolean.valueOf is true only for "true" in any case,
            // so any other PARAMVALUE also leads to creation.
            Boolean paramValue = globalConfigRow != null ? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()): false;
            if(paramValue){
                isCreated = Boolean.TRUE;
                // The cache is filled only on this path. After a creation, the next call reads the
                // row again, finds TRUE and fills the cache then.
                CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList());
            }else{
                // The functions are created before the flag row is written. A connection failure
                // thrown from here therefore leaves the flag unset, and the next call tries again.
                // Errors on single functions are only printed, so the flag is still written after
                // them.
                createPOSTGRESQLFunctions();
                Boolean isAdd = false;
                // An existing row whose value is not true is reused and updated, so the table
                // keeps one row for this category and parameter.
                if(globalConfigRow == null){
                    globalConfigRow = new Row("ReportModuleConfiguration");
                    isAdd = true;
                }
                globalConfigRow.set("CATEGORY","POSTGRESQLDB");
                globalConfigRow.set("PARAMETER" ,"FUNCTIONS");
                // Stored as the string "TRUE", which Boolean.valueOf reads back as true in the
                // check above.
                globalConfigRow.set("PARAMVALUE" ,"TRUE");
                if(isAdd){
                    dObj.addRow(globalConfigRow);
                    MDHSettings.getInstance().addAllHelpdeskData(dObj);
                }
                else{
                    dObj.updateRow(globalConfigRow);
                    MDHSettings.getInstance().updateAllHelpdeskData(dObj);
                }
                isCreated = Boolean.TRUE;
            }
        }
        return isCreated;
    }

    /**
     * Drops and recreates the MySQL-named date helpers and the GC* per-resource summary functions.
     * All of them run on one connection and one statement.
     */
    private void createPOSTGRESQLFunctions() throws Exception {
        // The argument is in seconds. In a UTC session from_unixtime(86400) gives 1970-01-02
        // 00:00:00. The cast drops the zone and keeps the session's local time.
        String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
        // The result is epoch seconds, with fractions rounded by the bigint cast. In a UTC session
        // 1970-01-02 00:00:00 gives 86400, so it inverts from_unixtime there.
        String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
        String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
        String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
        // The format is fixed at three-letter month, two-digit day and four-digit year. The text
        // argument is never read. The doubled quotes are one quote inside the SQL body.
        String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";

        // Every GC* function reads the custom setting sdp.helpdeskid, so the session must set it
        // before calling one, or current_setting raises an error. The $$ quoting lets the body
        // keep its single quotes unescaped. Entries are joined with a newline and fields with ';'.
        // A NULL field makes its whole entry NULL, and array_to_string skips it. No matching rows
        // gives NULL rather than an empty string.
        String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // Each monitor entry spans four labelled lines, and entries are also separated by a
        // newline. A reader cannot tell entries apart by line breaks alone.
        String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // The helpdesk filter is on SoftwareList, not RESOURCES. Installs whose software has no
        // list entry fail it and drop out.
        String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String newtowkinfo = "CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.ISDHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String processorinfo = "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String memorymoduleinfo = "CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String harddiskinfo = "CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String driveinfo = "CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String physicaldriveinfo = "CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
        String printerinfo = "CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
        String portinfo = "CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String usbinfo = "CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        // This one is keyed by CONTRACTDETAILS.RESOURCEID and filtered on
        // MAINTENANCECONTRACT.helpdeskid. A contract row with no match fails that filter and drops
        // out.
        String contractdetails = "CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||VENDORDEFINITION.NAME||';'|| MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String resourcecost = "CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n') FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
        String softwareinfo = "CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n') FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";

        Connection conn = null;
        Statement stmt = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            try{
                // CREATE FUNCTION fails if the same name and argument types already exist, so each
                // function is dropped by its exact signature first. That makes a rerun succeed.
                // Unquoted names fold to lower case, so the drop and create refer to the same
                // function.
                stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
                stmt.executeUpdate(fromUnixTime);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
                stmt.executeUpdate(unixTimeStamp);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists hour(timestamp)");
                stmt.executeUpdate(hour);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists minute(timestamp)");
                stmt.executeUpdate(minute);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
                stmt.executeUpdate(dateformat);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
                stmt.executeUpdate(driveDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
                stmt.executeUpdate(monitorDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
                stmt.executeUpdate(keyboardDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");
                stmt.executeUpdate(processorDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
                stmt.executeUpdate(softwareDetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
                stmt.executeUpdate(newtowkinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
                stmt.executeUpdate(processorinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
                stmt.executeUpdate(memorymoduleinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
                stmt.executeUpdate(harddiskinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
                stmt.executeUpdate(driveinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
                stmt.executeUpdate(physicaldriveinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
                stmt.executeUpdate(printerinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
                stmt.executeUpdate(portinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
                stmt.executeUpdate(usbinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
                stmt.executeUpdate(contractdetails);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
                stmt.executeUpdate(resourcecost);
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
                stmt.executeUpdate(softwareinfo);
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // The statement is closed before its connection.
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

    /*
     * Installs helper views and scalar functions in a SQL Server database.
     */
	/**
	 * Drops and recreates the SQL Server view and scalar functions below, so it can be run again
	 * on an existing database. The GC functions take a resource id and return its details as text,
	 * limited to rows of the caller's help desk.
	 */
	public void createMSSQLFunctions() throws Exception
    {
		// **** SQL Server Functions ****		

		String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd";
		// Treats @dateValue as seconds since 1970-01-01 UTC and returns server local time: 0 with
		// dd = 3600 gives 1970-01-01 01:00:00. A value in milliseconds would be read as seconds.
		String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint)"+
				" RETURNS DATETIME"+
				" AS"+
				" BEGIN"+
				" RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00')"+
				" END";
		// Inverse of from_unixtime: parses @dateString as local DATETIME, counts seconds from
		// 1970-01-01, then removes dd, so '1970-01-01 01:00:00' with dd = 3600 gives 0. The string
		// is limited to 25 characters and must be a form CAST to DATETIME accepts, or the call
		// raises a conversion error.
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25))"+
				" RETURNS bigint"+
				" AS"+
				" BEGIN"+
				" RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff)"+
				" END";
		// Returns the hour of the value, 0 to 23; MINUTE below returns 0 to 59 the same way.
		String hour = "CREATE FUNCTION HOUR (@dateValue datetime)"+
				" RETURNS INTEGER"+
				" AS"+
				" BEGIN"+
				" RETURN datepart(hh,@dateValue)"+
				" END";

		String minute = "CREATE FUNCTION MINUTE (@dateValue datetime)"+
				" RETURNS INTEGER"+
				" AS"+
				" BEGIN"+
				" RETURN datepart(mi,@dateValue)"+
				" END";
		// The result is always CONVERT style 107, "Mon dd, yyyy", which is exactly the 12
		// characters returned; @format is accepted but never read.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25))"+
				" RETURNS NVARCHAR(12)"+
				" AS"+
				" BEGIN"+
				" RETURN CONVERT(NVARCHAR(12),@date,107)"+
				" END";
		// Builds one text block from all matching rows. COALESCE turns the NULL start into '', so
		// the first row has no leading break and each later row is preceded by CR LF; with no
		// matching row the function returns NULL. Capacity is divided by 1024*1024*1024, so
		// 536870912000 becomes 500, then padded with spaces to six characters by CHAR(6).
		String driveDetails="CREATE FUNCTION GCDriveDetails(@ID AS BIGINT)" +
									" RETURNS NVARCHAR(2000)" +
									" AS" +
									" BEGIN" +
									" DECLARE @result NVARCHAR(2000)" +
									" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6))" +
									" + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) +" +
									" 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER" +
									" FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID" +
									" WHERE WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))" +
									" RETURN @result" +
									" END"; 

		// As in GCDriveDetails, a NULL in any concatenated column makes that row's whole term NULL
		// and so discards the text built so far; building restarts at the next row. Text beyond
		// 2000 characters is cut off on assignment.
		String monitorDetails	=""
									+"CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"									
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE"
									+" + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER"
									+" + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER"
									+" FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID " 
									+" WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";	

		// Because the WHERE clause tests resources.helpdeskid, rows with no matching RESOURCES row
		// are filtered out, so the LEFT JOIN acts as an inner join here and in the functions that
		// follow the same pattern.
		String keyboardDetails  =""
									+"CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"									
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE"
									+" + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER"
									+" + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER"
									+" FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID" 
									+" WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";	

		// CAST AS CHAR(50) pads Speed with trailing spaces to 50 characters, and CAST AS CHAR with
		// no length uses 30, so the core count is padded to 30.
		String processorDetails =""
									+"CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT)"
									+" RETURNS NVARCHAR(2000)"
									+" AS"
									+" BEGIN"
									+" DECLARE @result NVARCHAR(2000)"
									+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME"
									+" + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50))"
									+" + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +"
									+"  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL"
									+" + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR)"
									+" FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID " 
									+" WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
									+" RETURN @result"
									+" END";

		// Filtered on the help desk id of SoftwareList rather than RESOURCES; software rows with
		// no SoftwareList match have a NULL helpdeskid and are dropped.
		String softwareDetails ="CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT)" +
									" RETURNS NVARCHAR(2000)" +
									" AS" +
									" BEGIN" +
									" DECLARE @result NVARCHAR(2000)" +      
									"       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') +" +
									" slist.SOFTWARENAME " +
									" FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist" +
									" ON sinf.SOFTWAREID = slist.SOFTWAREID" +
									" WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))" +
									" RETURN @result" +
									" END"; 

		// The GC...INFO functions below return one line per row with fields joined by ';' and
		// lines separated by LF only, unlike the CR LF used by the ...Details functions above.
		// Field order follows the concatenation, e.g. MAC;IP;NIC name;DHCP flag;DHCP
		// server;network here.
		String newtowkinfo ="CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END"; 

		String processorinfo ="CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String memorymoduleinfo ="CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String harddiskinfo ="CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String driveinfo ="CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String physicaldriveinfo ="CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String printerinfo ="CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		String portinfo ="CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String usbinfo ="CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))RETURN @result END"; 
		
		// Keyed on CONTRACTDETAILS.RESOURCEID rather than a WORKSTATIONID and filtered on the
		// contract's help desk id. The dates are cast to VARCHAR in the server's default datetime
		// text form.
		String contractdetails ="CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String resourcecost ="CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 
		
		String softwareinfo ="CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) RETURN @result END"; 

		// SESSION_CONTEXT exists only from SQL Server 2016, major version 13, so the version
		// decides which form of the help desk filter the GC functions are built with.
		String dbVersion = DBUtilities.getInstance().getDbVersion();
		// A null version counts as 10, which is below 13 and so selects the context_info variants.
		Long sqlVersion = 10L;
		if (dbVersion != null) {
			// The major version is read from the first two characters, so "13.0.5026.0" gives 13
			// and "11.00.3000" gives 11. The string must start with two digits; a shorter string
			// or a non-digit in either place throws here, before any connection is opened.
			sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
		}
		// Older SQL Server versions read the help desk id from the session's context_info instead of SESSION_CONTEXT
		if (sqlVersion < 13) {
			// Same bodies as above, but the help desk id comes from the current session's
			// context_info, found by matching session_id to @@SPID. The caller must have stored
			// the id there with SET CONTEXT_INFO, or no row matches and every function returns
			// NULL.
			driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT)" +
					" RETURNS NVARCHAR(2000)" +
					" AS" +
					" BEGIN" +
					" DECLARE @result NVARCHAR(2000)" +
					" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6))" +
					" + 'GB' + CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + CHAR(13) + CHAR(10) +" +
					" 'Serial No : ' + hd.SERIALNUMBER + CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER" +
					" FROM HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID" +
					" WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)" +
					" RETURN @result" +
					" END";

			monitorDetails  =""
					+"CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE"
					+" + CHAR(13) + CHAR(10) + 'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER"
					+" + CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER"
					+" FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID "
					+" WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";

			keyboardDetails  =""
					+"CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE"
					+" + CHAR(13) + CHAR(10) +  'Manufacturer : ' + kinf.MANUFACTURER"
					+" + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER"
					+" FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID"
					+" WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";

			processorDetails =""
					+"CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT)"
					+" RETURNS NVARCHAR(2000)"
					+" AS"
					+" BEGIN"
					+" DECLARE @result NVARCHAR(2000)"
					+" SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME"
					+" + CHAR(13) + CHAR(10) +  'Speed : ' + CAST(pinf.SPEED AS CHAR(50))"
					+" + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +"
					+"  CHAR(13) + CHAR(10) + 'Model : ' + pinf.CPUMODEL"
					+" + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR)"
					+" FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID "
					+" WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
					+" RETURN @result"
					+" END";

			softwareDetails ="CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT)" +
					" RETURNS NVARCHAR(2000)" +
					" AS" +
					" BEGIN" +
					" DECLARE @result NVARCHAR(2000)" +
					"       SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') +" +
					" slist.SOFTWARENAME " +
					" FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist" +
					" ON sinf.SOFTWAREID = slist.SOFTWAREID" +
					" WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)" +
					" RETURN @result" +
					" END";

			newtowkinfo ="CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ ninfo.NICNAME+';'+ninfo.ISDHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) WHERE ninfo.WORKSTATIONID = @ID RETURN @result END";

			processorinfo ="CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			memorymoduleinfo ="CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			harddiskinfo ="CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			driveinfo ="CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			physicaldriveinfo ="CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			printerinfo ="CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			portinfo ="CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			usbinfo ="CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)RETURN @result END";

			contractdetails ="CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			resourcecost ="CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";

			softwareinfo ="CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN DECLARE @result VARCHAR(2000) SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) RETURN @result END";
		}

		Connection conn = null;
    	Statement stmt 	= null;
        try
        {
        	RelationalAPI.getInstance();
        	conn = DBUtilities.getInstance().getConnection( "Get SQL columns" );
            // One Statement is reused for every drop and create below.
            stmt = conn.createStatement();

            // Each object gets its own try, so a failed drop or create is printed and skipped
            // while the rest still run, and such failures never reach the caller. The drop comes
            // first because CREATE FUNCTION fails if the name already exists, and IF EXISTS keeps
            // the first run from failing. If the drop succeeds and the create fails, the object is
            // left missing.
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails");
            	stmt.executeUpdate(softwareDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	 stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails");
                 stmt.executeUpdate(processorDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails");
            	stmt.executeUpdate(keyboardDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails");
                stmt.executeUpdate(monitorDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails");
                stmt.executeUpdate(driveDetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	// Recreated ahead of from_unixtime and unix_timestamp, which both select dd from
            	// this view; if this step fails they are left without their offset source.
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff");
            	stmt.executeUpdate(dateDiff);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime");
            	stmt.executeUpdate(fromUnixTime);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp");
            	stmt.executeUpdate(unixTimeStamp);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR");
            	stmt.executeUpdate(hour);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE");
            	stmt.executeUpdate(minute);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
            	stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT");
            	stmt.executeUpdate(dateformat);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO");
                stmt.executeUpdate(newtowkinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO");
                stmt.executeUpdate(processorinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO");
                stmt.executeUpdate(memorymoduleinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO");
                stmt.executeUpdate(harddiskinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO");
                stmt.executeUpdate(driveinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO");
                stmt.executeUpdate(physicaldriveinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO");
                stmt.executeUpdate(printerinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO");
                stmt.executeUpdate(portinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO");
                stmt.executeUpdate(usbinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS");
                stmt.executeUpdate(contractdetails);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST");
                stmt.executeUpdate(resourcecost);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO");
                stmt.executeUpdate(softwareinfo);
            }catch(Exception ex){
            	ex.printStackTrace();
            }        
        }
        catch(Exception aex)
        {
        	// Only failures outside the per-object blocks land here, chiefly getting the
        	// connection or statement; they are printed and then rethrown.
        	aex.printStackTrace();
            throw aex;
        }
        finally
        {
        	// Runs on every path, closing the statement before its connection; either may still be
        	// null if getConnection or createStatement failed.
        	DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
        }        
    }

	public String getActiveDBServer() throws Exception
	{
		// The database server name is cached under an empty table list and is looked up only on a
		// cache miss.
		String dbserver = (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER", new ArrayList(), true);
		if(dbserver == null)
		{
			dbserver = getActiveDBName();
			CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER", dbserver, new ArrayList());
		}
		return dbserver;
	}

	public String getActiveDBName() throws Exception
	{
		return ConnectionUtil.getActiveDBServer();
	}

	/**
	 * The class name comes from the first CustomReportSettings row. When there is no row or the
	 * column is null, "NA" is cached instead, so callers must check for "NA" rather than null.
	 */
	public String getRequestHandlerClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
			sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REQUESTHANDLERCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			// Caching "NA" keeps a missing setting from triggering a fresh query on every call.
			CacheManager.getCacheRepository().addToCache("REQUESTHANDLER", handleClass, tableName);
		}
		return handleClass;
	}

	/**
	 * Returns Report_Modules rows with the given PARENT_ID, filtered further on the mapping's
	 * BASE_SMID and ordered by MODULE_ID ascending. Only MODULE_ID and MODULE_NAME are selected.
	 */
	public Iterator getModuleNamesBasedOnParentId(String parentid) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
		Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentid, 0);
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSubModule_Mapping", "BASE_SMID"), null, 1);
		Criteria crr = criteria.and(criteria1);
		sql.setCriteria(crr);
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
		return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");
	}

	/**
	 * Same lookup and "NA" fallback as getRequestHandlerClass, read from REPORTUTILCLASS and
	 * cached under its own key.
	 */
	protected static String getReportUtilClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
			sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REPORTUTILCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			CacheManager.getCacheRepository().addToCache("REPORTUTIL", handleClass, tableName);
		}
		return handleClass;
	}
	
	/**
	 * Each placeholder pair is replaced with the two values from getFromToDate: index 0 fills the
	 * from token and index 1 fills the to token. A range is computed only when the query holds one
	 * of its tokens.
	 */
	public String fillDate(String query) throws Exception
	{
		ArrayList ht = null;
		if(query.indexOf("<from_today>") >0 || query.contains("<to_today>"))
		{
			ht = getFromToDate("today");
			query = query.replaceAll("<from_today>",ht.get(0).toString());
			query = query.replaceAll("<to_today>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisweek>") >0 || query.contains("<to_thisweek>"))
		{
			ht = getFromToDate("this_week");
			query = query.replaceAll("<from_thisweek>",ht.get(0).toString());
			query = query.replaceAll("<to_thisweek>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastweek>") >0 || query.contains("<to_lastweek>"))
		{
			ht = getFromToDate("last_week");
			query = query.replaceAll("<from_lastweek>",ht.get(0).toString());
			query = query.replaceAll("<to_lastweek>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thismonth>") >0 || query.contains("<to_thismonth>"))
		{
			ht = getFromToDate("this_month");
			query = query.replaceAll("<from_thismonth>",ht.get(0).toString());
			query = query.replaceAll("<to_thismonth>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastmonth>") >0 || query.contains("<to_lastmonth>"))
		{
			ht = getFromToDate("last_month");
			query = query.replaceAll("<from_lastmonth>",ht.get(0).toString());
			query = query.replaceAll("<to_lastmonth>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisquarter>") >0 || query.contains("<to_thisquarter>"))
		{
			// The range key is spelled "current_quater" and must match what getFromToDate expects.
			ht = getFromToDate("current_quater");
			query = query.replaceAll("<from_thisquarter>",ht.get(0).toString());
			query = query.replaceAll("<to_thisquarter>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastquarter>") >0 || query.contains("<to_lastquarter>"))
		{
			ht = getFromToDate("last_quater");
			query = query.replaceAll("<from_lastquarter>",ht.get(0).toString());
			query = query.replaceAll("<to_lastquarter>",ht.get(1).toString());
		}
		if(query.indexOf("<from_yesterday>") >0 || query.contains("<to_yesterday>"))
		{
			ht = getFromToDate("yesterday");
			query = query.replaceAll("<from_yesterday>",ht.get(0).toString());
			query = query.replaceAll("<to_yesterday>",ht.get(1).toString());
		}
		if(query.indexOf("<from_thisyear>") >0 || query.contains("<to_thisyear>"))
		{
			ht = getFromToDate("this_year");
			query = query.replaceAll("<from_thisyear>",ht.get(0).toString());
			query = query.replaceAll("<to_thisyear>",ht.get(1).toString());
		}
		if(query.indexOf("<from_lastyear>") >0 || query.contains("<to_lastyear>"))
		{
			ht = getFromToDate("last_year");
			query = query.replaceAll("<from_lastyear>",ht.get(0).toString());
			query = query.replaceAll("<to_lastyear>",ht.get(1).toString());
		}

		return query;
	}

	/**
	 * Each flag is stored under "<userId>_<flag>"; for example, userId 42 gives "42_canview". A
	 * null userId gives keys starting with "null_".
	 */
	public void setUserRole(Long userId, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete,
			Boolean showCustomSettings, Boolean showQueryReport, Boolean showManageFolder) throws Exception
	{
		getInstance().setUserReportProperties(userId + "_canview", canView);
		getInstance().setUserReportProperties(userId + "_cancreate", canCreate);
		getInstance().setUserReportProperties(userId + "_canmodify", canModify);
		getInstance().setUserReportProperties(userId + "_candelete", canDelete);
		getInstance().setUserReportProperties(userId + "_showcustomsettings", showCustomSettings);
		getInstance().setUserReportProperties(userId + "_showqueryreport", showQueryReport);
		getInstance().setUserReportProperties(userId + "_showmanagefolder", showManageFolder);
	}

	/**
	 * Same lookup and "NA" fallback as getRequestHandlerClass, but the read goes through
	 * ResourcesUtil instead of DataAccessUtil.
	 */
	public String getRequestSchedulerClass() throws Exception
	{
		List tableName = new ArrayList(1);
		tableName.add("CustomReportSettings");
		String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER", tableName, true);
		if(handleClass == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
			sql.addSelectColumn(new Column("CustomReportSettings", "*"));
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			if(dObject.containsTable("CustomReportSettings"))
			{
				Row row = dObject.getFirstRow("CustomReportSettings");
				handleClass = (String)row.get("REPORTSCHEDULERCLASS");
			}
			if(handleClass == null)
			{
				handleClass = "NA";
			}
			CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER", handleClass, tableName);
		}
		return handleClass;
	}

	 /**
	  * Keys are re-stored as their toString() form in HashMap iteration order; two keys with the
	  * same text collapse into one entry, and the later one wins.
	  */
	 private LinkedHashMap convertMap(HashMap map) {
		Set set = map.keySet();
		Iterator itr = set.iterator();
		LinkedHashMap mapToReturn = new LinkedHashMap();
		while(itr.hasNext()) {
			Object obj = itr.next();
			String key = obj.toString();
			mapToReturn.put(key, map.get(obj));
		}
		return mapToReturn;
	}
	
	/**
	 * Builds the drill-down data over parent work orders only. Any exception, including a
	 * malformed filter, is printed and an empty map is returned.
	 */
	public LinkedHashMap getData4DrillDownRpt(String identifier,String filter) 
	{
		LinkedHashMap mapToBeReturned = new LinkedHashMap();
		try {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,0);
			// Criteria are set before the joins are added, but several filters refer to
			// WorkOrderStates columns, which the query reaches only through the WorkOrderStates
			// join added next.
			sqlImpl = getCriteriaforSelectQuery(sqlImpl,crit,filter);
			sqlImpl = getSelectQueryJoin(sqlImpl);
			sqlImpl = getSelectandSortColumn(sqlImpl);
			sqlImpl = getGroupByClause(sqlImpl, identifier);
			
			mapToBeReturned = getModifiedData(sqlImpl, identifier);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapToBeReturned;
	}

	// filter holds '&'-separated pairs written as key=value or key@value
	private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception{
		String crit1[] = null;
		String crit2[] = null;
		String []crit3 = null;
		Object nullObj = null;
		Column dtCol = null;
		Criteria criter = null;
		if(filter != null) {
			crit1 = filter.split("&");
			// Each pair is split on '=' first and on '@' only when '=' gives a single part. For
			// example, "TECH=5&STAT@2" yields TECH→5 and STAT→2. Keys that match no branch below
			// are ignored.
			for(int k = 0; k< crit1.length; k++) {
				crit2 = crit1[k].split("=");
				if(crit2.length <= 1) {
					crit2 = crit1[k].split("@");
				}
				if(crit2[0].equals("dateCrit")) {
					Map map = new LinkedHashMap();
					// The value is "<code>;<from>;<to>" with dates as yyyy/MM/dd. Code -1 adds no
					// date filter; codes 1 to 5 pick created, responded, due-by, completed or
					// resolved time.
					crit3 = crit2[1].split(";");
					if(!crit3[0].equals("-1")) {
						try {
							// Only a three-part value fills fromdate and todate. The from day
							// starts at 00:00:00 and the to day ends at 23:59:59, so both end days
							// fall inside the range.
							if(crit3.length == 3 ) {
								String dateStr_1 = crit3[1] + " "+"00:00:00";
								String dateStr_2 = crit3[2] + " "+"23:59:59";
								Long fromdateMills = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
								Long todateMills = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
								map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
								map.put("todate", new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						if(crit3[0].equals("2")) {
							dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
						}
						else if(crit3[0].equals("1")) {
							dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
						}
						else if(crit3[0].equals("3")) {
							dtCol = Column.getColumn("WorkOrder","DUEBYTIME");
						}
						else if(crit3[0].equals("4")) {
							dtCol = Column.getColumn("WorkOrder","COMPLETEDTIME");
						}
						else if(crit3[0].equals("5")) {
							dtCol = Column.getColumn("WorkOrder","RESOLVEDTIME");
						}
						// With any other code count, map holds no dates and both bounds are built
						// from null values.
						criter = new Criteria(dtCol, (Long)map.get("fromdate"), 4);
						criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"), 6));						
						crit = crit.and(criter);
					}
				}
				if(crit2[0].equals("TECH")) {
					// The literal text "null" filters on a null column value. Any other value must
					// parse as a number, or NumberFormatException ends the whole filter build.
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("LVL")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("CAT")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("PRIO")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
					}
					else {
						criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),(new Long(crit2[1])),0);
					}			
					crit = crit.and(criter);
				}
				if(crit2[0].equals("STAT")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
					}
					else {
						// STATUSID is compared as an Integer, while the other ids here are
						// compared as Long.
						criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),(new Integer(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("MODE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("IMP")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("URG")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("TYPE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}
				if(crit2[0].equals("SLA")) {
					// Boolean.valueOf gives true only for "true" in any case; every other value
					// filters on false.
					criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),(Boolean.valueOf(crit2[1])),0);
					crit = crit.and(criter);
				}
				if(crit2[0].equals("SITE")) {
					if(crit2[1].equals("null")) {
						criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
					}
					else {					
						criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),(new Long(crit2[1])),0);
					}
					crit = crit.and(criter);
				}

			}
		}
		// All filters are ANDed onto the ISPARENT criteria passed in, so every filter narrows the
		// result.
		sqlImpl.setCriteria(crit);
		// When access is restricted, the site criteria is added after setCriteria, while the query
		// already carries the filters.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			CustomReportDesigner custReportDes = new CustomReportDesigner();				
			custReportDes.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(), "WorkOrder", "WorkOrder",false);
		}
		return sqlImpl;
	}

	private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl) {
		
		// Order matters. A table must be joined before a later join can start from it:
		// WorkOrderStates before SDUser, SDUser before AaaUser, and SiteDefinition before
		// SDOrganization.
		Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqlImpl.addJoin(join1);		
		Join join2 = new Join("WorkOrderStates", "SDUser", new String[]{"OWNERID"}, new String[]{"USERID"}, 1);
		sqlImpl.addJoin(join2);		
		Join join3 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);
		sqlImpl.addJoin(join3);
		Join join4 = new Join("WorkOrderStates", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1);
		sqlImpl.addJoin(join4);
		Join join5 = new Join("WorkOrderStates", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, 1);
		sqlImpl.addJoin(join5);
		Join join6 = new Join("WorkOrderStates", "LevelDefinition", new String[]{"LEVELID"}, new String[]{"LEVELID"}, 1);
		sqlImpl.addJoin(join6);
		Join join7 = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
		sqlImpl.addJoin(join7);
		Join join8 = new Join("WorkOrder", "ModeDefinition", new String[]{"MODEID"}, new String[]{"MODEID"}, 1);
		sqlImpl.addJoin(join8);
		Join join9 = new Join("WorkOrderStates", "ImpactDefinition", new String[]{"IMPACTID"}, new String[]{"IMPACTID"}, 1);
		sqlImpl.addJoin(join9);
		Join join10 = new Join("WorkOrderStates", "UrgencyDefinition", new String[]{"URGENCYID"}, new String[]{"URGENCYID"}, 1);
		sqlImpl.addJoin(join10);
		Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition", new String[]{"REQUESTTYPEID"}, new String[]{"REQUESTTYPEID"}, 1);
		sqlImpl.addJoin(join11);
		Join join12 = new Join("WorkOrder", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
		sqlImpl.addJoin(join12);		
		// SDOrganization is matched by ORG_ID against the site's SITEID.
		Join join13 = new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1);
		sqlImpl.addJoin(join13);
		return sqlImpl;
	}

	private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl){
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
		// A third count of WORKORDERID is aliased TEMP, and the result is sorted by it in
		// descending order.
		Column woCnt = Column.getColumn("WorkOrder", "WORKORDERID").count();
		woCnt.setTableAlias("TEMP");
		Column count = woCnt;
		sqlImpl.addSelectColumn(count);
		SortColumn sc = new SortColumn(count, false);
		sqlImpl.addSortColumn(sc);
		return sqlImpl;
	}

	/**
	 * Adds the select and group-by columns for one report dimension and returns the same query
	 * object. The name is grouped together with the id, so two entries sharing a name stay
	 * separate rows. An unknown identifier adds no columns and sets an empty group-by list.
	 */
	private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl, String identifier) throws Exception {
		List list = new ArrayList(3);
		if(identifier.equals("Technician")) {
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			list.add(Column.getColumn("AaaUser","FIRST_NAME"));
			list.add(Column.getColumn("AaaUser","USER_ID"));
		}
		else if(identifier.equals("Category")) {
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
			sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
			list.add(Column.getColumn("CategoryDefinition","CATEGORYID"));
		}
		else if(identifier.equals("Priority")) {
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYID"));
			sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
			list.add(Column.getColumn("PriorityDefinition","PRIORITYID"));
		}
		else if(identifier.equals("Level")) {
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELID"));
			sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition","LEVELNAME"));
			list.add(Column.getColumn("LevelDefinition","LEVELID"));
		}
		else if(identifier.equals("Status")) {
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition","STATUSNAME"));
			list.add(Column.getColumn("StatusDefinition","STATUSID"));
		}
		else if(identifier.equals("Mode")) {
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition","MODEID"));
			sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition","MODENAME"));
			list.add(Column.getColumn("ModeDefinition","MODENAME"));
			list.add(Column.getColumn("ModeDefinition","MODEID"));
		}
        else if(identifier.equals("Impact")) {
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition","IMPACTID"));
			sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition","NAME"));
            list.add(Column.getColumn("ImpactDefinition","NAME"));
			list.add(Column.getColumn("ImpactDefinition","IMPACTID"));
        }
        else if(identifier.equals("Urgency")) {
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition","URGENCYID"));
			sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition","NAME"));
            list.add(Column.getColumn("UrgencyDefinition","NAME"));
			list.add(Column.getColumn("UrgencyDefinition","URGENCYID"));
        }
		else if(identifier.equals("Type")) {
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID"));
			sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition","NAME"));
			list.add(Column.getColumn("RequestTypeDefinition","NAME"));
			list.add(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID"));
		}
		else if(identifier.equals("SLA")) {
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","ISOVERDUE"));
			list.add(Column.getColumn("WorkOrderStates","ISOVERDUE"));
		}
		else if(identifier.equals("Site")) {
			// Site is grouped on the work order's own SITEID too, so requests with no site still
			// form their own group.
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
			sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
			sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
			list.add(Column.getColumn("WorkOrder","SITEID"));
            list.add(Column.getColumn("SiteDefinition","SITEID"));
			list.add(Column.getColumn("SDOrganization","NAME"));
			list.add(Column.getColumn("SDOrganization","ORG_ID"));            
		}
		else if(identifier.equals("Stat")) {
			sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","ISPENDING"));
			list.add(Column.getColumn("StatusDefinition","ISPENDING"));
		}
		GroupByClause gbc = new GroupByClause(list);
		sqlImpl.setGroupByClause(gbc);

		Range range = new Range(1,0);
		sqlImpl.setRange(range);
		return sqlImpl;
	}

	/**
	 * Turns a grouped count query into "label;id" -> count. A missing label becomes "Not
	 * Assigned", or "Not in any site" for Site.
	 */
	private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl, String identifier) {
		CVTableModel cvTableModel = null;
		try{
		cvTableModel = getTableModel(sqlImpl);
		}catch(Exception e) {
			e.printStackTrace();
		}
		LinkedHashMap result = new LinkedHashMap();
		for(int i=0; i<cvTableModel.getRowCount(); i++) {
			LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
			
			String val = null;
			String val1 = null;
			Long val2 = new Long(0);
			Integer cnt = new Integer(0);
			
			if(identifier.equals("Technician")) {
				val1 = (String)hm.get(Column.getColumn("AaaUser","FIRST_NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("AaaUser","USER_ID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Level")) {
				val1 = (String)hm.get(Column.getColumn("LevelDefinition","LEVELNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("LevelDefinition","LEVELID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Category")) {
				val1 = (String)hm.get(Column.getColumn("CategoryDefinition","CATEGORYNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("CategoryDefinition","CATEGORYID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Priority")) {
				val1 = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("PriorityDefinition","PRIORITYID").toString());
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Status")) {
				val1 = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("StatusDefinition","STATUSID").toString());				
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Mode")) {
				val1 = (String)hm.get(Column.getColumn("ModeDefinition","MODENAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("ModeDefinition","MODEID").toString());				
				val = val1 + ";" + val2;
			}
			else if(identifier.equals("Site")) {
				val1 = (String)hm.get(Column.getColumn("SDOrganization","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not in any site";
				}
				val2 = (Long)hm.get(Column.getColumn("SDOrganization","ORG_ID").toString());				
				val = val1 + ";" + val2;
			}
            else if(identifier.equals("Impact")) {
				val1 = (String)hm.get(Column.getColumn("ImpactDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("ImpactDefinition","IMPACTID").toString());				
				val =  val1 + ";" + val2;
			}
            else if(identifier.equals("Urgency")) {
				val1 = (String)hm.get(Column.getColumn("UrgencyDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition","URGENCYID").toString());				
				val =  val1 + ";" + val2;
			}
			else if(identifier.equals("Type")) {
				val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition","NAME").toString()); 
				if(val1 == null) {
					val1 = "Not Assigned";
				}
				val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID").toString());				
				val =  val1 + ";" + val2;
			}
			else if(identifier.equals("SLA")) {
				Boolean val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates","ISOVERDUE").toString());				
				if(val4 == false) {
					val1 = "Not Violated";
				}
				else val1 =  "Violated";
				// The key is "Violated;true" or "Not Violated;false". Its boolean half is the form
				// the SLA filter in getTicketDetails parses.
				val = val1 + ";" + val4;
			}
			else if(identifier.equals("Stat")) {
				Boolean val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition","ISPENDING").toString());	
				if(val4 == false) {
					val1 = "Completed";
				}
				else val1 =  "Pending";
				val = val1 + ";" + val4;
			}
			
			// The caller's query must select this aggregate under exactly this name, or every
			// count is null.
			cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");

			// Rows whose label and id render to the same key overwrite each other, so only the
			// last count survives. LinkedHashMap keeps the first-seen row order. An unrecognised
			// identifier leaves val null, so every row lands under the null key.
			result.put(val,cnt);
		}

		return result;
	}
	
	/**
	 * Builds and runs a ticket list for the filter keys in lhm. Keys it does not recognise are
	 * ignored. The result is limited to parent work orders.
	 */
	public ArrayList getTicketDetails(LinkedHashMap lhm) throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
		Set keyVal = lhm.keySet();
		
		Iterator iter = keyVal.iterator();
		String key = null;
		String value = null;
		Object obj = null;
		Object nullObj = null;
		ArrayList resultList = new ArrayList();
		Criteria criter = null;
		Criteria siteCrit = null;
		String[] crit3 = null;
		Column dtCol = null;
		while(iter.hasNext()) {
			obj = iter.next();
			key = obj.toString();
			// Each value is read through toString(), so a null value in the filter map throws here
			// before any query runs. Keys are unique, so each filter applies at most once.
			value = lhm.get(obj).toString(); 

			// dateCrit is "<dateColumn>;<filterTypeId>" or "<dateColumn>;<from yyyy/MM/dd>;<to yyyy/MM/dd>"
			if(key.equals("dateCrit")) {
				Map map = new LinkedHashMap();
				crit3 = value.split(";");
				// A column code of "-1" skips the date filter entirely.
				if(!crit3[0].equals("-1")) {
					try{
						if(crit3.length == 2){
						String filter_type = getDateFilterTypeName(Integer.parseInt(crit3[1]));
						// The filter name becomes the key form DateTime expects, e.g. "This Month"
						// -> "this_month".
						filter_type = filter_type.toLowerCase().replaceAll(" ","_");
						Hashtable ht = DateTime.determine_From_To_Times(filter_type);
						map.put("fromdate",ht.get("date1"));
						map.put("todate",ht.get("date2"));
						}
						else if(crit3.length == 3){
							// A custom range covers whole days, from 00:00:00 on the start day to
							// 23:59:59 on the end day.
							String dateStr_1 = crit3[1]+ " 00:00:00";
                        	String dateStr_2 = crit3[2]+ " 23:59:59";
                        	Long dat_1 = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
                        	Long dat_2 = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
							
							map.put("fromdate",new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
							map.put("todate",new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					if(crit3[0].equals("2")) 
						dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
					else if(crit3[0].equals("1")) {
						dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
					}
					else if(crit3[0].equals("3")) 
						dtCol = Column.getColumn("WorkOrder","DUEBYTIME");
					else if(crit3[0].equals("4")) 
						dtCol = Column.getColumn("WorkOrder","COMPLETEDTIME");
					else if(crit3[0].equals("5")) {
						dtCol = Column.getColumn("WorkOrder","RESOLVEDTIME");
					}	               				

					// Both bounds use the same column, chosen by the code in crit3[0]: 1 created,
					// 2 responded, 3 due by, 4 completed, 5 resolved.
					criter = new Criteria(dtCol,(Long)map.get("fromdate"),4);
					criter = criter.and(new Criteria(dtCol, (Long)map.get("todate"),6));
					crit = crit.and(criter);
				}
			}
			
			if(key.equals("TECH")) {
				// The literal text "null" asks for rows where the column is empty. A null id
				// joined into a "name;id" key by getModifiedData prints as this same text, e.g.
				// "Not Assigned;null".
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("LVL")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("CAT")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);	
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("PRIO")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("STAT")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("MODE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
            if(key.equals("IMP")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("URG")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("TYPE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
			if(key.equals("SLA")) {
				// Boolean.valueOf yields true only for "true" in any case; any other text filters
				// on false.
				criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(value),0);
				crit = crit.and(criter);
			}
			if(key.equals("SITE")) {
				if(value.equals("null")) {
					criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
				}
				else {
					criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(value),0);
				}
				crit = crit.and(criter);
			}
		}	
		sqlImpl.setCriteria(crit);
		
		Join join1 = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
		sqlImpl.addJoin(join1);

		Join join2 = new Join("WorkOrderStates","PriorityDefinition",new String[] {"PRIORITYID"},new String[] {"PRIORITYID"},1);
		sqlImpl.addJoin(join2);

		Join join3 = new Join("WorkOrderStates","StatusDefinition",new String[] {"STATUSID"},new String[] {"STATUSID"},1);
		sqlImpl.addJoin(join3);

		Join join4 = new Join("WorkOrderStates","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
		sqlImpl.addJoin(join4);
		
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","TITLE"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYID"));
		sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
		sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
		
		// The bridge is loaded by class name at run time. If it is missing, the exception escapes
		// this method because it is outside the try below.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
		// Role restriction is ANDed after all caller filters, so it narrows the result whatever
		// the map holds. It names WorkOrder_Queue, which is why join4 must stay.
		crit=crit.and(siteCrit);
			
		// This replaces the criteria set after the loop, which lacked the restriction.
		sqlImpl.setCriteria(crit);
		sqlImpl.setRange(new Range(1,0));
		CVTableModel cvTableModel = null;
		Long woID = null;
		String title = null;
		String priority =null;
		String status = null;
		Boolean isServiceReq=null;
		// Query or row errors are printed and whatever rows were collected so far are returned,
		// possibly none.
		try{
			cvTableModel = getTableModel(sqlImpl);
			for(int j=0;j<cvTableModel.getRowCount(); j++){
				LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(j));
				// Each row is one map with keys WORKORDERID, TITLE, PRIORITY, STATUS and
				// ISSERVICEREQ.
				LinkedHashMap tktDtls = new LinkedHashMap();
				woID = (Long)hm.get("WorkOrder.WORKORDERID");
				title = (String)hm.get(Column.getColumn("WorkOrder","TITLE").toString());
				priority = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString());
				status = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString());
				isServiceReq = (Boolean)hm.get("WorkOrder.IS_CATALOG_TEMPLATE");
				
				tktDtls.put("WORKORDERID",woID);
				tktDtls.put("TITLE",title);
				tktDtls.put("PRIORITY",priority);
				tktDtls.put("STATUS",status);
				tktDtls.put("ISSERVICEREQ",isServiceReq);
				resultList.add(tktDtls);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * "MB" is removed anywhere in the text before parsing, e.g. "512 MB" -> 512 * 1024 * 1024 =
	 * 536870912. Non-numeric input throws NumberFormatException. Inputs above 8796093022207
	 * overflow long without error.
	 */
	public Long convertMBToBytes(String memoryValue) throws Exception {
		String tmp = memoryValue.replaceAll("MB","").trim();
		
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		return new Long(megabyte * 1024 * 1024);
	}
	
	/**
	 * Expects "hours:minutes", e.g. "2:30" -> 150 minutes -> 9000000 ms. Text without a colon
	 * throws ArrayIndexOutOfBoundsException, and parts after the second are ignored. Minutes are
	 * not range-checked, so "0:90" gives 5400000.
	 */
	public Long convertToMS(String hourminutes) throws Exception {
		String[] hhmm = hourminutes.split(":");
        long hours = new Long(hhmm[0].trim()).longValue();
        long minutes = new Long(hhmm[1].trim()).longValue();
        minutes = minutes + (hours * 60);
        return new Long(minutes * 60000);
    }

    /*
     * Report helpers: global-config flags, the static reserved table and keyword lists, AES-encrypted
     * zipping of report output, SQL export, file naming and PDF font selection.
     */

    /**
     * True only when the cached GlobalConfig row REPORTS / PRINT_OVERFLOW_HEADER has the value
     * "true", ignoring case. A missing row gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception {
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS", 0);
        Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER", 0);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled = null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", categoryCriteria.and(parameterCriteria));
        if (obj != null) {
            print_enabled = obj.toString();
            if (print_enabled.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears and refills the shared static list, so repeated calls do not accumulate entries. The
     * MDH-only names depend on the setup at the time of the call. The returned list is the static
     * one itself, so changes by a caller affect every user of it.
     */
    public synchronized ArrayList<String> initReservedTableList() throws Exception {
        synchronized (reservedTableList) {
            if (reservedTableList != null) {
                reservedTableList.clear();
            } else {
                reservedTableList = new ArrayList<String>();
            }
            reservedTableList.add("AaaAccHttpSession");
            reservedTableList.add("AaaPassword");
            reservedTableList.add("RememberMeDetails");
			reservedTableList.add("ADSTFAUserEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPEnrollment");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeEnrollment");
            reservedTableList.add("IDSFwState");
            reservedTableList.add("IDSAuthnFwAuthnToken");
            reservedTableList.add("IDSAuthnFwAuthnTokenVsResources");
            reservedTableList.add("IDSAuthnFwEnrollmentSettings");
            reservedTableList.add("IDSAuthnFwEnrollmentSettingsVsFactorConfig");
            reservedTableList.add("IDSAuthnFwFactor");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeConfig");
            reservedTableList.add("IDSAuthnFwFactorConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPConfig");
            reservedTableList.add("IDSAuthnFwMFAAttemptAudit");
            reservedTableList.add("IDSAuthnFwMFAAttemptAuditVsAuthnFactorAttempt");
            reservedTableList.add("IDSAuthnFwUserEnrollment");
            reservedTableList.add("IDSAuthnFwUserEnrollmentVsFactorConfig");
            reservedTableList.add("IDSFwEndpoint");
            reservedTableList.add("IDSFwEndpointAccessRule");
            reservedTableList.add("IDSFwEndpointAccessRuleAuthnSettings");
            reservedTableList.add("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
            reservedTableList.add("IDSFwEndpointAccessRuleVsResources");
            reservedTableList.add("IDSFwEndpointModule");
            reservedTableList.add("CustomFunctionDetails");
            reservedTableList.add("AdminAuditHistoryJson");
            reservedTableList.add("MobileAuthKey");
            reservedTableList.add("COMMONPASSWORD");
            reservedTableList.add("PasswordInfo");
            reservedTableList.add("PasswordResetLink");
            reservedTableList.add("BackupSchedule");
            reservedTableList.add("DBCredentialsAudit");
            reservedTableList.add("ChatJson");
            reservedTableList.add("PlatformAI_Configuration");
            reservedTableList.add("ThrottleExceedingHistory");
            // These four tables are reserved only on MDH setups.
            if(MDHSettings.getInstance().isMDHSetup()){
            	reservedTableList.add("UserAdditionalFields_multiselect"); //No I18N
            	reservedTableList.add("UserAdditionalFields_history"); //No I18N
            	reservedTableList.add("UserAdditionalFields_historydiff"); //No I18N
            	reservedTableList.add("CustomPickListValues");  // No I18N
            }
            reservedTableList.add("CustomModuleInstance");
            reservedTableList.add("CustomModuleInstanceImages");
            reservedTableList.add("CustomModuleDescription");
            reservedTableList.add("CustomModuleHistory");
            reservedTableList.add("CustomModuleHistoryDiff");
            reservedTableList.add("CM_Tasks");
            reservedTableList.add("CM_Comments");
            reservedTableList.add("CM_Attachments");
            reservedTableList.add("Custom_001");
            reservedTableList.add("Custom_MultiSelect_001");
            reservedTableList.add("OauthToken");
            reservedTableList.add("OauthCredential");
            reservedTableList.add("TaskTable");
            reservedTableList.add("ReminderHistory");
            reservedTableList.add("ReminderHistoryDiff");
            reservedTableList.add("CustomTrustStore");
            reservedTableList.add("TechnicianKeyDefinition");
            reservedTableList.add("NetworkProxyDetails");
            reservedTableList.add("UDM_User_Connector");
            reservedTableList.add("UDM_User_Connector_Logo");
            reservedTableList.add("UDM_User_Connector_Documents");
            reservedTableList.add("UDM_User_Connector_Scope");
            reservedTableList.add("UDM_User_Connector_Auth_Param");
            reservedTableList.add("UDM_User_Connector_Param_Option");
            reservedTableList.add("UDM_User_Connector_OAuth_Configuration");
            reservedTableList.add("UDM_User_Connector_Dynamic_OAuth_Configuration");
            reservedTableList.add("UDM_Connected_Service");
            reservedTableList.add("UDM_Catered_Connected_Service");
            reservedTableList.add("UDM_User_Connected_Service");
            reservedTableList.add("UDM_Connector_Configuration");
            reservedTableList.add("UDM_Connector_Config_Permission");
            reservedTableList.add("UDM_Connection_Details");
            reservedTableList.add("UDM_Connection_Environment");
            reservedTableList.add("UDM_Connection_Authorization");
            reservedTableList.add("UDM_Connection_Environment_Authorization");
            reservedTableList.add("UDM_Proxied_Connection_Authorization");
            reservedTableList.add("UDM_Creator_Connection_Authorization");
            reservedTableList.add("UDM_Environment");
            reservedTableList.add("MobileNotifications");
        }
        return reservedTableList;
    }

    /**
     * Appends to the static keyword list without clearing it first. For a DB type other than
     * mssql, mysql or postgres it throws after the common keywords have already been added.
     */
    private void initReservedKeywordsList() throws Exception {
        String dbType = getActiveDBServer();
        reservedKeywordsList.add("update");
        reservedKeywordsList.add("insert");
        reservedKeywordsList.add("delete");
        reservedKeywordsList.add("alter");
        reservedKeywordsList.add("drop");
        reservedKeywordsList.add("truncate");
        reservedKeywordsList.add("into");
        reservedKeywordsList.add("create");
        if ("mssql".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("xp_cmdshell");
            reservedKeywordsList.add("sp_rename");
        } else if ("mysql".equals(dbType)) {
            reservedKeywordsList.add("load_file");
            reservedKeywordsList.add("infile");
        } else if ("postgres".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("copy");
        } else {
            logger.log(Level.SEVERE, "Report :: Unsupported DB Type: {0}", dbType);
            throw new Exception("Unsupported DB Type: " + dbType);
        }
    }

    /**
     * Looked up by reflection. Returns null when the class or method is unavailable or the call
     * fails. The result is a String, not a boolean.
     */
    public String isFileProtectionRequired() {
        String isFileProtectionRequired = null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String) method.invoke(userObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while obtaining file protection required status", e);
        }
        return isFileProtectionRequired;
    }

    /**
     * A non-null userId gets that user's file-protection password. A null userId gets the common
     * one. Any failure is logged at INFO and returns null.
     */
    public String getPasswordForUserId(Long userId) {
        String password = null;
        try {
            if (userId != null) {
                // File protection password of the given user
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class, Boolean.class);
                password = (String) method.invoke(userObj, userId, true);
            } else {
                // Common file protection password
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String) method.invoke(userObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while obtaining password for userId: {0} {1}", new Object[]{userId, e});
        }
        return password;
    }

    /**
     * Adds inputFile to the zip at destination with AES encryption and normal deflate compression.
     * Any failure, including a null password, surfaces as a plain Exception carrying only the
     * input path.
     */
    public File zipTheFile(String inputFile, String destination, String password) throws Exception {
        try {
            ZipFile zipFile = new ZipFile(destination, password.toCharArray());
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES); // set the encryption method to AES
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipFile.addFile(sourceFile, parameters);
            return zipFile.getFile();
        } catch (Exception e) {
            throw new Exception("Exception while zipping the input file " + inputFile);
        }
    }

    /**
     * Wraps the in-memory report in a password-protected zip holding one entry, named by the
     * current millis and the lower-cased fileType. Any failure, including a null password, is
     * logged and not thrown, so the caller may receive an empty or partial stream.
     */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password, String fileType) {
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try {
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES); // set the encryption method to AES
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setFileNameInZip(System.currentTimeMillis() + "." + fileType.toLowerCase());
            long length = byteArrayOutputStream.size();
            int offset = 0;
            // Write in chunks of at most 1 MB
            int chunkSize = length > 1048576 ? 1048576 : byteArrayOutputStream.size();
            ZipEntry entry = new ZipEntry(System.currentTimeMillis() + "." + fileType.toLowerCase());
            zipOS.putNextEntry(parameters);
            while (offset < length) {
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset = offset + chunkSize;
                // The chunk size stays full while more than one chunk remains, then shrinks to
                // exactly the remaining bytes, so the last write never runs past the end.
                chunkSize = (length - offset) > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while trying to zip report file", e);
        } finally {
            // Closing the zip stream writes the archive's trailing structures, so the returned
            // bytes are complete only after this. Closing a ByteArrayOutputStream has no effect,
            // so zippedData stays readable.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Exports all pages of the given SQL in the requested format. Nulls are rendered as empty
     * strings. The report is built with the current user's designer.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception {
        Properties prop = new Properties();
        prop.setProperty("EXPORT_ALL_PAGES", "true");
        prop.setProperty("report_type", exportFormat);
        prop.setProperty("SQL_QUERY", sqlQuery);
        prop.setProperty("replace_null_as", "");
        prop.put("is_from_flexi_export", Boolean.TRUE);
        prop.setProperty("module", "export");
        CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
        return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
    }

    /**
     * The name is the current epoch millis plus an extension, for example "<millis>.xlsx" for
     * "XLSX". Matching is case-sensitive, and any other value gets no extension.
     */
    public String getReportFileName(String fileType) {
        StringBuilder fileName = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        if ("PDF".equals(fileType)) {
            fileName.append(".pdf");
        } else if ("XLS".equals(fileType)) {
            fileName.append(".xls");
        } else if ("XLSX".equals(fileType)) {
            fileName.append(".xlsx");
        } else if ("CSV".equals(fileType)) {
            fileName.append(".csv");
        } else if ("HTML".equals(fileType)) {
            fileName.append(".html");
        } else if ("XML".equals(fileType)) {
            fileName.append(".xml");
        } else if ("DOC".equals(fileType)) {
            fileName.append(".doc");
        } else if ("DOCX".equals(fileType)) {
            fileName.append(".docx");
        }
        return String.valueOf(fileName);
    }
    
    public CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
        return DesignerObject.getDesignerObject(userId);
    }
    
    /**
     * Returns the report id of every row the report-items query yields for this user, as Longs.
     * Statement, connection and result set are closed in the finally block, even when the query
     * throws.
     */
    public ArrayList getAllowedReportForUser(Long userId) throws Exception {
        SelectQueryImpl sql = getReportItemsQuery(null, null, userId);
        Connection conn = null;
        Statement stmt = null;
        ArrayList reportList = new ArrayList();
        ResultSet dst = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get report list for user");
            stmt = conn.createStatement();
            // The helpdesk criteria must be applied before the SQL string is generated, or the
            // query would not include them.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            dst = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            while (dst.next()) {
                reportList.add(new Long(dst.getLong("Report ID")));
            }
            return reportList;
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtilities.closeQuietly(dst);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

	/**
	 * Selects the distinct values of one column, sorted ascending. Table and column names are used
	 * as identifiers.
	 */
	public SelectQueryImpl constructSQL(String table_name, String column_name, String subModId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
		sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
		sql.addSortColumn(new SortColumn(table_name, column_name, true));
		return sql;
	}
	
	/**
	 * Returns false when the config lookup throws.
	 */
	public boolean isReportAverageAsDoubleDisabled() {
		boolean isReportAverageAsDoubleDisabled = false;
		try {
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isReportAverageAsDoubleDisabled;
	}

    /**
     * Font choice order: a custom font file from the report settings if it exists. Failing that, a
     * locale-specific Windows font if its file exists. Otherwise Helvetica with Cp1252, not
     * embedded. The entries are keyed by the pdf_Font* names above.
     */
    public HashMap applyOtherLanguageStyle(String locale) throws Exception {
        HashMap fontStyle = new HashMap();
        // Stays true when the locale has no specific font or its font file is missing, which
        // triggers the Helvetica fallback.
        boolean defaultFont = Boolean.TRUE;
        String custom_font_path = getReportSettingVariables().get("fontpath").toString();
        File f = new File(custom_font_path);
        if (f.exists()) {
            logger.log(Level.FINE, "Report :: Applying Custom Font");
            fontStyle.put(pdf_FontName, custom_font_path);
            // Identity-H addresses glyphs by id, so characters outside a single-byte code page can
            // be rendered.
            fontStyle.put(pdf_FontEncoding, "Identity-H");
            fontStyle.put(pdf_FontEmbedded, true);
            defaultFont = Boolean.FALSE;
        } else {
            if ("ru".equals(locale)) { //No I18N
                logger.log(Level.FINE, "Report :: RussianFont ");
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                    // Cp1251 is the Cyrillic single-byte code page.
                    fontStyle.put(pdf_FontEncoding, "Cp1251"); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale) || "vi".equals(locale) || "iw".equals(locale)) { //No I18N
                logger.log(Level.FINE, "Report :: ArabicFont / czechFont / Croatian / Hebrew"); //No I18N
                File file = new File("C:\\Windows\\fonts\\arial.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\arial.ttf"); //No I18N
                    fontStyle.put(pdf_FontEncoding, "Identity-H"); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true);
                    defaultFont = Boolean.FALSE;
                }
            }
            else if("th".equals(locale)){
            	logger.log(Level.FINE,"Report :: Thai Font :: {0}",locale);
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                if (file.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf"); //No I18N
                    fontStyle.put(pdf_FontEncoding, "Identity-H" ); //No I18N
                    fontStyle.put(pdf_FontEmbedded, true );
                    defaultFont = Boolean.FALSE;
                    }
            }
            if (defaultFont) {
                logger.log(Level.FINE, "Report :: Normal Font :: {0}", locale);
                fontStyle.put(pdf_FontName, "Helvetica"); //No I18N
                fontStyle.put(pdf_FontEncoding, "Cp1252"); //No I18N
                fontStyle.put(pdf_FontEmbedded, false);
            }
        }
        return fontStyle;
    }
    
    /**
     * The CSV is generated under the report owner's id, not the current user's.
     */
    public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception {
        RowMap<String, Object> report = (RowMap<String, Object>) ReportDataUtil.getInstance().getReports().get(reportId);
        Long userId = report.getLong("OWNERID");
        String reportFormat = "CSV";
        return generateReport(reportId, userId, reportFormat, null, null);
    }

    /*
     * This class act as a utility to the Report Designer
     */
    
	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);

    	Properties prop = new Properties();
		// The locale above comes from the caller's user, but the report is built as the system
		// user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id",""+userId);
		prop.setProperty("reportId",""+reportId);
		prop.setProperty("report_type",reportFormat );	
		if(ReportUtil.getInstance().isOrgLogoEnabled()){
			String icon= ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
			prop.setProperty("logo",icon);
		}	
		String fpath= SDDataManager.getInstance().getRootDir() +"integration"+File.separator+"custom_schedule_reports";
		if(!(new File(fpath)).isDirectory())
			new File(fpath).mkdir();
		String reportFile=null;
		HashMap<String,Object> report= (HashMap<String,Object>)ReportDataUtil.getInstance().getReports().get(reportId);
		Long helpdeskId=MDHThreadLocal.getHelpdesk();
		// An unknown report id skips generation and returns null.
		if(report!=null)
		{
			String reportTitle=(String)report.get("REPORT_TITLE");	
			// Commas, quotes and ampersands become underscores, so "Q1, Sales & Ops" becomes "Q1_
			// Sales _ Ops". The result is then tried as a bundle key, and the sanitized title is
			// kept when no key matches.
			reportTitle=reportTitle.replace(',','_');
			reportTitle=reportTitle.replace('\'','_');
			reportTitle=reportTitle.replace('"','_');
			reportTitle=reportTitle.replace('&','_');
			// The image file name combines the report and helpdesk ids, for example 42_7_csh.png,
			// so different helpdesks do not share one file.
			prop.setProperty("graph_path", fpath+File.separator+reportId+"_"+helpdeskId+"_csh.png");
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try {
				reportTitle =bnd.getString(reportTitle);
			} 
			catch(Exception e) {}
			Long reportType=(Long)report.get("REPORTTYPE_ID");
			logger.log(Level.FINE, "Report :: REPORT_TYPE = {0}", reportType);
			// User properties are cleared both before and after generation, so this run starts and
			// ends with none set for the system user.
			ReportUtil.getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isMSPLicense()){
				Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();	
					crd.setProperties(crdProp);
				}
				if(accountId == null)
				{
					// With an MSP license a missing account becomes 0. A null site id is written
					// as the text "null".
					accountId = new Long(0);
				}
				crdProp.setProperty("account_id",""+accountId );
				crdProp.setProperty("site_id",""+siteId );
				prop.setProperty("account_id", ""+accountId);
				prop.setProperty("site_id", ""+siteId );
			} 
			// REPORTTYPE_ID must be non-null, or equals throws. Types 3 and 4 both use the matrix
			// generator, and any unlisted type falls through to the SQL report with all pages
			// exported.
			if(reportType.equals(new Long(3)) || reportType.equals(new Long(4))){
				byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null,prop);
			}else if(reportType.equals(new Long(1))){
				byteArrayOutputStream = crd.generateReportCompiledJasper(null,prop);
			}else if(reportType.equals(new Long(5))){
				byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
			}else if(reportType.equals(new Long(6))){
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);	
			}else {
				prop.setProperty("EXPORT_ALL_PAGES", "true");															
				byteArrayOutputStream =DesignerObject.getDesignerObject(userId).generateSQLReport(null,reportTitle,true,prop,new DefaultReportCustomizer(),true);										
			}
		}
		ReportUtil.getInstance().clearUserProperties(userId);
		return byteArrayOutputStream;
	}
	public DataObject getReportSubModules() throws Exception{
		ArrayList<String> table = new ArrayList<>();
		table.add(new String("ReportSubModules"));
		// On a cache miss, all sub module rows are loaded once and cached under the table list.
		DataObject subModuleDO =(DataObject)CacheUtil.getFromCache("ReportSubModules",table,false);
        if (subModuleDO == null) {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		subModuleDO = DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
        }
		return subModuleDO;
	}
	public Boolean isTextAreaColumn(String columnName,String submoduleID) throws Exception{
		if(submoduleID==null) {
			return false;
		}
		DataObject subModulesDO = getReportSubModules();
		Row submoduleRow=subModulesDO.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), submoduleID, 0));
		String tableName =(String)submoduleRow.get("TABLE_NAME");
		ArrayList escapeColumns=ResourcesUtil.getInstance().getEscapeColumns();
		// Escape columns are listed as "TABLE.COLUMN", so the sub module's table name is prefixed.
		Boolean isTextAreaColumn= escapeColumns.contains(tableName+"."+columnName);
		return isTextAreaColumn;
	}
	public String replaceEncryptionMethods(String reportQuery) throws Exception  {
	    Long userID = ServiceDeskUtil.getInstance().getUserId();
	    SDResourceBundle bnd = new SDResourceBundle(this.getLocale(userID));
	    try
	    {
			int columnPosition =0;
			String endChar = ")";
			String encryptionMethod = "pgp_sym_decrypt(";
			String dbserver = ReportUtil.getInstance().getActiveDBServer();
        	if("mssql".equalsIgnoreCase(dbserver))
				{
					encryptionMethod = "decryptbykeyautocert(";
					// For this server the column is the third argument, and the call is taken to
					// end with ") " including the space.
					columnPosition =2;
					endChar =") ";
				}
			while(reportQuery.contains(encryptionMethod))
			{
				// escape the bracket so the method name can be used as a split regex
				encryptionMethod = encryptionMethod.replace("(","\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				// Index 1 is the text after the first match. It is cut at the first endChar, so
				// any bracket inside the arguments ends the argument list early.
				String functionContent = splitQuery[1];
				int endIndex = functionContent.indexOf(endChar);
				String functionAppendedName=functionContent.substring(0, endIndex);
				String[] params = functionAppendedName.split(",");
				String columnName =params[columnPosition];
				logger.log(Level.FINE, "Report :: Decrypted columns {0}", columnName);
				// The unescaped name is restored because the loop condition and the literal
				// replace below need the plain text, not the regex form.
				encryptionMethod =encryptionMethod.replace("\\(","(");
				// Swaps the whole call for the chosen argument. For example,
				// "pgp_sym_decrypt(col,key)" becomes "col": the text after the call is
				// "col,key)...", which is cut at the first ")" and split on commas. String.replace
				// swaps every identical call in one pass.
				reportQuery = reportQuery.replace(encryptionMethod+functionAppendedName+endChar, columnName);
			}
			// If any call survives, the whole query is replaced by the localized error text. Any
			// exception while parsing does the same.
			if(reportQuery.contains(encryptionMethod))
				{
					reportQuery = bnd.getString("sdp.reports.query.replacementerror");
				}
	    }catch(Exception e)
	    {
	    	reportQuery = bnd.getString("sdp.reports.query.replacementerror");
	    	e.printStackTrace();
	    }
	    return reportQuery;
	}
	
	public String getNoDataMessage() {
		return getNoDataMessage(Boolean.FALSE);
	}
	
	public String getNoDataMessage(boolean isWidget) {
		String noDataMessage = "No data to display";
		try {
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));			
			if(isWidget) {
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
			else {
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
		} catch ( Exception e ) {
			logger.log(Level.INFO, "Report :: Exception in getting no data message key: {0} ", e.getMessage() );
			noDataMessage = "No data to display";
		}
		return noDataMessage;
	}
    public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName , String childPKColumnName) throws Exception
    {
              SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(reportsBaseTable));
              String [] bs1 = {reportsBaseTablePKColumn};
              String [] rf1 = {childPKColumnName};
              Join join1 = new Join(reportsBaseTable,childTableName,bs1,rf1,2);
              sql.addJoin(join1);
      return sql;
    }
    public static Long getReportModuleId(String internalCiType) {
    	// Returns 0 when the module is not found or any error occurs.
    	Long moduleId =0l;
    	try {
    		String moduleName =getReportModuleNameFromInternalCiType(internalCiType);
    		DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0));
    		if ( reportDataObject !=null && !reportDataObject.isEmpty() ){
    			Row reportRow =reportDataObject.getFirstRow("Report_Modules");
    			moduleId = (Long)reportRow.get("MODULE_ID");
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return moduleId;

    }
    public ArrayList<Long> getUserSubModuleIds() throws Exception{
		ArrayList<Long> subModuleIDs= new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields", 0);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Returns an empty list when no sub module uses UserAdditionalFields.
		if(dObject.containsTable("ReportSubModules") ) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow =null;
			while(it.hasNext()) {
				subModuleRow = (Row)it.next();
				subModuleIDs.add((Long)subModuleRow.get("SUBMODULE_ID"));
			}
		}
		return subModuleIDs;
	}

    public void updateUserRelatedRCDetails(String oldcolumnName,String newColumnName,ArrayList<Long> subModuleids) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules", "ReportColumnDetails", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		String techPrefix ="Tech_";
		// Under an SCP license, technician columns carry this prefix instead of "Tech_".
		if(ServiceDeskUtil.isSCPLicense()){
			techPrefix ="SupportRep_";
		}
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleids.toArray(),8);	
		Criteria displayCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), oldcolumnName, 2);
		displayCriteria= displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"User_"+ oldcolumnName, 2));
		displayCriteria= displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),techPrefix+ oldcolumnName, 2));
		encryptedCriteria= encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules") ) {
			// sub modules of other modules: keep the user / technician prefix
			Iterator submoduleit =dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId, 1));
			while(submoduleit.hasNext()) {
				Row subModuleRow=(Row)submoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				
				Iterator colIterator= dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,0));
				while(colIterator.hasNext()) {	
					String newColumnNameTemp="";
					Row reportColRow = null;
					reportColRow = (Row)colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					if (reportColumnName.startsWith("User_")) {
						newColumnNameTemp = "User_" + newColumnName;
					} else if (reportColumnName.startsWith(techPrefix)) {
					  newColumnNameTemp = techPrefix + newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
				}
			}
			// Columns of the user module itself take the new name with no prefix.
			Iterator usersubmoduleit =dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), userReportModuleId, 0));
			while(usersubmoduleit.hasNext()) {
				Row subModuleRow=(Row)usersubmoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator= dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId,0));
				while(colIterator.hasNext()) {					
					Row reportColRow = null;
					reportColRow = (Row)colIterator.next();
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
				}
			}
			// Every row changed above is written in this single update.
			DataAccessUtil.getInstance().update(dObject);
			
		}
	}
   public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception {

	   SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sql.addJoin(new Join("InternalCIType", "CIType", new String[] { "TYPEID" }, new String[] { "TYPEID" }, 1));
		sql.setCriteria(
				new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName, 0));
		
		DataObject dObj = ResourcesUtil.getInstance().get(sql);
		
		if(dObj.containsTable("CIType")) {
			// Returns the CIType name joined on TYPEID, or null when the internal type has no
			// match.
			return (String) dObj.getFirstRow("CIType").get("TYPENAME");
		}
		return null;
   }
   public String revertSpecialCharacters(String text)
   {
	   if(text!=null){
		   text=text.replace("&lt;","<");
		   text=text.replace("&gt;",">");
		   text=text.replace("&quot;","\"");
		   // "&amp;" is decoded after the other entities, so "&amp;lt;" ends as "&lt;", not "<".
		   text=text.replace("&amp;","&");
		   // Non-breaking spaces are removed, not turned into spaces.
		   text=text.replace("&nbsp;","");
		   text=text.replace("&#39;","'");
		} 
		return text;
   }

/**
 * This method is used to execute the report query and return the resultset
 * 
 * @param query
 * 			Query to be executed
 * @param connection
 * 			Needed to create the statement
 * 
 * @return result set
 * 
 * @throws SQLException
 */
    static ResultSet executeReportQuery(String query, Connection connection) throws SQLException
    {
        int timeout = 0;
        ResultSet resultSet = null;
        try
        {
            timeout = connection.getNetworkTimeout();
            // The report timeout is in minutes and the network timeout is in milliseconds, so 5
            // minutes gives 300000.
            connection.setNetworkTimeout(null,  ((ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60000)));
            resultSet = connection.createStatement().executeQuery(query);
        }
        finally
        {
        	// The previous timeout is restored in finally, so it comes back even when the query
        	// throws.
        	connection.setNetworkTimeout(null,  timeout);
        }
        return resultSet;
    }

/**
 * This method is used to execute the report query and return the result set
 * 
 * @param query
 * 				Query to be executed
 * @param statement
 * 				Statement used to execute the query
 * 
 * @return ResultSet
 * 
 * @throws SQLException
 */
    static ResultSet executeReportQuery(String query, Statement statement) throws SQLException
    {
    	// The query timeout is in seconds, so 5 minutes gives 300.
    	statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
        return statement.executeQuery(query);
    }

/**
 * Returns the given string unchanged.
 * 
 * @param string
 * 
 * @return the same string
 */
    String removeNonPrintableCharacters(String string)
    {
        return string;
    }

/**
 * Builds the expression text that shows a numeric date element in the user's time zone.
 * 
 * @param element
 * @param nullValue
 * @param dateFormat
 * 
 * @return expression text
 * 
 * @throws Exception
 */
    String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(userId == null)
        {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        // Builds expression source text, not a value. A null or non-positive element shows
        // nullValue. nullValue and dateFormat go inside double quotes, so they must not contain a
        // double quote. The user id is fixed into the text when it is built, falling back to the
        // system user.
        return element + " != null ? ( " + element + ".longValue() <= 0 ? \"" + nullValue + "\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(" + element + ") ,\"" + dateFormat + "\",Long.valueOf(" + userId + "))) : \"" + nullValue + "\"";
    }

/**
 * Builds the expression text that shows a Date element in the user's time zone.
 * 
 * @param element
 * @param nullValue
 * @param dateFormat
 * 
 * @return expression text
 * 
 * @throws Exception
 */
    String getExpressionTextTimeZoneBased(String element, String nullValue, String dateFormat, boolean isDate) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The element must be a Date. The isDate flag is never read and only selects this
        // overload.
        return element + " != null ? ( new Long(" + element + ".getTime()) <= 0 ? \"" + nullValue + "\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(" + element + ".getTime()) ,\"" + dateFormat + "\",Long.valueOf(" + userId + "))) : \"" + nullValue + "\"";
    }

	public JSONObject getReportDetailsJSON() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd=new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

		JSONObject jsonObject = new JSONObject();
		String reorderJSONStr = null;

		reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization(report_Reorder, ReportHome.reorderJSON);

		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();

		LinkedHashMap<Long, RowMap<String, Object>> reports = ReportDataUtil.getInstance().getReports();

		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if (reorderJSONStr != null) {
			JSONObject reorderJSON = new JSONObject(reorderJSONStr);
			JSONObject folder, reportJSON;
			for (int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++) {
				folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				reportJSON = folder.getJSONObject(ReportHome.reportJSON);
				Long folderId = folder.getLong(ReportHome.folderID);
				HashMap<String, Object> folderMap = folders.get(folderId);

				if (folderMap == null) {
					continue;
				}
				String folderTitle = (String) folderMap.get("FOLDER_NAME");
				String folderDesc = (String) folderMap.get("FOLDER_DESC");
				try{
			      	 folderDesc = bnd.getString(folderDesc);
			      	}catch(Exception e){}
				Long folderOwnerId = (Long) folderMap.get("OWNERID");
				JSONObject folderJSON = new JSONObject();
				folderJSON.put(FOLDER_ID, folderId);
				try{
			      	 folderTitle = bnd.getString(folderTitle);
			      	}catch(Exception e){}
                String folderOwner = (folderOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId));
				folderJSON.put(FOLDER_TITLE, folderTitle);
				folderJSON.put(FOLDER_DESC, folderDesc);
				folderJSON.put(FOLDER_OWNER, folderOwner);
                folderArray.put(folderJSON);

				JSONArray reportArray = new JSONArray();

				for (int reportIter = 0; reportIter < reportJSON.length(); reportIter++) {
					Long reportId = reportJSON.getLong(Integer.toString(reportIter));

					RowMap<String, Object> reportMap = reports.get(reportId);
					if (reportMap == null) {
						continue;
					}
					Long ownerId = reportMap.getLong("OWNERID");
					boolean isPublic = reportMap.getBoolean("IS_PUBLIC");

					if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ownerId.equals(userId)) || (ownerId.equals(-1L)) || (isPublic))) {
						continue;
					}
					JSONObject report = new JSONObject();
					report.put(REPORT_ID, reportId);
					report.put(FOLDER_ID, folderId);

					String reportTitle = reportMap.getString("REPORT_NAME");
					   try{
						   reportTitle = bnd.getString(reportTitle);
						  }catch(Exception e){}
					report.put(REPORT_TITLE, reportTitle);

					String reportDesc = reportMap.getString("REPORT_DESC");
					   try{
						   reportDesc = bnd.getString(reportDesc);
						  } catch(Exception e){}
					report.put(REPORT_DESC, reportDesc);

					Long reportOwnerId = reportMap.getLong("OWNERID");
					String reportOwner = (reportOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId));
					report.put(REPORT_OWNER, reportOwner);

					report.put(REPORT_TYPE, getReportType(reportMap.get("REPORTTYPE_ID")));
					reportArray.put(report);
				}
				folderDetails.put(folderId.toString(), reportArray);
			}
			jsonObject.put(FOLDER, folderArray);
			jsonObject.put(REPORT, folderDetails);
		}
		return jsonObject;
	}
	
	public String getReportType(Object reporttype_id) throws Exception{
		
		String reportIdStr = reporttype_id.toString();
		String i18N = null;
		
		switch(reportIdStr){
		
		case "1":
			i18N = "sdp.reports.customReport.tabulareport";
			break;
			
		case "2":
			i18N = "sdp.reports.customReport.queryreport";
			break;
			
		case "3":
			i18N = "sdp.reports.customReport.matrixreport";
			break;
			
		case "4":
			i18N = "sdp.reports.customReport.advancedmatrixreport";
			break;
			
		case "5":
			i18N = "sdp.reports.default.summary_rs";
			break;
			
		case "6":
			i18N = "sdp.folder.auditreport";
			break;
			
		case "7":
			i18N = "sdp.inventory.ci.history";
			break;

		default :
			break;		
		}
		
		try {
			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
		}
		    catch (Exception e) {
		    e.printStackTrace();
		    return reportIdStr;
	    }
	}
	public boolean isModuleAllowed(Long moduleId) throws Exception {

		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception {

		return true;
	}

	public boolean isTaskAllowed(Long instanceId, Long userId) throws Exception {

		return true;
	}

	public ActionForward throwReportException(ActionMapping map, String message) {
        logger.log(Level.INFO, "*** Not authorised report action performed ***. {0}",message);
		return map.findForward("AuthError");
	}

	public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception{
	    
	    return cri;
	}
	
	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception {
        
        ArrayList metricGroupColumns = new ArrayList(); 
        for(int i=1; i<=5; i++)
        {
        	String groupBy = req.getParameter("metricGroupBy_"+i);
        	if( groupBy != null && !"-1".equals(groupBy))
        	{
        		metricGroupColumns.add(new Long(groupBy));
        	}
        	else
        	{
        		break;
        	}
        }
        return metricGroupColumns;
    }  
	
	public Long getModuleIdByName(String moduleName) throws Exception
    {
    	return getModuleIdByName(moduleName , false);
    }    
	
	public Long getModuleIdByName(String moduleName, Boolean isALL) throws Exception
    {  
		Long moduleId = null;
		DataObject moduleNames = getModuleNamesList(isALL);  
		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
		if(moduleNames != null && moduleNames.containsTable("Report_Modules")){
		    moduleId = (Long)moduleNames.getValue("Report_Modules", 1, cri);
		}
		return moduleId;
    }  

	/**
    * Collects, for every "$REPORTID:&lt;id&gt;" argument in the executor string, the report's data as JSON keyed by the report name.
    * @param executor
    * @return
    * @throws Exception
    */
   public JSONObject getCustomFunctionEntityObj(String executor) throws Exception {
       JSONObject customFunctionObj = new JSONObject();
       try{
           String reportParamName = "$REPORTID:";
           executor = executor.trim();
           String buildExecutorString[] = executor.split("\\s+");
           int aruguments_len = buildExecutorString.length;

           for (int i = 0; i < aruguments_len; i++) {
               if (buildExecutorString[i].contains(reportParamName)) {
                   try{
                       String reportIdStr = buildExecutorString[i].substring((buildExecutorString[i].indexOf(":") + 1), buildExecutorString[i].length());
                       Long reportId = Long.parseLong(reportIdStr);
                       HashMap hashReport = APIReportData.getInstance().getReportInformation(reportId);
                       String report_Name = hashReport.get("REPORT_NAME").toString(); 
                       JSONArray reportArray = getReportAsJson(reportId);
                       customFunctionObj.put(report_Name, reportArray);
                   }catch(Exception e){
                       e.printStackTrace();
                   }
                   
               }
           }
       } catch(Exception e) {
           e.printStackTrace();
       }
       return customFunctionObj;
   }
	
   public JSONArray getReportAsJson(Long reportId){
       ByteArrayOutputStream byteArrayOutputStream = null;
       JSONArray inputArr = new JSONArray();
       String csvFilePath = null;
       try {
           byteArrayOutputStream = exportToCSV(reportId);
           csvFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"reports"+File.separator+reportId+".csv";
           writeStreamToFile(byteArrayOutputStream, csvFilePath);
           String json_file_path = csvToJSONConverter(csvFilePath,reportId);
           if(json_file_path == null) {
               return inputArr;
           }
           String inputData = CommonUtil.getInstance().readFile(json_file_path);
           inputArr = new JSONArray(inputData);
       } 
       catch (Exception e) {
           e.printStackTrace();
       }
       finally {
           if(csvFilePath != null){
               File csvFile = new File(csvFilePath);
               if(csvFile.exists()){
                   csvFile.delete();
               }
           }
       }
       return inputArr;
   }

   public String csvToJSONConverter(String csvFilePath, Long reportId) {

       String output_file_path = null;
       JSONArray inputArrayay = new JSONArray();
       File file = new File(csvFilePath);
       FileInputStream stream = null;
       Long helpdeskId = MDHThreadLocal.getHelpdesk();
       try {
           stream = new FileInputStream(file);
           CSVReader reader = new CSVReader(new InputStreamReader(stream), ',', '"', true, true);
           Vector data = null;
           Vector headers = new Vector();
           String head = null, strData = null;
           FileWriter writer = null;
           String output_dir = SDDataManager.getInstance().getRootDir()+"integration" + File.separator + "custom_schedule_reports";
           int i =0;
           if(!(new File(output_dir).isDirectory())){
               new File(output_dir).mkdir();
           }
           try {
               headers.addAll(reader.getAllFieldsInLine());
               // Each CSV line becomes one JSON object keyed by the header row; reading stops at end of file
               do {
                   try {

                       data = reader.getAllFieldsInLine();
                       JSONObject jsonObject = new JSONObject();
                       for(i = 0; i < data.size(); i++) {
                           strData =(String)data.get(i);
                           head = (String)headers.get(i);
                           jsonObject.put(head, strData);
                       }
                       inputArrayay.put(jsonObject);
                   } catch (EOFException e) {
                       break;
                   } catch (IOException readException) {
                       logger.log(Level.SEVERE, "Some problem reading the report, possibly malformed data. Continuing...", readException); //  NO I18N
                   }

               } while (true);
           } catch (Exception e) {
               logger.log(Level.SEVERE, "Report :: Exception occurred on converting report from CSV to JSON Format", e); //  NO I18N
               reader.close();
           }
           output_file_path = output_dir + File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
           File output = new File(output_file_path);
           writer = new FileWriter(output);
           writer.write(inputArrayay.toString());
           writer.close();
       }
       catch (Exception e) {
           e.printStackTrace();
       }
       finally {
           try{
               stream.close();
           }catch(Exception e){
               e.printStackTrace();
           }
       }
       return output_file_path;
   }
   public void sendMailNotification(HashMap reportConfig, boolean isEdited, Long userId) throws Exception
   {
     HashMap reportDetails = new HashMap();
     reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
     reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString());
     reportDetails.put("isPublic", Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString()));
     if (NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")) {
       sendMailNotification(reportDetails, isEdited, Boolean.FALSE.booleanValue(), userId);
     }
     else {
       logger.log(Level.INFO, "Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
     }
   }
   public void sendMailNotification(HashMap reportdetails, boolean isEdited, boolean isScheduleReport, Long userId)
   {
     try
     {
       String mailSubject = ""; String mailMessage = "";
       Long ownerId = (Long)reportdetails.get("ownerid");
       if (Objects.equals(userId, ownerId)) return; String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
       if((mailId == null) || (mailId.length() == 0))
       {
         logger.log(Level.INFO, "User ( id : {0} ) of  doesn't have any mailId. Hence, technician is not notified", ownerId);        
       }

       ArrayList keysList = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());
       if(!keysList.contains(ownerId.toString()) && mailId!=null)
           mailId = getAdminMailIds(keysList, userId) + mailId;
       else
           mailId= getAdminMailIds(keysList, userId);
       SDResourceBundle bnd=new SDResourceBundle(ownerId);
       if(isScheduleReport)
       {
           String reportName = (String) reportdetails.get("report_name");
           String reportSubject = (String) reportdetails.get("subject");
           String reportMessage = (String) reportdetails.get("message");
           
           Object subParams[] = {ServiceDeskUtil.getInstance().getUserName(userId)};
           Object msgParams[] = {reportName, reportSubject, reportMessage, ServiceDeskUtil.getInstance().getUserName(userId)};
           try{
               
               mailSubject = isEdited ? bnd.getString("reports.schedule.editbyadmin.subject", subParams) : bnd.getString("reports.schedule.deletebyadmin.subject", subParams);
               mailMessage = isEdited ? bnd.getString("reports.schedule.editbyadmin.message", msgParams) : bnd.getString("reports.schedule.deletebyadmin.message", msgParams);
               mailMessage +="\n\n"+ bnd.getString("reports.schedule.automatedmail");
           }catch(Exception e){
               StringBuilder messageBuilder = new StringBuilder();
               mailSubject = isEdited ? "Scheduled Report updated by " + subParams[0] : "Scheduled Report deleted by " + subParams[0];
               messageBuilder.append("Hi");
               messageBuilder = isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(msgParams[3]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(msgParams[3]);
               mailMessage = messageBuilder.append(".").append("\n\nScheduled Report Name(s): ").append(msgParams[0]).append("\nSubject: ").append(msgParams[1]).append("\nMessage: ").append(msgParams[2]).append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
           }
       }
       else
       {
           String criteria=null;
           try{
               criteria = ((Boolean)reportdetails.get("isPublic")).booleanValue() ? bnd.getString("sdp.dashboard.common.public") : bnd.getString("sdp.dashboard.common.private");
           }catch(Exception e){
               criteria = ((Boolean)reportdetails.get("isPublic")).booleanValue() ? "Public" : "Private";
           }
           
           Object subParams[] = {criteria, ServiceDeskUtil.getInstance().getUserName(userId)};
           Object msgParams[] = {criteria, reportdetails.get("report_name"), ServiceDeskUtil.getInstance().getUserName(userId)};
           try{
               
               mailSubject = isEdited ? bnd.getString("reports.editedby.subject", subParams) : bnd.getString("reports.deletedby.subject", subParams);
               mailMessage = isEdited ? bnd.getString("reports.editedby.message", msgParams) : bnd.getString("reports.deletedby.message", msgParams);
               mailMessage +="\n\n"+ bnd.getString("reports.schedule.automatedmail");
           }catch(Exception e){
               StringBuilder messageBuilder = new StringBuilder();
               mailSubject = isEdited ? subParams[0] + " report updated by " + subParams[1] : "Report deleted by " + subParams[1];
               messageBuilder.append("Hi,\n\n").append(msgParams[0] + " report :").append(msgParams[1]);
               mailMessage = isEdited ? messageBuilder.append("is updated by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString() : messageBuilder.append("is deleted by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
           }
       }
       NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null,null); 
     }
     catch (Exception e) {
       e.printStackTrace();
     }
   }
   
   public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception
   {
     if ((((reportId == null) || (isReportAllowed(reportId))) && (
       (moduleId == null) || (isModuleAllowed(moduleId)))))
       return null;
     else
       return throwReportException(map, module);
   }

   public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print) throws ParserConfigurationException
   {
     return getReportExporter(type, byteArrayOutputStream, print, false);
   }

    /**
     * Builds an exporter for the requested format that writes into byteArrayOutputStream. A null
     * type is treated as HTML, and isWidget only affects HTML output.
     */
    public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print, boolean isWidget) throws ParserConfigurationException
    {
        Exporter exporter = null;
        SimpleExporterInput input = new SimpleExporterInput(print);
        ExporterOutput exporterOutput = new SimpleOutputStreamExporterOutput(byteArrayOutputStream);
		boolean isCustomizeExcel=false;
		try {
			// If the custom settings cannot be read, Excel exports go ahead with cell type
			// detection off.
			isCustomizeExcel=isRemoveExcelDatePersonalization();
		} catch (Exception exception) {
			exception.printStackTrace();
			logger.log(Level.INFO, "Report Custom Settings : Exception while fetching custom settings. (get exporter)");
		}
		if ("PDF".equals(type))
		{
		    exporter = new JRPdfExporter();
		}
		else if ("DOC".equals(type) || "DOCX".equals(type))
		{
		    exporter = new JRDocxExporter();
		    SimpleDocxReportConfiguration reportConfiguration = new SimpleDocxReportConfiguration();
		    reportConfiguration.setFlexibleRowHeight(true);
		    exporter.setConfiguration(reportConfiguration);
		}
		else if ("XLS".equals(type))
		{
		    exporter = new JRXlsExporter();
		    SimpleXlsReportConfiguration simpleXlsReportConfiguration = new SimpleXlsReportConfiguration();
		    simpleXlsReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
		    // Rows beyond 65535 continue on a new sheet, which keeps each sheet within the XLS
		    // limit of 65536 rows.
		    simpleXlsReportConfiguration.setMaxRowsPerSheet(65535);
			if(isCustomizeExcel){
				// Writes cells with their native numeric or date types instead of as text.
				simpleXlsReportConfiguration.setDetectCellType(Boolean.TRUE);
				}
		    exporter.setConfiguration(simpleXlsReportConfiguration);
		}
		else if ("XLSX".equals(type))
		{
		    exporter = new JRXlsxExporter();
		    SimpleXlsxReportConfiguration simpleXlsxReportConfiguration = new SimpleXlsxReportConfiguration();
		    simpleXlsxReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
		    simpleXlsxReportConfiguration.setMaxRowsPerSheet(65535);
			if(isCustomizeExcel){
				simpleXlsxReportConfiguration.setDetectCellType(Boolean.TRUE);
			}
		    exporter.setConfiguration(simpleXlsxReportConfiguration);
		}
		else if ("CSV".equals(type))
		{
		    exporter = new JRCsvExporter();
		    // CSV needs a character writer, so the stream output set above is replaced by a UTF-8
		    // writer over the same buffer.
		    exporterOutput = new SimpleWriterExporterOutput(byteArrayOutputStream, StandardCharsets.UTF_8.name());
		}
		else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null)
		{
		    exporter = new HtmlExporter();
		    SimpleHtmlExporterConfiguration exporterConfig = new SimpleHtmlExporterConfiguration();
		    // No markup goes between pages, so a multi-page report renders as one continuous
		    // block.
		    exporterConfig.setBetweenPagesHtml("");
		    // Widget HTML is wrapped in a full page with one centered table cell. The footer
		    // closes exactly the tags the header opens.
		    if (isWidget)
		    {
		        StringBuilder headerContent = new StringBuilder();
		        headerContent.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		        headerContent.append("<html>\n");
		        headerContent.append("<head>\n");
		        headerContent.append("  <title></title>\n");
		        headerContent.append("  <style type=\"text/css\">\n");
		        headerContent.append("    a {text-decoration: none}\n");
		        headerContent.append("  </style>\n");
		        headerContent.append("</head>\n");
		        headerContent.append("<body text=\"#000000\" link=\"#000000\" alink=\"#000000\" vlink=\"#000000\">\n");
		        headerContent.append("<table role=\"none\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
		        headerContent.append("<tr><td align=\"center\">\n");
		        headerContent.append("\n");
		        exporterConfig.setHtmlHeader(headerContent.toString());
		        
		        StringBuilder footerContent = new StringBuilder();
		        footerContent.append("</td></tr>\n");
		        footerContent.append("</table>\n");
		        footerContent.append("</body>\n");
		        footerContent.append("</html>\n");
		        exporterConfig.setHtmlFooter(footerContent.toString());
		    }
		    // Exporter-level settings (header, footer, page separator) and report-level settings
		    // are separate configurations, and both are set on the same exporter.
		    exporter.setConfiguration(exporterConfig);
		    SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
		    reportConfig.setRemoveEmptySpaceBetweenRows(true);
		    reportConfig.setWhitePageBackground(false);
		    // Images are embedded in the HTML, so the output needs no separate image files.
		    reportConfig.setEmbedImage(true); 
		    exporter.setConfiguration(reportConfig);
		    SimpleHtmlExporterOutput htmlExporterOutput = new SimpleHtmlExporterOutput(byteArrayOutputStream);
		    exporterOutput = htmlExporterOutput;
		}
		else if("XML".equals(type))
		{
			exporter = new XMLExporter();
			exporterOutput = new SimpleXmlExporterOutput(byteArrayOutputStream);
		}
		// Input and output are attached last because the CSV, HTML and XML branches replace the
		// output object.
		exporter.setExporterInput(input);
        exporter.setExporterOutput(exporterOutput);
        return exporter;
    }
    
    /**
     * Returns a report configuration for the given type that leaves out every element from the
     * TITLE band. Unlisted types, such as XML, get the generic configuration with only this
     * filter.
     */
    public ReportExportConfiguration getHeaderRemovedExportConfiguration(String type)
    {
        JROriginExporterFilter exporterFilter = new JROriginExporterFilter();
        exporterFilter.addOrigin(new JROrigin(BandTypeEnum.TITLE));
        SimpleReportExportConfiguration exportConfiguration = new SimpleReportExportConfiguration();
        if ("PDF".equals(type))
        {
            exportConfiguration = new SimplePdfReportConfiguration();
        }
        else if ("DOC".equals(type) || "DOCX".equals(type))
        {
            exportConfiguration = new SimpleDocxReportConfiguration();
        }
        else if ("XLS".equals(type))
        {
            SimpleXlsReportConfiguration simpleXlsReportConfiguration = new SimpleXlsReportConfiguration();
            simpleXlsReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
            simpleXlsReportConfiguration.setMaxRowsPerSheet(65535);
            exportConfiguration = simpleXlsReportConfiguration;
        }
        else if ("XLSX".equals(type))
        {
            SimpleXlsxReportConfiguration simpleXlsxReportConfiguration = new SimpleXlsxReportConfiguration();
            simpleXlsxReportConfiguration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
            simpleXlsxReportConfiguration.setMaxRowsPerSheet(65535);
            exportConfiguration = simpleXlsxReportConfiguration;
        }
        else if ("CSV".equals(type))
        {
        	exportConfiguration = new SimpleCsvReportConfiguration();
        }
        else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null)
        {
            SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
    	    reportConfig.setRemoveEmptySpaceBetweenRows(true);
    	    reportConfig.setEmbedImage(true);
            exportConfiguration = reportConfig;
        }
        exportConfiguration.setExporterFilter(exporterFilter);
        return exportConfiguration;
    }
    
    /**
     * Configuration for exporting a single HTML page, where page is the zero-based page index.
     */
    public ReportExportConfiguration getHtmlPageReportConfiguration(int page)
    {
        SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
        reportConfig.setPageIndex(page);
        reportConfig.setRemoveEmptySpaceBetweenRows(true);
        reportConfig.setEmbedImage(true);
        return reportConfig;
    }

    /**
     * Copies the whole buffer to filePath and overwrites any existing file. Failures are printed
     * and not rethrown, so callers cannot tell whether the file was written.
     */
    public void writeStreamToFile(ByteArrayOutputStream data, String filePath)
    {
        OutputStream outputStream = null;
        try
        {
            outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            data.writeTo(outputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // outputStream is still null if opening the file failed, and closeQuietly accepts
            // that.
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    /**
     * Maps a file type, ignoring case, to the MIME type used for the mail attachment. INLINEHTML
     * and any other unlisted type throw.
     */
    public String getAttachmentType(String fileType) throws Exception
    {
        String attachmentType = null;
        if("zip".equalsIgnoreCase(fileType))
            attachmentType = "application/zip";
        else if("DOC".equalsIgnoreCase(fileType))
            attachmentType = "application/msword";
        else if("DOCX".equalsIgnoreCase(fileType))
            attachmentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if("XML".equalsIgnoreCase(fileType))
        	attachmentType = "application/xml";
        else if("PDF".equalsIgnoreCase(fileType))
            attachmentType = "application/pdf";
        else if("XLS".equalsIgnoreCase(fileType))
            attachmentType = "application/excel";
        else if("XLSX".equalsIgnoreCase(fileType))
            attachmentType = "application/openxmlformats";
        else if("CSV".equalsIgnoreCase(fileType))
            attachmentType = "text/csv";
        else if("HTML".equalsIgnoreCase(fileType))
            attachmentType = "text/html";
        else
            throw new Exception("Content Type for given file type is not handled");
        return attachmentType;
    }
    
    public int getColumnDisplayNameSize() throws Exception
    {
        int bytesize = (Integer) getReportSettingVariables().get("columnAliasLength");
        if(bytesize == 0)
        {
            // A setting of 0 means no configured limit. PostgreSQL caps identifiers at 63 bytes,
            // and other databases get 128.
            bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())?63:128;
        }
        
        return bytesize;
    }
    
    public String sendMailNotification(String toAddress, String title, String description,String contentType, ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReports,String attachmentType) throws Exception 
    {
    	// Same as the full form, with no CC or BCC addresses.
    	return sendMailNotification(toAddress, null, null, title, description, contentType, reportTitles, generatedReports, attachmentType);
    }

   public int getMaxSingleSelectableColumnsCount() throws Exception
   {
       int maxSingleSelectableColumnsCount = (Integer) getReportSettingVariables().get("maxSingleSelectableColumns");
       return maxSingleSelectableColumnsCount;
   }

    public int getMaxMultiSelectableColumnsCount() throws Exception
    {
        int maxMultiSelectableColumnsCount = (Integer) getReportSettingVariables().get("maxMultiSelectableColumns");
        return maxMultiSelectableColumnsCount;
    }
    
    public String sendMailNotification(String toAddress, String ccAddress, String bccAddress, String title, String description,String contentType, ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReports,String attachmentType) throws Exception 
    {
    	OutgoingMailBuilder builder = new OutgoingMailBuilder();
    	OutgoingMail outgoingMail = builder.setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress).setTitle(title).setDescription(description).setContentType(contentType).setAttachmentDataSourceType(attachmentType).setReportTitles(reportTitles).setGeneratedReports(generatedReports).build();
    	return NotificationFactory.getInstance().sendMail(outgoingMail);
    }
   
    /**
     * Packs the reports into one password-protected zip, one entry per report named
     * "<title>.<lower-case file type>".
     */
    public ByteArrayOutputStream zipMultipleReports(ArrayList<String> reportTitles,ArrayList<ByteArrayOutputStream> generatedReports, String password, String fileType)
    {
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try
        {
            // Every entry is AES-encrypted with this password, so password must not be null.
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // Titles and reports are paired by index, and the title list sets the count, so
            // generatedReports needs at least as many entries. The same ZipParameters is reused
            // and only the entry name changes per report.
            for(int i = 0; i < reportTitles.size() ; i++)
            {
                parameters.setFileNameInZip(reportTitles.get(i)+ "." + fileType.toLowerCase());
                ByteArrayOutputStream byteArrayOutputStream = generatedReports.get(i);
                long length = byteArrayOutputStream.size();
                int offset = 0;
                // Each entry is written in chunks of at most 1 MiB (1048576 bytes). For a
                // 2,500,000-byte report the writes are 1048576, 1048576 and 402848 bytes. A report
                // of up to 1 MiB goes in one write of its full size.
                int chunkSize = length > 1048576 ? 1048576 : byteArrayOutputStream.size();
                // A relative name resolves against the process working directory before the
                // canonical-path check below.
                File file = new File(reportTitles.get(i)+ "." + fileType.toLowerCase());
                // Only entries whose name resolves inside the user directory are written
                if(file.getCanonicalPath().startsWith(ResourcesUtil.getUserDir())){
                    zipOS.putNextEntry(parameters);
                    while(offset < length)
                    {
                        zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                        offset += chunkSize;
                        // The chunk size stays the same until fewer bytes remain than one chunk.
                        // It then shrinks to exactly the remainder, so the last write ends at the
                        // buffer's size.
                        chunkSize = (length - offset) > chunkSize ? chunkSize:byteArrayOutputStream.size() - offset;
                    }
                    zipOS.closeEntry();
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, and the caller still gets the buffer with whatever
            // was written before the failure.
            logger.log(Level.INFO, "Report :: Exception while trying to zip Multiple report file",e);
        }
        finally {
            // The zip stream is closed before the result is returned so that the archive's
            // trailing records reach zippedData. Closing the ByteArrayOutputStream does not affect
            // its contents.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Renders chart data to a PNG and returns the image as Base64. It builds an HTML page that
     * loads the chart scripts and calls drawChart. The PNG goes to a per-call file named by a
     * random UUID under the user's reports folder and is deleted afterwards.
     */
    public String exportChart(JSONObject chartData) throws Exception
    {
        String base64 = "";
        String[] jsFiles = {"zc_d3.min.js", "zc.min.js", "exportSVGPlot.js"};
        String outputFilePath = SDDataManager.getInstance().getRootDir() + "reports" + File.separator + ServiceDeskUtil.getInstance().getUserId() + File.separator + UUID.randomUUID() + ".png";
        StringBuilder dummyHTMLFile = new StringBuilder();
        for(int i = 0; i < jsFiles.length; i++)
        {
            jsFiles[i] = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT"+ File.separator + "scripts"+ File.separator + jsFiles[i];
        }
        try
        {
            Hashtable hashtable = ReportUtil.getInstance().getReportSettingVariables();
            // Width and height come from the report settings, so the drawn chart matches the
            // screenshot size set below.
            String function = " var data =" + chartData + "; drawChart(data, "+hashtable.get("chartWidth")+","+hashtable.get("chartHeight")+", false, 1)";
            HTMLConstructor hc = new HTMLConstructor();
            hc.addSelector("container");
            hc.addJSExecution(jsFiles, function);
            String content = hc.getStringHTML();
            JSONObject pngOption = new JSONObject();
            pngOption.put("options", new JSONObject());
            pngOption.getJSONObject("options").put("content", content);
            pngOption.put("screenshot",new JSONObject());
            pngOption.put("height", String.valueOf(((Integer)getReportSettingVariables().get("chartHeight")).intValue()));
            pngOption.put("width", String.valueOf(((Integer)getReportSettingVariables().get("chartWidth")).intValue()));
            JSONObject page_settings = new JSONObject();
            page_settings.put("selector_enabled", true);
            page_settings.put("waitfor_selector", ".zcnotes");
            pngOption.put("page_settings", page_settings);
            PDFExport pdfExport = new PDFExport();
            String result = pdfExport.excutePdf(pdfExport.updatePdfprop(outputFilePath, dummyHTMLFile, pngOption,null));
            // A non-empty result from the export is its error message and aborts the method.
            if(result != null && !result.trim().isEmpty())
            {
                throw new Exception(result);    
            }
            File file = new File(outputFilePath);
            try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                fileInputStreamReader.read(bytes);
                base64 = Base64.getEncoder().encodeToString(bytes);
            } finally {
                // dummyHTMLFile is passed to the export call. If it holds a path afterwards, that
                // file is deleted along with the PNG.
                if (!dummyHTMLFile.toString().isEmpty()) {
                    CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
                }
                CommonUtil.getInstance().deleteFile(outputFilePath);
            }
        }
        catch(Exception e)
        {
            // The failure is recorded in the system log and then rethrown to the caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Chart Export", e.getMessage(), e.getStackTrace().toString(), 1, 4, ServiceDeskUtil.getInstance().getUserId());
            throw e;
        }
        finally
        {
            if (!dummyHTMLFile.toString().isEmpty()) {
                CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
            }
            CommonUtil.getInstance().deleteFile(outputFilePath);
        }
        return base64;
    }

    public boolean isSingleSeriesChart(Long chartId){
        // chartId is unboxed for the comparisons here and in the checks below, so a null id throws
        // NullPointerException.
        return  (chartId==1 || (chartId >= 14 && chartId <= 17));
    }

    public boolean isBarChartFamily(Long chartId){
        return  (chartId==4 || chartId==6 || chartId==18);
    }
    public boolean isMultiSeriesChart(Long chartId){
        return  (chartId==10 || chartId==19 || chartId == 20 || chartId == 13);
    }

    public boolean isTimeSeriesChart(Long chartId){
        return  (chartId==11);
    }

    public boolean isAreaChart(Long chartId){
        return  (chartId==12);
    }
    /**
     * Resolves a criteria id to its type name in two lookups. The ReportCriteria row gives
     * CRITERIA_TYPEID, which is then looked up in ReportCriteriaType.
     */
    public String getCriteriaType(int criteriaId) throws Exception{
        ReportDataUtil reportDataUtil=ReportDataUtil.getInstance();
        DataObject dObj=reportDataUtil.getReportCriterias();
        // comparator 0: equal
        Row rcri = dObj.getRow("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteriaId, 0)); 

        dObj = reportDataUtil.getReportCriteriaTypes();
        rcri = dObj.getRow("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPEID"), rcri.get("CRITERIA_TYPEID"), 0));
        return (String)rcri.get("CRITERIA_TYPE");
    }

    /*
     * Helpers for custom reports: parsing form input, chart settings, scheduled report names,
     * notification settings and export checks.
     */

    /**
     * Splits a comma separated list; a fully quoted input may hold quoted items.
     */
    public ArrayList parseString(String data) {
        ArrayList<String> v = new ArrayList<>();
        // A value wrapped in double quotes is read as quoted items separated by commas, e.g. "a",
        // "b" (quotes included) gives a and b.
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, (data.length() - 1));
            StringBuilder builder = new StringBuilder(data);
            int len = builder.length();
            char c;
            int j, start = 0;
            for (int i = 0; i < len; i++) {
                if ((c = builder.charAt(i)) != '"') {
                    continue;
                }
                // On a quote, look past any spaces or tabs to see whether a comma follows; a quote
                // not followed by a comma stays in the item text.
                if ((j = i) + 1 < len) {
                    c = builder.charAt(++j);
                }
                while ((c == ' ' || c == '\t') && j + 1 < len) {
                    c = builder.charAt(++j);
                }
                // Read again at j so c matches where the scan stopped, including when the quote is
                // the last character.
                c = builder.charAt(j);
                if (c == ',') {
                    // The item ends just before its closing quote and starts at start, so for a",
                    // "b the first item is a.
                    v.add(data.substring(start, i));
                    if (j + 1 < len) {
                        c = builder.charAt(++j);
                    }
                    while ((c == ' ' || c == '\t') && j + 1 < len) {
                        c = builder.charAt(++j);
                    }
                    // After the comma and any blanks, the next character is taken to be the
                    // opening quote and is skipped: for a", "b start becomes 5, and the last item
                    // is b.
                    start = j + 1;
                }
                // Resume after the characters already looked at so they are not scanned twice.
                i = j;
            }
            v.add(data.substring(start, len));
        } else if (data.indexOf(",") > 0) {
            String tmp[] = data.split(",");
            for (String s : tmp) {
                v.add(s.trim());
            }
        } else {
            v.add(data);
        }
        return v;
    }

    /**
     * Converts a yyyy-MM-dd date string to milliseconds in the user's time zone.
     * Returns "-1" for an empty value and the input itself if it cannot be parsed.
     */
    private String getLongValue(String dateString) throws Exception {
        String longValue = "-1";
        try {
            // A blank or null date gives "-1", which parseDate reads as one millisecond before the
            // epoch.
            if (dateString == null || dateString.trim().equals("")) {
                return longValue;
            }
            return TimeZoneUtil.getMilliSecondsPersonalized(dateString, "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()).toString();
        } catch (Exception e) {
            // On a parse failure the raw text is returned; parseDate then succeeds only if it is a
            // whole number, and any other text throws NumberFormatException there.
            longValue = dateString;
            e.printStackTrace();
        }
        return longValue;
    }

    /**
     * Returns the start and end of the given day in milliseconds; for new custom views
     * both keep the time of day of the given value.
     */
    public Long[] parseDate(String baseDate, boolean isCustomView, boolean isOldCustomView) throws Exception {
        baseDate = getLongValue(baseDate);
        long millis = Long.parseLong(baseDate);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Calendar base = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        base.setTimeInMillis(millis);
        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        // clear() zeroes every field not set below, including milliseconds, so the start is
        // midnight in the user's time zone.
        from.clear();
        from.set(Calendar.YEAR, base.get(Calendar.YEAR));
        from.set(Calendar.MONTH, base.get(Calendar.MONTH));
        from.set(Calendar.DATE, base.get(Calendar.DATE));
        // New custom views keep the exact time of the given value, so start and end come out as
        // the same instant.
        if (isCustomView && !isOldCustomView) {
            // HOUR is the 12-hour field and needs AM_PM set with it to land on the right half of
            // the day.
            from.set(Calendar.HOUR, base.get(Calendar.HOUR));
            from.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            from.set(Calendar.SECOND, base.get(Calendar.SECOND));
            from.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        }
        Calendar to = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        to.clear();
        to.set(Calendar.YEAR, base.get(Calendar.YEAR));
        to.set(Calendar.MONTH, base.get(Calendar.MONTH));
        to.set(Calendar.DATE, base.get(Calendar.DATE));
        if (isCustomView && !isOldCustomView) {
            to.set(Calendar.HOUR, base.get(Calendar.HOUR));
            to.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            to.set(Calendar.SECOND, base.get(Calendar.SECOND));
            to.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        } else {
            // With AM_PM cleared, HOUR 23 resolves to 23 on the lenient calendar, so the end is
            // 23:59:59.000 of the same day.
            to.set(Calendar.HOUR, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
        }
        Long[] l = new Long[2];
        l[0] = from.getTime().getTime();
        l[1] = to.getTime().getTime();
        return l;
    }

    /**
     * READ CHART PROPERTIES FROM THE REPORT FORM
     *
     * @param crf
     * @return LinkedHashMap<String, Object>
     */
    public HashMap getChartProperties(CustomReportHandlerForm crf) throws Exception {
        HashMap<String, Object> hash = null;
        // Returns null when no chart type is chosen, when it is not a number, or when it is -1; an
        // unrecognised type gives an empty map instead.
        if (crf.getChartType() == null || crf.getChartType().trim().equals("")) {
            return null;
        }
        Long chart_type = -1L;
        try {
            chart_type = Long.parseLong(crf.getChartType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (chart_type == -1L) {
            return null;
        }
        hash = new LinkedHashMap<>();
        // The checks run in order, so a type matching more than one family takes the first branch.
        if (isSingleSeriesChart(chart_type)) {
            Long groupColumn = Long.parseLong(crf.getPieChartGroupColumn().toString());
            Long dataColumn = (crf.getPieChartDataColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getPieChartDataColumn().toString())));
            hash.put("chartType", chart_type);
            hash.put("group_column", groupColumn);
            // The null check must come first: dataColumn is null then, and comparing it with -1
            // would throw.
            if (crf.getPieChartDataColumn() == null || -1 == dataColumn) {
                hash.put("data_column", groupColumn);
            } else {
                hash.put("data_column", dataColumn);
            }
            if (crf.getPieChartDataColumnSummary() == null) {
                hash.put("summary_by", "count");
            } else {
                hash.put("summary_by", crf.getPieChartDataColumnSummary());
            }
            hash.put("display_format", crf.getPieChartDisplayFormat());
        } else if (isBarChartFamily(chart_type)) {
            Long barXGroup1 = Long.parseLong(crf.getBarXGroup1().toString());
            Long barXGroup2 = Long.parseLong(crf.getBarXGroup2().toString());
            Long barYCountColumn = (crf.getBarYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getBarYCountColumn().toString())));
            hash.put("chartType", chart_type);
            hash.put("barXGroup1", barXGroup1);
            hash.put("barXGroup2", barXGroup2);
            hash.put("barChartBy", crf.getBarChartBy());
            // Without a Y column, the count falls back to the second X group, or to the first when
            // the second is -1.
            if (crf.getBarYCountColumn() == null || -1 == barYCountColumn) {
                if (crf.getBarXGroup2() == null || -1L == barXGroup2) {
                    hash.put("barYCountColumn", barXGroup1);
                } else {
                    hash.put("barYCountColumn", barXGroup2);
                }
            } else {
                hash.put("barYCountColumn", barYCountColumn);
            }
        } else if (isMultiSeriesChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("lineXDate", Long.parseLong(crf.getLineXDate().toString()));
            hash.put("lineXGroup", Long.parseLong(crf.getLineXGroup().toString()));
            // A missing Y column is stored as null here and for area charts.
            hash.put("lineYCountColumn", (crf.getLineYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getLineYCountColumn().toString()))));
            hash.put("lineDateFormat", crf.getLineXDateFormat());
        } else if (isTimeSeriesChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("timeXDate", Long.parseLong(crf.getTimeXDate().toString()));
            hash.put("timeXGroup", Long.parseLong(crf.getTimeXGroup().toString()));
            // Unlike line and area charts, a time series needs a Y column; a null value throws
            // here.
            hash.put("timeYCountColumn", Long.parseLong(crf.getTimeYCountColumn().toString()));
            hash.put("timeDateFormat", crf.getTimeXDateFormat());
        } else if (isAreaChart(chart_type)) {
            hash.put("chartType", chart_type);
            hash.put("areaXDate", Long.parseLong(crf.getAreaXDate().toString()));
            hash.put("areaXGroup", Long.parseLong(crf.getAreaXGroup().toString()));
            hash.put("areaYCountColumn", (crf.getAreaYCountColumn() == null ? null : Long.valueOf(Long.parseLong(crf.getAreaYCountColumn().toString()))));
            hash.put("areaDateFormat", crf.getAreaXDateFormat());
        }
        return hash;
    }

    /**
     * Null elements are skipped and the values are packed at the front, leaving trailing nulls:
     * [1, null, 3] gives [1, 3, null].
     */
    public Long[] convertToLongArray(Object[] arr) {
        if (arr != null) {
            Long longArr[] = new Long[arr.length];
            int index = 0;
            for (Object ele : arr) {
                if (ele != null) {
                    longArr[index++] = Long.parseLong(ele.toString());
                }
            }
            return longArr;
        }
        return null;
    }

    /**
     * @return current timestamp
     */
    public String getCurrentTimeStamp() {
        Calendar cal = Calendar.getInstance();
        // A new formatter on each call; the time is in the server's default zone with a 24-hour
        // clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public String getTrimmedLogMessage(StringBuffer logBuffer) {
        String message = null;
        try {
            // Keeps at most the first 3500 characters. A null buffer throws inside the try, so
            // null is returned.
            if (logBuffer.length() > 3500) {
                message = logBuffer.substring(0, 3500);
            } else {
                message = logBuffer.toString();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on trimming log message. \n Original Message is {0}", logBuffer);
        }
        return message;
    }

    public ByteArrayOutputStream inlineHtmlContent(ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReport) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        // Titles and reports are paired by index, so generatedReport needs at least as many items
        // as reportTitles.
        for (int i = 0; i < reportTitles.size(); i++) {
            String reportTitle = "<br><h3 align=center>" + reportTitles.get(i) + "<h2><br>";
            byteArray.write(reportTitle.getBytes());
            byteArray.write((generatedReport.get(i)).toByteArray());
        }
        return byteArray;
    }

    public HashMap<Long, String> getReportNamesMapping() throws Exception {
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("ReportScheduleTask");
        tableList.add("ReportScheduleMapping");
        tableList.add("CustomReport_Details");
        // The cached map is keyed without a user, so names keep the locale of whoever filled the
        // cache.
        HashMap<Long, String> reportNamesMapping = (HashMap<Long, String>) CacheUtil.getFromCache("ReportNamesMapping");
        if (reportNamesMapping == null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleMapping", "REPORTID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME"));
            Join join1 = new Join("ReportScheduleTask", "ReportScheduleMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
            Join join2 = new Join("ReportScheduleMapping", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
            reportNamesMapping = SDQueryExecutor.execQuery(selectQuery, (SDQueryExecutor.SDDataSetTransformer<HashMap<Long, String>>) (ds) -> {
                HashMap<Long, String> reportNameMapping = new HashMap<>();
                while (ds.next()) {
                    long taskId = ds.getAsLong("TASKID");
                    String reportName = null;
                    try {
                        // REPORT_NAME is looked up as a resource key first; if the lookup throws,
                        // the stored name is used as it is.
                        reportName = bnd.getString(ds.getString("REPORT_NAME"));
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occurred on getting I18N value for Report name (key): " + ds.getString("REPORT_NAME"));
                        reportName = ds.getString("REPORT_NAME");
                    }
                    // A task scheduled for several reports gets all their names, joined by ",\n"
                    // in row order.
                    if (reportNameMapping.containsKey(taskId)) {
                        reportName = reportNameMapping.get(taskId) + ",\n" + reportName;
                    }
                    reportNameMapping.put(taskId, reportName);
                }
                return reportNameMapping;
            });
            // Cached together with the three tables the query reads.
            CacheUtil.addToCache("ReportNamesMapping", reportNamesMapping, tableList);
        }
        return reportNamesMapping;
    }

    public DataObject getReportScheduleMapping() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("ReportScheduleMapping");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("ReportScheduleMappingDO", tableName, true);
        if (dObj == null) {
            // A null criteria loads every schedule mapping row.
            dObj = ResourcesUtil.getInstance().get("ReportScheduleMapping", (Criteria) null);
            CacheUtil.addToCache("ReportScheduleMappingDO", dObj, tableName);
        }
        return dObj;
    }

    public String getAdminMailIds(ArrayList userIdsList, Long userId) throws Exception {
        String mailIds = "";
        String mailId = "";
        for (int i = 0; i < userIdsList.size(); i++) {
            // Compared as strings, so the given user is left out whatever numeric type the list
            // holds.
            if (!userIdsList.get(i).toString().equals(userId.toString())) {
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(Long.parseLong(userIdsList.get(i).toString())));
                if (mailId != null && mailId.length() != 0) {
                    // Empty addresses are skipped; the result keeps a trailing comma, e.g. two
                    // addresses give "a,b,", and is "" when none are found.
                    mailIds = mailIds + mailId + ",";
                }
            }
        }
        return mailIds;
    }

    public void updateNotificationTemplatesStatus(HttpServletRequest request) throws Exception {
        // The permission check is outside the try, so this exception reaches the caller while
        // later errors are only logged.
        if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
        }
        try {
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            Criteria moduleCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Report_EditDelete_Notification", 0);
            DataObject notificationContentDO = DataAccessUtil.getInstance().get("NotificationContent", moduleCriteria);
            if (notificationContentDO.containsTable("NotificationContent")) {
                Iterator itr = notificationContentDO.getRows("NotificationContent");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String notifyType = String.valueOf((Object) row.get("NOTIFICATIONTYPE"));
                    // Each notification type is read from a request parameter of the same name;
                    // only "on" enables it, and a missing parameter disables it.
                    Boolean isEnabled = "on".equals(request.getParameter(notifyType));
                    // Only rows whose state changes are logged, audited and saved.
                    if (!isEnabled.equals(row.getBoolean("ISENABLED"))) {
                        fieldDiffArrayList.add(new FieldDiff(notifyType.toLowerCase(), row.get("ISENABLED"), isEnabled));
                        row.set("ISENABLED", isEnabled);
                        String logMessage = (isEnabled ? " is enabled" : " is disabled");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REPORT_NOTIFICATION", notifyType + logMessage, "", 2, 2);
                        notificationContentDO.updateRow(row);
                        // Each change is saved before the next row is read, so a later failure
                        // keeps earlier changes and skips the audit entry.
                        ResourcesUtil.getInstance().update(notificationContentDO);
                    }
                }
            }
            if (!fieldDiffArrayList.isEmpty()) {
                populatingAdminAuditHistory(fieldDiffArrayList, null, null, null, 1L, "notification_rules_reports", "edit");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Error ignored while updating notification templates status : {0}", e.getMessage());
        }
    }

    public void populatingAdminAuditHistory(List<FieldDiff> historyDiffValues, DataObject newDataObject, DataObject oldDataObject, EntityBeanObject entityJson, Long entityId, String module, String operation) throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        // A diff list is used whenever one is given or both data objects are null; otherwise the
        // old and new objects are compared.
        if ((oldDataObject == null && newDataObject == null) || historyDiffValues != null) {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, entityJson, paramMap);
        } else {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDataObject, oldDataObject, paramMap);
        }
    }

    private void dropReadOnlyUser(String url, String superUser, String superUserPassword, String userName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            // the user name is put into the statements as an identifier, so only plain identifiers are accepted
            if (userName == null || !userName.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
                throw new IllegalArgumentException("Invalid read only user name");
            }
            // No transaction is opened, so with JDBC's default auto-commit each statement stays
            // applied even if a later one fails.
            connection = DriverManager.getConnection(url, superUser, superUserPassword);
            preparedStatement = connection.prepareStatement("GRANT ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public TO public;");
            preparedStatement.execute();
            // Privileges are revoked and owned objects dropped first, since PostgreSQL will not
            // drop a role that still holds privileges or owns objects.
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL TABLES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP OWNED BY " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP USER " + userName + ";");
            preparedStatement.execute();
            logger.log(Level.INFO, "Report :: Read Only User Dropped");
        } catch (Exception e) {
            // Any failure, including a rejected user name, reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Report type kept in the user's report properties, a query report if none is set
     *
     * @return ReportType
     */
    public ReportType getNewReportType() throws Exception {
        ReportType type = ReportType.get(((String) this.getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_reportType")));
        // With no type stored for the user, a new report is treated as a query report.
        if (type == null) {
            type = ReportType.QUERY_REPORT;
        }
        return type;
    }

    public ReportType getReportType(Long reportId) throws Exception {
        return ReportType.get(((RowMap) ReportDataUtil.getInstance().getReports().get(reportId)).getLong("REPORTTYPE_ID"));
    }

    public boolean isXMLExportSupported(Long reportId) throws Exception {
        // Without a report id, the type of the report now being built is used.
        ReportType type = reportId != null ? getReportType(reportId) : getNewReportType();
        return (type.equals(ReportType.TABULAR_REPORT) || type.equals(ReportType.QUERY_REPORT));
    }

    public boolean isDOCExportSupported(Long reportId) throws Exception {
        boolean isSupported = false;
        // The column limit is read first, so a missing or non-numeric config value throws before
        // any check.
        int MAX_DOC_COLUMNS = Integer.parseInt(ReportDataUtil.getInstance().getReportConfigParamValue("Report_Export", "Max_Doc_Columns"));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ReportType type = (reportId != null) ? getReportType(reportId) : getNewReportType();
        int countOfReportColumns = 0;
        try {
            if (type.equals(ReportType.TABULAR_REPORT)) {
                countOfReportColumns = ((Object[]) ReportUtil.getInstance().getUserReportProperties(userId + "_displayColumn")).length;
            } else if (type.equals(ReportType.QUERY_REPORT)) {
                countOfReportColumns = Integer.parseInt((ReportUtil.getInstance().getUserReportProperties(userId + "_columnCount") != null) ? String.valueOf(ReportUtil.getInstance().getUserReportProperties(userId + "_columnCount")) : Integer.toString(0));
            } else {
                return true;
            }
        } catch (Exception exception) {
            logger.log(Level.INFO, "Report :: Failed to fetch column count of reports for DOC & DOCX export", exception);
        }
        // A count equal to the limit is still supported.
        if (countOfReportColumns <= MAX_DOC_COLUMNS) {
            isSupported = true;
        }
        return isSupported;
    }

    private String getModuleAPIName(Long moduleId) throws Exception {
        String moduleName = getModuleName(moduleId);
        // Module names are resource keys or plain names; several map to the same API name, and
        // anything unmatched is returned unchanged.
        if ("sdp.home.summary.allRequestsTitle".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.report.title.incidentrequest".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
            moduleName = "requests";
        } else if ("sdp.inventory.assets.all".equals(moduleName)) {
            moduleName = "assets";
        } else if ("All Assets".equals(moduleName)) {
            moduleName = "assets";
        }
        return moduleName;
    }

	/**
	 * Module names are compared as resource keys, plus one literal label, "All Assets". Any other
	 * module, including an unknown one, returns false.
	 */
	public boolean isListViewEnabledForCharts(Long moduleId) throws Exception {
		List<String> listViewAllowedModules = new ArrayList<>();
		listViewAllowedModules.add("sdp.home.summary.allRequestsTitle");
		listViewAllowedModules.add("sdp.report.title.incidentrequest");
		listViewAllowedModules.add("sdp.requests.viewrequest.servicerequests");
		listViewAllowedModules.add("sdp.inventory.assets.all");
		listViewAllowedModules.add("All Assets");
		
		String moduleName = this.getModuleName(moduleId);
		if(listViewAllowedModules.contains(moduleName)){
			return true;
		}
		return false;
		
	}
	
	private JSONObject constructSearchCriteria(String field, Object value, String condition, String operator){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("field", field);
		// Arrays go under "values" for multi-value conditions such as IN, NOT IN and BETWEEN.
		// Scalars go under "value".
		if(value instanceof JSONArray) {
			jsonObject.put("values", value);
		} else {
			jsonObject.put("value", value);
		}
		jsonObject.put("condition", condition);
		jsonObject.put("logical_operator", operator);
		return jsonObject;
	}

	/**
	 * Only the incident and service request modules get an extra is_service_request filter. Every
	 * other module returns null.
	 */
	private JSONObject getModuleCriteriaDetails(String moduleName) {
		JSONObject moduleCriteria = null;
		if("sdp.report.title.incidentrequest".equals(moduleName)){
			// stringToValue turns "false" into Boolean.FALSE, so the criterion carries a JSON
			// boolean rather than a string.
			moduleCriteria = constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.FALSE.toString()), Operation.Conditions.IS.getKey(), "and");
		} else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
			moduleCriteria = constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.TRUE.toString()), Operation.Conditions.IS.getKey(), "and");
		}
		return moduleCriteria;
	}

	/**
	 * The keys are display labels in the current user's locale, so a lookup only works with labels
	 * rendered in that same locale. "Assigned Time" and "FCR" are fixed English keys. If two
	 * resources resolve to the same label, the later put replaces the earlier one.
	 */
	protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception{
		SDResourceBundle bnd = new SDResourceBundle( ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		HashMap<String, HashMap<String, String>> columnAPINames = new HashMap<String, HashMap<String, String>>();

		HashMap<String, String> requestsColumns = new HashMap<String, String>();
		requestsColumns.put(bnd.getString("sdp.dashboard.widgets.allassets"),  "assets.name");
		requestsColumns.put(bnd.getString("sdp.approve.approvalstatus"), "approval_status.name");
		requestsColumns.put(bnd.getString("sdp.helpdesk.common.ciname"), "primary_asset.name");
		requestsColumns.put("Assigned Time", "assigned_time");
		requestsColumns.put(bnd.getString("sdp.request.requested.for.cancel.title"), "cancel_requested");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.categoryname"), "category.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.completedtime"), "completed_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.createdby"), "created_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.createdtime"), "created_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.deptname"), "department.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.duebytime"), "due_by_time");
		requestsColumns.put(bnd.getString("ae.contract.multiNotification.mailsToNotify"), "email_ids_to_notify");
		requestsColumns.put("FCR", "is_fcr");//no i18n
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.froverduestatus"), "is_first_response_overdue");
		requestsColumns.put(bnd.getString("sdp.requests.common.queue"), "group.name");
		requestsColumns.put(bnd.getString("group.ola.violation.status"), "is_current_ola_violated");
		requestsColumns.put(bnd.getString("sdp.problem.impact"), "impact.name");
		requestsColumns.put(bnd.getString("sdp.problem.impactdetails"), "impact_details");
		requestsColumns.put(bnd.getString("request.isshared"), "is_shared");
		requestsColumns.put(bnd.getString("sdp.common.item"), "item.name");
		requestsColumns.put(bnd.getString("reports.notification.status"), "notification_status");
		requestsColumns.put(bnd.getString("sdp.requests.common.lastUpdateTime"), "last_updated_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.levelname"), "level.name");
		requestsColumns.put(bnd.getString("linked.requestid"), "linked_to_request");
		requestsColumns.put(bnd.getString("ola.group"), "ola_group");
		requestsColumns.put(bnd.getString("sdp.common.obouser"), "on_behalf_of.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.overduestatus"), "is_overdue");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.priorityname"), "priority.name");
		requestsColumns.put(bnd.getString("sdp.reports.request.reopenstatus"), "is_reopened");
		requestsColumns.put(bnd.getString("sdp.request.cancel.requesting.reason"), "reason_for_cancel");
		requestsColumns.put(bnd.getString("sdp.request.closurecode"), "closure_info.closure_code.name");
		requestsColumns.put(bnd.getString("sdp.request.closurecomments"), "closure_info.closure_comments");
		requestsColumns.put(bnd.getString("sdp.requests.common.requestid"), "id");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestmode"), "mode.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requeststatus"), "status.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.requesttype"), "request_type.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestername"), "requester.name");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.resolutionby"), "resolution.submitted_by.name");
		
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.resolvedtime"), "resolved_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.respondeddate"), "responded_time");
		requestsColumns.put(bnd.getString("sdp.request.details.responsetime"), "first_response_due_by_time");
		requestsColumns.put(bnd.getString("sdp.request.serviceaffected"), "service_category.name");
		requestsColumns.put(bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest"), "is_service_request");
		requestsColumns.put(bnd.getString("sdp.requests.common.site"), "site.name");
		requestsColumns.put(bnd.getString("sdp.admin.sla.addsla.name"), "sla.name");
		requestsColumns.put(bnd.getString("sla.violated.group"), "sla_violated_group.name");
		requestsColumns.put(bnd.getString("sla.violated.technician"), "sla_violated_technician.name");
		requestsColumns.put(bnd.getString("sdp.common.subcategory"), "subcategory.name");
		requestsColumns.put(bnd.getString("reports.tags.name"), "tags.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.techname"), "technician.name");
        requestsColumns.put(bnd.getString("sdp.admin.requesttemplate.name"), "template.name");
        requestsColumns.put(bnd.getString("sdp.common.totalcost"), "total_cost");
        requestsColumns.put(bnd.getString("sdp.itil.common.urgency"), "urgency.name");
        requestsColumns.put(bnd.getString("sdp.admin.requesterDef.vipuser"), "requester.is_vipuser");
        
		columnAPINames.put("requests", requestsColumns);

		HashMap<String, String> assetsColumns = new HashMap<String, String>();
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.acquisitionDate"), "acquisition_date");
		assetsColumns.put(bnd.getString("sdp.inventory.report.assetcategory"), "category.name");
		assetsColumns.put(bnd.getString("sdp.inventory.viewAssets.detailView.assetName"), "name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.AssetState"), "state.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.assetTag"), "asset_tag");
		assetsColumns.put(bnd.getString("sdp.inventory.report.assettype"), "type.name");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.associatedto"), "used_by_asset.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.barCode"), "barcode");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.currentCost"), "current_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.department"), "department.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.expiryDate"), "expiry_date");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.leaseEnd"), "loan_end");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.leaseStart"), "loan_start");
		assetsColumns.put(bnd.getString("sdp.inventory.detailWS.location"), "location");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.operationalCost"), "operational_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.asset.org.serialnumber"), "org_serial_number");
		assetsColumns.put(bnd.getString("sdp.inventory.viewAssets.listView.product"), "product.name");
		assetsColumns.put(bnd.getString("sdp.inventory.addSWLic.productType"), "product_type.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.purchaseCost"), "purchase_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.region"), "region");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.site"), "site.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.totalCost"), "total_cost");
		assetsColumns.put(bnd.getString("sdp.inventory.workstation.listview.user"), "user.name");
		assetsColumns.put(bnd.getString("sdp.inventory.detailAsset.vendorName"), "vendor.name");
		columnAPINames.put("assets", assetsColumns);
		return columnAPINames;
	}
	private String getApiName(String moduleName, String tablename, String dbColumnName, String columnName, HashMap<String, HashMap<String, String>> columnAPInames)throws Exception{
		return getApiName(moduleName, tablename, dbColumnName, columnName, columnAPInames, null);
	}
	
	private String getApiName(String moduleName, String tablename, String dbColumnName, String columnName, HashMap<String, HashMap<String, String>> columnAPInames, String chartEventValue) throws Exception{
		String apiName = null;
		try{
			// Checking column in Static field APi names
			apiName = columnAPInames.get(moduleName).get(columnName);
			//Checking column in UDF and Asset custom APi names
			String fieldType = null;
			if(apiName == null){ //UDF call
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				Criteria criteria  = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), 1, 0);
				// A null or empty table or column name drops that filter instead of matching an
				// empty value.
				if(tablename != null && !"".equals(tablename)) {
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tablename, 2));
				}
				if(dbColumnName != null && !"".equals(dbColumnName)) {
					criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), dbColumnName, 2));
				}
				// The alias-name match is OR-ed onto the whole AND chain, so a row whose ALIASNAME
				// equals the display label matches even when IS_UDF, table or column differ.
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), columnName, 0));
				sql.setCriteria(criteria);
				DataObject columnAliasesDo = DataAccessUtil.getInstance().get(sql);
				if(columnAliasesDo != null && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()){
					Iterator<?> itr = columnAliasesDo.getRows("ColumnAliases");
					// Only the first matching row is used; any further matches are ignored.
					if(itr.hasNext()){
						Row columnAliasesRow =  (Row)itr.next();
						Long helpdeskId = columnAliasesRow.getLong("HELPDESKID");
						String columnAliasApiName = columnAliasesRow.getString("API_NAME");
						fieldType = columnAliasesRow.getString("FIELD_TYPE");
						if(columnAliasApiName!=null) {
							apiName = columnAliasApiName;
						}
						// Pick-list UDF columns on requests are addressed by their name sub-field,
						// so "udf_pick_x" becomes "udf_pick_x.name".
						if(apiName!=null && "requests".equals(moduleName) && columnAliasesRow.getString("COLUMNNAME").startsWith("UDF_PICK")) {
							apiName = apiName+".name";
						}
						// When the row has a helpdesk id but no stored API name, the name is built
						// from the field type's API name and the alias id. For example, alias id
						// 301 gives "<typeApiName>_301".
						if(helpdeskId != null && apiName == null){
                            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(columnAliasesRow.getString("FIELD_TYPE"));
                            apiName = customFieldType.getApiName()+"_"+columnAliasesRow.getLong("COLUMNALIASESID");
						}
					}
				}
				// Every name found through ColumnAliases is passed through getAPINameForUDF, which
				// also receives the chart event value. Static names from the map skip this step.
				if(apiName != null){
					apiName = ReportDataUtil.getInstance().getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEventValue);
				}
			}
		}catch(Exception e){
			// Any failure during the lookup is rethrown with the same message as a missing name.
			// Callers cannot tell the two cases apart.
			throw new Exception("Api Name not for column : " + columnName);
		}
		// Reached when neither the static map nor ColumnAliases yields a name. The method never
		// returns null.
		if(apiName == null){
			throw new Exception("Api Name not for column : " + columnName);
		}
		return apiName;
	}

	private JSONObject childCriteriaConstructor(JSONObject parentCriteria, JSONObject childCriteria){
		String children = "children";	//No I18N
		// A non-empty parent gets the child appended to its "children" array, and the array is
		// created on first use. An empty parent is replaced by the child itself.
		if(parentCriteria.length() > 0 || parentCriteria == null){
			if(parentCriteria.opt(children) != null){
				parentCriteria.getJSONArray(children).put(childCriteria);
			}else{
				parentCriteria.put(children, new JSONArray().put(childCriteria));
			}
		}else{
			parentCriteria = childCriteria;
		}
		return parentCriteria;
	}
	
	/**
	 * Dates with no value may be stored as null, 0 or -1, so an IN on all three catches every
	 * empty date.
	 */
	private JSONArray getEmptyDateValues(){
		JSONArray emptyDateValue = new JSONArray();
		emptyDateValue.put(JSONObject.NULL);  // NULL cases
		emptyDateValue.put(0);
		emptyDateValue.put(-1);
		return emptyDateValue;
	}
	
	private JSONObject constructChartCriteria(JSONObject reportChartCriteria, ColumnData columnData, String chartEventValue, String apiColumnName, List<String> otherNegate) throws Exception{
		String andOperator = "and";
		SDResourceBundle bnd = new SDResourceBundle( ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The null placeholder label comes from report settings. It may be a resource key, so it
		// is translated when possible, and the raw value is kept if the lookup throws.
		String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		String defaultValueWithResource = defaultValue;
		try {
			defaultValueWithResource = bnd.getString(defaultValue);
		} catch(Exception e) {
		}
		String othersValue = "Others";
		try {
			othersValue = bnd.getString("sdp.inventory.assethome.others");
		} catch(Exception e) {
		}
		JSONObject criteria = null;
		
		// Without both a clicked value and an API name, nothing is added and the incoming criteria
		// are returned unchanged.
		if(chartEventValue != null && apiColumnName != null){
			// The clicked bucket is the placeholder for missing values, so the filter searches for
			// empty values instead of the label. Non-UDF fields go through getAPINameForNACase
			// first.
			if(defaultValueWithResource.equals(chartEventValue)){
				if(Date.class.getName().equals(columnData.DATA_TYPE)){
					criteria = constructSearchCriteria( (apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName)), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator );
				} else {
					criteria = constructSearchCriteria( (apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName)), JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator );
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}else if(othersValue.equals(chartEventValue)){
				// With a null or empty list, no criterion is added and the Others click does not
				// narrow the list.
				if(otherNegate != null && otherNegate.size() > 0){
					if(Date.class.getName().equals(columnData.DATA_TYPE)){
						for(int index = 0; index < otherNegate.size(); index++){
							chartEventValue = otherNegate.get(index);
							ServiceDeskUtil.getInstance();
							// Chart labels are in the user's date format. They are parsed back and
							// reformatted as yyyy-MM-dd, because that is the form passed to
							// getDateLongValue.
							SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
							Date date = dateFormat.parse(chartEventValue);
							dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							Long dayStart = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayStart"));
							Long dayEnd = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayEnd"));
							JSONObject fromCriteria = constructSearchCriteria(apiColumnName, dayStart, Operation.Conditions.LT.getKey(), andOperator );
							// Because this child uses "or", each excluded day becomes (value <
							// dayStart OR value >= dayEnd). Each such pair is AND-ed onto the
							// report criteria.
							JSONObject toCriteria = constructSearchCriteria(apiColumnName, dayEnd, Operation.Conditions.GTE.getKey(), "or");
							fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
							reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
						}
					} else {
						JSONArray otherNegateJsonArray = new JSONArray();
						for (String value : otherNegate) {
							otherNegateJsonArray.put(value);
						}
						criteria = constructSearchCriteria(apiColumnName, otherNegateJsonArray, Operation.Conditions.NOTIN.getKey(), andOperator );
						reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
					}
				}
			}else if(Date.class.getName().equals(columnData.DATA_TYPE)){
				ServiceDeskUtil.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				Date date = dateFormat.parse(chartEventValue);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long dayStart = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayStart"));
				Long dayEnd = Long.valueOf(getDateLongValue(dateFormat.format(date), "DayEnd"));
				JSONArray dateFilterArray = new JSONArray();
				dateFilterArray.put(dayStart);
				dateFilterArray.put(dayEnd);
				// A single date slice matches the whole day, from the DayStart value to the DayEnd
				// value.
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, constructSearchCriteria(apiColumnName, dateFilterArray, Operation.Conditions.BETWEEN.getKey(), andOperator ));
			}else if (String.class.getName().equals(columnData.DATA_TYPE) || Integer.class.getName().equals(columnData.DATA_TYPE) || Double.class.getName().equals(columnData.DATA_TYPE)){
				criteria = constructSearchCriteria( apiColumnName,  chartEventValue, Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}else if(Boolean.class.getName().equals(columnData.DATA_TYPE)){
				// "0", "no" or "false" in any case, or a label containing "(false)", map to false.
				// Any other label maps to true. stringToValue yields a real Boolean, not a string.
				criteria = constructSearchCriteria( apiColumnName,  ("0".equalsIgnoreCase(chartEventValue) || "no".equalsIgnoreCase(chartEventValue) || Boolean.FALSE.toString().equalsIgnoreCase(chartEventValue) || (chartEventValue != null && chartEventValue.contains("(false)")))? JSONObject.stringToValue(Boolean.FALSE.toString()):JSONObject.stringToValue(Boolean.TRUE.toString()) , Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			} else {
				criteria = constructSearchCriteria( apiColumnName,  chartEventValue, Operation.Conditions.IS.getKey(), andOperator );
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria); 
			}
		}else{
			// This path adds no filter and leaves the report criteria as passed in.
			logger.log(Level.INFO,"Report :: Chart List view Event Failed");
		}
		return reportChartCriteria;
	}

    /**
     * Returns null when the node has no "field" key, so callers must check before adding.
     */
    private String getSearchCriteriaField(JSONObject searchCriteria){
        return searchCriteria.has("field") ? searchCriteria.getString("field") : null;
    }

    /**
     * Collects the "field" of this node and of its descendants into the caller's list, in
     * depth-first order. The caller must pass a non-null list to see the result.
     */
    private void getSearchCriteriaFields(JSONObject searchCriteria, ArrayList<String> fields){
        if(fields == null){
            fields = new ArrayList<>();
        }

        String children = "children";
        if(getSearchCriteriaField(searchCriteria) != null){
            fields.add(getSearchCriteriaField(searchCriteria));
        }

        if(searchCriteria.has(children)){
            Object childObj = searchCriteria.get(children);
            if(childObj instanceof JSONObject){
                // A single-object "children" value contributes only its own field, without
                // descending further, and that field may be null.
                fields.add(getSearchCriteriaField((JSONObject) childObj));
            }
            else if(childObj instanceof JSONArray){
                JSONArray childArray = (JSONArray)childObj;
                for(Object obj : childArray){
                    if(obj instanceof JSONObject){
                        getSearchCriteriaFields((JSONObject) obj, fields);
                    }
                }
            }
        }
    }

    /**
     * Turns the report's criteria rows into one nested search-criteria object. The first row
     * becomes the root and every later row is appended to its "children". Returns null when there
     * are no rows or when no row yields a criterion.
     */
    private JSONObject getSearchCriteria(ArrayList criteriaDetails, Long moduleId, JSONObject skipChartCriteria) throws Exception{
        String children = "children", criteriaID = null, condition = "", operator = "and";
        Object valueForFilter = null;
        DataObject submoduleDo = null;
        Criteria subModuleCriteria = null;
        Row smRow = null;
        HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();
        if(criteriaDetails.size() == 0){
            return null;
        }
        else{
            JSONArray searchCriteria = new JSONArray();
            ArrayList<String> skipFieldsList = new ArrayList<>();
            // Any column whose API name appears anywhere in the chart criteria is left out, so the
            // chart filter is not applied twice.
            if(skipChartCriteria != null && !skipChartCriteria.isEmpty()){
                getSearchCriteriaFields(skipChartCriteria, skipFieldsList);
            }
            for(int index=0; index<criteriaDetails.size(); index++){
                CriteriaDetails cd = (CriteriaDetails)criteriaDetails.get(index);
                operator = "and";
                
                // A row's match type says how the next row is joined, so each row takes its
                // operator from the previous one. For example, with rows A (matchType "or") and B,
                // B is joined with "or". The first row and rows after a missing or "null" match
                // type use "and".
                if(index > 0){
                    CriteriaDetails criteriaDetails1 = (CriteriaDetails)criteriaDetails.get(index-1);
                    operator = (criteriaDetails1.matchType) != null && !"null".equalsIgnoreCase(criteriaDetails1.matchType) ? (criteriaDetails1.matchType) : operator;
                }
                ColumnData columnData = (ColumnData)getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(cd.columnID);

                String tableName = null;
                String dbColumnName = columnData.COLUMN_NAME;
                submoduleDo = getReportSubModules();
                // Without a ReportSubModules table, tableName stays null and the API name is
                // resolved from the module, column and display name alone.
                if(submoduleDo.containsTable("ReportSubModules")){
                    subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), columnData.SMID, 0);
                    smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
                    tableName = smRow.getString("TABLE_NAME");
                }
                String columnApiName = getApiName(getModuleAPIName(moduleId), tableName, dbColumnName, columnData.DISPLAY_NAME, columnAPInames);
                if(skipFieldsList.contains(columnApiName)){
                    continue;
                }
                else if(columnApiName == null || "".equals(columnApiName)){
                    logger.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}", columnData.COLUMN_ID);
                }
                else{
                    condition = "";
                    criteriaID = cd.criteriaID;
                    // The criteria id must be numeric; otherwise parseInt throws and the whole
                    // search fails.
                    int criteriaID1 = Integer.parseInt(criteriaID);
                    if(Boolean.class.getName().equals(columnData.DATA_TYPE)){
                        switch (criteriaID1) {
                            case 18:
                                condition = Operation.Conditions.IS.getKey();
                                break;
                            case 19:
                                condition = Operation.Conditions.IS_NOT.getKey();
                                break;
                        }
                        // Only "0", "no", "false" or text containing "(false)" mean false. Any
                        // other value, including null, filters on true. Ids other than 18 and 19
                        // leave the condition empty.
                        valueForFilter = "0".equalsIgnoreCase(cd.value) || "no".equalsIgnoreCase(cd.value) || (Boolean.FALSE.toString()).equalsIgnoreCase(cd.value) ||
                                (cd.value != null && cd.value.contains("(false)")) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString());
                        JSONObject booleanCriteria = constructSearchCriteria(columnApiName, valueForFilter, condition, operator);
                        searchCriteria.put(booleanCriteria);
                    }
                    else if(Integer.class.getName().equals(columnData.DATA_TYPE) || 
                            Double.class.getName().equals(columnData.DATA_TYPE) || 
                            Long.class.getName().equals(columnData.DATA_TYPE) || 
                            Float.class.getName().equals(columnData.DATA_TYPE)){

                        switch (criteriaID1) {
                            case 7:
                                condition = Operation.Conditions.IS.getKey();
                                break;
                            case 8:
                                condition = Operation.Conditions.IS_NOT.getKey();
                                break;
                            case 9:
                                condition = Operation.Conditions.LT.getKey();
                                break;
                            case 10:
                                condition = Operation.Conditions.LTE.getKey();
                                break;
                            case 12:
                                condition = Operation.Conditions.GT.getKey();
                                break;
                            case 13:
                                condition = Operation.Conditions.GTE.getKey();
                                break;
                        }
                        // stringToValue yields a number for numeric text, so "5" is sent as 5. Any
                        // other text stays a string.
                        valueForFilter = JSONObject.stringToValue(cd.value);
                        JSONObject numberCriteria = constructSearchCriteria(columnApiName, valueForFilter, condition, operator);
                        searchCriteria.put(numberCriteria);
                    }
                    else if(Date.class.getName().equals(columnData.DATA_TYPE)){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try{
                            // The value may be epoch millis or a yyyy-MM-dd date. A date is
                            // rewritten into cd.value as that day's start, so the caller's
                            // CriteriaDetails is changed.
                            Long.parseLong(cd.value);
                        }
                        catch(Exception e){
                            // Value is a formatted date rather than epoch millis
                            cd.value = getDateLongValue(sdf.format(sdf.parse(cd.value)), "DayStart");
                        }
                        // Formatting this date back to yyyy-MM-dd drops the time of day. Every
                        // bound below is therefore a whole-day boundary from getDateLongValue.
                        Date criteriaDate = new Date(Long.parseLong(cd.value));
                        switch (criteriaID1) {
                            // Id 20 means on this day: at or after DayStart, and below DayEnd in a
                            // child joined with "and".
                            case 20:
                                JSONObject fromDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.GTE.getKey(), operator);
                                JSONObject toDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.LT.getKey(), "and");
                                fromDateCriteria.put(children, new JSONArray().put(toDateCriteria));
                                searchCriteria.put(fromDateCriteria);
                                break;
                            // Id 21 uses the same parent and child layout as id 20, with the two
                            // conditions swapped.
                            case 21:
                                fromDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.LT.getKey(), operator);
                                toDateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.GTE.getKey(), "and");
                                fromDateCriteria.put(children, new JSONArray().put(toDateCriteria));
                                searchCriteria.put(fromDateCriteria);
                                break;
                            // Ids 22 to 25 each produce a single bound: before DayStart, after
                            // DayEnd, up to DayEnd inclusive, and from DayStart.
                            case 22:
                                JSONObject dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.LT.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 23:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.GT.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 24:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayEnd")), Operation.Conditions.LTE.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                            case 25:
                                dateCriteria = constructSearchCriteria(columnApiName, Long.parseLong(getDateLongValue(sdf.format(criteriaDate), "DayStart")), Operation.Conditions.GTE.getKey(), operator);
                                searchCriteria.put(dateCriteria);
                                break;
                        }
                    }
                    // Data types are mutually exclusive, so this plain "if" never runs for a row
                    // already handled above.
                    if(String.class.getName().equals(columnData.DATA_TYPE)){
                        String noneString = "none", nullString = "null", data = cd.value;
                        ArrayList v = new ArrayList();
                        // Split a quoted, comma separated list of values
                        if(data.startsWith("\"")  &&  data.endsWith("\""))  {
                            data = data.substring(1,data.length()-1);
                            StringBuffer buffer = new StringBuffer(data);
                            int start=0,j,len = buffer.length();
                            char c;

                            for(int i=0; i< len; i++){
                                c = buffer.charAt(i);
                                if(c=='"'){
                                    j=i;
                                    if(j+1 < len)
                                        c = buffer.charAt(++j);
                                    while(c==' ' || c=='\t'){
                                        if(j+1 < len)
                                            c = buffer.charAt(++j);
                                        else
                                            break;
                                    }
                                    c = buffer.charAt(j);
                                    if(c==','){
                                        v.add(data.substring(start, i));
                                        if(j+1 < len){
                                            c = buffer.charAt(++j);
                                        }
                                        while(c==' ' || c=='\t'){
                                            if(j+1 < len)
                                                c = buffer.charAt(++j);
                                            else
                                                break;
                                        }
                                        start = j+1;
                                    }
                                    i = j;
                                }
                            }
                            v.add(data.substring(start, len));
                        }
                        else{

                            // Unquoted text is split on commas and each part is trimmed, so "a, b"
                            // gives [a, b]. A comma at position 0 does not trigger a split.
                            if(data.indexOf(",") > 0){
                                String[] tmp = data.split(",");
                                int len=tmp.length;
                                for(int i=0;  i< len ; i++) {
                                    v.add(tmp[i].trim());
                                }
                            }
                            else{
                                v.add(data);
                            }
                        }
                        JSONObject stringCriteria = null;
                        // The first "none" entry, or failing that the first "null" entry, is
                        // replaced by JSONObject.NULL at the end of the list.
                        if(v.remove(noneString) || v.remove(nullString)){
                            v.add(JSONObject.NULL);
                        }
                        switch (criteriaID1) {
                            case 1:
                                if(v.size() > 1){
                                    stringCriteria =  constructSearchCriteria(columnApiName, new JSONArray(v), Operation.Conditions.IN.getKey(), operator);
                                }
                                else if(v.get(0).equals(JSONObject.NULL)){
                                    // An empty-value match is placed on the field before its first
                                    // dot, so "x.name" becomes "x". Names containing "udf_fields"
                                    // are kept whole.
                                    stringCriteria = constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : columnApiName.split("[.]")[0], v.get(0),  Operation.Conditions.IS.getKey(), operator);
                                }
                                else{
                                    stringCriteria = constructSearchCriteria(columnApiName, v.get(0), Operation.Conditions.IS.getKey(), operator);
                                }
                                break;
                            case 2:
                                if(v.size() > 1){
                                    stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.NOTIN.getKey(), operator);
                                }
                                else if(v.get(0).equals(JSONObject.NULL)){
                                    stringCriteria = constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : columnApiName.split("[.]")[0], v.get(0),  Operation.Conditions.IS_NOT.getKey(), operator);
                                }
                                else{
                                    stringCriteria = constructSearchCriteria(columnApiName, v.get(0),  Operation.Conditions.IS_NOT.getKey(), operator);
                                }
                                break;
                            // The pattern conditions (ids 3 to 6) always send the values as an
                            // array, even when there is only one.
                            case 3:
                                valueForFilter = new JSONArray(v);
                                stringCriteria = constructSearchCriteria(columnApiName, valueForFilter,  Operation.Conditions.LIKE.getKey(), operator);
                                break;
                            case 4:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.NOTLIKE.getKey(), operator);
                                break;
                            case 5:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.SW.getKey(), operator);
                                break;
                            case 6:
                                stringCriteria = constructSearchCriteria(columnApiName, new JSONArray(v),  Operation.Conditions.EW.getKey(), operator);
                                break;
                        }
                        searchCriteria.put(stringCriteria);
                    }
                }
            }
            // The first criterion is the root. The rest are appended after any children it already
            // holds, such as the day-end bound of a date range.
            JSONObject result = null;
            if(!searchCriteria.isEmpty()){
                result = searchCriteria.getJSONObject(0);
                searchCriteria.remove(0);
                if(!searchCriteria.isEmpty()){
                    if(result.opt(children) != null){
                        result.getJSONArray(children).putAll(searchCriteria);
                    }
                    else{
                        result.put(children, searchCriteria);
                    }
                }
            }
            return result;
        }
    }

    /*
     * Turns a report's chart selection, filters and date range into search criteria for the module's
     * list view.
     */
    @SuppressWarnings("unchecked")

	/**
	 * Builds the list-view JSON for a clicked chart point: module,
	 * customReportFilters.list_info.search_criteria and title. chartColumnDetails maps a column's
	 * display name to the clicked value, plus an optional otherNegate list.
	 */
	public JSONObject getListViewJSON(Long reportId, Map<String, String> chartColumnDetails) throws Exception {
		// The otherNegate entry in chartColumnDetails is a list joined by this two-character
		// separator.
		String comma = ":;";
		SDResourceBundle bnd = new SDResourceBundle (ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// This text marks empty values in chart output. It is translated when the bundle has a key
		// for it, so comparisons against clicked values use the shown label.
		String defaultValue = getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue = bnd.getString(defaultValue);
		}catch(Exception ex) {
			// no resource for this key: keep the raw value
		}
		
		DataObject submoduleDo = getReportSubModules();

		JSONObject listInfo = new JSONObject();

		Long userID = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, HashMap<String,String>> columnAPInames = initAPINames();
		List<String> otherNegate = new ArrayList<>();
		if(chartColumnDetails.get("otherNegate") != null) {
			// The list is fixed-size; constructChartCriteria receives it as a read-only set of
			// values.
			otherNegate = Arrays.asList(chartColumnDetails.get("otherNegate").split(comma));
		}
        String andOperator = "and";
        String customReportFilters="customReportFilters";
        String list_info="list_info";
        String search_criteria="search_criteria";
        String children="children";
        listInfo.put(customReportFilters,new JSONObject());
		listInfo.getJSONObject(customReportFilters).put(list_info, new JSONObject().put(search_criteria, new JSONArray()));

		// A missing edited or fresh flag counts as TRUE. Stored report data is then loaded only
		// when a non-zero reportId is given.
		Boolean isEditedReport = (Boolean) getUserReportProperties(userID + "_editedReport");
		Boolean isFreshReport = (Boolean) getUserReportProperties(userID + "_freshReport");

		if (isEditedReport == null) {
			isEditedReport = Boolean.TRUE;
		}

		if (isFreshReport == null) {
			isFreshReport = Boolean.TRUE;
		}

		CoreReportDesigner reportDesigner = getDesignerObject(userID, null);
		// Saved definitions are fetched when a real report id exists, or when the session report
		// is neither edited nor fresh. Otherwise the designer's in-session state is used as is.
		if ( !(reportId == null || reportId.longValue() == 0) || (!isEditedReport && !isFreshReport)) {
			reportDesigner.fetchNarrowData(reportId, Locale.getDefault());
			reportDesigner.fetchAllData(reportId, Locale.getDefault());
		}

		Long moduleId = reportDesigner.getModuleID();
		String moduleName = getModuleAPIName(moduleId);
		listInfo.put("module",moduleName);
		
		HashMap chartProperties = reportDesigner.getChartProperties();
		// chartType must be present and numeric, or parseLong throws. Types not matched below add
		// an empty chart criteria object.
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		JSONObject reportChartCriteria = new JSONObject();
		
		if(chartType == 11) {			
			Long timeXDate =  (Long) chartProperties.get("timeXDate");			
			Long timeXGroup = (Long) chartProperties.get("timeXGroup");			
			ColumnData timeXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXDate);			
			ColumnData timeXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXGroup);
			String dFormat = chartProperties.get("timeDateFormat").toString().trim();
			String tableName=null;
			String dbColumnName = timeXDateColumn.COLUMN_NAME;
			// tableName stays null when the DataObject has no ReportSubModules table; getApiName
			// then works from the module and column names only.
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), timeXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(timeXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,timeXDateColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			
			Long chartDayStart = null;
			Long chartDayEnd = null;

			// A click on the null bucket is matched against the replace_null_as text. Date columns
			// match by IN over the empty-date values. Other columns use IS null on the part before
			// the first dot, so "site.name" becomes "site". udf_fields names are kept whole.
			if(defaultValue.equals(chartEventValue)){
				JSONObject criteria = null; 
            	if(Date.class.getName().equals(timeXDateColumn.DATA_TYPE)) {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName),getEmptyDateValues(),Operation.Conditions.IN.getKey(),andOperator);
	    			
 	    		}else {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0],JSONObject.NULL,Operation.Conditions.IS.getKey(),andOperator);
	    		}
            	// The null-bucket criteria replaces reportChartCriteria rather than nesting into
            	// it; at this point it is still the empty object.
            	reportChartCriteria = criteria;
			}else{
				switch (dFormat) {
	                case "Year":
	                    dFormat = "yyyy";
	                    SimpleDateFormat chartDateFormat = new SimpleDateFormat(dFormat);
	                    Date chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    Calendar c = Calendar.getInstance();
	                    c.setTime(chartDate);
	                    // The month must be set before the day maximum is taken.
	                    // getActualMaximum(MONTH) is December, so "2023" spans 2023-01-01 to
	                    // 2023-12-31.
	                    c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
	                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                    break;
	                case "Month":
	                    dFormat = "MMM-yyyy";
	                    chartDateFormat = new SimpleDateFormat(dFormat);
	                    chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    c = Calendar.getInstance();
	                    c.setTime(chartDate);
	                    // "Mar-2024" gives 2024-03-01 to 2024-03-31. MMM is parsed with the
	                    // default locale's month names.
	                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                    break;
	                case "Day":
	                    dFormat = "dd-MMM-yyyy";
	                    chartDateFormat = new SimpleDateFormat(dFormat);
	                    chartDate = chartDateFormat.parse(chartEventValue);
	                    chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
	                    chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));	                    
	                    break;
	                  case "Week":
	                      // Y is the week-based year, ww the week number and u the day number
	                      // where 1 is Monday. Parsing follows the default Calendar locale's week
	                      // rules, while the range below always runs Monday to Sunday.
	                      dFormat = "YYYY-'W'ww-u";
	                      chartDateFormat = new SimpleDateFormat(dFormat);
	                      chartDate = chartDateFormat.parse(chartEventValue);
	                      chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	                      LocalDate start = date;
	                      // A parsed Wednesday moves back two days to Monday and, below, forward
	                      // four days to Sunday. A date already on Monday or Sunday stays put.
	                      while(start.getDayOfWeek() != DayOfWeek.MONDAY){
	                          start = start.minusDays(1);
	                      }
	                      // The LocalDate is turned into a Date at midnight in the default time
	                      // zone, so the yyyy-MM-dd text matches the calendar day that was walked
	                      // to.
	                      chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(start.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayStart"));
	                      
	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      LocalDate end = date;
	                      while(end.getDayOfWeek() != DayOfWeek.SUNDAY){
	                          end = end.plusDays(1);
	                      }
	                      chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(end.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayEnd"));
	                      break;
	                  case "Quarter":
	                      String quarter = chartEventValue.split("-")[0];
	                      // The quarter label is quoted as a literal, so "Q2-2024" parses as 1 Jan
	                      // 2024. The month is then set from the label.
	                      dFormat = "'"+ quarter +"'-yyyy";
	                      chartDateFormat = new SimpleDateFormat(dFormat);
	                      chartDate = chartDateFormat.parse(chartEventValue);
	                      chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	                      c = Calendar.getInstance();
	                      c.setTime(chartDate);
	                      // Start month per quarter: for Q2 the range starts 1 Apr. A label other
	                      // than Q1 to Q4 leaves the month unchanged.
	                      if("Q1".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JANUARY);
	                      } else if("Q2".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.APRIL);
	                      } else if("Q3".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JULY);
	                      } else if("Q4".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.OCTOBER);
	                      }
	                      c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
	                      chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayStart"));
	                      
                          // The end month is set before its last day is computed, so Q2 ends 30
                          // Jun and Q1 ends 31 Mar.
                          if("Q1".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.MARCH);
	                      } else if("Q2".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.JUNE);
	                      } else if("Q3".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.SEPTEMBER);
	                      } else if("Q4".equals(quarter)){
	                          c.set(Calendar.MONTH, Calendar.DECEMBER);
	                      }
	                      c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	                      chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
	                      break;
	                }
	                JSONArray dateFiltersArray = new JSONArray();
                    dateFiltersArray.put(chartDayStart);
                    dateFiltersArray.put(chartDayEnd);
                    // BETWEEN takes the two-element [dayStart, dayEnd] array built above.
                    reportChartCriteria = childCriteriaConstructor(reportChartCriteria,constructSearchCriteria(apiColumnName,dateFiltersArray, Operation.Conditions.BETWEEN.getKey(),andOperator));
                }

			// tableName is reset so a DataObject without ReportSubModules cannot carry the first
			// column's table into the group column's lookup.
			tableName=null;
			dbColumnName = timeXGroupColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), timeXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(timeXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,timeXGroupColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,timeXGroupColumn,chartEventValue,apiColumnName,otherNegate);
		} else if(chartType == 1 || chartType == 4 || (chartType >= 14 && chartType <=17)) {
			Long groupColumn=null;
			if(chartType == 4){
				// Chart type 4 groups by barXGroup1; the other types in this branch use
				// group_column.
				groupColumn = (Long) chartProperties.getOrDefault("barXGroup1", null);

			}else{
				groupColumn = (Long) chartProperties.getOrDefault("group_column", null);
			}
			ColumnData groupColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(groupColumn); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			String chartEventColumn = groupColumnData.DISPLAY_NAME;
			String tableName=null;
			String dbColumnName = groupColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), groupColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue = chartColumnDetails.get(groupColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartEventColumn,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,groupColumnData,chartEventValue,apiColumnName,otherNegate);

		} else if(chartType == 6 || chartType == 18) {
			Long barXGroup1=null;
			Long barXGroup2=null;
			barXGroup1 = (Long) chartProperties.getOrDefault("barXGroup1", null);
			barXGroup2 = (Long) chartProperties.getOrDefault("barXGroup2", null);
			
			ColumnData barXGroup1ColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup1); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			ColumnData barXGroup2ColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup2);
			String tableName=null;
			String dbColumnName = barXGroup1ColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), barXGroup1ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(barXGroup1ColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,barXGroup1ColumnData.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,barXGroup1ColumnData,chartEventValue,apiColumnName,otherNegate);

			tableName=null;
			dbColumnName = barXGroup2ColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), barXGroup2ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(barXGroup2ColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,barXGroup2ColumnData.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,barXGroup2ColumnData,chartEventValue,apiColumnName,otherNegate);
		} else if(chartType == 10 || chartType == 12 || chartType == 13 || chartType == 19 || chartType == 20) { 
			JSONObject criteria = new JSONObject();
			Long chartXDate = null;
			Long chartXGroup = null;
			SimpleDateFormat chartDateFormat = null;
			String df = null;
					
			if(chartType == 10 || chartType == 13 || chartType == 19 || chartType == 20){
				chartXDate = (Long) chartProperties.getOrDefault("lineXDate", null);
				chartXGroup = (Long) chartProperties.getOrDefault("lineXGroup", null);
				df = (String) chartProperties.get("lineDateFormat");
			} else if(chartType == 12){
				chartXDate = (Long) chartProperties.getOrDefault("areaXDate", null);
				chartXGroup = (Long) chartProperties.getOrDefault("areaXGroup", null);
				df = (String) chartProperties.get("areaDateFormat");
			}
			
			ColumnData chartXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXDate); // HashMap<ColId,Columndata> Columndata--> columname,dataType,dbcolumn
			ColumnData chartXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXGroup);
			String tableName=null;
			String dbColumnName = chartXDateColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), chartXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String chartEventValue =  chartColumnDetails.get(chartXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartXDateColumn.DISPLAY_NAME,columnAPInames,chartEventValue);

			if(defaultValue.equals(chartEventValue)){
				if(Date.class.getName().equals(chartXDateColumn.DATA_TYPE)) {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName),getEmptyDateValues(),Operation.Conditions.IN.getKey(),andOperator);
	    		}else {
	    			criteria=constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0],JSONObject.NULL,Operation.Conditions.IS.getKey(),andOperator);
	    		}
            	reportChartCriteria=childCriteriaConstructor(reportChartCriteria,criteria);
			}else{
				chartDateFormat = new SimpleDateFormat(df);
				Date chartDate = chartDateFormat.parse(chartEventValue);
				chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
				Long chartDayEnd = null;
				// Only these three formats set an end bound. Any other lineDateFormat or
				// areaDateFormat leaves chartDayEnd null.
				if( "dd MMM yyyy".equals(df) ){
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
				}else if( "MMM yyyy".equals(df) ){
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}else if("yyyy".equals(df)){
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				JSONObject fromCriteria = null;
				JSONObject toCriteria = null;

				// The range is built as GTE start and LT end, chained as children, then nested
				// under the chart criteria.
				fromCriteria = constructSearchCriteria(apiColumnName,chartDayStart,Operation.Conditions.GTE.getKey(),andOperator);
				toCriteria = constructSearchCriteria(apiColumnName,chartDayEnd,Operation.Conditions.LT.getKey(),andOperator);
				fromCriteria = childCriteriaConstructor(fromCriteria,toCriteria);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,fromCriteria);
			}

			tableName=null;
			dbColumnName = chartXGroupColumn.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), chartXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			chartEventValue =  chartColumnDetails.get(chartXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName,tableName,dbColumnName,chartXGroupColumn.DISPLAY_NAME,columnAPInames,chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria,chartXGroupColumn,chartEventValue,apiColumnName,otherNegate);
		}

		// The chart criteria must stay the first search_criteria entry. The assets branch below
		// takes index 0 as the root.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportChartCriteria);

		// Filter Conditions
		ArrayList criteriaDetails = reportDesigner.getCriteriaDetails();
		// The chart criteria is passed in so the filter conditions can be built relative to it.
		JSONObject searchCriteriaJSON = getSearchCriteria(criteriaDetails, moduleId, reportChartCriteria);
        if (searchCriteriaJSON != null){
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(searchCriteriaJSON);
		}

		//getting from and to date
		String dateFilterType = reportDesigner.getPreDateFilterType();
		if (dateFilterType != null) {
			JSONObject reportDateFilterSerachCriteria =null;
            JSONObject reportToDateFilterCriteria =null;

			ColumnData dateFilterColumnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(reportDesigner.getDateFilterColumn());
			String tableName=null;
			String dbColumnName = dateFilterColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria cr = new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), dateFilterColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules",cr);
				tableName = smRow.getString("TABLE_NAME");
			}
			String dateFilterColumnApiName = getApiName(moduleName,tableName,dbColumnName,dateFilterColumnData.DISPLAY_NAME,columnAPInames);

			JSONArray dateFilterArray = new JSONArray();
			if (dateFilterType.equals("predefined")) {
				// The predefined type name is lower-cased with spaces turned to underscores, e.g.
				// "This Month" becomes "this_month", before looking up its range.
				String filter_type  = getInstance().getDateFilterTypeName(Integer.parseInt(reportDesigner.getDateFilterType())) ;
				filter_type = RegExUtils.replaceAll(filter_type.toLowerCase()," ", "_");
				ArrayList ht       = getInstance().getFromToDate(filter_type);
				// getFromToDate returns the from and to values as the first two entries, parsed
				// here as epoch longs.
				dateFilterArray.put(Long.parseLong(ht.get(0).toString()));
				dateFilterArray.put(Long.parseLong(ht.get(1).toString()));
				reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray, Operation.Conditions.BETWEEN.getKey(),andOperator);
			} else {
				String fromDateValue = reportDesigner.getPreFromDate();
				String toDateValue = reportDesigner.getPreToDate();
				boolean isFromDateSet = false;
				// A from date alone gives GTE and a to date alone gives LTE at the end of that
				// day. When both are present a BETWEEN replaces the GTE.
				if (fromDateValue!=null && !fromDateValue.isEmpty()) {
					reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(fromDateValue)),Operation.Conditions.GTE.getKey(),andOperator);
					isFromDateSet = true;
				}
				if (toDateValue!=null && !toDateValue.isEmpty()) {
					if(isFromDateSet) {
						dateFilterArray.put( new Long(getDateLongValue(fromDateValue)));
						dateFilterArray.put( new Long(getDateLongValue(toDateValue,"DayEnd")));
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray, Operation.Conditions.BETWEEN.getKey(),andOperator);
					} else {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(toDateValue,"DayEnd")),Operation.Conditions.LTE.getKey(),andOperator);
					}
				}
			}
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportDateFilterSerachCriteria);
		}
		// For modules other than assets, the module criteria, when present, is appended as another
		// sibling entry.
		if(!moduleName.equals("assets")){
			JSONObject criteria = getModuleCriteriaDetails(getModuleName(moduleId));
			if (criteria !=null) {
				listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(criteria);
			}
		} else{
			// For assets the list is collapsed into one object. The chart criteria at index 0
			// becomes the root, and every later entry is moved under its children. For example,
			// [chart, filter, dateFilter] becomes chart with children [..., filter, dateFilter].
			// Index 0 always exists because the chart criteria is added before any other entry.
			JSONArray searchArray = listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria);
            JSONObject result = searchArray.getJSONObject(0);
            searchArray.remove(0);
            if (!searchArray.isEmpty()) {
                if(result.has(children)){
                   result.getJSONArray(children).putAll(searchArray);
                } else{
                    result.put(children,searchArray);
                }
            }
            // Here search_criteria is replaced by a single object instead of an array, so
            // consumers must accept both shapes depending on the module.
            listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).put(search_criteria, result);
		}

		listInfo.put("title", reportDesigner.getReportName()); // Report Name

		return listInfo;

	}

    public boolean isPathAccessible(String path) throws Exception {
        Path givenPath = Paths.get(path);
        if(!Files.isDirectory(givenPath)){
            path = givenPath.getParent().toAbsolutePath().toString();
        }
        File file= new File(path);
        boolean isValidPath=false;
        String defaultAttachmentPath=ServiceDeskUtil.getInstance().getServerHomeDir();
        String newCanonicalPath = file.getCanonicalPath().toLowerCase() + File.separator;
        String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
        String attachPattern="^(?!.*\\.\\.).*$";
        if (SecurityUtil.matchPattern(path, attachPattern))
        {
            if ( newCanonicalPath.equals(serverCanonicalPath)|| newCanonicalPath.indexOf(serverCanonicalPath) != 0 )
            {
                isValidPath = true;
            }
        }

        boolean pathAccessible = false;
        try {
            Path schedulePath = Paths.get(path);
            if (Files.isExecutable(schedulePath) && Files.isReadable(schedulePath) && Files.isWritable(schedulePath))
            {
                pathAccessible = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Report :: Exception while checking path accessibility");
            return false;
        }
        return (pathAccessible && isValidPath);
    }

    private void createReadOnlyUserAndRevokeFunctionsForBundledDB(DBAdapter dbAdapter, String url,String superUser,String superUserPassword, String userName, String password) throws RuntimeException{
        Connection connection=null;
        PreparedStatement preparedStatement=null;
        ResultSet resultSet=null;
        try {
            connection = DriverManager.getConnection(url, superUser ,superUserPassword );
            // Quotes are doubled so the password stays a single SQL string literal
            String escapedPassword = password == null ? null : password.replace("'", "''");
            preparedStatement = connection.prepareStatement("CREATE USER "+ userName+" WITH LOGIN PASSWORD '"+escapedPassword+"';");
            preparedStatement.execute();
            preparedStatement =connection.prepareStatement("GRANT CONNECT ON DATABASE "+dbAdapter.getDBName(connection)+" TO "+userName+";");
            preparedStatement.execute();
            preparedStatement =connection.prepareStatement("GRANT USAGE ON SCHEMA public TO "+userName+";");
            preparedStatement.execute();
            preparedStatement =connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO "+userName+";");
            preparedStatement.execute();

            String[] reservedFunctions={ "version",
                    "current_catalog",
                    "current_database",
                    "current_query",
                    "current_role",
                    "current_schema",
                    "current_user",
                    "inet_client_addr",
                    "inet_client_port",
                    "inet_server_addr",
                    "inet_server_port",
                    "pg_backend_pid",
                    "pg_conf_load_time",
                    "pg_is_other_temp_schema",
                    "pg_listening_channels",
                    "pg_my_temp_schema",
                    "pg_postmaster_start_time",
                    "pg_trigger_depth",
                    "session_user",
                    "user",
                    "has_any_column_privilege",
                    "has_column_privilege",
                    "has_database_privilege",
                    "has_foreign_data_wrapper_privilege",
                    "has_function_privilege",
                    "has_language_privilege",
                    "has_schema_privilege",
                    "has_sequence_privilege",
                    "has_server_privilege",
                    "has_table_privilege",
                    "has_tablespace_privilege",
                    "has_type_privilege",
                    "pg_has_role",
                    "pg_collation_is_visible",
                    "pg_conversion_is_visible",
                    "pg_function_is_visible",
                    "pg_opclass_is_visible",
                    "pg_operator_is_visible",
                    "pg_opfamily_is_visible",
                    "pg_table_is_visible",
                    "pg_ts_config_is_visible",
                    "pg_ts_dict_is_visible",
                    "pg_ts_parser_is_visible",
                    "pg_ts_template_is_visible",
                    "pg_type_is_visible",
                    "format_type",
                    "pg_describe_object",
                    "pg_get_constraintdef",
                    "pg_get_functiondef",
                    "pg_get_function_arguments",
                    "pg_get_function_identity_arguments",
                    "pg_get_function_result",
                    "pg_get_indexdef",
                    "pg_get_keywords",
                    "pg_get_ruledef",
                    "pg_get_serial_sequence",
                    "pg_get_triggerdef",
                    "pg_get_userbyid",
                    "pg_get_viewdef",
                    "pg_options_to_table",
                    "pg_tablespace_databases",
                    "pg_tablespace_location",
                    "pg_typeof",
                    "pg_collation_for",
                    "col_description",
                    "obj_description",
                    "shobj_description",
                    "txid_current",
                    "txid_current_snapshot",
                    "txid_snapshot_xip",
                    "txid_snapshot_xmax",
                    "txid_snapshot_xmin",
                    "txid_visible_in_snapshot",
                    "current_setting",
                    "set_config",
                    "pg_cancel_backend",
                    "pg_reload_conf",
                    "pg_rotate_logfile",
                    "pg_terminate_backend",
                    "pg_create_restore_point",
                    "pg_current_xlog_insert_location",
                    "pg_current_xlog_location",
                    "pg_start_backup",
                    "pg_stop_backup",
                    "pg_switch_xlog",
                    "pg_xlogfile_name",
                    "pg_xlogfile_name_offset",
                    "pg_xlog_location_diff",
                    "pg_is_in_recovery",
                    "pg_last_xlog_receive_location",
                    "pg_last_xlog_replay_location",
                    "pg_last_xact_replay_timestamp",
                    "pg_is_xlog_replay_paused",
                    "pg_xlog_replay_pause",
                    "pg_xlog_replay_resume",
                    "pg_column_size",
                    "pg_database_size",
                    "pg_indexes_size",
                    "pg_relation_size",
                    "pg_size_pretty",
                    "pg_table_size",
                    "pg_tablespace_size",
                    "pg_total_relation_size",
                    "pg_ls_dir",
                    "pg_read_file",
                    "pg_read_binary_file",
                    "pg_stat_file",
                    "pg_advisory_lock",
                    "pg_advisory_lock_shared",
                    "pg_advisory_unlock_all",
                    "pg_advisory_unlock_shared",
                    "pg_advisory_xact_lock",
                    "pg_advisory_xact_lock_shared",
                    "pg_try_advisory_lock",
                    "pg_try_advisory_lock_shared",
                    "pg_try_advisory_xact_lock",
                    "pg_try_advisory_xact_lock_shared",
                    "pg_settings",
                    "pg_stat_activity",
                    "pg_sleep",
                    "CERTENCODED",
                    "CERTPRIVATEKEY",
                    "CURRENT_USER",
                    "DATABASE_PRINCIPAL_ID",
                    "HAS_DBACCESS",
                    "HAS_PERMS_BY_NAME",
                    "IS_MEMBER",
                    "IS_ROLEMEMBER",
                    "IS_SRVROLEMEMBER",
                    "LOGINPROPERTY",
                    "ORIGINAL_LOGIN",
                    "PERMISSIONS",
                    "PWDENCRYPT",
                    "PWDCOMPARE",
                    "SESSION_USER",
                    "SESSIONPROPERTY",
                    "SUSER_ID",
                    "USER_NAME",
                    "SUSER_SID",
                    "SUSER_SNAME",
                    "SYSTEM_USER",
                    "USER",
                    "USER_ID",
                    "pg_advisory_unlock",
                    "GENERATE_SERIES",
                    "pg_sleep_for",
                    "pg_sleep_until",
                    "pg_blocking_pids",
                    "pg_current_logfile",
                    "pg_notification_queue_usage",
                    "pg_safe_snapshot_blocking_pids",
                    "row_security_active",
                    "pg_statistics_obj_is_visible",
                    "pg_get_statisticsobjdef",
                    "pg_index_column_has_property",
                    "pg_index_has_property",
                    "pg_indexam_has_property",
                    "to_regclass",
                    "to_regproc",
                    "to_regprocedure",
                    "to_regoper",
                    "to_regoperator",
                    "to_regtype",
                    "to_regnamespace",
                    "to_regrole",
                    "pg_identify_object",
                    "pg_identify_object_as_address",
                    "txid_current_if_assigned",
                    "txid_status",
                    "pg_xact_commit_timestamp",
                    "pg_last_committed_xact",
                    "pg_control_checkpoint",
                    "pg_control_system",
                    "pg_control_init",
                    "pg_control_recovery",
                    "pg_current_wal_flush_lsn",
                    "pg_current_wal_insert_lsn",
                    "pg_current_wal_lsn",
                    "pg_is_in_backup",
                    "pg_backup_start_time",
                    "pg_switch_wal",
                    "pg_walfile_name",
                    "pg_walfile_name_offset",
                    "pg_wal_lsn_diff",
                    "pg_last_wal_receive_lsn",
                    "pg_last_wal_replay_lsn",
                    "pg_is_wal_replay_paused",
                    "pg_wal_replay_pause",
                    "pg_wal_replay_resume",
                    "pg_create_physical_replication_slot",
                    "pg_drop_replication_slot",
                    "pg_create_logical_replication_slot",
                    "pg_logical_slot_get_changes",
                    "pg_logical_slot_peek_changes",
                    "pg_logical_slot_get_binary_changes",
                    "pg_logical_slot_peek_binary_changes",
                    "pg_replication_origin_create",
                    "pg_replication_origin_drop",
                    "pg_replication_origin_oid",
                    "pg_replication_origin_session_setup",
                    "pg_replication_origin_session_reset",
                    "pg_replication_origin_session_is_setup",
                    "pg_replication_origin_session_progress",
                    "pg_replication_origin_xact_setup",
                    "pg_replication_origin_xact_reset",
                    "pg_replication_origin_advance",
                    "pg_replication_origin_progress",
                    "pg_logical_emit_message",
                    "pg_size_bytes",
                    "pg_filenode_relation",
                    "pg_collation_actual_version",
                    "pg_import_system_collations",
                    "brin_summarize_new_values",
                    "brin_summarize_range",
                    "brin_desummarize_range",
                    "gin_clean_pending_list",
                    "pg_ls_logdir",
                    "pg_ls_waldir",
                    "pg_stat_replication",
                    "pg_export_snapshot",
                    "pg_relation_filenode",
                    "pg_relation_filepath",
                    "pg_get_owned_sequence",
                    "pg_get_object_address",
                    "pg_read_all_stats",
                    "collationfor",
                    "collation for",
                    "current_catalog",
                    "current_role",
                    "current_schema",
                    "current_user",
                    "session_user",
                    "user"
            };

            List<String> functionList=Arrays.asList(reservedFunctions);
            preparedStatement=connection.prepareStatement("SELECT format('%I(%s)', p.proname, pg_catalog.pg_get_function_identity_arguments(p.oid)) AS functions "+
                    "FROM   pg_catalog.pg_proc p "+
                    "JOIN   pg_catalog.pg_namespace n ON n.oid = p.pronamespace "+
                    "WHERE p.proname in (" +functionList.stream().map(x->"'".concat(x.trim()).concat("'")).collect(Collectors.joining(","))+") "+
                    "ORDER BY p.proname");
            resultSet=preparedStatement.executeQuery();
            functionList= new ArrayList<>();
            while (resultSet.next()) {
                String tempUserName=resultSet.getString("functions");
                if(!userName.equals(tempUserName) && !superUser.equals(tempUserName)){
                    functionList.add(tempUserName);
                }
            }

            List<String> userList = new ArrayList<>();
            preparedStatement=connection.prepareStatement("SELECT usename FROM pg_catalog.pg_user;");
            resultSet=preparedStatement.executeQuery();
            while (resultSet.next()) {
                String tempUserName=resultSet.getString("usename");
                if(!userName.equals(tempUserName) && !superUser.equals(tempUserName)){
                    userList.add(tempUserName);
                }
            }

            preparedStatement=connection.prepareStatement("REVOKE EXECUTE ON FUNCTION " +String.join(",",functionList)+" FROM public" );
            preparedStatement.execute();

            preparedStatement=connection.prepareStatement("REVOKE EXECUTE ON FUNCTION " +String.join(",",functionList)+" FROM " +userName);
            preparedStatement.execute();

            for(String user : userList){
                try {
                    preparedStatement=connection.prepareStatement("GRANT EXECUTE ON FUNCTION " +String.join(",",functionList)+" TO "+user);
                    preparedStatement.execute();
                    logger.log(Level.FINE,"Report :: GRANT privilege are done for {0}",user);
                }catch (Exception e){
                    logger.log(Level.FINE,"Report :: GRANT privilege are failed for {0}",user);
                    logger.log(Level.FINE,"GRANT :: Query {0} \n {1}",new Object[]{preparedStatement.toString(),e});
                }
            }
            logger.log(Level.INFO,"Report :: Read Only User on {0} created",dbAdapter.getDBName(connection));
        } catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage().contains("already exists")){
                dropReadOnlyUser(url, superUser ,superUserPassword, userName);
                createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter,url,superUser,superUserPassword, userName, password);
            }else {
                throw new RuntimeException("Exception occurred while read only user creation :: " + e.getMessage());
            }
        }finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Report :: Exception while closing connection when read only user creation\n {0}",e.getMessage());
            }
        }
    }

    public void revokeTableAccessPermissions() throws Exception {
        Properties dbProps = new Properties();
        FileInputStream fileIS = new FileInputStream(new File(System.getProperty("server.home")+File.separator+"conf"+ File.separator+"database_params.conf"));
        Connection connection=null;
        PreparedStatement revokeTablePermissionStmt=null;
        ResultSet resultSet=null;
        try
        {
            dbProps.load(fileIS);
            String url = dbProps.getProperty("url");
            String username=null;
            String password=null;
            String superUserName = null;
            String superUserPassword = null;
            if(url==null)
            {
                throw new RuntimeException(""+
                        "Invalid URL configured for DB"+
                        "\t"+"URL"+"\t"+":null");
            }
            username = dbProps.getProperty("rodatasource.username");
            password = CryptoUtil.decrypt(dbProps.getProperty("rodatasource.password"));

            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            if(dbAdapter.isBundledDB()){
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if(dob!=null && dob.containsTable("DBCredentialsAudit")){
                    superUserName =(String)dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    superUserPassword =(String)dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
                }
                superUserPassword=CryptoUtil.decrypt(superUserPassword);
                connection=DriverManager.getConnection(url, superUserName ,superUserPassword );
                try
                {
                    if (ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser") != null && (!Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser"))))
                    {
                        createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter, url,superUserName,superUserPassword, username, password);
                    }
                }
                catch(Exception e) {
                    if(e.getMessage().contains("already exists")) {
                        logger.log(Level.INFO,"Report :: Read Only User  :: {0}",e.getMessage());
                    }
                    else {
                        throw new Exception(e);
                    }
                }
                ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser",Boolean.TRUE.toString());// No i18n
                for(String tableName:ReportUtil.getInstance().initReservedTableList()){
                    DatabaseMetaData meta = connection.getMetaData();
                    resultSet=meta.getTables(null, "public", tableName.toLowerCase(), new String[] {"TABLE"});
                    if (resultSet.next()) {
                        revokeTablePermissionStmt = connection.prepareStatement("REVOKE SELECT ON " + tableName.toLowerCase() + " FROM " + username + ";");
                        revokeTablePermissionStmt.execute();
                    }
                }
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Exception while fetching reports data source properties"+"\n"+exception.getMessage());
        }
        finally{
            if(connection!=null){
                connection.close();
            }
            if(revokeTablePermissionStmt!=null){
                revokeTablePermissionStmt.close();
            }
            fileIS.close();
            if(resultSet!=null){
                resultSet.close();
            }
        }
    }

    public Connection getReadOnlyUserConnection() throws Exception {
        Connection conn=null;
        String userCreated=ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser"); // No i18n
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        if(dbAdapter.isBundledDB() && Boolean.parseBoolean(userCreated)){
            conn= RelationalAPI.getInstance().getConnection("rodatasource"); // No i18n
        }
        else if ( Boolean.parseBoolean(userCreated)) {
            conn = RelationalAPI.getInstance().getConnection("rodatasource"); // No i18n
        } else {
            conn = RelationalAPI.getInstance().getConnection();
        }
        return conn;
    }

    private ArrayList<String> initInternalReservedTables() throws Exception
    {
        Properties dbProps = new Properties();
        ArrayList<String> allTables=new ArrayList<String>();
        String allTableSQL;
        if(getInstance().getActiveDBServer().equals("mssql")){
            allTableSQL = "SELECT DISTINCT Name FROM ( SELECT name FROM sys.objects WHERE type_desc IN ('SYSTEM_TABLE', 'INTERNAL_TABLE', 'USER_TABLE', 'VIEW') UNION SELECT name FROM sys.tables UNION SELECT name FROM sysobjects WHERE xtype IN ('U', 'S') UNION SELECT name FROM sys.system_views UNION SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ) AS t WHERE NOT EXISTS ( SELECT 1 FROM TableDetails WHERE TABLE_NAME = t.name ) AND NOT EXISTS ( SELECT 1 FROM sys.objects WHERE name = t.name AND type_desc = 'VIEW' AND is_ms_shipped = 0 );";
        }else{
            allTableSQL = "SELECT Distinct(table_name) as \"Name\""+"\n"
                    +"FROM information_schema.tables"+"\n"
                    +"WHERE lower(table_name) NOT IN (SELECT lower(table_name)"+"\n"
                    +"from TableDetails ) and (table_schema like 'information_schema' or table_schema like 'pg_catalog')"+"\n"
                    +"ORDER BY table_name;";
        }
        Connection connection=null;
        PreparedStatement preparedStatement=null;
        ResultSet allTablesResultSet=null;
        FileInputStream dbParamsInputStream = null;
        try
        {
            RelationalAPI relationalAPI=RelationalAPI.getInstance();
            if(relationalAPI.getDBAdapter().isBundledDB()){
                dbParamsInputStream=new FileInputStream(System.getProperty("server.home")+File.separator+"conf"+ File.separator+"database_params.conf");
                dbProps.load(dbParamsInputStream);
                String url = dbProps.getProperty("url");
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if(dob!=null && dob.containsTable("DBCredentialsAudit")){
                    String superUserName =(String)dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    String superUserPassword =(String)dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
                    try {
                        connection = DriverManager.getConnection(url, superUserName, superUserPassword);
                    }catch (Exception exception){
                        logger.log(Level.INFO,"Report :: Exception while fetching internal tables with super user in bundled DB",exception);
                        connection=relationalAPI.getConnection();
                    }
                }

            }
            else {
                connection=relationalAPI.getConnection();
            }
            preparedStatement = connection.prepareStatement(allTableSQL);
            allTablesResultSet = preparedStatement.executeQuery();
            while (allTablesResultSet.next()){
                allTables.add(allTablesResultSet.getString("Name"));
            }
        }
        catch (Exception exception)
        {
            throw new Exception("Exception while fetching internal Tables.");
        }
        finally
        {
            if(dbParamsInputStream!=null){
                dbParamsInputStream.close();
            }
            DBUtilities.closeQuietly(connection);
            DBUtilities.closeQuietly(preparedStatement);
            DBUtilities.closeQuietly(allTablesResultSet);
        }
        return allTables;
    }

    private synchronized void setInternalReservedTables(ArrayList<String> tableList) {
        synchronized (internalReservedTableList) {
            internalReservedTableList = tableList;
        }
    }

    /**
     * Fills the list on first use through initInternalReservedTables and keeps the result. If that
     * result is empty, the next call loads it again.
     */
    synchronized ArrayList<String> getInternalReservedTables() throws Exception
    {
    	synchronized(internalReservedTableList){
    		if(internalReservedTableList != null ){
    			if(internalReservedTableList.isEmpty()){
    				internalReservedTableList = initInternalReservedTables();	
    			}
    		}
    		return internalReservedTableList;
    	}
    }
    
    /**
     * Runs only on the bundled database. It grants the read-only user SELECT on every table in
     * schema public, then revokes it for each reserved table. The revokes must come after the
     * grant, because the schema-wide grant would otherwise give those tables back. Any failure is
     * only logged at INFO and never reaches the caller.
     */
    public void configureReadOnlyUser() throws Exception{
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();        
        if(dbAdapter.isBundledDB()){
            ArrayList<String> reservedTables = initReservedTableList();
            Properties dbProps = new Properties();
            FileInputStream fileIS = null;
            Connection connection = null;
            PreparedStatement preparedStatement = null ;
            ResultSet resultSet = null;
            try {
                fileIS = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
                dbProps.load(fileIS);
                String url = dbProps.getProperty("url");
                String username = null;
    			String superUserName = null;
    			String superUserPassword = null;
                if(url==null){
                    throw new RuntimeException("" +
                                "Invalid URL configured for DB\t" +
                                "URL\t:" + url);
                    }
                username = dbProps.getProperty("rodatasource.username");
    			// The superuser name and password come from the first DBCredentialsAudit row. The
    			// password is stored encrypted and is decrypted before connecting.
    			DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
    			if(dob != null && dob.containsTable("DBCredentialsAudit")){
    				superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
    				superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
    			}
    			superUserPassword = CryptoUtil.decrypt(superUserPassword);
    			
    			connection = DriverManager.getConnection(url, superUserName, superUserPassword);
    			preparedStatement = connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO "+username+";");
    			preparedStatement.execute();
    			
    			for(String tableName : reservedTables){
                DatabaseMetaData meta = connection.getMetaData();    
                // Names are lowercased to match how the tables are stored in schema public. Only
                // tables that exist are revoked: a REVOKE on a missing table would throw, jump to
                // the catch and skip every remaining revoke.
                resultSet = meta.getTables(null, "public", tableName.toLowerCase(), new String[] {"TABLE"});
                if(resultSet.next()){
                    preparedStatement = connection.prepareStatement("REVOKE SELECT ON "+tableName.toLowerCase()+" FROM "+username+";");
      				preparedStatement.execute();
                    }
              }
            }
            catch (Exception exception) {
                logger.log(Level.INFO,"Report :: Exception while configuring readonly user",exception);
            }
            finally {
                try{
                    if (fileIS != null){
                        fileIS.close();
                    }
                    if(connection != null){
                        connection.close();
                    }
                    if(preparedStatement != null){
                        preparedStatement.close();
                    }
                    if(resultSet != null){
                        resultSet.close();
                    }
                   } catch (Exception exception) {
                    logger.log(Level.INFO,"Report :: Exception while configuring readonly user",exception);
                }
            }
        }else{
            logger.log(Level.INFO,"Report :: Warning: Kindly reconfigure readonly user");
        }
    }
    
    /**
     * Returns the visible ReportColumnDetails column ids for one column name. It searches the
     * submodules of the module and of its parent module whose table name matches. The result is
     * cached per module, table and column, against both tables, and an empty list is cached too.
     */
    public ArrayList<Long> getRCDColumnIDs(Long moduleId, String tableName, String columnName) throws Exception{
        List tableNameArrList = new ArrayList(2);
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");
        ArrayList<Long> columnIdsList = (ArrayList<Long>)CacheUtil.getFromCache("RCD_Moduleid_"+moduleId+"_TableName_"+tableName+"_ColumnName_"+columnName,tableNameArrList,true);
        if(columnIdsList == null){
            columnIdsList = new ArrayList<Long>();
            Criteria reportSubModulesCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
            Long parentModuleID = getParentReportModuleIdByModuleId(moduleId);
            if(parentModuleID!=null){
                reportSubModulesCri = reportSubModulesCri.or(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleID, 0)); 
            }
            // Applied after the OR, so the filter reads (module OR parent module) AND table name.
            reportSubModulesCri = reportSubModulesCri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0));
                
            ArrayList<Long> subModuleArr = new ArrayList<Long>();
            Iterator itr = getReportSubModules().getRows("ReportSubModules",reportSubModulesCri);
            while(itr.hasNext()) { 
                Row row = (Row) itr.next();
                Long subModuleID = row.getLong("SUBMODULE_ID");
                subModuleArr.add(subModuleID);            
            }

            Object[] array = subModuleArr.toArray();
            Criteria rcdCriteria = new  Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), array, 8);
            rcdCriteria = rcdCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0));
            rcdCriteria = rcdCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"), Boolean.TRUE, 0));
    
            itr = getAllReportColumnDetails(moduleId).getRows("ReportColumnDetails", rcdCriteria);
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                Long columnID = (Long)row.getLong("COLUMN_ID");
                columnIdsList.add(columnID);
            }
            CacheUtil.addToCache("RCD_Moduleid_"+moduleId+"_TableName_"+tableName+"_ColumnName_"+columnName,columnIdsList,tableNameArrList);
        }
       return columnIdsList;
    }
    
    /**
     * Collects the distinct MAP2SUBMODULE ids reached from request UDF tables in this module. For
     * "refer" it also takes Request_Additional_Fields tables whose alias has a reference entity.
     * It also matches each table's archive copy, so Request_Additional_Fields1 also matches
     * Arc_Request_Additional_Fields1. The result is cached per module and field type.
     */
    public ArrayList<Long> getRequestUDFFieldsSubModuleIDs(String fieldType, Long moduleid) throws Exception{
        List tableNameArrList = new ArrayList(3);
        tableNameArrList.add("ColumnAliases");
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");
        ArrayList subModulesIdList = (ArrayList)CacheUtil.getFromCache("UDFFields_SubMouduleIDs_"+moduleid+"_FieldType_"+fieldType,tableNameArrList,true);

        if(subModulesIdList == null){
            Criteria udfCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", 2);
            if("refer".equals(fieldType)){
                udfCri = udfCri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", 2)); 
                // Added after the OR, so it filters both table-name patterns, not only the
                // additional fields.
                udfCri = udfCri.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));    
            }

            Iterator udfitr = getColumnAliasesDO(udfCri).getRows("ColumnAliases");
            subModulesIdList = new ArrayList();
            while(udfitr.hasNext()){
                Row row = (Row)udfitr.next();
                String tableName = (String)row.getString("TABLENAME");                    
                Criteria subModuleCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleid, 0);
                Criteria tableNameCri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
                if("refer".equals(fieldType)){
                    tableNameCri = tableNameCri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_"+tableName, 0));    
                }
                subModuleCri = subModuleCri.and(tableNameCri);                
                ArrayList<Long> subModuleArr = new ArrayList<Long>();
                Iterator subModuleItr = getReportSubModules().getRows("ReportSubModules", subModuleCri);
                while(subModuleItr.hasNext()){
                    Row subModuleRow = (Row)subModuleItr.next();
                    Long subModuleID = subModuleRow.getLong("SUBMODULE_ID");
                    subModuleArr.add(subModuleID);                
                }                
                Object[] subModuleIdarrays = subModuleArr.toArray();
                Criteria subModuleIDCriteria = new  Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIdarrays, 8);
                // Skips column rows whose MAP2SUBMODULE is -1.
                subModuleIDCriteria = subModuleIDCriteria.and(new  Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), Integer.valueOf(-1), 1));
                
                Iterator itr = getAllReportColumnDetails(moduleid).getRows("ReportColumnDetails", subModuleIDCriteria);
                while(itr.hasNext()){
                    Row reportColumnRow = (Row) itr.next();
                    Long subModuleID = (Long)reportColumnRow.getLong("MAP2SUBMODULE");
                    // The same target submodule can be reached from several UDF tables; each id is
                    // kept once.
                    if(!subModulesIdList.contains(subModuleID)){
                        subModulesIdList.add(subModuleID);
                    }
                }
            }
            CacheUtil.addToCache("UDFFields_SubMouduleIDs_"+moduleid+"_FieldType_"+fieldType,subModulesIdList,tableNameArrList);
        }
        return subModulesIdList;
    }
    
    /**
     * Selects the alias columns matching the given criteria. Any failure is logged and thrown on
     * to the caller.
     */
    public DataObject getColumnAliasesDO(Criteria criteria) throws Exception {
          try {
              SelectQuery columnAliasesSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
              columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
              columnAliasesSql.setCriteria(criteria);
              return DataAccessUtil.getInstance().get(columnAliasesSql);
          }catch(Exception ex) {
              logger.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
              ex.printStackTrace();
              throw ex;
          }
      }
    
    /**
     * Resolves the request-related report module names to ids, in the order of the array below.
     * The list is cached against Report_Modules.
     */
    public ArrayList<Long> getRequestReportModuleIds() throws Exception{
        List tableNameArrList = new ArrayList(1);
        tableNameArrList.add("Report_Modules");
        ArrayList reportModulesIdList = (ArrayList)CacheUtil.getFromCache("Request_Report_ModuleIds",tableNameArrList,true);
        if(reportModulesIdList == null){
            reportModulesIdList = new ArrayList();
            String[] requestModuleNameArr = new String[] {"sdp.home.summary.allRequestsTitle","sdp.header.timespent","sdp.report.title.incidentrequest","sdp.requests.viewrequest.servicerequests","sdp.folder.timeAnalysis.status","sdp.folder.timeAnalysis.technician","sdp.folder.timeAnalysis.group","request.metrics.report","request.tasks","request.reports.notes","request.reports.conversation","sdp.archive.arcRequests"};
            for(int i=0;i<requestModuleNameArr.length;i++){
                reportModulesIdList.add(getModuleIdByName(requestModuleNameArr[i],true));
            }
            CacheUtil.addToCache("Request_Report_ModuleIds",reportModulesIdList,tableNameArrList);
        }
        return reportModulesIdList;
    }
    
  /**
   * True only when a CustomReport_Details row exists for the report with REPORTTYPE_ID 2.
   */
  public boolean isValidCustomQueryReport(Long reportId) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0);
    crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, 0));
    DataObject dObj = DBUtilities.getInstance().getRows("CustomReport_Details", crit);
    if (dObj.containsTable("CustomReport_Details")) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds a map from lowercased table name to (lowercased column name to HREFID), cached against
   * ReportColumnDetails and ReportSubModules. It stays null when the query returns no rows.
   */
  public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {
    List<String> tableNames = new ArrayList<String>();
    tableNames.add("ReportColumnDetails");
    tableNames.add("ReportSubModules");
    HashMap<String, HashMap<String, Long>> hrefTableColumnMap = 
      (HashMap<String, HashMap<String, Long>>)CacheManager.getCacheRepository().getFromCache("REPORTS_HREF_COLUMNS", tableNames,true);
    DataObject hrefTableColumnDO = null;
    if (hrefTableColumnMap == null) {
      HashMap<Long, HashMap<String, Long>> hrefReportColumnDetails = new HashMap<Long, HashMap<String, Long>>();
      SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "HREFID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
      selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
      selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
      Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1);
      selectQuery.addJoin(reportSubModuleJoin);
      Criteria hrefCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "HREFID"), null, 1);
      Criteria reportSubModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), null, 1);
      Criteria reportColumnDetailsCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), null, 1);
      hrefCriteria.and(reportSubModuleCriteria.and(reportColumnDetailsCriteria));
      selectQuery.setCriteria(hrefCriteria);
      hrefTableColumnDO = DataAccessUtil.getInstance().get(selectQuery);
      Iterator reportColumnIter = hrefTableColumnDO.getRows("ReportColumnDetails");
      while (reportColumnIter.hasNext()) {
        Row reportColumnRow = (Row)reportColumnIter.next();
        Long subModuleId = reportColumnRow.getLong("SUBMODULE_ID");
        String columnName = reportColumnRow.getString("COLUMN_NAME");
        Long hrefId = reportColumnRow.getLong("HREFID");
        if (subModuleId != null && columnName != null && 
          !columnName.isEmpty() && hrefId != null) {
          // Names are lowercased before the filter and as map keys. For example, CREATEDTIME
          // becomes createdtime, contains "time" and is left out, while STATUSID is stored as
          // statusid.
          String tempColName = columnName.toLowerCase();
          if (!tempColName.contains("time") && !tempColName.contains("title") && !tempColName.contains("is_fr_overdue") && !tempColName.contains("isfcr") && 
            !tempColName.contains("isoverdue") && !tempColName.contains("projectcode"))
            if (hrefReportColumnDetails.get(subModuleId) != null) {
              ((HashMap<String, Long>)hrefReportColumnDetails.get(subModuleId)).put(tempColName, hrefId);
            } else {
              HashMap<String, Long> columnUrlMap = new HashMap<String, Long>();
              columnUrlMap.put(tempColName, hrefId);
              hrefReportColumnDetails.put(subModuleId, columnUrlMap);
            }  
        }
      } 
      if (!hrefTableColumnDO.isEmpty()) {
        hrefTableColumnMap = new HashMap<String, HashMap<String, Long>>();
        Iterator reportSubModuleIter = hrefTableColumnDO.getRows("ReportSubModules");
        while (reportSubModuleIter.hasNext()) {
          Row reportSubModuleRow = (Row)reportSubModuleIter.next();
          String tableName = reportSubModuleRow.getString("TABLE_NAME");
          Long subModuleId = reportSubModuleRow.getLong("SUBMODULE_ID");
          if (subModuleId != null && tableName != null) {
            if (!tableName.isEmpty()) {
              tableName = tableName.toLowerCase();
              // When several submodules share a table name, only the first one read is kept. A
              // table whose submodule has no link columns maps to null.
              if (hrefTableColumnMap.get(tableName) == null)
                hrefTableColumnMap.put(tableName, hrefReportColumnDetails.get(subModuleId)); 
            } 
          }
        } 
      } 
      CacheManager.getCacheRepository().addToCache("REPORTS_HREF_COLUMNS", hrefTableColumnMap, tableNames);
    } 
    return hrefTableColumnMap;
  }
  
  /**
   * Loads a compiled report from the given path. The properties below go on the shared default
   * context, so every report using that context sees them, not only this one. Missing fonts are
   * ignored instead of failing the fill. White page backgrounds are turned off for HTML,
   * Graphics2D and XLS export, and XPath queries use the Jaxen executer.
   */
  public JasperReport getJasperReport(String jasperFile) throws JRException {
    JasperReport jasperReport = (JasperReport)JRLoader.loadObject(new File(jasperFile));
    DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", 
        String.valueOf(Boolean.TRUE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.html.white.page.background", 
        String.valueOf(Boolean.FALSE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.graphics2d.white.page.background", 
        String.valueOf(Boolean.FALSE));
    defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.xls.white.page.background", 
        String.valueOf(Boolean.FALSE));
    JRPropertiesUtil.getInstance(defaultJasperReportsContext).setProperty("net.sf.jasperreports.xpath.executer.factory", JaxenXPathExecuterFactory.class.getName());
    jasperReport.setJasperReportsContext(defaultJasperReportsContext);
    return jasperReport;
  }
  
  /**
   * A null or empty report id, or a user without the ReportConfigAdmin role, always gets true. For
   * ReportConfigAdmin users the answer is false unless the report appears in one of the Vector
   * values of reportFolderDetails. In that case the matching view's canEdit flag decides. The id
   * must parse as a long, or parseLong throws NumberFormatException.
   */
  public boolean canReportAdminGenerateReport(String reportID, HashMap reportFolderDetails) throws Exception {
    boolean canEdit = true;
    if (reportID != null && !reportID.isEmpty()) {
      if (!ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))
        return canEdit; 
      canEdit = false;
      for (Object object : reportFolderDetails.values()) {
        if (object instanceof java.util.Vector) {
          for (Object object1 : (Vector) object) {
              if (object1 instanceof ReportHomeView) {
              ReportHomeView reportHomeView = (ReportHomeView)object1;
              if (reportHomeView.report_id.equals(Long.parseLong(reportID))) {
                canEdit = reportHomeView.canEdit;
                break;
              } 
            } 
          } 
        } 
      } 
    } 
    return canEdit;
  }
  
  /**
   * Turns a false answer from canReportAdminGenerateReport into a ReportException with code 70008.
   */
  public void validateIfReportAdminAllowed(String reportId, HashMap reportFolderDetails) throws Exception {
    if (!getInstance().canReportAdminGenerateReport(reportId, reportFolderDetails))
      throw new ReportException("Not Authorised: The requested report cannot be edited or generated by the user.", Long.valueOf(70008L)); 
  }
  
  /**
   * True only when the customizeExcel setting is present and its text parses as true, ignoring
   * case. A failure reading the settings is rethrown unchecked.
   */
  public boolean isRemoveExcelDatePersonalization() {
    Object temp = null;
    try {
      temp = getInstance().getReportSettingVariables().get("customizeExcel");
    } catch (Exception e) {
      throw new RuntimeException(e);
    } 
    return (temp != null && Boolean.parseBoolean(temp.toString()));
  }
}
