package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.FormulaEncoder;
import com.calvodex.servicedesk.reports.sdpswissql.FromTableFetcher;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.io.IOUtils;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private Long userId = null;
    private int noOfPagesForQ = 0;
    private LinkedList<Long> failedQueryReportId = null;
    private LinkedList<Long> succeedQueryReportId = null;

    public Object generateSQLReport(HttpServletRequest req, String reportTitle, boolean recreate, Properties prop, DefaultReportCustomizer rendererClass, boolean fromCustomSchedule, boolean isApi, String query, Long reportId, boolean customSource) throws Exception {

        Boolean isInternalQuery = prop.containsKey("is_internal_query") ? (Boolean) prop.get("is_internal_query") : Boolean.FALSE;
        Boolean is_from_flexi_export = prop.containsKey("is_from_flexi_export") ? (Boolean) prop.get("is_from_flexi_export") : Boolean.FALSE;

        if (prop.get("user_id") != null) {
            userId = Long.parseLong(prop.get("user_id").toString());
        }

        long system_userID = ServiceDeskUtil.getInstance().getSystemUser();
        if (userId != system_userID && !isInternalQuery && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport") && !is_from_flexi_export) {
            logger.log(Level.FINE, "Report :: Current User do not have permission to generate query report. \nUser Id: {0}", new Object[]{userId});
            throw new Exception("you do not have permission to generate query report");
        }

        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();

        if (!isApi) {
            setReportName(reportTitle);
            setReportTitle(reportTitle);
        }

        Boolean fromListViewExport = prop.containsKey("from_listview_export") ? (Boolean) prop.get("from_listview_export") : Boolean.FALSE;
        if (prop.getProperty("reportId") != null && reportId == null) {
            reportId = new Long(prop.getProperty("reportId"));
        }

        String renamejasper = "";

        if (prop.getProperty("EXPORT_ALL_PAGES") != null) {
            renamejasper = "query_";
        }

        if (ServiceDeskUtil.isMSPOrSCP() && fromCustomSchedule) {
            renamejasper = renamejasper + "customsch_";
        }

        String jasper_file = null;

        if (!isApi) {
            logBuffer.append("ReportID : ").append(reportId);
            logBuffer.append("\n");
            logBuffer.append("Report started by userid").append(this.userId).append(" on ").append(ReportUtil.getInstance().getCurrentTimeStamp());
            logBuffer.append("\n");
            jasper_file = SDDataManager.getInstance().getRootDir() + "reports";

            if (!(new File(jasper_file + File.separator + this.userId)).isDirectory()) {
                (new File(jasper_file + File.separator + this.userId)).mkdirs();
            }

            if (req != null && "print_preview".equals(req.getParameter("module"))) {
                jasper_file = jasper_file + File.separator + this.userId + File.separator + renamejasper + "temp.jasper";
            } else if ((recreate) && (!new File(jasper_file + File.separator + this.userId + File.separator + reportId + renamejasper + ".jasper").exists()) || reportId == null) {
                jasper_file = jasper_file + File.separator + this.userId + File.separator + renamejasper + "temp.jasper";
            } else if (reportId == null) {
                jasper_file = jasper_file + File.separator + this.userId + File.separator + renamejasper + "temp.jasper";
            } else {
                jasper_file = jasper_file + File.separator + this.userId + File.separator + reportId + renamejasper + ".jasper";
            }
        }

        ResultSet rs = null;
        JRVirtualizer virtualizer = null;
        HashMap map = new LinkedHashMap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {

            if (query == null) {
                if (req != null) {
                    query = req.getParameter("query");

                    if ((query == null) && (prop.getProperty("SQL_QUERY") == null)) {
                        query = (String) ReportUtil.getInstance().getUserReportProperties((this.userId + "_qreport_query"));
                    }
                    if (query == null) {
                        query = ReportUtil.getInstance().getReportQuery(reportId);
                    }

                } else if (reportId != null) {
                    query = ReportUtil.getInstance().getReportQuery(reportId);
                }

                if (query == null) {
                    query = prop.getProperty("SQL_QUERY");
                    if ((query == null) && (isApi)) {
                        throw new SDPAPIException(4001);
                    }
                }
            }

            query = query.trim();
            query = ReportUtil.getInstance().removeNonPrintableCharacters(query);

            if (query.endsWith(";")) {
                query = query.substring(0, query.length() - 1);
            }

            if (((query == null) || (query.trim().equals(""))) && (reportId == null)) {
                if (req != null) {
                    req.setAttribute("error", "Invalid query");
                }
                return null;
            }

            String oldQuery = query;
            String updatedQuery = null;
            try {
                loadSuccessAndFailedReportIds();
            } catch (Exception ignored) {
                logger.log(Level.INFO,"Query Report success and fail logs load failed.");
            }
            Boolean isQueryChanged =  false;
            String dbserver = ReportUtil.getInstance().getActiveDBServer();

            Locale loc = null;
            if (req != null) {
                loc = ResourcesUtil.getInstance().getLocale(req);
            } else {
                loc = ResourcesUtil.getInstance().getLocale(this.userId);
            }

            SDResourceBundle bnd = new SDResourceBundle(loc);

            String queryInLowerCase = query.toLowerCase();
            
            if((queryInLowerCase.contains("adminaudithistory") || queryInLowerCase.contains("adminaudithistorydiff")) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                throw new Exception("You do not have enough privilege to query either AdminAuditHistory or AdminAuditHistoryDiff tables");
            }

            ReportUtil.getInstance().setUserReportProperties((this.userId + "_qreport_query"), query);

            query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(this.userId, ReportStabilityUtil.Operation.GENERATE_QUERY_REPORT, req == null);

            if (ServiceDeskUtil.isMSPOrSCP()) {
                query = ReportUtil.getInstance().parseReportQuery(this.userId, query);
            }

            Properties sprop = null;
            if (!isInternalQuery) {
                query = ReportUtil.parseDateCriteriaColumns(query, null);
                query = ReportUtil.getInstance().fillDate(query);
                query = query.replaceAll("##", ",");

                if (query.indexOf("<SITE_CRITERIA>") >= 0) {
                    query = query.replaceAll("<SITE_CRITERIA>", getSiteCriteria(query));
                }

                sprop = ReportUtil.parseDateColumns(query);
                query = (String) sprop.get("SQL");
                if ("mssql".equals(dbserver)) {
                    query = ReportUtil.getInstance().changeMSSQLCompatibleSQLQuery(query);
                } else if ("postgres".equals(dbserver)) {
                    ReportUtil.getInstance().isPOSTGRESQLFunctionsAlreadyCreated();
                }
            }

            String report_type = null;

            Connection conn = null;
            Statement stmt = null;
            JasperPrint print = null;
            try {
                if (!isInternalQuery && !is_from_flexi_export) {
                    try {

                        String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
                        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();

                        if (userCreated != null && !Boolean.parseBoolean(userCreated) && dbAdapter.isBundledDB()) {
                            ReportUtil.getInstance().revokeTableAccessPermissions();
                            ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        }
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    } catch (Exception exception) {
                        if (exception.getMessage() == null || !exception.getMessage().contains("already exists")) {
                            logger.log(Level.INFO, "Report :: Failed to connect with Reports User :: {0}", exception.getMessage());
                            throw new RuntimeException(exception);
                        }
                        ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());
                        conn = ReportUtil.getInstance().getReadOnlyUserConnection();
                    }
                } else {
                    conn = RelationalAPI.getInstance().getConnection();
                }

                stmt = conn.createStatement(1005, 1007);

                if ("postgres".equals(dbserver)) {
                    stmt.execute("SET LOCAL sdp.helpdeskid = " + MDHThreadLocal.getHelpdesk());
                } else {
                    String dbVersion = DBUtilities.getInstance().getDbVersion();
                    Long sqlVersion = 10L;
                    if (dbVersion != null) {
                        sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
                    }
                    try{
                        if (sqlVersion > 12) {
                            stmt.execute("DECLARE @HELPDESKID INT = " + MDHThreadLocal.getHelpdesk() + " EXEC sys.sp_set_session_context @key = N'HELPDESKID', @value = @HELPDESKID;");
                        } else {
                            stmt.execute("SET CONTEXT_INFO " + MDHThreadLocal.getHelpdesk());
                        }
                    }catch (Exception ee){
                        ReportUtil.getInstance().createMSSQLFunctions();
                    }
                }

                String helpdeskQuery = null;
                SelectQueryStatement statement = null;
                FromTableFetcher fromTableFetcher = null;
                HashMap<Integer,ArrayList<String>> selectTableColumnMap = null;
                try {
                    if (!isInternalQuery) {

                        String invalidQueryMessage = bnd.getString("sdp.reports.invalid.sqlquery");
                        if (!FilterReadOnlyQueries.isReadOnly(query)) {
                            throw new Exception(invalidQueryMessage);
                        }
                    }

                    helpdeskQuery = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query);

                    Integer level = (Integer) ReportUtil.getInstance().getUserReportProperties((userId + "_report_complexity_level"));
                    helpdeskQuery = FormulaEncoder.encode(helpdeskQuery);

                    try {
                        if (!isInternalQuery && (reportId == null || (succeedQueryReportId != null && failedQueryReportId != null && !(succeedQueryReportId.contains(reportId)) && !(failedQueryReportId.contains(reportId))))) {
                            OldSchemaReplacer replacer = new OldSchemaReplacer(helpdeskQuery).replace();
                            isQueryChanged = replacer.isReplaced;
                            if(isQueryChanged){
                                updatedQuery = replacer.newQuery.replace("\n", " ");
                                helpdeskQuery = updatedQuery;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(reportId !=  null) {
                            addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, null);
                        }
                        logger.log(Level.FINE, "Report :: Exception occurred while replacing old table for the query: {0}", new Object[]{query});

                    }

                    if (!isInternalQuery && !is_from_flexi_export) {
                        ArrayList<String> tableList = ReportUtil.getInstance().initReservedTableList();
                        ArrayList<String> internalTables = ReportUtil.getInstance().getInternalReservedTables();
                        tableList.addAll(internalTables);

                        statement = (SelectQueryStatement) new SwisSQLAPI(query).parse();
                        FromTableFetcher.clearFromTables();
                        fromTableFetcher = new FromTableFetcher(statement);
                        Set<Object> fromtableSet = fromTableFetcher.getFromTablesList();
                        Set<String> common = new HashSet<>();

                        for (Object fromTable : fromtableSet) {
                            for (Object reservedTable : tableList) {
                                if (fromTable instanceof String) {
                                    String fromTableString = (String) fromTable;
                                    if (fromTableString.equalsIgnoreCase((String) reservedTable)) {
                                        common.add(fromTableString);
                                    }
                                }
                            }
                        }
                        for (String reservedTable : tableList) {
                            Pattern pattern = Pattern.compile("\\b" + reservedTable + "\\b(?!.*\\b" + reservedTable + "\\w*\\b)",Pattern.CASE_INSENSITIVE);
                            Matcher queryMatcher  = pattern.matcher(query);
                            if(queryMatcher.find()){
                                common.add(reservedTable.toLowerCase());
                            }
                        }

                        if (common.size() > 0) {
                            logger.log(Level.SEVERE, "Report :: Restricted table(s) '{0}' found in the query", String.join(",", common));
                            throw new Exception("Restricted table(s) found in query: " + String.join(",", common));
                        }
                    }

                    if (isApi) {
                        return helpdeskQuery;
                    }

                    try {
                        rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                    } catch (Exception exception) {
                        if (exception.getMessage() != null && exception.getMessage().contains("permission denied")) {
                            ReportUtil.getInstance().configureReadOnlyUser();
                            rs = ReportUtil.executeReportQuery(helpdeskQuery, stmt);
                        } else {
                            throw exception;
                        }
                    }

                    if ((rs != null) && (rs.getMetaData() != null)) {
                        ReportUtil.getInstance().setUserReportProperties((this.userId + "_columnCount"), rs.getMetaData().getColumnCount());
                    }
                    
                    try {
                        SelectQueryStatement parsed = (SelectQueryStatement) new SwisSQLAPI(helpdeskQuery).parse();
    
                        Vector selectColumns = parsed.getSelectStatement().getSelectItemList();
                        int i = 1;
                        for(Object object: selectColumns){
                            if(object instanceof SelectColumn) {
                                SelectColumn selectColumn = (SelectColumn) object;
                                Vector selectColumnExpression = selectColumn.getColumnExpression();
    
                                if (selectColumnExpression.size() == 1 && selectColumnExpression.get(0) != null && selectColumnExpression.get(0) instanceof com.adventnet.swissqlapi.sql.statement.select.TableColumn) {
                                    com.adventnet.swissqlapi.sql.statement.select.TableColumn selectTableColumn = (com.adventnet.swissqlapi.sql.statement.select.TableColumn)selectColumnExpression.get(0);
    
                                    ArrayList<String> tc = new ArrayList<>();
                                    String tableAliasName = selectTableColumn.getTableName();
                                    if(tableAliasName != null && tableAliasName.startsWith("[") && tableAliasName.endsWith("]")) {
                                        tableAliasName =  tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    if(tableAliasName != null && tableAliasName.startsWith("\"") && tableAliasName.endsWith("\"")) {
                                        tableAliasName = tableAliasName.substring(1, tableAliasName.length() - 1);
                                    }
                                    tableAliasName = fromTableFetcher.aliasMap.get(tableAliasName) != null ? fromTableFetcher.aliasMap.get(tableAliasName) : tableAliasName;
                                    String columnName = selectTableColumn.getColumnName();
                                    if(columnName.startsWith("[") && columnName.endsWith("]")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    if(columnName.startsWith("\"") && columnName.endsWith("\"")) {
                                        columnName = columnName.substring(1, columnName.length() - 1);
                                    }
                                    tc.add(tableAliasName);
                                    tc.add(columnName);
    
                                    if(selectTableColumnMap == null){
                                        selectTableColumnMap = new HashMap<>();
                                    }
    
                                    selectTableColumnMap.put(i, tc);
                                }                        
                            }

                            i++;
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO, "Report :: Exception while fetching select columns for href query reports");
                    }

                    if(reportId != null && isQueryChanged)
                        addInFile(true, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery);

                } catch (Exception e) {
                    logger.log(Level.INFO, "Query Report :: ", e);
                    if(e.getMessage()!= null && e.getMessage().contains("ERROR: canceling statement due to user request")){
                        throw new ReportException(bnd.getString("sdp.reports.reportGenerationTimedOut"), 70004L);
                    }

                    logger.log(Level.INFO, "Report :: Exception occurred for the query: {0}", new Object[]{helpdeskQuery});
                    if(reportId !=  null) {
                        addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, helpdeskQuery);
                    }
                    if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }

                if (rs.next()) {
                    rs.beforeFirst();
                }

                map.put("title", reportTitle);
                logBuffer.append("Report Title : ").append(getReportTitle());
                logBuffer.append("\n");
                report_type = prop.getProperty("report_type");

                if ((prop.getProperty("EXPORT_ALL_PAGES") != null) && (!"PDF".equals(report_type))) {
                    map.put("IS_IGNORE_PAGINATION", new Boolean(true));
                }

                try {
                    if ((new File(jasper_file).exists()) && (!recreate)) {
                        //Reuse existing jasperfile;
                    } else {
                        SetupReportPage srp = null;
                        if (rendererClass == null) {
                            rendererClass = new DefaultReportCustomizer();
                        }
                        srp = new SetupReportPage(rendererClass);
                        srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                        try {
                            int stext = Integer.parseInt(fld.get("stext_field_size").toString());
                            int text = Integer.parseInt(fld.get("text_field_size").toString());
                            int date = Integer.parseInt(fld.get("date_field_size").toString());
                            int time = Integer.parseInt(fld.get("time_field_size").toString());
                            int number = Integer.parseInt(fld.get("number_field_size").toString());

                            String format = fld.get("date_format").toString();
                            String replace_null_as = prop.getProperty("replace_null_as");
                            if (replace_null_as == null) {
                                replace_null_as = fld.get("replace_null_as").toString();
                            }


                            String created_on_msg = "Created on";
                            String count = "Count";
                            String sum = "Sum";
                            String avg = "Avg";
                            String min = "Min";
                            String max = "Max";
                            String report_summary = "Report Summary";

                            try {
                                created_on_msg = bnd.getString("sdp.reports.default.createdonmsg");
                                count = bnd.getString("sdp.reports.default.summary_count");
                                sum = bnd.getString("sdp.reports.default.summary_sum");
                                avg = bnd.getString("sdp.reports.default.summary_avg");
                                min = bnd.getString("sdp.reports.default.summary_min");
                                max = bnd.getString("sdp.reports.default.summary_max");
                                report_summary = bnd.getString("sdp.reports.default.summary_rs");
                            } catch (Exception e) {
                            }
                            srp.setCreatedOni18nMessage(created_on_msg);
                            srp.setCounti18nMessage(count);
                            srp.setAvgi18nMessage(avg);
                            srp.setSumi18nMessage(sum);
                            srp.setMini18nMessage(min);
                            srp.setMaxi18nMessage(max);

                            try {
                                replace_null_as = bnd.getString(replace_null_as);
                            } catch (Exception e) {
                            }
                            srp.replaceNullValueAs(replace_null_as);

                            String total_rec = "Total records";
                            try {
                                total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg");
                            } catch (Exception e) {
                            }
                            srp.setTotalRecordsi18nMessage(total_rec);
                            srp.setFieldSize(stext, text, date, time, number);
                            srp.setDateFormat(ServiceDeskUtil.getInstance().getTimeFormatForUser(userId));
                            srp.setGroupDateFormat(ServiceDeskUtil.getInstance().getDateFormatForUser(userId));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (prop.getProperty("logo") != null) {
                            srp.setLogo(prop.getProperty("logo"));
                        }
                        ResultSetMetaData rsm = new SDMetaDataWrapper(rs.getMetaData(), fromListViewExport);
                        Locale locale = null;
                        if (req == null) {
                            locale = ReportUtil.getInstance().getLocale(this.userId);
                        } else {
                            locale = ResourcesUtil.getInstance().getLocale(req);
                        }
                        if (sprop != null) {
                            srp.setDateColumnIndexes((Vector) sprop.get("DATE_FUNCTION_CI"));
                            Hashtable date_formats = (Hashtable) sprop.get("DATE_FORMAT");
                            if (date_formats != null) {
                                srp.setDateColumnFormat(date_formats);
                            }
                        } else if (isInternalQuery) {
                            srp.setDateColumnIndexes((Vector) prop.get("date_column_indexes"));
                        }
                        ColumnData group_column = null;
                        ArrayList cnt = null;
                        ArrayList sum = null;
                        ArrayList avg = null;
                        ArrayList min = null;
                        ArrayList max = null;
                        if (prop.getProperty("SQL_QUERY") == null) {
                            group_column = ReportUtil.getGroupColumn(oldQuery, rsm);
                        }
                        if (req != null) {
                            cnt = getSummaryColumn(req, "qcount", rsm);
                            sum = getSummaryColumn(req, "qsum", rsm);
                            avg = getSummaryColumn(req, "qavg", rsm);
                            min = getSummaryColumn(req, "qmin", rsm);
                            max = getSummaryColumn(req, "qmax", rsm);
                        }
                        if (cnt != null || sum != null || avg != null || min != null || max != null) {
                            srp.removeEmptyColumn(false);
                        }
                        srp.addFields(rsm, group_column, locale.getLanguage());
                        String address = bnd.getString("sdp.reports.customreport.generatedby") + " ";
                        address = address + ReportUtil.getInstance().getUserName(this.userId);

                        if (!fromCustomSchedule) {
                            srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address, false, locale);
                        }

                        if (group_column != null) {
                            srp.addGroupColumn(group_column, ReportUtil.getInstance().getSQLColumnDetails(rsm, group_column), cnt, sum, avg, min, max);
                            srp.addPageHeader(rsm, group_column, false);
                        } else {
                            srp.addPageHeader(rsm, null, true);
                        }

                        srp.addDetails(rsm, group_column, selectTableColumnMap);


                        String noDataMessage = ReportUtil.getInstance().getNoDataMessage();

                        srp.addNoDataMessage(noDataMessage);

                        JasperDesign jd = srp.getDesign();

                        JasperCompileManager.compileReportToFile(jd, jasper_file);
                    }

                    virtualizer = getVirtualizer();

                    map.put("REPORT_VIRTUALIZER", virtualizer);

                    CustomDataSource cs = null;
                    if (ServiceDeskUtil.isMSPLicense() && customSource && fromListViewExport) {
                        Map transformerMap = prop.containsKey("column_transformer") ? (Map) prop.get("column_transformer") : null;
                        if (transformerMap != null && transformerMap.size() > 0) {
                            cs = new SDCustomDataSource(rs, transformerMap);
                        } else {
                            cs = new CustomDataSource(rs);
                        }
                    } else {
                        cs = new CustomDataSource(rs);
                    }

                    print = ReportStabilityUtil.getInstance().fillReport(this.userId, jasper_file, map, null, cs);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (req != null) {
                        req.setAttribute("error", e.getMessage());
                    }
                    throw e;
                }
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }

            noOfPagesForQ = print.getPages().size();

            ReportUtil.getInstance().setUserReportProperties((this.userId + "_noOfPagesForQ"), new Long(this.noOfPagesForQ));
            boolean isCSVXLS = false;

            if (print == null) {
                throw new Exception("Unable to generate html file!!!");
            }
            Exporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);

            boolean noHeader = prop.containsKey("no_header") ? ((Boolean) prop.get("no_header")).booleanValue() : false;
            if (noHeader || (((ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString()).contains(report_type.toLowerCase() + ",")) && (("export".equals(prop.getProperty("module"))) || ("schedule_export".equals(prop.getProperty("module"))) || fromListViewExport))) {
                exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(report_type));
            }
            if ((prop.getProperty("EXPORT_ALL_PAGES") == null) && (req != null) && (noOfPagesForQ > 0)) {
                exporter.setConfiguration(ReportUtil.getInstance().getHtmlPageReportConfiguration(0));
            }

            exporter.exportReport();

            if (req != null && prop.getProperty("EXPORT_ALL_PAGES") == null && !"print_preview".equals(req.getParameter("module"))) {
                ReportUtil.getInstance().setUserReportProperties((this.userId + "_previewmap"), map);
                ReportUtil.getInstance().writeJasperPrintIntoFile(print, this.userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (req != null) {
                req.setAttribute("error", e.getMessage());
            }
            throw e;

        } finally {
            if (virtualizer != null) {
                virtualizer.cleanup();
                map.remove("REPORT_VIRTUALIZER");
            }
            ReportStabilityUtil.getInstance().endReportOperation(this.userId);
            IOUtils.closeQuietly(byteArrayOutputStream);

        }
        long endTime = System.currentTimeMillis();

        logBuffer.append("Report finished at  ").append(ReportUtil.getInstance().getCurrentTimeStamp());
        logBuffer.append("\n");
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000L);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(this.noOfPagesForQ);
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append("Query Report");
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report :: Report Details are {0}", new Object[]{logBuffer});
        String log_query = ReportUtil.getInstance().fillDate(query);
        log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
        logger.log(Level.FINE, "Report :: Report Query: {0}", new Object[]{log_query});

        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", ReportUtil.getInstance().getTrimmedLogMessage(logBuffer), "", 2, 4);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Report :: Exception occurred on populating System logs");
        }
        return byteArrayOutputStream;
    }
}
