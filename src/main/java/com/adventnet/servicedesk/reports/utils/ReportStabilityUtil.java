package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.export.Exporter;

/**
 * This is a singleton utility class which implements a range of strategies to make the reporting system more stable by seamlessly handling list reports and aggregate reports when there is load
 * on the system. The stability is implemented at two levels. The first level comprise of automatic adjustment of row-limit for the datasets in order to optimise resource utilisation and execution time.
 * The second level comprise of managing users who can execute the report in parallel so that the system is not over-burdened.
 * The stability configuration is read from and saved to the StabilityGlobalConfig table.
 */
public class ReportStabilityUtil {

    /**
     * Created eagerly, but its fields hold the defaults until getInstance first loads the
     * configuration.
     */
    private static ReportStabilityUtil staticInstance = new ReportStabilityUtil();
    
    /**
     * A report whose query references one of these table/column pairs is level 1.
     */
    private static final List<Column> RESTRICTED_COLUMNS = Arrays.asList(Column.getColumn("WORKORDER", "DESCRIPTION"), Column.getColumn("WORKORDERTODESCRIPTION", "FULLDESCRIPTION"), Column.getColumn("REQUESTRESOLUTION", "RESOLUTION"));
    private static final List<String> RESTRICTED_TABLES = Arrays.asList("WORKORDER", "ARC_WORKORDER");
    private static final List<String> RESTRICTED_MODULES = Arrays.asList("sdp.home.summary.allRequestsTitle", "sdp.report.title.incidentrequest", "sdp.requests.viewrequest.servicerequests", "sdp.archive.arcRequests");

    /**
     * Each map holds user ID to the ID of the thread that registered the running report. Entries
     * are added and removed only under the instance lock.
     */
    private static HashMap<Long, Long> reportUsersL1 = new HashMap<Long, Long>(); // report with request description/resolution
    private static HashMap<Long, Long> reportUsersL2 = new HashMap<Long, Long>(); // report with request tables or modules
    private static HashMap<Long, Long> reportUsersL3 = new HashMap<Long, Long>(); // other list report

    public static final int DEFAULT_DESC_ROWS_LIMIT = 5000;
    public static final int DEFAULT_UDFCHAR_ROWS_LIMIT = 30000;
    public static final int DEFAULT_REQUEST_ROWS_LIMIT = 50000;
    public static final int DEFAULT_MAX_ROWS_LIMIT = 50000;
    public static final int DEFAULT_MAX_REPORT_USERS = 15;
    public static final int DEFAULT_REPORT_TIMEOUT = 20;
    

    private int l1ReportLimit = DEFAULT_DESC_ROWS_LIMIT;
    private int l2AReportLimit = DEFAULT_UDFCHAR_ROWS_LIMIT;
    private int l2BReportLimit = DEFAULT_REQUEST_ROWS_LIMIT;
    private int l3ReportLimit = DEFAULT_MAX_ROWS_LIMIT;
    private int l1MaxReportUsers = 3; // internal parameter = l2MaxReportUsers/4
    private int l2MaxReportUsers = 15;
    private int reportTimeOut = 20; // in minutes
    /**
     * These three have no defaults and stay 0 until the configuration loads.
     */
    private int maxWorkstation = 0;
    private int criteriaValuesLimit = 0;
    private int descCharactersSizeLimit = 0;

    private static final String ENTITY = "performance_settings";

    /**
     * True only after a load succeeds; until then every getInstance call repeats the database
     * read.
     */
    private static boolean isReportStabilityConfLoaded = Boolean.FALSE;

    private static Logger logger = Logger.getLogger(ReportStabilityUtil.class.getName());

    
    /**
     * Reads every stability parameter in one query and parses each PARAMVALUE as an int. Fields
     * are assigned in order, so a failure partway leaves earlier fields updated and later ones at
     * their previous values. It then returns false, and getInstance tries again.
     */
    private boolean loadReportStabilityConfiguration () {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
            sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] {"ReportUsers", "ReportRows", "ReportTime", "AuditReport", "Reports"}, 8));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            l1ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", 0)));
            l2AReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", 0)));
            l3ReportLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", 0)));
            // No separate request rows parameter is read. The request limit always mirrors
            // maxRowsLimit, so DEFAULT_REQUEST_ROWS_LIMIT applies only until the first successful
            // load.
            l2BReportLimit = l3ReportLimit;
            l2MaxReportUsers = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", 0)));
            // A quarter of the shared cap, at least 1: 15 gives 3, 10 gives 2, 3 gives 1.
            l1MaxReportUsers = (l2MaxReportUsers < 4) ? 1 : l2MaxReportUsers/4; 
            reportTimeOut = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", 0)));
            maxWorkstation = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", 0)));
            criteriaValuesLimit = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "criteriaValuesLimit", 0)));
            descCharactersSizeLimit  = Integer.valueOf((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "descCharactersSizeLimit", 0)));
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while getting report stability configuration from database: ", e);
            return  Boolean.FALSE;
        }
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("Report Stability configuration loaded details:");
        logBuffer.append("\n l1ReportLimit (descRowsLimit) = ").append(l1ReportLimit);
        logBuffer.append("\n l2AReportLimit (udfCharRowsLimit) = ").append(l2AReportLimit);
        logBuffer.append("\n l2BReportLimit (requestRowsLimit) = ").append(l2BReportLimit);
        logBuffer.append("\n l3ReportLimit (maxRowstLimit) = ").append(l3ReportLimit);
        logBuffer.append("\n l2MaxReportUsers = ").append(l2MaxReportUsers);
        logBuffer.append("\n l1MaxReportUsers = ").append(l1MaxReportUsers);
        logBuffer.append("\n reportTimeOut = ").append(reportTimeOut);
        logBuffer.append("\n maxWorkstation = ").append(maxWorkstation);
        logBuffer.append("\n criteriaValuesLimit = ").append(criteriaValuesLimit);
        logBuffer.append("\n descCharactersSizeLimit = ").append(descCharactersSizeLimit);
        logger.log(Level.FINE, "{0}", logBuffer);
        return  Boolean.TRUE;
    }
    
    /**
     * Private default constructor to make it singleton 
     */
    private ReportStabilityUtil () {

    }

    /**
     * This is the single entry point for ReportStabilityUtil. It manages and creates a sole instance of the type.
     * 
     * @return ReportStabilityUtil: the single instance of ReportStabilityUtil.
     */
    public static ReportStabilityUtil getInstance() {
        if(!isReportStabilityConfLoaded) {
            isReportStabilityConfLoaded = staticInstance.loadReportStabilityConfiguration();
        }
        return staticInstance;
    }

    public  enum Operation {
        GENERATE_QUERY_REPORT, GENERATE_TABULAR_REPORT, GENERATE_AUDIT_REPORT, GENERATE_MATRIX_REPORT, EXPORT_REPORT
    }

    /**
     * This method figures out the complexity level of the executed report.
     * L1 means very complex: it has all rows and description/resolution attribute required
     * L2 means relatively less complex: it involves request tables or request modules
     * L3 means least complex: other list reports
     * @param queryString The report query string.
     * @param query The select query.
     * @param module The report module name.
     * @return The report complexity level.
     * @throws Exception
     */
    private int getReportLevel(String queryString, SelectQueryImpl query, String module) throws Exception {
        
        // Lowercased copy for the contains tests; regexes run on the original text use (?i)
        // instead.
        String queryStringL = queryString.toLowerCase();
        int level = 3; // default level 3
        for(Column columnName: RESTRICTED_COLUMNS) {
            String tableNameforRegex = columnName.getTableAlias();
            String columnNameforRegex = columnName.getColumnName();
            // matches() must cover the whole query, so this only hits a bare "select * from
            // <table>" with single spaces, no leading whitespace and nothing after the table name.
            // Any WHERE clause or join falls through to the column checks below.
            String starRegex = "(?i)(?s)\\b+select\\s\\*\\sfrom\\s(" + tableNameforRegex + ")";
            //In case,when a sub query table is used , table name comes within ")" or '"' block.
            String tableRegex = "(?s)((.*)(\\s))?((.*)[\"])?"+tableNameforRegex.toLowerCase()+"([)](.*))?([\"](.*))?((\\s)(.*))?";//case,when table name came between ")" or '"' (double quotes) block
            if(!queryStringL.matches(tableRegex)){
                continue;
            }
            Pattern p = Pattern.compile(starRegex);
            Matcher m = p.matcher(queryString);
            if (m.matches()) {
                level = 1;
                break;
            }
            if(!queryStringL.contains(columnNameforRegex.toLowerCase())){
                continue;
            }
            if (queryStringL.contains(tableNameforRegex.toLowerCase()+"."+columnNameforRegex.toLowerCase())) {
                level = 1;
                break;
            }
            else if (queryStringL.contains("."+columnNameforRegex.toLowerCase())){
                // A column with some other dot prefix counts only when that prefix equals the word
                // found at tableIndex after the table name, read as the table's alias. A
                // same-named column on another table leaves the level unchanged.
                int tableIndex = StringUtil.getInstance().getIndex(queryString, "\\s+"+tableNameforRegex+"\\s+", "first", "end");
                String subString = queryString.substring(tableIndex);
                String arr[] = subString.split(" ");
                String aliasName= arr[0].trim().toLowerCase();
                if (queryStringL.contains(aliasName+"."+columnNameforRegex.toLowerCase())) {
                    level = 1;
                    break;
                }
            }        
            else if(queryStringL.contains(columnNameforRegex.toLowerCase())) {
                level = 1;
                break;
            }
           
        }
        // in case level is not 1, try and recognize level 2
        if(level != 1) {
            if(module == null) {
                // Query reports have no module, so the raw query is tested. This is a plain
                // substring test, so any identifier containing workorder, such as
                // WORKORDERTODESCRIPTION, sets level 2.
                for (String tableName: RESTRICTED_TABLES) {
                    if(queryStringL.contains(tableName.toLowerCase())) {
                        level = 2;
                        break;
                    }
                }
            }
            else {
                // Reports with a module are classified by module key alone, even when their query
                // mentions the request tables.
                if (RESTRICTED_MODULES.contains(module)) {
                    level = 2;
                }
            }
        }
        return level;
    }

    /**
     * This method will figure out the maximum allowed row limit for the report using admin configuration values and will try and rewrite the query to control the data in it.
     * @param level The report complexity level L1 (Very complex), L2 (Moderate complexity) or L3 (Complexity).
     * @param userId The user ID of the one who is executing the report.
     * @param operation type of report operation.
     * @param queryString The report query string.
     * @return The revised query string.
     * @throws Exception
     */
    private String applyRowLimit (int level, Long userId, Operation operation, String queryString) throws Exception {
        // Only a query starting with "select" plus a space is rewritten. Anything else is returned
        // unchanged and no per-user row limit is recorded.
        if(!queryString.trim().toLowerCase().startsWith("select ")){ 
            return queryString;
        }
        // The chosen limit is stored per user as the report row limit before any rewrite. This
        // includes audit reports, whose query is then capped by maxWorkstation instead.
        long limit = (level == 1) ? l1ReportLimit : (level == 2) ? l2AReportLimit : l3ReportLimit;
        // Matches when a udf_char<N> column or * appears before request_additional_fields, e.g.
        // "select udf_char3 from request_additional_fields". Only level 2 queries that match keep
        // the udfChar limit; the rest switch to the request limit.
        String regex = "(?i)(?s).*(\\budf_char\\d+\\b|\\*).*(\\brequest_additional_fields\\b).*";     
        // L2 reports without request text additional fields use the request row limit
        if(level == 2 && !queryString.matches(regex)) {
            limit = l2BReportLimit; 
        }
        //Set row limit of specific user id
        ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_limit", limit);
        // HANDLE QREPORT
        if(operation == Operation.GENERATE_QUERY_REPORT) {                
            if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")) {
                // An existing DISTINCT TOP n is lowered only when n exceeds the limit: "select
                // distinct top 80000 ..." with limit 50000 becomes "select distinct top 50000
                // ...", while top 100 stays.
                if(queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+top+\\s+\\d+.*")){//case with distinct and top clause in the query
                    Matcher m = Pattern.compile("(?i)(?s)select\\s+distinct\\s+top\\s+(.*?)\\s+").matcher(queryString);
                    long oldLimit=Long.MAX_VALUE;//when pattern doesn't match, set to maximum
                    if(m.find())  {                                                     
                        oldLimit=Long.valueOf(m.group(1));                        
                    }
                    if(oldLimit > limit){//consider old limit only when it is lesser than system limit
                        queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+top\\s+\\d+","select distinct top "+limit);
                    }
                }
                else if(queryString.matches("(?i)(?s)\\s*select\\s+distinct\\s+.*")) {
                    // In SQL Server TOP must follow DISTINCT, so it is inserted after DISTINCT
                    // rather than directly after SELECT.
                    queryString = queryString.replaceFirst("(?i)select\\s+distinct\\s+", "select distinct top "+limit+" ");
                }
                else if(queryString.matches("(?i)(?s)\\s*select\\s+top\\s+\\d+.*")){ 
                    Matcher m = Pattern.compile("(?i)select\\s+top\\s+(.*?)\\s+").matcher(queryString);
                    long oldLimit=Long.MAX_VALUE;//when pattern doesn't match, set to maximum                    
                    if(m.find())  {                              
                        oldLimit=Long.valueOf(m.group(1));
                    }
                    if(oldLimit > limit){
                        queryString = queryString.replaceFirst("(?i)select\\s+top\\s+\\d+", "select top "+limit);
                    }
                }
                else {
                    // The query starts with "select ", so the first match is the leading keyword:
                    // "select a from t" becomes "select top 5000 a from t".
                    queryString = queryString.replaceFirst("(?i)select", "select top "+limit);
                }
            }
            else if(queryString.matches("(?i)(?s).*\\blimit\\s+((\\d+)|(\\d+\\s*[,]\\s*\\d+))\\s*$" )) {//query already ends with a limit clause
                // lastIndexOf picks the trailing clause even if the word limit appears earlier in
                // the query; +5 skips its five letters.
                int endIndex=queryString.toLowerCase().lastIndexOf("limit");
                String limitValue=queryString.substring(endIndex+5).trim();//rest of the 'limit' term
                if(!limitValue.matches("\\d+")){//in case the clause is offset
                    // In the two-number form the first number is kept as the offset and only the
                    // count is capped: "limit 10, 90000" with limit 50000 becomes "limit 10,
                    // 50000".
                    String[] limits =limitValue.split(",");
                    long lowerLimit,oldLimit;
                    try{
                        lowerLimit=Long.valueOf(limits[0].trim());
                    }catch(NumberFormatException e){
                        lowerLimit=0;
                    }
                    try{
                        oldLimit=Long.valueOf(limits[1].trim());
                    }catch(NumberFormatException e){
                        oldLimit = Long.MAX_VALUE;//when pattern doesn't match, set to maximum
                    }
                    if(oldLimit > limit){ //consider old limit only when it is lesser than systems limit
                        queryString = queryString.substring(0,endIndex)+" limit "+lowerLimit+", "+limit; //making the limit lower than the systems limit, BUT retaining the offset value
                    }
                }
                else{
                    long oldLimit;
                    try{
                        oldLimit=Long.valueOf(limitValue.trim());
                    }catch(NumberFormatException e){
                        oldLimit = Long.MAX_VALUE;//when pattern doesn't match, set to maximum
                    }
                    if(oldLimit > limit){ //consider old limit only when it is lesser than systems limit
                        queryString = queryString.substring(0,endIndex)+" limit "+limit; //making the limit lower than the systems limit
                    }
                }
            }
            else {
                // With no existing clause one is appended: "... order by id" becomes "... order by
                // id limit 50000".
                queryString += " limit " + limit;
            }
        }
        // HANDLE TABULAR AND MATRIX REPORT
        else if (operation == Operation.GENERATE_TABULAR_REPORT || operation == Operation.GENERATE_MATRIX_REPORT) {
            // Unlike query reports, no existing TOP or LIMIT is looked for here; the limit is
            // always inserted or appended.
            if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")) {
                queryString = queryString.replaceFirst( "(?i)select", "select top "+limit);
            }
            else {
                queryString += " limit " + limit;
            }
        }
        else if (operation == Operation.GENERATE_AUDIT_REPORT) {            
            // Audit queries are capped by maxWorkstation, not by the level limit. 0 is an accepted
            // setting and yields TOP 0 or LIMIT 0.
            limit = getMaxWorkstation();
            if ("mssql".equals(ReportUtil.getInstance().getActiveDBServer())) {
                // On SQL Server the cap is applied only if this exact text, case included, is
                // present; otherwise the query is returned unchanged.
                queryString = queryString.replace("select distinct(ah.WORKSTATIONID)", "select distinct top " + limit + " ah.WORKSTATIONID");
            } else {
                queryString += " limit "+limit;
            }
        } 
        return queryString;
    }
    
    /**
     * This method will apply user restriction to control the number of users who can run reports in parallel based on admin configuration.
     * @param level The report complexity level L1 (Very complex), L2 (Moderate complexity) or L3 (Complexity).
     * @param userId The user ID of the one who is executing the report.
     * @throws Exception When limits are reached
     */
    private void applyUserLimit (int level, Long userId) throws Exception {
        // The locale bundle is resolved before taking the lock, so the lookup does not lengthen
        // other threads' wait.
        SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        // The maps are static but guarded by this instance's monitor. That serialises all access
        // because the private constructor allows only the one static instance.
        synchronized (this) {
            // A user may run one report at a time regardless of level, so a user ID is in at most
            // one map.
            if (reportUsersL1.containsKey(userId) || reportUsersL2.containsKey(userId) || reportUsersL3.containsKey(userId)) {
                logger.log(Level.INFO, "Report :: Report already runnning: while userid  ({0}) tried to run report.", userId);
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"),70001L);
            }
            else if((level != 1) && (level != 2)) {
                reportUsersL3.put(userId, Thread.currentThread().getId());
                logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L3 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
            }
            else if(reportUsersL2.size() + reportUsersL1.size() >= l2MaxReportUsers) {
                logger.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
                throw new ReportException(bnd.getString("sdp.reports.generalLimitReached", new Object [] {l2MaxReportUsers}), 70002L);
            }
            else if(level == 1) {
                if(reportUsersL1.size() >= l1MaxReportUsers) {
                    logger.log(Level.INFO, "Report :: Max report limit reached: while userid ({0}) tried to run report", userId);
                    throw new ReportException(bnd.getString("sdp.reports.descriptionLimitReached", new Object [] {l1MaxReportUsers}),70003L);
                }
                // The thread ID is stored so that only this same thread can release the slot in
                // endReportOperation.
                reportUsersL1.put(userId, Thread.currentThread().getId());
                logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L1 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
            }
            else {
                reportUsersL2.put(userId, Thread.currentThread().getId());
                logger.log(Level.INFO, "Report :: Put Thread Id: {0} in L2 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
            }
        }
        logger.log(Level.INFO, "Report :: Report stability applied for userid:  {0}", userId);
    }
    
    /**
     * This function shall apply the required report stability strategies for the given report user id and operation.
     * @param userId The user ID of the one who is executing the report.
     * @param operation Indicates the type of report operation and 'isScheduledReport' indicate whether schedule report or normal.
     * @throws Exception If max number of allowed users have been reached or if report runner is already running his/her report.
     */
    public String applyReportStabilityRestriction (Long userId, Operation operation,boolean isScheduledReport) throws Exception {
        return applyReportStabilityRestriction(userId, operation, isScheduledReport,false,null,null);
    }
    
    /**
     * This function shall apply the required report stability strategies for the given report user id and operation.
     * @param userId The user ID of the one who is executing the report.
     * @param operation Indicates the type of report operation and 'isScheduledReport' indicate whether schedule report or normal; 'isAPIReport' and 'apiReportdisplayColumns' list filed for API flows.
     * @return qreportQuery - query for qreport case.
     * @throws Exception If max number of allowed users have been reached or if report runner is already running his/her report.
     */
    public String applyReportStabilityRestriction (Long userId, Operation operation, boolean isScheduledReport, boolean isAPIReport, ArrayList<String> apiReportdisplayColumns, String entityName) throws Exception {
        String queryString = null;
        SelectQueryImpl query = null;
        int level = 3; // default report complexity level
        String module = null;
        try    {
            Object reportID = ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
            ServiceDeskUtil.getInstance().getUserName(userId);
            logger.log(Level.INFO, "Report :: Stability to be applied for report: {0} userid: ({1})", new Object[] {reportID, userId});
            printReportUsers();
            // Export reuses the level stored by the earlier generate call and skips row limiting.
            // With nothing stored it stays 3, which is registered but not capped.
            if(operation == Operation.EXPORT_REPORT) {
                Integer storedLevel = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
                if(storedLevel != null) {
                    level = storedLevel;
                }
            }
            else {
                // Determine the report complexity level for the operation
                if(operation == Operation.GENERATE_QUERY_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_qreport_query");
                    level = this.getReportLevel(queryString, null, null);
                }
                else if(operation == Operation.GENERATE_AUDIT_REPORT) {
                    queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_main_query");
                    // Audit reports are always level 2, so they count against the shared cap.
                    level = 2;
                }
                else if (operation == Operation.GENERATE_TABULAR_REPORT) {
                    if(isAPIReport) {
                        // API reports are classified from display columns only. They get no row
                        // limit from this method and return null.
                        level=getAPIReportLevel(apiReportdisplayColumns,entityName);
                    } else {
                        queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
                        query = (SelectQueryImpl) ReportUtil.getInstance().getUserReportProperties(userId + "_select_query_object");
                        module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                        level = this.getReportLevel(queryString, query, module);
                    }
                }
                else if (operation == Operation.GENERATE_MATRIX_REPORT) {
                    if(isAPIReport) {
                        level=getAPIReportLevel(apiReportdisplayColumns,entityName);
                    } else {
                        queryString = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_query");
                        module = ReportUtil.getInstance().getModuleName((Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID"));
                        level = this.getReportLevel(queryString, null, module);
                    }
                }
                // Stored before row limiting and user checks so that exportReport and a later
                // EXPORT_REPORT call read this level.
                ReportUtil.getInstance().setUserReportProperties(userId + "_report_complexity_level", level);
                if(!isAPIReport && (operation != Operation.GENERATE_AUDIT_REPORT || queryString != null)) { // audit reports get a row limit only when a query is present
                    queryString = applyRowLimit (level, userId, operation, queryString);
                }
            }
            // Scheduled reports still get the row limit but are never registered or rejected here.
            // Every other successful call registers the user, who then stays blocked as "already
            // running" until endReportOperation is called from the same thread.
            if (!isScheduledReport) {
                applyUserLimit (level, userId);
            }
        }
        catch(ReportException e) {
            // Limit rejections are rethrown ahead of the generic handler, so they are not logged
            // as SEVERE.
            throw e;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
            throw e;
        }
        // Returns the rewritten query, or null for exports, API reports and audit reports without
        // a stored query.
        return queryString;                 
    }
    
    /**
     * This method removes the user's entry from the running report users, if it was made by the current thread.
     * @param userId The user ID of the one who is executing the report.
     * @throws Exception While applying stability strategy.
     */
    public void endReportOperation (Long userId) throws Exception {
        try 
        {
            logger.log(Level.INFO, "Report :: End report operation for user ID: {0} called  by thread Id: {1}", new Object[] {userId, Thread.currentThread().getId()});
            // An entry registered by another thread is left in place and only logged. A user is in
            // at most one map, so the order of the checks does not change the outcome.
            synchronized (this) {
                if(reportUsersL1.containsKey(userId) && reportUsersL1.get(userId).equals(Thread.currentThread().getId())) {
                    reportUsersL1.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L1 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
                }
                else if(reportUsersL2.containsKey(userId) && reportUsersL2.get(userId).equals(Thread.currentThread().getId())) {
                    reportUsersL2.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L2 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
                }
                else if(reportUsersL3.containsKey(userId) && reportUsersL3.get(userId).equals(Thread.currentThread().getId())){
                    reportUsersL3.remove(userId);
                    logger.log(Level.INFO, "Report :: Removed threadID: {0} from L3 for user ID: {1}", new Object[] {Thread.currentThread().getId(), userId});
                }
                else {
                    logger.log(Level.INFO, "Report :: No condition match has occured for thread Id: {0}", Thread.currentThread().getId());
                }
            }
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Report :: Exception while applying stability strategy on report", e);
            throw e;
        }
    }

    /**
     * This method wraps the jasper report fill method.     
     * @param userId The user ID of the one who is executing the report.
     * @param jasper_file The location of the report jasper file.
     * @param map The parameter map for the jasper report.
     * @param conn Database connection object.
     * @param ds Alternate data source for the report.
     * @return The filled jasper report object.
     * @throws Exception Joining thread or report not generated.
     */
    public JasperPrint fillReport(final Long userId, final String jasper_file, final Map<String, Object> map, final Connection conn, final JRDataSource ds) throws Exception {
        // The fill runs on its own thread so it can be abandoned after the timeout. The result
        // travels through per-user properties because run() cannot return a value.
        final Exception[] failure = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                JasperPrint print = null;
                try {
                    JasperReport jasperReport = ReportUtil.getInstance().getJasperReport(jasper_file);
                    DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
                    // This sets the property on the shared default context, so it holds for every
                    // report using that context, not only this one.
                    defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", String.valueOf (Boolean.TRUE));
                    jasperReport.setJasperReportsContext(defaultJasperReportsContext);
                    JRBaseFiller filler = JRFiller.createFiller(defaultJasperReportsContext, jasperReport);
                    // A connection takes precedence over the data source; with neither, no fill
                    // happens and print stays null.
                    if (conn != null) {
                        print = filler.fill(map, conn);
                    } else if (ds != null) {
                        print = filler.fill(map, ds);
                    }
                    // REPORT_COUNT is the built-in JasperReports record count variable, stored per
                    // user as the row count.
                    Integer rowCount = (Integer)filler.getVariableValue("REPORT_COUNT");
                    ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_count", rowCount);
                    ReportUtil.getInstance().setUserReportProperties(userId + "_jasperprint_object", print);
                }
                catch (Exception e) {
                    // Failures inside the worker are kept and rethrown to the caller after the join.
                    e.printStackTrace();
                    failure[0] = e;
                }
            }
        };
        t.start();
        // Converts minutes to milliseconds: 20 gives 1,200,000. This is int arithmetic and stays
        // positive only up to 35791 minutes. A value of 0 makes join wait without limit;
        // setConfiguration only stores values above 0.
        t.join(reportTimeOut * 60 * 1000);
        if(t.isAlive()) {
            // interrupt() only requests a stop; the worker may still finish later and store its
            // result.
            t.interrupt();
            throw new ReportException(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString("sdp.reports.reportGenerationTimedOut"), 70004L);
        }
        JasperPrint print = (JasperPrint) ReportUtil.getInstance().getUserReportProperties(userId + "_jasperprint_object");
        // Removed after reading so the next run for this user cannot pick up this print.
        ReportUtil.getInstance().removeUserProperty(userId + "_jasperprint_object");
        if (failure[0] != null) {
            throw failure[0];
        }
        return print;
    }
    
    /**
     * This method wraps the jasper report export methods.     
     * @param userId The user ID of the one who is executing the report.
     * @param exporter The report exporter.
     * @throws Exception Joining thread or report not exported.
     */
    public void exportReport (final Long userId, final Exporter exporter) throws Exception {

        Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties(userId + "_report_complexity_level");
        // The level comes from the preceding applyReportStabilityRestriction call for this user.
        if (level == null || level >2) {
            exporter.exportReport (); // no timeout for L3 or unknown level exports
            return;
        }
        final Exception[] failure = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    exporter.exportReport();                    
                }
                catch (Exception e) {
                    // Export failures in the worker are kept and rethrown to the caller after the
                    // join.
                    e.printStackTrace();
                    failure[0] = e;
                }
            }
        };
        t.start();
        // Same minute-to-millisecond conversion and bounds as in fillReport.
        t.join(reportTimeOut * 60 * 1000);
        if(t.isAlive()) {
            t.interrupt();
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            throw new ReportException(bnd.getString("sdp.reports.reportExportTimedOut"), 70004L);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
    
    /**
     * This method logs the users currently running reports at each level.
     */
    private void printReportUsers () {
        // Any exception is caught so a logging failure cannot stop the stability call that invokes
        // this.
        try {
            String msg = "Reports being used by:\nL1 = {";
            for (Long userId: reportUsersL1.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL1.get(userId) + ", ";
            }
            msg += "}\nL2 = {";
            for (Long userId: reportUsersL2.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL2.get(userId) + ", ";
            }
            msg += "}\nL3 = {";
            for (Long userId: reportUsersL3.keySet()) {
                msg += "(" + userId + ") -> " + reportUsersL3.get(userId) + ", ";
            }
            msg += "}";
            logger.log(Level.INFO, msg);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Report :: Exception while printing users.", e);
        }
    }
    
    /**
     * This method returns the maximum row count limit for the report complexity level L3.
     */
    public Integer getMaxRowLimit() {
        return l3ReportLimit;
    }
    
    /**
     * This method returns the maximum row count limit for the report complexity level L2A i.e. req_text_additional_fields.
     */
    public Integer getUDFCharRowLimit() {
        return l2AReportLimit;
    }
    
    /**
     * This method returns the maximum row count limit for the report complexity level L2B.
     */
    public Integer getRequestRowLimit() {
        // Equal to getMaxRowLimit once the configuration has loaded or the max rows limit has been
        // set.
        return l2BReportLimit;
    }
    
    /**
     * This method returns the maximum row count for the report complexity level L1.
     */
    public Integer getDescRowLimit() {
        return l1ReportLimit;
    }
    
    /**
     * This method returns the timeout value in minutes for all reports.
     */
    public Integer getReportTimeOut() {
        return reportTimeOut;
    }

    /**
     * Used by applyRowLimit as the row cap for audit reports; 0 until the configuration loads.
     */
    public int getMaxWorkstation() {
        return maxWorkstation;
    }
    
    /**
     * This method returns the criteria values limit.
     */
    public int getCriteriaValuesLimit() {
        return criteriaValuesLimit;
    }
    
    /**
     * This method returns the Desc Characters Size limit.
     */
    public int getDescCharactersSizeLimit(){
        return descCharactersSizeLimit;
    }
    
    /**
     * This method allows to edit the stability parameters.
     * @param newL1ReportLimit Desc report rows limit
     * @param newL2ReportLimit Udf char rows limit
     * @param newL3ReportLimit Report max rows limit
     * @param newL2MaxReportUsers Report max users
     * @param newReportTimeOut Report timeout in minutes
     * @param newMaxWorkstation Max WorkStation
     * @param newCriteriaValuesLimit Criteria values limit
     * @param newDescCharactersSizeLimit Desc Characters Size limit
     * @throws Exception If dao update fails
     */
    public void setConfiguration(Integer newL1ReportLimit, Integer newL2ReportLimit, Integer newL3ReportLimit, Integer newL2MaxReportUsers, Integer newReportTimeOut, Integer newMaxWorkstation, Integer newCriteriaValuesLimit, Integer newDescCharactersSizeLimit) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] {"ReportUsers", "ReportRows", "ReportTime", "AuditReport", "Reports"}, 8));
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        String msg = "";
        boolean updated = false;
        Row row = null;
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
        try {
            // Comparing Integer with int unboxes, so != compares values. Each setting changes only
            // when it is given, in range and different. Row limits, max users and timeout need a
            // value above 0; workstation, criteria and description size limits accept 0.
            if (newL1ReportLimit != null && newL1ReportLimit > 0 && newL1ReportLimit != l1ReportLimit) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "upperRowsLimit", 0));
                row.set("PARAMVALUE", newL1ReportLimit);
                dataObject.updateRow(row);
                msg += "Row limit for report with request description/resolution updated to " + newL1ReportLimit + " from " + l1ReportLimit + ".\n";
                fieldDiffArrayList.add(new FieldDiff("upper_rows_limit", Integer.valueOf(l1ReportLimit), newL1ReportLimit));
                // In-memory fields take the new value as each row is edited, before the commit
                // below, and the rollback does not restore them.
                l1ReportLimit = newL1ReportLimit;
                updated = true;
            }
            if (newL2ReportLimit != null && newL2ReportLimit > 0 && newL2ReportLimit != l2AReportLimit) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "udfCharRowsLimit", 0));
                row.set("PARAMVALUE", newL2ReportLimit);
                dataObject.updateRow(row);
                msg += "Row limit for report with request text additional fields updated to " + newL2ReportLimit + " from " + l2AReportLimit + ".\n";
                fieldDiffArrayList.add(new FieldDiff("udf_char_rows_limit", Integer.valueOf(l2AReportLimit), newL2ReportLimit));
                l2AReportLimit = newL2ReportLimit;
                updated = true;
            }
            if (newL3ReportLimit != null && newL3ReportLimit > 0 && newL3ReportLimit != l3ReportLimit) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxRowsLimit", 0));
                row.set("PARAMVALUE", newL3ReportLimit);
                dataObject.updateRow(row);
                msg += "Report max row limit updated to " + newL3ReportLimit + " from " + l3ReportLimit + ".\n";
                fieldDiffArrayList.add(new FieldDiff("max_rows_limit", Integer.valueOf(l3ReportLimit), newL3ReportLimit));
                l3ReportLimit = newL3ReportLimit;
                // The request limit follows the max rows limit, as in loading.
                l2BReportLimit= l3ReportLimit;
                updated = true;
            }
            if (newL2MaxReportUsers != null && newL2MaxReportUsers > 0 && newL2MaxReportUsers != l2MaxReportUsers) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxReportUsers", 0));
                row.set("PARAMVALUE", newL2MaxReportUsers);
                dataObject.updateRow(row);
                msg += "Report max users limit updated to " + newL2MaxReportUsers + " from " + l2MaxReportUsers + ".\n";
                fieldDiffArrayList.add(new FieldDiff("max_report_users", Integer.valueOf(l2MaxReportUsers), newL2MaxReportUsers));
                l2MaxReportUsers = newL2MaxReportUsers;
                // Recomputed as a quarter of the shared cap, at least 1, as in loading.
                l1MaxReportUsers = (l2MaxReportUsers < 4) ? 1 : l2MaxReportUsers/4;
                updated = true;
            }
            if (newReportTimeOut != null && newReportTimeOut > 0 && newReportTimeOut != reportTimeOut) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "reportTimeOut", 0));
                row.set("PARAMVALUE", newReportTimeOut);
                dataObject.updateRow(row);
                msg += "Report timeout updated to " + newReportTimeOut + " minutes from " + reportTimeOut + " minutes.\n";
                fieldDiffArrayList.add(new FieldDiff("report_timeout", Integer.valueOf(reportTimeOut), newReportTimeOut));
                reportTimeOut = newReportTimeOut;
                updated = true;
            }
            if (newMaxWorkstation != null && newMaxWorkstation > -1 && newMaxWorkstation != maxWorkstation) {
                row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "maxWorkstation", 0));
                row.set("PARAMVALUE", newMaxWorkstation);
                dataObject.updateRow(row);
                msg += "Max WorkStation limit updated to " + newMaxWorkstation + "  from " + maxWorkstation + ".\n";
                fieldDiffArrayList.add(new FieldDiff("max_workstation", Integer.valueOf(maxWorkstation), newMaxWorkstation));
                maxWorkstation = newMaxWorkstation;
                updated = true;
            }
            if (newCriteriaValuesLimit != null && newCriteriaValuesLimit > -1 && newCriteriaValuesLimit != criteriaValuesLimit) {
                // Same row edit as above, looked up by the given parameter name.
                updateConfiguration(dataObject, "criteriavalueslimit", newCriteriaValuesLimit);
                msg += "Maximum criteria values limit updated to " + newCriteriaValuesLimit + " from " + criteriaValuesLimit + ".\n";
                fieldDiffArrayList.add(new FieldDiff("criteria_values_limit", Integer.valueOf(criteriaValuesLimit), newCriteriaValuesLimit));
                criteriaValuesLimit = newCriteriaValuesLimit;
                updated = true;
            }
            if (newDescCharactersSizeLimit != null && newDescCharactersSizeLimit > -1 && newDescCharactersSizeLimit != descCharactersSizeLimit) {
                updateConfiguration(dataObject, "desccharacterssizelimit", newDescCharactersSizeLimit);
                msg += "Maximum Description characters limit updated to " + newDescCharactersSizeLimit + " from " + descCharactersSizeLimit + ".\n";
                fieldDiffArrayList.add(new FieldDiff("desc_characters_size_limit", Integer.valueOf(descCharactersSizeLimit), newDescCharactersSizeLimit));
                descCharactersSizeLimit = newDescCharactersSizeLimit;
                updated = true;
            } 
            // Nothing is written, audited or logged when no setting changed.
            if (updated == true) {
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().update(dataObject);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    // Audit history is written only after the commit has succeeded.
                    ReportUtil.getInstance().populatingAdminAuditHistory(fieldDiffArrayList, null, null, null, 1L, ENTITY, "edit");
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Report :: Exception while saving report stability settings: ", e);
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    throw e;
                }
                logger.log(Level.INFO, "Report :: Report stability settings updated by userid ({0}):\n{1}", new Object [] {ServiceDeskUtil.getInstance().getUserId(), msg});
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Stability", msg, "", 2, 2);
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * This method updates the configuration for any particular row-param
     * @param dataObject data object to update
     * @param paramName param name
     * @param newValue new value of the param
     * @throws Exception
     */
    public void updateConfiguration(DataObject dataObject, String paramName, Integer newValue) throws Exception{
        Row row = dataObject.getRow("StabilityGlobalConfig", new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), paramName , 0) );
        row.set("PARAMVALUE",newValue);
        dataObject.updateRow(row);
    }
    
    /**
     * Only the request entity is narrowed. Description or resolution gives the description limit.
     * Any udf_fields.udf_sline, udf_mline, udf_multiselect or udf_pick column gives the udfChar
     * limit. Everything else gets the max limit, and the request limit is never returned.
     */
    public int getRowCountForAPIReport(ArrayList<String> disp_cols, String entityName) {
        int row_count = l3ReportLimit;
        if ("request".equals(entityName)) {
            if((disp_cols.contains("description")) || (disp_cols.contains("resolution"))) {
                row_count = l1ReportLimit;
            } else {
                for (String columnId : disp_cols) {
                    if (columnId.matches("udf_fields\\.udf_((s|m)line|multiselect|pick).*")) {
                        row_count = l2AReportLimit;
                    } 
                } 
            }
        }
        return row_count;
    }
    
    /**
     * Never returns 3, so every API report counts against the L1/L2 caps. Any column name
     * containing description, e.g. short_description, gives level 1.
     */
    public int getAPIReportLevel(ArrayList<String> apiReportdisplayColumns, String entityName) {
        int level = 2;
        if (apiReportdisplayColumns.contains("description") || apiReportdisplayColumns.contains("resolution") || apiReportdisplayColumns.contains("short_description") || apiReportdisplayColumns.contains("content")) {
            level = 1;
        } else {
            for (String displayCols : apiReportdisplayColumns) {
                if (displayCols.contains("description")) {
                    level = 1;
                    break;
                }
            }
        } 
        return level;
    }

}
